package app.response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import balance.BalanceData;
import buffer.DataBuffer;
import util.CommandUtils;
import types.CommandTypes;
import fields.FrameFields;
import frame.ApplicationFrame;
import frame.BootloaderFrame;
import frame.CommandFrame;
import handlers.TimeoutTimer;
import header.FrameHeader;
import results.ResponseFields;
import timing.ReadTimer;
import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;
import values.LongValue;

public final class ResponseFrame extends LinkFrame {
    public CommandData data;
    public IntValue extendedError;
    public String message;

    public final boolean fillFromPayload(ResponseFields target) {
        if (this.mode == 1) {
            return false;
        }
        int cmdAddress = this.getFile();
        if (CommandUtils.category(cmdAddress) != 3) {
            CommandUtils.nameOf(cmdAddress);
            return false;
        }
        CommandData commandData = this.data;
        if (commandData == null) {
            return false;
        }

        ResponseFields source = ((AddressedTextPacket) commandData).fields;

        ((LongValue) target.transactionId).value = ((LongValue) source.transactionId).value;
        ByteUtils.copy(((HeaderBuffer) target.uid).bytes, ((HeaderBuffer) source.uid).bytes, 7);
        ((ByteValue) target.operationCode).value = ((ByteValue) source.operationCode).value;
        ((IntValue) target.resultCode).value = ((IntValue) source.resultCode).value;
        ((IntValue) target.userCode).value = ((IntValue) source.userCode).value;
        ((ArrayRange) target.dataLength).value = ((ArrayRange) source.dataLength).value;

        ByteValue operationCode = (ByteValue) target.operationCode;
        switch (operationCode.value) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;
            default:
                Objects.toString(operationCode);
                return false;
        }

