/*
 * Runs chemical structure searches against a database structure table and collects the matching
 * cd_id values, plus dissimilarity values for similarity search. A caller sets the connection
 * handler, table, query and options, then run() or setRunning(true) calls search(), either on the
 * caller's thread or on a SearchThread. search() reads the query. init() then lazily rebuilds
 * threads, table metadata, standardizers, filters and per-thread MolSearch objects, guarded by the
 * *Initialized flags. search1() loads the shared structure cache, screens candidates by
 * fingerprint or hash code, and confirms them in ABASThread workers or by per-id SQL reads; it
 * then inverts, trims, orders and optionally stores the result list.
 */
package beldetia.jchem.db;

import beldetia.clustering.chemistry.Fingerprint;
import beldetia.descriptors.InHouseDefaultParser;
import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MetricsType;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.util.SubstitutionUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.Dumper;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import beldetia.util.FloatIntQuickSort;
import beldetia.util.FloatVector;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.IntVector;
import beldetia.util.Misc;
import beldetia.util.MolHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.awt.Color;
import java.beans.PropertyChangeSupport;
import java.beans.VetoableChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleConnection;

/**
 * Structure search in database structure tables.
 */
public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {
    private static Logger logger = Logger.getLogger(JChemSearch.class.getName());

    /**
     * Separate ".stats" logger. At FINE it makes search1() and readQuery() build the statistics
     * text in infoToErrBuf, and printSearchInfo() writes that text to it as well as to standard
     * error.
     */
    private static Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");


    /** Result table mode: no result table is written.
     * @see #setResultTableMode    */
    public static final int NO_RESULT_TABLE = 0;

    /** Result table mode: the result table is dropped and created again.
     * @see #setResultTableMode    */
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;

    /** Result table mode: results are appended to the result table.
     * @see #setResultTableMode    */
    public static final int APPEND_TO_RESULT_TABLE = 2;


    /** Ordering mode: results are not ordered. */
    public static final int NO_ORDERING = 0;

    /** Ordering mode: results are ordered by id. */
    public static final int ORDERING_BY_ID = 1;

    /** Ordering mode: similarity results are ordered by dissimilarity, other results by id. */
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;

    /** Ordering mode: results are ordered as in the filter id list. */
    public static final int ORDERING_BY_FILTER_ID_LIST = 3;

    /* Counts searches per minute for the license check */
    static EventCounter eventCounter=null;

    /* The max value of number of searches for current period is
       stored here, just to provide better information */
    static int peakSearchNum=0;

    private Connection con;
    /**
     * Background thread used in the asynchronous run modes; setRunning(false) sets stopRequested
     * only when this thread exists.
     */
    private SearchThread searchThread;
    /**
     * Setup flags checked by init() and its helpers. A true flag lets its step be skipped. The
     * setters and initSearchOptions() clear the flags whose inputs changed, so the next search
     * redoes only those steps.
     */
    private boolean tableInitialized = false;
    private boolean tableNameInitialized = false;
    private boolean connectionInitialized = false;
    private boolean queryInitialized = false;
    private boolean filterInitialized = false;
    private boolean chemTermFilterInitialized = false;
    private boolean chemTermColumnsInitialized = false;
    /**
     * Prepared from chemTermReaderSQL for the duration of searchInCache() and shared by all
     * ABASThread workers, which lock this searcher object while they use it.
     */
    private PreparedStatement chemTermReaderPreparedStatement = null;
    private String chemTermReaderSQL = null;
    /**
     * cd_ids returned by the filter query, kept in the order the query produced them. Null when
     * there is no filter query, or when initFilter() pushed the query into whereClause as a
     * subselect instead.
     */
    private IntVector filter = null;
    /**
     * True when the filter query text contains ORDER in any letter case. search1() then rearranges
     * the hits into the filter's order instead of sorting them, and initFilter() avoids the
     * subselect form so that the id list exists.
     */
    private boolean orderByFilter = false;
    private DatabaseProperties dbProp = null;
    /**
     * queryMode 1 forces queryModeBoolean false and 2 forces it true, while 0 lets readQuery()
     * choose by search type. queryModeBoolean is the flag given to MolHandler.setQueryMode and to
     * the fingerprint generator.
     */
    private int queryMode;
    private boolean queryModeBoolean;
    /**
     * Private copy used throughout a search, so changes a caller makes to publicSearchOptions
     * mid-search are not seen. initSearchOptions() compares the two copies to decide which setup
     * steps to redo, then copies the public one over this one.
     */
    private final JChemSearchOptions searchOptions = new JChemSearchOptions();
    /**
     * Options the caller edits through getSearchOptions() or replaces through setSearchOptions();
     * read only at the start of each search.
     */
    private JChemSearchOptions publicSearchOptions = new JChemSearchOptions();

    /**
     * Condition of the form <table>.cd_id in (<filter query>), appended to the screening SQL when
     * the database supports subselects, caching is off and non-hits are not wanted; null
     * otherwise.
     */
    private String whereClause = null;
    private int rdbms;
    /**
     * Chemical terms filter rewritten by SubstitutionUtil to read values from precomputed chemical
     * terms columns, which appear on each target as properties named with
     * SUBSTITUTED_CT_FIELD_PROPERY_PREFIX plus an index. Null when no substitution applies.
     */
    private String modifiedfFilterExpression = null;
    /**
     * Names of the chemical terms columns the rewritten filter uses, in the order the reader SQL
     * selects them, which is also the property index order.
     */
    private String[] substitutedCTColumns = null;
    private String filterConfigFile = null; 

    /**
     * Set only by the two-argument constructor. In cartridge mode structures are read from
     * cartridgeIndexedColumn of cartridgeIndexedTable, joined to the structure table on ROWID =
     * RID.
     */
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;

    /**
     * Sorted identifiers of candidates with zero matches, created by getScreened() only when the
     * match count options include zero and filled during cache screening. ABASThread treats every
     * entry in it as a hit without matching.
     */
    private IntVector nonHits = null;
    /**
     * Structure caches shared by every instance in the process and keyed by table.
     * loadCacheIfNeeded() synchronizes on it while looking up or replacing a cache.
     */
    private static CachePool cachePool = new CachePool();

    /**
     * Query fingerprint in bytes, derived from fingerprintInInts, for the Tanimoto calculation in
     * getSimilarityFromRS().
     */
    byte[] fingerprint;
    /**
     * fingerprintInInts is the full query fingerprint, four bytes per int, used for screening and
     * similarity. fingerprintNoRings is the first array from CombinedFingerprint and is passed
     * with it to cache screening.
     */
    int[] fingerprintInInts,fingerprintNoRings;
    private boolean querySetAsFingerprint;
    /**
     * Builds the combined chemical and structural-key fingerprints for the query. It is created in
     * initTable() for the current table's bit, edge and key settings, and set to null if
     * construction throws IOException.
     */
    CombinedFingerprint cofp = null;
    int order = ORDERING_BY_ID_OR_SIMILARITY; // result ordering mode
    /**
     * Hash code of the query, compared with cd_hash during duplicate search and during full search
     * with hash screening.
     */
    private int hash;
    private HashCode hc = new HashCode();
    private String cacheError;
    /**
     * Cache limits in megabytes and expiration time in hours. They are passed to the static
     * cachePool at the start of each cached search, so the latest searcher to run sets them for
     * every instance.
     */
    private int maxCacheSize = -1;
    private int minNonCachedMemory = -1;
    private double cacheExpirationTime = 0;
    /**
     * Validity timestamps of the structure table. timeStamp is read before each search and
     * compared with prevTimeStamp for the same table to detect changes, and with the cache's own
     * timestamp to detect a stale cache.
     */
    private String prevTimeStamp = null;
    private String prevTableName = null;
    private String timeStamp = null;
    /**
     * Table fingerprint settings read in initTable(): numberOfBits is the chemical fingerprint
     * length in bits, and numberOfOnes and numberOfEdges are its generation parameters.
     */
    int numberOfBits;
    int numberOfOnes;
    int numberOfEdges;
    /**
     * cfpCount is the number of int columns holding the chemical fingerprint and structuralFPCount
     * the number of structural key columns. fpCount is their sum, which is the number of cd_fp
     * columns screened.
     */
    int fpCount, cfpCount;
    int structuralFPCount;
    /**
     * Largest number of ids placed into one IN list when later local screening passes re-read
     * fingerprints for ids that passed earlier passes.
     */
    int batchSize = 500;
    /**
     * Timeout in seconds, measured from lastCheck, which isRunning() refreshes. checkTimeout()
     * tests it only in asynchronous run modes, so a caller that keeps polling isRunning() keeps
     * the search alive.
     */
    private int timeout = 0;
    private volatile long lastCheck = 0;
    /**
     * True when the query has no atoms. It switches several paths, such as returning every
     * structure without screening and evaluating chemical terms filters without MolSearch.
     */
    boolean emptyQuery = true;
    /**
     * True when the query is a Markush molecule. Such queries get no SMILES, and in duplicate
     * search they are aromatized with MarkushAromata instead of being standardized.
     */
    boolean isMarkushQuery = false;

    // screening is done with one Hashcode at field cd_hash if
    // structure search type is FULL and molecule does not
    // contain data other than atomic number or bond type
    boolean hashCodeScreeningForFull = false;
    /**
     * Query emptiness at the previous init. A change forces the chemical terms filter to be set up
     * again, since empty queries use evaluators and non-empty ones use MolSearch filters.
     */
    Boolean prevEmptyQuery = null;
    /**
     * True for reaction tables; similarity then compares ReactionFingerprint objects instead of
     * plain bit sets.
     */
    boolean reactionTable = false;
    ReactionFingerprint reactionFingerprint = null;
    /**
     * Every candidate's id and dissimilarity in matching order, collected when non-hits are
     * requested in similarity search; search1() builds the non-hit list and its values from them.
     */
    private IntVector allDissimID = null;
    private FloatVector allDissimDissim = null;

    /**
     * Database bitwise AND support found by DatabaseOptions. With an operator the screening SQL
     * uses & with bound parameters, and without one it calls the named function with inlined
     * values. Without any AND support, fingerprints are checked locally.
     */
    boolean existsBitwiseAND = true;
    boolean existsBitwiseANDOperator = true;
    String nameOfBitwiseANDFunction = null;

    private static final int DEFAULT_THREADS = 16;
    /**
     * Number of worker threads and of per-thread helper objects; it is at least 2, even on one
     * processor.
     */
    private int threadsCount = DEFAULT_THREADS;
    /**
     * Per-thread helpers indexed by thread number. Each worker uses only its own slot, so the
     * MolSearch, CxsmilesImport, target molecule, evaluator, context and standardizer objects in
     * use by one worker are not touched by another.
     */
    private SimilarityThread simThread[];
    private ABASThread thread[];
    private CxsmilesImport[] cxsmis;
    private Molecule[] dbMols;
    MolSearch[] molSearch;
    private Evaluator[] evaluator;
    private ChemJEP[] jep;
    private MolContext[] context;
    private Standardizer[] standardizer;
    /**
     * Atom index mapping from the standardizer, recorded after the query is standardized in
     * initQuery().
     */
    private int[] queryStandOrder;
    private int currentIndex = 0;
    /**
     * Similarity hits counted across SimilarityThread workers. It is updated under the allDissimID
     * lock and compared with the maximum result count.
     */
    private int similarityHits = 0;
    /**
     * Per-thread hit ids and dissimilarities filled by SimilarityThread workers and concatenated
     * by checkSimilarityFromCache().
     */
    private IntVector[] simScreened;
    private FloatVector[] simDissimVector;
    private int threadPriority = 1;
    /**
     * Prepared statement reading cd_smiles by cd_id for chemical terms checks in descriptor
     * search. It is created on first use and closed at the end of screenMD().
     */
    private PreparedStatement pstmtForSmilesRead = null;
    /**
     * When true, getScreenedInBatch() keeps its prepared statement open and reuses it for
     * identical SQL; close() releases it.
     */
    private boolean usePreparedStatements = false;
    private PreparedStatement pstmtForScreening = null;
    private String pstmtSQLForScreening = null;

    /**
     * Set from CombinedFingerprint when the query equals a structural key. A substructure search
     * then takes the screened ids as hits without matching.
     */
    private boolean queryIsStructuralKey = false;
    /**
     * True when the query is expanded into several queries that enumeratedSearch() searches one by
     * one.
     */
    private boolean isEnumeratedSearch = false;
    /**
     * Registration code; when nonzero it sets the searches-per-minute limit instead of the
     * license.
     */
    private long regCode = 0L;
    /**
     * Feature bits for EnumeratorFactory, computed in initEnumeratedSearch() from the matching
     * options.
     */
    private int enumeratedFeatures = 1;

    /**
    * screening fp columns at reading fp points (in real table column numbers)
    */
    int[] columnCountsAtScreenening;

    /**
     * screening is used
     */
    boolean isScreening;

    /**
     * bitwise fingerprint screening is used
     */
    boolean isBitwiseScreening;

    /**
     * Screening strategy flags set at the start of each getScreened(). Local screening compares
     * fingerprints in Java, and the cache variant screens inside StructureCache.
     * Similarity-from-cache runs SimilarityThread workers, and hash screening compares cd_hash.
     */
    boolean isBitwiseScreeningLocally;
    boolean isBitwiseScreeningLocallyUsingCache;
    boolean isSimilarityCheckingFromCache;
    boolean isHashScreening;



    /**
     * Structure cache used by the current search, taken from cachePool. It stays null when caching
     * is off, and search1() registers and unregisters this searcher with it.
     */
    StructureCache sCache = null;

    /**
     * true if the screened list contains structure cache indices
     * instead of cd_ids.
     */
    private boolean isScreenedContainsIndices = false;

    /** Keeps track of the number of molecules that passed the screening (for information). */
    int positiveScreenCount = 0;
    /** Keeps track of the number of hits (for subsequent results). */
    int hits = 0;
    /** Information about the current cd_id being processed (for debugging). */
    int currentId = -1;
    /** progress messages about the current state of processing.*/
    String message = "";
    /** True if search is stopped because maximum number of hits reached. */
    boolean maxResultCountReached = false;
    /** True if search is stopped because maximum time is reached. */
    boolean maxTimeReached = false;
    /** True if search has finished. */
    volatile boolean stopped = true;
    /** Set to true from outside. Causes searches to stop when running. */
    volatile boolean stopRequested = false;
    /** Collects the hit identifiers of the current search. */
    IntVector resultVector = null;
    /**
     * finalResultVector gathers hits across enumerated queries and after post-processing.
     * dissimVector holds dissimilarities aligned by index with the hit list in similarity search.
     * screenedVector holds screening survivors as cd_ids or cache indices.
     */
    IntVector finalResultVector = null;
    FloatVector dissimVector = null;
    IntVector screenedVector;
    /**
     * Package size passed to the cache screener; it also sizes the ABASThread queue.
     */
    private final int SCREENED_PACKAGE_SIZE = 25;
    /**
     * Hits handed to the caller one by one in RUN_MODE_ASYNCH_PROGRESSIVE; addHit() also uses it
     * as the lock guarding hits and resultVector.
     */
    private BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();
    /**
     * Start time in milliseconds, used for the total search time and for the maximum time option.
     */
    long startTime = 0;
    /**
     * When true, targets are rebuilt from cd_structure instead of the stored SMILES; initTable()
     * turns it on for tautomer duplicate searches.
     */
    boolean searchUsingOriginalTarget = false;
    boolean printScreenedIntoLog = false;
    /**
     * Statistics text collected during a search; printSearchInfo() empties it after writing it.
     */
    StringBuffer infoToErrBuf = new StringBuffer();
    String queryCxsmarts = "";
    long screeningTime = 0;
    int screenedCount = 0;
    long searchTime = 0;
    long cachingTime = 0;
    long filterQueryTime = 0;
    boolean cacheLoaded = false;
    boolean cacheUpdated = false;
    /**
     * Derived by checkNoScreenReturnAll(). noScreenReturnAll means every candidate passes
     * screening. everyTargetIsHit adds that there is no chemical terms filter, and
     * returnAllStructures that there is also no filter query.
     */
    private boolean noScreenReturnAll = false;
    private boolean everyTargetIsHit = false;
    private boolean returnAllStructures = false;
    private boolean chemicalTermsSubstitution = false;
    /**
     * Prefix of molecule property names carrying substituted chemical terms column values; index x
     * of the column list becomes the property prefix+x.
     */
    private static final String  SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";
    /**
     * Absolute stereo setting applied to query and targets in initSearchers(); chosen in
     * initTable() from the option or the table.
     */
    private boolean absStereoMode = false;
    /**
     * Public results of the last search. dissimilarityResults is the backing array of
     * dissimVector, so it may be longer than the hit count, and it is null outside similarity
     * search.
     */
    int results[] = null;
    float dissimilarityResults[] = null;
    private PropertyChangeSupport propertySupport;
    private VetoableChangeSupport vetoableChangeSupport = new VetoableChangeSupport(this);
    /**
     * Query given as text; readQuery() parses it when no Molecule query was set.
     */
    private String queryStructure = null;
    /**
     * queryMolecule is the caller's object, and readQuery() clones it. queryMol is the working
     * query, which gets standardized and may be replaced by a generic tautomer or an enumerated
     * form. originalQuery is an untouched clone kept for hit display and R-group decomposition.
     */
    private Molecule queryMolecule=null;
    private Molecule queryMol = null;
    private Molecule originalQuery = null;
    private String structureTable = "";
    /**
     * Table type from the database properties. As the checks in this class show, 1 marks reaction
     * tables, 3 Markush tables and 4 query tables.
     */
    private int tableType = 0;
    /**
     * tautomerDuplicateSearch is duplicate search on a table with tautomer duplicate filtering.
     * When tautomerDupSearchUsesOrigQuery is false, initQuery() replaces the query by its generic
     * tautomer and isMatching() converts each target the same way. When it is true, only the hash
     * code is taken from the query's generic tautomer.
     */
    private boolean tautomerDuplicateSearch = false;
    private boolean tautomerDupSearchUsesOrigQuery = false;
    private boolean tautomerDuplicateSearchTable = false;
    /**
     * Read from the table properties for tautomer duplicate search and passed to SearchUtil when
     * generic tautomers are built.
     */
    private boolean genericTautomerProtectsChirality = false;

    private boolean markushTable = false;
    /**
     * The caller's id allow and deny lists. init() sorts them in place, in the caller's own
     * arrays, so that filterScreened() can binary-search them.
     */
    private int[] filterIDList = null;
    private int[] origFilterIdList = null; /* if filterIDList changes during search, origFilterIdList won't
                                              because sortResultsWithFilterCdIds() uses it at the end of search*/
    private int[] filterIDNotList = null;
    private boolean filterIDListSorted = false;
    private boolean filterIDNotListSorted = false;
    private boolean filtering = false;
    /**
     * Optional table of candidate cd_ids, joined into the screening SQL or intersected with the
     * screened ids. When deleteFilterTableWhenReady is set, search1() drops it after the search.
     */
    private String filterTable = ""; // Identifier of the table containing identifiers of potentially qualifying structures
    private boolean deleteFilterTableWhenReady = false;
    private String resultTable = ""; // Identifier of the table storing cd_ids of resulting sructures
    private int resultTableMode = NO_RESULT_TABLE; //Mode of maintaining the result table
    private boolean structureCaching = true; // false -->  cache won't be read nor written
    private boolean infoToStdError = false;
    private ConnectionHandler connectionHandler;
    private boolean standardizationDisabled = false;
    /**
     * Values supplied in advance for the next query setup. Each is consumed once and then cleared,
     * so a later search computes its own again.
     */
    Integer preCalculatedHashCode;
    Molecule preCalculatedGenericTautomer;
    TautomerizationPlugin tautomerizationPlugin = null;
    String preCalculatedSmiles;
    boolean preCalculatedSmilesSet;
    String smiles = null;
    /**
     * Run modes: synchronous search on the caller's thread, asynchronous with results after
     * completion, or asynchronous with hits streamed through progressiveReturnArray.
     */
    public static final int RUN_MODE_SYNCH_COMPLETE = 0;
    public static final int RUN_MODE_ASYNCH_COMPLETE    = 1;
    public static final int RUN_MODE_ASYNCH_PROGRESSIVE = 2;
    private int runMode = RUN_MODE_SYNCH_COMPLETE;
    private String licenseEnvironment = "";


    /* It is to know if a stop() is already recorded */
    private boolean stopRecorded;


    /**
     * Sizes the worker pool to the processor count, keeping DEFAULT_THREADS if the runtime lacks
     * availableProcessors. It then resets every field to the same default its declaration gives.
     */
    public JChemSearch() {
        super();
        try {
            threadsCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError nsm) {
            // leave the default thread count
        }
        if(threadsCount==1) { // single processor system, we enable processor saturation
            threadsCount=2;
        }
        simThread = null;
        thread = null;
        cxsmis = null;
        dbMols = null;
        molSearch = null;
        evaluator = null;
        jep = null;
        context = null;
        standardizer = null;
        queryStandOrder = null;
        currentIndex = 0;
        similarityHits = 0;
        simScreened = null;
        simDissimVector = null;
        threadPriority = 1;
        pstmtForSmilesRead = null;
        usePreparedStatements = false;
        pstmtForScreening = null;
        pstmtSQLForScreening = null;
        regCode = 0L;
        enumeratedFeatures = 1;
        everyTargetIsHit = false;
        returnAllStructures = false;
        noScreenReturnAll = false;
        chemicalTermsSubstitution = false;
        absStereoMode = false;
        results = null;
        dissimilarityResults = null;
        vetoableChangeSupport = new VetoableChangeSupport(this);
        queryStructure = null;
        queryMolecule=null;
        queryMol = null;
        originalQuery = null;
        structureTable = "";
        tableType = 0;
        tautomerDuplicateSearch = false;
        tautomerDupSearchUsesOrigQuery = false;
        tautomerDuplicateSearchTable = false;
        genericTautomerProtectsChirality = false;
        markushTable = false;
        filterIDList = null;
        origFilterIdList = null;
        filterIDNotList = null;
        filterIDListSorted = false;
        filterIDNotListSorted = false;
        filtering = false;
        filterTable = "";
        deleteFilterTableWhenReady = false;
        resultTable = "";
        resultTableMode = NO_RESULT_TABLE;
        structureCaching = true;
        infoToStdError = false;
        standardizationDisabled = false;
        tautomerizationPlugin = null;
        smiles = null;
        runMode = RUN_MODE_SYNCH_COMPLETE;
        licenseEnvironment = "";
        this.propertySupport = new PropertyChangeSupport(this);

    }


    /**
     *
     * @param indexedTable
     * @param indexedColumn - this column is read only during select, but holds the data created on insert.
     */
    public JChemSearch(String indexedTable, String indexedColumn) {
        // Cartridge mode constructor: structure data come from the given indexed table and column
        // instead of cd_structure, and SQL generation and caching switch to the cartridge forms.
        this();
        cartridgeMode=true;
        cartridgeIndexedTable=indexedTable;
        cartridgeIndexedColumn=indexedColumn;
    }




    // Getter and setter methods



    /** Get the query structure in MolString format.
     * @see #setQueryStructure(String queryStructure)
        */
    public String getQueryStructure() {
        return queryStructure;
    }

    /** <P>Set the query structure in MolString format. This is the structure search pattern for substructure,
     * similarity or duplicate search. If the string is empty or null, then the query is empty (has no atoms).
     * @param queryStructure the query structure in MolString format.
     *      @see #getQueryStructure()
     */
    public void setQueryStructure(String queryStructure) {
        // Clearing the Molecule query and the initialized flag makes the next search re-read the
        // query from this text. An empty string is stored as null and gives an empty query.
        queryMolecule=null;
        this.queryStructure=queryStructure;
        if(this.queryStructure!=null && this.queryStructure.equals(""))
            this.queryStructure=null;
        queryInitialized = false;
        querySetAsFingerprint = false;
    }


    /**  Set the query structure.
     * @param queryMol the query structure in Molecule object.
     *      @see #getQueryStructure()
     */
    public void setQueryStructure(Molecule queryMol) {
        // readQuery() clones the molecule, so standardization during a search leaves the caller's
        // object unchanged. The text query is cleared so that this one is used.
        queryMolecule = queryMol;
        queryStructure=null;
        queryInitialized = false;
        querySetAsFingerprint = false;
    }


    /** <P>Set the query fingerprint.</P>
    */
    public void setQueryFingerprint(int[] queryFp){
        // Both fingerprint slots point to the same caller array. Marking the query initialized
        // makes the search skip readQuery() and initQuery(), and initSearchOptions() then accepts
        // only similarity search.
        querySetAsFingerprint = true;
        fingerprintInInts = queryFp;
        fingerprintNoRings = queryFp;
        emptyQuery = false;
        queryInitialized = true;
    }


    /** Get the name of the database table identifying the structure table used in search.
      * @see #setStructureTable(java.lang.String)
     */
    public String getStructureTable() {
        return structureTable;
    }


    /**  Set the structure table to search.
     * <BR><B>NOTE:</B>The structureTable table has to be accessible by current connection.
     * otherwise the search generates SQL-error.
     * @param structureTable the structure table to search.
     */
    public void setStructureTable(String structureTable) {
        // Changing the table forces the schema-qualified name, fingerprint settings and chemical
        // terms columns to be read again on the next search.
        this.structureTable = structureTable;
        tableInitialized = false;
        tableNameInitialized = false;
        chemTermColumnsInitialized = false;
    }



    /**
     * Gets Throwable (Exception or Error) thrown by last search.
     * @see #getProgressMessage()
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * Message set by loadCacheIfNeeded() when loading the table into the structure cache fails.
     */
    public String getCacheError() {
        return cacheError;
    }

    /**
     * Returns the tables that are actually cached.
     */
    public static Hashtable getCachedTables() {
        // Delegates to the shared cachePool, so the tables listed are those cached for all
        // searchers.
        return cachePool.getCachedTables();
    }

    /**  Sets the identifier list used for matching restriction.  */
    public void setFilterIDList(int[] ids) {
        // The clone keeps the caller's order for ORDERING_BY_FILTER_ID_LIST, because init() later
        // sorts filterIDList itself in place. A null array is not accepted here, since it is
        // cloned.
        filterIDList = ids;
        origFilterIdList = (int[]) filterIDList.clone();
        filterIDListSorted = false;
    }


    /**  Sets the identifier list used for matching exclusions.   */
    public void setFilterIDNotList(int[] ids) {
        // init() sorts this array in place before the search so that exclusions can be
        // binary-searched.
        filterIDNotList = ids;
        filterIDNotListSorted = false;
    }


    /**
     * <p>Class holding information about chemical similarity metrics.
     * The array properties are of length of the number
     * of the similarity metrics available.
    */
    public static class DissimilarityMetrics{
        /**
         * The name of fingerprint method
         */
        public String name = null;
        /**
         * similarity metric names
         */
        public String[] metricNames = null;
        /**
         * The number of parameters for each metric
         */
        public int[] numOfParam = null;
        /**
         * The parameter names for all metrics
         */
        public String[] paramNames = null;
        /**
         * The parameter ranges for all metrics
         */
        public String[] paramRanges = null;
        /**
         * The default parameter values for all metrics
         */
        public String[] paramDefault = null;
        /**
         *   default threshold values for all metrics
         */
        public float[] defaultDissimilarityMetricThresholds;
        /**
        * help for the parameters
        */
        public String[] paramHelp = null;
        /**
        * Index of the default similarity metric.
        */
        public int defaultMetricIndex = 0;
    }


    /** Gets the list of available dissimilarity-based similarity metrics, their parameters
     * in  {@link DissimilarityMetrics}.
     * @param ch  Connection handler
     * @param tableName  Name of the structure table
     * @return  {@link DissimilarityMetrics} instance or null if the table type is not supported.
     * @throws SQLException
     */

    public static DissimilarityMetrics getDissimilarityMetrics(
       ConnectionHandler ch, String tableName) throws SQLException{
        // Resolves the schema-qualified name first so the table type lookup in the database
        // properties finds the table.
        tableName = TableInfo.getTableNameWithSchema(ch.getConnection(), tableName);
        DatabaseProperties dbProp = new DatabaseProperties(ch);
       

       // Reaction tables (type 1) take metric data from a default ReactionFingerprint, and types 0
       // and 2 take it from the MetricsType enum; any other type yields null.
       int tableType = dbProp.getTableType(tableName);
       DissimilarityMetrics result = new DissimilarityMetrics();
       if( tableType == 1 ){
         //get info from fp
          ReactionFingerprint rfp = new ReactionFingerprint();
          result.metricNames     = rfp.getDissimilarityMetrics();
          result.defaultMetricIndex = rfp.getDefaultMetricIndex();
          result.defaultDissimilarityMetricThresholds = rfp.getDefaultDissimilarityMetricThresholds();
          result.name            = rfp.getName();
          result.numOfParam      = rfp.getDissimilarityMetricsParamNum();
          result.paramNames      = rfp.getDissimilarityMetricsParamNames();
          result.paramRanges     = rfp.getDissimilarityMetricsParamRanges();
          result.paramDefault    = rfp.getDissimilarityMetricsParamDefault();
          result.paramHelp       = rfp.getDissimilarityMetricsParamHelp();
       }
       else if (tableType == 0 || tableType == 2){
          //get info from MetricsType
          result = getMetricsFromMetricsType();
       }
       else {
          return null;
       }
        return result;
    }

    /**
     * Builds the arrays from every MetricsType value except the last, parsing each
     * getSimpleParamString() into six colon-separated fields. For example
     * "1:alpha:0-1:0.5:0.3:help" gives 1 parameter named alpha, range 0-1, default 0.5, threshold
     * 0.3 and help text help. The loop runs backwards, but each entry is stored at its own index.
     */
    private static DissimilarityMetrics getMetricsFromMetricsType(){
        MetricsType[] metrics = MetricsType.values();
        int metricNum = metrics.length-1; // the last metric is left out
        String[] metricNames = new String[metricNum];
        int[] numOfParams = new int[metricNum];
        String[] paramNames = new String[metricNum];
        String[] paramRanges = new String[metricNum];
        String[] paramDefault = new String[metricNum];
        float[] defaultDissimilarityMetricThresholds = new float[metricNum];
        String[] paramHelp = new String[metricNum];
        for(int i=metricNum-1 ; i>=0 ; i--){
            MetricsType mt = metrics[i];
            metricNames[i] = mt.toString();
            String paramStr = mt.getSimpleParamString();
            /*
                paramStr looks like THIS:
                numOfParam:paramName:paramRanges:paramDefaultValue:defaultDissimilarityMetricThreshold:paramHelpText
            */
            String[] paramStrV = paramStr.split(":");
            // String.split drops trailing empty fields, so a description whose help text is empty
            // also fails this count of six.
            if(paramStrV.length!=6){
                throw new IllegalArgumentException(
                    "Bad number of parameter description entries for metric:"+metricNames[i]);
            }
            // Only the parameter count and the default threshold are parsed as numbers; the other
            // fields are kept as text.
            try {
                    numOfParams[i] = Integer.parseInt(paramStrV[0]);
                    defaultDissimilarityMetricThresholds[i] = java.lang.Float.parseFloat(paramStrV[4]);
            } catch(NumberFormatException e){
                throw new IllegalArgumentException(
                    "Bad number format in the parameter description of metric: "+metricNames[i],e);
            }
            paramNames[i] = paramStrV[1];
            paramRanges[i] = paramStrV[2];
            paramDefault[i] = paramStrV[3];
            paramHelp[i] = paramStrV[5];
        }
        DissimilarityMetrics result = new DissimilarityMetrics();
        result.name = "Chemical Hashed Fingerprint";
        result.defaultMetricIndex = 0;
        result.metricNames = metricNames;
        result.numOfParam = numOfParams;
        result.paramNames = paramNames;
        result.paramRanges = paramRanges;
        result.paramDefault = paramDefault;
        result.defaultDissimilarityMetricThresholds = defaultDissimilarityMetricThresholds;
        result.paramHelp = paramHelp;
        return result;
    }



  // Methods


    public boolean isStructureCaching() {
        return structureCaching;
    }

    public boolean isInfoToStdError() {
        return infoToStdError;
    }

    /** <P>Set information printing on the standard error stream. If true, the system will print
     * information about the search to the standard error stream.</P>
    */

    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }


    /**
     * Caches the handler's current connection for SQL work and forces initConnection() to reread
     * database capabilities on the next search.
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
        con = connectionHandler.getConnection();
        connectionInitialized = false;
    }


    /**
     * Asks the handler for its connection on each call, which can differ from the cached con if
     * the handler's connection changes.
     */
    public Connection getConnection() {
        return connectionHandler.getConnection();
    }



