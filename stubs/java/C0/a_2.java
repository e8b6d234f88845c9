// Stand-in for the transport library's event (obfuscated C0.a): payload and priority.
package C0;

public final class a_2 {
    public final Object a;
    public final P0.a_2 b;

    public a_2(Object payload, P0.a_2 priority) {
        this.a = payload;
        this.b = priority;
    }
}
