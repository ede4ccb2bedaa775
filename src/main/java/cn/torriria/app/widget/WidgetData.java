package cn.torriria.app.widget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetData {
    public int todoTotal = 0;
    public int approvals = 0;
    public int workOrders = 0;
    public int unread = 0;
    public int online = 0;
    public int total = 0;
    public int points = 0;
    public int alerts = 0;
    public String site = "在线监测";
    public String updated = "打开 App 后同步";
    /**
     * Filled only by parse, with at most three entries, one for each monitor widget slot.
     */
    public final List<Point> selectedPoints = new ArrayList<>();
    public boolean checkedIn = false;
    public String attendanceTime = "";
    public String attendanceLocation = "定位考勤";
    public String attendanceShift = "今日班次";

    /**
     * One monitor point as received. The value stays a string so WidgetUpdater can reformat it as
     * a number or show it unchanged.
     */
    public static final class Point {
        public final String name;
        public final String value;
        public final String unit;
        public final int decimals;

        Point(String name, String value, String unit, int decimals) {
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.decimals = decimals;
        }
    }

    public static WidgetData parse(String raw) {
        WidgetData data = new WidgetData();
        // Null, empty or whitespace-only input returns the all-default instance without calling
        // the JSON parser.
        if (raw == null || raw.trim().isEmpty()) return data;
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject todo = root.optJSONObject("todo");
            if (todo != null) {
                data.todoTotal = todo.optInt("total", 0);
                data.approvals = todo.optInt("approvals", 0);
                data.workOrders = todo.optInt("workOrders", 0);
            }
            JSONObject messages = root.optJSONObject("messages");
            if (messages != null) data.unread = messages.optInt("unread", 0);
            JSONObject monitor = root.optJSONObject("monitor");
            if (monitor != null) {
                data.online = monitor.optInt("online", 0);
                data.total = monitor.optInt("total", 0);
                data.points = monitor.optInt("points", 0);
                data.alerts = monitor.optInt("alerts", 0);
                data.site = monitor.optString("site", data.site);
                data.updated = monitor.optString("updated", data.updated);
                JSONArray selected = monitor.optJSONArray("selectedPoints");
                if (selected != null) {
                    // The cap of three counts array indices, not added points. For an array whose
                    // index 0 is a number and whose indices 1 to 3 are objects, index 0 is
                    // skipped, index 3 is never read, and only two points are added.
                    for (int i = 0; i < selected.length() && i < 3; i++) {
                        JSONObject p = selected.optJSONObject(i);
                        if (p != null) {
                            data.selectedPoints.add(new Point(
                                    p.optString("name", "监测点位"),
                                    p.optString("value", "—"),
                                    p.optString("unit", ""),
                                    p.optInt("decimals", 2)
                            ));
                        }
                    }
                }
            }
            JSONObject attendance = root.optJSONObject("attendance");
            if (attendance != null) {
                data.checkedIn = attendance.optBoolean("checked", false);
                data.attendanceTime = attendance.optString("time", "");
                data.attendanceLocation = attendance.optString("location", data.attendanceLocation);
                data.attendanceShift = attendance.optString("shift", data.attendanceShift);
            }
        } catch (Exception ignored) {
        }
        return data;
    }
}
