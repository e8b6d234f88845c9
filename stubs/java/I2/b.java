// Stand-in for the Firebase components library's provider interface (obfuscated I2.b).
package I2;

public interface b {
    Object get();
}