/**
* Get the run mode (synchronous, asynchronous with complete or
 * progressive return).
 */
public int getRunMode(){
    return runMode;
}

/**
* Set the run mode.
* @param runMode see constants in the class. Note that only the
 * asynchronous and non-ordered mode supports progressive execution mode.
 */
public void setRunMode(int runMode){
    if(this.runMode !=runMode){
        this.runMode = runMode;
    }
}

    /** Sets the searchOptions.
    *      @see #getSearchOptions()
        */
  public void setSearchOptions(JChemSearchOptions options) {
    // Copies the given options into a new object, so later edits to the argument do not affect
    // searches, while edits through getSearchOptions() do.
    publicSearchOptions = new JChemSearchOptions();
    options.clonecopy(publicSearchOptions);

  }


    /** Get the searchOptions.
    * @see #setSearchOptions(JChemSearchOptions)
        */
  public JChemSearchOptions getSearchOptions() {
    // Returns the live public options object. Changes to it apply from the next search, because
    // search() copies it at its start.
    return publicSearchOptions;
  }


  /**
  * Gets the value of ordering mode.
  */
  public int getOrder() {
    return order;
  }

  /**
  * Sets the result ordering mode. Possible values: NO_ORDERING, ORDERING_BY_ID, ORDERING_BY_ID_OR_SIMILARITY, ORDERING_BY_FILTER_ID_LIST.
        */
  public void setOrder(int order) {
    // ORDERING_BY_FILTER_ID_LIST uses the list given to setFilterIDList(). In progressive run mode
    // checkAllowedOptions() rejects any mode other than NO_ORDERING.
    this.order = order;
  }


    /**  Return the name of the resultTable.   */
    public String getResultTable() {
        return resultTable;
    }

    /** Set the name of the result table.   */
    public void setResultTable(String resultTable) {
        this.resultTable = resultTable;
    }


    /**  Return the mode of the result table.*/
    public int getResultTableMode() {
        return resultTableMode;
    }


    /** <P>Set the mode of maintaining the result table.</P>
    */
    public void setResultTableMode(int resultTableMode) {
        this.resultTableMode = resultTableMode;
    }



    /** Set the maximum size of the structure cache in megabytes.
     */
    public void setMaxCacheSize(int maxCacheSizeMB){
        // Stored here and handed to the shared cachePool only when a cached search starts.
        this.maxCacheSize = maxCacheSizeMB;
    }


    /** Set the memory size in megabytes which is supposed to be left for system use and not occupied by cache.
     */
    public void setMinNonCachedMemory(int minNonCachedMemoryMB){
        if(logger.isLoggable(Level.FINER)){
            logger.finer("minNonCachedMemory set to "+minNonCachedMemoryMB);
        }
        this.minNonCachedMemory = minNonCachedMemoryMB;
    }


    /** Set the time (in hours) for a cached table remaining unused after which the table is swapped out.
     */
    public void setCacheExpirationTime(double hours){
        this.cacheExpirationTime = hours;
    }


    /** <p>Set the number of processing threads used by this Searcher. If the given value is not
     * positive, the number of available processors is used.
     */
    public void setNumberOfProcessingThreads(int threads) {
        // A non-positive value selects the processor count, falling back to DEFAULT_THREADS, and a
        // count of 1 is raised to 2. Nulling thread makes initThreads() rebuild the per-thread
        // arrays for the new count at the next search.
        if(threads>0) {
            threadsCount = threads;
        } else {
            try {
                threadsCount = Runtime.getRuntime().availableProcessors();
            } catch (NoSuchMethodError nsm) {
                threadsCount=DEFAULT_THREADS;
            }
        }
        if(threadsCount==1) { // single processor system, we enable processor saturation
            threadsCount=2;
        }
        thread = null;
    }



    /** Set the priority of the processing threads used by this Searcher. The priority can be set between 1 and 10. */
    public void setThreadPriority(int priority) {
        // Accepts Thread.MIN_PRIORITY through Thread.MAX_PRIORITY; the value is given to the
        // asynchronous SearchThread.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("Priority out of range : " + priority);
        }
        this.threadPriority = priority;
    }

    /**  Get identifier of a structure with index number 'index' in the list of search results.  */
    public int getResult(int index) {
        // Returns -1 when no results exist; an index outside the result array throws.
        return results == null ? -1 : results[index];
    }


    /**  Get all identifiers of the search results.   */
    public int[] getResults() {
      // Returns the internal array, not a copy; null before a search finishes or after
      // cleanResults().
      return results;
    }


    /** Frees the memory used for storing search results.
     */

    public void cleanResults() {
      // Drops the references to the hit lists; getResult() then returns -1 until the next search.
      finalResultVector = null;
      resultVector = null;
      results = null;
    }


    /**  <P>Returns the dissimilarity value belonging to the identifier with the given index in result list.</P>
     *   @param index The index.
    */

    public float getDissimilarity(int index) {
      // Only similarity searches fill dissimilarityResults; the index matches the hit's index in
      // getResults().
      return dissimilarityResults[index];
    }


    /**  <P>Returns the dissimilarity values in the order of result list.</P>
      */
    public float[] getDissimilarity() {
      return dissimilarityResults;
    }


     /**
     * Get progress messages about the current state of processing.
     */
    public String getProgressMessage() {
        return message;
    }


    /**
     * Return information about the number of the structure currenty being processed.
     */
    public int getCurrentId() {
        return currentId;
    }

    /**
     * <p>Returns true, if the maximum number of results is reached
     * (according to the last search), otherwise false.</p>
     */

    public boolean isMaxResultCountReached() {
        return maxResultCountReached;
    }


    /**
     * <p>Returns true if the maximum time is reached (according to the last search), otherwise returns false.</p>
     */

    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }



    /**  Return the hit count.   */
    public int getResultCount() {
        // hits is also updated while a search runs, so during an asynchronous search this is the
        // count found so far.
        return hits;
    }



    /**  Set the timeout value in seconds. By default it is 0.
     */
    public void setTimeout(int seconds) {
        // Checked only in the asynchronous run modes, against the time since isRunning() was last
        // called; 0 disables it.
        this.timeout = seconds;
    }


    /**
     *  Gets timeout in seconds. See {@link #setTimeout(int)}.   */
    public int getTimeout() {
        return timeout;
    }


    /** Returns true if the search is running.
     *  @see #setRunning(boolean run) */
    public boolean isRunning() {
        // Each call refreshes lastCheck, from which checkTimeout() measures the timeout.
        lastCheck = System.currentTimeMillis();
        return !stopped;
    }


    /** If run is false and a search is running, the search will stop as soon as possible.
         If run is true and no search is running, then an execution is started using the current parameters.
      @see #isRunning()
       */

    public void setRunning(boolean run) throws SQLException, MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException {
        // Stopping only sets stopRequested; the worker loops check it and end on their own.
        // Starting is ignored while a search runs. In synchronous mode search() runs to completion
        // on this thread and its exceptions propagate; in asynchronous modes errors are stored in
        // exception.
        if (!run && isRunning()) {
            exception = null;
            if (searchThread != null) {
                stopRequested = true;
            }
        } else if (run && !isRunning()) {
            stopped = false;
            stopRequested = false;
            exception = null;
            if(connectionHandler == null){
                throw new DatabaseSearchException("Connection is not set properly");
            }
            if(runMode==RUN_MODE_SYNCH_COMPLETE){
                search();
            } else {
                // The progressive queue must be started before the worker adds hits, since
                // addHit() feeds it in this mode.
                if(runMode==RUN_MODE_ASYNCH_PROGRESSIVE){
                    progressiveReturnArray.start();
                }
                searchThread = new SearchThread();
                searchThread.setPriority(threadPriority);
                searchThread.start();
            }
        }
    }



    /**
     * Starts the search process.
     */
    public void run() throws SQLException, MolFormatException, IOException, DatabaseSearchException, PropertyNotSetException {
        setRunning(true);
    }



    /**
     * Empties the process-wide cache pool used by all searchers.
     */
    public static void clearCache() {
        cachePool.clear();
    }


    public int getScreenedCount() {
        return screenedCount;
    }


    public long getScreeningTime() {
        return screeningTime;
    }


    /**
     * Disables standardization of the query.
     * @param disabled
     */
    void setStandardizationDisabled(boolean disabled){
        // Package-level switch that makes initQuery() use the query as given, without
        // standardization.
        this.standardizationDisabled = disabled;
    }


    /**
     * Sets the hash code for the query molecule to avoid calculation
     * @param hashCode
     */
    void setPreCalculatedHashCode(int hashCode){
        // Consumed by the next getHashCode() call and then cleared, so the hash calculation is
        // saved only once.
        this.preCalculatedHashCode = new Integer(hashCode);
    }


    /**
     * Sets the tautomer of the query molecule to avoid calculation
     * @param mol
     */
    void setPreCalculatedGenericTautomer(Molecule mol){
        preCalculatedGenericTautomer = mol;
    }


    /**
     * Sets the smiles of the query molecule to avoid calculation
     * @param smiles
     */
    void setPreCalculatedSmiles(String smiles){
        preCalculatedSmiles = smiles;
        preCalculatedSmilesSet = true;
    }


