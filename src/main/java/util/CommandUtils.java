/*
 * Static helpers for id-to-category and code-to-id arithmetic, a stdout notice for a command
 * lacking data, and string concatenation wrappers.
 */
package util;

/** Id mappings of commands and error codes, and the string building the callers share. */
public final class CommandUtils {

    private CommandUtils() {
    }

    /** The payload category of a command id (its ordinal). */
    public static int category(int id) {
        return id - 1;
    }

    public static String nameOf(int id) {
        // The name is just the id in decimal, e.g. 5 gives "5".
        return String.valueOf(id);
    }

    public static void logUnexpectedFile(int id) {
        System.out.println("El comando: " + nameOf(id) + " no tiene estos datos asociados");
    }

    /** Command id of a header command code: the code is the ordinal, negatives give none (0). */
    public static int typeOf(int code) {
        // Code 0 gives id 1, and code -1 gives 0, the none id.
        return code >= 0 ? code + 1 : 0;
    }

    /** Id of an app error code 1000..1018 (ordinal = code - 1000); any other code gives 0. */
    public static int errorTypeOf(int code) {
        // 1000 gives 1 and 1018 gives 19, while 999 or 1019 gives 0; subtracting 999 keeps id =
        // ordinal + 1.
        return code >= 1000 && code <= 1018 ? code - 999 : 0;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder concatBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder newBuilder(String a) {
        return new StringBuilder(a);
    }

    public static String concatLine(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder startBuilder(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /**
     * Appends to sb itself, so the caller's builder is changed as well as read out.
     */
    public static String finish(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String wrapInt(String a, int n, String b) {
        return a + n + b;
    }
}
