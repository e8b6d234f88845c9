package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.operations.OperationsDbHelper;
import app.response.HeaderBuffer;
import config.ConfigurationRecord;
import host.RecordingWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The history of operations on the page and the trim of saveOperation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class OperationHistoryTest {

    // "dd/MM/yy" and "HH:mm", with the page quoting of '/'.
    private static final String DATE = "\"\\d\\d\\\\u002f\\d\\d\\\\u002f\\d\\d\",\"\\d\\d:\\d\\d\"";

    private ActivityController<MainMenu> controller;
    private MainMenu menu;

    private void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        menu = controller.get();
        loaded();
    }

    private List<String> loaded() {
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingWebView.takeLoaded();
    }

    private List<String> mv() {
        ((OperationsJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("mv")).goMovimientos();
        return loaded();
    }

    private List<String> mvd(String index) {
        ((OperationDetailJsInterface) shadowOf(menu.wvMainMenu).getJavascriptInterface("mvd")).goDetalleMovimientos(index);
        return loaded();
    }

    /** Row i: previous 100*i+5 cents, 1000 loaded, ticket 12340(10+i), logic number 6061i. */
    private void save(int rows) {
        for (int i = 0; i < rows; i++) {
            HeaderBuffer uid = new HeaderBuffer();
            uid.bytes[0].value = (byte) i;
            new OperationsDbHelper(menu).saveOperation(uid, 100 * i + 5, 100 * i + 1005, 1000, "6061" + i, "12340" + (10 + i));
        }
    }

    private List<String> tickets() {
        OperationsDbHelper helper = new OperationsDbHelper(menu);
        helper.openDatabase();
        List<String> out = new ArrayList<>();
        try (Cursor c = helper.database.rawQuery("select NumeroTicket from Operations order by id", null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        helper.closeDatabase();
        return out;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void listShowsTheNewestTenAndTheDetailOfARow() {
        start();
        save(12);
        List<String> urls = mv();
        assertEquals(11, urls.size());
        assertEquals("javascript:mostrarMovimientos()", urls.get(0));
        for (int i = 0; i < 10; i++) {
            String expected = "javascript:listarMovimientos\\(" + DATE + ",\"2340" + (21 - i) + "\",\"" + i + "\"\\)";
            assertTrue(urls.get(i + 1), urls.get(i + 1).matches(expected));
        }

        List<String> detail = mvd("0");
        assertEquals(1, detail.size());
        assertTrue(detail.get(0), detail.get(0).matches("javascript:mostrarDetalleMovimiento\\(" + DATE
                + ",\"1234021\",\"\\\\u002411,05\",\"\\\\u002410,00\",\"\\\\u002421,05\"\\)"));
        assertTrue(menu.historial.detailShown);

        assertEquals(List.of(), mvd("10"));
    }

    @Test
    public void emptyTableOnlyOpensTheList() {
        start();
        assertEquals(List.of("javascript:mostrarMovimientos()"), mv());
        assertEquals(List.of(), mvd("0"));
    }

    @Test
    public void listNeedsUsbHostAndAnUnrootedDevice() {
        start();
        save(1);
        menu.usbHostSupported = false;
        assertEquals(List.of(), mv());
        menu.usbHostSupported = true;
        menu.isDeviceRooted = true;
        assertEquals(List.of(), mv());
    }

    @Test
    public void versionOneFileKeepsItsOperationsAndGainsConfiguration() {
        start();
        menu.deleteDatabase("operaciones.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(menu.getDatabasePath("operaciones.db"), null);
        v1.execSQL("create table Operations( id integer primary key autoincrement,uid blob,tipoOperacion integer,"
                + "fecha String,saldoAnterior integer,saldoActual integer,saldoCargado integer,"
                + "LogicNumber String,NumeroTicket String);");
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("uid", new byte[7]);
            row.put("tipoOperacion", 2);
            row.put("fecha", "0" + (i + 1) + "/02/24  10:1" + i + ":00");
            row.put("saldoAnterior", 0);
            row.put("saldoActual", 500);
            row.put("saldoCargado", 500);
            row.put("LogicNumber", "1");
            row.put("NumeroTicket", "99000" + i);
            v1.insert("Operations", null, row);
        }
        v1.setVersion(1);
        v1.close();

        assertEquals(List.of("javascript:mostrarMovimientos()",
                "javascript:listarMovimientos(\"02\\u002f02\\u002f24\",\"10:11\",\"990001\",\"0\")",
                "javascript:listarMovimientos(\"01\\u002f02\\u002f24\",\"10:10\",\"990000\",\"1\")"), mv());
        ConfigurationRecord stored = new ConfigurationRecord();
        assertTrue(new OperationsDbHelper(menu).loadConfiguration(stored));
        assertEquals(0, stored.port);
    }

    @Test
    public void saveKeepsTheNewestTwentyRows() {
        start();
        save(21);
        List<String> tickets = tickets();
        assertEquals(20, tickets.size());
        assertEquals("1234011", tickets.get(0));
        assertEquals("1234030", tickets.get(19));
    }
}
