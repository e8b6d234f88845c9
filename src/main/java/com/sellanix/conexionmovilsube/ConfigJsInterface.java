/*
 * Saves a new listening port entered on the configuration page. It parses the text and stores it
 * through OperationsDbHelper. Only when the save succeeds does it copy the port into the shared
 * UpdaterState and the receiver thread. Each outcome is reported back to the page through a
 * JavaScript call.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

import app.operations.OperationsDbHelper;
import timing.ReadTimer;

public final class ConfigJsInterface {

    public final MainMenu menu;

    public ConfigJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void saveConfig(String port) {
        if (menu.avoidRedirections) return;
        boolean saved = false;
        menu.mainMenuScreen = false;
        menu.showingScreenUpdateFirmare = false;
        menu.screenIdle = true;
        menu.activityDetected();
        // menu.config is set by goConfiguration, so the configuration screen must have been opened
        // before this handler runs.
        UpdaterState config = menu.config;
        Integer portNumber = null;
        try {
            // Any parse failure, such as "80a", leaves portNumber null and selects the error
            // branch below.
            portNumber = Integer.valueOf(port);
        } catch (Exception e) {}
        MainMenu configMenu = config.menu;
        if (portNumber == null) {
            configMenu.loadUrl(JsCallbacks.FUNC_SHOW_CONFIG_ERROR("El puerto debe se un valor numerico"));
        } else {
            try {
                saved = new OperationsDbHelper(configMenu).savePort(portNumber);
            } catch (Exception e) {
                ReadTimer.getInstance();
            }
            // A thrown exception leaves saved false, so it is reported like a refused save, and
            // neither the state nor the receiver changes.
            if (!saved) {
                configMenu.loadUrl(JsCallbacks.FUNC_SHOW_CONFIG_ERROR("Error guardando configuraci\u00f3n. Vuelva a intentar"));
            } else {
                config.port = portNumber;
                config.receiver.setPort(portNumber);
                configMenu.loadUrl("javascript:showConfigSaved()");
            }
        }
    }

}
