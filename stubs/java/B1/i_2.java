// Stand-in for the measurement library's scheduled task (obfuscated B1.i): 23 processes the
// triggers of its target, 22 uploads its batches. That work belongs to parts of the library the
// app does not hold, so running it does nothing here.
package B1;

public final class i_2 implements Runnable {
    public final Object target;
    public final int kind;

    public i_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
