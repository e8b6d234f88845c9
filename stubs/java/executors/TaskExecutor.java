// Stand-in for a WorkManager task executor of the bundled libraries: runs each task on the calling thread.
package executors;

import java.util.concurrent.Executor;

public class TaskExecutor implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
