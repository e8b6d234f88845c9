/*
 * Runs one deferred action picked by type on target, as a Runnable that can be posted or executed.
 * Types 0 through 13 cast target to the class that branch expects and make one or a few calls on
 * it. Type 14 runs a card operation: it tries each configured server in turn, then, holding the
 * task's lock, shows the result on the web page, saves it and sends it to the callback, and always
 * ends with finishOperation. Type 10 builds emoji metadata from a fetched font and reports success
 * or failure to a listener. Any other type writes pending key/value entries to a metadata writer.
 */
package app.tasks

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Trace
import android.util.Pair
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.emoji2.text.r_2
import androidx.fragment.app.t_2
import androidx.lifecycle.C_2
import callbacks.LoaderCallback
import prox.session.ProxSession as CardSession
import util.CommandUtils
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.e_2
import com.sellanix.conexionmovilsube.SubeTransaction as CardOperationThread
import com.sellanix.conexionmovilsube.JsCallbacks
import com.sellanix.conexionmovilsube.MainMenu
import com.sellanix.conexionmovilsube.UpdateVersionJsInterface
import types.CommandTypes
import compat.ContextUtils
import config.ConfigManager
import dispatch.ActionRunner
import emojimeta.EmojiMetadata
import endicon.DropdownDelegate
import endicon.IconDelegate
import executors.TaskExecutor
import fontinfo.FontResult
import fonts.TypefaceFactory
import metadata.KeyValueMap
import metadata.KeyValueStore
import metadata.MetadataWriter
import metaparse.MetadataParser
import app.operations.OperationsDbHelper
import config.ConfigurationRecord
import sheet.SettleTracker
import support.ObjectHolder
import tracing.TraceUtil
import values.IntValue
import values.LongValue
import values.ArrayRange
import work.WorkItem
import java.nio.MappedByteBuffer
import java.util.Vector
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

