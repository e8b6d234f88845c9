// Stand-in for a Firebase singleton component (obfuscated i2.j).
package i2;

public final class j_2 {
    public static final j_2 INSTANCE = new j_2();

    private j_2() {
    }
}
