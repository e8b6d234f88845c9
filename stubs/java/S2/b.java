// Stand-in for a type of the bundled Firebase sessions library (obfuscated S2.b); only its type is used.
package S2;

public class b {
}
