/*
 * A request record with a fixed 12-byte head: userId as an i32 at 0, the operation code at 4, the
 * 7-byte uid at 5 to 11, and then the card data up to the end. size() and both directions use this
 * head, so the data length is always the frame's data length minus 12.
 */
package app.response;

import buffer.DataBuffer;
import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/** First request to the card server (file 2): user id, operation (1 balance, 2 recharge), uid, card data. */
public final class AddressedBinaryPacket extends CommandData {
    public IntValue userId;
    public ByteValue operationCode;
    public HeaderBuffer uid;
    public DataBuffer encryptedData;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        // n is the space the caller offers, not out.length; all writes below assume at least
        // size() slots.
        if (n.value < size()) {
            return false;
        }
        ByteUtils.writeInt(out, new IntValue(0), userId);
        IntValue pos = new IntValue(4);
        out[pos.value++].value = operationCode.value;
        putUid(out, pos, uid);
        putBytes(out, pos, encryptedData.toArray(), encryptedData.length);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 12) {
            return false;
        }
        userId.value = ByteUtils.readInt(in, new IntValue(0)).value;
        IntValue pos = new IntValue(4);
        operationCode.value = in[pos.value++].value;
        getUid(in, pos, uid);
        // Every byte after the head is card data, so n = 30 yields 18 bytes. getBuffer clears the
        // buffer first, so no bytes from an earlier decode remain.
        getBuffer(in, pos, n.value - 12, encryptedData);
        return true;
    }

    @Override
    public int size() {
        return 12 + encryptedData.length;
    }
}
