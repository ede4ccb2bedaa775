/*
 * Robolectric tests of how MainActivity behaves from the outside: startup configuration, back
 * handling, routing of push, widget and notification links, and the SetlanNative methods for
 * updates, local notifications, version info and permissions. Each test launches the activity
 * through AppTestBase and then drives it by delivering intents, calling bridge methods or handing
 * it system results. It checks the last URL the WebView loaded, the last JavaScript it evaluated,
 * or the next activity it started.
 */
package cn.torriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class MainActivityTest extends AppTestBase {

    /**
     * Builds a launcher intent that carries one string extra, the same way a notification tap
     * would arrive at a cold start.
     */
    private Intent withLink(String key, String value) {
        return launcherIntent().putExtra(key, value);
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void launchLoadsAppAndRegistersBridges() {
        // The channel is checked before launch(), so it must already exist once the Application
        // has been created.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("setlan_default"));
        launch();
        // With no link extra, the start page is the root of the origin.
        assertEquals("https://connect.example", lastUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("SetlanNative"));
        assertNotNull(main.getBridge().getPlugin("NativeScanner"));
        // Pins text zoom at 100 percent and turns off both scrollbars on the bridge's WebView.
        assertEquals(100, webView.getSettings().getTextZoom());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertFalse(webView.isHorizontalScrollBarEnabled());
    }

    @Test
    public void backGoesBackInWebViewOrAsksBeforeExit() {
        launch();
        // When the WebView has history, back goes back one page inside it and shows no dialog.
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // When there is no history, back opens a confirm dialog. Its negative button dismisses it
        // and leaves the activity running, and its positive button finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("退出", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushLinkAtLaunchOpensSameOriginPage() {
        // A relative link given at launch is resolved against the start origin. The idle gives the
        // delayed navigation time to run, because launch itself does not advance the clock.
        launch(withLink("link", "/oa/announcements/42"));
        idle(1000);
        assertEquals("https://connect.example/oa/announcements/42", lastUrl());
    }

    @Test
    public void pushLinkRoutesByOrigin() {
        launch();
        // url 作为 link 的备选 key；站外 http(s) 交给浏览器
        deliverToMain(new Intent().putExtra("url", "https://other.example/news"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/news", browser.getDataString());
        assertEquals("https://connect.example", lastUrl());

        // 其他 scheme 只记日志
        deliverToMain(new Intent().putExtra("link", "ftp://connect.example/file"));
        assertNull(nextStarted());
        assertEquals("https://connect.example", lastUrl());
    }

    @Test
    public void pushLinkFoundInsideJsonExtras() {
        launch();
        // The link can also sit inside a JSON string extra. In the second case it sits one level
        // deeper, because the value of extParameters is itself JSON text.
        deliverToMain(new Intent().putExtra("body", "{\"title\":\"t\",\"link\":\"/notifications\"}"));
        assertEquals("https://connect.example/notifications", lastUrl());
        deliverToMain(new Intent().putExtra("payload", "{\"extParameters\":\"{\\\"link\\\":\\\"/ai\\\"}\"}"));
        assertEquals("https://connect.example/ai", lastUrl());
        // 不含 link 的 extras 不跳转
        deliverToMain(new Intent().putExtra("other", "{\"a\":\"/x\"}").putExtra("n", 3));
        assertEquals("https://connect.example/ai", lastUrl());
    }

    @Test
    public void pushLinkIsMappedToMobilePagesUnderM() {
        launch();
        // Each case pairs an incoming link with the page expected while a page under /m is loaded.
        // For example, the query value R 1 becomes the path segment R%201, an empty order query
        // falls back to the list page, /ai goes to the mobile home, and /im keeps its path and
        // query.
        webView.loadUrl("https://connect.example/m/home");
        String[][] cases = {
            {"/oa/announcements", "/m/announcements"},
            {"/oa/announcements/7", "/m/announcements/7"},
            {"/notifications/", "/m/messages"},
            {"/equipment/repair?repair=R 1", "/m/repair/R%201"},
            {"/equipment/repair", "/m/repairs"},
            {"/equipment/maintenance?order=", "/m/maintenances"},
            {"/problem/list?sheet=5", "/m/problems/sheet/5"},
            {"/monitor/sources", "/m/monitor"},
            {"/control/valves", "/m/control"},
            {"/ai", "/m/home"},
            {"/im?c=12", "/im?c=12"},
        };
        for (String[] c : cases) {
            deliverToMain(new Intent().putExtra("link", c[0]));
            assertEquals(c[0], "https://connect.example" + c[1], lastUrl());
            // The mobile home is reloaded after each case so that every link is mapped from the
            // same starting page.
            webView.loadUrl("https://connect.example/m/home");
        }
    }

    @Test
    public void widgetLinkOpensPathOrFallsBackToHome() {
        // A widget_link path opens on the start origin, and a widget link to another origin falls
        // back to the mobile home page instead of a browser.
        launch(launcherIntent().putExtra("widget_link", "/m/todo"));
        idle(1000);
        assertEquals("https://connect.example/m/todo", lastUrl());
        deliverToMain(new Intent().putExtra("widget_link", "https://other.example/m/todo"));
        assertEquals("https://connect.example/m/home", lastUrl());
    }

    /** 设备上的下载 id 从 1 起；Robolectric 的从 0 起，先占掉 0。 */
    private void skipDownloadIdZero() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("https://other.example/earlier.bin")));
    }

    /**
     * Gives access to the shadow of an enqueued request, so the test can read its URI and
     * destination and can set the status and sizes that the activity reads back.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = Shadow.extract(dm);
        return Shadow.extract(sdm.getRequest(id));
    }

    @Test
    public void updateDownloadsThenInstalls() throws Exception {
        launch();
        skipDownloadIdZero();
        assertEquals(true, js("supportsProgress"));
        js("downloadAndInstall", "https://connect.example/app.apk");
        // The id is 1 because skipDownloadIdZero used up id 0.
        ShadowDownloadManager.ShadowRequest req = request(1);
        assertEquals("https://connect.example/app.apk", req.getUri().toString());
        assertTrue(req.getDestination().toString().endsWith("example-update.apk"));
        assertTrue(lastJs().contains("setlan:update-progress") && lastJs().contains("\"status\":\"downloading\""));

        // With 50 of 200 bytes downloaded, the reported progress is 50 * 100 / 200 = 25. Advancing
        // the clock by 500 ms lets the activity pick up the new state.
        req.setTotalSize(200);
        req.setBytesSoFar(50);
        req.setStatus(DownloadManager.STATUS_RUNNING);
        idle(500);
        assertTrue(lastJs(), lastJs().contains("\"progress\":25") && lastJs().contains("downloading"));

        // After a successful download the page is told installing, and the installer is started as
        // an ACTION_VIEW intent with the package-archive MIME type and a data URI.
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle(500);
        assertTrue(lastJs().contains("\"status\":\"installing\""));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
    }

    @Test
    public void updateFailures() throws Exception {
        launch();
        skipDownloadIdZero();
        // A non-http URL is reported as failed at once.
        js("downloadAndInstall", "ftp://connect.example/app.apk");
        assertTrue(lastJs().contains("\"status\":\"failed\""));

        js("downloadAndInstall", "https://connect.example/app.apk");
        assertTrue(lastJs().contains("downloading"));
        // A failed download reports failed and starts no installer.
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        idle(500);
        assertTrue(lastJs().contains("\"status\":\"failed\""));
        assertNull(nextStarted());
    }

    @Test
    public void localNotificationOpensItsLink() throws Exception {
        launch();
        js("showLocalNotification", "审批提醒", "有新的审批", "/system/reviews");
        js("showLocalNotification", "", "b", "/oa/attendance");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        // getAllNotifications promises no order, so the notification is picked by its title.
        Notification first = all.get(0).extras.getString(Notification.EXTRA_TITLE).equals("审批提醒") ? all.get(0) : all.get(1);
        assertEquals("setlan_default", first.getChannelId());
        // The tap intent targets MainActivity. Delivering it as a new intent opens the
        // notification's path on the start origin.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        deliverToMain(tap);
        assertEquals("https://connect.example/system/reviews", lastUrl());
    }

    @Test
    public void chatNotificationsReuseOneIdPerChat() throws Exception {
        launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both links carry the same c value, so the second notification replaces the first and the
        // count stays at 1. A different c adds a second notification.
        js("showLocalNotification", "张三", "1", "/im?c=8");
        js("showLocalNotification", "张三", "2", "/im?c=8");
        assertEquals(1, shadowOf(nm).size());
        js("showLocalNotification", "李四", "3", "/im?c=9");
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void versionAndOpenUrl() throws Exception {
        launch();
        assertEquals(1, js("getVersionCode"));
        assertEquals("1.0", js("getVersionName"));
        js("openUrl", "https://other.example/help");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/help", view.getDataString());
    }

    @Test
    public void permissionsOnlyAfterPrivacyConsent() throws Exception {
        launch();
        // requestAll asks for nothing until privacy consent has been given.
        js("requestAll");
        assertNull(shadowOf(main).getLastRequestedPermission());

        js("setPrivacyConsent", true);
        js("requestAll");
        List<String> asked = java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(java.util.Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)));
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);

        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so this is a full grant.
        // The answer to code 1001 then opens the battery-optimization exemption screen for the
        // app's package.
        main.onRequestPermissionsResult(1001, asked.toArray(new String[0]), new int[asked.size()]);
        Intent battery = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:cn.torriria.app", battery.getDataString());

        js("setPrivacyConsent", false);
        // The queue is cleared so that the earlier settings intent cannot satisfy the assertNull
        // below. With consent withdrawn, code 7 starts nothing.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertNull(nextStarted());
    }
}
