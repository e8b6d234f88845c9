package com.sellanix.conexionmovilsube;

import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;
import values.LongValue;
import types.CommandTypes;
import config.ConfigurationRecord;
import app.dispatch.AdapterUpdater;
import header.FrameHeader;
import messages.MessageFactory;
import app.operations.OperationsDbHelper;
import app.response.HeaderBuffer;
import timing.ReadTimer;
import util.CommandUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public final class ProtocolServerThread implements Runnable {

    public ServerSocket serverSocket;
    public int port = 0;
    public final MainMenu mainMenu;
    public Socket clientSocket;
    public boolean deferredPending;
    public boolean saldoQuery;
    public byte[] lastResponse;
    public final AdapterUpdater responseTemplate;
    public final AdapterUpdater lastSentMessage;
    public final ArrayList pendingBytes;
    public final Thread thread;

    public ProtocolServerThread(MainMenu mainMenu) {
        this.mainMenu = mainMenu;
        this.clientSocket = null;
        this.deferredPending = false;
        this.saldoQuery = false;
        this.lastResponse = null;
        this.responseTemplate = MessageFactory.create();
        this.lastSentMessage = MessageFactory.create();
        this.pendingBytes = new ArrayList<>();
        this.thread = new Thread(this);
    }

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

    public static String stripNulls(String str) {
        String result = "";
        String result2 = "";
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '\u0000') {
                result = CommandUtils.newBuilder(result).append(String.valueOf(str.charAt(i))).toString();
                result2 = CommandUtils.newBuilder(result2).append(str.substring(i, i + 1)).toString();
            }
        }
        logDebug("Result2: " + result);
        return result2;
    }

    public final void closeClient() {
        try {
            Socket socket = this.clientSocket;
            if (socket != null) {
                socket.close();
            }
            this.clientSocket = null;
        } catch (Exception e) {
            logError("Excepcion 11" + e);
        }
    }

    public final void handleReceived(byte[] data) {
        FrameHeader header = new FrameHeader(13);
        ArrayRange recvVersion = new ArrayRange(0);
        header.version = recvVersion;
        ArrayRange recvCommand = new ArrayRange(0);
        header.command = recvCommand;
        ArrayRange recvCmdId = new ArrayRange(0);
        header.transactionId = recvCmdId;
        ArrayRange recvCrc = new ArrayRange(0);
        if (data.length != 8) {
            StringBuilder sb = new StringBuilder();
            sb.append("En size de datos recibidos. Size recibido: ");
            sb.append(String.valueOf(data.length));
            sb.append(" esperado ");
            sb.append(String.valueOf(8));
            if (sb.toString() != null) {
                ReadTimer.getInstance().getClass();
            }
        } else {
            ByteValue[] byteBuffer = ByteValue.fromBytes(data);
            IntValue pos = new IntValue(0);
            recvVersion.value = ByteUtils.readValue(byteBuffer, pos).value;
            pos.value += ByteUtils.sizeOf(recvVersion).value;
            recvCommand.value = ByteUtils.readValue(byteBuffer, pos).value;
            pos.value += ByteUtils.sizeOf(recvVersion).value;
            recvCmdId.value = ByteUtils.readValue(byteBuffer, pos).value;
            pos.value += ByteUtils.sizeOf(recvVersion).value;
            recvCrc.value = ByteUtils.readValue(byteBuffer, pos).value;
            pos.value += ByteUtils.sizeOf(recvVersion).value;
            ArrayRange cc = ByteUtils.crc(data, data.length - 2);
            if (recvCrc.value != cc.value) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("En crc, crc recibido: ");
                sb2.append(recvCrc.toString());
                sb2.append(" Crc calculado ");
                sb2.append(cc.toString());
                if (sb2.toString() != null) {
                    ReadTimer.getInstance().getClass();
                }
            } else {
                if (recvVersion.value == 1) {
                    int dispatchIdx;
                    short dispatchShort = recvCommand.value;
                    int codeIdx = 0;
                    // Map the received command number to its command type
                    while (true) {
                        if (codeIdx >= CommandTypes.codesFor(5).length) {
                            dispatchIdx = 0;
                            break;
                        }
                        if (dispatchShort == CommandTypes.codeOf(CommandTypes.codesFor(5)[codeIdx])) {
                            dispatchIdx = CommandTypes.codesFor(5)[codeIdx];
                            break;
                        }
                        codeIdx++;
                    }
                    int code = CommandTypes.codeOf(dispatchIdx);
                    MainMenu menuSender = this.mainMenu;
                    if (code != 0) {
                        if (code == 1) {
                            ArrayRange updateBuilder = recvCmdId;
                            if (updateBuilder.value == 0) {
                                AdapterUpdater recEntry = MessageFactory.create();
                                ((ArrayRange) recEntry.secondary).value = recvCommand.value;
                                ((ArrayRange) recEntry.updates).value = updateBuilder.value;
                                ((ArrayRange) recEntry.primary).value = (short) 1;
                                ((ArrayRange) recEntry.dispatcher).value = (short) 5;
                                sendMessage(recEntry);
                                closeClient();
                            } else {
                                if (((ArrayRange) responseTemplate.updates).value == updateBuilder.value) {
                                    AdapterUpdater exitRec = MessageFactory.create();
                                    ((ArrayRange) exitRec.secondary).value = recvCommand.value;
                                    ((ArrayRange) exitRec.updates).value = updateBuilder.value;
                                    ((ArrayRange) exitRec.primary).value = (short) 1;
                                    ((ArrayRange) exitRec.dispatcher).value = (short) 6;
                                    sendMessage(exitRec);
                                    closeClient();
                                } else {
                                    if (((ArrayRange) lastSentMessage.updates).value == updateBuilder.value) {
                                        sendMessage(lastSentMessage);
                                    } else {
                                        if (deferredPending) {
                                            AdapterUpdater rejectEntry = MessageFactory.create();
                                            ((ArrayRange) rejectEntry.secondary).value = recvCommand.value;
                                            ((ArrayRange) rejectEntry.updates).value = updateBuilder.value;
                                            ((ArrayRange) rejectEntry.primary).value = (short) 1;
                                            if (((ArrayRange) lastSentMessage.secondary).value == 0) {
                                                ((ArrayRange) rejectEntry.dispatcher).value = (short) 1;
                                            } else {
                                                ((ArrayRange) rejectEntry.dispatcher).value = (short) 2;
                                            }
                                            sendMessage(rejectEntry);
                                        } else {
                                            deferredPending = true;
                                            saldoQuery = false;
                                            menuSender.execRecargaDiferida(updateBuilder);
                                        }
                                    }
                                }
                            }
                        } else if (code == 2) {
                            ArrayRange statusQuery = recvCmdId;
                            if (statusQuery.value == 0) {
                                logDebug("Ejecuta consulta estado, id tran 0");
                                menuSender.execConsultaEstado(statusQuery);
                            } else {
                                if (statusQuery.value == ((ArrayRange) lastSentMessage.updates).value) {
                                    logDebug("Ejecuta consulta estado");
                                    if (deferredPending) {
                                        menuSender.execConsultaEstado(statusQuery);
                                    } else {
                                        sendError(statusQuery, 7);
                                    }
                                } else {
                                    logDebug("Envia error en transaccion");
                                    sendError(statusQuery, 6);
                                    closeClient();
                                }
                            }
                        } else if (code == 3) {
                            logDebug("Proc cancel transaction ");
                            logDebug("last resp: " + lastSentMessage);
                            logDebug("CmdData: " + header);
                            ArrayRange cancelQuery = recvCmdId;
                            if (((ArrayRange) lastSentMessage.updates).value == cancelQuery.value) {
                                logDebug("Exec cancel transaction");
                                if (!menuSender.execCancelTransaction(cancelQuery)) {
                                    sendRejection(cancelQuery);
                                }
                            } else {
                                logDebug("ACA 1");
                                sendRejection(cancelQuery);
                            }
                        } else if (code != 4) {
                            closeClient();
                        } else {
                            ArrayRange ackQuery = recvCmdId;
                            short templateId = ((ArrayRange) responseTemplate.updates).value;
                            if (templateId != ackQuery.value
                                    || ((ArrayRange) responseTemplate.secondary).value != recvCommand.value) {
                                if (templateId == ackQuery.value) {
                                    sendResult(ackQuery, new IntValue(2));
                                } else {
                                    sendResult(ackQuery, new IntValue(1));
                                }
                            } else {
                                // Acknowledged the last response: resend it and close
                                try {
                                    this.clientSocket.getOutputStream().write(lastResponse);
                                } catch (Exception e) {
                                    logError("excepcion 7" + e);
                                }
                                closeClient();
                            }
                        }
                    } else {
                        ArrayRange saldoQuery2 = recvCmdId;
                        if (saldoQuery2.value == 0) {
                            AdapterUpdater saldoResp = MessageFactory.create();
                            ((ArrayRange) saldoResp.secondary).value = recvCommand.value;
                            ((ArrayRange) saldoResp.updates).value = saldoQuery2.value;
                            ((ArrayRange) saldoResp.primary).value = (short) 1;
                            ((ArrayRange) saldoResp.dispatcher).value = (short) 5;
                            sendMessage(saldoResp);
                            closeClient();
                        } else {
                            if (((ArrayRange) responseTemplate.updates).value == saldoQuery2.value) {
                                AdapterUpdater exitSaldo = MessageFactory.create();
                                ((ArrayRange) exitSaldo.secondary).value = recvCommand.value;
                                ((ArrayRange) exitSaldo.updates).value = saldoQuery2.value;
                                ((ArrayRange) exitSaldo.primary).value = (short) 1;
                                ((ArrayRange) exitSaldo.dispatcher).value = (short) 6;
                                sendMessage(exitSaldo);
                                closeClient();
                            } else {
                                if (((ArrayRange) lastSentMessage.updates).value == saldoQuery2.value) {
                                    sendMessage(lastSentMessage);
                                } else {
                                    if (deferredPending) {
                                        AdapterUpdater rejectSaldo = MessageFactory.create();
                                        ((ArrayRange) rejectSaldo.secondary).value = recvCommand.value;
                                        ((ArrayRange) rejectSaldo.updates).value = saldoQuery2.value;
                                        ((ArrayRange) rejectSaldo.primary).value = (short) 1;
                                        if (((ArrayRange) lastSentMessage.secondary).value == 0) {
                                            ((ArrayRange) rejectSaldo.dispatcher).value = (short) 1;
                                        } else {
                                            ((ArrayRange) rejectSaldo.dispatcher).value = (short) 2;
                                        }
                                        sendMessage(rejectSaldo);
                                    } else {
                                        deferredPending = true;
                                        saldoQuery = true;
                                        menuSender.execConsultaSaldo(saldoQuery2);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                StringBuilder sb3 = new StringBuilder();
                sb3.append("En version de protocolo recibida: ");
                sb3.append(recvVersion.toString());
                sb3.append(" se esperaba version 1");
                if (sb3.toString() != null) {
                    ReadTimer.getInstance().getClass();
                }
            }
        }
        StringBuilder sb4 = new StringBuilder();
        sb4.append("Dump data: ");
        sb4.append(Arrays.toString(data));
        logDebug(sb4.toString());
    }

    public final byte[] readFrame() {
        int retries;
        int available;
        try {
            retries = 5;
            do {
                available = this.clientSocket.getInputStream().available();
                if (available <= 0) {
                    retries--;
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                        logError("Excepcion 10" + e);
                    }
                }
            } while (available <= 0 && retries > 0);
        } catch (Exception e2) {
            logDebug("Except: " + e2.getMessage());
            return null;
        }
        ArrayList pendingBytes = this.pendingBytes;
        try {
            if (retries <= 0) {
                // Nothing available yet: wait for a single byte and keep it for the next frame
                this.clientSocket.setSoTimeout(1000);
                int read = this.clientSocket.getInputStream().read();
                if (read < 0) {
                    closeClient();
                } else {
                    pendingBytes.add(Byte.valueOf((byte) read));
                }
                return null;
            }

            int totalSize = available + pendingBytes.size();
            byte[] buffer = new byte[totalSize];
            for (int i = 0; i < pendingBytes.size(); i++) {
                buffer[i] = (Byte) pendingBytes.get(i);
            }

            int readBytes = this.clientSocket.getInputStream().read(buffer, pendingBytes.size(), totalSize - pendingBytes.size());
            readBytes += pendingBytes.size();
            pendingBytes.clear();

            if (readBytes != totalSize) {
                return null;
            }

            return buffer;
        } catch (Exception e2) {
            logDebug("Except: " + e2.getMessage());
            return null;
        }
    }

    public final void sendResponse(ArrayRange id, ArrayRange status, IntValue field1, String message) {
        if (id.value == 0) {
            return;
        }
        AdapterUpdater tmplUpdater = this.responseTemplate;
        ((ArrayRange) tmplUpdater.primary).value = (short) 1;
        ((ArrayRange) tmplUpdater.updates).value = id.value;
        ((ArrayRange) tmplUpdater.dispatcher).value = (short) 0;
        ((ArrayRange) tmplUpdater.secondary).value = (short) 4;
        AdapterUpdater contentUpdater = new AdapterUpdater();
        if (this.saldoQuery) {
            ((ByteValue) contentUpdater.primary).value = (byte) 1;
        } else {
            ((ByteValue) contentUpdater.primary).value = (byte) 2;
        }
        contentUpdater.updates = new IntValue(status.value & 0xFFFF);
        ((IntValue) contentUpdater.dispatcher).value = field1.value;
        contentUpdater.secondary = message;
        StringBuilder sb = new StringBuilder();
        sb.append("Datos a enviar: ");
        sb.append(tmplUpdater);
        sb.append(contentUpdater);
        logDebug(sb.toString());
        ((ArrayRange) contentUpdater.owner).value = (short) (((String) contentUpdater.secondary).length() + 12);
        ByteValue[] pduBuffer = new ByteValue[((ArrayRange) contentUpdater.owner).value + 10];
        ByteUtils.fill(pduBuffer);
        IntValue pos = new IntValue(0);
        boolean encoded = tmplUpdater.encode(pduBuffer, pos);
        byte[] frameBytes = null;
        if (encoded && contentUpdater.encode(pduBuffer, pos)) {
            tmplUpdater.encodeLength(pduBuffer);
            frameBytes = ByteValue.toBytes(pduBuffer);
        }
        this.deferredPending = false;
        try {
            this.lastResponse = frameBytes;
            this.clientSocket.getOutputStream().write(frameBytes);
        } catch (Exception e) {
            logError("Excepcion 1" + e);
        }
        closeClient();
        this.deferredPending = false;
    }

    public final void sendCancelResponse(ArrayRange id) {
        sendResponse(id, new ArrayRange(1), new IntValue(1), "Transaccion cancelada");
    }

    public final void sendDataResponse(ArrayRange id, HeaderBuffer hb, String str, int intVal, String strVal) {
        AdapterUpdater frame = this.responseTemplate;
        ((ArrayRange) frame.primary).value = (short) 1;
        ((ArrayRange) frame.updates).value = id.value;
        ((ArrayRange) frame.dispatcher).value = (short) 0;
        ((ArrayRange) frame.secondary).value = (short) 4;
        AdapterUpdater body = new AdapterUpdater();
        body.secondary = strVal;
        ((ByteValue) body.primary).value = (byte) 1;
        ((IntValue) body.updates).value = 0;
        ((IntValue) body.dispatcher).value = 0;
        ByteValue[] headerBuf = new ByteValue[7];
        ByteUtils.fill(headerBuf);
        ByteValue[] hbBytes = hb.bytes;
        ByteUtils.copy(headerBuf, hbBytes, 7 > hbBytes.length ? hbBytes.length : 7);
        ArrayRange cmdLen = (ArrayRange) body.owner;
        int contentLen = ((String) body.secondary).length() + 12;
        cmdLen.value = (short) (str.length() + 12 + contentLen);
        int bufferSize = ((ArrayRange) body.owner).value + 10;
        ByteValue[] cmdBuffer = new ByteValue[bufferSize];
        ByteUtils.fill(cmdBuffer);
        IntValue pos = new IntValue(0);
        boolean encoded = frame.encode(cmdBuffer, pos);
        byte[] resultArray = null;
        if (encoded && body.encode(cmdBuffer, pos)) {
            int expectedEnd = pos.value;
            if (bufferSize >= str.length() + 12 + expectedEnd) {
                for (int idx = 0; idx < 7; idx++) {
                    cmdBuffer[pos.value].value = headerBuf[idx].value;
                    pos.value++;
                }
                ByteUtils.writeInt(cmdBuffer, pos, new IntValue(intVal));
                pos.value += ByteUtils.sizeOf(new IntValue(intVal)).value;
                for (int idx = 0; idx < str.length(); idx++) {
                    cmdBuffer[pos.value].value = (byte) str.charAt(idx);
                    pos.value++;
                }
                int end = pos.value;
                cmdBuffer[end].value = 0;
                pos.value = end + 1;
                if (frame.encodeLength(cmdBuffer)) {
                    resultArray = ByteValue.toBytes(cmdBuffer);
                }
            }
        }
        if (resultArray == null) {
            closeClient();
        }
        try {
            this.lastResponse = resultArray;
            this.clientSocket.getOutputStream().write(resultArray);
        } catch (Exception e) {
            logError("Excepcion 8" + e);
        }
        closeClient();
        this.deferredPending = false;
    }

    public final void sendCancelResult(ArrayRange id, int code) {
        if (id != null && id.value != 0) {
            AdapterUpdater updater = new AdapterUpdater(4);

            updater.primary = new ArrayRange(0);
            updater.secondary = new ArrayRange(0);
            updater.updates = new ArrayRange(0);
            updater.dispatcher = new ArrayRange(0);
            updater.owner = new ArrayRange(0);

            ((ArrayRange) updater.primary).value = (short) 1;
            ((ArrayRange) updater.updates).value = id.value;
            ((ArrayRange) updater.dispatcher).value = (short) CommandTypes.codeOf(code);
            ((ArrayRange) updater.secondary).value = (short) 3;

            sendMessage(updater);

            if (code != 1) {
                closeClient();
            }
        }
    }

    public final void sendConfirmation(ArrayRange id, int code) {
        AdapterUpdater msg = new AdapterUpdater(4);
        boolean flag = false;
        msg.primary = new ArrayRange(0);
        msg.secondary = new ArrayRange(0);
        msg.updates = new ArrayRange(0);
        msg.dispatcher = new ArrayRange(0);
        msg.owner = new ArrayRange(0);
        ((ArrayRange) msg.primary).value = (short) 1;
        ((ArrayRange) msg.updates).value = id.value;
        ((ArrayRange) msg.dispatcher).value = (short) CommandTypes.codeOf(code);
        ((ArrayRange) msg.secondary).value = (short) 2;
        if (id.value != 0) {
            lastSentMessage.copyFieldsFrom(msg);
        } else {
            flag = true;
        }
        sendMessage(msg);
        if (flag) {
            closeClient();
        }
    }

    public final void sendStatus(ArrayRange id, int code) {
        if (id.value == 0) {
            return;
        }
        AdapterUpdater updater = new AdapterUpdater(4);
        boolean closeAfter = false;
        updater.primary = new ArrayRange(0);
        updater.secondary = new ArrayRange(0);
        updater.updates = new ArrayRange(0);
        updater.dispatcher = new ArrayRange(0);
        updater.owner = new ArrayRange(0);
        ((ArrayRange) updater.primary).value = (short) 1;
        ((ArrayRange) updater.updates).value = id.value;
        ((ArrayRange) updater.dispatcher).value = (short) CommandTypes.codeOf(code);
        ((ArrayRange) updater.secondary).value = (short) 0;
        if (code != 1) {
            deferredPending = false;
            closeAfter = true;
        } else {
            lastSentMessage.copyFieldsFrom(updater);
        }
        sendMessage(updater);
        if (closeAfter) {
            closeClient();
        }
    }

    public final void sendFailure(ArrayRange id, int code) {
        if (id.value == 0) {
            return;
        }

        boolean closeSocket = false;
        AdapterUpdater frame = new AdapterUpdater(4);
        frame.primary = new ArrayRange(0);
        frame.secondary = new ArrayRange(0);
        frame.updates = new ArrayRange(0);
        frame.dispatcher = new ArrayRange(0);
        frame.owner = new ArrayRange(0);
        ((ArrayRange) frame.primary).value = (short) 1;
        ((ArrayRange) frame.updates).value = id.value;
        ((ArrayRange) frame.dispatcher).value = (short) CommandTypes.codeOf(code);
        ((ArrayRange) frame.secondary).value = (short) 1;

        if (code != 1) {
            deferredPending = false;
            closeSocket = true;
        } else {
            lastSentMessage.copyFieldsFrom(frame);
        }
        sendMessage(frame);
        if (closeSocket) {
            closeClient();
        }
    }

    public final void sendDeferredResult(ArrayRange id, HeaderBuffer hb, String str1, String str2, int intVal,
                                         LongValue longVal, int currentBalance, IntValue iv, IntValue iv2, String cardNumber) {
        logDebug("ENVIANDO RESULTADO RECARGA DIFERIDA");
        String s1 = stripNulls(str1);
        String s2 = stripNulls(cardNumber);
        String s3 = stripNulls(str2);
        AdapterUpdater tmpl = this.responseTemplate;
        ((ArrayRange) tmpl.primary).value = (short) 1;
        ((ArrayRange) tmpl.updates).value = id.value;
        ((ArrayRange) tmpl.dispatcher).value = (short) 0;
        ((ArrayRange) tmpl.secondary).value = (short) 4;
        AdapterUpdater body = new AdapterUpdater();
        body.secondary = s2;
        ((ByteValue) body.primary).value = (byte) 2;
        ((IntValue) body.updates).value = 0;
        ((IntValue) body.dispatcher).value = 0;
        ByteValue[] headerBuf = new ByteValue[7];
        ByteUtils.fill(headerBuf);
        IntValue loadedTotal = new IntValue(0);
        IntValue pending = new IntValue(0);
        ByteValue[] hbBytes = hb.bytes;
        ByteUtils.copy(headerBuf, hbBytes, 7 > hbBytes.length ? hbBytes.length : 7);
        loadedTotal.value = (int) longVal.value;
        pending.value = iv.value;
        byte rechargeCount = (byte) iv2.value;
        ArrayRange lengthField = (ArrayRange) body.owner;
        int len1 = ((String) body.secondary).length() + 12;
        int s3Len = s3.length() + 25;
        lengthField.value = (short) (s1.length() + s3Len + 1 + len1);
        int btSize = ((ArrayRange) body.owner).value + 10;
        ByteValue[] btsBuffer = new ByteValue[btSize];
        ByteUtils.fill(btsBuffer);
        IntValue prim = new IntValue(0);
        boolean encoded = tmpl.encode(btsBuffer, prim);
        byte[] frameBytes = null;
        if (encoded && body.encode(btsBuffer, prim)) {
            int s3Len2 = s3.length() + 25;
            if (btSize >= s1.length() + s3Len2 + 1 + prim.value) {
                for (int i = 0; i < 7; i++) {
                    btsBuffer[prim.value].value = headerBuf[i].value;
                    prim.value++;
                }
                ByteUtils.writeInt(btsBuffer, prim, new IntValue(currentBalance));
                prim.value += ByteUtils.sizeOf(new IntValue(currentBalance)).value;
                ByteUtils.writeInt(btsBuffer, prim, new IntValue(intVal));
                prim.value += ByteUtils.sizeOf(new IntValue(intVal)).value;
                ByteUtils.writeInt(btsBuffer, prim, loadedTotal);
                prim.value += ByteUtils.sizeOf(loadedTotal).value;
                ByteUtils.writeInt(btsBuffer, prim, pending);
                prim.value += ByteUtils.sizeOf(pending).value;
                btsBuffer[prim.value].value = rechargeCount;
                prim.value++;
                for (int i = 0; i < s1.length(); i++) {
                    btsBuffer[prim.value].value = (byte) s1.charAt(i);
                    prim.value++;
                }
                int end1 = prim.value;
                btsBuffer[end1].value = 0;
                prim.value = end1 + 1;
                for (int i = 0; i < s3.length(); i++) {
                    btsBuffer[prim.value].value = (byte) s3.charAt(i);
                    prim.value++;
                }
                int end2 = prim.value;
                btsBuffer[end2].value = 0;
                prim.value = end2 + 1;
                if (tmpl.encodeLength(btsBuffer)) {
                    frameBytes = ByteValue.toBytes(btsBuffer);
                }
            }
        }
        if (frameBytes == null) {
            logDebug("CIERRA SOCKET NO PUEDE ENVIAR RESPUESTA");
            closeClient();
        }
        try {
            lastResponse = frameBytes;
            logDebug("RESULTADO RECARGA DIFERIDA ENVIADO");
            clientSocket.getOutputStream().write(frameBytes);
        } catch (Exception e) {
            logError("Excepcion 9" + e);
        }
        closeClient();
        deferredPending = false;
    }

    public final void sendRejection(ArrayRange id) {
        AdapterUpdater rej = new AdapterUpdater(4);
        rej.primary = new ArrayRange(0);
        rej.secondary = new ArrayRange(0);
        rej.updates = new ArrayRange(0);
        rej.dispatcher = new ArrayRange(0);
        rej.owner = new ArrayRange(0);
        ((ArrayRange) rej.secondary).value = (short) 3;
        ((ArrayRange) rej.updates).value = id.value;
        ((ArrayRange) rej.primary).value = (short) 1;
        ((ArrayRange) rej.dispatcher).value = (short) CommandTypes.codeOf(2);
        sendMessage(rej);
        closeClient();
    }

    public final void sendMessage(AdapterUpdater pdu) {
        logDebug("Envia respuesta: " + pdu);

        ByteValue[] buf = new ByteValue[10];

        ByteUtils.fill(buf);
        pdu.encode(buf, new IntValue(0));

        pdu.encodeLength(buf);

        byte[] result = ByteValue.toBytes(buf);
        Socket sock = clientSocket;

        if (sock == null) {
            return;
        }
        try {
            sock.getOutputStream().write(result);
        } catch (Exception ex) {
            logError("excepcion 7" + ex);
        }
    }

    public final void sendError(ArrayRange id, int code) {
        AdapterUpdater updater = new AdapterUpdater(4);

        updater.primary = new ArrayRange(0);
        updater.secondary = new ArrayRange(0);
        updater.updates = new ArrayRange(0);
        updater.dispatcher = new ArrayRange(0);
        updater.owner = new ArrayRange(0);

        ((ArrayRange) updater.secondary).value = (short) 2;
        ((ArrayRange) updater.updates).value = id.value;
        ((ArrayRange) updater.primary).value = (short) 1;
        ((ArrayRange) updater.dispatcher).value = (short) CommandTypes.codeOf(code);

        sendMessage(updater);
    }

    public final void sendResult(ArrayRange id, IntValue result) {
        AdapterUpdater updater = new AdapterUpdater(4);
        updater.primary = new ArrayRange(0);
        updater.secondary = new ArrayRange(0);
        updater.updates = new ArrayRange(0);
        updater.dispatcher = new ArrayRange(0);
        updater.owner = new ArrayRange(0);
        ((ArrayRange) updater.secondary).value = (short) 4;
        ((ArrayRange) updater.updates).value = id.value;
        ((ArrayRange) updater.primary).value = (short) 1;
        ((ArrayRange) updater.dispatcher).value = (short) result.value;
        sendMessage(updater);
        closeClient();
    }

    @Override
    public final void run() {
        while (true) {
            if (port == 0) {
                // Load the listening port from the stored configuration
                try {
                    OperationsDbHelper helper = new OperationsDbHelper(this.mainMenu);
                    ConfigurationRecord cfgWrapper = new ConfigurationRecord(15);
                    cfgWrapper.port = 0;
                    if (!helper.loadConfiguration(cfgWrapper) || (port = cfgWrapper.port) == 0) {
                        // No port yet: look again shortly, so a port saved later (setPort) is served
                        Thread.sleep(500L);
                    }
                    continue;
                } catch (Exception ex) {
                    logError("Excepcion en thread: " + ex);
                    continue;
                }
            }
            try {
                ServerSocket oldSocket = serverSocket;
                if (oldSocket != null) {
                    oldSocket.close();
                }
            } catch (Exception ex2) {
                logError("excepcion 5" + ex2);
            }
            try {
                serverSocket = new ServerSocket(port, 1);
            } catch (Exception ex3) {
                serverSocket = null;
            }
            acceptLoop:
            while (true) {
                ServerSocket sock = serverSocket;
                if (sock == null || sock.isClosed()) {
                    break;
                }
                try {
                    Socket client = serverSocket.accept();
                    if (client != null && clientSocket == null) {
                        closeClient();
                        clientSocket = client;
                        while (true) {
                            int rangeIdx = 5;
                            while (true) {
                                Socket current = clientSocket;
                                if (current == null || !current.isConnected()) {
                                    continue acceptLoop;
                                }
                                byte[] frameData = readFrame();
                                if (frameData != null) {
                                    handleReceived(frameData);
                                    break;
                                }
                                // Idle attempts only count while no deferred operation is pending
                                if (!deferredPending) {
                                    rangeIdx--;
                                }
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception ex) {
                                    logError("Excepcion 12" + ex);
                                }
                                if (rangeIdx < 0) {
                                    closeClient();
                                }
                            }
                        }
                    }
                } catch (Exception ex4) {
                    logError("Excepcion 2" + ex4);
                    closeClient();
                }
            }
        }
    }

    public final void setPort(int port2) {
        this.port = port2;
        ServerSocket sock = this.serverSocket;
        if (sock != null) {
            try {
                sock.close();
            } catch (Exception ex) {
                logError("Excepcion 3" + ex);
            }
        }
        Thread thr = this.thread;
        if (!thr.isAlive()) {
            thr.start();
        }
    }
}
