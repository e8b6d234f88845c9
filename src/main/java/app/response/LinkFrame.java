/*
 * Builds and parses whole link frames around a data record. Outbound, init fills the header fields
 * and setFile picks the command, whose createData builds the payload; encode then lays out the
 * header, lets encodeData write the data, and appends the CRC. Inbound, readFrom uses peekLength
 * to find the frame size, checks the CRC, fills the header fields, recovers the command id and
 * passes the data to decodeData. The header and fields live in the CommandFrame picked by mode,
 * and the raw array is kept in frameBytes for the subclass.
 */
package app.response;

import buffer.DataBuffer;
import fields.FrameFields;
import frame.ApplicationFrame;
import frame.BootloaderFrame;
import frame.CommandFrame;
import header.FrameHeader;
import types.CommandTypes;
import util.CommandUtils;
import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/**
 * One frame of the reader link and of the card-server link, little-endian:
 * frameId u8, command u8 (id - 1), data length n u16, route u8, terminal id i32, status u16,
 * data[n], then the CRC-16 of everything before it. Subclasses encode the data (encodeData) and
 * decode it (decodeData). Mode is 1 for a request the app builds, 2 for a reply it parses.
 */
public abstract class LinkFrame {

    /** Bytes before the data: header and fields. */
    static final int DATA_START = 11;
    /** Largest data length accepted. */
    static final int MAX_DATA = 0x7FF0;

    /**
     * Chooses the frame type at construction: 1 gives a BootloaderFrame, and any other value gives
     * an ApplicationFrame.
     */
    public final int mode;
    public final CommandFrame frame;
    /**
     * Holds the last frame built or parsed; encodeData receives only offsets, so it reaches the
     * bytes through this field.
     */
    public Object frameBytes;
    /**
     * The command id, set by setFile on the way out or taken from the command byte by readFrom.
     */
    private int id;

    public LinkFrame(int mode) {
        this.mode = mode;
        frame = mode == 1 ? new BootloaderFrame() : new ApplicationFrame();
        frameBytes = null;
    }

    public abstract void clearData();

    public abstract boolean encodeData(ArrayRange start, ArrayRange end);

    public abstract void createData();

    public abstract boolean decodeData(ArrayRange total, IntValue dataStart, ByteValue[] frameBytes);

    public abstract int w();

    /** The current command id. */
    public final int getFile() {
        return id;
    }

    /** Sets the command id, writes its code into the header and rebuilds the payload. */
    public final void setFile(int commandId) {
        id = commandId;
        ((ByteValue) header().command).value = (byte) CommandTypes.ordinal(commandId);
        createData();
    }

    /** Copies the values (not the holders) into the frame, clears status and length, sets the id. */
    public final void init(ByteValue frameId, int commandId, ByteValue route, IntValue terminalId) {
        FrameFields fields = fields();
        ((ByteValue) header().frameId).value = frameId.value;
        ((ByteValue) fields.route).value = route.value;
        ((IntValue) fields.informedId).value = terminalId.value;
        ((ArrayRange) fields.messageFlag).value = 0;
        // dataRange and dataLength share one ArrayRange object, so setting one sets the other; a
        // fresh frame starts with no data.
        fields.dataRange = fields.dataLength = new ArrayRange(0);
        setFile(commandId);
    }

    /** Puts the status word in out; only a parsed reply carries one. */
    public final boolean checkStatus(ArrayRange out) {
        out.value = ((ArrayRange) fields().messageFlag).value;
        // The status word is copied in both modes, but only a parsed reply (mode 2) reports it as
        // valid.
        return mode == 2;
    }

    public final boolean writeTo(DataBuffer out) {
        // The length is not needed here, so it goes into a throwaway range; on failure out is not
        // written to.
        ByteValue[] frameBytes = encode(new ArrayRange());
        if (frameBytes == null) {
            return false;
        }
        out.write(ByteValue.toBytes(frameBytes), frameBytes.length);
        return true;
    }

