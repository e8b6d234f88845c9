/*
 * Round-trips BootloaderCommand frames through DataBuffer: a start request built by
 * startBootloaderFrame and an error reply written by hand. It then checks that a truncated frame
 * and one with a flipped bit are both refused.
 */
package app.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.response.LinkFrame;
import buffer.DataBuffer;
import fields.FrameFields;
import org.junit.Test;
import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

public class FrameCodecTest {

    private static FrameFields fields(LinkFrame command) {
        return command.frame.fields;
    }

    private static DataBuffer startBootloaderFrame() {
        BootloaderCommand command = new BootloaderCommand();
        // File 7 and id 0x01020304 are the values the round trip checks; setBootloaderMode(true)
        // shows up as startTarget 1.
        command.init(new ByteValue((byte) 0), 7, new ByteValue((byte) 2), new IntValue(0x01020304));
        command.setBootloaderMode(true);
        DataBuffer out = new DataBuffer();
        assertTrue(command.writeTo(out));
        return out;
    }

    @Test
    public void requestRoundTripsThroughTheCodec() {
        DataBuffer wire = startBootloaderFrame();
        assertEquals(14, wire.length);

        BootloaderCommand received = new BootloaderCommand(1);
        assertTrue(received.readFrom(wire));
        assertEquals(7, received.getFile());
        assertEquals(1, ((StartMode) received.data).startTarget);
        assertEquals(0x01020304, ((IntValue) fields(received).informedId).value);
    }

    @Test
    public void errorReplyCarriesStatusAndExtendedCode() {
        BootloaderCommand reply = new BootloaderCommand(2);
        reply.init(new ByteValue((byte) 0), 5, new ByteValue((byte) 2), new IntValue(9));
        reply.clearData();
        ((ArrayRange) fields(reply).messageFlag).value = (short) 0x9301;
        fields(reply).dataRange = new ArrayRange(4);
        reply.reportedId.value = 0x6404;
        DataBuffer wire = new DataBuffer();
        assertTrue(reply.writeTo(wire));

        BootloaderCommand parsed = new BootloaderCommand(2);
        ArrayRange status = new ArrayRange();
        assertTrue(parsed.readFrom(wire));
        // checkStatus returns true and copies the status into the holder passed in.
        assertTrue(parsed.checkStatus(status));
        assertEquals((short) 0x9301, status.value);
        assertEquals(0x6404, parsed.reportedId.value);
    }

    @Test
    public void badCrcAndShortFramesAreRefused() {
        byte[] frame = startBootloaderFrame().toArray();
        ArrayRange len = new ArrayRange(3);
        // With only 3 bytes on hand peekLength gives 0. With the whole frame it gives 1, and len
        // still holds the 14.
        assertEquals(0, LinkFrame.peekLength(ByteValue.fromBytes(frame), len));
        len.value = (short) frame.length;
        assertEquals(1, LinkFrame.peekLength(ByteValue.fromBytes(frame), len));
        assertEquals(frame.length, len.value);

        DataBuffer shorter = new DataBuffer();
        shorter.write(frame, frame.length - 1);
        // A frame one byte short of complete is refused.
        assertFalse(new BootloaderCommand(1).readFrom(shorter));

        // Flipping the low bit of byte 11 keeps the frame at 14 bytes, so this refusal is not the
        // short-frame case.
        frame[11] ^= 1;
        DataBuffer corrupted = new DataBuffer();
        corrupted.write(frame, frame.length);
        assertFalse(new BootloaderCommand(1).readFrom(corrupted));
    }
}
