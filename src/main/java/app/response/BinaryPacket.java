/*
 * A record of the 7-byte uid followed by a payload that fills the rest of the data. The fixed uid
 * is why 7 bytes is the minimum in both directions.
 */
package app.response;

import buffer.DataBuffer;
import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/** Card uid and the card's data: the reader's answer to a card read (5) and both sides of 3. */
public final class BinaryPacket extends CommandData {
    public HeaderBuffer uid;
    public DataBuffer payload;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        IntValue pos = new IntValue(0);
        putUid(out, pos, uid);
        putBytes(out, pos, payload.toArray(), payload.length);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 7) {
            return false;
        }
        IntValue pos = new IntValue(0);
        getUid(in, pos, uid);
        // All bytes after the uid are payload, so n = 7 decodes to an empty payload.
        getBuffer(in, pos, n.value - 7, payload);
        return true;
    }

    @Override
    public int size() {
        return 7 + payload.length;
    }
}
