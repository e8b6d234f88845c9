/*
 * The reader's info as a fixed 10-byte record: patch, minor and major at 0 to 2, reportedId as an
 * i32 at 3 to 6, and hardware minor, hardware major and state at 7 to 9. Both directions refuse n
 * below 10. read hands the decoded values out to the caller's own holders.
 */
package app.response;

import values.ArrayRange;
import values.ByteUtils;
import values.ByteValue;
import values.IntValue;

/**
 * The reader's info (answer to command 6): firmware patch, minor, major, terminal id, hardware
 * minor, major and state (0 application running, 1 bootloader with a valid application).
 */
public final class InfoCommand extends CommandData {
    public ByteValue patch;
    public ByteValue minor;
    public ByteValue major;
    public IntValue reportedId;
    public ByteValue hardwareMinor;
    public ByteValue hardwareMajor;
    public ByteValue state;
    /**
     * Only a successful decode sets this to true; nothing here sets it back to false.
     */
    public boolean ready;

    /** Copies the values into the caller's holders. */
    public void read(ByteValue patch, ByteValue minor, ByteValue major, IntValue id, ByteValue hwMinor,
                     ByteValue hwMajor, ByteValue state) {
        patch.value = this.patch.value;
        minor.value = this.minor.value;
        major.value = this.major.value;
        id.value = reportedId.value;
        hwMinor.value = hardwareMinor.value;
        hwMajor.value = hardwareMajor.value;
        state.value = this.state.value;
    }

    @Override
    public boolean encode(ByteValue[] out, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        out[0].value = patch.value;
        out[1].value = minor.value;
        out[2].value = major.value;
        ByteUtils.writeInt(out, new IntValue(3), reportedId);
        out[7].value = hardwareMinor.value;
        out[8].value = hardwareMajor.value;
        out[9].value = state.value;
        return true;
    }

    @Override
    public boolean decode(ByteValue[] in, ArrayRange n) {
        if (n.value < size()) {
            return false;
        }
        patch.value = in[0].value;
        minor.value = in[1].value;
        major.value = in[2].value;
        reportedId.value = ByteUtils.readInt(in, new IntValue(3)).value;
        hardwareMinor.value = in[7].value;
        hardwareMajor.value = in[8].value;
        state.value = in[9].value;
        ready = true;
        return true;
    }

    @Override
    public int size() {
        return 10;
    }
}
