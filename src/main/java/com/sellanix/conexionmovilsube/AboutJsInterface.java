/*
 * Handles the page's about request: unless redirections are blocked, it records activity, marks
 * the menu idle and off the main and firmware screens, and passes the version text to
 * mostrarVersion.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class AboutJsInterface {

    public final MainMenu menu;

    public AboutJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goAcercaDe() {
        if (menu.avoidRedirections) return;
        menu.activityDetected();
        menu.screenIdle = true;
        menu.mainMenuScreen = false;
        menu.showingScreenUpdateFirmare = false;
        MainMenu.getInstance().loadUrl("javascript:mostrarVersion(\"V1.7.5\")");
    }

}
