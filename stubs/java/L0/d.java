// Stand-in for the transport library's work scheduler (obfuscated L0.d); only its type is used.
package L0;

public interface d {
}
