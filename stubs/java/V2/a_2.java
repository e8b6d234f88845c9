// Stand-in for the dependency-injection lazy wrapper of the bundled sessions library (obfuscated V2.a):
// asks its provider once and keeps the value.
package V2;

public final class a_2 implements U2.a_2, Z2.a_2 {
    private final Z2.a_2 provider;
    private Object value;
    private boolean done;

    public a_2(Z2.a_2 provider) {
        this.provider = provider;
    }

    @Override
    public synchronized Object get() {
        if (!done) {
            value = provider.get();
            done = true;
        }
        return value;
    }
}
