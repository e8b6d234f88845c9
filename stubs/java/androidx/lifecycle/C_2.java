// Stand-in for the AndroidX process lifecycle owner (obfuscated C_2): started and resumed
// counters, two flags and the registry that receives the events.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class C_2 {
    public static class Registry {
        public final List<l> events = new ArrayList<>();

        public void d(l event) {
            events.add(event);
        }
    }

    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public final Registry f = new Registry();
}
