/*
 * Workers pull inputs from a producer they share until it returns null or the worker is cancelled,
 * test each input's target with their own HitFinder, and add the cdId of every hit to the shared
 * BlockingIntArrayQueue. Each worker counts processed inputs and hits and logs them at FINE when
 * its loop ends. When the "-stat" logger is enabled at FINER, each producer call and each hit test
 * is timed, and the fastest and slowest times are logged with their ids.
 */
package beldetia.util.hitfinder;

import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.concurrent.worker.Worker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HitFinderWorker<I> extends Worker<Object> {
    
    private static final Logger logger = Logger.getLogger(HitFinderWorker.class.getName());
    private static final Logger statLogger = Logger.getLogger(HitFinderWorker.class.getName() + "-stat");
    private static final Level statLoggerLevel = Level.FINER;
    private HitFinderInputProducer<I> inputProducer;
    private HitFinder<I> hitFinder;
    private BlockingIntArrayQueue hitArray;
    private long processedCount;
    private long hitCount;
    private Stats stats = new Stats();
    
    /**
     * 
     * @param inputProducer A synchronized input producer. Better have an asynchron/fast implementation.
     * @param hitFinder A thread safe HitFinder. Best to be not shared.
     * @param hitArray
     */
    public HitFinderWorker(HitFinderInputProducer<I> inputProducer,
            HitFinder<I> hitFinder, BlockingIntArrayQueue hitArray) {
        this.inputProducer = inputProducer;
        this.hitFinder = hitFinder;
        this.hitArray = hitArray;
    }
    
    
    @Override
    protected Object work() throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Started");
        }
        // Cancellation is checked only after each fetch, so a running yieldsHit call completes
        // first, and an input fetched after cancellation is dropped untested.
        for (HitFinderInput<I> input = getNextInput(); input != null && !isCancelled(); input = getNextInput()) {
            if (isHit(input)) {
                // Only the cdId reaches the shared queue; the target is not kept.
                hitArray.add(input.cdId);
                hitCount++;
            }
            processedCount++;
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Finished (processedCount=" + processedCount + ", hitCount=" + hitCount + ")");
        }
        if (statLogger.isLoggable(statLoggerLevel)) {
            statLogger.log(statLoggerLevel, stats.toString());
        }
        return null;
    }
   
    private HitFinderInput<I> getNextInput() throws Exception {
        // Clock calls happen only while the stat logger is enabled at FINER.
        if (statLogger.isLoggable(statLoggerLevel)) {
            stats.getInput.start();
        }
        HitFinderInput<I> input = inputProducer.getNextInput();
        if (statLogger.isLoggable(statLoggerLevel)) {
            if (input == null) {
                // A null input marks the end of the producer's items and is recorded under id -1.
                stats.getInput.stop(-1);
            } else {
                stats.getInput.stop(input.cdId);
            }
        }
        return input;
    }
    
    private boolean isHit(HitFinderInput<I> input) throws Exception {
        if (statLogger.isLoggable(statLoggerLevel)) {
            stats.hitFinder.start();
        }
        // The HitFinder sees only the target; the cdId is used just for stats and the hit queue.
        boolean isHit = hitFinder.yieldsHit(input.target);
        if (statLogger.isLoggable(statLoggerLevel)) {
            stats.hitFinder.stop(input.cdId);
        }
        return isHit;
    }
    
    private static class Stats {
        
        private MinMaxMonitor getInput = new MinMaxMonitor();
        private MinMaxMonitor hitFinder = new MinMaxMonitor();
        
        @Override
        public String toString() {
            return "getInput=[" + getInput + "], hitFinder=[" + hitFinder + "]"; 
        }
    }

    private static class MinMaxMonitor {
        
        private int minId;
        /**
         * min starts at Long.MAX_VALUE so the first measurement always becomes the minimum; max
         * starts at 0. For times 3, 7, 2 the result is min=2 and max=7.
         */
        private long min = Long.MAX_VALUE;
        private int maxId;
        private long max;
        private Timer t = new Timer();
        
        void start() {
            t.start();
        }
        
        void stop(int id) {
            long time = t.stop();
            if (time < min) {
                min = time;
                minId = id;
            }
            // Separate checks rather than else-if, so the first measurement can set both min and
            // max.
            if (time > max) {
                max = time;
                maxId = id;
            }
        }
        
        @Override
        public String toString() {
            return "min=" + min + " @" + minId + ", max=" + max + " @" + maxId;
        }
    }

    private static class Timer {
        
        long start;

        public void start() {
            start = System.currentTimeMillis();
        }
        
        public long stop() {
            // Wall-clock milliseconds, so very short calls can measure as 0.
            long end = System.currentTimeMillis();
            return end - start;
        }
    }
}
