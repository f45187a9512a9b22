package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;
import beldetia.util.BondTable;

import java.util.BitSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates module which can aromatize molecule's ring atoms according to specified
 * aromatization model. There are 5 different hard-coded aromatization models:
 * <ol>
 * <li>Basic (BeldeTia) aromatization</li>
 * <li>General (Daylight) aromatization</li>
 * <li>MDL (loose) aromatization</li>
 * <li>Substructure aromatization</li>
 * <li>Ambiguous aromatization</li>
 * </ol>
 * <p/>
 * The module can be used via the CallbackIface interface with the following commands:
 * <ul>
 * <li><code>getRings</code>       getting detected aromatic and aliphatic rings of the current molecule</li>
 * <li><code>getAromRings</code>   getting detected aromatic rings of the current molecule</li>
 * <li><code>getNonAromRings</code>getting detected non aromatic rings of the current molecule</li>
 * <li><code>setGrinvCC</code>     storing canonical code based on CXN aromatization aromatic ring informations.</li>
 * <li><code>setDaylightGrinvCC</code>     storing canonical code based on Daylight aromatization aromatic ring informations.</li>
 * <li><code>getGrinvCC</code>     retriving canonical code based on CXN aromatization aromatic ring informations.</li>
 * <li><code>getDaylightGrinvCC</code>     retriving canonical code based on Daylight aromatization aromatic ring informations.</li>
 * <li><code>setMol</code>         setting the member variable</li>
 * <li><code>generalAromatize</code> aromatizes the given molecule by the Daylight model and stores its canonical code.</li>
 * <li><code>basicAromatize</code>  aromatizes the given molecule by the CXN model and stores its canonical code.</li>
 * <li><code>substrAromatize</code> aromatizes the given molecule by the substructure model and stores its canonical code.</li>
 * <li><code>aromatize</code>      aromatizes the current molecule, optionally with the options given in an Integer array</li>
 * <li><code>checkAmbiguity</code> sets whether ANY and OR_AROMATIC ring bonds are replaced by aromatic bonds</li>
 * </ul>
 *
 */
public final class Aromata implements CallbackIface {
    private static final Logger logger = Logger.getLogger(Aromata.class.getName());

    private static boolean DEBUG_DAYLIGHT = true;
    private static boolean DEBUG_CXN = false;
    private static boolean DEBUG_RINGDET = false;

    private static final int[] ELECTRONS;

    static {
        ELECTRONS = new int[139];
        for (int i = 0; i < ELECTRONS.length; i++) {
            ELECTRONS[i] = 0;
        }
        ELECTRONS[7] = 2;
        ELECTRONS[8] = 2;
        ELECTRONS[15] = 2;
        ELECTRONS[16] = 2;
        ELECTRONS[34] = 2;
        ELECTRONS[52] = 2;
    }

    private static final int AROMBOND = 4;
    private MoleculeGraph m_orig = null;
    // original input molecule
    private MoleculeGraph m = null;
    // temporary used molecule (without coordinative bonds)
    private static int RINGNUMBERLIMIT = 10000;
    private boolean replaceANYandOR_AROMATICbonds = true;
    private Vector aromRing;
    private Vector nonAromRing;
    private int[][] aromRingIdx = (int[][]) null;
    private int[][] nonAromRingIdx = (int[][]) null;
    private int[] originalBondType = null;
    private long grinvCC = 0L;
    private long daylightGrinvCC = 0L;
    private long mdlGrinvCC = 0L;
    /**
     * Convertion model or ring atom is not aromatized yet
     */
    public static final int NOT_CALCULATED = 0;
    /**
     * Atom needs 2 electrons for convertion model
     */
    private static final int ATOM_ADDING_2_ELECTRONS = 2;
    /**
     * Atom is not convertible for Daylight model
     */
    public static final int DL_ALIPHATIC = -1;
    /**
     * Atom is convertible for Daylight model
     */
    public static final int DL_AROMATIC = -2;
    /**
     * It is not sure atom is convertible for Daylight model
     */
    public static final int DL_UNKNOWN = -3;
    /**
     * Aromatic atom which was marked as aromatic already
     */
    private static final int AROMATOM = -5;
    /**
     * Non Aromatic atom adding 0 electron in aromatic ring
     */
    private static final int ATOM_ADDING_0_ELECTRONS = -6;
    /**
     * Ambiguous Bond like: OR_AROMATIC, ANY handling for Daylight model
     */
    private static final int AMBIGUOUS_BOND = -7;
    /**
     * Ambiguous Atom like: AH, QH or markushatom
     */
    private static final int AMBIGUOUS_ATOM = -8;
    /**
     * Aromatic query atoms like: "a"
     */
    private static final int QUERYAROMATOM = -9;
    /**
     * Aromatic atom which adds 2 electrons to aromatic ring
     */
    private static final int AROMATOM_ADDING_2_ELECTRONS = -10;
    /**
     * Aromatic atom which adds 0 electrons to aromatic ring
     */
    private static final int AROMATOM_ADDING_0_ELECTRONS = -11;
    /**
     * For basic aromatization
     */
    private static final int AROM_BASIC = 1;
    /**
     * For general aromatization
     */
    private static final int AROM_GENERAL = 2;
    /**
     * For loose aromatization
     */
    private static final int AROM_LOOSE = 3;
    /**
     * For substructure aromatization
     */
    private static final int AROM_SUBSTRUCTURE = 4;
    /**
     * For ambiguous aromatization
     */
    private static final int AROM_AMBIGUOUS = 5;

    /**
     * Default constructor.
     */
    public Aromata() {
        init();
    }

    /**
     * Constructor with default initialize.
     *
     * @param m the molecule to work on
     */
    public Aromata(MoleculeGraph m) {
        this.m = m;
        m_orig = m;
        init();
    }

    /**
     * There are two aromatization models for ambiguous bonds like:
     * OR_AROMATIC, ANY.
     *
     * @param replaceANYandOR_AROMATICbonds If the parameter is true, ANY or OR_AROMATIC ring bonds are
     *                      replaced by aromatic bonds before the aromaticity check.
     */
    public final void setAmbiguousGeneralAromatization(boolean replaceANYandOR_AROMATICbonds) {
        this.replaceANYandOR_AROMATICbonds = replaceANYandOR_AROMATICbonds;
    }

    /**
     * CallbackIface interface
     *
     * @param command the command name
     * @param arg     the argument of the command
     * @return the result of a getter command, null otherwise
     */
    public Object callback(String command, Object arg) {
        if (command == null) return null;
        else if (command.equals("setMol")) setMol((MoleculeGraph) arg);
        else if (command.equals("aromatize")) {
            init();
            if (arg == null) aromatize();
            else if (arg instanceof Integer[]) {
                Integer[] iarr = (Integer[]) arg;
                // The options array needs three elements: flags (bit 0 setBonds, bit 1 searchAll,
                // higher bits the mode), then maxRingSize, then ringNumberLimit. Shorter arrays do
                // nothing.
                if (iarr.length > 2) {
                    int tmp = iarr[0].intValue();
                    aromatize( /*setBonds*/(tmp & 1) != 0,
                            /*searchAll*/(tmp & 2) != 0,
                            /*maxRingSize*/iarr[1].intValue(),
                            /*ringNumberLimit*/ iarr[2].intValue(),
                            tmp >> 2,
                            true);
                }
            } else aromatize();
        } else if (command.equals("getRings")) {
            return getRings();
        } else if (command.equals("getAromRings")) {
            return getAromRings();
        } else if (command.equals("getNonAromRings")) {
            return getNonAromRings();
        } else if (command.equals("getGrinvCC")) {
            return new Long(grinvCC);
        } else if (command.equals("setGrinvCC")) {
            grinvCC = ((Long) arg).longValue();
        } else if (command.equals("getDaylightGrinvCC")) {
            return new Long(daylightGrinvCC);
        } else if (command.equals("setDaylightGrinvCC")) {
            daylightGrinvCC = ((Long) arg).longValue();
        } else if (command.equals("getMDLGrinvCC")) {
            return new Long(mdlGrinvCC);
        } else if (command.equals("setMDLGrinvCC")) {
            mdlGrinvCC = ((Long) arg).longValue();
        } else if (command.equals("generalAromatize")) {
            setMol((MoleculeGraph) arg);
            aromatize( /*setBonds*/true, /*searchAll*/true,
                    /*maxRingSize*/-1,
                    /*ringNumberLimit*/ RINGNUMBERLIMIT,
                    /* aromModel: AROM_BASIC / AROM_GENERAL / AROM_LOOSE / AROM_SUBSTRUCTURE;*/ AROM_GENERAL,
                    /*searchRings*/false);
            daylightGrinvCC = m.getGrinvCC();
        } else if (command.equals("basicAromatize")) {
            setMol((MoleculeGraph) arg);
            aromatize( /*setBonds*/true, /*searchAll*/true,
                    /*maxRingSize*/18,
                    /*ringNumberLimit*/ RINGNUMBERLIMIT,
                    /* aromModel: AROM_BASIC / AROM_GENERAL / AROM_LOOSE / AROM_SUBSTRUCTURE;*/ AROM_BASIC,
                    /*searchRings*/false);
            grinvCC = m.getGrinvCC();
        } else if (command.equals("mdlAromatize")) {
            setMol((MoleculeGraph) arg);
            aromatize( /*setBonds*/true, /*searchAll*/true,
                    /*maxRingSize*/18,
                    /*ringNumberLimit*/ RINGNUMBERLIMIT,
                    /* aromModel: AROM_BASIC / AROM_GENERAL / AROM_LOOSE / AROM_SUBSTRUCTURE;*/ AROM_LOOSE,
                    /*searchRings*/false);
            grinvCC = m.getGrinvCC();
        } else if (command.equals("substrAromatize")) {
            setMol((MoleculeGraph) arg);
            aromatize( /*setBonds*/true, /*searchAll*/true,
                    /*maxRingSize*/18,
                    /*ringNumberLimit*/ -1,
                    /* aromModel: AROM_BASIC / AROM_GENERAL / AROM_LOOSE / AROM_SUBSTRUCTURE;*/ AROM_SUBSTRUCTURE,
                    /*searchRings*/false);
            grinvCC = m.getGrinvCC();
        } else if (command.equals("ambigAromatize")) {
            setMol((MoleculeGraph) arg);
            aromatize( /*setBonds*/true, /*searchAll*/true,
                    /*maxRingSize*/-1,
                    /*ringNumberLimit*/ RINGNUMBERLIMIT,
                    /* aromModel: AROM_BASIC / AROM_GENERAL / AROM_LOOSE / AROM_SUBSTRUCTURE / AROM_AMBIGUOUS;*/ AROM_AMBIGUOUS,
                    /*searchRings*/false);
        } else if (command.equals("checkAmbiguity")) {
            setAmbiguousGeneralAromatization(((Boolean) arg).booleanValue());
        }
        return null;
    }

