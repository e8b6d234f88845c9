/*
 * Runs the app's one screen and its card reader. onCreate loads the page, registers the JavaScript
 * callbacks and USB receivers, and starts the watcher thread. Attach broadcasts and the start-up
 * scan lead through usbDeviceAttached and the permission request to openReader on the
 * single-thread executor, which sets proxReady once the reader answers; closeReader undoes all of
 * this. The page and ProtocolServerThread start transactions, only one at a time, held in
 * transaction under the lock on this instance. write and read reach the open connection through
 * the static instance.
 */
package com.sellanix.conexionmovilsube;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import app.response.HeaderBuffer;
import buffer.DataBuffer;
import prox.session.ProxSession;
import values.ArrayRange;
import values.IntValue;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start of the program and its only screen: a page in a WebView that the app drives through
 * javascript: calls and that calls back through the interfaces named in JsCallbacks. It also owns
 * the USB card reader link, the point-of-sale server thread, the firmware updater and the totals
 * of a run of recharges.
 */
public class MainMenu extends Activity {

    /**
     * The action of the permission broadcast; the PendingIntent is bound to this package, and
     * permissionReceiver is registered only for this action.
     */
    public static final String ACTION_USB_PERMISSION = "com.sellanix.conexionmovilsube.USB_PERMISSION";
    /**
     * A screen other than the main menu goes back to it after this long without page activity.
     */
    public static final long IDLE_TIMEOUT_MS = 60000L;
    /**
     * The watcher thread wakes this often; every fifth time it checks the reader.
     */
    public static final long WATCH_PERIOD_MS = 1000L;
    /**
     * The time limit of each bulk write in write().
     */
    public static final int WRITE_TIMEOUT_MS = 2000;

