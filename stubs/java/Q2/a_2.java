// Stand-in for a Firebase component interface collected as a set (obfuscated Q2.a); only its type is used.
package Q2;

public interface a_2 {
}
