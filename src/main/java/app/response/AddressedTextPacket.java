/*
 * A reply record made of the ResponseFields, then an optional record chosen by the operation code,
 * then a length-prefixed text. Decoding reads the fields first, because record() depends on the
 * operation code and data length it has just read. Encoding writes dataLength from the chosen
 * record, so that the decoder's length check and record choice see the same value.
 */
package app.response;

import balance.BalanceData;
import results.ResponseFields;
import values.ArrayRange;
import values.ByteValue;
import values.IntValue;

/**
 * The card server's result (file 4): ResponseFields, the record its operation code names
 * (BalanceData for 1, DualTextPacket for 2, for 3 the one whose size is the record length), and a
 * text.
 */
public final class AddressedTextPacket extends CommandData {
    public ResponseFields fields;
    public DualTextPacket balances;
    public BalanceData balance;
    public String message;

    /**
     * For code 3 the record is chosen by size: with dataLength 6 and a BalanceData whose logical
     * number is empty (4 + 2 = 6), balance wins. A length that matches neither record gives no
     * record, and its bytes are skipped.
     */
    private CommandData record() {
        switch (((ByteValue) fields.operationCode).value) {
            case 1:
                return balance;
            case 2:
                return balances;
            case 3:
                int length = ((ArrayRange) fields.dataLength).value;
                return balance.size() == length ? balance : balances.size() == length ? balances : null;
            default:
                return null;
        }
    }

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        CommandData record = record();
        ((ArrayRange) fields.dataLength).value = (short) (record == null ? 0 : record.size());
        IntValue pos = new IntValue(0);
        if (!putData(out, pos, fields) || record != null && !putData(out, pos, record)) {
            return false;
        }
        putText(out, pos, message);
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        IntValue pos = new IntValue(0);
        if (n.value < fields.size() || !getData(in, pos, fields.size(), fields)) {
            return false;
        }
        int length = ((ArrayRange) fields.dataLength).value;
        // A negative length, or one that runs past n, refuses the reply before any record byte is
        // read.
        if (length < 0 || pos.value + length > n.value) {
            return false;
        }
        CommandData record = record();
        if (record != null && !getData(in, pos, length, record)) {
            return false;
        }
        // The text always starts right after the declared record length, whether the record was
        // decoded or skipped.
        pos.value = fields.size() + length;
        String text = getText(in, pos, n.value);
        if (text == null) {
            return false;
        }
        message = text;
        return true;
    }

    @Override
    public int size() {
        CommandData record = record();
        return fields.size() + (record == null ? 0 : record.size()) + textSize(message);
    }
}
