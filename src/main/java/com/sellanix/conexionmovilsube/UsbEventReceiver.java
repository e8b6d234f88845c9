/*
 * Broadcast receiver whose behavior is chosen by kind. Kind 0 handles the app's USB permission
 * broadcast: it finds the device, then either asks for permission or tells MainMenu that
 * permission was granted. Kind 1 passes the intent to MainMenu's executor as a DispatchJob, so the
 * handling runs there instead of in onReceive. Kind 2, set by the t0_2 constructor, checks the
 * intent and action of measurement broadcasts and schedules work for the two known actions.
 */
package com.sellanix.conexionmovilsube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.google.android.gms.internal.measurement.zzql;

import java.util.Iterator;

import jobs.DispatchJob;
import t1.F_2;
import t1.X_2;
import t1.q0_2;
import t1.t0_2;

public final class UsbEventReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public UsbEventReceiver(MainMenu menu, int kind) {
        super();
        this.kind = kind;
        this.target = menu;
    }

    @Override public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0 -> {
                String action = intent.getAction();
                // Other actions skip straight to the end log line; the early returns below skip
                // that log line too.
                if ("com.sellanix.conexionmovilsube.USB_PERMISSION".equals(action)) {
                    // Synchronizing on this receiver keeps two permission broadcasts from running
                    // this block at the same time.
                    synchronized (this) {
                        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (manager == null) {
                            MainMenu.logError((MainMenu) target, "UsbManager es null - dispositivo sin USB Host");
                            return;
                        }
                        UsbDevice device = null;
                        // From API level TIRAMISU on, the typed getParcelableExtra overload is
                        // used; older releases use the untyped one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                        } else {
                            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        }
                        if (device == null) {
                            MainMenu.logError((MainMenu) target, "Dispositivo USB es null en el intent, intentando obtenerlo manualmente...");
                            // When the intent carries no device, the first attached device in the
                            // manager's list is taken; with none attached, the method logs and
                            // returns.
                            Iterator<UsbDevice> it = manager.getDeviceList().values().iterator();
                            if (it.hasNext()) device = it.next();
                        }
                        if (device == null) {
                            MainMenu.logError((MainMenu) target, "No se pudo obtener el dispositivo USB.");
                            return;
                        }
                        if (!manager.hasPermission(device)) {
                            MainMenu.logInfo((MainMenu) target, "No se tiene permiso para el dispositivo USB, solicitando permiso...");
                            // The request is for the device returned by MainMenu.getUsbDevice,
                            // using MainMenu's permission intent.
                            manager.requestPermission(MainMenu.getUsbDevice((MainMenu) target), MainMenu.getPermissionIntent((MainMenu) target));
                        } else {
                            MainMenu.logInfo((MainMenu) target, "Permiso para el dispositivo USB otorgado.");
                            MainMenu.onUsbPermissionGranted((MainMenu) target);
                        }
                    }
                }
                MainMenu.logInfo((MainMenu) target, "usbPermission END");
            }
            case 1 -> {
                // If the executor is shut down, the event is logged and dropped.
                if (!MainMenu.getExecutorService((MainMenu) target).isShutdown())
                    MainMenu.getExecutorService((MainMenu) target).execute(new DispatchJob(2, this, intent));
                else
                    MainMenu.logError((MainMenu) target, "executorService est\u00e1 apagado, no se puede procesar evento USB.");
            }
            default -> {
                t0_2 measurement = (t0_2) target;
                // A null intent, or a null or unknown action, is only reported through logger.p.a,
                // and no work is scheduled.
                if (intent == null) {
                    X_2 logger = measurement.f;
                    t0_2.l(logger);
                    logger.p.a("App receiver called with null intent");
                } else {
                    String action = intent.getAction();
                    if (action == null) {
                        X_2 logger = measurement.f;
                        t0_2.l(logger);
                        logger.p.a("App receiver called with null action");
                    } else {
                        switch (action) {
                            case "com.google.android.gms.measurement.TRIGGERS_AVAILABLE" -> {
                                zzql.zza();
                                // The triggers action does work only when measurement.d.t(null,
                                // F_2.R0) returns true; it then logs and passes a B1.i_2 built
                                // from the target and code 23 to measurement.n's s method.
                                if (measurement.d.t(null, F_2.R0)) {
                                    X_2 logger = measurement.f;
                                    t0_2.l(logger);
                                    logger.u.a("App receiver notified triggers are available");
                                    q0_2 scheduler = measurement.n;
                                    t0_2.l(scheduler);
                                    scheduler.s(new B1.i_2(measurement, 23));
                                }
                            }
                            case "com.google.android.gms.measurement.BATCHES_AVAILABLE" -> {
                                X_2 logger = measurement.f;
                                t0_2.l(logger);
                                logger.u.a("[sgtm] App Receiver notified batches are available");
                                q0_2 scheduler = measurement.n;
                                t0_2.l(scheduler);
                                // The batches action always schedules, passing a B1.i_2 built from
                                // this receiver and code 22.
                                scheduler.s(new B1.i_2(this, 22));
                            }
                            default -> {
                                X_2 logger = measurement.f;
                                t0_2.l(logger);
                                logger.p.a("App receiver called with unknown action");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * kind 2 sends every onReceive call to the measurement branch.
     */
    public UsbEventReceiver(t0_2 target) {
        super();
        kind = 2;
        this.target = target;
    }

}
