/*
 * Bridges a producer and a consumer over one BlockingQueue: put adds items, close adds an end
 * marker, and hasNext and getNext block on take until an item or that marker arrives.
 */
package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingQueueIterator implements OutputQueue, ConcurrentIterator {
    /**
     * VOID means nothing has been taken yet; POISON is the end marker put by close. Both are
     * private objects, so no caller item can match them by identity.
     */
    private final static Object VOID = new Object();
    private final static Object POISON = new Object();

    private BlockingQueue blockingQueue;
    private Object nextObject = VOID;

    public BlockingQueueIterator(BlockingQueue blockingQueue) {
        this.blockingQueue = blockingQueue;
    }

    public BlockingQueueIterator(int capacity) {
        this.blockingQueue = new LinkedBlockingQueue(capacity);
    }

    public void put(Object object) throws InterruptedException {
        blockingQueue.put(object);
    }

    public void close() throws InterruptedException {
        blockingQueue.put(POISON);
    }

    /**
     * Takes at most one item ahead; once POISON is read it stays in nextObject, so later hasNext
     * calls return false without blocking again.
     */
    private void peekNext() throws InterruptedException {
        if (nextObject == VOID)
            nextObject = blockingQueue.take();
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        peekNext();
        return nextObject != POISON;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (hasNext()) {
            Object result = nextObject;
            nextObject = VOID;
            return result;
        } else {
            throw new NoSuchElementException();
        }
    }
}
