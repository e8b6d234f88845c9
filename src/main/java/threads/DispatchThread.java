/*
 * Polls one SubeTransaction every 500 ms on a daemon thread. Once LIMIT_MS (two minutes) has
 * passed with none of its finished, timedOut or cancelled flags set, it logs and calls
 * cancelOperation(null). An interrupt ends the watch without cancelling.
 */
package threads;

import com.sellanix.conexionmovilsube.SubeTransaction;

/**
 * kind 1 watches one transaction: one that has neither shown its result nor finished nor been
 * cancelled within LIMIT_MS is cancelled as the page's cancel would do it.
 */
public final class DispatchThread extends Thread {

    public static final long LIMIT_MS = 120000L;

    public final Object target;
    public final int kind;

    public DispatchThread(Object target, int kind) {
        this.target = target;
        this.kind = kind;
        setDaemon(true);
    }

    @Override public void run() {
        SubeTransaction transaction = (SubeTransaction) target;
        long deadline = System.currentTimeMillis() + LIMIT_MS;
        while (true) {
            // The flags are read under the transaction's lock, and the lock is released before
            // cancelOperation runs.
            transaction.lock.lock();
            try {
                if (transaction.finished || transaction.timedOut || transaction.cancelled) {
                    return;
                }
            } finally {
                transaction.lock.unlock();
            }
            // Flags are checked before the deadline, so a transaction seen finished on the last
            // poll is never cancelled.
            if (System.currentTimeMillis() >= deadline) {
                SubeTransaction.logError("Tiempo de operacion agotado, se cancela");
                transaction.cancelOperation(null);
                return;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
