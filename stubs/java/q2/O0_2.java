// Stand-in for a Firebase sessions event payload (obfuscated q2.O0); only its type is used.
package q2;

public class O0_2 {
}
