/*
 * Builds a hierarchy of molecule clusters in which each parent holds a common substructure shared
 * by its children. addMolecule gives each input a fingerprint and a sequential ID. search() then
 * runs clusterOneLevel repeatedly. Each level takes the most similar pair of open nodes from the
 * similarity matrix and finds their maximum common substructure, or uses the smaller molecule when
 * it lies inside the other. That substructure becomes a new parent, and it also absorbs every
 * other open node that contains it; nodes left over are copied up unchanged. gatherOpenedNodes
 * swaps the new level in, and ClusterEnumerator walks the finished graph; main drives all of this
 * from a command line and writes SDF or CSV.
 */
package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.MCS;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.CmdLine;
import beldetia.util.Heap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the state of one clustering run. openedNodes, cfps and the similarity matrix rows share
 * one index, so an index taken from simMatr picks both the node and its fingerprint. The static
 * members near the end drive a single shared instance from the command line.
 */
public class LibraryMCS {

    Log log = LogFactory.getLog(LibraryMCS.class);

    public static final int DEFAULT_REQUIRED_CLUSTER_COUNT = 1;
    /**
     * finished() compares this with levelCount by equality, so the loop stops exactly when
     * levelCount reaches it.
     */
    public static final int DEFAULT_ALLOWED_LEVEL_COUNT    = 10;
    /**
     * In merge(), a pair is dropped without running MCS when either molecule has more atoms than
     * this.
     */
    public static final int ATOM_COUNT_UPPER_BOUND         = 50;
    /**
     * Sizes the per-level searchOptions array; clusterOneLevel writes index levelCount, so
     * levelCount has to stay below this.
     */
    public static final int MAX_LEVEL_COUNT                = 100;
    
    //
    // chemical fingerprint related default values
    //
    static final int DEFAULT_FINGERPRINT_LENGTH      = 512;
    /**
     * Together with the length and bit count, this is passed to CFParameters in init(); it goes to
     * setBondCount.
     */
    static final int DEFAULT_FINGEPRINT_PATH         = 5;
    static final int DEFAULT_FINGERPRINT_BITS        = 1;


    /**
     * Matches the value that the -t/--turbo option sets in processCmdLine; -f sets 2 and -e sets
     * 1.
     */
    public static final int     DEFAULT_MCS_MODE        = 3;
    public static final boolean DEFAULT_ATOM_TYPE_MATCH = true;
    public static final boolean DEFAULT_BOND_TYPE_MATCH = true;
    public static final boolean DEFAULT_CHARGE_MATCH    = true;
    public static final boolean DEFAULT_KEEP_RINGS      = true;
    /**
     * Passed to MCS.setMinimumCommonSize in initMCS.
     */
    public static final int     DEFAULT_MIN_MCS_SIZE    = 9;

    //
    // Clustering parameters:
    //


    private int requiredClusterCount = DEFAULT_REQUIRED_CLUSTER_COUNT;
   
    private int allowedLevelCount = DEFAULT_ALLOWED_LEVEL_COUNT;

    /**
     * Snapshot of the matching settings used for one level; one copy per completed level is kept
     * so step() can refuse to rerun with unchanged settings.
     */
    class SearchOptions {
        public int minMCSSize = DEFAULT_MIN_MCS_SIZE;
        public boolean atomTypeMatch = DEFAULT_ATOM_TYPE_MATCH;
        public boolean bondTypeMatch = DEFAULT_BOND_TYPE_MATCH;
        public boolean chargeMatch   = DEFAULT_CHARGE_MATCH;

        // misc. search parameters
        public boolean hybridizationMatch = false;
        public boolean keepRings = DEFAULT_KEEP_RINGS;

        
        public SearchOptions() { }
        /**
         * Copies the same five fields that equals compares; hybridizationMatch keeps its default
         * false in the copy.
         */
        public SearchOptions(SearchOptions c) {
            this.minMCSSize = c.minMCSSize;
            this.atomTypeMatch = c.atomTypeMatch;
            this.bondTypeMatch = c.bondTypeMatch;
            this.chargeMatch   = c.chargeMatch;
            this.keepRings     = c.keepRings;
        }
        /**
         * Takes a SearchOptions parameter, so it overloads Object.equals rather than overriding it
         * and is only chosen when the argument's static type is SearchOptions.
         */
        public boolean equals(SearchOptions o) {
            return minMCSSize == o.minMCSSize && 
                   atomTypeMatch == o.atomTypeMatch &&
                   bondTypeMatch == o.bondTypeMatch &&
                   chargeMatch == o.chargeMatch &&
                   keepRings == o.keepRings;
        }
    }

    /**
     * Handed to MCS.setMode each time initMCS builds a fresh search object.
     */
    private int MCSmode          = DEFAULT_MCS_MODE;
    private int atomCountUpperBound  = ATOM_COUNT_UPPER_BOUND;

    // chemical fingerprint parameters

    private int fingerprintLength     = DEFAULT_FINGERPRINT_LENGTH;
    private int fingerprintPath       = DEFAULT_FINGEPRINT_PATH;
    private int fingerprintBits       = DEFAULT_FINGERPRINT_BITS;

    // similarity matrix specific parameters, 
    // none of which is actually used anymore
     
    private float maxAllowedPairRatio = 0.10F;
    private int maxMemoryKB = 4*1024;

 
    /**
     * Result graph; addNode(parent, child) links a cluster to a member, while addNode(node) alone
     * places a top-level node.
     */
    private MGraph clusters;
    private CFParameters cfp;

    /**
     * Nodes of the current level that can still be merged; the list is not shrunk during a level,
     * and removed entries are only marked deleted in simMatr.
     */
    private ArrayList openedNodes = new ArrayList();
    /**
     * Decremented as nodes are absorbed during a level, so it counts nodes not yet placed under a
     * new cluster while openedNodes.size() stays fixed.
     */
    private int openedNodesCount;
    private ChemicalFingerprint[] cfps;
    
    /**
     * Clusters created on the current level; gatherOpenedNodes turns it into openedNodes. It stays
     * null until alloc() runs.
     */
    private ArrayList newNodes = null;
    private ChemicalFingerprint[] newCfps;
    /**
     * Next free slot in newCfps, kept in step with newNodes.size().
     */
    private int newNodesCount;


