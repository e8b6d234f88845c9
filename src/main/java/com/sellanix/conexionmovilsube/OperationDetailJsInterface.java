/*
 * Shows one operation's details when the page selects an entry from the history list. The
 * selection text is an index into menu.historial.operations, the list that
 * OperationHistory.loadOperations filled and numbered. The operation's date is split into a date
 * word and a short time, and its three balances are formatted, before all are passed to
 * FUNC_HISTORIAL_DETAIL.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

import app.operations.Operation;

public final class OperationDetailJsInterface {

    public final MainMenu menu;

    public OperationDetailJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void goDetalleMovimientos(String selection) {
        if (menu.avoidRedirections) return;
        menu.mainMenuScreen = false;
        menu.showingScreenUpdateFirmare = false;
        menu.screenIdle = true;
        menu.activityDetected();
        if (menu.historial != null) {
            // selection must be a decimal integer string, since Integer.parseInt throws otherwise;
            // the index is stored even when it is out of range.
            menu.historial.selectedIndex = Integer.parseInt(selection);
            if (menu.historial.operations != null) {
                // An index at or past the end of the list, such as 10 with ten operations, shows
                // nothing and leaves detailShown unchanged.
                if (menu.historial.selectedIndex < menu.historial.operations.size()) {
                    menu.historial.detailShown = true;
                    Operation operation = menu.historial.operations.get(menu.historial.selectedIndex);
                    String previousBalance = SubeTransaction.formatAmount(operation.previousBalance);
                    String loadedBalance = SubeTransaction.formatAmount(operation.loadedBalance);
                    String currentBalance = SubeTransaction.formatAmount(operation.currentBalance);
                    String functionCall = JsCallbacks.FUNC_HISTORIAL_DETAIL(OperationHistory.firstWord(operation.date),
                                                                            OperationHistory.secondPart(operation.date),
                                                                            operation.ticketNumber, previousBalance,
                                                                            loadedBalance, currentBalance);
                    menu.historial.menu.loadUrl(functionCall);
                }
            }
        }
    }

}
