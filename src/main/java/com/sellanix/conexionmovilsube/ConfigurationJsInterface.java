/*
 * Opens the configuration screen. After the usual redirection check and screen-flag updates, it
 * builds a fresh UpdaterState that pairs the command receiver with its current port. It stores
 * that state in menu.config, where the save and restore handlers read it, and then shows the port
 * on the page.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class ConfigurationJsInterface {

    public final MainMenu menu;

    public ConfigurationJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goConfiguration() {
        if (menu.avoidRedirections) return;
        menu.mainMenuScreen = false;
        menu.showingScreenUpdateFirmare = false;
        menu.screenIdle = true;
        menu.activityDetected();
        MainMenu instance = MainMenu.getInstance();
        ProtocolServerThread cmdReceiper = menu.cmdReceiper;
        UpdaterState state = new UpdaterState();
        state.receiver = cmdReceiper;
        state.menu = instance;
        state.port = cmdReceiper.port;
        menu.config = state;
        UpdaterState config = menu.config;
        String functionCall = JsCallbacks.FUNC_SHOW_CONFIGURACION(String.valueOf(config.port));
        config.menu.loadUrl(functionCall);
    }

}
