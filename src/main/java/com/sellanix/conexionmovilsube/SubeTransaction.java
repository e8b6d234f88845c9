/*
 * Runs one card transaction through a reader session and reports its outcome both to a protocol
 * callback and to the activity's web page. The constructor picks the session kind from the
 * operation type, asks the page to prompt for the card, starts a timer thread and a worker thread,
 * and records the start time. Those threads get this object, so the flags cancelled, timedOut and
 * finished and the field startTime are shared state. cancelOperation, finishOperation and
 * finishTransaction read and change that state while holding one ReentrantLock. finishTransaction
 * notifies the activity no more than once, and static helpers format amounts, split text blocks
 * and probe network reachability.
 */
package com.sellanix.conexionmovilsube;

import app.response.TextHolder;
import app.operations.OperationsDbHelper;
import app.response.HeaderBuffer;
import app.tasks.TaskDispatcher;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;
import prox.session.ProxSession;
import threads.DispatchThread;
import timing.ReadTimer;
import types.CommandTypes;
import util.CommandUtils;
import values.ArrayRange;
import values.IntValue;
import values.LongValue;

public final class SubeTransaction {
    /**
     * May be null; every use below checks it before sending anything.
     */
    public final ProtocolServerThread callback;
    /**
     * Built from the incoming command; a cancel request counts as this transaction's only when its
     * value equals this range's value.
     */
    public final ArrayRange operation;
    public final MainMenu activity;
    public OperationsDbHelper pendingResponse;
    public final ProxSession reader;
    /**
     * Set to 1000 in both constructor branches; cancelOperation treats startTime + timeoutMs as
     * the end of the window in which a cancel is only acknowledged.
     */
    public final int timeoutMs;
    public final boolean isConsulta;
    public boolean inProgress = false;
    public boolean cancelled = false;
    public boolean timedOut = false;
    public boolean finished = false;
    /**
     * Zero has a meaning: finishOperation resets it to 0 after a timeout, and cancelOperation then
     * ends the transaction.
     */
    public long startTime;
    /**
     * Reentrant, so cancelOperation can call finishTransaction while it already holds the lock.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public String cardNumber;
    public HeaderBuffer terminal;
    public String sessionId;
    public String userId;

    /**
     * Starts the transaction at once: by the time the constructor returns, the card prompt is
     * showing and both helper threads are running.
     */
    public SubeTransaction(MainMenu activity, int operationType, ProtocolServerThread callback, ArrayRange cmd, String cardNumber, HeaderBuffer terminal, String sessionId, String userId) {
        super();
        this.callback = callback;
        this.operation = new ArrayRange(cmd);
        this.activity = activity;
        this.pendingResponse = null;

        this.cardNumber = cardNumber;
        this.terminal = terminal;
        this.sessionId = sessionId;
        this.userId = userId;

        // Only operationType 2 is a non-query using ProxSession(2); any other value, including
        // unknown ones, becomes a query using ProxSession(0).
        if (operationType == 2) {
            this.isConsulta = false;
            this.timeoutMs = 1000;
            this.reader = new ProxSession(2);
        } else {
            this.isConsulta = true;
            this.timeoutMs = 1000;
            this.reader = new ProxSession(0);
        }

        // The prompt is loaded before either thread starts, so the user sees it before any reader
        // activity.
        activity.loadUrl("javascript:mostrarAproximeTarjeta();");

        // The timer thread starts before startTime is assigned, and the worker thread starts after
        // it.
        DispatchThread timeoutThread = new DispatchThread(this, 1);
        timeoutThread.start();
        this.startTime = System.currentTimeMillis();

        Thread runner = new Thread(new TaskDispatcher(this, 14));
        runner.start();
    }

    public static void logError(String msg) {
        if (msg != null) {
            ReadTimer.getInstance().getClass();
        }
    }

    public static void logInfo(String msg) {
        if (msg != null) {
            ReadTimer.getInstance().getClass();
        }
    }