/**  Return total search time.  */
  public long getSearchTime() {
    // While running, returns the time elapsed since the start; afterwards, the stored time, which
    // excludes cache loading.
    if (stopped)
      return searchTime;
    else
      return System.currentTimeMillis() - startTime;
  }


    /**
     * Compares the caller's options with the copy used by the last search and clears the
     * initialized flags of the steps they influence. Only then does it copy the caller's options
     * over the private copy, since the comparison needs the old values.
     */
    private void initSearchOptions() {
        JChemSearchOptions ns = publicSearchOptions;
        JChemSearchOptions os = searchOptions;
        if(!Misc.isEqual(ns.getFilterQuery(),os.getFilterQuery())){
            filterInitialized = false;
        }
        if(!Misc.isEqual(ns.getChemTermsFilter(),os.getChemTermsFilter())){
            chemTermFilterInitialized = false;
            chemTermColumnsInitialized = false;
        }
        if (!Misc.isEqual(ns.getChemTermsFilterConfig(), os.getChemTermsFilterConfig())){
            chemTermFilterInitialized = false;
        }
        // A query given as a fingerprint has no molecule, so only similarity search (type 3) can
        // use it.
        if (querySetAsFingerprint && ns.getSearchType() != 3) {
            throw new IllegalArgumentException("With the query is set as fingerprint, only similarity search is accepted");
        }
        if(ns.getSearchType()!=os.getSearchType()){
            connectionInitialized = false;
            // A new search type needs the query prepared again, except a fingerprint query, which
            // has nothing to prepare.
            queryInitialized = querySetAsFingerprint;// if the query is set as fp, do not initQuery anymore
            chemTermFilterInitialized = false;
        }
        if(ns.isTautomerSearch()!=os.isTautomerSearch()){
            queryInitialized = false;
        }
        ns.clonecopy(searchOptions);
    }



    /**
     * Resets the per-search counters and flags, reads the query unless it is already prepared,
     * runs search1(), and writes the result table if a mode is set. stopped is set in finally, so
     * isRunning() turns false even on failure.
     */
    private void search() throws SQLException, MolFormatException,
                    IOException, DatabaseSearchException, PropertyNotSetException {
       initSearchOptions();
       int searchType = searchOptions.getSearchType();
       stopRequested = false;
       stopped = false;
       startTime = System.currentTimeMillis();
       screeningTime = 0;
       cachingTime = 0;
       filterQueryTime = 0;
       screenedCount = 0;
       hits = 0;

        results = null;
        dissimilarityResults = null;
        maxResultCountReached = false;
        maxTimeReached = false;
        try {
            if (!queryInitialized) {
                readQuery();
            }
            search1();
            if(resultTableMode!=NO_RESULT_TABLE) {
                generateResultTable();
            }
        } finally {
            stopped = true;
        }

    }



    /**
     * CREATE_OR_REPLACE_RESULT_TABLE drops and recreates an existing table, APPEND_TO_RESULT_TABLE
     * keeps its rows, and a missing table is created in either mode. Rows are then inserted one
     * per hit, in result order, inside a single transaction.
     */
    void generateResultTable() throws SQLException {
        boolean exists = existsResultTable();
        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
        }
        else {// else it does not exists
            createResultTable();
        }
        // For similarity search the statement is INSERT INTO <table> (cd_id, similarity ) VALUES
        // (?,?), and the value stored in the similarity column is the hit's dissimilarity.
        String sql = "INSERT INTO " + resultTable + " (cd_id"+(searchOptions.getSearchType()==3?", similarity ":"")+") VALUES (?"+(searchOptions.getSearchType()==3?",?":"")+")";

        PreparedStatement pstmt = con.prepareStatement(sql);
        // Autocommit is turned off for the insert loop and restored afterwards, except for rdbms
        // type 7, where the connection's setting is left alone.
        boolean prevAutoCommit =con.getAutoCommit();
        if (prevAutoCommit && rdbms != 7) {
            con.setAutoCommit(false);
        }
        try {
            for (int i = 0; i < getResultCount(); i++) {
                pstmt.setInt(1, results[i]);
                if(searchOptions.getSearchType()==3){
                    pstmt.setFloat(2, dissimilarityResults[i]);
                }
                pstmt.executeUpdate();
            }
            if(prevAutoCommit && rdbms != 7 ) {
                con.commit();
            }
        }finally {
            if(prevAutoCommit && rdbms != 7) {
                con.setAutoCommit(true);
            }
            pstmt.close();
        }
    }


    /**
     * cd_id is the primary key, so appending a hit id already in the table fails. Similarity
     * search adds a similarity column and an index over (similarity, cd_id).
     */
    private void createResultTable() throws SQLException {
       TypeConverter tc = new TypeConverter(con);
       String sql = "CREATE ";
       if (rdbms == 8) {
           sql += "CACHED ";
       }
       sql += " TABLE " + resultTable + " (";
       sql += "cd_id" + " " + tc.getLocalTypeByCode(4) + " NOT NULL PRIMARY KEY";
       if (searchOptions.getSearchType() == 3) {
           sql += ", similarity " + tc.getLocalTypeByCode(6) + " NOT NULL";
       }
       sql += ")";
       Statement stmt = con.createStatement();
       try {
           stmt.executeUpdate(sql);
       }
       finally {
           stmt.close();
       }
       if (searchOptions.getSearchType() == 3) {
           sql = "CREATE INDEX "+resultTable+"_fp ON " + resultTable + " (similarity, "+"cd_id"+")";
           stmt = con.createStatement();
           try {
               stmt.executeUpdate(sql);
           }
           finally {
           stmt.close();
           }
       }
    }

    /**
     * Core of a search. It runs init() and the license check first, then the cache load, screening
     * and matching, and finally post-processes the hit list into results and dissimilarityResults.
     * The per-search state it fills is shared with the worker threads.
     */
    private void search1() throws SQLException, MolFormatException,
                    IOException, DatabaseSearchException,
                    PropertyNotSetException {
        // init() must run before checkLicense(), since the license check skips searches where
        // everyTargetIsHit, which init() computes.
        init();
        checkLicense();
        lastCheck = System.currentTimeMillis();
        cacheLoaded = false;
        cacheUpdated = false;
        // Sets an Oracle row prefetch of 100 rows, so that each database round trip returns more
        // rows.
        try {
            ((OracleConnection)con).setDefaultRowPrefetch(100);
        } catch (NoClassDefFoundError err) {
        }   catch (Exception e) {
        } //the Oracle driver is not in the classpath or not an Oracle connection

        int searchType=searchOptions.getSearchType(); //saved to avoid thread problems
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            infoToErrBuf.append("\n" + new Date() + "\n");
            String searchTypeName = (searchOptions.getSearchType() == 3) &&
                (searchOptions.getDescriptorName() != null) ? "MD " : "";
            searchTypeName += SEARCH_MODE_NAMES[searchType];
            infoToErrBuf.append("Search mode: " + searchTypeName + "\n");
            infoToErrBuf.append("Structure table: " + structureTable +
                (filterTable == null || filterTable.length() == 0 ? "" :
                    ("  Filter table: " + filterTable)) + "\n");
            if(queryCxsmarts!=null && queryCxsmarts.length()>0) {
                infoToErrBuf.append("Query: " + queryCxsmarts + "\n");
            }
        }
        positiveScreenCount = 0;
        hits = 0;
        exception = null;
        stopped = false;
        // Duplicate search (type 5) with an empty query has no hits, so it returns at once with an
        // empty result array.
        if (emptyQuery && searchType==5){
            results = new int[0];
            searchTime = System.currentTimeMillis() - startTime;
            screeningTime = 0;
            printSearchInfo();
            return;
        }
        int maxResultCount=searchOptions.getMaxResultCount();
        // Initial capacity only: 10000 when there is no hit limit, otherwise the limit; a
        // maxResultCount of 50 gives vectors of capacity 50.
        int predictedSize = maxResultCount==0 ? 10000 : maxResultCount;
        finalResultVector = new IntVector(predictedSize);
        dissimVector = searchType==3 ? new FloatVector(predictedSize) :  null;
        // allDissimID and allDissimDissim are created for every similarity search, since the
        // workers add to them whenever non-hits are requested.
        if(searchType==3){
            allDissimID = new IntVector(predictedSize);
            allDissimDissim = new FloatVector(predictedSize);
        }
        IntVector allIDs = null;
        if(emptyQuery){
            setProgressMessage("Collecting id numbers.");
        } else {
            setProgressMessage("Collecting fingerprints.");
        }
        try {
            loadCacheIfNeeded();
            checkTimeout();
            if(sCache!=null){
                sCache.addSearcher(this);
            }
            // Descriptor similarity bypasses fingerprint screening. screenMD() computes each row's
            // descriptor dissimilarity and writes hits directly into finalResultVector and
            // dissimVector, which are then sorted together.
            if( searchType==3 && searchOptions.getDescriptorName()!=null) {
                initQuery();
                screenMD();
                if (searchType==3) {
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0, hits-1);
                }
                hits = finalResultVector.size();
            } else {
                // Non-hits need the full candidate set first: all ids of the table or cache, or
                // the filter query ids, narrowed by the id lists. For similarity search this set
                // is later replaced by allDissimID.
                if (searchOptions.isReturnsNonHits()) {
                    if (searchOptions.getFilterQuery() == null ||
                            searchOptions.getFilterQuery().length() <= 0) {
                        allIDs = getAllIDs();
                    }
                    else {
                        allIDs = filter;// if returning non-hits, all filtered ids go to the allIDs vector
                    }
                    if (filterIDList != null || filterIDNotList != null) {
                        allIDs = filterScreened(allIDs, filterIDList, filterIDNotList);
                    }
                }
                // Enumerated search runs searchCore() once per enumerated query and merges the
                // hits. Otherwise a single searchCore() fills resultVector, which similarity
                // search sorts together with its dissimilarities.
                if(!isEnumeratedSearch){
                    searchCore();
                    if (searchType==3) {
                        FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, resultVector.elementData);
                        fqs.qsort(0, hits-1);
                    }
                    finalResultVector = resultVector;
                } else {
                    enumeratedSearch();// results also collected here
                }
                // Hits may be cache indices; they must become cd_ids before non-hit inversion,
                // ordering and the result arrays.
                retrieveFinalizedIDs(finalResultVector);
            }
            checkTimeout();

            // reversing non hits
            boolean idOrdered=false;
            if (searchOptions.isReturnsNonHits()) {
                // Non-hits are the candidates absent from the hit list, and sorting the hits
                // allows a binary search for each candidate. For example, candidates 1..5 with
                // hits {2,4} give non-hits 1, 3, 5 in candidate order.
                finalResultVector.sort();
                idOrdered = true;
                IntVector tempResultVector = new IntVector();
                // In similarity search the candidate list is allDissimID, so index x also picks
                // the matching value from allDissimDissim.
                if(searchType==3){
                    allIDs = allDissimID;
                    dissimVector = new FloatVector();
                }
                for (int x = 0; x < allIDs.size(); x++) {
                    int id = allIDs.elementAt(x);
                    if (finalResultVector.indexOfWithBinarySearch(id) == -1) {
                        tempResultVector.addElement(id);
                        if(searchType==3){
                            float dissim = allDissimDissim.elementAt(x);
                            dissimVector.addElement(dissim);
                        }
                        // The hit limit cuts the non-hit list here, except in similarity search,
                        // which the general limit check below trims.
                        if(maxResultCount!=0 && searchType!=3 && tempResultVector.size()>=maxResultCount){
                            maxResultCountReached = true;
                            break;
                        }
                    }
                }
                finalResultVector = tempResultVector;
                hits = finalResultVector.size();
            }
            checkTimeout();


            // Any list at or above the limit is cut to maxResultCount, together with the
            // dissimilarity list. For example, 120 hits with a limit of 100 keep the first 100 in
            // the current order.
            if(maxResultCount != 0 && hits>=maxResultCount)
                maxResultCountReached = true;

            if(maxResultCountReached){
                finalResultVector.setSize(maxResultCount);
                if(searchType==3){
                    dissimVector.setSize(maxResultCount);
                }
                hits = finalResultVector.size();
            }

            //order of the result id list
            if (order != NO_ORDERING && order != ORDERING_BY_FILTER_ID_LIST && !orderByFilter) {
                // Ordering is skipped for NO_ORDERING, for filter id list ordering and for filter
                // queries containing ORDER. Otherwise similarity search sorts by dissimilarity
                // under ORDERING_BY_ID_OR_SIMILARITY, and other cases sort by id unless idOrdered
                // was set by the non-hit step.
                if (order==ORDERING_BY_ID_OR_SIMILARITY && searchType==3 ){
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0, hits-1);
                } else if(!idOrdered){ //ORDERING_BY_ID
                    finalResultVector.sort();
                }
            }

            // A filter query with ORDER rearranges the hits into the filter's order, carrying
            // dissimilarities along when there are any. ORDERING_BY_FILTER_ID_LIST uses the
            // caller's unsorted id list instead.
            if(orderByFilter){
                if(dissimilarityResults==null){
                    finalResultVector = filterScreened(finalResultVector,filter);
                }else{
                    sortResultsToFilterWithDissim();
                }
            } else if(order==ORDERING_BY_FILTER_ID_LIST){
                //sorting using the original filter id list given by the user
                finalResultVector = sortResultsWithFilterCdIds(finalResultVector,origFilterIdList);
                hits = finalResultVector.size();
            }

            // The public arrays are published only here, after all post-processing;
            // dissimilarityResults shares the backing array of dissimVector.
            results = finalResultVector.toArray();
            dissimilarityResults = dissimVector == null ? null : dissimVector.elementData;
            // Cache loading time is subtracted so that searchTime covers the search itself. For
            // similarity search the screening time is reported as the whole search time.
            searchTime = System.currentTimeMillis() - startTime-cachingTime;
            if(searchType==3){
                screeningTime = searchTime;
            }
            if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
                printSearchInfo();
            }
        } finally {
            // Whether the search succeeded or not, detaches from the cache, drops sCache, and
            // drops the filter table if requested.
            if (sCache != null) {
                sCache.removeSearcher(this);
            }
            sCache = null;
            if (deleteFilterTableWhenReady &&
                (filterTable != null && filterTable.length() > 0)) {
                Statement stmt = con.createStatement();
                stmt.executeUpdate("DROP TABLE "+filterTable);
            }
            setProgressMessage("Searching finished.");
        }
    }


    /**
     * Prepares the current query and screens candidates into screenedVector. It then confirms them
     * into resultVector, from the cache when one is loaded and targets need no rebuilding,
     * otherwise from the database.
     */
    private void searchCore() throws SQLException, DatabaseSearchException, IOException {
        // called from search1() or enumeratedSearch()
        initQuery(); // can get more enumerated queries
        getScreened();
        resultVector = new IntVector();
        int searchType=searchOptions.getSearchType();
        // When screening alone decides the outcome, the screened list becomes the hit list without
        // matching. That is the case when every target passes, when a substructure query equals a
        // structural key, or when similarity was computed from cache fingerprints. A chemical
        // terms filter still requires the matching pass.
        if ((noScreenReturnAll ||
           (queryIsStructuralKey && searchType==2) ||
            isSimilarityCheckingFromCache) &&
            searchOptions.getChemTermsFilter()==null) {
            hits = screenedVector.size();
            resultVector = screenedVector;
        } else {
            if( searchType==3){
                setProgressMessage("Similarity search.");
            } else{
                setProgressMessage("Comprehensive  search.");
            }
            // Collects the ids of targets that have no SMILES to search in
            IntVector noSmiles = new IntVector(1000);
            // Either path collects targets whose stored string is missing in noSmiles; they are
            // searched again from their original structure.
            if (sCache != null && !searchUsingOriginalTarget) {
                searchInCache(noSmiles);
            }
            else {
                searchInDB(screenedVector, noSmiles, searchUsingOriginalTarget);
            }
            // targets without SMILES are searched using their original structure
            if (noSmiles.size() > 0) {
                // The retry reads targets from cd_structure, so cache-based similarity checking is
                // switched off before the SQL for it is built.
                isSimilarityCheckingFromCache = false;
                searchInDB(noSmiles, null, true);
            }
        }
    }


    /**
     * Appends counts and timings to infoToErrBuf, logs it at FINE on the stats logger, writes it
     * to standard error and empties the buffer.
     */
    private void printSearchInfo() {
        infoToErrBuf.append("Screened: " + positiveScreenCount + "\n");

        infoToErrBuf.append("Hits: " + hits + "\n");
        // Caching lines appear only when cache work happened during this search; the label is
        // chosen from the cacheLoaded and cacheUpdated flags.
        if ((cachingTime != 0 && cacheLoaded) || cacheUpdated) {
            if (sCache != null) {
                if (cacheUpdated && cacheLoaded) {
                    infoToErrBuf.append("Cache reload: ");
                } else if (cacheUpdated) {
                    infoToErrBuf.append("Cache update: ");
                } else {
                    infoToErrBuf.append("Cache loading: ");
                }
                infoToErrBuf.append(cachingTime + " ms" + "\n");
                infoToErrBuf.append("Cache size (this table / total): " + toMB(sCache.getEstimatedMemorySize()) + " / " + toMB(cachePool.getTotalCacheSize()) + " MBytes" + "\n");
            }
        }
        if (filterQueryTime != 0) {
            infoToErrBuf.append("Filter query SQL executed in: " + filterQueryTime + " ms" + "\n");
        }
        infoToErrBuf.append("Total time: " + searchTime + " ms " +
            " Screening: " + screeningTime + " ms" + "\n");

        infoToErrBuf.append("Processing threads: " + threadsCount+"\n");
        // The peak is the highest searches-per-minute count seen by printSearchInfo() in this
        // process, since peakSearchNum is static.
        if(eventCounter!=null){
            int searchNum = eventCounter.getNumberOfSearchesForCurrentPeriod();
            if(searchNum>peakSearchNum) peakSearchNum=searchNum;
            String maxString = eventCounter.getMaxEventCount()==Integer.MAX_VALUE ?
                "Unlimited" : eventCounter.getMaxEventCount()+"";
            infoToErrBuf.append("Current / peak / maximum searches per minute: "+
                searchNum+" / "+peakSearchNum+" / "+maxString+ "\n");
        }
        if (infoToErrBuf.length() > 0) {
            if(infoLogger.isLoggable(Level.FINE))
                infoLogger.fine(infoToErrBuf.toString());
            writeToStdErr(infoToErrBuf);
            infoToErrBuf.setLength(0);
        }
    }




    /**
     * Caching is skipped for duplicate search and for descriptor similarity without a chemical
     * terms filter. Otherwise the cache for this table is taken from or added to the shared pool
     * under its lock, then loaded or refreshed, and the time spent is recorded in cachingTime.
     */
    private void loadCacheIfNeeded() throws DatabaseSearchException, SQLException {
        int searchType=searchOptions.getSearchType();
        // no need for fp cache at descriptor similarity search without chemical terms filter
        if (structureCaching && searchType != 5 &&
            !(searchType == 3 && searchOptions.getDescriptorName() != null && searchOptions.getChemTermsFilter() == null)) {
            long cacheStart = System.currentTimeMillis();
            cachePool.setMemSize(maxCacheSize, minNonCachedMemory);
            cachePool.setExpirationTime(cacheExpirationTime);
            String propertyTableIdentifier = dbProp.getProperty("propertytable.identifier");
            // The pool key includes the property table identifier, so the same table name under
            // different property tables gets separate caches; PROPS and T give the key PROPS.T.
            String cacheHashKey = propertyTableIdentifier == null ? structureTable : propertyTableIdentifier+"."+structureTable;
            StructureCache cache = null;
            synchronized (cachePool) {
                cache = cachePool.getCache(cacheHashKey);
                // A cache whose timestamp no longer matches the table is discarded and a new one
                // is built, so changed tables are loaded again.
                if (cache != null && !TableInfo.checkTimeStamp(cache.timeStamp, timeStamp)) {
                    cachePool.cacheHash.remove(structureTable);
                    cache = null;
                }
                if (cache == null) { // Not exists in cache or has been updated
                    cache = new StructureCache(connectionHandler,structureTable, cacheHashKey, 0, 1000, cartridgeMode, cachePool, timeStamp);
                    cachePool.put(cacheHashKey, cache);
                }

            sCache = cache; // this must be synchronized through cachePool
            }
            try {
                setProgressMessage("Loading cache");

                // The status is a bit set: 1 means loaded, 2 updated and 4 failed, and 8 together
                // with 4 means the table did not fit in memory.
                int status = sCache.loadIfNeeded(connectionHandler, searchOptions.isCacheRegistrationNeeded());
                if (( status & 1) > 0) {
                    cacheLoaded = true;
                }
                if (( status & 2) > 0) {
                    cacheUpdated = true;
                }
                if (( status & 4) > 0) {
                    if (( status & 8) > 0) {
                        cacheError = "Table \"" + structureTable + "\" " +
                                     "could not fit into structure cache (out of memory).\n" +
                                     "Please visit " +
        "http://www.vendor.example/faq.html#outofmemory and" +
        "\nhttp://www.vendor.example/faq.html#cacheSize\n";
                    } else {
                        cacheError = "Unknown error during loading table \"" + structureTable + "\" into strutcure cache.";
                    }
                    String msg = "ERROR: " + cacheError;
                    throw new DatabaseSearchException(msg);
                }
                setProgressMessage("");
            } catch (OutOfMemoryError e) {
               // Running out of memory while loading becomes a DatabaseSearchException with an
               // explanatory message, after the stack trace is logged at SEVERE.
               e.printStackTrace();
               String msg = "\nERROR: JChem has run out of memory when trying to "+
                  "cache chemical hashed fingerprint information.\n"+
                  "Please visit http://www.vendor.example/faq.html#outofmemory and\n"+
                  "http://www.vendor.example/faq.html#cacheSize\n";
               if(logger.isLoggable(Level.SEVERE)){
                  logger.severe(e.getMessage()+":\n"+LogUtil.stackTrace(e));
                  logger.severe(msg);
               }
               throw new DatabaseSearchException(msg);
            }

            cachingTime = System.currentTimeMillis() - cacheStart;
        }
    }


    /**
     * Rounds to two decimals: 1572864 bytes is 1.5 MB, and 1000000 bytes is 0.95 MB.
     */
    private double toMB(long size) {
        return Math.round(size / 1024.0 / 1024.0 * 100.0) / 100.0;
    }


  void setProgressMessage(String message) {
    this.message = message;
  }


    void dropResultTable() throws SQLException {
        String sql = "DROP  TABLE " + resultTable;
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        }
        finally {
            stmt.close();
        }
    }


 /**
  * Probes the table with a query that can return no rows. Any exception, not only a missing table,
  * is taken as absence.
  */
 boolean existsResultTable() throws SQLException{
    boolean success = true;
    Statement stmt = con.createStatement();
    try {
        ResultSet rs=stmt.executeQuery("SELECT cd_id FROM "+resultTable+" WHERE 1=2");
        rs.close();
    } catch(Exception e) {
       success=false;
       return success;
    } finally {
        stmt.close();
    }
    return success;
 }



    /**
     * Computes the enumeration feature bits from the matching options and clears bit 0x4000 except
     * in substructure search. It also caches the query's aromatization method and decides whether
     * this search enumerates the query. It must run before initSearchers().
     */
    private void initEnumeratedSearch(){
        boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        boolean exactBondMatching = searchOptions.isExactBondMatching();
        enumeratedFeatures = SearchUtil.getEnumerationOption(
           exactQueryAtomMatching,
           exactBondMatching,
           searchOptions.isTautomerSearch() && !tautomerDuplicateSearch,
           searchOptions.getVagueBondLevel(), searchOptions.isOptimizeQueries());
        if(searchOptions.getSearchType() != 2){
            enumeratedFeatures&=~0x4000;
        }
        try {
            SearchUtil.cacheAromatizationMethod(queryMol, searchOptions,
               standardizer[0]);
        } catch (SearchException ex) {
            throw new RuntimeException(ex);
        }
        isEnumeratedSearch = canBeEnumeratedSearch();
    }

    /**
     * Enumeration is ruled out for an empty query, without the cache, for similarity and
     * superstructure search, and for tautomer duplicate search. Otherwise it needs neither exact
     * atom nor exact bond matching, and a query enumerable for feature set 56 with query
     * optimization, or for enumeratedFeatures.
     */
    private boolean canBeEnumeratedSearch() {
        if ( emptyQuery || !structureCaching || searchOptions.getSearchType() == 3 ||
            searchOptions.getSearchType() == 6 ||
            tautomerDuplicateSearch) {
            return false;
        } else {
            return  !searchOptions.isExactQueryAtomMatching() &&
                  !searchOptions.isExactBondMatching() &&
                        (searchOptions.isOptimizeQueries() && EnumeratorFactory.isEnumerable(queryMol,
                            56) ||
                                EnumeratorFactory.isEnumerable(queryMol,
                                    enumeratedFeatures));
        }
    }


    /**
     * Reads table metadata once per table and validity timestamp: schema name, fingerprint layout,
     * table type, tautomer duplicate settings, standardizers, fingerprint generators, data version
     * check and absolute stereo mode. It skips all of this while tableInitialized holds, which
     * checkIfTableSettingsAreStillValid() clears when the table changed.
     */
    private void initTable() throws PropertyNotSetException, SQLException,
                    DatabaseSearchException {
        checkIfTableSettingsAreStillValid();
        if (tableInitialized) {
            return;
        }
        if (structureTable == null) {
            throw new PropertyNotSetException("Structure table name is missing.");
        }
        if (structureTable.length() == 0) {
            throw new PropertyNotSetException("Structure table name is empty string");
        }

        structureTable=TableInfo.getTableNameWithSchema(con, structureTable);

        // Integer.MIN_VALUE signals that the table has no fingerprint settings.
        numberOfBits = FingerprintHandler.getNumberOfBits(connectionHandler, structureTable, cartridgeMode);
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new DatabaseSearchException("No fingerprint information for " + structureTable +
                                              "\n" + " Run \"jcman -t\" or check the JChemProperties table " +
                                              "for structure tables");
        }

        int searchType=searchOptions.getSearchType();
        tableType = dbProp.getTableType(structureTable);
        checkNoScreenReturnAll();

        tautomerDuplicateSearchTable = dbProp.isTautomerDuplicateFilteringEnabled(structureTable);
        // Tautomer duplicate search applies only to duplicate search (type 5) on a table that
        // filters tautomer duplicates.
        tautomerDuplicateSearch = searchType == 5 && tautomerDuplicateSearchTable;

        if (tautomerDuplicateSearch) {
            genericTautomerProtectsChirality = dbProp.isGenericTautomerProtectsChirality(structureTable);
            // Tautomer search option values other than 1 and 2 make duplicate search work from the
            // original query.
            int tautomerSearch = searchOptions.getTautomerSearch();
            if (tautomerSearch != 2 &&
                tautomerSearch != 1) {
                tautomerDupSearchUsesOrigQuery = true;
            } else {
                tautomerDupSearchUsesOrigQuery = false;
            }
        } else {
            genericTautomerProtectsChirality = false;
        }
        // Tautomer duplicate search compares original structures, so targets are rebuilt from
        // cd_structure.
        searchUsingOriginalTarget |= (tautomerDuplicateSearch);
        markushTable = tableType == 3;
        if(logger.isLoggable(Level.FINE)){
            logger.fine("structureTable=" + structureTable + ", cartridgeMode=" + cartridgeMode + "tableType=" + tableType +
                        ", noScreenReturnAll=" + noScreenReturnAll + ", tautomerDuplicateSearchTable=" + tautomerDuplicateSearchTable +
                        ", searchUsingOriginalTarget=" + searchUsingOriginalTarget +", markushTable=" + markushTable);
        }
        try {
            // One standardizer per thread, since isMatching() runs concurrently with each worker's
            // own index.
            standardizer = TableInfo.getStandardizers(connectionHandler, structureTable, cartridgeMode,threadsCount);
        } catch (StandardizerException ex2) {
            ex2.printStackTrace();
            throw new DatabaseSearchException("Invalid standardizer configuration");
        }

        cfpCount = FingerprintHandler.translateBitCountToIntCount(numberOfBits);
        structuralFPCount = FingerprintHandler.getNumberOfStructuralFPColumns(connectionHandler, structureTable, cartridgeMode);
        fpCount = cfpCount + structuralFPCount;
        numberOfOnes = FingerprintHandler.getNumberOfOnes(connectionHandler, structureTable, cartridgeMode);
        numberOfEdges = FingerprintHandler.getNumberOfEdges(connectionHandler, structureTable, cartridgeMode);
        reactionTable = dbProp.getTableType(structureTable) == 1;
        // Reaction tables give the fingerprint generator a quarter of cfpCount ints.
        int fpInts = reactionTable ? cfpCount/4 : cfpCount;
        String keys = FingerprintHandler.getStructuralKeys(connectionHandler, structureTable, cartridgeMode);
        try {
            // The shared generator must use the query standardization group, with explicit
            // hydrogen removal disabled.
            standardizer[0].setActiveGroup("query");
            standardizer[0].setInactiveTasks("removeexplicith");
            cofp = new CombinedFingerprint(structuralFPCount, keys, standardizer[0], fpInts, numberOfEdges, numberOfOnes);
        } catch (IOException e) {
            e.printStackTrace();
            cofp = null;
        } catch (StandardizerException ex1) {
            throw new DatabaseSearchException(ex1);
        }
        if (reactionTable) {
            reactionFingerprint = new ReactionFingerprint();
            RFParameters params = new RFParameters();
            params.setBitCount(numberOfOnes);
            params.setBondCount(numberOfEdges);
            params.setLength(numberOfBits);
            reactionFingerprint.setParameters(params);
        }
        // As the messages state, return value 1 means the table data are too old and 2 too new;
        // the search stops in either case.
        int regen=RegenerationChecker.isRegenerationNeeded(structureTable,
           new DatabaseProperties(connectionHandler,cartridgeMode));

        if(regen == 1) {
            throw new DatabaseSearchException("The structure table contains obsolete data. Please recalculate the table.");
        } else if(regen == 2) {
            throw new DatabaseSearchException("The structure table contains newer data version that this program version can handle. Please use a later version.");
        }
        absStereoMode = false;
        // Option value 2 forces absolute stereo, 1 turns it off, and any other value uses the
        // table's setting.
        int absoluteStereo = searchOptions.getAbsoluteStereo();
        if (absoluteStereo == 2) {
            absStereoMode = true;
        } else if (absoluteStereo == 1) {
            absStereoMode = false;
        } else {
            absStereoMode = TableInfo.isAbsoluteStereo(connectionHandler, structureTable,cartridgeMode);
        }
        // Marks the options dirty so that initSearchers() pushes the new stereo setting to every
        // MolSearch.
        searchOptions.setDirty(true);

        if(logger.isLoggable(Level.FINE)){
            logger.fine("cfpCount="+cfpCount+", structuralFPCount="+structuralFPCount+", fpCount="+fpCount+", numberOfOnes="+numberOfOnes+
                    ", numberOfEdges="+numberOfEdges+", reactionTable="+reactionTable+", keys="+keys+", absStereoMode="+absStereoMode);
        }

        // loadCacheIfNeeded() looks the cache up again for the new table settings.
        sCache = null; // reinitialize search cache memory
        tableInitialized = true;
    }


    /**
     * noScreenReturnAll holds for an empty query except in full and duplicate search, and in
     * superstructure search only on a query table. An empty substructure query on any table
     * therefore passes every target. everyTargetIsHit and returnAllStructures add the absence of a
     * chemical terms filter and of a filter query.
     */
    private void checkNoScreenReturnAll() {
        int searchType=searchOptions.getSearchType();
        noScreenReturnAll = emptyQuery && searchType != 4 && searchType != 5;
        noScreenReturnAll = noScreenReturnAll && (searchType != 6 || tableType == 4);

        everyTargetIsHit = noScreenReturnAll && searchOptions.getChemTermsFilter() == null;
        returnAllStructures = everyTargetIsHit && searchOptions.getFilterQuery() == null;
    }




    /**
     * Duplicate search screens by hash code, so only the other types need the database's bitwise
     * AND capabilities.
     */
    private void initConnection() throws SQLException {
        if (connectionInitialized) {
            return;
        }
        dbProp = new DatabaseProperties(connectionHandler, cartridgeMode);

        if (searchOptions.getSearchType() != 5){
            DatabaseOptions dbOptions = new DatabaseOptions(connectionHandler);
            existsBitwiseAND = dbOptions.existsBitwiseAND;
            existsBitwiseANDOperator = dbOptions.existsBitwiseANDOperator;
            nameOfBitwiseANDFunction = dbOptions.nameOfBitwiseANDFunction;
        }

        rdbms = DatabaseOptions.getDBMSType(con);
        connectionInitialized = true;
    }


    /**
     * Turns the filter query into either a subselect condition for the screening SQL or an
     * explicit id list. The list is needed with caching, for non-hits, and for ORDER queries,
     * whose order must be kept.
     */
    private void initFilter() throws SQLException {
        if (filterInitialized) {
            return;
        }
        String filterQuery = searchOptions.getFilterQuery();

        if (filterQuery != null && filterQuery.length() != 0 ) {
            boolean subselect = DatabaseOptions.isSubselectSupported(con);
            // Any occurrence of ORDER in the query text counts, even inside a name.
            orderByFilter = (filterQuery.toUpperCase().indexOf("ORDER") != -1);
            if (orderByFilter) {
                subselect = false;
            }
            // If structureCaching=true, the filter id list is needed anyway
            if(subselect && !structureCaching && !searchOptions.isReturnsNonHits()){
                filter = null;
                whereClause = structureTable+".cd_id in ("+filterQuery+")";
            } else{
                whereClause = null;
                fillFilter();
            }
            filterInitialized = true;
        }
        else {
            whereClause = null;
            filter = null;
            orderByFilter = false;
            filterInitialized = true;
        }
    }

    /**
     * Runs the filter query and takes the first column of each row as a cd_id. The time is stored
     * as at least 1 ms, because printSearchInfo() reports it only when it is nonzero.
     */
    private void fillFilter() throws SQLException {
        long filterStart = System.currentTimeMillis();
        filter = new IntVector();
        Statement stmt = con.createStatement();
        DatabaseOptions.setFetchSize(stmt,2000,rdbms);
        ResultSet rs = stmt.executeQuery(searchOptions.getFilterQuery());
        while (rs.next()) {
            filter.addElement(rs.getInt(1));
        }
        rs.close();
        stmt.close();
        filterQueryTime = System.currentTimeMillis() - filterStart;
        if (filterQueryTime == 0) {
            filterQueryTime++;
        }
    }


    /**
     * The method constructs the R-group decomposition of the given hits.
     *
     * @return the decomposition results
     * @throws SearchException
     * @throws MolFormatException
     * @throws SQLException
     */

    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType 
    	   ) throws SearchException,MolFormatException,SQLException{

        // Decomposition uses the unmodified original query and the options of the last search,
        // with targets read from the table by id.
        Molecule[] targets = fetchHitsAsMolecules(hits, null, null,null, false);
        RgDecompResults rgdr = new RgDecompResults(originalQuery, targets, searchOptions, attachmentType, hits);
        rgdr.run();
        return rgdr;
    }


    /**
     * Builds the hit display tool, then asks it for one display molecule per id. Ids without a
     * stored structure or without a display result give null entries.
     */
    public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions options, ArrayList dataFieldNames, ArrayList dataFieldValues) throws SQLException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        List<Molecule> molecules = new ArrayList<Molecule>();
        List<byte[]> sources = new ArrayList<byte[]>();
        HitDisplayTool colorUtil = getHitsAsHitDisplayTool(idList, options, dataFieldNames, dataFieldValues, molecules, sources);

        List<Molecule> hits = new ArrayList<Molecule>();
        int n = molecules.size();
        for(int x=0; x<n; x++){
            if(molecules.get(x)==null){
                hits.add(null);
            } else {
                colorUtil.setMoleculeMarkushSourceTarget(molecules.get(x), sources.get(x));
                Molecule[] currentHits = colorUtil.getHits(-1);
                hits.add(currentHits.length==0 ? null : currentHits[0]);
            }
        }
        return hits.toArray(new Molecule[0]);
    }


    /**
     * Descriptor similarity, non-hit lists, empty queries and a null options object get a tool
     * without coloring and the plain stored targets. Otherwise targets are read with Markush
     * supergraphs, annotated with their dissimilarity and paired with their raw Markush source.
     * The tool then gets the original query and the first standardizer.
     */
    public HitDisplayTool getHitsAsHitDisplayTool(int[] idList, HitColoringAndAlignmentOptions options, ArrayList dataFieldNames, ArrayList dataFieldValues,
        List<Molecule> molecules, List<byte[]> sources) throws SQLException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {

        int searchType=searchOptions.getSearchType();
        boolean descriptorSimilarity = searchType==3 && searchOptions.getDescriptorName() != null;
        if(descriptorSimilarity){
            options.coloring = false;// always disabled
            options.alignmentMode = 0;
            return getDummyHitDisplayToolForTargets(getDescriptorHits(idList, options, dataFieldNames, dataFieldValues), molecules, sources);
        }

        if(options==null || searchOptions.isReturnsNonHits() || emptyQuery){
            return getDummyHitDisplayToolForTargets(fetchHitsAsMolecules(idList, dataFieldNames, dataFieldValues,null, false), molecules, sources);
        }


        int idListLength = idList.length;
        boolean[] isMarkush = new boolean[idListLength];
        byte[][] sourcesArray = fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, true);
        MolSearchOptions msOptions = new MolSearchOptions();
        searchOptions.clonecopy(msOptions);
        if(markushTable) {
            msOptions.setMarkushEnabled(true);
        }
        HitDisplayTool colorUtil = new HitDisplayTool(options, msOptions, standardizer[0], originalQuery);
        for(int x=0; x<idListLength; x++){
            if(sourcesArray[x]==null){
                molecules.add(null);
                sources.add(null);
            } else{
                Molecule dbMol = new MolHandler(sourcesArray[x]).getMolecule();
                addSimilarityValuesAsProperties(dbMol, idList[x]);
                molecules.add(dbMol);
                sources.add(isMarkush[x] ?  sourcesArray[x] : null);
            }
        }
        return colorUtil;
    }


    /**
     * Fills the lists with the given molecules and null sources, and returns a tool with coloring
     * and alignment off.
     */
    private HitDisplayTool getDummyHitDisplayToolForTargets(Molecule[] hits, List<Molecule> molecules, List<byte[]> sources) {
        // just for keeping the API to have access to original targets
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.coloring = false;// always disabled
        options.alignmentMode = 0;
        HitDisplayTool result = new HitDisplayTool(options, new MolSearchOptions(), null, null);
        for(int i=0; i<hits.length; i++){
            Molecule h = hits[i];
            molecules.add(h);
            sources.add(null);
        }
        return result;
    }


    /**
     * In similarity search the value is found through the id's position in resultVector, which
     * relies on dissimVector having the same order. Ids not among the hits get no property.
     */
    private void addSimilarityValuesAsProperties(Molecule dbMol, int id) {
        if( searchOptions.getSearchType()==3 ){
            int resultVIndex = resultVector.indexOf(id);
            if (resultVIndex == -1)
                return;
            float dissim = dissimVector.elementAt(resultVIndex);
            dbMol.setProperty("dissimilarity", Float.toString(dissim));
        }
    }


    /**
     * Without coloring, the stored molecules are returned as read. With coloring, each molecule
     * gets the descriptor's atom set colors, and each atom is placed in the set index the
     * descriptor gives it.
     */
    private Molecule[] getDescriptorHits(int[] hitIndexes, HitColoringAndAlignmentOptions options, ArrayList dataFieldNames, ArrayList dataFieldValues) throws SQLException, MolFormatException {
        Molecule[] molecules = fetchHitsAsMolecules(hitIndexes, dataFieldNames, dataFieldValues,
              null, false);
        if( options==null || !options.coloring) {
            return molecules;
        }
       MDTableHandler mdth = new MDTableHandler(
           connectionHandler, structureTable );
        MolecularDescriptor descriptor = mdth.createMD(searchOptions.getDescriptorName());
        MolecularDescriptor queryDesc = mdth.createMD(searchOptions. getDescriptorName());
        if (searchOptions.getDescriptorConfig() != null) {
            queryDesc.setScreeningConfiguration(searchOptions.
                getDescriptorConfig());
        }

// adding atom set coloring to the result molecules
        Color[] atomSetColors = descriptor.getAtomSetColors();

        for (int i = 0; i < molecules.length; i++) {
            Molecule mol = molecules[i];
            MDocument doc = new MDocument(mol);
            if (atomSetColors != null) {
                // Reads 64 entries from atomSetColors, so the descriptor must provide at least
                // that many.
                for (int x = 0; x < 64; x++) {
                    Color color = atomSetColors[x];
                    if (color != null) {
                        doc.setAtomSetRGB(x, color.getRGB());
                    }
                }
            }
            int[] setIndexes = descriptor.getAtomSetIndexes(mol);
            if (setIndexes != null) {
                for (int x = 0; x < setIndexes.length; x++) {
                    int index = setIndexes[x];
                    mol.getAtom(x).setSetSeq(index);
                }
            }
        }
        return molecules;
    }


    /**
     * Parses each stored source into a Molecule, leaving null where no row or data was found.
     */
    private Molecule[] fetchHitsAsMolecules(int[] idList, ArrayList dataFieldNames, ArrayList dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws SQLException, MolFormatException {
        byte[][] sources = fetchSources(idList, dataFieldNames, dataFieldValues, isMarkush, getSupergraph);
        int count = sources.length;
        Molecule[] mols = new Molecule[count];
        for(int x=0; x<count; x++){
            byte[] source = sources[x];
            if(source!=null){
                mols[x] = new MolHandler(source).getMolecule();
            }
        }
        return mols;
    }



    /**
     * Reads each id with one prepared statement: the structure (or the cartridge column), the
     * flags and supergraph for Markush tables, and any extra data fields, e.g. SELECT
     * T.cd_structure,T.cd_flags, T.cd_markush,name from T WHERE T.cd_id = ?. Extra data fields are
     * read only outside cartridge mode.
     */
    private byte[][] fetchSources(int[] idList, ArrayList dataFieldNames, ArrayList dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws SQLException {
        int dataFieldCount = dataFieldNames == null ? 0 : dataFieldNames.
            size();
        StringBuffer sql = new StringBuffer("SELECT ");
        if (cartridgeMode) {
            sql.append(cartridgeIndexedTable + "." + cartridgeIndexedColumn);
        }
        else {
            sql.append(structureTable + ".cd_structure");
        }
        if(markushTable){
            sql.append(","+structureTable+".cd_flags, "+structureTable + ".cd_markush");
        }
        if (!cartridgeMode) {
            for (int x = 0; x < dataFieldCount; x++) {
                sql.append(",");
                sql.append(dataFieldNames.get(x));
            }
        }
        sql.append(" from ");
        sql.append(structureTable);
        if (cartridgeMode) {
            sql.append(",");
            sql.append(cartridgeIndexedTable);
        }

        sql.append(" WHERE " + structureTable + ".cd_id = ?");
        if (cartridgeMode) {
            sql.append(" AND " + cartridgeIndexedTable + ".ROWID = " +
                       structureTable + ".RID");
        }

        PreparedStatement pstmt = con.prepareStatement(sql.toString());
        byte[] source = null;
        int count = idList.length;
        byte[][] result = new byte[count][];
        try {
            for (int x = 0; x < count; x++) {
                int id = idList[x];
                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        source = DatabaseTools.readBytes(rs, 1);
                        // A flags value containing m marks a Markush record; its supergraph column
                        // replaces the structure when requested.
                        if(markushTable) {
                            String flags = rs.getString(2);
                            if(flags!=null && flags.indexOf('m')!=-1) {
                                if(isMarkush!=null) isMarkush[x] = true;
                                if(getSupergraph){
                                    source = DatabaseTools.readBytes(rs, 3);
                                }
                            }
                        }
                        // Data fields start after the structure column, or after the flags and
                        // Markush columns: at column 2, or at 4 for Markush tables.
                        int offset = markushTable ? 4 : 2;
                        Object[] results = new Object[dataFieldCount];
                        for (int y = 0; y < dataFieldCount; y++) {
                            results[y] = rs.getObject(offset+y);
                        }
                        // dataFieldValues gets one entry per id, null when the id has no row, so
                        // its positions match idList.
                        if (dataFieldValues != null) {
                            dataFieldValues.add(results);
                        }
                        result[x] = source;
                    }
                    else {
                        result[x] = null;
                        if (dataFieldValues != null) {
                            dataFieldValues.add(null);
                        }
                    }
                }
                finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }
        return result;

    }


    /**
     * A nonzero code sets the search rate limit in checkLicense() instead of the license.
     */
    public void setRegCode(long code) {
        regCode = code;
    }




    /**
     * Derives the reading mode, then takes the query from the Molecule (cloned), the text, or an
     * empty molecule, in that order of precedence. It records whether the query is empty and keeps
     * an untouched clone as originalQuery.
     */
    private void readQuery() throws MolFormatException {
        int searchType=searchOptions.getSearchType();
        // Mode 0 sets queryModeBoolean false for duplicate, similarity, superstructure and
        // tautomer searches and true otherwise; modes 1 and 2 force false and true.
        if(queryMode==0) {
           if(searchType==5 ||
               searchType==3 ||
               searchType==6 ||
               searchOptions.isTautomerSearch()) {
              queryModeBoolean=false;
           } else {
              queryModeBoolean=true;
           }
        } else if(queryMode==1) {
           queryModeBoolean=false;
        } else if(queryMode==2) {
           queryModeBoolean=true;
        }

        if (queryMolecule != null) {
          queryMol = (Molecule) queryMolecule.clone();
        }
        else if (queryStructure != null) {
            MolHandler mh = new MolHandler();
          mh.setQueryMode(queryModeBoolean);
          mh.setMolecule(queryStructure);
          queryMol = mh.getMolecule();
        }
        else {
            queryMol = new Molecule();
        }

        emptyQuery = queryMol.getAtomCount() == 0;
        originalQuery = (Molecule) queryMol.clone();
        // The CXSMARTS form is produced only for the statistics output; a conversion failure only
        // changes the displayed text.
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            try {
                if (!emptyQuery) {
                    queryCxsmarts = queryMol.toFormat("cxsmarts");
                } else {
                    queryCxsmarts = "<Empty query>";
                }
            } catch (Exception e) {
                queryCxsmarts = "<Cannot display query in CXSMARTS format>";
            }
        } else {
            queryCxsmarts = null;
        }
    }

    /**
     * Prepares the query for the current search type. It detects Markush queries, decides hash
     * screening for full search, standardizes the query, and swaps in its generic tautomer for
     * tautomer duplicate search. It then hands the query to every MolSearch and computes its
     * fingerprint, plus its hash code and SMILES for duplicate search.
     */
    private void initQuery() throws DatabaseSearchException {
       if(queryInitialized){
            return;
       }

       queryMol.setPropertyObject("AROMATIZATION_METHOD",null);

       isMarkushQuery = emptyQuery ? false : Supergraph.isMarkushMolecule(
           queryMol);
       // Full search can screen with the single cd_hash value when the query has only atomic
       // numbers and bond types, except on Markush and tautomer filtering tables.
       hashCodeScreeningForFull = false;
       int searchType=searchOptions.getSearchType();

       // check if screening is done with one hash code
       hashCodeScreeningForFull =
          tableType != 3 &&
          !tautomerDuplicateSearchTable &&
          searchType == 4 && hashCodeApplicable(queryMol);


       // Standardization is skipped for an empty query, when disabled, for enumerated queries,
       // which enumeratedSearch() standardizes itself, and for descriptor search.
       if(!emptyQuery && !standardizationDisabled && !isEnumeratedSearch &&
          searchOptions.getDescriptorName()==null) {
          if(isMarkushQuery && searchType == 5) {
             // avoiding aromatic bond error thrown by standardizer
             MarkushAromata ma = new MarkushAromata();
             ma.aromatize(queryMol);
          } else {
             // On query tables, non-duplicate searches standardize the query with the target
             // group, so it is processed like the stored entries.
             if (tableType == 4 && searchType != 5) {
                standardizer[0].setActiveGroup("target");
             } else {
                standardizer[0].setActiveGroup("query");
                try {
                   standardizer[0].setInactiveTasks("removeexplicith");
                } catch (StandardizerException ex) {
                   throw new DatabaseSearchException(ex);
                }
             }
             standardizer[0].setAtomIndexQuery(true);
             try {
                standardizer[0].standardize(queryMol);
             } catch (SearchException ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
             }
             queryStandOrder = standardizer[0].getNewToOld();
          }
       }

       if(tautomerDuplicateSearch && !tautomerDupSearchUsesOrigQuery) {
          queryMol =  getGenericTautomerOfQuery();
       }
       // Setting molSearch queries
       if(searchType!=1 && !noScreenReturnAll){
          // Each worker gets its own copy, because the MolSearch objects are used concurrently.
          // Type 1 searches and searches where every target passes screening never match, so they
          // skip this.
          molSearch[0].setQuery(queryMol);
          for(int x=1; x<threadsCount; x++){
            // setting multithreaded molsearches
            molSearch[x].setQuery((Molecule) queryMol.clone());
         }
       }

       // Tautomer duplicate search screens by hash code alone and needs no fingerprint.
       if(!tautomerDuplicateSearch) {
          getFingerprint(queryMol);
       }
       if(searchType==5 || hashCodeScreeningForFull) {
            // Some table types include the fingerprint in the hash code. Otherwise the hash is
            // taken from the structure alone: homology groups are converted back first for Markush
            // tables, and when the original query is used the hash comes from its generic
            // tautomer.
            if(!tautomerDuplicateSearch && TableInfo.isFPusedinHashCode(tableType)) {
               hash=getHashCode(queryMol,fingerprintInInts);
            } else {
               Molecule molToScreen = queryMol;
               if(tableType == 3) {
                     molToScreen = molToScreen.cloneMolecule();
                     HomologyConversionUtil.deconvertHomologies(molToScreen, true);
                }
                if(tautomerDupSearchUsesOrigQuery) {
                    hash = hc.getHashCode(calcGenericTautomer(molToScreen));
                } else {
                    hash = hc.getHashCode(molToScreen);
                }
            }
        }
        if(searchType==5) {
            smiles = getSmiles(queryMol);
        }
        queryInitialized = true;
    }


    /**
     * A precalculated tautomer is used once and cleared. Isotopes are removed from it when the
     * isotope option is 2, as calcGenericTautomer() does for fresh tautomers.
     */
    private Molecule getGenericTautomerOfQuery() throws DatabaseSearchException {
        if(preCalculatedGenericTautomer!=null) {
            Molecule tautomer = preCalculatedGenericTautomer;
            preCalculatedGenericTautomer = null;
            //remove isotopes if user selected removal
            if(searchOptions.getIsotopeMatching()==2){
                SearchUtil.removeIsotopeInfoFromGenericTautomer(tautomer);
            }
            return tautomer;
        } else {
            return calcGenericTautomer(queryMol);
        }
    }


    /**
     * The plugin is created once per searcher and set to produce the generic tautomer; plugin
     * failures become DatabaseSearchException.
     */
    private Molecule calcGenericTautomer(Molecule mol) throws DatabaseSearchException {
        if(tautomerizationPlugin == null){
           tautomerizationPlugin = new TautomerizationPlugin();
           tautomerizationPlugin.setLicenseEnvironment(
              "LicenseEnvironmentForFreeIsomersInternalUsage"
           );
           tautomerizationPlugin.setTakeGenericTautomer(true);
        }
        Molecule ret = null;
        try {
            ret = SearchUtil.createGenericTautomer(tautomerizationPlugin, mol,
                genericTautomerProtectsChirality,
                searchOptions.getIsotopeMatching() == 2);
        } catch (PluginException ex1) {
            ex1.printStackTrace();
            throw new DatabaseSearchException(ex1);
        }
        return ret;
    }


    /**
     * Creates the per-thread parser, target molecule and MolSearch arrays only when none exist or
     * the thread count changed. New MolSearch objects need options, so the options are marked
     * dirty.
     */
    private void initThreads() {
        if (thread == null) {
            thread = new ABASThread[threadsCount];
            cxsmis = new CxsmilesImport[threadsCount];
            dbMols = new Molecule[threadsCount];
            for (int x = 0; x < threadsCount; x++) {
                cxsmis[x] = new CxsmilesImport();
                cxsmis[x].setOptions("c");
                dbMols[x] = new RgMolecule();
            }
            molSearch = new MolSearch[threadsCount];
            // Under the named license environment, each MolSearch gets an internal license
            // environment.
            boolean implicitLicenseForMolSearch = licenseEnvironment.equals("InstantJChemLicenseEnvironment");
            for (int x = 0; x < threadsCount; x++) {
                molSearch[x] = new MolSearch();
                if(implicitLicenseForMolSearch) {
                   molSearch[x].setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
                }
            }
            searchOptions.setDirty(true);// forces reinitialization of the searchers
        }
    }



    /**
     * When the options changed, copies them into MolSearchOptions with fixed overrides: vague bond
     * level 1, tautomer search off, R-nodes in hits, the chosen absolute stereo and Markush
     * support. The same object is then given to every MolSearch.
     */
    private void initSearchers() {
        if (searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions();
            searchOptions.clonecopy(mso);
        
            mso.setVagueBondLevel(1);
            mso.setTautomerSearch(false);
            mso.setHitIncludesRNodes(true);

            mso.setQueryAbsoluteStereo(absStereoMode);
            mso.setTargetAbsoluteStereo(absStereoMode);
            mso.setMarkushEnabled(markushTable);
            // Adds a DataSgroupComparator to the matching options when both query and targets are
            // converted to generic tautomers.
            if(tautomerDuplicateSearch && !tautomerDupSearchUsesOrigQuery) {
               mso.addUserComparator(new DataSgroupComparator(
                  2, "BEC")
               );
            }
            for (int x = 0; x < molSearch.length; x++) {
                molSearch[x].setSearchOptions(mso);
            }
            searchOptions.setDirty(false);
        }
    }


    private void initTableName() throws SQLException {
        if (!tableNameInitialized) {
            structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
            tableNameInitialized= true;
        }
    }



    /**
     * When the table was set up or caching is on, rereads the table validity timestamp. It clears
     * tableInitialized if the same table's timestamp changed since the last search.
     */
    private void checkIfTableSettingsAreStillValid() throws SQLException {

        if ( tableInitialized || structureCaching) {
            timeStamp = TableInfo.getTableValidityTimestamp(dbProp, structureTable,cartridgeMode);
            if (tableSettingsInvalid()) {
                tableInitialized = false;
            }
        }

        prevTableName = structureTable;
    }



  /**
   * The setup order matters. Threads come before anything using per-thread arrays, the connection
   * before table reading, and the table before enumeration and searchers. Enumeration precedes
   * initSearchers(), filters follow the searchers, and stereo and implicit hydrogen settings go
   * onto the searchers. The chemical terms filter comes last, because it configures the MolSearch
   * objects and standardizers.
   */
  void init() throws SQLException, DatabaseSearchException,
                    MolFormatException, IOException,
                    PropertyNotSetException {
    initThreads();
    initConnection();
    initTableName(); // only name
    initTable();
    initEnumeratedSearch();// before initSearchers!!!
    initSearchers();
    checkAllowedOptions();
    initFilter();
    initChemTermColumns();
    selectStereoModel();
    initImplHMatching();
    if(filterIDList!=null && !filterIDListSorted){Arrays.sort(filterIDList);filterIDListSorted=true;}
    if(filterIDNotList!=null && !filterIDNotListSorted){Arrays.sort(filterIDNotList);filterIDNotListSorted=true;}
    initChemTermFilter();

    // Local screening reads fpCount/2 columns, at least 1, in a single pass; for example fpCount
    // 16 gives 8 columns.
    int[] v = {fpCount/2 > 0 ? fpCount/2 : 1};
    columnCountsAtScreenening = v;
  }

    /**
     * Stereo model option 3 picks a model by table and search type, and other values stay as
     * copied in initSearchers(). The options object of the first MolSearch is changed and then
     * given to all of them.
     */
    private void selectStereoModel() {
        int model = searchOptions.getStereoModel();
        int searchType = searchOptions.getSearchType();
        MolSearchOptions mso = molSearch[0].getSearchOptions();
        if (model == 3) {
            if(tableType == 3){
                mso.setStereoModel(0);
            } else if(searchType == 2 || searchType == 6){
               mso.setStereoModel(1);
            } else if(tableType == 4){
               mso.setStereoModel(0);
            } else {
               mso.setStereoModel(2);
            }
        }
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x].setSearchOptions(mso);
        }
    }

   /**
    * Implicit hydrogen mode 3 becomes 2 for duplicate search on query tables. Mode 0 becomes 2
    * there and 1 elsewhere, and other modes pass through unchanged. The result reaches every
    * MolSearch through the first one's options object.
    */
   private void initImplHMatching() {
      int mode = searchOptions.getImplicitHMatching();
      if(mode == 3) {
         if (tableType == 4 &&
             searchOptions.getSearchType() == 5) {
            mode = 2;
         }
      } else if(mode == 0) {
         if (tableType == 4 &&
             searchOptions.getSearchType() == 5) {
            mode = 2;
         } else {
            mode = 1;
         }
      }
      MolSearchOptions mso = molSearch[0].getSearchOptions();
      mso.setImplicitHMatching(mode);
      for (int x = 0; x < molSearch.length; x++) {
               molSearch[x].setSearchOptions(mso);
            }
   }

    /**
     * When a chemical terms filter is set without a config, tries to rewrite the filter so that
     * subexpressions already stored in chemical terms columns are read from the table. If
     * SubstitutionUtil finds matches, it records the columns used and builds SELECT col1,col2 FROM
     * table WHERE cd_id=? to fetch them per target.
     */
    private void initChemTermColumns() throws SQLException {

        if (chemTermColumnsInitialized) {
            return;
        }

        // The substitution state is always cleared first, so a filter that no longer matches any
        // column does not keep the old rewrite.
        chemTermFilterInitialized = false; // to force reinit ct substitution
        modifiedfFilterExpression = null;
        chemicalTermsSubstitution = false;
        String filterExpression = searchOptions.getChemTermsFilter();
        if (filterExpression == null) {
            return;
        }
        if (searchOptions.getChemTermsFilterConfig() != null) {
            return;
        }
        String[] ctColNames = dbProp.getChemTermColumns(structureTable);
        int colCount = ctColNames.length;
        if (colCount == 0) {
            return;
        }
        String[] expressions = new String[colCount];
        for (int i = 0; i < colCount; i++) {
            expressions[i] = dbProp.getChemTermForColumn(structureTable,
                ctColNames[i]);
        }
        SubstitutionUtil su = new SubstitutionUtil();
        su.setExpression(filterExpression);
        su.setSubExpressions(expressions);

        su.evaluate();
        modifiedfFilterExpression = su.getModifiedExpression(SUBSTITUTED_CT_FIELD_PROPERY_PREFIX); // can be null
        if (modifiedfFilterExpression == null) {
            return;
        }
        chemicalTermsSubstitution = true;
        int[] usedColumns = su.getUsedColumns();
        int count = usedColumns.length;
        substitutedCTColumns = new String[count];
        for (int x = 0; x < count; x++) {
            substitutedCTColumns[x] = ctColNames[usedColumns[x]];
        }
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        for (int x = 0; x < count; x++) {
            if(x > 0) {
                sql.append(",");
            }
            sql.append(substitutedCTColumns[x]);
        }
        sql.append(" FROM ");
        sql.append(structureTable);
        sql.append(" WHERE cd_id=?");
        chemTermReaderSQL = sql.toString();
        chemTermColumnsInitialized = true;
    }


   /**
    * Empty queries and similarity searches evaluate the chemical terms filter with per-thread
    * evaluators; other searches give it to MolSearch. A change in query emptiness between searches
    * forces this choice to be made again.
    */
   private void initChemTermFilter() throws DatabaseSearchException {
        if (prevEmptyQuery != null) {
           if(prevEmptyQuery.booleanValue() != emptyQuery)
               chemTermFilterInitialized = false;
        }
        prevEmptyQuery = new Boolean(emptyQuery);
        if (chemTermFilterInitialized) {
            return;
        }

      try {
        if (emptyQuery || searchOptions.getSearchType() == 3) {
            initChemTermFilterForEvaluators();
        } else {
            setChemTermFilterForMolSearches();
        }
      }
      catch(ParseException e) {
         e.printStackTrace();
         throw new DatabaseSearchException(e.getMessage());
      }
      catch(SearchException e) {
         e.printStackTrace();
         throw new DatabaseSearchException(e.getMessage());
      }
      chemTermFilterInitialized = true;
   }


    /**
     * Each MolSearch gets the filter, rewritten if substitution applies, an optional config file,
     * and its own thread's standardizer set to the query group.
     */
    private void setChemTermFilterForMolSearches() throws SearchException {
        for (int x = 0; x < threadsCount; x++) {
            String filter = modifiedfFilterExpression == null ?
                searchOptions.
                getChemTermsFilter() : modifiedfFilterExpression;
            molSearch[x].setFilter(filter); // setting filter
            File config = null;
            if (filterConfigFile != null && filterConfigFile.length() > 0) {
                config = new File(filterConfigFile);
            }
            standardizer[x].setActiveGroup("query");
            standardizer[x].setInactiveTasks("removeexplicith");
            molSearch[x].setFilterConfig(config);
            molSearch[x].setStandardizer(standardizer[x],false,false);
        }
}


    /**
     * Evaluators and contexts are created once, one per thread, each with its thread's
     * standardizer. The expression is compiled again for every thread on each setup.
     */
    private void initChemTermFilterForEvaluators() throws ParseException {
        String filterExpression = searchOptions.getChemTermsFilter();

        if (filterExpression != null) {
            String filter = modifiedfFilterExpression == null ? filterExpression :
                modifiedfFilterExpression;

            if (evaluator == null) {
                evaluator = new Evaluator[threadsCount];
                context = new MolContext[threadsCount];
                jep = new ChemJEP[threadsCount];
                // each thread has its own evaluator with its own standardizer
                for (int x = 0; x < threadsCount; x++) {
                    evaluator[x] = new Evaluator(searchOptions.getChemTermsFilterConfig(),standardizer[x]);
                    context[x] = new MolContext();
                }
            }
            for (int x = 0; x < threadsCount; x++) {
                jep[x] = evaluator[x].compile(filter,MolContext.class);
            }
    }
}


    /**
     * Reports a change only for the same table name with a different timestamp. Switching tables
     * returns false, since setStructureTable() already resets the setup.
     */
    private boolean tableSettingsInvalid() {
        boolean result = false;
        if (prevTableName != null && prevTableName.equals(structureTable)) {
            result = !TableInfo.checkTimeStamp(prevTimeStamp, timeStamp);
        } else {
            result = false;
        }
        prevTimeStamp = timeStamp;
        return result;
    }

    /**
     * Similarity search uses the ids gathered during the search; otherwise ids come from the
     * cache, or from a query over the whole table.
     */
    private IntVector getAllIDs() throws SQLException {
        if(searchOptions.getSearchType()==3){
            return allDissimID;
        }
        if(sCache != null){
            return sCache.getAllIDs();
        } else {
            IntVector vector = new IntVector();
            String sql = "SELECT cd_id FROM " + structureTable;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                vector.addElement(rs.getInt(1));
            }
            rs.close();
            stmt.close();
            return vector;
        }
    }


    /**
     * Duplicate search on Markush tables needs no fingerprint. Otherwise, unless a hash code was
     * precalculated, computes the combined fingerprint. The must fragment is used except in
     * superstructure search, and in perfect search types only on tables for which TableInfo
     * requires it. It also records whether the query is a structural key.
     */
    final void getFingerprint(Molecule mol) {
        queryIsStructuralKey = false;
        if (searchOptions.getSearchType() == 5 &&
                tableType == 3) {
            return;
        }
        if(preCalculatedHashCode==null){
           // Without the cache, a query enumerable for feature 1 gets a fingerprint built from its
           // enumerated forms instead.
           if(!structureCaching && !isEnumeratedSearch &&
               EnumeratorFactory.isEnumerable(mol,
                       1)){
              getEnumeratedFingerprint(mol);
              return;
           }
           boolean checkForStructuralKey = !isEnumeratedSearch && !isMarkushQuery;
           boolean mustFragmentForScreen =
               (!searchOptions.isPerfectSearchType() ||
               TableInfo.hasOnlyMustFragmentForScreen(tableType)) &&
           !searchOptions.isSuperstructureSearch();
           Molecule molToScreen=mustFragmentForScreen ?
              SearchUtil.getMustFragment(mol) : mol;
           int[][] fingerprints = cofp.getCombinedFingerprints(molToScreen, queryStructure,
              queryModeBoolean, checkForStructuralKey, true, tableType!=
                    3);
           queryIsStructuralKey = cofp.queryIsKey();
           fingerprintInInts=fingerprints[1];
           fingerprintNoRings=fingerprints[0];
           fingerprint = FingerprintHandler.getFingerprintInBytes(fingerprintInInts);
           // Reaction similarity also needs the query's reaction fingerprint; a generation error
           // is only printed.
           if(reactionTable && searchOptions.getSearchType() == 3){
              try {
                 reactionFingerprint.generate(queryMol);
              } catch (MDGeneratorException e) {
                     e.printStackTrace();
              }
          }
        }
    }



    /**
     * Combines the fingerprints of every enumerated molecule. Non-superstructure searches start
     * from all ones and AND the forms together, and superstructure search starts from zeros and
     * ORs them. For example, 1100 and 1010 give 1000 with AND and 1110 with OR.
     */
    final void getEnumeratedFingerprint(Molecule mol){
        int[] enumFp = new int[fpCount];
        if(searchOptions.getSearchType() != 6){
            Arrays.fill(enumFp,-1);
        }
        MolEnumerator enumerator = EnumeratorFactory.
            createMarkushEnumerator(mol);
        enumerator.setLicenseEnvironment(
           "FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        while(enumerator.hasMoreElements()){
            Molecule eMol = (Molecule)enumerator.nextElement();
            int[] singleFP = cofp.getCombinedFingerprint(new MolHandler(eMol),
               null, false, false);
            for(int y=0; y<fpCount; y++){
                if(searchOptions.getSearchType() != 6){
                    enumFp[y] &= singleFP[y];
                } else {
                    enumFp[y] |= singleFP[y];
                }
            }
        }
        fingerprintInInts = enumFp;
        fingerprint = FingerprintHandler.getFingerprintInBytes(fingerprintInInts);
    }


  final int getHashCode(Molecule mol,int[] fp) {
    if(preCalculatedHashCode!=null) {
       int hc=preCalculatedHashCode.intValue();
       preCalculatedHashCode = null;
       return hc;
    } else {
       return this.hc.getHashCode(mol,fp);
    }
  }

  /**
   * A precalculated SMILES is used once. Markush queries get null, which turns off the SMILES
   * equality shortcut in retrieveBatchAndSearch().
   */
  final String getSmiles(Molecule mol) {
    if(preCalculatedSmilesSet) {
       preCalculatedSmilesSet = false;
       return preCalculatedSmiles;
    } else {
       if(isMarkushQuery) {
          return null;
       } else {
          return UpdateHandler.getSmiles(mol);
       }
    }
  }

    /**
     * Chooses a screening strategy from the search type, the cache and the database capabilities,
     * and fills screenedVector. It then narrows the list by the filter table, the id lists, the
     * filter query and, in enumerated search, ids already found. Entries may be cache indices, as
     * isScreenedContainsIndices records.
     */
    void getScreened() throws
            SQLException, DatabaseSearchException {
        isScreenedContainsIndices = false;
        long screeningStartTime = System.currentTimeMillis();
        int searchType=searchOptions.getSearchType();
        // Search type 0 and similarity search have no screening step here.
        isScreening = searchType != 0 &&
          searchType != 3;

        isHashScreening = isScreening &&
          (searchType == 5 || hashCodeScreeningForFull);

        isBitwiseScreening = isScreening &&
          searchType != 5 && !hashCodeScreeningForFull;

        isBitwiseScreeningLocally = isBitwiseScreening &&
           (!existsBitwiseAND || sCache != null);

        isBitwiseScreeningLocallyUsingCache = (isBitwiseScreening || hashCodeScreeningForFull) && sCache != null;

        isSimilarityCheckingFromCache = searchType == 3 &&
            sCache != null && fpCount == sCache.getColumnCount();

        // When every target passes, the candidates are all cache entries, or the filter ids turned
        // into cache indices.
        if(sCache != null && noScreenReturnAll && filter==null) {
            fillScreenedVectorWithValidCacheIndices();
        } else if(noScreenReturnAll && filter!=null) {
            fillScreenedVectorWithFilterIndices();
        } else {
            boolean matchCountIncludesZero = false;
            if (searchOptions.getMatchCountOptions() != null) {
                matchCountIncludesZero = searchOptions.getMatchCountOptions().
                    isMatchCountIncludesZero();
            }
            // Zero-match-count hits are collected during cache screening, so the list exists only
            // when the option asks for them.
            nonHits = matchCountIncludesZero ? new IntVector() : null;

            int maxResultCount=searchOptions.getMaxResultCount();
            // Initial capacity: twice the hit limit, or 10000 for similarity search or when there
            // is no limit.
            int predictedSize = searchType == 3 ? 10000 :
                maxResultCount==0 ? 10000 : 2*maxResultCount;
            screenedVector = new IntVector(predictedSize);
            // The database does hash screening against cd_hash. Bitwise screening with a cache
            // only seeds the candidates here; ABASThread thread 0 later screens them through the
            // cache.
            if (isHashScreening) {
                getScreenedInBatch(1, fpCount, null, -1, -1,screenedVector);
            }
            else if (isBitwiseScreeningLocallyUsingCache) {
                if(filter==null) {
                    fillScreenedVectorWithValidCacheIndices();
                } else {
                    fillScreenedVectorWithFilterIndices();
                }
            } else if(isSimilarityCheckingFromCache){
                checkSimilarityFromCache(screenedVector);
            } else if (isBitwiseScreeningLocally) { // run as many as needed
                // Local screening reads fingerprint columns in passes. The first pass reads all
                // rows, and each later pass reads the next columns only for ids that survived, in
                // IN lists of at most batchSize ids; 1200 survivors take pieces of 500, 500 and
                // 200.
                int firstColumn = 0;
                int columnCount = columnCountsAtScreenening[0];
                getScreenedInBatch(firstColumn, columnCount,
                                   null, 0/*deliberately*/,
                                   0/*deliberately*/, screenedVector);
                for (int i = 1; i < columnCountsAtScreenening.length; i++) {
                    IntVector oldScreenedVector = screenedVector;
                    screenedVector = new IntVector(predictedSize);

                    firstColumn += columnCount;
                    columnCount = columnCountsAtScreenening[i];
                    int nextIndexInOldVector = 0;
                    while (nextIndexInOldVector < oldScreenedVector.size()) {
                        int sizeOfNextPiece; // 1..batchSize
                        int sizeAhead = oldScreenedVector.size() -
                                        nextIndexInOldVector;
                        sizeOfNextPiece = (sizeAhead > batchSize) ? batchSize :
                                          sizeAhead;
                        getScreenedInBatch(firstColumn, columnCount,
                                           oldScreenedVector,
                                           nextIndexInOldVector,
                                           sizeOfNextPiece, screenedVector);
                        nextIndexInOldVector += sizeOfNextPiece;
                    }
                }
            } else {
                // screening in the database, at once for all columns
                getScreenedInBatch(1, fpCount, null, -1, -1,screenedVector);
            }
            if (nonHits != null) {
                nonHits.sort();
            }
        }

        // For cached or empty-query searches, the screened ids are intersected with the filter
        // table here, after conversion to cd_ids.
        if (filterTable != null && filterTable.length() > 0 &&
            (sCache != null || emptyQuery)) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filterTable);
        }

