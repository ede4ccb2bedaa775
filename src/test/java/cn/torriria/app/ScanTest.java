/*
 * End-to-end Robolectric tests of QR scanning. Both the bridge's scanQr and the NativeScanner
 * plugin start NativeScanActivity for a result. The test builds that activity from the started
 * intent and feeds it a synthetic camera frame, a picked PNG or a back press. It then hands the
 * scanner's result back to MainActivity and checks the JavaScript that reaches the page. Codes are
 * generated with ZXing's QRCodeWriter, so every decode is checked against a known text.
 */
package cn.torriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes Bitmap pixels, PNG compression and BitmapFactory decoding work on
 * real image data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest extends AppTestBase {
    private static final String CODE = "https://connect.example/m/equipment/9";
    /**
     * W and H are forced onto the camera in cameraOf, so the size the activity caches on the first
     * frame matches the frames built here.
     */
    private static final int W = 320;
    private static final int H = 240;

    /**
     * The matrix is 200 by 200. The UTF-8 hint lets non-ASCII text survive encoding and decoding.
     */
    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
            java.util.Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** 相机的一帧 NV21 预览：Y 平面画二维码，色度取中值。 */
    private static byte[] frame(BitMatrix m) {
        // An NV21 frame holds W*H luma bytes followed by W*H/2 interleaved chroma bytes, so
        // 320*240*3/2 = 115200 bytes. 128 is neutral chroma.
        byte[] data = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(data, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // This centres the code. The offsets are (320-200)/2 = 60 across and (240-200)/2 =
                // 20 down, and everything outside the matrix is white.
                int mx = x - (W - m.getWidth()) / 2;
                int my = y - (H - m.getHeight()) / 2;
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                data[y * W + x] = (byte) (dark ? 0 : 255);
            }
        }
        return data;
    }

    private static byte[] png(BitMatrix m, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixels are read straight from the matrix, so size must not exceed the matrix
                // width. A null matrix gives an all-white image.
                bitmap.setPixel(x, y, m != null && m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Capacitor 在自己的线程执行插件方法，回调再投递到主线程。 */
    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 系统启动被请求的扫码页（相机权限已授予）。 */
    private NativeScanActivity openScanner(Intent intent) {
        // Granting the permission before build means onCreate makes no request and onResume opens
        // the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(NativeScanActivity.class, intent).setup().get();
    }

    private Camera cameraOf(NativeScanActivity scan) throws Exception {
        // Reads the private camera and sets its preview size to W by H before any frame is fed,
        // because the activity reads that size only once.
        Field f = NativeScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(W, H);
        camera.setParameters(params);
        return camera;
    }

    private List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private TextView text(Activity a, String label) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (t.getText().toString().equals(label)) return t;
        }
        return null;
    }

    /** 从相册选图：点击「相册」，系统返回一张图片。 */
    private void pickPicture(NativeScanActivity scan, byte[] image) {
        // The album button is found by its label text. Its GET_CONTENT intent is answered with a
        // content URI whose stream holds the given image bytes, and receiveResult passes that to
        // onActivityResult.
        text(scan, "相册").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void returnToMain(ShadowActivity.IntentForResult started, NativeScanActivity scan) {
        // Passes the scanner's result code and intent to MainActivity, as the system would when
        // the scanner finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idleAll();
    }

    @Test
    public void bridgeScanReturnsCameraCode() throws Exception {
        launch();
        js("scanQr");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NativeScanActivity.class.getName(), started.intent.getComponent().getClassName());
        NativeScanActivity scan = openScanner(started.intent);
        Camera camera = cameraOf(scan);
        // A single frame is enough: the first decoded frame finishes the scanner with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame(qr(CODE)));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        returnToMain(started, scan);
        assertTrue(lastJs().contains("setlan:scan-result"));
        // The JSON sent to the page escapes each slash as a backslash followed by a slash, so the
        // expected value is escaped in the same way.
        assertTrue(lastJs(), lastJs().contains("\"value\":\"" + CODE.replace("/", "\\/") + "\""));
    }

    @Test
    public void bridgeScanFromPictureAndCancel() throws Exception {
        launch();
        js("scanQr");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        NativeScanActivity scan = openScanner(started.intent);
        pickPicture(scan, png(qr("工单 42"), 200));
        // The decoded text from the picture, including its non-ASCII characters, is returned
        // unchanged in the scan_result extra.
        assertEquals("工单 42", shadowOf(scan).getResultIntent().getStringExtra("scan_result"));
        returnToMain(started, scan);
        assertTrue(lastJs().contains("\"value\":\"工单 42\""));

        js("scanQr");
        started = shadowOf(main).getNextStartedActivityForResult();
        scan = openScanner(started.intent);
        // Back returns RESULT_CANCELED with no result intent, which the page receives as cancelled
        // true.
        scan.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertNull(shadowOf(scan).getResultIntent());
        returnToMain(started, scan);
        assertTrue(lastJs().contains("setlan:scan-result") && lastJs().contains("\"cancelled\":true"));
    }

    @Test
    public void pictureWithoutCodeKeepsScannerOpen() {
        // A blank 120-pixel image has no code, so the scanner stays open and shows its not-found
        // hint.
        NativeScanActivity scan = openScanner(new Intent());
        pickPicture(scan, png(null, 120));
        assertFalse(scan.isFinishing());
        assertTrue(text(scan, "图片中未识别到二维码") != null);
    }

    @Test
    public void cameraPermissionAskedWhenMissing() {
        // Without a granted camera permission, onCreate asks for CAMERA.
        NativeScanActivity scan = Robolectric.buildActivity(NativeScanActivity.class, new Intent()).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
    }

    private void pluginScan(String callbackId) {
        // Simulates the page calling the plugin by posting the message JSON that Capacitor expects
        // to its androidBridge interface. The message names the plugin, the method and a callback
        // id.
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        String msg = "{\"type\":\"message\",\"callbackId\":\"" + callbackId
            + "\",\"pluginId\":\"NativeScanner\",\"methodName\":\"scan\",\"options\":{}}";
        try {
            handler.getClass().getMethod("postMessage", String.class).invoke(handler, msg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idleAll();
    }

    @Test
    public void pluginScanResolvesAndAllowsOneAtATime() throws Exception {
        launch();
        pluginScan("1");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NativeScanActivity.class.getName(), started.intent.getComponent().getClassName());

        // While the first scan is still open, a second call is rejected with SCAN_IN_PROGRESS
        // under its own callback id.
        pluginScan("2");
        assertTrue(lastJs(), lastJs().contains("\"callbackId\":\"2\"") && lastJs().contains("SCAN_IN_PROGRESS"));

        NativeScanActivity scan = openScanner(started.intent);
        shadowOf(cameraOf(scan)).invokePreviewCallback(frame(qr("PUMP-7")));
        returnToMain(started, scan);
        // The result resolves the first call's callback id.
        assertTrue(lastJs(), lastJs().contains("\"callbackId\":\"1\"") && lastJs().contains("\"value\":\"PUMP-7\""));

        // After the first scan completes, a new scan may start. Cancelling it resolves callback 3
        // with cancelled true.
        pluginScan("3");
        started = shadowOf(main).getNextStartedActivityForResult();
        scan = openScanner(started.intent);
        scan.onBackPressed();
        returnToMain(started, scan);
        assertTrue(lastJs(), lastJs().contains("\"callbackId\":\"3\"") && lastJs().contains("\"cancelled\":true"));
    }
}
