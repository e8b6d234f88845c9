/*
 * Dismisses the new-version offer: it clears avoidRedirections, which lets the other page handlers
 * navigate again, records activity, and hides the notice.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class RefuseVersionJsInterface {

    public final MainMenu menu;

    public RefuseVersionJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void refuseVersion() {
        menu.avoidRedirections = false;
        menu.activityDetected();
        menu.loadUrl("javascript:hideNewVersion();");
    }

}
