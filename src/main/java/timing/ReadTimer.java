/*
 * Holds one eagerly created instance behind a private constructor; getInstance always returns that
 * same object.
 */
package timing;

/** The logger singleton whose logging calls were stripped; only the getter is left. */
public final class ReadTimer {
    private static final ReadTimer INSTANCE = new ReadTimer();

    private ReadTimer() {
    }

    public static ReadTimer getInstance() {
        return INSTANCE;
    }
}
