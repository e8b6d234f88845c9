/*
 * Runnable with two modes chosen by the constructor. Mode 0 runs after a recharge step: if
 * recharges remain, it marks the transaction in progress and moves to the next recharge after one
 * second. Otherwise it waits delay milliseconds and finishes the transaction. Mode 1 hands the
 * stored int and message to a dispatcher's listener.
 */
package com.sellanix.conexionmovilsube;

import messaging.MessageDispatcher;
import values.IntValue;

import java.io.Serializable;

public final class DelayedTask implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object payload;
    public final int delay;

    public DelayedTask(SubeTransaction owner, IntValue recargas, int delay) {
        kind = 0;
        this.owner = owner;
        this.payload = recargas;
        this.delay = delay;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                SubeTransaction st = (SubeTransaction) owner;
                // payload is the recharge count; a count of zero or less skips straight to the
                // delayed finish below.
                if (((IntValue) payload).value > 0) {
                    // finished is tested and set under the transaction's lock, so only the first
                    // task to see it false sets inProgress; the inProgress read after unlocking
                    // can also be true from an earlier claim.
                    st.lock.lock();
                    try {
                        if (st.finished == false) {
                            st.finished = true;
                            st.inProgress = true;
                        }
                    }
                    finally {
                        st.lock.unlock();
                    }
                    if (st.inProgress) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            SubeTransaction.logError("En sleep" + e);
                        }
                        st.activity.applyNextRecarga();
                        return;
                    }
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    SubeTransaction.logError("En sleep");
                }
                st.finishTransaction();
                break;
            default:
                ((MessageDispatcher) owner).listener.onMessage(delay, (Serializable) payload);
                break;
        }
    }

    public DelayedTask(MessageDispatcher owner, int delay, Serializable message) {
        kind = 1;
        this.owner = owner;
        this.delay = delay;
        payload = message;
    }

}
