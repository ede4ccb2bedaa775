/*
 * Exposes a Capacitor method that opens NativeScanActivity and resolves the JavaScript call with
 * the text it returns, allowing one scan at a time.
 */
package cn.torriria.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeScanner", requestCodes = {NativeScannerPlugin.SCAN_REQUEST})
public class NativeScannerPlugin extends Plugin {
    static final int SCAN_REQUEST = 49374;
    /**
     * Holds the one in-flight call; a second scan is rejected until a result arrives.
     */
    private PluginCall pending;

    @PluginMethod
    public void scan(PluginCall call) {
        if (pending != null) {
            call.reject("SCAN_IN_PROGRESS");
            return;
        }
        pending = call;
        Intent intent = new Intent(getActivity(), NativeScanActivity.class);
        startActivityForResult(call, intent, SCAN_REQUEST);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST) return;

        PluginCall savedCall = pending;
        pending = null;
        // When the field is empty, the call Capacitor saved in startActivityForResult is used
        // instead.
        if (savedCall == null) savedCall = getSavedCall();
        if (savedCall == null) return;

        String value = data == null ? null : data.getStringExtra("scan_result");
        JSObject result = new JSObject();
        // resultCode is ignored and only the extra decides the outcome: null or "  " gives
        // {cancelled: true}, while " AB " is returned untrimmed as {value: " AB "}.
        if (value == null || value.trim().isEmpty()) {
            result.put("cancelled", true);
        } else {
            result.put("value", value);
        }
        savedCall.resolve(result);
    }
}
