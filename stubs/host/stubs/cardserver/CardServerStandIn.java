/*
 * Serves card balance and recharge requests over loopback TCP from accounts read once at start. An
 * acceptor thread starts one worker per connection. Each worker buffers bytes until
 * LinkFrame.peekLength reports a whole frame, decodes it with ResponseFrame and writes the encoded
 * answer back. The answers come from answer, which is synchronized so that all connections share
 * the account map and the transaction and ticket counters safely. A recharge takes two requests on
 * the same connection, in order: file 2 operation 2 stores the load in that connection's Session,
 * and the following file 3 is checked against it before the recharge is consumed. A file 3 with no
 * load waiting in the Session gets status 2.
 */
package stubs.cardserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import app.response.LinkFrame;
import app.response.AddressedBinaryPacket;
import app.response.AddressedTextPacket;
import app.response.HeaderBuffer;
import app.response.ResponseFrame;
import app.response.TextBinaryPacket;
import app.response.TextMessage;
import buffer.DataBuffer;
import fields.FrameFields;
import frame.CommandFrame;
import values.ArrayRange;
import values.ByteValue;
import values.IntValue;
import values.LongValue;

/**
 * Stand-in for the card transaction server: TCP on loopback, frames built and read with the app's
 * own ResponseFrame. It keeps the accounts of a data file, one per line:
 * {@code <uid, 14 hex digits> <logical number> [pending recharge in cents ...]} ('#' starts a comment).
 * File 2 op 1 (balance) is answered with file 4 from the card data the reader sent; file 2 op 2
 * (recharge) sends the first pending recharge as a load for the card (file 3), and the card's new
 * data coming back (file 3) is checked, the recharge consumed and file 4 sent with previous,
 * loaded, current and pending amounts and a ticket number. File 8 repeats the last answer.
 * Errors: status 6 with 0x6404 (unknown card), 0x6401 (no pending recharge), 0x9320 (load not
 * verified); status 2 for a request out of order. Card data: balance i32, counter u16 (LE); a
 * load: amount i32, the card's counter u16.
 */
public final class CardServerStandIn implements Closeable {
    public static final int UNKNOWN_CARD = 0x6404;
    public static final int NO_PENDING = 0x6401;
    public static final int NOT_VERIFIED = 0x9320;

    private static final class Account {
        final String logicalNumber;
        final ArrayDeque<Integer> pending = new ArrayDeque<>();

        Account(String logicalNumber) {
            this.logicalNumber = logicalNumber;
        }
    }

    /** What one connection is in the middle of: a load sent to the card, the last answer. */
    private static final class Session {
        String uid;
        int previous;
        int amount;
        int counter;
        int userId;
        byte[] last;
    }

    private final ServerSocket server;
    private final Map<String, Account> accounts = new HashMap<>();
    private long transactions;
    private int tickets;

