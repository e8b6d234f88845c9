package stubs.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB link to the card reader: a Robolectric shadow of UsbDeviceConnection
 * (use with @Config(shadows = ShadowReaderConnection.class)). Bulk OUT transfers go to
 * ReaderStandIn, bulk IN transfers take its answers.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always true in this stub; the real claimInterface gives false when the claim fails.
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            ReaderStandIn.get().write(buffer, offset, length);
            // Always the full length here; the real bulkTransfer returns a negative value on
            // failure.
            return length;
        }
        return ReaderStandIn.get().read(buffer, offset, length, timeout);
    }
}
