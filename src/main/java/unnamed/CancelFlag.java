package unnamed;

/** A CancellableTask that is only a flag, set from one thread and read by the worker. */
public class CancelFlag implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
