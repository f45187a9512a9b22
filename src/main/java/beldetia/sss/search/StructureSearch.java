/*
 * Matches a query molecule against a target by backtracking over a boolean candidate map. One
 * instance holds the target, and a second one, kept in sub and flagged _IAmTheQuery, holds the
 * query. initSearch builds flat graph arrays on both sides, laid out according to initMode,
 * together with query-property, aromaticity, stereo and comparator state. findFirst0 filters with
 * statCheck and preCheck, then initMaps fills and refines the map. findNext0 places query node
 * after query node at the next allowed target, refines, and uses pushMap/popMap to undo zeroed
 * cells when it steps back. Each complete mapping is checked, converted to molecule indices and
 * kept in hits.
 */
package beldetia.sss.search;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.BondClassifier;
import beldetia.util.MolHandler;
import beldetia.util.IntIntQuickSort;
import beldetia.util.Dumper;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.Sgroup;
import beldetia.marvin.modules.smarts.ParseException;
import java.util.logging.Level;
import beldetia.enumeration.bracket.PolymerUtil;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;
import beldetia.util.RingClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Structure search between a query and a target molecule.
 */
class StructureSearch extends Search {

    /**
     * The code compares initMode with the literals 0, 1 and 2 rather than these names;
     * selectInitMode picks the value for each side and initMolecule reads it to decide whether
     * hydrogens are dropped, kept as drawn, or added as extra nodes.
     */
    static final int INITMODE_NOHYDROGENS = 0; // use query molecule without implicit hydrogens
    static final int INITMODE_EXPLICIT = 1;    // use query molecule without any changes
    static final int INITMODE_ALL = 2;         // use query molecule with added implicit hydrogens

    // enhanced stereo matching table
    private static final boolean[][] enhStereoMatching = {
            { true,             true,
              true,             true
            },
            { false,            true,
              false,            false
            },
            { false,            true,
              true,             false
            },
            { false,            true,
              true,             true
            }
    };

    /**
     * Changed only through setInitMode, which calls unInitialize when the value differs so that
     * every array is rebuilt for the new hydrogen layout.
     */
    private int initMode = INITMODE_EXPLICIT;

    /**
     * Indexed by search index, which covers the atoms in molecule order minus excluded atoms, lone
     * pairs, multicenters and, in mode 0, hydrogens; in mode 2 one extra node with atom number 1
     * follows for each implicit hydrogen.
     */
    int[] matom;                 // Atom no
    /**
     * The *Length fields beside the arrays tell how much of a reused array is valid: -1 means
     * never built and 0 means invalidated, while the array itself may be longer.
     */
    protected int matomLength       = -1; 
    /**
     * Mass number per search node, 0 for added implicit hydrogens; isPlainH needs 0 here.
     */
    int[] isotope;               // Isotope value
    private int isotopeLength       = -1; 
    /**
     * Row-major qryAtoms by strAtoms candidate matrix: map[q * strAtoms + t] stays true while
     * target node t is still allowed for query node q.
     */
    private boolean[] map;                   // Not zero mapno && target not zero findLine
    /**
     * Positions that setMap turned from true to false, in the order they were cleared; popMap sets
     * them back to true down to the position saved for the current depth.
     */
    private IntVector zeroedMapIdx;          // Cached indices of map array where value is FALSE
    /**
     * Per depth, the size of zeroedMapIdx when pushMap ran, so popMap knows where the cells zeroed
     * at deeper levels begin.
     */
    private int[] zmapIdxPos;                // Caching positions in zeroedMapIdx

    /**
     * Per query node. While node depth is being placed, this is the 0-based target under test;
     * once placed it is incremented, so idx[q] - 1 is the chosen target and 0 means not yet tried.
     */
    protected int[] idx;                  // Calc idx array in getAtomIdx
    /**
     * Set by testNode whenever it clears a map cell; refine returns it so that callers keep
     * refining until a pass changes nothing.
     */
    protected boolean changed;            // Atom sequence is changed in getAtomIdx
    /**
     * In the general case of testNode, marks which bonds of the target node, counted from its
     * bondidx offset, are already paired with a query bond; sized maxbonds + 1.
     */
    protected boolean[] usd;              // Used query atoms by getAtomInQuery
    protected int usdLength = -1; 
    /**
     * Per query bond position, the offset into the target node's bond list tried last; testNode
     * uses the query side's copy, sub.ind.
     */
    protected int[] ind;                  // Atom indexes in term
    private int indLength = -1; 

    /**
     * Set on the query side when any node has a query property, a SMARTS atom tree, a bond
     * topology, a SMARTS bond tree or lone pairs. The target fills its property arrays only when
     * the query's flag is true, and compareAtomQueryProperties skips its non-exact checks
     * otherwise.
     */
    boolean hasQueryProperty = false;

    /**
     * initialized covers the graph arrays from initMolecule; the two flags below cover
     * initQueryProperties with initAromatic, and initChirality, so each step is repeated only
     * after unInitialize.
     */
    private boolean initialized = false;
    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false;

    /**
     * True when initMolecule counted at least one explicit hydrogen atom; isNewOrderedHit reads
     * the query's value.
     */
    private boolean hasExplicitHydrogen = false;

    // atom property data
    MolAtom[] atoms;
    /**
     * Number of molecule atoms copied into atoms by initAtoms; any slots past it are null.
     */
    int atomsLength = -1;
    /**
     * Search index to molecule atom index; -1 for hydrogen nodes added in mode 2.
     */
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;
    /**
     * Molecule atom index to search index; -1 for atoms left out of the graph, such as excluded
     * atoms, lone pairs, multicenters and, in mode 0, hydrogens.
     */
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1;

    /**
     * Degree of each search node, counting bonds spread through multicenters and, in mode 2, bonds
     * to added hydrogens.
     */
    int[] abonds;        // Atom bondcount
    /**
     * Node k's bonds are the entries bondidx[k] to bondidx[k] + abonds[k] - 1 of bto, bFrom and
     * btyp; each bond is stored once from each end.
     */
    int[] bondidx;        // Bond 1st no
    /**
     * Bond type per bond entry as returned by MolBond.getType; bonds to added implicit hydrogens
     * get 1.
     */
    int[] btyp;           // Bond type
    int btypLength = -1; 
    /**
     * Search index of the node that owns each bond entry; together with bto it gives both ends of
     * an entry.
     */
    int[] bFrom;
    // bond property datas [first atom, neighbour atom, bond index]
    int[] bto;
    private int btoLength = -1; 
    /**
     * Largest node degree seen; initBacktrackArrays sizes usd and ind with it plus one.
     */
    private int maxbonds = 0;
    /**
     * Flattened element lists of list atoms (types 128 and 129); lstidx gives each node's start
     * and lstcnt its length, with -1 and 0 for other nodes.
     */
    private int[] lst; // chirality
    private int[] lstcnt;
    private int[] lstidx;
    /**
     * Formal charge per node, compared by compareAtomValue under optChargeMatching.
     */
    int[] acharge;         // Charge value
    private int[] radical;        // Radical value
    /**
     * In mode 0, the hydrogens folded into each node (explicit H neighbours plus the implicit
     * count); when the query needs H counts, the target overwrites it with the implicit plus
     * explicit H of each atom.
     */
    int[] hcount;          // Implicit H count
    protected int hcountLength = -1; 
    /**
     * Start of each node's entries in hydrogens; used in mode 0 only.
     */
    private int[] hidx;            // Hydrogen counting index
    /**
     * Mode 0 only: for each node, the molecule index of each explicit H neighbour, then -i for
     * each implicit hydrogen of atom i, with Integer.MIN_VALUE used for atom 0 so the entry stays
     * negative.
     */
    int[] hydrogens;          // hydrogens explicit
    private int hydrogensLength = -1; 
    /**
     * X property of the query; on the target, the bond count plus the implicit H count.
     */
    int[] connection;             // Explicit connection except hydrogen
    private int connectionLength = -1; 
    /**
     * D property of the query; on the target, the count of non-plain-H neighbours from
     * getSubstitutionCount.
     */
    int[] explConnection;
    private int explConnectionLength = -1; 
    /**
     * Valence property of the query, filled only when valence matching is on; the target stores
     * MolAtom.getValence.
     */
    int[] valence;        // cache array
    private int valenceLength = -1; 
    /**
     * H property of the query; in the branch that sets a relation of 61 or 62, the atom's explicit
     * H count is added to the stored value.
     */
    int[] hydrogen;       // Hydrogen count
    private int hydrogenLength = -1; 
    /**
     * Relation per query node for the H property, '=' or '>' as compareAtomQueryProperties reads
     * them; -1 where no H property is given.
     */
    private int[] hydrogenGreaterRelation;
    /**
     * h property of the query; compareAtomQueryProperties compares it with the target atom's
     * implicit H count.
     */
    int[] implH;           // Missing implicit H
    private int implHLength = -1; 
    /**
     * Query aromaticity per node, with bits 5 and 6 holding the copy made for exact matching; on
     * the target, 1 for a node with an aromatic bond and 2 otherwise.
     */
    int[] aromatic;       // Aromatic info
    private int aromaticLength = -1; 
    /**
     * R property of the query, where 256 asks for any ring membership and 0 for none; on the
     * target, the number of SSSR rings that hold the atom.
     */
    int[] ringCount;      // Ring atom count
    private int ringCountLength = -1; 
    // Smallest ring size
    int[] smallestRingSize;
    private int smallestRingSizeLength = -1; 
    /**
     * s property of the query, capped at 6, or an as-drawn value at or above SUBSTCOUNT_OFFSET; on
     * the target, getSubstitutionCount of the atom.
     */
    private int[] substCount;
    /**
     * As-drawn substitution values are 1000000 + 1000 * substituents + substituents that may be
     * hydrogen; for example, 3 substituents of which 1 may be H give 1003001.
     */
    protected static final int SUBSTCOUNT_OFFSET = 1000000;
    protected static final int SUBSTCOUNT_MULTIPLIER = 1000;
    private int substCountLength = -1;
    /**
     * rb property of the query, capped at 4, or 1000 plus the drawn ring bond count for the
     * as-drawn form; on the target, the number of ring bonds of the atom.
     */
    int[] ringBondCount;
    private int ringBondCountLength = -1; 

    /**
     * Set when any query atom has the u property; the value itself is read back from the atom
     * during comparison.
     */
    private boolean hasUnSaturatedFlag = false;

    /**
     * Value from getAtomStereo per node; 0 means no tetrahedral stereo, and initChirality sets
     * hasAtomStereo as soon as any node is non-zero.
     */
    int[] atomStereo; // tetrahedral stereo value
    private boolean hasAtomStereo;
    /**
     * Enhanced stereo group type per node, 0 where the node has no stereo; unlabelled
     * stereocentres get type 3 with number -2 in relative mode, or type 1 when stereo is absolute.
     */
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    /**
     * Filled with -1; on the query, a chiral node in a group other than type 0 or 1 gets an
     * earlier chiral node of the same group.
     */
    private int[] prevIndexInStereoGroup;
    /**
     * Parity per node from getParity; correctSingleAtomEnh may force 2 for the only member of an
     * enhanced group.
     */
    int[] parity;         // actual parity
    private int[] gParity = null;
    private int parityLength = -1; 

    /**
     * strAtoms and qryAtoms are set from the two matomLength values in findFirst0 and fix the
     * dimensions of the map.
     */
    protected int strAtoms = 0;           // actual atom count in structure if used
    int qryAtoms = 0;           // actual atom count in query if used
    /**
     * The query side: a second instance built by createSub whose molecule is the query; its arrays
     * are read directly throughout the matching code.
     */
    protected StructureSearch sub;                // structure for find - (query)
    /**
     * Number of query nodes currently placed; node depth is the one being placed.
     */
    int depth;                  // depth of search tree

    // hits ArrayList

    ArrayList<SearchHit> hits = null;
    //vector for chneib values
    protected int[] chneib = new int[10];

    /**
     * True once a cis/trans record has been stored, or when a SMARTS bond tree carried double bond
     * stereo.
     */
    boolean hasDoubleBondStereo;
    /**
     * False during isMatching, which needs only a yes or no, so findNext0 skips converting and
     * storing hits.
     */
    protected boolean isHitArrayNeeded = true;

    //for excluding atoms from the match
    private int[] excludedAtoms;
    /**
     * Count of the sorted, duplicate-free molecule indices in excludedAtoms; -1 before the first
     * exclusion.
     */
    private int excludedAtomsLength = -1;

    /**
     * Marks the instance that holds the query; several initialization steps take their query
     * branch when it is set.
     */
    protected boolean _IAmTheQuery = false;
    // whether a source value with zero mapping number is found in the map
    protected boolean foundZeroLineInMap = false; 

    // whether to prohibit matching atoms with zero mapping number in atom maps
    boolean isZeroLineProhibited = true; 

    // component array, which describes which component belongs to each atom
    protected int[] component = null; 

    protected static final int NOT_MATCHING = -2;

    // chemical topological invariant constants
    protected static final int CTI_COUNT = 4;
    /**
     * Layout of one ctiRecords entry of CTI_COUNT ints: the double bond entry, a neighbour on the
     * lower-indexed end, a neighbour on the other end, and the stereo value masked to 448.
     */
    protected static final int CTI_INDEX_DB = 0; // double bond
    protected static final int CTI_INDEX_A1 = 1; // odd neighbour
    protected static final int CTI_INDEX_A2 = 2; // even neighbour
    protected static final int CTI_INDEX_TYPE = 3; // type of bond stereo: cis, trans or none


    /**
     * Upper bound on the neighbours collectNeighbors gathers, matching the sizes of neib1 and
     * neib2.
     */
    private static final int CTI_MAX_NEIB = 10;

    // -----------------------------------------------------

    protected int ctiRecordsLength = 0;
    /**
     * Flat records of CTI_COUNT ints each; ctiRecordsLength counts records, not ints.
     */
    protected int[] ctiRecords = null;

    /**
     * Built by initDBSWaitsFor: for each record, the highest search index among its four atoms,
     * with dBSRecord holding the matching record number.
     */
    protected int[] dBSWaitsFor = null;
    protected int[] dBSRecord = null;

    /**
     * Set per double bond entry when, in stereo model 1, the neighbours on one end have equal
     * graph invariants.
     */
    private boolean[] isSymmetrical = null;
    /**
     * True when any node has more neighbours, folded H included, than 4, or than 3 for the
     * cis/trans variant; preCheck then skips its stereo shortcuts.
     */
    private boolean hasMultiValent = false;

    /**
     * Per node: isMultivalent with the tetrahedral limit of 4 (multiValentV) and with the
     * cis/trans limit of 3 (multiValentVCisT).
     */
    private boolean[] multiValentV = null;

    private boolean[] multiValentVCisT = null;

    // end chemical topological invariant

    protected Molecule molecule;

    /**
     * Cleared together with the SMARTS atom trees in unInitialize.
     */
    HashMap recursiveSmartsResults = null;

    // Inner options cached from searchOptions.

    private boolean optIsPerfectSearch = false;
    /**
     * Copied from searchOptions by initSearchOptionVariables on every initSearch, so the
     * comparison paths read plain fields.
     */
    private boolean optIsExactQueryAtomMatching = false;
    private boolean optIsExactBondMatching = false;
    private boolean optHasUserComparators = false;
    private int optRadicalMatching = 0;
    private int optIsotopeMatching = 0;
    private int optChargeMatching  = 0;
    private boolean optIsExactStereoMatching = false;
    private boolean optCheckSpHyb = false;

    // --------------------------------------------------------------------------------

    private boolean isTetrahedralStereoSearch = true;
    private boolean isDoubleBondStereoSearch = true;
    /**
     * True while the search runs without component checks; findNext0 turns it off once the step
     * count reaches getExhaustiveModeLimit.
     */
    private boolean isFastSearch = true;
    /**
     * Atom counts per atomic number from 2 to 108, with the highest atomic number seen in the
     * length field; built lazily by initStats and reset by unInitialize.
     */
    private int[] stat_atomTypeCounts = null;
    private int stat_atomTypeCountsLength = 0; 
    /**
     * Bond counts by type 1 to 4, counting only bonds whose two ends both have atomic numbers from
     * 2 to 108.
     */
    protected int[] stat_bondTypeCounts = null;

    /**
     * Guards calculateComponents so components are computed once per initialization.
     */
    private boolean isComponentInitialized = false;
    /**
     * SMARTS atom expression trees indexed by molecule atom index, prepared for the query by
     * SmartsAtomMatcher.
     */
    public SimpleNode[] smartsAtomTrees = null;
    /**
     * Records which target data the query needs; the target copies the query's indicator in
     * unInitialize and initSearch, so it computes only what is asked for.
     */
    InitializationIndicator targetInit = new InitializationIndicator();
    /**
     * Ring classifier of the target, built when ring membership is needed or on the first
     * isTargetRingBond call.
     */
    RingClassifier targetRingClassifier = null;
    /**
     * Bond topology flags per bond entry, allocated only when some bond has a non-zero topology.
     */
    int[] bondTopology = null;
    public SimpleNode[] smartsBondTrees = null;
    /**
     * SMARTS bond expressions by bond entry; when present, compareBonds uses them instead of the
     * plain bond type.
     */
    String[] smartsBondQueries = null; // SMARTS bond expressions by bond position
    /**
     * c property per query node; on the target, the fragment id of each node.
     */
    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1; 
    /**
     * Reset in initMaps; when it is set and SMARTS trees exist, testChirality evaluates the SMARTS
     * atom trees again on the full hit.
     */
    boolean needToRepeatChiralCheck = false;

    /**
     * The query as given, kept when AtomRearranger produced a different atom order; null when the
     * order is unchanged.
     */
    private Molecule origQuery;
    /**
     * queryRearrangedToOrig maps a rearranged index to the given index, and queryOrigToRearranged
     * maps the other way.
     */
    private int[] queryRearrangedToOrig;
    private int[] queryOrigToRearranged;
    /**
     * Query chiral nodes sorted by chiralAtomWaitsFor, the highest search index among each node
     * and its neighbours, so testChiralityInTheMiddle can check a node as soon as its last
     * neighbour is placed.
     */
    private int[] chiralAtoms;
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;

    /**
     * Volatile so that a stop from another thread is seen by the loops in initMaps and findNext0.
     */
    protected volatile boolean stopping = false; // set by stop()

    /**
     * Lone pairs per node: on the query, counted from bonded lone pair atoms; on the target,
     * getLonePairCount plus bonded lone pair atoms.
     */
    private int[] lPCount;

    /**
     * hasLP is set when the molecule has lone pair atoms, and lpIndices keeps their molecule
     * indices in order.
     */
    private boolean hasLP;
    private IntVector lpIndices;

    protected int[] neib1 = new int[CTI_MAX_NEIB];
    protected int[] neib2 = new int[CTI_MAX_NEIB];

    boolean exactIsotopeFailed = false;

    /**
     * Every comparator added with addComparator; setQueryForComparators and
     * setTargetForComparators sort them into usedMolComparators and maybeUsedMolComparators.
     */
    ArrayList molcomparators = new ArrayList();
    /**
     * Comparators consulted during matching; holds at most one comparator of each class.
     */
    ArrayList usedMolComparators = null;
    ArrayList maybeUsedMolComparators = new ArrayList(); // will be usedMolComparators
                         // or empty. Can contain
                         // different MolComparators

    /**
     Array of the user defined MolComparators.
    */
    MolComparator[] userDefinedComparators = null;

    /**
     * Keeps createMolComparators from adding the standard comparators again on later searches.
     */
    boolean areStandardMolComparatorsAdded = false;

    /**
     * Polymer transformer shared by both sides; null when polymer matching does not apply.
     */
    PolymerMatcher polymerSU = null;

    /**
     * FINEST on this logger turns on verbose output in initSearch; the duplicate logger reports
     * diagonal cells that fail in initMaps.
     */
    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");

    private static final Logger duplicateLogger =
            Logger.getLogger(StructureSearch.class.getName() + ".duplicate");

    /**
     * Read by preCheck: a Markush search skips the atom and bond count comparison.
     */
    protected boolean isMarkushSearch = false;

    private static final int LOWMEM_MODE_AUTO = 0;
    private static final int LOWMEM_MODE_ON = 1;
    private static final int LOWMEM_MODE_OFF = 2;

    private int lowMemMode = LOWMEM_MODE_AUTO;
    private int currLowMemMode  = LOWMEM_MODE_OFF;

    private static final long LOWMEM_MODE_LIMIT = 1024 * 1024;

    /**
     * True when some stereo node has a parity without bit 4; preCheck rejects a target that lacks
     * it while the query has it.
     */
    private boolean hasSpecificAtomStereo = false;

    /**
     * In exact query atom matching, getQueryAromaticity shifts the query's own aromaticity by this
     * amount, and compareAromaticity compares value >> 5 on both sides.
     */
    public static final int QUERY_AROMATICITY_SHIFT = 5;
    /**
     * 3 << 5, that is 0x60: the two bits that hold the shifted copy.
     */
    private static final int QUERY_AROMATICITY_MASK = 3 << QUERY_AROMATICITY_SHIFT;

    /** When query aromaticity information has to be forgotten: there is aromatic and aliphatic
        atom in the query */
    protected boolean hasAmbigArom = false;

    /**
     * Group number that initChirality gives to unlabelled stereocentres it puts into group type 3
     * when stereo is not absolute.
     */
    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    /**
     * Maps an uppercase alias to its position in the token list built in the static block below.
     */
    public static final Hashtable<String, Integer> SPECIAL_PSEUDO_INDEXES;

    /**
     * Returns -1 for any alias missing from the table; callers uppercase the alias first.
     */
    protected int getSpecialPseudoIndex(String key) {
        Integer v = SPECIAL_PSEUDO_INDEXES.get(key);
        if (v == null) {
            return -1;
        }
        return v.intValue();
    }

    /**
     * index is a molecule atom index into atoms; the alias is uppercased so that lowercase aliases
     * find their entry.
     */
    protected int getSpecialPseudoIndex(int index) {
        return getSpecialPseudoIndex(atoms[index].getAliasstr().toUpperCase());
    }

    private int steps = -1;
    /**
     * createMolComparators passes the same text as a literal for search type 5.
     */
    public static final String DUPLICATE_CHECK_MARKER = "[DUP]";

    /**
     * Positions in the SPECIAL_PSEUDO_INDEXES token list; G1 to G18 take 1 to 18, so a Gn index
     * equals the group number checked against PeriodicSystem.getColumn.
     */
    public static final int PSEUDO_IDX_AH      = 0;
    public static final int PSEUDO_IDX_G1      = 1;
    public static final int PSEUDO_IDX_G14     = 14;
    public static final int PSEUDO_IDX_G17     = 17;
    public static final int PSEUDO_IDX_QH      = 19;
    public static final int PSEUDO_IDX_M       = 20;
    public static final int PSEUDO_IDX_MH      = 21;
    public static final int PSEUDO_IDX_X       = 22;
    public static final int PSEUDO_IDX_XH      = 23;

    static { 
      // Tokens get 0, 1, 2 and so on in order, so AH is 0, G14 is 14, QH is 19 and XH is 23.
      SPECIAL_PSEUDO_INDEXES = new Hashtable<String, Integer>(30);
      StringTokenizer st = new StringTokenizer("AH G1 G2 G3 G4 G5 G6 G7 G8 G9 G10 G11 G12 G13 G14 G15 G16 G17 G18 QH M MH X XH");
      int i = 0;
      while (st.hasMoreElements()) {
        SPECIAL_PSEUDO_INDEXES.put(st.nextToken(), new Integer(i++));
      }
    }

    /**
     * Number of multicenter atoms counted in initMolecule; they get no search node of their own.
     */
    private int multiCenterCount = 0;

    /**
     * Only the hit list is created here; query, target and options are set later.
     */
    public StructureSearch() {
        hits = new ArrayList<SearchHit>();
    }

    /**
     * The query is the sub instance's own stored molecule, which may be a clone with expanded
     * Sgroups or a rearranged copy.
     */
    @Override
    public Molecule getQuery() {
        return sub != null ? sub.getTarget() : null;
    }

    /**
     * A new query side is created on every call, so earlier exclusions and arrays of the query are
     * dropped. The query flag is set before sub.setTarget stores the molecule, and clearMatch runs
     * on this side in between.
     */
    @Override
    public void setQuery( Molecule mol) {
        createSub(mol);
        sub._IAmTheQuery = true;

        queryPropertiesInitialized = false;
        chiralityInitialized = false;

        clearMatch();
        sub.setTarget(mol);
        unInitialize();
    }

    /**
     * Hook for a subclass that needs a query side of its own type; the query molecule is not used
     * here.
     */
    protected void createSub(Molecule query) {
        sub = new StructureSearch();
    }

    /**
     * The exclusion has to follow setQuery, because excludeAtoms checks indices against sub's
     * molecule.
     */
    @Override
    public void setQuery( Molecule mol, int[] exclude) {
        setQuery(mol);
        sub.excludeAtoms(exclude);
    }

    @Override
    public Molecule getTarget() {
        return molecule;
    }

    /**
     * A molecule with Sgroups is cloned and expanded so the caller's molecule is not changed, and
     * the original is used if expansion fails. A null target releases target memory. Any exclusion
     * is reset, which is why setTarget(mol, exclude) sets it again afterwards.
     */
    @Override
    public void setTarget(Molecule mol) {
        Molecule molClone = mol;
        if (mol == null) {
            freeTargetMemory();
        } else if (mol.getSgroupCount() > 0) {
            molClone = (Molecule) mol.clone();
            if (!molClone.expandSgroups()) {
                molClone = mol;
            }
        }
        molecule = molClone;
        excludedAtoms = null;
        excludedAtomsLength = -1;

        clearMatch();
        unInitialize();
    }

    /**
     * Comparators also get a null target so they no longer refer to the old molecule.
     */
    private void freeTargetMemory() {
        molecule = null;
        map = null;
        zeroedMapIdx = null;
        zmapIdxPos = null;
        for (int i = 0; i < molcomparators.size(); i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setTarget(null);
        }
        atoms = null;
        atomsLength = -1;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
        excludeAtoms(exclude);
    }

