/*
 * Receives taps routed through the push SDK's popup flow and always forwards them to MainActivity,
 * passing along a non-empty link.
 */
package cn.torriria.app;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

/**
 * 阿里云推送的辅助弹窗 Activity。所有路径（onSysNoticeOpened / onNotPushData / onParseFailed）
 * 都直接打开 MainActivity 并结束自身；通知附带的 link 字段会透传给 MainActivity。
 */
public class PopupPushActivity extends AndroidPopupActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extMap) {
        // A null extMap or a missing "link" key opens MainActivity without the extra.
        openMain(extMap == null ? null : extMap.get("link"));
    }

    @Override
    public void onNotPushData(Intent intent) {
        super.onNotPushData(intent);
        openMain(null);
    }

    @Override
    public void onParseFailed(Intent intent) {
        super.onParseFailed(intent);
        openMain(null);
    }

    private void openMain(String link) {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity at the top of the task and
        // clears anything above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (link != null && !link.isEmpty()) {
            intent.putExtra("link", link);
        }
        startActivity(intent);
        // Finishing here keeps this activity out of the back stack once MainActivity starts.
        finish();
    }
}
