/*
 * Starts applying a recharge from the page: it zeroes the pending, applied, failed and retry
 * counters, leaves the main menu screen and then calls aplicarCarga, so each run starts from clean
 * counts.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class ApplyRechargeJsInterface {

    public final MainMenu menu;

    public ApplyRechargeJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goAplicarCarga() {
        MainMenu.getPendingRecharges(menu).value = 0;
        MainMenu.getAppliedRecharges(menu).value = 0;
        MainMenu.getFailedRecharges(menu).value = 0;
        MainMenu.getRechargeRetries(menu).value = 0;
        MainMenu.leaveMainMenuScreen(menu);
        MainMenu.aplicarCarga(menu);
    }

}
