/*
 * Persists the widget snapshot JSON in a single private preferences entry and reads it back as
 * WidgetData. save uses apply, so the write is asynchronous. A null snapshot is stored as an empty
 * string, which load parses to all defaults.
 */
package cn.torriria.app.widget;

import android.content.Context;

public final class WidgetStore {
    private static final String PREFS = "setlan_widgets";
    private static final String KEY = "snapshot";

    private WidgetStore() {}

    public static void save(Context context, String snapshotJson) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, snapshotJson == null ? "" : snapshotJson)
                .apply();
    }

    public static WidgetData load(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        return WidgetData.parse(raw);
    }
}