    /**
     * The comparator gets this search as its searcher; it is sorted into the used lists only at
     * the next initSearch.
     */
    public void addComparator( MolComparator mc) {
        molcomparators.add(mc);
        mc.setSearcher(this);
    }

    /**
     * Initializes the user defined MolComparators.
     */
    public void initUserComparators() {
        // Reads the comparators from the options and starts each one with the query molecule, the
        // target and this search. It then clears the options' change flag, so initSearch does not
        // repeat this until they change again.
        if (optHasUserComparators) {
            userDefinedComparators = searchOptions.getUserComparators();
            for (int i = userDefinedComparators.length - 1; i >= 0; i--) {
                userDefinedComparators[i].initAll(sub.molecule, molecule, this);
            }
            searchOptions.clearChangesInUserComparators();
        } else {
            userDefinedComparators = null;
        }
    }

    /**
     * Stores the valid indexes of the exclude array sorted and without duplicates.
     */
    private final void excludeAtoms( int[] exclude) {
        // exclude atoms
        int ec = (exclude == null || exclude.length == 0 ) ? 0 : exclude.length;
        // Resets any earlier list so that a new call replaces it rather than adding to it; a
        // length of -1 stays -1 when nothing is excluded.
        if (excludedAtomsLength > 0) {
            excludedAtomsLength = 0;
        }
        if ( ec == 0 ) {
            return;
        }
        excludedAtoms = ArrayTools.initArray(excludedAtoms, ec, -1);
        excludedAtomsLength = 0;
        int ac = molecule.getAtomCount();
        for ( int e,  i = 0; i < ec; i++) {
            e = exclude[i];
            // Indices outside the target's atom range are dropped silently.
            if ((e > -1) && (e < ac)) {
                excludedAtoms[excludedAtomsLength] = e;
                excludedAtomsLength++;
            }
        }
        // Sorting places duplicates next to each other; the loop shifts the tail left over each
        // repeat and rechecks the same position. For example, {5, 2, 5, -1} leaves {2, 5} with
        // length 2.
        Arrays.sort(excludedAtoms, 0, excludedAtomsLength);
        for ( int i = 0; i < (excludedAtomsLength - 1); i++) {
            if (excludedAtoms[i] == excludedAtoms[i + 1]) {
                System.arraycopy(excludedAtoms, i + 1, excludedAtoms, i, excludedAtomsLength - i - 1);
                excludedAtomsLength--;
                i--;
            }
        }
    }

    /**
     * this method adds an extra excluded atom to the excluded atom array on an ordered way
     */
    private final void addExcluded( int ex) {
        int foundIndex = ArrayTools.binarySearch(excludedAtoms, ex, 0, excludedAtomsLength - 1);
        // the element is already contained in the array
        if (foundIndex >= 0) {
            return;
        }
        excludedAtoms = ArrayTools.extendArray(excludedAtoms, excludedAtomsLength + 1);
        int insertionPoint = -foundIndex - 1;
        if (insertionPoint < excludedAtomsLength) {
            System.arraycopy(excludedAtoms, insertionPoint, excludedAtoms, insertionPoint + 1, 
                    excludedAtomsLength - insertionPoint);
        }
        excludedAtoms[insertionPoint] = ex;
        if (excludedAtomsLength == -1) {
            excludedAtomsLength = 1;
        } else {
            excludedAtomsLength++;
        }
    }

    /**
     * Counts refer to the query side's list.
     */
    public final int excludedQueryAtomCount() {
        return sub != null && sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0;
    }

    public final int excludedTargetAtomCount() {
        return (excludedAtomsLength > 0) ? excludedAtomsLength : 0;
    }

    /**
     * This method will force re-initialization of the target and query molecule
     * before the search starts.
     */
    public void unInitialize() {
        // Clears all initialization flags and hits so that the next initSearch rebuilds
        // everything. On the target side the indicator is refilled from the query's, so the target
        // keeps computing what the query asked for; the SMARTS trees and their results are dropped
        // along with it.
        initialized = false;
        queryPropertiesInitialized = false;
        chiralityInitialized = false;
        isComponentInitialized = false;
        clearHits();

        if (targetInit != null) {
            targetInit.clear();
            if (!_IAmTheQuery && sub != null) {
                targetInit.fill(sub.targetInit);
            }
            smartsAtomTrees = null;
            if (recursiveSmartsResults != null) {
                recursiveSmartsResults.clear();
            }
        }
        // A zero length makes statCheck rebuild the statistics, and -1 on aromaticLength marks
        // aromaticity as absent until initAromatic runs.
        stat_atomTypeCountsLength = 0;
        aromaticLength = -1;
        bondTopology = null;

        hasLP = false;
        if (lpIndices != null) {
            lpIndices.removeAllElements();
        }
        gParity = null; 
        isSymmetrical = null;
    }

    /**
     * Checks whether the atom with the given index is excluded.
     * If the query atoms were rearranged, the index is mapped back to
     * the original query index first.
     */
    public final boolean isExcluded( int index) {
        // Binary search over the sorted list. On the query side the argument is a rearranged index
        // and is mapped back first, because exclusions were given in the caller's atom order.
        if (excludedAtomsLength <= 0) {
            return false;
        }
        index = queryRearrangedToOrig != null ? queryRearrangedToOrig[index] : index;
        int foundIndex = ArrayTools.binarySearch(excludedAtoms, index, 0, excludedAtomsLength - 1);
        return foundIndex >= 0;
    }

    /**
     * Collects the neighbors of the given atom connected by single or aromatic bonds,
     * except the one along the given bond. At most CTI_MAX_NEIB neighbors are collected.
     * @param atomidx index of the atom
     * @param bondIdx index of the bond to omit
     * @param neib array for neighbor indexes
     * @return number of neighbors collected
     */
    private final int collectNeighbors( int atomidx, int bondIdx, int[] neib) {
        // Walks node atomidx's bond entries and keeps the other end of each entry of type 1 or 4
        // other than bondIdx; it stops after CTI_MAX_NEIB, so neib is never overrun.
        int c = 0;
        for ( int index,btype,otherAtomIdx,ii = 0 ; ii < abonds[atomidx] ; ii++) {
            index = bondidx[atomidx] + ii;
            btype = btyp[index];
            if ( index != bondIdx && ( btype == 1 || btype == 4)) {
                otherAtomIdx = bto[index];
                neib[c++] = otherAtomIdx;
                if (c == CTI_MAX_NEIB) {
                    return c;
                }
            }
        }
        return c;
    }

    /**
     * Only sets the flag; initMaps and findNext0 check it and return.
     */
    @Override
    public void stop() {
        stopping = true;
    }

    /**
     * this method stores the chemical topological invariant values corresponding to a double bond
     * bondIdx: the bond which is stored
     * bond: the actual bond
     * atom1Idx/2 : the atoms of the double bond
     */
    protected void storeCTIForBond( int bondIdx, MolBond bond, int atom1_idx, int atom2_idx) {
        // Ordering the ends puts the lower search index first, so CTI_INDEX_A1 always holds a
        // neighbour of the lower end.
        if (atom1_idx > atom2_idx) {
            int t = atom1_idx;
            atom1_idx = atom2_idx;
            atom2_idx = t;
        }
        MolAtom atom1 = atoms[atomIdxInAtomsArray[atom1_idx]];
        int singleNeibCount1 = collectNeighbors(atom1_idx, bondIdx, neib1);
        MolAtom atom2 = atoms[atomIdxInAtomsArray[atom2_idx]];
        int singleNeibCount2 = collectNeighbors(atom2_idx, bondIdx, neib2);

        boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1, atom2);
        int totalCovalentBondCount1 = getCovalentBondCount(atom1);
        int totalCovalentBond2 = getCovalentBondCount(atom2);