    /**
     * Number of leaf molecules; leaf IDs run from 0 to this minus 1, and cluster IDs are handed
     * out from this value upward.
     */
    private int inputStructureCount;
    private int levelCount = 0;
    private int nextClusterId = 0;

    /**
     * Entry L holds the options that built the level counted by levelCount L+1.
     */
    private SearchOptions[] searchOptions;
    private SearchOptions currentSearchOptions = new SearchOptions();
 
    /**
     * initMCS replaces this object before every MCS call, so settings from an earlier call do not
     * carry over.
     */
    private MCS mcsSearch = new MCS();
    private SubstructureSearch ssSearch = new SubstructureSearch();
    /**
     * Created once, lazily, by alloc(); reset() and initSimilars() only clear and refill it.
     */
    private SimilarityMatrix simMatr = null;


    //
    // narrow time statistics
    //

    private static final int SIMILARITY_CALC_TIME   = 0;
    /**
     * Indices into the four per-operation timing arrays below.
     */
    private static final int SIMILARITY_SEARCH_TIME = 1;
    private static final int MCS_TIME               = 2;
    private static final int SSS_TIME               = 3;
    private static final int TIME_COMPONENT_COUNT   = 4;

    /**
     * Estimated milliseconds per operation, starting as guesses and then refined by
     * updateTimeStatistics; getRemainingTime reads them.
     */
    private int[] unitTime = { 2, 1, 300, 10 };
    private long[] timeTotal = new long[TIME_COMPONENT_COUNT];
    private long[] timeStat  = new long[TIME_COMPONENT_COUNT];
    private int[] samplingCount = new int[TIME_COMPONENT_COUNT];
    /**
     * Number of timed samples collected per component before its unitTime entry is recomputed.
     */
    private int[] samplingFreq  = new int[] { 1000, 10000, 50, 1000 };

    /**
     * Kept as a one-element array so the array itself can serve as the lock in expandCluster.
     */
    private int[] avgClusterSize = { 2 };

    //
    // overall time statistics:
    //

    private long startTime, stopTime;


    //
    // Profiling info:
    //
    private int mcsCalls = 0;
    private int mcsOK = 0;
    private int mcsHitDistrBySimilarity[] = new int[11];
    private int mcsNonHitDistrBySimilarity[] = new int[11];


    private int sssCalls = 0;
    private int sssOK = 0;
    private int sssHitDistrBySimilarity[] = new int[11];
    private int sssNonHitDistrBySimilarity[] = new int[11];

    //
    // Clustering progress monitoring:
    //

    // terminationCondition values:
    public static final int TERMINATION_UNKNOWN         = 0;
    /**
     * These values index TERMINATION_EXPLANATION, so the strings must stay in the same order as
     * the codes 0 to 7.
     */
    public static final int TERMINATION_ERROR           = 1;
    public static final int TERMINATION_LEVEL_COUNT     = 2;
    public static final int TERMINATION_CLUSTER_COUNT   = 3;
    public static final int TERMINATION_MCS_SIZE_LIMIT   = 4;
    public static final int TERMINATION_CANCEL          = 5;
    public static final int TERMINATION_SAME_PARAMETERS = 6;
    public static final int TERMINATION_STEP_NOT_ALLOWED= 7;

    private static final String[] TERMINATION_EXPLANATION = new String[] {
        "Clustering stopped for an unknown reason.",
        "Clustering stopped due to an internal error.",
        "Clustering terminated normally. Maximum allowed number of levels was reached.",
        "Clustering terminated normally. Top level cluster count was reached.",
        "Clustering terminated normally. Minimal MCS size limit was reached.",
        "Clustering was cancelled by user. ",
        "Nothing to do, MCS parameters have not been changed from last level.", // TERMINATION_SAME_PARAMETERS
        "step() is not allowed prior to search().",
    };

    /**
     * Set by finished(), search() and step(); terminationOk() accepts only the cluster-count and
     * MCS-size codes as success.
     */
    private int terminationCondition = TERMINATION_UNKNOWN;

    
    //
    // constructors
    //

    LibraryMCS(MGraph clusteredGraph) {
        // Lets a caller share its own graph, so the clustering writes into that graph.
        clusters = clusteredGraph;
    }

    public LibraryMCS() {
        clusters = new MGraph();
    }


    void setMGraph(MGraph clusters) {
        this.clusters = clusters;
    }


    /**
     * The parameters are built only once, so fingerprint setters called after the first
     * addMolecule no longer affect any fingerprints.
     */
    private void init() {
        if (cfp != null)
            return;

        cfp = new CFParameters();
        cfp.setLength(fingerprintLength);
        cfp.setBondCount(fingerprintPath);
        cfp.setBitCount(fingerprintBits);
    }


    //=========================================================
    //
    // re-clustering
    //
    //=========================================================

    public void reset() {
        // Requires a prior search(), because newNodes and simMatr are only allocated there. The
        // leaves of the old graph become the open nodes again.
        nextClusterId = 0;
        levelCount = 1;

        openedNodes.clear();
        openedNodesCount = 0;

        newNodes.clear();
        newNodesCount = 0;

        // The leaves come back in graph order, so sort() is needed to put each molecule back at
        // the index equal to its ID before the graph is cleared.
        clusters.getLeafNodes(openedNodes);
        openedNodesCount = openedNodes.size();
        sort(); // restore original order of molecules in the collection
        clusters.clear();

        // Cluster IDs start again just above the leaf IDs. levelCount is back at 1, so step() will
        // not refuse to run on a reset object.
        nextClusterId = inputStructureCount = openedNodesCount;

        simMatr.clear();
    }

