/*
 * listener starts null and is assigned directly by whoever owns the dispatcher.
 */
package messaging;

import java.io.Serializable;

/**
 * Hands a message to its listener; DelayedTask kind 1 runs the hand-over.
 */
public class MessageDispatcher {

    public interface Listener {
        void onMessage(int what, Serializable data);
    }

    public Listener listener;
}
