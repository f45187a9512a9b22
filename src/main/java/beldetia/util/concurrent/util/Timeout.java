package beldetia.util.concurrent.util;

import java.util.concurrent.TimeoutException;

/**
 * Encapsulates a <code>timeout</code> value, measured from the creation of the instance.
 * <code>getRestTimeout</code> returns the remaining time; if it is negative,
 * a {@link TimeoutException} is thrown.
 *
 * <p>
 * Can be used to pass around the rest of the timeout value, until it becomes negative.
 * </p>
 *
 * @see TimeoutException
 */
public class Timeout {

    private long timeout;
    private long start;

    public Timeout(long timeout) {
        this.start = System.currentTimeMillis();
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Each call measures from construction, not from the previous call. For example, timeout 1000
     * and 300 ms elapsed gives 700; exactly 0 is still returned, and only below zero is an
     * exception thrown.
     */
    public long getRestTimeout() throws TimeoutException {
        long endSeconds = System.currentTimeMillis();
        long restTimeout = timeout - (endSeconds - start);
        if (restTimeout < 0)
            throw new TimeoutException();
        else
            return restTimeout;
    }
}
