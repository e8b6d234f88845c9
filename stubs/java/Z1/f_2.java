// Stand-in for a type of the bundled Firebase sessions library (obfuscated Z1.f); only its type is used.
package Z1;

public class f_2 {
}
