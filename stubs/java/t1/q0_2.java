// Stand-in for the measurement library's worker (obfuscated t1.q0): runs tasks on its own thread.
package t1;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class q0_2 {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void s(Runnable task) {
        worker.execute(task);
    }
}
