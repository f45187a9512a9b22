package beldetia.marvin.space;

import java.util.LinkedList;

/**
 * First-in first-out queue of the events waiting for the event handler. Events are put in
 * by the AWT event thread and taken out by the rendering thread, so every access is
 * synchronized.
 */
public class EventQueue {

    private final LinkedList events = new LinkedList();

    /** Puts the event at the end of the queue. */
    public synchronized void add(Object event) {
        events.addLast(event);
    }

    /**
     * Takes the first event out of the queue.
     * @return the first event, or null if the queue is empty
     */
    public synchronized Object getFirst() {
        if (events.isEmpty()) {
            return null;
        }
        return events.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    public synchronized int size() {
        return events.size();
    }
}
