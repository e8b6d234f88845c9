// Stand-in for a Firebase sessions settings component (obfuscated W2.e) built from its five dependencies.
package W2;

public final class e_2 {
    public final c3.i_2 context;
    public final J2.e_2 installations;
    public final S2.b config;
    public final g_2 cache;
    public final U2.a_2 lazy;

    public e_2(c3.i_2 context, J2.e_2 installations, S2.b config, g_2 cache, U2.a_2 lazy) {
        this.context = context;
        this.installations = installations;
        this.config = config;
        this.cache = cache;
        this.lazy = lazy;
    }
}
