/*
 * Redraws the four home-screen widget kinds from one stored snapshot. updateAll loads WidgetData
 * once and passes it to each update method. Each method looks up the placed instances of its
 * provider and skips all work if there are none. Otherwise it fills a RemoteViews layout and
 * pushes it to every instance at once. Each widget root gets a PendingIntent that opens
 * MainActivity with a widget_link extra naming the screen to show.
 */
package cn.torriria.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.torriria.app.MainActivity;
import cn.torriria.app.R;

import java.util.Locale;

public final class WidgetUpdater {
    /**
     * Distinct request codes keep the four PendingIntents separate. With equal codes the system
     * would treat them as one, and FLAG_UPDATE_CURRENT would overwrite the widget_link extra of
     * the others.
     */
    private static final int REQ_TODO = 2101;
    private static final int REQ_MESSAGE = 2102;
    private static final int REQ_MONITOR = 2103;
    private static final int REQ_ATTENDANCE = 2104;

    private WidgetUpdater() {}

    /**
     * Every provider callback calls this method, so an update of any one widget kind also
     * refreshes the other three.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        WidgetData data = WidgetStore.load(context);
        updateTodo(context, manager, data);
        updateMessage(context, manager, data);
        updateMonitor(context, manager, data);
        updateAttendance(context, manager, data);
    }

    private static int[] ids(Context context, AppWidgetManager manager, Class<?> provider) {
        return manager.getAppWidgetIds(new ComponentName(context, provider));
    }

    private static void updateTodo(Context context, AppWidgetManager manager, WidgetData data) {
        int[] ids = ids(context, manager, TodoWidgetProvider.class);
        if (ids.length == 0) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_todo);
        views.setTextViewText(R.id.todo_total, String.valueOf(data.todoTotal));
        views.setTextViewText(R.id.todo_sub, "审批 " + data.approvals + " · 工单 " + data.workOrders);
        views.setOnClickPendingIntent(R.id.widget_root, open(context, "/m/todo", REQ_TODO));
        manager.updateAppWidget(ids, views);
    }

    private static void updateMessage(Context context, AppWidgetManager manager, WidgetData data) {
        int[] ids = ids(context, manager, MessageWidgetProvider.class);
        if (ids.length == 0) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_message);
        views.setTextViewText(R.id.message_total, String.valueOf(data.unread));
        views.setTextViewText(R.id.message_sub, data.unread > 0 ? "IM 未读消息" : "暂无未读");
        views.setOnClickPendingIntent(R.id.widget_root, open(context, "/m/messages", REQ_MESSAGE));
        manager.updateAppWidget(ids, views);
    }

    private static void updateMonitor(Context context, AppWidgetManager manager, WidgetData data) {
        int[] ids = ids(context, manager, MonitorWidgetProvider.class);
        if (ids.length == 0) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_monitor);
        // Without chosen points, the three slots show the online-site, point and alert totals.
        // With points, slot i shows point i, and slots past the end of the list show a
        // placeholder; for example, two points leave slot 3 unselected.
        if (data.selectedPoints.isEmpty()) {
            // A total of zero shows a dash instead of 0 / 0.
            String online = data.total > 0 ? (data.online + " / " + data.total) : "—";
            views.setTextViewText(R.id.monitor_label_1, "在线站点");
            views.setTextViewText(R.id.monitor_label_2, "监测点位");
            views.setTextViewText(R.id.monitor_label_3, "今日告警");
            views.setTextViewText(R.id.monitor_online, online);
            views.setTextViewText(R.id.monitor_points, String.valueOf(data.points));
            views.setTextViewText(R.id.monitor_alerts, String.valueOf(data.alerts));
        } else {
            int[] labelIds = {R.id.monitor_label_1, R.id.monitor_label_2, R.id.monitor_label_3};
            int[] valueIds = {R.id.monitor_online, R.id.monitor_points, R.id.monitor_alerts};
            for (int i = 0; i < labelIds.length; i++) {
                if (i < data.selectedPoints.size()) {
                    WidgetData.Point point = data.selectedPoints.get(i);
                    String value = pointValue(point) + (point.unit.isEmpty() ? "" : " " + point.unit);
                    views.setTextViewText(labelIds[i], point.name);
                    views.setTextViewText(valueIds[i], value);
                } else {
                    views.setTextViewText(labelIds[i], "未选择");
                    views.setTextViewText(valueIds[i], "—");
                }
            }
        }
        // Status, site and update time are set in both branches. They depend only on the alert
        // count and the snapshot strings.
        views.setTextViewText(R.id.monitor_status, data.alerts > 0 ? "有告警" : "运行正常");
        views.setTextViewText(R.id.monitor_site, data.site);
        views.setTextViewText(R.id.monitor_updated, data.updated);
        views.setOnClickPendingIntent(R.id.widget_root, open(context, "/m/monitor", REQ_MONITOR));
        manager.updateAppWidget(ids, views);
    }

    private static void updateAttendance(Context context, AppWidgetManager manager, WidgetData data) {
        int[] ids = ids(context, manager, AttendanceWidgetProvider.class);
        if (ids.length == 0) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_attendance);
        views.setTextViewText(R.id.attendance_state, data.checkedIn ? "已打卡" : "未打卡");
        // The check-in time replaces the shift only when the user is checked in and a time is
        // present. A checked-in record with an empty time still shows the shift.
        String sub = data.checkedIn && !data.attendanceTime.isEmpty() ? data.attendanceLocation + " · " + data.attendanceTime : data.attendanceLocation + " · " + data.attendanceShift;
        views.setTextViewText(R.id.attendance_sub, sub);
        views.setTextViewText(R.id.attendance_orb, data.checkedIn ? "✓" : "!");
        views.setTextViewText(R.id.attendance_action, data.checkedIn ? "查看" : "去打卡");
        views.setOnClickPendingIntent(R.id.widget_root, open(context, "/m/attendance", REQ_ATTENDANCE));
        manager.updateAppWidget(ids, views);
    }

    /**
     * Reformats a numeric value to the point's number of decimals. For example, "1,234.5" with
     * decimals 2 gives 1234.50. Decimals of 9 are clamped to 6, and -1 to 0. Text that does not
     * parse, such as a dash, is returned as received.
     */
    private static String pointValue(WidgetData.Point point) {
        try {
            double n = Double.parseDouble(point.value.replace(",", ""));
            int d = Math.max(0, Math.min(6, point.decimals));
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            return String.format(Locale.US, "%." + d + "f", n);
        } catch (Exception ignored) {
            return point.value;
        }
    }

    private static PendingIntent open(Context context, String path, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from the widget host. CLEAR_TOP with SINGLE_TOP
        // reuses a running MainActivity, which then receives the link through onNewIntent instead
        // of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("widget_link", path);
        // FLAG_IMMUTABLE stops the host from altering the intent. An explicit mutability flag is
        // required on Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
