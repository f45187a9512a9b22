package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * Cancels a calculation once its time limit has passed, counted from the construction.
 * It can also ping a callback every 100 ms while the calculation runs (to drive a progress
 * bar), and it reports cancelled when the progress monitor that it drives was cancelled.
 */
public class TimeoutCancellerImpl implements SimpleCanceller {

    private final long start = System.currentTimeMillis();
    private final long limit;
    private volatile boolean stopped = false;
    private volatile ProgressTools.MProgressMonitorHolder monitor = null;
    private Thread pinger = null;

    /** @param limit time limit in milliseconds; zero or negative means no limit */
    public TimeoutCancellerImpl(long limit) {
        this.limit = limit;
    }

    public boolean isCancelled() {
        if (limit > 0 && System.currentTimeMillis() - start > limit) return true;
        ProgressTools.MProgressMonitorHolder m = monitor;
        return m != null && m.isCanceled();
    }

    /**
     * Calls <code>cb.callback("ping", this)</code> every 100 ms from a daemon thread until the
     * time limit passes or the pinging is stopped.
     */
    public synchronized void setPing100ms(final CallbackIface cb) {
        stopPing();
        stopped = false;
        pinger = new Thread("TimeoutCanceller ping") {
            public void run() {
                while (!stopped && !isCancelled()) {
                    cb.callback("ping", TimeoutCancellerImpl.this);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        pinger.setDaemon(true);
        pinger.start();
    }

    /** Stops the pings. */
    synchronized void stopPing() {
        stopped = true;
        if (pinger != null) {
            pinger.interrupt();
            pinger = null;
        }
    }

    /** The progress monitor holder whose cancellation this canceller reports. */
    void setMonitor(ProgressTools.MProgressMonitorHolder m) {
        monitor = m;
    }
}
