/*
 * Opens a connected UDP socket to the config.hosts entry chosen by serverIndex, with optional
 * system-property overrides. Failures are logged under the UdpConnection tag. config must be set
 * before connect is called, and callers use socket only after a true return.
 */
package connection;

import android.util.Log;
import android.util.Pair;

import config.ConfigurationRecord;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The UDP link to the update server. config.hosts lists the servers and serverIndex picks the one
 * connect uses. The settings sube.update.host and sube.update.port, when set, replace the listed
 * address.
 */
public final class UdpConnection {

    public static final String HOST_PROPERTY = "sube.update.host";
    public static final String PORT_PROPERTY = "sube.update.port";
    /**
     * A receive waits this long, so that Updater.isNewDataAvailables returns when nothing comes.
     */
    public static final int RECEIVE_TIMEOUT_MS = 1000;

    public int serverIndex;
    public ConfigurationRecord config;
    public DatagramSocket socket;

    public UdpConnection() {
        serverIndex = 0;
        config = null;
        socket = null;
    }

    public static void logError(String msg) {
        if (msg != null) {
            Log.e("UdpConnection", msg);
        }
    }

    /**
     * Replaces any open socket with one connected to the selected server.
     */
    public boolean connect() {
        // Closing first means a failed connect leaves socket null rather than keeping the previous
        // link.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        String host = "";
        int port = 0;
        try {
            // If config is unset or serverIndex is past the end of the list, this throws and
            // connect returns false. The logged host and port then still hold "" and 0.
            Pair<String, Integer> server = config.hosts.get(serverIndex);
            host = System.getProperty(HOST_PROPERTY, server.first);
            // Integer.getInteger falls back to the listed port when the property is absent or not
            // a number.
            port = Integer.getInteger(PORT_PROPERTY, server.second);
            DatagramSocket s = new DatagramSocket();
            s.connect(InetAddress.getByName(host), port);
            s.setSoTimeout(RECEIVE_TIMEOUT_MS);
            // socket is assigned only after every step has succeeded, so it never holds a
            // half-set-up socket.
            socket = s;
            return true;
        } catch (Exception e) {
            logError("Conectando a ip: " + host + " puerto: " + port + " ." + e.getMessage());
            return false;
        }
    }
}
