/*
 * Keeps one bootloader command's payload object and moves it between that object and the raw frame
 * bytes. createData() picks the payload class from the kind of the current command number and from
 * mode; mode 1 pairs with a BootloaderFrame, and mode 2 pairs with an ApplicationFrame plus a
 * reportedId for replies without a payload. decodeData() rebuilds the payload through createData()
 * and decodes the frame body into it. encodeData() runs the payload's encode over a scratch copy
 * of the frame span and writes the result back. readResponse(), setBootloaderMode() and toString()
 * cast data, so data must hold the class createData() builds for that command.
 */
package app.response;

import buffer.DataBuffer;
import fields.FrameFields;
import frame.ApplicationFrame;
import frame.BootloaderFrame;
import header.FrameHeader;
import handlers.TimeoutTimer;
import types.CommandTypes;
import util.CommandUtils;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;
import values.ArrayRange;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one CommandData payload in data, rebuilt by createData() from the command kind and mode.
 * encodeData writes it into the frame buffer and decodeData reads it back out.
 */
public final class BootloaderCommand extends LinkFrame {

    /**
     * Null until createData() or decodeData() builds it, and again after clearData(). While it is
     * null, getDataRange() reports length 0 and encodeData() takes the reportedId path.
     */
    public CommandData data = null;
    /**
     * Id used by mode-2 frames with no payload: encodeData() writes it and decodeData() reads it
     * when the status word is non-zero.
     */
    public final IntValue reportedId = new IntValue();

    /**
     * Passes 1 to the superclass, then calls setFile(1), the same as the int constructor does after
     * super(mode).
     */
    public BootloaderCommand() {
        super(1);
        setFile(1);
    }

    /**
     * Every instance starts on command number 1, and createData() is not called here, so data
     * stays null until a decode or an explicit createData().
     */
    public BootloaderCommand(int mode) {
        super(mode);
        setFile(1);
    }

    public final boolean readResponse(ByteValue patch, ByteValue minor, ByteValue major,
                                      IntValue reportedId, ByteValue hwMinor, ByteValue hwMajor,
                                      ByteValue state) {
        int commandId = getFile();
        // Only category 5 commands carry version data; for any other category the message is
        // printed and the out parameters are left untouched.
        if (CommandUtils.category(commandId) != 5) {
            String message = "El comando: " + CommandUtils.nameOf(commandId) + " no tiene estos datos asociados";
            System.out.println(message);
            return false;
        }
        // The cast requires data to hold an InfoCommand, which createData() builds only for kind 5
        // outside mode 1; in mode 1 that kind gets a TimeoutTimer.
        InfoCommand infoData = (InfoCommand) data;
        infoData.read(patch, minor, major, reportedId, hwMinor, hwMajor, state);
        return true;
    }

    public final ArrayRange getDataRange() {
        CommandData currentData = data;
        // With no payload this returns a zero range rather than null, so callers can always read a
        // length.
        return currentData != null ? ByteUtils.lengthOf(currentData).toArrayRange() : new ArrayRange(0);
    }

    /**
     * Only mode 1 can change the start target. The command is forced to number 7, and the frame's
     * data range is refreshed from the payload length.
     */
    public final void setBootloaderMode(boolean enabled) {
        if (mode == 2) {
            // En modo respuesta este comando no esta habilitado
            System.out.println("En modo respuesta este comando no esta habilitado");
            return;
        }
        // data is not rebuilt here, so if it was null, the method returns at the null check
        // without setting any target.
        if (getFile() != 7) {
            setFile(7);
        }
        CommandData currentData = data;
        if (currentData == null) {
            return;
        }
        // This cast expects the StartMode built by createData(). Any other CommandData here throws
        // ClassCastException.
        StartMode startMode = (StartMode) currentData;
        if (enabled) startMode.startTarget = 1;
        else startMode.startTarget = 0;
        // The cast to BootloaderFrame matches mode 1, the only mode that gets past the first
        // check.
        BootloaderFrame frame = (BootloaderFrame) this.frame;
        frame.fields.dataRange = getDataRange();
    }

