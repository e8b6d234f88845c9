// Stand-in for a dependency-injection factory interface of the bundled sessions library (V2.b).
package V2;

public interface b {
    Object get();
}
