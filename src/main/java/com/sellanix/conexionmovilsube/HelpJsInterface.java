/*
 * Handles the page's help request: unless redirections are blocked, it marks the menu idle and off
 * the main and firmware screens, records activity, and calls mostrarAyuda on the page.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class HelpJsInterface {

    public final MainMenu menu;

    public HelpJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goAyuda() {
        if (menu.avoidRedirections) return;
        menu.mainMenuScreen = false;
        menu.showingScreenUpdateFirmare = false;
        menu.screenIdle = true;
        menu.activityDetected();
        MainMenu.getInstance().loadUrl("javascript:mostrarAyuda()");
    };

}
