package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.response.HeaderBuffer;
import host.AppHost;
import host.RecordingWebView;
import values.ArrayRange;
import values.IntValue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.cardserver.CardServerStandIn;
import stubs.reader.ReaderStandIn;
import stubs.reader.ShadowReaderConnection;

/** Balance query and pending recharges from the page, reader and card server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ShadowReaderConnection.class})
public class CardTransactionTest {

    // The card's UID and logical number as listed in the accounts file; the balance page shows the
    // logical number.
    private static final String UID = "04A1B2C3D4E5F6";
    private static final String LOGICAL = "6061268301234567";
    private static final String MENU = JsCallbacks.FUNC_SHOW_MAIN_MENU_ACTIVO;

    private CardServerStandIn server;
    private AppHost host;

    /** The app with a synced reader and a card server holding the card with these pending cents. */
    private void start(String pending) throws Exception {
        // One line per card: the UID, the logical number, then the pending recharge amounts in
        // cents separated by spaces, with an empty string meaning none.
        Path accounts = Files.createTempFile("accounts", ".txt");
        Files.writeString(accounts, UID + " " + LOGICAL + " " + pending + "\n");
        server = CardServerStandIn.start(accounts, 0);
        System.setProperty("sube.servers", "127.0.0.1:" + server.port());
        System.setProperty("sube.internet.host", "127.0.0.1");
        ReaderStandIn.reset();
        host = new AppHost(true);
        // The reader is attached after the host exists, and start then blocks until the menu URL
        // arrives.
        ReaderStandIn.attach(RuntimeEnvironment.getApplication(), true);
        host.until(MENU, 10000);
    }

    @After
    public void tearDown() throws Exception {
        host.controller.destroy();
        if (server != null) server.close();
        System.clearProperty("sube.servers");
    }

    // Calls the method on the named page interface and returns every URL loaded until the menu
    // appears again, allowing a longer wait than start.
    private List<String> press(String iface, String method) throws Exception {
        host.call(iface, method, null);
        return host.until(MENU, 40000);
    }

    // Builds the error call the page receives, with the code and extended code in hex; for
    // example, 0x9301 and 0 give " Err: 0x9301<br>Ext: 0x0".
    private static String error(String message, int code, long ext) {
        return JsCallbacks.FUNC_SHOW_ERROR(message, " Err: 0x" + Integer.toHexString(code) + "<br>Ext: 0x" + Long.toHexString(ext));
    }

    @Test
    public void balanceOfTheCardThenTheMainMenu() throws Exception {
        start("");
        ReaderStandIn.get().placeCard(UID, 123456);
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD,
                "javascript:mostrarSaldo(\"Tu saldo es:\",\"\\u00241234,56\",\"" + LOGICAL + "\")", MENU),
                press("cs", "goConsultarSaldo"));
    }

    @Test
    public void balanceErrorsWithoutCardOrServer() throws Exception {
        start("");
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD, error("No se detecto ninguna tarjeta", 0x9301, 0), MENU),
                press("cs", "goConsultarSaldo"));

        // Binding and then closing a ServerSocket on port 0 leaves a port with nothing listening,
        // so the query fails with connection error 1003.
        ReaderStandIn.get().placeCard(UID, 100);
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("sube.servers", "127.0.0.1:" + closed);
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD,
                error("Error de Conexi&oacuten verifique su conexi&oacuten a internet", 1003, 0), MENU),
                press("cs", "goConsultarSaldo"));
    }

    @Test
    public void errorCodesPickTheirMessages() throws Exception {
        start("");
        // No server to try: the transaction ends at once with its own error, then handleError is driven directly.
        System.setProperty("sube.servers", "");
        SubeTransaction t = new SubeTransaction(host.menu, 0, null, new ArrayRange(0), "", new HeaderBuffer(), "", "");
        List<String> own = host.until(error("No se puede operar en tarjeta.", 1018, 0), 10000);
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD, error("No se puede operar en tarjeta.", 1018, 0)), own);
        String now = "En este momento no se puede realizar la operaci&oacuten solicitada.";
        String invalid = "Esta tarjeta no es v&aacutelida. Pod&eacutes retirar tu tarjeta.";
        // Each row is a code, an extended code and the expected message. The extended code only
        // picks the message for some codes: with code 6, 0x6401 means no pending recharges, while
        // pairs such as 6/0x1234 and 2/0 fall back to the generic message. Some messages differ
        // only in spacing and must match exactly.
        Object[][] table = {
            {0x9320, 0L, "La operaci&oacuten no pudo ser verificada, intente nuevamente"},
            {6, 0x9021L, "La operaci&oacuten no pudo ser verificada. Realice una consulta de saldo"},
            {0x9302, 0L, "No se puede operar en esta tarjeta SUBE."},
            {2, 0L, now},
            {6, 0x9000L, now},
            {50, 0x7265L, now},
            {6, 0x6401L, "Tu tarjeta SUBE no tiene cargas pendientes."},
            {50, 0x6402L, "La aplicaci&oacuten de la carga supera el l&iacutemite permitido. Pod&eacutes retirar tu tarjeta."},
            {6, 0x6403L, "La tarjeta est&aacute bloqueada. Pod&eacutes retirar tu tarjeta."},
            {6, 0x6404L, invalid},
            {6, 0x6405L, "Terminal  no habilitada. Pod&eacutes retirar tu tarjeta."},
            {6, 0x9301L, "No se detecto ninguna tarjeta"},
            {6, 0x9303L, "Esta tarjeta no es v&aacutelida. Pod&eacutes retirar  tu tarjeta."},
            {6, 0x1234L, now},
            {0x9301, 0L, "No se detecto ninguna tarjeta"},
            {0x9303, 0L, "Esta tarjeta  no es v&aacutelida. Pod&eacutes retirar  tu tarjeta."},
            {0x9310, 0L, "No se puede operar en esta tarjeta SUBE."},
            {8, 0L, "La cantidad de cargas diarias en su dispositivo ha sido superada"},
            {1002, 0L, now},
            {1003, 0L, "Error de Conexi&oacuten verifique su conexi&oacuten a internet"},
            {1005, 0L, "Error de Conexi&oacuten verifique su conexi&oacuten a internet"},
            {1009, 0L, "Error de comunicaci&oacuten.<br>Verific&aacute; tu dispositivo"},
            {1014, 0L, "Error de aplicacion en dispositivo."},
        };
        for (Object[] row : table) {
            int code = (Integer) row[0];
            long ext = (Long) row[1];
            // Each handleError call loads one error URL; takeLoaded empties the record so every
            // row is checked alone, with code/ext as the failure label.
            t.handleError(new ArrayRange(code), new IntValue((int) ext), "");
            assertEquals(code + "/" + ext, List.of(error((String) row[2], code, ext)), RecordingWebView.takeLoaded());
        }
        // A server message replaces the mapping and has no codes after it.
        t.handleError(new ArrayRange(6), new IntValue(0x6401), "Tarjeta en lista negra");
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_ERROR("Tarjeta en lista negra", "")), RecordingWebView.takeLoaded());
        // After the error, the app returns to the menu by itself.
        assertEquals(List.of(MENU), host.until(MENU, 10000));
    }

    @Test
    public void onePendingRechargeIsAppliedShownAndSaved() throws Exception {
        // One pending 10000 on a 5000 balance: 5000 + 10000 = 15000 both on the card and on the
        // result page, and the server's pending amount drops to 0.
        start("10000");
        ReaderStandIn.get().placeCard(UID, 5000);
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD, JsCallbacks.FUNC_RESULTADO_RECARGA("Saldo anterior:", "$50,00",
                "Importe cargado:", "$100,00", "Saldo:", "$150,00", "Importe pendiente:", "$0,00"), MENU),
                press("ac", "goAplicarCarga"));
        assertEquals(15000, ReaderStandIn.get().balance());
        assertEquals(0, server.pending(UID));

        // The applied recharge is saved: the history lists exactly one row, and the detail for
        // index 0 ends with the previous, loaded and new amounts.
        host.call("mv", "goMovimientos", null);
        assertEquals(1, host.settle(300).stream().filter(u -> u.startsWith("javascript:listarMovimientos(")).count());
        host.call("mvd", "goDetalleMovimientos", "0");
        List<String> detail = host.settle(300);
        assertEquals(1, detail.size());
        assertTrue(detail.get(0), detail.get(0).endsWith(
                ",\"\\u002450,00\",\"\\u0024100,00\",\"\\u0024150,00\")"));
    }

    @Test
    public void twoPendingRechargesEndWithTheirSummary() throws Exception {
        // The pending amounts are applied in turn: 5000 + 10000 = 15000 with 2500 left, then a
        // wait screen and a second card read giving 15000 + 2500 = 17500, then a summary of two
        // loads totalling 12500 from the first previous balance.
        start("10000 2500");
        ReaderStandIn.get().placeCard(UID, 5000);
        List<String> urls = press("ac", "goAplicarCarga");
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD, JsCallbacks.FUNC_RESULTADO_RECARGA("Saldo anterior:", "$50,00",
                "Importe cargado:", "$100,00", "Saldo:", "$150,00", "Importe pendiente:", "$25,00"),
                JsCallbacks.FUNC_AGUARDE, JsCallbacks.FUNC_SHOW_CARD,
                JsCallbacks.FUNC_RESULTADO_RECARGA("Saldo anterior:", "$150,00",
                "Importe cargado:", "$25,00", "Saldo:", "$175,00", "Importe pendiente:", "$0,00"),
                JsCallbacks.FUNC_RESULTADO_RECARGA("Saldo anterior:", "$50,00", "Cantidad de cargas:", 2,
                "Importe total:", "$125,00", "Saldo actual:", "$175,00", "Importe pendiente:", "$0,00"), MENU), urls);
        assertEquals(17500, ReaderStandIn.get().balance());

        // A later query starts a new run: no summary of this one.
        ReaderStandIn.get().removeCard();
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD, error("No se detecto ninguna tarjeta", 0x9301, 0), MENU),
                press("cs", "goConsultarSaldo"));
    }

    @Test
    public void noPendingRechargeIsReported() throws Exception {
        // With nothing pending, the server answers code 6 with extended code 0x6401, and the card
        // balance is left unchanged.
        start("");
        ReaderStandIn.get().placeCard(UID, 5000);
        assertEquals(List.of(JsCallbacks.FUNC_SHOW_CARD, error("Tu tarjeta SUBE no tiene cargas pendientes.", 6, 0x6401), MENU),
                press("ac", "goAplicarCarga"));
        assertEquals(5000, ReaderStandIn.get().balance());
    }
}
