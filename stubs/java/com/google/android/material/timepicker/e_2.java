// Stand-in for a Material time-picker view helper (obfuscated e_2). The library's m() refreshes
// the picker's views; this stand-in has none to refresh.
package com.google.android.material.timepicker;

public class e_2 {
    public void m() {
    }
}
