/*
 * 推送 SDK 的替身（stand-in）：这台机器上没有阿里云推送 SDK，这里只提供应用调用到的成员。
 * 云通道注册：校验清单里的 AppKey / AppSecret，为本次安装生成设备 id 并持久化。
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class CloudPushService {
    static final String META_APP_KEY = "com.alibaba.app.appkey";
    static final String META_APP_SECRET = "com.alibaba.app.appsecret";
    private static final String PREFS = "alibaba_push_stub";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public CloudPushService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 异步注册，结果在主线程回调。 */
    public void register(Context ctx, final CommonCallback callback) {
        Bundle meta = null;
        try {
            meta = ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        String appKey = meta == null ? null : meta.getString(META_APP_KEY);
        String appSecret = meta == null ? null : meta.getString(META_APP_SECRET);
        // This only checks that both values are non-empty, whereas the SDK validates them with its
        // server.
        if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            main.post(() -> callback.onFailed("APPKEY_MISSING", "meta-data " + META_APP_KEY + " / " + META_APP_SECRET + " not found"));
            return;
        }
        // There is no network call here: the device id is a random UUID kept in local preferences,
        // not one issued by the push service.
        SharedPreferences sp = prefs();
        String id = sp.getString(KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        final String deviceId = id;
        main.post(() -> callback.onSuccess(deviceId));
    }

    /** 注册成功前返回空串。 */
    public String getDeviceId() {
        return prefs().getString(KEY_DEVICE_ID, "");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
