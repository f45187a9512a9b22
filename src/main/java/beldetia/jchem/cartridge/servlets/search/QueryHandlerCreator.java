/*
 * Builds the QueryHandler that runs one cartridge search described by a SearchInfo. create checks
 * the license, records profiling data, and points a JChemSearch at either the searched table
 * itself or its fingerprint index table. It then fills a JChemSearchOptions from the operator
 * name, the option string (parsed once into CxOptions and handed to later helpers) and the
 * predicate text. The steps must run in create's order, because later helpers read the search type
 * and options that earlier ones set. Last, the query text is parsed into molecules or fingerprints
 * and wrapped in a single- or multi-query handler.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolImporter;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.IllegalOptionException;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.rmi.impl.scanresult.TableScanBaseImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.tunnel.SearchInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.interop.core.search.JChemSearchOptionsAdapter;
import beldetia.jchem.interop.core.search.MultiQueryHandler;
import beldetia.jchem.interop.core.search.QueryHandler;
import beldetia.jchem.interop.core.search.SingleQueryHandler;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.CxOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates jchem query handlers
 */
public class QueryHandlerCreator implements SearchConstants {

    /**
     * The only static state; used for FINER and FINE tracing.
     */
    private static Logger logger = Logger.getLogger(QueryHandlerCreator.class.getName());

    /**
     * creates the query handler for the given search info
     */
    public static QueryHandler create(SearchInfo searchInfo) throws Exception {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("searchInfo=" + searchInfo);
        }
        // A fresh profile is created here so that the later getLastSearchProfile call fills this
        // same search's record; the receive time is taken before the license check and option
        // parsing.
        if (JCartProfilerImpl.isProfiling(searchInfo)) {
            SearchProfile sp = JCartProfilerImpl.getProfiler(searchInfo).createNewSearchProfile();
            sp.receivedFromOracle = System.currentTimeMillis();
        }
        // Fails with a RuntimeException before any table or connection work is done.
        checkLicense(searchInfo);

        // the string "null" is treated as a missing predicate
        String predicateString = searchInfo.getPredicateInfo();
        // Example: a predicate text of "null" becomes null, so neither the profile nor
        // IntegerValuedPredicate sees a predicate.
        if (predicateString != null && predicateString.equals("null")) {
            predicateString = null;
        }

        //if profiling is required, the sinfo is collected into search profile
        if (JCartProfilerImpl.isProfiling(searchInfo)) {
            SearchProfile sp = JCartProfilerImpl.getProfiler(searchInfo).getLastSearchProfile();
            sp.tableName = searchInfo.getTableQName();

            sp.opType = searchInfo.getSearchType();
            sp.queryStructure = searchInfo.getQuery();
            // Generic searches record the whole option string as parameters; other searches record
            // the predicate only when it is non-empty.
            if (sp.opType.equals("generic")) {
                sp.queryParams = searchInfo.getOptions();
            } else if (predicateString != null && predicateString.length() > 0) {
                sp.queryParams = predicateString;
            }
        }

        JChemSearch jcSearch = null;
        //the search can be one table search or use fingerprint index table
        if (searchInfo.isJChemTable()) {
            jcSearch = new JChemSearch();
            jcSearch.setStructureTable(searchInfo.getTableQName());
        } else {
            jcSearch = new JChemSearch(searchInfo.getTableQName(), searchInfo.getIndexedColumn());
            // the fingerprint index table is passed to JChemSearch explicitly
            jcSearch.setStructureTable(searchInfo.getIndexTableQName());
        }
        JChemSearchOptions searchOptions = new JChemSearchOptions();

        // Generic searches keep the default type of a new JChemSearchOptions; other operators go
        // through getSearchType, which throws for unknown names.
        if (!isGenericSearch(searchInfo)) {
            searchOptions.setSearchType(getSearchType(searchInfo));
        }
        // Chosen by the runtime class of searchInfo, not by the operator name.
        boolean jcSimilarity = (searchInfo instanceof DissimilaritySearchInfo);
        CxOptions cxOptions = setJChemSearchOption(searchInfo, searchOptions, jcSimilarity);

        // jcSimilarity ~ (dis)similarity search
        if (jcSimilarity) {
            setSimilarityProperties((DissimilaritySearchInfo) searchInfo, searchOptions);
        } else {
            // other searches, should check predicate info
            IntegerValuedPredicate ivPredicate = new IntegerValuedPredicate(predicateString);
            if (searchInfo.getSearchType().equals("mtcnt")) {
                searchOptions.setMatchCountOptions(ivPredicate.getMatchCountOptions());
            } else {
                searchOptions.setReturnsNonHits(ivPredicate.getReturnNonHits());
            }
        }

