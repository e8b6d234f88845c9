/*
 * A record holding only a length-prefixed text; its size is 2 plus the text length.
 */
package app.response;

import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/** The card server's answer to a status query (file 8): a text for the screen. */
public final class TextMessage extends CommandData {
    public ArrayRange length;
    public String text;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        // Only the text's own length is written; the length field plays no part in encoding.
        putText(out, new IntValue(0), text);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        String read = getText(in, new IntValue(0), n.value);
        if (read == null) {
            return false;
        }
        text = read;
        // The length field is updated from the decoded text, so it always matches after a
        // successful decode.
        length.value = (short) read.length();
        return true;
    }

    @Override
    public int size() {
        return textSize(text);
    }
}
