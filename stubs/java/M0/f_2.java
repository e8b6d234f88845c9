// Stand-in for the transport library's function run against its SQLite database (obfuscated M0.f).
package M0;

public interface f_2 {
    Object apply(Object database);
}
