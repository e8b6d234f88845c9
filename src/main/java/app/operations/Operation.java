/*
 * Formats one stored card operation as a single text line. toString starts with the date and a
 * space, then picks a layout by type: type 1 gives "Consulta", a masked number from the uid and
 * the formatted current balance; any other type gives the previous, current and loaded balances,
 * each followed by a space. type must be non-null, since the comparison unboxes it.
 */
package app.operations;

import com.sellanix.conexionmovilsube.SubeTransaction;

import app.response.HeaderBuffer;

import values.IntValue;
import values.ByteValue;

import util.CommandUtils;

public final class Operation {
    public String date;
    public Integer type;
    public HeaderBuffer uid;
    public Integer previousBalance;
    public Integer currentBalance;
    public Integer loadedBalance;
    public String ticketNumber;

    @Override
    public final String toString() {
        String textLine = this.date;
        String appendSpace = CommandUtils.concat(textLine, " ");
        // Type 1 shows the last four decimal digits of the first four uid bytes, read big-endian,
        // or all of them below 1000. For example, bytes 00 01 E2 40 give 123456, which prints as
        // XX3456.
        if (this.type == 1) {
            String serialNumber = CommandUtils.concat(appendSpace, "Consulta ");
            // uid must hold at least four bytes here.
            ByteValue[] bytes = this.uid.bytes;
            int byte0 = (bytes[0].value << 24) & 0xFF000000;
            int byte1 = (bytes[1].value << 16) & 0xFF0000;
            int byte2 = (bytes[2].value << 8) & 0xFF00;
            int byte3 = bytes[3].value & 0xFF;
            int combinedValue = byte0 | byte1 | byte2 | byte3;

            int value = new IntValue(combinedValue).value;
            String valueStr = Integer.valueOf(value).toString();

            serialNumber = CommandUtils.concatBuilder(serialNumber, "XX").append(valueStr.substring(Math.max(0, valueStr.length() - 4))).toString();
            serialNumber = CommandUtils.concat(serialNumber, " ");
            serialNumber = CommandUtils.newBuilder(serialNumber).append(SubeTransaction.formatAmount(this.currentBalance)).toString();
            return serialNumber;
        } else {
            // A null balance is appended as the text "null"; readOperation sets previousBalance
            // and loadedBalance only for type 2, so types other than 1 and 2 print "null" there.
            String str1 = CommandUtils.newBuilder(appendSpace).append(this.previousBalance).append(" ").toString();
            return CommandUtils.newBuilder(CommandUtils.newBuilder(str1).append(this.currentBalance).append(" ").toString())
                    .append(this.loadedBalance).append(" ").toString();
        }
    }
}
