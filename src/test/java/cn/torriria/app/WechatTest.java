/*
 * Checks WeChat login through the page bridge. A wechatLogin call with no WeChat app must answer
 * with a NOT_INSTALLED setlan:wechat event. SendAuth responses must reach the page with their code
 * and state, or with a mapped error.
 */
package cn.torriria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.torriria.app.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WechatTest extends AppTestBase {

    @Test
    public void loginWithoutWechatReportsNotInstalled() throws Exception {
        launch();
        // The assertion requires state st-1 to come back unchanged in the error event.
        js("wechatLogin", "st-1");
        assertTrue(lastJs(), lastJs().contains("setlan:wechat")
            && lastJs().contains("\"error\":\"NOT_INSTALLED\"") && lastJs().contains("\"state\":\"st-1\""));
    }

    /** 微信的授权结果经 WXEntryActivity 转给 MainActivity，再以事件交给页面。 */
    private String answer(int errCode) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "code-9";
        resp.state = "st-2";
        entry.onResp(resp);
        // Robolectric only records the Intent that onResp starts, so the test hands it to
        // MainActivity itself. onResp must also finish the entry activity.
        assertTrue(entry.isFinishing());
        deliverToMain(shadowOf(entry).getNextStartedActivity());
        return lastJs();
    }

    @Test
    public void wechatAnswerReachesPage() {
        launch();
        String ok = answer(BaseResp.ErrCode.ERR_OK);
        assertTrue(ok, ok.contains("setlan:wechat") && ok.contains("\"code\":\"code-9\"") && ok.contains("\"state\":\"st-2\""));
        // Each call sends the same code and state and changes only errCode: user cancel maps to
        // CANCELLED, and auth denied maps to AUTH_FAILED.
        assertTrue(answer(BaseResp.ErrCode.ERR_USER_CANCEL).contains("\"error\":\"CANCELLED\""));
        assertTrue(answer(BaseResp.ErrCode.ERR_AUTH_DENIED).contains("\"error\":\"AUTH_FAILED\""));
    }
}
