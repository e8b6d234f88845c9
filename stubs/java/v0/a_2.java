// Stand-in for the RecyclerView library's update op (obfuscated v0.a): command, start and count (or from and to).
package v0;

public final class a_2 {
    // 1 add, 2 remove, 4 update, 8 move.
    public int a;
    public int b;
    public int c;

    @Override
    public String toString() {
        return "op " + a + " " + b + " " + c;
    }
}
