// Stand-in for the transport library's event builder (obfuscated F0.h).
package F0;

import java.util.Map;

public final class h_2 {
    public String a;
    public Integer b;
    public n c;
    public long d;
    public long e;
    public Map f;

    public i_2 b() {
        // Nothing is checked here, while the transport library's event builder throws
        // IllegalStateException when the name or payload is unset.
        return new i_2(a, b, c, d, e, f);
    }
}
