/*
 * Runs one exchange between a locally attached prox device, reached through MainMenu's static read
 * and write calls, and a remote server over a TCP socket. connect waits for the prox and queries
 * its id and state. When the state byte is 1 it sends a file 7 request and requires state 0
 * afterwards. It then fetches the prox's initial data, opens the socket and relays frames: server
 * replies with file 3 go to the prox, and the prox's answer becomes the next server request, until
 * a file 4 reply carries the result. Every helper reports failure through the shared status and
 * hmiMsg fields, and the card and balance fields are written only on the path that succeeds.
 * disconnect closes the socket and sends a closing command to the prox, and connect calls it on
 * every failing exit.
 */
package prox.session;

import network.ConfigurationRecord;

import com.sellanix.conexionmovilsube.MainMenu;

import app.response.LinkFrame;
import app.response.TextHolder;

import buffer.DataBuffer;

import util.CommandUtils;

import frame.ApplicationFrame;
import frame.BootloaderFrame;
import frame.CommandFrame;

import header.FrameHeader;

import timing.ReadTimer;

import results.ResponseFields;

import app.response.BinaryPacket;
import app.response.BootloaderCommand;
import app.response.CommandData;
import app.response.DualTextPacket;
import app.response.HeaderBuffer;
import app.response.ResponseFrame;
import app.response.AddressedBinaryPacket;
import app.response.TextBinaryPacket;
import app.response.TextMessage;
import app.response.TimeoutData;

import balance.BalanceData;

import transport.ReadStatus;

import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;
import values.LongValue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One instance carries a session's settings, progress flags and results in public fields. connect
 * and its helpers read and write these fields directly, so callers read the outcome from them
 * after connect returns.
 */
public final class ProxSession {

    /**
     * Does nothing for a null msg; otherwise it only obtains the ReadTimer instance. logDebug
     * below has the same body.
     */
    public static void logError(String msg) {
        if (msg != null) {
            ReadTimer.getInstance().getClass();
        }
    }

    public static void logDebug(String msg) {
        if (msg != null) {
            ReadTimer.getInstance().getClass();
        }
    }

    /**
     * Protocol selector given to the constructor. resolveCommand maps it to the first server
     * request's operation code: 0 gives 1, 1 gives 4, and anything else gives 2.
     */
    public final int type;
    /**
     * Holds the latest result code. Helpers write a fixed non-zero code on failure, and prox or
     * server reply codes are copied in directly or through checkStatus. connect does not reset it
     * at the start, so a code from an earlier call can remain.
     */
    public final ArrayRange status;
    /**
     * Text paired with status. It is cleared to an empty string on each local failure and set to
     * the server's message when the server reports a non-zero status.
     */
    public String hmiMsg;
    /**
     * Uid obtained from the prox. It is filled from the initial data reply and replaced by a new
     * HeaderBuffer whenever the prox answers a relayed file 3 command. Its contents go into the
     * uid of the next server request.
     */
    public HeaderBuffer dataBuffer;
    /**
     * Reset to 0 once the server socket connects; nothing else in this class writes it.
     */
    public final LongValue proxTimeStamp;
    /**
     * Reset to 0 together with proxTimeStamp once the server socket connects.
     */
    public final ArrayRange lastCnxStatus;
    /**
     * Result field: op code 1 stores the balance record's amount here, and op code 2 stores the
     * reply's currentBalance.
     */
    public final IntValue cardId;
    /**
     * Set from previousBalance of an op code 2 reply.
     */
    public final IntValue transaction;
    /**
     * Set from loadedBalance of an op code 2 reply.
     */
    public final IntValue buyCardBalance;
    /**
     * Set from pendingBalance of an op code 2 reply.
     */
    public final IntValue cardBalance;
    /**
     * Extended error code copied from a server reply whose status is non-zero.
     */
    public final IntValue statusAdviser;
    /**
     * Logical number from the final reply, for either accepted op code.
     */
    public String cardInfo;
    /**
     * Ticket number from an op code 2 reply.
     */
    public String transactionInfo;
    /**
     * Passed unchanged as the first key argument of every command init in this class.
     */
    public final ByteValue vendorKey;
    /**
     * Second key argument of every init. It starts at 2 and is never changed here.
     */
    public final ByteValue externalVendorKey;
    /**
     * Id reported by the prox in fetchTerminalId and passed to every later command init.
     * fetchTerminalId zeroes it before its own query.
     */
    public final IntValue terminalId;
    /**
     * Version value packed by fetchTerminalId from the patch, minor and major bytes.
     */
    public final IntValue fenceInfo;
    /**
     * State byte from fetchTerminalId that connect uses to choose its path: 0 continues, 1
     * triggers the file 7 request, and any other value fails with 1012.
     */
    public final ByteValue rateNumber;
    /**
     * Hardware major byte from fetchTerminalId.
     */
    public final ByteValue irate;
    /**
     * Hardware minor byte from fetchTerminalId.
     */
    public final ByteValue orate;
    /**
     * Server connection, reused across connect calls unless its socket is still connected, in
     * which case it is closed and replaced. disconnect closes its channel but keeps the reference.
     */
    public ConfigurationRecord cnx;
    /**
     * Set while a file 4 reply is handled. It ends the reply loop, and connect returns true only
     * with it set.
     */
    public boolean finished;
    /**
     * Set to false at the start of connect and to true once the prox has given its initial data,
     * before the server is contacted. No later failure sets it back.
     */
    public boolean connected;
    /**
     * Reset to empty before the server connection is made, and set to the final reply's text on
     * success.
     */
    public String cancelMsg;
    /**
     * Read by connect between steps and in the reply loop; when true, connect stops at the next
     * check and returns false. Nothing in this class sets it to true.
     */
    public boolean aborted;
    /**
     * True only when the server answered with a non-zero status. It is reset at the start of
     * connect.
     */
    public boolean serverError;

    /**
     * Gives every holder a fresh object. hmiMsg, cardInfo and transactionInfo start empty, while
     * cancelMsg starts null until connect sets it. externalVendorKey alone gets an explicit
     * starting value. cnx starts null, so the first connect creates it.
     */
    public ProxSession(int protocolType) {
        this.type = protocolType;
        this.status = new ArrayRange();
        this.hmiMsg = "";
        this.dataBuffer = new HeaderBuffer();
        this.proxTimeStamp = new LongValue();
        this.lastCnxStatus = new ArrayRange();
        this.cardId = new IntValue();
        this.transaction = new IntValue();
        this.buyCardBalance = new IntValue();
        this.cardBalance = new IntValue();
        this.statusAdviser = new IntValue();
        this.cardInfo = "";
        this.transactionInfo = "";
        this.vendorKey = new ByteValue();
        this.externalVendorKey = new ByteValue((byte) 2);
        this.terminalId = new IntValue();
        this.fenceInfo = new IntValue();
        this.irate = new ByteValue();
        this.orate = new ByteValue();
        this.rateNumber = new ByteValue();
        this.connected = false;
        this.aborted = false;
        this.serverError = false;
    }

