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
import java.util.function.Consumer;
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

    /** Runs what is posted to the main thread; returns every URL loaded since the last call. */
    public List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingWebView.takeLoaded();
    }

    /** Runs the main looper until nothing new is loaded for {@code quietMs}; returns what was loaded. */
    public List<String> settle(long quietMs) throws InterruptedException {
        List<String> all = new ArrayList<>();
        settle(quietMs, all::addAll);
        return all;
    }

    /** Runs the main looper until nothing new is loaded for {@code quietMs}, handing on each run's loads. */
    public void settle(long quietMs, Consumer<List<String>> loaded) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < deadline) {
            List<String> now = idle();
            loaded.accept(now);
            if (!now.isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /** Waits until {@code expected} is loaded (up to {@code maxMs}); returns everything loaded. */
    public List<String> until(String expected, long maxMs) throws InterruptedException {
        List<String> all = new ArrayList<>();
        long deadline = System.currentTimeMillis() + maxMs;
        while (!all.contains(expected) && System.currentTimeMillis() < deadline) {
            all.addAll(idle());
            Thread.sleep(20);
        }
        return all;
    }
}