class TaskDispatcher(
    @JvmField val target: Any?,
    @JvmField val type: Int
) : Runnable {
    /**
     * Dispatches on type alone. target is never checked before the cast, so a null target or one
     * of the wrong class throws in the chosen branch.
     */
    override fun run() {
        when (type) {
            0 -> (target as CarouselLayoutManager).l0()

            1 -> {
                val view = target as View
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT, so the keyboard is requested for
                // this view without forcing it.
                ContextUtils.getSystemService(view.context, InputMethodManager::class.java)
                    .showSoftInput(view, 1)
            }

            2 -> {
                val task = target as WorkItem
                // The work item is wrapped in an ActionRunner and handed to the executor stored on
                // the item itself, not run here.
                val action = ActionRunner(task, 5)
                (task.executor as TaskExecutor).execute(action)
            }

            3 -> {
                val task = target as SettleTracker
                // settlePosted is cleared before anything else, so this post counts as used up
                // before settleTo may be called again below.
                task.settlePosted = false
                val behavior = task.behavior as SideSheetBehavior
                // The safe call compared with true treats a null i as not settling, which moves on
                // to the h == 2 check.
                if (behavior.i?.continueSettling() == true) {
                    task.settleTo(task.targetState)
                } else if (behavior.h == 2) {
                    behavior.r(task.targetState)
                }
            }

            4 -> (target as IconDelegate).animateIcon(true)

            5 -> {
                val task = target as DropdownDelegate
                // isPopupShowing is read once, so the checked end icon and popupShowing always get
                // the same value.
                val isShowing = task.autoCompleteView.isPopupShowing
                task.setEndIconChecked(isShowing)
                task.popupShowing = isShowing
            }

            6 -> (target as TextInputLayout).d.requestLayout()

            7 -> (target as t_2).invalidateOptionsMenu()

            8 -> {
                val task = target as androidx.activity.j_2
                // b runs at most once. Clearing it after the call makes a second run of this
                // branch do nothing.
                task.b?.run()
                task.b = null
            }

            9 -> androidx.activity.l.a(target as androidx.activity.l)

            10 -> loadEmojiMetadata()

            11 -> {
                val task = target as C_2
                val previousState = task.b
                val registry = task.f
                // ON_PAUSE is sent only when b is 0, and c is then set. ON_STOP needs a equal to 0
                // and c set, so it can follow a pause from this run or an earlier one. d is set
                // once it is sent.
                if (previousState == 0) {
                    task.c = true
                    registry.d(androidx.lifecycle.l.ON_PAUSE)
                }
                if (task.a == 0 && task.c) {
                    registry.d(androidx.lifecycle.l.ON_STOP)
                    task.d = true
                }
            }

            12 -> (target as e_2).m()

            13 -> {
                val task = target as UpdateVersionJsInterface
                // Opens the store page for a fixed package id through an ACTION_VIEW intent. If no
                // activity handles the market: scheme, startActivity throws
                // ActivityNotFoundException.
                val uri = Uri.parse("market://details?id=com.example.cardapp")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                task.menu.startActivity(goToMarket)
            }

            14 -> {
                val task = target as CardOperationThread
                val mainMenu: MainMenu = task.activity
                // A new OperationsDbHelper is made on each run and kept in pendingResponse.
                // saveOperation is later called on it in the recharge path.
                task.pendingResponse = OperationsDbHelper(mainMenu)
                // status stays 0 unless the recharge path sets it to the card result.
                // finishOperation receives it in every case.
                val status = IntValue(0)
                // hosts holds Pair elements of host String and port Int. They are tried in index
                // order.
                val servers = (ConfigManager.getInstance().current as ConfigurationRecord).hosts as Vector<*>
                var errorCode: ArrayRange? = null
                var index = 0
                // preferredError marks that the kept error came from a session whose connected
                // flag was true. From then on, only the narrower rule further down can replace it.
                var preferredError = false
                var connected = false
                var errorDetail: IntValue? = null
                var errorMessage: String? = null
                var session: CardSession
                // Try each configured server until one connects, keeping the most relevant error
                do {
                    // size is read again on each pass. The loop stops when index reaches it, when
                    // a server connects, on code 37633, or on cancel. Example: with three hosts
                    // where the third connects, indexes 0, 1 and 2 run and the loop breaks with
                    // connected true.
                    val size = servers.size
                    // The session is read from task.reader on each pass. The last one read is the
                    // one used for reporting after the loop.
                    session = task.reader
                    if (index >= size) {
                        break
                    }
                    val pair = servers.elementAt(index) as Pair<*, *>
                    connected = session.connect(pair.first as String?, pair.second as Int?, mainMenu)
                    if (connected) {
                        ConfigManager.getInstance()
                        break
                    }
                    val currentCode = session.status
                    val currentDetail = session.statusAdviser
                    // The first failure is always kept, with its detail, its hmiMsg and the
                    // session's connected flag.
                    if (errorCode == null) {
                        errorCode = ArrayRange(currentCode)
                        errorDetail = IntValue(currentDetail)
                        errorMessage = session.hmiMsg
                        preferredError = session.connected
                        // Masking with 0xffff reads the short code as unsigned, so negative short
                        // values compare correctly against codes above 32767.
                        val code = errorCode.value.toInt() and 0xffff
                        if (code == 37633) {
                            CardOperationThread.logInfo("cod error sin tarjeta, deberia salir de loop")
                            break
                        }
                        CardOperationThread.logInfo("CodError: " + code)
                    } else if (!preferredError) {
                        if (session.connected) {
                            errorCode = ArrayRange(currentCode)
                            errorDetail = IntValue(currentDetail)
                            errorMessage = session.hmiMsg
                            preferredError = true
                        } else {
                            when (CommandTypes.ordinal(CommandUtils.errorTypeOf(errorCode.value.toInt()))) {
                                3, 4, 5, 6, 7, 8 -> when (CommandTypes.ordinal(CommandUtils.errorTypeOf(currentCode.value.toInt()))) {
                                    3, 4, 5, 6, 7, 8 -> {
                                    }
                                    else -> {
                                        errorCode.value = currentCode.value
                                        // errorDetail was set together with errorCode on the first
                                        // failure, so it is non-null here.
                                        errorDetail!!.value = currentDetail.value
                                        errorMessage = session.hmiMsg
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    } else if (session.connected) {
                        // Once an error is preferred, a later failure from a connected session
                        // replaces it only if the kept detail is neither 37664 nor 36897 and the
                        // kept message is empty.
                        val detail = errorDetail!!.value
                        if (detail != 37664 && detail != 36897 && errorMessage!!.isEmpty()) {
                            errorCode = ArrayRange(currentCode)
                            errorDetail = IntValue(currentDetail)
                            errorMessage = session.hmiMsg
                        }
                    }
                    when (CommandTypes.ordinal(CommandUtils.errorTypeOf(currentCode.value.toInt()))) {
                        3, 4, 5, 6, 7, 8 -> {
                        }
                        else -> ConfigManager.getInstance()
                    }
                    // Cancel is checked after the failure has been recorded, so the last server
                    // tried still counts toward the kept error.
                    if (task.cancelled) {
                        break
                    }
                    index++
                } while (true)
                // Everything shown and saved happens under the task's lock. finishOperation runs
                // in finally after unlock, even when reporting throws.
                val lock: ReentrantLock = task.lock
                lock.lock()
                try {
                    // When cancelled, nothing is shown or saved and timedOut is not set, but
                    // finish still receives connected and status.
                    if (!task.cancelled) {
                        val database = task.callback
                        if (connected) {
                            // A resolveCommand result of 2 takes the recharge path. Any other
                            // value shows the balance result.
                            val operation = session.resolveCommand()
                            val balance = session.cardId
                            if (operation == 2) {
                                val rechargeAmount = session.transaction
                                val previousBalance = session.buyCardBalance
                                val result = session.cardBalance
                                val cardNumber = session.cancelMsg
                                task.cardNumber = cardNumber
                                task.terminal = session.dataBuffer
                                task.sessionId = session.cardInfo
                                task.userId = session.transactionInfo
                                status.value = result.value
                                val amountText = CardOperationThread.formatAmount(rechargeAmount.value)
                                val previousText = CardOperationThread.formatAmount(previousBalance.value)
                                val balanceText = CardOperationThread.formatAmount(balance.value)
                                val statusText = CardOperationThread.formatAmount(status.value)
                                task.showRechargeResult(cardNumber, amountText, previousText, balanceText, statusText)
                                task.pendingResponse.saveOperation(
                                    session.dataBuffer, rechargeAmount.value, balance.value,
                                    previousBalance.value, task.sessionId, task.userId
                                )
                                // The recharge is recorded at once when no recharges have been
                                // counted yet or when the result is nonzero, and it is sent only
                                // if the result is 0. Example: count 0 and result 5 means recorded
                                // but not sent. Count 2 and result 0 goes to the else branch.
                                if (mainMenu.getCntRecargas().value == 0 || result.value != 0) {
                                    mainMenu.addDatosRecarga(rechargeAmount, previousBalance, balance, result)
                                    if (database != null && result.value == 0) {
                                        database.sendDeferredResult(
                                            task.operation, task.terminal, task.sessionId, task.userId,
                                            mainMenu.getSaldoAnterior().value,
                                            LongValue(mainMenu.getSaldoTotalCargado().value),
                                            mainMenu.getSaldoActual().value,
                                            mainMenu.getSaldoPendiente(),
                                            mainMenu.getCntRecargas(), task.cardNumber
                                        )
                                    }
                                } else {
                                    try {
                                        // This branch waits 5000 ms on this thread while still
                                        // holding the lock, and ignores interruption. It then
                                        // records the recharge, sends it and shows the running
                                        // totals page.
                                        Thread.sleep(5000L)
                                    } catch (ignored: Exception) {
                                    }
                                    mainMenu.addDatosRecarga(rechargeAmount, previousBalance, balance, result)
                                    status.value = result.value
                                    if (database != null) {
                                        database.sendDeferredResult(
                                            task.operation, task.terminal, task.sessionId, task.userId,
                                            mainMenu.getSaldoAnterior().value,
                                            LongValue(mainMenu.getSaldoTotalCargado().value),
                                            mainMenu.getSaldoActual().value,
                                            mainMenu.getSaldoPendiente(),
                                            mainMenu.getCntRecargas(), task.cardNumber
                                        )
                                    }
                                    val count = mainMenu.getCntRecargas().value
                                    val pendingText = CardOperationThread.formatAmount(mainMenu.getSaldoPendiente().value)
                                    val totalText = CardOperationThread.formatAmount(mainMenu.getSaldoTotalCargado().value)
                                    val currentText = CardOperationThread.formatAmount(mainMenu.getSaldoActual().value)
                                    val script = JsCallbacks.FUNC_RESULTADO_RECARGA(
                                        "Saldo anterior:",
                                        CardOperationThread.formatAmount(mainMenu.getSaldoAnterior().value),
                                        "Cantidad de cargas:", count,
                                        "Importe total:", totalText, "Saldo actual:",
                                        currentText, "Importe pendiente:", pendingText
                                    )
                                    task.activity.loadUrl(script)
                                }
                            } else {
                                // In the balance path, the card number, dataBuffer, cardInfo and
                                // the cardId value are sent when a callback exists. The formatted
                                // balance page is then loaded.
                                val cardNumber = session.cancelMsg
                                if (database != null) {
                                    database.sendDataResponse(task.operation, session.dataBuffer, session.cardInfo, balance.value, cardNumber)
                                }
                                mainMenu.loadUrl(
                                    JsCallbacks.FUNC_RESULTADO_SALDO(
                                        cardNumber,
                                        CardOperationThread.formatAmount(balance.value), session.cardInfo
                                    )
                                )
                            }
                        } else {
                            // No server connected, but earlier recharges exist. The running totals
                            // are shown and sent, and connected is forced to true, so
                            // finishOperation sees success.
                            if (mainMenu.getCntRecargas().value != 0) {
                                val count = mainMenu.getCntRecargas().value
                                val pendingText = CardOperationThread.formatAmount(mainMenu.getSaldoPendiente().value)
                                val totalText = CardOperationThread.formatAmount(mainMenu.getSaldoTotalCargado().value)
                                val currentText = CardOperationThread.formatAmount(mainMenu.getSaldoActual().value)
                                val script = JsCallbacks.FUNC_RESULTADO_RECARGA(
                                    "Saldo anterior:",
                                    CardOperationThread.formatAmount(mainMenu.getSaldoAnterior().value),
                                    "Cantidad de cargas:", count,
                                    "Importe total:", totalText, "Saldo actual:",
                                    currentText, "Importe pendiente:", pendingText
                                )
                                task.activity.loadUrl(script)
                                if (database != null) {
                                    database.sendDeferredResult(
                                        task.operation, task.terminal, task.sessionId, task.userId,
                                        mainMenu.getSaldoAnterior().value,
                                        LongValue(mainMenu.getSaldoTotalCargado().value),
                                        mainMenu.getSaldoActual().value,
                                        mainMenu.getSaldoPendiente(),
                                        mainMenu.getCntRecargas(), task.cardNumber
                                    )
                                }
                                connected = true
                            } else {
                                // errorCode is still null only when no server was tried, for
                                // example with an empty host list. In that case 1018 with detail 0
                                // is reported.
                                if (errorCode == null) {
                                    errorCode = ArrayRange(1018)
                                    errorDetail = IntValue(0)
                                }
                                val code = errorCode.value.toInt()
                                // Codes 1003, 1004 and 1005 are reported as 1018 when
                                // checkInternetConnection returns true.
                                if ((code == 1003 || code == 1004 || code == 1005)
                                    && CardOperationThread.checkInternetConnection()
                                ) {
                                    errorCode.value = 1018.toShort()
                                }
                                task.handleError(errorCode, errorDetail, errorMessage)
                            }
                        }
                        // timedOut is set only when the run was not cancelled and every report
                        // above finished without an exception.
                        task.timedOut = true
                    }
                } catch (e: Exception) {
                    // Exceptions from reporting are logged and swallowed, and timedOut stays
                    // unset.
                    CardOperationThread.logError("Excepcion " + e)
                } finally {
                    lock.unlock()
                    task.finishOperation(connected, status)
                }
            }

            else -> {
                // pendingWrite is cleared first. Then taking the snapshot and clearing the mark
                // happen together inside synchronized(subeTask).
                val subeTask = target as KeyValueStore
                (subeTask.pendingWrite as AtomicReference<Any?>).set(null)
                val requestInfo = synchronized(subeTask) {
                    val entries = subeTask.entries as AtomicMarkableReference<KeyValueMap>
                    if (entries.isMarked) {
                        val snapshot = entries.reference.snapshot()
                        entries.set(entries.reference, false)
                        snapshot
                    } else {
                        null
                    }
                }
                // An unmarked map gives null, so nothing is written. The write itself runs after
                // the monitor is released.
                if (requestInfo != null) {
                    // The holder's first element is used as the MetadataWriter and its third as
                    // the String key passed to writeKeys.
                    val writerArgs = subeTask.writer as ObjectHolder
                    (writerArgs.first as MetadataWriter).writeKeys(
                        writerArgs.third as String,
                        requestInfo,
                        subeTask.isInternal
                    )
                }
            }
        }
    }

    /**
     * Returns at once when h is null under the lock on d. Otherwise it calls d(), requires a
     * result code of 0, and builds a typeface and a mapped buffer from the font uri. The buffer is
     * parsed into EmojiMetadata for h.onLoaded. Any throwable goes to h.onFailed instead, and b()
     * is called after either outcome.
     */
    private fun loadEmojiMetadata() {
        val emojiCompat = target as r_2
        synchronized(emojiCompat.d) {
            if (emojiCompat.h == null) return
        }
        try {
            val fontResult: FontResult = emojiCompat.d()
            val resultCode = fontResult.resultCode
            if (resultCode == 2) {
                synchronized(emojiCompat.d) { }
            }
            if (resultCode != 0) {
                // Any nonzero code, including 2, ends here. The exception, carrying the code,
                // reaches onFailed through the outer catch.
                throw RuntimeException("fetchFonts result is not OK. (" + resultCode + ")")
            }
            val metadata: EmojiMetadata = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val context = emojiCompat.a
                val fonts = arrayOf(fontResult)
                TraceUtil.beginSection("TypefaceCompat.createFromFontInfo")
                val typeface: Typeface? = try {
                    // Style 0 is passed for the single font. The finally closes the
                    // createFromFontInfo section even if creation throws.
                    TypefaceFactory.impl.createFromFonts(context, fonts, 0)
                } finally {
                    Trace.endSection()
                }
                val buffer: MappedByteBuffer? = LoaderCallback.mapFile(emojiCompat.a, fontResult.uri)
                // A null buffer or typeface becomes a RuntimeException, which is reported through
                // onFailed.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    EmojiMetadata(typeface, MetadataParser.parse(buffer))
                } finally {
                    Trace.endSection()
                }
            } catch (throwable: Throwable) {
                Trace.endSection()
                throw throwable
            }
            Trace.endSection()
            synchronized(emojiCompat.d) {
                // h is read again under the lock, so if it is null now the callback is skipped,
                // while b() still runs.
                emojiCompat.h?.onLoaded(metadata)
            }
            emojiCompat.b()
        } catch (t: Throwable) {
            synchronized(emojiCompat.d) {
                emojiCompat.h?.onFailed(t)
            }
            emojiCompat.b()
        }
    }
}