        // The configured threads-per-call value is passed as a default for TableScanBaseImpl to
        // settle per search.
        int threadCount = TableScanBaseImpl.getThreadCount(searchInfo, JccConfig.getInstance().getJcSearchThreadsPerCall());
        jcSearch.setNumberOfProcessingThreads(threadCount);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Searcher thread count set: " + threadCount);
        }

        // Runs after the similarity branch, so checkRequireCommt and getResultChunkSize see the
        // final search type.
        setFilterQuery(searchInfo, cxOptions, searchOptions);
        
        checkRequireCommt(cxOptions, searchOptions);
        
        int resultChunkSize = getResultChunkSize(searchInfo, cxOptions, searchOptions, jcSearch);
        
        debug(searchOptions);
        // Must come before setQueries, because extractQueryMols reads these options back from
        // jcSearch to pick the import query mode.
        jcSearch.setSearchOptions(searchOptions);
        return setQueries(searchInfo, resultChunkSize, jcSearch);
        
    }
    
    /**
     * lots of output
     */
    private static void debug(JChemSearchOptions jcso) {
        if (logger.isLoggable(Level.FINE)) {
            StringBuffer sb = new StringBuffer();
            
            // Each element is printed in brackets, so two elements a and b log as "[a][b]".
            List l = jcso.toList();
            
            for (Object o: l) {
                sb.append("[").append(o).append("]");
            }
            logger.fine(sb.toString());
        }
    }

    /**
     * returns the search type depending of the cartridge operator
     */
    private static int getSearchType(SearchInfo searchInfo) {
        // -1 is never returned, since every branch assigns or throws.
        int searchType = -1;
        String searchTypeToken = searchInfo.getSearchType();
        // Example: "sbstr" and "mtcnt" map to 2, "perfect" to 5, and "generic" to 2. Any other
        // name maps to 3 only for a DissimilaritySearchInfo.
        if (searchTypeToken.equals("sbstr") || searchTypeToken.equals("mtcnt")) {
            searchType = 2;
        } else if (searchTypeToken.equals("perfect")) {
            searchType = 5;
        } else if (isGenericSearch(searchInfo)) {
            searchType = 2;
        } else { //dissimilarity search
            if (searchInfo instanceof DissimilaritySearchInfo) {
                searchType = 3;
            } else {
                throw new UnsupportedOperationException("Operation '" + searchTypeToken + "' is not supported.");
            }
        }
        return searchType;
    }

    /**
     * Tests whether the given search is a plain jchem search
     */
    private static boolean isGenericSearch(SearchInfo searchInfo) {
        // Case-sensitive, so "Generic" is not treated as a generic search.
        return searchInfo.getSearchType().equals("generic");
    }

    /**
     * maps some cartridge search option to jchem search options
     */
    private static CxOptions setJChemSearchOption(SearchInfo searchInfo, JChemSearchOptions searchOptions, boolean jcSimilarity) 
    throws IllegalOptionException, Exception {
        // creates an object to pack option string into a structured format
        try {
            // Any IllegalArgumentException from parsing, screen config lookup, the adapter or the
            // queryType check is rethrown as IllegalOptionException; other exceptions pass through
            // unchanged.
            CxOptions cxOptions = new CxOptions(searchInfo.getOptions());
            // Runs before the adapter and removes "screenConfig" from cxOptions, so the adapter
            // and later steps no longer find it.
            setScreenConfig(searchInfo, searchOptions, cxOptions);
            // the standard way to set search options (other then the inhouse extension options)
            JChemSearchOptionsAdapter jcSoAdapter = new JChemSearchOptionsAdapter();
            jcSoAdapter.setOptions(jcSimilarity, searchOptions, cxOptions);
            
            // the queryType option is not accepted
            char[] carr = cxOptions.getValue("queryType");
            // Any value of queryType is rejected, even one the adapter has already read.
            if (carr != null) {
                throw new IllegalArgumentException("Invalid option: queryType");
            }
            return cxOptions;
        } catch (IllegalArgumentException iae) {
            throw new IllegalOptionException("Invalid search option: " + iae.getMessage());
        }
    }

    /**
     * Resolves the "screenConfig" option into a descriptor configuration string, either by running
     * it as a SELECT or by looking it up by name for "descriptorName".
     */
    private static void setScreenConfig(SearchInfo searchInfo, JChemSearchOptions searchOptions, CxOptions cxOptions) throws Exception {
        String descriptorName = cxOptions.getStringValue("descriptorName");
        String screenConfigOpt = cxOptions.getStringValue("screenConfig");
        if (screenConfigOpt != null) {
            if (descriptorName == null) {
                    throw new IllegalArgumentException("No screen config name accepted without a descriptor name");
            }
            //screen config is removed from the options
            cxOptions.removeOption("screenConfig");
            
            // The connection is used only for the lookup and is closed in the finally block, even
            // when the lookup throws.
            ConnectionHandler conh = JCartConnectionManager.getInstance()
                .createConnectionHandler(searchInfo.getUserInfo(), 
                        searchInfo.getJcpropTableName(), 
                        true);
            try {
                String screenConfig = null;
                // Example: "SELECT cfg FROM t" matches because the test lowercases first; text
                // with leading spaces or without a space after "select" is taken as a
                // configuration name.
                if (screenConfigOpt.toLowerCase().startsWith("select ")) {
                        //read screen config from database with the given select
                        screenConfig = JFunctions.getStringResult(conh.getConnection(), screenConfigOpt);
                } else { 
                        //read screen config by name for the descriptor
                        MDTableHandler mdTableHandler = new MDTableHandler(conh, searchInfo.getIndexTableQName(), !searchInfo.isJChemTable());
                        screenConfig = mdTableHandler.getMDConfig(descriptorName, screenConfigOpt);
                        // A name with no stored configuration fails as IllegalArgumentException,
                        // which the caller turns into IllegalOptionException.
                        if (screenConfig == null) {
                            throw new IllegalArgumentException("Screen configuration definition '" 
                                    + screenConfigOpt + "' not found for '" + descriptorName + "'");
                        }
                }
                searchOptions.setDescriptorConfig(screenConfig);
            } finally {
                conh.close();
            }
        }
    }


    /**
     * Extends the given filter query expressed by the filter predicate of regular jchem cartridges
     * with join clause.
     */
    private static void setFilterQuery(SearchInfo searchInfo, CxOptions cxOptions, JChemSearchOptions searchOptions) {
        String stmt = searchOptions.getFilterQuery();
            if (stmt != null && stmt.length() > 0 && 
                    !searchInfo.isJChemTable()) {
                stmt = "SELECT cd_id FROM " + 
                    searchInfo.getIndexTableQName() + " WHERE rid IN (" + stmt + ")";
                searchOptions.setFilterQuery(stmt);
            }
    }

    /**
     * checks whether search type and options are comply (the "requireCommit" option
     * currently valid only for DUPLICATE search)
     */

    private static void checkRequireCommt(CxOptions cxOptions, JChemSearchOptions searchOptions) {
        // The option is refused whatever its value unless the final search type is 5, so
        // similarity searches, which are forced to 3, always reject it.
        if (cxOptions.getStringValue("requireCommit") != null
                && searchOptions.getSearchType() != 5) {
            throw new IllegalArgumentException("The option \"requireCommit\" currently only supported with DUPLICATE search");
        }
    }
    
    /**
     * When getOldVsn returns one fixed token the license check is skipped; otherwise a missing
     * "JChem Cartridge" license fails the search.
     */
    private static void checkLicense(SearchInfo searchInfo) {
        String errorMessage = "No valid license for JChem Cartridge";
        String oldVsn = searchInfo.getOldVsn();
        if (oldVsn != null && oldVsn.equals("fs56OC")) {
            return;
        }
        if (!LicenseHandler.getInstance().isLicensed("JChem Cartridge")) {
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * determines whether the query handler returns the results in blocks of records.
     * 
     * in the early results case, the corresponding order and run mode have to be set
     */
    private static int getResultChunkSize(SearchInfo searchInfo, CxOptions cxOptions, JChemSearchOptions searchOptions, JChemSearch jcSearch) {
        // Integer.MAX_VALUE means no chunking, so results come back in one block.
        int resultChunkSize = Integer.MAX_VALUE;
        // Early results apply to every type except 3 and 1; they set order 0 and run mode 2 on
        // jcSearch, and the chunk size comes from the "earlyResults" option.
        if (searchInfo.isEarlyResults() 
                && (searchOptions.getSearchType() != 3 
                      && searchOptions.getSearchType() != 1)) {
            jcSearch.setOrder(0);
            jcSearch.setRunMode(2);
            resultChunkSize = 100;
            resultChunkSize = getCustomResultChunkSize(cxOptions);
        }
        return resultChunkSize;
    }

    /**
     * Example: "250" gives 250, while "0", "-5" or an absent option give 100. "abc" throws
     * IllegalArgumentException, which is not wrapped here and reaches create's caller as is.
     */
    private static int getCustomResultChunkSize(CxOptions jcOptions) {
        int resultChunkSize = 100;
        String resultChunkSizeStr = jcOptions.getStringValue("earlyResults");

        if (resultChunkSizeStr != null) {
            try {
                int tmp = Integer.parseInt(resultChunkSizeStr);
                if (tmp > 0) {
                    resultChunkSize = tmp;
                }
            } catch (NumberFormatException ne) {
                throw new IllegalArgumentException("Invalid block size for 'earlyResults': " + resultChunkSizeStr);
            }
        }
        return resultChunkSize;
    }

    /**
     * Reads every molecule in the query text in order. The bytes use the platform default charset,
     * and query mode depends on the options already set on jChemSearch.
     */
    private static Molecule[] extractQueryMols(JChemSearch jChemSearch, String queryStructure) throws Exception {
        Molecule[] queries = null;
        ArrayList<Molecule> l = new ArrayList<Molecule>();
        MolImporter molimp = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(queryStructure.getBytes());
        try {
            molimp = new MolImporter(bis);
        } catch (IOException io) {
            throw new Exception("Error while unmarshalling query structure " + queryStructure + ": " + io.getMessage(), io);
        }
        molimp.setQueryMode(getImportQueryMode(jChemSearch.getSearchOptions()));
        for (Molecule mol = molimp.read(); mol != null; mol = molimp.read()) {
            if (logger.isLoggable(Level.FINER)) {
                // The raw molecule text is fetched only when FINER logging is on.
                String structure = molimp.getGrabbedMoleculeString();
                logger.finer("query=" + structure);
            }
            l.add(mol);
        }
        queries = new Molecule[l.size()];
        l.toArray(queries);
        return queries;
    }

    /**
     * Each line is parsed into one fingerprint. The delimiters "\r" and "\n" act separately and
     * empty tokens are skipped, so CRLF endings and blank lines add no entries; two non-empty
     * lines give two fingerprints.
     */
    private static int[][] extractQueryFingerprints(String queryFingerprints) throws Exception {
        ArrayList<int[]> l = new ArrayList<int[]>();
        StringTokenizer t = new StringTokenizer(queryFingerprints, "\r\n");
        while (t.hasMoreTokens()) {
            l.add(InHouseDefaultParser.string2IntArray(t.nextToken()));
        }
        int[][] queryFpArray = new int[l.size()][];
        l.toArray(queryFpArray);
        return queryFpArray;
    }
    
            /**
         * <p>Returns the query mode to be used for importing the query structure. 
         * The returned value depends on the given search options.
         * 
         * <p>FALSE is returned if the search type is 5, 3 or 6, or if tautomer
         * search is enabled; TRUE is returned otherwise.
         * 
         * @param so search options for current search
         * @return true if query structure should be imported in query mode.
         *         Otherwise structure is imported in explicit mode.
         */
        public static boolean getImportQueryMode(SearchOptions so) {
            // Example: type 2 without tautomer search gives true, while type 5, or type 2 with
            // tautomer search, gives false.
            boolean importQueryMode = true;

            int searchType = so.getSearchType();
            if(searchType == 5
                    || searchType == 3
                    || searchType == 6
                    || so.isTautomerSearch()) {
                importQueryMode = false;
            }
            return importQueryMode;
        }
        
        /**
         * Determines the threshold options of dissimilarity searching based on
         * the predicate of the search info.
         * @param info the search info that holds the predicate
         * @param searchOptions the object that holds the dissimilarity options
         * @throws Exception if both bounds of the predicate are given
         */
        private static void setSimilarityProperties(DissimilaritySearchInfo info, JChemSearchOptions searchOptions) throws Exception {            
            // CardinalPredicat supplies start and stop bounds, with NaN for a missing side.
            // Exactly one bound is used; if both are NaN, the first branch runs.
            String predInfo = info.getPredicateInfo();
            CardinalPredicat cp = new CardinalPredicat(predInfo);
            double start = cp.start;
            double stop = cp.stop;

            boolean isDissimilarity = info.getSearchType().equals("dissimilarity");
            
            // Set unconditionally, replacing whatever getSearchType chose.
            searchOptions.setSearchType(3);
            
            if (new Double(start).isNaN()) {
                // With only a stop bound the threshold comes from stop. Similarity returns
                // non-hits, dissimilarity does not. Example: similarity stop 0.7 gives threshold
                // about 0.3 with returnsNonHits true.
                searchOptions.setDissimilarityThreshold(getDissimilarityThreshold(isDissimilarity, stop));
                searchOptions.setDissimilarityThresholdExcluded(!cp.includeStop);
                searchOptions.setReturnsNonHits(!isDissimilarity);
            } else if (new Double(stop).isNaN()) {
                // With only a start bound the non-hit flag is reversed. Example: dissimilarity
                // start 0.3 gives threshold 0.3 and returnsNonHits true; similarity start 0.8
                // gives about 0.2 and false.
                searchOptions.setDissimilarityThreshold(getDissimilarityThreshold(isDissimilarity, start));
                searchOptions.setDissimilarityThresholdExcluded(!cp.includeStart);
                searchOptions.setReturnsNonHits(isDissimilarity);
            } else {
                 throw new Exception("Equality (jc_tanimoto/jc_tversky(...) = x) and double conditions (jc_tanimoto/jc_tversky(...) < x AND jc_tanimoto/jc_tversky(...) > x) are currently not supported for (dis)similarity search");
            }
        }

        /**
         * Falls back to "tanimoto" when no "dissimilarityMetric" option is given.
         */
        private static String getMetric(CxOptions cxOptions) {
            String metric = cxOptions.getStringValue("dissimilarityMetric");

            if (metric == null) {
                metric = "tanimoto";
            }
            return metric;
        }

        private static float getDissimilarityThreshold(boolean isDissimilarity, double stopStart) {
            // Similarity values are turned into dissimilarity by 1 minus the value. Example:
            // similarity 0.85 gives about 0.15 once cast to float; dissimilarity 0.85 stays 0.85.
            return (float) (isDissimilarity ? stopStart : 1.0 - stopStart);
        }

        private static QueryHandler setQueries(SearchInfo searchInfo, int resultChunkSize, JChemSearch jcSearch) throws Exception {
            QueryHandler queryHandler = null;
            JCartConnectionManager cm = JCartConnectionManager.getInstance();
            // The connection handler is not closed here; it is passed to the returned handler.
            ConnectionHandler ch = cm.createConnectionHandler(searchInfo.getUserInfo(), searchInfo.getJcpropTableName(), false);
            // index subtype 1: fingerprint index, queries are given as fingerprints
            if (searchInfo.getIndexSubType() == 1) {
                if (jcSearch.getSearchOptions().getSearchType() != 3) {
                    throw new IllegalArgumentException("Only similarity search is supported with the fingerprint index subtype.");
                }
                int[][] queryFps = extractQueryFingerprints(searchInfo.getQuery());
                // Exactly one query gives a SingleQueryHandler; any other count, zero included,
                // gives a MultiQueryHandler. The two constructors take their arguments in
                // different orders.
                if (queryFps.length == 1) {
                    queryHandler = new SingleQueryHandler(ch, jcSearch, queryFps[0], resultChunkSize, searchInfo.getProfileId());
                } else {
                    queryHandler = new MultiQueryHandler(jcSearch, queryFps, resultChunkSize, ch, searchInfo.getProfileId());
                }
            } else {
                Molecule[] queries = extractQueryMols(jcSearch, searchInfo.getQuery());
                if (queries.length == 1) {
                    queryHandler = new SingleQueryHandler(ch, jcSearch, queries[0], resultChunkSize, searchInfo.getProfileId());
                } else {
                    queryHandler = new MultiQueryHandler(jcSearch, queries, resultChunkSize, ch, searchInfo.getProfileId());
                }
            }
            return queryHandler;
        }

        public static void main(String[] args) {
            // Prints "0: aa" and "1: bb" to standard error. The empty piece between "\r" and "\n"
            // gives no token, as in extractQueryFingerprints.
            String s = "aa\r\nbb\r\n";
            int idx = 0;
            StringTokenizer t = new StringTokenizer(s, "\r\n");
            while (t.hasMoreTokens()) {
                System.err.println((idx++) + ": " + t.nextToken());
            }
        }
    }
