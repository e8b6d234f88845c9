// Stand-in for the transport library's transport context builder (obfuscated B.c).
package B;

import F0.j_2;

public final class c_2 {
    public String backendName;
    public byte[] c;
    public P0.a_2 d_2;

    public void G(String backendName) {
        this.backendName = backendName;
    }

    public j_2 m() {
        // This builds even with a null backend name or priority, while the transport library's
        // builder throws IllegalStateException for either.
        return new j_2(backendName, c, d_2);
    }
}
