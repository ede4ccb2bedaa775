/*
 * Base class for Robolectric tests that start MainActivity the way the launcher would and then
 * reach its JavaScript bridge by reflection. startApp runs before each test: it registers a
 * WebView package for the bridge to read and keeps the Application. A test must call launch before
 * js, lastJs, lastUrl or deliverToMain, because they all use the controller and webView fields
 * that launch sets. js finds the SetlanNative object registered on the WebView, calls the method
 * that matches the given name and argument count, and then drains the main looper so that posted
 * work has run before any assertion.
 */
package cn.torriria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** 测试宿主：像启动器一样启动应用，并像页面一样调用 window.SetlanNative。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected WebView webView;

    @Before
    public void startApp() {
        // 设备上的 WebView 包：Capacitor 的 Bridge 启动时会读取
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(info);
        app = RuntimeEnvironment.getApplication();
    }

    /** 启动器的 MAIN/LAUNCHER intent，可附带 extras。 */
    protected Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist when getBridge is called.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        webView = main.getBridge().getWebView();
        return main;
    }

    protected MainActivity launch() {
        return launch(launcherIntent());
    }

    /** 页面调用 SetlanNative 的某个方法（JS 接口在 WebView 上注册的对象）。 */
    protected Object js(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("SetlanNative");
        // Overloads are told apart only by parameter count, and the first match in getMethods
        // order wins; invoke boxes primitive arguments and unboxes them again.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle(0);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Advances the main looper clock by millis, which runs delayed tasks that fall due in that
     * time, and then runs whatever is now pending.
     */
    protected void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** 系统把已运行的 singleTask MainActivity 带到前台时送来的新 Intent。 */
    protected void deliverToMain(Intent intent) {
        // newIntent reaches onNewIntent; the 1000 ms idle lets any delayed navigation run before
        // the test reads lastUrl.
        controller.newIntent(intent);
        idle(1000);
    }
}
