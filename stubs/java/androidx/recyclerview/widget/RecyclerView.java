// Stand-in for the AndroidX RecyclerView (served only as an AAR): the members the update-op helper touches.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the AndroidX RecyclerView, this is not a ViewGroup and does no layout.
 */
public class RecyclerView {
    public static final class State {
        // Items removed since the last layout.
        public int c;
    }

    public boolean m0;
    public final State j0 = new State();
    public final List<String> removals = new ArrayList<>();

    // Offsets the view holders for a removal.
    public void N(int start, int count, boolean applyToPreLayout) {
        removals.add(start + " " + count + " " + applyToPreLayout);
    }
}
