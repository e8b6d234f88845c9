// Stand-in for the transport library's scheduling task (obfuscated K0.a): stores the event, then reports to the callback.
package K0;

public final class a_2 implements Runnable {
    public final c_2 scheduler;
    public final F0.j_2 context;
    public final C0.f_2 callback;
    public final F0.i_2 event;
    public final int kind;

    public a_2(c_2 scheduler, F0.j_2 context, C0.f_2 callback, F0.i_2 event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.callback = callback;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // Only the event is persisted; the transport library first looks up the backend, and
            // it also schedules upload work under its guard.
            scheduler.eventStore.persist(context, event);
        } catch (RuntimeException e) {
            callback.a(e);
            return;
        }
        callback.a(null);
    }
}
