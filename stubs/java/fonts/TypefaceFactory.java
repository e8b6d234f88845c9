// Stand-in for the AndroidX typeface compat implementation: a typeface from the first font's file.
package fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

import fontinfo.FontResult;

public class TypefaceFactory {
    public static TypefaceFactory impl = new TypefaceFactory();

    public Typeface createFromFonts(Context context, FontResult[] fonts, int style) {
        // Ignores style; AndroidX picks fonts by it.
        return new Typeface.Builder(new File(fonts[0].uri.getPath())).build();
    }
}
