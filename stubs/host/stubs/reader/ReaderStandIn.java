/*
 * Answers the app's USB frames the way a card reader would, driven from both ends. The app side
 * calls write and read; the test side calls placeCard, removeCard and the static attach,
 * grantPermission and detach, which change Robolectric's UsbManager shadow and send the matching
 * broadcasts. Each write splits its bytes into whole frames, where the length is 13 plus the
 * little-endian u16 at bytes 2 and 3. handle answers each frame and queues the replies, which read
 * then drains. A card read is held until a card is placed (placeCard wakes the waiting read) or
 * its deadline passes. The state field decides which commands are accepted, and a firmware image
 * is stored only if its last packet completes it and the CRC found 44 bytes from its end matches
 * the one announced.
 */
package stubs.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import app.response.BinaryPacket;
import app.response.BootloaderCommand;
import app.response.FirmwareLengthData;
import app.response.FixedFieldPacket;
import app.response.InfoCommand;
import app.response.StartMode;
import app.response.TimeoutData;
import buffer.DataBuffer;
import frame.CommandFrame;
import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/**
 * Stand-in for the USB card reader (the device behind UsbDeviceConnection; see
 * ShadowReaderConnection). It reads the app's frames and builds its answers with the app's own
 * BootloaderCommand codec: 6 info, 7 start application or bootloader (no answer), 5 card read
 * (waits the requested seconds for a card: uid and card data, or status 0x9301), 3 apply the
 * card server's load to the card and answer with the card's new data, 4 end, and in bootloader
 * state 9/10 firmware length and packets, keeping the image received.
 * Card data on this link is the stand-ins' own: balance i32 (cents) and counter u16, little-endian;
 * a load (command 3) is amount i32 and the counter the card must have, u16.
 */
public final class ReaderStandIn {
    public static final int NO_CARD = 0x9301;
    public static final int OTHER_CARD = 0x9302;
    public static final int BAD_DATA = 0x6A80;
    public static final int NOT_IN_THIS_STATE = 0x6D00;

    private static ReaderStandIn current = new ReaderStandIn();

    public volatile int terminalId = 1001;
    public volatile byte major = 1, minor = 4, patch = 2, hwMajor = 2, hwMinor = 0;
    /** 0 application running, 1 bootloader (with a valid application). */
    public volatile int state;

    private byte[] uid;
    private int balance;
    private int counter;
    private byte[] received = new byte[0];
    private byte[] replies = new byte[0];
    private BootloaderCommand waitingRead;
    private long cardDeadline;
    private byte[] image;
    private int imageCrc;
    private byte[] firmware;

    public static synchronized ReaderStandIn get() {
        return current;
    }

    /** A fresh reader: no card, application state, nothing pending. */
    public static synchronized ReaderStandIn reset() {
        current = new ReaderStandIn();
        return current;
    }

    /** Puts a card (7-byte uid in hex) holding the balance in cents on the reader. */
    public synchronized void placeCard(String uidHex, int cents) {
        uid = new byte[7];
        for (int i = 0; i < 7; i++) {
            uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
        }
        balance = cents;
        counter = 0;
        notifyAll();
    }

    public synchronized void removeCard() {
        uid = null;
    }

    /** The balance of the card on the reader, in cents. */
    public synchronized int balance() {
        return balance;
    }

    /** The last complete firmware image received, or null. */
    public synchronized byte[] firmware() {
        return firmware;
    }

    // ----- firmware update -----

    /** A reader whose bootloader does not start: command 7 leaves it in application state. */
    public volatile boolean staysInApplication;
    /** Firmware packets (command 10) taken since the last length (command 9). */
    public volatile int packets;

    /** Bytes the app wrote (bulk OUT); every whole frame is answered. */
    synchronized void write(byte[] bytes, int offset, int length) {
        byte[] all = new byte[received.length + length];
        System.arraycopy(received, 0, all, 0, received.length);
        System.arraycopy(bytes, offset, all, received.length, length);
        received = all;
        while (received.length >= 4) {
            int total = 13 + ((received[2] & 0xff) | (received[3] & 0xff) << 8);
            if (received.length < total) {
                break;
            }
            DataBuffer frame = new DataBuffer();
            frame.write(received, total);
            byte[] rest = new byte[received.length - total];
            System.arraycopy(received, total, rest, 0, rest.length);
            received = rest;
            handle(frame);
        }
        notifyAll();
    }

