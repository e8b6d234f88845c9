/*
 * A balance result record: amount as an i32 at 0, then the logical-number text from offset 4. The
 * fields are typed Object, but the casts require IntValue for the amount and String for the text;
 * "12345" gives a size of 4 + 2 + 5 = 11.
 */
package balance;

import app.response.CommandData;
import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/** Result record of a balance query: the card's balance in cents and its logical number. */
public final class BalanceData extends CommandData {
    public Object amount = new IntValue();
    public Object logicalNumber = "";

    public BalanceData(int kind) {
    }

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        ByteUtils.writeInt(out, new IntValue(0), (IntValue) amount);
        putText(out, new IntValue(4), (String) logicalNumber);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < 4) {
            return false;
        }
        // The text is parsed before the amount is written, so a failed decode leaves both fields
        // unchanged.
        String text = getText(in, new IntValue(4), n.value);
        if (text == null) {
            return false;
        }
        ((IntValue) amount).value = ByteUtils.readInt(in, new IntValue(0)).value;
        logicalNumber = text;
        return true;
    }

    @Override
    public int size() {
        return 4 + textSize((String) logicalNumber);
    }
}