    /**
     * Runs the whole session and returns true only after a file 4 server reply with op code 1 or 2
     * has been parsed into the result fields. Every other outcome, abort included, leaves the
     * labelled block below, calls disconnect and returns false. On success disconnect is not
     * called, so cnx and its socket stay as they are. serverIp may be a host name, since it is
     * resolved before connecting.
     */
    public final boolean connect(String serverIp, Integer serverPort, MainMenu hmi) {

        serverError = false;
        connected = false;

        // Waits for MainMenu.isProxReady in 500 ms steps. retries runs from 10 down to 0, so there
        // are at most 11 sleeps, about 5.5 s, and an abort ends the wait at the next check.
        int retries = 10;
        while (!MainMenu.isProxReady() && retries >= 0 && !aborted) {
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {
                logError("En sleep: " + ex.getMessage());
            }
            retries--;
        }

        // Each failure breaks out of this block to the shared exit that disconnects and returns
        // false; the only return of true is inside the reply loop. Abort checks break without
        // setting status.
        session: {
            if (aborted) {
                break session;
            }

            // Still not ready after the wait gives status 1017.
            if (!MainMenu.isProxReady()) {
                status.value = (short) 1017;
                hmiMsg = new String();
                break session;
            }

            if (aborted) {
                break session;
            }

            // First query of the prox: it fills terminalId and rateNumber, which decide the path
            // below. On failure, status already holds the helper's code.
            if (!fetchTerminalId()) {
                logError("Obteniendo idTerminal");
                break session;
            }

            if (aborted) {
                break session;
            }

            boolean isApp;
            boolean isBoot;
            // State 0 means app only and continues directly. State 1 sets both flags and needs the
            // file 7 request below. Any other value sets only isBoot and fails with 1012.
            if (rateNumber.value == 0x00) {
                isBoot = false;
                isApp = true;
            } else if (rateNumber.value == 0x01) {
                isApp = true;
                isBoot = true;
            } else {
                isApp = false;
                isBoot = true;
            }

            if (isBoot) {
                if (isApp) {
                    // Sends file 7 without waiting for a reply, pauses one second and queries
                    // again. The state must now read 0, otherwise status is 1016.
                    if (!sendProxRequest(terminalId)) {
                        break session;
                    }
                    final int cnt = 1;
                    try {
                        Thread.sleep(cnt * 1000L);
                    } catch (Exception ex) {
                        logError("Obteniendo idTerminal");
                    }
                    if (!fetchTerminalId()) {
                        logError("Obteniendo estado posterior a reseteo");
                        break session;
                    }
                    if (rateNumber.value != 0x00) {
                        logError("Pasando MiniProx a modo aplicacion");
                        status.value = (short) 1016;
                        hmiMsg = "";
                        break session;
                    }
                } else {
                    logError("El Prox no tiene aplicacion valida");
                    status.value = (short) 1012;
                    hmiMsg = new String();
                    break session;
                }
            } else if (!isApp) {
                logError("No se reconoce el estado del prox. Estado: " + rateNumber.value);
                break session;
            }

            DataBuffer propertiesData = new DataBuffer();
            if (aborted) {
                break session;
            }

            ReadTimer.getInstance().getClass();
            // command asks the prox for its initial data with file 5. respCommand parses the
            // reply, which must carry command 4, with 5500 passed as the read count.
            BootloaderCommand command = new BootloaderCommand();
            BootloaderCommand respCommand = new BootloaderCommand(2);
            command.init(vendorKey, 5, externalVendorKey, terminalId);
            // Byte 0x05 that goes into the TimeoutData field of the file 5 request.
            ByteValue commandValue = new ByteValue((byte) 0x05);
            // When mode is 2, the file and its data are left as init set them, and the
            // command is still sent.
            if (command.mode == 2) {
                System.out.println("En modo respuesta este comando no esta habilitado");
            } else {
                // setFile is called only when init did not already choose file 5.
                int commandFile = command.getFile();

                if (commandFile != 5) {
                    command.setFile(5);
                }
                CommandData data = command.data;

                // The cast assumes file 5 data is a TimeoutData. The frame's data range is
                // recomputed after the field is set so the encoded frame includes it.
                if (data != null) {
                    ((TimeoutData) data).timeout = commandValue;
                    ((BootloaderFrame) command.frame).dataRecord.dataRange = command.getDataRange();
                }
            }
            // Local code holder for the initial data reply, kept apart from status unless it
            // proves non-zero.
            final ArrayRange response = new ArrayRange();
            hmiMsg = "";

            // The send result is not checked here; a failed send sets status, and the following
            // read decides whether the stage fails.
            sendProtocol(command);

            // check is false, so readResponse does not look at the reply code; the code is read
            // separately below.
            if (!readResponse(respCommand, false, 0x04, 5500)) {
                logError("Obtniendo uid ");
                logError("Obteniendo datos iniciales");
                break session;
            }

            // checkStatus writes the reply's code into the local range, and its own return value
            // is ignored here.
            respCommand.checkStatus(response);
            String logErrorMessage = "Cod resp" + response;
            if (logErrorMessage != null) {
                ReadTimer.getInstance().getClass();
            }

            // A non-zero prox code is copied into status as it is, not mapped to a local code.
            if (response.value != 0) {
                status.value = response.value;
                logError("Obteniendo datos iniciales");
                break session;
            }

            HeaderBuffer localDataBuffer = this.dataBuffer;
            int file = respCommand.getFile();
            // The reply must map to category 4 before its file data is cast to BinaryPacket.
            // Its uid goes into this.dataBuffer and its payload into propertiesData, which
            // later form the first server request.
            if (CommandUtils.category(file) != 4) {
                System.out.println("El comando: " + CommandUtils.nameOf(file) + " no tiene estos datos asociados");
                logError("Obteniendo datos del protocolo, en deteccion de tarjeta");
                status.value = (short) 1002;
                hmiMsg = new String();
                logError("Obteniendo datos iniciales");
                break session;
            }

            localDataBuffer.copyFrom(((BinaryPacket) respCommand.data).uid);
            DataBuffer properties = ((BinaryPacket) respCommand.data).payload;
            propertiesData.write(properties.toArray(), properties.length);

            ReadTimer.getInstance().getClass();
            connected = true;

            cancelMsg = new String();

            // A record whose socket is still connected is closed and discarded. A record with a
            // null or unconnected socket is kept and gets a new socket below.
            if (cnx != null) {
                Socket current = (Socket) cnx.socket;
                if (current == null ? false : current.isConnected()) {
                    logError("Hay una connexion colgada");
                    cnx.closeChannel();
                    cnx = null;
                }
            }

            if (cnx == null) {
                // Created only when no record remains from an earlier call.
                cnx = new ConfigurationRecord(11);
            }

            ConfigurationRecord conn = this.cnx;
            if (conn == null) {
                status.value = (short) 1003;
                hmiMsg = new String();
                break session;
            }

            String finalIp;
            Exception connectError = null;
            // Resolves serverIp, which may be a name. If resolution fails, the raw string is kept
            // only for the log message and no new socket is opened.
            try {
                finalIp = InetAddress.getByName(serverIp).getHostAddress();
            } catch (Exception ex) {
                connectError = ex;
                finalIp = serverIp;
            }
            if (connectError == null) {
                try {
                    String connectMsg = "Conectando a servidor: " + serverIp + " .IP: " + finalIp + ":" + serverPort;
                    if (connectMsg != null) {
                        ReadTimer.getInstance().getClass();
                    }
                    // The socket is stored in conn before connecting so the failure branch can
                    // close it.
                    Socket socket = new Socket();
                    conn.socket = socket;
                    // Gives up after 3000 ms; a timeout or refusal throws and is handled as
                    // connectError.
                    socket.connect(new InetSocketAddress(finalIp, serverPort), 3000);
                } catch (Exception ex) {
                    connectError = ex;
                }
            }

            // On a resolution or connect failure, the socket is closed and control falls through
            // to the 1003 exit at the end of the block.
            if (connectError != null) {
                ConfigurationRecord.logError("Conectando a ip: " + finalIp + " puerto: " + serverPort + " ." + connectError.getMessage());

                try {
                    Socket socket = (Socket) conn.socket;
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception ex5) {
                    ConfigurationRecord.logError("cerrando socket. " + ex5.getMessage());
                }
            } else if (!((Socket) conn.socket).isConnected()) {
                ConfigurationRecord.logError("Conectando a ip: " + finalIp + " puerto: " + serverPort);
                conn.socket = null;
            } else {
                String connectMsg = "Coneccion exitosa con ip: " + finalIp + " puerto: " + serverPort;
                if (connectMsg != null) {
                    ReadTimer.getInstance().getClass();
                }

                // An abort at this point closes the channel at once; disconnect then closes it
                // again.
                if (aborted) {
                    cnx.closeChannel();
                    break session;
                }

                lastCnxStatus.value = (short) 0;
                proxTimeStamp.value = 0L;

                // responseFrame carries each request to the server, and response2 is reloaded from
                // each server reply. cmd2 and respCmd2 carry relayed data to and from the prox.
                ResponseFrame responseFrame = new ResponseFrame(1);
                responseFrame.data = null;
                responseFrame.extendedError = new IntValue();
                responseFrame.setFile(1);
                responseFrame.message = new String();
                ResponseFrame response2 = new ResponseFrame(2);
                response2.data = null;
                response2.extendedError = new IntValue();
                response2.setFile(1);
                response2.message = new String();
                BootloaderCommand cmd2 = new BootloaderCommand();
                BootloaderCommand respCmd2 = new BootloaderCommand(2);

                // The first request uses file 2; later requests re-init the same frame with file 3
                // or 8.
                responseFrame.init(vendorKey, 2, externalVendorKey, terminalId);

                // A zero value goes into the userId field of the first request.
                IntValue timeStamp = new IntValue(0);

                // Only operation codes 1, 2 and 3 go on. type 1 resolves to 4, so such a session
                // skips the exchange and ends with 1002 below.
                int cmdType = resolveCommand();

                HeaderBuffer headerBuffer = this.dataBuffer;

                if (responseFrame.mode != 2 && (cmdType == 0x01 || cmdType == 0x02 || cmdType == 0x03)) {
                    if (responseFrame.getFile() != 2) {
                        responseFrame.setFile(2);
                    }
                    CommandData data = responseFrame.data;

                    if (data != null) {
                        byte code = 1;
                        switch (cmdType) {
                            case 0x01: {
                                code = 1;
                                break;
                            }
                            case 0x02: {
                                code = 2;
                                break;
                            }
                            case 0x03: {
                                code = 3;
                                break;
                            }
                            default:
                                code = 4;
                                break;
                        }
                        // The four fields are assigned by reference: uid is the same HeaderBuffer
                        // object as this.dataBuffer at this moment, and encryptedData is
                        // propertiesData itself. buildResult is then stored as the frame's data
                        // range so the encoded request reflects them.
                        ByteValue operationType = new ByteValue(code);
                        ((AddressedBinaryPacket) data).userId = timeStamp;
                        ((AddressedBinaryPacket) data).operationCode = operationType;
                        ((AddressedBinaryPacket) data).uid = headerBuffer;
                        ((AddressedBinaryPacket) data).encryptedData = propertiesData;

                        ((BootloaderFrame) responseFrame.frame).dataRecord.dataRange = responseFrame.buildResult();

                        // Cleared before the loops because it is the reply loop's exit condition
                        // and an earlier call may have left it true.
                        finished = false;

                        // Each pass handles the request now in responseFrame. The loop is
                        // re-entered only after the prox has answered a relayed file 3 command,
                        // which also refills the two counters below.
                        requestLoop:
                        while (true) {
                            // True when this pass must send responseFrame before reading. It is
                            // set false after a file 8 text reply so the next pass only reads.
                            boolean requestStatus = true;
                            // Timeouts allowed per request. The first brings it to 1 and sends one
                            // status query; the second brings it to 0 and ends the session.
                            int statusRetries = 2;

                            replyLoop:
                            while (!finished && !aborted) {
                                // A fresh status object for each pass. timedOut starts false, is
                                // passed to cnx.read, and is examined after the attempt block.
                                ReadStatus readStatus = new ReadStatus(17, false);
                                readStatus.timedOut = Boolean.FALSE;

                                // Transport failures inside this block set status and break out to
                                // the timeout check. Failures in handling a parsed reply end the
                                // session directly.
                                attempt: {
                                    if (requestStatus) {
                                        // The socket is checked before every send: a missing
                                        // record or an unconnected socket gives 1003.
                                        if (cnx == null || cnx.socket == null || !((Socket) cnx.socket).isConnected()) {
                                            if (cnx == null) {
                                                logError("No hay conexion con servidor");
                                            } else {
                                                logError("Se perdion conexion conexion con servidor");
                                            }
                                            status.value = (short) 1003;
                                            hmiMsg = new String();
                                            break attempt;
                                        }

                                        // Encodes the current request. A null or empty result
                                        // gives 1002 and nothing is sent.
                                        ByteValue[] requestBytes = responseFrame.encode(new ArrayRange());

                                        if (requestBytes == null || requestBytes.length == 0) {
                                            status.value = (short) 1002;
                                            hmiMsg = new String();
                                            logError("NO pudo obtener buffer de datos");
                                            break attempt;
                                        }
                                        logDebug("Server TX: " + ByteUtils.toHex(ByteValue.toBytes(requestBytes)));

                                        byte[] outBytes = ByteValue.toBytes(requestBytes);
                                        Socket serverSocket = (Socket) cnx.socket;
                                        boolean written = false;
                                        // A null socket, a closed socket or an IOException during
                                        // the write all leave written false and give 1004.
                                        if (serverSocket == null) {
                                            ConfigurationRecord.logError("Socket nunca conecto");
                                        } else if (serverSocket.isClosed()) {
                                            ConfigurationRecord.logError("El socket fue cerrado");
                                        } else {
                                            try {
                                                OutputStream outputStream = ((Socket) cnx.socket).getOutputStream();
                                                outputStream.write(outBytes);
                                                outputStream.flush();
                                                written = true;
                                            } catch (IOException ex) {
                                                ConfigurationRecord.logError("Escribiendo a servidor. " + ex.getMessage());
                                                ConfigurationRecord.logError("No pudo escribir. Se agotaron los reintentos de escritura");
                                            }
                                        }
                                        if (!written) {
                                            status.value = (short) 1004;
                                            hmiMsg = new String();
                                            break attempt;
                                        }
                                        logDebug("Datos enviados a server: " + responseFrame);
                                    }

                                    // The reply is read only from a connected socket; otherwise
                                    // control reaches the 1005 assignment after this if.
                                    if (cnx != null && cnx.socket != null && ((Socket) cnx.socket).isConnected()) {
                                        // One 512-byte buffer serves the first read and all
                                        // follow-up reads of this reply.
                                        byte[] readBuffer = new byte[512];
                                        int msg_len = cnx.read(readBuffer, readStatus);
                                        // A first read of 5 bytes or fewer, which includes any
                                        // non-positive count from read, fails with 1005.
                                        if (msg_len <= 5) {
                                            status.value = (short) 1005;
                                            hmiMsg = new String();
                                            logError("Obteninedo respuesta de server");
                                            break attempt;
                                        }

                                        final ArrayRange readArgs = new ArrayRange(msg_len);
                                        // Only a return of 1 is accepted. readArgs starts as the
                                        // bytes read and afterwards holds the length the loop
                                        // below waits for. The whole 512-byte readBuffer is passed
                                        // here, not just msg_len bytes.
                                        if (LinkFrame.peekLength(ByteValue.fromBytes(readBuffer), readArgs) == 1) {
                                            logDebug("RESPONDE: " + ByteUtils.toHex(readBuffer));

                                            // Collects the reply across reads, starting with the
                                            // msg_len bytes of the first read.
                                            DataBuffer dataBuffer_read = new DataBuffer();
                                            dataBuffer_read.write(readBuffer, msg_len);

                                            // keep reading until the whole frame announced by the header has arrived
                                            while (true) {
                                                // Parses only once the collected length reaches the
                                                // announced length; until then the code after this
                                                // if appends another read.
                                                if (dataBuffer_read.length >= readArgs.value) {
                                                    logDebug("Server RX: " + ByteUtils.toHex(dataBuffer_read.toArray()));
                                                    // A reply that readFrom cannot parse gives 1006. The
                                                    // break leaves this read loop, and the attempt block
                                                    // follows.
                                                    if (!response2.readFrom(dataBuffer_read)) {
                                                        status.value = (short) 1006;
                                                        hmiMsg = new String();
                                                        logError("No se pudieron interpretar los datos");
                                                        break;
                                                    }
                                                    logDebug("Datos recibidos de server: " + response2);

                                                    // The reply header must echo the request: same frame
                                                    // id, same command category and same data record
                                                    // length. Which frame class supplies these fields
                                                    // depends on each frame's mode, with 1 selecting
                                                    // BootloaderFrame.
                                                    CommandFrame receivedFrame = response2.frame;
                                                    byte receivedId = ((ByteValue) ((FrameHeader) receivedFrame.header).frameId).value;
                                                    int dataRecordLength;
                                                    byte dataCommandCategory;
                                                    if (response2.mode == 0x01) {
                                                        dataRecordLength = ((IntValue) ((BootloaderFrame) receivedFrame).dataRecord.dataRecordLength).value;
                                                        dataCommandCategory = ((ByteValue) ((BootloaderFrame) receivedFrame).dataRecord.commandCategory).value;
                                                    } else {
                                                        dataRecordLength = ((IntValue) ((ApplicationFrame) receivedFrame).dataRecord.dataRecordLength).value;
                                                        dataCommandCategory = ((ByteValue) ((ApplicationFrame) receivedFrame).dataRecord.commandCategory).value;
                                                    }

                                                    CommandFrame sentFrame = responseFrame.frame;
                                                    byte sentId = ((ByteValue) ((FrameHeader) sentFrame.header).frameId).value;
                                                    int dataRecordLength2;
                                                    byte dataCommandCategory2;
                                                    if (responseFrame.mode == 0x01) {
                                                        dataRecordLength2 = ((IntValue) ((BootloaderFrame) sentFrame).dataRecord.dataRecordLength).value;
                                                        dataCommandCategory2 = ((ByteValue) ((BootloaderFrame) sentFrame).dataRecord.commandCategory).value;
                                                    } else {
                                                        dataRecordLength2 = ((IntValue) ((ApplicationFrame) sentFrame).dataRecord.dataRecordLength).value;
                                                        dataCommandCategory2 = ((ByteValue) ((ApplicationFrame) sentFrame).dataRecord.commandCategory).value;
                                                    }

                                                    // Any mismatch gives 1007 and ends the session after
                                                    // the log below.
                                                    if (sentId != receivedId || dataCommandCategory2 != dataCommandCategory || dataRecordLength != dataRecordLength2) {
                                                        status.value = (short) 1007;
                                                        hmiMsg = new String();
                                                        logError("Heade recibido no concuerda con el enviado");
                                                    } else {
                                                        // checkStatus writes the server's code into status.
                                                        // A code of 0 leads to handling by file; anything
                                                        // else goes to the server error branch.
                                                        response2.checkStatus(status);

                                                        if (status.value == 0) {
                                                            // Text to show on the MainMenu or to store as
                                                            // cancelMsg, filled by whichever file branch runs.
                                                            TextHolder outputData = new TextHolder();
                                                            // Set only by the file 8 branch, so the loop reads
                                                            // again without sending.
                                                            boolean retryCnx = false;

                                                            // File 3 carries data for the prox. Its key bytes
                                                            // and encrypted content are loaded into cmd2, also
                                                            // file 3, and after this chain cmd2 is sent to the
                                                            // prox unless the session was aborted.
                                                            if (response2.getFile() == 3) {

                                                                // masterKey takes at most 7 bytes from the packet
                                                                // header. With a shorter header, the remaining slots
                                                                // keep what fill put there.
                                                                ByteValue[] masterKey = new ByteValue[7];
                                                                ByteUtils.fill(masterKey);

                                                                // workBuffer is replaced by a larger one below when
                                                                // the content does not fit its 50 bytes.
                                                                byte[] workBuffer = new byte[50];
                                                                ByteUtils.clear(workBuffer, 50);
                                                                int commandFile = response2.getFile();
                                                                // Category 2 is required before the data is cast to
                                                                // TextBinaryPacket; otherwise the result is 1002.
                                                                if (CommandUtils.category(commandFile) != 2) {
                                                                    CommandUtils.logUnexpectedFile(commandFile);
                                                                    logError("Obteniendo datos encriptados");
                                                                    status.value = (short) 1002;
                                                                    hmiMsg = new String();
                                                                    logError("No pudo generar datos para miniprox");
                                                                    break session;
                                                                }
                                                                TextBinaryPacket packet = (TextBinaryPacket) response2.data;
                                                                ByteValue[] defaultKey = packet.uid.bytes;
                                                                // Copies the smaller of 7 and the packet's uid
                                                                // length, for example 4 bytes for a 4-byte uid.
                                                                ByteUtils.copy(masterKey, defaultKey, masterKey.length > defaultKey.length ? defaultKey.length : masterKey.length);

                                                                ByteUtils.clear(workBuffer, 50);
                                                                DataBuffer encrypted = packet.encryptedData;
                                                                byte[] array = encrypted.toArray();
                                                                int length = encrypted.length;

                                                                // grow the work buffer to the next multiple of 50 bytes when needed
                                                                if (length >= 50) {
                                                                    // For a content length of 120, j = (120/50 + 1) * 50
                                                                    // = 150; exactly 50 gives 100. Only the first length
                                                                    // bytes are copied into the request below, so the
                                                                    // zero fill is never sent.
                                                                    int j = (length / 50 + 1) * 50;
                                                                    byte[] emptyArray = new byte[0];
                                                                    ByteUtils.copyBytes(emptyArray, workBuffer, 0);
                                                                    workBuffer = new byte[j];
                                                                    ByteUtils.copyBytes(workBuffer, emptyArray, 0);
                                                                    ByteUtils.copyBytesAt(workBuffer, 0, array, length);
                                                                } else {
                                                                    ByteUtils.copyBytesAt(workBuffer, 0, array, length);
                                                                }

                                                                // A null message becomes an empty string, so the
                                                                // isEmpty call further on never sees null from this
                                                                // branch.
                                                                String pendingTxt = packet.message;
                                                                if (pendingTxt != null) {
                                                                    outputData.text = pendingTxt;
                                                                } else {
                                                                    outputData.text = "";
                                                                }

                                                                // cmd2 is re-initialised with file 3. setFile is
                                                                // called only when that file does not map to
                                                                // category 2.
                                                                cmd2.init(vendorKey, 3, externalVendorKey, terminalId);

                                                                if (CommandUtils.category(cmd2.getFile()) != 2) {
                                                                    cmd2.setFile(3);
                                                                }
                                                                // Without data, cmd2 keeps what init produced and is
                                                                // still sent to the prox below.
                                                                CommandData data3 = cmd2.data;

                                                                if (data3 != null) {
                                                                    BinaryPacket fileData = (BinaryPacket) data3;

                                                                    // All 7 masterKey bytes go into the prox command's
                                                                    // uid, whatever the incoming uid length was.
                                                                    ByteUtils.copy(fileData.uid.bytes, masterKey, 7);

                                                                    DataBuffer recordContent = fileData.payload;
                                                                    recordContent.clear();
                                                                    byte[] contentBytes = new byte[length];
                                                                    ByteUtils.copyBytes(contentBytes, workBuffer, length);
                                                                    recordContent.write(contentBytes, length);

                                                                    // The data range is rebuilt after the content
                                                                    // changes, with the frame class chosen by
                                                                    // mode.
                                                                    if (cmd2.mode == 1) {
                                                                        ((BootloaderFrame) cmd2.frame).dataRecord.dataRange = cmd2.getDataRange();
                                                                    } else {
                                                                        ((ApplicationFrame) cmd2.frame).dataRecord.dataRange = cmd2.getDataRange();
                                                                    }
                                                                }
                                                            } else if (response2.getFile() == 4) {

                                                                // finished is set before parsing. A parse failure
                                                                // still ends the session through break, so the flag
                                                                // only matters on success.
                                                                finished = true;

                                                                ResponseFields opResult = new ResponseFields();
                                                                // fillFromPayload fills opResult, whose
                                                                // operationCode decides how the rest is read;
                                                                // failure gives 1002.
                                                                if (!response2.fillFromPayload(opResult)) {
                                                                    status.value = (short) 1002;
                                                                    hmiMsg = new String();
                                                                    logError("Obteniendo datos de protocolo");
                                                                    logError("No pudo generar datos para miniprox");
                                                                    break session;
                                                                }

                                                                // Op code 1 reads a BalanceData record, op code 2
                                                                // reads a DualTextPacket with four balances, and any
                                                                // other code gives 1011.
                                                                byte opCode = ((ByteValue) opResult.operationCode).value;
                                                                if ((byte) 0x01 == opCode) {
                                                                    BalanceData record = new BalanceData(23);
                                                                    if (!response2.readSaldo(record, outputData)) {
                                                                        status.value = (short) 1002;
                                                                        hmiMsg = new String();
                                                                        logError("No pudo generar datos para miniprox");
                                                                        break session;
                                                                    }
                                                                    // Only amount and logicalNumber are taken from the
                                                                    // record. transaction and the two balance fields
                                                                    // keep what they held.
                                                                    cardId.value = ((IntValue) record.amount).value;
                                                                    this.cardInfo = (String) record.logicalNumber;
                                                                    cancelMsg = outputData.text;
                                                                    finished = true;
                                                                } else if ((byte) 0x02 == opCode) {
                                                                    DualTextPacket fileData = new DualTextPacket(0);
                                                                    if (!response2.readBalances(fileData, outputData)) {
                                                                        status.value = (short) 1002;
                                                                        hmiMsg = new String();
                                                                        logError("No pudo generar datos para miniprox");
                                                                        break session;
                                                                    }

                                                                    cardId.value = ((IntValue) fileData.currentBalance).value;
                                                                    transaction.value = ((IntValue) fileData.previousBalance).value;
                                                                    buyCardBalance.value = ((IntValue) fileData.loadedBalance).value;
                                                                    cardBalance.value = ((IntValue) fileData.pendingBalance).value;
                                                                    this.cardInfo = (String) fileData.logicalNumber;
                                                                    this.transactionInfo = (String) fileData.ticketNumber;
                                                                    cancelMsg = outputData.text;
                                                                    finished = true;
                                                                } else {
                                                                    status.value = (short) 1011;
                                                                    hmiMsg = new String();
                                                                    logError("codigo de operacion: " + opResult.operationCode);
                                                                    logError("No pudo generar datos para miniprox");
                                                                    break session;
                                                                }
                                                            } else {
                                                                // Files other than 3, 4 and 8 give 1012. The log
                                                                // shows the category number, not the file.
                                                                if (response2.getFile() != 8) {
                                                                    status.value = (short) 1012;
                                                                    hmiMsg = new String();
                                                                    logError("El comando: " + CommandUtils.category(response2.getFile()) + " no se esperaba del lado del servidor como respuesta valida");
                                                                    logError("No pudo generar datos para miniprox");
                                                                    break session;
                                                                }
                                                                int commandFile = response2.getFile();
                                                                // A file 8 reply must also map to category 7 before
                                                                // its data is read as a TextMessage.
                                                                if (CommandUtils.category(commandFile) != 7) {
                                                                    CommandUtils.logUnexpectedFile(commandFile);
                                                                    logError("Obteniendo el mensaje de consulta de estado de transaccion");
                                                                    status.value = (short) 1002;
                                                                    hmiMsg = new String();
                                                                    logError("No pudo generar datos para miniprox");
                                                                    break session;
                                                                }
                                                                // A file 8 reply is a text message; it is shown and
                                                                // the loop waits for a further reply.
                                                                outputData.text = ((TextMessage) response2.data).text;
                                                                retryCnx = true;
                                                            }

                                                            // Runs for file 3 and file 8 replies unless aborted.
                                                            // Non-empty text is passed to hmi.setMessage when an
                                                            // hmi was given.
                                                            if (!finished && !aborted) {
                                                                if (!outputData.text.isEmpty() && hmi != null) {
                                                                    hmi.setMessage(outputData.text);
                                                                }
                                                                // For file 8 no new request is built, and the next
                                                                // pass reads again from the same socket.
                                                                if (retryCnx) {
                                                                    requestStatus = false;
                                                                    continue replyLoop;
                                                                }

                                                                boolean proxOk;
                                                                // Relays cmd2 to the prox and expects a reply with
                                                                // command 2 and a zero status, with 2000 as the read
                                                                // count. Any failure ends the session.
                                                                if (!sendProtocol(cmd2)) {
                                                                    proxOk = false;
                                                                } else {
                                                                    proxOk = readResponse(respCmd2, true, 2, 2000);
                                                                }
                                                                if (!proxOk) {
                                                                    logError("Obteniendo Uid, en Comunicacion con prox");
                                                                    break session;
                                                                }

                                                                // A prox answer with file 3 is turned into the next
                                                                // server request; any other file ends the session.
                                                                if (respCmd2.getFile() == 3) {

                                                                    // cursor stays 0, so the growth below follows the
                                                                    // same rule as before: a 75-byte payload gives a
                                                                    // 100-byte buffer.
                                                                    int cursor = 0;
                                                                    // A new HeaderBuffer replaces this.dataBuffer, while
                                                                    // the first request's uid field still refers to the
                                                                    // old object.
                                                                    this.dataBuffer = new HeaderBuffer();

                                                                    byte[] workBuffer = new byte[50];
                                                                    ByteUtils.clear(workBuffer, 50);

                                                                    HeaderBuffer targetBuffer = this.dataBuffer;
                                                                    int proxFile = respCmd2.getFile();
                                                                    // Category 2 is required before casting to
                                                                    // BinaryPacket; otherwise the result is 1002 and the
                                                                    // session ends.
                                                                    if (CommandUtils.category(proxFile) != 2) {
                                                                        System.out.println("El comando: " + CommandUtils.nameOf(proxFile) + " no tiene estos datos asociados");
                                                                        logError("Obteniendo datos encriptados de prox");
                                                                        status.value = (short) 1002;
                                                                        hmiMsg = new String();
                                                                    } else {
                                                                        BinaryPacket packetData = (BinaryPacket) respCmd2.data;

                                                                        targetBuffer.copyFrom(packetData.uid);

                                                                        ByteUtils.clear(workBuffer, 50);
                                                                        DataBuffer content = packetData.payload;
                                                                        byte[] array2 = content.toArray();
                                                                        int length2 = content.length;

                                                                        if (length2 >= (50 - cursor)) {
                                                                            int j2 = ((cursor + length2) / 50 + 1) * 50;
                                                                            byte[] emptyArray2 = new byte[0];
                                                                            ByteUtils.copyBytes(emptyArray2, workBuffer, 0);
                                                                            workBuffer = new byte[j2];
                                                                            ByteUtils.copyBytes(workBuffer, emptyArray2, 0);
                                                                            ByteUtils.copyBytesAt(workBuffer, cursor, array2, length2);
                                                                        } else {
                                                                            ByteUtils.copyBytesAt(workBuffer, cursor, array2, length2);
                                                                        }

                                                                        // With cursor 0 this is just length2, the number of
                                                                        // payload bytes copied into the request.
                                                                        int end_arr = cursor + length2;

                                                                        // Re-initialising with file 3 replaces the first
                                                                        // request. The uid is copied from the new dataBuffer
                                                                        // and the content from workBuffer.
                                                                        responseFrame.init(vendorKey, 3, externalVendorKey, terminalId);

                                                                        HeaderBuffer sessionBuffer = this.dataBuffer;
                                                                        if (CommandUtils.category(responseFrame.getFile()) != 2) {
                                                                            responseFrame.setFile(3);
                                                                        }
                                                                        CommandData data2 = responseFrame.data;

                                                                        if (data2 != null) {
                                                                            TextBinaryPacket request = (TextBinaryPacket) data2;
                                                                            request.uid.copyFrom(sessionBuffer);
                                                                            DataBuffer requestContent = request.encryptedData;
                                                                            requestContent.clear();
                                                                            byte[] contentBytes = new byte[end_arr];
                                                                            ByteUtils.copyBytes(contentBytes, workBuffer, end_arr);
                                                                            requestContent.write(contentBytes, end_arr);

                                                                            // The data range is rebuilt for the mode's frame
                                                                            // class. requestLoop then restarts, sending this
                                                                            // request with fresh counters.
                                                                            if (responseFrame.mode == 1) {
                                                                                ((BootloaderFrame) responseFrame.frame).dataRecord.dataRange = responseFrame.buildResult();
                                                                            } else {
                                                                                ((ApplicationFrame) responseFrame.frame).dataRecord.dataRange = responseFrame.buildResult();
                                                                            }
                                                                            continue requestLoop;
                                                                        }
                                                                        // Reached when the re-initialised request has no
                                                                        // data to fill.
                                                                        logError("Seteando trama de datos obtenida de prox");
                                                                        status.value = (short) 1002;
                                                                        hmiMsg = new String();
                                                                    }
                                                                } else {
                                                                    // Other prox files end the session without a new
                                                                    // status code being set here.
                                                                    logError("No se esperaba este comando desde el prox");
                                                                }
                                                                logError("Armando requerimiento para enviar a server");
                                                                break session;
                                                            }
                                                            // Skipped on an abort too, which ends the session as failed.
                                                            if (!finished) {
                                                                break session;
                                                            }
                                                            return true;
                                                        }

                                                        // For a non-zero server status, the extended error
                                                        // and server message are kept for the caller and
                                                        // serverError is set before the session ends.
                                                        statusAdviser.value = response2.extendedError.value;
                                                        hmiMsg = response2.message;
                                                        serverError = true;
                                                        logError("Protocolo tiene codigo de error: " + status);
                                                    }
                                                    // Reached after a header mismatch or a non-zero
                                                    // server status.
                                                    logError("Los datos eperados difieren con los llegados");
                                                    break session;
                                                }

                                                // Later reads reuse readBuffer and append only the
                                                // bytes returned; zero or fewer fails with 1005. The
                                                // timeout flag is cleared after each of these reads,
                                                // so only the first read of a reply can lead to a
                                                // status query.
                                                int moreLen = cnx.read(readBuffer, readStatus);
                                                readStatus.timedOut = Boolean.FALSE;
                                                if (moreLen <= 0) {
                                                    status.value = (short) 1005;
                                                    hmiMsg = new String();
                                                    logError("Obteninedo respuesta de server");
                                                    break;
                                                }
                                                // Appends the new bytes and loops back to test the
                                                // total against the announced length.
                                                dataBuffer_read.write(readBuffer, moreLen);
                                            }
                                        } else {
                                            // peekLength rejected the first read, giving 1006.
                                            status.value = (short) 1006;
                                            hmiMsg = new String();
                                            logError("No pudo interpretar los datos recibidos");
                                        }
                                        // Reached only after a failed read or parse, with status
                                        // already set.
                                        break attempt;
                                    }
                                    // Reached when the socket was not connected for reading.
                                    status.value = (short) 1005;
                                    hmiMsg = new String();
                                }

                                // on a read timeout, ask the server for the transaction state instead
                                if ((Boolean) readStatus.timedOut) {
                                    statusRetries--;
                                    logError("En transaccion con server. TimeOut, Reintesto de consulta de estado: " + statusRetries);
                                    if (statusRetries <= 0) {
                                        logError("Se terminaron los reintentos de consulta de estado de transaccion aborta");
                                        break session;
                                    }

                                    // The status query re-inits responseFrame with file 8. When
                                    // the frame has data, it is resent with requestStatus true.
                                    // statusRetries is not refilled, so a second timeout ends the
                                    // session.
                                    responseFrame.init(vendorKey, 8, externalVendorKey, terminalId);

                                    if (responseFrame.mode != 2) {
                                        if (responseFrame.getFile() != 8) {
                                            responseFrame.setFile(8);
                                        }
                                        if (responseFrame.data != null) {
                                            ((BootloaderFrame) responseFrame.frame).dataRecord.dataRange = responseFrame.buildResult();
                                            requestStatus = true;
                                            continue;
                                        }
                                    }
                                    // The session ends when the query frame is in mode 2 or has no
                                    // data.
                                    logError("Generando Consulta de estado de transaccion");
                                    break session;
                                }
                                // Failures that were not timeouts end the session with the code
                                // set in the attempt block.
                                logError("En transaccion con server");
                                break session;
                            }

                            // The reply loop ends here only on an abort.
                            break session;
                        }
                    }
                }

                // Reached when responseFrame is in mode 2, the operation code is outside 1 to 3,
                // or the first request has no data.
                status.value = (short) 1002;
                hmiMsg = new String();
                logError("NO pudo setear datos de protocolo");
                break session;
            }

            // Shared exit for resolution and connect failures, setting status 1003.
            logError("Conectando con server");
            status.value = (short) 1003;
            hmiMsg = new String();
        }

        // Runs for every failing exit. Its own failures can replace the status code set above.
        disconnect();
        return false;
    }