    /** Builds the whole frame in frameBytes; null on a length out of range or on failed data. */
    public final ByteValue[] encode(ArrayRange outLen) {
        FrameHeader header = header();
        FrameFields fields = fields();
        // n comes from fields.dataRange, which is 0 right after init.
        int n = ((ArrayRange) fields.dataRange).value;
        if (n < 0 || n > MAX_DATA) {
            return null;
        }
        // The total is header plus data plus the 2-byte CRC: n = 5 gives 11 + 5 + 2 = 18 bytes.
        int total = DATA_START + n + 2;
        ByteValue[] frameBytes = new ByteValue[total];
        ByteUtils.fill(frameBytes);
        // The array is stored before encodeData runs, because encodeData only receives the offsets
        // DATA_START and total.
        this.frameBytes = frameBytes;
        frameBytes[0].value = ((ByteValue) header.frameId).value;
        frameBytes[1].value = ((ByteValue) header.command).value;
        ByteUtils.writeShort((ArrayRange) fields.dataRange, new IntValue(2), frameBytes);
        frameBytes[4].value = ((ByteValue) fields.route).value;
        ByteUtils.writeInt(frameBytes, new IntValue(5), (IntValue) fields.informedId);
        ByteUtils.writeShort((ArrayRange) fields.messageFlag, new IntValue(9), frameBytes);
        // Empty data skips encodeData entirely, and a refusing encodeData discards the frame.
        if (n > 0 && !encodeData(new ArrayRange(DATA_START), new ArrayRange(total))) {
            return null;
        }
        ArrayRange trailer = frame.trailer;
        // The CRC covers bytes 0 to DATA_START + n - 1 and is written right after them; with n = 5
        // it sits at bytes 16 and 17.
        trailer.value = ByteUtils.crc(ByteValue.toBytes(frameBytes), DATA_START + n).value;
        ByteUtils.writeShort(trailer, new IntValue(DATA_START + n), frameBytes);
        outLen.value = (short) total;
        return frameBytes;
    }

    /** Parses one whole frame (extra bytes are ignored); false on a short frame or a bad CRC. */
    public final boolean readFrom(DataBuffer in) {
        byte[] raw = in.toArray();
        ByteValue[] frameBytes = ByteValue.fromBytes(raw);
        ArrayRange len = new ArrayRange(raw.length);
        // peekLength gets the raw length as the bytes available; too few bytes, a length field out
        // of range, or a buffer shorter than the declared frame all refuse.
        if (peekLength(frameBytes, len) != 1 || raw.length < len.value) {
            return false;
        }
        // n comes from the declared length, not from raw.length, so bytes after the frame are
        // ignored.
        int n = len.value - DATA_START - 2;
        ArrayRange crc = ByteUtils.readValue(frameBytes, new IntValue(DATA_START + n));
        // The CRC is checked before any header field is touched, so a corrupt frame leaves the
        // previous state intact.
        if (ByteUtils.crc(raw, DATA_START + n).value != crc.value) {
            return false;
        }
        FrameHeader header = header();
        FrameFields fields = fields();
        frame.trailer.value = crc.value;
        ((ByteValue) header.frameId).value = frameBytes[0].value;
        ((ByteValue) header.command).value = frameBytes[1].value;
        fields.dataRange = fields.dataLength = new ArrayRange(n);
        ((ByteValue) fields.route).value = frameBytes[4].value;
        ((IntValue) fields.informedId).value = ByteUtils.readInt(frameBytes, new IntValue(5)).value;
        ((ArrayRange) fields.messageFlag).value = ByteUtils.readValue(frameBytes, new IntValue(9)).value;
        // The command byte is turned back into an id with CommandUtils.typeOf, the counterpart of
        // the ordinal code written by setFile.
        id = CommandUtils.typeOf(frameBytes[1].value);
        this.frameBytes = frameBytes;
        // A frame without data calls clearData instead of decodeData.
        if (n > 0) {
            return decodeData(new ArrayRange(len.value), new IntValue(DATA_START), frameBytes);
        }
        clearData();
        return true;
    }

    /**
     * Looks at the start of a frame; len holds the bytes available. 0: too few to tell, -1: the
     * length field is out of range, 1: len now holds the whole frame length.
     */
    public static int peekLength(ByteValue[] frameBytes, ArrayRange len) {
        int available = Math.min(len.value, frameBytes.length);
        // The length field is at bytes 2 and 3, so at least 4 bytes are needed to read it.
        if (available < 4) {
            return 0;
        }
        int n = ByteUtils.readValue(frameBytes, new IntValue(2)).value;
        if (n < 0 || n > MAX_DATA) {
            return -1;
        }
        // len now holds the whole frame length: a data length of 0 gives 11 + 0 + 2 = 13.
        len.value = (short) (DATA_START + n + 2);
        return 1;
    }

    @Override
    public String toString() {
        return "Comando: " + id + " Estado: " + ((ArrayRange) fields().messageFlag).value + "\n";
    }

    /**
     * The header and fields always come from the frame chosen in the constructor.
     */
    private FrameHeader header() {
        return frame.header;
    }

    private FrameFields fields() {
        return frame.fields;
    }
}