// filtering with the lists of cd_ids
        if (filterIDList != null || filterIDNotList!=null) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filterIDList, filterIDNotList);
        }


        if (filter != null && sCache == null) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filter);
        }

// filtering out already existing results if enumerated at 2+ entries
        if(isEnumeratedSearch) {
            // Later enumerated queries skip ids that earlier ones already found; finalResultVector
            // is kept sorted for this binary search.
            IntVector newScreenedVector = new IntVector();
            int count = screenedVector.size();
            int identifier = -1;
            for(int x=0; x<count; x++){
                identifier = screenedVector.elementAt(x);
                if(finalResultVector.indexOfWithBinarySearch(identifier)==-1){
                    newScreenedVector.addElement(identifier);
                }
            }
            screenedVector = newScreenedVector;
        }

        screenedCount += screenedVector.size();
        if(searchType != 3){
            screeningTime += System.currentTimeMillis() - screeningStartTime;
        }
        if(logger.isLoggable(Level.FINEST)){
            logger.finest("Screened: "+screenedVector.toString());
        }
    }


    /**
     * Seeds the candidates with the filter ids, turned into cache indices.
     */
    private void fillScreenedVectorWithFilterIndices() {
        screenedVector = new IntVector(filter.size());
        screenedVector.addAll(filter);
        sCache.convertIDsToIndices(screenedVector);
        isScreenedContainsIndices = true;
    }


    private void fillScreenedVectorWithValidCacheIndices() {
        screenedVector = sCache.getAllIndices();
        isScreenedContainsIndices = true;
    }



    /**
     * Converts cache indices to cd_ids in place; lists that already hold ids are left alone.
     */
    private void retrieveFinalizedIDs(IntVector list) {
        if(isScreenedContainsIndices){
            sCache.convertIndicesToID(list);
        }
    }


    /**
     * Builds and runs one screening query. The columns are cd_id plus, for local screening, cd_fp
     * columns firstColumn+1 to firstColumn+columnCount. The conditions join the filter table,
     * restrict ids to a piece of oldScreenedVector, compare cd_hash, or test each fingerprint
     * column with a bitwise AND; whereClause is appended.
     */
    void getScreenedInBatch(int firstColumn, int columnCount, IntVector oldScreenedVector,
                              int nextIndexInOldVector, int sizeOfNextPiece,
                              IntVector screenedVector) throws SQLException,
            DatabaseSearchException {
        int searchType=searchOptions.getSearchType();
        // An empty filter table name is treated like none.
        String ft = filterTable == null ? filterTable : filterTable.length() > 0 ? filterTable : null;
        String filterTable = ft;
        StringBuffer sb = new StringBuffer(64);
        sb.append("SELECT ");
        sb.append(structureTable);
        sb.append(".");
        sb.append("cd_id");

        if (isBitwiseScreeningLocally) {
            for (int i = firstColumn; i < firstColumn + columnCount; i++) {
                sb.append(", ");
                sb.append(structureTable);
                sb.append(".");
                sb.append("cd_fp");
                sb.append(i + 1);
            }
        }
        sb.append("\nFROM ");
        sb.append(filterTable != null && sCache == null ? filterTable + ", " : "");
        sb.append(structureTable);

        boolean thereIsCondition = false;
        // When every target is a hit, no screening condition is added, only whereClause.
        if (!everyTargetIsHit) {
            if (filterTable != null && sCache == null) {
                sb.append(" WHERE\n");
                thereIsCondition = true;
                sb.append(filterTable);
                sb.append(".");
                sb.append("cd_id");
                sb.append("=");
                sb.append(structureTable);
                sb.append(".");
                sb.append("cd_id");
            }
            if (isScreening) {
                if (isBitwiseScreeningLocally) {
                    if (firstColumn > 0) {
                        if (!thereIsCondition) {
                            sb.append(" WHERE\n");
                        } else {
                            sb.append(" AND\n");
                        }
                        thereIsCondition = true;
                        sb.append(structureTable);
                        sb.append(".");
                        sb.append("cd_id");
                        sb.append(" IN (");
                        sb.append(oldScreenedVector.elementAt(nextIndexInOldVector));
                        int last = nextIndexInOldVector + sizeOfNextPiece - 1;
                        for (int i = nextIndexInOldVector + 1; i <= last; i++) {
                            sb.append(",");
                            sb.append(oldScreenedVector.elementAt(i));
                        }
                        sb.append(")");
                    }
                }
                else {
                    if (!thereIsCondition) {
                        sb.append(" WHERE\n");
                    }
                    else {
                        sb.append(" AND\n");
                    }
                    thereIsCondition = true;

                    if (isHashScreening) { // compare against the hash code
                        sb.append("\n\t");
                        sb.append(structureTable);
                        sb.append(".");
                        sb.append("cd_hash");
                        sb.append("=?");

                    }
                    else {

                    // With an operator each column becomes (T.cd_fpN & ?) = ?, with both
                    // parameters bound to the query part, so a row passes when it has every query
                    // bit. Superstructure search compares with the column itself instead, passing
                    // when every target bit is in the query.
                    for (int i = 1; i <= fpCount; i++) {
                        if (i > 1) {
                            sb.append(" AND ");
                        }
                        if (existsBitwiseANDOperator) {
                            sb.append("\n\t(");
                            sb.append(structureTable);
                            sb.append(".");
                            sb.append("cd_fp");
                            sb.append(i);
                            sb.append(" & ?) = ");

                                    // For rdbms type 3 the right-hand side is wrapped as (... |
                                    // 0).
                                    if (rdbms != 3) {
                                        if (searchType == 6) {
                                            sb.append("cd_fp"+i);
                                        } else{
                                            sb.append("?");
                                        }
                                    }
                                    else {
                                        if (searchType == 6) {
                                            sb.append("(cd_fp"+i+" | 0)");
                                        } else{
                                            sb.append("(? | 0)");
                                        }

                                    }
                        }
                        else {  // no bitwise AND operator, using the bitwise AND function of the database
                                // Without an operator, the query part is written into the SQL as a
                                // literal argument of the database function.
                                int part = fingerprintInInts[i - 1];
                                sb.append("\n\t");
                                sb.append(nameOfBitwiseANDFunction);
                                sb.append("(");
                                sb.append(structureTable);
                                sb.append(".");
                                sb.append("cd_fp");
                                sb.append(i);
                            if (searchType == 6) {
                                sb.append(","+part+") = cd_fp"+i);
                            }else{
                                sb.append("," + part + ") = " + part);
                            }
                        }
                    }
                }
                }
            }
        }

        if (whereClause != null && whereClause.length() > 0) {
            if (!thereIsCondition) {
                sb.append(" WHERE ");
            }
            else {
                sb.append(" AND ");
            }
            sb.append(whereClause);
        }
        sb.append("\n");

        String sql = sb.toString();
        PreparedStatement pstmt = null;
        // A statement is reused only when reuse is on and the SQL text is identical; otherwise a
        // new one is prepared and remembered.
        if (usePreparedStatements && pstmtForScreening != null &&
            pstmtSQLForScreening.equals(sql)) {
            pstmt = pstmtForScreening;
        }
        else {
            pstmt = con.prepareStatement(sql);
            DatabaseOptions.setFetchSize(pstmt,2000,rdbms);
            pstmtForScreening = pstmt;
            pstmtSQLForScreening = sql;
        }
        // The binding must follow the placeholders written above: one hash value, or per
        // fingerprint column one value for superstructure search and two for the other searches.
        if(!everyTargetIsHit) {
            if(searchType==5 || hashCodeScreeningForFull) {
                pstmt.setInt(1, hash);
            } else if (isScreening && !emptyQuery &&
                       !isBitwiseScreeningLocally && existsBitwiseANDOperator) {
                int j = 1;
                for (int i = 0; i < fpCount; i++) {
                    int part = fingerprintInInts[i];
                   if(searchType==6){
                       pstmt.setInt(j++, part);
                   }else{
                       pstmt.setInt(j++, part);
                       pstmt.setInt(j++, part);
                   }
                }
            }
        }
        // For type 1 search and empty queries the database stops at the hit limit; JDBC treats a
        // limit of 0 as no limit.
        if(searchType==1 || emptyQuery) {
            pstmt.setMaxRows(searchOptions.getMaxResultCount());
        }

        ResultSet rs = pstmt.executeQuery();
        try {

            if (isBitwiseScreeningLocally) { // fingerprints are checked here
                while (!stopRequested && rs.next()) {
                    int id = rs.getInt(1);
                    if (dbFPMatchesQueryFP(rs, 2, firstColumn, columnCount)) {
                        screenedVector.addElement(id);
                    }
                }
            }
            else { // fingerprints were checked by the database
                while (!stopRequested && rs.next()) {
                    screenedVector.addElement(rs.getInt(1));
                }
            }
        }
        finally {
            rs.close();
            if(!usePreparedStatements){
                pstmt.close();
            }
        }
    }


    /**
     * Checks the columns read by local screening against the query fingerprint. Non-superstructure
     * searches need every query bit in the target, and superstructure search every target bit in
     * the query. For example, query 0110 passes target 1110, since 1110 & 0110 = 0110.
     */
    final boolean dbFPMatchesQueryFP(ResultSet rs, int fpStartInRS,
                                             int firstColumn, int columnCount) throws
            SQLException {
        for (int i = 0; i < columnCount; i++) {
            int dbCol = rs.getInt(fpStartInRS + i);
            int queryCol = fingerprintInInts[firstColumn + i];
            int expectedResult=0;
            if(searchOptions.getSearchType()==6){
                expectedResult = dbCol;
            } else {
                expectedResult = queryCol;
            }
            if ((dbCol & queryCol) != expectedResult)
                return false;
        }
        return true;
    }


    /**
     * Descriptor similarity: generates the query descriptor, then streams the table's stored
     * descriptors, filtered by the filter query and id list. Rows within the dissimilarity
     * threshold that also pass any chemical terms filter become hits. It stops at the hit limit
     * unless non-hits are wanted, or when the maximum time is reached.
     */
    private void screenMD() throws SQLException, DatabaseSearchException{
        try {

        setProgressMessage("Molecular Descriptor screening");
        hits = 0;
        MDTableHandler mdth = new MDTableHandler(
            connectionHandler, structureTable, cartridgeMode);
        MolecularDescriptor queryDesc = mdth.createMD(searchOptions.
            getDescriptorName());
        if (searchOptions.getDescriptorConfig() != null) {
            queryDesc.setScreeningConfiguration(searchOptions.
                getDescriptorConfig());
        }

        Molecule mol = queryMol;
        queryDesc.generate(mol);
        if(logger.isLoggable(Level.FINEST)){
               String s = queryDesc.toString();
               logger.finest("query "+s+"...");
        }
        MDDBReader reader = new MDDBReader(structureTable,
            connectionHandler, new String[]{searchOptions.getDescriptorName()},
            searchOptions.getFilterQuery(), filterIDList, cartridgeMode );
        reader.setGenerateId(false);
        reader.setCloneResult(false);

        maxTimeReached = false;
        MDSet mdSet = null;
        while ( (mdSet = reader.next()) != null && ! maxTimeReached){
            float dissim = queryDesc.getDissimilarity( mdSet.getDescriptor(0), 0);
            if(logger.isLoggable(Level.FINEST)){
               String s = mdSet.getDescriptor(0).toString();
               logger.finest("dissim= "+dissim+", sim="+(1.0f-dissim));
            }
            // The threshold is inclusive here: dissimilarity 0.2 with threshold 0.2 is a hit.
            boolean hit = dissim <= searchOptions.getDissimilarityThreshold();
            int id = mdSet.getId();
            if ( hit && searchOptions.getChemTermsFilter() != null ) {
                hit &= checkFilter(reader.getLastID());
            }
            if( hit ) {
                finalResultVector.addElement(id);
                dissimVector.addElement(dissim);
                hits++;
                int maxResultCount = searchOptions.getMaxResultCount();
                maxResultCountReached = maxResultCount != 0 && hits >= maxResultCount && !searchOptions.isReturnsNonHits();
                if (maxResultCountReached) {
                    break;
                }
            }
            if(searchOptions.isReturnsNonHits()){
                allDissimID.addElement(id);
                allDissimDissim.addElement(dissim);
            }
            long maxTime = searchOptions.getMaxTime();
            if (maxTime > 0) {
               long timePassed = System.currentTimeMillis() - startTime;
               maxTimeReached = maxTime != 0 && timePassed >= maxTime;
            }
        }
        reader.close();
        setProgressMessage("");

        }catch(MDGeneratorException e){
            if(logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE,"Error",e);
            throw new DatabaseSearchException(e.getMessage(),e);
        }catch(MDReaderException e){
            if(logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE,"Error",e);
            throw new DatabaseSearchException(e.getMessage(),e);
        }catch(SearchException e){
            if(logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE,"Error",e);
            throw new DatabaseSearchException(e.getMessage(),e);
        } finally {
            if (pstmtForSmilesRead != null) {
                pstmtForSmilesRead.close();
            }
        }
    }


    /**
     * Reads the target for a chemical terms check from the cache, then from cd_smiles, then from
     * cd_structure. Stored SMILES are treated as standardized and cd_structure text is not. A
     * missing or unreadable target fails the check.
     */
    private final boolean checkFilter(int id) throws SQLException, SearchException,
                    DatabaseSearchException {
        String dbMol = null;
        boolean isSmiles = true;
        if(sCache!=null){
            int idx = sCache.find(id);
            if(idx!=-1){
                byte[] data = sCache.getStructureStringInBytes(idx);
                if(data!=null){
                    try {
                        dbMol = new String(data,"ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (pstmtForSmilesRead == null) {
                String sql = "select cd_smiles from " + structureTable +
                    " where cd_id = ?";
                pstmtForSmilesRead = con.prepareStatement(sql);
            }
            pstmtForSmilesRead.setInt(1, id);
            ResultSet rs = pstmtForSmilesRead.executeQuery();
            if (rs.next()) {
                dbMol = rs.getString(1);
            }
            rs.close();
        }
        if(dbMol==null){
            String sql = "select cd_structure from " + structureTable +
                " where cd_id = " + id;
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                byte[] data = DatabaseTools.readBytes(rs, 1);
                if(data!=null){
                    try {
                        dbMol = new String(data,"ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    isSmiles = false;
                }
            }
            rs.close();
        }
        if(dbMol==null){
            return false;
        }
        Molecule mol = new RgMolecule();
        try {
            cxsmis[0].readMol(dbMol, mol);
        } catch (IOException e) {
            return false;
        }
        return isMatching(mol,0,isSmiles,id,null);
    }


    /**
     * Searches the given ids by reading each target from the database into one reusable molecule.
     */
    private void searchInDB(IntVector screened, IntVector noSmiles, boolean searchUsingOriginalTarget) throws
            SQLException, MolFormatException, IOException,
            DatabaseSearchException {
        Molecule dbMol = new RgMolecule();
        retrieveBatchAndSearch(searchUsingOriginalTarget, screened, noSmiles, dbMol);
    }


    /**
     * Runs the per-id read statement for each screened id and checks each row. It reads the stored
     * string or original structure, computes the dissimilarity for similarity search, and matches
     * the target unless similarity alone decides. It stops at the hit limit, at the maximum time
     * or on a stop request.
     */
    private void retrieveBatchAndSearch(boolean searchUsingOriginalTarget, IntVector screened,
                                        IntVector noSmiles, Molecule dbMol) throws
            SQLException, IOException, DatabaseSearchException {
        Object o = dbMol;
        int searchType=searchOptions.getSearchType();
        String filterExpression = searchOptions.getChemTermsFilter();
        String sql = createSqlForBatchReading(searchUsingOriginalTarget);
        PreparedStatement pstmt = con.prepareStatement(sql);
        CxsmilesImport cxsmi = new CxsmilesImport();
        int count = 0;
        byte[] targetAsBytes = null;
        try {
            int screenedCount=screened.size();
            for (int i=0 ; ! maxResultCountReached && ! maxTimeReached && i<screenedCount ; i++) {
                // noSmiles is null only for the retry of ids without SMILES, so those ids are not
                // counted twice as screened.
                if (noSmiles != null) { // it is just a flag
                    positiveScreenCount++;
                }
                int id = screened.elementData[i];
                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                try {
                    while ( ! stopRequested && rs.next()) {
                        if(count++%100==0){
                           checkTimeout();
                        }
                        int idRs = rs.getInt(1);
                        currentId = idRs;
                        if (printScreenedIntoLog) {
                            System.err.println(idRs);
                        }
                        boolean found = true;
                        int offset = 1;
                        String strData=null;
                        String chiralFlag=null;
                        if(searchType!=3 ||
                           filterExpression!=null){
                           targetAsBytes=DatabaseTools.readBytes(rs,2);
                           // A missing stored string is deferred to the retry; in the retry, which
                           // reads original targets, the data must be present.
                           if(targetAsBytes == null && !searchUsingOriginalTarget){
                              noSmiles.addElement(idRs);
                              continue;
                           } else {
                             strData = new String(targetAsBytes,"ASCII");
                             if(!searchUsingOriginalTarget){
                                 offset = 2;
                             } else {
                                 // Fingerprint columns start after cd_id and the structure column,
                                 // or after cd_structure and cd_flags when original targets are
                                 // read.
                                 offset = 3;
                                 if(!cartridgeMode) {
                                    chiralFlag = rs.getString(3);
                                 } else {
                                     chiralFlag = null;
                                 }
                             }
                           }
                       }
                        float dissimilarity = 0f;
                       // Similarity hits must lie within the dissimilarity threshold; every
                       // candidate is kept for the non-hit list when that is wanted.
                       if(searchType==3){
                           double similarity = getSimilarityFromRS(rs, offset);
                           dissimilarity = 1.0f-(float)similarity;
                           boolean hit = dissimilarity<=searchOptions.getDissimilarityThreshold();
                           if(!hit){
                               found = false;
                           }
                           if(searchOptions.isReturnsNonHits()){
                               allDissimID.addElement(idRs);
                               allDissimDissim.addElement(dissimilarity);
                           }
                       }

                       if(searchType!=3 ||
                          filterExpression!=null){
                         try {
                          if (!searchUsingOriginalTarget) {
                              if (strData == null) {
                                  noSmiles.addElement(idRs);
                              } else {
                                  // Duplicate search counts an identical stored SMILES as a hit
                                  // without matching.
                                  if ( searchType==5 && smiles!=null &&
                                    strData.equals(smiles)) {
                                      found &= true;
                                  } else {
                                      boolean enumeratedSmarts=false;
                                      try {
                                        // Markush targets are decompressed and read as a molecule
                                        // for duplicate search, or as a supergraph otherwise.
                                        // Query table entries are matched as SMARTS alternatives,
                                        // and other targets are read from SMILES.
                                        if(markushTable){
                                            targetAsBytes = StructureCache.decompressMarkush(
                                              targetAsBytes);
                                            if(searchType == 5){
                                               o = new MolHandler(targetAsBytes).getMolecule();
                                            }else {
                                               o = Supergraph.readMarkushSupergraph(targetAsBytes);
                                            }
                                        } else if (tableType==4) {
                                            enumeratedSmarts = true;
                                        }else {
                                            cxsmi.readMol(strData, (Molecule) o);
                                        }
                                     }catch(Exception e) {
                                           String errorText = "Error reading molecule from cd_smiles.\n"+
                                           "cd_id: " + idRs+"\ntable name: "+structureTable;
                                           e.printStackTrace();
                                           throw new DatabaseSearchException(errorText);
                                     }
                                     if(!enumeratedSmarts) {
                                           found &= isMatching( (Molecule)o,0,true,idRs,null);
                                     } else {
                                           found &= isMatchingEnumQueryTable(
                                              strData,0,true,idRs,null);
                                     }
                                  }
                              }
                          }
                          else { // restoring the original target
                                  try {
                                     o = MolImporter.importMol(strData);
                                  } catch(Exception e) {
                                         String errorText = "Error reading molecule from cd_structure.\n"+
                                         "cd_id: " + idRs+"\ntable name: "+structureTable;
                                         e.printStackTrace();
                                     throw new DatabaseSearchException(errorText);
                                  }
                                  // A flags value containing c turns on absolute stereo for the
                                  // rebuilt target.
                                  if(chiralFlag != null && chiralFlag.indexOf('c')!=-1) {
                                      ((Molecule)o).setAbsStereo(true);
                                  }
                                 // Query table entries read from cd_structure are enumerated and
                                 // matched form by form.
                                 boolean enumerate = tableType == 4;
                                 found &= isMatching((Molecule) o,0,false,idRs,null,enumerate);
                             }
                          } catch(SearchException se){
                             throw new DatabaseSearchException("Error at structure "+idRs,se);
                          }
                       }
                       if(found){
                           // Hits are stored as cache indices when the screened list holds
                           // indices, which keeps the list consistent for retrieveFinalizedIDs().
                           if (isScreenedContainsIndices) {
                               addHit(sCache.find(idRs),idRs);
                           } else {
                               addHit(idRs);
                           }
                           if(searchType==3){
                               dissimVector.addElement(dissimilarity);
                           }
                       }
// for timeout and max hit count
                       long maxTime = searchOptions.getMaxTime();
                       if (maxTime > 0) {
                           long timePassed = System.currentTimeMillis() - startTime;
                           maxTimeReached = maxTime != 0 && timePassed >= maxTime;
                       }
                       // Only non-similarity searches leave the row loop here; the outer loop
                       // checks both limits for every search type.
                       if ( ( maxResultCountReached || maxTimeReached) && searchType!=3){
                           break;
                       }
                    }
                }
                finally {
                    rs.close();
                }
            }
        }
        finally {
            pstmt.close();
        }
    }


    /**
     * A query table entry holds several SMARTS joined by the separator; the target matches when
     * any one of them matches.
     */
    private final boolean isMatchingEnumQueryTable(String dbString,
        int thread, boolean standardized, int cd_id, ArrayList ctData) throws SearchException,
        MolFormatException, DatabaseSearchException {
      StringTokenizer st = new StringTokenizer(dbString, StructureCache.SMARTS_SEPARATOR);
      while(st.hasMoreTokens()){
          String smarts = st.nextToken();
          Molecule dbMol = new MolHandler(smarts,true).getMolecule();
            if(isMatching(dbMol,thread,standardized,cd_id,ctData)){
          return true;
          }
      }
      return false;
    }


  /**
   * With enumeration, expands the target by the matching options, without vague bonds, and matches
   * each unstandardized form until one matches.
   */
  private boolean isMatching(Molecule dbMol,
            int thread, boolean standardized, int cd_id, ArrayList ctData, boolean enumerateDBMol) throws SearchException,
            DatabaseSearchException {
      if(!enumerateDBMol){
          return isMatching(dbMol,thread,standardized, cd_id, ctData);
      }
      MolEnumerator enumerator = EnumeratorFactory.createEnumerator(
            SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                  searchOptions.isExactBondMatching(),
                  searchOptions.isTautomerSearch(),
                  0), //no vague bond allowed
            dbMol);

      enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
      while(enumerator.hasMoreElements()){
          Molecule enumeratedQuery = (Molecule)enumerator.nextElement();
          if(isMatching(enumeratedQuery,thread,false, cd_id, ctData)){
              return true;
          }
      }
      return false;
   }


    /**
     * Matches one target on the given thread's MolSearch, or evaluates only the chemical terms
     * filter. An empty target never matches a non-empty query. Substituted chemical terms values
     * are attached as properties first, and a null value means no match.
     */
    private boolean isMatching(Molecule dbMol,
            int thread, boolean standardized, int cd_id, ArrayList ctData) throws SearchException,
            DatabaseSearchException {
        if(dbMol.getAtomCount() == 0 && !emptyQuery) {
            return false;
        }
        boolean match = false;

// replacing chemical term values
       if(chemicalTermsSubstitution && ctData!=null) {
          for(int x=0; x < ctData.size(); x++) {
            Object data=ctData.get(x);
            if(data==null) {
               return false;
            }
            String key = SUBSTITUTED_CT_FIELD_PROPERY_PREFIX+x;
            dbMol.setPropertyObject(key,data);
          }
       }
       // Targets that do not come from stored SMILES are standardized first; query table entries
       // skip the optional steps.
       if(!standardized) {
          boolean optionals = true;
          if(tableType == 4){
              optionals = false;
          }
          TableInfo.standardize(dbMol,standardizer[thread],optionals);
       }
       standardizer[thread].setActiveGroup("query");
       standardizer[thread].setInactiveTasks("removeexplicith");
       // In tautomer duplicate search the MolSearch is told whether the target is Markush, and the
       // target becomes its generic tautomer when the query was converted.
       if(tautomerDuplicateSearch){
          molSearch[thread].setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(dbMol));
          if(!tautomerDupSearchUsesOrigQuery) {
              dbMol = calcGenericTautomer(dbMol);
          }
       }
        // Operator precedence makes this (non-empty query and not similarity) or no chemical terms
        // filter, so only an empty or similarity query with a filter takes the evaluator path.
        if (!emptyQuery && searchOptions.getSearchType() != 3 || searchOptions.getChemTermsFilter()==null) {
           MatchCountOptions matchCountOptions = searchOptions.getMatchCountOptions();
           String matchCountRelation = matchCountOptions != null ? matchCountOptions.getMatchCountRelation() : null;
            molSearch[thread].setTarget(dbMol);
            if(matchCountRelation!=null){
                // Match count mode 0 tests a count range and other modes a relation to a hit
                // limit; without a relation, a single match is enough.
                if(matchCountOptions.getMode()==0){
                    int matchCountLowLimit = matchCountOptions.getMatchCountLowLimit();
                    boolean matchCountLowLimitInclusive = matchCountOptions.isMatchCountLowLimitInclusive();
                    int matchCountHighLimit = matchCountOptions.getMatchCountHighLimit();
                    boolean matchCountHighLimitInclusive = matchCountOptions.isMatchCountHighLimitInclusive();
                    match = molSearch[thread].isMatchCountBetween(matchCountLowLimit, matchCountLowLimitInclusive, matchCountHighLimit, matchCountHighLimitInclusive);
                }else{
                    int matchCountHitLimit = matchCountOptions.getMatchCounthitLimit();
                    match = molSearch[thread].isMatchCountInRelation(matchCountRelation, matchCountHitLimit);
                }
            }else{
                match = molSearch[thread].isMatching();
            }
        } else {
            // only the chemical terms filter is evaluated
            context[thread].setMolecule(dbMol);
            try {
                match = jep[thread].evaluate_boolean(context[thread]);
            } catch (ParseException e) {
                throw new SearchException("Error evalutaing Chemical Terms Expression for strucutre "+cd_id, e);
            }
        }
        // Markush targets are released from the MolSearch after each check.
        if(markushTable){
            molSearch[thread].setTarget(null);
        }
        return match;
    }


    /**
     * Matches the screened candidates in parallel from cache data. It starts the ABASThread
     * workers, waits for all of them, realigns the dissimilarities, and rethrows a worker error in
     * synchronous mode.
     */
    private void searchInCache(IntVector noSmiles) throws
            DatabaseSearchException, SQLException {
        if (chemicalTermsSubstitution) {
            chemTermReaderPreparedStatement = con.prepareStatement(
                chemTermReaderSQL);
        }
        startABASThreads(screenedVector, noSmiles);
        int x = 0;
        while (x < threadsCount) {
            synchronized (thread[x]) {
                try {
                    thread[x].join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                x++;

            }
        }
        getOriginalDissimilarityValues();
        if (chemicalTermsSubstitution) {
            chemTermReaderPreparedStatement.close();
        }
        if(runMode==RUN_MODE_SYNCH_COMPLETE && exception!=null){
            throw new DatabaseSearchException(exception);
        }
    }



    /**
     * When dissimilarities were gathered for every screened candidate, picks each hit's value by
     * the hit's position in screenedVector, so the hit and value lists line up.
     */
    private void getOriginalDissimilarityValues() {
        if(dissimVector!=null && dissimVector.size() >= screenedVector.size()){
            FloatVector newDissim = new FloatVector();
            for (int i = 0; i < resultVector.size(); i++) {
                newDissim.addElement(dissimVector.elementAt(screenedVector.indexOf(resultVector.get(i))));
            }
            dissimVector = newDissim;
        }
    }



    /**
     * Sets maxTimeReached once the elapsed time reaches the maximum; 0 or a negative value
     * disables the check.
     */
    private final void checkMaxTime() {
        long maxTime = searchOptions.getMaxTime();
        if (maxTime > 0) {
            long timePassed = new Date().getTime() - startTime;
            maxTimeReached = maxTime != 0 && timePassed >= maxTime;
        }
    }


    private void addHit(int identifier) {
        addHit(identifier, identifier);
    }


    /**
     * Records a hit under the progressiveReturnArray lock, since workers call this concurrently.
     * With a limit and no non-hits, hits beyond the limit are dropped and maxResultCountReached is
     * set at the last allowed one. With a limit of 3, the call at hits 2 sets it and the next call
     * returns without adding.
     */
    private void addHit(int identifier, int cd_id) {
        int maxResultCount=searchOptions.getMaxResultCount();
        synchronized(progressiveReturnArray){// called from parallel running threads
            if(maxResultCount != 0 && !searchOptions.isReturnsNonHits() ){
                if(hits == maxResultCount){
                    return;
                }
                maxResultCountReached = hits == maxResultCount-1;
            }
            hits++;
            if(runMode==RUN_MODE_ASYNCH_PROGRESSIVE){
                progressiveReturnArray.add(cd_id);
            }
            resultVector.addElement(identifier);
        }
    }


    /**
     * Sets up the workers with a shared queue and a zero-length poison array that is compared by
     * identity. The capacity covers all batches plus one poison per thread; 100 candidates and 4
     * threads give 100/25+1+4 = 9 slots.
     */
    private final void startABASThreads(IntVector screenedCandidate,
            IntVector noSmiles) {
        int[] poison = new int[0];
        ArrayBlockingQueue<int[]> screened = new ArrayBlockingQueue<int[]>(
            (screenedCandidate.size()/SCREENED_PACKAGE_SIZE)+1+threadsCount);
        for (int x = 0; x < threadsCount; x++) {
            ABASThread at = new ABASThread();
            at.setPriority(Thread.currentThread().getPriority());
            thread[x] = at;
            at.screenedCandidate = screenedCandidate;
            at.screened = screened;
            at.noSmiles = noSmiles;
            at.threadNum = x;
            at.threadCount = threadsCount;
            at.canRun = true;
            at.poison = poison;
            at.fp = fingerprintInInts;
            at.fp_noRing=fingerprintNoRings;
            at.forFullSearch = hashCodeScreeningForFull;
            at.forSuperstructure = searchOptions.getSearchType() == 6;
        }
        for (int x = 0; x < threadsCount; x++) {
            thread[x].start();
        }
    }


    /**
     * Splits cache positions 0..count-1 into contiguous ranges, rounding the step up. Count 10
     * with 4 threads gives step 3 and ranges [0,3), [3,6), [6,9), [9,10). Per-thread vectors start
     * at min(count/threads, 10000/threads)+1 capacity, here 3.
     */
    private final void startSimilarityThreads(int count){
        int initialCapacity=Math.min(count/threadsCount,10000/threadsCount)+1;
        int step = count/threadsCount;
        if(step*threadsCount != count) {
            step+=1;
        }
        for (int x = 0; x < threadsCount; x++) {
            SimilarityThread st = new SimilarityThread();
            st.setPriority(Thread.currentThread().getPriority());
            simThread[x] = st;
            st.screened=new IntVector(initialCapacity);
            simScreened[x] = st.screened;
            st.dissimVector = new FloatVector(initialCapacity);
            simDissimVector[x] = st.dissimVector;
            st.threadNum = x;
            st.canRun = true;
            st.counter = step * x;
            st.limit = Math.min(count,step*(x+1));
        }
        for (int x = 0; x < threadsCount; x++) {
            simThread[x].start();
        }
    }



   /**
    * Static and synchronized, so concurrent searchers do not interleave their statistics on
    * standard error.
    */
   private static synchronized void writeToStdErr(StringBuffer sb) {
       System.err.println(sb);
   }


   /**
    * Runs the similarity threads over the filter ids or all cache entries and waits for them. It
    * then concatenates their hits and dissimilarities in thread order, so both lists follow the
    * range order and stay aligned with each other.
    */
   private void checkSimilarityFromCache(IntVector screenedVector) {
       int count=0;
       if (filter != null) {
           count = filter.size();
       } else {
           count = sCache.getMoleculeCount();
       }
       similarityHits = 0;
       simScreened = new IntVector[threadsCount];
       simDissimVector = new FloatVector[threadsCount];
       simThread = new SimilarityThread[threadsCount];
       long start = System.currentTimeMillis();
       startSimilarityThreads(count);
       int x = 0;
       while (x < threadsCount) {
           synchronized (simThread[x]) {
               try {
                   simThread[x].join();
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               x++;
           }
       }
       for (int x1 = 0; x1 < threadsCount; x1++) {
           screenedVector.addAll(simScreened[x1]);
           dissimVector.addAll(simDissimVector[x1]);
           simScreened[x1] = null;
           simDissimVector[x1] = null;
       }
       if(logger.isLoggable(Level.FINER)){
           StringBuffer sb = new StringBuffer();
           for (int i = 0; i < dissimVector.size(); i++) {
               sb.append(dissimVector.elementAt(i));
               sb.append("\t");
           }
           logger.finer("Screened vector: "+
                   Dumper.dumpIntArray(screenedVector.toArray())+
                   "\n Dissimilarity: "+sb.toString());
       }
   }


    /**
     * Appends the metric parameters to the metric name with the factory separator, unless the
     * parameters already start with it; without parameters the name alone is returned.
     */
    private String getMetricStringWithParameters(){
        String metric = searchOptions.getDissimilarityMetric();
        String param = searchOptions.getDissimilarityMetricParameters();
        if(param==null || param.length()==0){
            return metric;
        }
        String separator = SimilarityCalculatorFactory.SEPARATOR;
        if(param.charAt(0)==SimilarityCalculatorFactory.SEPARATOR.charAt(0)){
            separator = "";
        }
        return metric+separator+param;
    }

    /**
     * Reads cfpCount fingerprint ints from column offset+1 onwards and returns their Tanimoto
     * similarity to the query bytes over 4*cfpCount bytes.
     */
    private final double getSimilarityFromRS(ResultSet rs, int offset)
                    throws SQLException {
        int ints[] = new int[cfpCount];
        for (int i = 0; i < cfpCount; i++) {
            ints[i] = rs.getInt(i + offset + 1);
        }
        byte[] bytes = FingerprintHandler.getFingerprintInBytes(ints);
        return Similarity.getTanimoto(bytes, fingerprint, 4 * cfpCount);
    }


    /**
     * Creating an SQL string, which is needed to make a batch read.
     */
    String createSqlForBatchReading(boolean searchUsingOriginalTarget) {

        // Builds the per-id read statement; a plain substructure search gives SELECT T.cd_id,
        // T.cd_smiles FROM T WHERE T.cd_id = ?. Similarity search adds the cd_fp columns. Type 1
        // search, empty queries without a filter, and cache-based similarity read only cd_id.
        StringBuffer sb = new StringBuffer(100);
        sb.append("SELECT ");
        sb.append(structureTable + ".cd_id");
        String filterExpression = searchOptions.getChemTermsFilter();
        if (searchOptions.getSearchType() != 1 &&
           (!emptyQuery
            || filterExpression != null)
        && !isSimilarityCheckingFromCache
            ) {
            if (searchOptions.getSearchType() != 3 ||
                filterExpression != null) {
                sb.append(",");
                if (!searchUsingOriginalTarget) {
                    sb.append(structureTable);
                    sb.append(".");
                    if(markushTable) {
                        sb.append("cd_markush");
                    }
                    else if(tableType == 4) {
                        sb.append("cd_smarts");
                    } else {
                        sb.append("cd_smiles");
                    }
                } else if (!cartridgeMode) {
                    sb.append("cd_structure");
                    sb.append(",");
                    sb.append("cd_flags");
                }
                else {
                    sb.append(cartridgeIndexedTable + "." + cartridgeIndexedColumn);
                }
            }
            if (searchOptions.getSearchType() == 3) {
                for (int i = 0; i < cfpCount; i++) {
                    sb.append(",");
                    sb.append(structureTable+".");
                    sb.append("cd_fp");
                    sb.append(i + 1);
                }
            }

        }

        sb.append("\nFROM ");
        sb.append(structureTable);
        if (cartridgeMode) {
            sb.append("," + cartridgeIndexedTable);
        }
        sb.append("\nWHERE ");
        if (cartridgeMode) {
            sb.append(cartridgeIndexedTable+".ROWID=" + structureTable + ".RID AND ");
        }
        sb.append(structureTable+".");
        sb.append("cd_id");
        sb.append(" = ?");
        if(logger.isLoggable(Level.FINER)){
            logger.finer("Returning "+sb.toString()+"...");
        }
        return sb.toString();

    }


    /**
     * Keeps the screened ids that appear in the filter table, in the order the table returns them;
     * the given vector is sorted in place for the binary search.
     */
    IntVector filterScreened(IntVector screenedVector, String filterTable) throws
            SQLException {
        int screened = screenedVector.size();
        if (screened == 0) return new IntVector();
        Statement stmt = con.createStatement();
        IntVector newVector = new IntVector(screened);
        screenedVector.sort();
        try {
            ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " +
                                             filterTable);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int index = screenedVector.indexOfWithBinarySearch(id);
                    if (index != -1) {
                        newVector.addElement(id);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return newVector;
    }

    /**
     * Intersection with the filter ids, kept in filter order; screenedVector is sorted in place.
     * Filter 7,3,5 and screened 3,5,9 give 3,5.
     */
    IntVector filterScreened(IntVector screenedVector, IntVector filter) throws
            SQLException {
        int filterSize=filter.size();
        if (filterSize == 0) return new IntVector();
        int screened = screenedVector.size();
        if (screened == 0) return new IntVector();
        IntVector newVector = new IntVector(screened);
        screenedVector.sort();
        for(int x=0; x < filterSize; x++){
                    int id = filter.elementAt(x);
                    int index = screenedVector.indexOfWithBinarySearch(id);
                    if (index != -1) {
                        newVector.addElement(id);
                    }
        }
        return newVector;
    }

    /**
     * Keeps the hits listed in the caller's filter array, in that array's order; filter 9,2,5 and
     * hits 2,9 give 9,2.
     */
    IntVector sortResultsWithFilterCdIds(IntVector resultVector, int[] filter) throws
            SQLException {

        resultVector.sort();// id ordered
        int nrOfResults=resultVector.size();
        int filterSize=filter.length;
        IntVector newVector = new IntVector(nrOfResults);
        for(int x=0; x < filterSize; x++){
                    int id = filter[x];
                    int index = resultVector.indexOfWithBinarySearch(id);
                    if (index != -1) {
                        newVector.addElement(id);
                    }
        }
        return newVector;
    }

    /**
     * Reorders the hits into filter query order, taking each dissimilarity from the id's position
     * in the id-sorted hit list.
     */
    void sortResultsToFilterWithDissim() throws
            SQLException {
        IntVector newVector = new IntVector(finalResultVector.size());
        FloatVector newDissim = new FloatVector(dissimVector.size());
        finalResultVector.sort();// id ordered
        int filterSize=filter.size();
        for(int x=0; x < filterSize; x++){
                    int id = filter.elementAt(x);
                    int index = finalResultVector.indexOfWithBinarySearch(id);
                    if (index != -1) {
                        newVector.addElement(id);
                        newDissim.addElement(dissimVector.elementAt(index));
                    }
        }
        finalResultVector = newVector;
        dissimVector = newDissim;
    }

    /**
     * Keeps ids that are in the allow list, if one is given, and not in the deny list, if one is
     * given, preserving screened order; both arrays must be sorted. An empty allow list keeps
     * nothing, and a null one keeps everything.
     */
    IntVector filterScreened(IntVector screenedVector,
                                      int[] filterList, int[] filterNotList) {
        if (filterList != null && filterList.length == 0)
            return new IntVector();
        int screened = screenedVector.size();
        if (screened == 0) return new IntVector();
        IntVector newVector = new IntVector(screened);

        for (int x = 0; x < screened; x++) {
            int id = screenedVector.elementAt(x);
            if ((filterList==null || Arrays.binarySearch(filterList, id) >= 0) &&
                (filterNotList==null || Arrays.binarySearch(filterNotList,id)<0)) {
                newVector.addElement(id);
            }
        }
        return newVector;
    }

    void cacheStructures(StructureCache cache) throws SQLException {
        sCache = cache;
    }


    // called by every long running action
    private final void checkTimeout() throws DatabaseSearchException {
        // Only asynchronous runs time out, when the last isRunning() call is older than the
        // timeout. With a timeout of 30 and the last poll 31 seconds ago, this throws.
        if(timeout > 0 && runMode!=RUN_MODE_SYNCH_COMPLETE){
            long now = System.currentTimeMillis();
            if(now-lastCheck>1000*timeout){
                throw new DatabaseSearchException("Search timed out. Timeout value: "+timeout+" seconds");
            }
        }
    }


    /**
     * Allows atomic numbers 1 to 109 and bond types 1 to 4; anything else, such as atomic number
     * 0, rules out hash code screening.
     */
    private static boolean hashCodeApplicable(Molecule mol) {
        int atomCount = mol.getAtomCount();
        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);
            int atomType = atom.getAtno();
            if (atomType > 109 || atomType == 0) // only atomic number and bond type are hashed
                return false;
        }
        int bondCount = mol.getBondCount();
        for (int x = 0; x < bondCount; x++) {
            MolBond bond = mol.getBond(x);
            int bondType = bond.getType();
            if (bondType > 4 || bondType == 0)
                return false;
        }
        return true;
    }



    void setUsePreparedStatements(boolean value) {
        usePreparedStatements = value;
    }


    /**
     * Closes the reusable screening statement kept when prepared statement reuse is on.
     */
    void close() throws SQLException {
        if (pstmtForScreening != null) {
            pstmtForScreening.close();
        }
    }

    /** Checks licensing.
     *
     * @return true if JChemSearch is licensed in the current license environment.
     */
    public boolean isLicensed() {
        if (LicenseHandler.getInstance().isLicensed("JChem Base",
            licenseEnvironment)) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * Sets the license environment.
    */
    public void setLicenseEnvironment(String env){
        licenseEnvironment = env;
    }


    /**
     * Limits searches per minute, except for duplicate search and searches that return every
     * target; the static counter spans all instances. With no registration code, the limit comes
     * from the license, or from the registration code stored in the database when unlicensed. A
     * nonzero code sets the limit once, when the counter is created.
     */
    private void checkLicense() throws MaxSearchFrequencyExceededException,
          LicenseException {
        if( searchOptions.getSearchType() == 5 || everyTargetIsHit) {
            return;
        }
        if(eventCounter==null){
            eventCounter = new EventCounter(60000L);
            if(regCode != 0) {
               eventCounter.setMaxEventCount(DatabaseOptions.getMaxSearchCountFromRegistrationCode(regCode));
            }
        }
        if(regCode == 0){
            int maxEventCount;
            if(isLicensed()){
                maxEventCount = LicenseHandler.getInstance().getJChemSearchPerMin(
                   licenseEnvironment);
               } else {
                   long registrationCode = DatabaseOptions.
                      getRegistrationCode(dbProp);
                   maxEventCount = DatabaseOptions.
                      getMaxSearchCountFromRegistrationCode(registrationCode);
            }
            eventCounter.setMaxEventCount(maxEventCount);
        }
        // A search over the limit is refused with MaxSearchFrequencyExceededException after a
        // notice on standard error.
        if (!eventCounter.addWithCheck()){
            String msg = "Too many searches in the last minute.";
            System.err.println(msg);
            System.err.println("If needed, plase contact sales@vendor.example");
            System.err.println("for a license key that allows more searches");
            System.err.println("per minute");
            throw new MaxSearchFrequencyExceededException();
        }
    }



    /**
     * Searches each enumerated form of the query in turn. Each form is standardized, its
     * NONAROMATIC query bonds are replaced, and it becomes the current query for a new
     * searchCore() run. The hits are merged into finalResultVector, which stays sorted for the
     * duplicate check in getScreened().
     */
    private void enumeratedSearch() throws SQLException, IOException,
       DatabaseSearchException {

        MolEnumerator enumerator = EnumeratorFactory.
           createEnumerator(enumeratedFeatures,queryMol);
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        setStoringNonEnumIfNeeded(enumerator);
        int no=0;
        int scCount=0;
        while(enumerator.hasMoreElements()){
            Molecule enumQuery = (Molecule)enumerator.nextElement();
            try {
                standardizeQuery(enumQuery);
            } catch (SearchException e) {
                throw new DatabaseSearchException(e);
            }
            removeQueryBonds(enumQuery);
            if(logger.isLoggable(Level.FINER)){
                 logger.finer(++no+". enumerated query in JChemSearch: "+enumQuery.toFormat("cxsmarts"));
            }
            queryMol = enumQuery;
            queryInitialized = false;
            searchCore();
            if(logger.isLoggable(Level.FINER)){
                logger.finer("Screened count: "+(positiveScreenCount-scCount));
                scCount = positiveScreenCount;
            }
            finalResultVector.addAll(resultVector);
            finalResultVector.sort(); // kept sorted for the binary search in getScreened()
        }
    }

    /**
     * Vague bond level 2 or higher with hybridization checking needs each form's original
     * molecule, which the enumerator then stores.
     */
    private void setStoringNonEnumIfNeeded(MolEnumerator enumerator) {
        if(
           searchOptions.getVagueBondLevel() >= 2 &&
           searchOptions.getCheckSpHyb()
        ){
            enumerator.setOrigNeeded(true);
        }
    }

    /**
     * Standardizes the stored original of an enumerated form the same way as the form itself, or
     * aromatizes it when there is no standardizer.
     */
    private void standardizeNonEnum(Molecule mol) throws SearchException {
        if(mol.getPropertyObject("nonEnumeratedMol")!=null){
            Molecule nonEnum = (Molecule)mol.getPropertyObject("nonEnumeratedMol");
            if(standardizer[0]!=null){
                nonEnum = standardizer[0].standardize(nonEnum);
            } else {
                nonEnum.aromatize();
            }
            mol.setPropertyObject("nonEnumeratedMol",nonEnum);
        }
    }

    /**
     * Replaces each bond with the NONAROMATIC query string by a new bond with the same atoms and
     * flags. It walks indices downward because the new bond is appended at the end and must not be
     * visited again.
     */
    private void removeQueryBonds(Molecule query) {
        for(int i=query.getBondCount()-1; i>=0; --i){
            MolBond mb = query.getBond(i);
            String qs = mb.getQuerystr();
            if(qs!=null && qs.equals("NONAROMATIC")){
                mb = new MolBond(mb.getAtom1(),mb.getAtom2(),mb.getFlags());
                query.removeBond(i);
                query.add(mb);
            }
        }
    }

    /**
     * Applies the same group choice as initQuery() to an enumerated query, or plain aromatization
     * when there is no standardizer.
     */
    private void standardizeQuery(Molecule mol) throws SearchException {
        if(standardizer[0]!=null){
            if(tableType == 4 && searchOptions.getSearchType() != 5){
                standardizer[0].setActiveGroup("target");
            } else {
                standardizer[0].setActiveGroup("query");
                standardizer[0].setInactiveTasks("removeexplicith");
            }
            standardizer[0].standardize(mol);
        } else {
           mol.aromatize();
        }
        standardizeNonEnum(mol);
    }


    /**
     * Rejects unsupported combinations before the search runs: progressive return with similarity,
     * type 1 search, ordering or non-hits. Query tables with a non-empty query refuse similarity,
     * substructure and tautomer search. Markush tables refuse superstructure, similarity and
     * chemical terms filters, and tables without tautomer duplicate filtering refuse tautomer
     * options in duplicate search.
     */
    private void checkAllowedOptions() {
        int searchType=searchOptions.getSearchType();
        if(runMode == RUN_MODE_ASYNCH_PROGRESSIVE){
            if(searchType==3){
                throw new IllegalArgumentException(
                    "Progressive return of hits is not supported with similarity search.");
            }
            if(searchType==1){
                throw new IllegalArgumentException(
                    "Progressive return of hits is not supported with screening-only structure search.");
            }
            if(order!=NO_ORDERING){
                throw new IllegalArgumentException(
                    "Progressive return of hits is supported only with the "+
                    "NO_ORDERING ordering type. Current orderType="+order);
            }
            if(searchOptions.isReturnsNonHits()){
                throw new IllegalArgumentException(
                    "Progressive return of hits does not currently support returning non-hits");
            }
        }
        if(tableType == 4 && !emptyQuery){
            if(searchType==3) {
                throw new IllegalArgumentException(
                 "SIMILARITY search is not allowed on query table: \"" +
                 structureTable+"\"");
            }
            if(searchType==2){
                throw new IllegalArgumentException(
                 "SUBSTRUCTURE search is not allowed on query table: \"" +
                 structureTable+"\"");
            }
            if(searchOptions.isTautomerSearch()){
                throw new IllegalArgumentException(
                 "Tautomer search is not allowed on query table: \"" +
                 structureTable+"\"");
            }
        }
        if(tableType == 3){
            if(searchType==6){
                throw new IllegalArgumentException(
                 "SUPERSTRUCTURE search is not allowed on Markush table: \"" +
                 structureTable+"\"");
            }
            if(searchType==3){
                throw new IllegalArgumentException(
                 "SIMILARITY search is not allowed on Markush table: \"" +
                 structureTable+"\"");
            }
            if(searchOptions.getChemTermsFilter()!=null){
                throw new IllegalArgumentException(
                 "Chemical Terms filtering is not allowed on Markush table: \"" +
                 structureTable+"\"");
            }
        }
        if( !tautomerDuplicateSearchTable &&
             (searchOptions.isTautomerSearch() ||
              searchOptions.isTautomerDuplicateFiltering()) &&
            searchType == 5) {
            throw new IllegalArgumentException("Tables created without tautomer duplicate filtering (\""+
              structureTable+"\")" +
              " do not support duplicate search with --tautomer or "+
              "--tdf option. "+
              "Please change your table settings to using tautomer filtering"+
              "(eg. using jcman GUI:  File -> Table options -> "+
              "'Duplicate search uses tautomers') "+
              "and recalculate your table for the most accurate "+
              "tautomer duplication control." );
        }
    }


   /**
    * Returns whether more hits may be added to the return array.
    * False will be returned only
    * when it is known for sure that no more hit will be
    * added to the return array.
    */
   public boolean hasMoreHits() throws InterruptedException {
      // Logs once at FINER after the search has stopped, then defers to the progressive queue.
      if(logger.isLoggable(Level.FINER) && stopped && ! stopRecorded ) {
         logger.finer("ABASThreads stopped; all hits known.");
         stopRecorded = true;
      }
      return progressiveReturnArray.hasMoreHits();
  }

    /**
    * Returns the next available hit.
    */
   public int getNextHit() throws InterruptedException {
      return progressiveReturnArray.getNextHit();
  }

    /**
    * Returns with the available new hits.
    */
   public int[] getAvailableNewHits(int arraySize) throws InterruptedException, DatabaseSearchException {
      return progressiveReturnArray.getAvailableNewHits(arraySize);
  }


   /**
    * Waits until the search finishes in
    * progressive mode.
    */
    public void waitUntilSearchComplete() throws InterruptedException{
        progressiveReturnArray.waitUntilSearchComplete();
    }




    /**
     * Runs search() off the caller's thread. Failures are stored in exception and handed to the
     * progressive queue, and the queue is always stopped at the end so that waiting callers
     * return.
     */
    private class SearchThread extends Thread {

        @Override
        public void run() {
            try {
                search();
            }
            catch (Throwable e) {
                e.printStackTrace();
                exception = e;
                message = "An error occured during query.";
                stopped = true;
                progressiveReturnArray.setError(e);
                return;
            }finally {
                progressiveReturnArray.stop();
            }
        }

    }



    /**
     * Matching worker for cached searches. Thread 0 first screens the candidates through the cache
     * into the shared queue and adds one poison entry per thread. All threads then take batches,
     * read each target from the cache and match it with their own MolSearch. A failure or stop
     * condition halts all workers.
     */
    private final class ABASThread extends Thread {

            public volatile boolean canRun = true;
            public volatile int threadNum = 0;
            public int threadCount = 0;
            public IntVector screenedCandidate = null;
            public ArrayBlockingQueue<int[]> screened = null;
            public IntVector noSmiles = null;
            private int screenIndex=0;
            private int[] screenedBatch = null;
            public int[] poison = null;
            public int[] fp;
            public int[] fp_noRing;
            public boolean forSuperstructure;
            public boolean forFullSearch;

        /**
         * Batches hold pairs of cd_id and cache index, e.g. {12, 3, 15, 7}, and a new batch is
         * taken when the current one is used up. The poison array ends the worker, and an empty
         * batch yields cd_id -1 so that the caller skips it.
         */
        private final int getNextIndex(int[] cd_id, ArrayList chemTermData) throws SQLException, InterruptedException {
            if(screenedBatch==null || screenIndex >= screenedBatch.length){
                screenedBatch = screened.take();
                screenIndex = 0;
            }
            if(screenedBatch==poison){
                return -1;
            }
            if(screenedBatch.length==0){
                screenIndex++;
                cd_id[0] = -1;
                return 0;
            }
            cd_id[0] = screenedBatch[screenIndex++];
            int idx = screenedBatch[screenIndex++];
            // Chemical terms values come from one shared statement, so reads are serialized on the
            // searcher object.
            if(chemicalTermsSubstitution) {
                synchronized (JChemSearch.this) {
                   chemTermReaderPreparedStatement.setInt(1, cd_id[0]);
                   ResultSet rs = chemTermReaderPreparedStatement.executeQuery();
                   boolean found = rs.next();
                   if (!found) {
                       rs.close();
                   }
                   for (int x = 0; x < substitutedCTColumns.length; x++) {
                       chemTermData.add(rs.getObject(x + 1));
                   }
                   rs.close();
                }
            }
            positiveScreenCount++;
            return idx;
        }

        /**
         * Stops this worker's loop and asks its MolSearch to stop a match in progress.
         */
        public void halt(){
            this.canRun = false;
            molSearch[threadNum].stop();
        }

        @Override
        public void run() {
            int count=0;
            int id=0;
            boolean stopOthers=false;
            boolean matchCountIncludesZero=false;
            int sType=searchOptions.getSearchType();
            try {
                if(searchOptions.getMatchCountOptions()!=null){
                  matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
                }
                int[] cd_id = new int[1];
                int hitIdentifierInList = -1; // can be cd_id or cache index
                // Thread 0 is the producer. The poison entries go in after screening, so each
                // worker ends once the queue is drained, even when there were no candidates.
                if (threadNum == 0) {
                    if(screenedCandidate.size()!=0) {
                          sCache.getScreened(fp,fp_noRing, screenedCandidate, this.screened,
                                    SCREENED_PACKAGE_SIZE, forSuperstructure, forFullSearch,
                                    nonHits, isScreenedContainsIndices);
                    }
                    for (int i=0;i<threadCount;i++) { // one stop marker for each thread
                        this.screened.put(poison);
                    }
                }
                // main cycle
                while (canRun && !stopRequested && !maxTimeReached && !maxResultCountReached) {
                    // The loop runs until the queue is exhausted, a stop is requested, or a time
                    // or count limit is reached; the timeout is checked every 100 targets.
                    count++;
                    if(count%100==0){
                        checkTimeout();
                    }
                    ArrayList ctData = chemicalTermsSubstitution ? new ArrayList() : null;
                    int idx = getNextIndex(cd_id, ctData);
                    if(idx==-1){//poison
                        break;
                    }
                    if(cd_id[0]==-1) {
                        continue;
                    }
                    id=cd_id[0];
                    currentId = id;
                    hitIdentifierInList = isScreenedContainsIndices ? idx : id;
                    if (printScreenedIntoLog) {
                        System.err.println(id);
                    }
                    // zero-match-count hits and similarity search candidates are hits without matching
                    if((matchCountIncludesZero && nonHits.indexOfWithBinarySearch(hitIdentifierInList)!=-1) || sType==3){
                        // Zero-match-count hits and similarity candidates count as hits without
                        // structure matching.
                        addHit(hitIdentifierInList,id);
                    } else {
                        String dbMol = sCache.getStructureString(idx);
                        boolean enumeration=false;
                        if (dbMol != null) {
                            // Query table entries containing the separator are matched as SMARTS
                            // alternatives; single entries are read as CXSMARTS.
                            if(tableType==4) {
                                if(dbMol.indexOf(StructureCache.SMARTS_SEPARATOR)!=-1) {
                                    enumeration=true;
                                } else {
                                    dbMols[threadNum] = MolImporter.importMol(dbMol, "cxsmarts:c", null);
                                }
                            }
                            else {
                                cxsmis[threadNum].readMol(dbMol, dbMols[threadNum]);
                            }
                        } else {
                            // Without a cached string, non-Markush targets are deferred to the
                            // database retry under the noSmiles lock; Markush targets are read
                            // from their cached supergraph.
                            if(!markushTable) {
                                synchronized (noSmiles) {
                                    noSmiles.addElement(id);
                                }
                                continue;
                            } else {
                                byte[] markush = sCache.getMarkushStringInBytes(idx);
                                dbMols[threadNum] = Supergraph.readMarkushSupergraph(markush);
                            }
                        }
                        boolean matching=false;
                        if(enumeration) {
                            matching = isMatchingEnumQueryTable(dbMol, threadNum, true, id, ctData);
                        }
                        else
                            matching = isMatching(dbMols[threadNum],threadNum,true, id, ctData);
                        if (matching){
                            addHit(hitIdentifierInList,id);
                        }

                        // A fresh target molecule replaces a supergraph, so the next target does
                        // not reuse it.
                        if(markushTable){
                            dbMols[threadNum] = new RgMolecule();
                        }
                    }
                    checkMaxTime();
                }
            } catch (Throwable e) {
                // The error is stored in exception and stops all workers; license errors are not
                // printed.
                exception = e;
                message = "An error occured during ABAS";
                stopOthers = true;
                if(!(e instanceof LicenseException)){
                   System.err.println("Error during ABAS in table \"" +
                      structureTable + "\" for cd_id: " + id);
                   e.printStackTrace();
                }
            } finally {
                // Any stop condition halts every worker, including this one, so that all of them
                // end together.
                if (stopRequested || maxTimeReached || maxResultCountReached) {
                    stopOthers = true;
                }
                if (stopOthers) {
                    for (int x = 0; x < thread.length; x++) {
                        thread[x].halt();
                    }
                }
            }
        }

    }



    /**
     * Computes dissimilarities for a contiguous range of cache positions or filter ids on the
     * shared cache, using Tanimoto on fingerprint ints, a configured metric, or reaction
     * fingerprints. Each thread keeps its hits in its own vectors.
     */
    private final class SimilarityThread extends Thread {

        public volatile boolean canRun = true;
        public volatile int threadNum = 0;
        public IntVector screened = null;
        public FloatVector dissimVector = null;
        public int counter=0;
        public int limit=0;

        /**
         * Advances through this thread's range. With a filter, each id is mapped to a cache index
         * and ids that are not cached are skipped; otherwise each index is mapped to its id and
         * positions with id -1 are skipped.
         */
        private final int getNextIndex(int[] cd_id) {
            int idx=0, id=-1;
            while(true){
                idx=counter++;
                if(idx>=limit){
                    return -1;
                }
                if (filter != null) {
                    id = filter.elementAt(idx);
                    idx = sCache.find(id);
                    if (idx == -1) {
                        continue;
                    }
                } else {
                    id = sCache.getId(idx);
                    if(id==-1) {
                        continue;
                    }
                }
                break;
            }
            cd_id[0] = id;
            return idx;
        }

        public void halt() {
            this.canRun = false;
        }

        @Override
        public void run() {
            boolean stopOthers = false;
            int id=0;
            int idx = 0;
            int count = 0;
            int[] cd_id = new int[1];
            try {
                int[] fp_int = new int[fpCount];
                byte[] fp_bytes = new byte[4 * fpCount];
                SimilarityCalculator<int[]> simCalc = null;
                String metricStr = searchOptions.getDissimilarityMetric();
                int metricIndex = 0;
                float dissimilarity = 0;
                // Reaction tables pick a metric index by name from the reaction fingerprint, or
                // use its default.
                if(reactionTable) {
                    metricIndex = reactionFingerprint.getDefaultMetricIndex();
                    if(metricStr!=null) {
                        metricIndex = reactionFingerprint.getMetricIndex(metricStr);
                    }
                } else if(metricStr!=null) {
                    try {
                        // A named metric builds a calculator over cfpCount ints with the query
                        // fingerprint set once; parse and similarity errors become
                        // IllegalArgumentException.
                        metricStr = getMetricStringWithParameters();
                        simCalc = SimilarityCalculatorFactory.create(metricStr,
                           0,cfpCount);
                        if(logger.isLoggable(Level.FINEST)){
                            logger.finest(
                                "cfpCount="+cfpCount+", query fingerprint length="+
                                fingerprintInInts.length+"; "+
                                InHouseDefaultParser.intArray2String(fingerprintInInts));
                        }
                        simCalc.setQueryFingerprint(fingerprintInInts);
                    } catch (java.text.ParseException e) {
                        throw new IllegalArgumentException(e);
                    } catch (SimilarityException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                double threshold = searchOptions.getDissimilarityThreshold();
                boolean dissimilarityThresholdExcluded = searchOptions.isDissimilarityThresholdExcluded();
                String chemTermsFilter = searchOptions.getChemTermsFilter();
                boolean returnsNonHits = searchOptions.isReturnsNonHits();
                int maxResultCount = searchOptions.getMaxResultCount();
                // The shared hit limit is applied only when there is a positive limit, no chemical
                // terms filter and no non-hit request.
                boolean isUpperLimitForHits = maxResultCount>0 && chemTermsFilter==null && !returnsNonHits;
                if(logger.isLoggable(Level.FINEST)){
                    logger.finest("threshold="+threshold+", dissimilarityThresholdExcluded="+dissimilarityThresholdExcluded+", returnNonHits="+returnsNonHits);
                }
                while (canRun && !stopRequested && !maxTimeReached && !maxResultCountReached){
                    count++;
                    if(count%100==0){
                        checkTimeout();
                    }
                    dissimilarity = 0;
                    idx = getNextIndex(cd_id);
                    if(idx==-1){// no more targets
                        return;
                    }
                    id=cd_id[0];
                    // Copies the first cfpCount*4 bytes of the cached fingerprint into a reaction
                    // fingerprint that uses the query's parameters.
                    if(reactionTable) {
                        byte[] r_fp = new byte[cfpCount*4];
                        sCache.getFingerprintInBytes(idx,fp_bytes);
                        System.arraycopy(fp_bytes, 0, r_fp, 0, cfpCount*4);
                        ReactionFingerprint databaseRFP = new ReactionFingerprint();
                        databaseRFP.setParameters(reactionFingerprint.getParameters());
                        databaseRFP.fromData(r_fp);
                        dissimilarity = reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
                    } else  {
                        sCache.getFingerprint(idx,fp_int);
                        double similarity = 0.0;
                        if(simCalc==null) {
                        // Tanimoto similarity
                        int ac=0,oc=0, a,o;
                        // Counts common bits (AND) and union bits (OR) per 16-bit half with the
                        // lookup table. For query 1100 and target 1010, the AND 1000 has 1 bit and
                        // the OR 1110 has 3, so similarity is 1/3 and dissimilarity 0.667.
                        for (int i = 0; i < cfpCount; i++) {
                            a = fp_int[i]&fingerprintInInts[i];
                            o = fp_int[i]|fingerprintInInts[i];
                            ac+= (Fingerprint.BITCOUNT_16_BIT[((a>>16)&0xFFFF)])+(Fingerprint.BITCOUNT_16_BIT[(a&0xFFFF)]);
                            oc+= (Fingerprint.BITCOUNT_16_BIT[((o>>16)&0xFFFF)])+(Fingerprint.BITCOUNT_16_BIT[(o&0xFFFF)]);
                        }
                        // Two empty fingerprints count as identical, giving dissimilarity 0
                        // instead of a division by zero.
                        if(oc==0) {
                            similarity = 1.0;// needed for zero fps
                        }
                        else {
                            similarity = (double)ac/(double)oc;
                        }
                        dissimilarity = (1.0f-(float)similarity);
                        } else {
                            try {
                                if(logger.isLoggable(Level.FINEST)){
                                    logger.finest("target: "+InHouseDefaultParser.intArray2String(fp_int));
                                }
                                dissimilarity = simCalc.getDissimilarity(fp_int);
                            } catch (SimilarityException e) {
                                throw new IllegalArgumentException(
                                    "Not compatible query and target fingerprint data.",e);
                            }
                        }
                    }
                    if(logger.isLoggable(Level.FINEST)){
                        logger.finest("cd_id="+id+", dissimilarity="+dissimilarity);
                    }
                    boolean hit = false;
                    // The option makes the threshold exclusive: dissimilarity 0.2 passes threshold
                    // 0.2 only when the threshold is not excluded.
                    if (dissimilarityThresholdExcluded) {
                        hit = dissimilarity < threshold;
                    }
                     else { //default: less than or equal
                        hit = dissimilarity <= threshold;
                     }

                    if (hit || returnsNonHits ) {
                        // The shared counter and the non-hit lists are updated under one lock; the
                        // per-thread vectors below need none.
                        synchronized (allDissimID) {
                            if (hit) {
                                similarityHits++;
                                if(isUpperLimitForHits && similarityHits>=maxResultCount){
                                    maxResultCountReached = true;
                                }
                            }
                            if (returnsNonHits) {
                                    allDissimID.addElement(id);
                                    allDissimDissim.addElement(dissimilarity);
                            }
                        }

                        if ( hit) {
                            screened.addElement(id);
                            // With non-hits requested, dissimilarities are taken from the shared
                            // lists instead of this per-thread vector.
                            if (!returnsNonHits) {
                                dissimVector.addElement(dissimilarity);
                            }
                        }
                    }
                }
            }catch (Throwable e) {
                exception = e;
                message = "An error occured during Similarity calculation.";
                stopOthers = true;
            } finally {
                // Stop conditions or errors halt every similarity worker.
                if (stopRequested || maxTimeReached || maxResultCountReached) {
                    stopOthers = true;
                }
                if (stopOthers) {
                    for (int x = 0; x < simThread.length; x++) {
                        simThread[x].halt();
                    }
                }

            }
        }
    }// end of SimilarityThread


}
