package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared executor of background tasks: a pool of daemon threads that grows as tasks are
 * submitted and lets idle threads end after a minute.
 */
public class WorkUnitManager extends ThreadPoolExecutor {

    private static WorkUnitManager instance = null;

    private WorkUnitManager() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
              new DaemonThreadFactory());
    }

    /**
     * Returns the shared executor; a new one is made if the previous one was shut down.
     */
    public static synchronized WorkUnitManager getInstance() {
        if (instance == null || instance.isShutdown()) {
            instance = new WorkUnitManager();
        }
        return instance;
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WorkUnitManager-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
