package beldetia.clustering.gui;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a worker thread and then {@link #finished()} on the event dispatch
 * thread. {@link #interrupt()} interrupts the worker thread (a construct waiting or sleeping then
 * ends early).
 */
public abstract class SwingWorker {

    private Object value;
    private Thread thread;

    public SwingWorker() {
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

    public synchronized void start() {
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Interrupts the worker thread if it still runs.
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
