// Stand-in for the Material components CarouselLayoutManager (served only as an AAR). The
// library's l0() rebuilds the carousel's keylines; this stand-in has no keylines to rebuild.
package com.google.android.material.carousel;

/**
 * Not a RecyclerView.LayoutManager here, unlike the Material class.
 */
public class CarouselLayoutManager {
    public void l0() {
    }
}
