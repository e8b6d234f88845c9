// Stand-in for a Firebase registry shared by all components (obfuscated Q2.c).
package Q2;

public final class c_2 {
    public static c_2 c;

    public final int size;

    public c_2(int size) {
        this.size = size;
    }
}
