package beldetia.util.hitfinder;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class HitFinderController<I> extends WorkerController<Object, Object> {
    
    private BlockingIntArrayQueue hitArray = new BlockingIntArrayQueue();
    private Future<Object> future;
    
    /**
     * Constructor.
     * 
     * @param threadCount
     * @param inputProducer This producer will be synchronized. Better have an asynchron/fast implementation.
     *        e.g. a cursor like structure which returns next Molecule. Important to make it fast
     *        since it must be synchronized (to stay thread safe).
     * @param hitFinderFactory 
     * @throws IOException 
     */
    public HitFinderController(int threadCount, final HitFinderInputProducer<I> inputProducer,
            final HitFinderFactory<I> hitFinderFactory)
            throws IOException {
        
        // Worker threads are bounded by a 60000 ms (60 second) timeout in the base controller.
        super(threadCount, new Timeout(60000L)); // 60 sec timeout
        // use a synchronized proxy for the input producer allowing the
        // controller and the workers to reference the same instance
        final HitFinderInputProducer<I> synchronizedInputProducer =
                new HitFinderInputProducer<I>() {
                // Workers share this one proxy, so calls to the wrapped producer are serialized
                // and each input goes to only one worker.
                public synchronized HitFinderInput<I> getNextInput() throws Exception {
                    return inputProducer.getNextInput();
                }
            };

        setWorkerFactory(new WorkerFactory<Object>() {
            public Worker<Object> createWorker() throws Exception {
                // Each worker gets its own HitFinder but the same shared producer and hit queue.
                return new HitFinderWorker<I>(synchronizedInputProducer, hitFinderFactory.createHitFinder(), hitArray);
            }
        });
    }
    
    
    @Override
    public Object call() throws Exception {
        return super.call();
    }
    
    @Override
    protected void setError(Throwable error) {
        // The hit queue gets the error first, so a consumer blocked in getAvailableNewHits can
        // wake up before the base controller records it.
        hitArray.setError(error);
        super.setError(error);
    }
    
    @Override
    public void cancel() {
        // The hit queue is cancelled before the workers so that consumers waiting on it are
        // released.
        hitArray.cancel();
        super.cancel();
    }
    
    protected Object getResult() {
        // Once all workers are done the queue is stopped, marking that no more hits will come; the
        // controller itself has no result.
        hitArray.stop();
        return null;
    }
    
    protected Object processWorkerResult(Object workerResult, Object workerControllerResult) {
        // the controller has a simple default result: null
        return null;
    }
    
    /**
     * Submit the WorkunitManager
     * This must be called after this work has been initiated.
     */
    public void start() {
        // The queue must be started before submission, or workers could add hits to a queue that
        // is not running.
        hitArray.start();
        future = WorkUnitManager.getInstance().submit(this);
    }
    
    /**
     * Stop by a cancel-call (so it can be restarted again).
     * Wait for the workers to finish their current base and the controller call to exit.
     * @throws InterruptedException
     * @throws ExecutionException Any exception originated during execution is shown here.
     */
    public void stop() throws InterruptedException, ExecutionException {
        try {
            // Cancel is in a try so that the wait on the future below still runs if cancel throws.
            cancel();
        } finally {
            try {
                // This throws a NullPointerException if start was never called.
                future.get();
            } catch (CancellationException ce) {
                // the controller's call has thrown the cancellation exception caused by the cancel invocation above
                // but it is ok since this is called by the stop method: we want to stop the work
                if (getError() == null) {
                    // A cancellation is recorded as an error only when no real error is already
                    // stored, so the earlier cause is not masked.
                    setError(ce);
                }
            } finally {
                // check whether the running controller task has finished with an error and
                // in that case rethrow that error from this stop method
                Throwable t = getError();
                if (t != null) {
                    if (t instanceof ExecutionException) {
                        // An existing ExecutionException is rethrown as is so it is not wrapped
                        // twice.
                        throw (ExecutionException) t;
                    }
                    throw new ExecutionException(t);
                }
            }
        }
    }
    
    /**
     * @param resultChunkSize
     * @return An array containing the new hits reported by the workers. The length varies from 0 to resultChunkSize.
     * @throws DatabaseSearchException
     * @throws InterruptedException
     */
    public int[] getAvailableNewHits(int resultChunkSize) throws DatabaseSearchException, InterruptedException {
        // this method communicates with the workers through the hitArray
        // it implements blocking
        return hitArray.getAvailableNewHits(resultChunkSize);
    }
    
}
