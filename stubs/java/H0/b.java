// Stand-in for a dependency-injection factory interface of the bundled transport library (H0.b).
package H0;

public interface b {
    Object get();
}
