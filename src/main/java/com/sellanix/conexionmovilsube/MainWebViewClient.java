/*
 * Reacts when the WebView finishes loading a page; only the main menu page triggers any work.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainWebViewClient extends WebViewClient {

    public final MainMenu menu;

    public MainWebViewClient(MainMenu menu) {
        super();
        this.menu = menu;
    }

    @Override public void onPageFinished(WebView view, String url) {

        // A null view, or a menu WebView that is not yet set, only logs an error.
        if ((view == null) || (menu.wvMainMenu == null)) {
            MainMenu.logError(menu, "WebView es NULL en onPageFinished()");
            return;
        }

        // On the main menu page it reports a ready reader if proxReady is set and drops any loaded
        // history. It then starts the command receiver thread when USB host is supported and the
        // device is not rooted; otherwise it shows the rooted or the unsupported notice, with
        // rooted taking priority.
        if (url.equals("file:///android_asset/sube_smart/index_mainmenu.html")) {
            if (menu.proxReady) MainMenu.notifyProxReady(menu);
            menu.historial = null;
            if (menu.usbHostSupported && !menu.isDeviceRooted) {
                menu.cmdReceiper.thread.start();
            } else if (menu.isDeviceRooted) {
                menu.loadUrl("javascript:showDispositivoRooted();");
            } else {
                menu.loadUrl("javascript:showDispositivoNotSupported();");
            }
        }

    }

}