    /**
     * If any of these files exists, isDeviceRooted is set; the flag is set only in onCreate.
     */
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
                                               "/system/sbin/su", "/vendor/bin/su", "/su/bin/su" };

    /**
     * The static methods, the watcher and the reader I/O all go through this field; onDestroy
     * clears it only while it still points to this activity.
     */
    private static volatile MainMenu instance;

    public WebView wvMainMenu;
    public ProtocolServerThread cmdReceiper;
    public UpdaterState config;
    public OperationHistory historial;
    /**
     * While true, the back button and the idle redirect do nothing, and the page cannot start new
     * transactions.
     */
    public volatile boolean avoidRedirections;
    /**
     * Armed when a screen other than the main menu is shown, and cleared when the idle redirect
     * fires or the main menu is shown.
     */
    public volatile boolean screenIdle;
    public volatile boolean mainMenuScreen = true;
    public volatile boolean showingScreenUpdateFirmare;
    public boolean usbHostSupported;
    public boolean isDeviceRooted;
    /**
     * True only between a successful openReader and the next closeReader.
     */
    public volatile boolean proxReady;

    private UsbManager usbManager;
    private volatile UsbDevice usbDevice;
    private PendingIntent permissionIntent;
    private UsbDeviceConnection connection;
    private UsbInterface readerInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    /**
     * Set when a reader failed to open or sync; it must be plugged in again before it is retried.
     */
    private volatile boolean readerFailed;
    private ExecutorService executor;
    private Updater updater;
    private UsbEventReceiver permissionReceiver;
    private UsbEventReceiver deviceReceiver;
    private Thread watcher;
    /**
     * Non-null while a transaction runs; refusal, the idle watcher, showIdleScreen and
     * startTransaction all test it.
     */
    private volatile SubeTransaction transaction;
    private volatile long lastActivity = System.currentTimeMillis();
    /**
     * While true, refusal returns 3 and openReader does not pass a new version to the updater.
     */
    private volatile boolean updatingFirmware;

    // Totals of the current run of recharges (one page press or one point-of-sale request).
    private final IntValue cntRecargas = new IntValue();
    private final IntValue saldoAnterior = new IntValue();
    private final IntValue saldoTotalCargado = new IntValue();
    private final IntValue saldoActual = new IntValue();
    private final IntValue saldoPendiente = new IntValue();
    // Counters of a page-started run, zeroed by ApplyRechargeJsInterface.
    private final IntValue pendingRecharges = new IntValue();
    private final IntValue appliedRecharges = new IntValue();
    private final IntValue failedRecharges = new IntValue();
    private final IntValue rechargeRetries = new IntValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because the receivers, the executor tasks and write/read all look the
        // activity up through the static field.
        instance = this;

        usbHostSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        isDeviceRooted = false;
        // The loop does not stop at the first match; any existing path sets the flag.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) isDeviceRooted = true;
        }
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        // A single thread runs attach handling and reader opens one after another; openReader is
        // also synchronized against closeReader.
        executor = Executors.newSingleThreadExecutor();
        // Mutable, so that the system can add the device to the result.
        Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        permissionIntent = PendingIntent.getBroadcast(this, 0, permission,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        cmdReceiper = new ProtocolServerThread(this);
        // The updater needs the native libUpdater; without it the app runs without updates.
        try {
            updater = new Updater(this);
        } catch (Throwable t) {
            logError(this, "Sin actualizador: " + t);
        }

        wvMainMenu = new WebView(this);
        wvMainMenu.getSettings().setJavaScriptEnabled(true);
        wvMainMenu.setWebViewClient(new MainWebViewClient(this));
        wvMainMenu.addJavascriptInterface(new ConfigJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_CONFIG_SAVE);
        wvMainMenu.addJavascriptInterface(new RestoreConfigJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_CONFIG_RESTORE);
        wvMainMenu.addJavascriptInterface(new OperationsJsInterface(this), JsCallbacks.CALL_BACK_FUNC_MOVIMIENTOS);
        wvMainMenu.addJavascriptInterface(new OperationDetailJsInterface(this), JsCallbacks.CALL_BACK_FUNC_MOVIMIENTOS_DETALLE);
        wvMainMenu.addJavascriptInterface(new HelpJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_AYUDA);
        wvMainMenu.addJavascriptInterface(new ConfigurationJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_GO_CONFIGURATION);
        wvMainMenu.addJavascriptInterface(new AboutJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_ACERCA_DE);
        wvMainMenu.addJavascriptInterface(new BalanceJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_CONSULTA_SALDO);
        wvMainMenu.addJavascriptInterface(new ApplyRechargeJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_APLICAR_CARGA);
        wvMainMenu.addJavascriptInterface(new UpdateVersionJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_UPDATE_VERSION);
        wvMainMenu.addJavascriptInterface(new RefuseVersionJsInterface(this), JsCallbacks.CALL_BACK_FUNC_ID_REFUSE_VERSION);
        setContentView(wvMainMenu);
        wvMainMenu.loadUrl(JsCallbacks.Index_Main_Menu);

        // Kind 0 handles the permission result and kind 1 handles attach and detach.
        permissionReceiver = new UsbEventReceiver(this, 0);
        deviceReceiver = new UsbEventReceiver(this, 1);
        IntentFilter deviceFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), RECEIVER_NOT_EXPORTED);
            registerReceiver(deviceReceiver, deviceFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            registerReceiver(deviceReceiver, deviceFilter);
        }

        // A reader plugged in before the start gets no attach broadcast.
        if (usbHostSupported && usbManager != null) {
            // Only the first device in the list is taken as the reader.
            Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
            if (it.hasNext()) {
                UsbDevice device = it.next();
                executor.execute(() -> usbDeviceAttached(this, device));
            }
        }

        watcher = new Thread(this::watch, "MainMenu watcher");
        // As a daemon thread, the watcher cannot keep the process alive; onDestroy also interrupts
        // it.
        watcher.setDaemon(true);
        watcher.start();
    }

    @Override
    protected void onDestroy() {
        // The watcher is stopped and the receivers are removed before the executor shuts down, so
        // no new reader open can be queued; closeReader then frees the connection.
        watcher.interrupt();
        unregisterReceiver(permissionReceiver);
        unregisterReceiver(deviceReceiver);
        executor.shutdown();
        closeReader(this);
        // Cleared only if no newer activity has replaced it, so that activity's reader I/O keeps
        // working.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Blocked during a firmware update or the new-version notice.
        if (avoidRedirections) return;
        // Back leaves the app from the main menu and goes to the main menu from anywhere else.
        runOnUiThread(new MainMenuRunnable(this, mainMenuScreen ? 4 : 0));
    }

    /**
     * Posts the idle screen after a while without page activity and checks the reader now and then.
     */
    private void watch() {
        int ticks = 0;
        while (true) {
            try {
                Thread.sleep(WATCH_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
            // The watcher ends once another activity, or none, is the instance.
            if (instance != this) return;
            // The page must have been quiet for more than 60 s on a screen other than the main
            // menu, with no transaction and no navigation hold.
            if (screenIdle && transaction == null && !avoidRedirections
                    && System.currentTimeMillis() - lastActivity > IDLE_TIMEOUT_MS) {
                // Cleared before posting, so the redirect fires once per stay on a screen;
                // leaveMainMenuScreen arms it again.
                screenIdle = false;
                runOnUiThread(new MainMenuRunnable(this, 1));
            }
            // With a 1 s period, the reader check is posted about every 5 s.
            if (++ticks % 5 == 0) {
                runOnUiThread(new MainMenuRunnable(this, 7));
            }
        }
    }

    public static MainMenu getInstance() {
        return instance;
    }

    public static void logError(MainMenu m, String msg) {
        Log.e("MainMenu", msg);
    }

    public static void logInfo(MainMenu m, String msg) {
        Log.i("MainMenu", msg);
    }

    /**
     * Loads the URL on the UI thread; most callers run on other threads.
     */
    public void loadUrl(String url) {
        // loadUrl may be called from the executor, the watcher or server threads, so it always
        // posts to the UI thread.
        runOnUiThread(() -> {
            // The WebView may be gone by the time the post runs.
            if (wvMainMenu != null) wvMainMenu.loadUrl(url);
        });
    }

    public void activityDetected() {
        lastActivity = System.currentTimeMillis();
    }

    public void setMessage(String msg) {
        loadUrl(JsCallbacks.FUNC_SET_MESSAGE(msg));
    }

    // ----- screens (MainMenuRunnable) -----

    public static void leaveMainMenuScreen(MainMenu m) {
        m.mainMenuScreen = false;
        m.showingScreenUpdateFirmare = false;
        // Arms the idle redirect and restarts its 60 s count.
        m.screenIdle = true;
        m.activityDetected();
    }

    /**
     * The main menu in the reader's state: 0 ready, 1 syncing, 2 no reader.
     */
    public static void showMainMenu(MainMenu m) {
        m.mainMenuScreen = true;
        m.showingScreenUpdateFirmare = false;
        m.screenIdle = false;
        // A ready reader takes precedence; a connection that exists without proxReady is still
        // syncing.
        if (m.proxReady) {
            m.loadUrl(JsCallbacks.FUNC_SHOW_MAIN_MENU_ACTIVO);
        } else if (m.connection != null) {
            m.loadUrl(JsCallbacks.FUNC_SHOW_MAIN_MENU_SINCRONIZANDO);
        } else {
            m.loadUrl(JsCallbacks.FUNC_SHOW_MAIN_MENU_INACTIVO);
        }
    }

    /**
     * After IDLE_TIMEOUT_MS without activity on another screen.
     */
    public static void showIdleScreen(MainMenu m) {
        // State is checked again when the post runs, since a transaction or a hold may have begun
        // after the watcher queued it.
        if (m.avoidRedirections || m.transaction != null) return;
        showMainMenu(m);
    }

    public static void showCardReading(MainMenu m) {
        m.loadUrl(JsCallbacks.FUNC_AGUARDE);
    }

    /**
     * The reader did not open or sync: the page asks to plug it in again.
     */
    public static void showCardError(MainMenu m) {
        m.loadUrl(JsCallbacks.FUNC_DESCONECTE_MINIPROX);
    }

    public static void notifyProxReady(MainMenu m) {
        m.loadUrl(JsCallbacks.FUNC_NAME_ENABLE_OPERATIONS);
        // Operations are always enabled, but the main-menu view is redrawn only when it is
        // showing.
        if (m.mainMenuScreen) m.loadUrl(JsCallbacks.FUNC_SHOW_MAIN_MENU_ACTIVO);
    }

    // ----- the USB reader -----

    public static ExecutorService getExecutorService(MainMenu m) {
        return m.executor;
    }

    public static UsbDevice getUsbDevice(MainMenu m) {
        return m.usbDevice;
    }

    public static PendingIntent getPermissionIntent(MainMenu m) {
        return m.permissionIntent;
    }

    public static boolean isProxReady() {
        // The instance is read once, so a concurrent onDestroy cannot null it between the check
        // and the read.
        MainMenu m = instance;
        return m != null && m.proxReady;
    }

    /**
     * A device was plugged in (or found at the start): it becomes the reader, opened at once when
     * permission is held, otherwise permission is asked for and the result comes to
     * UsbEventReceiver kind 0.
     */
    public static void usbDeviceAttached(MainMenu m, UsbDevice device) {
        m.usbDevice = device;
        // A new plug clears the failure mark, so this device may be opened again.
        m.readerFailed = false;
        if (m.usbManager.hasPermission(device)) {
            onUsbPermissionGranted(m);
        } else {
            logInfo(m, "Solicitando permiso para el lector USB");
            m.usbManager.requestPermission(device, m.permissionIntent);
        }
    }

    /**
     * Opens and syncs the reader on the executor (the caller may be the UI thread).
     */
    public static void onUsbPermissionGranted(MainMenu m) {
        // After onDestroy the executor is shut down and execute would throw
        // RejectedExecutionException, so the request is dropped.
        if (m.executor.isShutdown()) return;
        m.executor.execute(() -> openReader(m));
    }

    /**
     * Opens the device, claims the interface that has a bulk endpoint each way and asks the reader
     * for its terminal id and version; the reader is ready once it answers.
     */
    private static synchronized void openReader(MainMenu m) {
        // Synchronized on the class, like closeReader; an existing connection or a missing device
        // ends the call, so repeated requests open at most once.
        UsbDevice device = m.usbDevice;
        if (m.connection != null || device == null) return;
        m.loadUrl(JsCallbacks.FUNC_NAME_CHANGE_PHRASE);
        if (m.mainMenuScreen) m.loadUrl(JsCallbacks.FUNC_SHOW_MAIN_MENU_SINCRONIZANDO);
        UsbDeviceConnection conn = m.usbManager.openDevice(device);
        if (conn == null) {
            logError(m, "No se pudo abrir el lector USB");
            readerError(m);
            return;
        }
        // Interfaces are scanned only until one is claimed. Within an interface, the last bulk
        // endpoint in each direction wins, and any non-IN bulk endpoint counts as OUT.
        for (int i = 0; i < device.getInterfaceCount() && m.readerInterface == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null && conn.claimInterface(intf, true)) {
                m.readerInterface = intf;
                m.endpointIn = in;
                m.endpointOut = out;
            }
        }
        // The connection is stored even when no interface fits, so that readerError's closeReader
        // closes it.
        m.connection = conn;
        if (m.readerInterface == null) {
            logError(m, "El lector USB no tiene interfaz con endpoints bulk");
            readerError(m);
            return;
        }
        // The reader counts as ready only once fetchTerminalId succeeds; until then the page shows
        // the syncing state.
        ProxSession session = new ProxSession(0);
        if (!session.fetchTerminalId()) {
            logError(m, "El lector no respondio a la consulta de estado");
            readerError(m);
            return;
        }
        logInfo(m, "Lector listo, terminal " + session.terminalId + " version " + session.fenceInfo);
        m.proxReady = true;
        notifyProxReady(m);
        // The updater compares the reader's version with the server's and starts its thread.
        if (m.updater != null && !m.updatingFirmware) {
            m.updater.setFirmwareVersion(session.fenceInfo.value, session.terminalId.value,
                    session.orate.value, session.irate.value);
        }
    }

    private static void readerError(MainMenu m) {
        closeReader(m);
        // The mark is set after closing, so checkReaderState does not reopen the reader until it
        // is plugged in again.
        m.readerFailed = true;
        m.runOnUiThread(new MainMenuRunnable(m, 3));
    }

    private static synchronized void closeReader(MainMenu m) {
        // proxReady drops first, so isProxReady and refusal stop accepting work before the
        // connection goes.
        m.proxReady = false;
        if (m.connection != null) {
            if (m.readerInterface != null) m.connection.releaseInterface(m.readerInterface);
            m.connection.close();
        }
        m.connection = null;
        m.readerInterface = null;
        m.endpointIn = null;
        m.endpointOut = null;
    }

    /**
     * Closes the reader link and tells the page that no reader is connected.
     */
    public static void releaseReader(MainMenu m) {
        closeReader(m);
        // The update screen is left as it is; only the link is closed.
        if (m.showingScreenUpdateFirmare) return;
        m.loadUrl(JsCallbacks.FUNC_NAME_DISABLE_OPERATIONS);
        if (m.mainMenuScreen) m.loadUrl(JsCallbacks.FUNC_SHOW_MAIN_MENU_INACTIVO);
    }

    /**
     * Closes the reader link and opens it again, e.g. after a firmware update.
     */
    public static void restartReader(MainMenu m) {
        closeReader(m);
        UsbDevice device = m.usbDevice;
        // The reader is reopened only if the same device is still listed and permission is still
        // held.
        if (device != null && m.usbManager.getDeviceList().containsValue(device)
                && m.usbManager.hasPermission(device)) {
            onUsbPermissionGranted(m);
        }
    }

    /**
     * Catches what the broadcasts missed: a reader gone while open is released, a present and
     * permitted one that is not open (and has not failed) is opened.
     */
    public static void checkReaderState(MainMenu m) {
        if (instance != m || !m.usbHostSupported || m.usbManager == null) return;
        Iterator<UsbDevice> it = m.usbManager.getDeviceList().values().iterator();
        // Like the start-up scan, only the first listed device is considered.
        UsbDevice present = it.hasNext() ? it.next() : null;
        if (present == null) {
            if (m.connection != null) releaseReader(m);
        } else if (m.connection == null && !m.readerFailed && m.usbManager.hasPermission(present)) {
            m.usbDevice = present;
            onUsbPermissionGranted(m);
        }
    }

    /**
     * Sends the frame to the reader. True when every byte went out.
     */
    public static boolean write(DataBuffer buf) {
        MainMenu m = instance;
        UsbDeviceConnection conn = m == null ? null : m.connection;
        if (conn == null || m.endpointOut == null) return false;
        byte[] bytes = buf.toArray();
        // The whole frame goes out in one bulk transfer, within WRITE_TIMEOUT_MS; a short write
        // counts as failure.
        return conn.bulkTransfer(m.endpointOut, bytes, bytes.length, WRITE_TIMEOUT_MS) == bytes.length;
    }

    /**
     * One read from the reader, waiting up to timeoutMs; the bytes are appended to buf. True when
     * at least one byte came.
     */
    public static boolean read(DataBuffer buf, int timeoutMs) {
        MainMenu m = instance;
        UsbDeviceConnection conn = m == null ? null : m.connection;
        if (conn == null || m.endpointIn == null) return false;
        byte[] bytes = new byte[512];
        // Each call appends at most 512 bytes, so a longer frame takes several calls; a timeout or
        // error appends nothing.
        int n = conn.bulkTransfer(m.endpointIn, bytes, bytes.length, timeoutMs);
        if (n <= 0) return false;
        buf.write(bytes, n);
        return true;
    }

    // ----- transactions from the page -----

    /**
     * Starts a transaction unless one is running, with the run's recharge totals zeroed (a query
     * after a run of recharges must not show that run's summary). The type is 0 for a balance
     * query and 2 for a recharge; callback is null when the page started it.
     */
    private synchronized boolean startTransaction(int type, ProtocolServerThread callback, ArrayRange id) {
        if (transaction != null) return false;
        resetRecargas();
        transaction = new SubeTransaction(this, type, callback, id, "", new HeaderBuffer(), "", "");
        return true;
    }

    private void resetRecargas() {
        cntRecargas.value = 0;
        saldoAnterior.value = 0;
        saldoTotalCargado.value = 0;
        saldoActual.value = 0;
        saldoPendiente.value = 0;
    }

    public static void consultarSaldo(MainMenu m) {
        if (m.avoidRedirections || m.transaction != null) return;
        leaveMainMenuScreen(m);
        m.startTransaction(0, null, new ArrayRange(0));
    }

    public static void aplicarCarga(MainMenu m) {
        if (m.avoidRedirections || m.transaction != null) return;
        // Unlike consultarSaldo, this does not call leaveMainMenuScreen, so the idle redirect
        // stays disarmed.
        m.startTransaction(2, null, new ArrayRange(0));
    }

    /**
     * Called once per run, when its last transaction ends: back to the main menu.
     */
    public void transactionFinished() {
        // With transaction cleared, refusal returns 0 again and the idle watcher can fire.
        transaction = null;
        runOnUiThread(new MainMenuRunnable(this, 0));
    }

    /**
     * An amount is still pending after a recharge: the next one is applied with the same card and
     * requester, adding to the run's totals.
     */
    public void applyNextRecarga() {
        SubeTransaction last = transaction;
        if (last == null) return;
        // Counts the follow-up recharges of a run.
        rechargeRetries.value++;
        runOnUiThread(new MainMenuRunnable(this, 2));
        // The follow-up does not go through startTransaction, so the run's totals are not zeroed
        // and keep adding up.
        transaction = new SubeTransaction(this, 2, last.callback, last.operation, last.cardNumber,
                last.terminal, last.sessionId, last.userId);
    }

    /**
     * Adds one applied recharge to the run: the balance before the first one, the amounts loaded,
     * and the balance and pending amount after the last one.
     */
    public void addDatosRecarga(IntValue previous, IntValue loaded, IntValue current, IntValue pending) {
        // Two recharges, (previous 100, loaded 500, current 600, pending 300) then (600, 300, 900,
        // 0), give before 100, loaded 800, current 900, pending 0 and a count of 2.
        if (cntRecargas.value == 0) saldoAnterior.value = previous.value;
        saldoTotalCargado.value += loaded.value;
        saldoActual.value = current.value;
        saldoPendiente.value = pending.value;
        cntRecargas.value++;
        appliedRecharges.value++;
    }

    /**
     * The getters return the live holders, so later recharges change values the caller already
     * has.
     */
    public IntValue getCntRecargas() {
        return cntRecargas;
    }

    public IntValue getSaldoAnterior() {
        return saldoAnterior;
    }

    public IntValue getSaldoTotalCargado() {
        return saldoTotalCargado;
    }

    public IntValue getSaldoActual() {
        return saldoActual;
    }

    public IntValue getSaldoPendiente() {
        return saldoPendiente;
    }

    public static IntValue getPendingRecharges(MainMenu m) {
        return m.pendingRecharges;
    }

    public static IntValue getAppliedRecharges(MainMenu m) {
        return m.appliedRecharges;
    }

    public static IntValue getFailedRecharges(MainMenu m) {
        return m.failedRecharges;
    }

    public static IntValue getRechargeRetries(MainMenu m) {
        return m.rechargeRetries;
    }

    // ----- point-of-sale commands (ProtocolServerThread) -----

    /**
     * Why a point-of-sale operation cannot start now: 2 while another transaction runs, 3 while the
     * reader is not ready or the firmware is being updated, 0 when it can.
     */
    private int refusal() {
        // A running transaction is reported first: with both a transaction and a reader that is
        // not ready, the answer is 2.
        if (transaction != null) return 2;
        if (!proxReady || updatingFirmware) return 3;
        return 0;
    }

    public void execConsultaSaldo(ArrayRange id) {
        // The refusal check, the reply and the start happen under one lock, so two requests cannot
        // both be accepted.
        synchronized (this) {
            int refusal = refusal();
            if (refusal != 0) {
                cmdReceiper.sendStatus(id, refusal);
                return;
            }
            // Code 1 tells the point-of-sale side the request was accepted, and it is sent before
            // the transaction starts.
            cmdReceiper.sendStatus(id, 1);
            leaveMainMenuScreen(this);
            startTransaction(0, cmdReceiper, id);
        }
    }

    public void execRecargaDiferida(ArrayRange id) {
        synchronized (this) {
            int refusal = refusal();
            if (refusal != 0) {
                cmdReceiper.sendFailure(id, refusal);
                return;
            }
            // Uses the same codes as the balance query, with 1 for accepted.
            cmdReceiper.sendFailure(id, 1);
            leaveMainMenuScreen(this);
            startTransaction(2, cmdReceiper, id);
        }
    }

    /**
     * Answers a status query: 1 while a transaction runs, 2 when idle with the reader ready, 3 when
     * the reader is not ready.
     */
    public void execConsultaEstado(ArrayRange id) {
        // This reads a snapshot without the lock; the state may change right after the answer.
        int state = transaction != null ? 1 : proxReady ? 2 : 3;
        cmdReceiper.sendConfirmation(id, state);
    }

    public boolean execCancelTransaction(ArrayRange id) {
        // Copied locally, so a concurrent transactionFinished cannot null it between the check and
        // the call.
        SubeTransaction running = transaction;
        return running != null && running.cancelOperation(id);
    }

    // ----- firmware update (Updater) -----

    public static boolean isReadyForUpdateFirmware() {
        MainMenu m = instance;
        // Updates are allowed only on the main menu, with the reader ready and no transaction.
        return m != null && m.transaction == null && m.proxReady && m.mainMenuScreen;
    }

    public static boolean isProxConnectedForUpdateFirmaware() {
        return isProxReady();
    }

    /**
     * The update is about to start: navigation and new operations are held until it ends.
     */
    public void startUpdateFirmware() {
        updatingFirmware = true;
        // Holds the back button and the idle redirect, and makes refusal turn down point-of-sale
        // work.
        avoidRedirections = true;
    }

    public void showUpdateFirmware() {
        showingScreenUpdateFirmare = true;
        mainMenuScreen = false;
        loadUrl(JsCallbacks.FUNC_SHOW_UPDATE);
    }

    /**
     * sent of total packets are out; the page gets the percentage.
     */
    public void updateProgress(int sent, boolean first, boolean last, int total) {
        // For example, 3 of 8 packets gives 300 / 8 = 37; the last packet, or a total of 0 or
        // less, shows 100.
        int percent = last || total <= 0 ? 100 : Math.min(100, sent * 100 / total);
        loadUrl(JsCallbacks.FUNC_SET_PROGRES(String.valueOf(percent)));
    }

    /**
     * The page shows the result (1 updated, 0 failed) until the idle timeout or the next press; the
     * reader is opened again.
     */
    public void endUpdateFirmware(boolean ok) {
        loadUrl(JsCallbacks.FUNC_SHOW_UPDATE_FIRMWARE_RESULT(ok ? 1 : 0));
        updatingFirmware = false;
        avoidRedirections = false;
        showingScreenUpdateFirmare = false;
        // Arms the idle redirect, so the result stays up until 60 s without activity and then the
        // main menu returns.
        screenIdle = true;
        activityDetected();
        runOnUiThread(new MainMenuRunnable(this, 5));
    }

    public void newAppVersion() {
        // Holds navigation, so the new-version notice stays until the page answers.
        avoidRedirections = true;
        loadUrl(JsCallbacks.FUNC_NAME_SHOW_NEW_APP_VERSION);
    }
}
