// Stand-in for a Firebase sessions encoder configuration (obfuscated u2.a).
package u2;

public final class a_2 {
    public static final a_2 b = new a_2();
}
