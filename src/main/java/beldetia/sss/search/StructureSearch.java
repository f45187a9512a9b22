package beldetia.sss.search;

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

    private int initMode = INITMODE_EXPLICIT;

    int[] matom;                 // Atom no
    protected int matomLength       = -1; 
    int[] isotope;               // Isotope value
    private int isotopeLength       = -1; 
    private boolean[] map;                   // Not zero mapno && target not zero findLine
    private IntVector zeroedMapIdx;          // Cached indices of map array where value is FALSE
    private int[] zmapIdxPos;                // Caching positions in zeroedMapIdx

    protected int[] idx;                  // Calc idx array in getAtomIdx
    protected boolean changed;            // Atom sequence is changed in getAtomIdx
    protected boolean[] usd;              // Used query atoms by getAtomInQuery
    protected int usdLength = -1; 
    protected int[] ind;                  // Atom indexes in term
    private int indLength = -1; 

    boolean hasQueryProperty = false;

    private boolean initialized = false;
    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false;

    private boolean hasExplicitHydrogen = false;

    // atom property data
    MolAtom[] atoms;
    int atomsLength = -1;
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1;

    int[] abonds;        // Atom bondcount
    int[] bondidx;        // Bond 1st no
    int[] btyp;           // Bond type
    int btypLength = -1; 
    int[] bFrom;
    // bond property datas [first atom, neighbour atom, bond index]
    int[] bto;
    private int btoLength = -1; 
    private int maxbonds = 0;
    private int[] lst; // chirality
    private int[] lstcnt;
    private int[] lstidx;
    int[] acharge;         // Charge value
    private int[] radical;        // Radical value
    int[] hcount;          // Implicit H count
    protected int hcountLength = -1; 
    private int[] hidx;            // Hydrogen counting index
    int[] hydrogens;          // hydrogens explicit
    private int hydrogensLength = -1; 
    int[] connection;             // Explicit connection except hydrogen
    private int connectionLength = -1; 
    int[] explConnection;
    private int explConnectionLength = -1; 
    int[] valence;        // cache array
    private int valenceLength = -1; 
    int[] hydrogen;       // Hydrogen count
    private int hydrogenLength = -1; 
    private int[] hydrogenGreaterRelation;
    int[] implH;           // Missing implicit H
    private int implHLength = -1; 
    int[] aromatic;       // Aromatic info
    private int aromaticLength = -1; 
    int[] ringCount;      // Ring atom count
    private int ringCountLength = -1; 
    // Smallest ring size
    int[] smallestRingSize;
    private int smallestRingSizeLength = -1; 
    private int[] substCount;
    protected static final int SUBSTCOUNT_OFFSET = 1000000;
    protected static final int SUBSTCOUNT_MULTIPLIER = 1000;
    private int substCountLength = -1;
    int[] ringBondCount;
    private int ringBondCountLength = -1; 

    private boolean hasUnSaturatedFlag = false;

    int[] atomStereo; // tetrahedral stereo value
    private boolean hasAtomStereo;
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    private int[] prevIndexInStereoGroup;
    int[] parity;         // actual parity
    private int[] gParity = null;
    private int parityLength = -1; 

    protected int strAtoms = 0;           // actual atom count in structure if used
    int qryAtoms = 0;           // actual atom count in query if used
    protected StructureSearch sub;                // structure for find - (query)
    int depth;                  // depth of search tree

    // hits ArrayList

    ArrayList<SearchHit> hits = null;
    //vector for chneib values
    protected int[] chneib = new int[10];

    boolean hasDoubleBondStereo;
    protected boolean isHitArrayNeeded = true;

    //for excluding atoms from the match
    private int[] excludedAtoms;
    private int excludedAtomsLength = -1;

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
    protected static final int CTI_INDEX_DB = 0; // double bond
    protected static final int CTI_INDEX_A1 = 1; // odd neighbour
    protected static final int CTI_INDEX_A2 = 2; // even neighbour
    protected static final int CTI_INDEX_TYPE = 3; // type of bond stereo: cis, trans or none


    private static final int CTI_MAX_NEIB = 10;

    // -----------------------------------------------------

    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;

    protected int[] dBSWaitsFor = null;
    protected int[] dBSRecord = null;

    private boolean[] isSymmetrical = null;
    private boolean hasMultiValent = false;

    private boolean[] multiValentV = null;

    private boolean[] multiValentVCisT = null;

    // end chemical topological invariant

    protected Molecule molecule;

    HashMap recursiveSmartsResults = null;

    // Inner options cached from searchOptions.

    private boolean optIsPerfectSearch = false;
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
    private boolean isFastSearch = true;
    private int[] stat_atomTypeCounts = null;
    private int stat_atomTypeCountsLength = 0; 
    protected int[] stat_bondTypeCounts = null;

    private boolean isComponentInitialized = false;
    public SimpleNode[] smartsAtomTrees = null;
    InitializationIndicator targetInit = new InitializationIndicator();
    RingClassifier targetRingClassifier = null;
    int[] bondTopology = null;
    public SimpleNode[] smartsBondTrees = null;
    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1; 
    boolean needToRepeatChiralCheck = false;

    private Molecule origQuery;
    private int[] queryRearrangedToOrig;
    private int[] queryOrigToRearranged;
    private int[] chiralAtoms;
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;

    /**
     * Volatile so that a stop() call from another thread is seen by the running search.
     */
    protected volatile boolean stopping = false; // set by stop()

    private int[] lPCount;

    private boolean hasLP;
    private IntVector lpIndices;

    protected int[] neib1 = new int[CTI_MAX_NEIB];
    protected int[] neib2 = new int[CTI_MAX_NEIB];

    boolean exactIsotopeFailed = false;

    ArrayList molcomparators = new ArrayList();
    ArrayList usedMolComparators = null;
    ArrayList maybeUsedMolComparators = new ArrayList(); // will be usedMolComparators
                         // or empty. Can contain
                         // different MolComparators

    /**
     Array of the user defined MolComparators.
    */
    MolComparator[] userDefinedComparators = null;

    boolean areStandardMolComparatorsAdded = false;

    PolymerMatcher polymerSU = null;

    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");

    private static final Logger duplicateLogger =
            Logger.getLogger(StructureSearch.class.getName() + ".duplicate");

    protected boolean isMarkushSearch = false;

    private static final int LOWMEM_MODE_AUTO = 0;
    private static final int LOWMEM_MODE_ON = 1;
    private static final int LOWMEM_MODE_OFF = 2;

    private int lowMemMode = LOWMEM_MODE_AUTO;
    private int currLowMemMode  = LOWMEM_MODE_OFF;

    private static final long LOWMEM_MODE_LIMIT = 1024 * 1024;

    private boolean hasSpecificAtomStereo = false;

    public static final int QUERY_AROMATICITY_SHIFT = 5;
    /**
     * 3 << 5 = 96, that is bits 5 and 6.
     */
    private static final int QUERY_AROMATICITY_MASK = 3 << QUERY_AROMATICITY_SHIFT;

    /** When query aromaticity information has to be forgotten: there is aromatic and aliphatic
        atom in the query */
    protected boolean hasAmbigArom = false;

    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    public static final Hashtable<String, Integer> SPECIAL_PSEUDO_INDEXES;

    protected int getSpecialPseudoIndex(String key) {
        // Aliases that are not special pseudo atoms give -1.
        Integer v = SPECIAL_PSEUDO_INDEXES.get(key);
        if (v == null) {
            return -1;
        }
        return v.intValue();
    }

    protected int getSpecialPseudoIndex(int index) {
        // The alias is upper-cased before lookup, so "ah" and "AH" map to the same index.
        return getSpecialPseudoIndex(atoms[index].getAliasstr().toUpperCase());
    }

    private int steps = -1;
    public static final String DUPLICATE_CHECK_MARKER = "[DUP]";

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
      SPECIAL_PSEUDO_INDEXES = new Hashtable<String, Integer>(30);
      // Tokens are numbered from 0 in this order. This gives AH = 0, G1 to G18 = 1 to 18, QH = 19,
      // M = 20, MH = 21, X = 22 and XH = 23, matching the PSEUDO_IDX constants.
      StringTokenizer st = new StringTokenizer("AH G1 G2 G3 G4 G5 G6 G7 G8 G9 G10 G11 G12 G13 G14 G15 G16 G17 G18 QH M MH X XH");
      int i = 0;
      while (st.hasMoreElements()) {
        SPECIAL_PSEUDO_INDEXES.put(st.nextToken(), new Integer(i++));
      }
    }

    private int multiCenterCount = 0;

    public StructureSearch() {
        hits = new ArrayList<SearchHit>();
    }

    @Override
    public Molecule getQuery() {
        return sub != null ? sub.getTarget() : null;
    }

    @Override
    public void setQuery( Molecule mol) {
        // The order matters. The sub searcher must exist and hold the query before unInitialize,
        // which copies the sub's initialization state into this searcher's targetInit.
        createSub(mol);
        sub._IAmTheQuery = true;

        queryPropertiesInitialized = false;
        chiralityInitialized = false;

        clearMatch();
        sub.setTarget(mol);
        unInitialize();
    }

    protected void createSub(Molecule query) {
        sub = new StructureSearch();
    }

    @Override
    public void setQuery( Molecule mol, int[] exclude) {
        // The exclusions go after setQuery, because sub.setTarget inside it clears the sub's
        // exclusion list.
        setQuery(mol);
        sub.excludeAtoms(exclude);
    }

    @Override
    public Molecule getTarget() {
        return molecule;
    }

    @Override
    public void setTarget(Molecule mol) {
        // A molecule with Sgroups is cloned before expansion so that the caller's molecule is not
        // changed. If expansion fails, the uncloned molecule is used.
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
        // Exclusions refer to the previous target's atom indexes, so they are always dropped here.
        excludedAtoms = null;
        excludedAtomsLength = -1;

        clearMatch();
        unInitialize();
    }

    private void freeTargetMemory() {
        molecule = null;
        map = null;
        zeroedMapIdx = null;
        zmapIdxPos = null;
        // Comparators are detached from the old target as well, so that they do not keep
        // referencing it.
        for (int i = 0; i < molcomparators.size(); i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setTarget(null);
        }
        atoms = null;
        atomsLength = -1;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // Exclusions are applied after setTarget because setTarget clears them.
        setTarget(mol);
        excludeAtoms(exclude);
    }

    public void addComparator( MolComparator mc) {
        molcomparators.add(mc);
        mc.setSearcher(this);
    }

    /**
     * Initializes the user defined MolComparators.
     */
    public void initUserComparators() {
        if (optHasUserComparators) {
            userDefinedComparators = searchOptions.getUserComparators();
            // Each user comparator is initialized with the query molecule, the target molecule and
            // this searcher. The pending-change flag is then reset.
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
        // A length of -1 means no list was ever made and is left as it is for empty input. An
        // earlier list is emptied by setting the length to 0.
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
            // Indexes outside 0 to atomCount-1 are dropped. This method needs `molecule` to be set
            // when `exclude` is not empty.
            if ((e > -1) && (e < ac)) {
                excludedAtoms[excludedAtomsLength] = e;
                excludedAtomsLength++;
            }
        }
        // The list is sorted and duplicates are shifted out, because isExcluded and addExcluded
        // rely on binary search. For example, {5, 2, 5, -1, 99} on a 10-atom molecule becomes {2,
        // 5} with length 2.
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
        // A negative search result encodes the insertion point as -(point) - 1. The tail is
        // shifted up one place to keep the array sorted.
        int insertionPoint = -foundIndex - 1;
        if (insertionPoint < excludedAtomsLength) {
            System.arraycopy(excludedAtoms, insertionPoint, excludedAtoms, insertionPoint + 1, 
                    excludedAtomsLength - insertionPoint);
        }
        excludedAtoms[insertionPoint] = ex;
        // Length -1 stands for "no list", so the first insertion has to give 1, not 0.
        if (excludedAtomsLength == -1) {
            excludedAtomsLength = 1;
        } else {
            excludedAtomsLength++;
        }
    }

    public final int excludedQueryAtomCount() {
        // An exclusion length of -1 means none, so it is reported as 0.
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
        initialized = false;
        queryPropertiesInitialized = false;
        chiralityInitialized = false;
        isComponentInitialized = false;
        clearHits();

        if (targetInit != null) {
            targetInit.clear();
            if (!_IAmTheQuery && sub != null) {
                // A target searcher starts from the query's initialization state rather than from
                // an empty one.
                targetInit.fill(sub.targetInit);
            }
            smartsAtomTrees = null;
            if (recursiveSmartsResults != null) {
                recursiveSmartsResults.clear();
            }
        }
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
        if (excludedAtomsLength <= 0) {
            return false;
        }
        // Excluded indexes refer to the original query atom order, so a rearranged index is first
        // mapped back.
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
        int c = 0;
        for ( int index,btype,otherAtomIdx,ii = 0 ; ii < abonds[atomidx] ; ii++) {
            index = bondidx[atomidx] + ii;
            btype = btyp[index];
            // Only single (1) and aromatic (4) bonds count, and the double bond itself is skipped.
            // The bonds of an atom sit in a contiguous run starting at bondidx[atomidx].
            if ( index != bondIdx && ( btype == 1 || btype == 4)) {
                otherAtomIdx = bto[index];
                neib[c++] = otherAtomIdx;
                // The neib1 and neib2 buffers hold CTI_MAX_NEIB entries, so collection stops
                // there. Any further neighbors are ignored.
                if (c == CTI_MAX_NEIB) {
                    return c;
                }
            }
        }
        return c;
    }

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
        // The two double-bond atoms are put in ascending index order. This makes the stored
        // records the same whichever end the bond was visited from.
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

        // Stereo is recorded only when both ends have at least one single or aromatic neighbor and
        // at most 3 bonds that are not of type 9. Otherwise nothing is stored for this bond.
        if (!(singleNeibCount1 > 0 && totalCovalentBondCount1 <= 3
              && singleNeibCount2 > 0 && totalCovalentBond2 <= 3)) {
            return; // do not store DBS value: invalid bond stereo
        }
        // One record is stored per neighbor pair. With the 10-neighbor cap this gives at most 100
        // records per double bond.
        for ( int j = 0; j < singleNeibCount1; j++) {
            for ( int k = 0; k < singleNeibCount2; k++) {
                int n1, n2, type;
                if (isWigglyDoubleBond) {
                    // A wiggly bond gets all three stereo bits (64, 128, 256, printed as T, C and
                    // U) for every neighbor pair.
                    type = 448;
                } else {
                    n1 = atomIdxInAtomsArray[neib1[j]];
                    n2 = atomIdxInAtomsArray[neib2[k]];
                    if (n1 >= 0 && n2 >= 0) {
                        type = getStereo2(molecule, bond, atoms[n1], atoms[n2]);
                    } else {
                        // A neighbor without an entry in the atoms array has no stereo value. The
                        // query and perfect search skip the pair; a target stores -1, printed as
                        // "IMP".
                        if (_IAmTheQuery || optIsPerfectSearch) {
                            continue;
                        }
                        type = -1;
                    }
                }
                if (searchOptions.verbose) {
                    printDBS(neib1[j], atom1_idx, atom2_idx, neib2[k], type);
                }
                // On the query side, a pair with all three bits set is stored only in perfect
                // search.
                if (!_IAmTheQuery || optIsPerfectSearch || (type & 448) != 448) {
                    storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                }
            }
        }
    }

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

    private int getStereo2( Molecule molecule2, MolBond bond, MolAtom atom1, MolAtom atom2) {
        boolean ssho = searchOptions.getStereoModel() == 2;
        // Only the bits kept by mask 448 are returned, so callers compare stereo type without
        // other flags.
        return molecule2.getStereo2(bond, atom1, atom2, ssho) & 448;
    }

    protected boolean isWigglyDoubleBond( MolAtom atom1, MolAtom atom2) {
        int bc1 = atom1.getBondCount();
        int bc2 = atom2.getBondCount();
        // An atom with more than 3 bonds makes the bond count as wiggly. So does a neighbor bond
        // with stereo value 48 whose first atom is this atom.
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

    protected void storeCTInfo( int bondIdx, int neibOne, int neibTwo, int type) {
        // Records are flat groups of CTI_COUNT ints. Record n starts at n * 4, so the third record
        // (n = 2) fills positions 8 to 11.
        ctiRecords = ArrayTools.extendArray(ctiRecords, (ctiRecordsLength + 1) * CTI_COUNT);
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_DB] = bondIdx;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A1] = neibOne;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A2] = neibTwo;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_TYPE] = type;
        ctiRecordsLength++;
        // This flag lets the target side skip the double-bond check when the query stored no
        // stereo record.
        hasDoubleBondStereo = true;
    }

    protected boolean isCTCheckNeeded( MolBond bond, boolean daylightFormat) {
        // On the target side the check is needed only if the query has double-bond stereo, unless
        // exact stereo matching is on or there is no query.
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
        // The result has one slot per original query atom, plus slots for multi-center atoms, lone
        // pairs and excluded atoms. `hit` only has entries for query atoms that took part in the
        // search, so `j` walks `hit` and `k` walks `result` separately.
        int r = sub.getTotalOrigAtoms() + sub.multiCenterCount +
                (sub.hasLP ? sub.lpIndices.size() : 0) + 
                (sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0);
        int[] result = new int[r];
        int j = 0, k = 0;
        int atno;
        int totalOrigAtoms = getTotalOrigAtoms();
        for (int i = 0; i < sub.atomsLength; i++) {
            atno = sub.atoms[i].getAtno();
            // Excluded query atoms and hydrogens not used in the search get the marker
            // Integer.MIN_VALUE + 7 and consume no `hit` entry.
            if (sub.isExcluded(i) || isNonInitH(atno)) {
                result[k] = -2147483641; //Integer.MIN_VALUE + 7;
                k++;
            } else {
                if (atno == 137) {
                    result[k] = -2147483646; //Integer.MIN_VALUE + 2;
                    k++;
                } else if (atno != 130) {
                    // A hit value at or beyond the original atom count is not a plain target atom.
                    // It is reported as the negated index of the atom at the other end of its
                    // first bond.
                    if (hit[j] >= totalOrigAtoms) {
                        if (isUnMappableHit(hit[j])) {
                            result[k] = -2147483645; //Integer.MIN_VALUE + 3;
                        } else {
                            result[k] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]];
                            // Negating index 0 would give 0, which looks like an ordinary hit on
                            // atom 0. Integer.MIN_VALUE is used for it instead. For example, a
                            // neighbor at index 3 gives -3, and a neighbor at index 0 gives
                            // Integer.MIN_VALUE.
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

        // This runs after the main loop because each lone pair copies the already filled slot of
        // its first ligand. The copy is negated, so a ligand mapped to 7 yields -7, and 0 again
        // becomes Integer.MIN_VALUE. A lone pair without bonds keeps Integer.MIN_VALUE + 4.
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
                // The lone pair's index in the query atom array is used directly as its slot in
                // `result`.
                result[lpIndex] = lpHitValue;
            }
        }
        return result;
    }

    /**
     * Overriding classes decide which hits have no atom mapping. Such hits are reported as
     * Integer.MIN_VALUE + 3.
     */
    protected boolean isUnMappableHit( int i) {
        return false;
    }

    protected SearchHit restoreHitIndexes(SearchHit searchHit) {
        int[] hit = searchHit.getSingleHit();
        // The hit object is updated in place and returned.
        searchHit.setSingleHit(restoreSingleHitIndexes(hit));
        return searchHit;
    }

}
