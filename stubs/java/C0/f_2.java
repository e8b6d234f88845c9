// Stand-in for the transport library's schedule callback (obfuscated C0.f): told the outcome of a send.
package C0;

public interface f_2 {
    // Null on success, otherwise the failure.
    void a(Exception error);
}
