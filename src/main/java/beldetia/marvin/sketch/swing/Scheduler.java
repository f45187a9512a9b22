package beldetia.marvin.sketch.swing;

import java.util.LinkedList;

/**
 * Loading priority queue. 
 */
public class Scheduler {

    /** the high priority queue (handles according to the HIGHER priority) */
    private final LinkedList<String> highqueue;
    /** the low priority queue (handles according to the LOWER priority) */
    private final LinkedList<String> lowqueue = new LinkedList<String>();

    public Scheduler() {
        this(false);
    }

    /**
     * Without priority the high queue is null and putHigher must not be called.
     */
    public Scheduler(boolean isPriority) {
        highqueue = isPriority ? new LinkedList<String>() : null;
    }

    public boolean isPriority() {
        return highqueue != null;
    }

    /**
     * Put to the high priority queue.
     * @param name the subject
     */
    public synchronized void putHigher(String name) {
        // Moving a name to the high queue also removes it from the low queue, so it is polled only
        // once.
        if (!highqueue.contains(name)) {
            highqueue.add(name);
            lowqueue.remove(name);
        }
    }

    /**
     * Put to the low priority queue
     * @param name the subject
     */
    public synchronized void put(String name) {
        // A name already in either queue is not added again to the low queue.
        if ((highqueue == null || !highqueue.contains(name)) && !lowqueue.contains(name)) {
            lowqueue.add(name);
        }
    }

    /**
     * Provide the item from the high priority queue. Or
     * only in case of empty <b>high</b> queue the items
     * from the low priority queue
     * @return the subject
     */
    public synchronized String pollFromHighest() {
        // Returns null when both queues are empty, which ends the loader loop.
        return  (highqueue != null && !highqueue.isEmpty()) ? highqueue.poll()
              : lowqueue.poll();
    }
}