    /**
     * Closes the server channel, then sends the prox a file 4 command and waits for command 3
     * without checking its status. retries goes 1, 0, -1, and the loop returns once a send and
     * read both succeed or after the attempt made at -1, so there are at most three attempts. A
     * failed attempt can write 1002, 1009 or 1010 into status, replacing any earlier code. cnx
     * keeps its reference after closing.
     */
    public final void disconnect() {

        if (cnx != null) {
            cnx.closeChannel();
        }

        BootloaderCommand command = new BootloaderCommand();
        BootloaderCommand respCommand = new BootloaderCommand(2);

        command.init(vendorKey, 4, externalVendorKey, terminalId);

        int retries = 1;

        while (true) {
            boolean sendStatus = sendProtocol(command);
            if (sendStatus) {
                sendStatus = readResponse(respCommand, false, 3, 2000);
            }

            if (sendStatus || retries < 0) {
                return;
            }

            retries--;
        }
    }

    /**
     * Sends a file 6 query and expects a reply with command 5 and a zero status, with 2000 as the
     * read count. The reply is unpacked into seven holders, and a parse failure gives 1002. On
     * success, terminalId, rateNumber, irate and orate are stored and the version bytes are packed
     * into fenceInfo.
     */
    public final boolean fetchTerminalId() {

        BootloaderCommand command = new BootloaderCommand();
        BootloaderCommand respCommand = new BootloaderCommand(2);

        // Zeroed before init so the query is built with id 0; after a failure it stays 0.
        terminalId.value = 0;
        command.init(vendorKey, 6, externalVendorKey, terminalId);

        boolean result = sendProtocol(command);
        if (result) {
            result = readResponse(respCommand, true, 5, 2000);
        }

        if (!result) {
            logError("Obteniendo id Terminal, en Comunicacion con prox");
            return false;
        }

        ByteValue patch = new ByteValue();
        ByteValue minor = new ByteValue();
        ByteValue major = new ByteValue();
        IntValue id = new IntValue();
        ByteValue hwMinor = new ByteValue();
        ByteValue hwMajor = new ByteValue();
        ByteValue state = new ByteValue();

        // Fills the seven holders in place. They are copied to the session fields only after it
        // succeeds, so a failure leaves rateNumber and the others as they were.
        boolean ok = respCommand.readResponse(patch, minor, major, id, hwMinor, hwMajor, state);
        if (!ok) {
            logError("Obteniendo datos de protocolo");
            status.value = (short) 1002;
            hmiMsg = "";
            return false;
        }

        String msg = "Id de terminal informado: " + id;

        if (msg != null) {
            ReadTimer.getInstance().getClass();
        }

        terminalId.value = id.value;
        rateNumber.value = state.value;
        irate.value = hwMajor.value;
        orate.value = hwMinor.value;

        // Packs three unsigned bytes into an int: patch=0x01, minor=0x02, major=0x03 gives 0x010203
        // (66051).
        fenceInfo.value = ((patch.value & 0xFF) << 16) | ((minor.value & 0xFF) << 8) | (major.value & 0xFF);

        return true;
    }

