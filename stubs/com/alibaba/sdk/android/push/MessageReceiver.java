/*
 * 推送 SDK 的替身（stand-in）：这台机器上没有阿里云推送 SDK，这里只提供应用调用到的成员。
 * 推送服务以广播 ACTION_MESSAGE（extra：title、content）投递透传消息，转成 onMessage 回调。
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This stub reacts to one action and only ever calls onMessage. Unlike the SDK, it never
        // invokes the notification callbacks below.
        if (intent == null || !ACTION_MESSAGE.equals(intent.getAction())) return;
        onMessage(context, new CPushMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT)));
    }

    public void onMessage(Context context, CPushMessage message) {}

    public void onNotification(Context context, String title, String content, Map<String, String> extraMap) {}

    public void onNotificationOpened(Context context, String title, String content, String extraMap) {}

    public void onNotificationClickedWithNoAction(Context context, String title, String content, String extraMap) {}

    public void onNotificationReceivedInApp(Context context, String title, String content, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {}

    public void onNotificationRemoved(Context context, String messageId) {}
}
