/*
 * A firmware packet laid out as: sequence byte at 0, offset i32 at 1, end flag at 5, data length
 * u16 at 6, and data from 8. A null data array counts as zero bytes whatever dataLength holds,
 * both in size() and in the length written.
 */
package app.response;

import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/** One firmware packet (command 10): sequence, offset in the image, last flag, length, bytes. */
public final class FixedFieldPacket extends CommandData {
    public ByteValue sequence;
    public IntValue offset;
    public ByteValue end;
    public ArrayRange dataLength;
    public ByteValue[] data;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        // dataLength may not exceed the array: dataLength 3 with a 2-element data array is
        // refused.
        int length = data == null ? 0 : dataLength.value;
        if (n.value < size() || data != null && length > data.length) {
            return false;
        }
        out[0].value = sequence.value;
        ByteUtils.writeInt(out, new IntValue(1), offset);
        out[5].value = end.value;
        ByteUtils.writeShort(new ArrayRange(length), new IntValue(6), out);
        for (int i = 0; i < length; i++) {
            out[8 + i].value = data[i].value;
        }
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 8) {
            return false;
        }
        // The declared length must be covered by n: length 100 needs n of at least 108. Any bytes
        // beyond that are ignored, and a negative value is refused.
        int length = ByteUtils.readValue(in, new IntValue(6)).value;
        if (length < 0 || n.value < 8 + length) {
            return false;
        }
        sequence.value = in[0].value;
        offset.value = ByteUtils.readInt(in, new IntValue(1)).value;
        end.value = in[5].value;
        dataLength.value = (short) length;
        // Each decode makes a new array, so earlier packet data is never overwritten in place.
        data = new ByteValue[length];
        ByteUtils.copyRange(data, in, new IntValue(8), new IntValue(length));
        return true;
    }

    @Override
    public int size() {
        return 8 + (data == null ? 0 : dataLength.value);
    }
}