    // Formats an amount in cents as "$X,YZ" (negative amounts as "$-X,YZ").
    public static String formatAmount(int cents) {
        String sign = "$";
        if (cents < 0) {
            sign = "$-";
            cents *= -1;
        }
        // Example: -1205 becomes sign "$-" and cents 1205, so dollars 12 and centsPart 5; the
        // single digit is padded, giving "$-12,05", while 1250 gives "$12,50".
        int dollars = cents / 100;
        Integer centsPart = cents % 100;
        if (centsPart.toString().length() == 1) {
            return sign + dollars + ",0" + centsPart;
        }
        return sign + dollars + "," + centsPart;
    }

    // Returns the text up to the next blank line and removes it (and the separator) from the source.
    public static String takeBlock(TextHolder source) {
        String buf = source.text;
        // Example: "a\n\nb\n\nc" returns "a" and leaves "b\n\nc". With no separator, the whole
        // text is returned and the source is emptied, so later calls return "".
        int k = buf.indexOf("\n\n");
        if (k < 0) {
            source.text = "";
            return buf;
        }
        String head = buf.substring(0, k);
        source.text = buf.substring(k + 2);
        return head;
    }

    // Tries a socket connection to port 80 with a one second timeout.
    public static boolean checkInternetConnection() {
        String hostAddress = "";
        Socket sock = new Socket();
        try {
            InetAddress inetAddr = InetAddress.getByName(System.getProperty("sube.internet.host", "www.google.com"));
            hostAddress = inetAddr.getHostAddress();
            logInfo("Conectando a servidor: " + hostAddress + ":" + 80);
            // Replaces the socket created above; the catch closes whichever one sock refers to at
            // the moment of failure.
            sock = new Socket();
            InetSocketAddress addr = new InetSocketAddress(hostAddress, 80);
            // Blocks for up to 1000 ms; a refusal or timeout throws and takes the false path.
            sock.connect(addr, 1000);
        } catch (Exception e) {
            logError("Conectando a ip: " + hostAddress + " puerto: " + 80 + " ." + e.getMessage());
            try {
                sock.close();
            } catch (Exception e2) {
                logError("Exception" + e2);
            }
            return false;
        }
        // Reached only if connect returned normally. A failure to close the socket afterwards is
        // logged but still returns true.
        if (sock.isConnected()) {
            logInfo("Coneccion exitosa con ip: " + hostAddress + " puerto: " + 80);
            try {
                sock.close();
                return true;
            } catch (Exception e3) {
                logError("cerrando socket. " + e3.getMessage());
                return true;
            }
        }
        logError("Conectando a ip: " + hostAddress + " puerto: " + 80);
        return false;
    }

