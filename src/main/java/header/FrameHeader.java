package header;

import values.ByteValue;

/**
 * Frame header: frameId (also protocol, encryptionFlag) and command code (also commandCode). The
 * point-of-sale link uses the same class with version, command and transactionId.
 */
public class FrameHeader {
    public final Object frameId = new ByteValue(), protocol = frameId, encryptionFlag = frameId;
    public Object command = new ByteValue();
    public final Object commandCode = command;
    public Object version, transactionId;

    public FrameHeader() {
    }

    public FrameHeader(int kind) {
    }
}
