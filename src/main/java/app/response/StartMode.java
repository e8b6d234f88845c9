/*
 * A one-byte record carrying the start target; both directions need n of at least 1, and any
 * further bytes are ignored.
 */
package app.response;

import values.ArrayRange;
import values.ByteValue;

/** What the reader starts after command 7: 1 the bootloader, 0 the application. */
public final class StartMode extends CommandData {
    public int startTarget;

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < 1) {
            return false;
        }
        out[0].value = (byte) startTarget;
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 1) {
            return false;
        }
        // The signed byte is stored as it is, so values above 127 come out negative.
        startTarget = in[0].value;
        return true;
    }

    @Override
    public int size() {
        return 1;
    }
}
