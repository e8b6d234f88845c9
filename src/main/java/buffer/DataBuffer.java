/*
 * A growable byte array in which only the first length bytes count. write appends, toArray returns
 * a copy of exactly length bytes, and clear resets the length without freeing the storage.
 */
package buffer;

/** A growable byte buffer; only the first length bytes are valid. */
public final class DataBuffer {
    public int length;
    private byte[] data = new byte[64];

    public DataBuffer() {
    }

    /** Appends the first n bytes of src. */
    public void write(byte[] src, int n) {
        if (length + n > data.length) {
            // The array grows to the larger of double its size or the size needed: length 60,
            // capacity 64 and n = 10 give 128.
            byte[] grown = new byte[Math.max(data.length * 2, length + n)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(src, 0, data, length, n);
        length += n;
    }

    public byte[] toArray() {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    public void clear() {
        // Old bytes stay in the array and are overwritten by later writes.
        length = 0;
    }
}
