// Stand-in for the transport library's backend registry (obfuscated G0.f); only its type is used.
package G0;

public interface f_2 {
}
