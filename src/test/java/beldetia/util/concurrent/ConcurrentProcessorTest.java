/*
 * Runs a ConcurrentProcessor made by ConcurrentProcessors.create with two worker threads over
 * three inputs. Results are read with hasNext and getNext until none remain, and cleanup is called
 * in finally. A latch makes input 0 finish only after input 2 has started, so the results arrive
 * out of input order. The ordered processor must still return 0, 10, 20, and the unordered one the
 * same values in any order. A work unit that throws must reach the caller as an
 * ExecutionException.
 */
package beldetia.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import beldetia.util.concurrent.processors.ConcurrentProcessors;

import org.junit.Test;

public class ConcurrentProcessorTest {

    /**
     * Runs inputs 0, 1, 2 on two workers; input 0 finishes only after input 2 has started, that
     * is, after the other worker has handed in the result of input 1. Input <tt>failing</tt>
     * throws.
     */
    private static List<Object> run(int type, final int failing) throws Exception {
        final CountDownLatch twoStarted = new CountDownLatch(1);
        // A one-element array lets the anonymous producer change its counter; getNext hands out 0,
        // 1 and 2, and hasNext stops at 3.
        final int[] next = {0};
        InputProducer<Integer> producer = new InputProducer<Integer>() {
            public boolean hasNext() {
                return next[0] < 3;
            }
            public Integer getNext() {
                return next[0]++;
            }
        };
        WorkUnitFactory factory = new WorkUnitFactory() {
            public WorkUnit createWorkUnit() {
                return new WorkUnit() {
                    // Each work unit keeps the input from setInput until call uses it.
                    private int x;
                    public void setInput(Object input) {
                        x = (Integer) input;
                    }
                    public Object call() throws Exception {
                        if (x == 2) {
                            // Counting down before the failure check lets input 0 go on even when
                            // input 2 is the one set to fail.
                            twoStarted.countDown();
                        }
                        if (x == failing) {
                            throw new IllegalStateException("no result for " + x);
                        }
                        if (x == 0) {
                            // The 20-second limit fails the run instead of letting it hang if
                            // input 2 never starts.
                            assertTrue(twoStarted.await(20, TimeUnit.SECONDS));
                        }
                        // Results are the input times ten, so inputs 0, 1 and 2 give 0, 10 and 20.
                        return x * 10;
                    }
                };
            }
        };
        ConcurrentProcessor cp = ConcurrentProcessors.create(type, producer, factory);
        // With two workers, input 0 can wait on the latch while the other worker handles inputs 1
        // and 2.
        cp.setWorkerThreadCount(2);
        cp.start();
        List<Object> results = new ArrayList<Object>();
        try {
            while (cp.hasNext()) {
                results.add(cp.getNext());
            }
        } finally {
            // cleanup is called whether reading finishes or throws.
            cp.cleanup();
        }
        return results;
    }

    @Test
    public void orderedResultsFollowTheInputsAndUnorderedOnesTheWork() throws Exception {
        // -1 matches no input, so no work unit fails.
        assertEquals(Arrays.<Object>asList(0, 10, 20), run(ConcurrentProcessors.ORDERED, -1));
        List<Object> unordered = run(ConcurrentProcessors.UNORDERED, -1);
        assertEquals(3, unordered.size());
        assertTrue(unordered.containsAll(Arrays.<Object>asList(0, 10, 20)));
    }

    @Test
    public void theErrorOfAWorkUnitReachesTheCaller() throws Exception {
        try {
            run(ConcurrentProcessors.ORDERED, 1);
            fail("the error of input 1 was lost");
        } catch (ExecutionException e) {
            // The cause carries the message of the IllegalStateException thrown for input 1.
            assertEquals("no result for 1", e.getCause().getMessage());
        }
    }
}
