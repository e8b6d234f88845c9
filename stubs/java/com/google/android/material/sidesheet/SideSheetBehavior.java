// Stand-in for the Material components SideSheetBehavior (served only as an AAR): its drag
// helper, its state (2 = settling) and the state setter.
package com.google.android.material.sidesheet;

/**
 * Not a CoordinatorLayout.Behavior here, unlike the Material class.
 */
public class SideSheetBehavior {
    public interface DragHelper {
        boolean continueSettling();
    }

    public DragHelper i;
    public int h;

    public void r(int state) {
        h = state;
    }
}
