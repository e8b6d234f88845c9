/*
 * Converts between ByteValue holder arrays and raw bytes, builds hex text for logs, and packs 16-
 * and 32-bit fields into holder arrays. It also computes the CRC over raw bytes. sizeOf and
 * lengthOf give the field and payload widths callers need to place fields.
 */
package values;

import app.response.CommandData;

/**
 * Static helpers over ByteValue buffers and raw bytes. Multi-byte fields are little-endian;
 * readers and writers leave the cursor where it is, callers add sizeOf themselves.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Puts a fresh zero holder in every slot. */
    public static void fill(ByteValue[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = new ByteValue();
        }
    }

    /** Copies the values of the first n slots; slots after n are left alone. */
    public static void copy(ByteValue[] dst, ByteValue[] src, int n) {
        // dst slots must already hold objects, as after fill; a null slot throws
        // NullPointerException.
        for (int i = 0; i < n; i++) {
            dst[i].value = src[i].value;
        }
    }

    /** New holders for n values of src from srcOffset on, so dst needs no filling first. */
    public static void copyRange(ByteValue[] dst, ByteValue[] src, IntValue srcOffset, IntValue n) {
        for (int i = 0; i < n.value; i++) {
            // Reads src from srcOffset up to srcOffset + n - 1, so src must reach that far or
            // ArrayIndexOutOfBoundsException is thrown.
            dst[i] = new ByteValue(src[srcOffset.value + i].value);
        }
    }

    public static void clear(byte[] b, int n) {
        for (int i = 0; i < n; i++) {
            b[i] = 0;
        }
    }

    public static void copyBytes(byte[] dst, byte[] src, int n) {
        System.arraycopy(src, 0, dst, 0, n);
    }

    public static void copyBytesAt(byte[] dst, int offset, byte[] src, int n) {
        System.arraycopy(src, 0, dst, offset, n);
    }

    /** Hex dump for the logs, e.g. "0A 1F". */
    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // & 0xff prints a negative byte in unsigned form: -1 gives FF, not FFFFFFFF. An empty
            // array gives an empty string.
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    /** The 16-bit value at pos. */
    public static ArrayRange readValue(ByteValue[] b, IntValue pos) {
        int p = pos.value;
        // Low byte first: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give -1 after the
        // short cast.
        return new ArrayRange((b[p].value & 0xff) | (b[p + 1].value & 0xff) << 8);
    }

    /** The 32-bit value at pos. */
    public static IntValue readInt(ByteValue[] b, IntValue pos) {
        int p = pos.value;
        int v = 0;
        for (int i = 3; i >= 0; i--) {
            // Loops from the highest of the four bytes down, so b[p] ends as the low byte; 0x04,
            // 0x03, 0x02, 0x01 give 0x01020304.
            v = v << 8 | (b[p + i].value & 0xff);
        }
        return new IntValue(v);
    }

    public static void writeInt(ByteValue[] b, IntValue pos, IntValue v) {
        for (int i = 0; i < 4; i++) {
            b[pos.value + i].value = (byte) (v.value >> 8 * i);
        }
    }

    /** Note the argument order: value, cursor, buffer. */
    public static void writeShort(ArrayRange v, IntValue pos, ByteValue[] b) {
        b[pos.value].value = (byte) v.value;
        b[pos.value + 1].value = (byte) (v.value >> 8);
    }

    /** Encoded size of a 32-bit field. */
    public static IntValue sizeOf(IntValue v) {
        // The argument is ignored; the width comes from the overload chosen by its static type.
        return new IntValue(4);
    }

    /** Encoded size of a 16-bit field. */
    public static IntValue sizeOf(ArrayRange v) {
        return new IntValue(2);
    }

    /** Encoded size of x, as a LongValue. */
    public static LongValue longSizeOf(IntValue x) {
        return new LongValue(sizeOf(x).value);
    }

    public static LongValue longSizeOf(ArrayRange x) {
        return new LongValue(sizeOf(x).value);
    }

    /** Encoded byte length of a payload. */
    public static IntValue lengthOf(CommandData data) {
        return new IntValue(data.size());
    }

    /**
     * CRC-16/CCITT-FALSE over data[0..n): polynomial 0x1021, initial 0xFFFF, no reflection, no
     * final xor. Always a new holder.
     */
    public static ArrayRange crc(byte[] data, int n) {
        int crc = 0xffff;
        for (int i = 0; i < n; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // crc grows past 16 bits as it shifts, but only bit 15 is tested and the higher
                // bits never reach the low sixteen, which the short cast keeps.
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        // With n of 0 the loop is skipped, and 0xFFFF comes back as -1.
        return new ArrayRange(crc);
    }
}