        // Records are kept only when both ends have at least one single or aromatic neighbour
        // besides each other and at most three bonds other than type 9.
        if (!(singleNeibCount1 > 0 && totalCovalentBondCount1 <= 3
              && singleNeibCount2 > 0 && totalCovalentBond2 <= 3)) {
            return; // do not store DBS value: invalid bond stereo
        }
        for ( int j = 0; j < singleNeibCount1; j++) {
            for ( int k = 0; k < singleNeibCount2; k++) {
                int n1, n2, type;
                // A wiggly bond records every neighbour pair with all three bits, 448; the query
                // side then skips storing these unless the search is perfect.
                if (isWigglyDoubleBond) {
                    type = 448;
                } else {
                    n1 = atomIdxInAtomsArray[neib1[j]];
                    n2 = atomIdxInAtomsArray[neib2[k]];
                    // A neighbour that is an added implicit hydrogen has no molecule atom; the
                    // query and perfect search skip the pair, while the target records -1.
                    if (n1 >= 0 && n2 >= 0) {
                        type = getStereo2(molecule, bond, atoms[n1], atoms[n2]);
                    } else {
                        if (_IAmTheQuery || optIsPerfectSearch) {
                            continue;
                        }
                        type = -1;
                    }
                }
                if (searchOptions.verbose) {
                    printDBS(neib1[j], atom1_idx, atom2_idx, neib2[k], type);
                }
                // The target keeps every record; the query keeps only records without all three
                // bits, unless perfect search keeps them all.
                if (!_IAmTheQuery || optIsPerfectSearch || (type & 448) != 448) {
                    storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                }
            }
        }
    }

    /**
     * Counts the atom's bonds of every type except 9.
     */
    private int getCovalentBondCount( MolAtom atom1) {
        int c = 0;
        for ( int i = atom1.getBondCount() - 1; i >= 0; i--) {
            MolBond b = atom1.getBond(i);
            int bt = b.getType();
            if (bt != 9) {
                c++;
            }
        }
        return c;
    }

    /**
     * Whether the stereo model is 2 is passed as the flag to Molecule.getStereo2; the result keeps
     * only bits 64, 128 and 256.
     */
    private int getStereo2( Molecule molecule2, MolBond bond, MolAtom atom1, MolAtom atom2) {
        boolean ssho = searchOptions.getStereoModel() == 2;
        return molecule2.getStereo2(bond, atom1, atom2, ssho) & 448;
    }

    /**
     * An end with more than three bonds counts as wiggly too. Otherwise the bond is wiggly when a
     * bond whose first atom is one of the ends has stereo value 48 as seen from that end.
     */
    protected boolean isWigglyDoubleBond( MolAtom atom1, MolAtom atom2) {
        int bc1 = atom1.getBondCount();
        int bc2 = atom2.getBondCount();
        if (bc1 <= 3 && bc2 <= 3) {
            for ( int i = 0; i < bc1; i++) {
                MolBond neighbourBond = atom1.getBond(i);
                int stereo1 = neighbourBond.getStereo1(atom1);
                if (stereo1 == 48 && atom1 == neighbourBond.getAtom1()) {
                    return true;
                }
            }
            for ( int i = 0; i < bc2; i++) {
                MolBond neighbourBond = atom2.getBond(i);
                int stereo1 = neighbourBond.getStereo1(atom2);
                if (stereo1 == 48 && atom2 == neighbourBond.getAtom1()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Appends one record by growing ctiRecords to hold CTI_COUNT more ints, and marks this side as
     * having double bond stereo.
     */
    protected void storeCTInfo( int bondIdx, int neibOne, int neibTwo, int type) {
        ctiRecords = ArrayTools.extendArray(ctiRecords, (ctiRecordsLength + 1) * CTI_COUNT);
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_DB] = bondIdx;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A1] = neibOne;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A2] = neibTwo;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_TYPE] = type;
        ctiRecordsLength++;
        hasDoubleBondStereo = true;
    }

    /**
     * Requires the stereo search flag and one of these: this is the query, exact stereo matching
     * is on, there is no query side yet, or the query has double bond stereo. The bond must then
     * be of type 2. Outside exact matching, the query also needs matching mode 0, or mode 1 with a
     * bond flagged 512 or an input format that isDaylightFormat accepts.
     */
    protected boolean isCTCheckNeeded( MolBond bond, boolean daylightFormat) {
        if ((_IAmTheQuery || optIsExactStereoMatching || sub == null || sub.hasDoubleBondStereo) &&
                isDoubleBondStereoSearch) {
            if (bond.getType() == 2 &&
                    ((optIsExactStereoMatching ||
                    (!_IAmTheQuery || searchOptions.getDoubleBondStereoMatchingMode() == 0))
                    || (searchOptions.getDoubleBondStereoMatchingMode() == 1 &&
                    (daylightFormat || ((bond.getFlags() & 512) == 512))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one line to standard error: the four atoms, then C, T and U for bits 128, 64 and 256,
     * or IMP for -1.
     */
    protected void printDBS( int neighbour1Idx, int atom1Idx, int atom2Idx, int neighbour2Idx, int bondType) {
        System.err.print(_IAmTheQuery ? "Query : " : "Target: ");
        System.err.print("[" + neighbour1Idx + "]-[" + atom1Idx + "]=[" + atom2Idx + "]-[" + neighbour2Idx + "] : ");
        if (bondType == -1) {
            System.err.print("IMP");
        } else {
            System.err.print((bondType & 128) > 0 ? "C" : " ");
            System.err.print((bondType & 64) > 0 ? "T" : " ");
            System.err.print((bondType & 256) > 0 ? "U" : " ");
        }
        System.err.println("");
    }

    /**
     * Restores Indexes of target hit
     *
     * @param hit  Hit indexes to be restored.
     */
    final int[] restoreSingleHitIndexes( int[] hit) {
        // The result has one slot for every query molecule atom: active atoms, multicenters, lone
        // pairs and excluded atoms. Slots are walked in query molecule order while j advances only
        // over atoms that have a search node, so hit[j] lines up with query search index j. Added
        // hydrogen nodes of the query lie past sub.atomsLength and get no slot.
        int r = sub.getTotalOrigAtoms() + sub.multiCenterCount +
                (sub.hasLP ? sub.lpIndices.size() : 0) + 
                (sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0);
        int[] result = new int[r];
        int j = 0, k = 0;
        int atno;
        int totalOrigAtoms = getTotalOrigAtoms();
        for (int i = 0; i < sub.atomsLength; i++) {
            atno = sub.atoms[i].getAtno();
            // Markers: Integer.MIN_VALUE + 7 for excluded atoms or hydrogens dropped in mode 0, +
            // 2 for multicenters, + 3 for an unmappable added hydrogen; lone pair slots are
            // skipped here and filled after the loop.
            if (sub.isExcluded(i) || isNonInitH(atno)) {
                result[k] = -2147483641; //Integer.MIN_VALUE + 7;
                k++;
            } else {
                if (atno == 137) {
                    result[k] = -2147483646; //Integer.MIN_VALUE + 2;
                    k++;
                } else if (atno != 130) {
                    // A target node at or past the target's original atom count is an added
                    // implicit hydrogen. It is reported as the negative molecule index of its only
                    // neighbour, so a hydrogen on target atom 5 gives -5; neighbour 0 becomes
                    // MIN_VALUE so it is not mistaken for atom 0.
                    if (hit[j] >= totalOrigAtoms) {
                        if (isUnMappableHit(hit[j])) {
                            result[k] = -2147483645; //Integer.MIN_VALUE + 3;
                        } else {
                            result[k] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]];
                            if (result[k] == 0) {
                                result[k] = Integer.MIN_VALUE;
                            }
                        }
                    } else {
                        result[k] = atomIdxInAtomsArray[hit[j]];
                    }
                    j++;
                }
                k++;
            }
        }

        // A query lone pair reports the negation of its neighbour's result, so if the neighbour
        // went to target atom 7 the lone pair gets -7; an isolated lone pair gets MIN_VALUE + 4.
        if (sub.hasLP) {
            for ( int l = 0; l < sub.lpIndices.size(); l++) {
                int lpIndex = sub.lpIndices.elementAt(l);
                MolAtom lpAtom = sub.atoms[lpIndex];
                int lpHitValue = -2147483644; // Integer.MIN_VALUE + 4;
                if (lpAtom.getBondCount() > 0) {
                    int qNIndex = sub.molecule.indexOf(lpAtom.getLigand(0));
                    lpHitValue = -result[qNIndex];
                    if (lpHitValue == 0) {
                        lpHitValue = Integer.MIN_VALUE;
                    }
                }
                result[lpIndex] = lpHitValue;
            }
        }
        return result;
    }

    /**
     * Hook for subclasses; returning true makes an added hydrogen hit report MIN_VALUE + 3.
     */
    protected boolean isUnMappableHit( int i) {
        return false;
    }

    protected SearchHit restoreHitIndexes(SearchHit searchHit) {
        int[] hit = searchHit.getSingleHit();
        searchHit.setSingleHit(restoreSingleHitIndexes(hit));
        return searchHit;
    }


    /**
     * Atom count minus excluded atoms, lone pairs and multicenters, which is where added implicit
     * hydrogen nodes start in mode 2; for 10 atoms with 1 excluded atom and 1 lone pair it gives
     * 8.
     */
    private int getTotalOrigAtoms() {
        int r = atomsLength;
        if (excludedAtomsLength > 0)
            r -= excludedAtomsLength;
        if (hasLP)
            r -= lpIndices.size();
        r -= multiCenterCount;
        return r;
    }

    /**
     * rearranges the indices of a non-query-h-excluded atom hit array with the query-related index arrays in order to get the right indexing
     */
    final int[] restoreRearrangedSingleHitIndices(int[] hit) {
        // Scatters the hit back into the given query order with origHit[queryRearrangedToOrig[i]]
        // = hit[i]; with newToOld {2, 0, 1} and hit {7, 8, 9} the result is {8, 9, 7}.
        if (isHitArrayNeeded && sub.queryRearrangedToOrig != null) {
            int[] origHit = new int[hit.length];
            for (int i = 0; i < hit.length; i++)
                origHit[sub.queryRearrangedToOrig[i]] = hit[i];
            return origHit;
        }
        return hit;
    }

    protected SearchHit restoreRearrangedHitIndices(SearchHit searchHit) {
        int[] singleHit = searchHit.getSingleHit();
        int[] origHit = restoreRearrangedSingleHitIndices(singleHit);
        searchHit.setSingleHit(origHit);
        return searchHit;
    }

    /**
     * converts the hit indices back to the ones refering to the original target graph
     */
    int[] restorePolymerTransformation(int[] actHit) {
        // Applies only when handlePolymers built a matcher.
        if (polymerSU != null) {
            actHit = polymerSU.restoreHitIndexes(actHit);
        }
        return actHit;
    }

    /**
     * This method must be called, if any of the derived class "dirtied" the search. Dirty means that the black box
     * data structures is rebuild.
     */
    protected void initSearch() throws SearchException {
        // Dirty options force a full rebuild. The steps run in a fixed order: options go to both
        // sides, the query's atoms and graph are built before the target's so that targetInit can
        // copy what the query needs, and comparators get their query before their target.
        if (searchOptions.isDirty())
            unInitialize();
        clearHits();

        selectStereoModel();
        initSearchOptionVariables();
        sub.setSearchOptions(searchOptions);

        // FINEST logging turns on verbose output for this search.
        searchOptions.verbose |= logger.isLoggable(Level.FINEST);
        sub.initSearchOptionVariables();

        // initialize stereo options
        sub.getSearchOptions().setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());

        // Polymer transformation runs before initAtoms, so atoms are read from the transformed
        // molecules.
        if (!sub.initialized) {
            handlePolymers(true);
            sub.initAtoms();
            targetInit.fill(sub.targetInit);
        }
        if (!this.initialized) {
            handlePolymers(false);
            this.initAtoms();
        }

        // selectInitMode needs the atoms of both sides and may call setInitMode, which
        // uninitializes, so it runs before the graph arrays are built.
        selectInitMode();

        if (!areStandardMolComparatorsAdded) {
            createMolComparators();
            areStandardMolComparatorsAdded = true;
        }
        if (searchOptions.hasChangesInUserComparators()) //here we add the user comparators, but we only need to do this if there were any changes in this
            //field of the search options since last time
            initUserComparators();


        // The query's graph arrays come first; the target copies the query's indicator right
        // after, so initMolecule on the target sees, for example, a need for all hydrogens.
        if (!sub.initialized) {
            sub.initMolecule();
            targetInit.fill(sub.targetInit);
            setQueryForComparators();
        }
        // Query properties and aromaticity are also built first, because the target's versions
        // depend on sub.hasQueryProperty and sub.aromaticLength.
        if (!sub.queryPropertiesInitialized) {
            sub.initQueryProperties();
            sub.initAromatic();
            targetInit.fill(sub.targetInit);
        }


        if (!this.initialized) {
            initMolecule();
            setTargetForComparators();
        }
        if (!this.queryPropertiesInitialized) {
            initQueryProperties();
            this.initAromatic();
        }

        // The target's chirality is built only when the query has atom stereo, the indicator asks
        // for chirality, or exact stereo matching is on.
        if (isTetrahedralStereoSearch && !sub.chiralityInitialized)
            sub.initChirality();
        if (isTetrahedralStereoSearch && !this.chiralityInitialized && (sub.hasAtomStereo || targetInit.isChiralityNeeded || optIsExactStereoMatching))
            this.initChirality();

        if (optCheckSpHyb)
            initHybridization(); // only needed if sp hybridization is checked during matching

        // Each search begins in fast mode, without component checks.
        isFastSearch = true;

        searchOptions.setDirty(false);

        // Hook for subclasses, called last so that any matcher sees both sides fully built.
        this.createHomologyMatchers();
    }

    /**
     * Keeps the same list object; storeHit adds copies to it.
     */
    protected void clearHits() {
        hits.clear();
    }

    /**
     * Initializes variables (for speeding up search)
     * that depend on search options, but valid for
     * a whole search session.
     */
    private void initSearchOptionVariables() {
        // Called on both sides, since each side reads its own cached options.
        optIsPerfectSearch = isPerfectSearchType();

        optIsExactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        optIsExactBondMatching = searchOptions.isExactBondMatching();

        optHasUserComparators = searchOptions.hasUserComparators();

        optRadicalMatching = searchOptions.getRadicalMatching();
        optIsotopeMatching = searchOptions.getIsotopeMatching();
        optChargeMatching = searchOptions.getChargeMatching();

        optIsExactStereoMatching = searchOptions.isExactStereoMatching();

        optCheckSpHyb = searchOptions.getCheckSpHyb();

        // Stereo search type 1 turns off both tetrahedral and double bond stereo.
        isTetrahedralStereoSearch = searchOptions.getStereoSearchType() != 1 &&
                !searchOptions.isIgnoreTetrahedralStereo();
        isDoubleBondStereoSearch = searchOptions.getStereoSearchType() != 1 &&
                !searchOptions.isIgnoreDoubleBondStereo();
    }

    /**
     * Replaces stereo model 3 by a concrete one depending on the search type.
     */
    protected void selectStereoModel() {
        // Stereo model 3 is replaced in the shared options: by 1 for search types 2 and 6, and by
        // 2 otherwise.
        MolSearchOptions mso = getSearchOptions();
        if (mso.getStereoModel() == 3) {
            if (mso.getSearchType() == 2 ||
                    mso.getSearchType() == 6
            ) {
                mso.setStereoModel(1);
            } else {
                mso.setStereoModel(2);
            }
        }
    }

    /**
     * Starts the transformation of the polymer structure units.
     *
     * @param transformQuery true to transform the query, false to transform the target
     */
    private void handlePolymers(boolean transformQuery) throws SearchException {
        // Transforms only when polymer matching is on, Markush is off and either side has a
        // polymer Sgroup; otherwise any earlier matcher is dropped.
        if (searchOptions.isPolymerMatching() && !searchOptions.isMarkushEnabled() &&
                (PolymerUtil.hasPolymerSgroup(sub.molecule) || PolymerUtil.hasPolymerSgroup(this.molecule))
                ) {
            transformPolymers(transformQuery);
        } else
            polymerSU = null;
    }

    /**
     * Performs the polymer transformation.
     */
    protected void transformPolymers(boolean transformQuery) throws SearchException {
        // The first call creates the shared matcher and recurses once for the opposite side, so
        // both sides are transformed on that call; later calls, with the matcher in place,
        // transform only the side asked for.
        if (polymerSU == null) {
            polymerSU = new PolymerMatcher();
            transformPolymers(!transformQuery);
            //sharing the same molcomparator object between the query and the target, since it stores polymer references (structure units)
            for (int i = 0; molcomparators != null && i < molcomparators.size(); i++)
                if (molcomparators.get(i) instanceof BracketComparator) {
                    polymerSU.setComparator((BracketComparator) molcomparators.get(i));
                    break;
                }

        }

        polymerSU.setSearchOptions(searchOptions);
        if (transformQuery) {
            polymerSU.setQuery(sub.molecule);
            polymerSU.transform(transformQuery);
        } else {
            polymerSU.setTarget(this.molecule);
            polymerSU.transform(transformQuery);
        }
    }

    /**
     * Runs a valence check on SMARTS queries when sp hybridization is checked.
     */
    private void doValenceCheckIfNeeded() {

        if (optCheckSpHyb && (sub.molecule.getInputFormat().equalsIgnoreCase("cxsmarts") || sub.molecule.getInputFormat().equalsIgnoreCase("smarts"))) {
            sub.molecule.valenceCheck();
            Object nonEnumerated = null;
            if ((nonEnumerated = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
                Molecule nonEnum = (Molecule) nonEnumerated;
                nonEnum.valenceCheck(); // noenum molecule valence might have changed compared to the enum mol
            }
        }

    }

    /**
     * Empty here; protected so a subclass can add matchers at the end of initSearch.
     */
    protected void createHomologyMatchers() {

    }

    /**
     * Calculates the hybridization states of the target and of the query
     * (or of its non-enumerated form, if present).
     */
    private void initHybridization() {
        // The query's hybridization is computed on its non-enumerated form when one is attached,
        // because checkSpHyb reads it from there.
        molecule.calcHybridization();
        Object nonEnumerated;
        if ((nonEnumerated = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule) nonEnumerated;
            nonEnum.calcHybridization();
        } else
            sub.molecule.calcHybridization();
    }

    /**
     * @param queryAtom  - query atom index
     * @param targetAtom - target atom index
     * @return true if the sp hybridizations match, if either of them is unknown (0),
     * or if an atom is not mapped to a molecule atom
     */
    private boolean checkSpHyb(int queryAtom, int targetAtom) {

        // Either side may be an added hydrogen node with no molecule atom, and then the check
        // passes. With a non-enumerated query, a rearranged index is mapped back before the atom
        // is read. For example, target state 2 and query state 0 pass, since 0 is unknown.
        if (atomIdxInAtomsArray[targetAtom] >= 0 && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
            int tHyb = molecule.getAtom(atomIdxInAtomsArray[targetAtom]).getHybridizationState();

            // get hybridization of query atom, which might be in the not enumerated molecule
            int qHyb = 0;
            Object nonEnumerated;
            if ((nonEnumerated = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
                Molecule nonEnum = (Molecule) nonEnumerated;
                int qInd = 0;
                if (sub.queryRearrangedToOrig == null)
                    qInd = sub.atomIdxInAtomsArray[queryAtom];
                else
                    qInd = sub.queryRearrangedToOrig[sub.atomIdxInAtomsArray[queryAtom]];
                qHyb = nonEnum.getAtom(qInd).getHybridizationState();
            } else
                qHyb = sub.molecule.getAtom(sub.atomIdxInAtomsArray[queryAtom]).getHybridizationState();
            if (tHyb == qHyb || (tHyb == 0 || qHyb == 0)) {
                return true;
            } else return false;

        }
        return true;
    }

    //these functions are needed by molcomparators
    private final void setTargetForComparators() {
        // Comparators the query left undecided get the target and move to the used list when
        // isUsefulForTarget reports 0; comparators already in use also get the target.
        int mcNo = maybeUsedMolComparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) maybeUsedMolComparators.get(i);
            mc.setTarget(this.molecule);
            if (mc.isUsefulForTarget() == 0)
                addToUsedMolComparators(mc); //based on the target properties, it will be possible to filter out the mc-s that are not useful.
        }
        if (usedMolComparators != null) {
            mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; i++) {
                MolComparator mc = (MolComparator) usedMolComparators.get(i);
                mc.setTarget(this.molecule);
            }
        }
    }

    /**
     * Runs on each query build. isUsefulForQuery 0 puts a comparator into use at once, 1 defers
     * the decision to the target, and any other value leaves it out.
     */
    private final void setQueryForComparators() {
        usedMolComparators = null;
        maybeUsedMolComparators.clear();
        int mcNo = molcomparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setQuery(sub.molecule);
            int usefulForQuery = mc.isUsefulForQuery();
            if (usefulForQuery == 0)
                addToUsedMolComparators(mc); //based on the query properties, it will be possible to filter out the mc-s that are not useful.
            else if (usefulForQuery == 1)
                maybeUsedMolComparators.add(mc);
        }
    }

    /**
     * Skips a comparator whose class is already in the list, so the first one of each class is
     * kept.
     */
    private final void addToUsedMolComparators(MolComparator mc) {
        if (usedMolComparators == null)
            usedMolComparators = new ArrayList<>();
        // we check if the same "kind" of MolComparator is already added (e.g. ar-ar)
        // if so, we skip this mc
        String currClassName = mc.getClass().getName();
        for (int i = 0; i < usedMolComparators.size(); i++) {
            if (currClassName.equals(
                    usedMolComparators.get(i).getClass().getName())) {
                return;
            }
        }
        usedMolComparators.add(mc);
    }

    /**
     * Adds the standard comparators (attached data, duplicate marker, brackets, reacting center).
     */
    protected void createMolComparators() {
        // Called once per search object. The bracket comparator is also handed to an existing
        // polymer matcher, and a reacting center comparator is always added.
        if (this.searchOptions.getAttachedDataMatch() != 0)
            addComparator(new DataSgroupComparator(this.searchOptions.getAttachedDataMatch(), this.searchOptions.getAttachedDataPrefixes()));

        if (this.searchOptions.getSearchType() == 5) {
            addComparator(new DataSgroupComparator(2, "[DUP]"));
        }

        if ((this.searchOptions.isMixSgroupMatching() || searchOptions.isPolymerMatching()) && !searchOptions.isMarkushEnabled()) {
            BracketComparator bComp = new BracketComparator();
            addComparator(bComp);
            if (this.polymerSU != null)
                polymerSU.setComparator(bComp);
        }
        addComparator(new ReactingCenterComparator());
    }

    /**
     * Sets the initialization mode of this search (target side) and of
     * its query sub search, depending on the implicit H matching option
     * and on the hydrogens present in the query and the target.
     */

    protected void selectInitMode() {
        // For implicit H matching 0 or 1, the modes grow with evidence. A query hydrogen (when
        // hits are needed or it is special) or a query atom that can carry H puts the target in
        // mode 2 and the query in 1, or in 2 for full fragment with exact radical, isotope or
        // charge matching. A special target hydrogen also raises both. Matching 2 and 3 set both
        // sides to 1 and to 0.
        int tm = 0, qm = 0;
        int impHMatch = searchOptions.getImplicitHMatching();
        if (impHMatch == 0 ||
                impHMatch == 1) {
            int i;
            int an;
            int ac = sub.atomsLength;
            for (i = 0; i < ac; i++) {
                an = sub.atoms[i].getAtno();
                if ((an == 1 && (isHitArrayNeeded || isSpecialH(sub.atoms[i], sub.molecule)))
                        || sub.canContainH(an, i))
                    break;
            }
            if (i < ac) {
                tm = Math.max(tm, 2); // hydrogens handled as molecule signature
                if (this.searchOptions.isFullFragment() &&
                        (optRadicalMatching == 1 ||
                                optIsotopeMatching == 1 ||
                                optChargeMatching == 1))
                    qm = Math.max(qm, 2); // hydrogens handled as molecule signature
                else qm = Math.max(qm, 1); // hydrogens excluded
            }

            if (qm == 0) {
                for (i = 0; i < preMatchLength; i++) {
                    if (isHydrogen(preMatchQueryAtoms[i], (sub.origQuery == null ? sub.molecule : sub.origQuery)))
                        qm = Math.max(qm, 1); // atom map on hydrogen needs the usage of excluded / wildcard H setting as well
                }
            }

            ac = this.atomsLength;
            if (tm == 2) {
                // we already know that hydrogens are needed for matching: do nothing
            } else {
                for (i = 0; i < ac; i++) {
                    an = atoms[i].getAtno();
                    if ((an == 1 && isSpecialH(atoms[i], molecule)))
                        break;
                }
                if (i < ac) {
                    tm = Math.max(tm, 2);
                    if (searchOptions.isFullFragment())
                        qm = Math.max(qm, 2); // hydrogens handled as molecule signature
                    else qm = Math.max(qm, 1); // hydrogens excluded
                }
            }

            // When the indicator copied from the query asks for all hydrogens, the target goes to
            // mode 2 and the query to at least 1.
            if (targetInit.isAllHydrogensNeeded) {
                tm = Math.max(tm, 2);
                if (qm == 0)
                    qm = Math.max(qm, 1); // hydrogens excluded
            }

            if (tm == 0) {
                for (i = 0; i < preMatchLength; i++) {
                    if (isHydrogen(preMatchTargetAtoms[i], molecule))
                        tm = Math.max(tm, 1); // atom map on hydrogen needs the usage of excluded / wildcard H setting as well
                }
            }

            // The target never uses a mode below the query's; for example query 2 and target 1
            // become 2 on both sides.
            if (tm < qm) tm = qm; // the target mode is at least the query mode
            setInitMode(tm);
        } else if (impHMatch == 2) {
            setInitMode(qm = 1);
        } else if (impHMatch == 3) {
            setInitMode(qm = 0);
        } else throw new AssertionError();
        // setInitMode on the query may call unInitialize. With the indicator set to null, that
        // call skips clearing the indicator and the SMARTS trees, so the query keeps what it has
        // already analysed.
        InitializationIndicator save_ti = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(qm);
        sub.targetInit = save_ti;
    }

    /**
     * Checks whether an atom of the given type can carry hydrogens
     * (bracket and query atom types, some special pseudo atoms).
     *
     * @param atomType atom type (atomic number)
     * @param index    atom index
     * @return true if the atom can contain H, otherwise false
     */
    private boolean canContainH(int atomType, int index) {
        // Types 128, 129, 133, 134 and 138 can carry H; type 136 can only for the aliases AH, G1,
        // QH, MH and XH, with indices 0, 1, 19, 21 and 23. index is a molecule atom index.
        if (atomType == 134 || atomType == 138 || atomType == 128
                || atomType == 129 || atomType == 133
                ) return true;
        if (atomType == 136) {
            int i = getSpecialPseudoIndex(index);
            if (i == 0 || i == 21 || i == 19 || i == 23 || i == 1)
                return true;
        }
        return false;
    }

    /**
     * A hydrogen is special when it is not bonded exactly once; has a mass number, charge, radical
     * or query bonds; is bound to another hydrogen; or sits on a two-bonded atom whose other bond
     * is a double bond with cis or trans stereo. selectInitMode keeps such hydrogens as graph
     * nodes.
     */
    private boolean isSpecialH(MolAtom atom, Molecule mol) {
        boolean isCTspecificH = false;
        if (atom.getBondCount() > 0) {
            MolAtom neighbor = atom.getLigand(0);
            int neighborBondCount = neighbor.getBondCount();
            if (neighborBondCount == 2) {
                MolBond bond = neighbor.getLigand(0) == atom ? neighbor.getBond(1) : neighbor.getBond(0);
                if (bond.getType() == 2) {
                    // if the double bond has a cis/trans configuration -- 128, 64 -- we treat
                    // this hydrogen as relevant for stereo calculations
                    MolAtom ctAtom1 = bond.getCTAtom1();
                    MolAtom ctAtom4 = bond.getCTAtom4();
                    if (ctAtom1 != null && ctAtom4 != null) {
                        int stereo = getStereo2(mol, bond, ctAtom1, ctAtom4);
                        if (stereo == 128 || stereo == 64) isCTspecificH = true;
                    }
                }
            }
        }

        return atom.getBondCount() != 1 || // hs without exactly one bond
                atom.getMassno() != 0 || atom.getCharge() != 0 || atom.getRadical() != 0 || atom.hasQueryBonds() || // is it a special atom?
                (atom.getBondCount() == 1 && atom.getLigand(0).getAtno() == 1) || // hydrogen bound to hydrogen (H2)
                isCTspecificH; // hydrogen on a double bond with cis/trans configuration
    }

    /**
     * Sets the initialization mode; uninitializes the search if the mode changes.
     */
    protected final void setInitMode(int mode) {
        // Does nothing when the mode is unchanged, so no rebuild happens.
        if (initMode != mode) {
            initMode = mode;
            unInitialize();
        }
    }

    /**
     * Returns initialization mode this search.
     */
    final int getInitMode() {
        return initMode;
    }

    /**
     * Gathers all necessary preprocessings, information
     * required for matching.
     *
     * @throws SearchException
     */
    protected void initMolecule() throws SearchException {
        // Builds the graph in two passes: the first counts nodes and bond entries for the mode,
        // the second fills charges, lists and bond entries. Mode 2 then appends the hydrogen
        // nodes, after which multivalence, SMARTS bond trees and cis/trans records follow.
        hasLP = false;

        int atomCount = atomsLength;
        int[] implicitHCounts = new int[atomCount];
        int explicitHCount = 0;
        int implicitHCount = 0;
        int nonieh = 0;
        int excludedCount = 0;
        int lonePairCount = 0; //lone pairs
        multiCenterCount = 0;
        idxAtomInMatomArray = ArrayTools.initArray(idxAtomInMatomArray, atomCount);
        idxAtomInMatomArrayLength = atomCount;
        int i;
        //counting hydrogens first, need to know their numbers
        for (i = 0; i < atomCount; i++) {
            if (isExcluded(i)) {
                ++excludedCount;
                continue;
            }
            int atno = atoms[i].getAtno();
            switch (atno) {
                case 1: //explicit hydrogen
                    ++explicitHCount;
                    break;
                case 130: //a LP
                    hasLP = true;
                    if (lpIndices == null) {
                        lpIndices = new IntVector();
                    }
                    lpIndices.addElement(i);
                    ++lonePairCount;
                    break;
                case 137: //multicenter
                    ++multiCenterCount;
                    break;
                default:
                    // Negative implicit counts are kept in implicitHCounts but left out of the
                    // total.
                    implicitHCounts[i] = atoms[i].getImplicitHcount();
                    if (implicitHCounts[i] >= 0) {
                        implicitHCount += implicitHCounts[i];
                    }
                    break;
            }
        }
        hasExplicitHydrogen = (explicitHCount != 0);
        // Node count is the atom count minus excluded atoms, lone pairs and multicenters; mode 0
        // also drops explicit hydrogens, and mode 2 adds one node per implicit hydrogen. For 6
        // atoms with 1 explicit H and 3 implicit H, mode 0 gives 5 and mode 2 gives 9.
        int atomsInSearch = atomCount - excludedCount
                - lonePairCount - multiCenterCount;
        if (initMode == 0) {
            atomsInSearch -= explicitHCount;
        } else if (initMode == 2) {
            atomsInSearch += implicitHCount;
        }
        matom = ArrayTools.initArray(matom, atomsInSearch);
        abonds = ArrayTools.initArray(abonds, atomsInSearch);
        isotope = ArrayTools.initArray(isotope, atomsInSearch, 0);
        atomIdxInAtomsArray = ArrayTools.initArray(atomIdxInAtomsArray, atomsInSearch);
        matomLength = atomsInSearch;
        isotopeLength = atomsInSearch;
        atomIdxInAtomsArrayLength = atomsInSearch;
        int k = 0;
        i = 0;
        int bondsCount = 0;
        int listLength = 0;
        for (; i < atomCount; ++i) {
            idxAtomInMatomArray[i] = -1;
            MolAtom atom = atoms[i];
            int atomNo = atom.getAtno();
            if (isExcludedOrLP(i, atomNo) || atomNo == 137) {
                continue;
            }
            int internalBondCount = atom.getBondCount();
            int numLigands = internalBondCount;
            // Degrees need correcting only when some neighbours are left out or reached through
            // multicenters; otherwise the atom's bond count is used as it is.
            if (((initMode == 0) && hasExplicitHydrogen)
                    || lonePairCount > 0 || excludedAtomsLength > 0
                    || multiCenterCount > 0) {
                for (int j = 0; j < numLigands; ++j) {
                    MolAtom oatom = atom.getLigand(j);
                    int oAtomIndex = molecule.indexOf(oatom);
                    int atno = oatom.getAtno();
                    // A bond to an excluded atom or lone pair is not counted. A hydrogen in mode 0
                    // is kept here and removed below through getExplicitHcount, and a bond to a
                    // multicenter counts once for each internal atom of that multicenter.
                    if (isExcludedOrLP(oAtomIndex, atno) && !isNonInitH(atno)) {
                        --internalBondCount;
                    } else if (atno == 137) {
                        --internalBondCount;
                        internalBondCount += getMultiCenterInternalAtomCount(oatom);
                    }
                }
                //Count the bonds reached through multicenter sgroups containing this atom
                MulticenterSgroup msg;
                // Atoms inside a multicenter Sgroup also gain one bond for each internal neighbour
                // of the central atom.
                if (multiCenterCount >= 0) {
                    for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                        Sgroup sg = molecule.getSgroup(l);
                        if (sg instanceof MulticenterSgroup && sg.indexOf(atom) != -1) {
                            msg = (MulticenterSgroup) sg;
                            MolAtom c = msg.getCentralAtom();
                            for (int m = c.getBondCount() - 1; m >= 0; --m) {
                                MolAtom coatom = c.getLigand(m);
                                int coAtomIndex = molecule.indexOf(coatom);
                                int coatno = coatom.getAtno();
                                if (coatno == 137) {
                                    internalBondCount += getMultiCenterInternalAtomCount(coatom);
                                } else if (isInternalAtom(coAtomIndex, coatno)) {
                                    ++internalBondCount;
                                }
                            }
                        }
                    }
                }
            }
            // In mode 0, hydrogens get no node and heavy atoms lose their explicit H bonds; in
            // mode 2, each implicit H adds one bond.
            if (initMode == 0) {
                if (atomNo == 1) { //atom is a H
                    continue;
                }
                internalBondCount -= atom.getExplicitHcount();
            } else if (initMode == 2) {
                internalBondCount += implicitHCounts[i];
            }
            abonds[k] = internalBondCount;
            if (maxbonds < abonds[k]) {
                maxbonds = abonds[k];
            }
            bondsCount += abonds[k];
            if (atomNo == 128
                    || atomNo == 129) { //atom is list or not list
                listLength += atoms[i].getList().length; //sum of atoms in all lists
            }
            matom[k] = atomNo;
            isotope[k] = atom.getMassno();
            atomIdxInAtomsArray[k] = i;
            // k is the next search index; both index maps are filled together.
            idxAtomInMatomArray[i] = k++;
        }
        // Each added hydrogen also owns one bond entry pointing back to its heavy atom.
        if (initMode == 2) {
            bondsCount += implicitHCount;
        }
        bto = ArrayTools.initArray(bto, bondsCount);
        bFrom = ArrayTools.initArray(bFrom, bondsCount);
        btyp = ArrayTools.initArray(btyp, bondsCount);
        btoLength = bondsCount;
        btypLength = bondsCount;
        lst = ArrayTools.initArray(lst, listLength);

        bondidx = ArrayTools.initArray(bondidx, atomsInSearch);

        lstidx = ArrayTools.initArray(lstidx, atomsInSearch, 0);
        lstcnt = ArrayTools.initArray(lstcnt, atomsInSearch, 0);

        // initializing atom charge array
        acharge = ArrayTools.initArray(acharge, atomsInSearch, 0);
        radical = ArrayTools.initArray(radical, atomsInSearch, 0);
        //Creating auxilary array for backpropagation purposes.
        initBacktrackArrays(maxbonds + 1);
        // Cis/trans state is rebuilt from scratch: the flag and record count are cleared here and
        // refilled by initDBStereo.
        hasDoubleBondStereo = false;
        ctiRecordsLength = 0;
        boolean isDaylightFormat = MolHandler.isDaylightFormat(molecule.getInputFormat());
        boolean hadDBSInSmarts = (smartsBondTrees != null) ? hasDoubleBondStereo : false;
        // Mode 0 keeps three slots per hydrogen in hydrogens; other modes invalidate hcount and
        // hydrogens by setting their length to zero, without freeing them.
        if (initMode == 0) {
            hcount = ArrayTools.initArray(hcount, atomsInSearch, 0);
            hidx = ArrayTools.initArray(hidx, atomsInSearch, 0);
            hcountLength = atomsInSearch;
            hydrogens = ArrayTools.initArray(hydrogens, (explicitHCount + implicitHCount) * 3, 0);
            hydrogensLength = (explicitHCount + implicitHCount) * 3;
        } else { // invalidate
            if (hcountLength != -1) {
                hcountLength = 0;
            }
            if (hydrogensLength != -1) {
                hydrogensLength = 0;
            }
        }
        k = 0;
        bondsCount = 0;
        listLength = 0;
        int j;
        int atomNo;
        int hydrogenPos = 0;
        for (i = 0; i < atomCount; ++i) {
            MolAtom atom = atoms[i];
            int edgeCount;
            atomNo = atom.getAtno();
            // The second pass skips the same atoms as the first, so k follows the same search
            // indices.
            if ((isExcludedOrLP(i, atomNo) || atomNo == 137) || isNonInitH(atomNo)) {
                continue;
            }
            if (atomNo == 128 || atomNo == 129) { //list or not list
                int[] l = atom.getList();
                lstcnt[k] = l.length;
                lstidx[k] = listLength;
                for (j = 0; j < lstcnt[k]; ++j) {
                    lst[listLength + j] = l[j];
                }
                listLength += lstcnt[k];
            } else {
                lstcnt[k] = 0;
                lstidx[k] = -1;
            }
            acharge[k] = atom.getCharge();
            radical[k] = atom.getRadical();
            bondidx[k] = bondsCount;
            if (initMode == 0) {
                hidx[k] = hydrogenPos;
            }
            edgeCount = atom.getBondCount();
            implicitHCount = implicitHCounts[i];
            // The node's folded hydrogen count is rebuilt from zero below.
            if ((hcountLength > k)) {
                hcount[k] = 0;
            }
            for (j = 0; j < edgeCount; ++j) {
                MolBond bond = atom.getBond(j);
                MolAtom oatom = bond.getOtherAtom(atom);
                int o = molecule.indexOf(oatom);
                int oAtno = oatom.getAtno();
                if (isExcludedOrLP(o, oAtno)) {
                    continue;
                }
                // In mode 0, a hydrogen neighbour is listed in hydrogens and counted in hcount
                // instead of becoming a bond entry.
                if (initMode == 0 && oAtno == 1) {
                    hydrogens[hydrogenPos] = o;
                    hcount[k]++;
                    ++hydrogenPos;
                } else {
                    // storeBond returns how many entries it wrote, which is more than one for a
                    // multicenter neighbour; the mask passes only the topology bits of the bond
                    // flags.
                    bondsCount += storeBond(bondsCount, i, o, oatom, oAtno, bond.getType(),
                            (bond.getFlags() & 0xc00));
                }
            }
            //handle multicenters
            if (multiCenterCount > 0) {
                for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                    Sgroup sg = molecule.getSgroup(l);
                    if (sg instanceof MulticenterSgroup && sg.indexOf(atom) != -1) {
                        MulticenterSgroup msg = (MulticenterSgroup) sg;
                        MolAtom centralAtom = msg.getCentralAtom();
                        for (int m = centralAtom.getBondCount() - 1; m >= 0; --m) {
                            MolBond bond = centralAtom.getBond(m);
                            MolAtom oatom = bond.getOtherAtom(centralAtom);
                            int oIdx = molecule.indexOf(oatom);
                            int oAtno = oatom.getAtno();
                            if (isInternalAtom(oIdx, oAtno)) { //handle only the atoms taking part in the search
                                bondsCount += storeBond(bondsCount, i, oIdx, oatom, oAtno, bond.getType(),
                                        (bond.getFlags() & 0xc00));
                            }
                        }
                    }
                }
            }
            // Mode 2 leaves room for the implicit H bonds at the end of the node's bond list, and
            // the loop after this one fills them; mode 0 records each implicit H as -i.
            if (initMode == 2) {
                bondsCount += implicitHCount;
            } else if (initMode == 0) {
                for (j = 0; j < implicitHCount; ++j) {
                    hydrogens[hydrogenPos] = (i == 0) ? Integer.MIN_VALUE : (-i);
                    ++hydrogenPos;
                }
                hcount[k] += implicitHCount;
            }
            k++;
        }
        // Added hydrogen nodes start right after the real nodes. Each gets one entry back to its
        // heavy atom and fills one reserved slot at the end of that atom's list: for a node with
        // bondidx 10, abonds 4 and 2 implicit H, these are slots 12 and 13.
        if (initMode == 2) {
            hydrogenPos = atomCount - excludedCount
                    - lonePairCount - multiCenterCount;
            for (i = 0; i < atomCount; ++i) {
                int intI = idxAtomInMatomArray[i];
                implicitHCount = implicitHCounts[i];
                for (j = 0; j < implicitHCount; ++j) {
                    abonds[hydrogenPos] = 1;
                    matom[hydrogenPos] = 1; // H atom
                    isotope[hydrogenPos] = 0; //natural Hs are stored
                    acharge[hydrogenPos] = 0;
                    radical[hydrogenPos] = 0;
                    atomIdxInAtomsArray[hydrogenPos] = -1;
                    bondidx[hydrogenPos] = bondsCount;
                    lstcnt[hydrogenPos] = 0;
                    lstidx[hydrogenPos] = -1;
                    bto[bondsCount] = intI;
                    bFrom[bondsCount] = hydrogenPos;
                    btyp[bondsCount] = 1;
                    bto[bondidx[intI] + abonds[intI] - implicitHCount + j] = hydrogenPos;
                    bFrom[bondidx[intI] + abonds[intI] - implicitHCount + j] = intI;
                    btyp[bondidx[intI] + abonds[intI] - implicitHCount + j] = 1;
                    ++hydrogenPos;
                    ++bondsCount;
                }
            }
        }
        // Multivalence reads hcount, so it must follow the hydrogen bookkeeping above.
        initMultiValence();
        // SMARTS bond trees are prepared on the query, and on the target only for exact bond
        // matching.
        if (_IAmTheQuery || optIsExactBondMatching) {
            try {
                SmartsBondMatcher.prepareSMARTSTrees(this);
            } catch (ParseException ex) {
                throw new SearchException(ex);
            }
            SmartsBondMatcher.analyseTrees(this, targetInit);
        }
        if (hadDBSInSmarts) {
            hasDoubleBondStereo = true;
        }
        // Cis/trans records need the finished bond entries, so they come last.
        initDBStereo(isDaylightFormat);
        logAtInit();
        initialized = true;
    }

    /**
     * Precomputes the multivalence flags of the search atoms.
     */
    private void initMultiValence() {
        // isMultivalent reads hcount only within hcountLength, so in modes 1 and 2 only bond
        // entries count at this point.
        multiValentV = ArrayTools.initArray(multiValentV, matomLength);
        multiValentVCisT = ArrayTools.initArray(multiValentVCisT, matomLength);
        for (int i = 0; i < matomLength; ++i) {
            multiValentV[i] = isMultivalent(i, true);
            multiValentVCisT[i] = isMultivalent(i, false);
            hasMultiValent = hasMultiValent || multiValentV[i] || multiValentVCisT[i];
        }
    }


    /**
     * ind and usd are indexed by bond offset within one node, hence a length of the maximum degree
     * plus one.
     */
    protected void initBacktrackArrays(int len) {
        usd = ArrayTools.initArray(usd, len);
        ind = ArrayTools.initArray(ind, len);
        usdLength = len;
        indLength = len;
    }

    private void logAtInit() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(
                    "Array lengths: \n" +
                            "btypLength:" + btypLength);
        }
    }

    /**
     * Counts the number of actual nodes that belongs to a multicenter atom.
     *
     * @param oatom the multicenter atom
     * @return int The number of actual atoms in the multicenter
     */
    private int getMultiCenterInternalAtomCount(MolAtom oatom) {
        // Returns 0 when no multicenter Sgroup contains the atom.
        int mcInnerAtoms = 0;
        beldetia.struc.sgroup.MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(oatom);
        if (msg != null) {
            for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                MolAtom sgAtom = msg.getAtom(l);
                int sgAtomIdx = molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno())) {
                    ++mcInnerAtoms;
                }
            }
        }
        return mcInnerAtoms;
    }

    /**
     * o is a molecule atom index.
     */
    private boolean isExcludedOrLP(int o, int oAtno) {
        return isExcluded(o) || oAtno == 130;
    }

    /**
     * An atom gets a search node unless it is excluded, a lone pair, or a hydrogen in mode 0;
     * callers test multicenters separately.
     */
    private boolean isInternalAtom(int oAtomIndex, int atno) {
        return !isExcluded(oAtomIndex)
                && (initMode != 0 || atno != 1)
                && atno != 130;
    }

    /**
     * True for hydrogens that mode 0 folds into their heavy atom.
     */
    private final boolean isNonInitH(int atno) {
        return (initMode == 0) && atno == 1;
    }

    /**
     * Stores a bond, or one bond per internal atom of a multicenter.
     *
     * @param bondIdx    the position where the bond is stored
     * @param fromAtom   the index of the from atom in the molecule
     * @param toAtomIdx  the index of the to atom in the molecule
     * @param toAtom     the to atom
     * @param toAtno     the atomic number of the to atom
     * @param type       the bond type
     * @param topology   the bond topology flags
     * @return the number of stored bonds
     */
    private int storeBond(int bondIdx, int fromAtom, int toAtomIdx,
                          MolAtom toAtom, int toAtno,
                          int type, int topology) {
        // A multicenter target is replaced by one entry for each internal atom of its Sgroup, so a
        // bond to a three-atom multicenter writes three entries.
        int deposited = 0;
        if (toAtno == 137) {
            //recursion through multicenters
            MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(toAtom);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                    MolAtom sgAtom = msg.getAtom(l);
                    int sgAtomIdx = molecule.indexOf(sgAtom);
                    int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo)) {
                        if (toAtomIdx == sgAtomIdx) {
                            throw new IllegalArgumentException(
                                    "Multicenter atom (atom " + toAtomIdx
                                            + ") contains itself in the "
                                            + " multicenter Sgroup.");
                        }
                        deposited += storeBond(bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, sgAtomNo,
                                type, topology);
                    }
                }
            }
        } else {
            bto[bondIdx] = idxAtomInMatomArray[toAtomIdx];
            bFrom[bondIdx] = idxAtomInMatomArray[fromAtom];
            btyp[bondIdx] = type;
            // A ring or chain flag on any bond makes ring membership needed and allocates
            // bondTopology on first use.
            if (topology != 0) {
                targetInit.isRingMembershipNeeded = true;
                bondTopology = ArrayTools.initArray(bondTopology, btypLength, 0);
                bondTopology[bondIdx] = topology;
            }
            ++deposited;
        }
        return deposited;
    }

    /**
     * Walks every double bond entry, which means both directions of each bond, and stores
     * cis/trans records for the bonds that isCTCheckNeeded accepts.
     */
    protected void initDBStereo(boolean isDaylightFormat) {
        int[] grinv = null;
        for (int bondIdx = 0; bondIdx < btoLength; bondIdx++) {
            if (btyp[bondIdx] == 2) {
                int atom1 = bFrom[bondIdx]; // comp. meaningful atom idx
                int atom2 = bto[bondIdx];
                int origAtom1 = atomIdxInAtomsArray[atom1];
                int origAtom2 = atomIdxInAtomsArray[atom2];
                int origBondIdx = molecule.getBondTable().getBondIndex(origAtom1, origAtom2);
                MolBond bond = molecule.getBond(origBondIdx);
                if (isCTCheckNeeded(bond, isDaylightFormat)) {
                    storeCTIForBond(bondIdx, bond, atom1, atom2); // meaningful atom index
                    // In stereo model 1 the graph invariants are computed once, and a bond entry
                    // is marked when either end has equivalent neighbours.
                    if (searchOptions.getStereoModel() == 1) {
                        if (grinv == null) {
                            grinv = new int[molecule.getAtomCount()];
                            molecule.getGrinv(grinv, 3);
                        }
                        // Verify the symmetry of the neighbors to the double bond
                        if (isSymm(atom1, atom2, grinv, origAtom1) || isSymm(atom2, atom1, grinv, origAtom1)) {
                            isSymmetrical = ArrayTools.initArray(isSymmetrical, btypLength);
                            isSymmetrical[bondIdx] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each record waits for the largest search index among its double bond ends and both
     * neighbours; for a bond 3=4 with neighbours 2 and 7 that is 7. The wait values are then
     * sorted together with their record numbers.
     */
    protected void initDBSWaitsFor() {
        // This procedure generates the dBSWaitsFor and dBSRecord arrays.
        // Allocate record arrays with the appropriate size:
        dBSWaitsFor = ArrayTools.initArray(dBSWaitsFor, ctiRecordsLength);
        dBSRecord = ArrayTools.initArray(dBSRecord, ctiRecordsLength);
        // For every recorded stereochemistry, calculate the maximum index of atoms it depends on
        // (i.e. this evaluation must wait for backtrack to reach the maximum index atom).
        for (int i = 0; i < ctiRecordsLength; i++) {
            // Record the identity of the CTIRecord entry.
            dBSRecord[i] = i;
            // Find the maximum index of atoms it depends on, i.e. each of the two substituents,
            // and the 2 atoms of the double bond itself.
            int max = ctiRecords[i * 4 + 1];
            max = Math.max(max, ctiRecords[i * 4 + 2]);
            int bi = ctiRecords[i * 4 + 0];
            int a1 = bFrom[bi];
            max = Math.max(max, a1);
            int a2 = bto[bi];
            max = Math.max(max, a2);
            dBSWaitsFor[i] = max;
        }
        IntIntQuickSort sorter = new IntIntQuickSort(1, dBSWaitsFor, dBSRecord);
        sorter.qsort(0, ctiRecordsLength - 1);
        if (searchOptions.verbose) {
            System.err.println("DBSWaitsFor:" + Dumper.dumpIntArray(dBSWaitsFor));
            System.err.println("DBSRecord  :" + Dumper.dumpIntArray(dBSRecord));
        }
    }

    /**
     * Checks whether the neighbours of a double bond atom, apart from its double bond
     * partner, are symmetrical.
     *
     * @param atom1     search index of the checked double bond atom
     * @param atom2     search index of the double bond partner
     * @param grinv     graph invariants of the molecule atoms
     * @param origAtom1 index of the atom whose hydrogens are counted
     * @return whether the neighbours are symmetrical
     */
    private boolean isSymm(int atom1, int atom2, int[] grinv, int origAtom1) {
        // Only nodes of degree 2 or 3 are checked. With two other neighbours, they are symmetric
        // when their graph invariants are equal, where an added hydrogen counts as -1. With one,
        // only when that neighbour is an added hydrogen and origAtom1 carries exactly one
        // hydrogen.
        int nBonds = abonds[atom1];
        if (nBonds < 4 && nBonds > 1) { // non-chiral
            int[] neighbours = new int[2];
            int nc = 0;  // index of neighbours
            for (int i = 0; i < nBonds; i++) {
                int n1 = bto[bondidx[atom1] + i];
                if (n1 != atom2) {           // skip double bonded neighbours
                    neighbours[nc++] = n1;
                }
            }
            for (int i = 0; i < nc; i++) {
                neighbours[i] = atomIdxInAtomsArray[neighbours[i]];
            }
            if (nc == 2) {                 // 2 neighbour atoms
                int g0 = (neighbours[0] == -1) ? -1 : grinv[neighbours[0]];
                int g1 = (neighbours[1] == -1) ? -1 : grinv[neighbours[1]];
                return g0 == g1;
            } else {                       // 1 neighbour atom
                int g0 = (neighbours[0] == -1) ? -1 : grinv[neighbours[0]];
                if (g0 == -1) { // the neighbour is an added implicit H
                    MolAtom atom = atoms[origAtom1];
                    return atom.getImplicitHcount() + atom.getExplicitHcount() == 1;
                } else {
                    return false;
                }
            }
        } else { // terminal or too many neighbours
            return false;
        }
    }


    /**
     * initialize chirality for atoms (atomStereo [] and parity [] arrays) and the stereo groups.
     * For the query the chiral atoms are also sorted by the largest neighbour index they wait for.
     */
    private void initChirality()
    {
        // Runs once per side after initMolecule. For each node it takes the parity, may force 2
        // for the only member of an enhanced group, derives atomStereo, and records the group type
        // and number of stereo nodes. On the query it then orders chiral nodes by the last
        // neighbour they wait for and links members of the same group.
        int ac = atomsLength;

        atomStereo = ArrayTools.initArray( atomStereo,  matomLength );
        parity = ArrayTools.initArray( parity, matomLength );
        parityLength = matomLength;
        hasAtomStereo = false;
        hasSpecificAtomStereo = false;
        stereoGroupType = null;
        stereoGroupNumber = null;

        int[] atomsStereoGroupType = null;
        int [] atomsStereoGroupNumber = null;

        // Molecule-indexed group data, filled lazily by correctSingleAtomEnh on its first call.
        atomsStereoGroupType = ArrayTools.initArrayAndFill(atomsStereoGroupType, atomsLength, -1);
        atomsStereoGroupNumber = ArrayTools.initArrayAndFill(atomsStereoGroupNumber, atomsLength, -1);

        prevIndexInStereoGroup = null;


        int i;
        int k = 0;
        for ( i = 0; i < ac; i++ )
        {
            if ( idxAtomInMatomArray[i] != -1 )
            {
                parity[k] = getParity( i );

                correctSingleAtomEnh(k, i, atomsStereoGroupType, atomsStereoGroupNumber);

                atomStereo[k] = getAtomStereo( atoms[i], parity[k] );
                if( 0 != atomStereo[k] )
                {
                    if ( !hasAtomStereo)
                    {
                        hasAtomStereo = true;



                       // Group arrays are allocated at the first stereo node, so they stay null
                       // for a side without atom stereo.
                       initEnhStereoArrays();
                    }
                    if ( (parity[k] & 4) == 0 )
                    {
                        hasSpecificAtomStereo = true;
                    }


                    MolAtom ma = molecule.getAtom(i);
                    int sgt = ma.getStereoGroupType();
                    int sgtn = -1;
                    if( sgt == 2 || sgt == 3 )
                    {
                        sgtn = ma.getStereoGroupNumber();
                    }

                    // Group type 0, or enantiomer search type 4 with no group number, becomes type
                    // 3 numbered -2 unless the molecule or the options say stereo is absolute, in
                    // which case it becomes type 1.
                    boolean enantiomerAndNoEnh = sgtn == -1 && searchOptions.getStereoSearchType() == 4;
                    if (0 == sgt || enantiomerAndNoEnh)
                    {
                        if (!molecule.isAbsStereo() && !searchOptions.isTargetAbsoluteStereo() || enantiomerAndNoEnh)
                        {
                            sgt = 3;
                            sgtn = -2;
                        }
                        else
                        {
                            sgt = 1;
                        }
                    }


                    stereoGroupType[k] = sgt;
                    stereoGroupNumber[k] = sgtn;
                }
                k++;
            }
        }
         // filling the rest of the arrays - those corresponding to implicit H's
        for (i = ac; i < parityLength; i++)
        {
            // Nodes past the atom count, which are added hydrogens in mode 2, carry no stereo.
            atomStereo[i] = 0;
            parity[i] = 0;
        }
        if(_IAmTheQuery) {
            // When the indicator asks for chirality, the query is treated as having atom stereo
            // even without labelled nodes.
            if(targetInit.isChiralityNeeded && !hasAtomStereo ) {
                hasAtomStereo = true;
                initEnhStereoArrays();
            }
            if (hasAtomStereo)
            {
                chiralAtoms = new int[matomLength];
                chiralAtomWaitsFor = new int[matomLength];
                chiralAtomsLenght = 0;
                for (int j = 0; j < matomLength; j++)
                {
                    if ( atomStereo[j] != 0 )
                    {   //finding waitsFor
                        // A chiral node can be checked once the highest search index among itself
                        // and its neighbours is placed; for example, node 2 with neighbours 1, 5
                        // and 3 waits for 5.
                        int max = j; // may wait for itself
                        for (int l = 0; l < abonds[j]; l++)
                        {
                            int neigh = bto[bondidx[j] + l];
                            if (neigh > max)
                            {
                                max = neigh;
                            }
                        }
                        //inserting into the array with sorting...
                        int insertionPoint = ArrayTools.binarySearch( chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1 );
                        // Insertion keeps chiralAtomWaitsFor ascending, which binarySearchForFirst
                        // in testChiralityInTheMiddle relies on; a negative search result encodes
                        // the insertion point as -1 - point.
                        if (insertionPoint < 0)
                        {
                            insertionPoint = - 1 - insertionPoint;
                        }
                        System.arraycopy( chiralAtoms, insertionPoint, chiralAtoms, insertionPoint + 1, chiralAtomsLenght - insertionPoint );
                        System.arraycopy( chiralAtomWaitsFor, insertionPoint, chiralAtomWaitsFor, insertionPoint + 1, chiralAtomsLenght - insertionPoint );
                        chiralAtoms[insertionPoint] = j;
                        chiralAtomWaitsFor[insertionPoint] = max;
                        chiralAtomsLenght++;
                    }
                }

                if(searchOptions.verbose) {
                    System.err.println("chiralAtomsLength = "+chiralAtomsLenght);
                    System.err.println("chiralAtoms:"+Dumper.dumpIntArray(chiralAtoms));
                    System.err.println("chiralAtomWaitsFor:"+Dumper.dumpIntArray(chiralAtomWaitsFor));
                }

                //find the ones which are in the same stereo group.

                if (hasAtomStereo) {
                    // For each chiral node of a group type other than 0 and 1, the first node in
                    // sorted order with the same type and number becomes its predecessor; the
                    // first member of a group keeps -1.
                    for(i = 1;i < chiralAtomsLenght;i++) {
                        int chAtom = chiralAtoms[i];
                        int stGT = stereoGroupType[chAtom];
                        if( stGT != 0 && stGT != 1 ) {
                            int otherChIdx = 0;
                            int otherChAtom = chiralAtoms[otherChIdx];
                            while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom] ||
                                   stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                                otherChAtom = chiralAtoms[++otherChIdx];
                            }
                            if (otherChAtom != chAtom) {
                                prevIndexInStereoGroup[chAtom] = otherChAtom;
                            }
                        }
                    }

                    for(int j = 0;j < matomLength;j++) {
                    }
                }
            }
        }

        if(searchOptions.verbose) {
            System.err.println("parity:"+Dumper.dumpIntArray(parity));
        }
        chiralityInitialized = true;
    }

    /**
     * Sets the parity of an atom to 2 if it has no parity 1 or 2 and it is the only atom of its
     * stereo group.
     */
    private void correctSingleAtomEnh(int matomInd, int atInd, int [] atomsStereoGroupType, int []atomsStereoGroupNumber ) {
        // A -1 in slot 0 marks the arrays as unfilled, so the group data of all atoms is read only
        // once.
        if(atomsStereoGroupType[0] == -1) {
            // not filled yet: read the stereo groups of all atoms
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = molecule.getAtom(i);
                atomsStereoGroupNumber[i] = atom.getStereoGroupNumber();
                atomsStereoGroupType[i] = atom.getStereoGroupType();
            }
        }

        // An atom with a group type other than 0, a parity that is neither 1 nor 2, and no other
        // atom sharing its group type and number gets parity 2.
        if( (parity[matomInd]!= 2) &&
            (parity[matomInd]!= 1) &&
            (atomsStereoGroupType[atInd] != 0)
            ) {
            for (int i = 0; i < atomsLength; i++) {
                if (i != atInd) {
                    if (atomsStereoGroupNumber[i] == atomsStereoGroupNumber[atInd] && atomsStereoGroupType[i] == atomsStereoGroupType[atInd]) {
                        return;
                    }
                }
            }
            parity[matomInd] = 2;
        }
    }

    /**
     * Group type 0 and number -1 mean no group, and a predecessor of -1 means none.
     */
    private void initEnhStereoArrays() {
        stereoGroupType = ArrayTools.initArrayAndFill( stereoGroupType,  matomLength, 0 );
        stereoGroupNumber = ArrayTools.initArrayAndFill( stereoGroupNumber, matomLength, -1 );
        prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
    }

    /**
     * Stereo model 2 uses the molecule's parity; other models use the local parity.
     */
    private final int getParity( int i )
    {
        return ( searchOptions.getStereoModel() == 2 ) ?
                molecule.getParity( i ) :
                molecule.getLocalParity( i );
    }

    /**
     * Initializes the aromaticity array: from the query aromaticity properties for the query,
     * from the aromatic bonds for the target, if the target needs it.
     */
    private void initAromatic() {
        // -1 means no aromatic data, which compareAromaticity reads as 0 for every node.
        aromaticLength = -1;

        hasAmbigArom = false;

        // for query initialization
        if ( _IAmTheQuery || optIsExactQueryAtomMatching )
        {
            // On the query, or in exact query atom matching, the array is allocated at the first
            // non-zero value, and any non-zero value marks aromaticity as needed by the target.
            int j = 0;
            for ( int i = 0 ; i < atomsLength ; i++ )
            {
                MolAtom atom = atoms[i];
                if ( idxAtomInMatomArray[i] != -1 )
                {
                    int value = getQueryAromaticity( atom , j );
                    if ( value != 0 )
                    {
                        if ( aromaticLength < matomLength )
                        {
                            aromatic = ArrayTools.initArrayAndFill( aromatic , matomLength , 0 );
                            aromaticLength = matomLength;
                        }
                        targetInit.isAromaticityNeeded = true;
                        // A value of 3 is stored as 0, which matches anything.
                        aromatic[j] = ( value == 3 ) ? 0 : value;
                    }
                    j++;

                }
            }
        }
        else
        {
            // The target builds the array only when the query has one or asked for it.
            if(!isAromaticityNeededInTarget()) {
                return;
            }
            aromatic = ArrayTools.initArray( aromatic , matomLength );
            aromaticLength = matomLength;
            int j = 0;
            for ( int i = 0 ; i < atomsLength ; i++ )
            {
                if ( idxAtomInMatomArray[i] != -1 )
                {
                    aromatic[j] = getTargetAromaticity( j );
                    j++;
                }
            }
            // Added hydrogen nodes in mode 2 count as aliphatic (2).
            if (initMode == 2)
            {
                for ( int i = atomsLength; i < matomLength; i++ )
                {
                    aromatic[i] = 2;
                }
            }
        }


    }

    /**
     * The query's aromaticLength is -1 when it has no aromatic data.
     */
    protected boolean isAromaticityNeededInTarget() {
        return (sub.aromaticLength >=0 || targetInit.isAromaticityNeeded);
    }

    /**
     * Without a 1 or 2 from the query, the atom's own bonds decide, but only an aromatic result
     * adds anything. In exact matching the value is also copied into bits 5 and 6: a query value
     * of 1 gives 33, and a value of 0 on an aromatic atom gives 0 | 1 = 1.
     */
    private int getQueryAromaticity( MolAtom atom , int atomIdx ) {
        int v = atom.getQueryAromaticity();
        if( v == 3 ) v=0;
        int vq = v;
        if ( optIsExactQueryAtomMatching )
        {
            v <<= 5;
            v |= vq;
        }
        if( vq == 1 || vq ==2) {
            return v;
        }
        // no aromaticity given in the query: add the aromaticity of the atom itself
        int ta =  getTargetAromaticity( atomIdx );
        if( ta == 2 || ta == 3) {
            ta = 0;
        }
        return v | ta;
    }

    /**
     * Returns 1 (aromatic) if the atom has an aromatic bond, otherwise 2 (aliphatic).
     * @param atomIdx the index of the atom
     * @return the aromaticity of the atom
     */
    protected int getTargetAromaticity(int atomIdx) {
        // atomIdx is a search index; any bond entry of type 4 makes the node aromatic.
        int bi = bondidx[atomIdx];
        for ( int i = 0; i < abonds[atomIdx]; i++ )
        {
            if ( btyp[bi + i] == 4 ) // aromatic
            {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Initialize simple query property table for query and non-query (target) separately.
     * For the query the X, valence, H, h, D, R, r, c, s, rb and u atom properties are read.
     */
    private void initQueryProperties() throws SearchException {
        // Every length is reset first, so an array is valid only if this run fills it. The query
        // reads each property of its nodes, allocates a property array at first use with -1 for
        // unset, and raises the matching flags in targetInit; the target then fills only the
        // arrays that are flagged.
        connectionLength=-1;
        valenceLength=-1;
        hydrogenLength=-1;
        ringCountLength=-1;
        smallestRingSizeLength=-1;
        implHLength=-1;
        explConnectionLength=-1;
        substCountLength=-1;
        ringBondCountLength=-1;

        hasUnSaturatedFlag = false;



        if ( _IAmTheQuery || optIsExactQueryAtomMatching )
        {
            hasQueryProperty = false;
            int j = 0;

            for ( int i = 0 ; i < atomsLength ; i++ )
            {
                MolAtom atom = atoms[i];
                if ( idxAtomInMatomArray[i] != -1 )
                {
                    // smartsAtomTrees is indexed by molecule atom, which is i here.
                    if ( (smartsAtomTrees != null) && (smartsAtomTrees[i] != null) )
                    {
                        hasQueryProperty = true;
                    }
                    // Hydrogens folded in mode 0 have no node, so j advances only for the other
                    // atoms.
                    if ( !isNonInitH( atom.getAtno() ) )
                    {
                        int value = atom.getQPropAsInt( "X" );
                        if (value != -1) {
                            if (connectionLength < matomLength) {
                                connection = ArrayTools.initArrayAndFill( connection, matomLength, -1);
                                connectionLength = matomLength;
                            }
                            targetInit.isConnectionNeeded = true;
                            hasQueryProperty = true;
                            connection[j] = value;
                        }
                        value = atom.getValenceProp();
                        if (value != -1) {
                            if ( searchOptions.isValenceMatching() ) {
                                if (valenceLength < matomLength) {
                                    valence = ArrayTools.initArrayAndFill(valence, matomLength, -1);
                                    valenceLength = matomLength;
                                }
                                targetInit.isValenceNeeded = true;
                                hasQueryProperty = true;
                                valence[j] = value;
                            }
                        }
                        value = atom.getQPropAsInt("H");
                        if (value != -1) {
                            if (hydrogenLength < matomLength) {
                                hydrogen = ArrayTools.initArrayAndFill(hydrogen, matomLength, -1);
                                hydrogenGreaterRelation = ArrayTools.initArrayAndFill(hydrogenGreaterRelation,
                                                                                      matomLength, -1);
                                hydrogenLength = matomLength;
                            }
                            targetInit.isHydrogenCountNeeded = true;
                            hasQueryProperty = true;
                            hydrogen[j] = value;
                            // Unless H count matching is 1, or matching is 0 with an input
                            // accepted by isDaylightFormat, an H value becomes relational: 0 keeps
                            // '=' (61), other values get '>' (62), and the atom's explicit H count
                            // is added in both cases. Otherwise the value stays an exact count.
                            if (searchOptions.getHCountMatching() != 1 &&
                                (searchOptions.getHCountMatching() != 0
                                || !MolHandler.isDaylightFormat(molecule.getInputFormat()))) {
                                if (hydrogen[j] == 0) {
                                    hydrogenGreaterRelation[j] = 61;
                                } else {
                                    hydrogenGreaterRelation[j] = 62;
                                }
                                hydrogen[j] += atoms[atomIdxInAtomsArray[j]].getExplicitHcount();
                            } else {
                                hydrogenGreaterRelation[j] = 61;
                            }
                        }
                        value = atom.getQPropAsInt( "h" );
                        if (value != -1) {
                            if (implHLength < matomLength) {
                                implH = ArrayTools.initArrayAndFill(implH, matomLength, -1);
                                implHLength = matomLength;
                            }
                            hasQueryProperty = true;
                            implH[j] = value;
                        }
                        value = atom.getQPropAsInt( "D" );
                        if (value != -1) {
                            if (explConnectionLength < matomLength) {
                                explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, -1);
                                explConnectionLength = matomLength;
                            }
                            hasQueryProperty = true;
                            explConnection[j] = value;
                        }
                        value = atom.getQPropAsInt( "R" );
                        if (value != -1) {
                            if (ringCountLength < matomLength) {
                                ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                                ringCountLength = matomLength;
                            }
                            hasQueryProperty = true;
                            // An R value of 256 or 0 only needs ring membership; any other value
                            // needs ring counts.
                            if (value == 256 || value == 0) {
                                targetInit.isRingMembershipNeeded = true;
                            }
                            else {
                                targetInit.isRingCountNeeded = true;
                            }
                            ringCount[j] = value;
                        }
                        value = atom.getQPropAsInt( "r" );
                        if (value != -1) {
                            // An r value of 256 is kept as a ring count of 256, meaning any ring
                            // membership; other values are smallest ring sizes.
                            if( value == 256 ) {
                                targetInit.isRingMembershipNeeded = true;
                                if (ringCountLength < matomLength) {
                                    ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                                    ringCountLength = matomLength;
                                }
                                hasQueryProperty = true;
                                ringCount[j] = value;
                            }
                            else {
                                if (smallestRingSizeLength < matomLength) {
                                    smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, -1);
                                    smallestRingSizeLength = matomLength;
                                }
                                targetInit.isRingSizeNeeded = true;
                                hasQueryProperty = true;
                                smallestRingSize[j] = value;
                            }
                        }
                        value = atom.getQPropAsInt( "c" );
                        if (value != -1) {
                            if (componentLevelGroupingLength < matomLength) {
                                componentLevelGrouping= ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
                                componentLevelGroupingLength = matomLength;
                            }
                            hasQueryProperty = true;
                            targetInit.isComponentNumberNeeded = true;
                            componentLevelGrouping[j] = value;
                        }
                        value = atom.getQPropAsInt( "s" );
                        if (value != -1) {
                            if (substCountLength < matomLength) {
                                substCount = ArrayTools.initArrayAndFill(substCount, matomLength, -1);
                                substCountLength = matomLength;
                            }
                            hasQueryProperty = true;
                            // An s value above 6 is capped, so s6 means six or more. A value of -2
                            // is the as-drawn form, encoded from the drawn neighbours: three
                            // non-plain-H neighbours of which one can match H give 1003001.
                            if (value > 6) {
                                value = 6;
                            } else if (value == -2) {
                                int qSubst = 0;
                                int qCanBeH = 0;
                                for (int l = 0; l < abonds[j]; l++) {
                                    int n = bto[bondidx[j] + l];
                                    if ( ! isPlainH(n) ) {
                                        qSubst++;
                                        if (canMatchToH( n, true ) ) {
                                            qCanBeH++;
                                        }
                                    }
                                }
                                // encoded as 1000000 + 1000 * substituents + substituents that can match H
                                value = 1000000 + 1000 * qSubst + qCanBeH;
                            }
                            substCount[j] = value;
                        }
                        value = atom.getQPropAsInt( "rb" );

                        if (value != -1) {
                            if (ringBondCountLength < matomLength) {
                                ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, -1);
                                ringBondCountLength = matomLength;
                            }
                            hasQueryProperty = true;
                            targetInit.isRingMembershipNeeded = true;
                            // An rb value of -2 is the as-drawn form: 1000 plus the atom's ring
                            // bonds in the query, counting bonds the classifier marks as ring
                            // bonds or flagged with topology 1024. Values above 4 are capped at 4.
                            if (value == -2) {
                                value = 1000;
                                BondClassifier qbc = new BondClassifier();
                                qbc.classify(molecule);

                                int atomiInMol = molecule.indexOf(atom);
                                int[] ctabForAtom = molecule.getCtab()[atomiInMol];
                                for (int l = 0; l < ctabForAtom.length; l++) {
                                    int n = ctabForAtom[l];
                                    MolBond bond = atom.getBond(l);
                                    int top = bond.getFlags() & 0xc00;
                                    if (qbc.isRingBond(atomiInMol, n) || top == 1024) {
                                        value++;
                                    }
                                }

                            }  else if (value > 4) {
                                value = 4;
                            }
                            ringBondCount[j] = value;
                        }
                        value = atom.getQPropAsInt("u") ; // u
                        if ( value != -1 ) {
                            hasUnSaturatedFlag = true;
                            hasQueryProperty = true;
                        }
                        j++;
                    }
                }
            }


            // Bond topology and SMARTS bond expressions count as query properties too.
            if( bondTopology != null || smartsBondTrees != null ) {
                hasQueryProperty = true;
            }
            if (hasLP) {
                initLPQuery();
            }
        }
        else
        {
            initTargetForQueryProperties();
        }
        queryPropertiesInitialized = true;
    }


    /**
     * Initializes the target arrays needed by the query properties of {@link #sub} (e.g. H count,
     * ring count, substitution count).
     */
    private void initTargetForQueryProperties() throws SearchException {
        //do nothing if no query atom propery in the query
        if (!sub.hasQueryProperty) {
            return;
        }

        //ok, do query property init

        //CONNECTION
        if (targetInit.isConnectionNeeded) {
            // Each target array is allocated only when the query's indicator asks for it, or, for
            // substitution, explicit connection and ring bond counts, when the query has the
            // matching array.
            connection = ArrayTools.initArray(connection, matomLength);
            connectionLength = matomLength;
        }
        //VALENCE
        if (targetInit.isValenceNeeded) {
            valence = ArrayTools.initArray(valence, matomLength);
            valenceLength = matomLength;
        }
        //HYDROGEN COUNT
        if (targetInit.isHydrogenCountNeeded) {
            hcount = ArrayTools.initArray(hcount, matomLength);
            hcountLength = matomLength;
        }
        //RING COUNT
        if (targetInit.isRingCountNeeded) {
            ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
            ringCountLength = matomLength;
        }
        //SMALLEST RING SIZE
        if (targetInit.isRingSizeNeeded) {
            smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
            smallestRingSizeLength = matomLength;
        }
        //SUBSTITUENT ATOM COUNT
        if (sub.substCountLength != -1) {//if in query included - it will be created here
            substCount = ArrayTools.initArrayAndFill(substCount, matomLength, 0);
            substCountLength = matomLength;
        }
        //EXPLICIT SUBSTITUENT ATOM COUNT
        if (sub.explConnectionLength != -1) {//if in query included - it will be created here
            explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, 0);
            explConnectionLength = matomLength;
        }
        //RBC
        if ((sub.ringBondCountLength != -1) || (targetInit.isRingBondCountNeeded)) {
            ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
            ringBondCountLength = matomLength;
        }
        //if neither RING COUNT nor RING SIZE needed, no need to calculate SSSR rings
        int[][] rings = (targetInit.isRingCountNeeded || targetInit.isRingSizeNeeded) ? molecule.getSSSR() : null;
        //
        //COMPONENT LEVEL GROUPING
        if (targetInit.isComponentNumberNeeded) {
            // Every node takes the fragment id of its atom; an added hydrogen takes the fragment
            // id of its only neighbour, which must be a real atom.
            componentLevelGrouping = ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
            componentLevelGroupingLength = matomLength;

            //target
            int[] fragIds = molecule.getFragIds();

            for (int l = 0; l < componentLevelGroupingLength; l++) {
                if (atomIdxInAtomsArray[l] == -1) {//pseudoatom

                    int nextAtom = bto[bondidx[l]];

                    //pseudoatom is disconnected
                    if (atomIdxInAtomsArray[nextAtom] == -1) {

                        throw new SearchException("Error at CLG.");

                    }

                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[nextAtom]];

                } else {
                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[l]];
                }
            }

        }

        //TARGET ring matrix
        if (targetInit.isRingMembershipNeeded) {
            // The ring bond counts below use this classifier as well.
            targetRingClassifier = getTargetRingClassifier();
            targetRingClassifier.classify(molecule);
        }


        if (sub.hasLP) {
            initLPTarget();
        }


        //FILL UP ARRAYS
        int j = 0;
        // Only atoms with a node are filled, in the same order as search indices, so j is the
        // search index.
        for (int i = 0; i < atomsLength; i++) {
            MolAtom atom = atoms[i];

            if ((idxAtomInMatomArray[i] == -1) || isNonInitH(atom.getAtno())) {
                continue;
            }

            //connection
            if (targetInit.isConnectionNeeded) {
                // Counts bonds plus implicit H; for example, a carbon with 2 bonds and 2 implicit
                // H gives 4.
                connection[j] = atom.getBondCount() + atom.getImplicitHcount();
            }
            //valence
            if (targetInit.isValenceNeeded) {
                valence[j] = atom.getValence();
            }
            //hcount
            if (targetInit.isHydrogenCountNeeded) {
                hcount[j] = atom.getImplicitHcount() + atom.getExplicitHcount();
            }

            // Each ring containing the atom adds one to ringCount, and smallestRingSize takes the
            // size of the first such ring.
            if (rings != null) {
                for (int k = 0; k < rings.length; k++) {
                    int m = 0;
                    for (; m < rings[k].length; m++) {
                        if (rings[k][m] == i) {
                            if (targetInit.isRingCountNeeded) {
                                ringCount[j]++;
                            }
                            if (targetInit.isRingSizeNeeded) {
                                if (smallestRingSize[j] == 0) {
                                    smallestRingSize[j] = rings[k].length;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            //fill substitution array at last
            if (substCountLength > 0) {
                // Substitution count and explicit connection both come from getSubstitutionCount.
                substCount[j] = getSubstitutionCount(atom);
            }

            //fill subsitution array at last
            if (explConnectionLength > 0) {
                explConnection[j] = getSubstitutionCount(atom);
            }

            //RBC
            if (ringBondCountLength > 0) {
                ringBondCount[j] = 0;

                int bondCount = atom.getBondCount();
                for (int l = 0; l < bondCount; l++) {
                    int atomidx = molecule.indexOf(atom);
                    int neighidx = molecule.indexOf(atom.getLigand(l));
                    if (targetRingClassifier.isRingBond(atomidx, neighidx)) {
                        ringBondCount[j]++;
                    }
                }

            }

            j++;
        }

        //PSEUDOATOMS
        if (initMode == 2) {//ie query

            // Added hydrogen nodes have one bond and a valence of 1.
            for (int i = atomsLength; i < matomLength; i++) {
                //connection
                if (targetInit.isConnectionNeeded) {
                    connection[i] = 1;
                }
                //valence
                if (targetInit.isValenceNeeded) {
                    valence[i] = 1;
                }
            }

        }


    }

    /**
     * Counts neighbours in the connection table that are not plain hydrogen, where a hydrogen with
     * a mass number does count; a carbon bonded to two carbons, one H and one [2H] gives 3.
     */
    int getSubstitutionCount(MolAtom atom) throws SearchException {
        int ret = 0;
        int atomiInMol = molecule.indexOf(atom);
        int[] ctabForAtom = molecule.getCtab()[atomiInMol];
        for (int l = 0; l < ctabForAtom.length; l++) {
            MolAtom nAtom = molecule.getAtom(ctabForAtom[l]);
            if (nAtom.getAtno() != 1 || nAtom.getMassno() != 0) {//[1H]
                ret++;
            }
        }
        return ret;
    }


    /**
     * Protected so a subclass can supply a different ring classifier.
     */
    protected RingClassifier getTargetRingClassifier() {
        return new BondClassifier();
    }


    /**
     * For each node, counts the lone pair atoms bonded to it; a lone pair without bonds only
     * triggers a warning on standard error.
     */
    private void initLPQuery() {
        hasQueryProperty = true;

        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int l = 0; l < lpIndices.size(); l++) {
            int i1 = lpIndices.elementAt(l);
            MolAtom atom = atoms[i1];
            int edgeCount = atom.getBondCount();
            if (edgeCount == 0) {
                System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
            }
            int nIndex, nIndInMatom;
            for (int i = 0; i < edgeCount; i++) {
                nIndex = molecule.indexOf(atom.getLigand(i));
                nIndInMatom = idxAtomInMatomArray[nIndex];
                if (nIndInMatom != -1) {
                    lPCount[nIndInMatom]++;
                }
            }

        }

    }


    /**
     * Starts from the molecule's own lone pair count per atom and adds bonded lone pair atoms on
     * top; added hydrogen nodes stay at 0.
     */
    private void initLPTarget() {
        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int i = 0; i < matomLength; i++) {
            int atomIdx = atomIdxInAtomsArray[i];
            if (atomIdx >= 0) {
                lPCount[i] = molecule.getLonePairCount(atomIdx);
            }
        }

        //based on the explicitly defined lone pairs in the molecule
        if (lpIndices != null) {
            for (int l = 0; l < lpIndices.size(); l++) {
                int i1 = lpIndices.elementAt(l);
                MolAtom atom = atoms[i1];
                int edgeCount = atom.getBondCount();
                if (edgeCount == 0) {
                    System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
                }
                int nIndex, nIndInMatom;
                for (int i = 0; i < edgeCount; i++) {
                    nIndex = molecule.indexOf(atom.getLigand(i));
                    nIndInMatom = idxAtomInMatomArray[nIndex];
                    if (nIndInMatom != -1) {
                        lPCount[nIndInMatom]++;
                    }
                }

            }
        }
    }


    /**
     * Inits the atoms - in query mode the query atoms are rearranged first unless the query order is to be kept.
     */
    private void initAtoms() throws SearchException {
        // The query is rearranged only once, before its atoms are copied, unless the options ask
        // to keep its order; when AtomRearranger returns the same molecule, the mapping arrays
        // stay null.
        if ((_IAmTheQuery) && (origQuery == null) && !searchOptions.isKeepQueryOrder()) { //still not rearranged

            //original order in atom array
            AtomRearranger ar = new AtomRearranger(molecule);
            this.origQuery = molecule;
            Molecule mol = ar.getRearrangedMolecule();
            if (mol == this.molecule) { //do not rearrange
                this.origQuery = null;
                this.queryRearrangedToOrig = null;
                this.queryOrigToRearranged = null;
            } else {
                //rearrange
                this.molecule = mol;

                this.queryRearrangedToOrig = ar.getNewToOld();
                this.queryOrigToRearranged = ar.getOldToNew();

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Orig->Rearranged (0-based): " + Dumper.dumpIntArray(this.queryOrigToRearranged));
                }

            }

        } // if

        int ac = molecule.getAtomCount();

        // atoms is reused when it is large enough, and leftover slots are set to null so no
        // earlier atom stays reachable.
        if ((atomsLength == -1) || (atoms.length < ac)) {
            atoms = new MolAtom[ac];
        }

        atomsLength = ac;

        for (int i = 0; i < ac; i++) {
            atoms[i] = molecule.getAtom(i);
        }

        for (int j = ac; j < atoms.length; j++) {
            atoms[j] = null;
        }

        // SMARTS atom trees are prepared on the query unless exact query atom matching compares
        // query strings instead.
        if (_IAmTheQuery) {
            if (!optIsExactQueryAtomMatching) {
                try {
                    SmartsAtomMatcher.prepareSMARTSTrees(this);
                    SmartsAtomMatcher.analyseTrees(this, targetInit);
                } catch (ParseException e) {
                    throw new SearchException(e);
                }
            }
        }
    }


    /**
     * A non-negative value replaces the buffer's text, and spaces then pad it to length; value 7
     * with length 3 gives "7" followed by two spaces.
     */
    private void fillWithSpaces(StringBuffer sb, int value, int length) {
        if (value >= 0) {
            sb.setLength(0);
            sb.append(value);
        }
        while (sb.length() < length) {
            sb.append(" ");
        }
    }


    /**
     * Prints the target indices as a header and one row per query node, with T for allowed cells;
     * in perfect search, diagonal cells are bracketed. With a logger the text is collected and
     * logged at FINEST, otherwise it goes to standard error.
     */
    private void printMap(Logger maplogger) {
        int itemLength = 3;

        StringBuffer sb = new StringBuffer(itemLength + 3);
        StringBuffer wholeSb = maplogger != null ? new StringBuffer() : null;

        print("\n", wholeSb);
        sb.setLength(0);
        fillWithSpaces(sb, -1, itemLength);
        print("  " + sb + " Target atoms\n", wholeSb);
        print("  " + sb + " [ ", wholeSb);
        for (int i = 0; i < strAtoms; i++) {
            fillWithSpaces(sb, i, itemLength);
            print(sb + " ", wholeSb);
        }
        print("]\n", wholeSb);

        //MAP
        print("Query atoms\n", wholeSb);
        for (int i = 0; i < qryAtoms; i++) {

            fillWithSpaces(sb, i, itemLength);
            print("  " + sb + " [ ", wholeSb);
            for (int j = 0; j < strAtoms; j++) {
                sb.setCharAt(0, getMap(i, j) ? 'T' : '.');
                sb.setLength(1);

                //print additional info for perfect search mode
                if (optIsPerfectSearch) {
                    if (i == j) {
                        sb.append(')');
                        sb.insert(0, '(');
                    } else {
                        sb.insert(0, ' ');
                    }
                }

                fillWithSpaces(sb, -1, itemLength);
                print(sb + " ", wholeSb);
            }
            print("]\n", wholeSb);
        }

        print("\n", wholeSb);

        //IDX
        print("depth = " + depth + "\n", wholeSb);
        print("idx = [", wholeSb);
        for (int l = 0; l < depth; l++) {
            print(idx[l] + " ", wholeSb);
        }
        print("]\n", wholeSb);

        if ((maplogger != null) && (wholeSb != null)) {
            maplogger.finest(wholeSb.toString());
        }
    }


    /**
     * Collects into wholeSb when one is given, otherwise writes straight to standard error.
     */
    private void print(String string, StringBuffer wholeSb) {
        if (wholeSb == null) {
            System.err.print(string);
        } else {
            wholeSb.append(string);
        }
    }


    /**
     * Fills map from scratch: all cells start true, pre-matched pairs clear their row and column,
     * and every remaining cell must pass compareAtoms and compareHydrogens. Filling stops early at
     * a query row with no candidate. The map is then refined to a fixed point, the homology hook
     * runs, and the stack position for depth 0 is saved.
     */
    protected void initMaps() throws SearchException
    {
        // InitMaps() fills up idx and map map structures

        idx = ArrayTools.initArray(idx, qryAtoms);

        int mapLength = qryAtoms * strAtoms;

        // MAP (queryAtoms * strAtoms dimensional)
        map = ArrayTools.initArray(map, mapLength);

        initMapStack();
        needToRepeatChiralCheck = false;

        for (int i = 0; i < mapLength; i++) {
            map[i] = true;
        }

        //clear preset pairs
        for (int i = 0; i < preMatchLength; i++) {
            int tAtom = preMatchTargetAtoms[i];
            int qAtom = preMatchQueryAtoms[i];

            // Pre-matched indices are molecule indices, and out-of-range pairs are ignored; query
            // indices go through the rearrangement first.
            if ((qAtom >= sub.idxAtomInMatomArrayLength) || (qAtom < 0)) {
                continue;
            }
            if ((tAtom >= idxAtomInMatomArrayLength) || (tAtom < 0)) {
                continue;
            }

            if (sub.origQuery != null) { //in case the query was rearranged
                qAtom = sub.queryOrigToRearranged[qAtom];
            }

            qAtom = sub.idxAtomInMatomArray[qAtom];
            tAtom = idxAtomInMatomArray[tAtom];

            if ((-1 != qAtom) && (-1 != tAtom))//in case the given atom is a pseudoatom than no need for clearing
            {
                clearRowColumn(qAtom, tAtom);
            }
        }

        //filling up map from the atoms by comparing query[ i ] to the target's each (j) atom
        int k = 0;
        // Rows are filled in order, and k walks the flat map in step with q * strAtoms + t.
        for (int i = 0; i < qryAtoms; i++) {

            idx[i] = 0;
            // Each row counts as a zero line until one candidate survives.
            foundZeroLineInMap = true;

            if (stopping) {
                return;
            }

            for (int j = 0; j < strAtoms; j++) {

                if (map[k]) {
                    map[k] = compareAtoms(i, j);
                }

                if (map[k]) {
                    map[k] = compareHydrogens(i, j);
                }

                logDuplicateFailure(i, j);

                if (map[k]) {
                    foundZeroLineInMap = false;
                }

                k++;
            }

            // A row without candidates proves there is no hit, so filling stops here; findFirst0
            // then sees foundZeroLineInMap and returns null.
            if (foundZeroLineInMap && isZeroLineProhibited) {//Exit from map filling if there is a zeroline
                if (searchOptions.verbose) {
                    System.err.println("Found zero line during filling. Exiting..");
                    printMap(null);
                }
                return;
            }

        }

        //dump matrix at highest log level
        if (searchOptions.verbose || logger.isLoggable(Level.FINEST)) {
            String[] str = new String[]{
                                "Query:" + getQueryAsString(),
                                "Target:" + getTargetAsString(),
                                "",
                                "Compared atoms:"
                        };

            for (String logStr : str) {
                if (searchOptions.verbose) {
                    System.err.println(logStr);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(logStr);
                }
            }

            if (searchOptions.verbose) {
                printMap(null);
            }
            if (logger.isLoggable(Level.FINEST)) {
                printMap(logger);
            }
        }

        //************************************* Refining ('till we can)
        while (refine()) {
            // Empty body: refine does the work and returns false once a pass clears nothing or
            // meets an empty row.
            ;
        }
        if (searchOptions.verbose) {
            System.err.println("Refined:");
            printMap(null);
        }
        //************************************* Refined

        //Exit from map filling if there is a zeroline (i.e. after refining) ..

        if (foundZeroLineInMap && isZeroLineProhibited)
        {
            if (searchOptions.verbose) {
                System.err.println("Found zero line during refining. Exiting..");
            }
            return;
        }
        //************************************* INITIALIZING ZERO LINE i.e. D = 0
        this.initHomology();
        if (searchOptions.verbose) {
            System.err.println("After HomologyInit:");
            printMap(null);
        }
        // Records the stack size for depth 0, so popMap can restore this refined map.
        this.pushMap();
        //*************************************

    }


    /**
     * Reports a diagonal cell that failed, which is meaningful when query and target share their
     * atom order; the pair is logged at FINE and both molecules at FINEST.
     */
    private void logDuplicateFailure(int i, int j) {
        if ((i == j) && (!getMap(i, j)) && duplicateLogger.isLoggable(Level.FINER)) { //identical atoms does not match

            int qAtomIdx = sub.atomIdxInAtomsArray[i];
            int tAtomIdx = atomIdxInAtomsArray[j];

            duplicateLogger.fine("Atom " + (qAtomIdx + 1) + " (" + (atoms[tAtomIdx]).toString() +
                                 ") doesn't match atom " + (tAtomIdx + 1));

            if (duplicateLogger.isLoggable(Level.FINEST)) {
                duplicateLogger.finest("Target molecule: " + molecule.toFormat("mrv"));
                duplicateLogger.finest("Query molecule: " + sub.molecule.toFormat("mrv"));
            }
        }
    }


    /**
     * Empty here; called after refining and before the first pushMap.
     */
    protected void initHomology() {
    }


    /**
     * Keeps cell (qAtom, tAtom) as it was, and clears the rest of the query row and the target
     * column from the current depth down, so no other unplaced query node can take tAtom.
     */
    protected void clearRowColumn(int qAtom, int tAtom) {
        //pre-matched
        boolean interSect = getMap(qAtom, tAtom);
        for (int i = 0; i < strAtoms; i++) {
            setMap(qAtom, i, false);
        }
        clearColumn(tAtom);
        setMap(qAtom, tAtom, interSect);
    }


    //we need this for preMatch
    protected final void clearColumn(int tAtom) {
        // Only rows from depth onward are cleared, so placed nodes keep their cells.
        for (int i = depth; i < qryAtoms; i++) {
            setMap(i, tAtom, false);
        }
    }


    /**
     * The stack starts empty, with room for the whole map plus three entries per query node; -1
     * marks depths that have no saved position.
     */
    private void initMapStack() {
        zeroedMapIdx = new IntVector(map.length + 3 * qryAtoms);
        zmapIdxPos = ArrayTools.initArrayAndFill(zmapIdxPos, qryAtoms, -1);
    }


    /**
     * In exact query atom matching, types must be equal, with further checks for lists, R-group
     * numbers and aliases, and the query strings must be equal. Otherwise the query type decides:
     * lists must contain the target type, negated lists must not, 132 rejects carbon, 131 and 132
     * treat hydrogens specially, 133 and 134 follow the special atom options, 138 matches
     * anything, 136 follows the alias table, and other types must be equal.
     */
    protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
/* compare atom types - depends on the config */
        int l;
        if (optIsExactQueryAtomMatching) {
            if (sub.matom[queryAtom] == matom[targetAtom]) {
                switch (sub.matom[queryAtom]) {
                case 128:
                case 129:
                    if (sub.lstcnt[queryAtom] != lstcnt[targetAtom]) {
                        return false;
                    }
                    for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                        int m;
                        for (m = 0; m < lstcnt[targetAtom]; m++) {
                            if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                                break;
                            }
                        }
                        if (m != lstcnt[targetAtom]) {
                            return false;
                        }
                    }
                    break;
                case 134: {
                    if (sub.atoms[sub.atomIdxInAtomsArray[queryAtom]].getRgroup() !=
                        atoms[atomIdxInAtomsArray[targetAtom]].getRgroup()) {
                        return false;
                    }
                    break;
                }
                case 136: {
                    if (!this.isPseudoMatching(queryAtom, targetAtom)) {
                        return false;
                    }
                    break;
                }
                default:
                    break;
                }


                // Nodes without a molecule atom have no query string, and two missing strings
                // match.
                int queryAtomsIndex = sub.atomIdxInAtomsArray[queryAtom];
                String qs = (queryAtomsIndex != -1) ? sub.atoms[queryAtomsIndex].getQuerystr() : null;
                int targetAtomsIndex = atomIdxInAtomsArray[targetAtom];
                String ts = (targetAtomsIndex != -1) ? atoms[targetAtomsIndex].getQuerystr() : null;

                if (qs == null) {
                    return ts == null;
                }
                return qs.equals(ts);
            } else {
                return false;
            }

        } else {
            switch (sub.matom[queryAtom]) {

            case 128: {
                for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                        break;
                    }
                }
                if (l == sub.lstcnt[queryAtom]) {
                    return false;
                }
                break;
            }

            case 129: {
                for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                        return false;
                    }
                }
                // A negated list can match a plain hydrogen only if the query node could match
                // hydrogen.
                if (isPlainH(targetAtom)) {
                    if (!sub.canMatchToH(queryAtom, true)) {
                        return false;
                    }
                }
                break;
            }

            case 132:
                if (matom[targetAtom] == 6) {
                    return false;
                }
                // falls through
            case 131: {
                // When the exact special atom option lists A, types 131 and 132 match only type
                // 131.
                String anyMatch = searchOptions.getExactSpecialAtomMatching();

                if ((anyMatch != null) && (anyMatch.length() > 0)) {
                    String[] list = anyMatch.split(",");
                    for (int i = 0; i < list.length; i++) {
                        if ("A".equalsIgnoreCase(list[i])) {
                            return matom[targetAtom] == 131;
                        }
                    }
                }

                // A heavy target passes. A plain hydrogen needs canMatchToH, and any other
                // hydrogen fails unless the query input is accepted by isDaylightFormat or its
                // SMARTS mentions hydrogen.
                if (matom[targetAtom] != 1) {
                    // non-hydrogen
                    break;
                    // H atoms
                } else if (isPlainH(targetAtom)) {
                    // implicit H
                    if (!sub.canMatchToH(queryAtom, true)) {
                        return false;
                    }

                } else if (!MolHandler.isDaylightFormat(this.getQuery().getInputFormat())
                        && !sub.hasHReferenceInSMARTS(queryAtom)) {
                    return false;
                }

                break;
            }

            case 133: {
                String starMatch = searchOptions.getExactSpecialAtomMatching();
                // An option containing * makes 133 match only 133.
                if ((starMatch != null) && starMatch.contains("*")) {
                    return matom[targetAtom] == 133;
                }

                break;
            }
            case 134: {
                // Undefined R atom option 1 makes 134 match only 134; other values let it match
                // anything.
                switch (searchOptions.getUndefinedRAtom()) { //undefined R atom
                case 0:
                    break;
                case 1: {
                	if (matom[targetAtom] != 134) {
                		return false;
                	} else {
                		break;
                	}
                }
                default:
                    break;
                } //SWITCH

                break;
            }


            case 138: {
                // matches all
                break;
            }

            case 136: {
                if (!this.isSpecialPseudoMatching(queryAtom, targetAtom)) {
                    return false;
                }
                break;
            }

            default: {
                if (sub.matom[queryAtom] != matom[targetAtom]) {
                    return false;
                }
                break;
            }

            } // case (end)
        }

        return true;
    }

    // Whether the query atom may be matched to a hydrogen atom.
    private final boolean canMatchToH(int queryAtom, boolean toPlainH) {
        // Called on the query side. Types 1, 133, 134 and 138 can always match H, a list only if
        // it holds 1, and 136 only for AH, G1, QH, MH and XH. A negated list that excludes 1
        // passes when its format fails isDaylightFormat. Otherwise it, like type 131, passes only
        // with a hydrogen in its SMARTS, or, when the target is not a plain H, with a molecule
        // whose format isDaylightFormat accepts.
        int idx;
        switch (matom[queryAtom]) {
            case 1:
            case 133:
            case 134:
            case 138:
                return true;

            case 128:
                idx = lstidx[queryAtom];
                for (int i = 0; i < lstcnt[queryAtom]; ++i)
                    if (lst[idx + i] == 1)
                        return true;
                return false;

            case 129:
                idx = lstidx[queryAtom];
                for (int i = 0; i < lstcnt[queryAtom]; ++i)
                    if (lst[idx + i] == 1)
                        return false;
                if (!MolHandler.isDaylightFormat(molecule.getInputFormat()))
                    return true;
                break;

            case 136:
                int atomIdx = atomIdxInAtomsArray[queryAtom];
                if (atomIdx == -1)
                    return false;
                int qPseudoIdx = this.getSpecialPseudoIndex(this.atomIdxInAtomsArray[queryAtom]);
                return qPseudoIdx == 0 || qPseudoIdx == 1 || qPseudoIdx == 21 || qPseudoIdx == 19 || qPseudoIdx == 23;

            case 131:
                break;

            default:
                return false;
        }

        if (!this.hasHReferenceInSMARTS(queryAtom)) {
            if (toPlainH || !MolHandler.isDaylightFormat(this.getTarget().getInputFormat())) {
                return false;
            }
        }

        return true;
    }       /* canMatchToH() */

    /**
     * Requires a SMARTS tree for the node and an indicator that needs all hydrogens; the node's
     * query string must then mention #1 or [H.
     */
    private boolean hasHReferenceInSMARTS(int queryAtom) {
        if (this.smartsAtomTrees == null || this.smartsAtomTrees[queryAtom] == null || !this.targetInit.isAllHydrogensNeeded) {
            return false;
        }
        String querystr = this.atoms[this.atomIdxInAtomsArray[queryAtom]].getQuerystr();
        return querystr.indexOf("#1") != -1 || querystr.indexOf("[H") != -1;
    }

    /**
     * A non-pseudo query atom passes; a pseudo query atom needs a pseudo target with the same
     * alias, ignoring case.
     */
    private boolean isPseudoMatching(int queryAtom, int targetAtom) {

        //PSEUDO atoms
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = (qmi == -1 || sub.atoms[qmi] == null || !sub.atoms[qmi].isPseudo());
        if (isQNotPseudo) {
            return true;
        }

        int tmi = atomIdxInAtomsArray[targetAtom];
        if (tmi == -1 || atoms[tmi] == null || !atoms[tmi].isPseudo()) {
            return false;
        }

        if (!sub.atoms[qmi].getAliasstr().equalsIgnoreCase(atoms[tmi].getAliasstr())) {
            return false;
        }
        return true;
    }

    /**
     * Aliases listed in the exact special atom option fall back to plain alias equality; otherwise
     * AH matches anything. Against a real target with atomic number up to 109: QH excludes carbon,
     * MH takes hydrogen or metals, M takes metals, XH takes hydrogen or halogens other than
     * astatine, X takes halogens other than astatine, G17 takes halogens and Gn takes group n. A
     * pseudo target needs the same table index, or the same alias when neither is in the table.
     */
    private boolean isSpecialPseudoMatching(int queryAtom, int targetAtom) {
        //PSEUDO atoms
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = (qmi == -1 || sub.atoms[qmi] == null || !sub.atoms[qmi].isPseudo());
        if (isQNotPseudo) {
            return true;
        }
        String qAlias = sub.atoms[qmi].getAliasstr().toUpperCase();        // we allow Pa==pa.
        int qPseudoIdx = this.getSpecialPseudoIndex(qAlias);

        int tmi = atomIdxInAtomsArray[targetAtom];
        boolean isTNotPseudo = (tmi == -1 || atoms[tmi] == null || !atoms[tmi].isPseudo());

        String specialMatch = searchOptions.getExactSpecialAtomMatching();
        if (specialMatch != null && (specialMatch.length() > 0)) {

            String[] list = specialMatch.split(",");
            for (int i = 0; i < list.length; i++) {
                if (qAlias.equalsIgnoreCase(list[i])) {
                    return isPseudoMatching(queryAtom, targetAtom);
                }
            }

        }

        // SpecialPseudoIndex	0 matches everything
        // SpecialPseudoIndex	-1 means other alias, so it should match with the same alias
        if (qPseudoIdx == 0) {
            return true;
        }

        // if targetAtom is not a pseudoAtom:
        if (isTNotPseudo) {
            int targetAtomType = matom[targetAtom];

            if (targetAtomType > 109) {
                return false;
            }

            switch (qPseudoIdx) {
                case -1:
                    return false;

                case 17:
                    break;

                case 19:
                    // no carbons
                    if (targetAtomType == 6) {
                        return false;
                    }
                    return true;

                case 21:
                    // hydrogens
                    if (targetAtomType == 1) {
                        return true;
                    }
                case 20:
                    // known metals
                    if (PeriodicSystem.isMetal(targetAtomType)) {
                        return true;
                    }
                    return false;

                case 23:
                    // hydrogens
                    if (targetAtomType == 1) {
                        return true;
                    }
                case 22:
                    // not astatine
                    if (targetAtomType == 85) {
                        return false;
                    }
                    break;

                default:
                    // periodic table group
                    if (qPseudoIdx < 19 && qPseudoIdx == PeriodicSystem.getColumn(targetAtomType)) {
                        return true;
                    }
                    return false;
            }

            // halogens
            if (PeriodicSystem.getColumn(targetAtomType) == 17) {
                return true;
            }
            return false;
        }

        //targetAtom is a  pseudo Atom

        String tAlias = atoms[tmi].getAliasstr().toUpperCase();
        int tPseudoIdx = this.getSpecialPseudoIndex(tAlias);
        if (qPseudoIdx == tPseudoIdx) {
            if (qPseudoIdx == -1) {
                return tAlias.equals(qAlias);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares query atom queryAtom with target atom targetAtom (search indices): atom type,
     * aromaticity, charge, isotope and radical by the matching options, hybridization when
     * asked, the query properties and SMARTS expression of the query atom, and the comparators.
     */
    protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
        // Cheaper checks come first, and the first failure ends the comparison.
        if (!compareAtomTypes(queryAtom, targetAtom)) {
            return false;
        }
        if (!compareAromaticity(queryAtom, targetAtom)) {
            return false;
        }
        if (!compareAtomValue(sub.acharge, queryAtom, acharge, targetAtom, optChargeMatching)) {
            return false;
        }
        if (!compareAtomValue(sub.isotope, queryAtom, isotope, targetAtom, optIsotopeMatching)) {
            return false;
        }
        if (!compareAtomValue(sub.radical, queryAtom, radical, targetAtom, optRadicalMatching)) {
            return false;
        }
        if (searchOptions.getCheckSpHyb() && !checkSpHyb(queryAtom, targetAtom)) {
            return false;
        }
        if (!compareAtomQueryProperties(queryAtom, targetAtom)) {
            return false;
        }
        if (usedMolComparators != null) {
            for (int i = 0; i < usedMolComparators.size(); i++) {
                if (!((MolComparator) usedMolComparators.get(i)).compareAtoms(queryAtom, targetAtom)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Matching mode 0 (default): a set (non-zero) query value must be equal, an unset one matches
     * any; 1 (exact): equal values; 2 (ignore): anything.
     */
    private static boolean compareAtomValue(int[] q, int qi, int[] t, int ti, int mode) {
        // In mode 0, query charge 0 matches any target charge, while query charge 1 needs 1.
        // Missing arrays and out-of-range indices read as 0.
        if (mode == 2) {
            return true;
        }
        int qv = (q != null && qi < q.length) ? q[qi] : 0;
        int tv = (t != null && ti < t.length) ? t[ti] : 0;
        if (mode == 1) {
            return qv == tv;
        }
        return qv == 0 || qv == tv;
    }

    /**
     * Hydrogens drawn as atoms in the query (folded onto their heavy atom when hydrogens are not
     * graph nodes) need at least as many hydrogens on the target atom; outside subgraph search
     * the hydrogen counts must be equal.
     */
    protected boolean compareHydrogens(int queryAtom, int targetAtom) {
        // Applies only when both sides use mode 0 and the query has its hydrogen lists. Outside
        // subgraph search, the folded counts must be equal. In subgraph search only drawn hydrogen
        // atoms count, the non-negative entries of the query's list, so a query with one drawn H
        // and two implicit ones needs one H on the target.
        if (sub.initMode != 0 || initMode != 0 || sub.hidx == null || sub.hydrogens == null
                || queryAtom >= sub.hcountLength || targetAtom >= hcountLength) {
            return true;
        }
        int tH = hcount[targetAtom];
        if (!searchOptions.isSubgraphSearch()) {
            return sub.hcount[queryAtom] == tH;
        }
        int explicitH = 0;
        int start = sub.hidx[queryAtom];
        for (int i = 0; i < sub.hcount[queryAtom]; i++) {
            int h = sub.hydrogens[start + i];
            if (h >= 0 && h != Integer.MIN_VALUE) {
                explicitH++;
            }
        }
        return tH >= explicitH;
    }

    /**
     * Compares the tetrahedral configuration of query atom q with target atom t under the
     * current partial mapping. A query atom without a specific configuration matches any target;
     * a target without one matches unless exact stereo matching is asked. Atoms of "or" and "and"
     * enhanced stereo groups are compared by group type only; their relative configuration is
     * checked on the whole hit.
     */
    protected boolean compareChiralities(int q, int t) {
        if (sub.parity == null || sub.atomStereo == null || q < 0 || q >= sub.parity.length
                || q >= sub.atomStereo.length || sub.atomStereo[q] == 0) {
            return true;
        }
        int qp = sub.parity[q];
        // Query parity with both low bits clear or both set, or with bit 4 set, has no specific
        // configuration and matches anything.
        if ((qp & 3) == 0 || (qp & 3) == 3 || (qp & 4) != 0) {
            return true;
        }
        if (parity == null || t < 0 || t >= parity.length) {
            return !optIsExactStereoMatching;
        }
        int tp = parity[t];
        if ((tp & 3) == 0 || (tp & 3) == 3 || (tp & 4) != 0) {
            return !optIsExactStereoMatching;
        }
        int qType = 1;
        int tType = 1;
        if (sub.stereoGroupType != null && q < sub.stereoGroupType.length) {
            qType = sub.stereoGroupType[q];
        }
        if (stereoGroupType != null && t < stereoGroupType.length) {
            tType = stereoGroupType[t];
        }
        // enhStereoMatching is indexed [query type][target type]: query type 0 matches every
        // target type, 1 only type 1, 2 types 1 and 2, and 3 types 1, 2 and 3.
        if (qType >= 0 && qType < 4 && tType >= 0 && tType < 4
                && !enhStereoMatching[qType][tType]) {
            return false;
        }
        if (qType == 2 || qType == 3) {
            return true;
        }
        // Configurations agree when the parity relation equals whether the mapped neighbour orders
        // share a parity class; when the neighbours are not all placed yet, the check passes for
        // now.
        try {
            return ((qp & 3) == (tp & 3)) == equalParities(q, t);
        } catch (ParityCannotBeEvaluatedYetException ex) {
            return true;
        }
    }

    /**
     * Compares the query bond at position queryBond of the query's bond table with the target
     * bond at targetBond: bond type (query bond types and SMARTS bond expressions included),
     * ring or chain topology, and the comparators.
     */
    protected boolean compareBonds(int queryBond, int targetBond) throws SearchException {
        // A SMARTS bond expression replaces the type check; its third argument is true when the
        // expression has no @ or the target bond is a ring bond.
        int qt = sub.btyp[queryBond];
        int tt = btyp[targetBond];
        if (sub.smartsBondQueries != null && queryBond < sub.smartsBondQueries.length
                && sub.smartsBondQueries[queryBond] != null) {
            if (!SmartsBondMatcher.matches(sub.smartsBondQueries[queryBond], tt,
                                           sub.smartsBondQueries[queryBond].indexOf('@') < 0
                                           || isTargetRingBond(targetBond))) {
                return false;
            }
        } else if (!compareBondTypes(qt, tt)) {
            return false;
        }
        // Ring or chain topology of the query bond must agree with the ring membership of the
        // target bond.
        if (sub.bondTopology != null && queryBond < sub.bondTopology.length) {
            int top = sub.bondTopology[queryBond] & MolBond.TOPOLOGY_MASK;
            if (top == MolBond.TOPOLOGY_RING && !isTargetRingBond(targetBond)) {
                return false;
            }
            if (top == MolBond.TOPOLOGY_CHAIN && isTargetRingBond(targetBond)) {
                return false;
            }
        }
        if (usedMolComparators != null) {
            for (int i = 0; i < usedMolComparators.size(); i++) {
                if (!((MolComparator) usedMolComparators.get(i)).compareBonds(queryBond, targetBond)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exact bond matching needs equal types. A target that is itself a query bond is covered only
     * by the same type or ANY; otherwise SINGLE_OR_DOUBLE, SINGLE_OR_AROMATIC and
     * DOUBLE_OR_AROMATIC accept either of their two types.
     */
    private boolean compareBondTypes(int qt, int tt) {
        if (optIsExactBondMatching) {
            return qt == tt;
        }
        if (tt >= MolBond.SINGLE_OR_DOUBLE) {
            // the target is a query bond itself: only the same or the any bond covers it
            return qt == tt || qt == MolBond.ANY;
        }
        switch (qt) {
            case MolBond.SINGLE_OR_DOUBLE:
                return tt == 1 || tt == 2;
            case MolBond.SINGLE_OR_AROMATIC:
                return tt == 1 || tt == MolBond.AROMATIC;
            case MolBond.DOUBLE_OR_AROMATIC:
                return tt == 2 || tt == MolBond.AROMATIC;
            case MolBond.ANY:
                return true;
            default:
                return qt == tt;
        }
    }

    /**
     * targetBond is a bond entry; entries that touch an added hydrogen are never ring bonds. The
     * classifier is built on first use.
     */
    boolean isTargetRingBond(int targetBond) {
        if (bFrom == null || targetBond >= bFrom.length) {
            return false;
        }
        int a1 = bFrom[targetBond];
        int a2 = bto[targetBond];
        if (a1 < 0 || a2 < 0 || a1 >= atomIdxInAtomsArrayLength || a2 >= atomIdxInAtomsArrayLength) {
            return false;
        }
        int m1 = atomIdxInAtomsArray[a1];
        int m2 = atomIdxInAtomsArray[a2];
        if (m1 < 0 || m2 < 0) {
            return false;
        }
        if (targetRingClassifier == null) {
            targetRingClassifier = getTargetRingClassifier();
            targetRingClassifier.classify(molecule);
        }
        return targetRingClassifier.isRingBond(m1, m2);
    }

    /**
     * Missing arrays read as 0. In exact mode, the bits from 5 upward must be equal. Bits 5 and 6
     * are then masked off, and a query value of 0 or a target value of 3 matches anything;
     * otherwise the values must be equal, so query 1 against target 2 fails.
     */
    protected boolean compareAromaticity(int queryAtom, int targetAtom) {
        int aroQ = 0;
        int aroT = 0;
        if (sub.aromaticLength > 0) {
            aroQ = sub.aromatic[queryAtom];
        }
        if (aromaticLength > 0) {
            aroT = aromatic[targetAtom];
        }

        if (optIsExactQueryAtomMatching) {
            int aroQQ = aroQ >> 5;
            int aroQT = aroT >> 5;
            if (aroQQ != aroQT) {
                return false;
            }
        }

        // bits 5 and 6 are ignored here; a target value of 3 matches any query
        aroQ &= ~0x60;
        aroT &= ~0x60;
        if (aroQ == 0) {
            return true;
        }
        if (aroT == 3) {
            return true;
        }
        if (aroQ == aroT) {
            return true;
        }
        return false;
    }

    protected boolean compareAtomQueryProperties(int queryAtom, int targetAtom) throws SearchException {

        // Exact mode requires each property to be the same on both sides, with -1 standing for
        // absent; valence and lone pairs fall back to the atoms' own values when the stored ones
        // differ.
        if (optIsExactQueryAtomMatching) {
            int conQ = -1;
            int conT = -1;
            if (sub.connectionLength > 0) {
                conQ = sub.connection[queryAtom];
            }
            if (connectionLength > 0) {
                conT = connection[targetAtom];
            }
            if (conQ != conT) {
                return false;
            }

            int valQ = -1;
            int valT = -1;
            if (sub.valenceLength > 0) {
                valQ = sub.valence[queryAtom];
            }
            if (valenceLength > 0) {
                valT = valence[targetAtom];
            }
            if (valQ != valT) {
                // fall back to the valence of the atoms themselves
                MolAtom qAtom = sub.getAtom(queryAtom);
                if (qAtom != null) {
                    valQ = qAtom.getValence();
                } else {
                    valQ = 1;
                }

                MolAtom tAtom = getAtom(targetAtom);
                if (tAtom != null) {
                    valT = tAtom.getValence();
                } else {
                    valT = 1;
                }

                if (valQ != valT) {
                    return false;
                }
            }

            int rcoQ = -1;
            int rcoT = -1;
            if (sub.ringCountLength > 0) {
                rcoQ = sub.ringCount[queryAtom];
            }
            if (ringCountLength > 0) {
                rcoT = ringCount[targetAtom];
            }
            if (rcoQ != rcoT) {
                return false;
            }

            int srsQ = -1;
            int srsT = -1;
            if (sub.smallestRingSizeLength > 0) {
                srsQ = sub.smallestRingSize[queryAtom];
            }
            if (smallestRingSizeLength > 0) {
                srsT = smallestRingSize[targetAtom];
            }
            if (srsQ != srsT) {
                return false;
            }

            int hydQ = -1;
            int hydT = -1;
            int hydQR = 61;
            int hydTR = 61;
            if (sub.hydrogenLength > 0) {
                hydQ = sub.hydrogen[queryAtom];
                hydQR = sub.hydrogenGreaterRelation[queryAtom];
            }
            if (hydrogenLength > 0) {
                hydT = hydrogen[targetAtom];
                hydTR = hydrogenGreaterRelation[targetAtom];
            }
            if (hydQR != hydTR || hydQ != hydT) {
                return false;
            }

            int implHQ = -1;
            int implHT = -1;
            if (sub.implHLength > 0) {
                implHQ = sub.implH[queryAtom];
            }
            if (implHLength > 0) {
                implHT = implH[targetAtom];
            }
            if (implHQ != implHT) {
                return false;
            }

            int explCQ = -1;
            int explCT = -1;
            if (sub.explConnectionLength > 0) {
                explCQ = sub.explConnection[queryAtom];
            }
            if (explConnectionLength > 0) {
                explCT = explConnection[targetAtom];
            }

            if (explCQ != explCT) {
                return false;
            }

            if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }

            int rbQ = -1;
            int rbT = -1;
            if (sub.ringBondCountLength > 0) {
                rbQ = ((StructureSearch) sub).ringBondCount[queryAtom];
            }
            if (ringBondCountLength > 0) {
                rbT = ringBondCount[targetAtom];
            }

            if (rbQ != rbT) {
                return false;
            }

            int uQ = -1;
            int uT = -1;
            if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                uQ = atom.getQPropAsInt("u");
            }
            if (hasUnSaturatedFlag && this.atomIdxInAtomsArray[targetAtom] >= 0) {
                MolAtom atom = this.atoms[this.atomIdxInAtomsArray[targetAtom]];
                uT = atom.getQPropAsInt("u");
            }
            if (uQ != uT) {
                return false;
            }
            if (sub.hasLP || hasLP) {
                int qLPCount = (sub.hasLP) ? sub.lPCount[queryAtom] : 0;
                int tLPCount = (hasLP) ? lPCount[targetAtom] : 0;
                if (qLPCount != tLPCount) {
                    // a side without stored lone pair counts falls back to the molecule's own count
                    if (qLPCount == 0) {
                        int mqa = sub.atomIdxInAtomsArray[queryAtom];
                        if (mqa >= 0) {
                            qLPCount = sub.molecule.getLonePairCount(mqa);
                        }
                    }
                    if (tLPCount == 0) {
                        int mta = this.atomIdxInAtomsArray[targetAtom];
                        if (mta >= 0) {
                            tLPCount = molecule.getLonePairCount(mta);
                        }
                    }

                    if (qLPCount != tLPCount) {
                        return false;
                    }
                }
            }

            return true;
        }

        // Outside exact mode, each property set on the query is a constraint, and properties the
        // query lacks are ignored.
        if (sub.hasQueryProperty) {

            if (sub.connectionLength > 0 && sub.connection[queryAtom] != -1 && connection[targetAtom] != sub.connection[queryAtom]) {
                return false;
            }
            if (sub.explConnectionLength > 0 && sub.explConnection[queryAtom] != -1 && sub.explConnection[queryAtom] != explConnection[targetAtom]) {
                return false;
            }

            if (searchOptions.isValenceMatching() && sub.valenceLength > 0 && sub.valence[queryAtom] != -1 && valence[targetAtom] != sub.valence[queryAtom]) {
                return false;
            }

            // relation 61 is '=', 62 is '>'
            if (sub.hydrogenLength > 0 && sub.hydrogen[queryAtom] != -1
                    && ((sub.hydrogenGreaterRelation[queryAtom] == 61 && hcount[targetAtom] != sub.hydrogen[queryAtom])
                    || (sub.hydrogenGreaterRelation[queryAtom] == 62 && hcount[targetAtom] < sub.hydrogen[queryAtom]))) {
                return false;
            }

            if (sub.implHLength > 0 && sub.implH[queryAtom] != -1) {
                int atomidx = this.atomIdxInAtomsArray[targetAtom];
                int implHT = 0;
                if (atomidx >= 0) {
                    MolAtom atom = this.atoms[atomidx];
                    implHT = atom.getImplicitHcount();
                }
                if (implHT != sub.implH[queryAtom]) {
                    return false;
                }
            }

            if (sub.smallestRingSizeLength > 0 && sub.smallestRingSize[queryAtom] != -1 && sub.smallestRingSize[queryAtom] != smallestRingSize[targetAtom]) {
                return false;
            }

            // R 256 needs a ring atom and R 0 a chain atom, with added hydrogens passing both; any
            // other value must equal the target's ring count.
            if (sub.ringCountLength > 0 && sub.ringCount[queryAtom] != -1) {
                if (sub.ringCount[queryAtom] == 256) {
                    if (this.atomIdxInAtomsArray[targetAtom] >= 0 && !this.targetRingClassifier.isRingAtom(this.atomIdxInAtomsArray[targetAtom])) {
                        return false;
                    }
                } else if (sub.ringCount[queryAtom] == 0) {
                    if ((this.atomIdxInAtomsArray[targetAtom] >= 0) && (this.targetRingClassifier.isRingAtom(this.atomIdxInAtomsArray[targetAtom]))) {
                        return false;
                    }
                } else if (sub.ringCount[queryAtom] != ringCount[targetAtom]) {
                    return false;
                }
            }

            if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }

            // A query rb at or above 1000 is the as-drawn count plus 1000; rb 4 also matches more
            // than four target ring bonds.
            if (sub.ringBondCountLength > 0 && ((StructureSearch) sub).ringBondCount[queryAtom] != -1) {

                int actRbQ = ((StructureSearch) sub).ringBondCount[queryAtom];
                int actRbT = ringBondCount[targetAtom];
                if (actRbQ >= 1000) {
                    actRbQ -= 1000;
                } else if (actRbQ == 4 && actRbT > 4) {
                    actRbT = 4;
                }
                if ((actRbQ != actRbT)) {
                    return false;
                }
            }

            if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                int uQ = atom.getQPropAsInt("u");
                if (uQ == 1 && !isUnsaturatedAtom(targetAtom)) {
                    return false;
                }
            }

            // A SMARTS atom tree decides the rest, so the lone pair check below applies only to
            // nodes without one.
            if (sub.smartsAtomTrees != null && sub.atomIdxInAtomsArray[queryAtom] != -1
                    && sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] != null) {
                SimpleNode node = sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]];
                return SmartsAtomMatcher.evaluateSmartsAtomTree(sub, node, queryAtom, this, targetAtom);
            }
            // Outside exact mode, the target needs at least as many lone pairs as the query.
            if (sub.hasLP) {
                if (sub.lPCount[queryAtom] > lPCount[targetAtom]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * tSubstCount is used as given when tInd is -1. Exact mode needs equal values. Otherwise the
     * as-drawn form accepts a target count from drawn substituents minus those that may be H up to
     * the drawn count, so 1003001 allows 2 or 3; s6 also matches more than six.
     */
    boolean isSubstCountOK(int qInd, int tInd, int tSubstCount) {
        if (optIsExactQueryAtomMatching) {
            int qSubstCount = -1;
            if (sub.substCountLength > 0) {
                qSubstCount = sub.substCount[qInd];
            }
            if (substCountLength > 0 && tInd != -1) {
                tSubstCount = substCount[tInd];
            }
            if (qSubstCount != tSubstCount) {
                return false;

            }
            return true;
        }

        if (sub.substCountLength > 0 && sub.substCount[qInd] != -1) {
            tSubstCount = (tInd != -1) ? this.substCount[tInd] : tSubstCount;
            if (sub.substCount[qInd] >= 1000000) {
                int value = sub.substCount[qInd] - 1000000;
                // value is 1000 * substituent count + count of those that may be hydrogen
                int qSubst = value / 1000;
                int qCanBeH = value % 1000;
                if (tSubstCount > qSubst) {
                    return false;
                }
                if (tSubstCount < qSubst - qCanBeH) {
                    return false;
                }
            } else {

                int qSubst = sub.substCount[qInd];
                if (qSubst == 6 && tSubstCount > 6) {
                    tSubstCount = 6;
                }
                if (qSubst != tSubstCount) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The molecule atom's bond count, or 0 for added hydrogens.
     */
    int getExplicitBondCount(int targetAtom) {
        int atomsIdx = atomIdxInAtomsArray[targetAtom];
        int edgeCount;
        if (atomsIdx < 0) {
            edgeCount = 0;
        } else {
            edgeCount = atoms[atomsIdx].getBondCount();
        }
        return edgeCount;
    }

    /**
     * Returns null for indices past the node count and for added hydrogens.
     */
    private MolAtom getAtom(int atom) {
        if (atom < atomIdxInAtomsArrayLength) {
            int atomsIdx = atomIdxInAtomsArray[atom];
            if (atomsIdx != -1) {
                return atoms[atomsIdx];
            }
        }
        return null;
    }

    /**
     * Added hydrogen nodes are never unsaturated.
     */
    private final boolean isUnsaturatedAtom(int targetAtom) {
        if (this.atomIdxInAtomsArray[targetAtom] >= 0) {
            MolAtom atom = this.atoms[this.atomIdxInAtomsArray[targetAtom]];
            int bondCount = atom.getBondCount();
            for (int i = 0; i < bondCount; ++i) {
                int type = atom.getBond(i).getType();
                // double, triple or aromatic bond
                if (type == 2 || type == 3 || type == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Thrown when a chiral node's neighbours cannot be ordered yet; compareChiralities and
     * getStereoMatchingDirections catch it and let the check pass.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {
        }
        ParityCannotBeEvaluatedYetException(final String message) { super(message); }
    }

    // test chiral labels of chiral qry atom when it is inside a search tree
    protected boolean testChiralityInTheMiddle(final int d) {
        // Runs while query node d holds candidate idx[d]. Incrementing idx[d] for the duration
        // puts it in the idx - 1 form that compareChiralities reads for placed nodes, and every
        // chiral node waiting for d is checked.
        if (!(optIsExactStereoMatching | sub.hasAtomStereo) || !isTetrahedralStereoSearch) {
            return true; // stereochemistry does not matter
        }
        int index = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor, d, 0, sub.chiralAtomsLenght - 1);
        if (index >= 0) {
            idx[depth]++;
            while (index < sub.chiralAtomsLenght && sub.chiralAtomWaitsFor[index] == d) {
                final int chiralAtom = sub.chiralAtoms[index];
                if (!compareChiralities(chiralAtom, idx[chiralAtom] - 1)) {
                    idx[depth]--;
                    return false;
                }
                index++;
            }
            idx[depth]--;
        }
        return true;
    }

    /**
     * Checks the cis/trans records of the query whose four atoms (the double bond and one
     * neighbour on each end) are all mapped once query atom d gets its candidate idx[d]: the
     * target double bond must have a record for the mapped neighbours with a common cis/trans
     * bit (64 trans, 128 cis). A target without such a record, or with neither cis nor trans
     * given, passes unless exact stereo matching is asked.
     */
    protected boolean testDoubleBondStereoInTheMiddle(final int d) {
        // A record is checked only once d is its highest atom, and only when its type is defined
        // and does not have all three bits set.
        if (sub.ctiRecordsLength == 0 || sub.ctiRecords == null) {
            return true;
        }
        for (int r = 0; r < sub.ctiRecordsLength; r++) {
            int base = r * CTI_COUNT;
            int qb = sub.ctiRecords[base + CTI_INDEX_DB];
            int qn1 = sub.ctiRecords[base + CTI_INDEX_A1];
            int qn2 = sub.ctiRecords[base + CTI_INDEX_A2];
            int qType = sub.ctiRecords[base + CTI_INDEX_TYPE];
            int qa1 = Math.min(sub.bFrom[qb], sub.bto[qb]);
            int qa2 = Math.max(sub.bFrom[qb], sub.bto[qb]);
            int last = Math.max(Math.max(qa1, qa2), Math.max(qn1, qn2));
            if (last != d || qType == -1 || (qType & 448) == 448) {
                continue;
            }
            int ta1 = mappedTarget(qa1, d);
            int ta2 = mappedTarget(qa2, d);
            int tn1 = mappedTarget(qn1, d);
            int tn2 = mappedTarget(qn2, d);
            // Hook that lets a subclass skip the check for a mapped bond.
            if (canSkipCTChecking(tn1, ta1, ta2, tn2)) {
                continue;
            }
            int tType = findTargetCTType(ta1, ta2, tn1, tn2);
            if (tType == -1 || (tType & 192) == 0) {
                if (optIsExactStereoMatching) {
                    return false;
                }
                continue;
            }
            if ((qType & tType) == 0) {
                return false;
            }
        }
        return true;
    }

    // target of query atom q while query atom d holds its 0-based candidate
    private int mappedTarget(int q, int d) {
        // Placed nodes store their target plus one, while node d still holds its raw candidate.
        return q == d ? idx[d] : idx[q] - 1;
    }

    /**
     * @return the cis/trans type of the target record of the double bond ta1=ta2 with
     * neighbours tn1 (on ta1) and tn2 (on ta2), 0 if there is none, -1 if it is undefined
     */
    private int findTargetCTType(int ta1, int ta2, int tn1, int tn2) {
        // A record matches in either direction of the bond.
        for (int r = 0; r < ctiRecordsLength; r++) {
            int base = r * CTI_COUNT;
            int tb = ctiRecords[base + CTI_INDEX_DB];
            int lo = Math.min(bFrom[tb], bto[tb]);
            int hi = Math.max(bFrom[tb], bto[tb]);
            int n1 = ctiRecords[base + CTI_INDEX_A1];
            int n2 = ctiRecords[base + CTI_INDEX_A2];
            if (lo == ta1 && hi == ta2 && n1 == tn1 && n2 == tn2
                    || lo == ta2 && hi == ta1 && n1 == tn2 && n2 == tn1) {
                return ctiRecords[base + CTI_INDEX_TYPE];
            }
        }
        return 0;
    }

    /**
     * Whether the cis/trans check of the double bond ta2=ta3 with the neighbours ta1 (on ta2)
     * and ta4 (on ta3) can be left out.
     */
    protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
        // Always false here, so every mapped bond is checked.
        return false;
    }

    // checks the candidate target atom of query atom d against the already matched query atoms
    protected boolean isCompatibleIdx(final int d) {
        // d is the node being placed with candidate idx[d], and node 0 always passes. For each
        // earlier node it checks component level grouping and, in exhaustive mode, target
        // components; then come stereo, separation of enhanced groups and the comparators.
        boolean foundComponent = false;
        boolean foundCLGComponent = sub.componentLevelGrouping == null || sub.componentLevelGrouping[d] == -1;
        if (d != 0) {
            final int targetOfD = idx[d];
            int compDT = -1;
            if (componentLevelGroupingLength > targetOfD) {
                compDT = componentLevelGrouping[targetOfD];
            }
            for (int i = 0; i < d; i++) {
                final int targetOfI = idx[i] - 1;
                if (targetInit.isComponentNumberNeeded && !foundCLGComponent) {
                    int compIT = -1;
                    if (componentLevelGroupingLength > targetOfI) {
                        compIT = componentLevelGrouping[targetOfI];
                    }
                    // same query group must be matched in the same target component
                    if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
                        if (compIT != compDT) {
                            return false;
                        }
                        foundCLGComponent = true;
                    }
                    // different query groups must be matched in different target components
                    if (sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i]
                            && sub.componentLevelGrouping[i] != -1 && sub.componentLevelGrouping[d] != -1
                            && compDT == compIT) {
                        return false;
                    }
                }
                // Only the first earlier node in the same query component is compared, since all
                // of them must lie in one target component.
                if (!isFastSearch && !foundComponent && sub.component[d] == sub.component[i]) {
                    if (component[targetOfD] != component[targetOfI]) {
                        return false;
                    }
                    foundComponent = true;
                }
            }
            if (!testChiralityInTheMiddle(d)) {
                return false;
            }
            if (!testDoubleBondStereoInTheMiddle(d)) {
                return false;
            }
            // In exact stereo matching, query nodes in different groups of the same type must not
            // share a target group number.
            if (hasAtomStereo && optIsExactStereoMatching && sub.hasAtomStereo && sub.stereoGroupNumber[d] != -1) {
                final int qSGNd = sub.stereoGroupNumber[d];
                final int qSGTd = sub.stereoGroupType[d];
                for (int i = 0; i < d; i++) {
                    if (sub.stereoGroupType[i] == qSGTd && sub.stereoGroupNumber[i] != qSGNd) {
                        final int targetOfI = idx[i] - 1;
                        if (stereoGroupNumber[targetOfI] == stereoGroupNumber[targetOfD]) {
                            return false;
                        }
                    }
                }
            }
            if (usedMolComparators != null) {
                // Comparators see idx in placed form for nodes 0 to d, hence the temporary
                // increment, which is undone on every exit.
                idx[d]++;
                final int mcNo = usedMolComparators.size();
                for (int i = 0; i < mcNo; i++) {
                    final MolComparator mc = (MolComparator) usedMolComparators.get(i);
                    if (!mc.compareHit(idx, d + 1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
            if (optHasUserComparators) {
                idx[d]++;
                for (int i = userDefinedComparators.length - 1; i >= 0; i--) {
                    if (!userDefinedComparators[i].compareHit(idx, d + 1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
        }
        return true;
    }

    // advances idx[d] to the next mappable and compatible target atom
    protected boolean findNextSNforThisQN(final int d) {
        // Leaves idx[d] at the first candidate, from its current value on, that is allowed and
        // compatible, or at strAtoms when none is left.
        boolean reply = false;
        boolean inSearch = true;
        while (inSearch) {
            if (idx[d] >= strAtoms) {
                inSearch = false;
            } else if (getMap(d, idx[d]) && isCompatibleIdx(d)) {
                reply = true;
                inSearch = false;
            } else {
                idx[d]++;
            }
        }
        return reply;
    }

    /**
     * Adds about one step per 500 open cells, rounded, so refining counts toward the exhaustive
     * and timeout limits; 1000 open cells add 2. Tests every open cell of the unplaced rows and
     * stops at the first row left empty.
     */
    protected boolean refine() throws SearchException {

        steps += ((qryAtoms - depth) * strAtoms + 250) / 500;

        changed = false;
        for (int i = depth; i < qryAtoms; i++) {
            foundZeroLineInMap = true;
            for (int j = 0; j < strAtoms; j++) {
                if (getMap(i, j)) {
                    testNode(i, j);
                    if (getMap(i, j)) {
                        foundZeroLineInMap = false;
                    }
                }
            }
            if (foundZeroLineInMap && isZeroLineProhibited) {
                return false;
            }

        }
        refineForHomologies();

        return changed;
    }

    protected void refineForHomologies() throws SearchException {
        //EMPTY
    }

    protected void clearAmbiguousHits() {
    }

    /**
     * q and t are search indices.
     */
    protected final boolean getMap(final int q, final int t) {
        return map[q * strAtoms + t];
    }

    /**
     * Only true-to-false changes are recorded, so popMap restores exactly the cells cleared since
     * the last pushMap.
     */
    final void setMap(final int q, final int t, final boolean b) {
        final int pos = q * strAtoms + t;
        if (map[pos] != b) {
            map[q * strAtoms + t] = b;
            if (!b) {
                zeroedMapIdx.add(pos);
            }
        }
    }

    /**
     * True when any query node may still take target node i.
     */
    boolean isMappable(final int i) {
        for (int q = 0; q < sub.matomLength; q++) {
            if (getMap(q, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The query bond's far node must still be allowed on the target bond's far node, and the two
     * bonds must match.
     */
    protected final boolean areCompatibleBondsAndMapped(final int queryBond, final int targetBond)
            throws SearchException {
        return getMap(sub.bto[queryBond], bto[targetBond]) && compareBonds(queryBond, targetBond);
    }


    /**
     * A cell survives only if the query node's bonds can be paired one-to-one with the target
     * node's bonds, each pair compatible with its far ends still mapped. hashCode = query degree *
     * 16 + target degree picks the fast paths, e.g. 18 is a degree 1 query on a degree 2 target. A
     * query of degree 0 passes, and other shapes use backtracking.
     */
    protected boolean testNode(final int i, final int j) throws SearchException {
        final int qi = sub.bondidx[i];
        final int si = bondidx[j];
        int hashCode;
        if (abonds[j] < 16) {
            hashCode = sub.abonds[i] * 16 + abonds[j];
        } else {
            hashCode = -1;
        }
        switch (hashCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return false;
            case 17:
                if (!areCompatibleBondsAndMapped(qi, si)) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 18:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)) { // 1 in {0,1}->2
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 19:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2)) { // 2 in {0,1,2}->3
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            case 20:
                if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2) && !areCompatibleBondsAndMapped(qi, si + 3)) { // 3 in {0,1,2,3}->4
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            // Two query bonds on two target bonds: the straight or the crossed pairing must work.
            case 34:
                if ((areCompatibleBondsAndMapped(qi, si) && areCompatibleBondsAndMapped(qi + 1, si + 1)
                        && areCompatibleAtoms(bto[si], bto[si + 1]))
                        || (areCompatibleBondsAndMapped(qi, si + 1) && areCompatibleBondsAndMapped(qi + 1, si)
                        && areCompatibleAtoms(bto[si], bto[si + 1]))) {
                    // 1 in {0,1} && 1 in {0,1}
                } else {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            // Two query bonds on three target bonds: each choice for the first bond tries the two
            // remaining target bonds for the second.
            case 35:
                boolean found = false;
                if (areCompatibleBondsAndMapped(qi, si)
                        && ((areCompatibleBondsAndMapped(qi + 1, si + 1) && areCompatibleAtoms(bto[si], bto[si + 1])) || (areCompatibleBondsAndMapped(qi + 1, si + 2) && areCompatibleAtoms(bto[si], bto[si + 2])))) {
                    found = true;
                    // 2 in {0,1,2}->1 && 1 in {0,1}
                } else if (areCompatibleBondsAndMapped(qi, si + 1)
                        && ((areCompatibleBondsAndMapped(qi + 1, si) && areCompatibleAtoms(bto[si + 1], bto[si])) || (areCompatibleBondsAndMapped(qi + 1, si + 2) && areCompatibleAtoms(bto[si + 1], bto[si + 2])))) {
                    found = true;
                    // 2 in {0,1,2}->3 && 2 in {0,1,2}->3
                } else if (areCompatibleBondsAndMapped(qi, si + 2)
                        && ((areCompatibleBondsAndMapped(qi + 1, si) && areCompatibleAtoms(bto[si + 2], bto[si])) || (areCompatibleBondsAndMapped(qi + 1, si + 1) && areCompatibleAtoms(bto[si + 2], bto[si + 1])))) {
                    found = true;
                }
                if (!found) {
                    changed = true;
                    setMap(i, j, false);
                }
                break;
            default:
                // Backtracking: at each dep, target bond offsets are tried from sub.ind[dep]
                // upward, skipping used ones; a success marks the offset and goes deeper, a
                // failure resets and retries the previous depth's next offset. Falling below depth
                // 0 means there is no assignment, so the cell is cleared.
                int dep = 0;
                boolean notFinishedBacktrack = true;
                for (int m = 0; m < sub.indLength; m++) {
                    sub.ind[m] = 0;
                }
                for (int m = 0; m < usdLength; m++) {
                    usd[m] = false;
                }

                while (notFinishedBacktrack) {
                	if(dep < sub.abonds[i]){
                		boolean found2 = false;
						while (!found2 && sub.ind[dep] < abonds[j]) { // bonds are checked
							found2 = !usd[sub.ind[dep]]
									&& areCompatibleBondsAndMapped(qi + dep,
											si + sub.ind[dep])
									&& isCompatibleWithTheRest(dep, si,
											bto[si + sub.ind[dep]]);//arc isomorphism

							sub.ind[dep]++;
						}
						if (found2) {
							sub.ind[dep]--;
							usd[sub.ind[dep]] = true;
							dep++;
						} else {
							sub.ind[dep] = 0;
							dep--;
							if (dep < 0) {
								setMap(i, j, false);
								changed = true;
								notFinishedBacktrack = false;
							} else {
								usd[sub.ind[dep]] = false;
								sub.ind[dep]++;
							}
						}
                	}else{
                        notFinishedBacktrack = false;                    
                    }
                }
        }
        return changed;
    }

    /**
     * Hooks for subclasses; here any new atom and any pair of target atoms are accepted.
     */
    protected boolean isCompatibleWithTheRest(final int dep, final int si, final int newAtom) {
        return true;
    }

    protected boolean areCompatibleAtoms(final int i, final int i1) {
        return true;
    }

    /**
     * Fills sub.chneib with node i's query neighbours and chneib with their targets, with plain
     * hydrogens as Integer.MAX_VALUE. It fails if a neighbour is not placed yet or there are ten
     * or more. With three query neighbours, the fourth is an implicit H on the query and the
     * leftover target neighbour when the target has four.
     */
    protected boolean setChiralNeighbors(final int i) {
        int ncq = sub.abonds[i];
        int bondIndex = sub.bondidx[i];
        if (sub.hasLP | hasLP) {
            // Lone pair stereocentres take their neighbours from the molecules instead.
            if (isLPStereoCentre(i)) {
                // extract it in other way
                try {
                    return setChiralNeighboursFromMolecule(i);
                } catch (ParityCannotBeEvaluatedYetException e) {
                    return false;
                }
            }
        }
        for (int k = 0; k < ncq; k++) {
            // neighbours of this chiral atom in the search tree
            // of the substructure
            int neib = sub.bto[bondIndex + k];
            // Check where the neighbour of the chiral atom in the
            // tree relative to other chiral atoms, (because a few
            // checks have beed done as earlier)
            if (neib > depth || k >= 10) {
                return false;
            }
            sub.chneib[k] = sub.isPlainH(neib) ? Integer.MAX_VALUE : neib;
            neib = idx[neib] - 1;
            chneib[k] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
        }
        if (ncq == 3) { // implicit H
            sub.chneib[3] = Integer.MAX_VALUE;
            final int ncs = abonds[idx[i] - 1];
            if (ncs == 4) {
                bondIndex = bondidx[idx[i] - 1];
                for (int k = 0; k < ncs; k++) {
                    final int neib = bto[bondIndex + k];
                    boolean found = false;
                    for (int j = 0; j < ncq && !found; j++) {
                        // try to find the missing atom in the neighbour
                        // list of the candidate atom
                        found = chneib[j] == neib;
                    }
                    if (!found) {
                        chneib[3] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
                        break;
                    }
                }
            } else {
                chneib[3] = Integer.MAX_VALUE;
            }
        }
        return true;
    }

    /**
     * Needs at least three query neighbours, and returns true only when the target side filled
     * four.
     */
    protected boolean setChiralNeighboursFromMolecule(final int i) throws ParityCannotBeEvaluatedYetException {
        final MolAtom qca = sub.atoms[sub.atomIdxInAtomsArray[i]];
        final int ncq = setQueryChiralNeighboursFromMolecule(sub.molecule, qca);
        if (ncq < 3) {
            return false;
        }
        final MolAtom tca = atoms[atomIdxInAtomsArray[idx[i] - 1]];
        
        try {
            final int nct = setTargetChiralNeighboursFromMolecule(ncq, sub.molecule, qca, molecule, tca);
            if (nct == 4) {
                return true;
            }
        } catch (SearchException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Maps each query neighbour through its placed node to the target's molecule index, passing
     * through the markers for plain H and lone pairs; a fourth neighbour is then added for centres
     * with three.
     */
    protected int setTargetChiralNeighboursFromMolecule(final int nqn, final Molecule qMol, final MolAtom qAtom,
         final Molecule tMol, final MolAtom tAtom) throws SearchException, ParityCannotBeEvaluatedYetException {
        for (int i = 0; i < nqn; i++) {
            if (sub.chneib[i] == Integer.MAX_VALUE) { // plain H
                chneib[i] = Integer.MAX_VALUE;
            } else if (sub.chneib[i] == 2147483646) { // lone pair
                chneib[i] = 2147483646;
            } else {
                final int qNeighInternalIdx = sub.idxAtomInMatomArray[sub.chneib[i]];
                if (qNeighInternalIdx < 0) {
                    throw new SearchException("Could not assign chiral neighbor: (neighbor " + i + " of query atom " + qMol.indexOf(qAtom) + " is missing.");
                }
                chneib[i] = atomIdxInAtomsArray[idx[qNeighInternalIdx] - 1];
            }
        }
        addImplHChiralNeighbours(nqn, tAtom, tMol);
        return 4;
    }

    /**
     * A three-bonded target gets an implicit H marker, or a lone pair marker when it has no
     * implicit H; a four-bonded one gets the ligand not yet listed. Any other bond count cannot be
     * evaluated yet.
     */
    protected void addImplHChiralNeighbours(final int nqn, final MolAtom tAtom, final MoleculeGraph tMol) throws ParityCannotBeEvaluatedYetException {
        if (nqn == 3) {
            final int tBondCount = tAtom.getBondCount();
            if (tBondCount == 3) {
                if (tAtom.getImplicitHcount() >= 1) {
                    chneib[3] = Integer.MAX_VALUE;
                } else {
                    chneib[3] = 2147483646;
                }
            } else if (tBondCount == 4) {
                for (int k = 0; k < 4; k++) {
                    final MolAtom tna = tAtom.getLigand(k);
                    final int neib = tMol.indexOf(tna);
                    boolean found = false;
                    for (int j = 0; j < 3 && !found; j++) {
                        found = chneib[j] == neib;
                    }
                    if (!found) {
                        if (MolHandler.isPlainH(tna)) {
                            chneib[3] = Integer.MAX_VALUE;
                        } else if (tna.getAtno() == 130) {
                            chneib[3] = 2147483646;
                        } else {
                            chneib[3] = neib;
                        }
                        break;
                    }
                }
            } else {
                throw new ParityCannotBeEvaluatedYetException("" + nqn);
            }
        }
    }

    /**
     * Returns -1 when a neighbour's node lies beyond the current depth or the atom has ten or more
     * neighbours; otherwise it returns the neighbour count, with slot 3 set to the hydrogen marker
     * for three-bonded atoms.
     */
    protected int setQueryChiralNeighboursFromMolecule(final Molecule mol, final MolAtom atom) {
        final int ncq = atom.getBondCount();
        for (int k = 0; k < ncq; k++) {
            final MolAtom qna = atom.getLigand(k);
            final int qneib = mol.indexOf(qna);
            final int qneibInternal = sub.idxAtomInMatomArray[qneib];
            if (qneibInternal > depth || k >= 10) {
                return -1;
            }
            if (MolHandler.isPlainH(qna)) {
                sub.chneib[k] = Integer.MAX_VALUE;
            } else if (qna.getAtno() == 130) {
                sub.chneib[k] = 2147483646;
            } else {
                sub.chneib[k] = qneib;
            }
        }

        if (ncq == 3) {
            sub.chneib[3] = Integer.MAX_VALUE;
        }
        return ncq;
    }

    /**
     * Molecule index of the first lone pair ligand, or -1 if there is none.
     */
    private int findLPNeighbor(final MolAtom ma) {
        final int bondCount = ma.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            final MolAtom n = ma.getLigand(i);
            if (n.getAtno() == 130) {
                return molecule.indexOf(n);
            }
        }
        return -1;
    }

    /**
     * i is a placed query node; both nodes must carry lone pairs, and one of the two atoms must
     * have a bonded lone pair atom.
     */
    private boolean isLPStereoCentre(final int i) {
        final int j = idx[i] - 1;
        if (sub.lPCount != null && sub.lPCount[i] != 0 && lPCount != null && lPCount[j] != 0) {
            final MolAtom qma = sub.atoms[sub.atomIdxInAtomsArray[i]];
            final MolAtom tma = atoms[atomIdxInAtomsArray[j]];
            if (sub.hasXLP(qma) || hasXLP(tma)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasXLP(final MolAtom ma) {
        return findLPNeighbor(ma) != -1;
    }

    /**
     * Hydrogen nodes without a mass number or charge; added hydrogens qualify.
     */
    final boolean isPlainH(final int i) {
        return matom[i] == 1 && isotope[i] == 0 && acharge[i] == 0;
    }

    /**
     * Final stereo check on a full mapping: every query node is compared with its target, then the
     * SMARTS trees are evaluated again when needToRepeatChiralCheck is set.
     */
    private boolean testChirality() throws SearchException {
        if (!(optIsExactStereoMatching | sub.hasAtomStereo) || !isTetrahedralStereoSearch) {
            return true; // stereochemistry does not matter
        }

        for (int i = 0; i < qryAtoms; i++) {
            /*
             * We should arrive here if a hit have been found. In case of no
             * chiral centre in the query the result is true.
             */
            if (!compareChiralities(i, idx[i] - 1)) {
                return false;
            }
        }
        if (sub.smartsAtomTrees != null && needToRepeatChiralCheck) {
            // there are at least 2 chiral labels in smarts expression,
            // so we eventually repeat the test
            for (int i = 0; i < qryAtoms; i++) {
                if (sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]] != null && !SmartsAtomMatcher.evaluateSmartsAtomTree(sub, sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]], i, this, idx[i] - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * returns true if the given hit is unique in the given list.
     * @param hc the list of already found hits.
     * @param searchHit given hit
     * @return true if the given hit is unique
     */
    boolean isNewOrderedHit(final ArrayList<SearchHit> hc, final SearchHit searchHit) {
        // Applies only to order-sensitive search with explicit hydrogens in the query and a target
        // whose node count differs from its atom count; a hit equal element by element to a stored
        // one is then rejected.
        if (searchOptions.isOrderSensitiveSearch() && sub.hasExplicitHydrogen && atomsLength != matomLength) {
            final int[] actHit = searchHit.getSingleHit();
            for (int i = 0; i < hc.size(); i++) {


                boolean sameAsThisHit = true;
                final int[] listElem = (hc.get(i)).getSingleHit();
                for (int j = 0; j < actHit.length; j++) {

                    if (actHit[j] != listElem[j]) {
                        sameAsThisHit = false;
                        break;
                    }
                }
                if (sameAsThisHit) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * returns true if the given hit is unique in the given list.
     * @param hc the list of already found hits.
     * @param searchHit given hit
     * @return true if the given hit is unique
     */
    boolean isNewHitIgnoreOrder(final ArrayList<SearchHit> hc, final SearchHit searchHit) {
        // Two hits count as equal when each element of one appears somewhere in the other, so {3,
        // 5} equals {5, 3}.
        final int[] actHit = searchHit.getSingleHit();
        for (int i = 0; i < hc.size(); i++) {
            final int[] listElem = (hc.get(i)).getSingleHit();
            boolean sameAsThisHit = true;
            for (int j = 0; j < actHit.length; j++) {

                if (!ArrayTools.foundInArray(listElem, actHit[j]) || !ArrayTools.foundInArray(actHit, listElem[j])) {
                    sameAsThisHit = false;
                    break;
                }
            }
            if (sameAsThisHit) {
                return false;
            }
        }
        return true;
    }

    /**
     * MolAtom.isSameParityClass compares the two neighbour orders.
     */
    private final boolean equalParities(final int i, final int j) throws ParityCannotBeEvaluatedYetException {
        if (setChiralNeighbors(i)) {
            return MolAtom.isSameParityClass(sub.chneib[0], sub.chneib[1],
                    sub.chneib[2], sub.chneib[3], chneib[0], chneib[1],
                    chneib[2], chneib[3]);
        } else {
            throw new ParityCannotBeEvaluatedYetException();
        }
    }

	/**
	 * Quick rejections, applied only when both sides use mode 0 or both use mode 2. Outside
	 * subgraph and Markush search with exact radical matching, non-SMARTS queries need equal node
	 * and bond entry counts, and exact stereo needs equal record counts. Stereo checks reject a
	 * target missing stereo the query has, and for search types 4 and 5 one that has stereo the
	 * query lacks.
	 */
	protected boolean preCheck() {
		if ((sub.initMode == 0 && initMode == 0)
				|| (sub.initMode == 2 && initMode == 2)) {

			// A missing or cxsmarts input format is handled as smarts.
			String inputFormat = getQuery().getInputFormat();
			if (inputFormat == null || inputFormat.equals("cxsmarts") )
				inputFormat = "smarts";
			if (!searchOptions.isSubgraphSearch() && !this.isMarkushSearch && this.optRadicalMatching == 1) {
				if (!inputFormat.equals("smarts")
						&& (strAtoms != qryAtoms || btoLength != sub.btoLength)) {
					logger.fine("atom or bond length mismatch");
					return false;
				}
				if (optIsExactStereoMatching && sub.ctiRecordsLength != ctiRecordsLength) {
					logger.fine("different number of stereo centers (query: " + sub.ctiRecordsLength + " target: " + ctiRecordsLength);
					return false;
				}
			}
			if (chiralityInitialized
					&& sub.chiralityInitialized
					&& sub.hasSpecificAtomStereo && !hasSpecificAtomStereo
					&& searchOptions.getStereoModel() != 1
					&& !hasMultiValent) {
				logger.fine("hasSpecificAtomStereo mismatch");
				return false;
			}

			if ( chiralityInitialized 
				&& sub.chiralityInitialized
				&& searchOptions.getStereoModel() != 1
				&& isExactStereoMatching() 
				&& !hasMultiValent )
			{
				if (sub.hasAtomStereo && !hasAtomStereo) {
					logger.fine("hasAtomStereo mismatch - chirality");
					return false;
				}
				if (searchOptions.getSearchType() == 4
						|| searchOptions.getSearchType() == 5
				) {
				    if (sub.hasAtomStereo != hasAtomStereo) {
				        logger.fine("hasAtomStereo mismatch - full or duplicate search");
				        return false;
				    }
				}
			}

		}
		return true;

	}
	

	/**
	 * Clears any earlier stop before searching.
	 */
	@Override
	protected SearchHit findFirstHit() throws SearchException {
		stopping = false;
		return this.findFirst0();
	}
	
	/**
	 * Fails fast on the statistics before building anything.
	 */
	protected SearchHit findFirst0() throws SearchException {
		if (!statCheck()) {
			logger.fine("statCheck() failed.");
			clearHits();
			return null;
		}

		initSearch();
		strAtoms = matomLength;
		qryAtoms = sub.matomLength;

		// A query with no nodes gives an empty hit, except that search type 5 gives none and
		// search type 4 gives none against a non-empty target.
		if (qryAtoms == 0) {
			if (searchOptions.getSearchType() == 5) {
				return null;
			}
			
			if (searchOptions.getSearchType() == 4) {
				if (strAtoms == 0) {
					return new SearchHit(new int[0]);
				}
				return null;
			} 
			
			return new SearchHit(new int[0]);
		} 
		
		// preCheck needs both sides initialized, so it runs after initSearch.
		if (preCheck() == false) {
			logger.fine("preCheck() failed.");
			return null;
		}

		// Starts with no node placed.
		depth = 0;

		initMaps();



		// An empty row found while filling ends the search; pushMap saves the stack position for
		// depth 0 first.
		if (foundZeroLineInMap && isZeroLineProhibited) {
			pushMap();
			return null;
		}

		return this.findNext0();
	}

	/**
	 * Compares element and bond counts between the sides: perfect search needs equal counts, other
	 * types need the target to have at least as many, and polymer cases skip the test.
	 */
	protected boolean statCheck() {

		if (skipBecausePolymers()) {
			return true;
		}


		if (sub.stat_atomTypeCountsLength == 0) {
			sub.initStats();
		}
		if (stat_atomTypeCountsLength == 0) {
			this.initStats();
		}

		if (isPerfectSearchType()) {
			for (int i = 1; i <= sub.stat_atomTypeCountsLength; i++) {
				if (sub.stat_atomTypeCounts[i] != stat_atomTypeCounts[i])
					return false;
			}
			for (int i = 1; i <= 4; i++)
				if (sub.stat_bondTypeCounts[i] != stat_bondTypeCounts[i])
					return false;
		}
		else {
			for (int i = 1; i <= sub.stat_atomTypeCountsLength; i++) {
				if (sub.stat_atomTypeCounts[i] > stat_atomTypeCounts[i])
					return false;
			}
			if (statBondCheck() == false) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Polymers skip the statistics unless end group matching is on and monomers are not
	 * transformed.
	 */
	private boolean skipBecausePolymers() {
		boolean qPoly = PolymerUtil.hasPolymerSgroup(sub.molecule );
		boolean tPoly = PolymerUtil.hasPolymerSgroup(molecule);
		if ( !( searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed() ) && ( qPoly || tPoly ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Every bond type from 1 to 4 must be at least as common in the target as in the query.
	 */
	protected boolean statBondCheck(){
		boolean r = true;
		for (int i = 1; i <= 4; i++)
			if (sub.stat_bondTypeCounts[i] > stat_bondTypeCounts[i])
				r = false;
		return r;
	}
	
	/**
	 * Hydrogens and atomic numbers from 109 up are not counted, and neither are bonds touching
	 * them.
	 */
	private final void initStats() {

		stat_atomTypeCounts = ArrayTools.initArrayAndFill(stat_atomTypeCounts, 109, 0);
		stat_atomTypeCountsLength = 0;

		stat_bondTypeCounts = ArrayTools.initArrayAndFill(stat_bondTypeCounts, 5, 0);
		
		int ac = molecule.getAtomCount(); 
		for (int atomIdx = 0; atomIdx < ac; atomIdx++) {			
			MolAtom atom = molecule.getAtom(atomIdx);
			int atomType = atom.getAtno();			
			if ((1 < atomType && atomType < 109)) {
				stat_atomTypeCounts[atomType]++;
				if (stat_atomTypeCountsLength < atomType) {
					stat_atomTypeCountsLength = atomType;
				}
			}
		}
		
		int bondCount = molecule.getBondCount();
		for (int i = 0; i < bondCount; i++) {
			MolBond bond = molecule.getBond(i);
			int bt = bond.getType();
			if (1 <= bt && bt <= 4) {
				int at1 = bond.getAtom1().getAtno();
				int at2 = bond.getAtom2().getAtno();
				if (1 < at1 && at1 < 109 && 1 < at2 && at2 < 109) {
					stat_bondTypeCounts[bt]++;
				}
			}
		}
		

	}


 
	/**
	 * Distinct first atom matching rewinds to depth 0 before continuing.
	 */
	@Override
	protected SearchHit findNextHit() throws SearchException {
		stopping = false;
		this.initRecursiveSMARTS();
		return this.findNext0();
	}
	
	/**
	 * Pops every level down to 0 and clears idx above it while keeping idx[0], so the next hit
	 * starts with node 0 on a later target.
	 */
	private void initRecursiveSMARTS() throws SearchException {
		if (!searchOptions.isDistinctFirstAtomMatching())
			return;

		for (int i = depth; i > 0; i--) {
			idx[depth] = 0;
			depth--;
			popMap();
		}
	}

	
	/**
	 * Resumes the depth-first loop from the state the last call left. Each step either places node
	 * depth on its next allowed target, refining and saving the map, or, with all nodes placed,
	 * verifies the mapping, records it and steps back one level. A failed placement or an empty
	 * row steps back further. Rebuilt sides restart through findFirst0.
	 */
	private SearchHit findNext0() throws SearchException {
		if (!sub.initialized
				|| !initialized
				|| searchOptions.isDirty()) {
			return findFirst0();
		}
		if (qryAtoms == 0)
			return null;

		SearchHit actHit = null;
		boolean finished = false;

		// Step counting restarts on each call, and refine adds to it.
		steps = -1;
		if (depth < 0)
		{
		    return actHit;
		}		

		int exhaustiveModeLimit = searchOptions.getExhaustiveModeLimit();
		int timeoutLimit = searchOptions.getTimeoutLimit();

		while (actHit == null && !finished) {
			steps++;
			boolean stepBack = false;
			
			if (stopping) {
				return null;
			}
			
			// Past the exhaustive limit, switchToExhaustiveMode turns on component checks; past
			// the timeout, the search writes both molecules to standard error and returns without
			// a hit.
			if (steps >= exhaustiveModeLimit && isFastSearch
					&& exhaustiveModeLimit != -1) {
				if (searchOptions.verbose)
					System.err.println("StructureSearch.findNext(): " +
									   "switching to exhaustive mode at step " +
									   steps + ".");
				if (!switchToExhaustiveMode()) {
					return null;
				}				
			}
			else if (steps > timeoutLimit && timeoutLimit != -1) {
				System.err.println(
						"StructureSearch.findNext(): Warning:timed out at step " +
							steps + "." );
				System.err.println("\nQ:\n" +
						getQuery().toFormat("mrv") +
						"\n-----");
				System.err.println("\nT:\n" + getTargetAsString() + "\n-----");
				return actHit;
			}

			// All nodes placed: testNode runs again on each chosen pair to check its bonds against
			// the final map.
			if (depth >= qryAtoms) {
				// every query atom is assigned: verify the complete mapping
				changed = false;
				foundZeroLineInMap = false;
				logger.fine("Checking the hit.");

				for (int i = 0; !changed && i < qryAtoms; i++) {
					testNode(i, idx[i] - 1);
				}

				refineForHomologies();

				// Stereo is tested only when tetrahedral stereo search is on and either both sides
				// have atom stereo or the query has SMARTS trees.
				if (!changed && !foundZeroLineInMap
						&& (!isTetrahedralStereoSearch
								|| (!hasAtomStereo || !sub.hasAtomStereo)
								&& sub.smartsAtomTrees == null || testChirality())) {
					// Hits hold 0-based target search indices until they are converted.
					int[] singleHit = new int[qryAtoms];
					for (int i = 0; i < singleHit.length; i++){
						singleHit[i] = idx[i] - 1;
					}

					actHit = new SearchHit(singleHit);
					if (!isValidHitInner(actHit))
						actHit = null;

					// Conversion goes from search index to molecule index, then from rearranged
					// query order to the given order, then undoes the polymer transformation.
					if (isHitArrayNeeded && actHit != null) {
						actHit = this.restoreHitIndexes(actHit);
						actHit = restoreRearrangedHitIndices(actHit);
						actHit.setSingleHit(restorePolymerTransformation(actHit.getSingleHit()));

						if (isValidHit(actHit)) {
							storeHit(actHit);
							if (logger.isLoggable(Level.FINE))
								logger
										.fine("\nHit found (0-based): "
												+ Dumper.dumpIntArray(actHit
													.getSingleHit()) + "\n");
						} else {
							actHit = null;
						}
					}

				}

				// The verification may have cleared chosen cells, so they are set true again
				// before stepping back.
				for (int i = 0; i < depth; i++) {
					setMap(i, idx[i] - 1, true);
				}
				// Steps back after every complete mapping, so the next call continues with the
				// next candidate.
				depth--;
				popMap();
				if (depth >= 0)
					removeFromHit(depth, idx[depth] - 1, actHit != null);
			}

			else {
				// Placing a node clears its row and the target's column, moves idx to the placed
				// form and refines the rest; an empty row leads to a step back without saving the
				// map.
				if (findNextSNforThisQN(depth)) {
					addToHit(depth, idx[depth]);
					clearRowColumn(depth, idx[depth]);
					idx[depth]++;
					depth++;
					if (depth < qryAtoms) {
						while (refine()) {
						}
						if (logger.isLoggable(Level.FINEST))
							this.printMap(logger);
						if (foundZeroLineInMap && isZeroLineProhibited) {
							stepBack = true;
						}
						if (!stepBack) {
							pushMap();
						}

					}
				} else {
					stepBack = true;
				}
			}

			// Stepping back restores the map of the level above, and keeps going back while depth
			// lies past the query's atom count on a hydrogen node.
			if (stepBack) {
				do {
					idx[depth] = 0;
					depth--;
					
					if (depth < 0) {
						finished = true;
						continue;
					} 
										
					if (depth >= 0) {
						popMap();
						removeFromHit(depth, idx[depth] - 1, false);
					}
					
				} while (
							 depth > sub.atomsLength
							 && sub.matom[depth] == 1
							 );										 
			}
		}
			
		return actHit;
	}

	/**
	 * Stores a copy, so later changes to the returned hit do not reach the list.
	 */
	private void storeHit(SearchHit actHit) {
		SearchHit clone = new SearchHit(actHit.getSingleHit(),
										actHit.getGroupHit());
		hits.add(clone);
	}

	/**
	 * Hooks called when a node's target is dropped or chosen; here they only log.
	 */
	protected void removeFromHit(int deep, int oldAtom, boolean hitFound) {
		logger.fine("Removed from hit: q-" + (deep + 1) + "  t-" + (oldAtom + 1));
	}

	protected void addToHit(int deep, int atomf) {
		logger.fine("Added to hit: q-" + (deep + 1) + "  t-"	+ (atomf + 1));
	}

	/**
	 * Saves the stack size for the current depth.
	 */
	void pushMap() {
		zmapIdxPos[depth] = zeroedMapIdx.size();
	}
	
	// restores the map entries zeroed since the last pushMap() at the current depth
	private void popMap() throws SearchException {
		// Pops and restores every cell zeroed since the push at this depth.
		int zeroedMapSize = zeroedMapIdx.size();
		for (int i = zeroedMapSize - 1; i >= zmapIdxPos[depth]; i--) {
			map[zeroedMapIdx.removeLast()] = true;
		}
	}

		
	/**
	 * Turns off fast mode on both sides and computes components, then finds the first placed node
	 * whose target fails the stricter isCompatibleIdx; the search resumes from that node with
	 * deeper indices cleared and its map level restored. Finally the placed pairs' rows and
	 * columns are cleared again.
	 */
	private boolean switchToExhaustiveMode() throws SearchException {
		isFastSearch = false;
		sub.isFastSearch = false;
		sub.calculateComponents();
		calculateComponents();
		int oldDepth;

		if (depth == qryAtoms) {
			depth--;
			idx[depth]--;
		}

		int i = 0;
		while (i < depth) {
			oldDepth = depth;
			depth = i;
			idx[i]--;
			boolean isWrong = !isCompatibleIdx(i);
			idx[i]++;
			depth = oldDepth;

			if (!isWrong) {
				i++;
				continue;
			}
			oldDepth = depth;
			depth = i;
			idx[depth]--;
			for (int j = depth + 1; j < oldDepth; j++) {
				idx[j] = 0;
			}
			popMap();
			break;
		}

		for (int j = 0; j < depth; j++) {
			clearRowColumn(j, idx[j] - 1);
		}
		clearRowColumn(depth, idx[depth]);		
		return true;
	}
	
	

	@Override
	protected SearchHit[] findAllHits() throws SearchException {
		// Runs the search to exhaustion and returns every stored hit; the result is null if the
		// first search finds nothing, if the search was stopped, or if no hit was stored.
		stopping = false;

		SearchHit hit = this.findFirst0();
		if (hit == null)
			return null;

		while (hit != null) {
			hit = this.findNext0();
		}
		
		if (stopping) {
			return null;
		}
		
		SearchHit[] hitsArray = null;
		if (hits.size() > 0) {
			hitsArray = new SearchHit[hits.size()];
			for (int i = 0; i < hitsArray.length; i++)
				hitsArray[i] = (SearchHit) hits.get(i);
		}

		return hitsArray;

	}

	/**
	 * m is a molecule; out-of-range indices are not hydrogen.
	 */
	static boolean isHydrogen(int atomIdx, Molecule m) {
		if (atomIdx >= m.getAtomCount() || atomIdx < 0)
			return false;
		return m.getAtom(atomIdx).getAtno() == 1;
	}

	/**
	 * Order-insensitive search rejects a hit with the same atoms as a stored one.
	 */
	protected boolean isValidHit(SearchHit actHit) throws SearchException {
		if (!searchOptions.isOrderSensitiveSearch() && !isNewHitIgnoreOrder(hits, actHit)) {
			return false;
		}		
		
		
		return isNewOrderedHit(hits, actHit);
	}
	
	
	/**
	 * Works on raw search indices. Outside subgraph search, every non-hydrogen target node must be
	 * used, and every query node must pass the as-drawn substitution check.
	 */
	protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
		int[] hit = searchHit.getSingleHit();
        if (!searchOptions.isSubgraphSearch()) {
            for (int i = 0; i < matomLength; i++) {
                if (matom[i] != 1) {                    
                    if (!ArrayTools.foundInArray(hit, i)) {
                        return false;
                    }
                }
            }
        }
		
		
        for (int i = 0; i < sub.matomLength; i++)
            if(!checkSasDrawnQProp(i, hit[i]))
                return false;
        
		
		return true;
	}
	
	// substCount values of 1000000 and above encode the "as drawn" substitution query property
	private boolean checkSasDrawnQProp(int qAtom, int tAtom) {
		// For as-drawn queries whose substituents may include hydrogen, every real, non-plain-H
		// neighbour of the target node must still be mappable from some neighbour of the query
		// node.
		if(sub.substCountLength < 1)
			return true;
		
		if (sub.substCount[qAtom] < 1000000)
			return true;

		int canBeH = (sub.substCount[qAtom] - 1000000) % 1000;
		if (canBeH < 1 )
			return true;

        int[] qNeigh = sub.getNeighbours(qAtom);
        int[] tNeigh = this.getNeighbours(tAtom);
        for (int tn : tNeigh) {
            if (this.atomIdxInAtomsArray[tn] >= 0) {
                if (matom[tn] != 1 || atoms[atomIdxInAtomsArray[tn]].getMassno() != 0) {
                    boolean foundMap = false;
                    for (int qn : qNeigh) {
                        if (getMap(qn,tn)) {
                            foundMap = true;
                            break;                            
                        }
                    }
                    if(!foundMap)
                        return false;
                }
                    
            }
        }
		return true;
	}	

	/**
	 * Returns a new array of the node's neighbours in bond entry order.
	 */
	public int[] getNeighbours(int atomIdx ) {		
		StructureSearch searcher = this;
		int bondNum = searcher.abonds[atomIdx];
		int[] ret = new int[bondNum];
		int bondOffset = searcher.bondidx[atomIdx];
		for(int bondInd = bondOffset; bondInd < bondOffset + bondNum; bondInd++){
			ret[bondInd - bondOffset] = searcher.bto[bondInd];
		}
		return ret;
	}
	
	@Override
	public boolean isMatching() throws SearchException {
		// Only asks whether a hit exists, so hit conversion is skipped.
		stopping = false;
		return isMatching0();
	}
	
	private boolean isMatching0() throws SearchException {
		// With isHitArrayNeeded off, findNext0 neither converts nor stores hits.
		isHitArrayNeeded = false;
		boolean result = this.findFirst0() != null;
		isHitArrayNeeded = true;
		return result;
	}

	/**
	 * Labels the connected components of nodes by depth-first search, numbering from 0; on the
	 * target, nodes that no query node can take get -2 first and so split components.
	 */
	protected void calculateComponents(){
		if (!this.isFastSearch && !isComponentInitialized) {
			int startingAtom = 0;
			int actualComponent = 0;
			component = ArrayTools.initArrayAndFill(component, matomLength, -1);
			isComponentInitialized = true;
			if (!_IAmTheQuery) {
				for (int a = 0; a < matomLength; a++) {
					boolean zeroCol = true;
					for (int i = 0; i < sub.matomLength; i++) {
						if (this.getMap(i, a)) {
							zeroCol = false;
							break;
						}
					}
					if (zeroCol) {
						component[a] = -2;
					}
				}
			}
			while (startingAtom < matomLength) {
				while (startingAtom < matomLength
						&& component[startingAtom] != -1) {
					startingAtom++;
				}
				if (startingAtom >= matomLength)
					break;
				calculateComponentsSearch(startingAtom, actualComponent);
				actualComponent++;
			}
		}
	}

	/**
	 * Recursion depth grows with the size of the component.
	 */
	protected void calculateComponentsSearch(int atom, int actualComponent) {
		if (component[atom] != -1) {
			return;
		}
		component[atom] = actualComponent;
		for (int i = 0; i < abonds[atom]; i++) {
			calculateComponentsSearch(bto[bondidx[atom] + i], actualComponent);
		}
	}


	/**
	 * Helpers that rebuild only the atom arrays of one side.
	 */
	protected void initQuery() throws SearchException { 
		sub.initAtoms();
	}

	protected void initTarget() throws SearchException { 
	    initAtoms();
	}

	@Override
	Hashtable getStereoMatchingDirections(int[] hit) {
		// Groups query atoms by enhanced group, as &n or |n, or as rel for unlabelled relative
		// stereocentres. For the first atom of each group it records whether the parity relation
		// and the neighbour order agree; cases that cannot be evaluated count as forward.
		Hashtable ht = new Hashtable();

		for (int i = 0; i < getQuery().getAtomCount(); i++) {
			String key = null;
			int esgt = sub.atoms[i].getStereoGroupType();
			if (esgt == 3) {
				key = "&" + sub.atoms[i].getStereoGroupNumber();
			} else if (esgt == 2) {
				key = "|" + sub.atoms[i].getStereoGroupNumber();
			} else if (sub.hasAtomStereo
					&& sub.atomStereo[i] != 0
					&& sub.atomStereo[i] != 64
					&& esgt != 1
					&& !(esgt == 0 && (isQueryAbsoluteStereo() || getQuery().isAbsStereo()))) {
				key = "rel";
			} else {
				continue;
			}
			if (!ht.containsKey(key)) {
				boolean isFwdMatching;
				try {
					if (sub.parity == null || parity == null) {
						isFwdMatching = true;
					} else {
						isFwdMatching = (sub.parity[i] == parity[hit[i]]) == equalParities(i, hit[i]);
					} 
				} catch (ParityCannotBeEvaluatedYetException e) {
					isFwdMatching = true;
				}
				ht.put(key, new Boolean(isFwdMatching));
			}
		}
		return ht;
	}
	
	public boolean isFastSearch() {
		return isFastSearch;
	}
	
	public void setFastSearch(boolean fastSearch) {
		this.isFastSearch = fastSearch;
	}

	/**
	 * Counts bond entries plus folded hydrogens; a node with 4 bonds and 1 folded H is multivalent
	 * under both limits.
	 */
	protected boolean isMultivalent(int targetAtom, boolean isTetrahedral) {
		int bNum = abonds[targetAtom];
		bNum += hcountLength > targetAtom ? hcount[targetAtom] : 0;
		return isTetrahedral ? bNum > 4 : bNum > 3;
	}

}
