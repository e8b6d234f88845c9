// Stand-in for the transport library's transport context (obfuscated F0.j): backend name, extras and priority.
package F0;

public final class j_2 {
    public final String backendName;
    public final byte[] extras;
    public final P0.a_2 priority;

    public j_2(String backendName, byte[] extras, P0.a_2 priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    // A new builder.
    public static B.c_2 a() {
        return new B.c_2();
    }

    // A copy of this context with the given priority.
    public j_2 b(P0.a_2 priority) {
        return new j_2(backendName, extras, priority);
    }
}
