// Stand-in for the transport library's encoded payload (obfuscated F0.n): the encoding and the bytes.
package F0;

public final class n {
    public final C0.b encoding;
    public final byte[] bytes;

    public n(C0.b encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }
}
