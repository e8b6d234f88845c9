/*
 * Wraps one signed byte. fromBytes and toBytes convert whole arrays both ways with a new holder
 * per element, giving the same bytes after a round trip.
 */
package values;

/** One byte held by reference, so a callee can fill it in for its caller. */
public class ByteValue {
    public byte value;

    public ByteValue() {
    }

    public ByteValue(byte value) {
        this.value = value;
    }

    /** A new holder for every byte of b. */
    public static ByteValue[] fromBytes(byte[] b) {
        ByteValue[] values = new ByteValue[b.length];
        for (int i = 0; i < b.length; i++) {
            values[i] = new ByteValue(b[i]);
        }
        return values;
    }

    public static byte[] toBytes(ByteValue[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = values[i].value;
        }
        return b;
    }

    @Override
    public String toString() {
        // Signed decimal: byte 0xFF prints as -1.
        return String.valueOf(value);
    }
}
