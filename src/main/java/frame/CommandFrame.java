/*
 * Each frame creates its own header, fields and trailer objects; dataRecord is the same object as
 * fields, not a copy.
 */
package frame;

import fields.FrameFields;
import header.FrameHeader;
import values.ArrayRange;

/** The parts of one frame: header, fields (also named dataRecord) and the CRC trailer. */
public class CommandFrame {
    public final FrameHeader header = new FrameHeader();
    public final FrameFields fields = new FrameFields(), dataRecord = fields;
    public final ArrayRange trailer = new ArrayRange();
}
