/*
 * Marker provider for the monitor widget; all refresh behavior comes from BaseWidgetProvider.
 */
package cn.torriria.app.widget;

public class MonitorWidgetProvider extends BaseWidgetProvider {
}
