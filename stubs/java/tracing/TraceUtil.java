// Stand-in for the AndroidX tracing helper.
package tracing;

import android.os.Trace;

public final class TraceUtil {
    private TraceUtil() {
    }

    public static void beginSection(String name) {
        // Long names throw here; androidx.tracing truncates them first.
        Trace.beginSection(name);
    }
}
