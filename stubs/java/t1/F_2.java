// Stand-in for the measurement library's flag table (obfuscated t1.F): the flag R0.
package t1;

public final class F_2 {
    public static final F_2 R0 = new F_2();

    private F_2() {
    }
}
