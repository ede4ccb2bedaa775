/*
 * Robolectric tests of push setup and delivery: initPush called through the bridge, an incoming
 * push broadcast turned into a notification, and the popup activity that passes a notice's link on
 * to MainActivity. Registration results are read from messages logged under the SetlanPush tag and
 * matched by prefix, which is why freshProcess clears the log and the SDK's static service before
 * each test.
 */
package cn.torriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppTestBase {

    /** 每个测试是一个新进程：推送服务尚未 init。 */
    @Before
    public void freshProcess() throws Exception {
        // The SDK keeps its service in a static field. Nulling it makes every test start
        // uninitialised, because static state would otherwise carry over between tests in the same
        // JVM.
        Field service = PushServiceFactory.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, null);
        ShadowLog.clear();
    }

    private List<String> pushLogs() {
        return ShadowLog.getLogsForTag("SetlanPush").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private long count(String prefix) {
        return pushLogs().stream().filter(m -> m.startsWith(prefix)).count();
    }

    @Test
    public void initPushRegistersOnceThenVendorChannels() throws Exception {
        launch();
        // The device id is empty before initPush has run.
        assertEquals("", js("getPushDeviceId"));
        js("initPush");
        String id = (String) js("getPushDeviceId");
        // After init, the id is 32 lowercase hex characters, and each of the five vendor channel
        // names logs exactly one registration.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        for (String vendor : new String[]{"HuaWei", "Honor", "Vivo", "MiPush", "Oppo"}) {
            assertEquals(vendor, 1, count(vendor + "Register registered"));
        }
        // A second initPush logs no second successful init and keeps the same id.
        js("initPush");
        assertEquals(1, count("initCloudChannel success"));
        assertEquals(id, js("getPushDeviceId"));
    }

    @Test
    public void initPushWithoutAppKeyFailsWithoutVendorChannels() throws Exception {
        // Removing the app-key metadata makes init fail with APPKEY_MISSING. In that case no
        // vendor channel registers and the device id stays empty.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData.remove("com.alibaba.app.appkey");
        launch();
        js("initPush");
        assertEquals(1, count("initCloudChannel failed code=APPKEY_MISSING"));
        assertEquals(0, count("HuaWeiRegister"));
        assertEquals("", js("getPushDeviceId"));
    }

    @Test
    public void pushMessageBecomesNotificationThatOpensApp() {
        // The broadcast is limited to the app's own package so that the app's receiver gets it. An
        // empty title is replaced by the app's default title, and the content becomes the
        // notification text.
        app.sendBroadcast(new Intent(MessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
            .putExtra(MessageReceiver.EXTRA_TITLE, "")
            .putExtra(MessageReceiver.EXTRA_CONTENT, "1 号泵站告警"));
        idle(0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("setlan_default", n.getChannelId());
        assertEquals("北辰通知", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 号泵站告警", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void popupOpensMainWithNoticeLink() {
        // The notice JSON carries its link under ext. The popup finishes straight away and starts
        // MainActivity with that link, and launching with that intent opens the link on the start
        // origin.
        Intent notice = new Intent().putExtra(AndroidPopupActivity.EXTRA_NOTICE,
            "{\"title\":\"公告\",\"content\":\"c\",\"ext\":{\"link\":\"/oa/announcements/3\"}}");
        PopupPushActivity popup = Robolectric.buildActivity(PopupPushActivity.class, notice).create().get();
        assertTrue(popup.isFinishing());
        Intent opened = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        launch(opened);
        idle(1000);
        assertEquals("https://connect.example/oa/announcements/3", lastUrl());

        // A popup without a notice still finishes and opens MainActivity, but without a link
        // extra.
        PopupPushActivity plain = Robolectric.buildActivity(PopupPushActivity.class, new Intent()).create().get();
        assertTrue(plain.isFinishing());
        assertFalse(shadowOf(plain).getNextStartedActivity().hasExtra("link"));
    }
}
