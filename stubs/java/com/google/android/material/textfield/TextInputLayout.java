// Stand-in for the Material components TextInputLayout (served only as an AAR): its inner view d.
package com.google.android.material.textfield;

import android.view.View;

/**
 * Not a LinearLayout here, unlike the Material class.
 */
public class TextInputLayout {
    public final View d;

    public TextInputLayout(View inner) {
        this.d = inner;
    }
}
