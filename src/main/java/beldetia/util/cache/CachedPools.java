package beldetia.util.cache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Pools of reusable objects, one pool for each key: an object is taken for a job and given back
 * after it, so objects that are costly to make (and not thread safe) are made once per thread
 * in use. Subclasses make new objects for a key.
 */
public abstract class CachedPools {

    private final Map<Object, LinkedList<Object>> pools = new HashMap<Object, LinkedList<Object>>();

    /**
     * Makes a new object for a key.
     */
    protected abstract Object createPoolItem(Object key) throws Exception;

    /**
     * Takes an object of the pool of a key, or makes one if the pool is empty.
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        synchronized (pools) {
            LinkedList<Object> pool = pools.get(key);
            if (pool != null && !pool.isEmpty()) {
                return pool.removeFirst();
            }
        }
        return createPoolItem(key);
    }

    /**
     * Gives an object back to the pool of its key.
     */
    public void recyclePoolItem(Object key, Object item) {
        if (item == null) {
            return;
        }
        synchronized (pools) {
            LinkedList<Object> pool = pools.get(key);
            if (pool == null) {
                pool = new LinkedList<Object>();
                pools.put(key, pool);
            }
            pool.addLast(item);
        }
    }

    /**
     * Drops every pooled object.
     */
    public void clear() {
        synchronized (pools) {
            pools.clear();
        }
    }
}
