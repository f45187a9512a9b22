package beldetia.util;

import beldetia.jchem.db.DatabaseSearchException;

import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class can be used by a producer/consumer thread pair for asynchronous consumption of result elements.
 * </p>
 * <p>
 * The producer shall call the 'add' method immediately after acquiring an element. The 'start' and the 'stop' methods
 * shall be called by the producer indicating the start resp. the stop of the element production. If an exception shall be rethrown
 * by the consumer, the producer has to call the 'setError' method instead of adding any further elements.
 * </p>
 * <p>
 * The consumer shall call the following methods according to their description:
 * <ul>
 * <li>hasMoreHits(): waits for an element; returns true if there is an available element and returns false if there
 * are no buffered elements and the producer has stopped or an error has been set</li>
 * <li>getNextHit(): removes and returns the first element of the buffered elements.</li>
 * <li>getLastAvailableHit(): removes and returns the last element of the buffered elements.</li>
 * <li>getAvailableNewHitArray(): returns the array of buffered elements after waiting for at least the requested
 * array size or the stop of the producer, and replaces it with a new empty array.</li>
 * <li>waitUntilSearchComplete(): waits until the stop method of the producer is called and ignores existing buffered elements.</li>
 * </ul>
 * </p>
 */
public class BlockingIntArrayQueue {

    private static final Logger logger = Logger
            .getLogger(BlockingIntArrayQueue.class.getName());

    private static final int INITIAL_CAPACITY = 10240;

    /**
     * intermediate array (which stores res. indices which have to be added to final resultSet)
     */
    private IntVector hitArray;

    /**
     * for array size notification
     */
    private int nextNotifArraySize = -1;

    private Throwable error;

    private boolean running;

    /**
     * Volatile because cancel writes it without holding the lock.
     */
    private volatile boolean canceled;

    public BlockingIntArrayQueue() {
        hitArray = new IntVector(INITIAL_CAPACITY);
    }

    /**
     * method starting search thread
     */
    synchronized public void start() {
        // Resets the state so the queue can be reused; canceled is not cleared here.
        hitArray.clear();
        nextNotifArraySize = -1;
        running = true;
        error = null;
    }

    /**
     * adds a new cdId to resultSet
     */
    synchronized public void add(int cdId) {
        this.hitArray.add(cdId);
        // With no requested size (-1), every add wakes the consumer. Otherwise only the add that
        // makes the size exactly equal to the requested minimum does.
        if (nextNotifArraySize == -1 || hitArray.size() == nextNotifArraySize) {
            notifyAll();
        }
    }

    /**
     * Returns the available hits as an array.
     * 
     * @return array of compound IDs where the first element is the oldest in the queue
     */
    public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException {
        return getAvailableNewHitArray(arraySize).toArray();
    }

    /**
     * method returning array of already found cdIds
     * 
     * @param arraySize
     *            the requested minimal array size
     * @return the available array whose size may be smaller than the requested minimal size at the end of the search
     */
    synchronized public IntVector getAvailableNewHitArray(int arraySize) throws DatabaseSearchException,
            InterruptedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("arraySize=" + arraySize);
        }
        nextNotifArraySize = arraySize;
        while (running && hitArray.size() < nextNotifArraySize) {
            wait();
        }
        if (logger.isLoggable(Level.FINER)) {
            if (!running)
                logger.finer("search is stopped");
            logger.finer("hitArray.size=" + hitArray.size());
        }
        // Exceptions are raised only after stop, and an error takes precedence over cancellation.
        // A normal stop returns the remaining elements, possibly fewer than requested or none.
        if (!running) {
            if (error != null) {
                throw new DatabaseSearchException("Error", error);
            } else if (canceled) {
                throw new RuntimeException("Search has been cancelled");
            }
        }
        // The caller owns the returned vector outright; the producer continues into a fresh one.
        IntVector old = hitArray;
        hitArray = new IntVector(INITIAL_CAPACITY);
        return old;
    }

    /**
     * method waiting until next hit becomes available. If there is no more hits, returns false
     * 
     * @return true if there is a hit available, false otherwise
     */
    synchronized public boolean hasMoreHits() throws InterruptedException {

        // Drops any requested batch size so that each add wakes this waiter.
        nextNotifArraySize = -1;
        boolean hasMore = true;

        while (hitArray.size() == 0) {
            if (logger.isLoggable(Level.FINER)) {
                if (!running)
                    logger.finer("search is stopped");
                if (error != null)
                    logger.finer("error: " + error.getMessage());
                logger.finer("hitArray.size=" + hitArray.size());
            }
            // Buffered elements are still handed out after stop or an error. False comes only once
            // the buffer is empty.
            if (!running || error != null) {
                hasMore = false;
                break;
            }

            // setError does not notify, so a waiting consumer sees the error only after the next
            // add or stop.
            wait();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning " + hasMore + "...");
        }

        return hasMore;
    }

    /**
     * method processing starting from first arrived hit.
     * 
     * @return index of next hit to process
     */
    synchronized public int getNextHit() throws InterruptedException {
        if (!hasMoreHits())
            throw new NoSuchElementException();

        // Removing from the front keeps arrival order; getLastAvailableHit takes the newest
        // element instead.
        return hitArray.remove(0);
    }

    /**
     * Returns the last available hit from the queue.
     */
    synchronized public int getLastAvailableHit() throws InterruptedException {
        if (!hasMoreHits())
            throw new NoSuchElementException();

        return hitArray.removeLast();
    }

    /*
     * method waiting until the whole search will finish
     */
    synchronized public void waitUntilSearchComplete() throws InterruptedException {
        // Buffered elements are neither consumed nor cleared while waiting.
        while (running) {
            wait();
        }
    }

    synchronized public void setError(Throwable e) {
        error = e;
    }

    /*
     * method stopping search thread
     */
    synchronized public void stop() {
        running = false;
        notifyAll();
    }

    /**
     * Cancels the search (sets the <code>canceled</code> flag and stops the process).
     */
    public void cancel() {
        // The flag is set before stop wakes the waiters, so they see it when they recheck.
        canceled = true;
        stop();
    }

}
