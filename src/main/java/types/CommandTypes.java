/*
 * Converts command ids to ordinals and wire codes by subtracting one, and lists the ids of the
 * first n commands.
 */
package types;

/** Command ids are enum ordinal + 1; id 0 means none. */
public final class CommandTypes {

    private CommandTypes() {
    }

    /** The ordinal of an id; 0 (none) gives -1, which falls to a switch's default. */
    public static int ordinal(int id) {
        return id - 1;
    }

    /** The ids of the first n commands, 1..n. */
    public static int[] codesFor(int n) {
        // codesFor(3) gives {1, 2, 3}; n of 0 gives an empty array, and a negative n throws
        // NegativeArraySizeException.
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i + 1;
        }
        return ids;
    }

    /** The wire code of a point-of-sale command id. */
    public static int codeOf(int id) {
        return id - 1;
    }
}
