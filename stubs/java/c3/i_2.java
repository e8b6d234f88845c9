// Stand-in for a type of the bundled Firebase sessions library (obfuscated c3.i); only its type is used.
package c3;

public class i_2 {
}
