package beldetia.util.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes the inputs of an {@link InputProducer} with {@link WorkUnit}s on worker threads,
 * and gives back the results, in the order of the inputs or in the order they are ready.
 * <p>
 * A feeder thread reads the inputs; each worker thread has its own work unit from the
 * {@link WorkUnitFactory}. The number of results waiting to be taken is limited, so the
 * workers stop while the consumer is slower. An exception thrown by a work unit is thrown by
 * {@link #getNext()} as an {@link ExecutionException} for that input; an exception of the
 * input producer ends the processing and is thrown after the results before it.
 * <p>
 * In sequential mode no thread is started: the calling thread reads each input and computes
 * its result in {@link #getNext()}.
 *
 * @see beldetia.util.concurrent.processors.ConcurrentProcessors
 */
public class ConcurrentProcessor {

    private static final Logger logger = Logger.getLogger(ConcurrentProcessor.class.getName());

    /** Marks the end of the inputs in the input queue. */
    private static final Object END = new Object();

    private final InputProducer<?> producer;
    private final WorkUnitFactory factory;
    private final boolean ordered;
    private final boolean sequential;

    private int workerThreadCount = Runtime.getRuntime().availableProcessors();
    private int maxOutputQueueSize = -1;

    private boolean started = false;
    private volatile boolean canceled = false;

    // threaded mode
    private BlockingQueue<Object[]> inputQueue;
    private final Object resultLock = new Object();
    private final Map<Long, Result> results = new HashMap<Long, Result>();
    private long nextToTake = 0;
    private long inputCount = -1;
    private Throwable producerError = null;
    private Thread feeder;
    private Thread[] workers;

    // sequential mode
    private WorkUnit sequentialUnit;

    /** The result of one input. */
    private static final class Result {
        final Object value;
        final Throwable error;

        Result(Object value, Throwable error) {
            this.value = value;
            this.error = error;
        }
    }

    /**
     * @param producer supplies the inputs
     * @param factory creates the work units
     * @param ordered if true, the results come in the order of the inputs, otherwise in the
     *        order they are ready
     * @param sequential if true, the inputs are processed in the calling thread
     */
    public ConcurrentProcessor(InputProducer<?> producer, WorkUnitFactory factory,
                               boolean ordered, boolean sequential) {
        this.producer = producer;
        this.factory = factory;
        this.ordered = ordered;
        this.sequential = sequential;
    }

    /**
     * Sets the number of worker threads (default: the number of processors).
     */
    public void setWorkerThreadCount(int n) {
        if (started) {
            throw new IllegalStateException("The processor is already started.");
        }
        workerThreadCount = Math.max(1, n);
    }

    /**
     * Sets how many results may wait to be taken before the workers stop (default: four for
     * each worker thread).
     */
    public void setMaxOutputQueueSize(int n) {
        if (started) {
            throw new IllegalStateException("The processor is already started.");
        }
        maxOutputQueueSize = Math.max(1, n);
    }

    /**
     * Starts the processing.
     * @throws ExecutionException if a work unit cannot be created
     */
    public synchronized void start() throws ExecutionException {
        if (started) {
            throw new IllegalStateException("The processor is already started.");
        }
        started = true;
        if (sequential) {
            sequentialUnit = createWorkUnit();
            return;
        }
        int n = workerThreadCount;
        final int capacity = maxOutputQueueSize > 0 ? maxOutputQueueSize : 4 * n;
        inputQueue = new ArrayBlockingQueue<Object[]>(Math.max(2 * n, 2));
        final WorkUnit[] units = new WorkUnit[n];
        for (int i = 0; i < n; ++i) {
            units[i] = createWorkUnit();
        }
        final ThreadGroup group = Thread.currentThread().getThreadGroup();
        feeder = new Thread(group, new Runnable() {
            public void run() {
                feed();
            }
        }, "ConcurrentProcessor-input");
        feeder.setDaemon(true);
        workers = new Thread[n];
        for (int i = 0; i < n; ++i) {
            final WorkUnit wu = units[i];
            workers[i] = new Thread(group, new Runnable() {
                public void run() {
                    work(wu, capacity);
                }
            }, "ConcurrentProcessor-worker-" + i);
            workers[i].setDaemon(true);
        }
        feeder.start();
        for (int i = 0; i < n; ++i) {
            workers[i].start();
        }
    }

    private WorkUnit createWorkUnit() throws ExecutionException {
        try {
            return factory.createWorkUnit();
        } catch (ExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    /** Reads the inputs into the input queue (feeder thread). */
    private void feed() {
        long seq = 0;
        try {
            while (!canceled && producer.hasNext()) {
                Object in = producer.getNext();
                inputQueue.put(new Object[] {Long.valueOf(seq), in});
                ++seq;
            }
        } catch (InterruptedException e) {
            // canceled
        } catch (Throwable t) {
            synchronized (resultLock) {
                producerError = t;
            }
        } finally {
            synchronized (resultLock) {
                inputCount = seq;
                resultLock.notifyAll();
            }
            for (int i = 0; i < workers.length; ++i) {
                try {
                    inputQueue.put(new Object[] {null, END});
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** Computes the results of inputs (worker thread). */
    private void work(WorkUnit wu, int capacity) {
        try {
            while (!canceled) {
                Object[] item = inputQueue.take();
                if (item[1] == END) {
                    break;
                }
                long seq = ((Long) item[0]).longValue();
                Result r;
                try {
                    wu.setInput(item[1]);
                    r = new Result(wu.call(), null);
                } catch (Throwable t) {
                    r = new Result(null, t);
                }
                synchronized (resultLock) {
                    // wait while too many results are waiting, but never block the result the
                    // consumer waits for
                    while (!canceled && results.size() >= capacity
                           && !(ordered && seq == nextToTake)) {
                        resultLock.wait();
                    }
                    results.put(Long.valueOf(seq), r);
                    resultLock.notifyAll();
                }
            }
        } catch (InterruptedException e) {
            // canceled
        }
    }

    /**
     * Tells whether there is a next result, waiting for it if needed.
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        checkStarted();
        if (sequential) {
            if (canceled) {
                return false;
            }
            return producer.hasNext();
        }
        synchronized (resultLock) {
            while (true) {
                if (canceled) {
                    return false;
                }
                if (ordered) {
                    if (results.containsKey(Long.valueOf(nextToTake))) {
                        return true;
                    }
                } else if (!results.isEmpty()) {
                    return true;
                }
                if (inputCount >= 0 && nextToTake >= inputCount) {
                    if (producerError != null) {
                        Throwable t = producerError;
                        producerError = null;
                        throw toExecutionException(t);
                    }
                    return false;
                }
                resultLock.wait();
            }
        }
    }

    /**
     * Returns the next result, waiting for it if needed.
     * @throws ExecutionException if the work unit failed on the input
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        if (sequential) {
            Object in = producer.getNext();
            try {
                sequentialUnit.setInput(in);
                return sequentialUnit.call();
            } catch (ExecutionException e) {
                throw e;
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
        Result r;
        synchronized (resultLock) {
            Long key;
            if (ordered) {
                key = Long.valueOf(nextToTake);
            } else {
                key = results.keySet().iterator().next();
            }
            r = results.remove(key);
            ++nextToTake;
            resultLock.notifyAll();
        }
        if (r.error != null) {
            throw toExecutionException(r.error);
        }
        return r.value;
    }

    private static ExecutionException toExecutionException(Throwable t) {
        if (t instanceof ExecutionException) {
            return (ExecutionException) t;
        }
        return new ExecutionException(t);
    }

    private void checkStarted() {
        if (!started) {
            throw new IllegalStateException("The processor is not started.");
        }
    }

    /**
     * Stops the processing: the inputs not yet processed are dropped.
     */
    public void cancel() {
        canceled = true;
        synchronized (resultLock) {
            resultLock.notifyAll();
        }
        interruptThreads();
    }

    /**
     * Stops the processing and waits for the threads to end.
     */
    public void cleanup() throws InterruptedException {
        cleanup(Long.MAX_VALUE);
    }

    /**
     * Stops the processing and waits at most the given time (ms) for the threads to end.
     */
    public void cleanup(long timeout) throws InterruptedException {
        cancel();
        long end = timeout == Long.MAX_VALUE ? Long.MAX_VALUE
                                             : System.currentTimeMillis() + timeout;
        join(feeder, end);
        if (workers != null) {
            for (int i = 0; i < workers.length; ++i) {
                join(workers[i], end);
            }
        }
        synchronized (resultLock) {
            results.clear();
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("ConcurrentProcessor cleaned up, " + nextToTake + " results taken");
        }
    }

    private static void join(Thread t, long end) throws InterruptedException {
        if (t == null) {
            return;
        }
        if (end == Long.MAX_VALUE) {
            t.join();
        } else {
            long rest = end - System.currentTimeMillis();
            if (rest > 0) {
                t.join(rest);
            }
        }
    }

    private void interruptThreads() {
        if (feeder != null) {
            feeder.interrupt();
        }
        if (workers != null) {
            for (int i = 0; i < workers.length; ++i) {
                workers[i].interrupt();
            }
        }
    }
}
