// Stand-in for the transport library's payload encoding (obfuscated C0.b).
package C0;

public final class b {
    public final String name;

    public b(String name) {
        this.name = name;
    }
}
