package beldetia.jchem.cartridge.server.task;

import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representing a task that may be subject to the "idle timeout" mechanism
 * to prevent excessive memory consumption. This can be implemented with
 * java.util.Timer.
 */
public abstract class TimedTask extends Task {

    private static final Logger logger = Logger.getLogger(TimedTask.class.getName());
    // in seconds
    public static final String GLOBAL_TIMEOUT_KEY = "scanresult.timeout";
    /**
     * A timeout of zero or less means the task never times out.
     */
    public static final int DEFAULT_GLOBAL_TIMEOUT = 0;
    
    private TaskTimer timer;

    /**
     * @param timeOutInSeconds Idle timeout in seconds
     */
    protected TimedTask(String userName, String description, int timeOutInSeconds) throws IOException {
        super(userName, description);
        // Until this assignment, timer is null while the task is already registered and visible to
        // other threads.
        timer = createTimer(timeOutInSeconds);
    }

    @Override
    public void dispose() throws Exception {
        try {
            super.dispose();
        } finally {
            timer.cancel();
        }
    }

    /**
     * @param optionTimeout Idle timeout option in seconds (where -1 means use value from cartridge properties)
     */
    private TaskTimer createTimer(int optionTimeout) throws IOException {
        // Resolution order is: an explicit option other than -1, then the class-specific property,
        // then the global property, then 0. Example: option -1 with no properties set gives 0 and
        // a no-op timer.
        int effectiveTimeout = getTimeout(optionTimeout);
        if (effectiveTimeout <= 0) {
            return createNullTimer();
        }
        return new TaskTimerImpl(this, effectiveTimeout);
    }

    private int getTimeout(int timeout) throws IOException {
        // Negative explicit values other than -1 are returned unchanged and disable the timeout.
        if (timeout != -1) {
            return timeout;
        }
        return getTimeoutFromConfig();
    }

    private int getTimeoutFromConfig() throws IOException {
        int t = getTaskSpecificTimeout();
        // A class-specific value of -1 is treated as unset and falls back to the global value.
        int timeout = t > -1 ? t : getGlobalTimeout();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + timeout + "...");
        }
        return timeout;
    }

    /**
     * Returns the global timeout from cartridge properties
     */
    private static int getGlobalTimeout() throws IOException {
        int timeout = DEFAULT_GLOBAL_TIMEOUT;
        String s = JccConfig.getInstance().getProperty(GLOBAL_TIMEOUT_KEY);
        if (s != null) {
            // A non-numeric property value throws NumberFormatException out of the constructor.
            timeout = Integer.parseInt(s);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Returning " + timeout + "...");
        }
        return timeout;
    }

    /**
     * Returns the timeout for the task type described by this
     * TimedTask object. Returns the timeout that is supplied in the
     * cartridge properties as <b>SRTypeName</b>.timeout.
     * SRTypeName is the unqualified class name of this TimedTask sub-class.
     *
     * @return timeout in seconds. A value != -1 means that the option is set.
     * A value == -1 means the option is not present in config file.
     */
    private int getTaskSpecificTimeout() throws IOException {
        String srName = getClass().getName();
        // For a nested class the key keeps the '$', e.g. "Outer$Inner.timeout". In the default
        // package lastDotPos is -1 and the whole name is used.
        int lastDotPos = srName.lastIndexOf('.');
        String s = JccConfig.getInstance().getProperty(srName.substring(lastDotPos + 1) + ".timeout");
        if (s == null) {
            return -1;
        }
        return Integer.parseInt(s);
    }

    /**
     * Returns a dummy object that doesn't implement the "timeout" functionality.
     */
    private static TaskTimer createNullTimer() {
        // A null timeout from this timer reaches TaskInfo as null and appears as -1 in toString().
        return new TaskTimer() {
            public void touch() {
            }

            public void cancel() {
            }

            public Integer getTimeout() {
                return null;
            }

            public Date getLastRescheduleDate() {
                return null;
            }
        };
    }

    /**
     * Relets "idle timeout" for the task (if any). Has positive effect
     * if the task is a TimedTask, when it may prevent ScanResult timeout
     * when result is still in use. Doesn't restart timeout period if
     * called after timeout.
     *
     * @throws java.lang.IllegalStateException if the result is already
     * unavailable, possibly due to idle timeout.
     */
    protected void touch() {
        timer.touch();
    }

    /**
     * Adds the timeout (in seconds, or null if not set) and the last
     * reschedule date to the task info.
     */
    @Override
    public TaskInfo toTaskInfo() throws Exception {
        TaskInfo ti = super.toTaskInfo();
        ti.timeout = timer.getTimeout();
        ti.lastRescheduled = timer.getLastRescheduleDate();
        return ti;
    }

    @Override
    public String toString() {
        // -1 here means that no timeout is active.
        long timeout = -1;
        if (timer != null) {
            Integer to = timer.getTimeout();
            timeout = to == null ? -1 : to.intValue();
        }
        Date lastRescheduleDate = null;
        if (timer != null) {
            lastRescheduleDate = timer.getLastRescheduleDate();
        }
        return getClass().getName() +
                "[super=" + super.toString() +
                ",timeout=" + timeout +
                ",lastRescheduled="+lastRescheduleDate+
                "]";
    }
}
