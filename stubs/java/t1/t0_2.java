// Stand-in for the measurement library's service container (obfuscated t1.t0): its logger f,
// worker n and configuration d.
package t1;

import java.util.HashSet;
import java.util.Set;

public class t0_2 {
    public static class Config {
        public final Set<F_2> enabled = new HashSet<>();

        public boolean t(String packageName, F_2 flag) {
            return enabled.contains(flag);
        }
    }

    public final X_2 f;
    public final q0_2 n;
    public final Config d = new Config();

    public t0_2(X_2 logger, q0_2 worker) {
        this.f = logger;
        this.n = worker;
    }

    // Refuses a component that was not created.
    public static void l(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }
}