    @Override
    public final void clearData() {
        if (data != null) {
            data = null;
        }
    }

    @Override
    public final boolean encodeData(ArrayRange source, ArrayRange destination) {
        CommandData currentData = data;
        if (currentData == null) {
            // Without data, a response only writes the reported id back.
            if (mode == 2) {
                ApplicationFrame frame = (ApplicationFrame) this.frame;
                FrameFields fields = frame.fields;
                // Both a non-zero status word and a non-zero reportedId are required. The data
                // length becomes the encoded size of the id.
                if (((ArrayRange) fields.messageFlag).value != 0 && reportedId.value != 0) {
                    ((ArrayRange) fields.dataLength).value = (short) ByteUtils.longSizeOf(reportedId).value;
                    // The id is written at the source offset of the frame bytes, and no payload is
                    // involved.
                    ByteUtils.writeInt((ByteValue[]) frameBytes, source.toIntValue(), reportedId);
                    return true;
                }
            }
            // Every other null-payload case, including all of mode 1, reports failure without
            // touching the buffer.
            return false;
        }

        // byteCount spans from source up to destination, trailer included; with source 11 and
        // destination 35 it is 24.
        int byteCount = destination.value - source.value;
        // An inverted range is rejected before any scratch array is allocated.
        if (byteCount < 0) {
            return false;
        }
        ByteValue[] encodedValues = new ByteValue[byteCount];
        ByteUtils.fill(encodedValues);
        // Worked example: if source is 11, destination is 35 and the trailer size is 2, the end
        // passed to copyRange and encode is 35 - 11 - 2 = 22. The trailer size comes from a fresh
        // ApplicationFrame, whatever frame this one holds.
        IntValue approxWrittenEnd = (IntValue) ((ArrayRange) destination.minus(source)).toIntValue().minus(ByteUtils.longSizeOf(new ApplicationFrame().trailer));
        ByteValue[] frameBuffer = (ByteValue[]) frameBytes;
        // The existing frame bytes from source up to that end are copied into the scratch array,
        // so encode starts from the frame's current contents.
        ByteUtils.copyRange(encodedValues, frameBuffer, source.toIntValue(), approxWrittenEnd);
        // When the payload fails to encode, the frame buffer is left as it was, since nothing has
        // been written back yet.
        if (!currentData.encode(encodedValues, approxWrittenEnd.toArrayRange())) {
            return false;
        }

        IntValue writeCursor = source.toIntValue();
        // All byteCount scratch bytes go back from source onward; with the numbers above, 24 bytes
        // land at indexes 11 to 34.
        for (int offset = 0; offset < byteCount; offset++) {
            frameBuffer[writeCursor.value + offset].value = encodedValues[offset].value;
        }
        return true;
    }

