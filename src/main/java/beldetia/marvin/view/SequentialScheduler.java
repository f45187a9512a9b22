package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

/**
 * Runs tasks one after the other in a single background thread, in the order
 * they were scheduled. The thread is started with the first task and ends
 * when the queue has been empty for a while.
 */
public class SequentialScheduler {

    private static final long IDLE_TIMEOUT = 5000;

    private static class Task {
        final Runnable runnable;
        final int index;
        final String name;

        Task(Runnable runnable, int index, String name) {
            this.runnable = runnable;
            this.index = index;
            this.name = name;
        }
    }

    private final LinkedList<Task> queue = new LinkedList<Task>();
    private Thread thread = null;
    private boolean running = false;
    private boolean debug = false;

    public SequentialScheduler() {
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Schedules a task.
     *
     * @param runnable the task
     * @param index    the record the task works on (shown in debug messages)
     * @param name     the name of the task (shown in debug messages)
     */
    public synchronized void invokeLater(Runnable runnable, int index, String name) {
        queue.addLast(new Task(runnable, index, name));
        if (debug) {
            System.err.println("SequentialScheduler: scheduled \"" + name + "\" (" + index + ")");
        }
        if (thread == null) {
            thread = new Thread(new Runnable() {
                public void run() {
                    work();
                }
            }, "SequentialScheduler");
            thread.setDaemon(true);
            thread.start();
        } else {
            notifyAll();
        }
    }

    /**
     * Runs the task in the scheduler thread and waits until it has finished.
     * Called from a task, it runs the task at once.
     *
     * @throws InvocationTargetException if the task threw an exception
     */
    public void invokeAndWait(final Runnable runnable) throws InterruptedException, InvocationTargetException {
        if (isTaskThread()) {
            runnable.run();
            return;
        }
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        invokeLater(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        }, 0, "invokeAndWait");
        synchronized (done) {
            while (!done[0]) {
                done.wait();
            }
        }
        if (thrown[0] != null) {
            throw new InvocationTargetException(thrown[0]);
        }
    }

    /**
     * Tells whether the current thread is the thread running the tasks.
     */
    public synchronized boolean isTaskThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * Waits until the queue is empty and no task is running. Called from a
     * task, it returns at once.
     */
    public synchronized void waitForAll() throws InterruptedException {
        if (Thread.currentThread() == thread) {
            return;
        }
        while (running || !queue.isEmpty()) {
            wait();
        }
    }

    private void work() {
        while (true) {
            Task task;
            synchronized (this) {
                running = false;
                notifyAll();
                long t0 = System.currentTimeMillis();
                while (queue.isEmpty()) {
                    long left = IDLE_TIMEOUT - (System.currentTimeMillis() - t0);
                    if (left <= 0) {
                        thread = null;
                        notifyAll();
                        return;
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        thread = null;
                        notifyAll();
                        return;
                    }
                }
                task = queue.removeFirst();
                running = true;
            }
            if (debug) {
                System.err.println("SequentialScheduler: running \"" + task.name + "\" (" + task.index + ")");
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
