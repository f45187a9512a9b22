package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.util.RuntimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a target server-side task (scan/save) that allocates and holds
 * system resources as long as it is active. This object doesn't represent
 * the active execution thread i.e. execution may be concurrent whereas
 * objects of this class are unique to a particular execution.
 * On instantiation, a unique ID is assigned to the task and registered in
 * a global registry that is visible to the whole cartridge instance.
 * Disposing must be performed explicitly, in most cases by the interested Local or Remote Tool object.
 */
public abstract class Task implements Resource{

    private static final Logger logger;
    private static AtomicLong taskCounter;
    // cartidge-wide table of active tasks
    private static final ConcurrentHashMap<Long, Task> taskList;

    private long id;
    private String userName;
    private Date startTime;
    private String description;

    static {
        logger = Logger.getLogger(Task.class.getName());
        taskCounter = new AtomicLong();
        taskList = new ConcurrentHashMap<Long, Task>();
        
    }

    /**
     * Creates task and registers it under a unique task id.
     *
     * @throws java.io.IOException
     */
    protected Task(String userName, String description) throws IOException {
        this.userName = userName;
        this.description = description;
        // Ids start at 1 and are never reused within the JVM, so a stale id passed to get() finds
        // nothing rather than a different task.
        id = taskCounter.incrementAndGet();
        startTime = GregorianCalendar.getInstance().getTime();
        // The task is published to the registry before any subclass constructor body runs, so
        // other threads can see it half-built; TimedTask.toString guards against its timer still
        // being null. The entry is removed only by dispose().
        taskList.put(id, this);
    }

    /**
     * Disposes of all resources held by this class.
     *
     * @throws Exception
     */
    @Override
    public void dispose() throws Exception {
        // Subclasses that override dispose() must call this, or the task stays listed and
        // reachable through get().
        taskList.remove(id);
    }

    public long getId() {
        return id;
    }

    @Override
    public final String getDescription() {
        return description;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Creates a 'data object' representation of this task for
     * client-server communication
     *
     * @throws java.lang.Exception
     */
    public TaskInfo toTaskInfo() throws Exception {
        TaskInfo ti = new TaskInfo();
        ti.id = id;
        ti.userName = userName;
        ti.startTime = startTime;
        ti.memoryUsed = getMemoryUsage();
        ti.description = getDescription();
        return ti;
    }

    @Override
    public String toString() {
        // getMemoryUsage() may throw a checked exception, which is wrapped here so that
        // listActiveTasks() propagates it as a RuntimeException.
        try {
            return getClass().getName()
                    + "[id=" + id
                    + ", startTime=" + startTime
                    + ", memoryUsed" + getMemoryUsage()
                    + ", description=" + getDescription()
                    + "]";
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Returns a possibly large multi-line string describing all current tasks
     */
    public static String listActiveTasks() {
        String eol = "\n";
        // Windows line endings are CRLF.
        if (RuntimeUtils.isWindows()) {
            eol = "\r" + eol;
        }
        StringBuffer sb = new StringBuffer();
        // Iteration over a ConcurrentHashMap never throws ConcurrentModificationException, but
        // tasks created or disposed during the loop may or may not appear.
        for (Iterator<Task> iter = taskList.values().iterator(); iter.hasNext();) {
            Task task = iter.next();
            sb.append(task).append(eol);
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info(sb.toString());
        }
        return sb.toString();
    }

    /**
     * Returns array of TaskInfo objects for current tasks. Returns only tasks
     * related to the supplied user name; or all tasks if supplied userName
     * parameter is null.
     *
     * @param userId null or valid user id
     */
    public static TaskInfo[] getTaskInfos(String userId) throws Exception {
        ArrayList<TaskInfo> l = new ArrayList<TaskInfo>();
        for (Iterator<Task> iter = taskList.values().iterator(); iter.hasNext();) {
            Task task = iter.next();
            // A task whose userName is null is listed only when userId is null.
            if (userId != null && !userId.equals(task.userName)) {
                continue;
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Adding "+task.getClass().getName()+"@"+task.id);
            }
            l.add(task.toTaskInfo());
        }
        TaskInfo[] ta = new TaskInfo[l.size()];
        l.toArray(ta);
        return ta;
    }

    public static Task get(long id) {
        return taskList.get(id);
    }

    public static long intArrayMemory(int size) {
        // size * 4 is computed in int, so this is only valid up to 536870911 elements. Example:
        // 1000 ints give 4000 * 1.01 = 4040 bytes.
        return (long) ((size * 4)*1.01);
    }
}
