// Stand-in for the measurement library's logger (obfuscated t1.X): p logs errors, u verbose text.
package t1;

import android.util.Log;

public class X_2 {
    public static final String TAG = "Measurement";

    public static class Level {
        private final int priority;

        public Level(int priority) {
            this.priority = priority;
        }

        public void a(String text) {
            Log.println(priority, TAG, text);
        }
    }

    public final Level p = new Level(Log.ERROR);
    public final Level u = new Level(Log.VERBOSE);
}
