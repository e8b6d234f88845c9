/*
 * Forwards the page's balance-query request straight to MainMenu.consultarSaldo, with no
 * redirection check and no screen-flag changes.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

public final class BalanceJsInterface {

    public final MainMenu menu;

    public BalanceJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goConsultarSaldo() {
        MainMenu.consultarSaldo(menu);
    }

}
