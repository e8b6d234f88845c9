/*
 * Starts the MainMenu activity under Robolectric, with or without the USB host feature, and checks
 * what the page is sent. That covers the JavaScript interfaces it registers, the command server
 * thread, the about and help pages, and saving, serving and restoring the port. start clears
 * earlier recorded URLs and then reports the page as finished by hand. loaded idles the main
 * looper before draining the recorder, so URLs posted to the looper are included.
 */
package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import app.operations.OperationsDbHelper;
import config.ConfigurationRecord;
import host.RecordingWebView;

import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The start of the app and the page actions that need no reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainMenuTest {

    /**
     * Held so that tearDown and the port test can destroy the current activity.
     */
    private ActivityController<MainMenu> controller;

    private MainMenu start(boolean usbHost) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
        // Empties URLs left over from earlier tests so loaded() returns only those from this
        // start.
        RecordingWebView.takeLoaded();
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        // The page has loaded, as a real WebView reports it.
        shadowOf(menu.wvMainMenu).getWebViewClient().onPageFinished(menu.wvMainMenu, JsCallbacks.Index_Main_Menu);
        return menu;
    }

    private List<String> loaded() {
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingWebView.takeLoaded();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void startLoadsThePageWithItsInterfacesAndServer() {
        MainMenu menu = start(true);
        assertTrue(loaded().contains(JsCallbacks.Index_Main_Menu));
        // Each of the eleven names the page calls must be registered on the WebView.
        for (String name : new String[] {"save", "rest", "mv", "mvd", "ayuda", "dc", "ad", "cs", "ac", "uV", "rV"}) {
            assertNotNull(name, shadowOf(menu.wvMainMenu).getJavascriptInterface(name));
        }
        // With USB host present, the command server thread is running.
        assertTrue(menu.cmdReceiper.thread.isAlive());

        ((AboutJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("ad")).goAcercaDe();
        ((HelpJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("ayuda")).goAyuda();
        assertEquals(List.of("javascript:mostrarVersion(\"V1.7.5\")", "javascript:mostrarAyuda()"), loaded());

        // With avoidRedirections set, neither action sends anything to the page.
        menu.avoidRedirections = true;
        ((AboutJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("ad")).goAcercaDe();
        ((HelpJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("ayuda")).goAyuda();
        assertEquals(List.of(), loaded());
    }

    @Test
    public void withoutUsbHostThePageIsToldAndNoServerStarts() {
        MainMenu menu = start(false);
        assertTrue(loaded().contains("javascript:showDispositivoNotSupported();"));
        // Without the feature, the page is told the device is not supported and the command server
        // thread is not running.
        assertFalse(menu.cmdReceiper.thread.isAlive());
    }

    @Test
    public void portIsSavedServedAndRestored() throws Exception {
        MainMenu menu = start(true);
        loaded();
        ConfigurationJsInterface dc = (ConfigurationJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("dc");
        ConfigJsInterface save = (ConfigJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("save");
        dc.goConfiguration();
        // Port 0 is shown before any port has been saved.
        assertEquals(List.of("javascript:mostrarConfiguracion(\"0\")"), loaded());

        save.saveConfig("abc");
        assertEquals(List.of("javascript:showConfigError(\"El puerto debe se un valor numerico\")"), loaded());

        save.saveConfig("7000");
        assertEquals(List.of("javascript:showConfigSaved()"), loaded());
        // Polls up to 40 times, 100 ms apart, because the listener on the saved port comes up
        // asynchronously.
        Socket client = null;
        for (int i = 0; i < 40 && client == null; i++) {
            try {
                client = new Socket("127.0.0.1", 7000);
            } catch (Exception e) {
                Thread.sleep(100L);
            }
        }
        assertNotNull("nothing listens on 7000", client);
        client.close();
        ConfigurationRecord stored = new ConfigurationRecord();
        // The saved port is also stored in the operations database.
        assertTrue(new OperationsDbHelper(menu).loadConfiguration(stored));
        assertEquals(7000, stored.port);

        // A new activity must read 7000 back, and the loop below waits up to 100 × 20 ms for
        // cmdReceiper.port to leave 0.
        controller.destroy();
        menu = start(true);
        loaded();
        for (int i = 0; i < 100 && menu.cmdReceiper.port == 0; i++) {
            Thread.sleep(20L); // the server thread loads the stored port as it starts
        }
        ((ConfigurationJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("dc")).goConfiguration();
        assertEquals(List.of("javascript:mostrarConfiguracion(\"7000\")"), loaded());

        ((RestoreConfigJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("rest")).restablecerConfig();
        assertEquals(List.of("javascript:showConfigRestored(\"0\")"), loaded());
        assertTrue(new OperationsDbHelper(menu).loadConfiguration(stored));
        assertEquals(0, stored.port);
    }
}
