/*
 * Marker provider for the attendance widget; all refresh behavior comes from BaseWidgetProvider.
 */
package cn.torriria.app.widget;

public class AttendanceWidgetProvider extends BaseWidgetProvider {
}
