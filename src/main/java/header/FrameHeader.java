/*
 * frameId and command start as ByteValue objects, while version and transactionId stay null until
 * assigned; both constructors leave the same state.
 */
package header;

import values.ByteValue;

/**
 * Frame header: frameId and command code. The point-of-sale link uses the same class with version,
 * command and transactionId.
 */
public class FrameHeader {
    public final Object frameId = new ByteValue();
    public Object command = new ByteValue();
    public Object version, transactionId;

    public FrameHeader() {
    }

    public FrameHeader(int kind) {
    }
}
