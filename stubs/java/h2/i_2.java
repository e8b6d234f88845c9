// Stand-in for the Firebase components library's dependency (obfuscated h2.i).
package h2;

public final class i_2 {
    public final q_2 a;
    // 2: a set of all instances, otherwise one instance.
    public final int b;
    // 0: direct, 2: deferred, otherwise through a provider.
    public final int c;

    public i_2(q_2 type, int multiplicity, int injection) {
        this.a = type;
        this.b = multiplicity;
        this.c = injection;
    }
}
