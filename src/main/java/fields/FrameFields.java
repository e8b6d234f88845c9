/*
 * Groups a frame's body values. Each alias names the same object as the field before it, so
 * writing through either name changes both.
 */
package fields;

import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/**
 * Frame fields after the header: route byte, terminal id, status word (0 = ok) and data length.
 * The route and the terminal id are also reachable under the names ProxSession uses.
 */
public class FrameFields {
    public final Object route = new ByteValue(), commandCategory = route;
    public final Object informedId = new IntValue(), dataRecordLength = informedId;
    public final Object messageFlag = new ArrayRange();
    /**
     * These two are not final; reassigning one later does not move the other.
     */
    public Object dataRange = new ArrayRange(), dataLength = dataRange;
}
