package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

/**
 * An endless input producer of reusable objects (like calculator plugin instances): it hands
 * out the objects of its pool, which are given back with {@link #reuse(Object)} after use,
 * and creates new ones when the pool is empty.
 */
public class ReusableInputProducer implements InputProducer {

    private final LinkedList<Object> pool = new LinkedList<Object>();

    /**
     * @param values the objects the pool starts with
     */
    public ReusableInputProducer(Object[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != null) {
                pool.add(values[i]);
            }
        }
    }

    /**
     * Creates a new object when the pool is empty; null if none can be made.
     */
    protected Object createInput() {
        return null;
    }

    /**
     * Gives an object back to the pool; null is ignored.
     */
    public void reuse(Object o) {
        if (o != null) {
            synchronized (pool) {
                pool.add(o);
            }
        }
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return true;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return pool.removeFirst();
            }
        }
        return createInput();
    }
}
