/*
 * Drives the four home-screen widget providers end to end. Widgets are placed on Robolectric's
 * AppWidgetManager, the page pushes a JSON snapshot through updateWidgetSnapshot, and the tests
 * read the rendered TextViews. Taps are followed through the started MainActivity intent to the
 * page URL, and WidgetData.parse is also called directly.
 */
package cn.torriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.torriria.app.widget.AttendanceWidgetProvider;
import cn.torriria.app.widget.MessageWidgetProvider;
import cn.torriria.app.widget.MonitorWidgetProvider;
import cn.torriria.app.widget.TodoWidgetProvider;
import cn.torriria.app.widget.WidgetData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestBase {
    /**
     * These views come from the shadow manager. Later pushes in the same test are read from these
     * same objects, which relies on the shadow reapplying each update to the view it returned.
     */
    private View todo;
    private View message;
    private View monitor;
    private View attendance;

    /** 桌面上各放一个小组件，再由页面推送快照。 */
    private void placeWidgetsAndPush(String json) throws Exception {
        launch();
        // launch() runs first so the page bridge exists. All four widgets are created before the
        // push, so every provider has a placed id to redraw.
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int todoId = launcher.createWidget(TodoWidgetProvider.class, R.layout.widget_todo);
        int messageId = launcher.createWidget(MessageWidgetProvider.class, R.layout.widget_message);
        int monitorId = launcher.createWidget(MonitorWidgetProvider.class, R.layout.widget_monitor);
        int attendanceId = launcher.createWidget(AttendanceWidgetProvider.class, R.layout.widget_attendance);
        js("updateWidgetSnapshot", json);
        todo = launcher.getViewFor(todoId);
        message = launcher.getViewFor(messageId);
        monitor = launcher.getViewFor(monitorId);
        attendance = launcher.getViewFor(attendanceId);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void snapshotShowsOnEveryWidgetAndTapOpensItsPage() throws Exception {
        placeWidgetsAndPush("{\"todo\":{\"total\":5,\"approvals\":2,\"workOrders\":3},"
            + "\"messages\":{\"unread\":4},"
            + "\"monitor\":{\"online\":3,\"total\":4,\"points\":18,\"alerts\":1,\"site\":\"一号水厂\",\"updated\":\"10:05\"},"
            + "\"attendance\":{\"checked\":false,\"location\":\"总部\",\"shift\":\"早班 09:00\"}}");
        assertEquals("5", text(todo, R.id.todo_total));
        assertEquals("审批 2 · 工单 3", text(todo, R.id.todo_sub));
        assertEquals("4", text(message, R.id.message_total));
        assertEquals("IM 未读消息", text(message, R.id.message_sub));
        assertEquals("在线站点", text(monitor, R.id.monitor_label_1));
        // Online and total become "3 / 4". alerts 1 selects the 有告警 status, whereas no alerts
        // gives 运行正常.
        assertEquals("3 / 4", text(monitor, R.id.monitor_online));
        assertEquals("18", text(monitor, R.id.monitor_points));
        assertEquals("1", text(monitor, R.id.monitor_alerts));
        assertEquals("有告警", text(monitor, R.id.monitor_status));
        assertEquals("一号水厂", text(monitor, R.id.monitor_site));
        assertEquals("10:05", text(monitor, R.id.monitor_updated));
        // checked false picks 未打卡, the ! orb and 去打卡. The sub line joins location and shift with a
        // middle dot.
        assertEquals("未打卡", text(attendance, R.id.attendance_state));
        assertEquals("总部 · 早班 09:00", text(attendance, R.id.attendance_sub));
        assertEquals("!", text(attendance, R.id.attendance_orb));
        assertEquals("去打卡", text(attendance, R.id.attendance_action));

        String[][] taps = {{"todo", "/m/todo"}, {"message", "/m/messages"}, {"monitor", "/m/monitor"}, {"attendance", "/m/attendance"}};
        View[] roots = {todo, message, monitor, attendance};
        for (int i = 0; i < roots.length; i++) {
            roots[i].findViewById(R.id.widget_root).performClick();
            // The click fires the widget_root pending intent, which Robolectric records as a
            // started activity instead of starting it.
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // taps[i][0] is only the assertion message; taps[i][1] is the path the tap must put in
            // widget_link.
            assertEquals(taps[i][0], taps[i][1], open.getStringExtra("widget_link"));
            deliverToMain(open);
            // Once the intent is delivered, the page must load the fixed origin followed by that
            // same path.
            assertEquals("https://connect.example" + taps[i][1], lastUrl());
        }
    }

    @Test
    public void emptyOrBrokenSnapshotShowsDefaults() throws Exception {
        // Invalid JSON must not throw; every field falls back to its default text.
        placeWidgetsAndPush("{broken");
        assertEquals("0", text(todo, R.id.todo_total));
        assertEquals("暂无未读", text(message, R.id.message_sub));
        assertEquals("—", text(monitor, R.id.monitor_online));
        assertEquals("运行正常", text(monitor, R.id.monitor_status));
        assertEquals("在线监测", text(monitor, R.id.monitor_site));
        assertEquals("打开 App 后同步", text(monitor, R.id.monitor_updated));
        assertEquals("定位考勤 · 今日班次", text(attendance, R.id.attendance_sub));
        for (String raw : new String[]{null, " ", "[]"}) {
            WidgetData d = WidgetData.parse(raw);
            assertEquals(0, d.todoTotal);
            assertTrue(d.selectedPoints.isEmpty());
        }
    }

    @Test
    public void selectedPointsFillMonitorSlots() throws Exception {
        placeWidgetsAndPush("{\"monitor\":{\"selectedPoints\":["
            + "{\"name\":\"出水浊度\",\"value\":\"1,234.5\",\"unit\":\"NTU\",\"decimals\":2},"
            + "{\"name\":\"余氯\",\"value\":\"0.123456789\",\"decimals\":9}]},"
            + "\"attendance\":{\"checked\":true,\"time\":\"08:59\",\"location\":\"总部\"}}");
        assertEquals("出水浊度", text(monitor, R.id.monitor_label_1));
        // For 1,234.5 with decimals 2, the comma is dropped, two places are shown and the unit
        // follows after a space. For 0.123456789 with decimals 9, only six places show, rounded to
        // 0.123457.
        assertEquals("1234.50 NTU", text(monitor, R.id.monitor_online));
        assertEquals("余氯", text(monitor, R.id.monitor_label_2));
        assertEquals("0.123457", text(monitor, R.id.monitor_points));
        assertEquals("未选择", text(monitor, R.id.monitor_label_3));
        assertEquals("—", text(monitor, R.id.monitor_alerts));
        // checked true shows 已打卡 and 查看, and the sub line uses time 08:59 in place of the shift.
        assertEquals("已打卡", text(attendance, R.id.attendance_state));
        assertEquals("总部 · 08:59", text(attendance, R.id.attendance_sub));
        assertEquals("查看", text(attendance, R.id.attendance_action));

        // Each push replaces the whole snapshot. Location 总部 from the first push is gone, so the
        // empty time gives the default sub line.
        js("updateWidgetSnapshot", "{\"monitor\":{\"selectedPoints\":["
            + "{\"name\":\"压力\",\"value\":\"2.6\",\"decimals\":-1},{\"value\":\"离线\"}]},"
            + "\"attendance\":{\"checked\":true,\"time\":\"\"}}");
        // decimals -1 on 2.6 yields 3, with no decimal places. A point without a name gets the
        // 监测点位 label, and its non-numeric value 离线 is shown as is.
        assertEquals("3", text(monitor, R.id.monitor_online));
        assertEquals("监测点位", text(monitor, R.id.monitor_label_2));
        assertEquals("离线", text(monitor, R.id.monitor_points));
        assertEquals("定位考勤 · 今日班次", text(attendance, R.id.attendance_sub));
    }

    @Test
    public void onlyFirstThreeArrayIndicesAreRead() {
        // Index 0 is a number, not an object, so it is skipped, and index 3 is never read, leaving
        // a and b. A missing value defaults to — and missing decimals default to 2.
        WidgetData d = WidgetData.parse("{\"monitor\":{\"selectedPoints\":[1,{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"c\"}]}}");
        assertEquals(2, d.selectedPoints.size());
        assertEquals("a", d.selectedPoints.get(0).name);
        assertEquals("b", d.selectedPoints.get(1).name);
        assertEquals("—", d.selectedPoints.get(0).value);
        assertEquals(2, d.selectedPoints.get(0).decimals);
    }
}
