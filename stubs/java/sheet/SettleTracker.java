// Stand-in for the Material side sheet's settling tracker: posts the settle step (TaskDispatcher
// type 3) on the main thread, once at a time.
package sheet;

import android.os.Handler;
import android.os.Looper;

import app.tasks.TaskDispatcher;

public class SettleTracker {
    public boolean settlePosted;
    public Object behavior;
    public int targetState;

    public SettleTracker(Object behavior) {
        this.behavior = behavior;
    }

    public void settleTo(int state) {
        targetState = state;
        if (!settlePosted) {
            settlePosted = true;
            // Main Handler here; Material posts to the view's animation frame.
            new Handler(Looper.getMainLooper()).post(new TaskDispatcher(this, 3));
        }
    }
}
