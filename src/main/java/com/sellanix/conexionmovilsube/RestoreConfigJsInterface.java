/*
 * Resets the stored port to 0 through OperationsDbHelper. Only if that save succeeds does it set 0
 * in the shared UpdaterState and the receiver and show it on the page; a failed save leaves both
 * unchanged and shows an error. It reads menu.config, so goConfiguration must have run first.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

import app.operations.OperationsDbHelper;

public final class RestoreConfigJsInterface {

    public final MainMenu menu;

    public RestoreConfigJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void restablecerConfig() {
        if (menu.avoidRedirections) return;
        menu.mainMenuScreen = false;
        menu.showingScreenUpdateFirmare = false;
        menu.screenIdle = true;
        menu.activityDetected();
        UpdaterState config = menu.config;
        MainMenu configMenu = config.menu;
        if (!new OperationsDbHelper(configMenu).savePort(0)) {
            configMenu.loadUrl(JsCallbacks.FUNC_SHOW_CONFIG_ERROR("No pudo restablecer configuraci\u00f3n"));
        } else {
            config.port = 0;
            config.receiver.setPort(0);
            configMenu.loadUrl(JsCallbacks.FUNC_SHOW_RESTORE_CONFIG(String.valueOf(config.port)));
        }
    }

}