    /**
     * Reads only the final type field, so the result is the same on every call within one session.
     */
    public final int resolveCommand() {
        switch (type) {
            case 0:
                return 0x01;
            case 1:
                return 0x04;
            default:
                return 0x02;
        }
    }

    /**
     * Reads one frame from the prox through MainMenu.read, passing count on to every read. It
     * parses the frame into commandX and matches the header's command byte against fileId; with
     * check set, the parsed status must also be zero. Failures set 1010 for the first read and
     * 1002 for a bad header or parse. A second unexpected command returns false without setting
     * status.
     */
    public final boolean readResponse(BootloaderCommand commandX, boolean check, int fileId, int count) {
        // one packet with an unexpected command is dropped before giving up
        int dropsLeft = 1;

        while (true) {
            DataBuffer received = new DataBuffer();

            boolean result = MainMenu.read(received, count);
            if (!result) {
                logError("Recibiendo datos de ProxR0");
                status.value = (short) 1010;
                hmiMsg = "";
                return false;
            }

            logDebug("Parcial ProxR0 RX: " + ByteUtils.toHex(received.toArray()));

            ArrayRange length2 = new ArrayRange(received.length);
            int headerCheck = LinkFrame.peekLength(ByteValue.fromBytes(received.toArray()), length2);

            // A header that peekLength does not accept gives 1002 without further reads.
            if (headerCheck != 1) {
                logError("Determinando datos de protocolo");
                status.value = (short) 1002;
                hmiMsg = "";
                return false;
            }
            // Further reads continue until the announced length is reached. Only failed reads use
            // up the three chances, and once they are used up the incomplete buffer still goes to
            // readFrom.
            int b = 3;
            while (received.length < length2.value && b > 0) {
                result = MainMenu.read(received, count);
                if (!result) {
                    b--;
                }
            }

            logDebug("Final ProxR0 RX: " + ByteUtils.toHex(received.toArray()));

            // readFrom decides whether the collected bytes form a valid frame; failure gives 1002.
            if (!commandX.readFrom(received)) {
                logError("Creando protocolo from buffer");
                status.value = (short) 1002;
                hmiMsg = "";
                return false;
            }

            IntValue cmd = new IntValue();
            CommandFrame frame = commandX.frame;
            FrameHeader header = (FrameHeader) frame.header;
            byte b2 = ((ByteValue) header.frameId).value;
            cmd.value = ((ByteValue) header.command).value;

            int dataSize;
            byte commandCategory;
            if (commandX.mode == 1) {
                dataSize = ((IntValue) ((BootloaderFrame) frame).dataRecord.dataRecordLength).value;
                commandCategory = ((ByteValue) ((BootloaderFrame) frame).dataRecord.commandCategory).value;
            } else {
                dataSize = ((IntValue) ((ApplicationFrame) frame).dataRecord.dataRecordLength).value;
                commandCategory = ((ByteValue) ((ApplicationFrame) frame).dataRecord.commandCategory).value;
            }

            // A match leaves the loop. A first mismatch drops that frame and reads another, and a
            // second mismatch returns false.
            if (cmd.value == fileId) {
                break;
            }
            logDebug("Commando recibido: " + cmd + ". COmando esperado: " + fileId + ". Se dropea paquete.");
            if (dropsLeft == 0) {
                return false;
            }
            dropsLeft = 0;
        }

        // checkStatus writes the frame's code into status. A false return or a non-zero code
        // fails, and 1002 is used only when no non-zero code was written.
        if (check && (!commandX.checkStatus(status) || status.value != 0)) {
            logError("En datos recibidos");
            if (status.value == 0) {
                status.value = (short) 1002;
                hmiMsg = "";
            }

            return false;
        }

        return true;
    }

