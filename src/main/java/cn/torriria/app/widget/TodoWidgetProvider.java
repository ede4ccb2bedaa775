package cn.torriria.app.widget;

public class TodoWidgetProvider extends BaseWidgetProvider {
}
