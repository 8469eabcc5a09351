package unnamed;

/** A long task that can be asked to stop: the task polls isCancelled() and ends early. */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
