package beldetia.marvin.util;

/**
 * A component that shows a wait cursor while long operations (like module loading) run.
 * Calls are counted: the hourglass disappears after as many ends as begins.
 */
public interface HourglassHandler {
    /** Shows the wait cursor, or increments the wait count. */
    void beginHourglass();

    /** Decrements the wait count, and restores the cursor when it reaches zero. */
    void endHourglass();
}
