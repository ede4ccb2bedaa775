/*
 * Smoke run that launches the app through launch() and prints the Application and Activity
 * classes, the WebView's last URL, and whether the SetlanNative JS interface and the NativeScanner
 * bridge plugin exist. It asserts nothing.
 */
package cn.torriria.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** README 的启动命令：像启动器一样启动应用，打印加载结果。 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        launch();
        System.out.println("Application:   " + app.getClass().getName());
        System.out.println("Activity:      " + main.getClass().getName());
        System.out.println("WebView URL:   " + lastUrl());
        System.out.println("SetlanNative:  " + (shadowOf(webView).getJavascriptInterface("SetlanNative") != null ? "registered" : "missing"));
        System.out.println("NativeScanner: " + (main.getBridge().getPlugin("NativeScanner") != null ? "registered" : "missing"));
    }
}
