// Stand-in for the transport library's synchronization guard (obfuscated N0.c); only its type is used.
package N0;

public interface c_2 {
}
