/*
 * 推送 SDK 的替身（stand-in）：这台机器上没有阿里云推送 SDK，这里只提供应用调用到的成员。
 * 推送服务入口：init 之后才能取云推送服务。
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {
    private static CloudPushService service;

    private PushServiceFactory() {}

    public static synchronized void init(Context context) {
        service = new CloudPushService(context);
    }

    public static synchronized CloudPushService getCloudPushService() {
        if (service == null) throw new IllegalStateException("PushServiceFactory.init not called");
        return service;
    }
}