    /**
     * Builds a file 7 command for the given id, serialises it and writes it with MainMenu.write;
     * no reply is read. A serialisation failure gives 1002 and a write failure gives 1009.
     */
    public final boolean sendProxRequest(IntValue id) {

        BootloaderCommand command = new BootloaderCommand();
        int fileId = 7;

        command.init(vendorKey, fileId, externalVendorKey, id);
        // Bootloader mode is turned off only for this request; sendProtocol never changes it.
        command.setBootloaderMode(false);

        DataBuffer commandBuffer = new DataBuffer();
        boolean calculateCommandBufferSize = command.writeTo(commandBuffer);

        if (!calculateCommandBufferSize) {
            logError("Obteniendo datos de protocolo para envio");
            status.value = (short) 1002;
            hmiMsg = "";
            return false;
        } else {
            logDebug("ProxR0 TX: " + ByteUtils.toHex(commandBuffer.toArray()));
        }

        boolean letForward = MainMenu.write(commandBuffer);

        boolean proxVar = letForward;
        if (!proxVar) {
            logError("Transmitiendo datos con proxR0");
            status.value = (short) 1009;
            hmiMsg = "";
            return false;
        }
        return true;
    }

    /**
     * Serialises an already initialised command and writes it with MainMenu.write, with the same
     * failure codes as sendProxRequest. Every write to the prox in this class goes through this
     * method or sendProxRequest, and replies are read separately with readResponse.
     */
    public final boolean sendProtocol(BootloaderCommand commandX) {

        DataBuffer commandBuffer = new DataBuffer();

        boolean prevValidate = commandX.writeTo(commandBuffer);

        if (!prevValidate) {
            logError("Obteniendo datos de protocolo para envio");
            status.value = (short) 1002;
            hmiMsg = "";
            return false;
        } else {
            logDebug("ProxR0 TX: " + ByteUtils.toHex(commandBuffer.toArray()));
        }

        boolean flag = MainMenu.write(commandBuffer);
        boolean proxVar = flag;
        if (!proxVar) {
            logError("Transmitiendo datos con proxR0");
            status.value = (short) 1009;
            hmiMsg = "";

            return false;
        }

        return true;
    }
}