    private CardServerStandIn(Path accountsFile, int port) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            if (words.length >= 2) {
                Account account = new Account(words[1]);
                for (int i = 2; i < words.length; i++) {
                    account.pending.add(Integer.parseInt(words[i]));
                }
                accounts.put(words[0].toUpperCase(), account);
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Serves the accounts of the file on 127.0.0.1:port (0 picks a free port, see port()). */
    public static CardServerStandIn start(Path accountsFile, int port) throws IOException {
        CardServerStandIn standIn = new CardServerStandIn(accountsFile, port);
        Thread acceptor = new Thread(standIn::accept, "card-server-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return standIn;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The pending recharges left for a card, in cents. */
    public synchronized int pending(String uidHex) {
        Account account = accounts.get(uidHex.toUpperCase());
        return account == null ? 0 : account.pending.stream().mapToInt(Integer::intValue).sum();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "card-server-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] pending = new byte[0];
            byte[] chunk = new byte[512];
            while (true) {
                ArrayRange total = new ArrayRange(pending.length);
                int probe = LinkFrame.peekLength(ByteValue.fromBytes(pending), total);
                if (probe < 0) {
                    return;
                }
                if (probe == 0 || pending.length < total.value) {
                    int n = in.read(chunk);
                    if (n < 0) {
                        return;
                    }
                    byte[] more = new byte[pending.length + n];
                    System.arraycopy(pending, 0, more, 0, pending.length);
                    System.arraycopy(chunk, 0, more, pending.length, n);
                    pending = more;
                    continue;
                }
                DataBuffer frame = new DataBuffer();
                frame.write(pending, total.value);
                byte[] rest = new byte[pending.length - total.value];
                System.arraycopy(pending, total.value, rest, 0, rest.length);
                pending = rest;
                ResponseFrame request = new ResponseFrame(1);
                if (!request.readFrom(frame)) {
                    return;
                }
                byte[] answer = answer(request, session);
                session.last = answer;
                out.write(answer);
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the channel
        }
    }

    private synchronized byte[] answer(ResponseFrame request, Session session) {
        int file = request.getFile();
        if (file == 8) {
            if (session.last != null) {
                return session.last;
            }
            ResponseFrame reply = reply(request, 8);
            ((TextMessage) reply.data).text = "Operacion en curso";
            return send(reply);
        }
        if (file == 2) {
            AddressedBinaryPacket query = (AddressedBinaryPacket) request.data;
            String uid = hex(query.uid);
            byte[] card = query.encryptedData.toArray();
            Account account = accounts.get(uid);
            if (account == null || card.length != 6) {
                return error(request, 6, UNKNOWN_CARD);
            }
            int balance = int32(card, 0);
            if (query.operationCode.value == 1) {
                ResponseFrame reply = result(request, 1, query.uid, query.userId.value);
                AddressedTextPacket result = (AddressedTextPacket) reply.data;
                ((IntValue) result.balance.amount).value = balance;
                result.balance.logicalNumber = account.logicalNumber;
                return send(reply);
            }
            if (query.operationCode.value != 2) {
                return error(request, 2, 0);
            }
            Integer amount = account.pending.peek();
            if (amount == null) {
                return error(request, 6, NO_PENDING);
            }
            session.uid = uid;
            session.previous = balance;
            session.amount = amount;
            session.counter = (card[4] & 0xff) | (card[5] & 0xff) << 8;
            session.userId = query.userId.value;
            ResponseFrame reply = reply(request, 3);
            TextBinaryPacket load = (TextBinaryPacket) reply.data;
            load.uid.copyFrom(query.uid);
            byte[] data = {(byte) amount.intValue(), (byte) (amount >> 8), (byte) (amount >> 16), (byte) (amount >> 24),
                    (byte) session.counter, (byte) (session.counter >> 8)};
            load.encryptedData.write(data, data.length);
            return send(reply);
        }
        if (file == 3 && session.uid != null) {
            TextBinaryPacket written = (TextBinaryPacket) request.data;
            byte[] card = written.encryptedData.toArray();
            String uid = session.uid;
            session.uid = null;
            if (!uid.equals(hex(written.uid)) || card.length != 6
                    || int32(card, 0) != session.previous + session.amount
                    || ((card[4] & 0xff) | (card[5] & 0xff) << 8) != ((session.counter + 1) & 0xffff)) {
                return error(request, 6, NOT_VERIFIED);
            }
            Account account = accounts.get(uid);
            account.pending.poll();
            ResponseFrame reply = result(request, 2, written.uid, session.userId);
            AddressedTextPacket result = (AddressedTextPacket) reply.data;
            ((IntValue) result.balances.currentBalance).value = int32(card, 0);
            ((IntValue) result.balances.previousBalance).value = session.previous;
            ((IntValue) result.balances.loadedBalance).value = session.amount;
            ((IntValue) result.balances.pendingBalance).value = pending(uid);
            result.balances.logicalNumber = account.logicalNumber;
            result.balances.ticketNumber = String.format("%08d", ++tickets);
            return send(reply);
        }
        return error(request, 2, 0);
    }

    /** An answer echoing the request's frame id, route and terminal id. */
    private static ResponseFrame reply(ResponseFrame request, int file) {
        CommandFrame frame = request.frame;
        ResponseFrame reply = new ResponseFrame(2);
        reply.init((ByteValue) frame.header.frameId, file, (ByteValue) frame.fields.route,
                (IntValue) frame.fields.informedId);
        return reply;
    }

    private ResponseFrame result(ResponseFrame request, int operation, HeaderBuffer uid, int userId) {
        ResponseFrame reply = reply(request, 4);
        AddressedTextPacket result = (AddressedTextPacket) reply.data;
        ((LongValue) result.fields.transactionId).value = ++transactions;
        ((HeaderBuffer) result.fields.uid).copyFrom(uid);
        ((ByteValue) result.fields.operationCode).value = (byte) operation;
        ((IntValue) result.fields.userCode).value = userId;
        return reply;
    }

    private static byte[] error(ResponseFrame request, int status, int extended) {
        ResponseFrame reply = reply(request, request.getFile());
        reply.clearData();
        reply.extendedError = new IntValue(extended);
        reply.message = "";
        FrameFields fields = reply.frame.fields;
        ((ArrayRange) fields.messageFlag).value = (short) status;
        ((ArrayRange) fields.dataRange).value = 4;
        return ByteValue.toBytes(reply.encode(new ArrayRange()));
    }

    private static byte[] send(ResponseFrame reply) {
        reply.frame.fields.dataRange = reply.buildResult();
        return ByteValue.toBytes(reply.encode(new ArrayRange()));
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
    }

    private static String hex(HeaderBuffer uid) {
        StringBuilder text = new StringBuilder();
        for (ByteValue b : uid.bytes) {
            text.append(String.format("%02X", b.value & 0xff));
        }
        return text.toString();
    }
}
