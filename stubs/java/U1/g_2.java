// Stand-in for a marker interface of a bundled library (obfuscated U1.g); nothing is called through it.
package U1;

public interface g_2 {
}
