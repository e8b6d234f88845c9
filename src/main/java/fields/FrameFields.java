package fields;

import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/**
 * Frame fields after the header, each reachable under the names its callers use: route byte,
 * terminal id, status word (0 = ok) and data length.
 */
public class FrameFields {
    public final Object route = new ByteValue(), responseCode = route, commandCategory = route;
    public final Object informedId = new IntValue(), status = informedId, dataRecordLength = informedId;
    public final Object messageFlag = new ArrayRange(), enabled = messageFlag;
    public Object dataRange = new ArrayRange(), responseId = dataRange, dataLength = dataRange;
}
