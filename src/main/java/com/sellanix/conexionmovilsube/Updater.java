/*
 * Connects a native library to a UDP server and to the card reader's firmware bootloader. The
 * library is loaded when the class loads. The constructor registers the server host and sends an
 * app version to native code. setFirmwareVersion then hands parameters over and, on its first
 * call, starts a thread that calls the native procesar in an endless loop. The public transport
 * methods (connect, write, isNewDataAvailables, read, flushRx, connectionError) share the server
 * connection and a single receive buffer: isNewDataAvailables fills the buffer with one datagram,
 * and read drains it in pieces. updateFirmware separately moves the reader into bootloader state
 * and sends a firmware image in 128-byte packets, reporting progress to mainMenu.
 */
package com.sellanix.conexionmovilsube;

import android.util.Pair;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import buffer.DataBuffer;
import app.response.CommandData;
import app.response.BootloaderCommand;
import app.response.FirmwareLengthData;
import app.response.FixedFieldPacket;
import config.ConfigurationRecord;
import connection.UdpConnection;
import frame.ApplicationFrame;
import frame.BootloaderFrame;
import logging.Log2;
import timing.ReadTimer;
import util.CommandUtils;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

public class Updater implements Runnable{
    UdpConnection server;
    MainMenu mainMenu;
    byte[] buffer;
    /**
     * Bytes of the current datagram not yet returned by read; -1 or 0 means none are pending.
     */
    int readed;
    /**
     * Index in buffer where the next read copies from; reset to 0 whenever a new datagram arrives.
     */
    int offset;
    /**
     * Stays null until the first setFirmwareVersion call, which guards against starting a second
     * processing thread.
     */
    Thread thread = null;

    static {
        // Runs before any constructor, which matters because the constructor calls the native
        // setAppVersion. If the library is missing, UnsatisfiedLinkError is thrown at class
        // initialization.
        System.loadLibrary("Updater");
    }

    public Updater(MainMenu mainMenu){
        this.mainMenu = mainMenu;

        Vector<Pair<String, Integer>> vector = new Vector<>();

        UdpConnection udpConn;
        buffer = new byte[1500];
        readed = -1;
        offset = 0;

        udpConn = new UdpConnection();
        udpConn.serverIndex = 0;
        udpConn.config = new ConfigurationRecord();

        new Pair<>("203.0.113.10", 18402);
        // This is the only pair added to the vector, so the configuration gets one host.
        vector.add(new Pair<>("update-server.example", 16490));

        for (int i = 0; i < vector.size(); ++i ) {
            // addHost takes the port first and the host name second, the reverse of the Pair
            // order.
            udpConn.config.addHost(vector.get(i).second, vector.get(i).first);
        }

        server = udpConn;

        setAppVersion(17237248);
    }

    public boolean connectUpdate() {
        return server.connect();
    }

    public boolean connectUpload() {
        return server.connect();
    }

    public void connectionError() {
        PRINT_NORM("LLego a connectionError JAVA");
        // Rotates to the next configured host, wrapping to 0. With two hosts, index 1 becomes 2,
        // which is at least the size, so it resets to 0. With the single host registered here, it
        // always stays 0.
        if (++server.serverIndex >= server.config.hosts.size())
            server.serverIndex = 0;
    }

    public void disconnectUpdate() {
        if (server.socket != null) {
            server.socket.close();
            // Setting the socket to null after closing makes write and isNewDataAvailables treat
            // the connection as absent until connect is called again.
            server.socket = null;
        }
    }

    public void disconnectUpload() {
        if (server.socket != null) {
            server.socket.close();
            server.socket = null;
        }
    }

    public void flushRx() {
        // Discards any unread bytes of the current datagram, so the next read returns 0 until a
        // new datagram arrives.
        readed = -1;
        offset = 0;
    }

    /**
     * Blocks in receive until a datagram arrives or the socket's timeout expires. A timeout, an
     * I/O error or an empty datagram all return false and leave any pending bytes untouched. On
     * success the new datagram overwrites buffer, so unread bytes from the previous one are lost.
     * Datagrams longer than 1500 bytes are cut to the buffer size by DatagramPacket.
     */
    public boolean isNewDataAvailables() {
        int n = -1;
        DatagramSocket socket = server.socket;
        if (socket != null && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(this.buffer, this.buffer.length);
            try {
                server.socket.receive(packet);
                n = packet.getLength();
            } catch (SocketTimeoutException ex) {
                n = 0;
            } catch (IOException ex) {
                // Error de lectura: se informa que no hay datos nuevos
            }
        }
        if (n > 0) {
            this.readed = n;
            offset = 0;
            return true;
        }
        return false;
    }

