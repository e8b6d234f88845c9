package stubs.update;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the update server the maker's libUpdater talks to: UDP on loopback, speaking the
 * protocol written at the top of stubs/native/libUpdater.c. It offers the newest app version and
 * one firmware image with its version, as it is given them: a query 'Q' is answered with
 * 'A' app, firmware, image length; 'F' offset with 'D' offset and up to 1024 bytes of the image.
 * Start: java stubs.update.UpdateServerStandIn port appVersion firmwareVersion [imageFile],
 * then point the app at it with -Dsube.update.host=127.0.0.1 -Dsube.update.port=port.
 */
public final class UpdateServerStandIn implements Closeable {
    public static final int CHUNK = 1024;

    private final DatagramSocket socket;
    private final int appVersion;
    private final int firmwareVersion;
    private final byte[] image;

    /** Serves on 127.0.0.1:port (0: any free port); image may be null (no firmware). */
    public UpdateServerStandIn(int port, int appVersion, int firmwareVersion, byte[] image) throws SocketException {
        this.appVersion = appVersion;
        this.firmwareVersion = firmwareVersion;
        this.image = image == null ? new byte[0] : image.clone();
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "update server stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] in = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(in, in.length);
            try {
                socket.receive(packet);
                ByteBuffer request = ByteBuffer.wrap(in, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer answer = ByteBuffer.allocate(5 + CHUNK).order(ByteOrder.LITTLE_ENDIAN);
                byte type = request.get();
                if (type == 'Q' && packet.getLength() >= 15) {
                    answer.put((byte) 'A').putInt(appVersion).putInt(firmwareVersion).putInt(image.length);
                } else if (type == 'F' && packet.getLength() >= 5) {
                    int offset = request.getInt();
                    if (offset < 0 || offset >= image.length) continue;
                    answer.put((byte) 'D').putInt(offset).put(image, offset, Math.min(CHUNK, image.length - offset));
                } else {
                    continue;
                }
                socket.send(new DatagramPacket(answer.array(), answer.position(), packet.getSocketAddress()));
            } catch (Exception e) {
                // A closed socket ends the loop; a bad datagram is dropped.
            }
        }
    }

    public static void main(String[] args) throws Exception {
        byte[] image = args.length > 3 ? Files.readAllBytes(Paths.get(args[3])) : null;
        UpdateServerStandIn server = new UpdateServerStandIn(Integer.parseInt(args[0]),
                Integer.decode(args[1]), Integer.decode(args[2]), image);
        System.out.println("update server stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
