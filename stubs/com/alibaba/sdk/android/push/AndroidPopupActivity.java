/*
 * 推送 SDK 的替身（stand-in）：这台机器上没有阿里云推送 SDK，这里只提供应用调用到的成员。
 * 推送服务以 extra EXTRA_NOTICE（JSON：title、content、ext）打开辅助弹窗，解析后回调子类。
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    public static final String EXTRA_NOTICE = "push_notice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String raw = intent == null ? null : intent.getStringExtra(EXTRA_NOTICE);
        if (raw == null) {
            onNotPushData(intent);
            return;
        }
        String title;
        String content;
        Map<String, String> extMap = new HashMap<>();
        try {
            JSONObject notice = new JSONObject(raw);
            title = notice.optString("title");
            content = notice.optString("content");
            JSONObject ext = notice.optJSONObject("ext");
            if (ext != null) {
                for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extMap.put(key, ext.optString(key));
                }
            }
        } catch (Exception e) {
            onParseFailed(intent);
            return;
        }
        onSysNoticeOpened(title, content, extMap);
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extMap);

    public void onNotPushData(Intent intent) {}

    public void onParseFailed(Intent intent) {}
}