        return true;
    }

    public final boolean readSaldo(BalanceData balance, TextHolder label) {
        if (this.mode == 1) {
            return false;
        }
        int n = this.getFile();
        if (CommandUtils.category(n) != 3) {
            CommandUtils.nameOf(n);
            return false;
        }

        LongValue transactionId = new LongValue();
        HeaderBuffer uid = new HeaderBuffer();
        ByteValue operationCode = new ByteValue();
        IntValue resultCode = new IntValue();
        IntValue userCode = new IntValue();
        ArrayRange dataLength = new ArrayRange();

        ResponseFields source = ((AddressedTextPacket) this.data).fields;
        transactionId.value = ((LongValue) source.transactionId).value;
        ByteUtils.copy(uid.bytes, ((HeaderBuffer) source.uid).bytes, 7);
        operationCode.value = ((ByteValue) source.operationCode).value;
        resultCode.value = ((IntValue) source.resultCode).value;
        userCode.value = ((IntValue) source.userCode).value;
        dataLength.value = ((ArrayRange) source.dataLength).value;

        if (operationCode.value != 1 && operationCode.value != 3) {
            return false;
        }

        AddressedTextPacket packet = (AddressedTextPacket) this.data;
        BalanceData from = packet.balance;
        ((IntValue) balance.amount).value = ((IntValue) from.amount).value;
        balance.logicalNumber = (String) from.logicalNumber;

        if (((AddressedTextPacket) this.data).message != null) {
            label.text = ((AddressedTextPacket) this.data).message;
        } else {
            label.text = "";
        }
        return true;
    }

    public final boolean readBalances(DualTextPacket target, TextHolder message) {
        if (this.mode == 1) {
            return false;
        }
        int cmdAddress = this.getFile();
        if (CommandUtils.category(cmdAddress) != 3) {
            CommandUtils.nameOf(cmdAddress);
            return false;
        }

        LongValue transactionId = new LongValue();
        HeaderBuffer uid = new HeaderBuffer();
        ByteValue operationCode = new ByteValue();
        IntValue resultCode = new IntValue();
        IntValue userCode = new IntValue();
        ArrayRange dataLength = new ArrayRange();

        ResponseFields source = ((AddressedTextPacket) this.data).fields;
        transactionId.value = ((LongValue) source.transactionId).value;
        ByteUtils.copy(uid.bytes, ((HeaderBuffer) source.uid).bytes, 7);
        operationCode.value = ((ByteValue) source.operationCode).value;
        resultCode.value = ((IntValue) source.resultCode).value;
        userCode.value = ((IntValue) source.userCode).value;
        dataLength.value = ((ArrayRange) source.dataLength).value;

        if (operationCode.value != 2 && operationCode.value != 3) {
            return false;
        }

        DualTextPacket from = ((AddressedTextPacket) this.data).balances;

        ((IntValue) target.currentBalance).value = ((IntValue) from.currentBalance).value;
        ((IntValue) target.previousBalance).value = ((IntValue) from.previousBalance).value;
        ((IntValue) target.loadedBalance).value = ((IntValue) from.loadedBalance).value;
        ((IntValue) target.pendingBalance).value = ((IntValue) from.pendingBalance).value;

        target.logicalNumber = (String) from.logicalNumber;
        target.ticketNumber = (String) from.ticketNumber;

        if (((AddressedTextPacket) this.data).message != null) {
            message.text = ((AddressedTextPacket) this.data).message;
        } else {
            message.text = "";
        }
        return true;
    }

    public final ArrayRange buildResult() {
        CommandData commandData = this.data;
        if (commandData != null) {
            return ByteUtils.lengthOf(commandData).toArrayRange();
        }
        return new ArrayRange(0);
    }

    @Override
    public final void clearData() {
        if (this.data != null) {
            this.data = null;
        }
    }

    @Override
    public final boolean encodeData(ArrayRange current, ArrayRange max) {
        CommandData commandData = this.data;
        int i = 0;
        if (commandData == null) {
            // sin datos de comando: se escribe el codigo extendido seguido del mensaje
            if (this.mode == 2) {
                FrameFields auxFields = ((ApplicationFrame) frame).fields;
                if (((ArrayRange) auxFields.messageFlag).value != 0) {
                    ArrayRange dataLength = (ArrayRange) auxFields.dataLength;
                    IntValue msgSize = this.extendedError;
                    int dataSize = ByteUtils.sizeOf(msgSize).value;
                    dataLength.value = (short) (this.message.length() + dataSize);
                    ByteUtils.writeInt((ByteValue[]) frameBytes, current.toIntValue(), msgSize);
                    current.value += ByteUtils.sizeOf(msgSize).value;
                    for (; i < this.message.length(); i++) {
                        ((ByteValue[]) frameBytes)[current.value].value = (byte) this.message.charAt(i);
                        current.value++;
                    }
                    return true;
                }
            }
            return false;
        }

        int size = max.value - current.value;
        if (size < 0) {
            return false;
        }
        ByteValue[] temp = new ByteValue[size];
        ByteUtils.fill(temp);

        // copio la zona de datos, la codifico y la vuelvo a escribir en el buffer
        IntValue dataEnd = (IntValue) ((ArrayRange) max.minus(current)).toIntValue().minus(ByteUtils.sizeOf(new ApplicationFrame().trailer));
        ByteUtils.copyRange(temp, (ByteValue[]) frameBytes, current.toIntValue(), dataEnd);
        if (!this.data.encode(temp, dataEnd.toArrayRange())) {
            return false;
        }
        ByteValue[] auxBuffer = (ByteValue[]) frameBytes;
        IntValue start = current.toIntValue();
        for (; i < size; i++) {
            ByteValue mySup = auxBuffer[start.value + i];
            mySup.value = temp[i].value;
        }
        return true;
    }

    @Override
    public final void createData() {
        if (this.data != null) {
            this.data = null;
        }
        switch (CommandTypes.ordinal(getFile())) {
            case 1: {
                AddressedBinaryPacket addressedBinaryPacket = new AddressedBinaryPacket();
                addressedBinaryPacket.userId = new IntValue(0);
                addressedBinaryPacket.operationCode = new ByteValue((byte) 0);
                addressedBinaryPacket.uid = new HeaderBuffer();
                addressedBinaryPacket.encryptedData = new DataBuffer();
                this.data = addressedBinaryPacket;
                return;
            }
            case 2: {
                TextBinaryPacket textBinaryPacket = new TextBinaryPacket();
                textBinaryPacket.uid = new HeaderBuffer();
                textBinaryPacket.message = new String();
                textBinaryPacket.encryptedData = new DataBuffer();
                this.data = textBinaryPacket;
                return;
            }
            case 3: {
                AddressedTextPacket addressedTextPacket = new AddressedTextPacket();
                addressedTextPacket.fields = new ResponseFields();
                addressedTextPacket.balances = new DualTextPacket(0);
                addressedTextPacket.balance = new BalanceData(23);
                addressedTextPacket.message = new String();
                this.data = addressedTextPacket;
                return;
            }
            case 7:
                if (this.mode == 1) {
                    this.data = new TimeoutTimer(12);
                } else if (this.mode == 2) {
                    TextMessage textMessage = new TextMessage();
                    textMessage.length = new ArrayRange(0);
                    textMessage.text = new String();
                    this.data = textMessage;
                }
                return;
        }
    }

    @Override
    public final boolean decodeData(ArrayRange idData, IntValue dataLen, ByteValue[] rxData) {
        int i = 0;
        if (this.mode == 2) {
            FrameFields auxFields = ((ApplicationFrame) frame).fields;
            if (((ArrayRange) auxFields.messageFlag).value != 0) {
                // mensaje de texto: codigo extendido seguido de los caracteres
                short declaredLength = ((ArrayRange) auxFields.dataLength).value;
                IntValue msgSize = this.extendedError;
                if (declaredLength < ByteUtils.sizeOf(msgSize).value) {
                    return false;
                }
                short totalLength = idData.value;
                short payloadLength = ((ArrayRange) ((ApplicationFrame) frame).fields.dataLength).value;
                int start = dataLen.value;
                if (start < 0 || totalLength < payloadLength + start || payloadLength + start > rxData.length) {
                    return false;
                }
                msgSize.value = ByteUtils.readInt(rxData, dataLen).value;
                ArrayRange position = new ArrayRange(start + ByteUtils.sizeOf(msgSize).value);
                ArrayRange msgLen = new ArrayRange(((ArrayRange) ((ApplicationFrame) frame).fields.dataLength).value - ByteUtils.sizeOf(msgSize).value);
                ReadTimer.getInstance();
                this.message = new String();
                for (; i < msgLen.value; i++) {
                    this.message = this.message + (char) rxData[position.value + i].value;
                }
                ReadTimer.getInstance();
                return true;
            }
        }
        this.createData();
        if (this.data == null) {
            return false;
        }
        ArrayRange auxIdx = (ArrayRange) ((ArrayRange) idData.minus(dataLen)).minus(ByteUtils.sizeOf(new ApplicationFrame().trailer).toArrayRange());
        if (auxIdx.value < 0 || dataLen.value < 0 || dataLen.value + auxIdx.value > rxData.length) {
            return false;
        }
        ByteValue[] auxBuf = new ByteValue[auxIdx.value];
        ByteUtils.copyRange(auxBuf, rxData, dataLen, auxIdx.toIntValue());
        return this.data.decode(auxBuf, auxIdx);
    }

    @Override
    public final String toString() {
        String oldStr = super.toString();
        new Date();
        Date date = new Date();
        String strDate = new SimpleDateFormat("dd-MM-yy HH:mm:ss ").format(date);
        CommandFrame command = frame;
        FrameHeader header = command.header;

        byte cmdEncript = ((ByteValue) header.frameId).value;
        byte cmdAddress = ((ByteValue) header.command).value;

        if (this.mode == 1) {
            int status = ((IntValue) ((BootloaderFrame) command).fields.informedId).value;
            byte responseCode = ((ByteValue) ((BootloaderFrame) command).fields.route).value;
        } else {
            int status = ((IntValue) ((ApplicationFrame) command).fields.informedId).value;
            byte responseCode = ((ByteValue) ((ApplicationFrame) command).fields.route).value;
        }

        int cmdType = CommandUtils.typeOf(cmdAddress);
        if (cmdType == 0) {
            return "";
        }

        ArrayRange length = new ArrayRange(0);
        if (this.mode == 2 && this.checkStatus(length) && length.value != 0) {
            return new StringBuilder().append(oldStr).append(strDate).append(" Mensaje: ").append(this.message).append("\n").toString();
        }

        switch (CommandTypes.ordinal(cmdType)) {
            case 0:
                oldStr = CommandUtils.concat(oldStr, "Comando no seteado \n");
                break;
            case 1: {
                if (this.data == null) {
                    oldStr = CommandUtils.concatLine(oldStr, strDate, " No hay datos");
                    break;
                }
                IntValue userId = new IntValue(0);
                ByteValue operationCode = new ByteValue((byte) 0);
                ByteValue[] uid = new ByteValue[7];
                ByteUtils.fill(uid);
                byte[] binData = new byte[50];
                ByteUtils.clear(binData, 50);
                AddressedBinaryPacket packet = (AddressedBinaryPacket) this.data;
                userId.value = packet.userId.value;
                operationCode.value = packet.operationCode.value;
                ByteValue[] uidBytes = packet.uid.bytes;
                ByteUtils.copy(uid, uidBytes, 7 > uidBytes.length ? uidBytes.length : 7);
                byte[] encrypted = packet.encryptedData.toArray();
                int encryptedLength = packet.encryptedData.length;
                if (encryptedLength >= 50) {
                    int newSize = (encryptedLength / 50 + 1) * 50;
                    byte[] previous = new byte[0];
                    ByteUtils.copyBytes(previous, binData, 0);
                    binData = new byte[newSize];
                    ByteUtils.copyBytes(binData, previous, 0);
                    ByteUtils.copyBytesAt(binData, 0, encrypted, encryptedLength);
                } else {
                    ByteUtils.copyBytesAt(binData, 0, encrypted, encryptedLength);
                }
                String withUser = oldStr + strDate + " Id de usuario: " + userId + "\n";
                StringBuilder builder = CommandUtils.startBuilder(CommandUtils.startBuilder(withUser + strDate + " Codigo de operacion: " + operationCode + "\n", strDate, " Uid: ")
                        .append(ByteUtils.toHex(ByteValue.toBytes(uid))).append("\n").toString(), strDate, " Encripted Data: ");
                byte[] encryptedCopy = new byte[encryptedLength];
                ByteUtils.copyBytes(encryptedCopy, binData, encryptedLength);
                oldStr = builder.append(ByteUtils.toHex(encryptedCopy)).append("\n").toString();
                break;
            }
            case 2: {
                if (this.data == null) {
                    oldStr = CommandUtils.concatLine(oldStr, strDate, " No hay datos");
                    break;
                }
                ByteValue[] uid = new ByteValue[7];
                ByteUtils.fill(uid);
                TextHolder binText = new TextHolder();
                byte[] binData = new byte[50];
                ByteUtils.clear(binData, 50);
                TextBinaryPacket packet = (TextBinaryPacket) this.data;
                ByteValue[] uidBytes = packet.uid.bytes;
                ByteUtils.copy(uid, uidBytes, 7 > uidBytes.length ? uidBytes.length : 7);
                ByteUtils.clear(binData, 50);
                DataBuffer encryptedData = packet.encryptedData;
                byte[] encrypted = encryptedData.toArray();
                int encryptedLength = encryptedData.length;
                if (encryptedLength >= 50) {
                    int newSize = (encryptedLength / 50 + 1) * 50;
                    byte[] previous = new byte[0];
                    ByteUtils.copyBytes(previous, binData, 0);
                    binData = new byte[newSize];
                    ByteUtils.copyBytes(binData, previous, 0);
                    ByteUtils.copyBytesAt(binData, 0, encrypted, encryptedLength);
                } else {
                    ByteUtils.copyBytesAt(binData, 0, encrypted, encryptedLength);
                }
                String text = ((TextBinaryPacket) this.data).message;
                if (text != null) {
                    binText.text = text;
                } else {
                    binText.text = "";
                }
                StringBuilder builder = CommandUtils.startBuilder(CommandUtils.startBuilder(oldStr, strDate, "Uid: ").append(ByteUtils.toHex(ByteValue.toBytes(uid))).append("\n")
                        .toString() + strDate + "Mensaje: " + binText + "\n", strDate, " Encripted Data: ");
                byte[] encryptedCopy = new byte[encryptedLength];
                ByteUtils.copyBytes(encryptedCopy, binData, encryptedLength);
                oldStr = builder.append(ByteUtils.toHex(encryptedCopy)).append("\n").toString();
                break;
            }
            case 3: {
                if (this.data == null) {
                    oldStr = CommandUtils.concatLine(oldStr, strDate, " No hay datos");
                    break;
                }

                ResponseFields responseFields = new ResponseFields();
                if (this.fillFromPayload(responseFields)) {
                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Codigo operacion: ").append((ByteValue) responseFields.operationCode).append("\n").toString();
                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Codigo resultado: ").append((IntValue) responseFields.resultCode).append("\n").toString();
                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Codigo Usuario: ").append((IntValue) responseFields.userCode).append("\n").toString();
                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Trans Id: ").append((LongValue) responseFields.transactionId).append("\n").toString();

                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Len datos: ").append((ArrayRange) responseFields.dataLength).append("\n").toString();
                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Uid: ").append(ByteUtils.toHex(ByteValue.toBytes(((HeaderBuffer) responseFields.uid).bytes))).append("\n").toString();

                    byte opCode = ((ByteValue) responseFields.operationCode).value;
                    // codigo 1, o codigo 3 con solo el saldo: respuesta de saldo
                    saldo:
                    {
                        if (opCode != 1) {
                            if (opCode == 3) {
                                short dataLength = ((ArrayRange) responseFields.dataLength).value;
                                IntValue balanceSize = new IntValue();
                                String logicalNumber = new String();
                                int sizeLength = ByteUtils.sizeOf(balanceSize).value;
                                if (dataLength == logicalNumber.length() + sizeLength) {
                                    break saldo;
                                }
                            }
                            if (opCode != 2) {
                                if (opCode != 3) {
                                    return oldStr;
                                }
                                short dataLength = ((ArrayRange) responseFields.dataLength).value;
                                IntValue current = new IntValue();
                                IntValue previous = new IntValue();
                                IntValue loaded = new IntValue();
                                IntValue pending = new IntValue();
                                String logicalNumber = new String();
                                String ticketNumber = new String();
                                if (dataLength != ((IntValue) ((IntValue) ((IntValue) ((IntValue) ((IntValue) ((IntValue) new IntValue()
                                        .plus(ByteUtils.sizeOf(current))).plus(ByteUtils.sizeOf(previous))).plus(ByteUtils.sizeOf(loaded))).plus(ByteUtils.sizeOf(pending)))
                                        .add(logicalNumber.length())).add(ticketNumber.length())).value) {
                                    return oldStr;
                                }
                            }

                            DualTextPacket responseText = new DualTextPacket(0);
                            TextHolder pairText = new TextHolder();

                            this.readBalances(responseText, pairText);

                            if (((String) responseText.logicalNumber).length() != 0) {
                                String logical = (String) responseText.logicalNumber;
                                if (logical.charAt(logical.length() - 1) == '\u0000') {
                                    responseText.logicalNumber = logical.substring(0, logical.length() - 1);
                                }
                            }
                            if (((String) responseText.ticketNumber).length() != 0) {
                                String ticket = (String) responseText.ticketNumber;
                                if (ticket.charAt(ticket.length() - 1) == '\u0000') {
                                    responseText.ticketNumber = ticket.substring(0, ticket.length() - 1);
                                }
                            }
                            oldStr = new StringBuilder().append(oldStr).append(strDate).append(" Mensaje: ").append(pairText).append("\n").toString();

                            oldStr = CommandUtils.startBuilder(oldStr, strDate, " Saldo actual: ").append((IntValue) responseText.currentBalance).append("\n").toString();
                            oldStr = CommandUtils.startBuilder(oldStr, strDate, " Saldo anterior: ").append((IntValue) responseText.previousBalance).append("\n").toString();
                            oldStr = CommandUtils.startBuilder(oldStr, strDate, " Saldo cargado: ").append((IntValue) responseText.loadedBalance).append("\n").toString();
                            oldStr = CommandUtils.startBuilder(oldStr, strDate, " Saldo pendiente: ").append((IntValue) responseText.pendingBalance).append("\n").toString();
                            oldStr = CommandUtils.finish(CommandUtils.startBuilder(oldStr, strDate, " Num Logico: "), (String) responseText.logicalNumber, "\n");
                            oldStr = CommandUtils.finish(CommandUtils.startBuilder(oldStr, strDate, " Num Ticket: "), (String) responseText.ticketNumber, "\n");
                            return oldStr;
                        }
                    }

                    BalanceData balance = new BalanceData(23);
                    TextHolder balanceText = new TextHolder();

                    this.readSaldo(balance, balanceText);

                    oldStr = new StringBuilder().append(oldStr).append(strDate).append(" Mensaje: ").append(balanceText).append("\n").toString();
                    oldStr = CommandUtils.startBuilder(oldStr, strDate, " Saldo: ").append((IntValue) balance.amount).append("\n").toString();
                    oldStr = CommandUtils.finish(CommandUtils.startBuilder(oldStr, strDate, " Num logico: "), (String) balance.logicalNumber, "\n");
                } else {
                    IntValue errorCode = this.extendedError;
                    if (errorCode.value != 0) {
                        oldStr = new StringBuilder().append(oldStr).append(strDate).append(" Codigo de error extendido: ").append(errorCode).append("\n").toString();
                    }
                    oldStr = CommandUtils.concatLine(oldStr, strDate, " sin datos\n");
                }
                break;
            }
        }

        return oldStr;
    }

    @Override
    public final int w() {
        return 6;
    }

    public ResponseFrame(int type) {
        super(type);
    }
}
