/*
 * Builds a hashed, path-based fingerprint of a molecular graph as a byte array. A depth-first walk
 * starts from every atom and keeps the current path in the shared stacks usedn and usedb. Each
 * accepted path end is hashed in three ways: by calcSumm1, from the whole path; by calcSumm2, from
 * a running sum along the path; and by calcBranchingType1, from pairs of side branches. setBit
 * reduces each hash modulo a prime below the bit length and sets that bit. getFingerprint then ORs
 * in fingerprints of recursive SMARTS found in atom query strings. Last, it adds ring bits from
 * the aromatic and nonaromatic ring lists set before the call. Bits accumulate in one instance
 * array until setMol replaces it.
 */
package beldetia.sss.screen;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.enumeration.supergraph.SupergraphPathFilter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.marvin.modules.FindAllRings;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.MolHandler;

import java.io.StringReader;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Calculates fingerprints for structure objects.
 */
public final class ScreenMol {

    /**
     * The maximum ring size which is included in ring fingerprints.
     */
    public static final int MAX_RING_SIZE_FOR_FP = 14;

    /**
     * Represents the aromaticity of an aromatic bond in the original object.
     * Should be <code>0</code>.
     */
    private static final int AROM_ORIG = 0;
    /**
     * Represents that the aromaticity of an aromatic bond could be any value.
     * Should be <code>1</code>.
     */
    private static final int AROM_ANY = 1;
    /**
     * Represents that an aromatic bond is the same in the original and
     * modified object.
     * Should be <code>2</code>.
     */
    private static final int AROM_SAME =2;
    /**
     * Represents that the aromaticity of an aromatic bond is implied by
     * atom aromaticity.
     */
    private static final int AROM_IMPLIES_AROM = 3;
    /**
     * Represents that an atom is connected forms a nonaromatic bond to another
     * atom.
     */
    private static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * The molecule as passed in. ringcalculation looks ring atom indexes up here, while the path
     * walk runs over graph.
     */
    private MoleculeGraph mol;
    /**
     * The graph that is walked: the root of an RgMolecule, otherwise the passed molecule itself.
     * Atom indexes for partial fingerprints are taken from it through graph.indexOf.
     */
    MoleculeGraph graph;
    /**
     * Used by getRootIfNeeded to transform the multicenter groups of a Molecule in place before
     * any hashing.
     */
    MulticenterTransform pspw = new MulticenterTransform();


    /**
     * Becomes true only when the atom-index constructor receives at least one in-range index. When
     * it is true, atomSet is non-null and limits which path ends and aromatic rings may set bits.
     */
    boolean partialFP = false;
    BitSet atomSet = null;


    /**
     * The bits accumulate here across calls. getFingerprint returns this same array, and only
     * setMol or a new instance starts from zero.
     */
    byte[] fingerprint;


    /**
     * Sizes the path stacks and the position tables. A path holds one more atom than bonds, so
     * numberOfEdges + 1 has to stay within this value for usedn to hold the deepest path.
     */
    public static final int MAX_CHAIN_LENGTH = 100;

    /**
     * When true, useNode rejects atoms with atomic number 1, both as path atoms and as branch
     * partners.
     */
    boolean ignoreH = true;
    /**
     * Modulus used by setBit. Bit indexes therefore lie in 0..prim-1, which has to fit inside the
     * fingerprint's bit length.
     */
    private int prim;
    /**
     * Each row lists atom indexes into mol in ring order, and consecutive entries, wrapping from
     * last to first, must be bonded. ringcalculation does nothing unless both ring arrays are
     * non-null.
     */
    private int[][] nonaromrings;
    private int[][] aromrings;
    /**
     * When non-null, gWalk asks it which neighbour may extend the path and how an aromatic bond is
     * to be typed at each step.
     */
    private PathFilter filter = null;
    private boolean debug = false;
    /**
     * When true, the SMILES of each hashed fragment, path, branch pair or ring, is printed to
     * standard error before its bit is set.
     */
    private boolean debugFP = false;

    /**
     * Size of the atomic number lookup table; atomic numbers at or above this
     * value are treated as 0.
     */
    private static final int ELEMENT_COUNT = 109;
    /**
     * Multiplier per atomic number. Index 0 and indexes 106 to 108 hold 1, so those atoms leave a
     * product unchanged. The listed elements get distinct primes between 43 and 647, and every
     * hash multiplies or sums these values.
     */
    private static final int[] FACTOR = new int[ELEMENT_COUNT];



    static {
        FACTOR[0] = 1;     // query atoms
        // Atomic numbers 106 to 108 share factor 1 with index 0, so they hash alike.
        for (int i = 106; i < ELEMENT_COUNT; i++)
            FACTOR[i] = 1;

        FACTOR[6] =    43;     // C
        FACTOR[1] =    47;     // H
        FACTOR[8] =    53;     // O
        FACTOR[7] =    59;     // N
        FACTOR[16] =   61;     // S
        FACTOR[17] =   67;     // Cl
        FACTOR[9] =    71;     // F
        FACTOR[35] =   73;     // Br
        FACTOR[15] =   79;     // P

        FACTOR[53] =   83;     // I
        FACTOR[14] =   89;     // Si
        FACTOR[5] =    97;     // B
        FACTOR[33] =  101;     // As
        FACTOR[50] =  103;     // Sn
        FACTOR[78] =  107;     // Pt
        FACTOR[34] =  109;     // Se
        FACTOR[27] =  113;     // Co
        FACTOR[80] =  127;     // Hg

        FACTOR[26] =  131;     // Fe
        FACTOR[29] =  137;     // Cu
        FACTOR[28] =  139;     // Ni
        FACTOR[32] =  149;     // Ge
        FACTOR[51] =  151;     // Sb
        FACTOR[46] =  157;     // Pd
        FACTOR[82] =  163;     // Pb
        FACTOR[30] =  167;     // Zn
        FACTOR[45] =  173;     // Rh

        FACTOR[24] =  179;     // Cr
        FACTOR[42] =  181;     // Mo
        FACTOR[25] =  191;     // Mn
        FACTOR[44] =  193;     // Ru
        FACTOR[74] =  197;     // W
        FACTOR[23] =  199;     // V
        FACTOR[13] =  211;     // Al
        FACTOR[40] =  223;     // Zr
        FACTOR[83] =  227;     // Bi

        FACTOR[22] =  229;     // Ti
        FACTOR[48] =  233;     // Cd
        FACTOR[79] =  239;     // Au
        FACTOR[52] =  241;     // Te
        FACTOR[11] =  251;     // Na
        FACTOR[63] =  257;     // Eu
        FACTOR[77] =  263;     // Ir
        FACTOR[75] =  269;     // Re
        FACTOR[12] =  271;     // Mg

        FACTOR[47] =  277;     // Ag
        FACTOR[81] =  281;     // Tl
        FACTOR[31] =  283;     // Ga
        FACTOR[76] =  293;     // Os
        FACTOR[72] =  307;     // Hf
        FACTOR[62] =  311;     // Sm
        FACTOR[59] =  313;     // Pr
        FACTOR[60] =  317;     // Nd
        FACTOR[57] =  331;     // La

        FACTOR[58] =  337;     // Ce
        FACTOR[20] =  347;     // Ca
        FACTOR[56] =  349;     // Ba
        FACTOR[90] =  353;     // Th
        FACTOR[65] =  359;     // Tb
        FACTOR[64] =  367;     // Gd
        FACTOR[55] =  373;     // Cs
        FACTOR[73] =  379;     // Ta
        FACTOR[19] =  383;     // K

        FACTOR[49] =  389;     // In
        FACTOR[68] =  397;     // Er
        FACTOR[39] =  401;     // Y
        FACTOR[92] =  409;     // U
        FACTOR[41] =  419;     // Nb
        FACTOR[71] =  421;     // Lu
        FACTOR[67] =  431;     // Ho
        FACTOR[66] =  433;     // Dy
        FACTOR[4] =   439;     // Be

        FACTOR[70] =  443;     // Yb
        FACTOR[69] =  449;     // Tm
        FACTOR[3] =   457;     // Li
        FACTOR[21] =  461;     // Sc
        FACTOR[37] =  463;     // Rb
        FACTOR[2] =   467;     // He
        FACTOR[10] =  479;     // Ne
        FACTOR[18] =  487;     // Ar
        FACTOR[36] =  491;     // Kr
        FACTOR[38] =  499;     // Sr
        FACTOR[43] =  503;     // Tc
        FACTOR[54] =  509;     // Xe
        FACTOR[61] =  521;     // Pm
        FACTOR[84] =  523;     // Po
        FACTOR[85] =  541;     // At
        FACTOR[86] =  547;     // Rn
        FACTOR[87] =  557;
        FACTOR[88] =  563;
        FACTOR[89] =  569;
        FACTOR[91] =  571;
        FACTOR[93] =  577;
        FACTOR[94] =  587;
        FACTOR[95] =  593;

        FACTOR[96] =  599;
        FACTOR[97] =  601;
        FACTOR[98] =  607;
        FACTOR[99] =  613;
        FACTOR[100] = 617;
        FACTOR[101] = 619;
        FACTOR[102] = 631;
        FACTOR[103] = 641;
        FACTOR[104] = 643;

        FACTOR[105] = 647;
    };

