/*
 * Carries the socket to the card server between opening and closing. read sets a ten-second
 * timeout and reads once into the caller's buffer. It returns the byte count, 0 with
 * status.timedOut set to TRUE on a timeout, or -1 when the socket is missing, closed or failing.
 * closeChannel detaches the socket before closing it.
 */
package network;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import timing.ReadTimer;
import transport.ReadStatus;

/** The TCP channel to the card server; ProxSession opens the socket and keeps it here. */
public final class ConfigurationRecord {

    /** How long one read waits for the server before the status is flagged as timed out. */
    static final int READ_TIMEOUT_MS = 10000;

    /**
     * Held as Object and cast to Socket on each use, so any other type stored here makes read and
     * closeChannel throw ClassCastException.
     */
    public Object socket;

    public ConfigurationRecord(int kind) {
    }

    public static void logError(String msg) {
        if (msg != null) {
            ReadTimer.getInstance().getClass();
        }
    }

    /** Reads what the server has sent, up to buf.length bytes; 0 or less when nothing came. */
    public int read(byte[] buf, ReadStatus status) {
        Socket current = (Socket) socket;
        if (current == null || current.isClosed()) {
            logError("Socket nunca conecto");
            return -1;
        }
        try {
            current.setSoTimeout(READ_TIMEOUT_MS);
            // A single read call: it may return fewer bytes than buf.length, and -1 at end of
            // stream.
            return current.getInputStream().read(buf, 0, buf.length);
        } catch (SocketTimeoutException ex) {
            status.timedOut = Boolean.TRUE;
            logError("Leyendo de servidor. TimeOut");
            return 0;
        } catch (IOException ex) {
            logError("Leyendo de servidor. " + ex.getMessage());
            return -1;
        }
    }

    /** Closes the socket quietly and drops it. */
    public void closeChannel() {
        Socket current = (Socket) socket;
        // Cleared before close, so the field is already null even when close throws.
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ex) {
                logError("cerrando socket. " + ex.getMessage());
            }
        }
    }
}
