package beldetia.marvin.modelling.util;

/**
 * A stopwatch summing the time between each start and stop.
 */
public class Stopper {

    private final String label;
    private long elapsed = 0;
    private long startTime = 0;
    private boolean running = false;
    private boolean startInvoked = false;

    /**
     * @param started whether to start measuring at once
     * @param label name of the measured task
     */
    /** A stopwatch started at once. */
    public Stopper() {
        this(true, "Stopper");
    }

    public Stopper(boolean started, String label) {
        this.label = label;
        if (started) start();
    }

    public void start() {
        startInvoked = true;
        if (running) return;
        running = true;
        startTime = System.currentTimeMillis();
    }

    /** Stops the measurement and returns the summed time in milliseconds. */
    public long stop() {
        if (running) {
            running = false;
            elapsed += System.currentTimeMillis() - startTime;
        }
        return elapsed;
    }

    /** Summed time of the finished and the running measurements, in milliseconds. */
    public long getElapsedTime() {
        return elapsed + (running ? System.currentTimeMillis() - startTime : 0);
    }

    public String getLabel() {
        return label;
    }

    public boolean isStartInvoked() {
        return startInvoked;
    }

    public String toString() {
        return label + ": " + getElapsedTime() + " ms";
    }
}
