// Stand-in for the transport library's default scheduler (obfuscated K0.c).
package K0;

import java.util.concurrent.Executor;

public final class c_2 {
    public final Executor b;
    public final G0.f_2 backends;
    public final L0.d workScheduler;
    public final M0.d eventStore;
    public final N0.c_2 guard;

    public c_2(Executor executor, G0.f_2 backends, L0.d workScheduler, M0.d eventStore, N0.c_2 guard) {
        this.b = executor;
        this.backends = backends;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }
}
