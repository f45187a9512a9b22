package beldetia.util;

import java.util.LinkedList;

/**
 * Counts events in a sliding time window and limits their number.
 */
public class EventCounter {

    private final long period;
    private int maxEventCount = Integer.MAX_VALUE;
    private final LinkedList<Long> events = new LinkedList<Long>();

    /**
     * @param period the length of the window in milliseconds
     */
    public EventCounter(long period) {
        this.period = period;
    }

    public synchronized void setMaxEventCount(int n) {
        maxEventCount = n;
    }

    public synchronized int getMaxEventCount() {
        return maxEventCount;
    }

    private void expire(long now) {
        while (!events.isEmpty() && events.getFirst().longValue() <= now - period) {
            events.removeFirst();
        }
    }

    /**
     * Records an event if the limit allows it.
     * @return false if the window already has the maximum number of events
     */
    public synchronized boolean addWithCheck() {
        long now = System.currentTimeMillis();
        expire(now);
        if (events.size() >= maxEventCount) {
            return false;
        }
        events.addLast(Long.valueOf(now));
        return true;
    }

    /**
     * Returns the number of events in the current window.
     */
    public synchronized int getNumberOfSearchesForCurrentPeriod() {
        expire(System.currentTimeMillis());
        return events.size();
    }
}
