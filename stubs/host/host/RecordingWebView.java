/*
 * Host part (Robolectric): a WebView shadow that keeps every URL the app loads, in order,
 * so that the launcher and the tests see each javascript: call the app makes on its page.
 */
package host;

import android.app.Activity;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Records each URL loaded into any WebView in one static list shared by all views; takeLoaded
 * drains it oldest first.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final List<String> loaded = new ArrayList<>();
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (loaded) {
            // An earlier test's destroyed activity may still load from its threads: it is not kept.
            if (!(view.getContext() instanceof Activity) || !((Activity) view.getContext()).isDestroyed()) {
                loaded.add(url);
            }
        }
        super.loadUrl(url);
    }

    /** Every URL loaded since the last call, oldest first. */
    public static List<String> takeLoaded() {
        synchronized (loaded) {
            List<String> out = new ArrayList<>(loaded);
            loaded.clear();
            return out;
        }
    }
}
