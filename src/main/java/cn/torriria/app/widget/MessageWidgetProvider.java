/*
 * Marker provider for the message widget; all refresh behavior comes from BaseWidgetProvider.
 */
package cn.torriria.app.widget;

public class MessageWidgetProvider extends BaseWidgetProvider {
}
