package beldetia.util.concurrent.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Test;

public class WorkerThreadBalancerTest {

    /** As in the manual run: with 100 per CPU, 2 CPUs and 160 queued, a thread goes on at once. */
    @Test
    public void aThreadGoesOnWhileTheQueueHoldsEnough() throws Exception {
        ArrayBlockingQueue<Integer> q = new ArrayBlockingQueue<Integer>(200);
        for (int i = 0; i < 160; ++i) {
            q.add(i);
        }
        WorkerThreadBalancer b = new WorkerThreadBalancer(100, 2, q);
        b.suspend();
        b.resume();
        assertEquals(2, b.activeThreads.get());
    }
}
