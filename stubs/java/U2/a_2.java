// Stand-in for the dependency-injection lazy value interface of the bundled sessions library (obfuscated U2.a).
package U2;

public interface a_2 {
    Object get();
}
