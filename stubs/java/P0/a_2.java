// Stand-in for the transport library's event priority (obfuscated P0.a), kept as the int stored in its database.
package P0;

public final class a_2 {
    public final int value;

    private a_2(int value) {
        this.value = value;
    }

    public static a_2 b(int value) {
        // Any int is accepted here, while the transport library maps only known values to its
        // Priority enum and throws otherwise.
        return new a_2(value);
    }
}
