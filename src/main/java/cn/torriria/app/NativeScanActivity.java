/*
 * Full-screen QR scanner started for a result by MainActivity.scanQr and NativeScannerPlugin.scan.
 * Preview frames from the camera, or a picture the user picks, are decoded with ZXing; the first
 * code found finishes the activity with RESULT_OK and its text in the scan_result extra. Back
 * finishes with RESULT_CANCELED and no extra.
 */
package cn.torriria.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** 原生扫码页：相机预览逐帧识别二维码，也可从相册选图识别。 */
public class NativeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "SetlanScan";
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to recognise their
     * own replies.
     */
    private static final int REQ_CAMERA = 1;
    private static final int REQ_PICK_IMAGE = 2;

    /**
     * One reader serves both camera frames and picked images. Its hints are set once in onCreate,
     * and it is reset after every decode.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private TextView hint;
    private Camera camera;
    /** 预览尺寸在首帧读取一次，不在每帧重新取相机参数。 */
    private Camera.Size previewSize;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. The preview starts only once both a
     * camera and a ready surface exist, so it is started from whichever of openCamera and
     * surfaceCreated happens second.
     */
    private boolean surfaceReady;
    /**
     * Tracks the flash mode this activity last set. releaseCamera clears it, so the first toggle
     * after reopening asks for torch on.
     */
    private boolean torchOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The reader looks for QR codes only, and TRY_HARDER spends more time on each image in
        // return for more reliable detection.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(0, 0, 0, 48);
        // The hint is kept as a field because camera, permission and picture failures later
        // replace its text.
        hint = label("将二维码放入取景框内，即可自动扫描", 0);
        bottom.addView(hint);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        TextView torch = label("手电筒", R.drawable.ic_scan_flashlight);
        torch.setOnClickListener(v -> toggleTorch());
        TextView album = label("相册", R.drawable.ic_scan_image);
        album.setOnClickListener(v -> pickImage());
        actions.addView(torch);
        actions.addView(album);
        bottom.addView(actions);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // If the permission is missing, the onResume call to openCamera returns early, and the
        // camera is opened from onRequestPermissionsResult once the permission is granted.
        if (!cameraGranted()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    /**
     * The icon id is used as the top compound drawable, so it appears above the text. An id of 0
     * sets no drawable.
     */
    private TextView label(String text, int icon) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 24, 32, 24);
        view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        return view;
    }

    private boolean cameraGranted() {
        // Before API 23, permissions are granted at install time, so no runtime check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened on resume, so it is held only while
        // the activity is in the foreground.
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Guards against a second open while a camera is held, and does nothing without
        // permission, leaving the hint unchanged.
        if (camera != null || !cameraGranted()) return;
        try {
            // The no-argument Camera.open returns the first back-facing camera, or null if the
            // device has none, which is treated here like a failed open.
            camera = Camera.open();
            if (camera == null) throw new RuntimeException("no back camera");
            camera.setPreviewCallback(this);
            startPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "open camera failed: " + e.getMessage());
            // Clearing the field makes toggleTorch and startPreview do nothing, while the album
            // stays usable as the hint says.
            camera = null;
            hint.setText("无法打开相机，可从相册选择图片");
        }
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.w(TAG, "start preview failed: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is removed before stopping and releasing, so no frame is delivered for a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Clearing the cached size makes onPreviewFrame read it again from the next camera that is
        // opened.
        previewSize = null;
        torchOn = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The surface is gone, so the preview stops, but the camera stays open until onPause
        // releases it.
        if (camera != null) camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null || cam == null) return;
        // The size is read once, on the first frame, and cached in previewSize.
        if (previewSize == null) previewSize = cam.getParameters().getPreviewSize();
        Camera.Size size = previewSize;
        // Only the luma plane is decoded, so a frame needs at least width*height bytes. At 320x240
        // that is 76800 of the 115200 bytes in an NV21 frame.
        if (size == null || data.length < size.width * size.height) return;
        // The crop rectangle is the whole frame and the image is not mirrored.
        String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
            0, 0, size.width, size.height, false));
        // Frames without a code return null and are dropped; scanning continues with the next
        // frame.
        if (text != null) deliver(text);
    }

    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            // The flag is flipped only after setParameters succeeds, so a failed toggle leaves it
            // matching the mode that is actually set.
            torchOn = !torchOn;
        } catch (RuntimeException e) {
            Log.w(TAG, "toggle torch failed: " + e.getMessage());
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picked image comes back to onActivityResult under REQ_PICK_IMAGE.
        startActivityForResult(intent, REQ_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick, and a result without a URI are all ignored, and
        // the hint is left as it was.
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String text = decodeImage(data.getData());
        if (text != null) {
            deliver(text);
        } else {
            // The activity stays open after a picture without a code, so the camera or another
            // picture can still be tried.
            hint.setText("图片中未识别到二维码");
        }
    }

    private String decodeImage(Uri uri) {
        Bitmap bitmap;
        // The image is decoded at full size. Any error while opening or reading it is logged and
        // returns null, the same outcome as an image with no code.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "read image failed: " + e.getMessage());
            return null;
        }
        // decodeStream returns null when the data is not an image it can decode.
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, so a 200x200 picture needs 40000 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private String decode(LuminanceSource source) {
        try {
            // Any exception from the reader, such as no code found or a checksum or format error,
            // becomes null.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after every attempt, whether it succeeded or failed, so no decoder state
            // carries over to the next frame or image.
            reader.reset();
        }
    }

    private void deliver(String text) {
        // Frames can keep arriving after the first success until onPause releases the camera. This
        // check stops a later code from setting the result and finishing the activity a second
        // time.
        if (isFinishing()) return;
        setResult(RESULT_OK, new Intent().putExtra("scan_result", text));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancelling sets no result intent, so the caller sees RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        // An empty grantResults array, as after an interrupted request, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            hint.setText("未获得相机权限，可从相册选择图片");
        }
    }
}
