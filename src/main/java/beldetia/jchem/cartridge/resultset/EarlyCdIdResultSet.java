/*
 * Streams table-scan hits block by block. Each constructor obtains a TableScan source,
 * getNrRemainingRowids pulls int[] blocks from it with getNextHits and wraps each in a
 * CdIdResultSet, and getRowids serves rowids from the current block. The source is a remote
 * JchemSearchServer or an SRMI client for searches, the EvalTableScanner for chemical-term and
 * user-function scans, or a local perfect-search result. A null block ends the scan; the source is
 * then disposed and dropped, and every later count is 0.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jcservcli.JchemSearchResultSRmiCli;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.rmi.EvalTableScanner;
import beldetia.jchem.cartridge.rmi.JchemSearch;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.ResultSet;

/**
 * Class to hold results of a table scan, fetched block by block
 * from the table scan result as cd_id hits.
 */
public class EarlyCdIdResultSet implements JCCartResultSet {

    public static final JCartLogger logger = JCartLogger.getLogger(EarlyCdIdResultSet.class);

    /**
     * Passed as the block size argument to EvalTableScanner.scan by the chemical-term and
     * user-function constructors.
     */
    public static final int EARLY_CDID_BLOCK_SIZE = 100;

    /**
     * Supplies the schema and table names to each CdIdResultSet built for a block.
     */
    private TableOpInfo tableOpInfo;
    private long termTime;
    /**
     * Null once the scan has ended or cleanup has run.
     */
    private TableScan tableScanResult;
    private CdIdResultSet cdIdResultSet;
    
