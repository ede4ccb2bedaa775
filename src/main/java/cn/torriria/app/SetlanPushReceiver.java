/*
 * Receives Alibaba Cloud push messages and posts each one as a system notification on the channel
 * shared with MainApplication. A tap on the notification opens MainActivity. Notification
 * callbacks are overridden as no-ops, so only onMessage has any effect.
 */
package cn.torriria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

/**
 * 阿里云推送消息接收器：收到透传消息时自行构造系统通知展示，
 * 点击通知打开 MainActivity。其余通知回调不做处理。
 */
public class SetlanPushReceiver extends MessageReceiver {
    private static final String TAG = "SetlanPush";
    private static final String CHANNEL_ID = MainApplication.PUSH_CHANNEL_ID;

    @Override
    public void onMessage(Context context, CPushMessage message) {
        if (context == null || message == null) return;
        // A Throwable while building or posting is logged and dropped, so that message is lost.
        try { show(context, message.getTitle(), message.getContent()); }
        catch (Throwable ex) { Log.w(TAG, "onMessage show failed: " + ex.getMessage()); }
    }

    /**
     * Empty bodies: SDK-built notifications get no extra handling from this receiver.
     */
    @Override public void onNotification(Context context, String title, String content, Map<String, String> extraMap) {}
    @Override public void onNotificationOpened(Context context, String title, String content, String extraMap) {}
    @Override public void onNotificationClickedWithNoAction(Context context, String title, String content, String extraMap) {}
    @Override public void onNotificationReceivedInApp(Context context, String title, String content, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {}
    @Override public void onNotificationRemoved(Context context, String messageId) {}

    private void show(Context context, String title, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "北辰通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("公司公告、设备告警、审批待办和维保工单");
            // Creating an existing channel id does not duplicate it, so calling this for every
            // message only ensures the channel exists, for example if the push arrives before
            // MainApplication.onCreate ran.
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an intent with no extras mean every notification shares one
        // PendingIntent, updated in place; FLAG_IMMUTABLE exists only from API 23, hence the
        // check.
        PendingIntent pending = PendingIntent.getActivity(
            context, 0, intent,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);

        builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title == null || title.isEmpty() ? "北辰通知" : title)
            .setContentText(content == null ? "" : content)
            .setStyle(new Notification.BigTextStyle().bigText(content == null ? "" : content))
            .setAutoCancel(true)
            .setContentIntent(pending);

        // The id stays in 0..99999, for example a time ending in 1234567 gives 34567. A later
        // message with the same remainder replaces the earlier notification instead of adding one.
        int id = (int) (System.currentTimeMillis() % 100000L);
        manager.notify(id, builder.build());
    }
}
