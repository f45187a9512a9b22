package beldetia.util.concurrent.worker;

import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs workers on several threads and combines their results. The first error of a worker
 * stops the others; after a cancellation the workers are given the timeout to finish.
 *
 * @param <R> the result type of the controller
 * @param <W> the result type of the workers
 */
public abstract class WorkerController<R, W> implements Callable<R> {

    private final int threadCount;
    private final Timeout timeout;
    private WorkerFactory<W> workerFactory;
    private final List<Worker<W>> workers = new ArrayList<Worker<W>>();
    private volatile boolean cancelled = false;
    private volatile Throwable error = null;

    /**
     * @param threadCount the number of workers
     * @param timeout the time the workers get to finish after a cancellation
     */
    public WorkerController(int threadCount, Timeout timeout) {
        this.threadCount = Math.max(1, threadCount);
        this.timeout = timeout;
    }

    public void setWorkerFactory(WorkerFactory<W> workerFactory) {
        this.workerFactory = workerFactory;
    }

    /**
     * Combines the result of a worker with the results so far.
     * @param workerResult the result of a worker
     * @param workerControllerResult the combined result so far (null at first)
     * @return the new combined result
     */
    protected abstract R processWorkerResult(W workerResult, R workerControllerResult);

    /**
     * Returns the result of the controller after every worker finished.
     */
    protected abstract R getResult();

    /**
     * Runs the workers and waits for them.
     * @throws CancellationException if the work was cancelled
     */
    public R call() throws Exception {
        List<Future<W>> futures = new ArrayList<Future<W>>();
        synchronized (workers) {
            workers.clear();
            for (int i = 0; i < threadCount; ++i) {
                workers.add(workerFactory.createWorker());
            }
            for (Worker<W> w : workers) {
                futures.add(WorkUnitManager.getInstance().submit(w));
            }
        }
        R result = null;
        for (Future<W> f : futures) {
            try {
                W w = waitFor(f);
                result = processWorkerResult(w, result);
            } catch (ExecutionException e) {
                setError(e.getCause() != null ? e.getCause() : e);
                cancelWorkers();
            } catch (CancellationException e) {
                cancelWorkers();
            }
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        if (cancelled) {
            throw new CancellationException("The work was cancelled.");
        }
        result = getResult();
        return result;
    }

    private W waitFor(Future<W> f) throws Exception {
        while (true) {
            if (cancelled) {
                try {
                    return f.get(timeout.getRestTimeout(), TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    f.cancel(true);
                    throw new CancellationException("The workers did not finish in time.");
                }
            }
            try {
                return f.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // check for cancellation again
            }
        }
    }

    /**
     * Records the error of the work.
     */
    protected void setError(Throwable error) {
        if (this.error == null) {
            this.error = error;
        }
    }

    /**
     * Returns the error of the work, or null.
     */
    public Throwable getError() {
        return error;
    }

    /**
     * Asks the workers to stop.
     */
    public void cancel() {
        cancelled = true;
        cancelWorkers();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void cancelWorkers() {
        synchronized (workers) {
            for (Worker<W> w : workers) {
                w.cancel();
            }
        }
    }
}