    /** 
     *  Restores the order of molecules after a reset by sorting
     *  the opened nodes on their "ID" property.
     */
    private void sort() {
        // Selection sort on the parsed ID property, quadratic in the node count. For example, IDs
        // [2,0,1] become [0,2,1] after position 0 and [0,1,2] after position 1.
        int sortedTo = 0;
        for (; sortedTo < openedNodes.size() - 1; sortedTo++) {
            int currentID = Integer.parseInt(((SimpleMoleculeNode)openedNodes.get(sortedTo)).getProperty("ID"));
            int minPos = findMinPos(sortedTo + 1);
            SimpleMoleculeNode min = (SimpleMoleculeNode)openedNodes.get(minPos);
            int minID = Integer.parseInt(((SimpleMoleculeNode)openedNodes.get(minPos)).getProperty("ID"));
            if (minID < currentID) {
                Object current = openedNodes.get(sortedTo);
                openedNodes.set(sortedTo, openedNodes.get(minPos));
                openedNodes.set(minPos, current);
            }
        }
    }

    // utility of sort()
    private int findMinPos(int from) {
        // Returns the index of the smallest ID in the range from 'from' to the end; on ties the
        // earliest index wins because the comparison is strict.
        int minPos = from;
        int min = Integer.parseInt(((SimpleMoleculeNode)openedNodes.get(minPos)).getProperty("ID"));
        for (int i = from + 1; i < openedNodes.size(); i++) {
            int id = Integer.parseInt(((SimpleMoleculeNode)openedNodes.get(i)).getProperty("ID"));
            if (id < min) {
                min = id;
                minPos = i;
            }
        }
        return minPos;
    }


    public void setDissimCutoff(float dissimCutoff) {
    //  Do Nothing;
    }

    public void setMCSSimilarityThreshold(float mcsSimilarityThreshold) {
    //  Do Nothing;
    }

    public void setMinimalSimilarityMeasurement(float minSimilarity) {
        setMCSSimilarityThreshold(minSimilarity);
    }

    public void setRequiredClusterCount(int requiredClusterCount) {
        this.requiredClusterCount = requiredClusterCount;
    }

    public void setAllowedLevelCount(int allowedLevelCount) {
        this.allowedLevelCount = allowedLevelCount;
    }

    public void setAtomCountUpperBound(int atomCountUpperBound) {
        this.atomCountUpperBound = atomCountUpperBound;
    }

    public void setFastSearch(boolean toggleFastSearch) {
    //  Do Nothing;
    }
    
    public void setMCSMode(int mode) {
        MCSmode = mode;
    }

    public void setMode(int mode) {
        MCSmode = mode;
    }

    /**
     * This and the match setters below change currentSearchOptions, which initMCS reads on the
     * next MCS call and clusterOneLevel snapshots for the level.
     */
    public void setMinimumMCSSize(int mcsSize) {
        currentSearchOptions.minMCSSize = mcsSize;
    }

    public void setAtomTypeMatch(boolean b) {
        currentSearchOptions.atomTypeMatch = b;
    }

    public void setBondTypeMatch(boolean b) {
        currentSearchOptions.bondTypeMatch = b;
    }

    public void setChargeMatch(boolean b) {
        currentSearchOptions.chargeMatch = b;
    }

    /* package private */ void setHybridizationMatch(boolean b) {
        currentSearchOptions.hybridizationMatch = b;
        throw new RuntimeException("Method LibraryMCS.setHybridizationMatch() is not implemented.");
    }

    /* package private */ void setIsotopeMatch(boolean b) {
        throw new RuntimeException("Method LibraryMCS.setIsotopeMatch() is not implemented.");
    }

    public void setKeepRings(boolean b) {
        currentSearchOptions.keepRings = b;
    }


    /* package private */ void setFingerprintLength(int fingeprintLength) {
        this.fingerprintLength = fingeprintLength;
    }

    /* package private */ void setFingerprintPath(int fingerprintPath) {
        this.fingerprintPath = fingerprintPath;
    }
    
    /* package private */ void setFingerprintBits(int fingerpintBits) {
        this.fingerprintBits = fingerpintBits;
    }


    /**
     * init() has to run first because generateCFp builds its fingerprint from cfp. If fingerprint
     * generation fails, the CF property holds null.
     */
    public void addMolecule(Molecule mol) {
        init();
        MBaseNode newNode = new SimpleMoleculeNode(mol);

        // The ID equals the list position, so the third molecule added gets ID 2; sort() relies on
        // this after a reset.
        int cid = openedNodes.size();  
        newNode.setID(cid);
        newNode.setProperty("ID", Integer.toString(cid)); 
        newNode.setPropertyObject("CF", generateCFp(mol));

        openedNodes.add(newNode);
       
        inputStructureCount = openedNodes.size();
        openedNodesCount++;
        nextClusterId++;
    }

