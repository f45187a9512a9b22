package beldetia.util.concurrent.worker;

import java.util.concurrent.Callable;

/**
 * A worker of a {@link WorkerController}: it does its work in {@link #work()} and checks
 * {@link #isCancelled()} to stop early.
 *
 * @param <W> the result type
 */
public abstract class Worker<W> implements Callable<W> {

    private volatile boolean cancelled = false;

    /**
     * Does the work.
     * @return the result of the worker
     */
    protected abstract W work() throws Exception;

    public W call() throws Exception {
        return work();
    }

    /**
     * Asks the worker to stop.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
