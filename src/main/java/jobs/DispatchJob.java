/*
 * Pulls the UsbDevice from the intent, passes an attach to MainMenu.usbDeviceAttached and releases
 * the reader on a matching detach; any other action does nothing. kind is stored but not checked
 * here. owner must be a UsbEventReceiver whose target is a MainMenu, and arg must be an Intent, or
 * the casts throw.
 */
package jobs;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sellanix.conexionmovilsube.MainMenu;
import com.sellanix.conexionmovilsube.UsbEventReceiver;

/**
 * kind 2 handles one USB attach or detach broadcast on MainMenu's executor: owner is the
 * UsbEventReceiver that got it and arg the broadcast intent.
 */
public final class DispatchJob implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object arg;

    public DispatchJob(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override public void run() {
        MainMenu menu = (MainMenu) ((UsbEventReceiver) owner).target;
        Intent intent = (Intent) arg;
        UsbDevice device;
        // From API 33 the typed getParcelableExtra is used; older versions need the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        } else {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            // An attach intent without a device is only logged and is not passed on.
            if (device == null) {
                MainMenu.logError(menu, "Dispositivo USB conectado sin datos en el intent");
                return;
            }
            MainMenu.usbDeviceAttached(menu, device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            // Only the reader in use is released; any other device leaves it alone.
            UsbDevice reader = MainMenu.getUsbDevice(menu);
            // A detach with no device, or while no reader is in use, still releases. Otherwise the
            // device names must match.
            if (device == null || reader == null || device.getDeviceName().equals(reader.getDeviceName())) {
                MainMenu.logInfo(menu, "Lector USB desconectado");
                MainMenu.releaseReader(menu);
            }
        }
    }
}
