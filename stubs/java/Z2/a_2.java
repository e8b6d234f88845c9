// Stand-in for the dependency-injection provider interface of the bundled sessions library (obfuscated Z2.a).
package Z2;

public interface a_2 {
    Object get();
}
