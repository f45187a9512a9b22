/*
 * Gives a one-item lookahead over removeNext, where a subclass returns POISON to signal the end.
 */
package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

public abstract class ConcurrentIteratorAdapter implements ConcurrentIterator {

    private final static Object VOID = new Object();
    protected final static Object POISON = new Object();


    private Object nextResult = VOID;

    //Provides the logic of removing the next
    protected abstract Object removeNext() throws InterruptedException, ExecutionException;


    public boolean hasNext() throws InterruptedException, ExecutionException {
        // An interrupted thread gets false without consuming anything, and the interrupt flag is
        // left set.
        if (Thread.currentThread().isInterrupted())
            return false;
        if (nextResult==POISON)
            return false;
        if (nextResult==VOID)
            nextResult = removeNext();
        return nextResult != POISON;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        if (hasNext()) {
            Object result = this.nextResult;
            this.nextResult = VOID;
            return result;
        } else
            throw new NoSuchElementException();
    }

    /**
     * Resets to VOID, discarding a looked-ahead item or the end marker, so the next hasNext calls
     * removeNext again.
     */
    protected void close() {
        nextResult = VOID;
    }
}
