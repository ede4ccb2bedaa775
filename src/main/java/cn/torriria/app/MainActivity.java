/*
 * Hosts the Capacitor web app and connects it to native features through the window.SetlanNative
 * JavaScript interface. Intents from WeChat authorization, push notifications and home-screen
 * widgets are each turned into either a link or a result. A link is loaded same-origin after a
 * short delay; a result is dispatched to the page as a setlan:* CustomEvent through
 * evaluateJavascript. The APK update flow enqueues a DownloadManager job, polls its progress on a
 * main-thread Handler and launches the installer on success. That flow coordinates through the
 * shared downloadId field, which the poller, the completion receiver and the start guard all read
 * and reset.
 */
package cn.torriria.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.torriria.app.widget.WidgetStore;
import cn.torriria.app.widget.WidgetUpdater;

import com.getcapacitor.BridgeActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主 Activity：暴露 {@code window.SetlanNative} JS 桥，页面可在用户操作后
 * 主动调用 requestAll() 触发相机 / 麦克风 / 定位权限请求。
 */
public class MainActivity extends BridgeActivity {
    /** 微信开放平台 App ID */
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created and registered in onCreate; wechatLogin treats a null value the same as WeChat not
     * being installed.
     */
    private IWXAPI wxApi;
    /**
     * SharedPreferences file holding the "accepted" flag, written by setPrivacyConsent and read by
     * privacyAccepted to gate requestAll.
     */
    private static final String PRIVACY_PREFS = "setlan_privacy";
    /**
     * Request code given to startActivityForResult by scanQr; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int REQ_NATIVE_SCAN = 23719;

    /**
     * Id of the tracked update download, or -1 when none. startApkDownload refuses to enqueue
     * while it is positive, and the poller and the completion receiver both reset it, so a
     * finished, failed or cancelled download frees the slot.
     */
    private long downloadId = -1L;
    /**
     * Registered in onCreate and unregistered in onDestroy, then set to null so a second
     * unregister is skipped.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * The currently scheduled polling Runnable, kept so stopProgressPolling can remove it from
     * progressHandler.
     */
    private Runnable progressTask;
    /**
     * One-shot slot set by handlePushIntent and cleared by dispatchPendingPushLink; when no
     * WebView exists the dispatch returns early and the value stays set.
     */
    private String pendingPushLink;
    /**
     * One-shot slot set by handleWidgetIntent and cleared by dispatchWidgetLink under the same
     * rule as pendingPushLink.
     */
    private String pendingWidgetLink;
    /**
     * Bound to the main looper, so poll runs happen on the UI thread where dispatchUpdateProgress
     * and startActivity are called.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    /**
     * The launch-intent handlers run last because they need the WebView that super.onCreate
     * creates; without one they drop their events or leave their links pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前注册自定义插件
        registerPlugin(NativeScannerPlugin.class);
        super.onCreate(savedInstanceState);

        // 初始化微信 SDK
        wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
        wxApi.registerApp(WECHAT_APP_ID);
        // The receiver must exist before any download starts, because it is one of the two paths
        // that install the APK and reset downloadId.
        registerDownloadReceiver();

        // 把桥挂载到 WebView（在 bridge 初始化之后）
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView wv = getBridge().getWebView();
            // Every @JavascriptInterface method of SetlanNativeBridge becomes callable from page
            // scripts as window.SetlanNative.<name>.
            wv.addJavascriptInterface(new SetlanNativeBridge(), "SetlanNative");
            // 文字缩放锁定 100%，隐藏滚动条
            wv.getSettings().setTextZoom(100);
            wv.setVerticalScrollBarEnabled(false);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setScrollbarFadingEnabled(true);
        }

        // 处理启动 Intent（可能携带微信 OAuth 回调、推送或小组件链接）
        handleWechatIntent(getIntent());
        // Each handler returns early when its own extras are absent, so a single intent can be
        // passed to all three without cross-talk.
        handlePushIntent(getIntent());
        handleWidgetIntent(getIntent());
    }

    /**
     * 返回键：WebView 可后退则后退，否则弹窗确认退出。
     */
    @Override
    public void onBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Only the positive button calls finish(); the negative button's null listener just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
            .setTitle("退出应用")
            .setMessage("确定要退出示例数字云吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出", (d, w) -> finish())
            .show();
    }

    /** 是否已同意隐私政策 */
    private boolean privacyAccepted() {
        // Defaults to false, so requestAll does nothing until the page has called
        // setPrivacyConsent(true).
        SharedPreferences sp = getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE);
        return sp.getBoolean("accepted", false);
    }

    /**
     * Activity 已在运行时，新的 Intent（微信回调、推送、小组件）从这里进入。
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls return this intent instead of
        // the original launch intent.
        setIntent(intent);
        handleWechatIntent(intent);
        handlePushIntent(intent);
        handleWidgetIntent(intent);
    }

    /**
     * Looks for a link in this order: a "link" string extra, a "url" string extra, then any string
     * extra that contains "/" or "link" and parses as JSON with a top-level link or a link inside
     * an extParameters JSON string. For example, an extra whose extParameters string holds
     * {"link":"/notifications"} yields /notifications. The first match in keySet order wins, and
     * strings that are not JSON throw and are skipped.
     */
    private void handlePushIntent(Intent intent) {
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String link = extras.getString("link");
        if (link == null) link = extras.getString("url");
        if (link == null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                String text = (String) value;
                if (text.contains("/") || text.contains("link")) {
                    try {
                        JSONObject obj = new JSONObject(text);
                        if (obj.has("link")) {
                            link = obj.optString("link", null);
                            break;
                        }
                        if (obj.has("extParameters")) {
                            JSONObject ext = new JSONObject(obj.optString("extParameters", "{}"));
                            if (ext.has("link")) {
                                link = ext.optString("link", null);
                                break;
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        // An empty string from any lookup also counts as no link.
        if (link == null || link.isEmpty()) {
            Log.i("SetlanPush", "push link not found");
            return;
        }
        Log.i("SetlanPush", "push link=" + link);
        // The link is stored before dispatch, so if the WebView is missing it stays pending
        // instead of being dropped.
        pendingPushLink = link;
        dispatchPendingPushLink();
    }

    private void handleWidgetIntent(Intent intent) {
        if (intent == null) return;
        String link = intent.getStringExtra("widget_link");
        if (link == null || link.isEmpty()) return;
        // Only paths starting with "/" are kept; a full URL or any other value becomes /m/home. A
        // protocol-relative "//host/x" also starts with "/", which is why dispatchWidgetLink still
        // checks the origin.
        pendingWidgetLink = link.startsWith("/") ? link : "/m/home";
        dispatchWidgetLink();
    }

    /**
     * Resolves the pending path against the WebView's current URL, or against a fixed fallback
     * origin when nothing is loaded yet, and loads it after 700 ms. The slot is cleared before
     * posting so one link is never loaded twice.
     */
    private void dispatchWidgetLink() {
        if (pendingWidgetLink == null) return;
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        final String target = pendingWidgetLink;
        pendingWidgetLink = null;
        // getUrl is read now on the UI thread and captured for the delayed task.
        final String currentUrl = wv.getUrl() == null ? "https://connect.example/" : wv.getUrl();
        wv.postDelayed(() -> {
            try {
                URL base = new URL(currentUrl);
                URL resolved = new URL(base, target);
                // A target that resolves to another scheme, host or port, such as a
                // protocol-relative link, is dropped with a warning.
                if (!sameOrigin(base, resolved)) {
                    Log.w("SetlanWidget", "widget link outside app origin ignored");
                    return;
                }
                wv.loadUrl(resolved.toString());
            } catch (Exception e) {
                Log.w("SetlanWidget", "open widget link failed: " + e.getMessage());
            }
        }, 700);
    }

    /**
     * Follows the same hand-off as dispatchWidgetLink but waits 800 ms, with two differences.
     * Under a mobile page, desktop paths are first mapped by mobileTarget. Off-origin http(s)
     * links open in an external app instead of being ignored.
     */
    private void dispatchPendingPushLink() {
        if (pendingPushLink == null) return;
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        final String targetLink = pendingPushLink;
        pendingPushLink = null;
        final String currentUrl = wv.getUrl() == null ? "https://connect.example/" : wv.getUrl();
        wv.postDelayed(() -> {
            try {
                String nextLink = targetLink;
                // The whole current URL string is searched, so any occurrence of /m/ switches on
                // the mapping.
                if (currentUrl.contains("/m/")) {
                    nextLink = mobileTarget(nextLink);
                }
                URL base = new URL(currentUrl);
                URL resolved = new URL(base, nextLink);
                if (sameOrigin(base, resolved)) {
                    wv.loadUrl(resolved.toString());
                } else {
                    // Schemes other than http and https are only logged, so they never reach
                    // startActivity.
                    String protocol = resolved.getProtocol();
                    if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                        // 站外链接交给系统浏览器打开，不在内嵌 WebView 中加载
                        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(resolved.toString()));
                        // If no app can view the URL, the resulting exception falls into the catch
                        // below and is logged.
                        startActivity(view);
                    } else {
                        Log.w("SetlanPush", "unsupported push link scheme: " + protocol);
                    }
                }
            } catch (Exception e) {
                Log.w("SetlanPush", "open push link failed: " + e.getMessage());
            }
        }, 800);
    }

    /**
     * Compares scheme, host and effective port, substituting the scheme's default when none is
     * given. An https URL with no port therefore matches the same host with explicit port 443,
     * while http and https on one host do not match.
     */
    private static boolean sameOrigin(URL a, URL b) {
        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && portA == portB;
    }

    /**
     * Maps a desktop route to its mobile route by path alone; checks run top to bottom and the
     * first match wins. Detail routes that need a query id therefore come before their list
     * fallbacks: /equipment/repair?repair=42 becomes /m/repair/42, while /equipment/repair alone
     * becomes /m/repairs. Mapped results drop the query; unmatched paths return the original link
     * unchanged.
     */
    private String mobileTarget(String link) {
        Uri uri = Uri.parse(link);
        // Trailing slashes are stripped, so /notifications/ matches /notifications; a bare "/"
        // becomes the empty string and falls through.
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
        String repairId = uri.getQueryParameter("repair");
        String orderId = uri.getQueryParameter("order");
        String sheetId = uri.getQueryParameter("sheet");
        if (path.equals("/oa/announcements")) return "/m/announcements";
        // The announcement id segment is kept: /oa/announcements/7 becomes /m/announcements/7.
        if (path.startsWith("/oa/announcements/")) return path.replace("/oa/announcements/", "/m/announcements/");
        if (path.equals("/notifications")) return "/m/messages";
        if (path.equals("/system/reviews")) return "/m/approvals";
        // Uri.encode escapes the id, so characters such as "/" or "?" cannot add path segments or
        // a query.
        if (path.equals("/equipment/repair") && repairId != null && !repairId.isEmpty()) return "/m/repair/" + Uri.encode(repairId);
        if (path.equals("/equipment/maintenance") && orderId != null && !orderId.isEmpty()) return "/m/maintenance/" + Uri.encode(orderId);
        if (path.equals("/problem/list") && sheetId != null && !sheetId.isEmpty()) return "/m/problems/sheet/" + Uri.encode(sheetId);
        if (path.equals("/equipment/inspection")) return "/m/inspection";
        if (path.equals("/equipment/plans")) return "/m/todo";
        if (path.equals("/equipment/devices")) return "/m/equipment";
        if (path.equals("/equipment/repair")) return "/m/repairs";
        if (path.equals("/equipment/maintenance")) return "/m/maintenances";
        if (path.equals("/equipment/spares")) return "/m/spares";
        if (path.equals("/monitor/alarms") || path.equals("/monitor/sources")) return "/m/monitor";
        if (path.equals("/problem/list") || path.equals("/problem/checklists")) return "/m/problems";
        if (path.equals("/oa/attendance")) return "/m/attendance";
        // Any subpath of /control/ collapses to the single mobile control page; /control itself is
        // not matched because its trailing slash was stripped.
        if (path.startsWith("/control/")) return "/m/control";
        if (path.equals("/ai")) return "/m/home";
        return link;
    }

    /**
     * 从 Intent extra 读取微信授权回调结果并转发给前端。
     */
    private void handleWechatIntent(Intent intent) {
        if (intent == null) return;
        String code = intent.getStringExtra("wechat_code");
        String state = intent.getStringExtra("wechat_state");
        String err = intent.getStringExtra("wechat_error");
        // A state alone does not fire the event; a code or an error must be present.
        if (code == null && err == null) return;
        dispatchWechat(code, state, err);
    }

    /**
     * Missing values become empty strings, so the page always receives all three keys. If no
     * WebView exists, the result is dropped rather than queued.
     */
    private void dispatchWechat(String code, String state, String err) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;

        String detail;
        try {
            JSONObject o = new JSONObject();
            o.put("code", code == null ? "" : code);
            o.put("state", state == null ? "" : state);
            o.put("error", err == null ? "" : err);
            detail = o.toString();
        } catch (Exception e) { return; }

        String script = "window.dispatchEvent(new CustomEvent('setlan:wechat',{detail:" + detail + "}))";
        // Posting to the view queues the script on the UI thread, which evaluateJavascript
        // requires.
        wv.post(() -> wv.evaluateJavascript(script, null));
    }

    /**
     * The receiver is the completion path that runs alongside polling. For the tracked id it
     * installs the APK, clears downloadId and stops polling. The poller clears the id before
     * installing on STATUS_SUCCESSFUL, so whichever path runs first installs and the other sees -1
     * and returns.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Ignores any completion whose id is not the currently tracked download.
                if (downloadId == -1L || completedId != downloadId) return;
                installDownloadedApk(downloadId);
                downloadId = -1L;
                stopProgressPolling();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // On API 33 and later the flagged overload is used, and RECEIVER_NOT_EXPORTED keeps other
        // apps from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * 发送下载进度给前端 · JS 端用 setlan:update-progress 监听
     */
    private void dispatchUpdateProgress(int progress, long totalBytes, long downloadedBytes, String status) {
        // Callers in this class send status downloading, installing or failed, a 0–100 percentage,
        // and byte counts that are 0 when unknown.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("progress", progress);
            o.put("downloaded", downloadedBytes);
            o.put("total", totalBytes);
            o.put("status", status == null ? "" : status);
            String script = "window.dispatchEvent(new CustomEvent('setlan:update-progress',{detail:" + o + "}))";
            wv.post(() -> wv.evaluateJavascript(script, null));
        } catch (Exception ignore) {}
    }

    /**
     * 进度轮询 · DownloadManager 没有进度回调，
     * 通过 Handler postDelayed 轮询 DownloadManager.Query 拿已下载字节
     */
    private void startProgressPolling() {
        // Any earlier loop is cancelled first, so only one poll loop runs at a time.
        stopProgressPolling();
        progressTask = new Runnable() {
            @Override
            public void run() {
                // With no tracked download the Runnable does not re-post itself, which ends the
                // loop.
                if (downloadId <= 0) return;
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
                Cursor c = dm.query(q);
                // A null cursor schedules a retry after 800 ms instead of ending the loop.
                if (c == null) { progressHandler.postDelayed(this, 800); return; }
                try {
                    // 用户在通知栏取消下载后查不到记录 · 清掉 id，之后的更新仍可下载
                    if (!c.moveToFirst()) { downloadId = -1L; return; }
                    int statusIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    // The byte columns are looked up leniently and read as 0 when absent, while
                    // the status column is required.
                    int dlIdx = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int totalIdx = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int status = c.getInt(statusIdx);
                    long downloaded = dlIdx >= 0 ? c.getLong(dlIdx) : 0;
                    long total = totalIdx >= 0 ? c.getLong(totalIdx) : 0;
                    // Multiplying before dividing keeps integer precision: 3,000,000 of 12,000,000
                    // bytes gives 300,000,000 / 12,000,000 = 25. An unknown total of -1 or 0
                    // yields 0, and the cap keeps the value at or below 100.
                    int progress = total > 0 ? (int) Math.min(100, downloaded * 100 / total) : 0;

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 下载成功 · 自动安装
                        long id = downloadId;
                        // The id is cleared before installing, so the completion receiver sees -1
                        // and does not install a second time.
                        downloadId = -1L;
                        // 给前端一个 100% 的 progress，让用户看到完成
                        dispatchUpdateProgress(100, total, total, "installing");
                        installDownloadedApk(id);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        dispatchUpdateProgress(progress, total, downloaded, "failed");
                        // Clearing the id after a failure lets a later downloadAndInstall enqueue
                        // again; the loop also stops because nothing re-posts.
                        downloadId = -1L;
                    } else {
                        dispatchUpdateProgress(progress, total, downloaded, "downloading");
                        // Pending, running and paused states re-poll every 500 ms. The loop ends
                        // only on success, failure, a missing row, no tracked id, or
                        // stopProgressPolling.
                        progressHandler.postDelayed(this, 500);
                    }
                } finally {
                    c.close();
                }
            }
        };
        // The first poll runs as soon as the main looper reaches it, with no initial delay.
        progressHandler.post(progressTask);
    }

    private void stopProgressPolling() {
        if (progressTask != null) {
            progressHandler.removeCallbacks(progressTask);
            progressTask = null;
        }
    }

    /**
     * Re-queries the download and launches the package installer only when the status is
     * STATUS_SUCCESSFUL; any other status reports failed. A missing row sends nothing, and
     * exceptions are swallowed.
     */
    private void installDownloadedApk(long id) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
            Cursor c = dm.query(q);
            if (c != null) {
                if (c.moveToFirst()) {
                    int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (statusIdx >= 0 && c.getInt(statusIdx) == DownloadManager.STATUS_SUCCESSFUL) {
                        // 通知前端"安装中"（让用户知道系统会弹安装界面）
                        dispatchUpdateProgress(100, 0, 0, "installing");
                        Uri uri = dm.getUriForDownloadedFile(id);
                        if (uri != null) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(uri, "application/vnd.android.package-archive");
                            // READ_URI_PERMISSION lets the installer open the content URI returned
                            // by getUriForDownloadedFile.
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(install);
                        }
                    } else {
                        dispatchUpdateProgress(0, 0, 0, "failed");
                    }
                }
                c.close();
            }
        } catch (Exception ignore) {}
    }

    /**
     * Only URLs beginning with "http" proceed. While a download is tracked, the call returns
     * silently without any event.
     */
    private void startApkDownload(String url) {
        if (!url.startsWith("http")) {
            dispatchUpdateProgress(0, 0, 0, "failed");
            return;
        }
        if (downloadId > 0) return;

        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = getCacheDir();
            File file = new File(dir, "example-update.apk");
            // A leftover file with the fixed name is deleted first; if deletion fails, the page is
            // told failed and nothing is enqueued.
            if (file.exists() && !file.delete()) {
                dispatchUpdateProgress(0, 0, 0, "failed");
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("示例数字云更新");
            request.setDescription("正在下载新版本安装包");
            request.setMimeType("application/vnd.android.package-archive");
            // The system notification is shown during the download and after completion, alongside
            // the in-page progress.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "example-update.apk");

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // downloadId is set before polling starts, because the poller stops at once when the
            // id is not positive.
            downloadId = dm.enqueue(request);
            dispatchUpdateProgress(0, 0, 0, "downloading");
            startProgressPolling();
        } catch (Exception e) {
            // Resetting the id after an exception lets the next call try again.
            downloadId = -1L;
            dispatchUpdateProgress(0, 0, 0, "failed");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 is the request code requestAll uses; whatever the user grants or denies, the
        // battery-optimization exemption screen for this package follows.
        if (requestCode == 1001 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // If no activity handles the settings action, the exception is ignored.
                startActivity(intent);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_NATIVE_SCAN) return;
        // A null data intent or a missing extra is reported as cancelled; resultCode is not
        // consulted.
        String value = data == null ? null : data.getStringExtra("scan_result");
        dispatchScanResult(value);
    }

    /**
     * The page receives either {value} or {cancelled:true}, and a blank string counts as
     * cancelled.
     */
    private void dispatchScanResult(String value) {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        try {
            JSONObject o = new JSONObject();
            if (value == null || value.trim().isEmpty()) {
                o.put("cancelled", true);
            } else {
                o.put("value", value);
            }
            String script = "window.dispatchEvent(new CustomEvent('setlan:scan-result',{detail:" + o.toString() + "}))";
            wv.post(() -> wv.evaluateJavascript(script, null));
        } catch (Exception ignore) {}
    }

    @Override
    public void onDestroy() {
        // Polling is stopped so no queued Runnable runs after destruction; unregister errors are
        // ignored.
        stopProgressPolling();
        if (downloadReceiver != null) {
            try { unregisterReceiver(downloadReceiver); } catch (Exception ignore) {}
            downloadReceiver = null;
        }
        super.onDestroy();
    }

    /** 暴露给 JS 的原生桥：window.SetlanNative */
    private class SetlanNativeBridge {
        /**
         * Returns 0 when the package lookup fails, so the page must treat 0 as unknown.
         */
        @JavascriptInterface
        public int getVersionCode() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        @JavascriptInterface
        public String getVersionName() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                // An empty string signals a failed lookup.
                return "";
            }
        }

        @JavascriptInterface
        public void openUrl(final String url) {
            // Opens whatever URL the page passes via ACTION_VIEW on the UI thread; failures such
            // as no matching app are swallowed.
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (Exception ignore) {}
            });
        }

        @JavascriptInterface
        public String getPushDeviceId() {
            return MainApplication.deviceId();
        }

        /**
         * Builds a high-importance notification whose tap reopens this activity with the "link"
         * extra, which handlePushIntent reads first. The channel is created on every call;
         * creating an existing channel id does not change its importance.
         */
        @JavascriptInterface
        public void showLocalNotification(final String title, final String body, final String link) {
            runOnUiThread(() -> {
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm == null) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel ch = new NotificationChannel(
                            MainApplication.PUSH_CHANNEL_ID,
                            "示例云通知",
                            NotificationManager.IMPORTANCE_HIGH
                        );
                        ch.setDescription("公司公告、IM 消息、设备告警、审批待办和维保工单");
                        nm.createNotificationChannel(ch);
                    }
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP hands the tap to the existing instance through
                    // onNewIntent instead of stacking a new activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (link != null && !link.isEmpty()) {
                        intent.putExtra("link", link);
                    }
                    // Ordinary notifications get an id from the current time in the range 0–99999.
                    int notifyId = (int) (System.currentTimeMillis() % 100000);
                    // Masking with 0x7fffffff clears the sign bit so the modulo stays
                    // non-negative: a hash of -5 becomes 2147483643, and 2147483643 % 100000 =
                    // 83643.
                    if (link != null && link.startsWith("/im?c=")) {
                        // 同一会话复用同一个通知 ID
                        notifyId = (link.hashCode() & 0x7fffffff) % 100000;
                    }
                    // 以通知 ID 作 requestCode，各条通知保留各自的 link
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // FLAG_IMMUTABLE is added from API 23, where it exists; newer Android releases
                    // require an explicit mutability flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent pending = PendingIntent.getActivity(MainActivity.this, notifyId, intent, flags);
                    Notification.Builder b;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        b = new Notification.Builder(MainActivity.this, MainApplication.PUSH_CHANNEL_ID);
                    } else {
                        b = new Notification.Builder(MainActivity.this);
                    }
                    // A null or empty title falls back to the default label and a null body to an
                    // empty string; auto-cancel removes the notification once tapped.
                    b.setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title == null || title.isEmpty() ? "示例云通知" : title)
                        .setContentText(body == null ? "" : body)
                        .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(pending);
                    // Reusing a conversation id replaces the earlier notification, and
                    // setOnlyAlertOnce keeps that update silent.
                    nm.notify(notifyId, b.build());
                } catch (Throwable ignore) {}
            });
        }

        /** H5 端判断升级弹窗时调用 · 触发 DownloadManager 下载 + 过程中 H5 显示进度 */
        @JavascriptInterface
        public void downloadAndInstall(final String url) {
            // Runs on the UI thread because startApkDownload shares downloadId and progressHandler
            // with the main-thread poller.
            runOnUiThread(() -> startApkDownload(url));
        }

        @JavascriptInterface
        public void scanQr() {
            // The result arrives in onActivityResult under REQ_NATIVE_SCAN; if the scanner cannot
            // start, the page gets a cancelled event immediately.
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, NativeScanActivity.class);
                    startActivityForResult(intent, REQ_NATIVE_SCAN);
                } catch (Exception e) {
                    dispatchScanResult(null);
                }
            });
        }

        /**
         * Sends an authorization request carrying the page's state; the page then waits for a
         * setlan:wechat event. handleWechatIntent sends that event when an intent carries
         * wechat_code or wechat_error. Launch failures use the same event at once, with
         * NOT_INSTALLED or SDK_SEND_FAILED as the error.
         */
        @JavascriptInterface
        public void wechatLogin(String stateFromJs) {
            runOnUiThread(() -> {
                if (wxApi == null || !wxApi.isWXAppInstalled()) {
                    // 未安装微信：直接告诉 H5 失败
                    dispatchWechat(null, stateFromJs, "NOT_INSTALLED");
                    return;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = stateFromJs;
                boolean ok = wxApi.sendReq(req);
                if (!ok) {
                    dispatchWechat(null, stateFromJs, "SDK_SEND_FAILED");
                }
            });
        }

        /** JS 可调用：初始化推送 SDK */
        @JavascriptInterface
        public void initPush() {
            runOnUiThread(() -> {
                // The instanceof check skips the call when the application object is of another
                // type.
                if (getApplication() instanceof MainApplication) {
                    ((MainApplication) getApplication()).initPush();
                }
            });
        }

        /** JS 可调用：window.SetlanNative.setPrivacyConsent(true) 同步隐私授权状态 */
        @JavascriptInterface
        public void setPrivacyConsent(boolean agreed) {
            // apply() writes to disk asynchronously, but privacyAccepted sees the new value
            // immediately.
            getSharedPreferences(PRIVACY_PREFS, MODE_PRIVATE)
                .edit().putBoolean("accepted", agreed).apply();
        }

        @JavascriptInterface
        public void updateWidgetSnapshot(final String json) {
            // Unlike most bridge methods, this runs directly on the JavaScript bridge thread; the
            // snapshot is stored before the widgets are refreshed.
            WidgetStore.save(MainActivity.this, json);
            WidgetUpdater.updateAll(MainActivity.this);
        }

        /** JS 可调用：window.SetlanNative.requestAll()（需已同意隐私政策） */
        @JavascriptInterface
        public void requestAll() {
            // Checked on the calling thread before posting; without consent the call does nothing
            // and the page gets no callback.
            if (!privacyAccepted()) return;
            runOnUiThread(() -> {
                List<String> pending = new ArrayList<>();
                pending.add(Manifest.permission.CAMERA);
                pending.add(Manifest.permission.RECORD_AUDIO);
                pending.add(Manifest.permission.ACCESS_FINE_LOCATION);
                pending.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                // Notification permission is requested only on API 33 and later, the first level
                // where it exists as a runtime permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pending.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                // Request code 1001 routes the outcome to onRequestPermissionsResult, which then
                // opens the battery-optimization screen.
                MainActivity.this.requestPermissions(
                    pending.toArray(new String[0]),
                    1001
                );
            });
        }

        @JavascriptInterface
        public boolean supportsProgress() {
            // A constant true lets the page detect that setlan:update-progress events will be
            // sent.
            return true;
        }
    }
}
