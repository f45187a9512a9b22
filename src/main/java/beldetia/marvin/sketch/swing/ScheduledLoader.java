package beldetia.marvin.sketch.swing;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Thread handles the demanded sketch modules loading in background.
 * The loading is based on the priority list which implemented in
 * the {@link Scheduler} class.<br>
 * More specifically this class implements the {@link Runnable} interface,
 * and executes the attached to the priority list task.
 */
public class ScheduledLoader extends Thread {

    /** default delay */
    private static final long DEFAULT_DELAY = 5;

    /** the expected delay before starts the loading process. */
    private final long delay;

    /** the priority list. */
    private Scheduler scheduler = null;

    /** modules are already loaded */
    private static Vector<String> cachedModules = new Vector<String>();

    /** Constructor with default delay. */
    public ScheduledLoader() {
        this(DEFAULT_DELAY);
    }

    /**
     * Constructor with given delay in milliseconds.
     * @param delayMillis the expected delay before starts the loading process.
     */
    public ScheduledLoader(long delayMillis) {
        this(delayMillis, Thread.NORM_PRIORITY);
    }

    public ScheduledLoader(long delayMillis, int priority) {
        super("ScheduledLoader");
        this.delay = delayMillis;
        setPriority(priority);
        // Daemon so a pending load never keeps the JVM from exiting.
        setDaemon(true);
    }

    /** the priority list. */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** the priority list. */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /** the main method of this thread. */
    @Override
    public void run() {
        // place delay here to save the initialization process of the actual EDT. 
        try {
            // An interrupt during the initial sleep ends the thread before any module is loaded.
            sleep(delay);
        }
        catch (InterruptedException e) {
            return;
        }

        Runnable task = null;
        String name;
        // Runs until both queues are empty; the scheduler must be set before start, or this throws
        // NullPointerException.
        while ((name = scheduler.pollFromHighest()) != null) {
            // Names are shared across all loaders through the static list, so a module is loaded
            // at most once per JVM.
            if (cachedModules.contains(name)) {
                continue;
            }
            task = SketchModuleLoaderTask.getTask(name);
            if (task == null) {
                continue;
            }
            // Marked as loaded before running, so a task that fails is not retried later.
            cachedModules.add(name);
            try {
                task.run();
                Thread.yield();
            }
            catch (Throwable e) {
                Logger.getLogger(ScheduledLoader.class.getName()).
                      log(Level.WARNING, "Failed to run task: "+task, e);
            }
            // Interrupts are checked only between tasks; a running task is not cut short.
            if (Thread.interrupted()) {
                return;
            }
        }
    }
}
