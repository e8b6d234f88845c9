/*
 * The constructor boxes its boolean into the Object field; read later sets it to Boolean.TRUE.
 */
package transport;

/** Outcome flag of one read from the card server: timedOut is TRUE when the read timed out. */
public final class ReadStatus {
    public Object timedOut;

    public ReadStatus(int kind, boolean timedOut) {
        this.timedOut = timedOut;
    }
}