    /**
     * Removes element from member variables to avoid effect of executed aromatization for
     * next aromatization execution
     */
    private final void init() {
        aromRingIdx = (int[][]) null;
        nonAromRingIdx = (int[][]) null;
        originalBondType = null;
    }

    /**
     * Modifies the current molecule.
     *
     * @param m the new molecule
     */
    public final void setMol(MoleculeGraph m) {
        this.m = m;
        m_orig = m;
        // Both canonical codes are set to -1 until a new aromatization stores them.
        grinvCC = -1l;
        daylightGrinvCC = grinvCC;
        init();
    }

    /**
     * Gets detected non aromatic rings of  molecule
     */
    public final int[][] getNonAromRings() {
        return nonAromRingIdx;
    }

    /**
     * Gets detected aromatic rings of molecule
     */
    public final int[][] getAromRings() {
        return aromRingIdx;
    }

    /**
     * Gets detected rings of molecule: the aromatic rings and the non aromatic rings.
     */
    public final int[][][] getRings() {
        // in array[0] aromatic ring{ aromatic ring{...}, aromatic ring{...},...} }
        // in array[1] aliphatic ring{ aliphatic  ring{...}, aliphatic  ring{...},...}}
        int[][][] rings = new int[2][][];
        rings[0] = aromRingIdx;
        rings[1] = nonAromRingIdx;
        return rings;
    }

    /**
     * Creates internal ring table for molecule and aromatizes by default model.
     */
    public final void aromatize() {
        // A limit of -1 means no ring size or ring count limit.
        aromatize( /*setBonds*/true,  /*searchAll*/true, /*maxRingSize*/-1, /*ringNumberLimit*/-1, /* aromModel */AROM_GENERAL, /*searchRings*/false);
    }

