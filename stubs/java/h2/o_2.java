// Stand-in for the Firebase components library's deferred value (obfuscated h2.o); only its type is used.
package h2;

public interface o_2 {
}
