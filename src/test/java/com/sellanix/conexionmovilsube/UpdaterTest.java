/*
 * Runs the app against UpdateServerStandIn and a permitted reader, then watches the javascript:
 * URLs it loads to see how it handles offered versions. start fixes the versions the server offers
 * and whether the reader stays in its application. loadedUntil polls the main looper, collecting
 * URLs until an expected one appears. A firmware version above the reader's is sent in packets
 * with progress shown, and a reader that stays in its application makes the update fail before any
 * progress. An app version above APP is offered on the page and can be refused or taken through
 * the page's interfaces.
 */
package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import host.RecordingWebView;
import stubs.reader.ReaderStandIn;
import stubs.reader.ShadowReaderConnection;
import stubs.update.UpdateServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Reader firmware update and new-app-version notice through libUpdater's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ShadowReaderConnection.class})
public class UpdaterTest {

    /** The app's own version (Updater's constructor). */
    private static final int APP = 17237248;
    /** The reader stand-in's version as MainMenu packs it: patch 2, minor 4, major 1. */
    private static final int READER = 2 << 16 | 4 << 8 | 1;

    private UpdateServerStandIn server;
    private ActivityController<MainMenu> controller;

    /** An update server offering the given versions, the app started and a permitted reader. */
    private MainMenu start(int app, int firmware, byte[] image, boolean staysInApplication) throws Exception {
        server = new UpdateServerStandIn(0, app, firmware, image);
        // The update host and port are read from system properties. tearDown clears them so they
        // do not carry over to other tests.
        System.setProperty("sube.update.host", "127.0.0.1");
        System.setProperty("sube.update.port", String.valueOf(server.port()));
        ReaderStandIn.reset().staysInApplication = staysInApplication;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Built directly rather than through AppHost. onPageFinished is called by hand and the
        // URLs loaded so far are discarded, so loadedUntil sees only what is loaded after the
        // reader is attached.
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        shadowOf(menu.wvMainMenu).getWebViewClient().onPageFinished(menu.wvMainMenu, JsCallbacks.Index_Main_Menu);
        RecordingWebView.takeLoaded();
        ReaderStandIn.attach(menu, true);
        return menu;
    }

    /** The URLs loaded from now until last is among them (at most 40 s). */
    private static List<String> loadedUntil(String last) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        // Polls every 20 ms for at most 40 s. If last never appears, the list is returned anyway,
        // and the caller's assertion fails while printing the URLs collected.
        for (long end = System.currentTimeMillis() + 40000; !urls.contains(last) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            urls.addAll(RecordingWebView.takeLoaded());
            Thread.sleep(20L);
        }
        return urls;
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
        System.clearProperty("sube.update.host");
        System.clearProperty("sube.update.port");
    }

    @Test
    public void newerFirmwareReachesTheReaderInPackets() throws Exception {
        byte[] image = new byte[1000];
        // A fixed seed gives the same 1000 bytes on every run, so a failure is repeatable.
        new Random(9).nextBytes(image);
        // READER + 1 offers firmware newer than the reader's, while APP offers no newer app, so no
        // app notice is expected.
        start(APP, READER + 1, image, false);

        List<String> urls = loadedUntil("javascript:mostrarMsjActualizacion(1)");
        assertTrue(urls.toString(), urls.contains("javascript:mostrarMsjActualizacion(1)"));
        assertArrayEquals(image, ReaderStandIn.get().firmware());
        assertEquals(8, ReaderStandIn.get().packets);
        List<String> progress = new ArrayList<>();
        for (String url : urls) {
            // Index 26 is the length of the prefix javascript:updateProgress(, and dropping the
            // last character removes the closing parenthesis, leaving only the number.
            if (url.startsWith("javascript:updateProgress(")) progress.add(url.substring(26, url.length() - 1));
        }
        // Eight packets give steps of 100 / 8 = 12.5, shown rounded down (12, 37, 62, 87), and 100
        // appears twice at the end.
        assertEquals(List.of("0", "12", "25", "37", "50", "62", "75", "87", "100", "100"), progress);
        assertTrue(urls.indexOf("javascript:mostrarActualizacion()") < urls.indexOf("javascript:updateProgress(0)"));
        assertFalse(urls.contains(JsCallbacks.FUNC_NAME_SHOW_NEW_APP_VERSION));
    }

    @Test
    public void readerThatStaysInApplicationFails() throws Exception {
        // Here the update screen is shown but no progress and no firmware follow, and the update
        // ends with mostrarMsjActualizacion(0) instead of (1).
        start(APP, READER + 1, new byte[1000], true);

        List<String> urls = loadedUntil("javascript:mostrarMsjActualizacion(0)");
        assertTrue(urls.toString(), urls.contains("javascript:mostrarMsjActualizacion(0)"));
        assertTrue(urls.contains("javascript:mostrarActualizacion()"));
        assertFalse(urls.toString(), urls.toString().contains("updateProgress"));
        assertNull(ReaderStandIn.get().firmware());
    }

    @Test
    public void newerAppVersionIsOfferedThenRefusedOrTaken() throws Exception {
        // APP + 0x100 is an app version above the app's own, while the firmware equals the
        // reader's, so only the app notice is expected.
        MainMenu menu = start(APP + 0x100, READER, new byte[1000], false);

        assertTrue(loadedUntil(JsCallbacks.FUNC_NAME_SHOW_NEW_APP_VERSION).contains(JsCallbacks.FUNC_NAME_SHOW_NEW_APP_VERSION));
        // avoidRedirections stays set while the notice is shown and is cleared once the rV
        // interface's refuseVersion hides it.
        assertTrue(menu.avoidRedirections);
        RefuseVersionJsInterface refuse = (RefuseVersionJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("rV");
        refuse.refuseVersion();
        assertTrue(loadedUntil(JsCallbacks.FUNC_NAME_HIDE_NEW_APP_VERSION).contains(JsCallbacks.FUNC_NAME_HIDE_NEW_APP_VERSION));
        assertFalse(menu.avoidRedirections);

        ((UpdateVersionJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("uV")).updateVersion();
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the update through uV starts an ACTION_VIEW activity with a market: URI, read
        // back from Robolectric's record of started activities.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());
        // The firmware is not newer than the reader's: nothing is sent.
        assertNull(ReaderStandIn.get().firmware());
    }
}
