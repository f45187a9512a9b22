/*
 * Runs each input through a WorkUnit borrowed from a WorkUnitPool and puts that unit back when its
 * call succeeds, so units are reused across inputs. SimplePool keeps idle units in a non-blocking
 * queue and asks its factory for a new one when the queue is empty. RingBucketPool spreads units
 * over sixteen SimplePools, and Nopool keeps none. setWorkUnitFactory must be called before a get
 * finds its pool empty.
 */
package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.AbstractWorkUnit;
import beldetia.util.concurrent.util.LogUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processes its input with a WorkUnit taken from a {@link WorkUnitPool},
 * and puts that WorkUnit back into the pool after a successful call.
 */
public class PoolingInpAcceptorWorkUnit extends AbstractWorkUnit {

    private static final Logger logger = LogUtil.getLogger(PoolingInpAcceptorWorkUnit.class);

    private WorkUnitPool workUnitPool;
    private Class workUnitClass;

    /**
     * A null pool fails here, not at the first process call.
     */
    public PoolingInpAcceptorWorkUnit(WorkUnitPool workUnitPool,Class workUnitClass) {
        if (workUnitPool==null)
            throw new NullPointerException();
        this.workUnitPool = workUnitPool;
        this.workUnitClass = workUnitClass;
    }

    @Override
    public Object process(Object input) throws Exception {
        try {
            // The unit goes back only after call returns normally; if setInput or call throws, it
            // is not put back, and a later get takes or creates another.
            WorkUnit wu = workUnitPool.get();
            wu.setInput(input);
            Object result = wu.call();
            workUnitPool.put(wu);
            return result;
        } catch (Throwable e) {
            logger.log(Level.SEVERE,"Error",e);
            throw new ExecutionException(e);
        }

    }

    /**
     * Chains the iterators of the given buckets in index order; remove is not supported.
     */
    private static class SimplePoolArrayIterator implements Iterator {
        private SimplePool[] buckets;
        private int currentBucketIdx;
        private Iterator currentBucketIterator;

        public SimplePoolArrayIterator(SimplePool[] buckets) {
            this.buckets = buckets;
        }

        public boolean hasNext() {
            if (currentBucketIterator==null) {
                currentBucketIterator = buckets[currentBucketIdx].iterator();
            }
            // An exhausted bucket moves on to the next one and recurses, which skips runs of empty
            // buckets; it returns false only after the last bucket is exhausted. For bucket sizes
            // 0, 0, 3 the first call lands on index 2 and returns true.
            if (!currentBucketIterator.hasNext()) {
                if (currentBucketIdx + 1 >= buckets.length)
                    return false;
                currentBucketIdx++;
                currentBucketIterator = buckets[currentBucketIdx].iterator();
                return hasNext();
            } else
                return true;
        }

        public Object next() {
            if (hasNext())
                return currentBucketIterator.next();
            else
                throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A pool made of buckets of {@link SimplePool}s. In the case of
     * <code>WorkUnitPool.get</code> only one of these buckets is used to get an object;
     * the buckets are chosen circularly. <code>WorkUnitPool.put</code> puts the
     * object into the smallest bucket.
     */
    public static class RingBucketPool implements WorkUnitPool {
        private final int bucketCount = 16;
        private SimplePool[] buckets = new SimplePool[bucketCount];
        private int count;

        public RingBucketPool() {
            for (int i = 0; i < bucketCount; i++)
                buckets[i] = new SimplePool();
        }

        /**
         * Round-robin by a running counter: calls 0 to 15 pick buckets 0 to 15, and call 16 wraps
         * to bucket 0.
         */
        private SimplePool getNextBucket() {
            int i = Math.abs(count++) % bucketCount; // deliberately not synchronized
            return buckets[i];
        }

        public void cleanup() {
            for (int i = 0; i < bucketCount; i++)
                buckets[i].cleanup();
        }

        /**
         * Only one bucket is tried; if it is empty, a new unit is created even when other buckets
         * hold idle ones.
         */
        public WorkUnit get() throws Exception {
            return getNextBucket().get();
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            for (int i = 0; i < bucketCount; i++)
                buckets[i].setWorkUnitFactory(workUnitFactory);
        }

        public Iterator iterator() {
            return new SimplePoolArrayIterator(buckets);
        }

        /**
         * Strict less-than keeps the lowest index on ties: with sizes 2, 1, 1 and the rest 3, the
         * unit goes to bucket 1.
         */
        public void put(WorkUnit workUnit) throws Exception {
            int minIdx=0;
            int minSize=Integer.MAX_VALUE;
            for (int i = 0; i < bucketCount; i++) {
                int size = buckets[i].size();
                if (size<minSize) {
                    minSize = size;
                    minIdx = i;
                }
            }
            buckets[minIdx].put(workUnit);
        }

        public int size() {
            int size = 0;
            for (int i = 0; i < bucketCount; i++)
                size += buckets[i].size();
            return size;
        }
    }

    /**
     * A simple and non-blocking general-purpose {@link WorkUnitPool} implementation,
     * which caches the WorkUnits used as slaves for the processing.
     * A new WorkUnit is created by the factory when the pool is empty.
     *
     * @see PooledWorkUnitInputAdapter
     */
    public static class SimplePool implements WorkUnitPool {
        private WorkUnitFactory workUnitFactory;
        /**
         * Unbounded, so put never blocks or rejects a unit.
         */
        private ConcurrentLinkedQueue pool = new ConcurrentLinkedQueue();
        private int createCount;

        public SimplePool() {
            if (logger.isLoggable(Level.FINE))
                logger.fine(getClass().getName() + " instance is being created...");
        }

        public void cleanup() {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Simplepool.cleanup: createCount=" + createCount + ", pool.size()=" + pool.size());
            pool.clear();
        }

        public WorkUnit get() throws Exception {
            // poll returns null on an empty queue, which triggers creation; the new unit enters
            // the pool only if it is put later.
            WorkUnit u = (WorkUnit) pool.poll();
            if (u == null)
                u = workUnitFactory.createWorkUnit();
            return u;
        }

        public int size() {
            synchronized (pool) {
                return pool.size();
            }
        }

        public void put(WorkUnit workUnit) {
            pool.add(workUnit);
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            this.workUnitFactory = workUnitFactory;
        }

        public Iterator iterator() {
            return pool.iterator();
        }
    }

    /**
     * Each get builds a new unit and put discards it, so size stays 0; iteration is unsupported.
     */
    public static class Nopool implements WorkUnitPool {
        private WorkUnitFactory workUnitFactory;

        public WorkUnit get() throws Exception {
            return workUnitFactory.createWorkUnit();
        }

        public Iterator iterator() {
            throw new UnsupportedOperationException();
        }

        public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
            this.workUnitFactory = workUnitFactory;
        }

        public int size() {
            return 0;
        }

        public void put(WorkUnit workUnit) throws Exception {
        }
    }
}
