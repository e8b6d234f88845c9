/*
 * A fixed 8-byte record of two little-endian i32 values at offsets 0 and 4, so both directions
 * refuse n below 8.
 */
package app.response;

import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/** Announces a firmware image to the bootloader (command 9): its length and its CRC. */
public final class FirmwareLengthData extends CommandData {
    public IntValue firmwareLength;
    public IntValue descriptorLength;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        ByteUtils.writeInt(out, new IntValue(0), firmwareLength);
        ByteUtils.writeInt(out, new IntValue(4), descriptorLength);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        // Values are copied into the existing holders, so both holders must be set before decode.
        firmwareLength.value = ByteUtils.readInt(in, new IntValue(0)).value;
        descriptorLength.value = ByteUtils.readInt(in, new IntValue(4)).value;
        return true;
    }

    @Override
    public int size() {
        return 8;
    }
}
