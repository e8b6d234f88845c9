// Stand-in for the Firebase components library's event publisher (obfuscated E2.a); only its type is used.
package E2;

public interface a_2 {
}
