/*
 * Sets up the notification channel and Alibaba Cloud push for the app process. onCreate creates
 * the channel that SetlanPushReceiver also posts to, so a channel exists before any push arrives.
 * initPush runs at most once per process: it initializes the push factory and registers the cloud
 * channel. Only after that registration succeeds does it register each vendor channel, each in its
 * own try block. deviceId reads the cloud device id and returns an empty string when the service
 * throws.
 */
package cn.torriria.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.HonorRegister;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;

public class MainApplication extends Application {
    private static final String TAG = "SetlanPush";

    // 推送使用的默认通知渠道 id。
    public static final String PUSH_CHANNEL_ID = "setlan_default";

    /**
     * Read and written only inside the synchronized initPush, so that method's monitor guards it.
     */
    private boolean pushInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 8+ 必须先有 NotificationChannel，否则通知不会显示。
        // 在 Application 启动时提前创建，此时不需要任何权限申请。
        ensureNotificationChannel();
    }

    /**
     * 重复调用安全：synchronized + 标记位避免重复 init。
     */
    public synchronized void initPush() {
        if (pushInitialized) return;
        // The flag is set before any SDK call, so if init or register throws or reports failure,
        // later calls still return at once and the process never retries.
        pushInitialized = true;

        try {
            // init must run before getCloudPushService is used; register reports its outcome
            // asynchronously through the callback below.
            PushServiceFactory.init(this);
            PushServiceFactory.getCloudPushService().register(this, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "initCloudChannel success deviceId=" + deviceId());
                    // 云通道注册成功后再逐个注册厂商通道，单个失败不影响其他通道。
                    try {
                        // Each vendor register has its own try, so a Throwable from one still lets
                        // the rest run, in the order HuaWei, Honor, Vivo, MiPush, Oppo.
                        HuaWeiRegister.register(MainApplication.this);
                        Log.i(TAG, "HuaWeiRegister registered");
                    } catch (Throwable ex) {
                        Log.w(TAG, "HuaWeiRegister failed: " + ex.getMessage());
                    }
                    try {
                        HonorRegister.register(MainApplication.this);
                        Log.i(TAG, "HonorRegister registered");
                    } catch (Throwable ex) {
                        Log.w(TAG, "HonorRegister failed: " + ex.getMessage());
                    }
                    try {
                        VivoRegister.register(MainApplication.this);
                        Log.i(TAG, "VivoRegister registered");
                    } catch (Throwable ex) {
                        Log.w(TAG, "VivoRegister failed: " + ex.getMessage());
                    }
                    try {
                        MiPushRegister.register(MainApplication.this,
                                "YOUR_MIPUSH_APP_ID",
                                "YOUR_MIPUSH_APP_KEY");
                        Log.i(TAG, "MiPushRegister registered");
                    } catch (Throwable ex) {
                        Log.w(TAG, "MiPushRegister failed: " + ex.getMessage());
                    }
                    try {
                        // The OPPO key and secret come from string resources, so a missing
                        // resource throws here and is only logged by the catch below.
                        OppoRegister.register(MainApplication.this,
                                getString(R.string.oppo_app_key),
                                getString(R.string.oppo_app_secret));
                        Log.i(TAG, "OppoRegister registered");
                    } catch (Throwable ex) {
                        Log.w(TAG, "OppoRegister failed: " + ex.getMessage());
                    }
                }

                @Override
                public void onFailed(String code, String message) {
                    // On failure nothing else happens: the vendor channels are never registered,
                    // and the flag stays set.
                    Log.w(TAG, "initCloudChannel failed code=" + code + " message=" + message);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "initCloudChannel exception: " + t.getMessage());
        }
    }

    /**
     * Any Throwable from the push service turns into an empty string, so callers such as the log
     * line above never see an exception.
     */
    public static String deviceId() {
        try {
            return PushServiceFactory.getCloudPushService().getDeviceId();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 创建公司通知使用的默认 channel。Android 8+ 必须有 channel，否则通知不会显示。
     * 重复调用安全：相同 id 的渠道不会重复创建。
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(
                PUSH_CHANNEL_ID,
                "北辰通知",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("公司公告、设备告警、审批待办和维保工单");
            // The system ignores later importance changes for an existing channel, so
            // IMPORTANCE_HIGH only applies the first time this id is created.
            manager.createNotificationChannel(channel);
        } catch (Throwable t) {
            Log.w(TAG, "create notification channel failed: " + t.getMessage());
        }
    }
}
