/*
 * Runs one JChemSearch for a single query, given as a molecule or as a fingerprint, over a
 * connection it commits and closes when done. execute binds the connection, sets the query and
 * runtime properties, runs the search, waits for completion, fills the profiling record if one is
 * requested, and rethrows any search error. In progressive mode consumers fetch hits through
 * getAvailableNewHits once the latch opens; otherwise the first getMoreHits call returns all
 * results and later calls return empty arrays.
 */
package beldetia.jchem.interop.core.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleQueryHandler extends QueryHandlerBase {

    private static final Logger logger = Logger.getLogger(SingleQueryHandler.class.getName());
    private Molecule queryMol;
    private int[] queryFp;
    /**
     * Set after the first non-progressive getMoreHits so that later calls return empty arrays,
     * which lets getNextHits end with null once the search is COMPLETED.
     */
    private boolean nonProgrModeResultServed;

    public SingleQueryHandler(ConnectionHandler connectionHandler, JChemSearch jcSearch, Molecule query, int desiredArraySize, Long profilerId) {
        super(connectionHandler, jcSearch, desiredArraySize, profilerId);
        this.queryMol = query;
    }

    public SingleQueryHandler(ConnectionHandler connectionHandler, JChemSearch jcSearch, int[] queryFp, int desiredArraySize, Long profilerId) {
        super(connectionHandler, jcSearch, desiredArraySize, profilerId);
        this.queryFp = queryFp;
    }

    @Override
    protected void execute() throws MolFormatException, DatabaseSearchException, SQLException, IOException, PropertyNotSetException, InterruptedException, ExecutionException {
        try {
            runJChemSearch();
        } finally {
            try {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("search has stopped");
                }
            } finally {
                // Marks completion even when the search threw, but an abort from stop is kept.
                if (status != ABORTED) {
                    status = COMPLETED;
                }
            }
        }
    }

    protected void runJChemSearch() throws DatabaseSearchException, SQLException, IOException, PropertyNotSetException, InterruptedException, ExecutionException {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("search for " + query() + " on behalf of " + connectionHandler.getLoginName() + " has started");
        }
        // Hands the connection handler to the shared connection manager before the search uses it.
        JCartConnectionManager.getInstance().setConnection(connectionHandler);
        try {
            jcSearch.setConnectionHandler(connectionHandler);
            setQuery(jcSearch);
            setRuntimeProperties(jcSearch);
            jcSearch.run();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JChemSearch.run returned");
            }
            // Releases consumers once run has returned, so in progressive mode they can fetch hits
            // while waitUntilSearchComplete blocks.
            unblockHitReturn();
            jcSearch.waitUntilSearchComplete();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JChemSearch.waitUntilSearchComplete returned");
            }

            if (profilerId != null) {
                long endSearch = System.currentTimeMillis();
                // The start time is derived backwards from now; e.g. an end of 10000 ms and a
                // search time of 1500 ms give a start of 8500 ms.
                long startSearch = endSearch - jcSearch.getSearchTime();
                SearchProfile sp = JCartProfilerImpl.getSession(profilerId).getLastSearchProfile();
                sp.startSearch = startSearch;
                sp.endSearch = endSearch;
                sp.screeningTime = jcSearch.getScreeningTime();
                sp.screenedCount = jcSearch.getScreenedCount();
                sp.hitCount = jcSearch.getResults().length;
                JChemSearchOptions sop = jcSearch.getSearchOptions();
                // search type 3: similarity search
                if (sop.getSearchType() == 3) {
                    // Profiles show the similarity threshold, not the stored dissimilarity; e.g.
                    // 0.2 is shown as " > 0.8", subject to float rounding.
                    float simThreshold = 1F - sop.getDissimilarityThreshold();
                    sp.queryParams = " > " + simThreshold;
                }
            }

            // Errors the search records are rethrown here: IllegalArgumentException as is,
            // anything else wrapped in DatabaseSearchException.
            Throwable error = jcSearch.getException();
            if (error != null) {
                if (error instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException) error;
                }
                throw new DatabaseSearchException(error);
            }
        } finally {
            // Releasing the latch again keeps consumers from blocking forever if setup failed
            // before run; the connection is committed and closed even on failure, so it cannot be
            // reused.
            unblockHitReturn();
            connectionHandler.getConnection().commit();
            connectionHandler.getConnection().close();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Connection closed for user " + connectionHandler.getLoginName() + " searching " + query());
            }
        }
    }

    private void setQuery(JChemSearch jcSearch) {
        if (queryMol == null) {
            jcSearch.setQueryFingerprint(queryFp);
        } else {
            jcSearch.setQueryStructure(queryMol);
        }
    }

    @Override
    public int[] getMoreHits() throws InterruptedException, ExecutionException, DatabaseSearchException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(desiredArraySize + " hit(s) requested, status=" + status);
        }
        int[] moreHits = null;
        if (isInProgressiveMode()) {
            checkAsynchResult();
            // Asks the search for its newly available hits, passing desiredArraySize, after
            // checkAsynchResult has waited for the latch and rethrown any failure of a finished
            // run.
            moreHits = jcSearch.getAvailableNewHits(desiredArraySize);
        } else {
            // In non-progressive mode execute ran inline inside start, so the results are already
            // complete here.
            int[] allHits = jcSearch.getResults();
            // in non-progressive mode the first call returns all hits
            // and following calls return empty arrays
            if (!nonProgrModeResultServed) {
                nonProgrModeResultServed = true;
                moreHits = allHits;
            } else {
                moreHits = new int[0];
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("returning " + moreHits.length + " hit(s)");
        }
        return moreHits;
    }

    protected String query() {
        if (queryMol == null) {
            // Fingerprints are rendered through intArray2String, and molecules in the format they
            // were read from.
            return toFormat(queryFp);
        } else {
            return toFormat(queryMol);
        }
    }

    protected String toFormat(Molecule mol) {
        return mol.toFormat(mol.getInputFormat());
    }

    protected String toFormat(int[] fp) {
        return InHouseDefaultParser.intArray2String(fp);
    }

    public String getDescription() {
        return "Query handler for " + query();
    }
}
