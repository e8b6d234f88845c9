/*
 * Checks the USB reader's life cycle through ReaderStandIn. Attaching with permission makes the
 * app post the four page callbacks of SYNCED in that order and mark the reader ready, after which
 * a ProxSession fetches the terminal id set in setUp. Detaching disables operations and makes that
 * fetch fail. Without permission nothing reaches the page until permission is granted, after which
 * the same callbacks follow.
 */
package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import host.AppHost;
import host.RecordingWebView;
import prox.session.ProxSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import stubs.reader.ReaderStandIn;
import stubs.reader.ShadowReaderConnection;

/** The USB reader: attach, permission, the link and the state on the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ShadowReaderConnection.class})
public class ReaderLinkTest {

    // The callbacks expected, in this order, each time the reader becomes ready.
    private static final List<String> SYNCED = List.of(JsCallbacks.FUNC_NAME_CHANGE_PHRASE,
            JsCallbacks.FUNC_SHOW_MAIN_MENU_SINCRONIZANDO, JsCallbacks.FUNC_NAME_ENABLE_OPERATIONS,
            JsCallbacks.FUNC_SHOW_MAIN_MENU_ACTIVO);

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Fixing the terminal id at 4321 after the reset lets the first test see that the value
        // travels through the link.
        ReaderStandIn.reset().terminalId = 4321;
        host = new AppHost(true);
        host.settle(300);
    }

    @After
    public void tearDown() {
        host.controller.destroy();
    }

    @Test
    public void permittedReaderIsSyncedTalkedToAndReleased() throws Exception {
        ReaderStandIn.attach(app, true);
        assertEquals(SYNCED, host.until(JsCallbacks.FUNC_SHOW_MAIN_MENU_ACTIVO, 10000));
        assertTrue(host.menu.proxReady);

        // The reader's identity through the link (frames written and read over bulkTransfer).
        ProxSession session = new ProxSession(0);
        assertTrue(session.fetchTerminalId());
        assertEquals(4321, session.terminalId.value);
        assertEquals(0, session.rateNumber.value);

        ReaderStandIn.detach(app);
        assertEquals(List.of(JsCallbacks.FUNC_NAME_DISABLE_OPERATIONS, JsCallbacks.FUNC_SHOW_MAIN_MENU_INACTIVO),
                host.until(JsCallbacks.FUNC_SHOW_MAIN_MENU_INACTIVO, 10000));
        assertFalse(host.menu.proxReady);
        assertFalse(new ProxSession(0).fetchTerminalId());
    }

    @Test
    public void readerWithoutPermissionIsAskedForAndOpenedOnceGranted() throws Exception {
        ReaderStandIn.attach(app, false);
        // A quiet half second with nothing loaded into the page while permission is pending.
        assertEquals(List.of(), host.settle(500));
        assertFalse(host.menu.proxReady);
        assertTrue(ShadowLog.getLogsForTag("MainMenu").stream()
                .anyMatch(log -> log.msg.startsWith("Solicitando permiso")));

        ReaderStandIn.grantPermission(app);
        assertEquals(SYNCED, host.until(JsCallbacks.FUNC_SHOW_MAIN_MENU_ACTIVO, 10000));
        assertTrue(host.menu.proxReady);
    }
}
