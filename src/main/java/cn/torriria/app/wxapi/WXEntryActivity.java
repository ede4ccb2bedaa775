/*
 * Receives WeChat SDK callbacks and turns an authorization response into an intent for
 * MainActivity. The API object is built in onCreate, which must run before onNewIntent uses it.
 * Both methods hand the current intent to the SDK, which then calls onReq or onResp. Each of those
 * callbacks finishes the activity once it has handled the event.
 */
package cn.torriria.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.torriria.app.MainActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** 微信开放平台回调入口，将授权结果转交给 MainActivity。 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MainActivity.WECHAT_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that a later getIntent sees this callback rather than the
        // intent that launched the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent main = new Intent(this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only a successful SendAuth response carries code and state. A user cancel becomes
        // CANCELLED, and every other failure or response type becomes AUTH_FAILED.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp r = (SendAuth.Resp) resp;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                main.putExtra("wechat_code", r.code);
                main.putExtra("wechat_state", r.state);
            } else {
                main.putExtra("wechat_error", resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "CANCELLED" : "AUTH_FAILED");
            }
        } else {
            main.putExtra("wechat_error", "AUTH_FAILED");
        }
        startActivity(main);
        finish();
    }
}
