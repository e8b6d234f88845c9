/*
 * Returns a fresh AdapterUpdater of kind 4. Each of its five fields gets its own zero ArrayRange,
 * so messages share no state.
 */
package messages;

import app.dispatch.AdapterUpdater;
import values.ArrayRange;

/**
 * Builds the point-of-sale reply header (AdapterUpdater kind 4): version, command, transaction id,
 * reply code and crc, all zero until the caller sets them.
 */
public final class MessageFactory {

    private MessageFactory() {
    }

    public static AdapterUpdater create() {
        AdapterUpdater msg = new AdapterUpdater(4);
        msg.primary = new ArrayRange(0);
        msg.secondary = new ArrayRange(0);
        msg.updates = new ArrayRange(0);
        msg.dispatcher = new ArrayRange(0);
        msg.owner = new ArrayRange(0);
        return msg;
    }
}
