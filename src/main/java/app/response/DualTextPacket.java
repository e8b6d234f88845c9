/*
 * A recharge result record: four i32 amounts at 0, 4, 8 and 12, then the logical-number text and
 * the ticket text from offset 16. The fields are typed Object, but the casts require IntValue for
 * the amounts and String for the texts. The size is 16 plus both text sizes: "123" and "" give 16
 * + 5 + 2 = 23.
 */
package app.response;

import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/**
 * Result record of a recharge: current, previous, loaded and still pending amounts in cents, the
 * card's logical number and the ticket number.
 */
public final class DualTextPacket extends CommandData {
    public Object currentBalance = new IntValue();
    public Object previousBalance = new IntValue();
    public Object loadedBalance = new IntValue();
    public Object pendingBalance = new IntValue();
    public Object logicalNumber = "";
    public Object ticketNumber = "";

    public DualTextPacket(int kind) {
    }

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        ByteUtils.writeInt(out, new IntValue(0), (IntValue) currentBalance);
        ByteUtils.writeInt(out, new IntValue(4), (IntValue) previousBalance);
        ByteUtils.writeInt(out, new IntValue(8), (IntValue) loadedBalance);
        ByteUtils.writeInt(out, new IntValue(12), (IntValue) pendingBalance);
        IntValue pos = new IntValue(16);
        putText(out, pos, (String) logicalNumber);
        putText(out, pos, (String) ticketNumber);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        // Only the fixed 16 bytes are checked here; the texts are bounded by getText against n.
        if (n.value < 16) {
            return false;
        }
        IntValue pos = new IntValue(16);
        String logical = getText(in, pos, n.value);
        // The ticket is read only when the logical number parsed. Both texts are checked before
        // any field is written, so a failed decode leaves every previous value in place.
        String ticket = logical == null ? null : getText(in, pos, n.value);
        if (ticket == null) {
            return false;
        }
        ((IntValue) currentBalance).value = ByteUtils.readInt(in, new IntValue(0)).value;
        ((IntValue) previousBalance).value = ByteUtils.readInt(in, new IntValue(4)).value;
        ((IntValue) loadedBalance).value = ByteUtils.readInt(in, new IntValue(8)).value;
        ((IntValue) pendingBalance).value = ByteUtils.readInt(in, new IntValue(12)).value;
        logicalNumber = logical;
        ticketNumber = ticket;
        return true;
    }

    @Override
    public int size() {
        return 16 + textSize((String) logicalNumber) + textSize((String) ticketNumber);
    }
}
