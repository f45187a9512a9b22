/*
 * Shared lifecycle for search handlers, moving status from NOT_STARTED to RUNNING and then to
 * COMPLETED or ABORTED. start runs the subclass's execute inline or, in progressive mode, submits
 * it to the WorkUnitManager and returns at once. A one-shot latch links producer and consumers:
 * subclass getMoreHits implementations call checkAsynchResult, which blocks until execute calls
 * unblockHitReturn, and afterwards surface any failure of the asynchronous run. getNextHits builds
 * on getMoreHits by skipping empty batches until a non-empty one appears or the search has ended.
 */
package beldetia.jchem.interop.core.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Base class for classes which manage jChem Search runs in non-progressive mode as well as in progressive mode. 
 */
public abstract class QueryHandlerBase implements QueryHandler {

    private static Logger logger = Logger.getLogger(QueryHandlerBase.class.getName());
    
    /** Connection to be closed after search completion*/
    protected ConnectionHandler connectionHandler;
    protected JChemSearch jcSearch;
    protected int desiredArraySize;
    protected Long profilerId;
    /**
     * volatile because the executing thread writes it while consumer threads read it.
     */
    protected volatile int status = NOT_STARTED;
    private Future<Object> jcSearchRunnerTask;
    protected CountDownLatch latch = new CountDownLatch(1);

    public QueryHandlerBase(ConnectionHandler connectionHandler, JChemSearch jcSearch, int desiredArraySize, Long profilerId) {
        this.connectionHandler = connectionHandler;
        this.jcSearch = jcSearch;
        // A non-positive batch size is rejected, although connectionHandler and jcSearch are
        // already assigned by then.
        if (desiredArraySize <= 0) {
            throw new IllegalArgumentException("desiredArraySize must be greater than 0");
        }
        this.desiredArraySize = desiredArraySize;
        this.profilerId = profilerId;
    }

    protected static void setRuntimeProperties(JChemSearch jcSearch) throws IOException {
        JccConfig serverProperties = JccConfig.getInstance();
        String minNonCachedMemoryStr = serverProperties.getReservedMemory();
        if(minNonCachedMemoryStr != null) {
        	// The reserved-memory setting must parse as an int, otherwise NumberFormatException
        	// escapes.
        	int minNonCachedMemory = Integer.parseInt(minNonCachedMemoryStr);
            jcSearch.setMinNonCachedMemory(minNonCachedMemory);
        }
        jcSearch.setInfoToStdError(serverProperties.isJcSearchInfoToStdError());
    }

    @Override
    public void start() throws Exception {
        // RUNNING is set before execute so that isRunning and the status loops already see a live
        // search.
        status = RUNNING;
        if (isInProgressiveMode()) {
            executeAsynch();
        } else {
            execute();
        }
    }

    @Override
    public void stop() throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: stop called");
        }
        // Asks the shared search to halt; status becomes ABORTED only if the search has not
        // already finished.
        jcSearch.setRunning(false);
        if (status != COMPLETED) {
            status = ABORTED;
        }
        if (jcSearchRunnerTask != null) {
            // Blocks until the asynchronous execute returns and rethrows its failure wrapped in
            // ExecutionException; in non-progressive mode no task exists and stop returns at once.
            jcSearchRunnerTask.get();
        }
    }

    private void executeAsynch() {
        try {
            jcSearchRunnerTask = WorkUnitManager.getInstance().submit(
                    new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            try {
                                execute();
                            } catch (MolFormatException mfe) {
                                // A structure parse failure is converted so callers see
                                // StructureFormatException as the cause of the ExecutionException
                                // from the Future.
                                throw new StructureFormatException(mfe.getMessage());
                            }
                            return (null);
                        }
                    });
        } catch (Throwable e) {
            // Passes on whatever submit throws, including checked exceptions, without declaring
            // them.
            throw rethrow(e);
        }
    }

    protected void unblockHitReturn() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: unblockHitReturn called");
        }
        // The latch starts at 1, so the first call releases all waiters and later calls have no
        // effect.
        latch.countDown();
    }

    protected void checkAsynchResult() throws InterruptedException, ExecutionException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: checkAsynchResult called");
        }
        // Blocks consumers until execute has made hits available or has ended.
        latch.await();
        if (status != RUNNING) {
            // Once the run is no longer RUNNING, get rethrows any exception from the asynchronous
            // execute; this assumes progressive mode, where the task exists.
            jcSearchRunnerTask.get();
        }
    }

    @Override
    public int[] getNextHits() throws Exception {
        // An aborted search yields null without querying for hits.
        if (getStatus() == ABORTED) {
            return null;
        } else {
            int[] nextHits = null;
            try {
                nextHits = getMoreHits();
                // Empty batches are retried while the search runs; e.g. an empty batch with status
                // RUNNING calls getMoreHits again, whereas an empty batch with status COMPLETED
                // returns null.
                while (nextHits.length == 0) {
                    if (getStatus() == COMPLETED) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("End of story, returning null...");
                        }
                        return null;
                    } else {
                        nextHits = getMoreHits();
                    }
                }
            } catch (MolFormatException mfe) {
                throw new StructureFormatException(mfe.getMessage());
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Returning " + nextHits.length + " hit(s)...");
            }
            return nextHits;
        }
    }

    /**Executes the jChem Search run controlled by this object. This method must clear the connection 
     * parameter as well as the latch parameter at the end of the search (also in case of exceptions)  
     * .*/
    protected abstract void execute() throws Exception;

    protected abstract int[] getMoreHits() throws Exception;

    public boolean isInProgressiveMode() {
        // Run mode 2 is the progressive mode, in which execute runs asynchronously and hits are
        // fetched while the search proceeds.
        return jcSearch.getRunMode() == 2; // progressive run mode
    }

    public boolean isRunning() {
        boolean running = (status == RUNNING);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: returning " + running);
        }
        return running;
    }

    public int getStatus() {
        int s = status;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("[" + this + "]: returning " + s);
        }
        return s;
    }

    @Override
    public synchronized Long getMemoryUsage() {
        // No estimate is given while the search is running.
        if (jcSearch.isRunning()) {
            return null;
        }
        // Estimates the memory of an int array of the result count, counted twice in progressive
        // mode.
        return Task.intArrayMemory(jcSearch.getResultCount()) * (isInProgressiveMode() ? 2 : 1);
    }

    @Override
    public synchronized void dispose() throws Exception {
        stop();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so any Throwable is thrown without
        // a throws clause; the RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
