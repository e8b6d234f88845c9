/*
 * A one-byte record carrying the wait time; both directions need n of at least 1.
 */
package app.response;

import values.ArrayRange;
import values.ByteValue;

/** Card read request (command 5): how many seconds the reader waits for a card. */
public final class TimeoutData extends CommandData {
    public ByteValue timeout;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < 1) {
            return false;
        }
        out[0].value = timeout.value;
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 1) {
            return false;
        }
        // The byte is kept signed as read, so values above 127 come out negative.
        timeout.value = in[0].value;
        return true;
    }

    @Override
    public int size() {
        return 1;
    }
}
