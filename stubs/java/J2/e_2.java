// Stand-in for a type of the bundled Firebase sessions library (obfuscated J2.e); only its type is used.
package J2;

public class e_2 {
}
