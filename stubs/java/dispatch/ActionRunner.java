// Stand-in for a WorkManager runnable of the bundled libraries; kind 5 performs a work item.
package dispatch;

import work.WorkItem;

public final class ActionRunner implements Runnable {
    public final Object target;
    public final int kind;

    public ActionRunner(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((WorkItem) target).work.run();
    }
}
