/*
 * 推送 SDK 的替身（stand-in）：这台机器上没有厂商推送服务，注册只记日志。
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class OppoRegister {
    private OppoRegister() {}

    /**
     * Ignores appKey and appSecret, which the SDK uses to register the OPPO channel.
     */
    public static void register(Context context, String appKey, String appSecret) {
        Log.i("OppoRegister", "vendor push service not available, register skipped");
    }
}
