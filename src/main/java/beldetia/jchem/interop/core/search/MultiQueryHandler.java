/*
 * Runs several queries one after another over a shared JChemSearch and merges their hits into one
 * list without duplicates. execute creates a SingleQueryHandler per query, polls it for hits until
 * it stops, and appends each unseen hit to consolidatedHits. Consumers calling getMoreHits wait on
 * consolidatedHits as a monitor, which execute and consolidateNewHits notify after each merge and
 * at the end. returnedHitCount marks how much of the merged list has already been handed out in
 * progressive mode.
 */
package beldetia.jchem.interop.core.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiQueryHandler extends QueryHandlerBase {

    private static Logger logger = Logger.getLogger(MultiQueryHandler.class.getName());
    /**
     * Exactly one of queryMols and queryFps is set, depending on the constructor, and code picks
     * the branch by testing queryMols for null.
     */
    private Molecule[] queryMols;
    private int[][] queryFps;
    private int currentQueryIdx;
    private SingleQueryHandler currentSingleHandler;
    /**
     * Guarded by its own monitor, shared between the executing thread and consumer threads.
     */
    private IntVector consolidatedHits = new IntVector();
    private int returnedHitCount;

    public MultiQueryHandler(JChemSearch jcSearch, Molecule[] queries, int desiredArraySize,
                             ConnectionHandler connectionHandler, Long profilerId) {
        super(connectionHandler, jcSearch, desiredArraySize, profilerId);
        queryMols = queries;
    }

    public MultiQueryHandler(JChemSearch jcSearch, int[][] queryFps, int desiredArraySize,
                             ConnectionHandler connectionHandler, Long profilerId) {
        super(connectionHandler, jcSearch, desiredArraySize, profilerId);
        this.queryFps = queryFps;
    }

    @Override
    public void stop() throws Exception {
        try {
            // The base stop turns off the shared jcSearch, marks this handler ABORTED unless it is
            // COMPLETED, and waits for the asynchronous run; the finally then stops the
            // sub-handler even if that wait failed.
            super.stop();
        } finally {
            if (currentSingleHandler != null)
                currentSingleHandler.stop();
        }
    }

    @Override
    public void execute() throws Exception {
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Iteration on QueryHandlers has started");
            }
            // Stops before the next query once status leaves RUNNING, as after stop.
            while (status == RUNNING
                    && currentQueryIdx < (queryMols != null ? queryMols.length : queryFps.length)) {
                // Each sub-handler gets its own connection handler copy because SingleQueryHandler
                // commits and closes its connection when its search ends.
                currentSingleHandler = createSingleQueryHandler();
                currentSingleHandler.start();
                // Releases consumers blocked in checkAsynchResult as soon as the first sub-search
                // has started; later countdowns have no effect.
                unblockHitReturn();
                // Polls until the sub-search stops; in progressive mode each call blocks inside
                // the sub-handler's getMoreHits until its latch opens.
                while (currentSingleHandler.isRunning()) {
                    consolidateNewHits(currentSingleHandler);
                }
                // One last pass collects hits that arrived between the final poll and the
                // sub-search ending.
                consolidateNewHits(currentSingleHandler);
                currentQueryIdx++;
            }
        } finally {
            // Runs whether the loop ended normally, by stop, or by an exception, and wakes waiters
            // so getMoreHits no longer waits for more hits.
            status = COMPLETED;
            synchronized (consolidatedHits) {
                consolidatedHits.notifyAll();
            }
        }
    }

    private SingleQueryHandler createSingleQueryHandler() {
        if (queryMols == null) {
            int[] queryFp = queryFps[currentQueryIdx];
            return new SingleQueryHandler(cloneConnectionHandler(), jcSearch, queryFp, desiredArraySize, profilerId);
        } else {
            Molecule queryMol = queryMols[currentQueryIdx];
            return new SingleQueryHandler(cloneConnectionHandler(), jcSearch, queryMol, desiredArraySize, profilerId);
        }
    }

    private ConnectionHandler cloneConnectionHandler() {
        ConnectionHandler ch = new ConnectionHandler(connectionHandler);
        return ch;
    }

    @Override
    public int[] getMoreHits() throws InterruptedException, ExecutionException, DatabaseSearchException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("desiredArraySize=" + desiredArraySize);
        }
        // Without progressive mode, execute already ran to the end inside start, so each call
        // returns the whole merged list.
        if (!isInProgressiveMode()) {
            return consolidatedHits.toArray();
        }
        checkAsynchResult();
        synchronized (consolidatedHits) {
            // Waits until at least desiredArraySize unreturned hits exist or the run ends; e.g.
            // with desiredArraySize 10, 25 merged and 20 returned, it waits while running and then
            // returns the remaining 5.
            while (isRunning() && consolidatedHits.size() - returnedHitCount < desiredArraySize) {
                consolidatedHits.wait();
            }
            // Returns all unreturned hits, so a batch can exceed desiredArraySize, or be empty
            // once the run has ended.
            int[] newHits = new int[consolidatedHits.size() - returnedHitCount];
            int[] consArr = consolidatedHits.toArray();
            System.arraycopy(consArr, returnedHitCount, newHits, 0, newHits.length);
            returnedHitCount += newHits.length;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("returning " + newHits.length + " hit(s)");
            }
            return newHits;
        }
    }

    private void consolidateNewHits(SingleQueryHandler qh) throws DatabaseSearchException, InterruptedException, ExecutionException {
        // The sub-handler's batch is deduplicated against every hit merged so far; e.g. merged [5,
        // 7] and new [7, 9] adds only 9.
        int[] newHits = qh.getMoreHits();
        IntVector hitsPassedDupCheck = new IntVector();
        synchronized (consolidatedHits) {
            for (int i = 0; i < newHits.length; i++) {
                int newHit = newHits[i];
                // indexOf is a linear scan, so merging costs grow with the product of batch size
                // and merged size.
                if (consolidatedHits.indexOf(newHit) == -1) {
                    hitsPassedDupCheck.add(newHit);
                }
            }
            consolidatedHits.addAll(hitsPassedDupCheck);
            consolidatedHits.notifyAll();
        }
    }

    /**
     * Builds a semicolon-separated list of the queries, fingerprints through intArray2String and
     * molecules as cxsmarts.
     */
    public String getDescription() {
        int queryCount = 0;
        StringBuffer sb = new StringBuffer();
        if (queryMols == null) {
            queryCount = queryFps.length;
            for (int i = 0; i < queryFps.length; i++) {
                int[] fp = queryFps[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(InHouseDefaultParser.intArray2String(fp));
            }

        } else {
            queryCount = queryMols.length;
            for (int i = 0; i < queryMols.length; i++) {
                Molecule mol = queryMols[i];
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(mol.toFormat("cxsmarts"));
            }
        }
        return "Query handler for " + queryCount + " queries: " + sb.toString();
    }

    @Override
    public synchronized Long getMemoryUsage() {
        Long jcSearchMem = super.getMemoryUsage();
        // The base returns null while jcSearch is running; that case and -1 both fall back to
        // counting only the merged hits.
        if (jcSearchMem == null || jcSearchMem == -1L) {
            return Task.intArrayMemory(consolidatedHits.size()); //super returns null while jcSearch is running
        } else {
            return jcSearchMem + Task.intArrayMemory(consolidatedHits.size());
        }
    }
}
