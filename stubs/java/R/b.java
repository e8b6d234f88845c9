// Stand-in for the AndroidX core object pool (obfuscated R.b): keeps released objects up to its capacity.
package R;

public final class b {
    private final Object[] pool;
    private int size;

    public b(int capacity) {
        this.pool = new Object[capacity];
    }

    // A released object, or null when the pool is empty.
    public Object a() {
        if (size == 0) {
            return null;
        }
        Object item = pool[--size];
        pool[size] = null;
        return item;
    }

    // False when the pool is full; an object already in the pool is refused.
    public boolean c(Object item) {
        for (int index = 0; index < size; index++) {
            if (pool[index] == item) {
                // Gives false for a duplicate, while AndroidX's SimplePool.release throws
                // IllegalStateException.
                return false;
            }
        }
        if (size == pool.length) {
            return false;
        }
        pool[size++] = item;
        return true;
    }
}
