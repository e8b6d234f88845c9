// Stand-in for the AndroidX emoji2 font-request metadata loader (obfuscated r_2): its context, its
// lock d, the font fetch d(), the callback h and the clean-up b().
package androidx.emoji2.text;

import android.content.Context;
import android.net.Uri;

import callbacks.LoaderCallback;
import fontinfo.FontResult;

public class r_2 {
    public final Context a;
    public final Object d = new Object();
    public LoaderCallback h;
    private final Uri fontUri;

    public r_2(Context context, Uri fontUri, LoaderCallback callback) {
        this.a = context;
        this.fontUri = fontUri;
        this.h = callback;
    }

    // Result code 0 with the font's uri, or 1 (font not found) when none is configured.
    public FontResult d() {
        return new FontResult(fontUri == null ? 1 : 0, fontUri);
    }

    // Drops the callback once loading has finished.
    public void b() {
        synchronized (d) {
            h = null;
        }
    }
}
