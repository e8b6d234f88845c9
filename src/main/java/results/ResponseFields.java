/*
 * Maps the 26-byte result head between its typed fields and a ByteValue buffer. encode and decode
 * both refuse a count below size() without touching the buffer, then walk the same layout. The id
 * sits in bytes 0..7, little-endian. The uid and operation code go through a running cursor
 * starting at 8. The user code and data length sit at fixed offsets 20 and 24.
 */
package results;

import app.response.CommandData;
import app.response.HeaderBuffer;
import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;
import values.LongValue;

/**
 * Head of the card server's result (file 4): transaction id, uid, operation (1 balance, 2
 * recharge), result and user codes, and the length of the record that follows. 26 bytes.
 */
public final class ResponseFields extends CommandData {
    public Object transactionId = new LongValue();
    public Object uid = new HeaderBuffer();
    public Object operationCode = new ByteValue();
    public Object resultCode = new IntValue();
    public Object userCode = new IntValue();
    public Object dataLength = new ArrayRange();

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        long id = ((LongValue) transactionId).value;
        for (int i = 0; i < 8; i++) {
            // Lowest byte first: id 0x0102 gives out[0]=0x02, out[1]=0x01 and zeros up to out[7].
            out[i].value = (byte) (id >> 8 * i);
        }
        IntValue pos = new IntValue(8);
        putUid(out, pos, (HeaderBuffer) uid);
        out[pos.value++].value = ((ByteValue) operationCode).value;
        ByteUtils.writeInt(out, pos, (IntValue) resultCode);
        // writeInt leaves the cursor unmoved, so the later fields use fixed offsets; 24 plus the
        // 2-byte length gives the 26 of size().
        ByteUtils.writeInt(out, new IntValue(20), (IntValue) userCode);
        ByteUtils.writeShort((ArrayRange) dataLength, new IntValue(24), out);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        long id = 0;
        for (int i = 7; i >= 0; i--) {
            // Walking from byte 7 down rebuilds the little-endian id; & 0xff keeps negative bytes
            // from spreading ones into the high bits.
            id = id << 8 | (in[i].value & 0xff);
        }
        ((LongValue) transactionId).value = id;
        IntValue pos = new IntValue(8);
        getUid(in, pos, (HeaderBuffer) uid);
        ((ByteValue) operationCode).value = in[pos.value++].value;
        ((IntValue) resultCode).value = ByteUtils.readInt(in, pos).value;
        ((IntValue) userCode).value = ByteUtils.readInt(in, new IntValue(20)).value;
        ((ArrayRange) dataLength).value = ByteUtils.readValue(in, new IntValue(24)).value;
        return true;
    }

    @Override
    public int size() {
        return 26;
    }
}
