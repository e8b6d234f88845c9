// Stand-in for the transport library's runtime (obfuscated F0.v): two clocks and the scheduler.
package F0;

public final class v_2 {
    public interface Clock {
        long c();
    }

    public final Clock a;
    public final Clock b;
    public final Object c;

    public v_2(Clock wallClock, Clock uptimeClock, Object scheduler) {
        this.a = wallClock;
        this.b = uptimeClock;
        this.c = scheduler;
    }
}
