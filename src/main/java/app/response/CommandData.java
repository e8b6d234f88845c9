/*
 * Base of every data record, with helpers that move one shared IntValue cursor forward so that a
 * subclass can chain its puts and gets. The put helpers do no bounds checks; each encode first
 * checks n against size(), and the get helpers trust the count they are given. putData and getData
 * nest one record inside another by encoding or decoding it into its own zero-based array.
 */
package app.response;

import buffer.DataBuffer;
import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/**
 * The data part of a frame. encode writes size() bytes into out, decode reads n bytes; both
 * return false when n is too short. Multi-byte fields are little-endian, a text is a u16 length
 * followed by its ISO-8859-1 bytes.
 */
public abstract class CommandData {

    public abstract boolean encode(ByteValue[] out, ArrayRange n);

    public abstract boolean decode(ByteValue[] in, ArrayRange n);

    public abstract int size();

    /**
     * The size is the 2 length bytes plus one byte per char, so "ab" takes 4.
     */
    protected static int textSize(String text) {
        return 2 + text.length();
    }

    protected static void putBytes(ByteValue[] out, IntValue pos, byte[] src, int count) {
        for (int i = 0; i < count; i++) {
            out[pos.value++].value = src[i];
        }
    }

    /**
     * Only the low 8 bits of each char are written, which matches the unsigned byte-to-char
     * mapping in getText.
     */
    protected static void putText(ByteValue[] out, IntValue pos, String text) {
        int length = text.length();
        // The length is written low byte first: 300 (0x12C) becomes 0x2C then 0x01.
        out[pos.value++].value = (byte) length;
        out[pos.value++].value = (byte) (length >> 8);
        for (int i = 0; i < length; i++) {
            out[pos.value++].value = (byte) text.charAt(i);
        }
    }

    protected static byte[] getBytes(ByteValue[] in, IntValue pos, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = in[pos.value++].value;
        }
        return bytes;
    }

    /** The text at pos, or null if it does not fit before end. */
    protected static String getText(ByteValue[] in, IntValue pos, int end) {
        // The two length bytes themselves must fit before end.
        if (pos.value + 2 > end) {
            return null;
        }
        // Both bytes are masked, so the length is read unsigned, from 0 to 65535.
        int length = (in[pos.value].value & 0xff) | (in[pos.value + 1].value & 0xff) << 8;
        if (pos.value + 2 + length > end) {
            return null;
        }
        // pos moves only after the whole text is known to fit, so a null result leaves the cursor
        // untouched.
        pos.value += 2;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (in[pos.value++].value & 0xff);
        }
        return new String(chars);
    }

    /** Replaces the buffer's content with the count bytes at pos. */
    protected static void getBuffer(ByteValue[] in, IntValue pos, int count, DataBuffer target) {
        target.clear();
        target.write(getBytes(in, pos, count), count);
    }

    protected static void putUid(ByteValue[] out, IntValue pos, HeaderBuffer uid) {
        for (int i = 0; i < 7; i++) {
            out[pos.value++].value = uid.bytes[i].value;
        }
    }

    protected static void getUid(ByteValue[] in, IntValue pos, HeaderBuffer uid) {
        for (int i = 0; i < 7; i++) {
            uid.bytes[i].value = in[pos.value++].value;
        }
    }

    /** Encodes part at pos. */
    protected static boolean putData(ByteValue[] out, IntValue pos, CommandData part) {
        // The part is encoded into an array of exactly its own size, so its fixed offsets start at
        // 0; the bytes are then copied in at pos.
        int count = part.size();
        ByteValue[] bytes = new ByteValue[count];
        ByteUtils.fill(bytes);
        // A refusing part aborts the copy, and pos stays where it was.
        if (!part.encode(bytes, new ArrayRange(count))) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            out[pos.value++].value = bytes[i].value;
        }
        return true;
    }

    /** Decodes part from the count bytes at pos. */
    protected static boolean getData(ByteValue[] in, IntValue pos, int count, CommandData part) {
        ByteValue[] bytes = new ByteValue[count];
        // The sub-array likewise starts at 0 for the part's own offsets. pos is advanced by count
        // even when the part's decode then fails.
        ByteUtils.copyRange(bytes, in, pos, new IntValue(count));
        pos.value += count;
        return part.decode(bytes, new ArrayRange(count));
    }
}