    private boolean isCoordinationCompound(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() == 137) {
                return true;
            }
        }
        return false;
    }


    /**
     * Allocates on the first call, loads fingerprints, then clusters level by level. The
     * Thread.sleep calls throw InterruptedException if the thread was interrupted, which gives a
     * cancelling thread a way to stop the run between levels.
     */
    public boolean search() throws InterruptedException {
        startTime = System.currentTimeMillis();
        initSearch();
        levelCount = 1;
        // Cluster IDs start right after the leaf IDs.
        nextClusterId = inputStructureCount = openedNodes.size();
        boolean merged = clusterOneLevel();
        Thread.sleep(1);
        // gatherOpenedNodes must come before each further level so that the clusters just built
        // become the nodes merged next.
        while (merged && !finished()) {
            gatherOpenedNodes();
            merged = clusterOneLevel();
            Thread.sleep(1);
        }

        // populate clusters:
        ArrayList toplevel = merged ? newNodes : openedNodes;
        // If the last level merged, its new nodes are the top; otherwise that level built nothing
        // and openedNodes, which holds the previous level's output, is the top. These nodes are
        // added without a parent and get fresh IDs above every earlier one.
        for (int i = 0; i < toplevel.size(); i++) {
            MBaseNode n = (MBaseNode)toplevel.get(i);
            n.setID(nextClusterId++);
            clusters.addNode(n);
        }

        // A level with no merge means no pair met the current MCS settings, which is reported as
        // the MCS size limit.
        if (!merged) {
            terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
        } else {
            // Leaves the top level in openedNodes so that a later step() can cluster it further.
            gatherOpenedNodes();
        }
        stopTime = System.currentTimeMillis();
        return terminationOk();
    }

    /**
     * Adds one more level on top of an existing result, for use after the search options were
     * changed.
     */
    public boolean step() {
        if (levelCount == 0) {
            // shouldn't call step on an empty object, probably search wasn't called
            terminationCondition = TERMINATION_STEP_NOT_ALLOWED;
            return false;
        }
        // Compares against the snapshot of the most recently completed level.
        if (currentSearchOptions.equals(searchOptions[levelCount - 1])) {
            terminationCondition = TERMINATION_SAME_PARAMETERS;
            return false;
        }
        // On success, the previous top nodes are dropped from the root and the new level's nodes
        // take their place with fresh IDs.
        if (clusterOneLevel()) {
            // drop clusters on the old root
            clusters.dropOldRoot();
            for (int i = 0; i < newNodes.size(); i++) {
                MBaseNode n = (MBaseNode)newNodes.get(i);
                n.setID(nextClusterId++);
                clusters.addNode(n);
            }
            terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
            gatherOpenedNodes();
        }
        return terminationOk();
    }

    private boolean terminationOk() {
        return terminationCondition == TERMINATION_CLUSTER_COUNT ||
               terminationCondition == TERMINATION_MCS_SIZE_LIMIT;
    }


    private void initSearch() {
        alloc();
        getCFPs();
    }


    /**
     * Runs only once. Every array is sized by the input count, which bounds every later level,
     * since each level has at most as many nodes as the one below it.
     */
    private void alloc() {
        if (simMatr != null) {
            return;
        }
        simMatr = new SimilarityMatrix(openedNodesCount);
        simMatr.maxMemoryKB(45536);
        simMatr.initialize();
        cfps = new ChemicalFingerprint[openedNodes.size()];
        newNodes = new ArrayList();
        newCfps  = new ChemicalFingerprint[openedNodes.size()]; // this is maximal
        searchOptions = new SearchOptions[MAX_LEVEL_COUNT];
    }

    
    /**
     * Reloads the fingerprints that addMolecule stored in each node's CF property, in openedNodes
     * order.
     */
    private void getCFPs() {
        for (int i = 0; i < openedNodes.size(); i++) {
            SimpleMoleculeNode n = (SimpleMoleculeNode)openedNodes.get(i);
            cfps[i] = (ChemicalFingerprint)n.getPropertyObject("CF");
        }
    }


    /**
     * Returns null after printing the stack trace when generation fails; it depends on init()
     * having created cfp.
     */
    private ChemicalFingerprint generateCFp(StaticMolecule m) {
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        try {
            cf.generate(m.toMolecule());
        } catch (MDGeneratorException e) {
            e.printStackTrace();
			return null;
        }
        return cf;
    }


    private ChemicalFingerprint generateCFp(Molecule m) {
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        try {
            cf.generate(m);
        } catch (MDGeneratorException e) {
            e.printStackTrace();
			return null;
        }
        return cf;
    }

    
    /**
     * The ignore flags are the negation of the match flags. hybridizationMatch defaults to false,
     * so hybridization is ignored unless it is changed.
     */
    private void initMCS() {
        mcsSearch = new MCS();
        mcsSearch.setMinimumCommonSize(currentSearchOptions.minMCSSize);

        mcsSearch.setIgnoreAtomType(!currentSearchOptions.atomTypeMatch);
        mcsSearch.setIgnoreBondType(!currentSearchOptions.bondTypeMatch);
        mcsSearch.setIgnoreCharge(!currentSearchOptions.chargeMatch);

        // internal tuning
        mcsSearch.setIgnoreHybridization(!currentSearchOptions.hybridizationMatch);
        mcsSearch.setDontBreakRingBonds(currentSearchOptions.keepRings);

        mcsSearch.setMode(MCSmode);
    }


    MGraph getResultGraph() {
        return clusters;
    }


    /**
     * Walks the result graph in preorder without a stack, using first-child, follower and parent
     * links. It tracks the last child of the current parent so it knows when to climb.
     */
    public class ClusterEnumerator {   
        MBaseNode lastNodeOnCurrentLevel; 
        MBaseNode currentNode;
        MBaseNode rootNode;
        private boolean hasNext = true;
        private boolean leavesOnly = false;
 
        protected ClusterEnumerator(MGraph g, boolean leavesOnly) {
            this(g, leavesOnly, false);
        }
        
        /**
         * Traverses the result MGraph depth-first, starting with the
         * first child of the root node. The selectedOnly flag is
         * currently ignored.
         */
        protected ClusterEnumerator(MGraph g, boolean leavesOnly, boolean selectedOnly) {
            // Asks the outer instance's graph to set node properties before any node is turned
            // into a molecule.
            this.leavesOnly = leavesOnly;
            rootNode = g.getRootNode();
            lastNodeOnCurrentLevel = rootNode.getLastChild();
            currentNode = rootNode.getFirstChild();
            clusters.setNodeProperties();
        }

        public boolean hasNext() {
            return hasNext;
        }

        /**
         *  Returns a molecule structure with the following properties set:
         *  ID
         *  HierarchyID
         */
        public Molecule next() {
            // Call only while hasNext() is true. It returns the node at the current position, then
            // advances.
            MBaseNode ret = currentNode;
            ret.convertPropertiesToStringProperties();

            // Descends first. With leavesOnly set, the interior node is skipped by recursing to
            // its first child.
            if (currentNode.hasChildren()) { // go down
                currentNode = currentNode.getFirstChild();
                lastNodeOnCurrentLevel = ((MBaseNode)currentNode).getParent().getLastChild();
                if (!leavesOnly ) {
                    return ret.getMoleculeWithProperty();
                } else {
                    return next();
                }
            } else { // no kids, go on; or up if currentNode is last child
                if (currentNode != lastNodeOnCurrentLevel) {
                    currentNode = currentNode.getFollower();
                    return ret.getMoleculeWithProperty();
                } else { 
                    // At the last child of a parent, it climbs to the parent's follower and keeps
                    // climbing while the position equals the follower of the last child on its
                    // level. hasNext becomes false once the parent reached is the root.
                    currentNode = ((MBaseNode)currentNode).getParent().getFollower();
                    lastNodeOnCurrentLevel = ((MBaseNode)currentNode).getParent().getLastChild();

                    while (currentNode == ((MBaseNode)lastNodeOnCurrentLevel).getFollower()) {
                        if (((MBaseNode)currentNode).getParent() == rootNode) { // couldn't go further up
                            hasNext = false;
                            return ret.getMoleculeWithProperty();
                        }
                        currentNode = ((MBaseNode)currentNode).getParent().getFollower();
                        lastNodeOnCurrentLevel = ((MBaseNode)currentNode).getParent().getLastChild();
                    }
                    return ret.getMoleculeWithProperty();
                }
            }
        }
    }

    public ClusterEnumerator getClusterEnumerator(boolean leavesOnly) {
        return new ClusterEnumerator(clusters, leavesOnly);
    }

    public ClusterEnumerator getClusterEnumerator(boolean leavesOnly, boolean selectedOnly) {
        return new ClusterEnumerator(clusters, leavesOnly, selectedOnly);
    }



    public int getStopCause() {
        return terminationCondition;
    }
 


    public String getStopCauseExplanation() {
        // Indexes the message table with the stop code.
        return TERMINATION_EXPLANATION[terminationCondition];
    }
 
    String getDiagnosticMessage() {
        return 
            "MCS calls = " + mcsCalls +  " Hits = " + mcsOK + "\n" +
            "SSS calls = " + sssCalls +  " Hits = " + sssOK + "\n" +
            "MCS time: " + timeTotal[MCS_TIME] + " (avg: " + unitTime[MCS_TIME] + " )" + "\n" +
            "SSS time: " + timeTotal[SSS_TIME] + " (avg: " + unitTime[SSS_TIME] + " )" + "\n" +
            "Similarity search time: " + timeTotal[SIMILARITY_SEARCH_TIME] + " (avg: " + unitTime[SIMILARITY_SEARCH_TIME] + " )" + "\n" +
            "Similarity calc. time: " + timeTotal[SIMILARITY_CALC_TIME] + " (avg: " + unitTime[SIMILARITY_CALC_TIME] + " )" + "\n" +
            "";
    }


    //
    // Clustering profiling counters:
    //



    public int getInputStructureCount() {
        return inputStructureCount;
    }

    public int getLevelCount() {
        return levelCount;
    }
 
    /**
     * Counts every ID handed out above the leaves: new clusters, copies carried up a level, and
     * the renumbering of top nodes in search(). For example, 10 inputs with nextClusterId at 16
     * give 6.
     */
    public int getTotalClusterCount() {
        return nextClusterId - inputStructureCount;
    }


    public int getTopLevelClusterCount() {
        int n = newNodes == null ? 0 : newNodes.size();
        // At level 1 only the clusters built so far count. Later, the open nodes not yet absorbed
        // also count, e.g. 7 open plus 3 new gives 10.
        return levelCount == 1 ? n : openedNodesCount + n ;
    }


    int getOpenedNodeCount() {
        return openedNodesCount;
    }

    //===========================================
    //
    // Progress monitoring hooks:
    //
    //===========================================
    
    long getRunningTime() {
        return stopTime - startTime;
    }

    /**
     * Estimates the remaining time from the unitTime figures in milliseconds and divides by 1000.
     * For example, 100 open nodes with avgClusterSize 2 give 50 MCS calls and 5000 substructure
     * searches on the current level, so the current level costs 50*(300+1) + 5000*10 = 65050.
     */
    long getRemainingTime() {

        int mcsCountOnCurrentLevel = openedNodes.size() / avgClusterSize[0]; 
        int sssCountOnCurrentLevel = openedNodes.size() * openedNodes.size() / 2;
        long currentLevelCompletionTime = mcsCountOnCurrentLevel * (unitTime[MCS_TIME] + unitTime[SIMILARITY_SEARCH_TIME]) + 
                                          sssCountOnCurrentLevel * unitTime[SSS_TIME];

        int remainingClusterCount = getTopLevelClusterCount() - 1;
        int remainingLevels = Math.min(allowedLevelCount - levelCount, (int)Math.sqrt(remainingClusterCount));
 
        long totalTime = remainingClusterCount * (unitTime[MCS_TIME] + unitTime[SIMILARITY_CALC_TIME])
                       + remainingClusterCount * remainingClusterCount * (unitTime[SIMILARITY_SEARCH_TIME] + unitTime[SSS_TIME])
                       + currentLevelCompletionTime;

        return totalTime / 1000;
    }


    int getLengthOfTask() {
        return inputStructureCount;
    }

    int getCurrent() {
        // Progress runs from 0 up to getLengthOfTask() as open nodes get absorbed into clusters.
        return inputStructureCount - openedNodesCount;
    }


    //
    // control of the clustering loop:
    //

    private boolean finished() {
        // The level limit is checked before the cluster count, so when both hold the level-count
        // code is reported.
        if (levelCount == allowedLevelCount) {
            terminationCondition = TERMINATION_LEVEL_COUNT;
            return true;
        }
    
        // Stops once the level just built has no more clusters than requested.
        if (newNodes.size() <= requiredClusterCount) {
            terminationCondition |= TERMINATION_CLUSTER_COUNT;
            return true;
        }
        return false;
    }


    /**
     * Swaps the lists and fingerprint arrays instead of copying them, so the same two buffers
     * alternate between levels. The old opened list is cleared for reuse as newNodes.
     */
    private void gatherOpenedNodes() {
        ArrayList swapNodes = openedNodes;
        openedNodes = newNodes;
        newNodes = swapNodes;
        openedNodesCount = openedNodes.size();

        ChemicalFingerprint[] swapCfps = cfps;
        cfps = newCfps; 
        newCfps = swapCfps;

        newNodes.clear();
        newNodesCount = 0;
    }


    /**
     * Returns true when at least one pair merged. Any exception is reported as false, which
     * search() treats the same as no merge.
     */
    private boolean clusterOneLevel() {
        try {
            initSimilars();
            boolean merged = false;
            while (!simMatr.empty()) {
                // merge() is written first so that it is never skipped by the short-circuit of ||.
                merged = merge() || merged;
                if (simMatr.empty()) {
                    // When the matrix runs empty, renew() is tried, and the loop goes on only if
                    // renew() refills it.
                    simMatr.renew();
                }
            }

            if (!merged) {  // nothing's changed from last level
                return false;
            }

            // Each node not absorbed this level is carried up as a copy whose only child is the
            // original, so every branch reaches the new level; its fingerprint moves with it.
            for (int i = 0; i < openedNodes.size(); i++) {
                if (!simMatr.isDeleted(i)) {
                    MBaseNode n = (MBaseNode)openedNodes.get(i);
                    MBaseNode newCluster = (MBaseNode)n.copy();
                    newCluster.setID(nextClusterId++);
                    clusters.addNode(newCluster, n);
                        
                    newNodes.add(newCluster);
                    newCfps[newNodesCount++] = cfps[i];
                }
            }
            // Snapshots the options before levelCount advances, so step() can later compare
            // against them.
            searchOptions[levelCount] = new SearchOptions(currentSearchOptions);
            levelCount++;
            return true;
        } catch (Heap.HeapException e) {
            e.printStackTrace();
            return false;
        } catch (MDGeneratorException e) {
            System.err.println("Failed to import structure, skipped.\n" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
 
    
    /**
     * Handles the current most similar pair. If either molecule is too large, no common part is
     * found, or no cluster is made, only that pair is removed from the matrix and false is
     * returned. On success both molecules leave the matrix and the new cluster pulls in every
     * other open node that contains the shared part.
     */
    private boolean merge() {
        int i1 = simMatr.getSimIndex1();
        MBaseNode n1 = (MBaseNode)openedNodes.get(i1);

        int i2 = simMatr.getSimIndex2();
        MBaseNode n2 = (MBaseNode)openedNodes.get(i2);

        StaticMolecule m1 = (StaticMolecule)n1.getContent();
        StaticMolecule m2 = (StaticMolecule)n2.getContent();


        //
        // will not use MCS for too large molecules
        //
        if (m1.getAtomCount() > atomCountUpperBound || m2.getAtomCount() > atomCountUpperBound) {
            simMatr.deleteMostSimilarPair();
            return false;
        }

        StaticMolecule mcs = findMCS(m1, m2, cfps[i1], cfps[i2]);
        if (mcs == null) { // MCS failed 
            simMatr.deleteMostSimilarPair();
            return false;
        } 

        MBaseNode newCluster = createCluster(mcs);

        if (newCluster == null) {
            simMatr.deleteMostSimilarPair();
            return false;
        }

        clusters.addNode(newCluster, n1);
        clusters.addNode(newCluster, n2);
        // Both members are now placed under the new cluster.
        openedNodesCount -= 2;

        // create a new cluster from the two old structures
        simMatr.deleteMostSimilarMolecules();
        newNodes.add(newCluster);
        // A fingerprint is built for the common part so that expandCluster can screen candidates
        // against it.
        newCfps[newNodesCount++] = generateCFp(mcs);

        expandCluster(newCluster, mcs, newCfps[newNodesCount - 1]);
        
        return true;
    }


    /**
     * If one molecule is a substructure of the other, the smaller molecule itself is the common
     * part and no MCS search runs. A general exception gives null; after an
     * ArrayIndexOutOfBoundsException the diagnostics are printed and whatever mcs holds is
     * returned.
     */
    private StaticMolecule findMCS(StaticMolecule m1, StaticMolecule m2, ChemicalFingerprint f1, ChemicalFingerprint f2) {
        long t0 = System.currentTimeMillis();
        StaticMolecule mcs = null;
        try {
            if (checkSSS(m1, m2, f1, f2)) {
                // With equal atom counts m2 is taken, which matches the query that checkSSS uses
                // in that case.
                mcs = m1.getAtomCount() < m2.getAtomCount() ? m1 : m2;
                mcsOK++;
            } else {
                initMCS();

                mcsSearch.setMolecules(m1, m2);
                if (mcsSearch.findFirst()) {
                    mcs = (StaticMolecule)mcsSearch.getResultAsStaticMolecule();
                    mcsOK++;
                }
            }
            long t1 = System.currentTimeMillis();
            updateTimeStatistics(MCS_TIME, t0, t1);
            mcsCalls++;
        } catch (ArrayIndexOutOfBoundsException ai) {
                System.out.println("Something went wrong... Ignored, clustering continued.");
                System.out.println("m1=" + m1.toMolecule().toFormat("smiles"));
                System.out.println("f1=" + f1.toBinaryString());
                System.out.println("m2=" + m2.toMolecule().toFormat("smiles"));
                System.out.println("f2=" + f2.toBinaryString());

                System.out.println("common bit count = " + f1.getCommonBitCount(f2));

            System.out.println("levelCount = " + levelCount);
            ai.printStackTrace(System.out);
        } catch (Exception e) {
            
			System.err.println("Something went wrong... Ignored, clustering continued.");
            e.printStackTrace();
            return null;
        }
        return mcs;
    }

 
    /**
     * The smaller molecule is the query, and m2 is the query on a tie. A substructure can only
     * match if all of its fingerprint bits are set in the target's fingerprint, so a failed subset
     * test skips the costly search.
     */
    private boolean checkSSS(StaticMolecule m1, StaticMolecule m2, 
                                     ChemicalFingerprint f1, ChemicalFingerprint f2) {

        StaticMolecule qm = m2, tm = m1;
        ChemicalFingerprint qfp = f2, tfp = f1;
        if (m1.getAtomCount() < m2.getAtomCount()) {
            qm = m1; tm = m2;
            qfp = f1; tfp = f2;
        }

        if (!qfp.isSubSetOf(tfp))
            return false;

        ssSearch.setMolecules(qm, tm);
        boolean ret = ssSearch.findFirst();
        return ret;
    }


    /**
     * Takes an ID right away; top-level nodes are given new IDs again in search().
     */
    private MBaseNode createCluster(StaticMolecule mcs) {
        MBaseNode newCluster = new SimpleMoleculeNode(mcs);
        newCluster.setID(nextClusterId++);
        return newCluster;
    }


    /**
     * Scans every open node not yet deleted, screens it by fingerprint subset, then runs a
     * substructure search with the common part as the query. Each hit becomes a child of the
     * cluster and is removed from the matrix so no later pair can use it.
     */
    private void expandCluster(MBaseNode cluster, StaticMolecule mcs, ChemicalFingerprint mcsCF) {
        int delSkippedCount = 0;
        int cfpSkippedCount = 0;
        int sssc = 0;
        int sssh = 0;

        // Starts at 2 for the pair that formed the cluster.
        int elementCount = 2;

        long t0 = System.currentTimeMillis();
 
        for (int i = 0; i < openedNodes.size(); i++) {
            if (simMatr.isDeleted(i)) {
                delSkippedCount++;
                continue;
            }

            ChemicalFingerprint cfi = cfps[i];
            if (!mcsCF.isSubSetOf(cfi)) {
                cfpSkippedCount++;
                continue;
            }

            MBaseNode n = (MBaseNode)openedNodes.get(i);
            StaticMolecule m = (StaticMolecule)n.getContent();

            ssSearch.setMolecules(mcs, m);
            boolean sssfound = ssSearch.findFirst();
            sssCalls++;

            sssc++;

            if (sssfound) {
                clusters.addNode(cluster, n);
                openedNodesCount--;
                simMatr.deleteItem(i);
                sssOK++;

                sssh++;
                
                elementCount++;
            }
        }

        synchronized (avgClusterSize) {
            // Integer running average that gives equal weight to the old value and this cluster.
            // For example, an average of 2 and a cluster of 5 give 3.
            avgClusterSize[0] = (avgClusterSize[0] + elementCount) / 2;
        }

        long t1 = System.currentTimeMillis();
        updateTimeStatistics(SSS_TIME, t0, t1);
    }

     
    /**
     * Refills the matrix from the current level's nodes in list order, so matrix index i refers to
     * openedNodes index i and cfps[i].
     */
    private void initSimilars() throws MDGeneratorException {
        long t0 = System.currentTimeMillis();

        simMatr.clear();
        for (int i = 0; i < openedNodes.size(); i++) {
            MBaseNode n = (MBaseNode)openedNodes.get(i);
            simMatr.addMolecule((StaticMolecule)n.getContent(), cfps[i]);
        }

        long t1 = System.currentTimeMillis();
        updateTimeStatistics(SIMILARITY_CALC_TIME, t0, t1);
    }



    /**
     * Adds each timing to the total and to the current window. After samplingFreq samples, the
     * window mean is averaged with the old estimate; for example, 300 old and 10000 ms over 50
     * calls give (300+200)/2 = 250. An estimate below 10 doubles the window length.
     */
    private void updateTimeStatistics(int which, long start, long stop) {
        timeTotal[which] += stop - start;
        timeStat[which]  += stop - start;
        if (++samplingCount[which] == samplingFreq[which]) {
            
            synchronized (unitTime) {
                unitTime[which] = (int)(unitTime[which] + timeStat[which] / samplingFreq[which]) / 2;
                if (unitTime[which] < 10) {
                    samplingFreq[which] *= 2;
                }

                timeStat[which] = 0;
                samplingCount[which] = 0;
            }
        }
    }

    void dump() {
        System.out.println("==== dump ====");
        System.out.println("clusters: " + clusters);
        System.out.println("openednodes: " + openedNodes);
        System.out.println("newnodes" + newNodes);
        System.out.println("");
        System.out.println("levelCount: " + levelCount);
        System.out.println("nextClusterId: " + nextClusterId);
        System.out.println("\n==== dump ====");
    }


    //====================================================
    // START JAR RELATED
    //====================================================

    private static final String NL = System.getProperty("line.separator");
    private static final String PrgName = "Library MCS";
    private static final String PrgHeader = NL + PrgName + " - " + "Maximum Common Substructure Clustering " + "0.7" + ", (C) 2006-2011 Example Labs Ltd." + NL;
    private static final String UsageInfo =
        PrgHeader +
        "Clusters input structure with respect to shared common substructures." + NL +
        "" + NL + 
        "Usage: " + PrgName + " [input file] [options] " + NL +
        "" + NL + 
        "Options: " + NL + 

        "  -h, --help                   this help message" + NL + 
        "  -v, --verbose                progres monitoring and other messages" + NL + 
        "  -e, --exact                  exact MCS recognition" + NL + 
        "  -f, --fast                   fast, yet fairly accurate MCS recognition" + NL + 
        "  -t, --turbo                  fastest and less reliable MCS recognition" + NL + 


        "  -n, --minMCS <size>          integer value specifying the MCS size " + NL +
        "                               where clustering terminates" + NL + 
        "  -m, --match (a|b|c|r) (+|-)  turns matching contraints on (+), off (-)" + NL + 
        "                               for atom types (a), bond types (b), " +  NL + 
        "                               formak charges (c) and rings (r)" + NL + 

        "  -o, --output <filename>      SDF output file, terminal if -o omitted" + NL + 
        "  -o, --output CSV <filename>  CSV output file" + NL + 
        "  -r, --report                 generate report (cluster statistics)" + NL +
        "" + NL;
        

    /**
     * Selected by the -o option; SDF is the default.
     */
    private static int OUTPUT_CSV = 1;
    private static int OUTPUT_SDF = 2;
 
    private static int outputType = OUTPUT_SDF;

    /**
     * Single instance shared by main, processCmdLine and the output writers.
     */
    private static LibraryMCS libMCS = new LibraryMCS();
    private static String outputFileName;

    private static boolean verbose = false;
    private static boolean report = false;
    private static boolean diag = false;


    /**
     * With no arguments, the graphical front end is started instead. Otherwise options are parsed,
     * structures are read into libMCS, clustering runs, and the output is written.
     */
    public static void main(String[] args)  {
        Log log = LogFactory.getLog(LibraryMCS.class);


        if (log.isDebugEnabled()) {
            log.debug("main()");
        }
        if (args.length == 0) {
            JKlustor.main(args);
            return;
        }
        CmdLine cmdLine = new CmdLine(args);
        processCmdLine(cmdLine);

      
        String inputFileName = cmdLine.getUnused();

        // Reads the input structures into libMCS before search() runs.
        JKlustorImport jci = new JKlustorImport(libMCS, libMCS.clusters);
        try {
            if (log.isDebugEnabled()) {
                log.debug("Reading structures from " + inputFileName);
            }
            if (verbose) {
                System.out.print("Reading structures from " + inputFileName + " ... ");
            }
            jci.readStructures(JKlustorImport.getInputStream(inputFileName, false));
            if (verbose) {
                System.out.println("done.");
            }

            if (log.isDebugEnabled()) {
                log.debug("Start clustering. ");
            }
            if (verbose) {
                System.out.print("Clustering ... ");
            }

            long startTime = System.currentTimeMillis();
            libMCS.search();
            long endTime = System.currentTimeMillis();

            if (verbose) {
                System.out.println("done.");
            }

            writeOutput();

            if (log.isDebugEnabled()) {
                log.debug("Cluster count: " + libMCS.getTotalClusterCount());
                log.debug("Top level cluster count: " + libMCS.getTopLevelClusterCount());
                log.debug("Level count: " + libMCS.getLevelCount());
            }
            if (report) {
                System.out.println("Cluster count: " + libMCS.getTotalClusterCount());
                System.out.println("Top level cluster count: " + libMCS.getTopLevelClusterCount());
                System.out.println("Level count: " + libMCS.getLevelCount());
            }

            if (diag) {
                System.out.println(libMCS.getDiagnosticMessage());
                System.out.println("Total search time (real, not CPU!!!): " + (endTime - startTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -h prints the usage and exits with status -1. Of the mode options, the first one found in
     * the order fast, turbo, exact wins.
     */
    private static void processCmdLine(CmdLine cmdLine) {
        try {

            if (cmdLine.exists('h', "help")) {
                System.out.println(UsageInfo);
                System.exit(-1);
            }

            if (cmdLine.find('f', "fast") != -1) {
                libMCS.setMCSMode(2);
            } else if (cmdLine.find('t', "turbo") != -1) {
                libMCS.setMCSMode(3);
            } else if (cmdLine.find('e', "exact") != -1) {
                libMCS.setMCSMode(1);
            }

            int minMCSPos = cmdLine.find('n', "minMCS", 1);
            if (minMCSPos != -1) {
                libMCS.setMinimumMCSSize(cmdLine.getInt(minMCSPos + 1));
            }
            
            int matchPos = cmdLine.find('m', "match", 1);
            // Keeps asking for another -m occurrence until find returns -1. Each value is a type
            // letter followed by + or -; for example, 'a-' turns atom type matching off, and an
            // unknown letter is ignored.
            while (matchPos != -1) {
                String type = cmdLine.getString(matchPos + 1);
                if (type.charAt(0) == 'a') {
                    libMCS.setAtomTypeMatch(type.charAt(1) == '+');
                } else if (type.charAt(0) == 'b') {
                    libMCS.setBondTypeMatch(type.charAt(1) == '+');
                } else if (type.charAt(0) == 'c') {
                    libMCS.setChargeMatch(type.charAt(1) == '+');
                } else if (type.charAt(0) == 'r') {
                    libMCS.setKeepRings(type.charAt(1) == '+');
                }
                matchPos = cmdLine.find('m', "match", 1);
            }

            // With two parameters the first is the format and the second is the file name; an
            // unrecognised format keeps the current type but still takes the file name.
            int ofPos = cmdLine.find('o', "output", 1, 3);
            if (ofPos != -1) {
                if (cmdLine.getParamCount(ofPos) == 2) {
                    String ot = cmdLine.getString(ofPos + 1);
                    if (ot.equalsIgnoreCase("CSV")) {
                        outputType = OUTPUT_CSV;
                    } else if (ot.equalsIgnoreCase("SDF")) {
                        outputType = OUTPUT_SDF;
                    }

                    outputFileName = cmdLine.getString(ofPos + 2);
                } else {
                    outputFileName = cmdLine.getString(ofPos + 1);
                }
            }

            verbose = cmdLine.exists('v', "verbose");
            report = cmdLine.exists('r', "report");

            // -d/--diag prints the diagnostic counters and the wall-clock search time after
            // clustering.
            diag = cmdLine.exists('d', "diag");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void writeOutput() throws Exception {
        if (verbose) {
            System.out.print("Writing output ... ");
        }

        // Writes to standard output when no file name was given, otherwise to a new file.
        OutputStream out = outputFileName == null ? System.out : null;
        out = out == null ? new FileOutputStream(new File(outputFileName)) : out;

        if (outputType == OUTPUT_SDF) {
            writeSDFOutput(out);
        } else {
            writeCSVOutput(out);
        }
 
        if (verbose) {
            System.out.println("done.");
        }
    }

    private static void writeSDFOutput(OutputStream out) throws Exception {
        // Only leaves are enumerated, so the SDF output holds just the nodes without children.
        MolExporter mo = new MolExporter(new BufferedOutputStream(out), 
                                         outputType == OUTPUT_SDF ? "sdf" : "smiles");
        ClusterEnumerator results = libMCS.getClusterEnumerator(true);

        while (results.hasNext()) {
            mo.write(results.next());
        }
        mo.close();
    }




    // The level of a node is the number of '.' separated
    // parts of its hierarchy ID.

    private static int levelCount(String hierId) {
        // For example, "1.3.2" contains two dots and gives level 3.
        int lc = 1;
        for (int i = 0; i < hierId.length(); i++) {
            if (hierId.charAt(i) == '.') {
                lc++;
            }
        }
        return lc;
    }


    /**
     * Writes one line per node in preorder: SMILES, level, and a running count within that level.
     * The counters array has one slot per level, so every hierarchy ID has to have no more parts
     * than getLevelCount().
     */
    private static void writeCSVOutput(OutputStream out) throws Exception {
        PrintStream outs = new PrintStream(out);

        int levelCount = libMCS.getLevelCount();
        int[] counters = new int[levelCount];
        ClusterEnumerator results = libMCS.getClusterEnumerator(false);
        while (results.hasNext()) {   
            Molecule m = results.next();
            String hierId = (String)m.getPropertyObject("HierarchyID");
            int level = levelCount(hierId);
           
            counters[level - 1]++;
            outs.println(m.toFormat("smiles") + "," + level + "," + counters[level - 1] );
        }
        outs.close();
    }

    //====================================================
    //  END JAR RELATED
    //====================================================

}
