// Stand-in for the AndroidX core ContextCompat helper of the bundled libraries.
package compat;

import android.content.Context;

public final class ContextUtils {
    private ContextUtils() {
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