    /**
     * Executes aromatization or searches rings.
     *
     * @param setBonds          If the parameter is true, aromatic bonds are set in the molecule,
     *                          otherwise the original bond types are kept
     * @param searchAll         ring search option passed to the ring search; in the basic and loose
     *                          models non aromatic rings are stored only if it is false
     * @param maxRingSize       maximum length of the rings to detect
     * @param ringNumberLimit   maximum number of rings to detect
     * @param mode              Specify what kind of aromatization have to be done. Possible values: basic
     *                          aromatization, general (Daylight) aromatization, loose (MDL) aromatization,
     *                          substructure aromatization or ambiguous aromatization. Other values only
     *                          search the aromatic and aliphatic rings.
     * @param searchRings       If the parameter is true, aromatic and aliphatic rings are searched
     *                          after the general aromatization or by the ring detection only mode
     */
    public final void aromatize(boolean setBonds, boolean searchAll, int maxRingSize, int ringNumberLimit, int mode,
                                boolean searchRings) {
        boolean tmp = false;
        // Coordinate bonds are searched from the end. When any is found, work moves to a copy
        // without them, and the result is copied back at the end.
        for (int i = m.getBondCount() - 1; i >= 0; i--) {
            if (m.getBond(i).isCoordinate()) {
                tmp = true;
                break;
            }
        }
        if (tmp) m = removeCoordinativeBonds(m);

        Object rmv;
        BondTable bondTable = m.getBondTable();
        int n = m.getBondCount();
        // Original types are recorded by bond index before any change. resetToOriginal and the
        // query bond restore read them by the same index.
        originalBondType = new int[n];
        for (int i = 0; i < n; i++) {
            // Molecule's original bond types
            int boty = m.getBond(i).getType();
            originalBondType[i] = boty;
        }

        if (mode != AROM_GENERAL && mode != AROM_AMBIGUOUS) {
            if ((mode == AROM_BASIC) || (mode == AROM_LOOSE)) { // Basic or loose Aromatization
                if (logger.isLoggable(Level.FINE) && DEBUG_CXN)
                    logger.fine("Beldetia or Loose aromatization");

                boolean chngdB = false;
                if (aromRing == null) aromRing = new Vector();
                else aromRing.removeAllElements();
                if (nonAromRing == null) nonAromRing = new Vector();
                else nonAromRing.removeAllElements();
                FindAllRings fr = new FindAllRings(m);
                fr.startRingSearch(maxRingSize, searchAll, ringNumberLimit);
                int[][] r = fr.getRings();

                // Ambiguous ring bonds are replaced before the aromaticity tests so that those
                // tests see them as aromatic.
                if (replaceANYandOR_AROMATICbonds) for (int i = r.length - 1; i >= 0; i--)
                    chngdB |= replaceBonds(r[i], m, bondTable);

                for (int i = r.length - 1; i >= 0; i--)
                    if (mode == AROM_LOOSE ? isMDLAromatic(r[i], m, bondTable) : isCxnAromatic(r[i], m, bondTable)) {
                        aromRing.addElement(r[i]);
                        setAromRing(m, r[i], bondTable);
                    } else nonAromRing.addElement(r[i]);
                // repeat while new aromatic rings are found
                int sameSize;
                // Marking a ring aromatic can make fused rings pass hasOnlyAromBonds or
                // isAzuleneRing, so the loop repeats until a pass finds no new ring.
                do {
                    sameSize = nonAromRing.size();
                    for (int i = sameSize - 1; i >= 0; i--) {
                        int[] jarr = (int[]) nonAromRing.elementAt(i);

                        if (isAromatic(mode, jarr, m, bondTable)) {
                            setAromRing(m, jarr, bondTable);
                            aromRing.addElement(jarr);
                            nonAromRing.remove(i);
                        }
                    }
                } while (sameSize > nonAromRing.size());
                if (!setBonds) resetToOriginal(originalBondType, m);
                else {
                    int pivot = aromRing.size();
                    for (int i = 0; i < pivot; i++)
                        setAromAtoms(m, (int[]) aromRing.elementAt(i));

                    // Rings that used replaced query bonds get their query types back, and
                    // non-aromatic rings are restored to their original types.
                    if (chngdB) { // if exist query aromatic bonds
                        setQueryAromaticBonds(m, aromRing, originalBondType);
                        int k = nonAromRing.size();
                        for (int i = 0; i < k; i++)
                            resetChangedBonds(m, (int[]) nonAromRing.elementAt(i), originalBondType, bondTable);
                    }
                }

                // set ring informations
                if (!searchAll) {
                    nonAromRingIdx = new int[nonAromRing.size()][];
                    nonAromRing.toArray(nonAromRingIdx);
                } else nonAromRingIdx = new int[0][];
                aromRingIdx = new int[aromRing.size()][];
                aromRing.toArray(aromRingIdx);
            } // (mode == AROM_BASIC) || (mode == AROM_LOOSE)
            else if (mode == AROM_SUBSTRUCTURE) { // Substructure based Aromatization
                if (logger.isLoggable(Level.FINE) && DEBUG_CXN)
                    logger.fine("Substructure aromatization");

                if (aromRing == null) aromRing = new Vector();
                else aromRing.removeAllElements();
                if (nonAromRing == null) nonAromRing = new Vector();
                else nonAromRing.removeAllElements();
                FindAllRings fr = new FindAllRings(m);
                // The substructure model always searches rings of up to 9 atoms with no count
                // limit, whatever the arguments say.
                fr.startRingSearch(9, true, -1);
                int[][] r = fr.getRings();

                for (int i = r.length - 1; i >= 0; i--)
                    if (isSubstrAromatic(r[i], m, bondTable)) {
                        aromRing.addElement(r[i]);
                        setAromRing(m, r[i], bondTable);
                    } else nonAromRing.addElement(r[i]);
            } else { // no aromatization, only ring detection
                if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET)
                    logger.fine("No aromatization just aromatic and aliphatic ring detection.");
                if (searchRings) {
                    BitSet aromBonds = new BitSet(n);
                    for (int i = 0; i < n; i++)
                        if (m.getBond(i).getType() == AROMBOND) aromBonds.set(i);
                    searchAromaticAliphaticRings(new FindAllRings(m), aromBonds, maxRingSize, ringNumberLimit, bondTable);
                }
            }
        } //mode != AROM_GENERAL &&  mode != AROM_AMBIGUOUS
        else { // General (Daylight) or ambiguous Aromatization
            if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT)
                logger.fine("General aromatization");
            int[][] sssr = m.getSSSR();
            Object aromList = null;
            // searchAll has not affect whith access to SSSR
            rmv = daylightAromatizationWithBitSet(m, setBonds, searchAll, ringNumberLimit,
                    sssr, searchRings, bondTable, originalBondType,
                    replaceANYandOR_AROMATICbonds, mode == AROM_AMBIGUOUS);
            if (searchRings) {
                searchAromaticAliphaticRings(new FindAllRings(m), (BitSet) rmv, maxRingSize, ringNumberLimit, bondTable);
            }
        }
        // The result is copied back to the caller's molecule only when a copy without coordinate
        // bonds was used.
        if (m != m_orig) transferInfo(m, m_orig);
    }

    /**
     * Finds the aromatic and aliphatic rings in a given molecule.
     *
     * @param fr              the ring finder of the molecule
     * @param aromaticBonds   the indexes of the aromatic bonds
     * @param maxRingSize     maximum length of the rings to detect
     * @param ringNumberLimit maximum number of rings to detect
     * @param bt              bond table of the molecule
     */
    void searchAromaticAliphaticRings(FindAllRings fr, BitSet aromaticBonds, int maxRingSize, int ringNumberLimit, BondTable bt) {
        fr.startRingSearch(maxRingSize, false, ringNumberLimit);
        int[][] allR = fr.getRings();
        if (isEmpty(aromaticBonds)) {
            aromRingIdx = new int[0][0];
            nonAromRingIdx = allR;
        } else {
            aromRing = new Vector();
            nonAromRing = new Vector();
            separateAromNonaromRings(allR, aromRing, nonAromRing, aromaticBonds, bt);
            aromRingIdx = new int[aromRing.size()][];
            aromRing.toArray(aromRingIdx);
            nonAromRingIdx = new int[nonAromRing.size()][];
            nonAromRing.toArray(nonAromRingIdx);
        }
    }

    /**
     * Daylight aromatization with BitSet object used for external modules.
     *
     * @param mg              the molecule to work on
     * @param setBonds        If the parameter is true, the bonds of aromatic rings are set to aromatic
     * @param allall          not used
     * @param maxRingNumber   maximum number of ring combinations to check
     * @param sssr            smallest set of smallest rings of the molecule
     * @param searchRings     If the parameter is true, the aromatic bonds are recorded in the result
     * @param bt              BondTable of molecule
     * @param originalBotyUot original bond types of the molecule
     * @param derectAr        If the parameter is true, ANY and OR_AROMATIC ring bonds are replaced
     * @param amby            true if ambiguous aromatization has to be done, false otherwise
     * @return the bit set of the aromatic bonds, or null
     */
    final static BitSet daylightAromatizationWithBitSet(MoleculeGraph mg, boolean setBonds, boolean allall, int maxRingNumber, int[][] sssr,
                                                        boolean searchRings, BondTable bt, int[] originalBotyUot, boolean derectAr, boolean amby) {
        if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT)
            logger.fine("General aromatization with bitset");

        final int ringSSSR = sssr.length;

        // A molecule without rings yields null.
        if (ringSSSR == 0) return null;
        boolean chngdB = false;

        final int[][] mycSSSR = new int[ringSSSR][];
        final int atCnt = mg.getAtomCount();
        final boolean[] iAR = new boolean[ringSSSR];
        final int[] eDon = new int[atCnt];
        final int[] ringLng = new int[ringSSSR];
        final BitSet[] substrBit = new BitSet[ringSSSR];

        int mi = 0;
        final boolean[] allRingsI_Bs = new boolean[atCnt];
        setAllRingAtomIdxes(allRingsI_Bs, sssr);
        BitSet curBit;

        for (int i = 0; i < ringSSSR; i++) {
            int[] jarr = sssr[i];
            final int jl = jarr.length;
            ringLng[i] = jl;

            if (derectAr) chngdB |= replaceBonds(jarr, mg, bt);
            curBit = new BitSet(atCnt);

            for (int k = 0; k < jl; k++)
                curBit.set(jarr[k]);

            int retval = isDaylightAromatic(curBit, mg, allRingsI_Bs, eDon, null, amby);
            // Rings kept in mycSSSR are compacted to index mi. Aliphatic rings are dropped, and
            // their replaced bonds are restored right away.
            if (retval == DL_AROMATIC) { // arom
                iAR[mi] = true;
                mycSSSR[mi] = jarr;
                substrBit[mi++] = curBit;
            } else if (retval == DL_ALIPHATIC) {
                if (chngdB) resetChangedBonds(mg, jarr, originalBotyUot, bt);
            } else {
                mycSSSR[mi] = jarr;
                substrBit[mi++] = curBit;
            }
            if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT)
                logger.finer("Ring " + toString(jarr) + " " + (retval == DL_AROMATIC ?
                        "aromatic" : (retval == DL_ALIPHATIC ? "aliphatic" : " other")));
        }


        generateRingSets(mg, mi, ringLng, substrBit, iAR, allRingsI_Bs, eDon, maxRingNumber, amby);

        // With neither flag set there is nothing to write or record, so null is returned.
        if (!setBonds && !searchRings) return null;
        BitSet bitSSSR = new BitSet(mg.getBondCount());
        if (amby) {
            setAromRing(mi, iAR, mg, mycSSSR, bt, setBonds, searchRings, bitSSSR, true);
        } else {
            // normal aromatization
            setAromRing(mi, iAR, mg, mycSSSR, bt, setBonds, searchRings, bitSSSR, false);

            // Replaced query bonds are put back: aromatic rings get query aromatic types, and the
            // other rings get their original types.
            if (chngdB) {
                if (setBonds) {
                    for (int i = 0; i < ringSSSR; i++)
                        if (iAR[i])
                            setQueryAromaticBonds(mg, mycSSSR[i], originalBotyUot, bt);
                        else if (mycSSSR[i] != null) resetChangedBonds(mg, mycSSSR[i], originalBotyUot, bt);
                } else resetToOriginal(originalBotyUot, mg);
            }
        }

        return bitSSSR;
    }

    //---------------------------------------------------------------------------------------------
    // Ring generating for daylight

    /**
     * Checks the aromaticity of ring systems made of fused non aromatic rings and marks
     * the member rings of the aromatic ones as aromatic.
     *
     * @param mg                   the molecule to work on
     * @param ringsI_BIn           number of the rings to check
     * @param ringLng2             lengths of the rings
     * @param substructureBitSetIn atom bit sets of the rings
     * @param aromRingIn           aromaticity of the rings
     * @param atomcacheIn          flags of the ring atoms
     * @param edonatesIn           electron donation cache of the atoms
     * @param maxRingNumber        maximum number of ring combinations to check
     * @param amby                 true if ambiguous aromatization has to be done
     */
    final static void generateRingSets(MoleculeGraph mg, int ringsI_BIn, int[] ringLng2, BitSet[] substructureBitSetIn,
                                       boolean[] aromRingIn, boolean[] atomcacheIn, int[] edonatesIn, int maxRingNumber, boolean amby) {
        final int atCnt = mg.getAtomCount();
        int sz = ringsI_BIn;
        boolean dir = sz > 1;
        final int tmpsz = sz;
        int overAllNumber = tmpsz;

        // With fewer than two rings there is nothing to fuse. The number of rings already checked
        // counts toward maxRingNumber, so a limit no larger than the ring count skips the
        // combination search entirely.
        if (maxRingNumber >= 0 && overAllNumber >= maxRingNumber || !dir) return;

        final boolean[] finish = new boolean[sz];// truncated rings

        BitSet bb;

        Vector[] ringsBS2DList = new Vector[sz];

        int k;
        for (int i = sz - 1; i >= 0; i--) {
            ringsBS2DList[i] = new Vector();
            ringsBS2DList[i].addElement(substructureBitSetIn[i]);
            bb = new BitSet(sz);
            bb.set(i);
            ringsBS2DList[i].addElement(bb);
        }

        // the vectors contain pairs of (atom bit set, ring index bit set)
        while (dir) {
            for (int i = 0; i < sz; i++) {
                // Rings already marked aromatic (possibly by an earlier fused system) are not
                // extended, and their lists are cleared.
                if (!aromRingIn[i] && !finish[i]) {
                    Vector ringVec = ringsBS2DList[i];
                    generateRingsBitSets(atCnt, sz, substructureBitSetIn, ringVec);
                    for (k = ringVec.size() - 1; k >= 0; k--) {
                        // Each pair in ringVec is stored as (atom bit set, ring index bit set), so
                        // the loop reads the pair at k-1 and k and then steps k down once more to
                        // move onto the previous pair. This only works while the vector keeps an
                        // even size.
                        BitSet ba = (BitSet) ringVec.elementAt(k - 1);
                        BitSet ban = (BitSet) ringVec.elementAt(k);

                        if (isDaylightAromatic(ba, mg, atomcacheIn, edonatesIn, null, amby) == DL_AROMATIC)
                            setSSSRtoAromatic(ban, aromRingIn);
                        k--;
                        overAllNumber++;
                        // This is the combination budget. The test uses > 0 here but >= 0 at
                        // entry, so a limit of 0 returns early at the entry test and never reaches
                        // this loop.
                        if (maxRingNumber > 0 && overAllNumber >= maxRingNumber) return;
                    }
                    // A ring system is finished once no fused extension remains to be tried.
                    finish[i] = (ringVec.size() == 0);
                } // End of pair of rings
                else {
                    ringsBS2DList[i].removeAllElements();
                    finish[i] = true;
                }
            }
            dir = false;
            // The outer loop repeats while any ring still has unfinished extensions.
            for (int i = 0; i < sz; i++) {
                dir = !finish[i];
                if (dir) break;
            }
        }
    }// End generateRingSets

    /**
     * Replaces the ring systems of the list by the ring systems extended by one more fused ring.
     *
     * @param atCnt                atom count of the molecule
     * @param sz                   number of the rings
     * @param substructureBitSetIn atom bit sets of the rings
     * @param ringList             pairs of (atom bit set, ring index bit set)
     */
    final static void generateRingsBitSets(int atCnt, int sz, BitSet[] substructureBitSetIn, Vector ringList) {
        // The list holds (atom bits, ring index bits) pairs, index bits last. Each pair is
        // consumed from the end and replaced by its extensions with one more ring that shares an
        // atom with it.
        for (int i = ringList.size() - 1; i >= 0; i--) {
            BitSet ringIdxBits = (BitSet) ringList.elementAt(i);
            ringList.removeElementAt(i);
            i--;
            BitSet atomBits = (BitSet) ringList.elementAt(i);
            ringList.removeElementAt(i);
            BitSet joined = (BitSet) atomBits.clone();
            BitSet common = (BitSet) atomBits.clone();
            for (int k = 0; k < sz; k++) {
                // The common set is rebuilt for each candidate ring: it is intersected with ring k
                // here and refilled from atomBits at the end of the pass. Because the set only
                // grows back to a superset of atomBits, a ring counts as fused when it shares at
                // least one atom with the current system.
                common.and(substructureBitSetIn[k]);
                if (!isEmpty(common) && !ringIdxBits.get(k)) {
                    joined.or(substructureBitSetIn[k]);
                    BitSet newIdxBits = (BitSet) ringIdxBits.clone();
                    newIdxBits.set(k);
                    // Rings can be joined in a different order but reach the same index set.
                    // Example: {0,1}+2 and {0,2}+1 both give {0,1,2}, and only the first is kept.
                    if (notYetGenerated(ringList, newIdxBits)) {
                        ringList.addElement(joined);
                        ringList.addElement(newIdxBits);
                    }
                    joined = (BitSet) atomBits.clone();
                }
                common.or(atomBits);
            }
        }
    }

    /**
     * Checks whether the given ring index set is not in the list yet.
     *
     * @param ringList    pairs of (atom bit set, ring index bit set)
     * @param ringIdxBits the ring index set to look for
     */
    final static boolean notYetGenerated(Vector ringList, BitSet ringIdxBits) {
        // The loop starts at the last element and steps by two, so it compares only the ring index
        // bit sets, which sit at odd positions.
        for (int i = ringList.size() - 1; i > 0; i -= 2)
            if (ringIdxBits.equals(ringList.elementAt(i))) return false;
        return true;
    }

    /**
     * Checks whether the given ring is aromatic by the given model.
     *
     * @param model  aromatic model
     * @param jarr   the atom indexes of the ring
     * @param mg     the molecule to work on
     * @param tabla  the actual bond table
     */
    static final boolean isAromatic(int model, int jarr[], MoleculeGraph mg, BondTable tabla) {
        if (model == AROM_LOOSE) return isMDLAromatic(jarr, mg, tabla);
        else return (isCxnAromatic(jarr, mg, tabla) ||
                hasOnlyAromBonds(jarr, mg, tabla) ||
                isAzuleneRing(jarr, mg, tabla));
    }

    /**
     * Checks whether the given ring is aromatic in the CXN sense. The ring must be a
     * planar conjugated system (all ring atoms must be sp2 hybridized),
     * furthermore the number of the conjugated electrons must be n*4+2 (Huckel).
     *
     * @param jarr   the atom indexes of the ring
     * @param mg     the molecule to work on
     * @param tabla  the actual bond table
     */
    static final boolean isCxnAromatic(int jarr[], MoleculeGraph mg, BondTable tabla) {
        int ophc;
        int electrons = 0;               //number of electrons
        int lastLE = 0, jarrNumbL;
        int eeCrd = 0;
        // Rings with fewer than five atoms are never aromatic in this model.
        if ((jarrNumbL = jarr.length) < 5) return false;

        for (int i = 0; i < jarrNumbL; i++) {
            final MolAtom at = mg.getAtom(jarr[i]);
            if (!sp2(at)) return false;
            int atnA = at.getAtno();
            if (!FindAllRings.aromAtom(at)) return false;
            ophc = doubleBondNumberInRing(i, jarr, mg, tabla);

            if (ophc == 1) {
                // Atom number 128 carries an element list. One electron is counted if any member
                // is an aromatic element.
                if (atnA == 128) {
                    int[] atoLi = at.getList();
                    for (int k = 0, kn = atoLi.length; k < kn; k++) {
                        if (FindAllRings.aromElements(atoLi[k])) {
                            electrons++;
                            break;
                        }
                    }
                } else electrons++;
            } else if (ophc == 0) {       // Neither aromatic bond nor double bond
                // An atom with two or more double or ANY bonds and no conjugated ring bond cannot
                // be part of the ring's pi system.
                if (doubleBond(at, mg) > 1) return false;
                if (at.getQueryAromaticity() == 1) eeCrd++;
                if (atnA == 129) return false;
                int[] lis = null;
                int list_l = 1;
                // For list atoms every member is evaluated; for other atoms the loop runs once
                // with the atom's own number.
                if (atnA == 128) list_l = (lis = at.getList()).length;

                for (int k = 0; k < list_l; k++) {
                    atnA = lis != null ? lis[k] : atnA;
                    int oppp = at.getCharge();
                    // Charged atoms, atoms of valence 4 or more, and atomic numbers outside the
                    // ELECTRONS table donate nothing from the table. Bounding to 139 keeps the
                    // lookup inside the array.
                    int oppo = (oppp != 0) || (at.getValence() >= 4) || atnA >= 139 ? 0 : ELECTRONS[atnA];
                    // list members must donate the same electron number
                    if (k != 0 && oppo != lastLE) return false;
                    if (oppo != 0) {
                        if (k == 0) electrons += oppo;
                    } else if (atnA == 5) {
                        if (oppp != 0) return false;
                    } else if (atnA == 6) {
                        // A carbanion donates two electrons. A carbocation is allowed but donates
                        // none, and any other carbon without a ring double bond breaks
                        // aromaticity.
                        if (oppp == -1 && k == 0) electrons += 2;
                        else if (oppp != 1) return false;
                    } else if (atnA == 7) {
                        // A nitrogen reaching this branch is accepted only as an anion, and only
                        // as the first list member.
                        if (oppp != -1 || k != 0) return false;
                        electrons += 2;
                    } else return false;
                    lastLE = oppo;
                }//end for k aromatom
            } // 0 inner conjugated bond
            else return false;

            if (logger.isLoggable(Level.FINEST) && DEBUG_CXN)
                logEDonation(jarr[i], ophc);
        } //end for i real ring

        // Huckel rule: 4n+2 electrons leave a remainder of 2 modulo 4. Example: 6 electrons gives
        // 6 % 4 = 2, which is aromatic, while 4 electrons gives 0, which is not. Atoms flagged as
        // query aromatic (eeCrd) may make up a shortfall: a remainder below their count is still
        // accepted.
        int huckelNumber = electrons % 4;

        if (logger.isLoggable(Level.FINE) && DEBUG_CXN)
            logger.fine("Ossz e- " + electrons + " huckelNo " + huckelNumber);

        if (huckelNumber == 2) return true;
        else if (huckelNumber < eeCrd) return true;

        return false;
    }

    /**
     * Checks whether the given ring is aromatic for substructure search: every ring atom
     * must have exactly one double or aromatic ring bond and the Huckel rule must hold.
     *
     * @param jarr  the atom indexes of the ring
     * @param mg    the molecule to work on
     * @param tabla the actual bond table
     */
    static final boolean isSubstrAromatic(int jarr[], MoleculeGraph mg, BondTable tabla) {
        int substrAromN = 0;

        int jarrNumbL;
        if ((jarrNumbL = jarr.length) < 5) return false;
        for (int i = 0; i < jarrNumbL; i++) {
            final MolAtom at = mg.getAtom(jarr[i]);
            if (at.getAtno() == 1) return false;
            int ophc = doubleBondNumberInRing(i, jarr, mg, tabla);
            if (ophc == 1) substrAromN++;
            else return false;
        }

        boolean retval;
        // Every atom has exactly one conjugated ring bond here, so substrAromN equals the ring
        // size. Only ring sizes of the form 4n+2 pass, for example 6 or 10.
        if (substrAromN % 4 == 2) retval = true;
        else retval = false;

        return retval;
    }

    /**
     * Checks whether the given ring is aromatic in the MDL sense. The number of the
     * conjugated electrons must be n*4+2 (Huckel rule).
     *
     * @param jarr   the atom indexes of the ring
     * @param mg     the molecule to work on
     * @param tabla  the actual bond table
     */
    static final boolean isMDLAromatic(int jarr[], MoleculeGraph mg, BondTable tabla) {
        int ophc;
        int electrons = 0;               //number of electrons
        final int jarrNumbL;

        if ((jarrNumbL = jarr.length) < 5) return false;
        for (int i = 0; i < jarrNumbL; i++) {
            final MolAtom at = mg.getAtom(jarr[i]);
            int atnA = at.getAtno();
            if (atnA == 1) return false;
            ophc = doubleBondNumberInRing(i, jarr, mg, tabla);
            if (ophc == 1) electrons++;
            else {   // Neither aromatic bond nor double bond
                if (ophc != 0) return false;
                // A ring carbon with no double ring bond contributes a lone pair only when it is a
                // carbanion.
                if (atnA == 6 && at.getCharge() != -1) return false;
                electrons += 2;
            } //-- 0 inner conjugated bond
        } //end for i real ring

        boolean retval;
        if (electrons % 4 == 2) retval = true;
        else retval = false;

        return retval;
    }
    //----------------------------------  Daylight aromaticity functions -------------------------

    /**
     * Checks the aromaticity of the ring in the Daylight sense.
     *
     * @param ring        Bitset containing the atom indexes of the ring
     * @param m           Molecule of the ring
     * @param atomcache   flags of the ring atoms of the molecule
     * @param edonates    the array caching the electron donation of the atoms
     * @param groupFuncID If needed, set the QProp of the atom
     * @return DL_AROMATIC, DL_ALIPHATIC or DL_UNKNOWN
     */
    public static final int isDaylightAromatic(BitSet ring, MoleculeGraph m, boolean atomcache[], int[] edonates, String groupFuncID) {
        return isDaylightAromatic(ring, m, atomcache, edonates, groupFuncID, false);
    }


    /**
     * Checks the aromaticity of the ring in the Daylight sense.
     * Caches the electron donation values of the ring atoms.
     *
     * @param ring        Bitset containing the atom indexes of the ring
     * @param m           Molecule of the ring
     * @param atomcache   flags of the ring atoms of the molecule
     * @param edonates    the array caching the electron donation of the atoms
     * @param groupFuncID If needed, set the QProp of the atom
     * @param amby        true if ambiguous atoms (query atoms, AH, QH) are treated as aromatic atoms
     * @return DL_AROMATIC, DL_ALIPHATIC or DL_UNKNOWN
     */
    public static final int isDaylightAromatic(BitSet ring, MoleculeGraph m, boolean atomcache[], int[] edonates, String groupFuncID, boolean amby) {
        if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT)
            logger.finer("START new ring, size " + ring.cardinality());

        int electrons = 0;
        int ophc;
        int[] ophc_pos = new int[3];
        int aromatomsNumber = 0;
        int aromBondAtomsNumber = 0;
        boolean ambigResult = false;
        int retLng = 0;

        // The whole molecule is scanned so that atom indexes match the bit set and the edonates
        // cache. Only ring members are evaluated.
        for (int i = 0, n = m.getAtomCount(); i < n; i++) {
            if (!ring.get(i)) continue;
            retLng++;
            int ophPlain = edonates[i];
            // A value of 0 means the atom is not yet computed. Each atom is evaluated once and
            // then read from edonates for every ring or fused system that contains it, so the
            // cache must be sized to the atom count and start zeroed.
            if (ophPlain == 0 /*NOT_CALCULATED*/) {

                final MolAtom at = m.getAtom(i);
                int atnA = at.getAtno();
                ophPlain = DL_ALIPHATIC;
                if ((ophc = queryNonaromaticRingAtom(at, ring, m, atomcache, groupFuncID)) != 0) {
                    ophPlain = ophc;
                } else if ((isDaylightAromaticAtom(atnA) && sp2(at))
                        || (amby && ambig5AdditionalAtom(at))
                        ) {
                    ophPlain = electronsAdded(m, i, atomcache, ophc_pos, edonates, groupFuncID, amby);
                } else if (groupFuncID != null && aromElementsMarkushExt(at)) {
                    at.setQProp(groupFuncID, 1);
                    ophPlain = AMBIGUOUS_ATOM;       //-8

                }

                // The third slot is scratch space filled by hasDoubleBond. It is cleared so the
                // next atom does not see a stale neighbour index.
                ophc_pos[2] = 0;
                edonates[i] = ophPlain;
            }
            if (logger.isLoggable(Level.FINEST) && DEBUG_DAYLIGHT)
                logEDonation(i, ophPlain);

            // A single non-convertible atom makes the whole ring aliphatic right away.
            if (ophPlain == DL_ALIPHATIC) {       //-1
                return DL_ALIPHATIC;
            } else if (ophPlain == DL_UNKNOWN) ambigResult = true;    //-3
            else if (ophPlain == QUERYAROMATOM) aromatomsNumber++;   //-9
            else if (ophPlain == AMBIGUOUS_ATOM) ambigResult = true; //-8
            else if (ophPlain == AMBIGUOUS_BOND) ambigResult = true; //-7
            else if (ophPlain == ATOM_ADDING_0_ELECTRONS) ;            // -6
            else if (ophPlain == AROMATOM_ADDING_0_ELECTRONS) aromBondAtomsNumber++;  // -11
            else if (ophPlain == AROMATOM_ADDING_2_ELECTRONS) { //  -10
                aromBondAtomsNumber++;
                electrons += 2;
            } else if (ophPlain == AROMATOM) { // -5
                aromBondAtomsNumber++;
                electrons++;
            } else electrons += ophPlain;

            // Without a property name to record ambiguity, the first ambiguous atom ends the check
            // early. With a name, the scan continues so every ambiguous atom gets its property
            // set.
            if (groupFuncID == null && ambigResult) return DL_UNKNOWN;        //-3
        }

        if (ambigResult) return DL_UNKNOWN;     //-3
        int huckelNumber = electrons % 4;

        if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) {
            logger.finer("Ossz e- " + electrons + " " + huckelNumber +
                    " " + ring.toString());
            logger.finer("return " + (
                    huckelNumber == 2 ? "DL_AROMATIC" :
                            (huckelNumber > 2 && huckelNumber <= aromatomsNumber % 4) ? "DL_AROMATIC" : "DL_UNKNOWN"));
        }
        // A remainder of 2 is a 4n+2 count. A remainder of 3 can also pass when enough
        // query-aromatic atoms ("a") are present, since their donation is left open.
        if (huckelNumber == 2) return DL_AROMATIC;
        else if (huckelNumber > 2 && huckelNumber <= aromatomsNumber % 4)
            return DL_AROMATIC;

        return (DL_UNKNOWN /*-3*/);
    }

    /**
     * Calculates the electron donation of a ring atom in the Daylight model.
     *
     * @param m                   the molecule to work on
     * @param atc                 the index of the actual atom
     * @param haneBlock           flags of the ring atoms of the molecule
     * @param AromaticPosBonded   space to record the double bond informations of the atom
     * @param edonates            the array caching the electron donation of the atoms
     * @param functionalGroupList If needed, set the QProp of the atom
     * @param ambig               true if ambiguous aromatization has to be done
     */
    final static int electronsAdded(MoleculeGraph m, int atc, boolean[] haneBlock, int[] AromaticPosBonded, int[] edonates, String functionalGroupList, boolean ambig) {
        final MolAtom at = m.getAtom(atc);
        int bnd_cnt = at.getBondCount();
        // An atom with more than three bonds cannot be sp2. The -1 is DL_ALIPHATIC.
        if (bnd_cnt > 3) return -1; //-1

        int electrons;
        int ophc;
        int charge = at.getCharge();
        int atnA = at.getAtno();
        if ((ophc = hasDoubleBond(AromaticPosBonded, at, m, haneBlock, functionalGroupList)) != 0/*false*/) {
            // Atoms with aromatic bonds but no double bond are reported as AROMATOM and add one
            // electron.
            if (AromaticPosBonded[2] == AROMATOM) return AROMATOM; //-5

            // The first slot counts all double bonds and the second counts exocyclic ones, so
            // their difference is the number of double bonds inside the ring system.
            int rb = AromaticPosBonded[0] - AromaticPosBonded[1]; // double bonds inside the ring
            int oppo = AromaticPosBonded[2]; // connectionPosition

            if (oppo == AMBIGUOUS_BOND) // -7 // ANY or OR_AROMATIC Bond
                return functionalGroupList == null ? DL_UNKNOWN /*-3*/ : AMBIGUOUS_BOND /*-7*/;
            // More than one exocyclic double bond, or more than one ring double bond, excludes
            // conjugation.
            if (AromaticPosBonded[1] > 1 || rb > 1) return DL_ALIPHATIC /*-1*/;
            final MolAtom aat = (oppo >= 0) ? m.getAtom(oppo) : null;
            if (rb > 0) {  // multiple bond inside the Ring
                switch (atnA) {
                    case 16:
                        // A sulfur with an in-ring double bond must be a trivalent cation to give
                        // one electron.
                        if (charge != 1 || at.getValence() != 3)
                            return DL_ALIPHATIC /*-1*/;
                        electrons = 1;
                        break;
                    case 7:
                    case 15:
                        // Nitrogen or phosphorus gives one electron when neutral with valence up
                        // to 3, as a tetravalent cation, or as pentavalent with an exocyclic
                        // double bond to oxygen.
                        if ((charge == 1 && at.getValence() == 4) ||
                                (charge == 0 && (at.getValence() <= 3 ||
                                        (at.getValence() == 5 && oppo >= 0 && aat.getAtno() == 8)))) {
                            electrons = 1;
                            break;
                        }
                        // Otherwise it may donate none, but only while it has at most two bonds.
                        if (at.getBondCount() > 2) return -1; //-1
                        electrons = 0;
                        break;
                    default:
                        if (atnA == 128) {
                            int[] atoLi = at.getList();
                            for (int k = 0, kn = atoLi.length; k < kn; k++) {
                                if (FindAllRings.aromElements(atoLi[k]))
                                    return 1;
                            }
                            electrons = 0;
                        } else electrons = 1;
                        break;
                } // end atno
            } else { // exocyclic double bond -> check all other substituents
                electrons = 0;
                if (oppo >= 0) {
                    electrons = exocyclicDoubleBondCheck(at, aat, functionalGroupList);
                    // Negative results are status codes and are passed up unchanged.
                    if (electrons < 0) return electrons;
                }
            } // end double
        } else {
            if (at.getQueryAromaticity() == 1) return QUERYAROMATOM;//-9 ;
            else if ((electrons = electronsWithoutDoubleBond(at, m, functionalGroupList, ambig)) < 0) return electrons;
            else if (electrons == 0) return DL_ALIPHATIC;// -1
        }
        return electrons;
    }

    /**
     * Calculates the electron donation of a ring atom with an exocyclic double bond.
     *
     * @param at              the actual atom
     * @param aat             the atom connected by the exocyclic double bond
     * @param functionalMark  for search of texts in Properties of query atoms
     * @return the electron number of aromatized atom
     */
    final static int exocyclicDoubleBondCheck(MolAtom at, MolAtom aat, String functionalMark) {
        int electron = 0;
        int atno = at.getAtno();
        int charge = at.getCharge();
        if (at.getRadical() != 0) return DL_ALIPHATIC;   //-1

        if (atno == 7 || atno == 15) {
            if (charge != 1) return DL_ALIPHATIC;
            electron++;
        } else {
            // Charged atoms other than nitrogen or phosphorus skip the checks and donate 0.
            if (charge != 0) ;
            else {
                int aa = aat.getAtno();
                if (atno == 16) {
                    // Sulfur with an exocyclic double bond to oxygen donates two electrons. The
                    // charge test repeats the outer branch condition, so it always holds here.
                    if (charge == 0 && aat.getAtno() == 8) return 1 * 2;
                    else return DL_ALIPHATIC;
                } else {
                    if (functionalMark != null && (aromElementsMarkushExt(aat) || aa == 128)) {
                        aat.setQProp(functionalMark, 1);
                        return AMBIGUOUS_ATOM;
                    } else if (aat.getAtno() == 6) electron++;
                }
            }
        }
        return electron;
    }

    /**
     * Daylight algoritm for atoms without indicated double bond.
     *
     * @param at            actual atom
     * @param m             molecule
     * @param functionalMark for search of texts in Properties of query atoms
     * @param ambig         true if ambiguous aromatization has to be done
     */
    final static int electronsWithoutDoubleBond(MolAtom at, MoleculeGraph m, String functionalMark, boolean ambig) {
        int ophc;
        int readedOphc = 0;
        int atno = at.getAtno();
        if (ambig) {
            // In ambiguous mode these query atom numbers, and AH/QH pseudo atoms, are taken as
            // two-electron donors.
            if (atno == 131 || atno == 132 ||
                    atno == 129 || ambig5AdditionalAtom(at))
                return 2;

        }

        int oppp = at.getCharge();
        int ll = 1;
        int[] lis = null;
        if (atno == 128) ll = (lis = at.getList()).length;

        for (int k = 0; k < ll; k++) {
            atno = lis != null ? lis[k] : atno;
            // Sulfur with more than two real neighbours is treated as aliphatic, as in the sulfone
            // example in the trailing comment.
            if (!ambig && atno == 16 && getRealEdgeCount(at, m) > 2)
                return DL_ALIPHATIC;   //  daylight S(=O)(=O)Cc2ccccc12
            // Only neutral or negative atoms with real valence below 4 are looked up in the table.
            // Other atoms keep a donation of 0 unless handled below.
            if (oppp <= 0 && getRealValence(at, m) < 4 && atno < 139) {
                ophc = ELECTRONS[atno];
                if (k == 0) {
                    readedOphc = ophc;
                    if (ambig && readedOphc == 2) return readedOphc;
                } else if (ambig) {
                    readedOphc = ophc;
                    if (readedOphc == 2) return readedOphc;
                } else if (readedOphc != ophc) {  // list members must donate the same electron number
                    if (functionalMark == null) return DL_ALIPHATIC;
                    at.setQProp(functionalMark, 1);
                    return AMBIGUOUS_ATOM;
                }
            }
            // A plain carbon without a double bond donates two electrons as an anion and none as a
            // cation; otherwise it breaks aromaticity.
            if (ll == 1 && atno == 6) {
                return (oppp == -1 ? 2 : (oppp == 1 ? ATOM_ADDING_0_ELECTRONS : DL_ALIPHATIC));
            }
        } // end for k
        return readedOphc;
    } // electronsWithoutDoubleBond

    /**
     * Calculates the electron donation of an atom connected by at least two aromatic bonds.
     *
     * @param at        the actual atom
     * @param m         the molecule to work on
     * @param haneBlock flags of the ring atoms of the molecule
     */
    final static int twoAromBondConnection(MolAtom at, MoleculeGraph m, boolean[] haneBlock) {
        int ophc;
        int atno = at.getAtno();
        int charge = at.getCharge();
        final int emptyString = 1;

        // Atoms that fail these tests get a default of one electron. The local named emptyString
        // holds that value 1.
        if ((atno != 16 || getRealEdgeCount(at, m) <= 2) && (charge <= 0) && (getRealValence(at, m) < 4) && (atno < 139))
            ophc = ELECTRONS[atno];
        else {
            ophc = emptyString;
        }

        int bondCount = at.getBondCount();
        if ((atno == 7 || atno == 15) && charge >= 0 &&
                bondCount + at.getImplicitHcount() != 3) {
            ophc = emptyString;
        } else if (atno == 7 && charge == -1 && bondCount == 3) ophc = 2;
        else if (atno == 6 && charge == -1) return 2;
        else if (atno == 6 && charge == +1 && bondCount == 3) {
            return ATOM_ADDING_0_ELECTRONS;
        } else {
            // Without ring flags the exocyclic double bond check is skipped.
            if (haneBlock != null) {
                int[] io = new int[3];
                hasDoubleBond(io, at, m, haneBlock, null);

                int oppo = io[2];
                if (oppo == AMBIGUOUS_BOND) return AMBIGUOUS_BOND; // -7 // ANY or OR_AROMATIC Bond
                MolAtom aat = (oppo >= 0) ? m.getAtom(oppo) : null;

                if (oppo >= 0) {
                    int ophe = exocyclicDoubleBondCheck(at, aat, null);// for arom atom with exo C=C
                    // An aromatic atom whose exocyclic double bond donates nothing is reported as
                    // adding zero electrons, rather than 0, because 0 in the cache means not yet
                    // calculated.
                    ophc = (ophe == 0) ? ATOM_ADDING_0_ELECTRONS : ophe;
                }
            }
        }
        return ophc;
    }

    /**
     * Checks the ring bonds of a ring atom: 0 if both are single, 1 if one of them is double
     * or aromatic and the other is single or aromatic, 10 if one of them is a NONAROMATIC
     * query bond, 2 otherwise.
     *
     * @param poss  position of the atom in the ring
     * @param ring  the atom indexes of the ring
     * @param m     the molecule to work on
     * @param tabla the actual bond table
     */
    final static int doubleBondNumberInRing(int poss, int[] ring, MoleculeGraph m, BondTable tabla) {
        final int ringL = ring.length;
        final int atom, nekach, prevRA;
        int oppi, oppa;
        int retval = 2;

        atom = ring[poss];
        nekach = ring[(poss + 1) % ringL];
        prevRA = ring[(poss + ringL - 1) % ringL];

        final MolBond nextRB = m.getBond(tabla.getBondIndex(atom, nekach));
        if ((Object) nextRB instanceof QueryBond) {
            String querystr = ((QueryBond) (Object) nextRB).getQuerystr();
            // A NONAROMATIC query bond on either side yields 10. Callers treat that value as
            // neither 0 nor 1 and reject the ring.
            if (querystr != null && querystr.equals("NONAROMATIC")) return 10;
        }
        oppi = nextRB.getType();
        // previous bond
        final MolBond prevRB = m.getBond(tabla.getBondIndex(atom, prevRA));
        if ((Object) prevRB instanceof QueryBond) {
            String querystr = ((QueryBond) (Object) prevRB).getQuerystr();
            if (querystr != null && querystr.equals("NONAROMATIC")) return 10;
        }
        oppa = prevRB.getType();
        // Bond types: 1 single, 2 double, 4 aromatic. Two double bonds, or a double bond next to a
        // type outside these, fall through to the default of 2.
        if (oppa == 1 && oppi == 1) retval = 0; // normal
        else if (((oppi == 2) || (oppi == 4))
                && (oppa == 1 || oppa == 4))
            retval = 1;     // atom has aromatic or normal double bond inside the Ring and no other
        else if (((oppa == 2) || oppa == 4) &&
                (oppi == 1 || oppi == 4))
            retval = 1;
        return retval;
    } // END doubleBondNumberInRing

    /**
     * Searches for double bonds of the atom. Stores in position 0 the number of double bonds
     * (1 if there is none but there is an aromatic bond), in position 1 the number of double
     * bonds to non ring atoms, in position 2 the index of such a non ring neighbor (-1 if none).
     *
     * @param second      space to record the results
     * @param at          molecule and ring atom object
     * @param m           molecule
     * @param haneBlock   flags of the ring atoms of the molecule
     * @param groupFuncID for search of texts in Properties of query atoms
     */
    final static int hasDoubleBond(int[] second, MolAtom at, MoleculeGraph m,
                                   boolean[] haneBlock, String groupFuncID) {
        int tmp = 0;
        int oddAt = 0;
        MolBond rb;
        int poz = -1;
        boolean aroma = false;
        int jn;
        int bondCount = at.getBondCount();
        for (int oi = 0; oi < bondCount; oi++) {
            // In a SelectionMolecule an atom's bonds can lie outside the graph, so only contained
            // bonds are counted.
            if (m.contains(rb = at.getBond(oi))) {
                int type = rb.getType();
                if (type == 2) {
                    tmp++;
                    // Only double bonds to atoms outside every ring count as exocyclic. The
                    // neighbour index is kept, and if there are several, the last one wins.
                    if (haneBlock != null && (jn = m.indexOf(at.getLigand(oi))) >= 0 &&
                            !haneBlock[jn]) {
                        oddAt++;
                        poz = jn;
                    }
                } else if (type == 4 || (groupFuncID == null && type == 7)) aroma = true;
                else if (type == 7/*ANY*/ && groupFuncID != null) {
                    second[0] = 1;
                    second[1] = 0;
                    second[2] = -7;  // AMBIGUOUS_BOND
                    if (groupFuncID != null) {
                        at.setQProp(groupFuncID, 1);
                        at.getLigand(oi).setQProp(groupFuncID, 1);
                    }
                    return 1;
                }
            }
        }

        // An atom with no double bond but with aromatic bonds reports one double bond, so callers
        // take the aromatic branch.
        second[0] = (tmp != 0 || !aroma) ? tmp : 1;
        second[1] = oddAt;
        second[2] = poz;
        return second[0];
    }

    /**
     * Counts the number of the double bonds.
     *
     * @param at Atom to check the bonds of
     * @param m  used to check whether the bond is contained by the molecule
     * @return the number of double bonds
     */
    final static int doubleBond(MolAtom at, MoleculeGraph m) {
        int szi;
        int tmp = 0;
        MolBond rb;
        int bondCount = at.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            if (m.contains(rb = at.getBond(i))) {
                szi = rb.getType();
                // Type 7 bonds are counted as double bonds here.
                if (szi == 2 || szi == 7)
                    tmp++;
            }
        }
        return tmp;
    }

    /**
     * Checks whether the given ring is a five membered ring with one single bond and
     * aromatic bonds otherwise (like in azulene).
     *
     * @param v     the atom indexes of the ring
     * @param mg    molecule which the ring belongs to
     * @param tabla bond table of the molecule
     */
    final static boolean isAzuleneRing(int[] v, MoleculeGraph mg, BondTable tabla) {

        final int ring_l = v.length;
        if (ring_l != 5) return false;

        MolBond rb;
        int sigmabond = 0;
        for (int i = 0; i < ring_l; i++) {
            rb = mg.getBond(tabla.getBondIndex(v[i], v[(i + 1) % ring_l]));
            switch (rb.getType()) {
                case 4:
                    break;
                case 1:
                    sigmabond++;
                    break;
                default:
                    return false;
            }
        }
        // A five-membered ring with exactly one single bond and four aromatic bonds passes.
        return sigmabond == 1;
    }

    /**
     * Checks whether given ring has only aromatic bonds or not
     *
     * @param v     the atom indexes of the ring
     * @param mg    molecule which the ring belongs to
     * @param tabla bond table of the molecule
     */
    final static boolean hasOnlyAromBonds(int[] v, MoleculeGraph mg, BondTable tabla) {
        final int ring_l = v.length;
        for (int i = 0; i < ring_l; i++)
            if (mg.getBond(tabla.getBondIndex(v[i], v[(i + 1) % ring_l])).getType() != AROMBOND)
                return false;

        return true;
    }

    /**
     * Returns the neighbor number of the atom.
     * In a SelectionMolecule only atoms connected by selected bonds are calculated.
     *
     * @param at to calculate the edgenumber of
     * @param m  the molecule to work on
     */
    final static int getRealEdgeCount(MolAtom at, MoleculeGraph m) {
        if (m instanceof SelectionMolecule) {
            int a = 0;
            int ll = at.getBondCount();
            for (int i = 0; i < ll; i++)
                if (m.contains(at.getBond(i))) a++;
            return a;
        } else return at.getBondCount();
    }


    /**
     * Returns the valence of the atom.
     * In a SelectionMolecule only the valence caused by selected bonds is calculated.
     *
     * @param at to calculate the valence of
     * @param m  the molecule to work on
     */
    final static int getRealValence(MolAtom at, MoleculeGraph m) {
        if (m instanceof SelectionMolecule) {
            int valence = 0;
            int ll = at.getBondCount();
            MolBond rb;
            for (int i = 0; i < ll; i++)
                if (m.contains(rb = at.getBond(i))) {
                    int type = rb.getType();
                    // values must doubled for handling aromatic bonds
                    valence += type < 3 ? 2 * type : (type == 4 ? 3 : 0);
                }

            return valence / 2;
        } else return at.getValence();
    }

    //-------------------------------------------- utility functions ----------------------------------

    /**
     * Makes aromatic the bonds of the given ring.
     *
     * @param mg    the molecule to work on
     * @param v     the atom indexes of the ring
     * @param tabla the actual bond table
     */
    final static void setAromRing(MoleculeGraph mg, int[] v, BondTable tabla) {
        for (int i = 0; i < v.length; i++) {
            setToAromatic(mg.getBond(tabla.getBondIndex(v[i], (i == v.length - 1) ? v[0] : v[i + 1])), false);
        } //end for
    }

    private final static void setToQueryAromatic(MolBond mb) {
        int tmp = mb.getFlags();
        // The low four flag bits hold the bond type.
        int bondtype = tmp & 15;
        // Bonds that are already aromatic or of query type 6 or 7 are left as they are. Single
        // bonds become 6 and double bonds become 7, and other types keep their value.
        if (bondtype == AROMBOND || bondtype == 6 || bondtype == 7) return;
        else {
            tmp &= ~15;
            switch (bondtype) {
                case 1:
                    bondtype = 6;
                    break;
                case 2:
                    bondtype = 7;
                    break;
                case 3:
                case 4:
                case 5:
                default:
                    break;
            } //end switch
            mb.setFlags(tmp | bondtype);
        }
    }

    /**
     * Sets the bond to aromatic.
     *
     * @param mb             the bond to set
     * @param queryAromatize whether already aromatic or query bonds should be overwritten too
     */
    private final static void setToAromatic(MolBond mb, boolean queryAromatize) {
        int tmp = mb.getFlags();
        int bondtype = tmp & 15;
        // Unless forced, aromatic and query type 6 or 7 bonds are kept. Otherwise the low ten flag
        // bits are cleared before the aromatic type is set.
        if (queryAromatize || (bondtype != AROMBOND && bondtype != 6 && bondtype != 7)) {
            tmp &= ~(0x3ff);
            mb.setFlags(tmp | AROMBOND);
        }
    }

    /**
     * Set AROMATIC attribute to bonds for aromatic rings.
     *
     * @param i_B            number of the rings
     * @param iAR            aromaticity of the rings
     * @param mg             the mol to work on
     * @param v              the atom indexes of the rings
     * @param tabla          the actual bond tabla
     * @param setbonds       if it is set on true actual bond in the rings get AROMATIC
     * @param refreshRings   if it is set on true the aromatic bonds are recorded
     * @param regenerateRing the bit set to record the aromatic bonds
     * @param amby           true if ambiguous aromatization has to be done
     */
    final static void setAromRing(int i_B, boolean[] iAR, MoleculeGraph mg, int[][] v,
                                  BondTable tabla, boolean setbonds, boolean refreshRings,
                                  BitSet regenerateRing, boolean amby) {
        for (int i = 0; i < i_B; i++)
            if (iAR[i]) {
                if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT)
                    logger.finer("GENERAL aromatic " + toString(v[i]));
                setAromRing(mg, v[i], tabla, setbonds, refreshRings, regenerateRing, amby);
            }
    }

    /**
     * Sets the bonds of an aromatic ring and records them in the bit set.
     *
     * @param mg           molecule to work on
     * @param v            the atom indexes of the ring
     * @param tabla        the actual bond table
     * @param setbonds     if true, the ring bonds are set to aromatic
     * @param refreshRings if true, the ring bonds are recorded in ringbits
     * @param ringbits     the bit set to record the aromatic bonds
     * @param amby         true if ambiguous aromatization has to be done
     */
    final static void setAromRing(MoleculeGraph mg, int[] v, BondTable tabla, boolean setbonds, boolean refreshRings,
                                  BitSet ringbits, boolean amby) {
        int ring_l = v.length;

        for (int k = 0; k < ring_l; k++) {
            int poss = v[k];
            int tindex = tabla.getBondIndex(poss, (k == v.length - 1) ? v[0] : v[k + 1]);
            if (refreshRings) ringbits.set(tindex);

            if (setbonds) {
                // In ambiguous mode, five-membered rings get query bonds (type 6 or 7) instead of
                // plain aromatic bonds.
                if (amby && ring_l == 5) setToQueryAromatic(mg.getBond(tindex));
                else setToAromatic(mg.getBond(tindex), amby);

                mg.getAtom(poss).setQueryAromaticity(0);
            }
        } //end for
    }

    /**
     * Clears the query aromaticity of the ring atoms.
     *
     * @param mg  the molecule to work on
     * @param jkl the atom indexes of the ring
     */
    final static void setAromAtoms(MoleculeGraph mg, int[] jkl) {
        for (int i = 0; i < jkl.length; i++)
            mg.getAtom(jkl[i]).setQueryAromaticity(0);
    }

    // ------------------------------ FLAG SETTING FUNCTIONS ----------------------------------------

    /**
     * Decides whether the given atom may be sp2-type or not.
     *
     * @param at the actual atom
     */
    final static boolean sp2(MolAtom at) {
        int atno;

        if (aromElementsMarkushExt(at)) return false;
        if (at.getBondCount() > 3) return false;

        // A value of 0 or more for this property blocks aromatization of the atom.
        if (at.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) return false;

        atno = at.getAtno();
        switch (atno) {
            case 15:
            case 7:
                return (at.getValence() < 6);
            case 16:
                // The doubled bond-order sum of sulfur must stay below 9.
                return at.twicesumbonds(true, false) < 9;
            case 6:
                // A carbon with four or more connections, counting implicit hydrogens, is sp3.
                return (at.getBondCount() + at.getImplicitHcount() < 4);
            default:
                if (at.isPseudo()) {
                    final String aliast = at.getAliasstr();
                    if (aliast != null && (aliast.startsWith("M") || aliast.startsWith("X")))
                        return false;
                }
                break;
        } // end atno

        return true;

    }
    // end sp2

    final static boolean isDaylightAromaticAtom(int atno) {
        return (
                MolAtom.isAromaticSMILESSubset(atno) ||
                        atno == 128 ||
                        atno == 129 ||
                        atno == 132 ||
                        atno == 136
        );
    }

    /**
     * Checks whether the atom is an AH or QH pseudo atom.
     *
     * @param atom the atom to check
     */
    final static boolean ambig5AdditionalAtom(MolAtom atom) {
        if (atom.isPseudo()) {
            String aaa = atom.getAliasstr();
            // The alias string is dereferenced without a null check, so pseudo atoms must carry an
            // alias here.
            if (aaa.equals("AH") || aaa.equals("QH")) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------- -----------------------------------------------------

    /**
     * Returns a copy of the molecule without coordinate bonds.
     *
     * @param mg Molecule.
     */
    final static MoleculeGraph removeCoordinativeBonds(MoleculeGraph mg) {
        // The clone is edited so the caller's molecule keeps its coordinate bonds. Bonds are
        // removed from the end so earlier indexes stay valid.
        mg = (MoleculeGraph) mg.clone();
        MolBond mb;
        for (int i = mg.getBondCount() - 1; i >= 0; i--)
            if ((mb = mg.getBond(i)).isCoordinate()) mg.removeBond(mb);

        return mg;
    }

    /**
     * Returns DL_ALIPHATIC if basic aliphatic query atom
     *
     * @param at            the actual atom
     * @param ring          bitset containing the atom indexes of the ring
     * @param m             the molecule to work on
     * @param atomcache     flags of the ring atoms of the molecule
     * @param groupFuncID   for search of texts in Properties of query atoms
     */
    final static int queryNonaromaticRingAtom(MolAtom at, BitSet ring, MoleculeGraph m,
                                              boolean[] atomcache, String groupFuncID) {
        int thh = 0;
        final int idx = at.getBondCount();
        int giveBackV = 0;

        for (int i = idx - 1; i >= 0; i--) {
            final MolBond mb = at.getBond(i);
            if (m.contains(mb)) {
                int cc = mb.getType();
                if ((Object) mb instanceof QueryBond) {
                    final String querystr = ((QueryBond) (Object) mb).getQuerystr();
                    if (querystr != null && querystr.equals("NONAROMATIC")) {
                        // A NONAROMATIC bond makes the atom aliphatic only when both of its ends
                        // are in this ring. Either way, scanning stops.
                        if (ring.get(m.indexOf(mb.getAtom1())) && ring.get(m.indexOf(mb.getAtom2())))
                            giveBackV = DL_ALIPHATIC;//-1;

                        break;
                    }
                }
                if (cc == 4/*AROMATIC*/) thh++;
                else if (cc == 3) return DL_ALIPHATIC;
                else if (cc == 2/*DOUBLE*/ || cc == 1/*SINGLE*/) ;
                else {
                    // Query bond types other than 1, 2 and 4 inside the ring make the result
                    // unknown.
                    if (ring.get(m.indexOf(mb.getAtom1())) && ring.get(m.indexOf(mb.getAtom2()))) {
                        if (groupFuncID != null) at.setQProp(groupFuncID, 1);
                        giveBackV = DL_UNKNOWN/*-3*/;
                        break;
                    }
                }
            }
        }

        if (giveBackV == 0) {
            // An atom with two or more aromatic bonds is classified by twoAromBondConnection.
            if (thh > 1) {
                thh = twoAromBondConnection(at, m, atomcache);
                if (thh == 2) giveBackV = AROMATOM_ADDING_2_ELECTRONS;
                else if (thh == ATOM_ADDING_0_ELECTRONS) giveBackV = AROMATOM_ADDING_0_ELECTRONS;
                else if (thh == 2) giveBackV = AROMATOM_ADDING_2_ELECTRONS;
                else giveBackV = AROMATOM;
            }
        }

        if (logger.isLoggable(Level.FINEST) && DEBUG_DAYLIGHT)
            logger.finest(
                    " queryNonaromaticRingAtom " + (
                            giveBackV == DL_ALIPHATIC ? "DL_ALIPHATIC" : //-1
                                    giveBackV == DL_UNKNOWN ? "DL+UNKNOWN" : //-3
                                            giveBackV == QUERYAROMATOM ? "QUERYAROMATOM" : //-9
                                                    giveBackV == AMBIGUOUS_ATOM ? "AMBIGUOUS_ATOM" : //-8
                                                            giveBackV == AMBIGUOUS_BOND ? "AMBIGUOUS_BOND" : //-7
                                                                    giveBackV == ATOM_ADDING_0_ELECTRONS ? "ATOM_ADDING_0_ELECTRONS" : //-6
                                                                            giveBackV == AROMATOM_ADDING_0_ELECTRONS ? "AROMATOM_ADDING_0_ELECTRONS" : //-11
                                                                                    giveBackV == AROMATOM_ADDING_2_ELECTRONS ? "AROMATOM_ADDING_2_ELECTRONS" : //-10
                                                                                            (giveBackV == AROMATOM ? "AROMATOM" : //-5
                                                                                                    ("return " + giveBackV))));
        return giveBackV;
    }

    /**
     * Aromatizes the molecule by the default model.
     *
     * @param mg the molecule to aromatize
     * @return the same molecule
     */
    public static final MoleculeGraph toAromatic(MoleculeGraph mg) {
        new Aromata(mg).aromatize();
        return mg;
    }

    /**
     * Restores the original bond types of the molecule.
     *
     * @param second  the original bond types
     * @param molecul the molecule to work on
     */
    final static void resetToOriginal(int[] second, MoleculeGraph molecul) {
        MolBond rb;
        Object o = null;
        for (int i = 0, ii = second.length; i < ii; i++) {
            int type = second[i];
            rb = molecul.getBond(i);
            // The mask 15 restores only the bond type bits.
            rb.setFlags(type, 15);
        }
    }

    /**
     * Counts the true values among the first elements of the array.
     *
     * @param apeTest the array
     * @param length  number of the elements to check
     */
    final static int getOnes(boolean[] apeTest, int length) {
        int ii = 0;

        for (int i = 0; i < length; i++)
            if (apeTest[i]) ii++;

        return ii;
    }

    /**
     * Returns the indexes of the true values among the first elements of the array.
     *
     * @param apeTest the array
     * @param length  number of the elements to check
     */
    final static int[] toInt(boolean[] apeTest, int length) {
        int[] jarr = new int[getOnes(apeTest, length)];
        int ii = 0;
        for (int i = 0; i < length; i++)
            if (apeTest[i]) jarr[ii++] = i;

        return jarr;
    }

    /**
     * Checks whether at least two of the given indexes are flagged.
     *
     * @param hane  the flags
     * @param array the indexes to check
     */
    final static boolean hasTwoCommonAtom(boolean hane[], int[] array) {
        int hit = 0;
        final int alen = array.length;
        for (int k, i = 0; i < alen; i++) {
            k = array[i];
            if (hane[k]) {
                // This returns true on the second flagged index.
                if (hit++ == 1) return true;
            }
        }
        return false;
    }

    /**
     * Sets the given bit of the long value.
     *
     * @param n the value
     * @param i the bit index
     */
    final static long set(long n, int i) {
        // Indexes outside 0..63 are ignored.
        if (i >= 0 && i < 64) n |= (1l << i);
        return n;
    }


    /**
     * Gets the given bit of the long value.
     *
     * @param n the value
     * @param i the bit index
     */
    final static boolean get(long n, int i) {
        // The shift uses only the low six bits of i, so indexes above 63 wrap around.
        return ((n & (1l << i)) != 0);
    }

    /**
     * Checks whether the bit set is null or has no set bit.
     *
     * @param v the bit set
     */
    final static boolean isEmpty(BitSet v) {
        // length() is 0 exactly when no bit is set.
        return (v == null || v.length() == 0);
    }

    /**
     * Separates the rings to aromatic ones (all bonds are aromatic) and non aromatic ones.
     *
     * @param aallRu       all the rings
     * @param aromat       receives the aromatic rings
     * @param nonAromat    receives the non aromatic rings
     * @param aromaticBuns the indexes of the aromatic bonds
     * @param tabla        the actual bond table
     */
    final static void separateAromNonaromRings(int[][] aallRu, Vector aromat, Vector nonAromat,
                                               BitSet aromaticBuns, BondTable tabla) {
        if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET)
            logger.fine("separateAromNonaromRings");


        for (int i = 0, n = aallRu.length; i < n; i++) {
            boolean aromatic = true;
            int[] anArr = aallRu[i];
            int anArrN;
            for (int k = 0, kn = anArrN = anArr.length; k < kn; k++) {
                int tindex;
                // A ring counts as aromatic only when every one of its bonds is in the aromatic
                // set.
                if (!aromaticBuns.get(tindex = tabla.getBondIndex(anArr[k], anArr[(k + 1) % anArrN]))) {
                    aromatic = false;
                    break;
                }
            }

            if (logger.isLoggable(Level.FINER) && DEBUG_RINGDET)
                logger.finer("ring " + toString(aallRu[i]) + " aromatic " + aromatic);

            if (aromatic) aromat.addElement(aallRu[i]);
            else nonAromat.addElement(aallRu[i]);
        }
    }

    /**
     * Marks the rings of the given ring index set as aromatic.
     * Result is BY REFERENCE in boolean
     *
     * @param jum the ring index set
     * @param epe aromaticity of the rings
     */
    final static void setSSSRtoAromatic(BitSet jum, boolean[] epe) {
        for (int i = epe.length - 1; i >= 0; i--)
            if (jum.get(i)) epe[i] = true;
    }

    /**
     * Checks whether the atom is a link node or a 134 atom.
     *
     * @param at actual atom
     */
    final static boolean aromElementsMarkushExt(MolAtom at) {

        if (at.isLinkNode()) return true;
        switch (at.getAtno()) {
            case 134:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Flags the atoms of all the rings.
     *
     * @param atomFlags receives the flags
     * @param rings     the atom indexes of the rings
     */
    public static final void setAllRingAtomIdxes(boolean[] atomFlags, int[][] rings) {
        for (int[] ring : rings) {
            int ringL = ring.length;
            for (int i = 0; i < ringL; i++)
                atomFlags[ring[i]] = true;
        }
    }

    /**
     * Copies the aromatic bonds of the molecule without coordinate bonds to the original molecule.
     *
     * @param mg   the molecule without coordinate bonds
     * @param orig the original molecule
     */
    final static void transferInfo(MoleculeGraph mg, MoleculeGraph orig) {
        int k = 0;
        // The two molecules are walked in step, skipping coordinate bonds in the original. This
        // relies on the copy keeping the order of the remaining bonds.
        for (int i = 0; i < orig.getBondCount(); i++) {
            MolBond mb = orig.getBond(i);
            if (!mb.isCoordinate()) {
                int type = mg.getBond(k).getType();
                if (type == AROMBOND)
                    mb.setFlags((mb.getFlags() & ~15 | type & 15) & ~0x1c0);
                k++;
            }
        }
    }

    /**
     * Replaces the ANY, OR_AROMATIC (type 7) and type 6 bonds of the ring by aromatic bonds.
     *
     * @param ring  the atom indexes of the ring
     * @param mg    the molecule to work on
     * @param tabla the actual bond table
     * @return true if a bond was changed
     */
    final static boolean replaceBonds(int[] ring, MoleculeGraph mg, BondTable tabla) {
        int ringL = ring.length;
        boolean changed = false;
        for (int i = 0; i < ringL; i++) {
            int atomIdx = ring[i];
            MolBond mb = mg.getBond(tabla.getBondIndex(atomIdx, ring[(i + 1) % ringL]));
            int type = mb.getType();
            // Type 0 and 7 ring bonds become aromatic.
            if (type == 0 || type == 7) {
                mb.setFlags(AROMBOND, 15);
                changed = true;
            } else if (type == 6) {
                MolAtom at = mg.getAtom(atomIdx);
                int atno = at.getAtno();
                // A two-connected nitrogen or phosphorus on a type 6 bond with no implicit
                // hydrogen gets one, keeping its valence after the bond becomes aromatic.
                boolean addH = (atno == 7 || atno == 15) && at.getBondCount() == 2 && at.getImplicitHcount() == 0;
                mb.setFlags(AROMBOND, 15);
                if (addH) at.setImplicitHcount(1);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sets back the query bond types of the aromatic rings.
     *
     * @param mg           the molecule to work on
     * @param rings        the aromatic rings
     * @param originalBoty the original bond types
     */
    final static void setQueryAromaticBonds(MoleculeGraph mg, Vector rings, int[] originalBoty) {
        BondTable tabla = mg.getBondTable();
        int n = rings.size();
        for (int i = 0; i < n; i++)
            setQueryAromaticBonds(mg, (int[]) rings.elementAt(i), originalBoty, tabla);
    }

    /**
     * Sets back the query bond types of an aromatic ring if one of its query bonds was replaced.
     *
     * @param mg           the molecule to work on
     * @param ring         the atom indexes of the ring
     * @param originalBoty the original bond types
     * @param tabla        the actual bond table
     */
    final static void setQueryAromaticBonds(MoleculeGraph mg, int[] ring, int[] originalBoty, BondTable tabla) {
        boolean changed = false;
        int ringL = ring.length;
        for (int i = 0; i < ringL; i++) {
            int next = (i + 1) % ringL;
            int idx = tabla.getBondIndex(ring[i], ring[next]);
            int orig = originalBoty[idx];
            int type = mg.getBond(idx).getType();
            // The ring is restored only when one of its query bonds (type 0, 6 or 7) was replaced.
            if ((orig == 0 || orig == 6 || orig == 7) && type != orig) changed = true;
        }
        if (changed) {
            boolean[] touched = new boolean[mg.getAtomCount()];
            for (int i = 0; i < ringL; i++) {
                int next = (i + 1) % ringL;
                int idx = tabla.getBondIndex(ring[i], ring[next]);
                MolBond mb = mg.getBond(idx);
                int newType;
                // Ring bonds get query types back: a single bond becomes 6, a double bond becomes
                // 7, and 0 stays 0. Other types are left unchanged.
                switch (originalBoty[idx]) {
                    case 0:
                        newType = 0;
                        break;
                    case 1:
                    case 6:
                        newType = 6;
                        break;
                    case 2:
                    case 7:
                        newType = 7;
                        break;
                    default:
                        continue;
                }
                mb.setFlags(newType, 15);
                touched[ring[i]] = true;
                touched[ring[next]] = true;
            }
            for (int i = 0; i < touched.length; i++)
                if (touched[i]) mg.getAtom(i).valenceCheck();
        }
    }

    /**
     * Restores the replaced query bonds of a ring.
     *
     * @param mg           the molecule to work on
     * @param ring         the atom indexes of the ring
     * @param originalBoty the original bond types
     * @param tabla        the actual bond table
     */
    final static void resetChangedBonds(MoleculeGraph mg, int[] ring, int[] originalBoty, BondTable tabla) {
        boolean changed = false;
        int ringL = ring.length;
        for (int i = 0; i < ringL; i++) {
            int idx = tabla.getBondIndex(ring[i], ring[(i + 1) % ringL]);
            int orig = originalBoty[idx];
            int type = mg.getBond(idx).getType();
            if ((orig == 0 || orig == 6 || orig == 7) && type != orig) changed = true;
        }
        if (changed) {
            for (int i = 0; i < ringL; i++) {
                int idx = tabla.getBondIndex(ring[i], ring[(i + 1) % ringL]);
                MolBond mb = mg.getBond(idx);
                int orig = originalBoty[idx];
                // Only bonds that were originally of query type 0, 6 or 7 are put back.
                if (orig == 0 || orig == 6 || orig == 7) mb.setFlags(orig, 15);
            }
        }
    }

    static String toString(int[] arr) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arr.length; i++)
            sb.append(arr[i] + " ");
        return sb.toString();
    }

    private static void logEDonation(int atomIdx, int ophc) {
        logger.finest(" atom " + atomIdx + " " + (
                ophc == DL_ALIPHATIC ? "DL_ALIPHATIC" :
                        ophc == DL_UNKNOWN ? "DL+UNKNOWN" :
                                ophc == QUERYAROMATOM ? "QUERYAROMATOM" :
                                        ophc == AMBIGUOUS_ATOM ? "AMBIGUOUS_ATOM" :
                                                ophc == AMBIGUOUS_BOND ? "AMBIGUOUS_BOND" :
                                                        ophc == ATOM_ADDING_0_ELECTRONS ? "ATOM_ADDING_0_ELECTRONS" :
                                                                ophc == AROMATOM_ADDING_0_ELECTRONS ? "AROMATOM_ADDING_0_ELECTRONS" :
                                                                        ophc == AROMATOM_ADDING_2_ELECTRONS ? "AROMATOM_ADDING_2_ELECTRONS" :
                                                                                ophc == AROMATOM ? "AROMATOM" : "electrons " + ophc));
    }
}
