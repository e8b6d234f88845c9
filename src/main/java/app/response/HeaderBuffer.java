/*
 * The card uid as seven ByteValue holders, all created up front, so that putUid, getUid and
 * copyFrom can use .value directly.
 */
package app.response;

import values.ByteUtils;
import values.ByteValue;

/** The 7-byte card uid. */
public final class HeaderBuffer {
    public ByteValue[] bytes = new ByteValue[7];

    public HeaderBuffer() {
        ByteUtils.fill(bytes);
    }

    public void copyFrom(HeaderBuffer other) {
        ByteUtils.copy(bytes, other.bytes, 7);
    }
}
