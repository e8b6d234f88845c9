// Stand-in for the Firebase components library's restricted publisher (obfuscated h2.r).
package h2;

public final class r_2 implements E2.a_2 {
}
