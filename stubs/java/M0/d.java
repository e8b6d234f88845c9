// Stand-in for the transport library's event store (obfuscated M0.d).
package M0;

public interface d {
    void persist(F0.j_2 context, F0.i_2 event);
}
