/*
 * Host part (Robolectric): starts MainMenu as Android would, calls the page's interfaces as its
 * script would, and lets the app's threads settle, collecting every URL the app loaded.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import com.sellanix.conexionmovilsube.JsCallbacks;
import com.sellanix.conexionmovilsube.MainMenu;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {
    public final ActivityController<MainMenu> controller;
    public final MainMenu menu;

    public AppHost(boolean usbHost) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
        RecordingWebView.takeLoaded();
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        menu = controller.get();
        WebView view = menu.wvMainMenu;
        // A real WebView reports the finished page load; Robolectric's does not.
        shadowOf(view).getWebViewClient().onPageFinished(view, JsCallbacks.Index_Main_Menu);
    }

    /** Calls {@code method} of the interface registered under {@code name}, as the page would. */
    public void call(String name, String method, String argument) throws Exception {
        Object bridge = shadowOf(menu.wvMainMenu).getJavascriptInterface(name);
        if (bridge == null) {
            throw new IllegalArgumentException("no interface " + name);
        }
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == (argument == null ? 0 : 1)) {
                m.invoke(bridge, argument == null ? new Object[0] : new Object[] {argument});
                return;
            }
        }
        throw new IllegalArgumentException("no method " + method + " on " + name);
    }

    /** Runs the main looper until nothing new is loaded for {@code quietMs}; returns what was loaded. */
    public List<String> settle(long quietMs) throws InterruptedException {
        List<String> all = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 120_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = RecordingWebView.takeLoaded();
            if (!now.isEmpty()) {
                all.addAll(now);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        return all;
    }

    /** Waits until {@code expected} is loaded (up to {@code maxMs}); returns everything loaded. */
    public List<String> until(String expected, long maxMs) throws InterruptedException {
        List<String> all = new ArrayList<>();
        long deadline = System.currentTimeMillis() + maxMs;
        while (!all.contains(expected) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            all.addAll(RecordingWebView.takeLoaded());
            Thread.sleep(20);
        }
        return all;
    }
}
