package beldetia.marvin.util;

/**
 * Monitors the progress of a long operation, and tells whether the user cancelled it.
 */
public interface MProgressMonitor {
    /**
     * Creates a new monitor of the same kind, for a new operation.
     * @return the new monitor
     */
    MProgressMonitor newInstance();

    /**
     * Initializes the monitor.
     * @param note the description of the operation
     * @param min  the minimum progress value
     * @param max  the maximum progress value
     */
    void initProgressMonitor(String note, int min, int max);

    /**
     * Sets the progress value.
     * @param value the value between the minimum and the maximum
     */
    void setProgressValue(int value);

    /** Returns the maximum progress value. */
    int getMaximum();

    /** Sets the maximum progress value. */
    void setMaximum(int max);

    /** Tells whether the operation was cancelled by the user. */
    boolean isCanceled();
}
