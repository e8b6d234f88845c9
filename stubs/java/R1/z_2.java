// Stand-in for a value supplier interface of a bundled library (obfuscated R1.z).
package R1;

public interface z_2 {
    Object get();
}
