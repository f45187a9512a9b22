package beldetia.alchemist.utils;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a worker thread of the given priority, then {@link #finished()} on
 * the event dispatch thread. Subclasses give construct; the value it returns is kept for
 * {@link #get()}.
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;

    /**
     * Creates a worker whose thread runs at the given priority; {@link #start()} starts it.
     *
     * @param priority the priority of the worker thread
     */
    public SwingWorker(int priority) {
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };
        Runnable doConstruct = new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    synchronized (SwingWorker.this) {
                        thread = null;
                    }
                }
                SwingUtilities.invokeLater(doFinished);
            }
        };
        thread = new Thread(doConstruct);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
    }

    /**
     * Computes the value; called on the worker thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread once construct has returned.
     */
    public void finished() {
    }

    /**
     * Starts the worker thread.
     */
    public synchronized void start() {
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Interrupts the worker thread if it still runs (a construct waiting or sleeping then ends
     * early).
     */
    public synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Waits for the worker thread and returns the value construct gave, or null when interrupted.
     */
    public Object get() {
        while (true) {
            Thread t;
            synchronized (this) {
                t = thread;
            }
            if (t == null) {
                return getValue();
            }
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object x) {
        value = x;
    }
}
