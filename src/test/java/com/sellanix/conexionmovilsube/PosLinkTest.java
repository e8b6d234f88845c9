/*
 * Drives the app's TCP point-of-sale protocol end to end. Setup starts CardServerStandIn with one
 * account and points the app at it through system properties. It then waits for the reader to be
 * ready and makes the app listen on a free loopback port through its configuration page. Each test
 * builds 8-byte request frames with frame, sends them over a fresh socket with exchange or
 * connect, and checks the replies with header and body. Those two consume a little-endian
 * ByteBuffer in field order. Reads idle the main looper between bytes, so work the app posted to
 * the main thread can proceed while the test waits.
 */
package com.sellanix.conexionmovilsube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.AppHost;
import host.RecordingWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.cardserver.CardServerStandIn;
import stubs.reader.ReaderStandIn;
import stubs.reader.ShadowReaderConnection;
import values.ByteUtils;

/** The point-of-sale link over TCP: a client on loopback against the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ShadowReaderConnection.class})
public class PosLinkTest {
    private static final String UID = "04A1B2C3D4E5F6";

    private CardServerStandIn server;
    private AppHost host;
    private int port;

    @Before
    public void start() throws Exception {
        Path accounts = Files.createTempFile("accounts", ".txt");
        accounts.toFile().deleteOnExit();
        // One account for UID. The deferred-recharge test expects 12500 loaded over a count of 2,
        // and 10000 + 2500 = 12500.
        Files.writeString(accounts, UID + " 6061268301234567 10000 2500\n");
        server = CardServerStandIn.start(accounts, 0);
        System.setProperty("sube.servers", "127.0.0.1:" + server.port());
        System.setProperty("sube.internet.host", "127.0.0.1");
        ReaderStandIn.reset();
        host = new AppHost(true);
        ReaderStandIn.attach(RuntimeEnvironment.getApplication(), true);
        // Polls up to 500 times, each settle lasting at least 20 ms, until the app reports the
        // reader ready, so no request is sent before that.
        for (int i = 0; i < 500 && !host.menu.proxReady; i++) {
            host.settle(20);
        }
        // Borrows a free port from the system and releases it at once so the app can bind it. The
        // port is then saved as the listening port through the page's interfaces: goConfiguration
        // first, then saveConfig.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host.call("dc", "goConfiguration", null);
        host.call("save", "saveConfig", String.valueOf(port));
        host.settle(100);
    }

    @After
    public void stop() throws Exception {
        host.controller.pause().stop().destroy();
        server.close();
    }

    /** A request frame: version, command, transaction id and CRC, 16 bits little-endian each. */
    private static byte[] frame(int version, int command, int id, int crcDelta) {
        byte[] f = new byte[8];
        ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN).putShort((short) version).putShort((short) command).putShort((short) id);
        // crcDelta is added after the CRC over the first six bytes is computed, so 0 gives a valid
        // frame and 1 a frame whose checksum is off by one. The sum is stored low byte first.
        int crc = ByteUtils.crc(f, 6).value + crcDelta;
        f[6] = (byte) crc;
        f[7] = (byte) (crc >> 8);
        return f;
    }

    private Socket connect() throws Exception {
        // Retries 42 times, 100 ms apart (about four seconds), since the app may open its
        // listening socket some time after the port is saved. The 20 ms read timeout lets read
        // return to the looper often.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(20);
                return s;
            } catch (Exception e) {
                if (i > 40) {
                    throw e;
                }
                Thread.sleep(100L);
            }
        }
    }

    /** Reads n bytes, or until the app closes the link or maxMs pass, idling the main looper. */
    private static byte[] read(Socket s, int n, long maxMs) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        // Stops at n bytes, at end of stream or at the deadline, whichever comes first. An n of
        // Integer.MAX_VALUE therefore means read until the app closes the link or maxMs pass.
        for (long end = System.currentTimeMillis() + maxMs; got.size() < n && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                got.write(b);
            } catch (SocketTimeoutException e) {
                // nothing yet
            }
        }
        return got.toByteArray();
    }

    /** Sends one request on a new link and reads everything until the app closes it. */
    private byte[] exchange(byte[] request, long maxMs) throws Exception {
        try (Socket s = connect()) {
            s.getOutputStream().write(request);
            return read(s, Integer.MAX_VALUE, maxMs);
        }
    }

    /** The reply header: version 1, command, transaction id, code, and a good CRC over 8 bytes. */
    private static ByteBuffer header(byte[] r, int offset, int length, int command, int id, int code) {
        // Slices from offset so positions start at 0. The last two bytes of the slice must be the
        // CRC of all bytes before them, so a length of 10 checks an 8-byte header plus its CRC.
        // The returned buffer sits just past the four header fields.
        ByteBuffer b = ByteBuffer.wrap(r, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(ByteUtils.crc(Arrays.copyOfRange(r, offset, offset + length), length - 2).value, b.getShort(length - 2));
        assertEquals(List.of(1, command, id, code), List.of((int) b.getShort(), (int) b.getShort(), (int) b.getShort(), (int) b.getShort()));
        return b;
    }

    /** The body after the header: operation, server codes, data length and a server message. */
    private static void body(ByteBuffer b, int operation, int code, int aux, String message) {
        // After the 8-byte header come an operation byte, two ints and a 16-bit length. That
        // length must equal the slice length minus the header and the 2-byte CRC, so it counts
        // everything from the operation byte to the end of the data.
        assertEquals(List.of(operation, code, aux, b.limit() - 10), List.of((int) b.get(), b.getInt(), b.getInt(), (int) b.getShort()));
        assertEquals(message, text(b));
    }

    private static String uid(ByteBuffer b) {
        byte[] uid = new byte[7];
        b.get(uid);
        return ByteUtils.toHex(uid).replace(" ", "");
    }

    private static String text(ByteBuffer b) {
        StringBuilder t = new StringBuilder();
        // Casts each byte to a char up to a NUL terminator, which is consumed, so the buffer is
        // left at the next field.
        for (byte c; (c = b.get()) != 0; ) {
            t.append((char) c);
        }
        return t.toString();
    }

    @Test
    public void balanceQueryIsAcknowledgedAnsweredAndResentOnAcknowledge() throws Exception {
        ReaderStandIn.get().placeCard(UID, 1234);
        // The first 10 bytes are the acknowledgement of command 0 with id 7. The rest is the
        // answer under command 4, carrying the card's UID, its balance of 1234 and the card number
        // from the accounts file.
        byte[] r = exchange(frame(1, 0, 7, 0), 20000);
        header(r, 0, 10, 0, 7, 0);
        ByteBuffer b = header(r, 10, r.length - 10, 4, 7, 0);
        body(b, 1, 0, 0, "");
        assertEquals(UID, uid(b));
        assertEquals(1234, b.getInt());
        assertEquals("6061268301234567", text(b));

        // Sending command 4 with the same id brings back the same answer bytes. A second query
        // with id 7 is then answered only by a header with code 6.
        assertArrayEquals(Arrays.copyOfRange(r, 10, r.length), exchange(frame(1, 4, 7, 0), 5000));
        header(exchange(frame(1, 0, 7, 0), 5000), 0, 10, 0, 7, 6);
    }

    @Test
    public void deferredRechargeReportsTheAmountsTheServerApplied() throws Exception {
        ReaderStandIn.get().placeCard(UID, 1234);
        // Expects 1234 + 12500 = 13734 on the card afterwards, and the server left with nothing
        // pending for the UID.
        byte[] r = exchange(frame(1, 1, 8, 0), 30000);
        header(r, 0, 10, 1, 8, 0);
        ByteBuffer b = header(r, 10, r.length - 10, 4, 8, 0);
        body(b, 2, 0, 0, "");
        assertEquals(UID, uid(b));
        // current, previous, loaded and pending balance, then the count of recharges
        assertEquals(List.of(13734, 1234, 12500, 0, 2), List.of(b.getInt(), b.getInt(), b.getInt(), b.getInt(), (int) b.get()));
        assertEquals("6061268301234567", text(b));
        assertEquals(13734, ReaderStandIn.get().balance());
        assertEquals(0, server.pending(UID));
    }

    @Test
    public void cancelStopsTheRunningQueryAndAnUnknownIdIsRefused() throws Exception {
        // Cancelling id 77, which no running query has, gets code 1 on the acknowledgement.
        header(exchange(frame(1, 3, 77, 0), 5000), 0, 10, 3, 77, 1);
        try (Socket s = connect()) {
            // No card is placed, so the query with id 20 keeps running until it is cancelled on
            // the same link.
            s.getOutputStream().write(frame(1, 0, 20, 0));
            header(read(s, 10, 5000), 0, 10, 0, 20, 0);
            read(s, 1, 1500); // past the first second, in which a cancel is answered "not yet"
            s.getOutputStream().write(frame(1, 3, 20, 0));
            byte[] r = read(s, Integer.MAX_VALUE, 20000);
            header(r, 0, 10, 3, 20, 0);
            // The cancelled query still ends with an answer under command 4: operation 1, server
            // codes 1 and 1, and the message Transaccion cancelada.
            body(header(r, 10, r.length - 10, 4, 20, 0), 1, 1, 1, "Transaccion cancelada");
        }
    }

    @Test
    public void badFramesGetNoAnswerAndTransactionIdZeroGetsCode5() throws Exception {
        // Three frames the app ignores: a CRC off by one, version 2, and a frame one byte short.
        // None of them gets a byte back within 1.5 s.
        for (byte[] bad : new byte[][] {frame(1, 0, 9, 1), frame(2, 0, 9, 0), Arrays.copyOf(frame(1, 0, 9, 0), 7)}) {
            try (Socket s = connect()) {
                s.getOutputStream().write(bad);
                assertEquals(0, read(s, 1, 1500).length);
            }
        }
        // an unknown command, here 0xFFFF, closes the link with no answer and the next link is served
        assertEquals(0, exchange(frame(1, -1, 9, 0), 5000).length);
        // Transaction id 0 gets code 5 for a query (command 0), but code 1 for command 2.
        header(exchange(frame(1, 0, 0, 0), 5000), 0, 10, 0, 0, 5);
        header(exchange(frame(1, 2, 0, 0), 5000), 0, 10, 2, 0, 1);
    }

    @Test
    public void bytesReadOneAtATimeKeepTheirZeroes() throws Exception {
        byte[] request = frame(1, 2, 0, 0);
        // nothing to read at first, twice: each wait ends with one byte, the second of them 0
        ByteArrayInputStream in = new ByteArrayInputStream(request) {
            @Override
            public synchronized int available() {
                return pos < 2 ? 0 : super.available();
            }
        };
        // The link's socket is replaced by one whose input is the scripted stream above and whose
        // setSoTimeout does nothing, so readFrame runs with no connection and no listener.
        ProtocolServerThread link = new ProtocolServerThread(host.menu);
        link.clientSocket = new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public void setSoTimeout(int timeout) {
            }
        };
        // readFrame gives null while the frame is incomplete. The third call returns all 8 bytes
        // unchanged, the zero second byte included.
        assertNull(link.readFrame());
        assertNull(link.readFrame());
        assertArrayEquals(request, link.readFrame());
    }
}
