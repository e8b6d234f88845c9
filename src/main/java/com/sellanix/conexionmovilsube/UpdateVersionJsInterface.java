/*
 * Starts the version update from the page by posting a TaskDispatcher with code 13 to the UI
 * thread, since JavaScript interface calls arrive on a WebView background thread.
 */
package com.sellanix.conexionmovilsube;

import android.webkit.JavascriptInterface;

import app.tasks.TaskDispatcher;

public final class UpdateVersionJsInterface {

    public final MainMenu menu;

    public UpdateVersionJsInterface(MainMenu menu) {
        this.menu = menu;
    }

    @JavascriptInterface
    public void updateVersion() {
        menu.activityDetected();
        menu.runOnUiThread(new TaskDispatcher(this, 13));
    }

}
