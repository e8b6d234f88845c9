// Stand-in for a WorkManager work item of the bundled libraries: the executor it runs on and its work.
package work;

public class WorkItem {
    public final Object executor;
    public final Runnable work;

    public WorkItem(Object executor, Runnable work) {
        this.executor = executor;
        this.work = work;
    }
}
