/*
 * Encodes and decodes nothing and reports size 0, so a request built with it is only header and
 * trailer; kind is ignored.
 */
package handlers;

import app.response.CommandData;
import values.ArrayRange;
import values.ByteValue;

/** The empty data of requests that carry none (reader info 6, end 4, server status query 8). */
public final class TimeoutTimer extends CommandData {

    public TimeoutTimer(int kind) {
    }

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        return true;
    }

    @Override
    public int size() {
        return 0;
    }
}
