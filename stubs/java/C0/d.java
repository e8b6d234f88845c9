// Stand-in for the transport library's payload transformer (obfuscated C0.d).
package C0;

public interface d {
    Object apply(Object value);
}
