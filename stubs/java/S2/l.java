// Stand-in for a type of the bundled Firebase sessions library (obfuscated S2.l); only its type is used.
package S2;

public class l {
}