    /**
     * Returns whether the cancel was accepted. If already cancelled, it only re-acknowledges a
     * matching request with status 1 and does not take the lock. Otherwise, under the lock: a
     * timed-out transaction is finished; inside the timeout window a matching request gets status
     * 4; after the window the reader is aborted.
     */
    public boolean cancelOperation(ArrayRange requestId) {
        if (this.cancelled) {
            if (requestId != null && this.operation != null && requestId.value == this.operation.value
                    && this.callback != null) {
                this.callback.sendCancelResult(requestId, 1);
                return true;
            }
            return false;
        }

        lock.lock();
        try {
            // A timed-out transaction is simply finished and reported as accepted, whatever
            // requestId is.
            if (this.timedOut) {
                finishTransaction();
                return true;
            } else if (this.startTime + this.timeoutMs >= System.currentTimeMillis()) {
                if (requestId != null && this.operation != null && requestId.value == this.operation.value
                        && this.callback != null) {
                    this.callback.sendCancelResult(requestId, 4);
                } else {
                    // A null or non-matching request inside the window is refused, and the outer
                    // finally still releases the lock.
                    return false;
                }
            } else {
                boolean aborted = false;
                if (this.timedOut) {
                    if (requestId != null && this.operation != null && requestId.value == this.operation.value
                            && this.callback != null) {
                        this.callback.sendCancelResult(requestId, 2);
                        aborted = true;
                    }
                } else {
                    // Path a: requestId == null → abort reader regardless of saved ops.
                    if (requestId == null) {
                        ProxSession r = this.reader;
                        if (r.cnx != null) {
                            r.cnx.closeChannel();
                        }
                        // The aborted flag and the closed channel together stop the session;
                        // cancelled makes later handleError calls send a cancel response instead
                        // of an error.
                        r.aborted = true;
                        this.cancelled = true;

                        String msg = JsCallbacks.FUNC_SHOW_ERROR("Cancelando operaci&oacuten aguard&aacute un instante", "");
                        this.activity.loadUrl(msg);
                    }
                    // Path b: requestId matches saved operation ID → abort and report status 1.
                    else if (this.operation != null && requestId.value == this.operation.value
                            && this.callback != null) {
                        ProxSession r = this.reader;
                        if (r.cnx != null) {
                            r.cnx.closeChannel();
                        }
                        r.aborted = true;
                        this.cancelled = true;

                        this.callback.sendCancelResult(requestId, 1);

                        String msg = JsCallbacks.FUNC_SHOW_ERROR("Cancelando operaci&oacuten aguard&aacute un instante", "");
                        this.activity.loadUrl(msg);
                        aborted = true;
                    }
                }

                // No start time recorded: finish the transaction right away.
                if (this.startTime == 0) {
                    finishTransaction();
                }
                return aborted;
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Disconnects the reader and then takes one of two paths. Normally it schedules a DelayedTask
     * after 500 ms and reports to the callback. After a timeout it schedules one after 5000 ms,
     * sleeps a second while still holding the lock, and returns without reporting.
     */
    public void finishOperation(boolean success, IntValue amount) {
        MainMenu act = this.activity;
        lock.lock();
        try {
            logInfo("Resultado de operacion: " + success + ". Saldo pendiente: " + amount.toString());

            // Both branches start the same 5000 ms task; success does not change the delay.
            if (this.timedOut) {
                if (success) {
                    new Thread(new DelayedTask(this, amount, 5000)).start();
                } else {
                    new Thread(new DelayedTask(this, amount, 5000)).start();
                }
            }

            this.reader.disconnect();

            if (!this.timedOut) {
                new Thread(new DelayedTask(this, amount, 500)).start();
            } else {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    logError("Exception" + e);
                }

                // A nonzero pending amount resets startTime to 0, which makes the next
                // cancelOperation past the window call finishTransaction.
                if (amount.value != 0) {
                    this.startTime = 0L;
                }
                return;
            }

            if (this.callback != null && this.operation != null) {
                boolean isConsulta = this.isConsulta;
                // Queries and operations without recharges only get the cancel response.
                if (isConsulta || act.getCntRecargas().value == 0) {
                    this.callback.sendCancelResponse(this.operation);
                    return;
                }
                this.callback.sendDeferredResult(this.operation, this.terminal, this.sessionId, this.userId,
                        act.getSaldoAnterior().value,
                        new LongValue(act.getSaldoTotalCargado().value),
                        act.getSaldoActual().value,
                        act.getSaldoPendiente(),
                        act.getCntRecargas(),
                        this.cardNumber);
            }
        } finally {
            lock.unlock();
        }
    }

    // Reports the error to the callback and shows a Spanish UI message for it.
    public void handleError(ArrayRange errorCode, IntValue extCode, String customMsg) {
        logInfo("Cod Error: " + errorCode.toString() + " . Cod Error Ext: " + extCode.toString());

        ProtocolServerThread callback = this.callback;
        ArrayRange operation = this.operation;

        // A non-empty server message is reported and shown as is, skipping the code mapping; an
        // empty string falls through to the mapping below.
        boolean hasCustomMsg = (customMsg != null);
        if (hasCustomMsg) {
            logInfo("Srv Msg: " + customMsg);
            if (!customMsg.isEmpty()) {
                if (callback != null) {
                    // Once cancelled, the callback gets a cancel response instead of the error
                    // codes, but the page still shows the message.
                    if (this.cancelled) {
                        callback.sendCancelResponse(operation);
                    } else {
                        callback.sendResponse(operation, errorCode, extCode, customMsg);
                    }
                }
                showError(customMsg, "");
                return;
            }
        }

        if (callback != null) {
            if (this.cancelled) {
                callback.sendCancelResponse(operation);
            } else {
                callback.sendResponse(operation, errorCode, extCode, "");
            }
        }

        // Map hex error codes to Spanish messages
        int errCode = errorCode.value & 0xFFFF;
        long extVal = extCode.value;
        String hexSuffix = " Err: 0x" + Integer.toString(errCode, 16) + "<br>Ext: 0x" + Long.toString(extVal, 16);
        String message;
        // Each check accepts a match in either code, and 37664 is tested before 36897, so it wins
        // when both are present.
        if (errCode == 37664 || extVal == 37664L) {
            message = "La operaci&oacuten no pudo ser verificada, intente nuevamente";
        } else if (errCode == 36897 || extVal == 36897L) {
            message = "La operaci&oacuten no pudo ser verificada. Realice una consulta de saldo";
        } else {
            // This default remains whenever either code is 37634 or 61446, and when a later branch
            // leaves message unchanged.
            message = "No se puede operar en esta tarjeta SUBE.";
            if (errCode != 37634 && errCode != 61446 && extVal != 37634L && extVal != 61446L) {
                // Codes 1 to 5 and 7 get the generic message here; code 6 is excluded so it
                // reaches the extended-code branch below.
                if (errCode >= 1 && errCode <= 7 && errCode != 6) {
                    message = "En este momento no se puede realizar la operaci&oacuten solicitada.";
                } else if (errCode == 50 || errCode == 6) {
                    // The extended code selects the message.
                    int extCategory = 6;
                    // Every listed extended code except 25604 sets a category; 25604 keeps 6, and
                    // unlisted codes get 8. The category is then passed through
                    // CommandTypes.ordinal, so the message each code finally gets depends on that
                    // mapping.
                    switch ((int) extVal) {
                        case 29285:
                            extCategory = 2;
                            break;
                        case 36864:
                            extCategory = 1;
                            break;
                        case 25601:
                            extCategory = 3;
                            break;
                        case 25602:
                            extCategory = 4;
                            break;
                        case 25603:
                            extCategory = 5;
                            break;
                        case 25604:
                            break;
                        case 25605:
                            extCategory = 7;
                            break;
                        default:
                            extCategory = 8;
                            break;
                    }
                    switch (CommandTypes.ordinal(extCategory)) {
                        case 0:
                        case 1:
                            message = "En este momento no se puede realizar la operaci&oacuten solicitada.";
                            break;
                        case 2:
                            message = "Tu tarjeta SUBE no tiene cargas pendientes.";
                            break;
                        case 3:
                            message = "La aplicaci&oacuten de la carga supera el l&iacutemite permitido. Pod&eacutes retirar tu tarjeta.";
                            break;
                        case 4:
                            message = "La tarjeta est&aacute bloqueada. Pod&eacutes retirar tu tarjeta.";
                            break;
                        case 5:
                            message = "Esta tarjeta no es v&aacutelida. Pod&eacutes retirar tu tarjeta.";
                            break;
                        case 6:
                            message = "Terminal  no habilitada. Pod&eacutes retirar tu tarjeta.";
                            break;
                        default:
                            // Within 37632 to 37652, the sub-ranges 37637 to 37641 and 37645 to
                            // 37648 keep the default message, 37633 reports that no card was
                            // detected, and the rest report an invalid card.
                            if (extVal >= 37632L && extVal <= 37652L) {
                                if (extVal >= 37637L && extVal <= 37641L || extVal >= 37645L && extVal <= 37648L) {
                                    break;
                                }
                                if (extVal == 37633L) {
                                    message = "No se detecto ninguna tarjeta";
                                    break;
                                }
                                message = "Esta tarjeta no es v&aacutelida. Pod&eacutes retirar  tu tarjeta.";
                                break;
                            }
                            message = "En este momento no se puede realizar la operaci&oacuten solicitada.";
                            break;
                    }
                } else if (errCode >= 37632 && errCode <= 37652) {
                    // The same ranges are applied to the error code itself; codes in the excluded
                    // sub-ranges keep the default message.
                    if ((errCode < 37637 || errCode > 37641) && (errCode < 37645 || errCode > 37648)) {
                        if (errCode != 37633) {
                            message = "Esta tarjeta  no es v&aacutelida. Pod&eacutes retirar  tu tarjeta.";
                        } else {
                            message = "No se detecto ninguna tarjeta";
                        }
                    }
                } else if (errCode == 6 || errCode == 7) {
                    message = "En este momento no se puede realizar la operaci\u00f3n solicitada.";
                } else if (errCode == 8) {
                    message = "La cantidad de cargas diarias en su dispositivo ha sido superada";
                } else {
                    // The error code is classified by CommandUtils.errorTypeOf, and the ordinal
                    // selects a generic, connection, communication or device-application message;
                    // ordinals not listed fall to the default.
                    switch (CommandTypes.ordinal(CommandUtils.errorTypeOf(errCode))) {
                        case 0:
                        case 1:
                        case 2:
                        case 6:
                        case 7:
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                        case 17:
                            message = "En este momento no se puede realizar la operaci&oacuten solicitada.";
                            break;
                        case 3:
                        case 4:
                        case 5:
                            message = "Error de Conexi&oacuten verifique su conexi&oacuten a internet";
                            break;
                        case 9:
                        case 10:
                        case 15:
                        case 16:
                            message = "Error de comunicaci&oacuten.<br>Verific&aacute; tu dispositivo";
                            break;
                        case 14:
                            message = "Error de aplicacion en dispositivo.";
                            break;
                        default:
                            message = "No se puede operar en tarjeta.";
                            break;
                    }
                }
            }
        }
        // Every path that does not return early shows the mapped message with the hex suffix
        // appended.
        showError(message, hexSuffix);
    }

    public void showError(String msg, String extra) {
        logInfo("error, msg: " + msg + ". Cod Error: " + extra);

        // The message is passed as a JavaScript call URL built by JsCallbacks and loaded into the
        // activity's page.
        String fnError = JsCallbacks.FUNC_SHOW_ERROR(msg, extra);
        this.activity.loadUrl(fnError);
    }

    public void showRechargeResult(String reportNum, String balMonedero, String carga1,
            String recarga1, String carga2) {
        // Splits reportNum into its first four blank-line separated blocks. Missing blocks come
        // back as "", so "A\n\nB" yields "A", "B", "", "".
        TextHolder acc = new TextHolder(false);
        acc.text = reportNum;

        String str0 = takeBlock(acc);
        String str1 = takeBlock(acc);
        String str2 = takeBlock(acc);
        String str3 = takeBlock(acc);

        // The report blocks are interleaved with the balance and charge arguments in the order the
        // page function expects.
        String fnResult = JsCallbacks.FUNC_RESULTADO_RECARGA(str0, balMonedero, str1,
                carga1, str2, recarga1, str3, carga2);
        this.activity.loadUrl(fnResult);
    }

    /**
     * Idempotent: the finished flag, checked and set under the lock, lets any number of callers
     * notify the activity only once.
     */
    public void finishTransaction() {
        lock.lock();
        try {
            if (!this.finished) {
                this.activity.transactionFinished();
                this.finished = true;
            }
        } finally {
            lock.unlock();
        }
    }
}