    public void logPrint(String message, int type) {
        // Zero and negative types go to the error path, and every positive type goes to the normal
        // path.
        if (type <= 0)
            PRINT_ERROR(message);
        else
            PRINT_NORM(message);
    }

    public void newAppVersion() {
        PRINT_NORM("Nueva version de app disponible");
        mainMenu.newAppVersion();
    }

    public void PRINT_ERROR(String text) {
        ReadTimer.getInstance();
    }

    public void PRINT_NORM(String text) {
        ReadTimer.getInstance();
    }

    /**
     * Copies at most bArray.length pending bytes and advances the position. With 100 bytes pending
     * and a 64-byte array, the first call returns 64, the next returns 36, and a third returns 0.
     */
    public int read(byte[] bArray) {
        if (readed <= 0)
            return 0;

        int i = 0;
        int lenRead = bArray.length >= readed ? readed : bArray.length;

        while (i < lenRead)
            bArray[i] = this.buffer[offset + i++];

        offset += lenRead;
        readed -= lenRead;
        return lenRead;
    }

    @Override
    public void run() {
        // The loop has no exit, so the thread started in setFirmwareVersion runs procesar for the
        // life of the process.
        do
            this.procesar();
        while (true);
    }

    /**
     * The parameters reach native code on every call, but the thread is created only on the first
     * call; later calls just update the parameters.
     */
    public void setFirmwareVersion(int versionNew, int resultCode, int count, int pages) {
        this.setParametros(versionNew, resultCode, count, pages);

        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Returns true only when every packet of the image was acknowledged. Before returning, it
     * always calls mainMenu.endUpdateFirmware with the same result.
     */
    public boolean updateFirmware(byte[] firmware) {
        boolean allSended;
        mainMenu.startUpdateFirmware();
        Log2.logInfo();

        // Waits with no time limit, polling every two seconds, until MainMenu reports that it is
        // ready.
        while (!MainMenu.isReadyForUpdateFirmware()) {
            try {
                Thread.sleep(2000L);
            } catch (Exception ex) {
                ex.getMessage();
                Log2.logError();
            }
        }

        // Consulta de estado del lector
        mainMenu.showUpdateFirmware();
        Log2.logInfo();
        IntValue sessionIdValue = new IntValue();
        Log2.logInfo();
        // The status loop runs while this count goes from 5 down to -1, so it makes up to seven
        // queries. The check below forces a failed result on the pass where the count is already
        // negative.
        int statusRetries = 5;
        boolean pola_esta_en_estado_bootloader;

        while (true) {

            ByteValue poolState = new ByteValue();
            Log2.logInfo();
            BootloaderCommand consultaEstadoComand = new BootloaderCommand();
            BootloaderCommand consRespuesta = new BootloaderCommand(2);
            sessionIdValue.value = 0;
            consultaEstadoComand.init(new ByteValue((byte) 0), 6, new ByteValue((byte) 2), sessionIdValue);
            pola_esta_en_estado_bootloader = false;
            boolean bootloaderRequested = false;
            int waitSeconds = 7;
            if (!Log2.exchange(consultaEstadoComand, consRespuesta)) {
                Log2.logError();
            } else if (consRespuesta.readResponse(new ByteValue(), new ByteValue(), new ByteValue(), sessionIdValue, new ByteValue(), new ByteValue(), poolState)) {
                Log2.logInfo();
                sessionIdValue.value = sessionIdValue.value;
                poolState.value = poolState.value;
                poolState.toString();
                Log2.logInfo();
                // State values 1 and 3 are the ones taken as bootloader state. Any other state
                // leads to sending command 7 with bootloader mode set, written directly through
                // MainMenu.write instead of through an exchange.
                if (poolState.value == 1 || poolState.value == 3) {
                    Log2.logInfo();
                    pola_esta_en_estado_bootloader = true;
                } else {
                    // Si se obtiene respuesta y el proxcard NO esta en modo bootloader, intentar entrar en modo bootloader
                    BootloaderCommand bootloaderComand = new BootloaderCommand();
                    bootloaderComand.init(new ByteValue((byte) 0), 7, new ByteValue((byte) 2), sessionIdValue);
                    bootloaderComand.setBootloaderMode(true);
                    DataBuffer consultaEstadoData = new DataBuffer();

                    if (!bootloaderComand.writeTo(consultaEstadoData)) {
                        Log2.logError();
                        Log2.logError();
                    } else {
                        ByteUtils.toHex(consultaEstadoData.toArray());
                        Log2.logInfo();
                        if (MainMenu.write(consultaEstadoData)) {
                            Log2.logInfo();
                            bootloaderRequested = true;
                        } else {
                            Log2.logError();
                            Log2.logError();
                        }
                    }
                }
            } else {
                Log2.logError();
            }

            // Sets the bootloader flag to false even if this last pass found bootloader state.
            if (statusRetries < 0) {
                Log2.logError();
                pola_esta_en_estado_bootloader = false;
                break;
            }
            if (pola_esta_en_estado_bootloader) {
                break;
            }

            Log2.sleepMs(1000L);
            // After a bootloader request, the reader has to reconnect. The inner loop counts
            // waitSeconds from 7 down to -1, giving up to eight one-second waits. If it is still
            // disconnected after that, the status loop stops and the update fails.
            if (bootloaderRequested) {
                // Esperar a que el lector vuelva a conectarse
                while (!MainMenu.isProxConnectedForUpdateFirmaware() && waitSeconds >= 0) {
                    Log2.logInfo();
                    waitSeconds--;
                    Log2.sleepMs(1000L);
                }

                if (waitSeconds < 0 && !MainMenu.isProxConnectedForUpdateFirmaware()) {
                    Log2.logError();
                    break;
                }
            }
            statusRetries--;

            // Se vuelve a preguntar por el estado del lector
        }

        // Proceso de update
        if (pola_esta_en_estado_bootloader) {
            // Proxcard en modo BOOTLOADER
            Log2.logInfo();
            // The length-and-CRC exchange is attempted while retry goes from 3 down to -1.
            // Afterwards, retry >= 0 is used as the test that the exchange succeeded.
            int retry = 3;

            while (true) {
                // Images shorter than 44 bytes cannot hold the CRC field, so each retry pass fails
                // without sending anything.
                if (firmware.length < 44) {
                    Log2.logError();
                } else {
                    Log2.sleepMs(2000L);

                    // CRC de 4 bytes little endian ubicado 44 bytes antes del final del firmware
                    int crc = (firmware[firmware.length - 44] & 255);
                    crc |= (firmware[firmware.length - 43] << 8 & '\uff00');
                    crc |= (firmware[firmware.length - 42] << 16 & 16711680);
                    crc |= (firmware[firmware.length - 41] << 24 & -16777216);

                    BootloaderCommand consultaEstadoComandEq = new BootloaderCommand(1);
                    BootloaderCommand consultaEstadoComandRespEq = new BootloaderCommand(2);
                    // Command 9 carries the image length and the CRC. The CRC goes into the field
                    // named descriptorLength.
                    consultaEstadoComandEq.init(new ByteValue((byte) 1), 9, new ByteValue((byte) 2), sessionIdValue);
                    int fileLength = firmware.length;

                    if (CommandUtils.typeOf(consultaEstadoComandEq.getFile()) != 10) {
                        consultaEstadoComandEq.setFile(9);
                    }

                    CommandData commandData = consultaEstadoComandEq.data;
                    if (commandData != null) {
                        FirmwareLengthData lengthData = (FirmwareLengthData) commandData;
                        lengthData.firmwareLength.value = fileLength;
                        lengthData.descriptorLength.value = crc;
                        // The frame's dataRange is refreshed after the fields are filled, so it
                        // reflects the values just set. The frame type is chosen by the command's
                        // mode.
                        if (consultaEstadoComandEq.mode == 1) {
                            ((BootloaderFrame) consultaEstadoComandEq.frame).fields.dataRange = consultaEstadoComandEq.getDataRange();
                        } else {
                            ((ApplicationFrame) consultaEstadoComandEq.frame).fields.dataRange = consultaEstadoComandEq.getDataRange();
                        }
                    }
                    if (Log2.exchange(consultaEstadoComandEq, consultaEstadoComandRespEq)) {
                        Log2.logInfo();
                        break;
                    }
                    Log2.logError();
                }

                if (retry < 0) {
                    break;
                }
                Log2.logError();
                retry--;
                Log2.sleepMs(200L);
            }

            if (retry >= 0) {
                Log2.logInfo();
                // Packets of 128 bytes, the last one shorter: a 1000-byte image gives 8.
                int cantidadPaquetes = (firmware.length + 127) / 128;
                mainMenu.updateProgress(0, true, false, cantidadPaquetes);
                int offset = 0;
                int paquetesEnviados = 0;
                int paquete = 0;

                while (true) {
                    if (offset >= firmware.length) {
                        Log2.logInfo();
                        mainMenu.updateProgress(cantidadPaquetes, false, true, cantidadPaquetes);
                        allSended = true;
                        break;
                    }
                    Log2.logInfo();
                    BootloaderCommand packetComand = new BootloaderCommand(1);
                    BootloaderCommand packetRespuesta = new BootloaderCommand(2);
                    int size;
                    boolean lastPacket;
                    // A remainder of exactly 128 bytes is sent as a full-size packet that is also
                    // flagged as the last.
                    if (firmware.length - offset > 128) {
                        size = 128;
                        lastPacket = false;
                    } else {
                        size = firmware.length - offset;
                        lastPacket = true;
                    }
                    ByteValue[] packetData = new ByteValue[size];

                    for (int i = 0; i < size; ++i) {
                        packetData[i] = new ByteValue(firmware[offset + i]);
                    }

                    packetComand.init(new ByteValue((byte) 1), 10, new ByteValue((byte) 2), sessionIdValue);
                    // The sequence number runs 0 through 254 and then wraps to 0 (see the check
                    // below), so 255 is never sent.
                    byte packetId = (byte) paquete;

                    if (CommandUtils.typeOf(packetComand.getFile()) != 11) {
                        packetComand.setFile(10);
                    }

                    CommandData packetCommandData = packetComand.data;
                    if (packetCommandData != null) {
                        FixedFieldPacket packetFields = (FixedFieldPacket) packetCommandData;
                        packetFields.sequence.value = packetId;
                        packetFields.offset.value = offset;
                        packetFields.end.value = (byte) (lastPacket ? 1 : 0);
                        packetFields.data = packetData;
                        packetFields.dataLength.value = (short) size;
                        if (packetComand.mode == 1) {
                            ((BootloaderFrame) packetComand.frame).fields.dataRange = packetComand.getDataRange();
                        } else {
                            ((ApplicationFrame) packetComand.frame).fields.dataRange = packetComand.getDataRange();
                        }
                    }

                    int retries;
                    // The exchange is evaluated first in the condition, so it runs for retries =
                    // 3, 2, 1, 0 and -1, up to five times. A count below zero after the loop
                    // abandons the whole transfer.
                    for (retries = 3; !Log2.exchange(packetComand, packetRespuesta) && retries >= 0; --retries) {
                        Log2.logError();
                        Log2.sleepMs(200L);
                    }

                    if (retries < 0) {
                        Log2.logError();
                        allSended = false;
                        break;
                    }

                    offset += size;
                    ++paquete;
                    ++paquetesEnviados;
                    if (paquete >= 255) {
                        paquete = 0;
                    }
                    // Progress reports the count of packets sent, not the wrapped sequence number,
                    // so it reaches cantidadPaquetes.
                    mainMenu.updateProgress(paquetesEnviados, false, false, cantidadPaquetes);
                }
            } else {
                Log2.logError();
                Log2.logError();
                allSended = false;
            }

            mainMenu.endUpdateFirmware(allSended);
            if (allSended) {
                Log2.logInfo();
                return allSended;
            }
            Log2.logError();
            return allSended;
        }

        Log2.logError();
        mainMenu.endUpdateFirmware(false);
        return false;
    }

    /**
     * Sends one datagram to the address and port the socket is connected to, so connect must have
     * succeeded first. A missing or closed socket and send errors are logged and return false.
     */
    public boolean write(byte[] buffer) {
        boolean sent = false;
        if (this.server.socket == null) {
            UdpConnection.logError("Socket nunca conecto");
        }else if (this.server.socket.isClosed()) {
            UdpConnection.logError("El socket fue cerrado");
        }else {
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, this.server.socket.getInetAddress(), this.server.socket.getPort());
            try {
                this.server.socket.send(datagramPacket);
                sent = true;
            }catch (IOException ex) {
                UdpConnection.logError("Escribiendo a servidor. " + ex.getMessage());
            }
        }
        return sent;
    }

    /**
     * Implemented in the native library loaded above. The class must be loaded before any of these
     * methods is called.
     */
    public native void procesar();
    public native void setAppVersion(int version);
    public native void setParametros(int versionNew, int resultCode, int count, int pages);
}
