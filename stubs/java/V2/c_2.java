// Stand-in for the dependency-injection instance holder of the bundled sessions library (obfuscated V2.c).
package V2;

public final class c_2 implements b {
    public final Object a;

    public c_2(Object instance) {
        this.a = instance;
    }

    @Override
    public Object get() {
        return a;
    }
}
