// Stand-in for the AndroidX font fetch result: its status (0 = ok) and the font file's uri.
package fontinfo;

import android.net.Uri;

public class FontResult {
    public final int resultCode;
    public final Uri uri;

    public FontResult(int resultCode, Uri uri) {
        this.resultCode = resultCode;
        this.uri = uri;
    }
}