    private static final int BOND_TYPES = 15;
    /**
     * Indexed by bond type from getType. Single bonds and types above 4 both give 1, so in product
     * hashes such as the ring and branch sums they do not change the value.
     */
    private static final int[] BONDFACTOR = new int[BOND_TYPES];
    static {
        // initialize everything just in case
        int indx = 0;

        BONDFACTOR[indx++] = 1;    // no bond type
        BONDFACTOR[indx++] = 1;    // single bond
        BONDFACTOR[indx++] = 2;    // double bond
        BONDFACTOR[indx++] = 3;    // triple bond
        BONDFACTOR[indx++] = 5;    // aromatic bond

        while (indx < BOND_TYPES)  // set to 1 any other type just in case
            BONDFACTOR[indx++] = 1;
    };


    /**
     * The first eleven entries are small primes, and the rest continue a linear congruential
     * sequence in int arithmetic that wraps at 32 bits. ringcalculation uses POS[ring.length - 2]
     * as the ring-size code. For example, a six-membered ring uses POS[4] = 17.
     */
    private static final int[] POS = new int[MAX_CHAIN_LENGTH];
    static {
        POS[0]  =       1;
        POS[1]  =       7;
        POS[2]  =      11;
        POS[3]  =      13;
        POS[4]  =      17;
        POS[5]  =      19;
        POS[6]  =      23;
        POS[7]  =      29;
        POS[8]  =      31;
        POS[9]  =      37;
        POS[10] =      41;
        POS[11] = 2743821;

        int max = POS.length;
        // 1664525 and 1013904223 are the multiplier and increment shared with RND1, RND and
        // randq1. Overflow here wraps silently in int.
        for (int i = 12; i < max; i++)
            POS[i] = 1664525 * POS[i - 1] + 1013904223;
    };

    // Linear congruential sequences: RND1 starts from POS[11],
    // RND continues from the last value of RND1.
    private static final int[] RND1;
    /**
     * calcSumm2 weights the last atom and the last bond by their depth in the path with these
     * values. calcSumm1 uses RND1 for the distance from the nearer path end.
     */
    private static final int[] RND;
    static {
        RND1 = new int[MAX_CHAIN_LENGTH];
        RND1[0] = POS[11];
        for (int i = 1; i < MAX_CHAIN_LENGTH; i++)
            RND1[i] = 1664525 * RND1[i - 1] + 1013904223;
        RND = new int[MAX_CHAIN_LENGTH];
        RND[0] = RND1[99];
        for (int i = 1; i < MAX_CHAIN_LENGTH; i++)
            RND[i] = 1664525 * RND[i - 1] + 1013904223;
    };

    /**
     * getFingerprint and getFingerprints add ring bits only while this is true. It is
     * package-visible and starts true.
     */
    boolean calculateRings = true;

    // some primes
    private static final int BRANCH_THREE = 653;
    private static final int BRANCH_FOUR  = 659;
    /**
     * Multiplies every aromatic ring hash. The product AROMRING * NONAROMRING * POS[size - 2] is
     * the ring-size bit, so aromatic and nonaromatic rings of equal size set the same size bit.
     */
    private static final int AROMRING     = 661;
    private static final int NONAROMRING  = 673;
    private static final int CLOSED_CONNECTION = 677;


    /**
     * Bonds of the current path in walk order. usedb_count is its stack pointer, and each gWalk
     * overload that pushes a bond pops it before returning.
     */
    private MolBond[] usedb = new MolBond[MAX_CHAIN_LENGTH];
    /**
     * Atoms of the current path. The node gWalk pushes on entry and pops at exit, so after the
     * walk from a start atom the count returns to its value before that walk.
     */
    private MolAtom[] usedn = new MolAtom[MAX_CHAIN_LENGTH];
    private int usedb_count = 0;
    private int usedn_count = 0;

    /**
     * Creates a new, empty molecule for screening and sets the fingerprint
     * length.
     *
     * @param numberOfBytes the fingerprint length in bytes
     */
    public ScreenMol(int numberOfBytes) {
        // prim follows the byte length. For example, 128 bytes gives 1024 bits and findPrim
        // returns 1021.
        fingerprint = new byte[numberOfBytes];
        prim = findPrim(numberOfBytes);
        partialFP = false;
    }

    /**
     * Constructs a new molecule for screening.
     *
     * @param m the molecule to be screened
     * @param numberOfBytes the fingerprint length in bytes
     * @param ignH if this parameter is set to <tt>true</tt> hydrogen atoms
     *        will be ignored.
     */
    public ScreenMol(MoleculeGraph m, int numberOfBytes, boolean ignH) {
        this(numberOfBytes);
        // The multicenter transform changes m itself. For an R-group molecule only its root is
        // walked.
        graph = getRootIfNeeded(m);
        mol = m;
        // Recomputes the same value the delegated constructor already stored.
        prim = findPrim(numberOfBytes);
        ignoreH = ignH;
        // A Supergraph always gets a SupergraphPathFilter, so its walks consult the filter for
        // neighbour compatibility and aromatic bond typing.
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }


