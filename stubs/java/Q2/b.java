// Stand-in for a Firebase component built from a set of Q2.a_2 and the shared registry (obfuscated Q2.b).
package Q2;

import java.util.Set;

public final class b {
    public final Set a;
    public final c_2 b;

    public b(Set members, c_2 registry) {
        this.a = members;
        this.b = registry;
    }
}
