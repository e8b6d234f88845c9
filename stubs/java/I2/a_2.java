// Stand-in for the Firebase components library's deferred handler (obfuscated I2.a): given the provider once it is available.
package I2;

public interface a_2 {
    void c(b provider);
}
