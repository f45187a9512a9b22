package beldetia.jchem.cartridge.server.task;

import java.util.Date;

/**
 * Represents the "idle timeout" of a server side task.
 * Methods of this interface are thread-safe.
 */

public interface TaskTimer {

    /**
     * Relets "idle timeout" for the task (if any). Has positive effect
     * if the task is a TimedTask, when it may prevent ScanResult timeout
     * when result is still in use. Doesn't restart timeout period if
     * called after timeout.
     *
     * @throws java.lang.IllegalStateException if the result is already
     * unavailable, possibly due to idle timeout.
     */
    void touch();

    /**
     * Cancels the "idle timeout" for the task without restarting it.
     *
     */
    void cancel();

    /**
     * Returns idle timeout of ScanResult.
     */
    Integer getTimeout();

    /**
     * Returns timestamp of last "touch".
     */
    Date getLastRescheduleDate();
}