    /**
     *
     * @param numberOfBytes the fingerprint length in bytes
     * @param ignH if <tt>true</tt>, hydrogen atoms will be ignored
     */
    public ScreenMol(int numberOfBytes, boolean ignH) {
        // graph stays null here, so setMol has to supply a molecule before any fingerprint is
        // computed.
        fingerprint = new byte[numberOfBytes];
        ignoreH = ignH;
        prim = findPrim(numberOfBytes);
    }

    /**
     * Constructs a new ScreenMol for the given molecule using the default
     * prime. No fingerprint array is allocated by this constructor.
     *
     * @param m the molecule
     */
    public ScreenMol(MoleculeGraph m) {
        graph = getRootIfNeeded(m);
        mol = m;
        // 1021 is the prime findPrim gives for 128 bytes, so the bit indexes this instance
        // produces need an array of at least 128 bytes.
        prim = 1021;
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    public ScreenMol() {
        // this(1024) allocates 1024 bytes (8192 bits) and sets prim to 8191. Overriding prim to
        // 1021 means only bit indexes 0 to 1020, in bytes 0 to 127, are ever set.
        this(1024);
        prim = 1021;
    }

    public ScreenMol(MoleculeGraph m, int numberOfBytes) {
        this(numberOfBytes);
        graph = getRootIfNeeded(m);
        mol = m;
        prim = findPrim(numberOfBytes);
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    /**
     * A null aidxs, an empty array, or an array with only out-of-range entries all leave partialFP
     * false, so the whole molecule is fingerprinted.
     */
    public ScreenMol(MoleculeGraph m, int numberOfBytes, int[] aidxs) {
        this(numberOfBytes);
        graph = getRootIfNeeded(m);
        mol = m;
        if (aidxs != null) {
            // Indexes are checked against the walked graph, because gWalk looks the path end up
            // with graph.indexOf.
            int ac = graph.getAtomCount();
            atomSet = new BitSet(ac);
            for (int i = 0; i < aidxs.length; i++) {
                int idx = aidxs[i];
                if (idx >= 0 && idx < ac) {
                    atomSet.set(idx);
                    partialFP = true;
                }
            }
        }
        prim = findPrim(numberOfBytes);
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    /**
     * Constructs a new molecule for screening.
     *
     * @param m the molecule to be screened
     * @param numberOfBytes the fingerprint length in bytes
     * @param nr the nonaromatic rings
     * @param ar the aromatic rings
     */
    public ScreenMol(MoleculeGraph m, int numberOfBytes, int[][] nr, int[][] ar) {
        this(numberOfBytes);
        graph = getRootIfNeeded(m);
        mol = m;
        prim = findPrim(numberOfBytes);
        // The ring arrays are stored as given. Their atom indexes refer to mol, the molecule
        // passed in.
        nonaromrings = nr;
        aromrings = ar;
        if (m instanceof Supergraph) {
            setPathFilter(new SupergraphPathFilter((Supergraph) m));
        }
    }

    public void setDebug(boolean debug) {
        // When on, gWalk prints the 1-based atom numbers and the bond types of the current path to
        // standard error at every step.
        this.debug = debug;
    }

    /**
     * Returns the fingerprint of the molecule attached to this ScreenMol
     * object.
     *
     * @param numberOfEdges the maximum number of bonds in the fingerprint paths
     * @param numberOfOnes the number of fingerprint bits set for each fragment
     *
     * @return the fingerprint in the byte array representation
     */
    public byte[] getFingerprint(int numberOfEdges, int numberOfOnes) {
        // Order matters only for getFingerprints, which copies between the steps. Here all three
        // parts are ORed into the same array. Calling again sets the same bits again, because
        // nothing clears the array.
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);
        if (calculateRings) {
            ringcalculation();
        }
        return fingerprint;
    }


    /**
     * Returns the fingerprint and the simplified fingerprints of the molecule
     * attached to this ScreenMol object. The simplified fingerprint lacks of
     * the ring information. <tt>result[0]</tt> is the simplified fingerprint,
     * <tt>result[1]</tt> is the ordinary fingerprint.
     *
     * @param numberOfEdges the maximum number of bonds in the fingerprint paths
     * @param numberOfOnes the number of fingerprint bits set for each fragment
     *
     * @return the fingerprint in the byte array representation
     */
    public byte[][] getFingerprints(int numberOfEdges, int numberOfOnes) {
        addPathInfo(numberOfEdges, numberOfOnes);
        addRecursiveFp(graph, fingerprint, numberOfOnes, numberOfEdges);

        // The copy is taken after the path and recursive SMARTS bits but before ringcalculation,
        // so result[0] lacks exactly the ring bits. result[1] is the live instance array, not a
        // copy.
        byte[] ringlessFP = new byte[fingerprint.length];
        System.arraycopy(fingerprint, 0, ringlessFP, 0, fingerprint.length);

        if (calculateRings) {
            ringcalculation();
        }
        byte[][] result = new byte[2][];
        result[0] = ringlessFP;
        result[1] = fingerprint;

        return result;
    }

    private void addPathInfo(int numberOfEdges, int numberOfOnes) {
        // Every atom starts a walk, so each linear path is visited from both ends. The symmetric
        // positions in calcSumm1 make both directions hash to the same bit. Resetting the counters
        // guards each walk against a stack left non-empty.
        int count = graph.getAtomCount();
        for (int i = 0; i < count; i++) {
            usedn_count = 0;
            usedb_count = 0;
            gWalk(graph.getAtom(i), numberOfEdges, numberOfOnes, 1, 0);
        }
    }

    private final void addRecursiveFp(MoleculeGraph cg, byte[] fp,
                                      int numberOfOnes, int numberOfEdges) {
        // Only Molecule instances are searched for query strings. For any other graph the
        // recursive part adds nothing.
        if (!(cg instanceof Molecule)) {
            return;
        }
        Molecule cgMol = (Molecule) cg;
        for (int i = 0; i < cgMol.getAtomCount(); i++) {
            MolAtom atom = cgMol.getAtom(i);
            String querystr = atom.getQuerystr();
            // Atoms without a query string are skipped. A string that fails to parse is dropped
            // silently and adds no bits.
            if (querystr != null) {
                StringReader sr = new StringReader(querystr);
                SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
                SimpleNode node;
                try {
                    node = parser.parseSmartsAtomExpression();
                } catch (ParseException e) {
                    node = null;
                }
                if (node != null) {
                    addRecursiveFpFromExpression(node, fp, numberOfOnes,
                                                 numberOfEdges);
                }
            }
        }
    }

    // Node ids: 1 = atom expression, 2 = OR expression, 8 = recursive SMARTS
    private final void addRecursiveFpFromExpression(SimpleNode node,
                byte[] fp, int numberOfOnes, int numberOfEdges) {
        // Child nodes of an atom expression are visited recursively, so a recursive SMARTS nested
        // inside an AND-like expression is found. Any other node id is ignored.
        switch (node.getId()) {
            case 1:
                for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                    addRecursiveFpFromExpression((SimpleNode)
                            node.jjtGetChild(i), fp, numberOfOnes,
                                    numberOfEdges);
                }
                break;
            case 2:
                addRecursiveFpFromOrExpr(node, fp, numberOfOnes,
                        numberOfEdges);
                break;
            case 8:
                try {
                    // The recursive SMARTS text becomes its own molecule, and its fingerprint is
                    // ORed in, so a query atom carrying it sets at least the bits of that
                    // substructure. Unreadable SMARTS adds nothing.
                    MolHandler mh = new MolHandler(node.getValue(), true);
                    byte[] recFp = mh.generateFingerprintInBytes(
                            fp.length / 4, numberOfOnes, numberOfEdges);
                    FingerprintHandler.or(fp, recFp);
                } catch (MolFormatException e) {}
                break;
        }
    }

    private void addRecursiveFpFromOrExpr(SimpleNode node,
            byte[] fp, int numberOfOnes, int numberOfEdges) {
        // Unless every alternative is a recursive SMARTS, the whole OR contributes nothing,
        // because one plain alternative could match without any of these bits.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            if (child.getId() != 8) {
                return;
            }
        }
        byte[] childFp = new byte[fp.length];
        // Starting from all ones and ANDing each alternative's fingerprint keeps only the bits
        // shared by all alternatives. Whichever alternative matches, these bits are then present.
        // A child that fails to parse is skipped and does not clear bits.
        Arrays.fill(childFp, (byte) 0xff);
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            SimpleNode child = (SimpleNode) node.jjtGetChild(i);
            try {
                MolHandler mh = new MolHandler(child.getValue(), true);
                byte[] recFp = mh.generateFingerprintInBytes(
                        fp.length / 4, numberOfOnes, numberOfEdges);
                FingerprintHandler.and(childFp, recFp);
            } catch (MolFormatException e) {
                continue;
            }
        }
        FingerprintHandler.or(fp, childFp);
    }


    private final void gWalk(MolAtom node, int edgeno, int numberOfOnes,
            long summa1, long summa2) {
        MolAtom nextnode = null;

        // The node is pushed before the checks so that recurrency can compare it with the earlier
        // path atoms. It is popped on the last line whether or not it was accepted.
        usedn[usedn_count++] = node;
        if (debug) {
            System.err.println();
            int i;
            for (i = 0; i < usedn_count; i++) {
                System.err.print(1 + usedn[i].getParent().indexOf(usedn[i]) +
                                 " ");
            }
            System.err.println();
            for (i = 0; i < usedb_count; i++) {
                System.err.print(usedb[i].getType() + " ");
            }
            System.err.println();
        }
        // A rejected node, such as a query atom, a hydrogen when ignoreH is true, a bond type
        // outside 1 to 4, or an atom already on the path, ends the path. It sets no bits and is
        // not extended.
        if (useNode(node, usedb_count > 0 ? usedb[usedb_count - 1] : null,
                    ignoreH) && !recurrency(usedn, usedn_count)) {
            // In partial mode only paths whose last atom is selected set bits. The walk still
            // passes through unselected atoms to reach selected ones.
            boolean setbit = !partialFP || atomSet.get(graph.indexOf(node));

            if (setbit) {
                // The summa1 passed in is discarded here. calcSumm1 hashes the whole current path
                // from usedn and usedb.
                summa1 = calcSumm1(usedn, usedn_count, usedb, usedb_count,
                                   debugFP);
                setBit(summa1, fingerprint, prim);
            }
            // Branch bits are added only when more than one bit per fragment is requested and more
            // than one edge remains. A single-atom path returns early inside calcBranchingType1.
            if (setbit && numberOfOnes > 1 && edgeno > 1) {
                calcBranchingType1(summa1, usedn, usedn_count, usedb,
                                   usedb_count, fingerprint, prim, ignoreH,
                                   debugFP);
            }
            if (setbit && numberOfOnes > 2) {
                // summa2 grows step by step: the caller's value plus this atom's and last bond's
                // terms. Because it is updated only when setbit is true, in partial mode the terms
                // of unselected steps never enter the value passed down.
                summa2 = calcSumm2(summa2);
                setBit(summa2, fingerprint, prim);
            }

            if (setbit && numberOfOnes > 3) {
                // For more than three bits per fragment, numberOfOnes - 2 further bits are drawn
                // from chains seeded with summa1 and summa2.
                generateMoreBit(numberOfOnes - 2, summa1, summa2);
            }

            // edgeno counts the bonds still allowed. Each recursive step through a bond passes
            // edgeno - 1, so paths have at most numberOfEdges bonds.
            if (edgeno > 0) {
                MolBond bond;
                int count = node.getBondCount();
                for (int i = 0; i < count; i++) {
                    bond = node.getBond(i);
                    // A bond is never used twice in one path. Revisiting an atom through another
                    // bond is allowed here, but recurrency then ends the path at that atom.
                    if (!contains(bond)) {
                        nextnode = bond.getOtherAtom(node);
                        if (filter == null ||
                                filter.isCompatible(nextnode, usedn, usedn_count)) {

                            // Without a filter every bond is walked with its stored type. At the
                            // first step only the start atom is on the path, so the filter can
                            // judge the bond alone. Later steps also pass the previous atom and
                            // the previous bond.
                            int logarom = 0;
                            if (filter != null) {
                                if (usedn_count < 2) {
                                    logarom =
                                        filter.isAmbiguousAromaticBond(bond) ?
                                        ScreenMol.AROM_ANY :
                                        ScreenMol.AROM_ORIG;
                                } else {
                                    logarom =
                                        filter.getLogicalAromaticity(usedn[usedn_count - 2],
                                                                     node,
                                                                     nextnode,
                                                                     usedb[usedb_count -
                                                                     1], bond);
                                }
                            }
                            if (debug) {
                                System.err.println("usedn_count: " + usedn_count +
                                                   "  logarom: " + logarom);
                            }
                            // bond type 4 is aromatic
                            switch (logarom) {
                            case ScreenMol.AROM_ORIG:
                                // The bond keeps its stored type and set sequence.
                                gWalk(bond, nextnode, edgeno, numberOfOnes,
                                      summa1, summa2);
                                break;
                            case ScreenMol.AROM_ANY:
                                // The bond is walked twice: once typed aromatic and marked with
                                // set sequence 63, once with its own type. Both readings of an
                                // ambiguous bond then reach the fingerprint.
                                gWalk(bond, 4, bond.getType(),
                                      nextnode, edgeno, numberOfOnes, summa1,
                                      summa2);
                                break;
                            case ScreenMol.AROM_SAME:
                                MolBond pbond = usedb[usedb_count - 1];
                                // A value of -1 means the bond was left untouched, so nothing is
                                // restored after the walk.
                                int type = -1;
                                int set = -1;
                                // A previous bond carrying set sequence 63 was walked as aromatic
                                // in this branch. This bond takes the same aromatic type and mark
                                // for the subtree, and its type and set sequence are restored
                                // afterwards.
                                if (pbond.getSetSeq() == 63) {
                                    type = bond.getType();
                                    set = bond.getSetSeq();
                                    mySetType(bond, 4);
                                    bond.setSetSeq(63);
                                }
                                gWalk(bond, nextnode, edgeno, numberOfOnes,
                                      summa1, summa2);
                                if (type != -1) {
                                    mySetType(bond, type);
                                    bond.setSetSeq(set);
                                }
                                break;
                            case ScreenMol.AROM_IMPLIES_AROM:
                                pbond = usedb[usedb_count - 1];
                                // After a marked aromatic previous bond, this bond is forced
                                // aromatic and restored afterwards. Otherwise both the aromatic
                                // and the stored reading are walked.
                                if (pbond.getSetSeq() == 63) {
                                    int tempt = bond.getType();
                                    int temps = bond.getSetSeq();
                                    mySetType(bond, 4);
                                    bond.setSetSeq(63);
                                    gWalk(bond, nextnode, edgeno, numberOfOnes,
                                          summa1, summa2);
                                    mySetType(bond, tempt);
                                    bond.setSetSeq(temps);
                                } else {
                                    gWalk(bond, 4,
                                          bond.getType(), nextnode, edgeno,
                                          numberOfOnes, summa1, summa2);
                                }
                                break;
                            case ScreenMol.NONAROM_IMPLIES_NONAROM:
                                pbond = usedb[usedb_count - 1];
                                // After a marked aromatic previous bond both readings are walked.
                                // Otherwise the bond keeps its stored type.
                                if (pbond.getSetSeq() == 63) {
                                    gWalk(bond, 4,
                                          bond.getType(), nextnode, edgeno,
                                          numberOfOnes, summa1, summa2);
                                } else {
                                    gWalk(bond, nextnode, edgeno, numberOfOnes,
                                          summa1, summa2);
                                }
                            }
                        }

                    }

                }
            }
        }

        // Pops the node pushed on entry. usedb is popped by the gWalk overload that pushed the
        // bond.
        usedn_count--;
    }

    /**
     * Sets the bond type bits directly in the bond flags.
     * @param bond the bond to modify
     * @param type the new bond type
     */
    private static final void mySetType(MolBond bond, int type) {
        // Only the low three flag bits are replaced, so type must fit in 0 to 7. Other flag bits
        // stay as they were. For example, setting type 4 on a bond whose low bits hold 1 leaves
        // those bits holding 4.
        int flags = bond.getFlags();
        bond.setFlags((flags & ~7) | (type & 7));
    }

    // Walks the bond twice: first with type1 and set sequence 63,
    // then with type2 and the original set sequence.
    private final void gWalk(MolBond bond, int type1, int type2, MolAtom node,
                             int edgeno, int bitnb, long summa1, long summa2) {
        // The bond is pushed once, and both recursive walks see it at the same stack slot. The
        // original set sequence is saved first, because the first walk overwrites it with 63.
        // Callers pass the bond's own type as type2, so the bond ends with its original type and
        // set sequence.
        usedb[usedb_count++] = bond;
        int set = bond.getSetSeq();

        mySetType(bond, type1);
        bond.setSetSeq(63);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        mySetType(bond, type2);
        bond.setSetSeq(set);
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }

    private final void gWalk(MolBond edge, MolAtom node, int edgeno, int bitnb,
                             long summa1, long summa2) {
        // Pushing the edge before the recursive call makes it visible to contains, calcSumm1,
        // calcSumm2 and the aromaticity checks of the next step.
        usedb[usedb_count++] = edge;
        gWalk(node, edgeno - 1, bitnb, summa1, summa2);
        usedb_count--;
    }

    private final boolean contains(MolBond edge) {
        // Bonds are compared by identity. The search is linear, but usedb never holds more than
        // numberOfEdges bonds.
        for (int x = 0; x < usedb_count; x++) {
            if (usedb[x] == edge) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest prime number smaller than the bit length of the
     * fingerprint.
     *
     * @param q the fingerprint length in bytes
     *
     * @return the largest prime smaller than the fingerprint length in bits
     */
    private static final int findPrim(int q) {
        // q << 3 converts bytes to bits. Powers of two from 32 to 8192 bits come from the table.
        // Other sizes search downward from bits - 1 by trial division. For example, q = 100 gives
        // p = 800: 799 = 17 * 47 fails, 798 is even, and 797 is returned. When the bit count is 3
        // or less the method returns 2.
        int p = q << 3;
        int i;
        boolean pr;

        switch (p) {
        case 32:
            return 31;
        case 64:
            return 61;
        case 128:
            return 127;
        case 256:
            return 251;
        case 512:
            return 509;
        case 1024:
            return 1021;
        case 2048:
            return 2039;
        case 4096:
            return 4093;
        case 8192:
            return 8191;
        default: {
            while (--p > 2) {
                for (pr = true, i = 2; i <= Math.sqrt(p); i++) {
                    if (p % i == 0) {
                        pr = false;
                        break;
                    }
                }
                if (pr) {
                    return p;
                }
            }
            return 2;
        }
        }
    }

    /**
     * Returns the prime used in this instance.
     *
     * @return the prime
     */
    public int retPrim() {
        // Callers can check with this which modulus the stored bits were reduced by.
        return prim;
    }

    /**
     * Sets the molecule and clears the fingerprint.
     *
     * @param m the molecule
     */
    public void setMol(MoleculeGraph m) {
        // The new zeroed array has the old length. prim, the ring arrays, the filter and atomSet
        // are kept, so a new molecule needs its own setRings call before rings are hashed.
        graph = getRootIfNeeded(m);
        mol = m;
        byte[] b = new byte[fingerprint.length];
        fingerprint = b;
    }

    /**
     *
     * @param nr the nonaromatic rings
     * @param ar the aromatic rings
     */
    public void setRings(int[][] nr, int[][] ar) {
        // Row atom indexes refer to mol. Passing null for either array switches ring bits off.
        nonaromrings = nr;
        aromrings = ar;
    }

    /**
     *
     * @param filter the path filter
     */
    public void setPathFilter(PathFilter filter) {
        // A null filter makes every bond walk with its stored type and every neighbour acceptable.
        this.filter = filter;
    }

    private static final long calcSumm1(MolAtom[] usedn, int usedn_count,
                                        MolBond[] usedb, int usedb_count,
                                        boolean debugFP) {
        // The debug branch only prints the fragment as SMILES and has no effect on the sum.
        long sum = 0;
        MolAtom a = null;
        MolBond b = null;
        SelectionMolecule s = null;
        Molecule m = null;
        if (debugFP) {
            s = new SelectionMolecule();
            int i;

            for (i = 0; i < usedn_count; i++) {
                if (!s.contains(usedn[i])) {
                    s.add(usedn[i]);
                }
            }
            for (i = 0; i < usedb_count; i++) {
                if (!s.contains(usedb[i])) {
                    s.add(usedb[i]);
                }
            }

            m = new Molecule();
            s.clonecopy(m);
            System.err.print(m.toFormat("smiles") + " summ1 ");
        }

        int i;
        int pos;
        int number;

        // Atoms are capped at MAX_CHAIN_LENGTH - 1 and bonds at MAX_CHAIN_LENGTH, the sizes the
        // position tables allow.
        int nSize = (usedn_count >= ScreenMol.MAX_CHAIN_LENGTH) ? ScreenMol.MAX_CHAIN_LENGTH -
                    1 : usedn_count;
        for (i = 0; i < nSize; i++) {
            a = usedn[i];
            // pos is the distance from the nearer end of the path, so a path and its reverse get
            // the same sum. RND1[pos] * FACTOR[number] is an int product that wraps before being
            // added to the long sum.
            pos = i < (nSize + 1) / 2 ? i : nSize - 1 - i;
            number = a.getAtno();
            sum += RND1[pos] * FACTOR[number];
        }
        int bSize = (usedb_count > ScreenMol.MAX_CHAIN_LENGTH) ? ScreenMol.MAX_CHAIN_LENGTH :
                    usedb_count;
        for (i = 0; i < bSize; i++) {
            b = usedb[i];
            // Bonds use the same symmetric positions. For a C-C-O path, the two bonds both get pos
            // 0 and the atoms get 0, 1, 0, so the sum is RND1[0]*43 + RND1[1]*43 + RND1[0]*53 +
            // 2*RND1[0]*BONDFACTOR[1].
            pos = (i < (bSize + 1) / 2) ? i : (bSize - 1 - i);
            int t = b.getType();
            sum += RND1[pos] * ScreenMol.BONDFACTOR[t];
        }

        return sum;
    }

    /* 
      this method calculates the numeric value for the last node and the one edge
      which is used to reach it.
     */
    private final long calcSumm2(long sum2) {
        int number;
        // The last atom's depth, capped at MAX_CHAIN_LENGTH - 1, selects its RND weight.
        int nSizeMinusOne = ((usedn_count - 1) >=
                             ScreenMol.MAX_CHAIN_LENGTH) ?
                            ScreenMol.MAX_CHAIN_LENGTH - 1 : (usedn_count - 1);
        MolAtom atom = usedn[nSizeMinusOne];
        number = atom.getAtno();

        // Atomic numbers at or above ELEMENT_COUNT map to factor 1, like query atoms.
        number = (number >= ScreenMol.ELEMENT_COUNT) ? 0 : number;
        sum2 += RND[nSizeMinusOne] * FACTOR[number];

        MolBond bond;
        int bSize = (usedb_count > ScreenMol.MAX_CHAIN_LENGTH) ? ScreenMol.MAX_CHAIN_LENGTH :
                    usedb_count;
        // A single-atom path has no bond, so only the atom term is added. For C then C-O, the
        // first call adds RND[0]*43 and the second adds RND[1]*53 + RND[0]*BONDFACTOR[1] to that.
        if (bSize > 0) {
            bond = usedb[bSize - 1];
            number = bond.getType();
            sum2 += RND[bSize - 1] * ScreenMol.BONDFACTOR[number];
        }
        return sum2;

    }


    // Sets bits for each pair of branches at the last atom of the path.
    private static final void calcBranchingType1(long sum1, MolAtom[] usedn,
                                                 int usedn_count,
                                                 MolBond[] usedb,
                                                 int usedb_count,
                                                 byte[] fingerprint, int prim,
                                                 boolean ignoreH,
                                                 boolean debugFP) {
        int l;
        int i;
        int j;
        int idx1;
        int idx2;
        MolAtom centeratom;
        MolAtom node1;
        MolAtom node2;
        MolAtom prev;
        MolBond bond1;
        MolBond bond2;
        int atno0;
        int bond1Type;
        int bond2Type;
        int atno3;
        int atno1;
        int atno2;
        long summa1;
        long fixedFactor;

        // A path needs a previous atom to define which branches are side branches, so single-atom
        // paths add nothing.
        if ((usedn_count - 2) < 0)
            return;
        else {

            centeratom = usedn[usedn_count - 1];
            l = centeratom.getBondCount();
            prev = usedn[usedn_count - 2];

            int prevNodeIdx = -1;
            for (i = 0; i < l; i++) {
                if (centeratom.getLigand(i) == prev) {
                    prevNodeIdx = i;
                    break;
                }
            }
            // If prev is not a ligand of centeratom, nothing is set. For a two-atom path sum1
            // becomes 1, so its branch hashes depend only on the local environment and not on the
            // path sum.
            if (prevNodeIdx < 0) {
                return;
            } else if (usedn_count == 2) {
                sum1 = 1;
            }

            SelectionMolecule s = null;
            if (debugFP) {
                s = new SelectionMolecule();
                for (i = 0; i < usedn_count; i++) {
                    if (!s.contains(usedn[i])) {
                        s.add(usedn[i]);
                    }
                }
                for (i = 0; i < usedb_count; i++) {
                    if (!s.contains(usedb[i])) {
                        s.add(usedb[i]);
                    }
                }
            }

            // Atomic numbers at or above ELEMENT_COUNT are folded to 0, giving factor 1 in the
            // product.
            atno0 = centeratom.getAtno();
            atno0 = (atno0 >= ELEMENT_COUNT) ? 0 : atno0;

            atno3 = prev.getAtno();
            atno3 = (atno3 >= ELEMENT_COUNT) ? 0 : atno3;

            // This is the type of the bond that entered centeratom. It feeds fixedFactor before
            // the variable is reused for the second branch bond.
            bond2Type = usedb[usedb_count - 1].getType();


            // The part shared by every pair: the path sum, the BRANCH_THREE tag, the centre and
            // previous atom factors, and the entering bond. The long products wrap on overflow.
            fixedFactor = sum1 * BRANCH_THREE * FACTOR[atno0] * FACTOR[atno3] *
                          ScreenMol.BONDFACTOR[bond2Type];

            for (j = 1; j < l; j++) {

                // Ligand indexes are rotated to start after prev, so j from 1 to l-1 covers every
                // neighbour except prev. For example, with l = 3 and prev at index 1, j = 1 gives
                // index 2 and i = 2 gives index 0, which is one pair.
                idx1 = (j + prevNodeIdx) % l;
                node1 = centeratom.getLigand(idx1);

                atno1 = node1.getAtno();
                atno1 = (atno1 >= ELEMENT_COUNT) ? 0 : atno1;

                bond1 = centeratom.getBond(idx1);
                bond1Type = bond1.getType();

                if (useNode(node1, bond1, ignoreH)) {
                    // i starts above j, so each unordered pair of branches is hashed once. A
                    // centre with fewer than three bonds yields no pair.
                    for (i = j + 1; i < l; i++) {

                        idx2 = (i + prevNodeIdx) % l;
                        node2 = centeratom.getLigand(idx2);

                        atno2 = node2.getAtno();
                        atno2 = (atno2 >= ELEMENT_COUNT) ? 0 : atno2;

                        bond2 = centeratom.getBond(idx2);

                        if (useNode(node2, bond2, ignoreH)) {

                            bond2Type = bond2.getType();

                            // Neighbours already on the path count as branches, since only prev is
                            // excluded. A rejected partner skips just that pair.
                            summa1 = fixedFactor * FACTOR[atno1] * FACTOR[atno2] *
                                     ScreenMol.BONDFACTOR[bond1Type] *
                                     ScreenMol.BONDFACTOR[bond2Type];

                        } else {
                            continue;
                        }

                    
                        // Only atoms and bonds added for this pair are removed again, so the path
                        // selection stays intact for the next pair.
                        if (debugFP) {
                            boolean b2 = false;
                            boolean b1 = false;

                            boolean n2 = false;
                            boolean n1 = false;

                            if (!s.contains(node1)) {
                                n1 = true;
                                s.add(node1);
                            }
                            if (!s.contains(node2)) {
                                n2 = true;
                                s.add(node2);
                            }
                            if (!s.contains(bond1)) {
                                b1 = true;
                                s.add(bond1);
                            }
                            if (!s.contains(bond2)) {
                                b2 = true;
                                s.add(bond2);
                            }

                            Molecule m = new Molecule();
                            s.clonecopy(m);
                            System.err.print(m.toFormat("smiles") + " branch ");

                            if (n1) {
                                s.removeAtom(node1);
                            }
                            if (n2) {
                                s.removeAtom(node2);
                            }
                            if (b1) {
                                s.removeBond(bond1);
                            }
                            if (b2) {
                                s.removeBond(bond2);
                            }
                        }
                        setBit(summa1, fingerprint, prim);
                    }

                }
            }
        }
    }

    private static boolean useNode(MolAtom node, MolBond bond,
                                   boolean ignoreH) {
        // Hydrogens are excluded only when ignoreH is set. All other limits on element and bond
        // type come from checkAny.
        return checkAny(node, bond) && (!ignoreH || node.getAtno() != 1);
    }


    // Returns true if the last node of the list occurs earlier in the list.
    private static boolean recurrency(MolAtom[] nodelist, int l) {
        int i;

        MolAtom r;
        MolAtom n;

        // l must be at least 1. With l = 1 the loop does not run and the result is false. Nodes
        // are compared by identity.
        i = l - 2;
        r = nodelist[l - 1];

        while (i >= 0) {
            n = nodelist[i];
            if (n == r) {
                return true;
            }

            i--;
        }

        return false;
    }

    private static final int abs(int a) {
        return a < 0 ? -a : a;
    }

    private static final long abs(long a) {
        return a < 0 ? -a : a;
    }

    private final void generateMoreBit(int numberOfOnes, long sum1, long sum2) {
        if (numberOfOnes > 0) {
            // The sum1 chain gives (numberOfOnes + 1) / 2 bits and the sum2 chain gives
            // numberOfOnes / 2, starting with the seeds themselves. For example, numberOfOnes = 3
            // sets sum1, randq1(sum1) and sum2.
            long random = sum1;
            long random2 = sum2;

            for (int i = 0; i < (numberOfOnes + 1) / 2; i++) {
                setBit(random, fingerprint, prim);
                random = randq1(random);
            }
            for (int i = 0; i < numberOfOnes / 2; i++) {
                setBit(random2, fingerprint, prim);
                random2 = randq1(random2);
            }
        }
    }

    private static final void setBit(long b, byte[] fp, int l) {
        // b % l has magnitude below l, so remain ends in 0..l-1. Bits are numbered from the most
        // significant bit of byte 0. For example, remain = 10 sets mask 0x20 in byte 1. l must not
        // exceed fp.length * 8.
        int remain = abs((int) abs(b % l));
        fp[remain / 8] |= 1 << 7 - remain % 8;
    }

    final void ringcalculation() {
        int i;

        // Both lists are required, so a caller with only one kind of ring must pass an empty array
        // for the other.
        if ((aromrings == null) || (nonaromrings == null)) {
            return;
        } else {
            // WARNING code duplication!
            for (i = 0; i < aromrings.length; i++) {
                // A ring hash is the product of its atom factors, times the factor of the bond
                // from each atom to the previous one in the row, wrapping from the first atom back
                // to the last, times AROMRING. For a benzene ring of six carbons this is 43^6 *
                // 5^6 * 661.
                long sum = 1;
                int[] ring = aromrings[i];
                MolAtom atom;
                MolAtom atom2;
                MolBond bond;
                int number;
                int p;
                boolean skip = false;
                boolean skipTopology = false;
                boolean setbit = false;
                for (int j = 0; j < ring.length; j++) {
                    p = j == 0 ? ring.length - 1 : j - 1;
                    int ringAtomIdx = ring[j];
                    atom = mol.getAtom(ringAtomIdx);
                    // In partial mode an aromatic ring counts once any atom checked before a break
                    // is selected.
                    setbit |= !partialFP || atomSet.get(ringAtomIdx);
                    number = atom.getAtno();
                    number = number >= ELEMENT_COUNT ? 0 : number;
                    // a queryatomos gyurut nem szamoljuk be!
                    if (number == 0) {
                        // A query atom ends the ring hash. The size bit is still set unless the
                        // atom is an any-atom or a non-atomic homology group, as
                        // isTopologyExclusion decides.
                        skip = true;
                        skipTopology = isTopologyExclusion(atom);
                        break;
                    }
                    sum *= FACTOR[number];

                    atom2 = mol.getAtom(ring[p]);
                    bond = atom.getBondTo(atom2);
                    number = bond.getType();

                    // only aromatic bonds (type 4) are accepted
                    if (number != 4) {
                        // A ring in the aromatic list whose bonds are not all of type 4 gets no
                        // hash bit, but it still gets the size bit.
                        skip = true;
                        break;
                    }

                    sum *= ScreenMol.BONDFACTOR[number];
                }
                if (setbit && !skip) {
                    sum *= AROMRING;
                    if (debugFP) {

                        SelectionMolecule s = new SelectionMolecule();

                        for (int j = 0; j < ring.length; j++) {
                            atom = mol.getAtom(ring[j]);
                            s.add(atom);
                            p = j == 0 ? ring.length - 1 : j - 1;
                            atom2 = mol.getAtom(ring[p]);
                            bond = atom.getBondTo(atom2);
                            s.add(bond);
                        }
                        Molecule m = new Molecule();
                        s.clonecopy(m);
                        System.err.print(m.toFormat("smiles") + " aromR ");
                    }
                    setBit(sum, fingerprint, prim);
                }
                if (debugFP) {
                    System.err.print("ring_l " + ring.length + " ");
                }
                // Ringsize
                if (setbit && !skipTopology) {
                    // AROMRING * NONAROMRING * POS[...] is evaluated as an int product that wraps
                    // before it widens to long. The size bit needs rings of at least two atoms for
                    // the index.
                    setBit(AROMRING * NONAROMRING * POS[ring.length - 2],
                            fingerprint, prim);
                }
            }

            for (i = 0; i < nonaromrings.length; i++) {
                long sum = 1;
                int[] ring = nonaromrings[i];
                MolAtom atom;
                MolAtom atom2;
                MolBond bond;
                int number;
                int p;
                boolean skip = false;
                boolean skipTopology = false;
                for (int j = 0; j < ring.length; j++) {
                    p = j == 0 ? ring.length - 1 : j - 1;
                    atom = mol.getAtom(ring[j]);
                    number = atom.getAtno();
                    number = number >= ELEMENT_COUNT ? 0 : number;
                    // a queryatomos gyurut nem szamoljuk be!
                    if (number == 0) {
                        skip = true;
                        skipTopology = isTopologyExclusion(atom);
                        break;
                    }

                    sum *= FACTOR[number];

                    atom2 = mol.getAtom(ring[p]);
                    bond = atom.getBondTo(atom2);
                    number = bond.getType();

                    // Nonaromatic rings accept bond types 1 to 4, so a ring holding an aromatic
                    // bond can still be hashed here.
                    if (number < 1 || number > 4) {
                        skip = true;
                        break;
                    }

                    sum *= ScreenMol.BONDFACTOR[number];
                }
                if (!skip) {
                    if (debugFP) {
                        SelectionMolecule s = new SelectionMolecule();
                        for (int j = 0; j < ring.length; j++) {
                            atom = mol.getAtom(ring[j]);
                            s.add(atom);
                            p = j == 0 ? ring.length - 1 : j - 1;
                            atom2 = mol.getAtom(ring[p]);
                            bond = atom.getBondTo(atom2);
                            s.add(bond);
                        }
                        Molecule m = new Molecule();
                        s.clonecopy(m);
                        System.err.print(m.toFormat("smiles") + " aliphR ");

                    }

                    // The NONAROMRING tag keeps an aliphatic ring from sharing a hash with an
                    // aromatic ring of the same atoms.
                    sum *= NONAROMRING;
                    setBit(sum, fingerprint, prim);
                }
                if (debugFP) {
                    System.err.print("ring_l " + ring.length + " ");
                }
                // The same size code as for aromatic rings, so ring size alone sets one bit
                // whatever the aromaticity.
                if (!skipTopology) {
                    setBit(AROMRING * NONAROMRING * POS[ring.length - 2],
                            fingerprint, prim);
                }
            }
        }
    }

    static final long randq1(long seed) {
        // Same constants as the static tables, but in long arithmetic, so the chain does not wrap
        // at 32 bits as POS does.
        return 1664525 * seed + 1013904223;
    }

    static final boolean checkAny(MolAtom atom, MolBond bond) {
        // Atoms from 1 to 108 are accepted, and bond types from 1 to 4, or no bond for a path
        // start. Query atoms and any other bond type fail.
        int atno = atom.getAtno();
        if (atno < ELEMENT_COUNT && atno >= 1) {
            if (bond == null) {
                return true;
            } else {
                int bondtype = bond.getType();
                if (bondtype <= 4 &&
                        bondtype >= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    // 134: any atom, 136: homology group
    static final boolean isTopologyExclusion(MolAtom a) {
        int atno = a.getAtno();
        // Atoms matched by this check also lose the ring-size bit for their rings, not just the
        // ring hash.
        if (atno == 134) {
            return true;
        } else if (atno == 136) {
            String aliasStr = a.getAliasstr();
            // Only a homology alias that is not an atomic homology counts, so an atomic homology
            // ring still gets a size bit.
            boolean hom = HomologyConstants.isHomology(aliasStr) &&
                    !HomologyConstants.isAtomicHomology(aliasStr);
            if (hom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates a fingerprint for a molecule.
     *
     * @param m the molecule whose fingerprint is to be calculated
     * @param numberOfBytes the length of the fingerprint in bytes
     * @param numberOfEdges the maximum length of the fingerprint paths
     * @param numberOfOnes the number of set bits for each path
     * @param calcWithRings if set to <tt>true</tt>, the method creates ring
     * fingerprint components as well
     *
     * @return the calculated fingerprint
     */
    public static byte[] Fingerprint(MoleculeGraph m, int numberOfBytes,
                                     int numberOfEdges, int numberOfOnes,
                                     boolean calcWithRings) {
        // The constructor transforms multicenters in m before aromatize(true) runs, and aromatize
        // changes m itself. The ring lists are then taken from the molecule's own perception.
        ScreenMol screen = new ScreenMol(m, numberOfBytes);
        if (calcWithRings) {
            m.aromatize(true);
            screen.setRings(m.getNonAromrings(), m.getAromrings());
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }


    public static byte[] fingerprint(MoleculeGraph m, int numberOfBytes,
                                     int numberOfEdges, int numberOfOnes,
                                     int aromatization, boolean calcWithRings) {
        // An aromatization value of 1 or 2 aromatizes m in place with that setting and forces ring
        // bits. Any other value leaves m unaromatized and calcWithRings as given.
        ScreenMol screen = new ScreenMol(m, numberOfBytes);
        if (aromatization == 1) {
            m.aromatize(1);
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(m);
            // Rings up to MAX_RING_SIZE_FOR_FP atoms are collected. r[0] holds the aromatic rings
            // and r[1] the aliphatic ones, hence the swapped order for setRings(nr, ar).
            allRingsSearcher.startRingSearch(ScreenMol.MAX_RING_SIZE_FOR_FP, false, 0);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
            screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }

    public static byte[] fingerprint(MoleculeGraph m, int[] aidxs,
                                     int numberOfBytes,
                                     int numberOfEdges, int numberOfOnes,
                                     int aromatization, boolean calcWithRings) {
        // Same as the method above, but only path ends and aromatic rings touching the listed
        // atoms set bits. Invalid indexes are ignored.
        ScreenMol screen = new ScreenMol(m, numberOfBytes, aidxs);
        if (aromatization == 1) {
            m.aromatize(1);
            calcWithRings = true;
        } else if (aromatization == 2) {
            m.aromatize(2);
            calcWithRings = true;
        }
        if (calcWithRings) {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(m);
            allRingsSearcher.startRingSearch(ScreenMol.MAX_RING_SIZE_FOR_FP, false, 0);
            int[][][] r = allRingsSearcher.getAromaticAndAliphaticRings();
            screen.setRings(r[1], r[0]);
        }
        return screen.getFingerprint(numberOfEdges, numberOfOnes);
    }


    private final MoleculeGraph getRootIfNeeded(MoleculeGraph mol) {

        // The transform runs before the root is taken, so multicenter groups are resolved in the
        // molecule that callers keep using.
        if (mol instanceof Molecule) {
            pspw.transformMulticenters((Molecule) mol);
        }

        if (mol instanceof RgMolecule) {
            // For an R-group molecule only the root is returned and walked, while mol still refers
            // to the full object for ring lookups.
            return ((RgMolecule) mol).getRoot();
        } else {
            return mol;
        }
    }



}