    @Override
    public final void createData() {
        // The previous payload is dropped first, so any kind that builds nothing leaves data null.
        if (data != null) {
            data = null;
        }

        int commandId = getFile();
        // The kind comes from the command number, so setFile() must be called before this to get
        // the intended payload class.
        int type = CommandTypes.ordinal(commandId);
        switch (type) {
            case 9:
                FixedFieldPacket fixed = new FixedFieldPacket();
                fixed.sequence = new ByteValue((byte) 0);
                fixed.offset = new IntValue(0);
                fixed.end = new ByteValue((byte) 0);
                fixed.dataLength = new ArrayRange(0);
                fixed.data = null;
                data = fixed;
                break;
            case 6:
                // Kind 6 has a payload only in mode 1; in mode 2, data stays null.
                data = mode == 1 ? new StartMode() : null;
                break;
            case 8:
                FirmwareLengthData lengths = new FirmwareLengthData();
                lengths.firmwareLength = new IntValue(0);
                lengths.descriptorLength = new IntValue(0);
                data = lengths;
                break;
            case 2:
                BinaryPacket binary = new BinaryPacket();
                binary.uid = new HeaderBuffer();
                binary.payload = new DataBuffer();
                data = binary;
                break;
            case 4:
                // For kind 4 the two modes use different classes, so mode decides what encode,
                // decode and toString() will see.
                if (mode == 1) {
                    TimeoutData timeoutData = new TimeoutData();
                    timeoutData.timeout = new ByteValue((byte) 0);
                    data = timeoutData;
                } else {
                    BinaryPacket request = new BinaryPacket();
                    request.uid = new HeaderBuffer();
                    request.payload = new DataBuffer();
                    data = request;
                }
                break;
            case 5:
                if (mode == 1) {
                    data = new TimeoutTimer(12);
                } else {
                    InfoCommand info = new InfoCommand();
                    info.patch = new ByteValue((byte) 0);
                    info.minor = new ByteValue((byte) 0);
                    info.major = new ByteValue((byte) 0);
                    info.reportedId = new IntValue(0);
                    info.hardwareMinor = new ByteValue((byte) 0);
                    info.hardwareMajor = new ByteValue((byte) 0);
                    info.state = new ByteValue((byte) 0);
                    info.ready = false;
                    data = info;
                }
                break;
            case 3:
                // Kind 3 is a TimeoutTimer in both modes, built with a different argument for each
                // mode.
                data = mode == 1 ? new TimeoutTimer(12) : new TimeoutTimer(13);
                break;
            // Kinds not listed leave data null, which makes decodeData() return false.
            default:
                break;
        }
    }

    @Override
    public final boolean decodeData(ArrayRange destination, IntValue source, ByteValue[] values) {
        // When mode is 2 and the status word is non-zero, this returns true without calling
        // createData() or decoding a payload.
        if (mode == 2) {
            FrameFields fields = ((ApplicationFrame) frame).fields;
            if (((ArrayRange) fields.messageFlag).value != 0) {
                int dataLength = ((ArrayRange) fields.dataLength).value;
                long idSize = ByteUtils.longSizeOf(reportedId).value;
                // reportedId is replaced from the incoming bytes only when the data length is the
                // encoded size of the id. On a mismatch the call still returns true.
                if (dataLength == idSize) {
                    reportedId.value = ByteUtils.readInt(values, source).value;
                }
                return true;
            }
        }

        // createData() rebuilds data for the current command before every decode, so no payload is
        // carried over from an earlier frame.
        createData();
        // With no payload class for this command there is nothing to decode into, so false is
        // returned.
        if (data == null) {
            return false;
        }

        // Worked example: if destination is 35, source is 11 and the trailer size is 2, body is 22
        // bytes. A negative body makes the array allocation below throw
        // NegativeArraySizeException.
        ArrayRange body = (ArrayRange) ((ArrayRange) destination.minus(source)).minus(ByteUtils.longSizeOf(new ApplicationFrame().trailer).toIntValue());
        ByteValue[] payload = new ByteValue[body.value];
        // Exactly body bytes starting at source are copied, which leaves the trailer out of the
        // payload.
        ByteUtils.copyRange(payload, values, source, body.toIntValue());
        // The payload's own decode result becomes the result of the whole call.
        return data.decode(payload, body);
    }

    @Override
    public final int w() {
        // Returns the constant 2 for every instance, whatever the mode or command.
        return 2;
    }

