package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.Iterator;

/**
 * A pool of reusable work units: a work unit is taken for a computation and given back after
 * it; the factory creates new ones when the pool has none.
 */
public interface WorkUnitPool {
    /**
     * Sets the factory of new work units.
     */
    void setWorkUnitFactory(WorkUnitFactory workUnitFactory);

    /**
     * Takes a work unit from the pool, or creates one.
     */
    WorkUnit get() throws Exception;

    /**
     * Gives a work unit back to the pool.
     */
    void put(WorkUnit workUnit) throws Exception;

    /**
     * Returns the number of work units in the pool.
     */
    int size();

    /**
     * Iterates over the work units in the pool.
     */
    Iterator iterator();
}
