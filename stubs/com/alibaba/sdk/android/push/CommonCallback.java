/*
 * 推送 SDK 的替身（stand-in）：这台机器上没有阿里云推送 SDK，这里只提供应用调用到的成员。
 * 注册等异步操作的结果回调。
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
