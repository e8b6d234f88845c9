/*
 * A record of the 7-byte uid, a length-prefixed text and the card data, where the data takes
 * whatever follows the text. size() adds the three parts, and decode needs at least the uid before
 * it reads the text.
 */
package app.response;

import buffer.DataBuffer;
import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/** File 3 both ways: uid, a text for the screen, and the data for (or from) the card. */
public final class TextBinaryPacket extends CommandData {
    public HeaderBuffer uid;
    public String message;
    public DataBuffer encryptedData;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        IntValue pos = new IntValue(0);
        putUid(out, pos, uid);
        putText(out, pos, message);
        putBytes(out, pos, encryptedData.toArray(), encryptedData.length);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 7) {
            return false;
        }
        IntValue pos = new IntValue(0);
        getUid(in, pos, uid);
        // The uid is already overwritten when the text does not fit, and false is then returned.
        String text = getText(in, pos, n.value);
        if (text == null) {
            return false;
        }
        message = text;
        // All bytes after the text are data: with n = 20 and the text "ab", pos is 7 + 4 = 11,
        // leaving 9 data bytes.
        getBuffer(in, pos, n.value - pos.value, encryptedData);
        return true;
    }

    @Override
    public int size() {
        return 7 + textSize(message) + encryptedData.length;
    }
}
