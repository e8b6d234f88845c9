// Stand-in for the Firebase components library's dependency exception (obfuscated a3.d).
package a3;

public class d extends IllegalArgumentException {
    public d(String message) {
        super(message);
    }
}
