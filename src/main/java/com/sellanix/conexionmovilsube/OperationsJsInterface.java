/*
 * Opens the history screen from the page. It does nothing on a rooted device, without USB host
 * support, or while redirections are blocked. Otherwise it updates the screen flags and replaces
 * menu.historial with a fresh OperationHistory that holds no helper, so loadOperations always
 * queries the database.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class OperationsJsInterface {

    public final MainMenu menu;

    public OperationsJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goMovimientos() {
        if (!menu.usbHostSupported || menu.isDeviceRooted) return;
        if (menu.avoidRedirections) return;
        menu.activityDetected();
        menu.mainMenuScreen = false;
        menu.screenIdle = true;
        menu.showingScreenUpdateFirmare = false;
        MainMenu instance = MainMenu.getInstance();
        OperationHistory history = new OperationHistory();
        history.menu = instance;
        history.database = null;
        history.detailShown = false;
        menu.historial = history;
        menu.historial.loadOperations();
    }

}
