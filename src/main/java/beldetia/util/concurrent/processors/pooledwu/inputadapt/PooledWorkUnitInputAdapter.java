package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ExecutionException;

/**
 * A wrapper <code>InputProducer</code> implementation.
 *
 * Each input of the underlying {@link InputProducer} is wrapped into a
 * {@link PoolingInpAcceptorWorkUnit}, which processes it with a {@link WorkUnit}
 * taken from a {@link WorkUnitPool}.
 */
public class PooledWorkUnitInputAdapter implements InputProducer {
    private InputProducer inputProducer;
    private WorkUnitPool cache;
    private Class workUnitClass;


    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory wuFactory) throws Exception {
        this(inputProducer, wuFactory, new PoolingInpAcceptorWorkUnit.SimplePool());
    }

    /**
     * @param wuFactory set as the factory of <code>cache</code>; one WorkUnit
     *                  is created with it right away and put into the pool
     */
    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory wuFactory, WorkUnitPool cache) throws Exception {
        this.inputProducer = inputProducer;
        this.cache = cache;
        this.cache.setWorkUnitFactory(wuFactory);
        // Creating one WorkUnit up front fixes workUnitClass and leaves the pool non-empty, so the
        // first get() after this needs no factory call.
        WorkUnit wu = wuFactory.createWorkUnit();
        workUnitClass = wu.getClass();
        cache.put(wu);
    }


    public Object getNext() throws InterruptedException, ExecutionException {
        // A fresh wrapper is made for every input; only the inner WorkUnits it borrows from the
        // pool are reused.
        WorkUnit wu = new PoolingInpAcceptorWorkUnit(cache,workUnitClass);
        // The inner producer's getNext() runs only after the wrapper exists, so its exceptions
        // reach the caller unchanged.
        wu.setInput(inputProducer.getNext());
        return wu;
    }

    /**
     * Input availability is decided by the wrapped producer alone.
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }
}