    @Override
    public final String toString() {
        CommandData currentData;
        String text = super.toString();
        new Date();
        Date now = new Date();
        // Each section below prefixes its lines with this day-month-two-digit-year and time stamp,
        // which ends in a space.
        String timestamp = new SimpleDateFormat("dd-MM-yy HH:mm:ss ").format(now);
        IntValue reported = new IntValue();

        FrameHeader header = frame.header;
        byte protocol = ((ByteValue) header.frameId).value;
        byte sentCommand = ((ByteValue) header.command).value;
        // informedId is read from whichever frame class the mode implies; for kind 5, the
        // payload's read later overwrites it.
        if (mode == 1) {
            BootloaderFrame bootloaderFrame = (BootloaderFrame) frame;
            reported.value = ((IntValue) bootloaderFrame.fields.informedId).value;
            byte routeId = ((ByteValue) bootloaderFrame.fields.route).value;
        } else {
            ApplicationFrame applicationFrame = (ApplicationFrame) frame;
            reported.value = ((IntValue) applicationFrame.fields.informedId).value;
            byte routeId = ((ByteValue) applicationFrame.fields.route).value;
        }

        int category = CommandUtils.typeOf(sentCommand);
        // A category of 0 returns an empty string, dropping even the superclass text.
        if (category == 0) {
            return "";
        }

        // The switch uses the kind of the category taken from the header, not the kind of getFile().
        int type = CommandTypes.ordinal(category);
        switch (type) {
            case 0:
                return CommandUtils.concat(text, "Comando no seteado \n");

            case 9:
                // Fixed-field packets are described only in mode 1; otherwise the superclass text
                // is returned unchanged.
                if (mode != 1) {
                    return text;
                }
                currentData = data;
                if (currentData == null) {
                    return CommandUtils.concatLine(text, timestamp, " No hay datos");
                }
                ByteValue sequence = new ByteValue((byte) 0);
                IntValue offset = new IntValue(0);
                ByteValue endFlag = new ByteValue((byte) 0);
                FixedFieldPacket fixed = (FixedFieldPacket) currentData;
                // The field values are copied into fresh holders before printing, so the payload
                // itself is only read.
                sequence.value = fixed.sequence.value;
                offset.value = fixed.offset.value;
                endFlag.value = fixed.end.value;
                text = text + timestamp + " Secuencia: : " + sequence + "\n";
                text = text + timestamp + " Offset: " + offset + "\n";
                text = text + timestamp + " Fin: " + endFlag + "\n";
                return CommandUtils.concatLine(text, timestamp, " lenData: " + fixed.dataLength + "\n");

            case 6:
                if (mode == 1) {
                    currentData = data;
                    if (currentData == null) {
                        text = CommandUtils.concatLine(text, timestamp, " No hay datos");
                    } else if (((StartMode) currentData).startTarget == 0) {
                        text = CommandUtils.concatLine(text, timestamp, " : Iniciar Aplicacion");
                    } else {
                        text = CommandUtils.concatLine(text, timestamp, " : Iniciar Bootloader");
                    }
                }
                return text;

            case 8:
                if (mode == 1) {
                    currentData = data;
                    if (currentData == null) {
                        return CommandUtils.concatLine(text, timestamp, " No hay datos");
                    }
                    IntValue firmwareLength = new IntValue(0);
                    IntValue firmwareDescriptorLength = new IntValue(0);
                    FirmwareLengthData lengthData = (FirmwareLengthData) currentData;
                    firmwareLength.value = lengthData.firmwareLength.value;
                    firmwareDescriptorLength.value = lengthData.descriptorLength.value;
                    text = text + timestamp + " Len Firmware: " + firmwareLength + "\n";
                    text = text + timestamp + " Len Firmware Desc: " + firmwareDescriptorLength + "\n";
                }
                return text;

            case 4:
                // Kind 4 prints in both modes, reading the class createData() builds for each: a
                // timeout in mode 1, and uid and payload bytes otherwise.
                currentData = data;
                if (currentData == null) {
                    text = CommandUtils.concatLine(text, timestamp, " No hay datos");
                } else if (mode == 1) {
                    ByteValue timeoutValue = new ByteValue();
                    timeoutValue.value = ((TimeoutData) currentData).timeout.value;
                    text = text + timestamp + " timeout: " + timeoutValue + "\n";
                } else {
                    BinaryPacket encryptedRequest = (BinaryPacket) currentData;
                    DataBuffer encrypted = encryptedRequest.payload;
                    HeaderBuffer uid = encryptedRequest.uid;
                    text = CommandUtils.startBuilder(
                            CommandUtils.startBuilder(text, timestamp, "Uid: ").append(ByteUtils.toHex(ByteValue.toBytes(uid.bytes))).append("\n").toString(),
                            timestamp,
                            " Encripted Data: "
                    ).append(ByteUtils.toHex(encrypted.toArray())).append("\n").toString();
                }
                return text;

            case 5:
                // Version info is printed only outside mode 1, the mode in which createData()
                // builds an InfoCommand for kind 5.
                if (mode != 1) {
                    currentData = data;
                    if (currentData == null) {
                        text = CommandUtils.concatLine(text, timestamp, " No hay datos");
                    } else {
                        ByteValue patch = new ByteValue();
                        ByteValue minor = new ByteValue();
                        ByteValue major = new ByteValue();
                        ByteValue hwMinor = new ByteValue();
                        ByteValue hwMajor = new ByteValue();
                        ByteValue state = new ByteValue();

                        ((InfoCommand) currentData).read(patch, minor, major, reported, hwMinor, hwMajor, state);

                        // read() fills the holders, including reported, which replaces the frame's
                        // informedId. The firmware prints as major.minor.patch.
                        text = text + timestamp + " Firmware Ver: " + major + "." + minor + "." + patch + "\n";
                        text = text + timestamp + " Id Informado: " + reported + "\n";
                        text = text + timestamp + " Hardware Ver: " + hwMajor + "." + hwMinor + "\n";
                        text = text + timestamp + " Estado: " + state + "\n";
                    }
                }
                return text;

            case 2:
                if (data == null) {
                    return CommandUtils.concatLine(text, timestamp, " No hay datos");
                }
                ByteValue[] encryptedHeader = new ByteValue[7];
                // encryptedPayload is the same array as encryptedHeader, not a copy.
                ByteValue[] encryptedPayload = encryptedHeader;
                ByteUtils.fill(encryptedPayload);

                // The initial 50-byte buffer is enough for any payload shorter than 50 bytes.
                byte[] paddedData = new byte[50];
                ByteUtils.clear(paddedData, 50);

                BinaryPacket packet = (BinaryPacket) data;
                ByteValue[] messageId = packet.uid.bytes;
                // At most 7 uid bytes are copied; a shorter uid leaves the remaining slots as
                // fill() set them.
                ByteUtils.copy(encryptedPayload, messageId, 7 > messageId.length ? messageId.length : 7);

                ByteUtils.clear(paddedData, 50);

                DataBuffer payloadBuffer = packet.payload;
                byte[] rawPayload = payloadBuffer.toArray();
                int payloadLength = payloadBuffer.length;
                if (payloadLength < 50) {
                    ByteUtils.copyBytesAt(paddedData, 0, rawPayload, payloadLength);
                } else {
                    // Grow the buffer to the next multiple of 50 bytes.
                    int chunkCount = payloadLength / 50;
                    int bufferSize = (chunkCount + 1) * 50;
                    byte[] tempObj = new byte[0];
                    byte[] temp = tempObj;
                    ByteUtils.copyBytes(tempObj, paddedData, 0);
                    paddedData = new byte[bufferSize];
                    ByteUtils.copyBytes(paddedData, temp, 0);
                    ByteUtils.copyBytesAt(paddedData, 0, rawPayload, payloadLength);
                }

                StringBuilder builder = CommandUtils.startBuilder(
                        CommandUtils.startBuilder(text, timestamp, "Uid: ").append(ByteUtils.toHex(ByteValue.toBytes(encryptedPayload))).append("\n").toString(),
                        timestamp,
                        " Encripted Data: "
                );
                // Only payloadLength bytes are printed, so the zero padding never appears in the
                // hex output.
                byte[] payloadCopy = new byte[payloadLength];
                ByteUtils.copyBytes(payloadCopy, paddedData, payloadLength);
                return builder.append(ByteUtils.toHex(payloadCopy)).append("\n").toString();

            default:
                // Kinds without a case here, such as 3, return the superclass text alone.
                return text;
        }
    }
}