    /** A bulk IN transfer: up to length answer bytes, waiting up to timeoutMs; -1 when none came. */
    synchronized int read(byte[] buffer, int offset, int length, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            if (waitingRead != null && (uid != null || now >= cardDeadline)) {
                answerCardRead();
            }
            if (replies.length > 0) {
                int n = Math.min(length, replies.length);
                System.arraycopy(replies, 0, buffer, offset, n);
                byte[] rest = new byte[replies.length - n];
                System.arraycopy(replies, n, rest, 0, rest.length);
                replies = rest;
                return n;
            }
            long until = waitingRead != null ? Math.min(end, cardDeadline) : end;
            if (now >= end) {
                return -1;
            }
            try {
                wait(Math.max(1, until - now));
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    private void handle(DataBuffer frame) {
        BootloaderCommand request = new BootloaderCommand(1);
        if (!request.readFrom(frame)) {
            return;
        }
        int id = request.getFile();
        boolean application = state == 0;
        if (id == 6) {
            BootloaderCommand reply = reply(request);
            InfoCommand info = (InfoCommand) reply.data;
            info.patch.value = patch;
            info.minor.value = minor;
            info.major.value = major;
            info.reportedId.value = terminalId;
            info.hardwareMinor.value = hwMinor;
            info.hardwareMajor.value = hwMajor;
            info.state.value = (byte) state;
            send(reply);
        } else if (id == 7) {
            state = ((StartMode) request.data).startTarget == 1 && !staysInApplication ? 1 : 0;
        } else if (id == 4) {
            waitingRead = null;
            sendStatus(request, 0);
        } else if (id == 5 && application) {
            waitingRead = request;
            cardDeadline = System.currentTimeMillis() + 1000L * ((TimeoutData) request.data).timeout.value;
        } else if (id == 3 && application) {
            applyLoad(request);
        } else if (id == 9 && !application) {
            FirmwareLengthData announced = (FirmwareLengthData) request.data;
            image = new byte[Math.max(0, announced.firmwareLength.value)];
            imageCrc = announced.descriptorLength.value;
            packets = 0;
            sendStatus(request, 0);
        } else if (id == 10 && !application) {
            storePacket(request);
        } else {
            sendStatus(request, NOT_IN_THIS_STATE);
        }
    }

    private void answerCardRead() {
        BootloaderCommand request = waitingRead;
        waitingRead = null;
        if (uid == null) {
            sendStatus(request, NO_CARD);
            return;
        }
        BootloaderCommand reply = reply(request);
        putCard((BinaryPacket) reply.data);
        send(reply);
    }

    private void applyLoad(BootloaderCommand request) {
        BinaryPacket load = (BinaryPacket) request.data;
        byte[] bytes = load.payload.toArray();
        if (uid == null) {
            sendStatus(request, NO_CARD);
        } else if (!java.util.Arrays.equals(uid, ByteValue.toBytes(load.uid.bytes))) {
            sendStatus(request, OTHER_CARD);
        } else if (bytes.length != 6) {
            sendStatus(request, BAD_DATA);
        } else if (((bytes[4] & 0xff) | (bytes[5] & 0xff) << 8) != counter) {
            sendStatus(request, OTHER_CARD);
        } else {
            balance += (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | bytes[3] << 24;
            counter = (counter + 1) & 0xffff;
            BootloaderCommand reply = reply(request);
            putCard((BinaryPacket) reply.data);
            send(reply);
        }
    }

    private void storePacket(BootloaderCommand request) {
        FixedFieldPacket packet = (FixedFieldPacket) request.data;
        packets++;
        int offset = packet.offset.value;
        int length = packet.dataLength.value;
        if (image == null || offset < 0 || offset + length > image.length) {
            sendStatus(request, BAD_DATA);
            return;
        }
        System.arraycopy(ByteValue.toBytes(packet.data), 0, image, offset, length);
        if (packet.end.value != 0) {
            int at = image.length - 44;
            int embedded = at < 0 ? ~imageCrc : (image[at] & 0xff) | (image[at + 1] & 0xff) << 8
                    | (image[at + 2] & 0xff) << 16 | image[at + 3] << 24;
            if (offset + length != image.length || embedded != imageCrc) {
                image = null;
                sendStatus(request, BAD_DATA);
                return;
            }
            firmware = image;
            image = null;
        }
        sendStatus(request, 0);
    }

    private void putCard(BinaryPacket packet) {
        for (int i = 0; i < 7; i++) {
            packet.uid.bytes[i].value = uid[i];
        }
        byte[] data = {(byte) balance, (byte) (balance >> 8), (byte) (balance >> 16), (byte) (balance >> 24),
                (byte) counter, (byte) (counter >> 8)};
        packet.payload.clear();
        packet.payload.write(data, data.length);
    }

    /** An answer to request: same frame id, command and route, this reader's terminal id. */
    private BootloaderCommand reply(BootloaderCommand request) {
        CommandFrame frame = request.frame;
        BootloaderCommand reply = new BootloaderCommand(2);
        reply.init((ByteValue) frame.header.frameId, request.getFile(), (ByteValue) frame.fields.route,
                new IntValue(terminalId));
        return reply;
    }

    private void sendStatus(BootloaderCommand request, int status) {
        BootloaderCommand reply = reply(request);
        reply.clearData();
        ((ArrayRange) reply.frame.fields.messageFlag).value = (short) status;
        send(reply);
    }

    private void send(BootloaderCommand reply) {
        reply.frame.fields.dataRange = reply.getDataRange();
        DataBuffer out = new DataBuffer();
        if (reply.writeTo(out)) {
            byte[] all = new byte[replies.length + out.length];
            System.arraycopy(replies, 0, all, 0, replies.length);
            System.arraycopy(out.toArray(), 0, all, replies.length, out.length);
            replies = all;
        }
    }

    // ----- the device as the USB host sees it (Robolectric's UsbManager shadow) -----

    private static UsbDevice device;

    /** The reader's UsbDevice: one interface with a bulk endpoint each way. */
    public static synchronized UsbDevice device() {
        if (device == null) {
            UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbInterface reader = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            reader.setEndpoints(new Parcelable[] {in, out});
            UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
            configuration.setInterfaces(new Parcelable[] {reader});
            device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1FC9, 0x0117, 0, 0, 0, "stand-in",
                    "card reader", "1.0", new UsbConfiguration[] {configuration}, "0001",
                    false, false, false, false, false).build(new IUsbSerialReader.Default());
        }
        return device;
    }

    /** Plugs the reader in, with or without the app's permission, and broadcasts the attach. */
    public static void attach(Context context, boolean permission) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device(), permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device()));
    }

    /** The user grants the permission the app asked for. */
    public static void grantPermission(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device(), true);
        context.sendBroadcast(new Intent("com.sellanix.conexionmovilsube.USB_PERMISSION")
                .setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public static void detach(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device()));
    }
}
