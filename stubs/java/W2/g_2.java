// Stand-in for a type of the bundled Firebase sessions library (obfuscated W2.g); only its type is used.
package W2;

public class g_2 {
}