    public EarlyCdIdResultSet(final SearchInfo searchInfo, long termTime) throws Exception {
        this.tableOpInfo = searchInfo;
        this.termTime = termTime;
        
        String searchOptions = searchInfo.getOptions();
        
        // Any occurrence of transport:rmi in the options text selects the RMI server; otherwise,
        // including null options, the SRMI client is used.
        if (searchOptions != null && searchOptions.indexOf("transport:rmi") > -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using RMI for transport.");
            }
            JchemSearch remoteJcSearch = 
                (JchemSearch) RmiDirectory.instance().getServer("JchemSearchServer");
            tableScanResult = remoteJcSearch.search(searchInfo);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Using SRMI for transport.");
            }
            tableScanResult = new JchemSearchResultSRmiCli(searchInfo);
        }

        init();
    }

    /**
     * Both evaluation constructors use the EvalTableScanner server and differ only in the info
     * object scanned.
     */
    public EarlyCdIdResultSet(final EvalChemTermInfo evalChemTermInfo, long termTime) throws Exception {
        this.tableOpInfo = evalChemTermInfo;
        this.termTime = termTime;
        
        EvalTableScanner evalScanner = 
                (EvalTableScanner) RmiDirectory.instance().getServer("EvalTableScanner");
        tableScanResult = evalScanner.scan(evalChemTermInfo, EARLY_CDID_BLOCK_SIZE);

        init();
    }
    
    public EarlyCdIdResultSet(final UserDefFuncInfo userDefFuncInfo, long termTime) 
    	throws Exception {
        this.tableOpInfo = userDefFuncInfo;
        this.termTime = termTime;
        
        EvalTableScanner evalScanner = 
                (EvalTableScanner) RmiDirectory.instance().getServer("EvalTableScanner");
        tableScanResult = evalScanner.scan(userDefFuncInfo, EARLY_CDID_BLOCK_SIZE);

        init();
    }
    
    /**
     * @param queryStructure - query structure
     * @param querySmiles - canonicalized Smiles code of the query structure, 
     * 						null for queries other than simple substructures  
     * @param maxHitCount - the limit of hits to return
     * @param generTautomer - flag indicating if the tautomers are generated from SSS queries
     */
    public EarlyCdIdResultSet(final SearchInfo perfectSearchInfo, 
    		  						String queryStructure, 
    		  						String querySmiles, 
    		  						int maxHitCount, 
    		  						String generTautomer, 
    		  						long termTime,
    		  						int cdHashCode) 
    	throws Exception {
        
    	
    	this.tableOpInfo = perfectSearchInfo;
        this.termTime = termTime;
        
        // The index descriptor is looked up on the current session from the search's index and
        // base table names, then handed to the local perfect-search result.
        JCartIndexDescriptor idxDescriptor = 
        		JCartIndexDescriptor.get(JavaStoredProcSession.instance(), 
        								 perfectSearchInfo.getIndexSchemaName(),
        								 perfectSearchInfo.getIndexName(),
        								 perfectSearchInfo.getIndexPartition(),
        								 perfectSearchInfo.getBaseSchemaName(),
              							 perfectSearchInfo.getBaseTableName(),
              							 perfectSearchInfo.getIndexedColumn());
        
        tableScanResult = new LocalPerfectSearchResult(idxDescriptor,
        											   queryStructure, 
                									   querySmiles, 
                									   maxHitCount, 
                									   generTautomer, 
                									   perfectSearchInfo.getOptions(),
                									   cdHashCode);
        
        init();
    }
    
    // No processing needed after construction so far.
    private void init() throws Exception {
    }
            
    private CdIdResultSet createCdIdResultSet(final int[] hits, long termTime)
        throws Exception {
            
        return CdIdResultSet.createCdIdResultSet(tableOpInfo, hits, termTime); 
    }

    public int getNrRemainingRowids() throws Exception {

        if (tableScanResult == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult = null: no more results");
            }
            return 0;
        }

        int nrRemainingRowids = 0;

        // On the first call there is no block yet, so one is fetched; an empty first result
        // returns 0 at once.
        if (cdIdResultSet == null) {
            nrRemainingRowids = fetchNextHits();
            if (nrRemainingRowids == 0) { // exhausted all the results
                return 0;
            }
        } else {
            nrRemainingRowids = cdIdResultSet.getNrRemainingRowids();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids(): cdIdResultSet.getNrRemainingRowids()=" + nrRemainingRowids);
        }

        // When the fetched hits are exhausted call tableScanResult.getNextHits()
        // to continue.
        if (nrRemainingRowids == 0) {
            // The new block replaces cdIdResultSet; a non-null but empty block also yields 0 here,
            // without disposing the scan.
            nrRemainingRowids = fetchNextHits();
        }
        return nrRemainingRowids;
    }
        
    private int fetchNextHits() throws Exception {
        int[] result = tableScanResult.getNextHits();

        // Null from getNextHits marks the end of the scan; cleanup disposes the source, and the
        // previous block stays in cdIdResultSet.
        if (result == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() " +
                             "returns null: no more results.");
            }
            cleanup();
            return 0;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids(): tableScanResult..getNextHits() " +
                             "returns " + result.length + " hit(s).");
            }
        }
        // Each block's CdIdResultSet carries the same termTime, so one deadline applies to every
        // block.
        cdIdResultSet = createCdIdResultSet(result, termTime);
        return cdIdResultSet.getNrRemainingRowids();
    }
        
    public void cleanup() throws Exception {
        // The finally clears the field even when dispose throws, so a repeated cleanup never
        // disposes the same source twice.
        if (tableScanResult != null) {
            try {
                tableScanResult.dispose();
            } finally {
                tableScanResult = null;
            }
        }
    }

    public ResultSet getRowids(int count) throws Exception {
        
        // Calling getNrRemainingRowids first fetches a new block when needed, so cdIdResultSet
        // below is the current one; count is passed on unchanged.
        int nrRemainingRowids = getNrRemainingRowids();
        if (nrRemainingRowids == 0) {
            throw new IllegalStateException("getRowids called on empty result set");
        }
        return cdIdResultSet.getRowids(count);
    }
    
}
