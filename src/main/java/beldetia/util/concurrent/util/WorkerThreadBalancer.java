/*
 * Throttles worker threads against the size of an output queue. A worker calls suspend, which may
 * wait on a condition until some thread's resume signals it. Both decide under suspensionLock by
 * comparing the queue size with bounds built from the active count, the per-CPU length and the CPU
 * count. main drives these checks against a queue whose size is set by hand.
 */
package beldetia.util.concurrent.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Suspension and resume of worker threads according to the underlying queue
 */
public class WorkerThreadBalancer {

    private static Logger logger = Logger.getLogger(WorkerThreadBalancer.class.getName());

    /**
     * Starts at cpuCount; a thread in suspend is not counted while it waits.
     */
    protected AtomicInteger activeThreads = new AtomicInteger();

    private int maxQueueLengthPerCpu;
    private int cpuCount;
    private Queue outputQueue;

    private final Lock suspensionLock = new ReentrantLock();
    private final Condition underWorked = suspensionLock.newCondition();


    public WorkerThreadBalancer(int maxQueueLengthPerCpu, int cpuCount, Queue outputQueue) {
        this.activeThreads.set(cpuCount);
        this.maxQueueLengthPerCpu = maxQueueLengthPerCpu;
        this.cpuCount = cpuCount;
        this.outputQueue = outputQueue;
    }

    // Waits while the active threads would produce more than the output queue can take.
    protected void suspend() throws InterruptedException {
        suspensionLock.lock();
        try {
            int activeCount = activeThreads.decrementAndGet();
            try {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("activeCount="+activeCount+", outputQueue.size()="+outputQueue.size()+": suspending");
                // Waits while size < (activeCount + cpuCount) * M / 2, where M is
                // maxQueueLengthPerCpu and each term is divided separately. With M = 100, 2 CPUs
                // and activeCount 1, size 140 gives 50 > 40 and waits, while 160 gives 50 > 60 and
                // returns. The loop re-checks after every wakeup.
                while (activeCount*maxQueueLengthPerCpu/2 > outputQueue.size()-cpuCount*maxQueueLengthPerCpu/2) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("activeCount="+activeCount+", outputQueue.size()="+outputQueue.size()+": suspending");
                    underWorked.await();
                    // Re-read because await released the lock, and other threads may have
                    // suspended or returned meanwhile.
                    activeCount = activeThreads.get();
                }
            } finally {
                // Runs even when await throws InterruptedException.
                activeThreads.getAndIncrement();
            }
        } finally {
            suspensionLock.unlock();
        }
    }




    protected void resume() throws InterruptedException {
        suspensionLock.lock();
        try {
            int activeCount = activeThreads.get();
            // Signals one waiter while size < (activeCount + cpuCount) * M / 2 - M / 5. With M =
            // 100, 2 CPUs and 2 active, that means sizes below 180; the waiter then re-checks its
            // own bound.
            if (activeCount*maxQueueLengthPerCpu/2 - maxQueueLengthPerCpu/5 > outputQueue.size()-cpuCount*maxQueueLengthPerCpu/2) {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("activeCount="+activeCount+", outputQueue.size()="+outputQueue.size()+": signaling");
                underWorked.signal();
            }
        } finally {
            suspensionLock.unlock();
        }
    }

    public static void main(String args[]) throws Exception {
        // Setting the parent logger to FINE with a console handler makes this class's FINE
        // messages print.
        Logger logger = Logger.getLogger("beldetia");
        logger.setLevel(Level.FINE);
        Handler handler = new ConsoleHandler();
        handler.setLevel(Level.FINE);
        logger.addHandler(handler);

        TestQ q = new TestQ();
        WorkerThreadBalancer b = new WorkerThreadBalancer(100, 2, q);
        q.setSize(160);
        // Returns at once, since size 160 is not below the bound; the loop then signals for sizes
        // 160 to 179 with no waiter.
        b.suspend();
        for (int i=160;i<200;i++) {
            q.setSize(i);
            b.resume();
        }
    }

    /**
     * Only size is kept, through setSize; the other methods store nothing.
     */
    private static class TestQ implements Queue {

        private int size;

        public boolean add(Object o) {
            return false;
        }

        public Object element() {
            return null;
        }

        public boolean offer(Object o) {
            return false;
        }

        public Object peek() {
            return null;
        }

        public Object poll() {
            return null;
        }

        public Object remove() {
            return null;
        }

        public boolean addAll(Collection collection) {
            return false;
        }

        public void clear() {

        }

        public boolean contains(Object o) {
            return false;
        }

        public boolean containsAll(Collection collection) {
            return false;
        }

        public boolean isEmpty() {
            return false;
        }

        public Iterator iterator() {
            return null;
        }

        public boolean remove(Object o) {
            return false;
        }

        public boolean removeAll(Collection collection) {
            return false;
        }

        public boolean retainAll(Collection collection) {
            return false;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }

        public Object[] toArray() {
            return null;
        }

        public Object[] toArray(Object[] objects) {
            return null;
        }
    }
}
