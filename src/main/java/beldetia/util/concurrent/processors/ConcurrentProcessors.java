package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnitFactory;

/**
 * Creates concurrent processors.
 */
public class ConcurrentProcessors {

    /** Worker threads; the results come in the order they are ready. */
    public static final int UNORDERED = 0;
    /** Worker threads; the results come in the order of the inputs. */
    public static final int ORDERED = 1;
    /** No worker threads: the inputs are processed one by one in the calling thread. */
    public static final int SEQUENTIAL = 2;

    private ConcurrentProcessors() {
    }

    /**
     * Creates a processor.
     * @param type {@link #UNORDERED}, {@link #ORDERED} or {@link #SEQUENTIAL}
     * @param producer supplies the inputs
     * @param factory creates the work units
     */
    public static ConcurrentProcessor create(int type, InputProducer<?> producer,
                                             WorkUnitFactory factory) {
        switch (type) {
        case UNORDERED:
            return new ConcurrentProcessor(producer, factory, false, false);
        case ORDERED:
            return new ConcurrentProcessor(producer, factory, true, false);
        case SEQUENTIAL:
            return new ConcurrentProcessor(producer, factory, true, true);
        default:
            throw new IllegalArgumentException("Unknown processor type: " + type);
        }
    }
}
