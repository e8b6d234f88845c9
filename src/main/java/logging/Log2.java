/*
 * Static helpers for the updater. The log methods do nothing and sleepMs pauses. exchange does one
 * request and reply with the reader through MainMenu.write and MainMenu.read.
 */
package logging;

import app.response.LinkFrame;
import app.response.BootloaderCommand;
import buffer.DataBuffer;
import com.sellanix.conexionmovilsube.MainMenu;
import values.ArrayRange;
import values.ByteValue;

/** The updater's log calls (stripped), its pauses, and its command exchange with the reader. */
public final class Log2 {

    private Log2() {
    }

    public static void logInfo() {
    }

    public static void logError() {
    }

    public static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Sends cmd to the reader and reads its reply into resp. True only for a whole, parsable reply
     * to the same command whose status is 0.
     */
    public static boolean exchange(BootloaderCommand cmd, BootloaderCommand resp) {
        DataBuffer buffer = new DataBuffer();
        if (!cmd.writeTo(buffer) || !MainMenu.write(buffer)) {
            return false;
        }
        // The same buffer is emptied and reused to collect the reply.
        buffer.clear();
        if (!MainMenu.read(buffer, 2000)) {
            return false;
        }
        ArrayRange total = new ArrayRange(buffer.length);
        // Only a peekLength result of 1 goes on; total then holds the length the loop waits for.
        if (LinkFrame.peekLength(ByteValue.fromBytes(buffer.toArray()), total) != 1) {
            return false;
        }
        // Reads in 2000 ms steps until total.value bytes are in. A failed read ends the loop, and
        // readFrom then judges the partial buffer.
        while (buffer.length < total.value && MainMenu.read(buffer, 2000)) {
        }
        ArrayRange status = new ArrayRange();
        // The file check ties the reply to this request; the status must also decode and be 0.
        return resp.readFrom(buffer) && resp.getFile() == cmd.getFile() && resp.checkStatus(status) && status.value == 0;
    }
}
