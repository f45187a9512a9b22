package beldetia.marvin.modules;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import java.io.OutputStream;
import beldetia.util.ArrayTools;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.MObject;
import beldetia.struc.MDocument;
import beldetia.struc.Sgroup;
import java.io.FileOutputStream;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import java.util.Vector;
import java.util.List;
import java.util.ArrayList;
import java.io.InputStream;
import java.io.IOException;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.marvin.util.Environment;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordImporter;
import beldetia.formats.MolInputStream;
import beldetia.formats.MolFormatException;
import beldetia.struc.CTransform3D;

import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.BondTable;
import beldetia.util.IntVector;
import java.util.BitSet;

public class Clean2D extends MarvinModule implements StereoConstants {
    /**
     * Molecule bond flags are masked with STEREO1_MASK; bond stereo is cleared and re-applied
     * through this mask in the partial clean.
     */
    private static final int SMALL_RING_SIZE = 10;
    private static final double INT_ANGLE_SET = 1.;
    static final double ATOM_FIXED = 2.;
    static final double ATOM_TMP_FIXED = 3.;
    static final double REMOVED_H = 5.;
    static final double ROOT_ATOM = 10.;
    private static final double twoPI = 2. * Math.PI;
    private static final int CISTRANS = 192;
    private static final int STEREO1_MASK = 48;
    /**
     * All geometry below is scaled to this bond length: 1.54 * 1.54 = 2.3716 (CCLENGTH2).
     */
    private static final double CCLENGTH = 1.54;

    public static final double CCLENGTH2 = 2.3716;
    /**
     * This is (CCLENGTH / 3) squared: 2.3716 / 9 = 0.26351...; MIN_DIST2 is (CCLENGTH / 6)
     * squared.
     */
    private static final double DIST2 = 0.2635111111111111;
    private static final double MIN_DIST2 = DIST2 / 4.;
    /**
     * This is CCLENGTH / 100, and FRAG_DIST_MIN is CCLENGTH / 2.
     */
    private static final double COLL_DIST = 0.0154;
    private static final double FRAG_DIST_MIN = 0.77;

    // static and potentially static variables
    private static final double HEX_2_X = 1.3336791159999999;
    private static final double HEX_3_X = 2.6673582319999998;
    /**
     * Regular hexagon with side CCLENGTH and one vertical edge on the y axis: 2.31 = 1.5 *
     * CCLENGTH and -0.77 = -CCLENGTH / 2.
     */
    private static DPoint3[] HEXAGON = {
            new DPoint3(0, 0, 0),
            new DPoint3(0, CCLENGTH, 0),
            new DPoint3(HEX_2_X, 2.31, 0),
            new DPoint3(HEX_3_X, CCLENGTH, 0),
            new DPoint3(HEX_3_X, 0, 0),
            new DPoint3(HEX_2_X, -0.77, 0)};
    /**
     * PENT_2_X = 1.54 * sin 72 deg and PENT_2_Y = 1.54 * cos 72 deg. The pentagon's fourth x is
     * PENT_2_X + 1.54 * sin 36 deg = 2.3698, and its third y is 1.54 + PENT_2_Y = 2.01586.
     */
    private static final double PENT_2_X = 1.4646324000000002;
    private static final double PENT_2_Y = 0.47586;
    private static DPoint3[] PENTAGON = {
            new DPoint3(0, 0, 0),
            new DPoint3(0, CCLENGTH, 0),
            new DPoint3(PENT_2_X, 2.01586, 0),
            new DPoint3(2.3698136, 0.77, 0),
            new DPoint3(PENT_2_X, -PENT_2_Y, 0)};
    private static String sep = System.getProperty("file.separator");
    private static String dir = null;
    private static String userhome = null;

    private String[] template_local = null;

    private static final String[] TEMPLATEFILES = {
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/crown_ethers.t",
            "/beldetia/marvin/templates/heterocycles.t",
            "/beldetia/marvin/templates/cleantemplate.cxsmi"
    };
    private static final String[] CAGETEMPLATEFILES = {
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/fullerenes.t",
            "/beldetia/marvin/templates/bridged_polycycles.t",
            "/beldetia/marvin/templates/cleancage.cxsmi"
    };
    private long timeStart = 0;
    private long timeStart_structure = 0;
    private long timeLimit = 10000;
    private long timeLimit_structure = 5000;
    private IntVector[] MoleculeInvariants = null;
    private IntVector[] CageMolInv = new IntVector[CAGETEMPLATEFILES.length];

    private int Debug = 0;
    private static final int STD_ERR = 1;
    private static int Error = 0;
    private int molCount = 0;
    private PartialOptimization opt = new PartialOptimization();

    static final int FIXED_ATOMS_ONLY = (1 << 0);
    static final int ADDH = (1 << 1);
    static final int FORCE_IDEAL_SMALLRINGS = (1 << 2);
    static final int ABSOLUTE_FIXED_ATOMS = (1 << 3);
    static final int RELATIVE_FIXED_ATOMS = (1 << 4);

    private boolean removeCTEither = false;
    private boolean partialCleanForMolecules = false;
    private boolean partialClean = false;
    private int[] fixedAtoms = null;
    private boolean use_2D_Alignment = false;
    private boolean addHydrogensToChiralAtoms = false;
    private boolean addExplicitHToCageSystem = false;
    private boolean setParities = true;
    private boolean useStereoFromFlags = false;
    private boolean wedgeClean = false;
    private boolean onlyWedgeClean = false;
    private boolean forceTemplates = false;

    MoleculeGraph ORIG;

    static final int RINGATOM =           (1 << 0);
    static final int CHAINATOM =          (1 << 1);
    static final int TERMINALATOM =       (1 << 2);
    /**
     * Composite type: a chain atom that is also terminal.
     */
    static final int CHAINEND =           (CHAINATOM | TERMINALATOM);
    static final int STEREOATOM =         (1 << 3);
    static final int LONEATOM =           (1 << 4);
    static final int SMALLFRAG =          (1 << 5);
    static final int ATOMTYPE_MASK =      (RINGATOM | CHAINATOM | TERMINALATOM
            | STEREOATOM | LONEATOM | SMALLFRAG);
    static final int DEGENERATE =         (1 << 6);
    static final int BRANCHSTART =        (1 << 7);
    static final int AROMATOM =           (1 << 8);
    private static final int FIXED_AT_PARTIALCLEAN= (1 << 9);
    static final int STEREO_FIXED = (1 << 10);
    private static final int PARTIALLY_FIXED=    (1 << 11);
    private static final int LONEDBSTEREO=    (1 << 12);
    private static final int TEMPLATECAGEATOM= (1 << 13);
    private static final int ORGANOMETALLIC=   (1 << 14);
    private static final int INTANG_FIXED = (1 << 15);//INTERNAL ANGLE was predefined
    private static final int SPIRO =     (1 << 16);//spiro atom has bonds with ring atoms in 2 rings 
    private static final int READY =     (1 << 17);//atom was cleaned earlier
    private static final int LONGESTCHAIN=    (1 << 18);
    private static final int DB1 =         (1 << 19);
    private static final int DB2 =         (1 << 20);
    private static final int ADAMANTANE =  (1 << 21);
    private static final int LONGESTCHAINSTART =  (1 << 22);
    private static final int MAP_PARTIALCLEAN = 2;
    private static final int SETPARITY_ERROR = 1;

    private static final int NONRECURSETYPE = BRANCHSTART | STEREOATOM | TERMINALATOM;
    private static final int SUCCESS = 0;
    private static final int COLLISION = 1;
    private static final int PARTIALCLEAN_FAILURE = 2;
    private static final int FAILURE = 3;
    private static final int STEP_LIMIT = 4;
    private static final int BT_LIMIT = 5;

    /**
     * Unlimited by default; the 'l' option lowers it.
     */
    int levelAheadLimit = Integer.MAX_VALUE;
    static final int DEFAULT_STEP_LIMIT = 4999;
    int stepLimit = DEFAULT_STEP_LIMIT;
    int[][] cssr;
    int[][] ctab;
    BondTable btab;
    int[] fragID;
    /**
     * Masks the low 16 bits (65535), the same width as DB_ID_OFFSET.
     */
    private static final int FRAGMENT_ID_MASK = (1 << 16) - 1;
    private static final int DB_ID_OFFSET=16;
    double[][] intang;
    BitSet[] ringBitset;
    boolean[] isRingBond;
    int[][] atomInRing;
    int[][] commRingAtomNu;
    /**
     * 0.77 squared, that is FRAG_DIST_MIN squared.
     */
    double coll_dist_sq = 0.5929;

    public Clean2D() {
        // System.getProperty may throw SecurityException. The catch leaves dir null, and then no
        // local template file is used.
        try {
            userhome = System.getProperty("user.home");
            // Where the separator is "/", the directory is hidden (".beldetia"); elsewhere it is
            // "beldetia".
            dir = userhome + sep + (sep.equals("/")?".beldetia":"beldetia");
        }
        catch( Exception e){}
        if (dir!=null)
            template_local = new String[]{
                    dir+"/cleantemplates.t"
            };
        else
            template_local = new String[]{ };

        // One invariant slot per built-in template file plus one per local template file.
        // readOptions reallocates this when 'T{...}' adds a file.
        MoleculeInvariants = new IntVector[TEMPLATEFILES.length
                + template_local.length];
    }

    public Clean2D( MoleculeGraph orig) {
        this();
        ORIG = orig;
    }

    /**
     * Uses the options already set on this instance. Returns true only when the whole structure
     * reports SUCCESS.
     */
    public boolean clean( MoleculeGraph orig) {
        ORIG = orig;
        return cleanMoleculeStructure().intValue() == SUCCESS;
    }

    /**
     * args[0] is the graph and args[1] the option string. args[2] may hold fixed atom indices,
     * template molecules, or a graph whose correspondence array is args[3]. The two template
     * branches return 1 or null without calling readOptions.
     */
    public Object modfunc( Object arg) {
        Object[] args = (Object[]) arg;

        ORIG = (MoleculeGraph) args[0];

        String optstring = (String) args[1];
        fixedAtoms = null;
        if (args.length > 2 && args[2] instanceof int[]) {
            fixedAtoms = (int[]) args[2];
            if (fixedAtoms != null && fixedAtoms.length > 0)
                partialCleanForMolecules = true;
        }
        if (args.length > 2 && args[2] instanceof Molecule[] && ORIG instanceof Molecule) {
            return partialClean((Molecule) ORIG, (Molecule[]) args[2],
                    optstring) ? new Integer(1) : null;
        }
        if (args.length > 2 && args[2] instanceof MoleculeGraph) {
            MoleculeGraph mgr = (MoleculeGraph) args[2];
            int[] corresp = (int[]) args[3];
            return partialClean(ORIG, mgr, corresp, optstring) ? new Integer(1) : null;
        }

        readOptions( optstring);

        Object ASSO = null;

        // Returns the SUCCESS Integer, or null for any other result.
        Integer value = cleanMoleculeStructure();
        return (value != null ? (value.intValue() == SUCCESS ? (Object) value : null) : null);
    }


    /**
     * Options are single characters read left to right; some take a digit run directly after them.
     * An unknown character only prints a warning, and parsing continues.
     */
    void readOptions( String opts) {
        if( opts != null) {
            for( int i = 0; i < opts.length(); i++) {
                char opt = opts.charAt( i);
                char optarg;
                switch( opt) {
                    case '2': use_2D_Alignment = true; break;
                    case 'l':
                        // 'l' with no digits means 1, never 0.
                        levelAheadLimit = 0;
                        while(i < opts.length() - 1 && (optarg = opts.charAt( i + 1)) >= '0' && optarg <= '9') {
                            levelAheadLimit = levelAheadLimit*10 + optarg - '0';
                            i++;
                        }
                        if(levelAheadLimit == 0)
                            levelAheadLimit = 1;
                        break;
                    case 'b':
                        // 'b' with no digits leaves the step limit at 0.
                        stepLimit = 0;
                        while(i < opts.length() - 1 && (optarg = opts.charAt( i + 1)) >= '0' && optarg <= '9') {
                            stepLimit = stepLimit*10 + optarg - '0';
                            i++;
                        }
                        break;
                    case 'H':
                        addHydrogensToChiralAtoms = true;
                        wedgeClean = true;
                        break;
                    case 'T':
                        optarg = ' ';
                        // Any run of 'f' and '{path}' may follow 'T'. Each path is put in front of
                        // the local template list.
                        while ((i + 1) < opts.length() && ((optarg = opts.charAt(i + 1)) == 'f' || optarg =='{')) {
                            if (optarg=='f') {
                                forceTemplates = true;
                            }
                            else
                            if (optarg =='{') {
                                String res = "";
                                i++;
                                while (i < opts.length()-1) {
                                    char c = opts.charAt(i+1);
                                    if (c=='}') break;
                                    res += c;
                                    i++;
                                }
                                String[] tmp = new String[template_local.length + 1];
                                tmp[0] = res;
                                System.arraycopy(template_local, 0, tmp, 1, template_local.length);
                                template_local = tmp;
                                MoleculeInvariants = new IntVector[TEMPLATEFILES.length
                                        + template_local.length];
                            }
                            // In the '{' case this steps past the closing '}'. When no '}'
                            // follows, the rest of the string becomes the path.
                            i++;
                        }
                        break;
                    case 't':
                        // "ts<digits>" sets the per-structure time limit; "t<digits>" sets the
                        // overall one.
                        if (i + 1 < opts.length() && opts.charAt(i + 1) == 's') {
                            timeLimit_structure = 0;
                            i++;
                            while (i < opts.length() - 1 && (optarg = opts.charAt(i + 1)) >= '0' && optarg <= '9') {
                                timeLimit_structure = timeLimit_structure*10 + optarg - '0';
                                i++;
                            }
                            break;
                        }
                        timeLimit = 0;
                        while(i < opts.length() - 1 && (optarg = opts.charAt( i + 1)) >= '0' && optarg <= '9') {
                            timeLimit = timeLimit*10 + optarg - '0';
                            i++;
                        }
                        break;
                    case 'p': setParities = false; break;
                    case 'f': useStereoFromFlags = true; break;
                    case 'w': wedgeClean = true; break;
                    case 'W': onlyWedgeClean = true; break;
                    case 'e': removeCTEither = true; break;//during partial clean
                    case 'E':
                        // For 'E' and 'd', one digit gives the level. Any other next character
                        // gives STD_ERR, and that character is then read as an option of its own.
                        // At the end of the string the level is left unchanged.
                        if(i < opts.length() - 1) {
                            optarg = opts.charAt( i + 1);
                            if(optarg >= '0' && optarg <= '9') {
                                Error = optarg - '0';
                                i++;
                            } else
                                Error = STD_ERR;
                        }
                        break;
                    case 'd':
                        if(i < opts.length() - 1) {
                            optarg = opts.charAt( i + 1);
                            if(optarg >= '0' && optarg <= '9') {
                                Debug = optarg - '0';
                                i++;
                            } else
                                Debug = STD_ERR;
                        }
                        break;
                    default:
                        System.err.println( opt + ": bad Clean2D option");
                }//end switch
            }//end for
        }
    }


    /**
     * corr maps each dataobj atom index to an existingobj atom index. A negative value means there
     * is no counterpart. A length mismatch fails before anything is modified.
     */
    private static boolean partialClean( MoleculeGraph existingobj, MoleculeGraph dataobj,
                                        int[] corr, String options) {

        if (corr.length != dataobj.getAtomCount()) {
            return false;
        }
        //Bezbedzsuk a parost es ron csokkentsuk a bondstereok informaciojat
        int[] parity = new int[existingobj.getAtomCount()];
        for (int i=0; i<parity.length; i++) {
            parity[i] = existingobj.getParity(i);
        }
        for (int i = existingobj.getBondCount(); --i >= 0;) {
            MolBond mb = existingobj.getBond(i);
            MolAtom ca1 = mb.getCTAtom1();
            MolAtom ca2 = mb.getCTAtom4();
            if (ca1 != null && ca2 != null) {
                mb.setFlags(existingobj.getStereo2(mb, ca1, ca2, false), 448);
            }
        }
        int atomreductionnumber = 0;
        for (int i=0; i<dataobj.getAtomCount(); i++) {
            MolAtom mola = dataobj.getAtom(i);
            int corrid = corr[i];
            if (corrid >= 0) {
                existingobj.getAtom(corrid).setXYZ(mola.getX(), mola.getY(), 0);
            }
            else {
                atomreductionnumber++;
            }
        }
        // Keeps only the mapped targets, in order: corr {3, -1, 5} gives corr1 {3, 5}.
        int[] corr1 = corr;
        if (atomreductionnumber > 0) {
            int apsize = corr1.length;
            corr1 = new int[apsize-atomreductionnumber];
            int corrcnt = 0;
            for (int i=0; i<apsize; i++) {
                int corrid = corr[i];
                if (corrid>=0) {
                    corr1[corrcnt++] = corrid;
                }
            }
        }
        boolean hasBondStereo = false;
        for (int i=0; i<dataobj.getBondCount() && !hasBondStereo; i++) {
            int flags = dataobj.getBond(i).getFlags();
            hasBondStereo = (flags&STEREO1_MASK) != 0;
        }
        // If the data has wedge flags, all existing ones are dropped so that only the data's
        // wedges are applied after the clean.
        if (hasBondStereo) {
            for (int i=0; i<existingobj.getBondCount(); i++) {
                existingobj.getBond(i).setFlags(0, STEREO1_MASK);
            }
        }
        boolean ispartialclean =
                existingobj.partialClean(MAP_PARTIALCLEAN, corr1, options == null ? "p" : options+'p');
        if (hasBondStereo && dataobj.getDim() == 2) {
            BondTable btab = null;
            for (int i=0, n=dataobj.getBondCount(); i<n; i++) {
                MolBond bond = dataobj.getBond(i);
                int flags = bond.getFlags();
                if ((flags&STEREO1_MASK) != 0) {
                    MolAtom ra1 = bond.getAtom1();
                    MolAtom ra2 = bond.getAtom2();
                    int ra1i = dataobj.indexOf(ra1);
                    int ra2i = dataobj.indexOf(ra2);
                    int ta1i = corr[ra1i];
                    int ta2i = corr[ra2i];
                    if (ta1i >= 0 && ta2i >= 0) {
                        if (btab == null) {
                            btab = existingobj.getBondTable();
                        }
                        int tbondi = btab.getBondIndex(ta1i, ta2i);
                        MolBond tbond = existingobj.getBond(tbondi);
                        // Bond direction is aligned with the data bond before the flags are
                        // copied, so the wedge keeps its starting atom.
                        if (existingobj.indexOf(tbond.getAtom1()) != ta1i) {
                            tbond.swap();
                        }
                        tbond.setFlags((flags&STEREO1_MASK), STEREO1_MASK);
                    }
                }
            }
        }
        // Failure to restore parity only prints a warning; the result still reflects the partial
        // clean.
        if (!existingobj.setParity(parity)) {
            System.err.println("Warning: Partial parity information is applied.");
        }
        CleanUtil.arrangeComponents(existingobj, false);
        CleanUtil.arrangeDataSgroupData(existingobj);
        CleanUtil.arrangeSgBrackets(existingobj);
        return ispartialclean;
    }


    /**
     * Templates that are not 2D or have no bonds are skipped. The first match passing the ring and
     * cis/trans checks is used, and later templates are never tried.
     */
    private boolean partialClean(Molecule mol, Molecule[] tmpls, String options) {
        BitSet ring2In = getSmallringBondSet(mol);
        int size = tmpls.length;
        SubstructureSearch ss = new SubstructureSearch();
        ss.setIgnoreHybridization(true);
        ss.setIgnoreCharge(true);
        ss.setTarget(mol);
        for (int i=0; i<size; i++) {
            Molecule tmpl = tmpls[i];
            if (tmpl.getDim()!=2 || tmpl.getBondCount()==0) {
                continue;
            }
            boolean hassearch = false;
            ss.setQuery(tmpl);
            for (hassearch = ss.findFirst(); hassearch; hassearch = ss.findNext()) {
                if (!ringToRingCorrespondance(mol, tmpl, ss.getResult())) {
                    continue;
                }
                if (!cisTransInformationCheck(mol, tmpl, ss.getResult(), ring2In)) {
                    continue;
                }
                break;
            }
            if (!hassearch) {
                continue;
            }
            return mol.partialClean(tmpl, ss.getResult(), options);
        }
        return false;
    }


    /**
     * Every SSSR ring bond of mol whose two atoms both map must map onto an SSSR bond of the
     * template. Unmapped atoms are ignored.
     */
    private static boolean ringToRingCorrespondance(Molecule mol, Molecule tmpl,
                                                    int[] corr) {
        BondTable btab = tmpl.getBondTable();
        int[][] ringarray = mol.getSSSR();
        int sssize = ringarray.length;
        long[] ssbondset = tmpl.getSSSRBondSetInLong();
        for (int i=0; i<sssize; i++) {
            int[] ring = ringarray[i];
            int rsize = ring.length;
            for (int j=0; j<rsize; j++) {
                int rai1 = ring[j];
                int rai2 = ring[(j+1)%rsize];
                int tai1 = corr[rai1];
                int tai2 = corr[rai2];
                if (tai1 < 0 || tai2 < 0) {
                    continue;
                }
                int bi = btab.getBondIndex(tai1, tai2);
                // Bond bi is stored most-significant bit first: bi = 70 is word 1, bit 63 - 6 =
                // 57.
                if (((ssbondset[bi/64]) & (1L<<(63 - bi%64))) == 0) {
                    return false;
                }
            }
        }
        return true;
    }


    Integer cleanMoleculeStructure() {
        // Only the wedges are adjusted; coordinates and the time limit are not touched.
        if( onlyWedgeClean) {
            return new Integer( ORIG.stereoClean() ? SUCCESS : FAILURE);
        }
        timeStart = System.currentTimeMillis();
        molCount++;

        int returnvalue = SUCCESS;
        MoleculeGraph collection = cloneAndInitialize( ORIG);
        // An empty structure counts as SUCCESS.
        if( collection.getAtomCount() == 0) {
            return new Integer( returnvalue);
        }

        MolAtom[] atoms = collection.getAtomArray();
        MolBond[] bonds = collection.getBondArray();
        int[] statusarray = new int[atoms.length];

        // multicenter S-groups are arranged separately
        boolean unclean = false;
        if (ORIG instanceof Molecule) {
            Molecule molToTest = (Molecule) ORIG;
            unclean = hasMulticentSGroup(null, molToTest);
        }

        BitSet fixincisbonds = null;
        MoleculeGraph[] result = collection.findBasicFrags(Molecule.class);
        int frnum = result.length;

        // With fixed atoms, fragments keep their places unless fragsAtTheSamePlace finds an
        // overlap.
        boolean differentlyplaced = (partialCleanForMolecules ? false : true);

        int atomindex = 0;
        for( int i = 0; i < frnum; i++) {
            int retval = SUCCESS;
            MoleculeGraph frag = result[i];
            if( Debug > 0) {
                System.err.println( i + ". FRAGMENT atoms " + frag.getAtomCount());
            }

            int origatomcount = frag.getAtomCount();
            int[] flagarray = new int[origatomcount];
            retval = cleanFragment(frag, flagarray);
            // cleanFragment may add atoms, so the atom array is extended before the coordinates
            // are written back.
            if (origatomcount != frag.getAtomCount()) {
                atoms = addAtoms(atoms, frag, origatomcount);
            }
            if( Debug > 1) {
                System.err.println( "cleanFragment "
                        + ( retval == SUCCESS ? "success" :
                        (retval == PARTIALCLEAN_FAILURE ? "PARTIALCLEAN_FAILURE" :
                                (retval == FAILURE ? "FAILURE" : "???")))
                );
            }
            returnvalue = retval == FAILURE ? FAILURE : (retval == PARTIALCLEAN_FAILURE ? FAILURE : SUCCESS);
            // Grows statusarray when added atoms push the running index past its length.
            if (statusarray.length<atomindex+origatomcount) {
                int[] tmparray = new int[atomindex+origatomcount];
                System.arraycopy(statusarray, 0, tmparray, 0, statusarray.length);
                statusarray = tmparray;
            }
            System.arraycopy(flagarray, 0, statusarray, atomindex, origatomcount);
            atomindex += frag.getAtomCount();
        }
        writeCoordsandBonds( atoms, bonds, ORIG);
        bondCrossArrangement(ORIG, statusarray);

        if( fragsAtTheSamePlace( result)) {
            differentlyplaced = true;
        }


        if (!partialCleanForMolecules && unclean) {
            if (!arrangeMultiCenter( ORIG, Debug) ) {
                returnvalue = FAILURE;
            }
        }


        int fnum = result.length;

        // The fragment count is taken from a copy of the graph union, so the multicenter
        // arrangement is counted without altering ORIG.
        if ( unclean) {
            Molecule tmp = new Molecule();
            ORIG.getGraphUnion().clonecopy(tmp);
            MoleculeGraph[] frags_local = tmp.findFrags(Molecule.class);
            fnum = frags_local.length;
        }
        if (fnum > 1) {
            boolean isreaction = ORIG instanceof RxnMolecule;
            if (!isreaction) {
                if (ORIG instanceof RgMolecule&&
                        ((RgMolecule)ORIG).getRoot() instanceof RxnMolecule) {
                    isreaction = true;
                }
            }
            if (isreaction) {
                arrangeSaltMolecules(ORIG);
            }

            // Falls back to arranging the selection fragments when arrangeComponents reports
            // failure.
            if (differentlyplaced  && !CleanUtil.arrangeComponents( ORIG, false)) {
                CleanUtil.arrangeMolecules(ORIG.getGraphUnion().findFrags(SelectionMolecule.class), 2, -1);
            }
        }
        CleanUtil.arrangeDataSgroupData(ORIG);
        CleanUtil.arrangeSgBrackets(ORIG);

        ORIG.setDim( 2);

        if( Debug > 1) {
            System.err.println( "cleanStructure end");
        }

        return new Integer( returnvalue);
    }

    int cleanFragment(MoleculeGraph molecule, int[] fragmentFlags) {
        timeStart_structure = System.currentTimeMillis();
        // A one-element array so that calcInitialGeometry and calcRingCoordinates can change the
        // flag, and the change is seen at the alignment step near the end.
        boolean[] performAlignment = new boolean[1];
        performAlignment[0] = !use_2D_Alignment;

        int natom = molecule.getAtomCount();		//number of atoms in molecule
        // With fewer than two atoms there is nothing to lay out, so fragmentFlags is left
        // untouched and 0 is returned.
        if (natom < 2) {
            return (0);	//OK
        }
        cssr = molecule.getCSSR();
        ctab = molecule.getCtab();
        btab = molecule.getBondTable();
        DPoint3 origFragCenter = null;
        //Save the fragment's center if the molecule is not 0D
        boolean notStructure0D = isMoleculeNot0Dimension(molecule);
        if (notStructure0D) {
            origFragCenter = molecule.calcCenter();
        }

        //Save stereo info to the stereobit so that we don't get a different structure at the end.
        int[] stereoFlags = null;
        // Stereo is recorded before any coordinate or Z value changes, because it is restored from
        // these flags afterwards. With useStereoFromFlags set, stereoFlags stays null.
        if (!useStereoFromFlags) {
            stereoFlags = storeStereoInFlags(molecule, cssr,
                    btab, notStructure0D, partialClean, addHydrogensToChiralAtoms);
        }

        // Z values act as markers later: 5.0 for a removed terminal H and 2.0 for an atom that has
        // been placed. Zeroing them first stops stale Z values from being read as markers.
        setZ(molecule, 0.0);

        //Check if there are any fixed atoms
        int[] fix = getAndSetFixedIdxes(molecule);
        // If every atom is fixed there is nothing to move. The result is 0 and no flags are copied
        // back.
        if (fix != null && fix.length == natom) {
            setZ(molecule, 0.0);
            return (0);
        }

        boolean singleFixed = (fix != null && fix.length == 1);
        DPoint3 singleFixedLoc = null;
        if (singleFixed) {
            MolAtom atom = molecule.getAtom(fix[0]);
            singleFixedLoc = atom.getLocation();
            atom.setZ(0.0); //Remember this atom for later use!
        }
        // Partial clean needs at least two fixed atoms. A single fixed atom only has its location
        // remembered above.
        partialClean = (fix != null && fix.length > 1);
        //Debug
        if (Debug > 0) {
            System.err.println("The fragment needs partialClean " +
                    partialClean);
        }
        // if fixed points are in more than one fragment error return
        if (getFragCount(molecule, fix) > 1) {
            if (Debug > 0) {
                System.err.println("The fixed indexes are located in " +
                        "more than one fragment");
            }
            setZ(molecule, 0.0);
            // Return codes are 0 for success, 2 when the fixed atoms span several fragments, and 3
            // when the geometry calculation fails.
            return (2); //error: return
        }

        // no alignment at partial clean
        if (partialClean) {
            // Under partial clean the fixed atoms must keep their positions, so the result is
            // never reoriented.
            performAlignment[0] = false;
        }

        //work on a copy without the terminal hydrogens
        MoleculeGraph clone = molecule;
        // Partial clean works on the molecule itself with its hydrogens. Otherwise the
        // hydrogen-free copy has its own atom and bond indices, so all three tables must be taken
        // from it.
        if (!partialClean) {
            clone = removeTerminalHydrogens(molecule);
            ctab = clone.getCtab();
            btab = clone.getBondTable();
            cssr = clone.getCSSR();
        }

        // Carefully remove CT flags from small rings.
        if (!CleanUtil.removeCTflagFromSmallRings(clone)) {
            //there was TRANS flag on at least one ring bond
            System.err.println("Warning: TRANS ring bond in ring smaller" +
                    " than size 8. Stereo property is removed. ");
        }

        int bcount = clone.getBondCount();
        int atomCount = clone.getAtomCount();

        // Holds x and y for each atom, so 10 atoms take 20 entries. It is used to restore the
        // input if fixed atoms collide.
        double[] savedCoords = new double[atomCount * 2];
        saveCoordinates(clone, savedCoords);

        int[] atomFlags = new int[atomCount]; //flags
        int ringcount = cssr.length; //number of rings in the molecule

        // Indexed by bond. Each entry holds the size of the smallest ring that contains the bond.
        int[] ringsize = new int[bcount];
        ringBitset = new BitSet[ringcount];
        atomInRing = new int[atomCount][];
        commRingAtomNu = new int[ringcount][ringcount];
        isRingBond = new boolean[bcount];
        setupRingInfo(cssr, clone, ringsize, ringBitset, atomFlags, atomInRing, commRingAtomNu, btab, isRingBond);

        clone.setDim(2);

        //reset the intang and fragID
        intang = new double[bcount][bcount];//max # of bonds in molecule
        // The slot after the last atom is not an atom; it is the fragment counter.
        fragID = new int[clone.getAtomCount() + 1];
        fragID[fragID.length - 1]++; //first fragment ID=1

        boolean OK =
                calcInitialGeometry(clone, performAlignment, stepLimit, savedCoords, atomFlags);

        //place the explicit hydrogens on the original molecule
        if (!clone.equals(molecule)) {
            if (Debug > 2) {
                System.err.println("EXPLICIT H in the molecule" +
                        " (atomcount " + molecule.getAtomCount() + ")");
            }

            // Coordinates are copied back to the full molecule, so every table is rebuilt for its
            // indices, which include the hydrogens.
            setBondFlags(stereoFlags, molecule);
            setNonHCoordinates(clone, molecule);
            ctab = molecule.getCtab();
            btab = molecule.getBondTable();
            cssr = molecule.getCSSR();

            //number of rings in the molecule
            ringcount = cssr.length;
            bcount = molecule.getBondCount();
            natom = molecule.getAtomCount();
            atomInRing = new int[natom][];

            int[] newFragID = new int[natom + 1];

            transformAtomFlagsAndIDs(fragmentFlags, atomFlags,
                    newFragID, fragID, molecule);
            atomFlags = fragmentFlags;	//update the array
            fragID = newFragID;

            isRingBond = new boolean[bcount];
            // A terminal H cannot be in a ring, so the ring count and ringBitset are unchanged.
            // Only atomInRing and isRingBond are rebuilt here, and the atom flags have already
            // been mapped.
            setupRingInfo(cssr, molecule, null, ringBitset, null, atomInRing, (int[][]) null, btab, isRingBond);

            //reset the intang
            intang = new double[bcount][bcount];//max # of bonds in molecule

            generateInternalAngleForFixedLigands(molecule,
                    ctab, btab, intang);
            arrangeHydrogens(molecule, ctab, btab, intang,
                    atomInRing, isRingBond, cssr,
                    ringBitset, opt);
        }

        // addExpHtoCage appends atoms at the end, so existing indices stay valid. Only atomInRing
        // needs extending, with an empty ring list for each new atom.
        if (addExplicitHToCageSystem) {
            //add explicit hydrogens to non H-bondable fixed cage
            // systems
            addExpHtoCage(molecule, atomFlags, ctab);
            ctab = molecule.getCtab();
            btab = molecule.getBondTable();
            bcount = molecule.getBondCount();

            //reset the intang
            intang = new double[bcount][bcount];

            natom = molecule.getAtomCount();
            int[][] atomInRings = new int[natom][];
            System.arraycopy(atomInRing, 0, atomInRings, 0, atomInRing.length);
            for (int i = atomInRing.length; i < natom; i++) {
                atomInRings[i] = new int[0];
            }
            atomInRing = atomInRings;

            generateInternalAngleForFixedLigands(molecule, ctab, btab, intang);
            arrangeHydrogens(molecule, ctab, btab, intang, atomInRing, isRingBond, cssr, null, opt);

        }


        setZ(molecule, 0.0);

        if (!OK) {
            if (Error == 1 || Debug > 0) {
                System.err.println("Geometry calculation failure");
                if (Debug > 0) {
                    saveMoleculeToFile(clone, false,
                            "clean_fail_" +
                                    molCount + ".mrv");
                }
            }

            // Flags are copied back even on failure, so the caller sees how far the layout got.
            System.arraycopy(atomFlags, 0, fragmentFlags, 0,
                    atomFlags.length);
            return (3);
        }
        if (performAlignment[0]) {
            orientMolecule(molecule, ctab, btab, atomFlags, fragID, cssr, atomInRing);
        }
        if (!partialClean) {
            //move the fragment back to its original center
            translateToCenter(origFragCenter, molecule);
        }
        if (setParities) {
            molecule.setDim(2);
            if (!setParityFromFlags(molecule, !wedgeClean)
                    &&
                    Error == 1) {
                System.err.println("setParity error");
            }
        }
        if (!removeCTEither) {
            CleanUtil.setCTWigglyBond(molecule);
        }
        if (singleFixed) {
            CTransform3D mat = new CTransform3D();
            MolAtom atom = molecule.getAtom(fix[0]);
            DPoint3 dp = atom.getLocation();
            mat.setTranslation(dp.x - singleFixedLoc.x, dp.y - singleFixedLoc.y, 0.0);
            molecule.transform(mat);
        }

        //Copy the results to the fragment
        System.arraycopy(atomFlags, 0, fragmentFlags, 0,
                atomFlags.length);
        return (0);
    }


    static MoleculeGraph removeTerminalHydrogens(MoleculeGraph mg) {
        boolean modified = false;
        Molecule copy = new Molecule();
        mg.clonecopy(copy);
        // removeAtom is passed this value for every hydrogen removed.
        int disconn = -35;
        int[] bc = new int[copy.getAtomCount()];
        // Bond counts are taken before any removal. In an H–H pair both start with one bond, but
        // after the first is removed the second has none and is kept, so the copy is never left
        // empty.
        for (int i = bc.length - 1; i >= 0; i--) {
            bc[i] = copy.getAtom(i).getBondCount();
        }
        // Removal runs from the highest index down, so lower indices stay the same in the copy and
        // in mg, and mg.getAtom(i) is the atom just removed.
        for (int i = bc.length - 1; i >= 0; i--) {
            MolAtom atom = copy.getAtom(i);
            if (atom.getAtno() == 1 && bc[i] == 1 && atom.getBondCount() == 1) {
                int flag = 0;
                MolBond cbond = null;
                MolAtom ligand = atom.getLigand(0);
                int bcount = ligand.getBondCount();
                for (int j = 0; j < bcount; j++) {
                    MolBond b = ligand.getBond(j);
                    if (b.getType() == 2) {
                        // 0x1c0 is 448, the same mask passed to setFlags below.
                        flag = b.getFlags() & 0x1c0;
                        // When the removed H is an end atom of the cis/trans reference, the
                        // direction is swapped: (64 & 0xc0) ^ 0xc0 = 128 and (128 & 0xc0) ^ 0xc0 =
                        // 64.
                        if ((flag == 128 ||
                                flag == 64)
                                && (b.getCTAtom1() == atom || b.getCTAtom4() == atom)) {
                            //swap the direction flags of the bond
                            flag = ((flag & 0x00c0) ^ 0x00c0);
                        }
                        cbond = b;
                    }
                }
                copy.removeAtom(i, disconn);
                modified = true;
                // A Z of 5.0 marks the atom as removed. setNonHCoordinates skips these atoms when
                // copying coordinates back.
                mg.getAtom(i).setZ(5.0);

                if (cbond != null && flag != 0) {
                    cbond.setFlags(flag, 448);
                }
            }
        }

        // If nothing was removed the same object is returned, so clone.equals(molecule) in
        // cleanFragment is true and the copy-back is skipped.
        if (modified) {
            return copy;
        } else {
            return mg;
        }
    }

    static void addExpHtoCage(MoleculeGraph molecule, int[] atomFlags,
                              int[][] ctab) {

        // natom is read once, so hydrogens added in the loop are never visited and atomFlags need
        // only cover the original atoms.
        int natom = molecule.getAtomCount();
        for (int i = 0; i < natom; i++) {
            if ((atomFlags[i] & 0x2000) != 0) {
                MolAtom atom = molecule.getAtom(i);
                int[] connectedatomsIdx = ctab[i];
                int numberOfH_Bond = 0;
                for (int iligand : connectedatomsIdx) {
                    if ((atomFlags[iligand] & 1) == 0) {
                        numberOfH_Bond = 1;
                        break;
                    }
                }
                int type = atom.getFlags() & 7;
                // One H is added only when every ligand carries ring flag bit 1, the type bits are
                // neither 0 nor 7, and implicit H remain. At most one H is added per atom, placed
                // at the origin.
                if (type != 0 && type != 7
                        && numberOfH_Bond == 0
                        && atom.getImplicitHcount() > 0) {
                    MolAtom hatom = new MolAtom(1, 0.0, 0.0, 0.0);
                    molecule.add(hatom);
                    molecule.add(new MolBond(atom, hatom, 1));
                }
            }
        }
    }


    static MolAtom[] addAtoms(MolAtom[] atoms,
                              MoleculeGraph mg, int from) {
        int natom = mg.getAtomCount();
        MolAtom[] newatoms = new MolAtom[natom];
        // atoms must not be longer than mg's atom count. Entries from atoms.length up to from stay
        // null.
        System.arraycopy(atoms, 0, newatoms, 0, atoms.length);
        for (int i = from; i < natom; i++) {
            newatoms[i] = mg.getAtom(i);
        }
        return newatoms;
    }

    static void setNonHCoordinates(MoleculeGraph source, MoleculeGraph dest) {
        int natom = dest.getAtomCount();
        int k = 0;
        // Atoms are copied in order, skipping those marked with Z 5.0. This works because source
        // keeps the relative order of dest's other atoms.
        for (int i = 0; i < natom; i++) {
            MolAtom a = dest.getAtom(i);
            if (a.getZ() == 5.0) {
                continue;
            }
            a.setLocation(source.getAtom(k++).getLocation());

        }
    }

    static void setupRingInfo(int[][] cssr,
                              MoleculeGraph molecule,
                              int[] ringsize,
                              BitSet[] ringBitset,
                              int[] atomFlags,
                              int[][] atomInRing,
                              int[][] commRingAtomNu,
                              BondTable btab,
                              boolean[] isRingBond) {
        // Aromaticity is tested on a clone so the input molecule is not aromatized.
        MoleculeGraph arom = (MoleculeGraph) molecule.clone();
        arom.aromatize();

        // The caller sizes atomInRing to the atom count, isRingBond to the bond count and
        // ringBitset to the ring count. ringsize, atomFlags and commRingAtomNu may be null to skip
        // their parts.
        int natom = molecule.getAtomCount();
        int[] natomInRing = new int[atomInRing.length];
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            // Each row first has room for every ring and is trimmed to the real count below.
            atomInRing[i] = new int[cssr.length];
        }

        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] ring = cssr[i];
            BitSet bs = null;
            if (ringBitset != null) {
                bs = new BitSet(natom);
            }
            for (int j = ring.length - 1; j >= 0; j--) {
                int a = ring[j];
                if (ringBitset != null) {
                    bs.set(a);
                }
                if (atomFlags != null) {
                    atomFlags[a] |= 1;
                    if (isAromatic(arom.getAtom(a))) {
                        atomFlags[a] |= 256;
                    }
                }
                atomInRing[a][natomInRing[a]++] = i;
            }
            if (ringBitset != null) {
                ringBitset[i] = bs;
            }
        }
        for (int i = atomInRing.length - 1; i >= 0; i--) {
            int[] iring = new int[natomInRing[i]];
            System.arraycopy(atomInRing[i], 0, iring, 0, iring.length);
            atomInRing[i] = iring;
        }

        // The table is symmetric and counts shared atoms: two fused six-rings share 2. The
        // diagonal is never written.
        if (ringBitset != null && commRingAtomNu != null) {
            for (int i = cssr.length - 1; i >= 0; i--) {
                BitSet bs1 = ringBitset[i];
                for (int j = i - 1; j >= 0; j--) {
                    BitSet bs = (BitSet) ringBitset[j].clone();
                    bs.and(bs1);
                    int n = bs.cardinality();
                    commRingAtomNu[i][j] = n;
                    commRingAtomNu[j][i] = n;
                }
            }
        }

        for (int i = cssr.length - 1; i >= 0; i--) {
            int[] a = cssr[i];
            int l = a.length;
            for (int j = l - 1; j >= 0; j--) {
                // The modulo closes the ring: in a six-ring, j = 5 pairs the last atom with the
                // first.
                int idx = btab.getBondIndex(a[j], a[(j + 1) % l]);
                isRingBond[idx] = true;
                if (ringsize != null) {
                    // 0 means the bond has no ring size yet. A bond in both a 5-ring and a 6-ring
                    // keeps 5.
                    if (ringsize[idx] == 0 || ringsize[idx] > l) {
                        ringsize[idx] = l;
                    }
                }
            }
        }
    }

    /**
     * Calculates the initial 2D coordinates of the molecule.
     */
    boolean calcInitialGeometry(MoleculeGraph molecule, boolean[] performAlignment,
                                int steps,
                                double[] savedCoords,
                                int[] atomFlags) {
        int natom = molecule.getAtomCount();
        molecule.getBondCount();
        if (natom < 2) {
            // Reached when hydrogen removal leaves one atom. Z 2.0 marks an atom as placed.
            molecule.getAtom(0).setZ(2.0);
            return (true);
        }

        // Only the default limit is scaled, roughly halving as the atom count doubles: 150 atoms
        // give 1249 steps, and 400 or more give 100.
        if (steps == 4999) {
            if (natom < 50) {
                steps = 4999;
            } else if (natom < 100) {
                steps = 2499;
            } else if (natom < 200) {
                steps = 1249;
            } else if (natom < 400) {
                steps = 624;
            } else {
                steps = 100;
            }
        }

        if (fixedAtoms != null && fixedAtoms.length > 0
                && !setFixFlag(molecule, atomFlags, Debug)) {
            //restore the original coordinates
            if (Debug > 1) {
                System.err.println("Collision of fixed atoms!");
            }
            // On collision the input coordinates are restored before returning failure.
            restoreCoordinates(molecule, savedCoords);

            return false;		//collision occured
        }

        // mark the terminal atoms
        setTerminalAtoms(molecule, atomFlags, fragID);

        //this should be called before setAtomTypes
        int[][] treeFirstLinks = new int[natom][natom]; //i<-j
        int[][] treeLastLinks = new int[natom][natom]; //j->i
        int[] lastFirstAtom = setLongestChain(atomFlags, btab, treeFirstLinks, treeLastLinks);
        setAtomTypes(molecule, atomFlags, ctab, fragID, Debug);

        // mark the degenerate atoms
        setDegenerateFlags(molecule, ctab, atomFlags);

        boolean OK = true;

        if (cssr.length > 0) {
            if (partialClean) {
                setZ(molecule, 0.0);

                OK = fixPartialRingCoordinates(
                        molecule, ctab, btab, atomFlags,
                        intang, atomInRing,
                        commRingAtomNu, cssr, ringBitset,
                        isRingBond, fragID,
                        MoleculeInvariants,
                        CageMolInv, forceTemplates,
                        template_local,
                        opt, Debug);

                fixFixedAtoms(molecule, atomFlags);
            } else {
                OK =
                        calcRingCoordinates(molecule, ctab, btab, atomFlags,
                                intang, atomInRing,
                                commRingAtomNu,
                                cssr, ringBitset,
                                isRingBond,
                                fragID,
                                MoleculeInvariants,
                                CageMolInv,
                                forceTemplates,
                                template_local,
                                Debug, opt,
                                performAlignment,
                                timeStart, timeLimit, timeStart_structure, timeLimit_structure);
            }
        }

        // Hitting the time limit here returns before any chain atom gets coordinates.
        if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {
            return false;
        }

        if (Debug > 5) {
            printAtomFlags(atomFlags, fragID);
        }
        if (OK) {

            //after the coordinates of ring atoms are given
            //we must generate coordinates for e.g: *=C=C=C=*
            //put the double bonded atoms between the ends
            //in one line with the whole chain
            setStereoAtomIntAng(molecule, atomFlags, ctab, btab,
                    intang, fragID, atomInRing, Debug);

            //the longest chain should be fixed up for double bonds
            //run this part after setStereoAtomIntAng!!!
            fixLongestChainInternalAngleToTrans(lastFirstAtom, molecule,
                    atomFlags, ctab, btab, intang, Debug);

            fixChainInternalAngles(molecule, atomFlags,
                    ctab, btab, intang, fragID, Debug);

            fixIntAngForRestAtoms(molecule,
                    atomFlags, ctab, btab, intang, fragID, Debug);

            if (partialClean) {
                generateInternalAngleForFixedLigands(molecule, ctab, btab, intang);

                generateIntangAtPartialClean(molecule, ctab, btab, intang,
                        atomInRing, cssr, ringBitset,
                        atomFlags, isRingBond);
            }

            if (timeLimit(timeStart, timeLimit, timeStart_structure, timeLimit_structure)) {

                if (Debug > 0) {
                    System.err.println("Time limit reached. Set coordinates without backtrack.");
                }

                // With zero steps and no trees, coordinates are still produced from the angles,
                // but the result is reported as a failure.
                generateCoordinates(molecule, atomFlags,
                        ctab, btab, intang, fragID,
                        partialClean, 0,
                        0, opt,
                        0, 0, 0, 0,
                        0.0,
                        (int[][]) null, (int[][]) null, Debug);

                return false;
            }


            generateCoordinates(molecule, atomFlags, ctab, btab, intang, fragID,
                    partialClean,
                    levelAheadLimit, steps,
                    opt,
                    timeStart, timeLimit, timeStart_structure, timeLimit_structure,
                    coll_dist_sq, treeFirstLinks, treeLastLinks, Debug);


            if (steps > 0) {
                correctCoordsForOptimization(molecule, atomFlags, 0.2635111111111111);
            }

            if (steps > 0) {
                if (checkMolCollapsion(molecule, atomFlags)) {

                    if (Debug > 0) {
                        System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
                    }

                    generateCoordinates(molecule, atomFlags,
                            ctab, btab, intang, fragID,
                            partialClean, 0,
                            0, opt,
                            0, 0, 0, 0,
                            0.0,
                            (int[][]) null, (int[][]) null, Debug);

                    return false;
                }
            }

            return (true);	//generation was ok

        }

        return (false);

    }

    static void generateInternalAngleForFixedLigands(MoleculeGraph molecule,
                                                     int[][] ctab, BondTable btab, double[][] intang) {
        int natom = molecule.getAtomCount();
        for (int i = 0; i < natom; i++) {
            // Only placed atoms, marked with Z 2.0, have usable coordinates to turn into angles.
            if (molecule.getAtom(i).getZ() == 2.0) {
                coordinate2IntAng(i, ctab[i], btab, molecule, intang);
            }
        }
    }

    static void generateIntangAtPartialClean(MoleculeGraph molecule,
                                             int[][] ctab, BondTable btab,
                                             double[][] intang,
                                             int[][] atomInRing,
                                             int[][] cssr,
                                             BitSet[] ringBitset,
                                             int[] atomFlags,
                                             boolean[] isRingBond) {
        int natom = molecule.getAtomCount();
        for (int i = natom - 1; i >= 0; i--) {
            int[] connectedAtomIndexes = ctab[i];
            if ((atomFlags[i] & 0x200) != 0) {
                if ((atomFlags[i] & 0x8000) == 0 &&
                        hasNonfixedLigand(molecule, connectedAtomIndexes)) {
                    generateIntAngForLigands(i, ctab, btab, molecule, intang,
                            atomInRing, cssr,
                            ringBitset, atomFlags,
                            false, isRingBond);
                }
            }
        }
    }

    static boolean fixPartialRingCoordinates(MoleculeGraph molecule,
                                             int[][] ctab, BondTable btab,
                                             int[] atomFlags,
                                             double[][] intang,
                                             int[][] atomInRing,
                                             int[][] commRingAtomNu,
                                             int[][] cssr,
                                             BitSet[] ringBitset,
                                             boolean[] isRingBond,
                                             int[] fragID,
                                             IntVector[] MoleculeInvariants,
                                             IntVector[] CageMolInv,
                                             boolean forceTemplates,
                                             String[] template_local,
                                             PartialOptimization opt, int Debug) {
        //expand the ring bitset by connecting systems one by one
        int ringcount = cssr.length;
        int atomCount = molecule.getAtomCount();
        // ring starts with every ring set, and ring systems are taken from it one per loop pass.
        BitSet systemRingBitset = new BitSet(ringcount);
        BitSet ring = new BitSet(ringcount);
        for (int i = ringBitset.length - 1; i >= 0; i--) {
            ring.set(i);
        }

        while (locateRingSystem(systemRingBitset, ring, commRingAtomNu)) {
            if (Debug > 0) {
                System.err.println("Partial clean Ring System " +
                        systemRingBitset.toString() + "  " +
                        ring.toString());
            }

            assignFragIdToRingSystem(systemRingBitset, cssr, fragID);

            BitSet ringConnectedBonds = new BitSet(molecule.getBondCount());
            int degradeds[] = partialCleanRingDegradation(ringBitset,
                    systemRingBitset,
                    ringConnectedBonds,
                    cssr,
                    atomFlags, molecule);

            BitSet atomBitset = new BitSet(molecule.getAtomCount());

            boolean hasfixedA =
                    hasAtomFixedPartialClean(systemRingBitset, cssr, atomFlags);

            boolean OK = true;

            if (hasfixedA) {
                OK = setRootSystemFromPartialInfo(
                        molecule,
                        ringBitset,
                        systemRingBitset,
                        intang,
                        cssr,
                        btab,
                        atomBitset,
                        atomInRing,
                        ringConnectedBonds,
                        MoleculeInvariants,
                        CageMolInv,
                        forceTemplates,
                        template_local, Debug,
                        opt,
                        atomFlags,
                        isRingBond);
            } else {
                // coord holds x, y pairs in ascending index order of atomBitset. Each atom gets Z
                // 2.0 to mark it as placed.
                double[] coord = setRingSystem(molecule,
                        ringBitset,
                        systemRingBitset,
                        atomBitset,
                        cssr,
                        btab,
                        ringConnectedBonds,
                        MoleculeInvariants,
                        CageMolInv,
                        forceTemplates,
                        template_local,
                        atomFlags,
                        Debug, opt, null);
                if (coord == null) {
                    // Returning here leaves the systems placed in earlier passes where they are.
                    return false;
                }
                int idx = 0;
                for (int i = atomBitset.nextSetBit(0); i >= 0; i = atomBitset.nextSetBit(i + 1)) {
                    MolAtom a = molecule.getAtom(i);
                    a.setXYZ(coord[idx], coord[idx + 1], 2.0);
                    idx += 2;
                }
            }

            if (!OK) {
                return (false);
            }

            BitSet rbs = new BitSet(ringcount);
            for (int i = degradeds.length - 1; i >= 0; i--) {
                int aD = degradeds[i];
                rbs.clear();
                rbs.set(aD);
                BitSet abs = new BitSet(atomCount);
                double[] coord = setRingSystem(
                        molecule, ringBitset, rbs, abs,
                        cssr, btab, ringConnectedBonds,
                        MoleculeInvariants,
                        CageMolInv, forceTemplates,
                        template_local,
                        atomFlags,
                        Debug, opt, null);

                if (coord == null) {
                    return false;
                }
                connectToFixedSystem(coord, molecule, abs, atomBitset, Debug);
                // Degraded rings are added to the system, so the angle steps below cover them too.
                systemRingBitset.or(rbs);
            }
            ringCoordsToIntang(molecule, systemRingBitset, cssr,
                    ctab, btab, intang);
            generateIntAngForRingLigands(molecule, systemRingBitset, cssr, atomFlags,
                    ctab, btab, intang, atomInRing, ringBitset, isRingBond);
            setZToIntAngle(molecule, systemRingBitset, cssr);
            // Cleared so that the next pass starts a new system.
            systemRingBitset.clear();
        }
        return (true);
    }


    /*************************************************************************/
    /*****                                                               *****/
    /*****                        RINGS                                  *****/
    /*****                                                               *****/
    /*************************************************************************/


    static boolean calcRingCoordinates(MoleculeGraph graph,
                                       int[][] intAngleQueue,
                                       BondTable bt,
                                       int[] flags,
                                       double[][] atomCoords,
                                       int[][] ringLigand,
                                       int[][] ringConnections,
                                       int[][] ring,
                                       BitSet[] ringDesc,
                                       boolean[] aromaticRing,
                                       int[] f, IntVector[] ca,
                                       IntVector[] cartoon,
                                       boolean ss_view,
                                       String[] pstring,
                                       int verbosity,
                                       PartialOptimization opt,
                                       boolean[] A7_special,
                                       long Istart, long current, long node,
                                       long limit) {
        // Each outer pass handles one connected ring system. The method returns false as soon as
        // the time limit is hit or a subsystem cannot be set, leaving later systems unplaced.
        int nat = graph.getAtomCount(),
                sssrCnt = ring.length;
        BitSet ringidxesToBeTransformed = new BitSet(sssrCnt);
        // Every ring starts as pending; locateRingSystem clears rings as their system is taken.
        for (int i = ringDesc.length - 1; i >= 0; --i)
            ringidxesToBeTransformed.set(i);
        BitSet currentRingSystem = new BitSet(sssrCnt),
                currentAtomset;
        while (locateRingSystem(currentRingSystem,
                                ringidxesToBeTransformed, ringConnections)) {
            if (verbosity > 0) {
                System.err.println("Ring System " +
                                   currentRingSystem.toString() +
                                   "  rest rings in the molecule " +
                                   ringidxesToBeTransformed.toString());
            }
            int f_idx = assignFragIdToRingSystem(currentRingSystem, ring, f);
            BitSet commonBonds = new BitSet(graph.getBondCount());
            // This empties currentRingSystem, passed in as gAlma, and adds to commonBonds the
            // bonds shared between separated parts.
            int[][] ringidxesToBeSetSequence = ringSeparation(ringDesc,
                currentRingSystem, commonBonds, graph);
            BitSet crtRingIndexes = new BitSet(sssrCnt),
                    setAtomIndexes = new BitSet(nat);
            // Walking through ring separations
            for (int i = ringidxesToBeSetSequence.length - 1; i >= 0; --i) {
                if (timeLimit(Istart, current, node, limit)) {
                    return false;
                }
                int[] crtRings = ringidxesToBeSetSequence[i];
                if (verbosity > 1) {
                    System.err.print("Set coordinates and attach rings: ");
                    for (int j = 0; j < crtRings.length; ++j)
                        System.err.print(crtRings[j] + " ");
                    System.err.println("\n     fixed rings " +
                                       currentRingSystem);
                }
                crtRingIndexes.clear();
                for (int j = 0; j < crtRings.length; ++j)
                    crtRingIndexes.set(crtRings[j]);
                currentAtomset = new BitSet(nat);

                // Set all rings from the current subsystem
                double[] arringCoords = setRingSystem(graph,
                    ringDesc, crtRingIndexes, currentAtomset,
                    ring, bt, commonBonds, ca, cartoon, ss_view,
                    pstring, flags, verbosity, opt, A7_special);
                if (arringCoords == null) {
                    return false;
                }
                // Attach new rings to the old ones
                if (currentRingSystem.cardinality() != 0) {
                    connectToFixedSystem(arringCoords, graph,
                                         currentAtomset, setAtomIndexes,
                                         verbosity);
                } else {
                    // arringCoords holds one x,y pair per atom, in ascending atom index order of
                    // currentAtomset, so j advances by 2 per atom. For example, the third atom
                    // reads arringCoords[4] and arringCoords[5].
                    for (int j = 0, k = currentAtomset.nextSetBit(0);
                         k >= 0;
                         k = currentAtomset.nextSetBit(k + 1)) {
                        graph.getAtom(k).setXYZ(arringCoords[j],
                                                arringCoords[j + 1],
                                                2.0);
                        j += 2;
                        setAtomIndexes.set(k);
                    }
                }
                if (crtRings.length == 1)
                    currentRingSystem.set(crtRings[0]);
                else
                    currentRingSystem.or(crtRingIndexes);
            }
            // Arrange spiro ring connections
			postProcessRingSystem(currentRingSystem, ringDesc, graph, f_idx, 
                                  f, flags, verbosity);
            ringCoordsToIntang(graph, currentRingSystem, ring, intAngleQueue,
                               bt, atomCoords);
            generateIntAngForRingLigands(graph, currentRingSystem, ring, flags,
                                         intAngleQueue, bt, atomCoords,
                                         ringLigand, ringDesc, aromaticRing);
            setZToIntAngle(graph, currentRingSystem, ring);
            // locateRingSystem only adds bits to its output set, so the set must be empty before
            // the next system is located.
            currentRingSystem.clear();
        }
        return true;
    }

    /**
     * The function marks in "gen" a set of rings that are in connection and
     * constitute a ring system among the rings still set in
     * "primary_sources", and clears them there.
     * Only the ring system of the highest ring index still set
     * is located in this way.
     * Returns false if no locatable ring system.
     */
    static boolean locateRingSystem(BitSet gen,
                                    BitSet primary_sources,
                                    int[][] ring_connections) {
        if (primary_sources.cardinality() == 0) {
            return false;
        }
        // Search for the first ring
        int first = -1;
        // Takes the highest ring index still set. All higher indexes are already cleared, so the
        // search below only needs indexes under first.
        for (int i = ring_connections.length - 1; i >= 0 && first < 0; --i) {
            if (primary_sources.get(i)) {
                gen.set(i);
                primary_sources.clear(i);
                first = i;
            }
        }
        // Find all connecting rings
        while (true) {
            boolean found = false;
            for (int i = first; i >= 0; --i) {
                if (gen.get(i)) {
                    for (int j = first - 1; j >= 0; --j) {
                        if (primary_sources.get(j) &&
                            ring_connections[i][j] > 0) {
                            gen.set(j);
                            primary_sources.clear(j);
                            found = true;
                        }
                    }
                }
            }
            if (!found)
                break;
        }
        return true;
    }


    /**
     * The function takes the next free fragment id kept in the last
     * element of the "f" array and assigns it to the atoms belonging
     * to the current ring system, keeping their upper flag bits.
     * Returns the used fragment id.
     */
    static int assignFragIdToRingSystem(BitSet gen,
                                        int[][] ring, int[] f) {
        // The last element of f holds the next free fragment id; the post-increment reserves this
        // one.
        int fragId = f[f.length - 1]++;
        for (int i = ring.length - 1; i >= 0; --i) {
            if (gen.get(i)) {
                int[] atoms = ring[i];
                for (int j = atoms.length - 1; j >= 0; --j) {
                    // This keeps the upper 16 bits of the entry and replaces the lower 16 with
                    // fragId, e.g. 0x00030005 with fragId 7 becomes 0x00030007. fragId must stay
                    // below 0x10000, or the sum carries into the kept bits. Atoms shared by
                    // several rings are written again with the same value.
                    int fa = f[atoms[j]] & 0xffff0000;
                    f[atoms[j]] = fragId + fa;
                }
            }
        }
        return fragId;
    }

    /**
     * Removes step by step from "rings" the small rings that are not
     * entirely fixed for partial clean and returns their indexes
     * in the order of removal.
     */
    static int[] partialCleanRingDegradation(BitSet[] ringDesc,
                                             BitSet rings,
                                             BitSet commonBonds,
                                             int[][] ring,
                                             int[] flags,
                                             MoleculeGraph graph) {
        int i, j;
        // Each ring is removed at most once, so ringDesc.length slots suffice; the result is
        // trimmed to the number actually removed.
        int[] degradedRings = new int[ringDesc.length];
        boolean[] degrading = new boolean[ringDesc.length];
        boolean[] currentRings = new boolean[ringDesc.length];
        for (i = ringDesc.length - 1; i >= 0; --i) {
            int[] atoms = ring[i];
            currentRings[i] = true;
            // currentRings[i] stays true only if every atom examined carries flag 0x200; such
            // rings are never removed.
            for (j = atoms.length - 1; j > 0; --j) {
                if ((flags[atoms[j]] & 0x200) == 0) {
                    currentRings[i] = false;
                    break;
                }
            }
            // Only rings of fewer than 10 atoms are candidates for removal.
            if (atoms.length < 10)
                degrading[i] = true;
        }
        int currentlyFixedRingIdx = 0,
                commonSize = 1;
        boolean doRepeat;

        // This tries a shared-atom count of 1, then 2. Any removal restarts at 1, since clearing a
        // ring from "rings" can let other rings qualify at the smaller count. The loop ends after
        // a pass at count 2 removes nothing; every repeat removes one ring, so it terminates.
        do {
            doRepeat = false;
            for (i = ringDesc.length - 1; i >= 0; --i) {
                if (rings.get(i) && degrading[i] && !currentRings[i]) {
                    if (checkRingCommonIdx(i, commonSize, ringDesc, rings,
                                           commonBonds, graph)) {
                        degradedRings[currentlyFixedRingIdx++] = i;
                        rings.clear(i);
                        doRepeat = true;
                    }
                }
            }
            if (doRepeat) {
                commonSize = 1;
                continue;
            }
            ++commonSize;
        } while (commonSize < 3 || doRepeat);
        int[] ret = new int[currentlyFixedRingIdx];
        System.arraycopy(degradedRings, 0, ret, 0, currentlyFixedRingIdx);
        return ret;
    }

    /**
     *  The function calculates the atomset that is common to the current
     *  pair of rings. The size of the common atomset shoud equal with the
     *  given value ("common_atom_number").
     *  Returns true if the atomset has the required size, false if not.
     *
     *  Note: It may happen that although the cardinality() of the common
     *        commonBonds vector is 0 the result is positive.
     */
    static boolean checkRingCommonIdx(int rIdx,
                                      int com_at_num,
                                      BitSet ringDesc[],
                                      BitSet rings,
                                      BitSet commonBonds,
                                      MoleculeGraph graph) {
        BondTable bt = null;
        BitSet setA = new BitSet(ringDesc[0].length()),
        atomset = new BitSet(ringDesc[0].length()),
        commonAtomSet = new BitSet(ringDesc[0].length()),
        actualBonds = new BitSet(commonBonds.size());
        atomset.or(ringDesc[rIdx]);
        int c,
        currentCard = 0;
        boolean found = false;
        for (int i = ringDesc.length - 1; i >= 0; --i) {
            if (rIdx == i || !rings.get(i))
                continue;
            atomset.and(ringDesc[i]);
            currentCard = atomset.cardinality();
            if (currentCard > 0) {
                if (currentCard == com_at_num) {
                    if (!found) {
                        commonAtomSet.or(atomset);
                        // With two shared atoms, the ring counts as found only when those two
                        // atoms are bonded; a shared pair without a bond leaves found false.
                        if (currentCard == 2) {
                            bt = (bt == null ? graph.getBondTable() : bt);
                            int a = atomset.nextSetBit(0);
                            c = bt.getBondIndex(a, atomset.nextSetBit(a+1));
                            if (c >= 0) {
                                actualBonds.set(c);
                                found = true;
                            }
                        }
                    } else {
                        if (commonAtomSet.cardinality() < com_at_num) {
                            setA.or(atomset);
                            setA.or(commonAtomSet);
                            if (!setA.equals(atomset))
                                return false;
                            commonAtomSet.or(atomset);
                        } else {
                            setA.or(commonAtomSet);
                            setA.or(atomset);
                            if (!setA.equals(commonAtomSet))
                                return false;
                        }
                    }
                } else if (currentCard > com_at_num) {
                    // Any live ring sharing more atoms than com_at_num rejects rIdx outright.
                    return false;
                } else {
                    if (!found) {
                        commonAtomSet.or(atomset);
                        found = true;
                    } else {
                        setA.or(commonAtomSet);
                        setA.or(atomset);
                        if (!setA.equals(commonAtomSet))
                            return false;
                        setA.clear();
                    }
                }
            }
            // At this point atomset is a subset of ringDesc[rIdx], so or-ing restores it to the
            // full ring before the next comparison. The continue above skips this step because
            // atomset was not changed there.
            atomset.or(ringDesc[rIdx]);
        }
        // commonBonds changes only on success, so a rejected ring leaves it as it was.
        if (found)
            commonBonds.or(actualBonds);
        return found;
    }

    /**
     * The function "puzzles" the input ring system with the help of
     * ring descriptors given by the indexes indicated by the input molecule.
     * The rings are represented as atoms of an auxiliary molecule, connected
     * by bonds whose order tells the size of the intersection of the two
     * rings. The nodes of this molecule are eliminated step by step, and
     * the bonds shared by the removed rings and the remaining ones are
     * collected in commonBonds.
     * The function then produces a rough outliner sequence for setting
     * up the given ring system.
     *
     *
     * Return: ringidxesToBeSetSequence - indexes to be set in a convenient order
     */
    static int[][] ringSeparation(BitSet[] aromaticRingDesc,
                                  BitSet gAlma,
                                  BitSet commonBonds,
                                  MoleculeGraph graph) {
        int ringNumber = aromaticRingDesc.length;
        MoleculeGraph mol = new MoleculeGraph();
        int[][] ri = new int[ringNumber][];
        // Mark schema with mol
        for (int i = 0; i < ringNumber; ++i)
            if (gAlma.get(i)) {
                // Each ring becomes one carbon atom of the auxiliary graph, with its atom map
                // holding the ring index.
                MolAtom newAtom = new MolAtom(6);
                newAtom.setAtomMap(i);
                mol.add(newAtom);
            }
        // Construct the main component of the dependence mol
        int ringAtomNumber = mol.getAtomCount();
        BitSet commonAtomset = new BitSet();
        MolAtom atom;
        for (int i = 0, j; i < ringAtomNumber; ++i) {
            atom = mol.getAtom(i);
            BitSet atomset = aromaticRingDesc[atom.getAtomMap()];
            for (j = i + 1; j < ringAtomNumber; ++j) {
                commonAtomset.clear();
                commonAtomset.or(atomset);
                MolAtom b = mol.getAtom(j);
                int rIdx = b.getAtomMap();
                commonAtomset.and(aromaticRingDesc[rIdx]);
                int bondOrder = commonAtomset.cardinality();
                switch (bondOrder) {
                case 2:
                    mol.add(new MolBond(atom, b, 2));
                    break;
                case 1:
                    mol.add(new MolBond(atom, b, 1));
                    break;
                case 0:
                    break;
                // Rings sharing three or more atoms all get type 3. findRemovableNodes never
                // removes a leaf held by a type 3 bond and never cuts such a bond.
                default:
                    mol.add(new MolBond(atom, b, 3));
                }
            }
        }
        // Generate the ring suite path
        int[] nodeSet = null;
        int currentlyFixedRingIdx = 0;
        // "rings" collects the atom indexes of the rings in the
        // currently obtained nodeSet
        BitSet postProcAtomset = new BitSet(),
            rings = new BitSet();
        do {
            rings.clear();
            postProcAtomset.clear();
            nodeSet = findRemovableNodes(mol, aromaticRingDesc);
            for (int i = nodeSet.length - 1; i >= 0; --i) {
                gAlma.clear(nodeSet[i]);
                rings.or(aromaticRingDesc[nodeSet[i]]);
            }
            setCurrentAtomset(postProcAtomset, aromaticRingDesc, gAlma);
            // These are the atoms of the rings just removed that also belong to rings still left;
            // bonds among two or more of them are recorded as common.
            postProcAtomset.and(rings);
            if (postProcAtomset.cardinality() > 1)
                setCommonBonds(postProcAtomset, commonBonds, graph);
            // Every pass takes at least one ring out of gAlma, so at most ringNumber passes fill
            // ri.
            ri[currentlyFixedRingIdx++] = nodeSet;
        } while (gAlma.cardinality() > 0);
        int[][] ringidxesToBeSetSequence = new int[currentlyFixedRingIdx][];
        System.arraycopy(ri, 0, ringidxesToBeSetSequence, 0,
                         currentlyFixedRingIdx);
        return ringidxesToBeSetSequence;
    }


    /**
     * Maintenance method in the ring set up process.
     * Applied in "findRemovableNodes".
     * If two bonds of a ring of the given ring graph stand for the same
     * set of common atoms, then one of these bonds is removed.
     */
    static void removeDuplicatBondsFromRing(MoleculeGraph mol,
                                            BitSet[] ringDesc) {
        int[][] ringidxes = mol.getSSSR();
        int i, ringOrder;
        BitSet[] com;
        BitSet atomset;
        for (i = 0; i < ringidxes.length; ++i) {
            int[] ring = ringidxes[i];
            int rNum = ring.length;
            com = new BitSet[rNum];
            for (int j = 0, k; j < rNum; ++j) {
                k = ring[j];
                int a = mol.getAtom(k).getAtomMap();
                k = ring[(j + 1) % rNum];
                int b0 = mol.getAtom(k).getAtomMap();
                atomset = new BitSet();
                atomset.or(ringDesc[a]);
                atomset.and(ringDesc[b0]);
                com[j] = atomset;
            }
            ringOrder = -1;
            for (int j = 0; j < rNum && ringOrder < 0; ++j) {
                BitSet bs = com[j];
                for (int k = j + 1; k < rNum && ringOrder < 0; ++k) {
                    if (bs.equals(com[k]))
                        ringOrder = k;
                }
            }
            // remove the second bond of the first duplicate pair
            if (ringOrder >= 0) {
                mol.removeBond(mol.getAtom(ring[ringOrder]).
                    getBondTo(mol.getAtom(ring[(ringOrder + 1) % rNum])));
            }
        }
    }

    /**
     *  The function sets "atomset" to contain all atom indices belonging
     *  to the rings indicated by index values in the "rings" vector.
     */
    static void setCurrentAtomset(BitSet atomset,
                                  BitSet[] aromaticRingDesc,
                                  BitSet rings) {
        for (int i = rings.nextSetBit(0); i >= 0;
             i = rings.nextSetBit(i + 1)) {
            atomset.or(aromaticRingDesc[i]);
        }
    }

    /**
     *  The function adds to "commonBonds" the indices of the bonds
     *  between any two atoms indicated in the molecule-wise "atomset".
     */
    static void setCommonBonds(BitSet atomset,
                               BitSet commonBonds,
                               MoleculeGraph graph) {
        BondTable bt = graph.getBondTable();
        for (int i = atomset.nextSetBit(0), j, k; i >= 0;
             i = atomset.nextSetBit(i + 1)) {
            for (j = atomset.nextSetBit(i + 1); j >= 0;
                 j = atomset.nextSetBit(j + 1)) {
                if ((k = bt.getBondIndex(i, j)) >= 0)
                    commonBonds.set(k);
            }
        }
    }

    /**
     * The function returns the rings that constitute terminal bordering
     * elements in the given mol cluster and removes them from it.
     * Applied in "ringSeparation".
     */
    static int[] findRemovableNodes(MoleculeGraph mol,
                                    BitSet[] aromaticRingDesc) {
        MolAtom a,
                removable = null,
                removable5 = null;
        int i, j;
        for (i = mol.getAtomCount() - 1; i >= 0; --i) {
            a = mol.getAtom(i);
            if (a.getBondCount() != 1)
                continue;
            j = a.getBond(0).getType();
            // A leaf joined by a type 1 bond is taken at once. A leaf joined by a type 2 bond is
            // kept only as a fallback: the last one met in the descending loop, which is the
            // lowest index.
            if (j == 1) {
                removable = a;
                break;
            } else if (j == 2)
                removable5 = a;

        }
        if (removable != null) {
            mol.removeAtom(removable);
            return new int[] { removable.getAtomMap() };
        } else if (removable5 != null) {
            mol.removeAtom(removable5);
            return new int[] { removable5.getAtomMap() };
        }
        // With no usable leaf left, duplicate edges are dropped first, which may split the graph.
        // A fragment without any leaf atom is then removed whole.
        removeDuplicatBondsFromRing(mol, aromaticRingDesc);
        MoleculeGraph[] shard = mol.findFrags(SelectionMolecule.class);
        if (shard.length != 1) {
            if (shard.length > 2 && Error == 1) {
                System.err.
                    println("Some unexpected situation in findRemovableNodes");
            }
            for (j = shard.length - 1; j >= 0; --j) {
                MoleculeGraph checked = shard[j];
                boolean found = false;
                for (i = checked.getAtomCount() - 1; i >= 0; --i) {
                    a = checked.getAtom(i);
                    if (a.getBondCount() == 1) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    int nat = checked.getAtomCount();
                    int[] ret = new int[nat];
                    for (i = nat - 1; i >= 0; --i) {
                        a = checked.getAtom(i);
                        ret[i] = a.getAtomMap();
                        mol.removeAtom(a);
                    }
                    return ret;
                }
            }
        }
        int smallestFrag = Integer.MAX_VALUE,
                smallFragCnt;
        MolBond bond,
                removableBond = null;
        // Each type 1 or 2 bond is cut on trial and put back, to find the cut giving the smallest
        // fragment. smallestFrag carries over between bonds, so a later bond replaces the choice
        // only when it yields a strictly smaller fragment, or, for a type 1 bond, an equal-sized
        // fragment without setting a new minimum.
        for (i = mol.getBondCount() - 1; i >= 0; --i) {
            bond = mol.getBond(i);
            int type = bond.getType();
            if (type < 3) {
                mol.removeBond(bond);
                shard = mol.findFrags(SelectionMolecule.class);
                smallFragCnt = 0;
                int sm = 0;
                boolean samesize = false;
                for (j = 0; j < shard.length; ++j) {
                    sm = shard[j].getAtomCount();
                    if (sm < smallestFrag) {
                        smallFragCnt = 1;
                        smallestFrag = sm;
                    } else if (sm == smallestFrag && smallFragCnt == 0) {
                        samesize = true;
                    }
                }
                if (type == 1 && (smallFragCnt != 0 || samesize)) {
                    removableBond = bond;
                } else if (type == 2 && smallFragCnt != 0) {
                    removableBond = bond;
                }
                mol.add(bond);
            }
        }
        if (removableBond != null) {
            mol.removeBond(removableBond);
            MoleculeGraph shardWithSmallestFrag = null;
            shard = mol.findFrags(SelectionMolecule.class);
            for (i = 0; i < shard.length; ++i) {
                if (shard[i].getAtomCount() == smallestFrag) {
                    shardWithSmallestFrag = shard[i];
                    break;
                }
            }
            // The fragment whose size equals smallestFrag is removed from mol and returned as one
            // step.
            int[] ret = new int[smallestFrag];
            for (i = smallestFrag - 1; i >= 0; --i) {
                a = shardWithSmallestFrag.getAtom(i);
                ret[i] = a.getAtomMap();
                mol.removeAtom(a);
            }
            return ret;
        }
        // Nothing could be cut, so all remaining rings are returned together. Removing by
        // descending index keeps the lower indexes valid.
        j = mol.getAtomCount();
        int[] ret = new int[j];
        for (i = j - 1; i >= 0; --i) {
            ret[i] = mol.getAtom(i).getAtomMap();
            mol.removeAtom(i);
        }
        return ret;
    }

    /**
     * Spreads out rings meeting at spiro atoms, but only while coincidingAtoms reports overlapping
     * atoms in this fragment at 0.0154. The loop stops once that no longer holds or every spiro
     * atom has been visited. Spiro atoms joining only two rings are left alone.
     */
    static void postProcessRingSystem(BitSet currentRingSystem,
                                      BitSet[] ringDesc,
                                      MoleculeGraph graph,
                                      int fragId, int[] f,
                                      int[] flags,
                                      int verbosity) {
        IntVector[] spiroRings;
        IntVector spiroAtoms = new IntVector();
        if ((spiroRings = locateSpiroAtomIdxes(currentRingSystem, ringDesc,
                                               spiroAtoms, flags)) != null) {
            if (coincidingAtoms(fragId, graph, f, 0.0154)) {
                if (verbosity > 2)
                    System.err.println("arrangeSpiroRingConnections");
                for (int k = 0; ; ) {
                    int spiroAtom = spiroAtoms.get(k);
                    if (spiroRings[k].size() > 2) {
                        rearrangeAndElongateSpiro(spiroAtom, graph,
                                                  currentRingSystem, ringDesc,
                                                  spiroRings[k]);
                    }
                    ++k;
                    if (!coincidingAtoms(fragId, graph, f, 0.0154) ||
                        (k >= spiroAtoms.size()))
                        break;
                }
            }
        }
    }

    /**
     * The function locatres all spiro ring atoms in the current ring system.
     * Result: spiroAtoms
     */
    static IntVector[] locateSpiroAtomIdxes(BitSet currentRingSystem,
                                            BitSet[] ringDesc,
                                            IntVector spiroAtoms,
                                            int[] flags) {
        int nsssr = currentRingSystem.length();
        // spiroRings is the actual collection of rings involved in the spiro relation
        // i.e. they shall be described by the spiroAtoms IntVector
        IntVector[] spiroRings = new IntVector[0];
        BitSet a,
        comm;
        comm = new BitSet(ringDesc[0].size());
        // comm starts empty, so or-ing ring i makes it equal to ring i. After the and, comm is a
        // subset of ring i, so or-ing ring i again below restores it.
        for (int i = 0, j; i < nsssr; ++i) {
            if (!currentRingSystem.get(i))
                continue;
            a = ringDesc[i];
            comm.or(a);
            for (j = i + 1; j < nsssr; ++j) {
                if (!currentRingSystem.get(j))
                    continue;
                else {
                    comm.and(ringDesc[j]);
                    // Exactly one shared atom marks a spiro junction. That atom gets flag 0x10000,
                    // and the ring pair is recorded under it.
                    if (comm.cardinality() == 1) {
                        int atom = comm.nextSetBit(0),
                            next;
                        flags[atom] |= 0x10000;
                        if ((next = spiroAtoms.indexOf(atom)) < 0) {
                            spiroAtoms.add(atom);
                            // the length of 'spiroAtoms' shall equal with the length of
                            // 'spiroRings' according to the appearance order of
                            // corresponding spiro atoms
                            if (spiroAtoms.size() > spiroRings.length) {
                                int sl = spiroAtoms.size();
                                IntVector[] newSR = new IntVector[sl];
                                System.arraycopy(spiroRings, 0, newSR, 0, sl-1);
                                spiroRings = newSR;
                            }
                            IntVector rings = new IntVector();
                            rings.add(i);
                            rings.add(j);
                            spiroRings[spiroAtoms.size()-1] = rings;
                        } else {
                            IntVector rings = spiroRings[next];
                            if (!rings.contains(i)) rings.add(i);
                            if (!rings.contains(j)) rings.add(j);
                        }
                    }
                    comm.or(a);
                }
            }
            comm.clear();
        }
        // null means no two rings of the system share exactly one atom.
        return spiroRings.length == 0 ? null : spiroRings;
    }

    /**
     * Service in the ring coordinate set up process. Corrects the position
     * of ring atoms connected directly in spiro relation to each other.
     *
     * The method places all spiro rings at equal angles around the spiro
     * atom and then moves each ring system away from the spiro atom along
     * the direction of its ring center.
     */
    static void rearrangeAndElongateSpiro(int spiroAtom,
                                          MoleculeGraph graph,
                                          BitSet currentRingSystem,
                                          BitSet[] ringDesc,
                                          IntVector spiroRings) {

        double delta;
        MolAtom atom = graph.getAtom(spiroAtom);
        int[] ringIdxes = spiroRings.toArray();
        int size = ringIdxes.length;
        BitSet[] substituent = new BitSet[size];
        double[][] cms = new double[size][];
        for (int i = 0; i < size; ++i) {
            substituent[i] = getSystemFromRing(ringIdxes[i], spiroAtom,
                                               currentRingSystem, ringDesc);
            // The spiro atom is cleared from each substituent so it stays fixed under both
            // transforms.
            substituent[i].clear(spiroAtom);
            cms[i] = calcCM(ringDesc[ringIdxes[i]], graph);
        }
        double angle,
               n = 2 * Math.PI / size,
               angle1;
        DPoint3 loc = atom.getLocation();
        angle1 = loc.angle2D(cms[0][0], cms[0][1]);
        CTransform3D ct = new CTransform3D();
        // Ring 0 stays put. The system of ring j is turned about the spiro atom so its center lies
        // at angle1 + j*2π/size, e.g. three rings end up 0°, 120° and 240° from the direction of
        // ring 0.
        for (int j = 1; j < size; ++j) {
            delta = angle1 + n * j;
            angle = loc.angle2D(cms[j][0], cms[j][1]);
            ct.setIdentity();
            ct.setRotation(0.0, 0.0, 1.0, delta - angle);
            ct.setRotationCenter(loc);
            transform(substituent[j], graph, ct);
        }
        // Recalculate center points
        for (int j = 0; j < size; ++j) {
            cms[j] = calcCM(ringDesc[ringIdxes[j]], graph);
            ct.setIdentity();
            ct.setTranslation(cms[j][0] - loc.x,
                              cms[j][1] - loc.y, 0);
            transform(substituent[j], graph, ct);
        }
    }

    /**
     * The function returns the atom set of the rings comprising
     * the current spiro substituted ring system.
     * The ring indicated by "ringIdx" belongs to this set.
     * The ring indexed by "ringIdx" must be spiro substituted on the spiroAtom.
     */
    static BitSet getSystemFromRing(int ringIdx, int spiroAtom,
                                    BitSet currentRingSystem,
                                    BitSet[] ringDesc) {
        // Works on a clone, so the caller's currentRingSystem is left unchanged.
        BitSet unchecked = (BitSet)currentRingSystem.clone();
        BitSet system = new BitSet();
        system.or(ringDesc[ringIdx]);
        unchecked.clear(ringIdx);
        int nsssr = currentRingSystem.length();
        boolean add;
        do {
            add = false;
            for (int i = 0; i < nsssr; ++i) {
                // Rings through the spiro atom are not crossed, so the set grows only on this
                // ring's side of the junction. The spiro atom itself stays in the result through
                // ringDesc[ringIdx].
                if (unchecked.get(i) && !ringDesc[i].get(spiroAtom) && 
                    system.intersects(ringDesc[i])) {
                    system.or(ringDesc[i]);
                    unchecked.clear(i);
                    add = true;
                }
            }
        } while (add);
        return system;
    }

    // Whether the given rings contain an atom fixed for partial clean
    static boolean hasAtomFixedPartialClean(BitSet currentRingSystem,
                                            int[][] ring,
                                            int[] flags) {
        // True as soon as any atom of any selected ring carries flag 0x200; false for an empty
        // selection.
        for (int i = currentRingSystem.length() - 1, j; i >= 0; --i) {
            if (!currentRingSystem.get(i))
                continue;
            int[] rng = ring[i];
            for (j = rng.length - 1; j >= 0; --j) {
                if ((flags[rng[j]] & 0x200) != 0)
                    return true;
            }
        }
        return false;
    }

/**
 * Set the 2D coordinates of a cage mul-cycle (root ring system) with regard
 * of a small atom subset (fixed) in the system.
 *
 */
    static boolean setRootSystemFromPartialInfo(MoleculeGraph mol, BitSet[] ringAtomSets, BitSet ringSystems,
                                                double[][] intAng, int[][] ringAtoms, BondTable btab,
                                                BitSet sgroupAtomSets, int[][] rings, BitSet sssrCT,
                                                IntVector[] molRings, IntVector[] molRootCages, boolean rootCageRings,
                                                String[] cisTransRingTemplateNames,
                                                int verbosity, PartialOptimization pO, int[] cyclicAtomFlags,
                                                boolean[] rootTemplateNeedCorrection) {

        if (verbosity > 1) System.err.println("setRootSystemFromPartialInfo ");
        int n = mol.getAtomCount();
        int[][] ctab = null;

        int fixedseed = -1;
        int nfixed = 0;
        // Ring atoms are gathered into sgroupAtomSets. An atom is checked before being set, so a
        // fixed atom shared by several rings counts once. fixedseed is the last fixed atom met.
        for (int i = ringSystems.nextSetBit(0); i >= 0; i = ringSystems.nextSetBit(i+1)) {
            if (ringSystems.get(i)) {
                int[] atomSets = ringAtoms[i];
                for (int j = atomSets.length-1; j >= 0; j--) {
                    int atom = atomSets[j];
                    if (!sgroupAtomSets.get(atom)) {
                        // 0x200: fixed atom flag
                        if ((cyclicAtomFlags[atom] & 0x200) != 0) {
                            fixedseed = atom;
                            nfixed++;
                        }
                    }

                    sgroupAtomSets.set(atom);
                }

            }
        }
        int k = sgroupAtomSets.cardinality();
        // Every atom is already fixed; the atoms are only marked as placed with z = 2.0, and
        // coordinates are kept.
        if (k <= nfixed) {
            int[] prs = new int[nfixed];
            int j = 0;
            for (int i = sgroupAtomSets.length()-1; i >= 0; i--)
                if (sgroupAtomSets.get(i))
                    prs[j++] = i;
            setZ(prs, mol, 2.0);
            return true;
        }

        // With one fixed atom, the system is laid out freely, then moved and turned so the fixed
        // atom keeps its position.
        if (nfixed == 1) {
            if (ctab == null)
                ctab = mol.getCtab();
            MolAtom a = mol.getAtom(fixedseed);
            DPoint3 p = a.getLocation();
            double[] c = setRingSystem(mol, ringAtomSets, ringSystems, sgroupAtomSets, ringAtoms, btab, sssrCT,
                    molRings, molRootCages, rootCageRings,
                    cisTransRingTemplateNames, cyclicAtomFlags, verbosity, pO, null);

            if (c == null)
                return false;

            int j = 0;
            for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1)) {
                // Java evaluates arguments left to right, so x and y are read in pairs. c is in
                // ascending atom index order, matching this walk.
                mol.getAtom(i).setXYZ(c[j++], c[j++], 2.0);
            }

            DPoint3 np = a.getLocation();
            CTransform3D tr = new CTransform3D();
            tr.setTranslation(p.x-np.x, p.y-np.y, 0);

            for (int i = 0; i < n; i++)
                if (sgroupAtomSets.get(i))
                    mol.getAtom(i).transform(tr, false);

            ringCoordsToIntang(mol, ringSystems, ringAtoms, ctab, btab, intAng);
            generateIntAngForLigands(fixedseed, ctab, btab, mol, intAng, rings, ringAtoms, ringAtomSets,
                    cyclicAtomFlags, false, rootTemplateNeedCorrection);

            int frseed = -1;
            double origa = 0;
            int first = -1;
            // frseed is the last neighbour already placed (z == 2.0); first is the last neighbour
            // not placed.
            for (int i : ctab[fixedseed]) {
                a = mol.getAtom(i);
                if (a.getZ() == 2.0) {
                    frseed = i;
                    origa = p.angle2D(a.getX(), a.getY());
                } else
                    first = i;
            }
            if (frseed >= 0 && first >= 0) {
                int b1 = btab.getBondIndex(frseed, fixedseed);
                int b2 = btab.getBondIndex(first, fixedseed);
                double a2 = intAng[b1][b2];
                a = mol.getAtom(first);
                double atoma = p.angle2D(a.getX(), a.getY());
                tr.setIdentity();
                // Rotate about the fixed atom by the gap between first's actual direction and
                // frseed's direction plus the stored interior angle a2.
                tr.setRotation(0, 0, 1., atoma - (origa + a2));
                tr.setRotationCenter(p);
                for (int i = 0; i < n; i++)
                    if (sgroupAtomSets.get(i))
                        mol.getAtom(i).transform(tr, false);
            }            
            return true;
        }

        // With several fixed atoms, starting coordinates are seeded, then optimized with the fixed
        // atoms pinned.
        generateNonFixedCordinates(ringSystems, mol, cyclicAtomFlags,
                ringAtoms, sgroupAtomSets);
        // atompack maps a molecule index to a packed index, or -1 outside the system.
        int[] atompack = new int[n];
        boolean[] fixedAtom = new boolean[k];
        double[] coord = new double[2*k];
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (sgroupAtomSets.get(i)) {
                atompack[i] = j;
                MolAtom a = mol.getAtom(i);
                if ((cyclicAtomFlags[i] & 0x200) != 0)
                    fixedAtom[j] = true;
                coord[2*j] = a.getX();
                coord[2*j++ +1] = a.getY();
            } else {
                atompack[i] = -1;
            }
        }
        int lb = mol.getBondCount();
        int[] e1 = new int[lb];
        int[] e2 = new int[lb];
        int ka = 0;
        // Only bonds inside the system are kept, renumbered to packed indices; the arrays are then
        // trimmed to ka.
        for (int i = 0; i < lb; i++) {
            MolBond b = mol.getBond(i);
            int a1 = mol.indexOf(b.getAtom1());
            int a2 = mol.indexOf(b.getAtom2());

            if (sgroupAtomSets.get(a1) && sgroupAtomSets.get(a2)) {
                e1[ka] = atompack[a1];
                e2[ka++] = atompack[a2];
            }
        }
        int[] se1 = new int[ka];
        System.arraycopy(e1, 0, se1, 0, ka);
        e1 = se1;

        int[] se2 = new int[ka];
        System.arraycopy(e2, 0, se2, 0, ka);
        e2 = se2;

        int[] nit = new int[1];
        nit[0] = 0;
        double[] gr = new double[coord.length];
        pO.eP1 = e1;
        pO.eP2 = e2;
        pO.fixed = fixedAtom;
        pO.btab = mol.getBondTable();
        try {
            pO.frprmin(coord, null, 0.00001, nit, gr, System.currentTimeMillis());
        } catch (Exception e) {
            return false;
        }

        // Optimized coordinates are written only if every ring stays convex at its non-fixed
        // atoms. Otherwise the seeded coordinates remain and true is still returned.
        boolean convex = ringCoordsAreConvex(coord, atompack, ringSystems, ringAtoms, cyclicAtomFlags);
        int idx = 0;
        if (convex) {
            for (int i = 0; i < n; i++) {
                if (sgroupAtomSets.get(i)) {
                    mol.getAtom(i).setXYZ(coord[idx*2], coord[idx*2+1], 2.0);
                    if ((cyclicAtomFlags[i] & 0x200) == 0)
                        cyclicAtomFlags[i] |= 0x200;
                    idx++;
                }
            }
        }
        return true;
    }



    //tests whether each ring is convex at its non-fixed atoms, using the packed coordinates
    static boolean ringCoordsAreConvex(double[] coord, int[] atompack, BitSet ringSystems, int[][] ringAtoms,
                                       int[] cyclicAtomFlags) {
        for (int i = ringSystems.nextSetBit(0); i >= 0; i = ringSystems.nextSetBit(i+1)) {
            int[] atoms = ringAtoms[i];
            double[] ringCoord = new double[atoms.length*2];
            for (int j = atoms.length-1; j >= 0; j--) {
                // Every ring atom must be in the packed set; a -1 index would address outside
                // coord.
                int idx = atompack[atoms[j]];
                ringCoord[j*2] = coord[idx*2];
                ringCoord[j*2+1] = coord[idx*2+1];
            }

            for (int j = atoms.length-1; j >= 0; j--) {
                if ((cyclicAtomFlags[atoms[j]] & 0x200) == 0) {
                    if (!isConvex(j, ringCoord))
                        return false;
                }
            }

        }
        return true;
    }


    /**
     * Generate starting coordinates for the non-fixed atoms
     *
     */
    static void generateNonFixedCordinates(BitSet mulCyclesContinuousAtomIdx, MoleculeGraph mol,
                                           int[] cyclicAtomFlags, int[][] cyclicAtoms, BitSet root) {
        int nrc = mulCyclesContinuousAtomIdx.cardinality();
        // Only a single-ring system is seeded; with no ring, nextSetBit gives -1.
        if (nrc > 1) return;
        int lring = mulCyclesContinuousAtomIdx.nextSetBit(0);

        int[] atompack = cyclicAtoms[lring];
        lring = atompack.length;
        double[] rcoords = new double[lring*2];
        idealPolygon(rcoords);

        double[] res = new double[lring*2];
        int idx = 0;
        // Polygon points are reordered to root's ascending order. Each root atom must be in the
        // ring, and root may not outnumber it.
        for (int i = root.nextSetBit(0); i >= 0; i = root.nextSetBit(i+1)) {
            int aidx = indexOf(atompack, i);
            res[idx++] = rcoords[aidx*2];
            res[idx++] = rcoords[aidx*2+1];
        }
        rcoords = res;

        fitCoordinatesToAtoms(rcoords, atompack, mol, cyclicAtomFlags, root);

        idx = 0;
        for (int i = root.nextSetBit(0); i >= 0; i = root.nextSetBit(i+1)) {
            MolAtom a = mol.getAtom(i);

            // idx advances for every root atom so it stays aligned with rcoords, even where an
            // atom is skipped.
            if (a.getZ() != 2.0 && (cyclicAtomFlags[i] & 0x200) == 0)
                a.setXYZ(rcoords[idx*2], rcoords[idx*2+1], 2.0);
            idx++;
        }
    }


    /**
     * Fit the attached ligand atoms of the original ring system to the ideal
     * polygon coordinates
     *
     */
    static void fitCoordinatesToAtoms(double[] rcoords, int[] ringatoms, MoleculeGraph mol,
                                      int[] cyclicAtomFlags, BitSet root) {
        int n = ringatoms.length;
        BitSet fixed = new BitSet(cyclicAtomFlags.length);
        for (int i = 0; i < n; i++) {
            int idx = ringatoms[i];

            // Atoms already flagged fixed or placed (z == 2.0) anchor the fit; the first two
            // anchors are passed on.
            if ((cyclicAtomFlags[idx] & 0x200) != 0 || mol.getAtom(idx).getZ() == 2.0) {
                fixed.set(idx);
            }
        }
        int f = fixed.nextSetBit(0);
        attachWOB(f, fixed.nextSetBit(f+1), rcoords, root, fixed, true, mol, 0);
    }

    /**
     * Calculate the 2D coord for a multi-cycle (root ring system).
     * @param mol Molecule to modify
     * @param ringAtomSets the cyclicAtoms but represented in bit considering the
     * entire molecule size
     * @param ringSystems  BitSet containing the indexes of the rings
     * @param ringAtoms int[][] containing the atom idexes of the rings
     * @param btab complete Bond Information
     * @param trRings BitSet containg the bond that are cis/trans stereo
     * @param molRings alread cleared up Rings (Outrings)
     * @param molRootCages already cleared up Root Cycle
     * @param rootCageRings if false, a single ring is handled as a simple ring
     * @param linearTemplates String [] of template names
     * @param verb int representing the verbosity of the program
     * @param cyclicAtomFlags int[] containing the clean2d atom flags
     * @param sgroupAtomSets BitSet collecting the atom indexes of the multi cycle
     * @param pO optimization used for the coordinates
     * @param rootTemplateNeedCorrection set to false when a template was used, may be null
     * @return double [] containing the coord of the atoms
     */

    static double[] setRingSystem(MoleculeGraph mol, BitSet[] ringAtomSets, BitSet ringSystems, BitSet sgroupAtomSets,
                            int[][] ringAtoms, BondTable btab, BitSet trRings,
                            IntVector[] molRings, IntVector[] molRootCages, boolean rootCageRings,
                            String[] linearTemplates, int[] cyclicAtomFlags, int verb,
                            PartialOptimization pO, boolean[] rootTemplateNeedCorrection) {
        if (verb > 2) System.err.println("\tRings in system "+ringSystems.toString());

        // Only the distinction between one ring and more is kept.
        int numOfRootRings = ringSystems.cardinality();
        if (numOfRootRings == 1) {
            numOfRootRings = 1;
        }
        else {
            numOfRootRings = 0;
        }

        //if only one ring is there and it has a cis/trans stereo bond.... call it
        if (numOfRootRings == 1 && !rootCageRings) {
            if (verb > 2) System.err.println("\tTry one ring with cis trans ");

            int ric = ringSystems.nextSetBit(0);
            int[] prts = ringAtoms[ric];

            double[] res = singleRingCoordinate(mol, prts, trRings, btab, verb);


            sgroupAtomSets.or(ringAtomSets[ric]);
            // Reorder the polygon from ring order into ascending atom index order, the order
            // callers read coordinates in. This requires every atom of sgroupAtomSets to be in the
            // ring.
            double[] rc = new double[res.length];
            int idx = 0;
            for (int ia = sgroupAtomSets.nextSetBit(0); ia >= 0; ia = sgroupAtomSets.nextSetBit(ia+1)) {
                int aidx = indexOf(prts, ia);
                rc[2*idx] = res[2*aidx];
                rc[2*idx+1] = res[2*aidx+1];
                idx++;
            }
            return rc;
        }
        //else
        int nd = 0;
        int ns = 0;
        int n = mol.getAtomCount();
        // Atoms are tagged with z == 10.0 to select the system. ns counts only atoms not already
        // at 10.0, so plist and the later loop over z == 10.0 agree only if no other atom holds
        // 10.0 on entry.
        for (int i = ringSystems.nextSetBit(0); i >= 0; i = ringSystems.nextSetBit(i+1)) {
            int[] prts = ringAtoms[i];
            sgroupAtomSets.or(ringAtomSets[i]);
            for (int j = prts.length-1; j >= 0; j--) {
                int idx = prts[j];
                // z == 10.0 marks the atoms of the multi-cycle
                if (mol.getAtom(idx).getZ() != 10.0)  {
                    mol.getAtom(idx).setZ(10.0);
                    ns++;
                }
            }
        }

        //Create molecule with only multi-cycle atoms and connecting bonds
        SelectionMolecule selMol = new SelectionMolecule();
        int[] plist = new int[ns];
        BitSet frontera = new BitSet(ns);

        int idx = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);

            // plist[i] is read as the molecule index of tMol atom i. frontera marks, by the same
            // packed index, system atoms that have a neighbour outside the system.
            if (a.getZ() == 10.0) {
                selMol.add(a);
                if (isHeavy(a))
                    nd++;
                plist[idx] = i;
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (a.getLigand(j).getZ() != 10.0) {
                        frontera.set(idx);
                        break;
                    }
                }
                idx++;
            }
        }
        int lb = mol.getBondCount();
        for (int i = 0; i < lb; i++) {
            MolBond b = mol.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();

            if (a1.getZ() == 10.0 && a2.getZ() == 10.0)
                selMol.add(b);
        }

        //we create a Molecule from the selection molecule and we
        //calculate the coords of the mulcycle
        Molecule tMol = new Molecule();
        selMol.clonecopy(tMol);

        SSSWorkAround(tMol);
        //all the same paremeters are based on tMol
        tMol.setDim(0);
        lb = tMol.getBondCount();

        BitSet tr = new BitSet(lb);
        //check the bonds:
        for (int i = 0; i < lb; i++) {
            MolBond b = tMol.getBond(i);
            MolAtom a1 = b.getAtom1();
            int idx1 = tMol.indexOf(a1);
            MolAtom a2 = b.getAtom2();
            int idx2 = tMol.indexOf(a2);
            // l1 and l2 are a neighbour on each end other than the bond partner. Only double bonds
            // with both give a cis/trans reference.
            MolAtom l1 = a1.getBondCount()>1?(a1.getLigand(0) == a2 ? a1.getLigand(1) : a1.getLigand(0)):null;
            MolAtom l2 = a2.getBondCount()>1?(a2.getLigand(0) == a1 ? a2.getLigand(1) : a2.getLigand(0)):null;
            if (l1 != null && l2 != null && b.getType() == 2) {
                int cbond = btab.getBondIndex(plist[idx1], plist[idx2]);
                // 0xc0: cis/trans stereo flags of the bond
                if ((b.getFlags() & 0xc0) != 0) {
                    int il1 = tMol.indexOf(l1);
                    int il2 = tMol.indexOf(l2);
                    MolBond cb = mol.getBond(cbond);
                    b.setFlags(cb.transformCT(mol.getAtom(plist[il1]), mol.getAtom(plist[il2]), cb.getFlags()));
                } else {
                    if (trRings.get(cbond)) tr.set(i);
                }
            } else
                b.setFlags(b.getFlags() & ~0xc0);
        }

        // The multicenter layout is tried only when the system has atoms passing isHeavy and no
        // multicenter group exists yet.
        if (nd != 0 && !hasMulticentSGroup(sgroupAtomSets, (Molecule) mol)) {
            if (verb > 2) System.err.println("\tCONVERT to MULTICENTER");
            if (changeToAndCleanMulticenter(tMol, mol, ringAtomSets, plist, pO, verb)) {
                if (verb > 2) System.err.println("\tMULTICENTER clean successful");
                // 0x4000: centered cycle flag
                for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1))
                    cyclicAtomFlags[i] |= 0x4000;
                return getMolCoordinates(tMol);
            } else {
                if (verb > 2) System.err.println("\tMULTICENTER clean fail or not necessary");
            }
        }

        // Bonds minus atoms plus one is the cycle rank of a connected graph; 10 atoms and 11 bonds
        // give 2. When the listed ring count differs, the system is treated as a cage. For
        // example, 8 atoms and 9 bonds give 2, so three listed rings take the cage path.
        int nr = tMol.getBondCount() - tMol.getAtomCount() + 1;

        boolean ortzo = ringSystems.cardinality() != nr;

        if (verb > 2) System.err.println("\tCAGE root system "+ortzo+" common bonds "+tr.toString());

        if (ortzo) {
            boolean[] fixed = new boolean[1];
            if (!setCoordinatesFromCageTemplates(tr, frontera, tMol, molRootCages, fixed, verb)) {
                if (verb > 1)
                    System.err.println("\tcage root template not found\n");
                setCoordinatesForCageRingSystem(tr, frontera, tMol, pO, verb);
            } else {
            	if (rootTemplateNeedCorrection != null) rootTemplateNeedCorrection[0] = false;
            }

            // 0x2000: cage system flag
            for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1))
                cyclicAtomFlags[i] |= 0x2000;
            if (fixed[0]) {
                // 0x200000: root cage template flag
                for (int i = sgroupAtomSets.nextSetBit(0); i >= 0; i = sgroupAtomSets.nextSetBit(i+1))
                    cyclicAtomFlags[i] |= 0x200000;
            }
            return getMolCoordinates(tMol);
        }


        if (setCoordinatesFromTemplates(tr, null, tMol, molRings, linearTemplates, verb)) {
            if (verb > 0)
                System.err.println("\tCoordinate set from template");
            if (rootTemplateNeedCorrection != null) rootTemplateNeedCorrection[0] = false;
            return getMolCoordinates(tMol);
        }

        buildFromSimpleRings(tMol, tr, pO, verb);
        if (verb > 0) System.err.println("\tCoordinate set from simple rings");
        return getMolCoordinates(tMol);
    }


    static double[] getMolCoordinates(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        double[] res = new double[n*2];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            res[2*i] = a.getX();
            res[2*i+1] = a.getY();
        }
        return res;
    }



    /**
     * Set coordinates to the molecule for root cage based rings.
     * @param trRing contains bond with true double bond stereo
     * @param mol ring system molecule
     */

    static void setCoordinatesForCageRingSystem(BitSet trRing, BitSet frontera, MoleculeGraph mol, PartialOptimization pO, int verb) {
        if (verb > 1) System.err.println("setCoordinatesForCageRingSystem ");
        int[] rc = getLargestSet(trRing, frontera, mol);

        if (rc == null) {
            if (verb > 1) System.err.println("getLargestSet fail");
            // Fallback is the first SSSR ring.
            rc = mol.getSSSR()[0];
        }

        double[] coords = new double[rc.length*2];
        idealPolygon(coords);

        for (int i = 0; i < rc.length; i++) {
            mol.getAtom(rc[i]).setXYZ(coords[2*i], coords[2*i+1], 2.0);
        }

        int[][] allRings = mol.getSSSR();
        int nrings = allRings.length;
        int amount = mol.getAtomCount();

        //place the atoms of the other rings until every atom is fixed
        while (getFixedAtomCount(mol) != amount) {
            BitSet rootCages = getFixedIdxSet(mol);
            for (int i = 0; i < nrings; i++) {
                int[] ringAtomSubsets = convertContinuousAtomIndex(allRings[i], rootCages);

                if (ringAtomSubsets != null)
                    arrangeAtomsInLine(ringAtomSubsets, mol);
            }
        }
        if (checkMolCollapsion(mol)) {
            correctStructure(mol);
        }

        // Optimization runs only when bond lengths fail the check at 1.848.
        if (!bondLengthAcceptable(1.8479999999999999, mol)) {
            if (verb > 4) System.err.println("setCoordinatesForCageRingSystem optimalization");
            optimizeMolecule(mol, null, pO, 0, 0, verb);
        }

    }

    /**
     * Get the outring of the cage ring
     * @param bTr contains bond with true double bond stereo
     * @param fr frontier atoms of the ring system
     * @param mol ring system molecule
     */

    static int[] getLargestSet(BitSet bTr, BitSet fr,  MoleculeGraph mol) {
        int[][] ctab = mol.getCtab();

        int a = 0;
        // Start the search on the first stereo bond's atom, else on the first frontier atom, else
        // on atom 0.
        if (bTr != null && bTr.cardinality() > 0)
            a = mol.indexOf(mol.getBond(bTr.nextSetBit(0)).getAtom1());
        else
            if (fr != null && fr.cardinality() > 0)
                a = fr.nextSetBit(0);

        IntVector ret = new IntVector();
        BitSet visited = new BitSet();
        IntVector current = new IntVector();
        current.add(0);  //step count
        current.add(0);  //frontera
        if (getLargestRing(a, -1, ctab, current, visited, ret, fr, 10000)) {
            // Drop the frontier count so only the ring's atom indices remain.
            ret.remove(0);
            return ret.toArray();
        }
        return null;
    }

    /**
     * Depth-first search over simple paths from the start atom for the longest closed ring.
     * current holds [step count, frontier atom count, path atoms...]; ret holds [frontier count,
     * path atoms...] of the best ring so far. The step count is never decremented on backtracking,
     * so limit caps the whole search; passing it returns false all the way up. fr must not be null
     * here.
     */
    static boolean getLargestRing(int next, int prev, int[][] ctab, IntVector current, BitSet visited, IntVector ret, BitSet fr, int limit) {
        if (visited.get(next)) {
            // A ring closes when the search returns to the path start, current.get(2). Path
            // lengths compare as current.size()-1 against ret.size(), because ret lacks the step
            // slot. On a tie, the ring with more frontier atoms wins. For current [9, 1, 3, 5, 7,
            // 8] returning to 3, ret becomes [1, 3, 5, 7, 8], a four-atom ring.
            if (current.size() > 2 && current.get(2) == next && (((current.size()-1) > ret.size()) ||
                    ((current.size()-1) == ret.size() && ret.get(0) < current.get(1)))) {
                ret.clear();
                ret.addAll(current);
                ret.remove(0);
            }
            return true;
        }

        current.add(next);
        int d = current.get(0);
        if (d > limit) return false;
        current.set(0, ++d);
        visited.set(next);

        int f = current.get(1);
        if (fr.get(next)) {
            f++;
            current.set(1, f);
        }

        int[] conn = ctab[next];
        for (int i = 0; i < conn.length; i++) {
            if (conn[i] == prev) continue;
            if (!getLargestRing(conn[i], next, ctab, current,visited, ret, fr, limit)) return false;
        }
        // Undo this atom's path entry, visited mark and frontier count so sibling branches can
        // pass through it again.
        current.remove(current.size()-1);
        visited.clear(next);
        f = current.get(1);
        if (fr.get(next)) {
            f--;
            current.set(1, f);
        }
        return true;
    }

    /**
     * Cleans g in 2D around heavy atoms whose neighbours each lie in at least two SSSR rings, with
     * neighbours mapped through atomMap. Returns false when there is no such atom, when no
     * remaining fragment has a ring, or when no fragment is linked to a removed atom. Otherwise it
     * returns the result of clean and writes the coordinates back to g.
     */
    static boolean changeToAndCleanMulticenter(MoleculeGraph g, MoleculeGraph tg,
                                        BitSet[] ssrAtoms, int[] atomMap,
                                        PartialOptimization po, int cleanerr) {

        Molecule clone = (Molecule) g.clone();
        int i, nAtoms = clone.getAtomCount();
        for (i = nAtoms - 1;i >= 0;--i) {
            // Each atom's Z holds its own index so atoms can be traced back to g after removals
            // and fragment splitting. Later code reads fragment atoms' Z as their index in g.
            clone.getAtom(i).setZ(i);
        }
        BitSet[] cutAtoms=new BitSet[nAtoms];
        int[][] ctab = g.getCtab();
        int ncut=0;
        boolean[] cut = new boolean[nAtoms];

        //remove atoms (and bonds)
        for (i = nAtoms - 1;i >= 0;--i) {
            MolAtom at = clone.getAtom(i);
            int[] jc=ctab[i];
            int[] ja=convert(jc,atomMap);
            if (isHeavy(at) && idxesInMoreSSSR(ja, ssrAtoms)) {
                BitSet fatomset = new BitSet(nAtoms);
                int k;
                for (k = jc.length - 1;k >= 0;--k) {
                    fatomset.set(jc[k]);
                }
                cut[i]=true;
                clone.removeAtom(i);
                // cutAtoms is filled in descending atom order. The loop that builds na walks the
                // same order with kk, so cutA[kk] belongs to the kk-th cut atom met from the top.
                cutAtoms[ncut++]=fatomset;
            }
        }
        if (ncut<1) return false;
        BitSet[] cutA=new BitSet[ncut];
        System.arraycopy(cutAtoms,0,cutA,0,ncut);
        MoleculeGraph[] fragments = clone.findBasicFrags(SelectionMolecule.
                class);
        int nf = fragments.length;
        int k;
        boolean tmpb = false;
        for (k = 0;k < nf && !tmpb;++k) {
            if (fragments[k].getSSSR().length != 0) {
                tmpb = true;
            }
        }
        if (!tmpb) return false;
        int err = 0;

        if (nf == 1) {
            // only one ring system: detach the heavy atoms, clean, then put them back
            clone = (Molecule) g.clone();
            BitSet atoms = new BitSet();
            List bonds = new ArrayList();
            int ad = 0;
            MolAtom one = null;
            for (i = nAtoms - 1;i >= 0;--i) {
                MolAtom at = clone.getAtom(i);
                if (isHeavy(at)) {
                    ad++;
                    one = at;
                    int[] js = ctab[i];
                    for (int ii = at.getBondCount() - 1;ii >= 0;--ii) {
                        MolBond bond = at.getBond(ii);
                        bonds.add(bond);
                        clone.removeBond(bond);
                        // This relies on ctab[i][ii] being the neighbour across the atom's bond
                        // ii; removeBond runs after getBond, so the index still matches.
                        atoms.set(js[ii]);
                    }
                }
            }
            boolean ret = clone.clean(2, null);
            double[] center=calcCM(atoms,clone);
            // A lone heavy atom is placed at calcCM's point for its former neighbours. With two or
            // more heavy atoms, the bonds are restored and optimized instead.
            if (ad == 1) {
                one.setXYZ(center[0],center[1],0.0);
            } else {
                for (i = bonds.size() - 1;i >= 0;--i) {
                    clone.add((MolBond) bonds.get(i));
                }
                int[] flags=new int[nAtoms];
                for (i = 0;i < nAtoms;++i) {
                    flags[i] = isHeavy(clone.getAtom(i))?0:1;
                }
                optimizeMolecule(clone, flags, po, 8, 1, cleanerr);
            }
	    // The copy is by index, which is valid because clone is a full clone of g.
	    copyMolCoordinates(clone,g);
            return ret;
        }
        else {
            // we have more ring systems
            clone=(Molecule)g.clone();
            for (k=0;k<nf;++k) {
                MoleculeGraph f=fragments[k];
                int na = f.getAtomCount();
                for (i = na-1;i>=0;--i) {
                    // The new clone's atoms get their fragment number as Z. Fragment atoms still
                    // carry their index in g from the first clone, so Z is only a scratch value
                    // here.
                    clone.getAtom( (int) f.getAtom(i).getZ()).setZ(k);
                }
            }
            removeCTStereo(clone);
            MulticenterSgroup[] groups = new MulticenterSgroup[nf];
            BitSet[] fa=new BitSet[nf];
            for (k = 0; k < nf; ++k) {
                groups[k]=new MulticenterSgroup(clone);
                BitSet fset = new BitSet();
                MoleculeGraph f = fragments[k];
                for (i = f.getAtomCount() - 1; i >= 0; --i) {
                    int atn = (int) f.getAtom(i).getZ();
                    fset.set(atn);
                    clone.setSgroupParent(clone.getAtom(atn),groups[k],true);
                }
                groups[k].addCentralAtom();
                fa[k] = fset;
            }
            int kk=0;
            BitSet[] na=new BitSet[ncut];
            BitSet atoms=new BitSet(nAtoms);
            // na[kk] keeps only those neighbours of a cut atom that share a fragment with at least
            // one other neighbour of the same atom. For example, two neighbours in fragment 0 and
            // one in fragment 1 keep just the two.
            for (i=nAtoms-1;i>=0;--i) {
                if (cut[i]) {
                    BitSet atoms1=new BitSet(nAtoms);
                    for (k=nf-1;k>=0;--k) {
                        atoms.clear();
                        atoms.or(fa[k]);
                        atoms.and(cutA[kk]);
                        if (atoms.cardinality()>1) atoms1.or(atoms);
                    }
                    na[kk++]=atoms1;
                }
            }
            int kc=0;
            IntVector toc=new IntVector();
            for (i=nAtoms-1;i>=0;--i) {
                MolAtom at=clone.getAtom(i);
                if (cut[i]) {
                    toc.clear();
                    int[] ja=ctab[i];
                    // Bonds are visited from the last one down, so removing bond k leaves bonds
                    // 0..k-1 and ja[k] aligned.
                    for (k=at.getBondCount()-1;k>=0;--k) {
                        int z = (int)at.getLigand(k).getZ();
                        int i1=ja[k];
                        // The bonds into one fragment are replaced below by a single type 9 bond
                        // to that fragment's central atom. toc keeps each fragment once.
                        if (na[kc].get(i1)) {
                            clone.removeBond(at.getBond(k));
                            if (!cut[i1]) {
                                if (!toc.contains(z)) toc.addElement(z);
                            }
                        }
                    }
                    for (int i1=toc.size()-1;i1>=0;--i1) {
                        MolAtom ca = groups[toc.get(i1)].getCentralAtom();
                        clone.add(new MolBond(at,ca,9));
                    }
                    kc++;
                }
            }
            err=0;
            // Fragments whose central atom got no bond are ungrouped again, and err counts them.
            // When none is linked to a cut atom, the method gives up.
            for (k=nf-1;k>=0;--k) {
                MolAtom ca = groups[k].getCentralAtom();
                if (ca.getBondCount()==0) {
                    groups[k].removeAtom(ca);
                    clone.ungroupSgroup(groups[k]);
                    ++err;
                }
            }
            if (nf==err) return false;
            boolean ret=clone.clean(2, null);
	    copyMolCoordinates(clone,g);
            return ret;
        }
    }

    /**
     * Returns true only if every index of ia is in at least two of the sets. An empty ia gives
     * true.
     */
    static boolean idxesInMoreSSSR(int[] ia,BitSet[] bis) {
        int i,j, v;
        int l=ia.length;
        for (i = 0;i < l;++i) {
            v=0;
            for (j = 0; j<bis.length && v<2; ++j) {
                if (bis[j].get(ia[i])) v++;
            }
            if (v<2) return false;
        }
        return true;
    }

    static boolean inTheSameRing(int i0, int i1,BitSet[] bs) {
        int i;
        for (i=0;i<bs.length;++i) {
            if (bs[i].get(i0) && bs[i].get(i1)) return true;
        }
        return false;
    }

    /**
     * Copies locations by index for every atom of dg, so sg needs at least as many atoms. Every
     * destination Z is reset to 2, overwriting any scratch values.
     */
    static void copyMolCoordinates(MoleculeGraph sg, MoleculeGraph dg) {
        int i, n = dg.getAtomCount();
        DPoint3 dp=new DPoint3();
	for (i=0;i<n;++i) {
	    MolAtom da=dg.getAtom(i);
	    sg.getAtom(i).getLocation(dp);
	    da.setLocation(dp);
	    da.setZ(2);
	}
    }

    static void buildFromSimpleRings(MoleculeGraph g, BitSet cb,
                                      PartialOptimization po, int cleanerr) {
        // If joining from single rings fails, Z is reset to 0 and each ring is placed separately.
        // Either way, a collapsed result is corrected and over-long bonds lead to optimization.
        if (cleanerr > 2) {
            System.err.println("\tTry build system from single rings, common bonds " + cb);
        }
        int[][] cssr = g.getCSSR();
        sortCSSR(cssr);
        if (!joinFromSingleRings(g, cssr, cb, po, cleanerr)) {
            if (cleanerr > 4) {
                System.err.println("\tjoin from single rings failed");
            }
            setZ(g, 0.0);
            singleRingCoordinates(g, cssr, cb, cleanerr);
        } else {
            if (cleanerr > 2) System.err.println("\tjoinFromSingleRings success");
        }
        if (checkMolCollapsion(g)) {
            correctStructure(g);
        }
        // largest accepted bond length
        if (!bondLengthAcceptable(1.8479999999999999, g)) {
            if (cleanerr > 4) System.err.println("\tbuildFromSimpleRings optimalization");
            int n = g.getAtomCount();
            int[] flags = new int[n];

            for (int i = g.getBondCount() - 1; i >= 0; --i) {
                if (!cb.get(i)) {
                    continue;
                }
                MolBond bond = g.getBond(i);
                // Only atoms on the common bonds in cb are flagged with 1.
                flags[g.indexOf(bond.getAtom1())] |= 1;
                flags[g.indexOf(bond.getAtom2())] |= 1;
            }
            optimizeMolecule(g, flags, po, 12, 1, cleanerr);
        }
    }

    static boolean setCoordinatesFromTemplates(BitSet cb,
                                                BitSet bsz, Molecule mol,
                                                IntVector[] invector,
                                                String[] tf, int cleanerr) {
        if (cleanerr > 2) System.err.println("\tTry from templates ");
        int ii = calcInvariant(mol);
        Molecule mt = new Molecule();
        // User files come first, with invector slots from 0. Built-in files follow at offset
        // tf.length, so invector must have room for both lists.
        return checkTemplateFiles(tf, false, 0, ii, mt, mol, cb, bsz, invector,
                                  null, cleanerr) ||
                checkTemplateFiles(TEMPLATEFILES, true, tf.length, ii, mt, mol, cb, bsz,
                                   invector, null, cleanerr);
    }

    static boolean setCoordinatesFromCageTemplates(BitSet cb,
                                                    BitSet bsz, Molecule mol,
                                                    IntVector[] invector,
                                                    boolean[] swap,
                                                    int cleanerr) {
        if (cleanerr > 2) System.err.println("\tTry from cage templates ");
        int ii = calcInvariant(mol);
        Molecule mt = new Molecule();
        return checkTemplateFiles(CAGETEMPLATEFILES, true, 0, ii, mt, mol, cb, bsz,
                                  invector, swap, cleanerr);
    } // 1: print template file errors

    static boolean checkTemplateFiles(String[] tf,
                                       boolean internal, int off,
                                       int ii, Molecule sal, Molecule mol,
                                       BitSet cb, BitSet bsz,
                                       IntVector[] invector, boolean[] swap, int cleanerr) {
        int[] pos = new int[1];
        try {
            int ntf = tf.length;
            for (int i = 0; i < ntf; ++i) {
                pos[0] = 0;
                InputStream is = null;
                if (internal) {
                    is = Environment.getResourceAsStream(Molecule.class, tf[i]);
                } else {
                    try {
                        is = new FileInputStream(tf[i]);
                    } catch (FileNotFoundException ex) {}
                }
                // A missing file is skipped. The last file of a list is never reported, even with
                // Error set.
                if (is == null) {
                    if (i != ntf - 1 && Error == 1)
                        System.err.println("Cannot find template file " + tf[i]);
                    continue;
                }

                MolInputStream mis = new MolInputStream(is);
                MRecordImporter imp = new MRecordImporter(mis, null);
                if (invector[i + off] == null)
                    invector[i + off] = new IntVector();
                IntVector iv = invector[i + off];
                if (cleanerr > 5) System.err.println("Use template file " + tf[i]);
                while (locateTarget(imp, sal, iv, pos, ii)) {
                    if (cleanerr > 3)
						System.err.println("Found a possible template");
                    if (swap != null)
                        swap[0] = needToRearrangeBond(sal);
                    if (matchTarget(mol, sal, cb, bsz, cleanerr)) {
                        if (cleanerr > 3) System.err.println(
                                "\tCoordinate set from template");
                        mis.close();
                        return true;
                    }
                }
                mis.close();
            }
        } catch (IOException ex) {
            if (Error == 1) {
                System.err.println("Error in template file");
                ex.printStackTrace();
            }
        } catch (MRecordParseException ex) {
            if (Error == 1) {
                System.err.println("Error in template file");
                ex.printStackTrace();
            }
        }
        return false;
    }

    static boolean needToRearrangeBond(Molecule sal) {
        String name = sal.getName();
        // The name comparison ignores case. A null name gives false.
        return name != null && name.toLowerCase().equals("adamantane");
    }

    /**
     * A cheap prefilter, not a proof of match: s is the sum of degrees and p their product, which
     * wraps on overflow and becomes 0 if any atom is isolated. For a six-ring, s = 12 and p = 64.
     * Different graphs can share the value, so matchTarget does the real check.
     */
    static int calcInvariant(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int nn = mol.getBondCount();
        int s = 0;
        int p = 1;
        for (int i = 0; i < n; ++i) {
            int vz = mol.getAtom(i).getBondCount();
            s += vz;
            p *= vz;
        }
        return s | p | (n * 1013904223) | (1664525 * nn + 1013904223);
    }

    /**
     * iv caches one invariant per record of the current file. 0 means not yet computed, and
     * Integer.MAX_VALUE as the last element marks a file read to its end. pos[0] is the next
     * record index and must match the importer's position. target holds a valid record only when
     * true is returned.
     */
    static boolean locateTarget(MRecordImporter imp, Molecule target, IntVector iv,
                                 int[] pos, int ii)
            throws MRecordParseException, MolFormatException, IOException {
        int i = pos[0];
        if (iv.size() == 0 || iv.lastElement() != Integer.MAX_VALUE) {
            boolean stop = true;
            while (stop) {
                boolean npossible = false;
                int s = iv.size();
                if (i >= s || iv.get(i) == 0) {
                    // An uncached record is always read into target to compute its invariant. Its
                    // contents are kept only if the invariant matches.
                    stop = imp.readMol(target) != null;
                    if (!stop) {
                        iv.setSize(i + 1);
                        iv.setElementAt(Integer.MAX_VALUE, i);
                        return false;
                    }
                    npossible = true;
                    if (i >= s) iv.setSize(i + 1);
                    int ttf = calcInvariant(target);
                    iv.setElementAt(ttf, i);
                }
                if (iv.get(i) == ii) {
                    if (!npossible) stop = imp.readMol(target) != null;
                    if (stop) {
                        pos[0] = i + 1;
                        return true;
                    }
                } else {
                    if (!npossible) stop = imp.skipRecord() != null;
                }
                ++i;
            }
            return false;
        } else {
            int last = iv.size() - 1;
            while (i < last) {
                if (iv.get(i) == ii) {
                    imp.readMol(target);
                    pos[0] = i + 1;
                    return true;
                }
                imp.skipRecord();
                ++i;
            }
            pos[0] = last;
            return false;
        }
    }

    /**
     * Matching is topology only: atom, bond, hybridization and charge types are ignored. A match
     * whose bsz atoms all map onto the template perimeter wins at once. Otherwise the last match
     * that passed cisTransMatch is used.
     */
    static boolean matchTarget(Molecule e, Molecule t, BitSet cb, BitSet bsz,
                                int cleanerr) {
        SubstructureSearch searcher;
        if (cleanerr > 8) System.err.println("Match target start ");
        int nsz = bsz == null ? 0 : bsz.cardinality();
        int n = e.getAtomCount();
        searcher = new SubstructureSearch();
        searcher.setQuery(e);
        searcher.setTarget(t);
        searcher.setIgnoreAtomType(true);
        searcher.setIgnoreBondType(true);
        searcher.setIgnoreHybridization(true);
        searcher.setIgnoreCharge(true);
        boolean cont = true;
        int[] bestMatch = null;
        int[] result = null;
        for (cont = searcher.findFirst(); cont; cont = searcher.findNext()) {
            if (cleanerr > 8) System.err.println("Try  match ");
            result = searcher.getResult();
            if (!cisTransMatch(e, t, result, cb)) {
                continue;
            }
            if (bestMatch == null) {
                bestMatch = new int[n];
            }
            System.arraycopy(result, 0, bestMatch, 0, n);
            if (nsz == 0 || ligandConnectionsAtPerimeter(t, result, bsz) == nsz) {
                if (cleanerr > 7) System.err.println("Match target found");
                setCoordinates(e, t, result);
                return true;
            }
        }
        if (bestMatch != null) {
            setCoordinates(e, t, bestMatch);
            return true;
        }
        if (cleanerr > 8) System.err.println("Match target not found");
        return false;
    }

    static void setCoordinates(Molecule e, Molecule t, int[] result) {
        int i, n;
        for (i = 0, n = e.getAtomCount(); i < n; ++i) {
            e.getAtom(i).setLocation(t.getAtom(result[i]).getLocation());
        }
    }

    static boolean cisTransMatch(MoleculeGraph e, MoleculeGraph t, int[] result,
                                  BitSet cb) {
        BondTable bts = t.getBondTable();
        int i, n;
        MolBond b;
        int[] acomps = new int[4];
        for (i = 0, n = e.getBondCount(); i < n; ++i) {
            b = e.getBond(i);
            acomps[1] = e.indexOf(b.getAtom1());
            acomps[2] = e.indexOf(b.getAtom2());
            if (b.getType() == MolBond.DOUBLE) {
                // cis/trans stereo bits of the bond flags
                int stereo = b.getFlags() & 0xc0;
                if (stereo != 0) {
                    acomps[0] = e.indexOf(b.getCTAtom1());
                    acomps[3] = e.indexOf(b.getCTAtom4());
                    double[][] p = new double[4][2];
                    int j;
                    for (j = 0; j < 4; ++j) {
                        MolAtom atom = t.getAtom(result[acomps[j]]);
                        p[j][0] = atom.getX();
                        p[j][1] = atom.getY();
                    }
                    if (stereo !=
                        getStereo2(p[0], p[1], p[2], p[3])) return false;
                }
            }
            // For bonds in cb, regardless of bond order, the template bond must not cross another
            // bond and getStereo2 must return 128.
            if (cb.get(i)) {
                if (bondCross(t.getBond(bts.getBondIndex(result[acomps[1]],
                        result[acomps[2]])), t)) return false;
                acomps[0] = e.indexOf(b.getCTAtom1());
                acomps[3] = e.indexOf(b.getCTAtom4());
                double[][] p = new double[4][2];
                int j;
                for (j = 0; j < 4; ++j) {
                    MolAtom atom = t.getAtom(result[acomps[j]]);
                    p[j][0] = atom.getX();
                    p[j][1] = atom.getY();
                }
                if (getStereo2(p[0], p[1], p[2], p[3]) != 128)
                    return false;
            }
        }
        return true;
    }

    static int ligandConnectionsAtPerimeter(Molecule e, int[] result, BitSet bsz) {
        BitSet bss = buildEnvelopePolygonIndexes(e);
        int i, n = 0;
        for (i = bsz.nextSetBit(0); i >= 0; i = bsz.nextSetBit(i + 1)) {
            if (bss.get(result[i])) {
                ++n;
            }
        }

        return n;
    }

    /**
     * Starts at the leftmost atom (the first one on ties) and steps to its neighbour with the
     * lowest Y. It then keeps turning by the smallest angle until it reaches an atom already in
     * the set. The leftmost atom must have at least one bond.
     */
    static BitSet buildEnvelopePolygonIndexes(Molecule e) {
        int L = e.getAtomCount();
        BitSet bs = new BitSet(L);
        int i, fi1 = 0;
        double min = Double.MAX_VALUE;
        for (i = 0; i < L; ++i) {
            MolAtom at = e.getAtom(i);
            if (at.getX() < min) {
                fi1 = i;
                min = at.getX();
            }
        }
        bs.set(fi1);
        MolAtom atom = e.getAtom(fi1);
        int bc = atom.getBondCount();
        min = Double.MAX_VALUE;
        MolAtom first = null;
        for (i = 0; i < bc; ++i) {
            MolAtom a = atom.getLigand(i);
            if (a.getY() < min) {
                min = a.getY();
                first = a;
            }
        }
        int endidx = -1;

        // walk along the perimeter until an atom is reached again
        while (true) {
            MolAtom last = atom;
            atom = first;
            first = ligandWithSmallestAngle(atom, last);
            endidx = e.indexOf(first);
            int begidx = e.indexOf(atom);
            bs.set(begidx);
            if (bs.get(endidx))
                break;
        }

        return bs;
    }

/**
 * Returns an atom the direction of which makes the smallest angle with the
 * given atom from the perspective of the center atom.
 */
    static MolAtom ligandWithSmallestAngle(MolAtom center, MolAtom ref) {
        double min, rval, angle;
        int i, n = center.getBondCount();
        DPoint3 p = center.getLocation();
        rval = p.angle2D(ref.getX(), ref.getY());
        min = Double.MAX_VALUE;
        MolAtom bestligand = null;
        for (i = 0;i < n;i++) {
            MolAtom a = center.getLigand(i);
            if (a != ref) {
                angle = p.angle2D(a.getX(), a.getY()) - rval;
                if (angle < min) {
                    min = angle;
                    bestligand = a;
                }
            }
        }
        return bestligand;
    }
	

     /**
     * attaches the given ring coordinates to the currently fixed atoms
     * calls attachAsSpiro or attachWOB, then fixes the ring atoms
     * @param crds coordinates of the ring atoms
     * @param g parent graph
     * @param category BitSet representing the atoms of the given category
     * @param fixed currently fixed atoms
     * @param level debug level
     */   
	static void connectToFixedSystem(double[] crds, MoleculeGraph g, BitSet category, BitSet fixed, int level){
		if( level > 4 ) {
			System.err.println("connect to system ");
			System.err.println("ring atoms " + category + " fixed atoms " + fixed + " coordintates " + crds.length);
		}
		//connectivity between category and fixed atoms
		BitSet intersection = (BitSet)category.clone();
		intersection.and( fixed ) ;
		if( intersection.cardinality() == 1 ) {
			attachAsSpiro( intersection.nextSetBit(0), crds, category, g);
		}
		else {
			
			// Needs at least one shared atom. With more than two, only the two lowest indices are
			// used as the shared bond.
			int n1 = intersection.nextSetBit(0);
			int n2 = intersection.nextSetBit(n1+1);
			if( level > 4 ) {
				System.err.println(n1+"-"+n2+" common atoms");
			}
			attachWOB( n1, n2, crds, category, fixed, false, g, level );
		}
		int cnt=0;
		for( int i = category.nextSetBit(0); i >= 0; i = category.nextSetBit(i+1)){
			// Setting z to 2 flags the atom as placed for later attachAsSpiro calls. Entry cnt of
			// crds belongs to the cnt-th set bit of category, in ascending index order.
			g.getAtom( i ).setXYZ( crds[cnt*2], crds[cnt*2+1], 2D );
			cnt++;
			fixed.set(i);
		}
    }
	
	/**
	 * one atom shared between fixed and ring atoms
	 * the ring is rotated around it, opposite to its fixed neighbours
	 */
	
	static boolean attachAsSpiro( int spiroAtom, double[] crds, BitSet ring, MoleculeGraph g ) {
		CTransform3D ct = new CTransform3D();
		new DPoint3();
		MolAtom a1 = g.getAtom( spiroAtom );
		int idx = numberOfSetBitUntil( ring, spiroAtom );
		//moving to 0
		ct.setTranslation( a1.getX()-crds[2*idx], a1.getY()-crds[2*idx+1], 0.0 );
		transform( crds, ct);
		double[] cm = calcCM( crds);
		double[] cmstar = new double[2];
		//calculate centroid of circumambiend
		int cnt = 0;
		for( int k=a1.getBondCount()-1; k >= 0; k-- ) {
			MolAtom a = a1.getLigand(k);
			// A z of 2 marks an atom already placed by connectToFixedSystem, so only placed
			// neighbours count. With none, cnt stays 0 and the centroid becomes NaN.
			if( a.getZ() == 2D ) {
				cmstar[0] += a.getX();
				cmstar[1] += a.getY();
				cnt++;
			}
		}
		cmstar[0] /= cnt;
		cmstar[1] /= cnt;
		DPoint3 pivot = a1.getLocation();
		// Turns the ring about the spiro atom so its centroid points directly away from the
		// centroid of the placed neighbours, which is the neighbour direction plus pi.
		double angle = pivot.angle2D( cmstar[0], cmstar[1] )+Math.PI- pivot.angle2D( cm[0], cm[1] ) ;
		ct.setIdentity();
		ct.setRotation( 0, 0, 1.0D, angle);
		ct.setRotationCenter(pivot);
		transform( crds, ct);
		return true;
	}
	
	/**
	 * 2 atoms shared between fixed ring and new system
	 * n1 and n2 are fixed, the ring is mirrored to the side of the shared bond
	 * chosen by the center of mass of the fixed atoms
	 */
	
	static boolean attachWOB(  int n1, int n2, double[] crds, BitSet ring, BitSet fixed, boolean fail, MoleculeGraph g, int level) {
		CTransform3D ct = new CTransform3D();
		MolAtom a1 = g.getAtom( n1 );
		int idx1 = numberOfSetBitUntil( ring, n1 );
		//moving to 0
		ct.setTranslation( a1.getX()-crds[2*idx1], a1.getY()-crds[2*idx1+1], 0.0 );
		transform( crds, ct);	
		DPoint3 pivot = a1.getLocation();
		MolAtom a2 = g.getAtom( n2 );
		int idx2 = numberOfSetBitUntil( ring, n2 );
		// Rotation about n1 that aligns the ring's copy of n2 with the placed n2. Only the
		// direction is matched, so the two distances are expected to be equal.
		double angle = pivot.angle2D( a2.getX(), a2.getY() ) - pivot.angle2D( crds[2*idx2], crds[2*idx2+1] );
		ct.setIdentity();
		ct.setRotation( 0, 0, 1.0D, angle);
		ct.setRotationCenter(pivot);
		transform( crds, ct);
		
		double[] fcrds = new double[ 2*fixed.cardinality() ];
		int cnt = 0;
		for( int i = fixed.nextSetBit(0); i >= 0; i = fixed.nextSetBit(i+1)) {
			MolAtom a = g.getAtom( i );
			fcrds[cnt*2] = a.getX();
			fcrds[cnt*2+1] = a.getY();
			cnt++;
		}
		
		// The shared atoms are copied first because mirrorCoords rewrites crds, which also holds
		// them.
		double[] scrds = new double[]{ crds[2*idx1], crds[2*idx1+1], crds[2*idx2], crds[2*idx2+1] };
		
		// With fail false, the ring is mirrored across the shared bond when isCentOfMassAway
		// returns false. With fail true, that choice is inverted.
		if( !( fail ^ isCentOfMassAway( scrds[0], scrds[1], scrds[2], scrds[3], crds, fcrds ) ) ) {
			if( level > 4 )
				System.err.println("Setup ring at the other side ");
			mirrorCoords( scrds[0], scrds[1], scrds[2], scrds[3], crds );
		}
		return true;
	}
	
	/**
	 * returns coordinate set of given ring
	 * @param g parent graph
	 * @param ring the integer array representing ring atom indexes
	 * @param sssr Bitset representing the bonds in sssr
	 * @param bt bond table of the graph
	 * @param level debug level
	 * @return double coordinate set for a single ring
	 */   
	static double[] singleRingCoordinate( MoleculeGraph g, int[] ring, BitSet sssr, BondTable bt, int level ) {
		int l = ring.length;
		boolean aroma = true;
		BitSet cis1 = new BitSet();
		BitSet ctr1 = new BitSet();
		for( int ii =0; ii < l; ii++ ) {
			int a1 = ring[ ii ];
			int a2 = ring[ (ii+1)%l ];
			int a3 = ring[ (ii+2)%l ];
			int a4 = ring[ (ii+3)%l ];
			int bnd = bt.getBondIndex( a2, a3 );
			MolBond b = g.getBond( bnd );
			if( b.getType() == 2 ) {
				// Only the stereo values 64 and 128 are kept, re-expressed relative to a1 and a4,
				// the ring neighbours on either side of the bond.
				int st = b.getFlags() & 0x1c0 ;
				if( st == 128 || st == 64 ) {
					st = b.transformCT( g.getAtom(a1), g.getAtom(a4), st);
					if( st == 64 ) {
						ctr1.set( bnd );
					}
					else if( st == 128 ) {
						cis1.set( bnd );
					}
				}
			}
			else if( b.getType() != 4 ){
				aroma = false;
			}
		}
		if( level > 1)
			System.err.println("\tsingleRingCoordinate ring count " + ring.length+" aromatic " +  aroma);
		if( aroma ) {
			double[] crds = new double[ring.length*2 ];
			idealPolygon( crds );
			if( level > 2)
				System.err.println("\tIdealpolygon format " + ( crds != null ) );
			return crds;
		}
		// Ten atoms are traced round two hexagons. Positions 0-3 and 8-9 come from the first, and
		// 4-7 from a copy shifted right by HEXAGON[4].x.
		if( l == 10 ) {
			double crds[] = new double[2*l];
			if( level > 2)
				System.err.println("\t RingSize 10 ");
			CTransform3D ct = new CTransform3D();
			// HEXAGON is shared and transform moves it in place, so it must be reset before every
			// layout.
			initHEXAGON( HEXAGON );
			for( int i = 0; i < 4; i++ ) {
				crds[ 2*i ] = HEXAGON[i].x;
				crds[ 2*i+1 ] = HEXAGON[i].y;
			}
			crds[ 16 ] = HEXAGON[ 4 ].x;
			crds[ 17 ] = HEXAGON[ 4 ].y;
			crds[ 18 ] = HEXAGON[ 5 ].x;
			crds[ 19 ] = HEXAGON[ 5 ].y;
			ct.setTranslation( HEXAGON[ 4 ].x, 0, 0 );
			transform( HEXAGON, ct );
			for( int i = 2; i < 6; i++ ) {
				crds[ 2*(i+2) ] = HEXAGON[i].x;
				crds[ 2*(i+2)+1 ] = HEXAGON[i].y;
			}
			boolean success = transformCoordinateAccordingToCisTrans( g, ring, crds, null , null, cis1, ctr1, convertBondToAtomIndex( sssr, g ), bt, level);
			if( level > 2)
				System.err.println("\t ringSize 10  " + success );
			if( success )
				return crds;
		}
		else if( l > 10 && (l-10)%2 == 0 ){
			// Example: l = 14 gives small = 4. An odd l = 13 in the next branch also gives
			// (13-9)/2 + 2 = 4.
			int small = ( l-10 ) / 2;
			small += 2;
			double[] crds = ringDoubleRowForm( g, ring, small, sssr, cis1, ctr1, bt, level );
			if( level > 2)
				System.err.println("\tEVEN double row format " + ( crds !=null ? "set":"not successfull") );
			if( crds != null )
				return crds;
		}
		else if( l > 10 && (l-10)%2 == 1 ){
			int small = ( l-9 ) / 2;
			small += 2;
			double[] crds = ringDoubleRowForm( g, ring, small, sssr, cis1, ctr1, bt, level );
			if( level > 2)
				System.err.println("\tODD double row format " + ( crds != null ? "set":"not successfull") );
			if( crds != null )
				return crds;
		}
		// Arguments are positional. polygon receives null as cis1, this method's cis1 as ctr1 and
		// its ctr1 as st2. So only bonds in ctr1 force mirroring, while cis1 joins the sssr bonds
		// in the set that steers which end atom is moved.
		return polygon( g, ring, sssr, null, cis1, ctr1, bt, level );
		
	}
	
	/**
	 * Null in, null out. Otherwise the result holds every atom of every set bond.
	 */
	static BitSet convertBondToAtomIndex( BitSet bnd, MoleculeGraph g ) {
		if( bnd == null ){
			return null;
		}
		BitSet bs = new BitSet( g.getAtomCount() );
		for( int i = bnd.nextSetBit(0 ); i >= 0; i=bnd.nextSetBit( i+1) ){
			MolBond b = g.getBond(i);
			bs.set( g.indexOf(b.getAtom1()) );
			bs.set( g.indexOf(b.getAtom2()) );
		}
		return bs;
	}
	/**
	 * fills coordinate set of given ring with double values arranged on ideal polygon
	 * and mirrors atoms where the flagged stereo bonds require it
	 * @param g parent graph
	 * @param ring the integer array representing the ring
	 * @param sssr Bitset representing the bonds in sssr
	 * @param cis1 Bitset of stereo bonds to be checked
	 * @param ctr1 Bitset of stereo bonds bordering the checked ones
	 * @param st2 Bitset of stereo bonds to be checked
	 * @return double coordinate set for a single ring
	 */   
	private static double[] polygon( MoleculeGraph g, int[] ring, BitSet sssr, BitSet cis1, BitSet ctr1, BitSet st2, BondTable bt, int level ) {
		int l = ring.length;
		double[] crdar = new double[2*l];
		BitSet bordered = new BitSet();
		BitSet clckwise = new BitSet();
		if( sssr != null ) bordered.or( sssr );
		if( ctr1 != null ) bordered.or( ctr1 );
		if( cis1 != null ) clckwise.or( cis1 );
		if( st2 != null ) clckwise.or( st2 );
		if( level > 3 ) {
			System.err.println("makeFromIdealPolygon l "+ l);
			System.err.println("trans "+clckwise.toString());
		}
		idealPolygon( crdar );
		if( clckwise.cardinality() == 0 ) {
			return crdar;
		}
		// Rings over 64 atoms keep the unadjusted polygon.
		if( l > 64 ) {
			System.err.println("64 limit reached in 2d clean");
			return crdar;
		}
		double[] crds1 = new double[2];
		double[] crds2 = new double[2];
		double[] crds3 = new double[2];
		double[] crds4 = new double[2];
		for( int i = 0; i < l; i++ ) {
			int nxt = -1;
			int a1 = ring[ (i-1+l)%l ];
			int a2 = ring[ i ];
			int a3 = ring[ (i+1)%l ];
			int a4 = ring[ (i+2)%l ];
			crds1[0] = crdar[  2*((i-1+l)%l)  ];
			crds1[1] = crdar[  2*((i-1+l)%l)+1  ];
			crds2[0] = crdar[  2*(i)  ];
			crds2[1] = crdar[  2*(i)+1  ];
			crds3[0] = crdar[  2*((i+1)%l)    ];
			crds3[1] = crdar[  2*((i+1)%l)+1    ];
			crds4[0] = crdar[  2*((i+2)%l)    ];
			crds4[1] = crdar[  2*((i+2)%l)+1    ];
			int bi = bt.getBondIndex( a2, a3 );
			// When a flagged bond's current geometry is not 64, one end atom is mirrored across
			// the line through its two ring neighbours. The end shared with an adjacent flagged
			// bond is preferred; otherwise the end away from a bordered bond is moved.
			int st = getStereo2( crds1, crds2, crds3, crds4 );
			if( clckwise.get(bi) ) {
				if( st != 64 ) {
					if( clckwise.get(bt.getBondIndex( a3, a4)) ) {
						nxt = i + 1;
					}
					else if( clckwise.get(bt.getBondIndex(a1, a2 ) ) ) {
						nxt = i;
					}
					else {
						if( bordered.get(bt.getBondIndex( a3, a4)) ) {
							nxt = i;
						}
						else if( bordered.get(bt.getBondIndex(a1, a2 ) ) ) {
							nxt = i + 1;
						}
						else {
							nxt = i;
						}
					}
					a1 = ring[  (nxt-1+l)%l ];
					// nxt may equal l when i is the last atom, hence the modulo.
					a2 = ring[   nxt%l   ];
					a3 = ring[  (nxt+1)%l  ];
					crds1[0] = crdar[  2*((nxt-1+l)%l)  ];
					crds1[1] = crdar[  2*((nxt-1+l)%l)+1  ] ;
					crds2[0] = crdar[  2*(nxt%l) ];
					crds2[1] = crdar[  2*(nxt%l)+1 ];
					crds3[0] = crdar[  2*((nxt+1)%l) ];
					crds3[1] = crdar[  2*((nxt+1)%l)+1 ];
					mirrorCoords( crds1[0], crds1[1], crds3[0], crds3[1], crds2 );
					crdar[  2*(nxt%l)  ] = crds2[0];
					crdar[  2*(nxt%l)+1  ] = crds2[1];
				}
			}
		}
		return crdar;
	}
	
	/**
	 * fills coordinate set of given ring with double values arranged in ideal polygon form
	 * @param crdar the coord array of doubles to be filled
	 */
	private static void idealPolygon( double[] crdar ) {
		int l = crdar.length/2;
		CTransform3D ct = new CTransform3D();
		// Interior angle of a regular l-gon: l = 6 gives 2π/3 (120°), and l = 5 gives 3π/5 (108°).
		double angle = Math.PI - 2D*Math.PI/l;
		// The first edge runs up the y axis with length 1.54. Each later atom is atom i-2 rotated
		// about atom i-1 by the interior angle, so every edge stays 1.54. Requires crdar to have a
		// length of at least 4.
		crdar[0] = 0D;
		crdar[1] = 0D;
		crdar[2] = 0D;
		crdar[3] = 1.54D;

		DPoint3 cp = new DPoint3();
		DPoint3 pp = new DPoint3();
		for( int i = 2; i < l; i++) {
			int ps = i - 2;
			int ip = i -1;
			int j = i;
			cp.x = crdar[ 2*ps ];
			cp.y = crdar[ 2*ps+1 ];
			pp.x = crdar[ 2*ip ];
			pp.y = crdar[ 2*ip+1 ];
			ct.setIdentity();
			ct.setRotation( 0, 0, 1D, angle );
			ct.setRotationCenter( pp );
			ct.transform( cp );
			crdar[ 2*j ] = cp.x;
			crdar[ 2*j+1 ] = cp.y;
		}
	}
	
	/**
	 * fills coordinate set of given ring with double values arranged in double row format
	 * @param g parent graph
	 * @param ring the integer array representing ring atom indexes
	 * @param s size parameter of the double row
	 * @return double coordinate set for a single ring, or null if the cis/trans bonds cannot be satisfied
	 */   
	static double[] ringDoubleRowForm( MoleculeGraph g, int[] ring, int s, BitSet sssr, BitSet cis1, BitSet ctr1, BondTable bt, int level ) {
		int l = ring.length;
		double[] crds = new double[2*l];
		initHEXAGON( HEXAGON );
		int offset = 4;
		if(l%2 == 1 ) {
			// Odd rings start from a pentagon turned by -30° and moved so its atom 3 meets
			// HEXAGON[4]. It supplies the three leading atoms and the last one.
			initPENTAGON( PENTAGON );
			CTransform3D ct = new CTransform3D();
			ct.setRotationCenter( new DPoint3( 0D,0D,0D) );
			ct.setRotation( 0D, 0D, 1D, -Math.PI/6D);
			transform(PENTAGON, ct);
			ct.setIdentity();
			ct.setTranslation( HEXAGON[4].x-PENTAGON[3].x, HEXAGON[4].y-PENTAGON[3].y, 0D );
			transform(PENTAGON, ct);
			offset = 3;
			for( int i = 0; i < offset; i++ ) {
				crds[ 2*i ] = PENTAGON[i].x;
				crds[ 2*i+1 ] = PENTAGON[i].y;
			}
		}
		else {
			for( int i = 0; i < offset; i++ ) {
				crds[ 2*i ] = HEXAGON[i].x;
				crds[ 2*i+1 ] = HEXAGON[i].y;
			}
		}
		CTransform3D ct = new CTransform3D();
		// This is 1.54·√3, the across-flats width of a hexagon with edge 1.54, i.e. the step
		// between neighbouring hexagons in a row. The 2.31 below is 1.5·1.54, the step between
		// rows, combined with a half-width sideways shift.
		double tranX = 2.6673582319999998;
		ct.setTranslation( tranX, 0, 0 );
		// The top row gets (s-1)/2 extra hexagons and the bottom row s/2-1. For l = 14 and s = 4,
		// the positions fill 4+2+1+3+2+1+1 = 14.
		for( int i = 0; i < (s-1)/2; i++ ) {
			transform( HEXAGON, ct );
			crds[ 2*offset ] = HEXAGON[2].x;
			crds[ 2*offset+1 ] = HEXAGON[2].y;
			offset++;
			crds[ 2*offset ] = HEXAGON[3].x;
			crds[ 2*offset+1 ] = HEXAGON[3].y;
			offset++;
		}
		crds[ 2*offset ] = HEXAGON[4].x;
		crds[ 2*offset+1 ] = HEXAGON[4].y;
		offset++;
		if( s%2 == 0 ) {
			ct.setTranslation( tranX/2, -2.31, 0 );
		}
		else {
			ct.setTranslation( -tranX/2, -2.31, 0 );
		}
		transform( HEXAGON, ct );
		crds[ 2*offset ] = HEXAGON[3].x;
		crds[ 2*offset+1 ] = HEXAGON[3].y;
		offset++;
		crds[ 2*offset ] = HEXAGON[4].x;
		crds[ 2*offset+1 ] = HEXAGON[4].y;
		offset++;
		crds[ 2*offset ] = HEXAGON[5].x;
		crds[ 2*offset+1 ] = HEXAGON[5].y;
		offset++;
		ct.setTranslation( -tranX, 0, 0 );
		for( int i = 0; i < s/2-1; i++ ) {
			transform( HEXAGON, ct );
			crds[ 2*offset ] = HEXAGON[4].x;
			crds[ 2*offset+1 ] = HEXAGON[4].y;
			offset++;
			crds[ 2*offset ] = HEXAGON[5].x;
			crds[ 2*offset+1 ] = HEXAGON[5].y;
			offset++;
		}
		crds[ 2*offset ] = HEXAGON[0].x;
		crds[ 2*offset+1 ] = HEXAGON[0].y;
		offset++;
		if(l%2 == 1 ) {
			crds[ 2*offset ] = PENTAGON[4].x;
			crds[ 2*offset+1 ] = PENTAGON[4].y;
		}
		else {
			crds[ 2*offset ] = HEXAGON[1].x;
			crds[ 2*offset+1 ] = HEXAGON[1].y;
		}
		offset++;
		
		BitSet ringAtoms = convertBondToAtomIndex( sssr, g );
		boolean success = transformCoordinateAccordingToCisTrans( g, ring, crds, null , null, cis1, ctr1, ringAtoms, bt, level );
		if( ! success ) {
			// reverse the atom order (keeping the first atom) and try again
			for( int i = 1; i < l/2; i++ ) {
				double tmp = crds[2*i];
				crds[2*i] = crds[2*(l-i)];
				crds[2*(l-i)] = tmp;
				tmp = crds[2*i+1];
				crds[2*i+1] = crds[2*(l-i)+1];
				crds[2*(l-i)+1] = tmp;
			}
			success = transformCoordinateAccordingToCisTrans( g, ring, crds, null , null, cis1, ctr1, ringAtoms, bt, level );
			if( ! success )
				return null;
		}
		return crds;
	}
    /**
     * joins categories by fixing fused, spiro, and bridge atom coordinates
     * redirects cycle to find multiple fusions of category pairs
     * @param g parent graph
     * @param sssr array of ring atom index arrays, large rings first
     * @return boolean
     */ 
    private static boolean joinFromSingleRings( MoleculeGraph g, int[][] sssr, BitSet origSssr, PartialOptimization pOp, int level ){
		int rs = sssr.length; //ring count
		int[] rsr = new int[rs]; // ring sizes
		for(int i = 0; i < rs; i++)
			rsr[i] = sssr[i].length;
		BondTable bt = g.getBondTable();
		int largeRingCount = 0;
		int largeRingOffset = -1;
		for( int i = 0; i < rs; i++ ) {
			// Sizes of 10 or more are counted only as a leading run, since large rings come first.
			// largeRingOffset is the last such index, or -1 if there is none, and the loops below
			// stay above it.
			if( rsr[i] >= 10 ) {
				largeRingCount++;
				largeRingOffset = i;
			}
			else
				break;
		}
		BitSet[] ringBondArray = new BitSet[ rs ];
		BitSet[] ringAtomSet = new BitSet[ rs ];
		for( int i = rs-1; i >=0; i-- ) {
			ringBondArray[i] = generateRingBondSet( sssr[i], bt );
			ringAtomSet[i] = generateRingAtomSet( sssr[i] );
		}
		if( level > 3 ) System.err.println("\tjoinFromSingleRings sssr size " + rs +" large rings " + largeRingCount );
		// mergeTwoRings is tried first only when there are no large rings and only one or two
		// rings.
		if( largeRingCount == 0 && rs < 3 ) {
			if( mergeTwoRings( ringBondArray, origSssr, g ) ) {
				if( level > 3 )
					System.err.println("mergeTwoRings success");
				return true;
			}
		}
		double[][] crds = new double[ rs ][];
		for( int i = rs-1; i >=0; i-- ) {
			crds[i] = new double[2*sssr[i].length];
			idealPolygon( crds[i] );
		}
		boolean[] isProcessed = new boolean[ rs ];
		int cnt = 0;
		int ringId = 0;
		int[] ringConnectivities = getRingConnections( sssr, largeRingOffset, ringBondArray );
		Vector systemList = new Vector();
		while( (ringId = getRingSystemStart( isProcessed, ringConnectivities, largeRingOffset )) >= 0 ) {
			BitSet joinedRings = new BitSet();
			isProcessed[ringId] = true;
			joinedRings.set( ringId );
			// A ring system ends when getRingIdxToFixTo returns Integer.MAX_VALUE.
			while( ringId != Integer.MAX_VALUE  ) {
				BitSet bondBitSet = new BitSet();
				bondBitSet.or( ringBondArray[ringId] ); // only bonds from the actual ring
				for( int i = rs-1; i > largeRingOffset; i--) {
					if( isProcessed[i] )
						continue;
					// and() destroys the set, so it is rebuilt after every candidate. The ring is
					// attached through its lowest shared bond index.
					bondBitSet.and( ringBondArray[i] );
					if( bondBitSet.cardinality() > 0 ) {
						attachCoordinates( crds[ringId], crds[i], sssr[ringId], sssr[i], bondBitSet.nextSetBit(0), g );
						optimizeAttachedRingIfNeeded(i, bondBitSet, crds, sssr, joinedRings, g, pOp, level);
						isProcessed[i] = true;
						joinedRings.set(i);
					}
					bondBitSet.clear();
					bondBitSet.or( ringBondArray[ringId] ); // reinit original bonds
				}
				ringId = getRingIdxToFixTo( isProcessed, sssr, largeRingOffset, ringBondArray );
			}
			systemList.add( joinedRings );
			if( level > 4 )
				System.err.println(joinedRings);
		}
		if( largeRingCount == 0 ) {
			setCoordinates( g, sssr, crds );
			return true;
		}
		for( int i = rs-1; i >=0; i-- ) {
			if( rsr[i] >= 10 ) {
				if( ! largeRingFromPolygons(i, sssr, crds, ringAtomSet, systemList, g, level ) ) {
					// When building from polygons fails, rings over 20 atoms are reset to a
					// regular polygon first.
					if( rsr[i] > 20 ) idealPolygon( crds[ i ] );
					setCoordinatesFromRings( i, locateCommonRings( i, ringBondArray ), crds, sssr, systemList, ringAtomSet );
				}
				joinSystems( systemList, i );
			}
		}
		setCoordinates( g, sssr, crds );
		return true;
	}    
    
    /**
     *
     * @param ringBonds
     * @param requiredBonds
     * @param graph
     * @return
     */
    static boolean mergeTwoRings(final BitSet[] ringBonds, final BitSet requiredBonds, final MoleculeGraph graph) {
        final BitSet bonds = new BitSet();
        bonds.or(ringBonds[0]);
        // XOR drops the bonds the two rings share and keeps only the outer perimeter of the fused
        // pair.
        bonds.xor(ringBonds[1]);
        // Every required bond must lie on that perimeter. Otherwise false is returned and no atom
        // has been moved yet.
        for (int bond = requiredBonds.nextSetBit(0); bond >= 0; bond = requiredBonds.nextSetBit(bond + 1)) {
            if (!bonds.get(bond)) {
                return false;
            }
        }
        final double[] polygon = new double[bonds.cardinality() * 2];
        idealPolygon(polygon);
        final int firstBond = bonds.nextSetBit(0);
        MolAtom atom = graph.getBond(firstBond).getAtom1();
        int i = 0;
        // z = 2 marks the atoms already placed
        atom.setXYZ(polygon[i], polygon[i + 1], 2);
        // The walk leaves the start atom along its other perimeter bond and goes round the cycle.
        // With n perimeter bonds it places exactly n atoms, polygon slots 0..n-1, and stops when
        // it is back next to the start.
        bonds.clear(firstBond);
        i++;
        while ((atom = getConnectingAtom(atom, graph, bonds)) != null) {
            atom.setXYZ(polygon[2 * i], polygon[2 * i + 1], 2);
            i++;
        }
        // Reuses the set for the shared bonds, which become a chain of atoms laid between the
        // perimeter atoms at its ends.
        bonds.clear();
        bonds.or(ringBonds[0]);
        bonds.and(ringBonds[1]);
        arrangeAtomsInLine(convertBondToContinuousAtomIndex(bonds, graph), graph);
        return true;
    }

    /**
     *
     * @param atom
     * @param graph
     * @param bonds
     * @return
     */
    static MolAtom getConnectingAtom(final MolAtom atom, final MoleculeGraph graph, final BitSet bonds) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            final int bondIndex = graph.indexOf(atom.getBond(i));
            if (bonds.get(bondIndex)) {
                // The followed bond is cleared so the walk never steps back along it. If several
                // bonds are still set, the first in the atom's bond order wins.
                bonds.clear(bondIndex);
                return atom.getLigand(i);
            }
        }
        return null;
    }

    /**
     *
     * @param atoms
     * @param graph
     */
    static void arrangeAtomsInLine(final int[] atoms, final MoleculeGraph graph) {
        final int last = atoms.length - 1;
        final double[] ends = new double[4];
        final MolAtom firstAtom = graph.getAtom(atoms[0]);
        ends[0] = firstAtom.getX();
        ends[1] = firstAtom.getY();
        final MolAtom lastAtom = graph.getAtom(atoms[last]);
        ends[2] = lastAtom.getX();
        ends[3] = lastAtom.getY();
        // Interior atoms are spaced evenly and pushed a quarter step to the left of the direction
        // of travel. Example: ends (0,0) and (3,0) give dx=1, dy=0, so the inner atoms go to
        // (1,0.25) and (2,0.25).
        final double dx = (ends[2] - ends[0]) / last;
        final double dy = (ends[3] - ends[1]) / last;
        for (int i = 1; i < last; i++) {
            final MolAtom a = graph.getAtom(atoms[i]);
            // atoms not yet placed go slightly off the line between the two ends
            if (a.getZ() != 2) {
                a.setXYZ(ends[0] + i * dx - dy / 4.0, ends[1] + i * dy + dx / 4.0, 2);
            }
        }
    }

    /**
     *
     * @param common
     * @param graph
     * @return
     */
    static int[] convertBondToContinuousAtomIndex(final BitSet common, final MoleculeGraph graph) {
        final IntVector ret = new IntVector();
        // Working on a clone keeps the caller's bond set intact while bonds are consumed here.
        final BitSet tempCommon = (BitSet) common.clone();
        final BitSet currentlySet = new BitSet();
        int bond = tempCommon.nextSetBit(0);
        MolBond firstBond = graph.getBond(bond);
        tempCommon.clear(bond);

        int index = graph.indexOf(firstBond.getAtom1());
        ret.add(index);
        currentlySet.set(index);
        MolAtom nextAtom = firstBond.getAtom2();
        index = graph.indexOf(nextAtom);
        currentlySet.set(index);

        ret.add(index);
        while ((bond = getConnectingBond(nextAtom, tempCommon, graph)) > 0) {
            firstBond = graph.getBond(bond);
            tempCommon.clear(bond);
            nextAtom = firstBond.getAtom1();
            index = graph.indexOf(nextAtom);
            // An atom already listed means the bond was entered from its atom1 side, so atom2 is
            // the new end of the chain.
            if (!currentlySet.get(index)) {
                ret.add(index);
                currentlySet.set(index);
            } else {
                nextAtom = firstBond.getAtom2();
                index = graph.indexOf(nextAtom);
                if (!currentlySet.get(index)) {
                    ret.add(index);
                    currentlySet.set(index);
                }
            }
        }
        nextAtom = firstBond.getAtom1();
        // The second pass extends the chain at its head, so atoms are inserted at position 0 to
        // keep the list in path order.
        while ((bond = getConnectingBond(nextAtom, tempCommon, graph)) > 0) {
            MolBond b = graph.getBond(bond);
            tempCommon.clear(bond);
            nextAtom = b.getAtom1();
            index = graph.indexOf(nextAtom);
            if (!currentlySet.get(index)) {
                ret.insertElementAt(index, 0);
                currentlySet.set(index);
            } else {
                nextAtom = b.getAtom2();
                index = graph.indexOf(nextAtom);
                if (!currentlySet.get(index)) {
                    ret.insertElementAt(index, 0);
                    currentlySet.set(index);
                }
            }

        }
        return ret.toArray();
    }

    /**
     *
     * @param atom
     * @param common
     * @param graph
     * @return
     */
    static int getConnectingBond(final MolAtom atom, final BitSet common, final MoleculeGraph graph) {
        final int bondCount = atom.getBondCount();
        int ret;
        for (int i = 0; i < bondCount; i++) {
            ret = graph.indexOf(atom.getBond(i));
            if (common.get(ret)) {
                return ret;
            }
        }
        return -1;
    }

    /**
     *
     * @param at
     * @param common
     * @return
     */
    static int[] convertContinuousAtomIndex(final int[] at, final BitSet common) {
        final int len = at.length;
        final IntVector ret = new IntVector();
        int startIndex = -1;
        for (int i = 0; i < len; i++) {
            final int cur = at[i];
            // Looks for a common atom whose successor is not common, which is the end of a shared
            // run. Returns null if common holds none or all of the ring atoms.
            if (!common.get(at[(i + 1) % len])) {
                if (common.get(cur)) {
                    startIndex = i;
                    break;
                }
            }
        }
        if (startIndex == -1) {
            return null;
        }
        // Collects from that end through the non-common atoms up to and including the first common
        // atom that follows. Example: at=[1,2,3,4,5], common={1,2} gives [2,3,4,5,1].
        for (int i = 0; i < len; i++) {
            final int cur = at[(i + startIndex) % len];
            final int next = at[(i + startIndex + 1) % len];
            if (common.get(next) && !common.get(cur)) {
                ret.add(cur);
                ret.add(next);
                break;
            } else {
                ret.add(cur);
            }
        }
        return ret.toArray();
    }

    /**
     *
     * @param primaryRings
     * @param currentStart
     * @param ringAtoms
     * @return
     */
    static int[] getRingConnections(final int[][] primaryRings, final int currentStart, final BitSet[] ringAtoms) {
        final int ringSize = primaryRings.length;
        final BitSet common = new BitSet();
        final int[] connections = new int[ringSize];
        // Only rings above currentStart are counted. Entries at or below it stay 0.
        for (int i = ringSize - 1; i > currentStart; i--) {
            for (int j = ringSize - 1; j > currentStart; j--) {
                if (i != j) {
                    common.clear();
                    common.or(ringAtoms[i]);
                    common.and(ringAtoms[j]);
                    if (common.cardinality() > 0) {
                        connections[i]++;
                    }
                }
            }
        }
        return connections;
    }

    /**
     *
     * @param alreadyTransformed
     * @param primaryRings
     * @param currentStart
     * @param ringAtoms
     * @return
     */
    static int getRingIdxToFixTo(final boolean[] alreadyTransformed, final int[][] primaryRings, final int currentStart, final BitSet[] ringAtoms) {
        final BitSet common = new BitSet();
        final int ringSize = primaryRings.length;
        // Integer.MAX_VALUE is the "nothing found" result, so callers must test for it before
        // using it as an index.
        int ret = Integer.MAX_VALUE;
        for (int i = ringSize - 1; i > currentStart; i--) {
            if (!alreadyTransformed[i]) {
                continue;
            }
            // Finds the highest-indexed transformed ring that shares an atom with a lower-indexed
            // untransformed ring above currentStart.
            for (int j = i - 1; j > currentStart; j--) {
                if (!alreadyTransformed[j]) {
                    common.clear();
                    common.or(ringAtoms[i]);
                    common.and(ringAtoms[j]);
                    if (common.cardinality() >= 1) {
                        return i;
                    }
                }
            }
        }
        return ret;
    }

    /**
     *
     * @param alreadyTransformed
     * @param sizes
     * @param currentStart
     * @return
     */
    static int getRingSystemStart(final boolean[] alreadyTransformed, final int[] sizes, final int currentStart) {
        final int ringSize = alreadyTransformed.length;
        int bigest = -1;
        int bigestidx = -1;
        for (int j = ringSize - 1; j > currentStart; j--) {
            if (!alreadyTransformed[j]) {
                // The strict > with a downward scan lets ties go to the higher index. Returns -1
                // when every ring above currentStart is transformed.
                if (sizes[j] > bigest) {
                    bigest = sizes[j];
                    bigestidx = j;
                }
            }
        }
        return bigestidx;
    }

    /**
     *
     * @param mol
     * @param primaryRings
     * @param ringCoordinates
     */

    static void setCoordinates(final MoleculeGraph mol, final int[][] primaryRings, final double[][] ringCoordinates) {
        MolAtom a;

        // Atoms shared by several rings are written more than once, and the lowest-indexed ring
        // wins. Z is reset to 0, clearing the "placed" mark.
        for (int i = primaryRings.length - 1; i >= 0; i--) {
            final int[] rAtoms = primaryRings[i];
            final int rlength = rAtoms.length;
            final double[] rCoords = ringCoordinates[i];
            for (int j = 0; j < rlength; j++) {
                a = mol.getAtom(rAtoms[j]);
                a.setXYZ(rCoords[j * 2], rCoords[j * 2 + 1], 0);
            }
        }
    }

    /**
     *
     * @param commonAtom
     * @param firstRing
     * @param primaryRings
     * @param trRings
     * @return
     */
    static double[] getCoordinates(final int commonAtom, final int firstRing, final int[][] primaryRings, final double[][] trRings) {

        // Takes the atom's position from the highest-indexed other ring that contains it. Returns
        // null when no other ring does.
        for (int i = primaryRings.length - 1; i >= 0; i--) {
            if (i != firstRing) {
                final int[] aR = primaryRings[i];
                for (int j = aR.length - 1; j >= 0; j--) {
                    if (aR[j] == commonAtom) {
                        return new double[] { trRings[i][2 * j], trRings[i][2 * j + 1] };
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param atomCoord
     * @param transform
     * @param rAtomIndexCurrent
     * @param rAtomIndexTransform
     * @param ringCommonBond
     * @param mol
     * @return
     */
    private static boolean attachCoordinates(final double[] atomCoord, final double[] transform, final int[] rAtomIndexCurrent, final int[] rAtomIndexTransform, final int ringCommonBond,
            final MoleculeGraph mol) {
        final MolBond bond = mol.getBond(ringCommonBond);
        final int bond1Index = mol.indexOf(bond.getAtom1());
        final int bond2Index = mol.indexOf(bond.getAtom2());
        // Layout: [0,1] atom1 and [2,3] atom2 of the shared bond in the fixed ring, [4,5] and
        // [6,7] the same atoms in the ring being moved. A bond atom missing from either list
        // leaves its slots at zero.
        final double[] commonCoord = new double[8];
        for (int i = rAtomIndexCurrent.length - 1; i >= 0; i--) {
            if (rAtomIndexCurrent[i] == bond1Index) {
                commonCoord[0] = atomCoord[i * 2];
                commonCoord[1] = atomCoord[i * 2 + 1];
            } else if (rAtomIndexCurrent[i] == bond2Index) {
                commonCoord[2] = atomCoord[i * 2];
                commonCoord[3] = atomCoord[i * 2 + 1];
            }
        }
        for (int i = rAtomIndexTransform.length - 1; i >= 0; i--) {
            if (rAtomIndexTransform[i] == bond1Index) {
                commonCoord[4] = transform[i * 2];
                commonCoord[5] = transform[i * 2 + 1];
            } else if (rAtomIndexTransform[i] == bond2Index) {
                commonCoord[6] = transform[i * 2];
                commonCoord[7] = transform[i * 2 + 1];
            }
        }
        final CTransform3D transformation = new CTransform3D();
        transformation.setTranslation(commonCoord[0] - commonCoord[4], commonCoord[1] - commonCoord[5], 0);

        transform(transform, transformation);
        // The translation only moved the transform array, so the moving ring's copy of atom2 gets
        // the same shift by hand before its angle is measured.
        commonCoord[6] = commonCoord[6] + commonCoord[0] - commonCoord[4];
        commonCoord[7] = commonCoord[7] + commonCoord[1] - commonCoord[5];
        transformation.setIdentity();
        final DPoint3 rotationCenter = new DPoint3();
        rotationCenter.x = commonCoord[0];
        rotationCenter.y = commonCoord[1];
        // Rotates about the shared atom1 by the angle between fixed atom2 and moving atom2 as seen
        // from atom1, so the moving ring's copy of the bond lies along the fixed one.
        transformation.setRotation(0, 0, 1, rotationCenter.angle2D(commonCoord[2], commonCoord[3]) - rotationCenter.angle2D(commonCoord[6], commonCoord[7]));
        transformation.setRotationCenter(rotationCenter);
        transform(transform, transformation);
        // When both centroids sit on the same side of the shared bond, the moving ring is mirrored
        // across that bond so the two rings do not overlap.
        if (!isCentOfMassAway(commonCoord[0], commonCoord[1], commonCoord[2], commonCoord[3], atomCoord, transform)) {
            mirrorCoords(commonCoord[0], commonCoord[1], commonCoord[2], commonCoord[3], transform);
        }
        return true;
    }

    /**
     *
     * @param ringAtomIdx
     * @param ringAtoms
     * @param ringCoordinates
     * @param primaryRings
     * @param allTransformed
     * @param mol
     * @param optim
     * @param isPolyFuzed
     */
    private static void optimizeAttachedRingIfNeeded( final int ringAtomIdx, final BitSet ringAtoms, final double[][] ringCoordinates, final int[][] primaryRings,
            final BitSet allTransformed, final MoleculeGraph mol, final PartialOptimization optim, final int isPolyFuzed) {
        final int atomCount = mol.getAtomCount();
        final double[] atomCoord = new double[atomCount * 2];
        final BitSet bs = new BitSet(atomCount);
        int atomNumb = 0;
        int i, j, k, q, l, idx;
        // allTransformed is indexed by ring here. Each atom is collected once through bs, so
        // atomNumb never exceeds atomCount * 2.
        for (i = allTransformed.nextSetBit(0); i >= 0; i = allTransformed.nextSetBit(i + 1)) { //for cycle of all transformed ring
            final int[] ringAtom = primaryRings[i];
            for (j = ringAtom.length - 1; j >= 0; j--) {
                idx = ringAtom[j];
                mol.getAtom(idx).setXYZ(ringCoordinates[i][j * 2], ringCoordinates[i][j * 2 + 1], 0);
                if (!bs.get(idx)) {
                    bs.set(idx);
                    atomCoord[atomNumb++] = ringCoordinates[i][j * 2];
                    atomCoord[atomNumb++] = ringCoordinates[i][j * 2 + 1];
                }
            }
        }
        final double[] atoms = new double[atomNumb];
        System.arraycopy(atomCoord, 0, atoms, 0, atoms.length);
        final int[] idx1 = primaryRings[ringAtomIdx];
        final double[] point = ringCoordinates[ringAtomIdx];
        boolean stop = false;
        final double[] circle = new double[2];
        final double[] db = new double[2];
        /*
         * circle moving if the distance is too close (0.124) between atoms and circle from
         */

        for (l = idx1.length - 1; l >= 0; l--) {
            if (!bs.get(idx1[l])) {
                db[0] = point[l * 2];
                db[1] = point[l * 2 + 1];
                for (q = atoms.length - 1; q >= 0; q -= 2) {
                    circle[1] = atoms[q];
                    circle[0] = atoms[q - 1];
                    // 0.0154 is about 0.124 squared, the spacing named in the comment above.
                    if (dist2(circle, db) < 0.0154) {
                        stop = true;
                        // db keeps the original position, so several close atoms still give a
                        // single shift of 0.077 on each axis. point aliases
                        // ringCoordinates[ringAtomIdx], so the shift is stored there directly.
                        point[l * 2] = db[0] + 0.077;
                        point[l * 2 + 1] = db[1] + 0.077;
                    }
                }
            }
        }
        if (stop) {
            final BitSet change = new BitSet(atomCount);
            for (k = idx1.length - 1; k >= 0; k--) {
                idx = idx1[k];
                if (!bs.get(idx)) {
                    MolAtom a = mol.getAtom(idx);
                    a.setXYZ(ringCoordinates[ringAtomIdx][k * 2], ringCoordinates[ringAtomIdx][k * 2 + 1], 0);
                    change.set(idx);
                }
            }
            // conn marks atoms of the already transformed rings with 1. Z = 2 marks them and this
            // ring's new atoms as placed before optimizing.
            final int[] conn = new int[atomCount];
            for (k = 0; k < atomCount; k++) {
                final MolAtom a = mol.getAtom(k);
                if (bs.get(k)) {
                    conn[k] = 1;
                    a.setZ(2);
                } else if (change.get(k)) {
                    a.setZ(2);
                }
            }
            Clean2D.optimizeMolecule(mol, conn, optim, 9, 1, isPolyFuzed);
            // Only this ring's new atoms are copied back, so the coordinates of shared atoms stay
            // as the fixed rings have them.
            for (k = idx1.length - 1; k >= 0; k--) {
                idx = idx1[k];
                if (change.get(idx)) {
                    final MolAtom a = mol.getAtom(idx);
                    ringCoordinates[ringAtomIdx][k * 2] = a.getX();
                    ringCoordinates[ringAtomIdx][k * 2 + 1] = a.getY();
                }
            }
        }
    }

    /**
     *
     * @param mol
     * @param primaryRings
     * @param ringAtoms
     * @param isPolyFuzed
     */
    private static void singleRingCoordinates(final MoleculeGraph mol, final int[][] primaryRings, final BitSet ringAtoms, final int isPolyFuzed) {
        // isPolyFuzed only gates diagnostic output here.
        if (isPolyFuzed > 2) {
            System.err.println("Try build from single rings ");
        }
        final int ringSize = primaryRings.length;
        final int atomCount = mol.getAtomCount();
        final BitSet[] aRingAtoms = new BitSet[ringSize];

        for (int i = 0; i < ringSize; i++) {
            final BitSet ringAtomIndex = new BitSet(atomCount);
            final int[] ringAtom = primaryRings[i];
            for (int j = ringAtom.length - 1; j >= 0; j--) {
                ringAtomIndex.set(ringAtom[j]);
            }
            aRingAtoms[i] = ringAtomIndex;
        }
        final BondTable bondTable = mol.getBondTable();
        final boolean[] alreadyTransformed = new boolean[ringSize];
        // The last ring is laid out first and becomes the anchor for all the others.
        final int[] firstRingAtom = primaryRings[ringSize - 1];
        final double[] pointCoord = singleRingCoordinate(mol, firstRingAtom, ringAtoms, bondTable, isPolyFuzed);
        for (int i = 0; i < firstRingAtom.length; i++) {
            final MolAtom a = mol.getAtom(firstRingAtom[i]);
            a.setXYZ(pointCoord[i * 2], pointCoord[i * 2 + 1], 2);
        }
        alreadyTransformed[ringSize - 1] = true;
        final BitSet allTransformed = new BitSet(atomCount);
        allTransformed.or(aRingAtoms[ringSize - 1]);
        int ringsTransformed = 1;
        do {
            for (int j = 0; j < ringSize; j++) {
                final BitSet common = new BitSet(atomCount);
                common.or(allTransformed);
                common.and(aRingAtoms[j]);

                if (!alreadyTransformed[j]) {
                    // A ring is attached only when it shares at least two atoms with the placed
                    // rings. Passes repeat until every ring is attached, so each ring must
                    // eventually meet that condition.
                    if (common.cardinality() > 1) {
                        final int[] ringAtom = primaryRings[j];
                        int[] fixedRing = null;
                        for (int k = 0; k < ringSize; k++) {
                            if (fixedRing != null) {
                                break;
                            }
                            common.clear();
                            common.or(aRingAtoms[j]);
                            common.and(aRingAtoms[k]);
                            if (alreadyTransformed[k] && (common.cardinality() > 1)) {
                                fixedRing = primaryRings[k];
                            }
                        }
                        // ring coordinate
                        rearrangeRingAccording(ringAtom, fixedRing, common, mol);
                        final int rSize = ringAtom.length;
                        // Interior angle of a regular n-gon, for example 120 degrees for n = 6.
                        final double angle = Math.PI - 2 * Math.PI / rSize;
                        int aIdx;
                        for (int k = 1; k < rSize; k++) {
                            final int ai = ringAtom[k - 1];
                            final int aj = ringAtom[k];
                            final int ak = ringAtom[(k + 1) % rSize];
                            // set new point.
                            final MolAtom atomA = mol.getAtom(ai);
                            final MolAtom atomB = mol.getAtom(aj);
                            final MolAtom atomC = mol.getAtom(ak);
                            aIdx = bondTable.getBondIndex(ak, aj);
                            final MolBond bond = mol.getBond(aIdx);
                            setXY(mol, atomA, atomB, atomC, bond, angle, false, 0);

                        }
                        alreadyTransformed[j] = true;
                        ringsTransformed++;
                        allTransformed.or(aRingAtoms[j]);
                    }
                }
            }
        } while (ringsTransformed < ringSize);
    }

    /**
     *
     * @param atoms
     * @param table
     * @return
     */
    private static BitSet generateRingBondSet(final int[] atoms, final BondTable table) {
        final BitSet ringBonds = new BitSet();
        final int len = atoms.length;
        for (int i = 0; i < len; i++) {
            // The modulo adds the closing bond from the last atom back to the first.
            ringBonds.set(table.getBondIndex(atoms[i], atoms[(i + 1) % len]));
        }
        return ringBonds;
    }

    /**
     *
     * @param atom
     * @return
     */
    private static BitSet generateRingAtomSet(final int[] atom) {
        final BitSet ret = new BitSet();
        for (int i = atom.length - 1; i >= 0; i--) {
            ret.set(atom[i]);
        }
        return ret;
    }

    static boolean isCentOfMassAway(final double Ax, final double Ay, final double Bx, final double By, final double[] fixedRing, final double[] transformRing) {
        final double[] fd = new double[2];
        // Arrays are interleaved x,y, so the length must be even. Each step reads y at i and x at
        // i-1, then steps back by two.
        for (int i = fixedRing.length - 1; i >= 0; i--, i--) {
            fd[1] += fixedRing[i];
            fd[0] += fixedRing[i - 1];
        }
        fd[0] /= (double) (fixedRing.length / 2);
        fd[1] /= (double) (fixedRing.length / 2);
        final double[] td = new double[2];
        for (int i = transformRing.length - 1; i >= 0; i--, i--) {
            td[1] += transformRing[i];
            td[0] += transformRing[i - 1];
        }
        td[1] /= (double) (transformRing.length / 2);
        td[0] /= (double) (transformRing.length / 2);
        final double fault = (fd[0] - td[0]) * (fd[0] - td[0]) + (fd[1] - td[1]) * (fd[1] - td[1]);
        mirrorCoords(Ax, Ay, Bx, By, fd);
        final double newFault = (fd[0] - td[0]) * (fd[0] - td[0]) + (fd[1] - td[1]) * (fd[1] - td[1]);
        // True when mirroring the fixed centroid across A-B brings it closer to the moving
        // centroid. That means the two centroids lie on opposite sides of the line.
        if (fault > newFault) {
            return true;
        } else {
            return false;
        }

    }

    /**
     *
     * @param ringAtomIdx
     * @param primaryRings
     * @param ringCoordinates
     * @param ringAtoms
     * @param cyclicAtoms
     * @param mol
     * @param isPolyFuzed
     * @return
     */
    static boolean largeRingFromPolygons(final int ringAtomIdx, final int[][] primaryRings, final double[][] ringCoordinates, final BitSet[] ringAtoms, final Vector cyclicAtoms,
             final MoleculeGraph mol, final int isPolyFuzed) {
        int j;
        if (isPolyFuzed > 3) {
            System.err.println("\t\tlarge Ring From Polygons");
        }
        final int[] ringAtom = primaryRings[ringAtomIdx];
        final int ringSize2 = ringAtom.length;
        final BitSet ringAtomIdxSet = ringAtoms[ringAtomIdx];
        final BitSet common = new BitSet();
        // get linked atoms
        final BitSet fixed = new BitSet();
        final BitSet equivalent = new BitSet();
        BitSet s;
        int fb, lb;
        for (j = primaryRings.length - 1; j >= 0; j--) {
            // Rings of 10 or more atoms are not used to classify shared atoms.
            if (primaryRings[j].length < 10) {
                common.clear();
                common.or(ringAtomIdxSet);
                common.and(ringAtoms[j]);
                if (common.cardinality() > 1) { // linked ring
                    for (int k = 0; k < ringSize2; k++) {
                        final int ki = ringAtom[(k - 1 + ringSize2) % ringSize2];
                        final int ki2 = ringAtom[k];
                        final int ki3 = ringAtom[(k + 1) % ringSize2];
                        if (common.get(ki2)) {
                            // A shared atom whose two ring neighbours are also shared is inside
                            // the shared stretch and marked fixed. The ends of the stretch are
                            // marked equivalent.
                            if (common.get(ki) && common.get(ki3)) {
                                fixed.set(ki2);
                            } else {
                                equivalent.set(ki2);
                            }
                        }
                    }
                }
            }
        }
        final BondTable bondTable = mol.getBondTable();
        final double[] rCoords = singleRingCoordinate(mol, ringAtom, null, bondTable, 0);
        boolean goodSolution = transformCoordinateAccordingToCisTrans(mol, ringAtom, rCoords, equivalent, fixed, null, null, null, bondTable, isPolyFuzed);
        // try it on the mirror image
        if (!goodSolution) {
            // Swaps position j with n-j and keeps position 0, which mirrors the ring in place.
            // Example n=6: 1↔5, 2↔4, and 3 stays.
            for (j = 1; j < ringSize2 / 2; j++) {
                double xT = rCoords[j * 2];
                rCoords[j * 2] = rCoords[(ringSize2 - j) * 2];
                rCoords[(ringSize2 - j) * 2] = xT;
                xT = rCoords[j * 2 + 1];
                rCoords[j * 2 + 1] = rCoords[(ringSize2 - j) * 2 + 1];
                rCoords[(ringSize2 - j) * 2 + 1] = xT;
            }

            goodSolution = transformCoordinateAccordingToCisTrans(mol, ringAtom, rCoords, equivalent, fixed, null, null, null, bondTable, isPolyFuzed);
        }
        if (isPolyFuzed > 3) {
            System.err.println("large ring from polygons " + goodSolution);
        }
        if (goodSolution) {
            ringCoordinates[ringAtomIdx] = rCoords;
            /*
             * need to transform all Ring system according to this one instersectinng ring atoms
             * currently transformed in one bitset and the atoms set of current Ring
             */
            for (int i = cyclicAtoms.size() - 1; i >= 0; i--) {
                s = (BitSet) cyclicAtoms.get(i);
                common.clear();
                for (int ringIndex = s.nextSetBit(0); ringIndex >= 0; ringIndex = s.nextSetBit(ringIndex + 1)) {
                    common.or(ringAtoms[ringIndex]);
                }
                common.and(ringAtomIdxSet);
                fb = -1;
                lb = -1;
                for (j = 0; j < ringSize2; j++) {
                    // first and last bit only
                    if (common.get(ringAtom[j])) {
                        if (fb == -1) {
                            fb = j;
                        } else {
                            lb = j;
                        }
                    }
                }
                // A ring system is aligned only when it shares at least two atoms with this ring.
                // fb and lb are the first and last of those atoms in ring order.
                if (fb >= 0 && lb >= 0) {
                    Clean2D.transformCoordinatesToIndexes(fb, lb, primaryRings, ringCoordinates, ringAtomIdx, s);
                    if (!commonAtomCoordinateMatch(common, primaryRings, ringCoordinates, ringAtomIdx, s)) {
                        // MIRROR TO fb,lb line
                        final double[] rc = { ringCoordinates[ringAtomIdx][fb * 2], ringCoordinates[ringAtomIdx][fb * 2 + 1], ringCoordinates[ringAtomIdx][lb * 2],
                                ringCoordinates[ringAtomIdx][lb * 2 + 1] };
                        // s does not yet contain this ring, so only the attached system is
                        // mirrored and the large ring keeps its layout.
                        for (int ringIndex = s.nextSetBit(0); ringIndex >= 0; ringIndex = s.nextSetBit(ringIndex + 1)) {
                            Clean2D.mirrorCoords(rc[0], rc[1], rc[2], rc[3], ringCoordinates[ringIndex]);
                        }
                    }
                    // Adds this ring to the caller's system set, so later calls treat it as part
                    // of that system.
                    s.set(ringAtomIdx);
                }
            }
        }
        return goodSolution;
    }

    /**
     *
     * @param common
     * @param primaryRings
     * @param ringCoords
     * @param ringNo
     * @param largeRingIdx
     * @return
     */
    static boolean commonAtomCoordinateMatch(final BitSet common, final int[][] primaryRings, final double[][] ringCoords, final int ringNo, final BitSet largeRingIdx) {
        final int[] ringNoRingAtoms = primaryRings[ringNo];
        final int ringNoSize = ringNoRingAtoms.length;
        for (int i = 0; i < ringNoSize; i++) {
            final int atomIndex = ringNoRingAtoms[i];
            if (common.get(atomIndex)) { // e.g. common atom
                final double[] ringNoAtomCoords = new double[] { ringCoords[ringNo][i * 2], ringCoords[ringNo][i * 2 + 1] };
                final double[] largeRingAtomCoords = getCoordinates(atomIndex, ringNo, primaryRings, ringCoords);
                final double fault = (ringNoAtomCoords[0] - largeRingAtomCoords[0]) * (ringNoAtomCoords[0] - largeRingAtomCoords[0]) + (ringNoAtomCoords[1] - largeRingAtomCoords[1])
                        * (ringNoAtomCoords[1] - largeRingAtomCoords[1]);
                // The tolerance is compared against a squared distance.
                if (fault > 0.2635111111111111) {
                    return false;
                }
            }
        }
        return true;
    } /* if error variable set to 1 -> error info is sent to stderr */
    /**
     * Only rings with a higher index than ringIdx are tested, and a ring is flagged when it shares
     * at least one atom. The intersection is reset after each test.
     */
    private static boolean[] locateCommonRings(int ringIdx, BitSet[] ringSets){
        int nRings = ringSets.length;
        boolean[] affectedRings = new boolean[nRings];
        BitSet atomsInRing = ringSets[ringIdx];
        BitSet intersect = new BitSet();
        int idx, first_common = -1;
        intersect.or(atomsInRing);
        for(idx = nRings - 1; idx > ringIdx; idx--){
            intersect.and(ringSets[idx]);
            if(intersect.cardinality() > 0){
                affectedRings[idx] = true;
            }
            intersect.clear();
            intersect.or(atomsInRing);
        }
        return affectedRings;
    }
    static void setCoordinatesFromRings(int ringIdx, boolean[] intersect, double[][] xYZCoor, int[][] ringAtoms, Vector fusedSystems, BitSet[] ringSets){
        
        int i, j, k;
        int idx, atom_idx, atom_idx_p, idx_p, idx_n;
        int[] atoms = ringAtoms[ringIdx];
        int n_atoms = atoms.length;
        double[] temp_dist;
        double cm_dist;
        double[] coordinateOfRingAtoms, coordinateOfSystAtoms, cm_one_ring, dist1_cm, dist1;
        boolean[] ringDone = new boolean[intersect.length];
        BitSet atomsInRing = new BitSet();
        BitSet allAtomsInSys = new BitSet();
        BitSet atomsInPread;
        BitSet atomsInThisSys;
        
        for(i = intersect.length - 1; i >= 0; i--){
            if((intersect[i] == true) && (ringDone[i] == false)){
                atomsInRing.clear();
                atomsInRing.or(ringSets[ringIdx]);
                atomsInThisSys = null;
                for(j = fusedSystems.size() - 1; j >= 0; j--){
                    BitSet fusedSystem = (BitSet)fusedSystems.get(j);
                    if(fusedSystem.get(i)) {
                        atomsInThisSys = fusedSystem;
                        break;
                    }
                }
                if(atomsInThisSys == null) continue;
                allAtomsInSys.clear();
                for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                    allAtomsInSys.or(ringSets[j]);
                    ringDone[j] = true;
                }
                atomsInRing.and(allAtomsInSys);
                atom_idx = -1;
                atom_idx_p = -1;
                for(j = n_atoms - 1; j >= 0; j--){
                    idx_p = (j + n_atoms - 1) % n_atoms;
                    idx = j;
                    idx_n = (j + 1) % n_atoms;
                    // Scanning downward leaves the lowest ring positions where the system's atoms
                    // start (previous atom outside) and end (next atom outside). Both must be
                    // found before the system can be aligned onto this ring.
                    if(allAtomsInSys.get(ringAtoms[ringIdx][idx]) && (! allAtomsInSys.get(ringAtoms[ringIdx][idx_p]) ) ) {
                        atom_idx = j;
                    }else{
                        if( allAtomsInSys.get(ringAtoms[ringIdx][idx]) && (! allAtomsInSys.get(ringAtoms[ringIdx][idx_n]) ) ){
                            atom_idx_p = j;
                        }
                    }
                }
                if(atom_idx >= 0 && atom_idx_p >= 0){
                    atomsInPread = new BitSet(n_atoms);
                    atomsInPread.or(ringSets[ringIdx]);
                    cm_one_ring = calcCM(xYZCoor[ringIdx], atoms, atomsInPread);
                    // Moves every ring of the fused system so that its copy of the shared edge
                    // lies on this ring's edge from atom_idx to atom_idx_p.
                    transformCoordinatesToIndexes(atom_idx, atom_idx_p, ringAtoms, xYZCoor, ringIdx, atomsInThisSys);
                    coordinateOfSystAtoms = new double[2];
                    k = 0;
                    for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                        temp_dist = calcCM(xYZCoor[j]);
                        coordinateOfSystAtoms[0] += temp_dist[0];
                        coordinateOfSystAtoms[1] += temp_dist[1];
                        k++;
                    }
                    coordinateOfSystAtoms[0] /= k;
                    coordinateOfSystAtoms[1] /= k;
                    dist1_cm = new double[2];
                    dist1_cm[0] = cm_one_ring[0] - coordinateOfSystAtoms[0];
                    dist1_cm[1] = cm_one_ring[1] - coordinateOfSystAtoms[1];
                    cm_dist = Math.sqrt(dist1_cm[0] * dist1_cm[0] + dist1_cm[1] * dist1_cm[1]);
                    // The shared edge endpoints are captured before mirroring, because mirroring
                    // across that line must keep them fixed.
                    dist1 = new double[] {xYZCoor[ringIdx][atom_idx * 2], xYZCoor[ringIdx][atom_idx * 2 + 1], xYZCoor[ringIdx][atom_idx_p * 2], xYZCoor[ringIdx][atom_idx_p * 2 + 1] };
                    for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                        // Reflects the whole system across the shared edge. The mirror is kept
                        // only if it moves the system's centre farther from this ring's centre.
                        mirrorCoords(dist1[0], dist1[1], dist1[2], dist1[3], xYZCoor[j]);
                    }
                    coordinateOfSystAtoms[0] = 0.0;
                    coordinateOfSystAtoms[1] = 0.0;
                    k = 0;
                    for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                        temp_dist = calcCM(xYZCoor[j]);
                        coordinateOfSystAtoms[0] += temp_dist[0];
                        coordinateOfSystAtoms[1] += temp_dist[1];
                        k++;
                    }
                    coordinateOfSystAtoms[0] /= k;
                    coordinateOfSystAtoms[1] /= k;
                    dist1_cm[0] = cm_one_ring[0] - coordinateOfSystAtoms[0];
                    dist1_cm[1] = cm_one_ring[1] - coordinateOfSystAtoms[1];
                    /* mirror back if the system got closer to the ring center */
                    if(cm_dist > Math.sqrt(dist1_cm[0] * dist1_cm[0] + dist1_cm[1] * dist1_cm[1])){
                        for(j = atomsInThisSys.nextSetBit(0);j >= 0; j = atomsInThisSys.nextSetBit(j+1)){
                            mirrorCoords(dist1[0], dist1[1], dist1[2], dist1[3], xYZCoor[j]);
                        }
                    }
                    coordinateOfRingAtoms = xYZCoor[ringIdx];
                    for(j = n_atoms - 1; j >= 0; j--){
                        // Shared atoms take the system's coordinates, so both rings hold identical
                        // positions for them.
                        if(allAtomsInSys.get(ringAtoms[ringIdx][j])) {
                            coordinateOfSystAtoms = getCoordinates(ringAtoms[ringIdx][j], ringIdx, ringAtoms, xYZCoor);
                            coordinateOfRingAtoms[j * 2] = coordinateOfSystAtoms[0];
                            coordinateOfRingAtoms[j * 2 + 1] = coordinateOfSystAtoms[1];
                        }
                    }
                }
                // This ring now belongs to the system, so later rings fused to it are placed
                // against the same system.
                atomsInThisSys.set(ringIdx);
            }
            allAtomsInSys.or(atomsInRing);
            ringDone[i] = true;
        }
        
    }
    /**
     * The first system holding startRingIdx absorbs every later system that also holds it.
     * Iterating j downward keeps removals from shifting indexes that are still to be visited.
     */
    static void joinSystems(Vector fusedSystems, int startRingIdx) {
        int i, j, nSys = fusedSystems.size();
        BitSet aSys;
        for(i = 0; i < nSys; i++) {
            aSys = (BitSet)fusedSystems.get(i);
            if(aSys.get(startRingIdx)) {
                for (j = nSys - 1; j >= i + 1; j--){
                    BitSet nextSys = (BitSet)fusedSystems.get(j);
                    if (nextSys.get(startRingIdx)) {
                        aSys.or(nextSys);
                        fusedSystems.removeElementAt(j);
                    }
                }
                break;
            }
        }
    }
    
    
    /**
     * Translates, then rotates, the coordinates of every ring whose index is set in atomsInPread.
     * After the translation, the atom at ring position idx matches its spot in which_ring; the
     * rotation about that spot then turns the atom at idx_p onto its direction in which_ring.
     */
    static void transformCoordinatesToIndexes(int idx, int idx_p, int[][] allRings, double[][] xYZCoor, int which_ring, BitSet atomsInPread) {
        double[] ringCoor, coordinateOfa_0, coordinateOfaidx_p;
        DPoint3 center;
        int i;
        
        ringCoor = xYZCoor[which_ring];
        int atom_idx = allRings[which_ring][idx];
        int atom_idx_p = allRings[which_ring][idx_p];
        coordinateOfa_0 = getCoordinates(atom_idx, which_ring, allRings, xYZCoor);
        CTransform3D trans = new CTransform3D();
        trans.setTranslation( ringCoor[idx * 2] - coordinateOfa_0[0],
        ringCoor[idx * 2 + 1] - coordinateOfa_0[1] ,0);
        
        
        for(i = atomsInPread.nextSetBit(0);i >= 0; i = atomsInPread.nextSetBit(i+1)){
            transform(xYZCoor[i], trans);
        }
        coordinateOfaidx_p = getCoordinates(atom_idx_p, which_ring, allRings, xYZCoor);
        
        center = new DPoint3();
        center.x = ringCoor[idx * 2];
        center.y = ringCoor[idx * 2 + 1];
        // Rotation angle is the difference between the target direction and the current direction
        // of the idx_p atom, seen from the centre.
        trans.setRotation(0,0,1,     center.angle2D(ringCoor[idx_p * 2], ringCoor[idx_p * 2 + 1]) -
        center.angle2D(coordinateOfaidx_p[0], coordinateOfaidx_p[1]));
        trans.setRotationCenter(center);
        
        for(i = atomsInPread.nextSetBit(0);i >= 0; i = atomsInPread.nextSetBit(i+1)){
            transform(xYZCoor[i], trans);
        }
    }
     
     
    /**
     * Reflects every (x, y) pair in coord across the line through (x0, y0) and (x1, y1). The two
     * points must differ, or dist is zero and the results are NaN. For example, a line through
     * (0,0) and (1,0) maps (2,3) to (2,-3). coord must have even length.
     */
    static void mirrorCoords(double x0, double y0, double x1, double y1, double[] coord) {
        double x, y, x_dist, y_dist, dist, cos_beta, sin_beta, scale_beta;
        int i;
        
        /* vector x_dist, y_dist in direction of mirror, x1, y1 is startpoint */
        x_dist = x0 - x1;
        y_dist = y0 - y1;
        dist = Math.sqrt(x_dist*x_dist + y_dist*y_dist);
        cos_beta = x_dist/dist;
        sin_beta = y_dist/dist;
        for (i = coord.length - 1; i >= 0 ; i -= 2) {
            y = coord[i];
            x = coord[i - 1];
            scale_beta = (x - x0) * cos_beta + (y - y0) * sin_beta;
            coord[i] = -y + 2.0*(y0 + sin_beta * scale_beta);
            coord[i - 1] = -x + 2.0*(x0 + cos_beta * scale_beta);
        }
    }
    
    /**
     * Rotates the array so the first adjacent pair with both atoms in intersect, including the
     * wrap-around pair, starts at index 0. For example, [a,b,c,d] with c and d shared becomes
     * [c,d,a,b]. It returns false and leaves the array unchanged if no such pair exists.
     */
    static boolean rearrangeRingTohaveCommonAtFirst(int[] rearanngeRingAtoms, MoleculeGraph mol, BitSet intersect) {
        int n_ringatom = rearanngeRingAtoms.length;
        int i;
        int[] tmp_array;
        for (i = 0; i < n_ringatom; i++) {
            int ringAtom1 = rearanngeRingAtoms[i];
            int ringAtom2 = rearanngeRingAtoms[(i + 1) % n_ringatom];
            if(intersect.get(ringAtom1) && (intersect.get(ringAtom2))) {
                tmp_array = new int[n_ringatom];
                System.arraycopy(rearanngeRingAtoms, i, tmp_array, 0, n_ringatom - i);
                System.arraycopy(rearanngeRingAtoms, 0, tmp_array, n_ringatom - i, i);
                System.arraycopy(tmp_array, 0, rearanngeRingAtoms, 0, n_ringatom);
                return true;
            }
        }
        return false;
    }
    private static void rearrangeRingAccording(int[] rearanngeRingAtoms, int[] targetRing, BitSet intersect, MoleculeGraph mol) {
        int idx0, idx1, i, n_ringatom;
        n_ringatom = rearanngeRingAtoms.length;
        for(i = 0; i < n_ringatom - 1; i++) {
            int ringAtom1 = rearanngeRingAtoms[i];
            int ringAtom2 = rearanngeRingAtoms[i + 1];
            if(intersect.get(ringAtom1) && (intersect.get(ringAtom2))) {
                idx0 = -1;
                for(int j = targetRing.length - 1; j >= 0; j--) {
                    if(targetRing[j] == ringAtom1) {
                        idx0 = j;
                        break;
                    }
                }
                if(idx0 < 0 && Error == 1) System.err.println(" Error rearranging rings at idx loc");
                idx1 = -1;
                for(int j = targetRing.length - 1; j >= 0; j--) {
                    if(targetRing[j] == ringAtom2) {
                        idx1 = j;
                        break;
                    }
                }
                if(idx1 < 0 && Error == 1) System.err.println(" Error rearrangingr rings at idx_n loc");
                int lenth_prev= targetRing.length;
                // The shared pair runs in the same direction in both rings, so this ring is
                // reversed to make it run the opposite way.
                if ((idx0 + 1)%lenth_prev == idx1) {
                    flipRing(rearanngeRingAtoms);
                } else if((idx0 - 1 + lenth_prev)%lenth_prev == idx1 ) {
                    /* no rearrangement at all */
                } else {
                    if(Error == 1) System.err.println(" Error rearranging rings " + idx0 + " " + idx1);
                }
                break;
            }
        }
        if (! rearrangeRingTohaveCommonAtFirst(rearanngeRingAtoms, mol, intersect) && Error == 1) {
            System.err.println(" Error rearrangingr rings");
        }
        return;
    }
     
     
    /**
     * Places atomn at the desired bond length from center, in the direction of center->atom
     * rotated by angle. A z of 2.0 marks an atom as placed; with fixDots, already placed atoms are
     * left alone.
     */
    static void setXY(MoleculeGraph mol, MolAtom atom, MolAtom center, MolAtom atomn,
    MolBond actBnd, double angle, boolean fixDots, int dubug) {
        
        if (fixDots && (atomn.getZ() == 2.0)) {
            return;
        }
        double blen = mol.getDesiredLength(actBnd);
        
        double dx = atom.getX() - center.getX();
        double dy = atom.getY() - center.getY();
        
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x1 = cos*dx - sin*dy;
        double y1 = cos*dy + sin*dx;
        double dist = Math.sqrt(x1*x1 + y1*y1);
        
        atomn.setXYZ(center.getX()+x1/dist*blen,
        center.getY()+y1/dist*blen, 2.0);
        
        if(dubug > 7) {
            System.err.println("atom " + (mol.indexOf(atomn)+1)+ "  angle " + (mol.indexOf(atom)+1) + "-" +
            (mol.indexOf(center)+1) + "-" + (mol.indexOf(atomn)+1) + ": " +
            "  " + angle);
        }
    }
     
    /**
     * Same construction as above with a fixed length of 1.54. For example, atom (1,0), center
     * (0,0) and angle pi/2 give (0, 1.54).
     */
    static void setXY(double[] atom, double[] center, double[] atomn, double angle) {
        
        double blen = 1.54;
        
        double dx = atom[0] - center[0];
        double dy = atom[1] - center[1];
        
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x1 = cos*dx - sin*dy;
        double y1 = cos*dy + sin*dx;
        double dist = Math.sqrt(x1*x1 + y1*y1);
        
        atomn[0] = center[0]+x1/dist*blen;
        atomn[1] = center[1] + y1/dist*blen;
        
    }
     
    /**
     * Builds one bit mask per property over ring positions (bit i is position i) and finds a
     * cyclic shift of the ring coordinates under which every required-property mask is a subset of
     * the matching geometry mask. eins[0] and eins[1] come from getStereo2 returning 64 or 128,
     * eins[6] and eins[7] from convex and non-convex positions, eins[2], [3] and [8] from atoms,
     * and eins[4] and [5] from the bond between positions i and i+1. It returns false when no
     * shift fits, leaving the coordinates untouched.
     */
    static boolean transformCoordinateAccordingToCisTrans(MoleculeGraph mol, int[] rearanngeRingAtoms,
    double[] reArrnagedGeomCoor, BitSet allStereoNHAfterRebuild, BitSet tmpSet, BitSet dbonds, BitSet dbonds_nh, BitSet ring_havzmember, BondTable btbl, int debug) {
        
        double[] vector0, vector1, vector2, vector3;
        int i, shift;
        
        long[] eins = new long[9];
        long teseret;
        int hiintbit; /* highest bit of the ring mask */
        
        int which_atom, which_atom_p, which_atom_n, n_ringatom, which_bond, which_bond_;
        long checkmask = 1L;
        
        n_ringatom = rearanngeRingAtoms.length;
        // Masks are held in a long, so a ring of more than 64 atoms can only be accepted when
        // there are no tmpSet or dbonds_nh requirements.
        if (n_ringatom > 64 && ((tmpSet != null && tmpSet.cardinality() > 0) || (dbonds_nh != null && dbonds_nh.cardinality() > 0) )) return false;
        
        for (i = 0; i < n_ringatom; i++) {
            
            which_atom_p = rearanngeRingAtoms[(i + n_ringatom - 1)%n_ringatom];
            which_atom = rearanngeRingAtoms[i];
            which_atom_n = rearanngeRingAtoms[(i + 1)%n_ringatom];
            
            which_bond_ = (i + 2)%n_ringatom;
            which_bond_ = rearanngeRingAtoms[which_bond_];
            
            int atom_idx = (i + n_ringatom - 1)%n_ringatom;
            vector0 = new double[] { reArrnagedGeomCoor[atom_idx*2], reArrnagedGeomCoor[atom_idx*2 + 1] };
            vector1 = new double[] { reArrnagedGeomCoor[i*2], reArrnagedGeomCoor[i*2 + 1] };
            int atom_idx_nn = (i + 1)%n_ringatom;
            vector2 = new double[] { reArrnagedGeomCoor[atom_idx_nn*2], reArrnagedGeomCoor[atom_idx_nn*2 + 1] };
            int atom_idx_nnn = (i + 2)%n_ringatom;
            vector3 = new double[] { reArrnagedGeomCoor[atom_idx_nnn*2], reArrnagedGeomCoor[atom_idx_nnn*2 + 1] };
            
            checkmask = 1L << i;
            which_bond = btbl.getBondIndex(which_atom, which_atom_n);
            int stereo = getStereo2(vector0, vector1, vector2, vector3);
            if (stereo == 64) {
                eins[0] |= checkmask;
            }
            else if (stereo == 128) {
                eins[1] |= checkmask;
            }
            if (isConvex(i, reArrnagedGeomCoor)) {
                eins[6] |= checkmask;
            }
            else {
                eins[7] |= checkmask;
            }
            if (allStereoNHAfterRebuild != null && allStereoNHAfterRebuild.get(which_atom)) {
                eins[2] |= checkmask;
            }
            if (tmpSet != null && tmpSet.get(which_atom)) {
                eins[3] |= checkmask;
            }
            if (dbonds != null && dbonds.get(which_bond)) {
                eins[5] |= checkmask;
            }
            if (dbonds_nh != null && dbonds_nh.get(which_bond)) {
                eins[4] |= checkmask;
            }
            if (ring_havzmember != null && ring_havzmember.get(which_atom)) {
                eins[8] |= checkmask;
            }
        }
        /* rotate the geometry masks until they fit the required properties */
        for (shift = 0, teseret = 1L, hiintbit = n_ringatom - 1; shift < n_ringatom
        && (! isTheSetsMatch(eins[2], eins[6]) || ! isTheSetsMatch(eins[3], eins[7])
        || ! isTheSetsMatch(eins[4], eins[0]) || ! isTheSetsMatch(eins[5], eins[1])
        || ! isTheSetsMatch(eins[8], eins[6]) ) ; shift++) {
            // Only the geometry masks (0, 1, 6, 7) rotate; the requirement masks stay fixed. Each
            // pass is a left rotation by one within n_ringatom bits, e.g. with n = 4, 1001b
            // becomes 0011b.
            boolean aa,bb,cc,dd;
            // The top bit (position n-1) must be saved before the shift, because it wraps round
            // into bit 0.
            aa = (eins[0] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[0] <<= 1;
            if(aa) eins[0] = eins[0]|1;
            // Clears the bit pushed past position n-1, so the mask keeps exactly n_ringatom bits.
            eins[0]= eins[0] & ((long)(Math.pow(2, n_ringatom) - 1));
            bb = (eins[1] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[1] <<= 1;
            if(bb) eins[1] = eins[1]|1;
            eins[1]= eins[1] & ((long)(Math.pow(2, n_ringatom) - 1));
            cc = (eins[6] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[6] <<= 1;
            if(cc) eins[6] = eins[6]|1;
            eins[6]= eins[6] & ((long)(Math.pow(2, n_ringatom) - 1));
            dd = (eins[7] & (teseret << hiintbit)) == (teseret << hiintbit);
            eins[7] <<= 1;
            if(dd) eins[7] =eins[7]|1;
            eins[7]= eins[7] & ((long)(Math.pow(2, n_ringatom) - 1));
        }
        if(shift >= n_ringatom) {
            if(debug > 3) System.err.println("transformCoordinateAccordingToCisTrans failure shift " + shift);
            return false;
        }
        else if(shift == 0) {
            return true;
        }
        // now relocate atoms
        double[] tmp_array = new double[n_ringatom * 2];
        // Rotates the coordinate pairs the same way the masks were rotated, so old position i
        // moves to i+shift. With n = 5 and shift = 2, the new order is old positions 3, 4, 0, 1,
        // 2.
        System.arraycopy(reArrnagedGeomCoor, 2 * (n_ringatom - shift), tmp_array, 0, shift * 2);
        System.arraycopy(reArrnagedGeomCoor, 0, tmp_array, 2 * shift, (n_ringatom - shift) * 2);
        System.arraycopy(tmp_array, 0, reArrnagedGeomCoor, 0, n_ringatom * 2);
        return true;
    }
    /**
     * True when every bit of set1 is also set in set2; an empty set1 always matches.
     */
    static boolean isTheSetsMatch(long set1, long set2) {
        if( (set1 & set2) != set1) return false;
        else return true;
    }
    /**
     * Reverses the array in place; for odd lengths the middle element stays put.
     */
    static void flipRing(int[] ringAtoms) {
        int i, tmp, n = ringAtoms.length;
        for (i = n/2 - 1; i >= 0; i--) {
            tmp = ringAtoms[i];
            ringAtoms[i] = ringAtoms[n - 1 - i];
            ringAtoms[n - 1 - i] = tmp;
        }
    }
    /**
     * Bit j of ringAtoms selects ring j, not atom j. Atoms shared by several rings are recomputed
     * once per ring.
     */
    static void ringCoordsToIntang(MoleculeGraph mol, BitSet ringAtoms, int[][] allRings, int[][] neighbors,
    BondTable btbl, double[][] intangArray) {
        /* create inter atomic angles from ring coordinates */
        int i, j, k, l, m;
        int[] which_ring;
        k = allRings.length;
        for(j = k - 1 ; j >= 0; j--){
            if (! ringAtoms.get(j)) continue;
            which_ring = allRings[j];
            m = which_ring.length;
            for(l = m - 1; l >= 0; l--) {
                i = which_ring[l];
                coordinate2IntAng(i, neighbors[i], btbl, mol, intangArray);
            }
        }
    }
    /**
     * Only neighbours already placed (z == 2.0) contribute. The table is indexed by bond index and
     * kept antisymmetric: [a][b] = ang and [b][a] = -ang.
     */
    static void coordinate2IntAng(int i, int[] neighbors, BondTable btbl, MoleculeGraph mol, double[][] intangArray) {
        MolAtom mat_i, mat_l, mat_m;
        double ang;
        int i_a_0, i_a_1, n;
        mat_i = mol.getAtom(i);
        for(n = neighbors.length - 1; n >= 0 ; n--) {
            int which_atom_l = neighbors[n];
            mat_l = mol.getAtom(which_atom_l);
            if(mat_l.getZ() != 2.0) continue;
            i_a_0 = btbl.getBondIndex(i, which_atom_l);
            for(int mn = n - 1; mn >= 0 ; mn--) {
                int which_atom_m = neighbors[mn];
                mat_m = mol.getAtom(which_atom_m);
                if(mat_m.getZ() != 2.0) continue;
                ang = getAngleFromCoords(mat_l, mat_i, mat_m);
                i_a_1 = btbl.getBondIndex(i, which_atom_m);
                intangArray[i_a_0][i_a_1] = ang;
                intangArray[i_a_1][i_a_0] = - ang;
            }
        }
    }
    static double getAngleFromCoords(MolAtom mat_l, MolAtom mat_i, MolAtom mat_m) {
        double ang_i_L, ang_dif, x_0, x_1, y_0, y_1;
        x_0 = mat_l.getX() - mat_i.getX();
        y_0 = mat_l.getY() - mat_i.getY();
        x_1 = mat_m.getX() - mat_i.getX();
        y_1 = mat_m.getY() - mat_i.getY();
        ang_dif = (x_0 * x_1 + y_0 * y_1) /
        (Math.sqrt(x_0 * x_0 + y_0 * y_0) * Math.sqrt(x_1 * x_1 + y_1 * y_1));
        // Rounding can push the cosine slightly past +/-1, where acos returns NaN; a zero-length
        // bond still gives NaN.
        ang_dif = Math.acos(ang_dif > 1.0? 1.0 : (ang_dif < -1.0 ? -1.0 : ang_dif));
        // Relative to i, l at (1,0) and m at (0,1) gives +pi/2, and swapping them gives -pi/2.
        ang_i_L = x_0 * y_1 - x_1 * y_0; /* sign of the cross product gives the direction */
        if ( ang_i_L < 0.0) ang_dif = -ang_dif;
        return ang_dif;
    }
    static void generateIntAngForRingLigands(MoleculeGraph mol, BitSet ringAtoms, int[][] allRings, int[] bprop,
    int[][] neighbors, BondTable btbl, double[][] intangArray, int[][] ringBonds_byatom, BitSet[] ringSets,
    boolean[] icosylagyuRing) {
        int i, j, k, m;
        for(j = allRings.length - 1; j >= 0; j--) {
            if (ringAtoms.get(j) == false) continue;
            int[] ringAtms = allRings[j];
            m = ringAtms.length;
            for(i = m - 1 ; i >= 0 ; i--){
                k = ringAtms[i];
                /* atoms flagged with 0x8000 are skipped */
                if((bprop[k] & 0x8000) != 0) continue;
                generateIntAngForLigands(k, neighbors, btbl, mol, intangArray, ringBonds_byatom, allRings, ringSets, bprop, false, icosylagyuRing);
                // The 0x40 flag is set after ligand angles are generated, for atoms with three
                // neighbours, one entry in ringBonds_byatom and a true hasTerminal.
                if(neighbors[k].length == 3 && ringBonds_byatom[k].length == 1 && hasTerminal(neighbors[k], bprop) == true) {
                    bprop[k] |= 0x40;
                }
            }
        }
    }

    /**
     * generate internal angle sets for the ligands of an atom
     */

    static void generateIntAngForLigands(int atom, int[][] ligands,
                                         BondTable table, MoleculeGraph g, double[][] intAng, int[][] atomRings,
                                         int[][] smallest_rings, BitSet[] arsBondSets, int[] af, boolean setUnsetH,
                                         boolean increasingHData[]) {
        MolAtom a = g.getAtom(atom);
        int[] ligandsPerAtom = ligands[atom];
        int l = ligandsPerAtom.length;
        int z2 = 0, notZ2 = 0, notZ2_fixed = 0;
        int[] z2_bonds = new int[l];
        int[] z2_ligands = new int[l];
        int pcAtPos1 = -1, triple = 0, ancerAt = -1;

        //is everything H ?
        boolean allH = true;

        for (int i = 0; i < l; i++) {

            int lig = ligandsPerAtom[i];
            MolAtom liga = g.getAtom(lig);

            if (liga.getZ() == 2) { //PC

                z2_bonds[z2] = table.getBondIndex(atom, lig);
                z2_ligands[z2] = lig;
                if (pcAtPos1 == -1) {
                    pcAtPos1 = i;
                }
                z2++;
                if (atomRings[lig].length == 0) {
                    notZ2_fixed++;
                }
            } else { //real
                if (liga.getAtno() != 1) {
                    allH = false;
                }
                notZ2++;
                ancerAt = lig;
            }
            setUnsetH = (!setUnsetH) ? true : allH;

            MolBond b = a.getBond(i);
            if (b.getType() == 3) {
                triple = 1;
            }
        }

        // Returning here skips both the 0x80 and 0x8000 marks.
        if (notZ2 == 0) {
            //no non PC ligands - stop calculation
            return;
        }

        int slots = 0, tmp;

        if (af != null) {
            // slots receives the updated flags, 0x80 included. Its 0x1 and 0x400 bits decide below
            // whether ring convexity is tested.
            slots = af[atom] |= 0x80;
        }

        // from here on notZ2 counts the real ligands plus one
        notZ2++;

        double angle;

        if (z2 == 0) {

            int set;
            // Fewer than three real ligands still use 120 degree steps. From three on, the turn is
            // shared evenly; e.g. four ligands give 90 degrees.
            if (notZ2 - 1 < 3) {
                angle = Math.PI * 2.0 / 3.0;    //120deg
            } else {
                angle = 2.0 * Math.PI / (double) (notZ2 - 1);
            }
            set = 0;

            // No fixed ligand exists, so ligand 0 is the reference and z2_bonds[0] holds its bond.
            z2_bonds[0] = table.getBondIndex(atom, ligandsPerAtom[set]);

            setUnsetIntang(atom, set, ligandsPerAtom, g, table, angle,
                    z2_bonds[0], intAng);
        } else if (z2 == 1) {

            // The fixed ligand and the real ones share the full turn evenly; e.g. two real ligands
            // give 360 / 3 = 120 degrees.
            angle = 2.0 * Math.PI / notZ2;

            // A single real ligand would sit opposite at 180 degrees. It is bent to 120 unless a
            // triple bond is present or the atom is an SgroupAtom.
            if (((notZ2 - 1) == 1) && (triple == 0) && !(a instanceof SgroupAtom)) {
                angle = Math.PI * 2 / 3.0;
            }

            setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, angle,
                    z2_bonds[0], intAng);

            // A reference bond with any 0xc0 flag bit is checked against its stereo flags. If the
            // check fails, the ligands are laid out again with the negated angle.
            if (
                    ((g.getBond(z2_bonds[0]).getFlags() & 0xc0) != 0) &&
                            (!intAngCorrespondToStereo(z2_bonds[0], ligands, table, intAng, g))
                    ) {
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, -angle, z2_bonds[0], intAng);
            }


        } else if (z2 == 2) {
            angle = intAng[z2_bonds[0]][z2_bonds[1]];

            boolean dir = true;
            double posAngle = 0.0;

            if (((slots & 0x1) != 0) && ((slots & 0x400) == 0)) {
                dir = isConvexInSmallestRing(atom, smallest_rings, atomRings[atom], g);
            }

            // A convex atom uses the reflex side. E.g. 120 degrees between the fixed bonds becomes
            // -240, and with two real ligands (notZ2 = 3) the step is -80 degrees.
            if (dir) {
                if (angle < 0.0) {
                    angle = Math.PI * 2.0 + angle;
                } else {
                    angle = -Math.PI * 2.0 + angle;
                }
            } else if (((notZ2 - 1) == 1) && (af[ancerAt] == 4)) {
                if (angle < 0.0) {
                    angle = Math.PI * 2.0 + angle;
                } else {
                    angle = -Math.PI * 2.0 + angle;
                }
            }

            angle /= (double) (notZ2);

            if (setUnsetH && ((notZ2 - 1) == 2)) {

                int k = 1;
                for (int i = 1; i < l; i++) {
                    int pos = (pcAtPos1 + i) % l;
                    int lig = ligandsPerAtom[pos];

                    MolAtom liga = g.getAtom(lig);
                    if (liga.getZ() != 2) {

                        int bond2 = table.getBondIndex(atom, lig);

                        double ang = 0.0;
                        if (k == 1) {
                            // The two real ligands get 1.15 and 1.85 steps instead of 1 and 2; the
                            // factors still add up to notZ2 = 3. E.g. a -80 degree step gives -92
                            // and -148 degrees.
                            ang = (double) (k++) * angle * 1.15;
                        } else {
                            ang = angle * 1.85;
                        }

                        intAng[z2_bonds[0]][bond2] = ang;
                        intAng[bond2][z2_bonds[0]] = -ang;
                    }
                }
                resolveIntAngFromReference(ligandsPerAtom[pcAtPos1], atom, table, ligandsPerAtom, intAng);

            } else {
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, angle, z2_bonds[0], intAng);
            }

        } else if (z2 > 2) {

            int ringCount = atomRings[atom].length;
            if (ringCount == 0) {
                //not in ring

                if (setUnsetH) {
                    // The wedge bond, if any, becomes z2_bonds[0] and so the reference. pcAtPos1
                    // takes the returned position only when it is non-negative.
                    tmp = putWedgeBondToTheTop(a, z2_bonds, ligandsPerAtom, g);
                    if (tmp >= 0) {
                        pcAtPos1 = tmp;
                    }
                }
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table,
                        intAng[z2_bonds[0]][z2_bonds[1]] / (double) notZ2, z2_bonds[0], intAng);
            } else if ((af != null) && (((af[atom] & 0x10000)) == 0x10000)) {

                calcIntAngAroundSpiroAtom(atom, ligandsPerAtom, arsBondSets, table, intAng, g);

            } else {

                double ang;
                boolean dir;

                if (ringCount == 1) {

                    int cnt = 0;
                    boolean inter = false;
                    // Keeps at most three fixed bonds, in order: every bond not marked in
                    // increasingHData plus the first marked one. pcAtPos1 is the position of the
                    // first kept bond.
                    for (int i = 0; (i < z2) && (cnt < 3); i++) {

                        if (!increasingHData[z2_bonds[i]]) {
                            if (cnt == 0) {
                                pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            }
                            z2_bonds[cnt++] = z2_bonds[i];
                        } else if (!inter) {
                            inter = true;
                            if (cnt == 0) {
                                pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            }
                            z2_bonds[cnt++] = z2_bonds[i];
                        }
                    }

                    ang = intAng[z2_bonds[0]][z2_bonds[1]];
                    angle = ang;

                } else if (ringCount == 2) {

                    int[] af_atomRings = atomRings[atom];
                    int cnt = 0, inter = -1;

                    for (int i = 0; i < z2; i++) {
                        // Fixed ligands failing allContains are packed to the front; the last one
                        // passing is kept in inter for choosing a side.
                        if (!allContains(af_atomRings, atomRings[z2_ligands[i]])) {
                            if (cnt == 0) {
                                pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            }
                            z2_bonds[cnt++] = z2_bonds[i];
                        } else {
                            inter = z2_bonds[i];
                        }
                    }

                    ang = intAng[z2_bonds[0]][z2_bonds[1]];

                    dir = true;

                    // A straight angle has no convex side. The sign comes from the inter bond
                    // instead: -PI when it lies past PI on the positive turn.
                    if ((ang != Math.PI) && (ang != -Math.PI)) {
                        dir = isConvexInRings(atom, table, smallest_rings, atomRings[atom], g);
                    } else if (inter >= 0) {
                        if (convertToPos(intAng[z2_bonds[0]][inter]) > (Math.PI)) {
                            ang = -Math.PI;
                        } else {
                            ang = Math.PI;
                        }
                    }
                    if (dir) {
                        if (ang < 0.0) {
                            angle = Math.PI * 2.0 + ang;
                        } else {
                            angle = -Math.PI * 2.0 + ang;
                        }
                    } else {
                        angle = ang;
                    }
                } else {

                    double maxangle = 0.0;
                    double sameang = 0.0;
                    int rightlig = 0;
                    // With three or more rings, the widest pair of neighbouring fixed bonds
                    // becomes the reference. Each angle is first reduced modulo a full turn.
                    for (int i = 0; i < z2; i++) {
                        int nexts = (i + 1) % z2;
                        sameang = intAng[z2_bonds[i]][z2_bonds[nexts]] % (2 * Math.PI);

                        if (Math.abs(sameang) > Math.abs(maxangle)) {
                            maxangle = sameang;
                            pcAtPos1 = indexOf(ligandsPerAtom, z2_ligands[i]);
                            rightlig = z2_bonds[i];
                        }
                    }
                    z2_bonds[0] = rightlig;
                    ang = maxangle;

                    dir = true;
                    double[] pos = new double[2 * z2];
                    for (int i = 0; i < (z2); i++) {
                        MolAtom pa = g.getAtom(z2_ligands[i]);
                        pos[i * 2] = pa.getX();
                        pos[i * 2 + 1] = pa.getY();
                    }
                    // If the atom lies outside the polygon of its fixed ligands, the full turn is
                    // subtracted.
                    if (!inpoly(pos, new double[]{a.getX(), a.getY()})) {
                        dir = false;
                    }

                    if (dir) {
                        angle = maxangle;
                    } else {
                        //no real transform so ang -360
                        angle = -Math.PI * 2.0 + maxangle;
                    }
                }

                // With exactly one fixed ligand outside any ring, the raw angle between the fixed
                // bonds is used instead of the adjusted one.
                if (setUnsetH && (notZ2_fixed == 1)) {
                    angle = ang;
                }
                setUnsetIntang(atom, pcAtPos1, ligandsPerAtom, g, table, angle / (double) notZ2,
                        z2_bonds[0], intAng);
            }

        } else if (Error == 1) {
            System.err.println("not yet supported ");
        }

        if (af != null) {
            // 0x8000 marks that internal angles around this atom were generated.
            af[atom] |= 0x8000;
        }
    }

    /**
     * Swaps the first bond that starts at a and has a 0x30 flag bit into bonds[0]. Returns the
     * position in ligands of the second atom of the last bond examined; -1 comes only for an empty
     * array.
     */
    static int putWedgeBondToTheTop(MolAtom a, int[] bonds, int[] ligands,
                                    MoleculeGraph g) {
        int end = bonds.length;
        int top = 0, check;
        MolBond b = null;

        for (int i = 0; i < end; i++) {

            b = g.getBond(bonds[i]);
            if ((b.getAtom1() == a) && ((b.getFlags() & 0x30) != 0)) {

                check = bonds[0];
                bonds[0] = bonds[i];
                bonds[i] = check;
                break;
            }
        }
        if (b == null) {
            return -1;
        }
        return indexOf(ligands, g.indexOf(b.getAtom2()));
    }

    static boolean calcIntAngAroundSpiroAtom(int atom, int[] ligands, BitSet[] arsBondSets, BondTable table, double[][] intAng, MoleculeGraph g) {

        int bondcount = 0;
        MolAtom a = g.getAtom(atom);
        int[] tmpars = new int[a.getBondCount()];

        for (int i = 0; i < tmpars.length; i++) {
            if (a.getLigand(i).getZ() == 2) {
                tmpars[bondcount++] = i;
            }
        }

        // Positions of fixed (Z == 2) ligands are packed to the front of tmpars; posLigCount is
        // the number of remaining, free ligands.
        int posLigCount = tmpars.length - bondcount;

        int[] bPosLig = new int[bondcount];

        System.arraycopy(tmpars, 0, bPosLig, 0, bondcount);
        double[] intangs = DrawingUtil.bondAngles(a, bPosLig);

        double[] calangs = DrawingUtil.calcAngleDiffs(intangs, bPosLig, null);

        int diffRingCount = 0, compL = 0;
        compL = bPosLig.length;

        for (int i = 0; i < compL; i++) {

            // Bond position i of the atom is used as an index into ligands, so ligands must follow
            // the atom's bond order.
            int atipos = ligands[bPosLig[i]];
            int atiposp1 = ligands[bPosLig[(i + 1) % compL]];

            if (!inTheSameRing(atipos, atiposp1, arsBondSets)) {
                diffRingCount++;
            }
        }

        // With no pair of neighbouring fixed ligands in different rings there is no gap to fill
        // and nothing is written.
        if (diffRingCount <= 0) {
            return false;
        }

        int ringev = diffRingCount;
        int rings = diffRingCount;

        // Free ligands per gap, where a gap lies between neighbouring fixed ligands that are not
        // in the same ring; the division truncates.
        int atoms = posLigCount / diffRingCount;
        int atomsl = ligands.length;

        int starter = -1;
        int intep = 1;
        double datang = 0;
        int firstFixLigBond = -1;

        for (int i = 0; i < compL; i++) {

            int atipos = ligands[bPosLig[i]];
            int atiposp1 = ligands[bPosLig[(i + 1) % compL]];

            if (!inTheSameRing(atipos, atiposp1, arsBondSets)) {
                rings--;
                if (starter == -1) {
                    starter = indexOf(ligands, atipos);
                    firstFixLigBond = table.getBondIndex(atipos, atom);
                }
                if (rings == 0) {
                    // The last gap takes the remainder of the truncating division; e.g. 5 free
                    // ligands over 2 gaps gives 2 in the first gap and 5 - 1*2 = 3 in the last.
                    atoms = posLigCount - (ringev - 1) * atoms;
                }
                // Each gap is split into atoms + 1 equal steps so no free ligand lands on a fixed
                // one; e.g. a 90 degree gap holding 2 ligands gives 30 degree steps.
                double dang = calangs[i] / (atoms + 1);

                // intep continues over the rings
                for (int inti = 0; (intep < atomsl) && (inti < atoms); intep++) {

                    int second = ligands[(starter + intep) % atomsl];
                    if (g.getAtom(second).getZ() != 2) {
                        int bondatmatm = table.getBondIndex(atom, second);
                        inti++;

                        // datang is the sum of the gaps already passed since the first differing
                        // pair, so every angle here is measured from firstFixLigBond.
                        double ang = (double) inti * dang + datang;
                        intAng[firstFixLigBond][bondatmatm] = ang;
                        intAng[bondatmatm][firstFixLigBond] = -ang;
                    }
                }
            }

            if (starter >= 0) {
                datang = datang + calangs[i];
            }
        }

        resolveIntAngFromReference(ligands[starter], atom, table, ligands, intAng);

        return true;
    }

    /**
     * Returns true when the atom lies outside the polygon formed by the other atoms on the outline
     * of its rings.
     */
    static boolean isConvexInRings(int atom, BondTable table, int[][] sr, int[] atomRings, MoleculeGraph mg) {

        BitSet[] allars = new BitSet[atomRings.length];
        for (int i = atomRings.length - 1; i >= 0; i--) {
            allars[i] = generateRingBondSet(sr[atomRings[i]], table);
        }

        /*find bonds not in both of those rings*/
        BitSet bothrings = new BitSet();
        for (int i = allars.length - 1; i >= 0; i--) {
            bothrings.or(allars[i]);
        }

        BitSet inallringsbs = new BitSet();
        BitSet tmpbs = new BitSet();
        for (int i = allars.length - 1; i >= 0; i--) {
            tmpbs.clear();
            tmpbs.or(allars[i]);
            for (int j = allars.length - 1; j >= 0; j--) {
                tmpbs.and(allars[j]);
            }
            inallringsbs.or(tmpbs);
        }

        // Bonds shared by every ring are removed, which leaves the outline of the fused system.
        bothrings.andNot(inallringsbs);

        int[] bothringsatoms = convertBondToContinuousAtomIndex(bothrings, mg);

        // If atom is not on the outline, c stays 0 and the first outline atom is dropped instead.
        int l1 = bothringsatoms.length, c = 0;
        for (int i = 0; i < l1; i++) {
            if (bothringsatoms[i] == atom) {
                c = i;
                break;
            }
        }

        //remove atom from list of atoms
        int[] atom_in_loop = new int[l1 - 1];
        System.arraycopy(bothringsatoms, 0, atom_in_loop, 0, c);
        System.arraycopy(bothringsatoms, c + 1, atom_in_loop, c, l1 - 1 - c);

        double[] pos = new double[(l1 - 1) * 2];
        int cnt = 0;
        for (int i = 0; i < atom_in_loop.length; i++) {

            MolAtom pa = mg.getAtom(atom_in_loop[i]);

            pos[cnt++] = pa.getX();
            pos[cnt++] = pa.getY();
        }

        MolAtom atompos = mg.getAtom(atom);
        return (!inpoly(pos, new double[]{atompos.getX(), atompos.getY()}));

    }

    /**
     * Walks cyclically from pcAtPos1 + 1 and gives the k-th real ligand the angle k * angle from
     * z2_first_bond, storing the negated value for the reverse direction. Fixed ligands use up no
     * step; e.g. angle 120 with real ligands at positions 1 and 3 gives 120 and 240.
     */
    static void setUnsetIntang(int atom, int pcAtPos1, int[] ligandsPerAtom, MoleculeGraph g, BondTable table, double angle, int z2_first_bond, double[][] intAng) {
        int l = ligandsPerAtom.length;
        int k = 1;
        for (int i = 1; i < l; i++) {
            int pos = (pcAtPos1 + i) % l;
            int lig = ligandsPerAtom[pos];

            MolAtom liga = g.getAtom(lig);
            if (liga.getZ() != 2) {

                int bond2 = table.getBondIndex(atom, lig);

                double ang = (double) (k++) * angle;

                intAng[z2_first_bond][bond2] = ang;
                intAng[bond2][z2_first_bond] = -ang;
            }
        }
        resolveIntAngFromReference(ligandsPerAtom[pcAtPos1], atom, table, ligandsPerAtom, intAng);
    }

    /**
     * Scans from the end and keeps the first ring of greatest size met that way. A negative result
     * is minus that size and means the winner is the last entry; otherwise the ring index is
     * returned.
     */
    static int getLargestRingIdx(int[] smallest_rings, int[][] atomRings) {

        int rsi = -1, ringSize = -1, tmp;
        boolean minus = true;
        for (int i = smallest_rings.length - 1; i >= 0; i--) {
            tmp = atomRings[smallest_rings[i]].length;
            if (tmp > ringSize) {
                rsi = smallest_rings[i];
                ringSize = tmp;
                if ((minus) && (i < (smallest_rings.length - 1))) {
                    minus = false;
                }
            }
        }
        if (minus) {
            return -ringSize;
        } else {
            return rsi;
        }
    }

    /**
     * Restores Z = 2 on every atom that setFixFlag marked with 0x200.
     */
    static void fixFixedAtoms(MoleculeGraph g, int[] atomFlags) {
        int acnt = g.getAtomCount() - 1;
        for (int i = acnt; i >= 0; i--) {
            if ((atomFlags[i] & 0x200) != 0) {
                g.getAtom(i).setZ(2);
            }
        }
    }

    /**
     * Flags each Z == 2 atom as fixed with 0x200. Returns false on a NaN coordinate or when dist2
     * of two fixed atoms is below 0.0154; flags set before that point stay set.
     */
    static boolean setFixFlag(MoleculeGraph g, int[] atomFlags, int isPrint) {

        int acnt = g.getAtomCount() - 1;
        MolAtom a, b;

        for (int i = acnt; i >= 0; i--) {

            a = g.getAtom(i);
            if (a.getZ() == 2) {

                if ((Double.isNaN(a.getX())) || (Double.isNaN(a.getY()))) {
                    return false;
                }
                atomFlags[i] |= 0x200;
                if (isPrint > 1) {
                    System.err.println(i + " fixed at PC");
                }
                for (int j = i - 1; j >= 0; j--) {
                    b = g.getAtom(j);
                    if (b.getZ() == 2) {
                        if (dist2(a, b) < 0.0154) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * set terminal atom flags
     */

    static void setTerminalAtoms(MoleculeGraph g, int[] atomFlags, int[] atomTypes) {
        int acnt = g.getAtomCount();
        MolAtom a;
        // The last slot of atomTypes holds the next free type index. It is read here and written
        // back at the end.
        int c = atomTypes[atomTypes.length - 1];

        for (int i = acnt - 1; i >= 0; i--) {
            a = g.getAtom(i);
            // Terminal atoms have exactly one bond and no type bits (0x3f); each one gets flag 4
            // and its own type index.
            if (((atomFlags[i] & 0x3f) == 0) && (a.getBondCount() == 1)) {
                atomFlags[i] |= 4;
                atomTypes[i] |= (c++);
            }
            // Pseudo atoms aliased "attach" get 0x400000, which setLongestChain reads and then
            // clears.
            if ((a.isPseudo()) && ("attach".equals(a.getAliasstr()))) {
                atomFlags[i] |= 0x400000;
            }
        }
        atomTypes[atomTypes.length - 1] = c;
    }

    /**
     * set longest chain and give backbone atom a bit
     */

    final static int[] setLongestChain(int[] atomFlags, BondTable table, int[][] dm, int[][] pm) {

        distanceMatrix(table, dm, pm);

        int acnt = dm.length;
        int laa = -1, lab = -1;
        int mxdis = -1;

        BitSet pc = new BitSet(acnt);
        for (int i = 0; i < acnt; i++) {
            if ((atomFlags[i] & 0x400000) != 0) {
                laa = i;
                atomFlags[i] &= ~0x400000;
                pc.set(i);
            }
        }

        int cnt = pc.cardinality();
        if (cnt == 1) {
            for (int i = 0; i < acnt; i++) {
                if (dm[laa][i] > mxdis) {
                    mxdis = dm[laa][i];
                    lab = i;
                }
            }
        } else if (cnt > 1) {
            for (int i = pc.nextSetBit(0); i >= 0; i = pc.nextSetBit(i + 1)) {
                for (int j = pc.nextSetBit(i); j >= 0; j = pc.nextSetBit(j + 1)) {
                    if (dm[i][j] > mxdis) {
                        mxdis = dm[i][j];
                        laa = i;
                        lab = j;
                    }
                }
            }
        } else {
            for (int i = 0; i < acnt; i++) {
                for (int j = i + 1; j < acnt; j++) {
                    if (dm[i][j] > mxdis) {
                        mxdis = dm[i][j];
                        laa = i;
                        lab = j;
                    }
                }
            }
        }

        // A path of mxdis bonds has mxdis + 1 atoms.
        int[] longest = new int[mxdis + 1];
        cnt = 0;

        // pm[laa][x] is taken as the atom before x on the path from laa, so the walk runs from lab
        // back to laa.
        while ((pm[laa][lab] != -1) && (laa != lab)) {

            atomFlags[lab] |= 0x40000;
            longest[cnt++] = lab;
            lab = pm[laa][lab];
        }
        atomFlags[laa] |= 0x40000;
        longest[cnt++] = laa;

        return longest;
    }

    /**
     * set atom type flags and atom type indexes
     */

    static void setAtomTypes(MoleculeGraph g, int[] atomFlags, int[][] ligands, int[] atomTypes, int c) {

        if (c > 2) {
            System.err.println("Set Atom Types");
        }

        int acnt = g.getAtomCount();
        // Next free type index, read from the last slot.
        int c2 = atomTypes[atomTypes.length - 1], c3 = 0;
        int tmp = 0;
        int mstmpi = 4;

        for (int i = g.getBondCount() - 1; i >= 0; i--) {

            MolBond b = g.getBond(i);
            int t = b.getType();

            if ((t == 2) || (t == 3)) {

                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();

                int t1 = g.indexOf(a1);
                int t2 = g.indexOf(a2);

                // Double and triple bonds touching a terminal atom (flag 4) are skipped.
                if (((atomFlags[t1] & mstmpi) != 0) || ((atomFlags[t2] & mstmpi) != 0)) {
                    continue;
                }

                boolean hit = false;

                atomFlags[t1] |= 8;
                atomFlags[t2] |= 8;

                if ((atomTypes[t1] == 0) && ((atomFlags[t1] & 1) == 0)) {
                    atomTypes[t1] = c2;
                    hit = true;
                }

                if ((atomTypes[t2] == 0) && ((atomFlags[t2] & 1) == 0)) {
                    atomTypes[t2] = c2;
                    hit = true;
                }

                // Both ends of one bond share a single new type index.
                if (hit) {
                    c2++;
                }

                int f = b.getFlags() & 0xc0;
                // Only 64 or 128 alone count; both bits set together do not.
                if ((f == 128) || (f == 64)) {

                    c3++;
                    // The stereo bond number goes into bits 16 and up, e.g. c3 = 2 gives 0x20000,
                    // so type indexes stay distinct only below 65536.
                    int SLbindx = c3 << 16;

                    // Stereo Local Bond Index atom types
                    atomFlags[t1] |= 0x400;
                    atomTypes[t1] |= SLbindx;
                    atomFlags[t2] |= 0x400;
                    atomTypes[t2] |= SLbindx;

                    // 0x1000 marks the end without bit 1 when the other end has it.
                    if (((atomFlags[t1] & 1) == 0) && ((atomFlags[t2] & 1) != 0)) {
                        atomFlags[t1] |= 0x1000;
                    } else if (((atomFlags[t2] & 1) == 0) && ((atomFlags[t1] & 1) != 0)) {
                        atomFlags[t2] |= 0x1000;
                    }
                }
            }
        }

        int l1 = 0;
        for (int i = acnt - 1; i >= 0; i--) {
            // Around an atom with more than three ligands and no type bits, each ligand's last
            // non-terminal neighbour other than that atom gets 0x10.
            if ((l1 = ligands[i].length) > 3) {
                if ((atomFlags[i] & 0x3f) != 0) {
                    continue;
                }
                for (int j = 0; j < l1; j++) {

                    int[] ls = ligands[ligands[i][j]];

                    for (int k = ls.length - 1; k >= 0; k--) {

                        int lt = ls[k];
                        if ((lt != i) && ((atomFlags[lt] & 4) == 0)) {
                            atomFlags[lt] |= 0x10;
                            break;
                        }
                    }
                }
            }
        }

        int longest_len = 0;
        boolean[] cent = new boolean[acnt];
        // Each chain longer than three atoms gets flag 2 and one shared type index.
        while ((longest_len = getLongestChainSet(g, ligands, atomFlags, cent)) > 3) {
            int adder = 0;
            for (int j = acnt - 1; j >= 0; j--) {
                if (cent[j]) {
                    atomFlags[j] |= 2;

                    if (atomTypes[j] == 0) {
                        if ((atomFlags[j] & 1) == 0) {
                            atomTypes[j] = c2;
                            adder = 1;
                        }
                    }
                }
            }
            if (adder != 0) {
                c2++;
            }
        }

        for (int i = acnt - 1; i >= 0; i--) {

            if ((atomFlags[i] & 0x3f) == 2) {

                int[] af_ai = ligands[i];
                int cnt = 0;

                for (int j = af_ai.length - 1; (j >= 0) && (cnt < 2); j--) {
                    if ((atomFlags[af_ai[j]] & 2) != 0) {
                        cnt++;
                    }
                }

                // A chain atom with only one chain neighbour is a chain end and also gets 4.
                if (cnt == 1) {
                    atomFlags[i] |= 4;
                }
            }
        }

        //all other atoms get a consecutive sequence
        for (int i = acnt - 1; i >= 0; i--) {

            tmp = atomFlags[i];

            if ((tmp & 0x3f) == 0) {

                //check for unset
                int[] af_ai = ligands[i];
                int notset = 0;
                for (int j = af_ai.length - 1; j >= 0; j--) {
                    // Only neighbours with no flags at all count as unset.
                    if (atomFlags[af_ai[j]] == 0) {
                        notset++;
                    }
                }

                int adder = 0;
                if (notset == 0) {
                    //end of branch
                    atomFlags[i] |= 0x10;
                    // Unlike the branch below, this overwrites any existing type.
                    atomTypes[i] = c2;
                    adder = 1;
                } else {

                    atomFlags[i] |= 0x20;
                    if (atomTypes[i] == 0) {
                        atomTypes[i] = c2;
                        adder = 1;
                    }

                    for (int j = af_ai.length - 1; j >= 0; j--) {

                        int at = af_ai[j];
                        if (atomFlags[at] == 0) {
                            // The atom and its unflagged neighbours share one type. Neighbours not
                            // yet visited now carry 0x20 and are skipped later in this loop.
                            atomFlags[at] |= 0x20;
                            if (atomTypes[at] == 0) {
                                atomTypes[at] = c2;
                                adder = 1;
                            }
                        }
                    }
                }

                if (adder != 0) {
                    c2++;
                }
            }
        }

        atomTypes[atomTypes.length - 1] = c2;

    }

    /**
     * Finds the longest unique chain in the molecule graph. The result is in the
     * "visited" boolean array
     *
     * @return the length of the chain
     */

    static int getLongestChainSet(MoleculeGraph G, int[][] source, int[] AtomProperties, boolean[] visited)
    {
        int nat = G.getAtomCount();
        int defaultReturn = 0;
        // xxx receives the best path of each search. visited is overwritten only by a strictly
        // longer chain, so among equal lengths the first start found, the one with the highest
        // index, is kept.
        boolean[] xxx = new boolean[nat];
        for (int i = nat - 1; i >= 0; i--)
        {
            if ((AtomProperties[i] & 63) != 0)  // only atoms without a type flag
            {
                continue;
            }

            int k = 0;
            int[] curatomResSet = source[i];
            for (int j = curatomResSet.length - 1; j >= 0; j--)
            {
                if ((AtomProperties[curatomResSet[j]] & 63) == 0)
                {
                    k++;
                }
            }
            if (k == 1)  // chain end: exactly one neighbour without a type flag
            {
                boolean[] newvisited = new boolean[nat];
                // vec holds {current length, best length}, both counted in atoms and starting at 1
                // for the start atom. The path a-b-c-d searched from a returns 4.
                int max = getLongestChainSet(i, new int[]
                        {
                                1, 1
                        }, source, xxx, newvisited, AtomProperties);
                if (max > defaultReturn)  //更大的链
                {
                    defaultReturn = max;
                    System.arraycopy(xxx, 0, visited, 0, nat);
                }
            }
        }   //atom
        return defaultReturn;
    } // getLongestChainSet

    /**
     * Recursively finds the longest unique chain in the molecule graph, starting
     * from "index" The result is in the "visited" boolean array, the recursion is
     * in the "vec" integer vector @return the length of the chain
     */
    static int getLongestChainSet(int index, int[] vec, int[][] source, boolean[] visited, boolean[] newvisited, int[] sourceAddProperty)
    {
        // newvisited holds only the current path and is cleared on return, so every simple path
        // from the start is tried. The cost grows exponentially with branching.
        newvisited[index] = true;   //已访问
        if (vec[0] > vec[1])  // 当前链长比历史最大链长还要大
        {
            System.arraycopy(newvisited, 0, visited, 0, newvisited.length);
            vec[1] = vec[0];
        }
        for (int i = source[index].length - 1; i >= 0; i--)
        {
            int nb = source[index][i];
            // A null sourceAddProperty disables the type filter.
            if (!newvisited[nb] && (sourceAddProperty == null || (sourceAddProperty != null && (sourceAddProperty[nb] & 63) == 0)))
                // next atom not visited yet and without a type flag
            {
                vec[0]++;
                getLongestChainSet(nb, vec, source, visited, newvisited, sourceAddProperty);
                vec[0]--;
            } //if nb not visited
        } //for nb
        newvisited[index] = false;
        return vec[1];
    } // getLongestChainSet

    /**
     * Sets flag 0x40 on atoms whose free neighbours (not fixed and without flag 0x200) are none, or fall into
     * fewer than three graph invariant classes while at least two of them share a class
     *
     * @param G
     * @param tingyingWays   (the neighbours of the atoms)
     * @param AtomProperties
     */
    static void setDegenerateFlags(MoleculeGraph G, int[][] tingyingWays, int[] AtomProperties)
    {
        int nat = G.getAtomCount();
        int[] grinv = new int[nat];
        G.getGrinv(grinv, 0);
        for (int i = nat - 1; i >= 0; i--)
        {
            int[] adj = tingyingWays[i];
            int noen = adj.length;
            int freeCount = 0;
            // Atoms with exactly one neighbour are never flagged. Atoms with none are flagged,
            // since freeCount stays 0.
            if (noen == 1)
            {
                continue;
            }
            boolean degenerate = false;
            int firstClass = -1;
            int secondClass = -1;
            int classCount = 0;
            for (int j = 0; j < noen; j++)
            {
                int nb = adj[j];
                if (G.getAtom(nb).getZ() == 2.0 || (AtomProperties[nb] & 0x200) != 0)
                {
                    continue;
                }
                int cls = grinv[nb];
                freeCount++;
                if (firstClass == -1)
                {
                    classCount++;
                    firstClass = cls;
                } else if (firstClass != cls)
                {
                    if (secondClass == -1)
                    {
                        classCount++;
                        secondClass = cls;
                    } else if (secondClass != cls)
                    {
                        classCount++;
                        // The third class already rules out degeneracy, so counting stops there.
                        break;
                    }
                }
            }
            // Example: free neighbours in classes A, A, B give freeCount 3 and classCount 2, so
            // the atom is flagged; classes A, B give 2 and 2, so it is not.
            if (freeCount == 0 || classCount < 3 && freeCount - classCount > 0)
            {
                degenerate = true;
            }
            if (degenerate)
            {
                AtomProperties[i] |= 0x40;
            }
        }
    } // setDegenerateFlags

    /**
     * Fixes internal angles in the longest chain.
     *
     * @param Chain
     * @param G
     * @param AtomProperties
     * @param tingyingWays
     * @param table
     * @param bondangle
     * @param wordfordebug
     */
    static final void fixLongestChainInternalAngleToTrans(int[] Chain, MoleculeGraph G, int[] AtomProperties, int[][] tingyingWays, BondTable table, double[][] bondangle, int wordfordebug)
    {
        int nat = Chain.length;
        // The ends are skipped because they have only one chain neighbour. Each inner atom gets
        // its chain neighbours as prev and next.
        for (int i = 1; i < nat - 1; i++)
        {
            int atom = Chain[i];
            int prative = Chain[i - 1];
            int next = Chain[i + 1];
            if (G.getAtom(atom).getZ() == 0.0)
            {
                setIntAng(atom, prative, next, G, bondangle, tingyingWays, table, null, AtomProperties, -1, true, wordfordebug);
            }
        }
        refineLongestChainInternalAngles(Chain, tingyingWays, table, G, bondangle, AtomProperties);
    } // fixLongestChainInternalAngleToTrans

    /**
     * This should be called after the call to fixLongestChainInternalAngleToTrans() or setIntAng(). Changes
     * the internal angles in the longest chain to make it better looking
     *
     * @param Chain
     * @param tingyingWays
     * @param table
     * @param G
     * @param bondangle
     */
    static final void refineLongestChainInternalAngles(int[] Chain, int[][] tingyingWays, BondTable table, MoleculeGraph G, double[][] bondangle, int[] AtomProperties)
    {
        final double rectangleThreshold = 0.25;
        final int batchSize = 5;
        int nat = Chain.length;
        double[] coords = new double[2 * nat];
        double[] start = new double[2];
        double[] end = new double[2];
        int acumulated = 0;
        int[] idxes = new int[batchSize];
        fillCoordinates(Chain, coords, table, bondangle, G);
        // When rectangleCheck holds, the angles are left unchanged.
        if (rectangleCheck(coords, nat, rectangleThreshold))
        {
            return;
        }
        start[0] = coords[0];
        start[1] = coords[1];
        for (int i = 1; i < nat; i++)
        {
            int atom = Chain[i];
            // Atoms with flag 1 or 8 are never flipped.
            if ((AtomProperties[atom] & 9) != 0)
            {
                continue;
            }
            MolAtom a = G.getAtom(atom);
            int impliedDegree = getHypotheticalEdges(a);
            // Only atoms with three implied edges are candidates, collected in batches of up to
            // five. A batch is tried when it is full or at the last chain atom.
            if (impliedDegree == 3)
            {
                idxes[acumulated] = atom;
                acumulated++;
                if (acumulated == batchSize || i == nat - 1)
                {
                    end[0] = coords[2 * (i + 1) + 1];
                    end[1] = coords[2 * (i + 1)];
                    double dist0 = dist2(start, end);
                    // Flips in a batch are tried one at a time. The first one that moves the end
                    // farther from start is kept, and the rest of the batch stays as it was.
                    for (int j = 0; j < acumulated; j++)
                    {
                        atom = idxes[j];
                        flipInternalAngle(atom, tingyingWays[atom], table, bondangle);
                        fillCoordinates(Chain, coords, table, bondangle, G);
                        end[0] = coords[2 * (i + 1) + 1];
                        end[1] = coords[2 * (i + 1)];
                        double dist1 = dist2(start, end);
                        if (dist0 < dist1)
                        {
                            double bestDist = dist1;
                            break;
                        }
                        // no improvement: flip back
                        flipInternalAngle(atom, tingyingWays[atom], table, bondangle);
                        fillCoordinates(Chain, coords, table, bondangle, G);
                    } //j
                    acumulated = 0;
                }
            } // idx
        } //atom
    } // refineLongestChainInternalAngles

    /**
     * Sets the internal angles of chain atoms (type 6) whose internal angles are not set yet
     *
     * @param G
     * @param AtomProperties
     * @param tingyingWays
     * @param table
     * @param bondangle
     * @param fragIds
     * @param wordfortinydneg
     */

    static void fixChainInternalAngles(MoleculeGraph G, int[] AtomProperties, int[][] tingyingWays, BondTable table, double[][] bondangle, int[] fragIds, int wordfortinydneg)
    {
        int frag;
        if (wordfortinydneg > 2)
        {
            System.err.println("Fix Chains");
        }
        for (int i = G.getAtomCount() - 1; i >= 0; i--)
        {
            if ((AtomProperties[i] & 63) != 6)
            {
                continue;
            }

            if (G.getAtom(i).getZ() == 0)
            {
                frag = fragIds[i] & 0xFFFF;
                // If every neighbour is of type 2, -1 makes setIntAng use the first neighbour.
                int pos = getOneAtomNotType(2, tingyingWays[i], AtomProperties);
                if (wordfortinydneg > 5)
                {
                    System.err.println("atom idx " + (i + 1) + " fix Chain frag " + frag);
                }
                setIntAng(i, pos, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag, true, wordfortinydneg);
            }
        }
    } //fixChainInternalAngles

    /**
     * Returns any neighbour of an atom which is not of the specified type. If all neighbours are of that
     * type, it returns -1.
     *
     * @param type  (the atom type, masked with 63)
     * @param idxes (the neighbours of the atom)
     * @return index of a neighbour not of the type
     */
    private static int getOneAtomNotType(int type, int[] idxes, int[] AtomProperties)
    {
        int retval = -1;
        for (int i = idxes.length - 1; i >= 0; i--)
        {
            if ((AtomProperties[idxes[i]] & 63) != type)
            {
                return idxes[i];
            }
        }
        return retval;
    }

    /**
     * Returns the index of any neighbour of an atom which is in the longest chain
     *
     * @param excluded
     * @param idxes    (the neighbours of the atom)
     * @return the index of any neighbour of an atom which is in the longest chain
     */
    private static int getLongestChainAtomIdx(int excluded, int[] idxes, int[] AtomProperties)
    {
        for (int i = idxes.length - 1; i >= 0; i--)
        {
            int idx = idxes[i];
            if (idx != excluded && (AtomProperties[idx] & 0x40000) != 0)  // longest chain flag
            {
                return idx;
            }
        }
        return -1;
    }

    /**
     * @param excluded
     * @param indexes
     * @return any neighbour with fixed coordinates
     */
    static int getOneFixedAtom(int excluded, int[] indexes, MoleculeGraph G)
    {
        if (indexes.length < 1)
        {
            return -1;
        }
        for (int i = indexes.length - 1; i >= 0; i--)
        {
            int idx = indexes[i];
            if (G.getAtom(idx).getZ() == 2.0)
            {
                return idx;
            }
        }
        return -1;
    }


    /**
     * Sets internal angles in three cases: type-8 chain ends, lone stereo double bonds (0x1000),
     * and double bonds between atoms that both carry every bit of filter. Flag 0x20000 marks atoms
     * handled during this call.
     */
    static void setStereoAtomIntAng(MoleculeGraph G, int[] AtomProperties, int[][] tingyingWays, BondTable table, double[][] bondangle, int[] fragIds, int[][] tiing, int WORD_FOR_DEBUG)
    {
        if (WORD_FOR_DEBUG > 2)
        {
            System.err.println("Fix Stereo Atoms");
        }
        int filter = 1161;
        int atno = G.getAtomCount();
        for (int i = atno - 1; i >= 0; i--)
        {
            int atomprroperty = AtomProperties[i];
            int frag = fragIds[i] & 0xFFFF;
            if ((atomprroperty & 63) == 8 && (atomprroperty & 0x200) == 0 && (atomprroperty & 0x1000) == 0 && G.getAtom(i).getZ() != 1.0)
            {
                if (WORD_FOR_DEBUG > 6)
                {
                    System.err.println((i + 1) + " EndChain STEREO");
                }
                int pos;
                // This relies on tingyingWays[i][j] being the other atom of bond j of atom i. If
                // the first bond is double or triple, the second neighbour becomes the reference,
                // so such an atom needs at least two neighbours.
                int bt = G.getAtom(i).getBond(0).getType();
                pos = bt != 2 && bt != 3 ? tingyingWays[i][0] : tingyingWays[i][1];
                setIntAng(i, pos, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag, true, WORD_FOR_DEBUG);
            } else if ((atomprroperty & 0x1000) != 0 && (atomprroperty & 0x20000) == 0)
            {
                if (WORD_FOR_DEBUG > 6)
                {
                    System.err.println((i + 1) + " LONEDBSTEREO ");
                }
                int idx1 = -1;
                MolAtom currentAtom = G.getAtom(i);
                for (int j = 0; j < currentAtom.getBondCount(); j++)
                {
                    int bt = currentAtom.getBond(j).getType();
                    if (bt == 2 || bt == 3)
                    {
                        // When there are several double or triple bonds, the last one wins.
                        idx1 = tingyingWays[i][j];
                    }
                }
                if (idx1 >= 0)
                {
                    setIntAng(i, idx1, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag, false, WORD_FOR_DEBUG);
                    atomprroperty |= 0x20000;
                    // The partner is marked so that the descending loop skips it when it reaches a
                    // lower index.
                    AtomProperties[idx1] |= 0x20000;
                }
            } else if ((atomprroperty & filter) == filter && (atomprroperty & 0x20000) == 0)
            {
                int idx1 = getIdxWithFlag(filter, AtomProperties, tingyingWays[i]);
                // Skipped when no flagged neighbour exists, or when both atoms share the same
                // first tiing entry.
                if (idx1 == -1 || tiing[i][0] == tiing[idx1][0])
                {
                    continue;
                }
                if (G.getBond(table.getBondIndex(i, idx1)).getType() == 2)
                {
                    if (WORD_FOR_DEBUG > 6)
                    {
                        System.err.println((i + 1) + "-" + (idx1 + 1) + " Ring Ring STEREO");
                    }
                    if (!intAngCorrespondToStereo(table.getBondIndex(i, idx1), tingyingWays, table, bondangle, G))
                    {
                        DPoint3 coord = G.getAtom(i).getLocation();
                        // The reference is i's first neighbour among its first two that is not
                        // idx1, so i needs at least two neighbours.
                        DPoint3 newcord = calculateCoordFromIntang(idx1, i, tingyingWays[i][0] == idx1 ? tingyingWays[i][1] : tingyingWays[i][0], bondangle, table, G);
                        flipCoordinatesWithId(coord, newcord, frag, fragIds, G);
                        boolean[] markTrace = new boolean[atno];
                        // idx1 is pre-marked in markTrace before the fragment's angles are flipped
                        // and propagated.
                        markTrace[idx1] = true;
                        for (int j = 0; j < atno; j++)
                        {
                            if ((fragIds[j] & 65535) == frag)
                            {
                                flipInternalAngle(j, tingyingWays[j], table, bondangle);
                                recursiveIntangChange(j, bondangle, tingyingWays, table, AtomProperties, markTrace);
                            }
                        }
                    }
                    atomprroperty |= 0x20000;
                    AtomProperties[idx1] |= 0x20000;
                }
            }
        }
        for (int i = atno - 1; i >= 0; i--)
        {
            // The flag is meaningful only within one call, so it is cleared for the next one.
            AtomProperties[i] &= ~0x20000;
        }
    }  // setStereoAtomIntAng

    /**
     * Checks whether the internal angles around a double bond agree with its cis/trans flag
     *
     * @param bondIdx the index of the double bond
     * @return true if the internal angles correspond to the stereo flag
     */
    static boolean intAngCorrespondToStereo(int bondIdx, int[][] tingyingWays, BondTable table, double[][] bondangle, MoleculeGraph G)
    {
        MolBond b = G.getBond(bondIdx);
        int ctIdx1 = G.indexOf(b.getCTAtom1());
        int idx1 = G.indexOf(b.getAtom1());
        int idx2 = G.indexOf(b.getAtom2());
        int ctIdx4 = G.indexOf(b.getCTAtom4());
        int firstBond = table.getBondIndex(ctIdx1, idx1);
        int middleBond = table.getBondIndex(idx1, idx2);
        int lastBond = table.getBondIndex(idx2, ctIdx4);
        // Each test asks on which side of π the angle falls, after convertToPos. A cis flag (0xc0
        // bits equal to 128) needs both angles on the same side, and any other value needs
        // opposite sides. For example, cis with both angles at 2π/3 gives true.
        return ((b.getFlags() & 0xc0) == 128) ^ ((convertToPos(bondangle[firstBond][middleBond]) < Math.PI)
                ^ (convertToPos(bondangle[middleBond][lastBond]) < Math.PI));
    }

    /**
     * Rotates the location of "reference" around "center" by the internal angle between the
     * reference-center and center-target bonds
     *
     * @return the rotated coordinate
     */
    static DPoint3 calculateCoordFromIntang(int target, int center, int reference, double[][] bondangle, BondTable table, MoleculeGraph G)
    {
        int refBond = table.getBondIndex(reference, center);
        int targetBond = table.getBondIndex(center, target);
        double angle = bondangle[refBond][targetBond];
        DPoint3 refLocation = G.getAtom(reference).getLocation();
        DPoint3 centerLocation = G.getAtom(center).getLocation();
        DPoint3 point = (DPoint3) refLocation.clone();
        CTransform3D transform = new CTransform3D();
        transform.setRotationCenter(centerLocation);
        // The rotation is about the z axis through center, so only x and y of the point change.
        transform.setRotation(0.0, 0.0, 1.0, angle);
        transform.transform(point);
        return point;
    }

    /**
     * @return true if fewer than two of the given atoms are of stereo atom type (8)
     */
    static boolean hasOneStereoLigand(int[] AtomProperties, int[] indexes)
    {
        int hasStereoLigand = 0;
        // Counting stops at two, since only "fewer than two" matters.
        for (int i = indexes.length - 1; i >= 0 && hasStereoLigand < 2; i--)
        {
            if ((AtomProperties[indexes[i]] & 63) != 8)
            {
                continue;
            }

            hasStereoLigand++;
        }
        return hasStereoLigand < 2;
    }

    static final double getPreviousRelevantIntang(int start, int previous, int[][] tingyingWays, BondTable table, int[] AtomProperties, double[][] bondangle, MoleculeGraph G)
    {
        int[] ret = getCenterWith3Edges(start, previous, tingyingWays, G, AtomProperties);
        if (ret == null)
        {
            return 0.;
        }

        int idx = ret[0];
        previous = ret[1];
        int fprevious = -1;
        int[] adj = tingyingWays[idx];
        for (int i = adj.length - 1; i >= 0; i--)
        {
            int nb = adj[i];
            if (nb != previous && (AtomProperties[nb] & 0x40000) != 0)
            {
                fprevious = nb;
            }
        }
        // 0 doubles as "not found", and setIntAng reads a 0.0 result as no reference.
        if (fprevious < 0)
        {
            return 0.;
        }

        double angle = bondangle[table.getBondIndex(fprevious, idx)][table.getBondIndex(idx, previous)];
        return angle;
    }

    /**
     * Follows the longest chain from "start" to the first atom with 3 hypothetical edges and returns it
     * together with the atom preceding it in an array. If no such atom is found, null is returned
     *
     * @param start
     * @param previous
     * @return the first atom with 3 hypothetical edges and its predecessor
     */
    static final int[] getCenterWith3Edges(int start, int previous, int[][] tingyingWays, MoleculeGraph G, int[] AtomProperties)
    {
        MolAtom a = G.getAtom(start);
        int h = getHypotheticalEdges(a);
        if (h == 3)
        {
            return new int[]
                    {
                            start, previous
                    };
        }
        // Scanning from the last position, the walk follows the first chain-flagged neighbour
        // other than previous. start itself is tested even without the chain flag.
        int[] adj = tingyingWays[start];
        for (int i = adj.length - 1; i >= 0; i--)
        {
            int nb = adj[i];
            if (nb != previous && (AtomProperties[nb] & 0x40000) != 0)
            {
                return getCenterWith3Edges(nb, start, tingyingWays, G, AtomProperties);
            }
        }
        return null;
    }

    /**
     * Derives the internal angles between all other neighbours of the center from their internal angles
     * to the reference neighbour
     *
     * @param refIndex    (MUST be within the atomIdxes array)
     * @param centerIndex
     * @param table
     * @param atomIdxes
     * @param bondangle
     */
    static void resolveIntAngFromReference(int refIndex, int centerIndex, BondTable table, int[] atomIdxes, double[][] bondangle)
    {
        int nat = atomIdxes.length;
        // bondangle[refBond] must already hold the angle of every other neighbour's bond.
        int refBond = table.getBondIndex(refIndex, centerIndex);
        for (int i = 0; i < nat; i++)
        {
            if (atomIdxes[i] == refIndex)
            {
                continue;
            }

            int brefIdx = table.getBondIndex(atomIdxes[i], centerIndex);
            double intang = bondangle[refBond][brefIdx];
            for (int j = i + 1; j < nat; j++)
            {
                if (atomIdxes[j] == refIndex)
                {
                    continue;
                }

                int otherIdx = table.getBondIndex(atomIdxes[j], centerIndex);
                // The angle from bond i to bond j is the difference of their angles from the
                // reference, stored with opposite signs. With ref-a at 2π/3 and ref-b at 4π/3,
                // bondangle[b][a] = -2π/3 and bondangle[a][b] = 2π/3. Values are not normalised,
                // which is why comparisons with π go through convertToPos.
                double intang0 = intang - bondangle[refBond][otherIdx];
                bondangle[otherIdx][brefIdx] = intang0;
                bondangle[brefIdx][otherIdx] = -intang0;
            }
        }

    } // resolveIntAngFromReference

    /**
     * Calculates the internal angles for the specified atom and sets them in bondangle. Calculates only the
     * relative values.
     *
     * @param center
     * @param prev                (if not needed, negative value means it takes the first index of tingyingways(i)
     * @param next                (negative value means it is chosen automatically)
     * @param G
     * @param bondangle
     * @param tingyingWays        (the neighbours of the atom)
     * @param table
     * @param fragIds
     * @param AtomProperties
     * @param frag
     * @param firstAngleRandom
     * @param wordfordebug
     */
    static void setIntAng(int center, int prev, int next, MoleculeGraph G, double[][] bondangle, int[][] tingyingWays, BondTable table, int fragIds[], int[] AtomProperties, int frag, boolean firstAngleRandom, int wordfordebug)
    {
        final double INITIAL_FACTOR = 1.0;
        int[] properties = tingyingWays[center];
        int noen = properties.length;
        // refNextInFrag is set only when next is chosen automatically. A valid explicit next
        // therefore never triggers the recursion into the fragment at the end.
        int refNextInFrag = -1;
        int nextIdx = next;
        int nextPos = -1;

        MolAtom a = G.getAtom(center);
        int impliedDegree = getHypotheticalEdges(a);

        // An explicit next that is not a neighbour of center is reported and replaced by the
        // automatic choice.
        if (next >= 0)
        {
            for (int i = 0; i < noen; i++)
            {
                if (properties[i] == nextIdx)
                {
                    nextPos = i;
                    break;
                }
            }
            if (nextPos < 0)
            {
                System.err.println("Next index is badly specified in internal angle calculation, recalculating ...");
                next = -1;
            }
        }

        if (next < 0)
        {
            int refNextNotInFrag = -1;
            //get what in next in frag
            for (int i = 0; i < noen; i++)
            {
                int tlEdgeidx = properties[i];
                // With fragIds null and frag -1, as fixLongestChainInternalAngleToTrans passes,
                // idxFrag equals frag for every neighbour. Any neighbour other than prev then
                // counts as in the fragment.
                int idxFrag = fragIds != null ? (fragIds[tlEdgeidx] & 0xFFFF) : -1;
                boolean tlEgIsHeavy = tlEdgeidx != prev && G.getAtom(tlEdgeidx).getZ() == 0.0;

                if (idxFrag == frag && tlEdgeidx != prev)
                {
                    refNextInFrag = i;   //顺序: 同在一个联通图
                } else if ((AtomProperties[tlEdgeidx] & 4) == 0 && tlEgIsHeavy)
                {
                    refNextNotInFrag = i;
                }
            }
            // Preference order for next: the last neighbour in the same fragment, else the last
            // untouched neighbour without flag 4, else the first position that is not prev.
            nextPos = refNextInFrag >= 0 ? refNextInFrag : -1;
            if (nextPos < 0)
            {
                nextPos = refNextNotInFrag;
            }
            if (nextPos < 0)
            {
                nextPos = properties[0] == prev ? 1 : 0;
            }
            // The modulo covers a lone neighbour. With noen 1 and that neighbour equal to prev,
            // nextPos 1 wraps to 0 and nextIdx becomes prev itself.
            nextIdx = properties[nextPos % noen];
        }

        // center already handled: continue with the next atom of the fragment
        if (a.getZ() > 0 && refNextInFrag >= 0)
        {
            // The flip choice inverts when passing through an atom with three implied edges, the
            // same rule as the recursion at the end.
            setIntAng(nextIdx, center, -1, G, bondangle, tingyingWays, table, fragIds, AtomProperties, frag,
                    impliedDegree == 3 ? !firstAngleRandom : firstAngleRandom, wordfordebug);
            return;
        }

        int firi = prev;
        int bit;
        if (firi < 0)
        {
            firi = properties[0];
            bit = table.getBondIndex(center, firi);
        } else
        {
            bit = table.getBondIndex(center, firi);
        }
        MolBond b = G.getBond(bit);
        // dx is an equal share of the full turn: 2π/3 for three implied edges, π/2 for four.
        double dx = 2 * Math.PI / impliedDegree;
        int ctFlags = b.getFlags() & 0xc0;


        // With no usable cis/trans flag (none, or both 0xc0 bits set), or when firi has no other
        // neighbour to refer to, the sign of dx comes from the chain or from firstAngleRandom.
        if (ctFlags == 0 || ctFlags == 192 || tingyingWays[firi].length <= 1)
        {
            if (impliedDegree != 4 && (AtomProperties[center] & 0x40000) != 0 && (AtomProperties[firi] & 0x40000) != 0 && (AtomProperties[nextIdx] & 0x40000) != 0)
            {
                double previousRelevantIntang = getPreviousRelevantIntang(firi, center, tingyingWays, table, AtomProperties, bondangle, G);
                if (previousRelevantIntang != 0.0)
                {
                    // A previous angle below π makes dx negative. A result of 0.0 means none was
                    // found, and dx then keeps its positive sign.
                    dx = (convertToPos(previousRelevantIntang) < Math.PI) ? (INITIAL_FACTOR * -dx) : (INITIAL_FACTOR * dx);
                }
            } else
            {
                dx *= firstAngleRandom ? -INITIAL_FACTOR : INITIAL_FACTOR;
            }
        } else
        {
            // threshold is whichever of firi's first two neighbours is not center. The flag is
            // recast for threshold and nextIdx before the comparison.
            int threshold = tingyingWays[firi][0] == center ? tingyingWays[firi][1] : tingyingWays[firi][0];
            ctFlags = b.transformCT(G.getAtom(threshold), G.getAtom(nextIdx), ctFlags);
            double intang = bondangle[table.getBondIndex(firi, threshold)][bit];
            // dx is positive exactly when the existing threshold-firi angle exceeds π or the flag
            // is cis, but not both.
            dx *= (((convertToPos(intang) > Math.PI) ^ (ctFlags == 128)) ? INITIAL_FACTOR : (-INITIAL_FACTOR));
        }

        if (wordfordebug > 6)
        {
            System.err.println("   SetIntAng    prev " + (firi + 1) + " center " + (center + 1) + "  fragId " + frag + " h_edges " + impliedDegree + "\n                CIS " + (ctFlags == 128) + " flip " + firstAngleRandom + " refNextInFrag " + (refNextInFrag >= 0 ? (properties[refNextInFrag] + 1) : (-1)) + " oppIdx " + (nextIdx + 1) + " fi " + (dx));
        }
        if (nextIdx >= 0)
        {
            int firi_bit = table.getBondIndex(center, nextIdx);
            // Integer division sets how far next sits from the reference bond, in steps of dx.
            // Three implied edges give 3/2 = 1 step (2π/3), four give 2 steps (π, opposite) and
            // two give 1 step of π, a straight line.
            double pano = (impliedDegree / 2 * dx);
            bondangle[bit][firi_bit] = pano;
            bondangle[firi_bit][bit] = -pano;
            if (wordfordebug > 6)
            {
                System.err.println("   IntAng " + (firi + 1) + "-" + (center + 1) + "-" + (nextIdx + 1) + " " + pano);
            }
            // Neighbours are visited cyclically, starting just after next's position, so every
            // position except nextPos is seen once and firi is skipped.
            for (int k = 1, p = 1; k < noen; k++)
            {
                int nb = properties[(k + nextPos) % noen];
                if (nb != firi)
                {
                    if (nb == nextIdx)
                    {
                        System.err.println("   ERROR opposit should not be here ");
                    }

                    // Step impliedDegree / 2 already belongs to next, so the other neighbours skip
                    // it. With four implied edges they get dx and 3dx, that is π/2 and 3π/2.
                    if (p == impliedDegree / 2)
                    {
                        p++;
                    }
                    int nb_bit = table.getBondIndex(center, nb);
                    double pan = p * dx;
                    bondangle[bit][nb_bit] = pan;
                    bondangle[nb_bit][bit] = -pan;
                    if (wordfordebug > 6)
                    {
                        System.err.println("   IntAng " + (firi + 1) + "-" + (center + 1) + "-" + (nb + 1) + " " + pan);
                    }
                    p++;
                }
            } //k
        } else
        {
            for (int k = 0, p = 1; k < noen; k++)
            {
                int nb = properties[k];
                if (nb != firi)
                {
                    int nb_bit = table.getBondIndex(center, nb);
                    double pan = p * dx;
                    bondangle[bit][nb_bit] = pan;
                    bondangle[nb_bit][bit] = -pan;
                    if (wordfordebug > 6)
                    {
                        System.err.println("   IntAng " + (firi + 1) + "-" + (center + 1) + "-" + (nb + 1) + " (" + bit + ":" + nb_bit + ") " + pan);
                    }
                    p++;
                }
            }//k
        }

        // Only the angles from firi to each neighbour are set above; this fills the pairwise
        // angles between the other neighbours.
        resolveIntAngFromReference(firi, center, table, properties, bondangle);
        if ((AtomProperties[center] & 0x200) == 0)
        {
            // Atoms with flag 0x200 keep their z.
            a.setZ(1);
        }

        if (refNextInFrag >= 0)
        {
            boolean cand = impliedDegree == 3 ? !firstAngleRandom : firstAngleRandom;
            setIntAng(properties[refNextInFrag], center, -1, G, bondangle, tingyingWays, table, fragIds,
                    AtomProperties, frag, cand, wordfordebug);
        }
    }


  /**
   * Places atoms left over after the main layout. Tag 0x20 atoms are placed first, each from a
   * neighbour without 0x20. Lone atoms with tag 0x10 come second. Only atoms whose z is still 0
   * are touched.
   */
  static void fixIntAngForRestAtoms(MoleculeGraph molecule, int[] vertextags,
    int[][] vneis, BondTable btab, double[][] intAngles, int[] atomdptr,
    int debugLevel) {

    int maxatoms = molecule.getAtomCount();

    if (debugLevel > 2) {
      System.err.println("Fix Rest Atoms");
    }

    for (int i = maxatoms - 1; i >= 0; i--) {
      if ((vertextags[i] & 0x20) != 0) {
        if (molecule.getAtom(i).getZ() == 0.) {
          int fhatfix = atomdptr[i] & 0xffff;
          int fromidx = getOneAtomNotType(0x20, vneis[i], vertextags);

          if (fromidx >= 0) {
            setIntAng(i, fromidx, -1, molecule, intAngles, vneis, btab,
              atomdptr, vertextags, fhatfix, true, debugLevel);
            if (debugLevel > 4) {
              System.err.println("Fix SMALLFRAG " + (i + 1) + " from atom " +
                (fromidx + 1));
            }
          }
        }
      }
    }

    /* Lone atoms */

    for (int i = maxatoms - 1; i >= 0; i--) {
      MolAtom matom = molecule.getAtom(i);

      if ((vertextags[i] & 0x10) != 0)  {

        if (matom.getZ() == 0.) {

          int fhatfix = -1;
          int[] neis = vneis[i];

          // The scan runs backwards and overwrites, so it ends on the first neighbour in vneis
          // order that lacks tag 0x4. If no neighbour qualifies, fhatfix stays -1.
          for (int ii = neis.length - 1; ii >= 0; ii--) {
            int ni = neis[ii];

            if ((vertextags[ni] & 0x4) == 0) {
              fhatfix = ni;
            }
          }

          boolean direction = true;

          if (fhatfix >= 0) {
            // Picks a neighbour of fhatfix other than i. The angle between that bond and the bond
            // to i chooses the side i is placed on.
            int oneneiofi = vneis[fhatfix][0] == i ? vneis[fhatfix][1] :
              vneis[fhatfix][0];
            double cv = intAngles[btab.getBondIndex(fhatfix, i)][
              btab.getBondIndex(fhatfix, oneneiofi)];

            direction = convertToPos(cv) > Math.PI;
          }

          if (debugLevel > 4) {
            System.err.println("Fix LONEATOM " + (i + 1) + " from atom " +
              (fhatfix + 1));
          }
          setIntAng(i, fhatfix, -1, molecule, intAngles, vneis, btab, atomdptr,
            vertextags, -1, direction, debugLevel);
        }
      }
    }
  }


  static boolean generateCoordinates(MoleculeGraph molecule, int[] vertextags,
   int[][] vneis, BondTable btab, double[][] intAngles, int[] atomdptr,
   boolean sameFixed, int mxlimit, int backTrLimit, PartialOptimization opt,
   long starttime, long currTim, long lastTim, long timeLimitpar,
   double bigcollisiondistanceup, int[][] justCppapbfromG,
   int[][] justCppbpafromG, int debugLevel) {

    // A zero backtrack limit skips the search entirely. Angles are applied once, and the call
    // always reports success.
    if (backTrLimit == 0) {
      fixInternalAngles(molecule, intAngles, vertextags, atomdptr,vneis, btab,
        sameFixed);
      return true;
    } else {

      // calculate Coordinates by backtracking method.

      FileOutputStream fos = null;

      if (debugLevel > 3) {
        try {
          fos = new FileOutputStream("save.sdf");
        } catch (IOException e) { }
      }

      int maxatoms = molecule.getAtomCount();
      // Two slots per atom (x, y), in the layout restoreRingCoordinates reads.
      double[] saveCoordinates = new double[maxatoms * 2];

      saveCoordinates(molecule, saveCoordinates);

      // fix the start system or the already fixed systems,
      // depending on sameFixed.

      boolean postprocess = true;

      if (!sameFixed) {
        fixStartSystem(molecule, vertextags, atomdptr, intAngles, vneis, btab,
          debugLevel);
      } else   {
        fixFixedSystems(molecule, vertextags, atomdptr, vneis);
      }

      int bonds = molecule.getBondCount();
      double[][] actIntAngles = new double[bonds][bonds];

      if (debugLevel > 3) {
        System.err.println("    Saving the molecule to save.sdf ");
        saveMoleculeToFile(molecule, atomdptr, fos, "Initial system");
      }
      IntVector startIndexes = new IntVector();

      locateNonfixedLigand(startIndexes, backTrLimit, molecule, vneis,
        vertextags, atomdptr, sameFixed);

      if (debugLevel > 4) {
        System.err.println(" startIndexes: ");
        for (int i = 0; i < startIndexes.size(); i++) {
          System.err.println("     fixed: " + (startIndexes.get(i) + 1));
        }
      }

      int result = 1;
      int[] params = new int[7];

      // mxm[0][0]: smallest distance summ, mxm[1]: best coordinates
      double[][] mxm = {new double[1], null};

      double[][] Summm = new double[bonds][bonds];

      // Repeats until a backtrack pass returns 0. The codes are 0 success, 1 collision, 3 failure,
      // 4 step limit and 5 bt limit. Only 3, or the time limit after a 1 or 4, ends the loop with
      // false.
      while (result != 0) {

        //copy actual angles

        copy(intAngles, actIntAngles);

        if (debugLevel > 1) {
          System.err.println("GenerateCoordinatesBT ");
        }

        params[0] = 0;
        params[1] = 0;
        params[2] = mxlimit;
        params[3] = backTrLimit;
        params[4] = 0;
        params[5] = 1;
        params[6] = 0;

        result = generateCoordinatesBackTrack(startIndexes, 0, molecule,
          vertextags, vneis, btab, actIntAngles, atomdptr,
          sameFixed, debugLevel, fos, params, new BitSet(maxatoms),
          bigcollisiondistanceup);

        if (debugLevel > 2) {
          System.err.println(result == 0 ? "success" : result == 4 ?
            "step limit" : result == 5 ? "bt limit" : result == 1 ?
              "collision" : result == 3 ? "failure" : " valami mas");
        }

        if (result == 3)  {
          return false;
        }

        if ((result == 4) || (result == 1)) {

          if (timeLimit(starttime, currTim, lastTim, timeLimitpar)) {
            return false;
          }

          // The first post-process restores every tag 0x1 atom. Later ones skip atoms with tag
          // 0x800 or z = 2, so positions fixed by earlier post-processing survive.
          if (postprocess) {
            if (debugLevel > 2) {
              System.err.println("Restore all coordinates");
            }

            restoreRingCoordinates(molecule, vertextags, saveCoordinates,
              true);
            postprocess = false;
          } else {
            if (debugLevel > 2) {
              System.err.println("Restore unfixed ring coordinates");
            }
            restoreRingCoordinates(molecule, vertextags, saveCoordinates,
              false);
          }

          if (debugLevel > 1) {
            System.err.println("POSTPROCESS until level " + params[4] +
                               " collision found at level " + params[1]);

            if (debugLevel > 3) {
              saveMoleculeToFile(molecule, atomdptr, fos, "PostProcess start");
            }
          }

          // getBestCoordinates changes the actual coordinates and stores
          // the best arrangement in mxm

          mxm[0][0] = Double.MAX_VALUE;

          params[0] = 0; // startlevel
          // The enumeration depth becomes the level the backtrack pass reached (params[4]).
          // params[3] is left unchanged and serves as mxsumm.
          params[2] = params[4]; // mxlimit
          params[5] = 1;
          params[1] = 0;
          params[4] = 0; // backtr limit

          copy(intAngles, actIntAngles);

          getBestCoordinates(startIndexes, 0, molecule, vertextags, vneis, btab,
           actIntAngles, atomdptr, params, mxm, Summm, sameFixed, debugLevel,
           fos);

          // apply the best arrangement
          double[] bestcoordsptr = mxm[1];
          int nmbOfFixedAtoms = 0;

          for (int i = 0; i < maxatoms; i++)  {

            // mxm[1] stays null only while no arrangement has ever been stored. In that case
            // nothing is copied and the fixed count stays 0.
            if (bestcoordsptr != null) {

              int itimes3 = 3 * i;
              MolAtom matom = molecule.getAtom(i);

              // copy as fix
              if ((bestcoordsptr[itimes3 + 2] == 2) ||
                (bestcoordsptr[itimes3 + 2] == 3))  {

                matom.setX(bestcoordsptr[itimes3]);
                matom.setY(bestcoordsptr[itimes3 + 1]);

                matom.setZ(bestcoordsptr[itimes3 + 2] == 3 ? 0. : 2.);
              }

              if (bestcoordsptr[itimes3 + 2] == 2) {
                nmbOfFixedAtoms++;
              }
            }
          }

          if (debugLevel > 3) {
            System.err.println("mol saved: BestCoord");
            saveMoleculeToFile(molecule, atomdptr, fos, "BestCoord");
          }

          // Summm holds the angles saved together with the best coordinates. They replace the
          // current angles before post-processing.
          copy(Summm, intAngles);

          if (!postProcess(molecule, vertextags, atomdptr, justCppapbfromG,
            justCppbpafromG, vneis, btab, intAngles, nmbOfFixedAtoms, opt,
            debugLevel, fos)) {
            return false;
          }

          generateInternalAngleForFixedLigands(molecule, vneis, btab,
            intAngles);

          params[2] = mxlimit; // mxlimit;

          copy(intAngles, actIntAngles);

          saveCoordinates(molecule, saveCoordinates);

          if (debugLevel > 3) {
            System.err.println("mol saved: after PostProcess ");
            saveMoleculeToFile(molecule, atomdptr, fos, "after PostProcess");
          }
        } // if (result==4) || (result == 1)

        // Angles changed by the backtrack pass become the current ones for the next round.
        copy(actIntAngles, intAngles);

        startIndexes.removeAllElements();

        locateNonfixedLigand(startIndexes, backTrLimit, molecule, vneis,
          vertextags, atomdptr, sameFixed);

        // repeat until the backtrack succeeds
      }

      if (debugLevel > 3 && fos != null) {
        try {
          fos.close();
        } catch (IOException e) { }
      }
    } // if backtrLimit != 0

    return true;
  }

  /*
     Sets the coordinates from the internal angles without backtracking.
   */
  static void fixInternalAngles(MoleculeGraph molecule, double[][] intAngles,
    int[] vertextags, int[] atomdptr, int[][] vneis, BondTable btab,
    boolean sameFixed) {


    // fix the start system or the already fixed systems,
    // depending on sameFixed.

    if (!sameFixed) {

      fixStartSystem(molecule, vertextags, atomdptr, intAngles, vneis, btab, 0);
    } else  {
      fixFixedSystems(molecule, vertextags, atomdptr, vneis);
    }

    IntVector startIndexes = new IntVector();
    int unligcoord;

    // Repeats until no nonfixed ligand is found. Each pass places the ligands around every start
    // atom found.
    do {
      locateNonfixedLigand(startIndexes, 10000, molecule, vneis, vertextags,
        atomdptr, sameFixed);

      unligcoord = startIndexes.size();

      for (int i = 0; i < startIndexes.size(); i++) {
        int fixedatnr = startIndexes.get(i);
        int fromidx = getOneFixedAtom(fixedatnr, vneis[fixedatnr], molecule);

        setCoordsFromIntangRecursively(fixedatnr, fromidx, -1, vneis, btab,
          intAngles, atomdptr, vertextags, molecule, null, false, 0);
      }

      startIndexes.removeAllElements();
    }
    while ((unligcoord > 0));

  }

  /*
     Restore unfixed ring coordinates
   */
  static void restoreRingCoordinates(MoleculeGraph molecule, int[] vertextags,
    double[] saveCoordinates, boolean restoreFixedToo) {

    int maxatoms = molecule.getAtomCount();

    for (int i = 0; i < maxatoms; i++) {
      int itimes2 = 2 * i;
      MolAtom matom = molecule.getAtom(i);
      int ivtags = vertextags[i];

      if ((ivtags & 0x1) != 0) {

        // Only tag 0x1 atoms are restored. Unless restoreFixedToo is set, atoms with tag 0x800 or
        // z = 2 are kept.
        if (restoreFixedToo ||
            ((ivtags & 0x800) == 0 && matom.getZ() != 2.)) {

          matom.setX(saveCoordinates[itimes2]);
          matom.setY(saveCoordinates[itimes2 + 1]);
        }
      }
    }
  }

  /**
   * Exhaustively tries every angle variant at every start atom and keeps the arrangement with the
   * smallest distance sum (mxm). New start ligands are searched only until params[0] reaches
   * params[2].
   */
  static void getBestCoordinates(IntVector startIndexes, int level,
   MoleculeGraph molecule, int[] vertextags, int[][] vneis, BondTable btab,
   double[][] intAngles, int[] atomdptr, int[] params, double[][] mxm,
   double[][] actSummm, boolean sameFixed, int debugLevel,
   FileOutputStream fos) {

    /*
       params[0] --> startlevel
       params[1] --> summary
       params[2] --> mxlimit
       params[3] --> mxsumm
       params[4] --> backtrlimit
       params[5] --> actstep
       params[6] --> not used here
     */
    int maxatoms = molecule.getAtomCount();
    int startlevel = params[0];
    int mxlimit = params[2];
    int mxsumm = params[3];
    int fixedAtNr = startIndexes.get(level);
    int[] fixedAtomNeis = vneis[fixedAtNr];
    int fromidx = getOneFixedAtom(fixedAtNr, fixedAtomNeis, molecule);

    if (fromidx < 0) {
      System.err.println(" no fixed atom found for " + (fixedAtNr + 1));
    }

    // One more than the number of alternatives, so each atom gets at least one arrangement.
    int possibilities = getNumberOfPossibilities(
      fixedAtNr, vertextags, atomdptr, fixedAtomNeis, molecule, sameFixed) + 1;
    boolean lastLevel = level == startIndexes.size() - 1;
    BitSet[] inNeiGrph = new BitSet[1];

    Object arg = null;

    for (int i = 0; i < possibilities; i++) {

      if (i > 0) {
        params[5]++;
      }

      // The first variant records the placed atoms. Later variants reuse that set.
      if (inNeiGrph[0] == null) {

        inNeiGrph[0] = new BitSet(maxatoms);

        setCoordinatesForLigands(fixedAtNr, fromidx, inNeiGrph[0],
          new BitSet(molecule.getBondCount()), atomdptr, vneis, btab, intAngles,
          vertextags, molecule, debugLevel);

      } else {
        setCoordinatesForLigands(fixedAtNr, fromidx, null,null,
          atomdptr, vneis,btab, intAngles, vertextags, molecule, debugLevel);
      }

      if (!lastLevel) {
        getBestCoordinates(startIndexes, level + 1, molecule, vertextags, vneis,
          btab, intAngles, atomdptr, params, mxm, actSummm, sameFixed,
          debugLevel, fos);
      } else {

        if (startlevel == mxlimit) {
          storeCoordinates(molecule, intAngles, mxm, actSummm, vneis,
            vertextags, atomdptr, debugLevel, fos, params[5]);
        } else {

          IntVector newStartIndexes = new IntVector();
          locateNonfixedLigand(newStartIndexes, mxsumm, molecule, vneis,
            vertextags, atomdptr, sameFixed);

          if (newStartIndexes.size() > 0) {
            // Raised only for the nested search and lowered afterwards, so the level is restored
            // once it returns.
            params[0]++;

            getBestCoordinates(newStartIndexes, 0, molecule, vertextags, vneis,
              btab, intAngles, atomdptr, params, mxm, actSummm, sameFixed,
              debugLevel, fos);

            params[0]--;
          } else {
            storeCoordinates(molecule, intAngles, mxm, actSummm, vneis,
              vertextags, atomdptr, debugLevel, fos, params[5]);
          }
        }
      }

      setFragmentTo(1., inNeiGrph[0], molecule);

      // The angle is changed between variants but not after the last, so variant i runs after i
      // changes.
      if (i < possibilities - 1) {
        changeInternalAngleAtFixed(fixedAtNr, vertextags, atomdptr, intAngles,
          vneis, btab, molecule, debugLevel);
      }
    }
  }

  /*
     Compute the distance summ and store the arrangement with the minimum.
     In the stored copy, the atoms of ring systems that have a colliding
     nonfixed atom get z = 3.
   */
  static void storeCoordinates(MoleculeGraph molecule, double[][] intAngles,
    double[][] mxm, double[][] actSummm, int[][] vneis, int[] vertextags,
    int[] atomdptr, int debugLevel, FileOutputStream fos,
    int lastIterationSmallest) {

    double summary;

    summary = getDistanceSqSumms(molecule, vertextags);

    int maxatoms = molecule.getAtomCount();
    // Collects every atom whose low 16 bits of atomdptr match a colliding ring atom that has a
    // nonfixed ring neighbour.
    BitSet
    setzto3 = new BitSet(maxatoms);

    for (int ii = 0; ii < maxatoms; ii++) {
      MolAtom matom = molecule.getAtom(ii);

      if (matom.getZ() == 2.) {  // colliding atom

        int fhatfix = atomdptr[ii] & 0xffff;

        // An atom already collected belongs to a system already handled.
        if (!setzto3.get(ii)) {
          boolean setz = ((vertextags[ii] & 0x1) != 0) &&
            hasNonfixedRingAtom(ii, fhatfix, vneis[ii], vertextags, atomdptr,
            molecule);

          if (setz) {
            for (int iii = 0; iii < maxatoms; iii++) {
              if ((atomdptr[iii] & 0xffff) == fhatfix) {
                setzto3.set(iii);
              }
            }

            /* grep all atoms with this atomdptr
               and Set z to 3
             */
          }
        }
      }
    }


    /* Choosing the arrangement with the
     * minimal distance summ */

    double[] copy;

    // Strict comparison, so on a tie the earlier arrangement is kept.
    if (summary < mxm[0][0]) {

      if (debugLevel > 4) {
        System.err.println("mol saved: possible_bestc_" + lastIterationSmallest);
        saveMoleculeToFile(molecule, atomdptr, fos,
                           "possible_bestc_" + lastIterationSmallest);
      }

      mxm[0][0] = summary;

      copy = mxm[1];

      // The previous buffer is reused when its length already fits 3 values per atom.
      if ((copy == null) || copy.length != 3 * maxatoms) {
        copy = new double[3 * maxatoms];
      }

      for (int i2 = 0; i2 < maxatoms; i2++) {
        MolAtom matom = molecule.getAtom(i2);

        int i2times3 = 3 * i2;

        copy[i2times3] = matom.getX();
        copy[i2times3 + 1] = matom.getY();

        copy[i2times3 + 2] = (((matom.getZ() != 2.) && setzto3.get(
         i2)) ? 3. : matom.getZ());
      }

      mxm[1] = copy;

      copy(intAngles, actSummm);
    }
  }

  /**
   * With backtrakking generates Coordinates.
   */
  static int generateCoordinatesBackTrack(IntVector startIndexes, int level,
     MoleculeGraph molecule, int[] vertextags, int[][] vneis, BondTable btab,
     double[][] intAngles, int[] atomdptr, boolean sameFixed,
     int debugLevel, FileOutputStream fos, int[] params, BitSet inNeiGrph,
     double bigcollisiondistanceup) {

    /*
      Params: 0 - startlevel
            1 - highest level with collision
            2 - mxlimit
            3 - limit for escape
            4 - limit for backtr
            5 - summ act
            6 - actual step
     */

    if (startIndexes.size() == 0) {
      return 0;
    }

    int startlevel = params[0];
    int mxlimit = params[2];
    int mxsumm = params[3];
    int actsumm = params[5];
    int fixedAtNr = startIndexes.get(level);
    int[] fixedAtomNeis = vneis[fixedAtNr];
    int fromidx = getOneFixedAtom(fixedAtNr, fixedAtomNeis, molecule);

    if (fromidx < 0) {

      if (Error == 1) {
        System.err.println(" No from Idx found at level " + startlevel +
                           " fixed " +
                           (fixedAtNr + 1));
      }

      return 3;
    }

    int possibilities = getNumberOfPossibilities(fixedAtNr, vertextags,
      atomdptr, fixedAtomNeis, molecule, sameFixed);

    int possibilitiesPlus1 = possibilities + 1;
    // Running product of (alternatives + 1) over the atoms not yet counted. For example, a count
    // of 6 and 2 alternatives gives 18.
    int comppossible = addToSumm(possibilities, fixedAtNr, inNeiGrph, actsumm);

    if (inNeiGrph != null) {
      inNeiGrph.set(fixedAtNr); // because of recoordinate back if not good tree
    }

    if (debugLevel > 1) {
      System.err.println("   At level " + startlevel +
                         " the number of possible state: " + comppossible +
                         "  actual Step " + params[6]);
    }

    // refresh limit for backtrack bt limit

    if (comppossible < params[3]) {

      if ((startlevel - 1) > params[4]) {
        params[4] = startlevel > 0 ? startlevel - 1 : 0;
      }
    }

    // save the actual summ for steplimit control

    params[5] = comppossible;

    if (debugLevel > 2) {
      System.err.println(" startindexes at level " + startlevel + " : " +
                         toString(startIndexes));

      System.err.println("   Start branch for " + (fixedAtNr + 1) + " fixed " +
                         (fromidx + 1));
    }

    BitSet inNeiGrphi = new BitSet(vneis.length);

    BitSet inNeiBonds = new BitSet(molecule.getBondCount());

    setCoordinatesForLigands(fixedAtNr, fromidx, inNeiGrphi,
      inNeiBonds, atomdptr, vneis, btab, intAngles, vertextags, molecule,
      debugLevel);

    if (debugLevel > 4) {
      String ms1 = "fixed " + (fixedAtNr + 1) + " level " + startlevel;
      String ms3 = ms1 + " poss " + possibilitiesPlus1;

      System.err.println("    Saving the molecule to save.sdf: " + ms3);
      saveMoleculeToFile(molecule, atomdptr, fos, ms3);
    }

    int bestend = 0;
    boolean isCoincidence = false;

    while (true) {

      if (debugLevel > 2) {
        System.err.println("    Coordinate set, around atom  " +
                           (fixedAtNr + 1) +
                           " level " +
                           startlevel + " poss " + possibilitiesPlus1);
      }

      while (true) {

        // checkCoincidence runs only for a fresh arrangement (bestend 0). With no alternatives
        // left, the branch is entered regardless, and a collision then returns 1.
        if ((bestend == 0 &&
             !(isCoincidence = checkCoincidence(inNeiGrphi, inNeiBonds,
                                                atomdptr, molecule,
                                                bigcollisiondistanceup))) ||
            possibilitiesPlus1 <= 1) {

          if ((!isCoincidence && bestend == 0) || (possibilitiesPlus1 > 1)) {

            if (level + 1 < startIndexes.size()) {

              bestend = generateCoordinatesBackTrack(startIndexes, level + 1,
                molecule, vertextags, vneis, btab, intAngles, atomdptr,
                sameFixed, debugLevel, fos, params, inNeiGrph,
                bigcollisiondistanceup);
            } else {

              // Descends into newly found start ligands only below mxlimit. Otherwise the level
              // limit ends the search with 5.
              if (startlevel + 1 < mxlimit) {

                if (debugLevel > 4) {
                  System.err.println("  new Startindexes ");
                  saveMoleculeToFile(molecule, atomdptr, fos,
                                     "new startidxes " + (startlevel + 1));
                }
                IntVector newStartIndexes = new IntVector();
                locateNonfixedLigand(newStartIndexes, mxsumm, molecule, vneis,
                                     vertextags, atomdptr, sameFixed);

                // With no new start atoms, bestend stays 0 and the branch succeeds.
                if (newStartIndexes.size() > 0) {
                  params[0]++;

                  bestend = generateCoordinatesBackTrack(newStartIndexes, 0,
                    molecule, vertextags, vneis, btab, intAngles, atomdptr,
                    sameFixed, debugLevel, fos, params, inNeiGrph,
                    bigcollisiondistanceup);

                  params[0]--;
                }
              } else  {
                return 5;
              }
            }

            // A collision below is turned into a step-limit stop once the combination count in
            // params[5], set by the deepest call, exceeds the escape limit. Any other collision
            // falls through to try the next variant here.
            if (((bestend == 4) || ((bestend == 1) && (params[5] > mxsumm)))) {
              setFragmentTo(1., inNeiGrphi, molecule);
              return 4;
            } else {
              if (bestend == 5) {
                return 5;
              } else if (bestend == 3) {
                return bestend;
              } else if (bestend == 0) {
                return bestend;
              }
            }
            break;
          }

          if (debugLevel > 3) {
            System.err.println("  not successfull arrangement starting from atom " +
                               (fixedAtNr +
                                1) + "  fromidx " +
                               (fromidx + 1));
          }

          setFragmentTo(1., inNeiGrphi, molecule);
          // Records the highest level that ended in a collision.
          params[1] = params[1] < startlevel ? startlevel : params[1];
          return 1;
        }

        if (debugLevel > 3) {
          System.err.println("       Coincidence  fixedIdx " +
                             (fixedAtNr + 1) +
                             " possibilities " + possibilitiesPlus1);
        }

        // Tries the next variant and uses up one alternative. bestend is reset, so the new
        // arrangement is checked for coincidence.
        changeInternalAngleAtFixed(fixedAtNr, vertextags, atomdptr, intAngles,
                                   vneis, btab, inNeiGrphi, molecule,
                                   debugLevel);

        possibilitiesPlus1--;

        setCoordinatesForLigands(fixedAtNr, fromidx, null, null,
                                 atomdptr, vneis, btab, intAngles, vertextags,
                                 molecule, debugLevel);
        if (debugLevel > 4) {
          String ms1 = "fixed " + (fixedAtNr + 1) + " level " + startlevel;
          String ms3 = ms1 + " poss " + possibilitiesPlus1;

          System.err.println("    Saving the molecule to save.sdf: " + ms3);
          saveMoleculeToFile(molecule, atomdptr, fos, ms3);
        }

        bestend = 0;
      }
    }
  }


  /**
     Resets the internal angles of the given branches recursively and
     marks their fixed atoms with z = 2.
     */
  static void setBranchesToIntAngSet(int ii, int ci, IntVector ndpr,
    int[] atomdptr, int[] vertextags, MoleculeGraph molecule, int debugLevel,
    FileOutputStream fos) {

    // ndpr holds pairs (fixed atom, index), read from ii up to ci in steps of 2.
    for (int i = ii; i < ci; i += 2) {
      int fixedidx = ndpr.get(i);
      int fixedindexesidx = ndpr.get(i + 1);
      int fhatfix = atomdptr[fixedindexesidx] & 0xffff;

      recursiveIntangSet(fhatfix, molecule, atomdptr, vertextags);

      // Atoms tagged 0x200 keep their z.
      if ((vertextags[fixedidx] & 0x200) == 0) {
        molecule.getAtom(fixedidx).setZ(2.);
      }

      if (debugLevel > 4 && fos != null) {
        System.err.println(" removed fix around atom " + (fixedidx + 1) +
                           " id " + fhatfix);
        System.err.println("    Saving the molecule to save.sdf ");
        saveMoleculeToFile(molecule, atomdptr, fos, null);
      }
    }
  }


  /**
   * Returns with the number of possibilities to be checked to set up coords.
   */
  private static int getNumberOfPossibilities(int fixedidx, int[] vertextags,
    int[] atomdptr, int[] vneis, MoleculeGraph molecule,
    boolean sameFix) {

    int retv;

    int avt = vertextags[fixedidx];

    // Tag 0x40 atoms have no alternatives. Otherwise the count is free edges minus one. For
    // example, 4 hypothetical edges with 1 fixed ligand give 2.
    if ((avt & 0x40) != 0) {
      retv = 0;
    }
    else {
      MolAtom matom = molecule.getAtom(fixedidx);

      int poss = getHypotheticalEdges(matom);
      int locfi = fixedLigandCount(matom);

      retv = poss - locfi;
      retv--;
    }

    if (retv > 0) {
      setStereoDB(fixedidx, vneis, vertextags, atomdptr);

      // Of a stereo double-bond pair, the partner marked 0x100000 gets no alternatives when it
      // also has tag 0x8.
      if (((avt & 0x8) != 0) && ((avt & 0x100000) != 0)) {
        retv = 0;
      }
    }

    if (retv < 0) {
      retv = 0;
    }

    return retv;
  }

  /**
   * Does Stereo DB upgrade.
   */
  static void setStereoDB(int auna, int[] vneis, int[] vertextags,
    int[] actAtomtags) {

    int vtags = vertextags[auna];

    // Acts once per atom, and only if neither end is marked yet. The atom gets 0x80000, and the
    // first neighbour, scanning from the end, that shares the high 16 bits of atomdptr gets
    // 0x100000.
    if (((vtags & 0x400) != 0) && ((vtags & 0x80000) == 0) &&
        ((vtags & 0x100000) == 0)) {
      vertextags[auna] |= 0x80000;

      int atomtags = actAtomtags[auna] >> 16;

      for (int i = vneis.length - 1; i >= 0; i--) {
        int iv = vneis[i];

        if (atomtags == (actAtomtags[iv] >> 16)) {
          vertextags[iv] |= 0x100000;
          break;
        }

      }
    }
  }


  /*
    Calculates the actual summary, returns the newSummary.
    Summ - factor (summ)
    auna - actual atomnumber
    vtt  - atoms already counted
    actSumm - actual summary
   */
  static int addToSumm(int Summ, int auna, BitSet vtt, int actSumm) {
    int newSumm;

    // A negative atom number always multiplies. An atom already in vtt leaves the sum unchanged.
    if (auna < 0 || !vtt.get(auna)) {

      // The product saturates at Integer.MAX_VALUE instead of overflowing.
      if (actSumm < (Integer.MAX_VALUE / (Summ + 1))) {

        newSumm = actSumm * (Summ < 0 ? 1 : (Summ + 1));
      } else {

        newSumm = Integer.MAX_VALUE;
      }
    } else {
      newSumm = actSumm;
    }

    return newSumm;
  }

  /**
   * Scans pairs from noAct and returns the index of the first pair whose fixed atom differs from
   * actFixedNo. If every pair matches, the size is returned.
   */
  static int getLastLigand(int noAct, int actFixedNo, IntVector actIndexes) {

    int iret = actIndexes.size();

    for (int i = noAct; i < actIndexes.size(); i += 2) {

      if (actFixedNo != actIndexes.get(i)) {
        iret = i;

        return iret;
      }
    }

    return iret;
  }
    
    /**
     * Chooses the fragment the layout starts from, then marks its atoms as placed or builds it
     * from a seed bond.
     */
    static void fixStartSystem(MoleculeGraph graph, 
                               int[] atomPar, 
                               int[] startAtomPar, 
                               double[][] intAngPar, 
                               int[][] connectionTable,
                               BondTable bondTables, 
                               int logLevel) 
    {
        int prefFragId = 0;
        int largestFrag = 0;
        int ringFragIdLarge = 0;
        int ringLargest = 0;
        int anyFragId = 0;
        int biggestAny = 0;
        // fragSize is indexed by the fragment id (the low 16 bits of startAtomPar), so the last
        // element of startAtomPar must exceed every such id. Id 0 is never counted: its size stays
        // -1 and never wins.
        int[] fragSize = new int[startAtomPar[startAtomPar.length-1]];
        
        for(int i=atomPar.length-1; i>=0; --i)
        {
            int fragId = startAtomPar[i]&0xffff;
            // Sizes are running counts over all atoms of a fragment, scanned from the highest
            // index down. A category therefore records the count reached when its last atom of
            // that fragment is visited, not the fragment's full size.
            int size = fragId>0 ? ++fragSize[fragId] : -1;
            if((atomPar[i]&0x4000)!=0)
            {
                if(largestFrag<size)
                {
                    largestFrag = size;
                    prefFragId = fragId;
                }
            }
            else if((atomPar[i]&1)!=0)
            {
                if(ringLargest<size)
                {
                    ringLargest = size;
                    ringFragIdLarge = fragId;
                }
            }
            else
            {
                if(biggestAny<size)
                {
                    biggestAny = size;
                    anyFragId = fragId;
                }
            }
        }

        // Priority goes to a 0x4000 fragment, then a bit-1 fragment, then any other, each needing
        // more than one atom. If the chosen count is below 2, fragId is -1.
        int idLarge = largestFrag>1 ? prefFragId : (ringLargest>1 ? ringFragIdLarge : anyFragId);
        int idSize  = largestFrag>1 ? largestFrag : (ringLargest>1 ? ringLargest : biggestAny);
        int fragId = idSize<2 ? -1 : idLarge;
        
        if(logLevel>3)
        {
            System.err.println("fixStartSystem id "+fragId+" atomcount "+idSize);
        }

        
        if(largestFrag>1 || ringLargest>1)
        {
            for(int i=connectionTable.length-1; i>=0; --i)
            {
                if((startAtomPar[i] & 0xffff) == fragId)
                {
                    
                    MolAtom atom = graph.getAtom(i);
                    
                    // X and Y are kept as they are; the fragment is only marked as placed.
                    atom.setZ(2.0);
                    
                    if(logLevel>7)
                    {
                        System.err.println(" start fixed  "+(i+1)+" x "+atom.getX()+" "+atom.getY());
                    }
                }
            }
        }
        else
        {
            // No 0x4000 or bit-1 fragment qualifies, so build from scratch. The first matching
            // atom (highest index) goes to the origin, and its first matching neighbour goes to
            // (L, 0), where L is the desired bond length; L = 1.5 gives (1.5, 0).
            int ref = 0;
            int from = 0;
            for(int i=connectionTable.length-1; i>=0; --i)
            {
                if(fragId==-1 || (startAtomPar[i]&0xffff)==fragId)
                {
                    ref = i;
                    graph.getAtom(ref).setXYZ(0.0,0.0,2.0);
                    if(logLevel>7)
                    {
                        System.err.println(" start fixed  "+(ref+1));
                    }
                    int[] nb = connectionTable[ref];
                    for(int j=nb.length-1; j>=0; --j)
                    {
                        if(fragId==-1 || (startAtomPar[nb[j]]&0xffff)==fragId)
                        {
                            from = nb[j];
                            graph.getAtom(from).setXYZ(
                                graph.getDesiredLength(graph.getBond(bondTables.getBondIndex(i,from)))
                                ,0.0,2.0);
                            if(logLevel>7)
                            {
                                System.err.println(" start fixed  "+(from+1));
                            }
                            break;
                        }
                    }
                    
                    break;
                }
            }
            // With fragId -1, only those two atoms are placed. Otherwise the fragment grows
            // outward from both ends of the seed bond.
            if(fragId>=0)
            {
                setCoordsFromIntangRecursively(ref,from,fragId,connectionTable,bondTables,intAngPar,startAtomPar,atomPar,graph,null,true,logLevel);
                setCoordsFromIntangRecursively(from,ref,fragId,connectionTable,bondTables,intAngPar,startAtomPar,atomPar,graph,null,true,logLevel);
            }
        }
    }
    

    /** fixing all fixed systems */
    static void fixFixedSystems(MoleculeGraph graph, 
                                int[] atompar, 
                                int[] startAtomPar, 
                                int[][] conntbl) 
    {
        for(int i=conntbl.length-1; i>=0; --i)
        {
            // Atoms with 0x200 are marked as placed where they stand. Those also carrying bit 1
            // additionally trigger fixFragment for their fragment.
            if((atompar[i]&0x200)!=0)
            {
                if((atompar[i]&1)!=0)
                {
                    int ringFragId = startAtomPar[i]&0xffff;
                    fixFragment(ringFragId,startAtomPar,atompar,graph);
                }
                graph.getAtom(i).setZ(2.0);
            }
        }
        int fixedCnt = getFixedAtomCount(graph);
        // Guarantees a second placed atom so that angles have a reference. With none placed, atom
        // 0 goes to the origin, and the partner goes at the desired bond length along +x from the
        // reference.
        if(fixedCnt<2)
        {
            int refIdx = getFixedIdx(graph);
            if(refIdx<0)
            {
                //no atom is fixed
                graph.getAtom(0).setXYZ(0.0,0.0,2.0);
                refIdx = 0;
            }
            MolAtom refAtom = graph.getAtom(refIdx);
            MolBond bond = refAtom.getBond(0);
            // Assumes the reference atom has a bond, and that conntbl[refIdx][0] is the other end
            // of refAtom.getBond(0).
            MolAtom otherAtom = graph.getAtom(conntbl[refIdx][0]);
            double bondLength = graph.getDesiredLength(bond);
            otherAtom.setXYZ(refAtom.getX()+bondLength, refAtom.getY(),2.0);
        }
    }
    
    
    /**
     * Resolves atom collisions by changing internal angles, falls back to an optimization
     * after too many attempts, then realigns rings that still have nonfixed atoms.
     */
    static boolean postProcess(MoleculeGraph graph, 
                               int[] atompar, 
                               int[] startAtomPar, 
                               int[][] ringAtoms, 
                               int[][] ringBonds,
                               int[][] conntbl, 
                               BondTable bondTables, 
                               double[][] intAngPar, 
                               int alreadyPositioned,
                               PartialOptimization opt,
                               int logLevel, 
                               FileOutputStream outf) 
    {
        if(logLevel>3)
        {
            System.err.println("POSTPROCESSSING ");
        }
        
        
        final int atomCount = graph.getAtomCount();
        
        int pos = 0;
        double[] oldPositions = null;
        
        if(alreadyPositioned>0)
        {
            // Holds X/Y of every atom with Z 2.0, in index order. alreadyPositioned must equal
            // that count, or the array is overrun or partly left unused.
            oldPositions = new double[2*alreadyPositioned];
            for(int i=0; i<atomCount; ++i)
            {
                MolAtom atom = graph.getAtom(i);
                if(atom.getZ()==2.0)
                {
                    oldPositions[pos++] = atom.getX();
                    oldPositions[pos++] = atom.getY();
                }
            }
        }
        
    	int maxColldeAttempt =  20;
        
        int iColCount = 0;
        int[] coincidences = null;
        
        // The counter is bumped before each repair, so at most 19 repairs run; a 20th detected
        // collision triggers restore-and-optimize. A repair that changes nothing
        // (postprocessToAvoidCollision returning false) leaves the same collision in place, and
        // only this cap ends the loop.
        while((coincidences=hasCoincidence(graph,atompar,ringAtoms,ringBonds,startAtomPar,0.2635111111111111)) != null)
        {
            if(++iColCount >= maxColldeAttempt)
            {
                break;
            }
            
            if(logLevel>2)
            {
                System.err.println("     Collision at :"+(coincidences[0]+1)+" "+(coincidences[coincidences.length-1]+1));
            }
            if(logLevel>4)
            {
                System.err.print("     Shortest path atom indexes :");
                for(int i=coincidences.length-1; i>=0; --i)
                {
                    System.err.print(" "+(coincidences[i]+1));
                }
                System.err.println();
                saveMoleculeToFile(graph,startAtomPar,outf,"postProcess");
            }
            
            postprocessToAvoidCollision(graph,atompar,ringAtoms,ringBonds,conntbl,bondTables,intAngPar,coincidences,startAtomPar,logLevel);
        }
        
        if(iColCount >= maxColldeAttempt)
        {
            if(logLevel>2)
            {
                System.err.println("     Optimize in postprocess");
            }
            // Discards all collision repairs by restoring the saved positions. This requires the
            // same atoms to still have Z 2.0, in the same order.
            pos = 0;
            for(int i=0; i<atomCount && alreadyPositioned>0; ++i)
            {
                MolAtom atom = graph.getAtom(i);
                if(atom.getZ()==2.0)
                {
                    atom.setX(oldPositions[pos++]);
                    atom.setY(oldPositions[pos++]);
                }
            }
            
            optimizeMolecule(graph,atompar,opt,11,1,logLevel);
            
            // On failure the coordinates stay as the optimizer left them, and the caller gets
            // false.
            if(!coordinatesNot0D(graph,true))
            {
                if(logLevel>2)
                {
                    System.err.println("     Optimization was not successfull");
                }
                return false;
            }
        }
        
        // Runs after either branch, including after optimization. Every placed bit-1 atom whose
        // ring still has unplaced atoms gets that ring realigned to the internal angles.
        for(int i=0; i<atomCount; ++i)
        {
            MolAtom atom = graph.getAtom(i);
            if(atom.getZ()==2.0)
            {
                int atomPar = atompar[i];
                int ringId = startAtomPar[i]&0xffff;
                if((atomPar&1)!=0 &&
                        hasNonfixedRingAtom(i,ringId,conntbl[i],atompar,startAtomPar,graph)
                    )
                {
                    tranformRingAccordingToIntang(i,ringId,conntbl,bondTables,intAngPar,startAtomPar,graph);
                }
            }
        }

        return true;
    }
    
    /** Changes an internal angle along the colliding path; returns false if no usable atom was found. */
    static boolean postprocessToAvoidCollision(MoleculeGraph graph, 
                                               int[] atompar, 
                                               int[][] ringAtoms,
                                               int[][] ringBonds, 
                                               int[][] conntbl, 
                                               BondTable bondTables, 
                                               double[][] intAngPar,
                                               int[] path, 
                                               int[] startAtomPar, 
                                               int logLevel) 
    {
        // Starts at 0, not -1, so both end-of-path branches pass the toChange!=-1 test. Only the
        // middle search can cancel the change.
        int toChange = 0;
        final int PATH_LENGTH = path.length;
        // An internal angle needs three atoms, so shorter paths are left alone.
        if(PATH_LENGTH<3)
        {
            return false;
        }
        int fromTemp = -1;
        int refTemp = -1;
        int toTemp = -1;
        
        // An end atom without 0x200 but with bit 4 is preferred. Its angle path[2]-path[1]-path[0]
        // is changed, moving that end.
        if((atompar[path[0]]&0x200)==0 && (atompar[path[0]]&4)!=0)
        {
            fromTemp = path[2];
            refTemp = path[1];
            toTemp = path[0];
        }
        else if((atompar[path[PATH_LENGTH-1]]&0x200)==0 && (atompar[path[PATH_LENGTH-1]]&4)!=0)
        {
            fromTemp = path[PATH_LENGTH-3];
            refTemp = path[PATH_LENGTH-2];
            toTemp = path[PATH_LENGTH-1];
        }
        else
        {
            toChange = locateUsableMiddle(path,atompar);
            if(toChange!=-1)
            {
                refTemp = path[toChange];
                //already have a fixed atom?
                if(!hasPreviouslyFixedAtom(path,toChange,1,atompar))
                {
                    fromTemp = path[toChange-1];
                    toTemp = path[toChange+1];
                }
                else if(!hasPreviouslyFixedAtom(path,toChange,-1,atompar) )
                {
                    toTemp = path[toChange-1];
                    fromTemp = path[toChange+1];
                }
                else
                {
                    toChange = -1;
                }
                
            }
        }
        
        if(toChange!=-1)
        {
            if(logLevel>4)
            {
                System.err.println("\tInternal angle change: "+(fromTemp+1)+"-"+(refTemp+1)+"-"+(toTemp+1));
            }
            
           intangChange(fromTemp,
                        refTemp,
                        toTemp,
                        graph.getAtom(refTemp),
                        0.3141592653589793,
                        conntbl,
                        bondTables,
                        intAngPar,
                        graph
                        );
           return true;
        }
        
        return false;
    }
    
    /** finds the most centric atom of the shortest path that atom center can be changed with intangChange */
    static int locateUsableMiddle(int[] path, int[] atompar) 
    {
        // the path has at least 3 atoms
        int middle = path.length/2;
        int change = 0;
        int half = middle;
        boolean actFromDir = true;
        
        // For length 6 the tries are 3, 2, 4, 1; for length 4 only 2 and 1. The loop stops at the
        // first index outside 1..length-2, even if the other side is untried. The result is
        // therefore always in that range or -1, which keeps path[half±1] valid for the caller.
        while(half>0 && half<path.length-1)
        {
            int atomPar = atompar[path[half]];
            // True only if the atom and both path neighbours all carry bit 2. Any listed bit, or
            // this being false, makes the atom usable.
            boolean ring = (atompar[path[half+1]]&atomPar&atompar[path[half-1]]&2)!=0;
            if((atomPar&0x20)!=0 ||
               (atomPar&0x10)!=0 ||
               (atomPar&6)==6 ||
               (atomPar&0x80)!=0 ||
               ((atomPar&8)!=0 && (atomPar&0x400)==0) ||
               !ring)
            {
                return half;
            }
            // alternate around the middle: middle-1, middle+1, middle-2, ...
            if(actFromDir)
            {
                ++change;
                half = middle-change;
            }
            else
            {
                half = middle+change;
            }
            actFromDir = !actFromDir;
        }
        
        return -1;
    }
    
    /** 
     * fssssssf
     * -->
     * <--
     * @param dir : -1 or +1
     */
    static boolean hasPreviouslyFixedAtom(int[] path, int half, int dir, int[] atompar) 
    {
        final int PATH_LENGTH = path.length;
        // The atom at half itself is not inspected.
        int idx = half + dir;
        while(idx>=0 && idx<PATH_LENGTH)
        {
            int atomPar = atompar[path[idx]];

            if((atomPar&0x200)!=0)
            {
                return true;
            }
            idx += dir;
        }
        
        return false;
    }
    
    
    /**
     * Moves the nonfixed part of the ring fragment so that the bonds of the ring atom
     * follow the internal angles measured from its fixed neighbour.
     */
    static void tranformRingAccordingToIntang(int ringAtomIdx, int ringId, int[][] conntbl, BondTable bondTables, double[][] intAngPar, int[] startAtomPar, MoleculeGraph graph) 
    {
        int[] nb = conntbl[ringAtomIdx];
        int fixedIdx = -1;
        int fragIdx1 = -1;
        int fragIdx2 = -1;
        // Picks a placed neighbour and two unplaced neighbours in ring ringId. Later matches
        // overwrite earlier ones until both a placed neighbour and a second ring neighbour are
        // known.
        for(int i=nb.length-1; i>=0; --i)
        {
            int atomI = nb[i];
            if(fixedIdx<0 || fragIdx2<0)
            {
                MolAtom atom = graph.getAtom(atomI);
                if(atom.getZ()==2.0)
                {
                    fixedIdx = atomI; 
                }
                else if((startAtomPar[atomI]&0xffff)==ringId)
                {
                    if(fragIdx1==-1)
                    {
                        fragIdx1 = atomI;
                    }
                    else
                    {
                        fragIdx2 = atomI;
                    }
                }
            }
        }
        
        if(fixedIdx!=-1 && fragIdx1!=-1 && fragIdx2!=-1)
        {
            int idxFixed = bondTables.getBondIndex(ringAtomIdx,fixedIdx);
            int idx1 = bondTables.getBondIndex(ringAtomIdx,fragIdx1);
            int idx2 = bondTables.getBondIndex(ringAtomIdx,fragIdx2);
            double angle = intAngPar[idxFixed][idx1];
            
            CTransform3D t = new CTransform3D();
            MolAtom fixedAtom = graph.getAtom(fixedIdx);
            MolAtom ringAtom = graph.getAtom(ringAtomIdx);
            MolAtom ringAtom1 = graph.getAtom(fragIdx1);
            MolBond ringBond = graph.getBond(idx1);
            double desiredLength = graph.getDesiredLength(ringBond);
            
            // v runs from the ring atom to its placed neighbour. Rotating v counterclockwise by
            // the internal angle and scaling it to the bond length gives fragIdx1's target.
            // Example: v = (1, 0), angle π/2, length 1.5 gives ring atom + (0, 1.5).
            double vx = fixedAtom.getX()-ringAtom.getX();
            double vy = fixedAtom.getY()-ringAtom.getY();
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            double mvx = cos*vx - sin*vy;
            double mvy = cos*vy + sin*vx;
            double mvl = Math.sqrt(mvx*mvx + mvy*mvy);
            mvx = ringAtom.getX()+desiredLength*(mvx/mvl);
            mvy = ringAtom.getY()+desiredLength*(mvy/mvl);
            
            t.setTranslation(mvx-ringAtom1.getX(), mvy-ringAtom1.getY(), 0.0);
            transformNonfixedFrag(t,ringId,startAtomPar,graph);
         
            //given internal angle to fix points as well
            desiredLength = graph.getDesiredLength(graph.getBond(idx2));
            angle = intAngPar[idxFixed][idx2];
            sin = Math.sin(angle);
            cos = Math.cos(angle);
            mvx = cos*vx - sin*vy;
            mvy = cos*vy + sin*vx;
            mvl = Math.sqrt(mvx*mvx + mvy*mvy);
            DPoint3 target = new DPoint3(
                                        ringAtom.getX()+desiredLength*(mvx/mvl),
                                        ringAtom.getY()+desiredLength*(mvy/mvl),
                                        0.0);

            t.setIdentity();
            // Read after the translation, so the rotation pivots on fragIdx1's new position. Only
            // the direction toward fragIdx2 is aligned, not its distance.
            DPoint3 p1 = ringAtom1.getLocation();
            DPoint3 p2 = graph.getAtom(fragIdx2).getLocation();
            double refAngle = p1.angle2D(target.x,target.y);
            double meyAngle = p1.angle2D(p2.x,p2.y);
            t.setRotation(0,0,1.0,refAngle-meyAngle);
            t.setRotationCenter(p1);
            transformNonfixedFrag(t,ringId,startAtomPar,graph);
        }
        else
        {
            if(Error==1)
            {
                System.err.println("Error in ringtransformation");
            }
        }
    }

    
    /**
     * Changes the internal angle preceding1-ref-changing by changeAngle,
     * spreads the change over the other neighbours of ref
     * and rotates the fixed atoms behind changing accordingly.
     */
    static void intangChange(int preceding1, 
                             int ref, 
                             int changing, 
                             MolAtom nodeToTransform,
                             double changeAngle, 
                             int[][] conntbl, 
                             BondTable bondTables, 
                             double[][] intAngPar, 
                             MoleculeGraph graph) 
    {
        int[] nb = conntbl[ref];
        int ps = bondTables.getBondIndex(preceding1,ref);
        int changingIndex = bondTables.getBondIndex(ref,changing);
        double oldAngle = intAngPar[ps][changingIndex];
        int nbL = nb.length;
        
        
        // Neighbours are visited in conntbl order, starting after preceding1 and wrapping around.
        // preceding1 must be in nb.
        int start = indexOf(nb,preceding1);
        
        for(int i=1; i<nbL; ++i)
        {
            int fromReference = nb[(start+i)%nbL];
            int fromIdx = bondTables.getBondIndex(ref,fromReference);
            
            double work;
            
            if(fromReference==changing)
            {
                work = convertToPos(intAngPar[ps][fromIdx]);
                // changing gets the full changeAngle, and every other neighbour gets
                // changeAngle/(nbL-1). Angles below π grow; the others shrink. Example: three
                // neighbours and π/10 move changing by π/10 and the other by π/20.
                work += (work < Math.PI ? changeAngle : -changeAngle);
            }
            else
            {
                work = convertToPos(intAngPar[ps][fromIdx]);
                work += (work < Math.PI ? changeAngle/(nbL-1) : -changeAngle/(nbL-1));
            }
            intAngPar[ps][fromIdx]  = work;
            // The table is kept antisymmetric.
            intAngPar[fromIdx][ps] = -work;
        }
        
        resolveIntAngFromReference(preceding1,ref,bondTables,nb,intAngPar);
        // Read after resolveIntAngFromReference, so the rotation uses the resolved angle change
        // rather than changeAngle itself.
        double newAngle = intAngPar[ps][changingIndex];
        
        CTransform3D t = new CTransform3D();
        t.setRotation(0,0,1,newAngle-oldAngle);
        t.setRotationCenter(nodeToTransform.getLocation());
        
        int size = graph.getAtomCount();
        BitSet set = new BitSet(size);
        
        // ref is marked so the walk from changing cannot pass through it, then cleared so ref
        // stays put. In a ring the walk can still reach ref's other neighbours the long way round.
        // Only atoms with Z 2.0 are moved.
        set.set(ref); 
        set.set(changing);
        
        recursiveSelectAtomToTransformation(changing,conntbl,set);
        set.clear(ref);
        
        for(int i=set.nextSetBit(0); i>=0; i=set.nextSetBit(i+1)) 
        {
            MolAtom atom = graph.getAtom(i);
            if(atom.getZ()==2.0)
            {
                atom.transform(t,false);
            }
        }
    }
    
    
    /**
     * Depth-first; the recursion depth grows with the longest chain reachable from atomIdx.
     */
    private static void recursiveSelectAtomToTransformation(int atomIdx, int[][] conntbl,BitSet set)
    {
        set.set(atomIdx);
        for(int i=conntbl[atomIdx].length-1; i>=0; --i)
        {
            int neighbour = conntbl[atomIdx][i];
            if(!set.get(neighbour))
            { 
                recursiveSelectAtomToTransformation(neighbour,conntbl,set);
            }
        }
    }
    
    
    
    /**
     * Not recursive. It sets Z to 1.0 on every atom of fragment idx that lacks 0x200, so they fail
     * the placed test; 0x200 atoms keep their Z.
     */
    private static void recursiveIntangSet(int idx, 
                                           MoleculeGraph graph,
                                           int[] startAtomPar, 
                                           int[] atompar)
    {
        int size = graph.getAtomCount();
        for(int i=0; i<size; ++i)
        {
            if((startAtomPar[i]&0xffff)==idx)
            {
                if((atompar[i]&0x200)==0)
                {
                    graph.getAtom(i).setZ(1.0);
                }
            }
        }
    }
    
    
    static void setCoordsFromIntangRecursively(int idx, 
                                               int fromIdx, 
                                               int fragId, 
                                               int[][] conntbl,
                                               BondTable bondTables, 
                                               double[][] intAngPar, 
                                               int[] startAtomPar,
                                               int[] atompar, 
                                               MoleculeGraph graph, 
                                               BitSet neighourSet,
                                               boolean all, 
                                               int logLevel) 
    {
        int fromAtoToAtom = bondTables.getBondIndex(idx,fromIdx);
        MolAtom atom = graph.getAtom(idx);
        int[] nb = conntbl[idx];
            
        // Recursion is bounded only by the fromIdx and Z 2.0 checks. A placed atom must therefore
        // have Z 2.0 before its neighbours are visited, or a ring would be walked forever. A
        // fragId below 0 accepts every fragment.
        for(int i=nb.length-1; i>=0; --i)
        {
            int nbIdx = nb[i];
            MolAtom atomNb = graph.getAtom(nbIdx);
                int nbFragId = startAtomPar[nbIdx]&0xffff;
            if(nbIdx!=fromIdx && atomNb.getZ()!=2.0 && (fragId<0 || nbFragId==fragId))
            {
                int fromAtomToNb = bondTables.getBondIndex(idx,nbIdx);
                MolBond bond = graph.getBond(fromAtomToNb);
                double internalAngle =  intAngPar[fromAtoToAtom][fromAtomToNb];
                
                int nFrgIdx = atompar[nbIdx];
                // The test is fragId>0, not >=0, so for fragment 0 or -1, bit-1 neighbours are
                // placed singly by setXY.
                if(fragId>0 && ((nFrgIdx)&1)!=0 )
                {
                    boolean hasMore = all || ((nFrgIdx)&0x8c)==0;
                    
                    if(logLevel>6)
                    {
                        System.err.println(" ringatom "+(nbIdx+1)+" all "+hasMore+"  "+(fromIdx+1)+"-"+(idx+1)+"-"+(nbIdx+1));
                    }
                    
                    attachRingsWithId(idx, fromIdx, nbIdx, fromAtoToAtom, fromAtomToNb, internalAngle, fragId, startAtomPar, hasMore, conntbl, bondTables, intAngPar, atompar, graph, neighourSet);
                    
                    if(logLevel>6)
                    {
                        System.err.println(" atom "+(nbIdx+1)+" fixed");
                    }
                }
                else
                {
                    if(neighourSet!=null)
                    {
                        neighourSet.set(nbIdx);
                    }
                    setXY(graph,graph.getAtom(fromIdx),atom,graph.getAtom(nbIdx),bond,internalAngle,true,logLevel);
                    
                    if(logLevel>6)
                    {
                        System.err.println(" atom "+(nbIdx+1)+" fixed recursive "+
                                (all || ((nFrgIdx)&0x8c)==0));
                    }
                    
                    // Bits 0x8c stop growth only when all is false. The recursive call passes
                    // true, so the stop applies just to direct neighbours of the starting atom.
                    if(all || ((nFrgIdx)&0x8c)==0)
                    {
                        setCoordsFromIntangRecursively(nbIdx,idx,fragId,conntbl,bondTables,intAngPar,startAtomPar,atompar,graph,neighourSet,true,logLevel);
                    }
                }
            }
        }
    }
    

    /** places the neighbours of idx that are not fixed yet */
    static void setCoordsForLigands(int idx, 
                                    /** one of the fixed neighbours*/
                                    int fromIdx, 
                                    int[][] conntbl, 
                                    BondTable bondTables,
                                    double[][] intAngPar, 
                                    int[] startAtomPar, 
                                    int[] atompar, 
                                    MoleculeGraph graph, 
                                    BitSet neighourSet,
                                    int logLevel) 
    {
        MolAtom atom = graph.getAtom(idx);
        int fromAtoToAtom = bondTables.getBondIndex(idx,fromIdx);
        int[] nb = conntbl[idx];
                
        for(int i=nb.length-1; i>=0; --i)
        {
            int nbIdx = nb[i];
            MolAtom atomNb = graph.getAtom(nbIdx);
            // No fragment filter and no recursion: every unplaced neighbour is placed and recorded
            // in neighourSet, including ring neighbours.
            if(atomNb.getZ()!=2.0)
            {
                int fromAtomToNb = bondTables.getBondIndex(idx,nbIdx);
                MolBond bond = graph.getBond(fromAtomToNb);
                double internalAngle =  intAngPar[fromAtoToAtom][fromAtomToNb];
                int nFrgIdx = atompar[nbIdx];
                
                if(neighourSet!=null)
                {
                    neighourSet.set(nbIdx);
                }
                
                if((nFrgIdx&1)!=0)
                {
                    int rId = startAtomPar[nbIdx]&0xffff;
                    
                    // The ring neighbour is attached with its own fragment id and hasMore false.
                    attachRingsWithId(idx, fromIdx, nbIdx, fromAtoToAtom, fromAtomToNb, internalAngle, 
                                      rId, startAtomPar, false, conntbl, bondTables, intAngPar, atompar, graph, neighourSet);
                    
                    if(logLevel>6)
                    {
                        System.err.println(" ring with id "+rId+" fixed ");
                    }
                }
                else
                {
                    setXY(graph,graph.getAtom(fromIdx),atom,graph.getAtom(nbIdx),bond,internalAngle,true,logLevel);
                    if(logLevel>6)
                    {
                        System.err.println(" atom "+(nbIdx+1)+" fixed ");
                    }
                }
            }
        }
    }
    
    
    /** 
     * sets the new coordinates for the nonfixed parts attached to atomIdx
     */
    static void setCoordinatesForLigands(int atomIdx, 
                                         int fromAtom, 
                                         BitSet ligandAtoms, 
                                         BitSet ligandBonds, 
                                         int[] startAtomPartition, 
                                         int[][] connectionTable, 
                                              BondTable bondTables, 
                                              double[][] intAngPar, 
                                              int[] atompar, 
                                              MoleculeGraph graph, 
                                              int logLevel) 
    {
        int fragId = startAtomPartition[atomIdx]&0xffff;
        if(logLevel>6)
        {
            System.err.println("setCoordinatesForLigands "+(atomIdx+1)+" Fragment set "+fragId);
        }

        int atomPAr = atompar[atomIdx];
        int[] nb = connectionTable[atomIdx];            
        int nbL = nb.length;
        
        // If the ring still has unplaced atoms, setFragmentTo is called with 2.0 for the whole
        // fragment instead of growing it atom by atom.
        if((atomPAr&1)!=0 && hasNonfixedRingAtom(atomIdx,fragId,nb,atompar,startAtomPartition,graph))
        {
            setFragmentTo(2.0,fragId,startAtomPartition,atompar,graph,ligandAtoms);                            
            if(logLevel>6)
            {
                System.err.println("atom "+(atomIdx+1)+" Fragment set "+fragId);
            }
        }
        else
        {
            // all is false, so growth stops at direct neighbours carrying any of bits 0x8c.
            setCoordsFromIntangRecursively(atomIdx,fromAtom,fragId,connectionTable,bondTables,intAngPar,startAtomPartition,atompar,graph,ligandAtoms,false,logLevel);
        }
        
        setCoordsForLigands(atomIdx,fromAtom,connectionTable,bondTables,intAngPar,startAtomPartition,atompar,graph,ligandAtoms,logLevel);
        if(ligandBonds!=null)
        {
            // atomIdx is added so that bonds from it into the ligand are included, then removed
            // again. ligandAtoms must be non-null whenever ligandBonds is.
            ligandAtoms.set(atomIdx);
            generateBondSetFromAtomSet(ligandAtoms,ligandBonds,graph,connectionTable,bondTables);
            ligandAtoms.clear(atomIdx);
        }
    }

    private static void generateBondSetFromAtomSet(BitSet ligandAtoms, 
                                              BitSet ligandBonds, 
                                              MoleculeGraph graph, 
                                              int[][] connectionTable, 
                                              BondTable bondTables) 
    {
        // Each bond is reached from both ends; setting its bit twice is harmless.
        for(int i=ligandAtoms.nextSetBit(0); i>=0; i=ligandAtoms.nextSetBit(i+1)) 
        {
            int[] nb = connectionTable[i];
            for(int j=0; j<nb.length; ++j)
            {
                int jj = nb[j];
                if(ligandAtoms.get(jj))
                {
                    ligandBonds.set(bondTables.getBondIndex(i,jj));
                }
            }
        }
    }

	/**
	 * Moves the atoms of fragment <code>id</code> so that atom v3 is placed at
	 * angle fi from v1 at the desired bond length, then rotates the fragment
	 * around v3; moved atoms get flag 0x800 in flagFrag.
	 */
	private static void attachRingsWithId(int v1, int v2, int v3, int v4, int bidx, double fi, int id, int[] fragidid, boolean make3D, int[][] b3bonds, BondTable bidtable, double[][] bangs, int[] flagFrag, MoleculeGraph cg, BitSet transformed) {
		int n;
		CTransform3D cT = new CTransform3D();
		double l = cg.getDesiredLength(cg.getBond(bidx));
		double dx = cg.getAtom(v2).getX()-cg.getAtom(v1).getX();
		double dy = cg.getAtom(v2).getY()-cg.getAtom(v1).getY();
		double cosf = Math.cos(fi);
		double sinf = Math.sin(fi);
		double rx = cosf*dx - sinf*dy;
		double ry = cosf*dy + sinf*dx;
		double realdist = Math.sqrt(rx*rx + ry*ry);
		// Translates the fragment so that v3 lands on v1 plus the rotated v1-to-v2 direction,
		// scaled to the desired bond length. Example: dx=1, dy=0 and fi=π/2 give (rx,ry)=(0,1), so
		// with l=1.5, v3 goes to v1+(0,1.5). v1 and v2 must not coincide, or realdist is 0 and the
		// new coordinates become NaN.
		cT.setTranslation((cg.getAtom(v1).getX() + rx/realdist*l) - cg.getAtom(v3).getX(),(cg.getAtom(v1).getY() + ry/realdist*l) - cg.getAtom(v3).getY(), 0);
		CTransform3D cT1 = new CTransform3D();
		MolAtom a = cg.getAtom(v3);
		int[] b3 = b3bonds[v3];
		int v2idx3 = 0;
		// Scans the neighbours of v3 from the end for one in fragment id. If none matches, v2idx3
		// keeps the last value examined (b3[0]), and it stays 0 when v3 has no neighbours.
		for (int i = b3.length-1; i >= 0; i--) {
			v2idx3 = b3[i];
			// Only the low 16 bits of fragidid hold the fragment id.
			if ((fragidid[v2idx3]&0xffff) == id) {
				break;
			}
		}
		int bid1 = bidtable.getBondIndex( v3 , v2idx3);
		DPoint3 a1coo = a.getLocation();
		DPoint3 a2coo = cg.getAtom(v2idx3).getLocation();
		DPoint3 a3coo = cg.getAtom(v1).getLocation();
		double ang1 = a1coo.angle2D(a2coo.x, a2coo.y);
		cT.transform(a1coo);
		double ang0 = ang1 - a1coo.angle2D(a3coo.x,a3coo.y);
		// Rotates about v3 so that the angle between the new bond bidx and bond bid1 inside the
		// fragment becomes bangs[bidx][bid1].
		cT1.setRotation(0,0,1,bangs[bidx][bid1] - ang0);
		cT1.setRotationCenter(a.getLocation());
		// Composes the rotation with the translation. The two do not commute, so changing the
		// order changes where the fragment ends up.
		cT.mul(cT1);
		
		n = fragidid.length;
		for (int i = 0; i < n ; i++) {
			if ((fragidid[i]&0xffff) == id) {
				MolAtom trAtom = cg.getAtom(i);
				trAtom.transform(cT,false);
				flagFrag[i] |= 0x800;
				// A Z of 2.0 marks moved atoms, and v3 is always marked. storeStereoInFlags with
				// needsBestLigands, and coordinatesNot0D with flag set, read this marker.
				if (make3D || v3 == i) {
					if (transformed != null) {
						transformed.set(i);
					}
					trAtom.setZ(2.0);
				}
			}
		}
	}

	static int[] storeStereoInFlags(MoleculeGraph mol, int[][] rings, BondTable bt, boolean isFraction, boolean needsBestLigands, boolean needsOnlyBondStereo) {
		int[] tmp = null;
		if (!needsOnlyBondStereo) {
			int j, n;
			n = mol.getAtomCount();
			tmp = new int[n];
			for (j = 0, n = tmp.length; j < n; j++) {
				if (mol.getDim() == 3) {
					tmp[j] = mol.getParity(j);
				} else {
					tmp[j] = mol.getLocalParity(j);
				}
			}
			for (int i = 0, nn = mol.getAtomCount(); i < nn ; i++) {
				MolAtom at = mol.getAtom(i);
				// Atom parity goes into the flag bits under mask 7. Zero or negative parity clears
				// them.
				if (tmp[i] > 0) {
					at.setFlags(tmp[i],7);
				} else {
					at.setFlags(0, 7);
				}
			}
		}
		
		
		int bibnd = mol.getBondCount();
		int[] bflag = new int[bibnd];

		
		if (isFraction) {				// stereo_code of fraction is calculated
			for (int i = 0, nn = mol.getBondCount(); i < nn ; i++) {
				int bstereo = 0;		// stereo_code = crossed/up/down
				MolBond bond = mol.getBond(i);
				// Non-double bonds and bonds with both 0xc0 bits set are skipped, but their flags
				// still go into bflag.
				if ((bond.getFlags() & 0xc0) != 192 && bond.getType() == 2) {
					MolAtom a1 = bond.getAtom1();
					MolAtom a2 = bond.getAtom2();
					if (a1.getBondCount() > 1 && a2.getBondCount() > 1) {
						MolAtom cta1 = null;
						MolAtom cta2 = null;
						if (needsBestLigands) {
							// Takes the last ligand of a1, other than a2, whose Z is 2.0. cta2 is
							// searched only once cta1 has been found.
							for (int j = a1.getBondCount()-1; j >= 0 && cta1 == null; j--) {
								MolAtom a = a1.getLigand(j);
								if (a == a2) continue;
								if (a.getZ() == 2.0) {
									cta1 = a;
								}
							}
							if (cta1 != null) {
								for (int j = a2.getBondCount()-1; j >= 0 && cta2 == null; j--) {
									MolAtom a = a2.getLigand(j);
									if (a == a1) continue;
									if (a.getZ() == 2.0) {
										cta2 = a;
									}
								}
							}
							if (cta1 != null && cta2 != null) {
								double[][] clp = new double[4][2];
								MolAtom uh1 = a1;
								MolAtom uh2 = a2;
								clp[0][0] = cta1.getX();
								clp[0][1] = cta1.getY();
								clp[1][0] = uh1.getX();
								clp[1][1] = uh1.getY();
								clp[2][0] = uh2.getX();
								clp[2][1] = uh2.getY();
								clp[3][0] = cta2.getX();
								clp[3][1] = cta2.getY();
								bstereo = getStereo2(clp[0], clp[1], clp[2], clp[3]);
							}
						} else {
							cta1 = bond.getCTAtom1();
							cta2 = bond.getCTAtom4();
							bstereo = mol.getStereo2(bond, cta1, cta2);
						}
						// A result of 512 leaves the bond flags unchanged.
						if (bstereo != 512) {
							bond.setStereo2Flags(cta1, cta2, bstereo);
						}
					}
				}
				bflag[i] = bond.getFlags();
			}
		} else {
			for (int i = 0; i < bibnd; i++) {
				int bstereo = 0;
				MolBond bond = mol.getBond(i);
				if (bond.getType() == 2) {
					MolAtom cta1, cta2;
					if ((cta1 = bond.getCTAtom1()) != null && (cta2 = bond.getCTAtom4()) != null) {
						bstereo = mol.getStereo2(bond, cta1, cta2);
						// Only writes when both 0xc0 bits are set in the result. The 448 mask
						// covers those bits plus 0x100, and all three are cleared when the bond
						// cannot be cis/trans or lacks a reference atom on either end.
						if ((bstereo & 0xc0) == 192) {
							if (!mol.canBeCT(mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2()))) {
								bond.setFlags(0,448);
							} else {
								bond.setFlags(bstereo,448);
							}
						}
					} else {
						bond.setFlags(0,448);
					}
				}
				bflag[i] = bond.getFlags();
			}
		}
		
		// This runs after bflag has been filled, so the returned flags still hold the cis/trans
		// bits of small-ring bonds, and setBondFlags can put them back. Only the bond flags in the
		// graph lose them here.
		for (int i = 0; i < rings.length ; i++) { // removing CIS/TRANS from rings < 8
			int[] ring = rings[i];
			int n = ring.length;
			if (n >= 8) {
				continue;
			}
			for (int j = n-1; j >= 0; j--) {
				// The (j+1)%n index wraps the last ring atom back to the first, so the
				// ring-closing bond is cleared too. Rings of eight or more atoms keep their
				// cis/trans bits.
				MolBond b = mol.getBond(bt.getBondIndex(ring[j],ring[(j+1)%n]));
				b.setFlags(0,448);
			}
		}
		return bflag;	// for restore
	}
	
	static void setBondFlags(int[] code, MoleculeGraph mol) {
		if (code == null) {
			return;
		}
		for (int i = 0, nn = code.length; i < nn ; i++) {
			// code must not be longer than the bond count; entry i restores bond i.
			mol.getBond(i).setFlags(code[i]);
		}
	}

	static void writeCoordsandBonds(MolAtom[] atoms, MolBond[] bonds, MoleculeGraph c) {
		MoleculeGraph cg = c.getGraphUnion();
		int noAtoms = cg.getAtomCount();
		MolAtom cpatom;
		for (int i = 0, nn = atoms.length; i < nn ; i++) {
			MolAtom a = atoms[i];
			MolBond newBond = null;
			MolBond tmpBond = null;
			if (i < noAtoms) {
				cpatom = cg.getAtom(i);
			} else {
				// An atom beyond the graph union is new and must have at least one bond; only
				// ligand 0 is used. A copy with atomic number 1 is attached to that ligand by a
				// single bond.
				int ligandId = indexOf(atoms,a.getLigand(0));
				MolAtom ligand = c.getAtom(ligandId);
				tmpBond = a.getBond(0);
				cpatom = new MolAtom(1,0.0,0.0,0.0);
				c.add(cpatom);
				newBond = new MolBond(ligand,cpatom,1);
				int biparity = tmpBond.getFlags() & 0x30;
				c.add(newBond);
				// Orients the copied bond like the source bond, so the 0x30 bits keep referring to
				// the same first atom.
				if (indexOf(atoms,tmpBond.getAtom1()) != cg.indexOf(newBond.getAtom1())) {
					newBond.swap();
				}
				newBond.setFlags(biparity, 48);
			}
			DPoint3 loc = a.getLocation();
			cpatom.setLocation(loc);
		}
		MolBond newBond;
		// bonds must have at least as many entries as c has bonds, including the bonds added
		// above, with matching indices.
		for (int i = 0, nn = c.getBondCount(); i < nn ; i++) {
			int biparity;
			MolBond bond = bonds[i];
			biparity = bond.getFlags() & 0x30;
			newBond = cg.getBond(i);
			MolAtom a1 = bond.getAtom1();
			if (indexOf(atoms,a1) != cg.indexOf(newBond.getAtom1())) {
				newBond.swap();
			}
			newBond.setFlags(biparity, 48);

			// Only double bonds carry over the bits under mask 448.
			if (bond.getType() == 2) {
				MolBond b = cg.getBond(i);
				b.setFlags(bond.getFlags(), 448);
			}
		}
		cg.setDim(2);
	}
	
	private static void writeLongestChainToMap(int[] flag, MoleculeGraph mol) {
		for (int i = 0; i < flag.length; i++) {
			if ((flag[i]&0x40000) != 0) {
				// Other atoms keep their map numbers.
				mol.getAtom(i).setAtomMap(1);
			}
		}
	}
	/**
	 * Checks whether the graph has at least two dimensions and valid,
	 * not collapsed coordinates.
	 * @param o graph to check
	 * @return true, when all coordinates are valid for clean 2D, false
	 * otherwise
	 */
	static boolean isMoleculeNot0Dimension (MoleculeGraph o) {
		if (o.getDim() < 2) {
			return false;
		}
		return coordinatesNot0D(o, false);
	}
	/**
	 * This method check if molecule not collapsed - then it might have valid
	 * coordinates
	 * @param mol The Molecule to check as a MoleculeGraph. This object
	 * shouldn't be null
	 * @param flag If flag is true, then NaN/collapsed coordinate check will be
	 * performed only for atoms whose z coordinate is 2.0.
	 * @return false if a checked atom has a NaN coordinate or has the same
	 * coordinates as the first atom, true otherwise
	 */
	static boolean coordinatesNot0D (MoleculeGraph mol, boolean flag) {
		double xle0 = 0.0, yle0 = 0.0, zle0 = 0.0;
		for (int i = 0, nn = mol.getAtomCount(); i < nn ; i++) {
			MolAtom at = mol.getAtom(i);
			double xl = at.getX();
			double yl = at.getY();
			double zl =	at.getZ();
			if (!flag || (flag && zl == 2.0)) {
				if (Double.isNaN(xl) || Double.isNaN(yl) || Double.isNaN(zl)) {
					return false;
				}
				if (i == 0) {
					xle0 = xl;
					yle0 = yl;
					zle0 = zl;
				} else {
					// Each atom is only compared against the first one, so two other atoms sharing
					// a location still pass. When flag is set and atom 0 is unchecked, the
					// reference stays (0,0,0) while checked atoms have Z 2.0, so only the NaN test
					// can fail. An empty graph returns true.
					if (xl == xle0 && yl == yle0 && zl == zle0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	static boolean contractedSgroup(MolAtom at) {
		if (at instanceof SgroupAtom) {
			return ((SgroupAtom)at).getSgroup().isContracted();
		}
		return false;
	}

	static void arrangeSaltMolecules(MoleculeGraph graph) {
		RxnMolecule rxn = null;
		if (graph instanceof RgMolecule) {
			Molecule root = ((RgMolecule)graph).getRoot();
			if (root instanceof RxnMolecule) {
				rxn = (RxnMolecule) root;
			}
		} else if (graph instanceof RxnMolecule) {
			rxn = (RxnMolecule) graph;
		}
		if (rxn != null) {
			// Only components with more than one fragment are rearranged. Reactants pass 3 as the
			// second argument, while agents and products pass 2. Non-reaction graphs are left
			// untouched.
			for (int i = 0; i < rxn.getReactantCount(); i++) {
				Molecule mol = rxn.getReactant(i);
				int count = mol.getFragCount();
				if (count > 1) {
					CleanUtil.arrangeMolecules(mol.findFrags(SelectionMolecule.class), 3, count);
				}
			}
			for (int i = 0; i < rxn.getAgentCount(); i++) {
				Molecule mol = rxn.getAgent(i);
				int count = mol.getFragCount();
				if (count > 1) {
					CleanUtil.arrangeMolecules(mol.findFrags(SelectionMolecule.class), 2, count);
				}
			}
			for (int i = 0; i < rxn.getProductCount(); i++) {
				Molecule mol = rxn.getProduct(i);
				int count = mol.getFragCount();
				if (count > 1) {
					CleanUtil.arrangeMolecules(mol.findFrags(SelectionMolecule.class), 2, count);
				}
			}
		}
	}

	/**
	 * rearrange fragments around multicenter atoms 
	 * @param debuglevel debug level of layout result
	 * @param molecule molecule or root of rgroup
	 * @return false if any collapsed structure found
	 */
	static boolean arrangeMultiCenter(MoleculeGraph molecule, int debuglevel) {
		if (molecule instanceof RgMolecule) {
			// Overloads are chosen by static type, so the cast selects the R-group version.
			// Anything else must be a Molecule, or the cast fails.
			return arrangeMultiCenter((RgMolecule)molecule, debuglevel);
		} else {
			return arrangeMultiCenter((Molecule)molecule, debuglevel);
		}
	}

	/**
	 * rearrange fragments around multicenter atoms 
	 * @param debuglevel debug level of layout result
	 * @param molecule molecule or root of rgroup
	 * @return false if any collapsed structure found
	 */
	static boolean arrangeMultiCenter(RgMolecule molecule, int debuglevel) {
		// arrange root of rgroup
		if (!arrangeMultiCenter(molecule.getRoot(), debuglevel)) {
			return false;
		}
		// arrange rgroups
		int rgroupCount = molecule.getRgroupCount();
		for (int i = 0; i < rgroupCount; i++) {
			int mCount = molecule.getRgroupMemberCount(i);
			for (int j = 0; j < mCount; j++) {
				// Stops at the first collapsed member, leaving later members unarranged.
				if (!arrangeMultiCenter(molecule.getRgroupMember(i, j), debuglevel)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * rearrange fragments around multicenter atoms 
	 * @param debuglevel debug level of layout result
	 * @param molecule molecule
	 * @return false if any collapsed structure found
	 */
	static boolean arrangeMultiCenter(Molecule molecule, int debuglevel) {
		if (debuglevel > 0) {
			System.err.println("arrangeMultiCenter molecule ");
		}
		// find fragments
		MoleculeGraph[] fragments = molecule.findBasicFrags(SelectionMolecule.class);
		int fcount = fragments.length;
		int mcount = molecule.getAtomCount();
		// find fragment of atoms
		int[] fragidatomid = new int[mcount];
		for (int i = 0; i < fcount; i++) {
			MoleculeGraph fragment = fragments[i];
			for (int j = fragment.getAtomCount()-1; j >= 0; j--) {
				fragidatomid[molecule.indexOf(fragment.getAtom(j))] = i;
			}
		}
		//create temp like molecule for connection fragments
		Molecule tmpMol = new Molecule();
		for (int i = 0; i < fcount; i++) {
			tmpMol.add(new MolAtom(136));
		}
		boolean hasLateralBond = false;
		// create multicenter links like in mol file
		for (int i = 0, nn = molecule.getSgroupCount() ; i < nn ; i++) {
			Sgroup sgroup = molecule.getSgroup(i);
			if (sgroup instanceof MulticenterSgroup) {
				MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
				MolAtom center = mgroup.getCentralAtom();
				int centermolidx = molecule.indexOf(center);
				if (centermolidx < mcount) {
					int centerfridx = fragidatomid[centermolidx];
					MolAtom centerfr = tmpMol.getAtom(centerfridx);
					boolean correct = false;
					double nuCorr[] = new double[2];
					int frC = 0;
					for (int j = mgroup.getAtomCount()-1; j >= 0; j--) {
						MolAtom ma = mgroup.getAtom(j);
						int mafridx = fragidatomid[molecule.indexOf(ma)];
						MolAtom l = tmpMol.getAtom(mafridx);
						// Members lying in the central atom's own fragment are averaged into its
						// position. For example, members at (0,0) and (2,0) put it at (1,0), and
						// its Z is kept.
						if (centerfridx == mafridx) {
							correct = true;
							nuCorr[0] += ma.getX();
							nuCorr[1] += ma.getY();
							frC++;
						}
						// Adds at most one edge per fragment pair. hasLateralBond turns true only
						// for a new edge; without one nothing is moved and true is returned.
						if (!hasBondBetween(centerfr,l)) {
							tmpMol.add(new MolBond(centerfr,l,1));
							hasLateralBond = true;
						}
					}
					if (correct) {
						center.setXYZ(nuCorr[0]/frC, nuCorr[1]/frC, center.getZ());
					}
				} else { // central atom outside the molecule atoms: move it to the center of the sgroup
					DPoint3 dp = mgroup.getSgroupGraph().calcCenter();
					center.setXYZ(dp.x, dp.y, center.getZ());
				}
			}
		}
		if (hasLateralBond) { // if any new links, then fragment rearrangemnet required
			tmpMol.clean(2,null);
			// create multifragment connection 
			BitSet multiFragments = new BitSet(fcount);
			for (int i = 0, nn = molecule.getSgroupCount() ; i < nn ; i++) {
				Sgroup s = molecule.getSgroup(i);
				if (s instanceof MulticenterSgroup) {
					int an = s.getAtomCount();
					for (int j = 0; j < an; j++) {
						int anatid = molecule.indexOf(s.getAtom(j));
						multiFragments.set(fragidatomid[anatid]);
					}
				}
			}
			// move fragments around the connected ones
			int start;
			// A Z of 2.0 on a tmpMol atom marks a fixed fragment. Each pass starts at the unfixed
			// node with the most edges and walks on through unfixed neighbours.
			while ((start = locateFirstFragment(tmpMol, fragments)) >= 0) {
				tmpMol.getAtom(start).setZ(2.0);
				while (start >= 0) {
					if (hasMulticenterAtom(fragments[start])) {
						arrangeMcSgFragmentAround(fragments, tmpMol, start, molecule, fragidatomid);
					} else if (multiFragments.get(start)) {
						arrangeCentralAtomFragsAround(fragments, tmpMol, start, molecule, fragidatomid);
					}
					start = locateNextFragToFixAround(start, tmpMol, fragments);
				}
			}
			// correcting central pseudo atom location based on fragment location
			for (int i = 0, nn = molecule.getSgroupCount() ; i < nn ; i++) {
				Sgroup sgroup = molecule.getSgroup(i);
				if (sgroup instanceof MulticenterSgroup) {
					MulticenterSgroup mgroup = (MulticenterSgroup)sgroup;
					MolAtom center = mgroup.getCentralAtom();
					int centermolidx = molecule.indexOf(center);
					if (centermolidx < mcount) {
						int centerfridx = fragidatomid[centermolidx];
						MolAtom centerfr = tmpMol.getAtom(centerfridx);
						boolean correct = false;
						double nuCorr[] = new double[2];
						int frC = 0;
						for (int j = mgroup.getAtomCount()-1; j >= 0; j--) {
							MolAtom ma = mgroup.getAtom(j);
							int mafridx = fragidatomid[molecule.indexOf(ma)];
							MolAtom l = tmpMol.getAtom(mafridx);
							if (centerfridx == mafridx) {
								correct = true;
								nuCorr[0] += ma.getX();
								nuCorr[1] += ma.getY();
								frC++;
							}
						}
						if (correct) {
							center.setXYZ(nuCorr[0]/frC, nuCorr[1]/frC, center.getZ());
						}
					}
				}
			}
			// set back 2D fraction variable of fragments - that needed for collapsion detection
			for (int i = 0; i < fcount; i++) {
				// Clears the Z marker before the collapse check.
				setZ(fragments[i],0.0);
			}
			return !checkMolCollapsion(molecule);
		} else {
			return true;
		}
	}
	/**
	 * Find first fragment node which has the most bonds and is not fixed yet
	 * (its z coordinate is not 2.0).
	 * @param fragments graph of fragment nodes
	 * @param frags fragments of the molecule
	 * @return fragment to process, -1 if none
	 */
	static int locateFirstFragment(MoleculeGraph fragments, MoleculeGraph[] frags) {
		int bondcount = -1;
		int idx = -1;
		for (int i = 0, nn = fragments.getAtomCount(); i < nn ; i++) {
			MolAtom fragatom = fragments.getAtom(i);
			// The strict comparison keeps the lowest index on ties. Starting bondcount at -1 lets
			// isolated nodes be picked too.
			if (fragatom.getZ() != 2.0 && fragatom.getBondCount() > bondcount) {
				bondcount = fragatom.getBondCount();
				idx = i;
			}
		}
		return idx;
	}


	/**
	 * Check if clean molecule contains pseudoatom
	 * @param m Molecule
	 * @return true if any multicenter atom in molecule
	 */
	static boolean hasMulticenterAtom(MoleculeGraph m) {
		for (int i = m.getAtomCount()-1; i >= 0; i--) {
			if (m.getAtom(i).getAtno() == 137) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Locate fragment which can moved according to fragment
	 * @param fragment fragment index
	 * @param molecule molecule, which fragment member
	 * @param frags fragments of molecule
	 * @return fragment to move
	 */
	static int locateNextFragToFixAround(int fragment, MoleculeGraph molecule, MoleculeGraph[] frags) {
		MolAtom fragatom = molecule.getAtom(fragment);
		int neighfrag;
		int bondcount = 0;
		neighfrag = -1;
		for (int i = 0, nn = fragatom.getBondCount(); i < nn ; i++) {
			MolAtom adjFragatom = fragatom.getLigand(i);
			int adjFragId = molecule.indexOf(adjFragatom);
			if (adjFragatom.getZ() != 2.0 && adjFragatom.getBondCount() > bondcount) {
				bondcount = fragatom.getBondCount();
				// getting smallest neighbour fragment
				if (neighfrag < 0 || (frags[neighfrag].getAtomCount() > frags[adjFragId].getAtomCount())) {
					neighfrag = adjFragId;
				}
			}
		}
		// Returns -1 when every neighbour is already fixed, which ends the inner walk.
		return neighfrag;
	}


	/**
	 * Fix fragments around fragment
	 * @param fragments fragments of the original molecule
	 * @param molecule graph of fragment nodes
	 * @param fragment fragment around which the neighbouring fragments are fixed
	 * @param orgmol original molecule
	 * @param fragatoms fragment index of each atom of the original molecule
	 */
	static void arrangeMcSgFragmentAround(MoleculeGraph[] fragments, MoleculeGraph molecule, int fragment, Molecule orgmol, int[]fragatoms) {
		increaseCoordBondLength(fragments[fragment],0.5);
		CTransform3D bTr = new CTransform3D();
		MolAtom cat = molecule.getAtom(fragment);
		for (int k = 0, nn = cat.getBondCount(); k < nn ; k++) {
			MolAtom subf = cat.getLigand(k);
			int subfi = molecule.indexOf(subf);
			// Neighbours that are already fixed are skipped. Marking each one after placement
			// keeps the locate methods from selecting it again.
			if (subf.getZ() != 2.0) {
				fixMcSgFrag(subfi,fragment,fragments,orgmol, fragatoms);
				subf.setZ(2.0);
			}
		}
	}

    /**
     * Moves and rotates the fragment fcmolDir in such way that it fits nicely
     * to the multicenter Sgroups that the fragment fcmolTo is attached to.
     * @param fcmolDir int index of the fragment to be moved
     * @param fcmolTo int index of the steady fragment
     * @param graphs MoleculeGraph[] fragments
     * @param mol Molecule
     * @param allMGs indexes of MoleculeGraph-s of SG fragments
     */
    static void fixMcSgFrag(int fcmolDir, int fcmolTo, MoleculeGraph[] graphs, Molecule mol, int[] allMGs){
        CTransform3D transform = new CTransform3D();
        MoleculeGraph fragToRot = graphs[fcmolDir];
        MoleculeGraph fragSteady = graphs[fcmolTo];
        int steadyFragAc = fragSteady.getAtomCount();
        IntVector atInx = new IntVector();
        IntVector coresCenterInx = new IntVector();
        int containingSG;
        MolAtom a;
        for (int ii = 0; ii < steadyFragAc; ii++) {
            a = fragSteady.getAtom(ii);
            if (a.getAtno() == 137){ // multicenter atom
                containingSG = connectToFrag(a, fcmolDir, mol, allMGs);
                if (containingSG >= 0){
                    atInx.add(ii);
                    coresCenterInx.add(containingSG);
                }
            }
        }
        int atInxSize = coresCenterInx.size();
        if (atInxSize == 1) {
            int i = atInx.get(0);
            MolAtom argetAtom = fragSteady.getAtom(i);
            int g = coresCenterInx.get(0);
            MulticenterSgroup toFrag = (MulticenterSgroup) mol.getSgroup(g);
            double[] toFragCM = calcCM(toFrag);
            // Translation that brings the Sgroup center onto the multicenter atom of the steady
            // fragment.
            double tdx = argetAtom.getX() - toFragCM[0];
            double tdy = argetAtom.getY() - toFragCM[1];
            transform.setTranslation(tdx, tdy, 0.0);
            fragToRot.transform(transform);
            // A rotation search is only run when the multicenter atom has more than one bond and
            // the Sgroup has more than one atom. Otherwise the translation alone places the
            // fragment.
            if (argetAtom.getBondCount() > 1 && toFrag.getAtomCount()>1){
                DPoint3 tRotCenter = new DPoint3(argetAtom.getX(),argetAtom.getY(),0.0);
                int[][] ctab = fragSteady.getCtab();
                // Row i of the connection table of the steady fragment. atCoresCenter repeats g
                // once per entry, so getDist compares each of these atoms with the same Sgroup.
                IntVector atToGlide = new IntVector(ctab[i]);
                IntVector atCoresCenter = new IntVector();
                for (int ii = 0; ii< atToGlide.size(); ii++){
                    atCoresCenter.add(g);
                }
                int nthAngle = 0;
                double angle = 0.0;
                if (fragToRot.getAtomCount()==2){
                    double slopeA = slope(fragToRot.getAtomArray());
                    double slopeB = slope(fragSteady.getAtomArray());
                    // Cosine of the angle between two lines from their slopes. For slopes 0 and 1
                    // this gives 1/sqrt(2), an angle of PI/4, and -PI/4 after the shift below.
                    double cos = (1+slopeA*slopeB)/(Math.sqrt(1+slopeA*slopeA)*Math.sqrt(1+slopeB*slopeB));
                    angle = Math.acos(cos);
                    angle -= Math.PI/2d; //since atan() in range: -PI/2 -- +PI/2, acos() in range: 0 -- PI
                }else{
                    int steps = 10;
                    double incr = 2*Math.PI/steps;
                    nthAngle = rotateToMinDist(fragToRot,tRotCenter,steps, atCoresCenter, atToGlide, transform, fragSteady, mol);
                    // The +1 follows the return contract of rotateToMinDist. With 10 steps and
                    // nthAngle 3 this gives 4*36 = 144 degrees.
                    angle = (nthAngle+1)*incr;
                }
                transform.setRotation(0,0,1,angle);
                
                transform.setRotationCenter(tRotCenter);
                fragToRot.transform(transform);
            }
        }else if (atInxSize > 1) {
            double[] A = new double[2];
            for (int ii = 0; ii < atInxSize; ii++) {
                int j = atInx.get(ii);
                MolAtom a1 = fragSteady.getAtom(j);
                A[0] += a1.getX();
                A[1] += a1.getY();
            }
            A[0] /= atInxSize;
            A[1] /= atInxSize;
            double[] B = new double[2];

            double[][] B_i = new double[atInxSize][2];
            for (int ii = 0; ii < atInxSize; ii++) {
                MulticenterSgroup msg = (MulticenterSgroup) mol.getSgroup(coresCenterInx.get(ii));
                B_i[ii] = calcCM(msg);
                B[0] += B_i[ii][0];
                B[1] += B_i[ii][1];
            }
            B[0] /= atInxSize;
            B[1] /= atInxSize;


            // Moves the centroid B of the Sgroup centers onto the centroid A of the multicenter
            // atoms, so the rotation search below turns around a common point.
            double tdx = A[0] - B[0];
            double tdy = A[1] - B[1];
            transform.setTranslation(tdx, tdy, 0.0);
            fragToRot.transform(transform);

            DPoint3 rotationCenter = new DPoint3(A[0],A[1],0.0);
            int rotationstepss = 36;
            double angles = 2d * Math.PI / rotationstepss;
            int nthAngles = rotateToMinDist(fragToRot, rotationCenter, rotationstepss, coresCenterInx, atInx, transform, fragSteady, mol);
            transform.setRotation(0, 0, 1, angles * (nthAngles + 1));
            transform.setRotationCenter(rotationCenter);  //rotate around the point
            fragToRot.transform(transform);

            // Centers are recomputed after the rotation, and each multicenter atom is snapped onto
            // the center of its Sgroup, keeping its own z.
            for (int ii = 0; ii < atInxSize; ii++) {
                MulticenterSgroup msg = (MulticenterSgroup) mol.getSgroup(coresCenterInx.get(ii));
                B_i[ii] = calcCM(msg);
                MolAtom a1 = fragSteady.getAtom(atInx.get(ii));
                a1.setXYZ(B_i[ii][0], B_i[ii][1], a1.getZ());
            }
        }else{
            // Reached when no multicenter atom of the steady fragment links to fcmolDir. Nothing
            // is moved, and the message only appears when Error is 1.
            if (Error == 1)
                System.err.println("Some unexpected situation during multicenter arrangement");
        }
    }


    /**
     * This method tries to rotate a MolGraph around a specific point, and
     * chooses the orientation in which the sum of squared distances between the atoms
     * of the Sgroups pointed by atCoresCenter and the atoms pointed by atToGlide is minimal.
     * @param fragToRot MolGraph to be rotated
     * @param rotationCenter DPoint3 point around which fragToRot should rotate
     * @param rotationstepss int number of rotation steps
     * @param atCoresCenter IntVector indexes of the concerned multicenter Sgroups
     * @param atToGlide IntVector indexes of the concerned atoms of fragSteady
     * @param transform CTransform3D rotation info
     * @param fragSteady MoleculeGraph
     * @param mol Molecule whole molecule
     * @return number of best fit rotation step. To be used in rotation formula also (+1)!!
     */
    static int rotateToMinDist(MoleculeGraph fragToRot, DPoint3 rotationCenter, int rotationstepss, IntVector atCoresCenter, IntVector atToGlide, CTransform3D transform, MoleculeGraph fragSteady, Molecule mol){
        double angles = 2d * Math.PI / rotationstepss;
        double tmpdist, minimumdist = Double.MAX_VALUE;
        int nthAngle = 0;
        transform.setIdentity();
        // The same incremental rotation is applied at every step, so step t leaves the fragment
        // turned by (t+1)*angles and after the loop it has turned a full circle back to where it
        // started. The caller must therefore rotate by (nthAngle+1)*angles; setIdentity also drops
        // any translation the caller left in the shared transform.
        transform.setRotation(0, 0, 1, angles); 
        transform.setRotationCenter(rotationCenter);  //rotate around the point
        for(int t=0;t<rotationstepss;t++){
            fragToRot.transform(transform);
            tmpdist = getDist(atCoresCenter, mol, atToGlide, fragSteady);
            // Strict comparison keeps the earliest step on ties, so with 36 steps a tie between 10
            // and 20 degrees resolves to 10 degrees (nthAngle 0).
            if (tmpdist < minimumdist){
                minimumdist = tmpdist;
                nthAngle = t;
            }
        }
        return nthAngle;
    }

 /**
 * Arranges the fragments of the central atoms of multicenter Sgroups
 * around the centers of their Sgroups.
 * @param graphs MoleculeGraph[]
 * @param fragSteady MoleculeGraph
 * @param indexOfFrag int
 * @param mol Molecule
 * @param allMGs int[]
 */
static void arrangeCentralAtomFragsAround(MoleculeGraph[] graphs, MoleculeGraph fragSteady, int indexOfFrag, Molecule mol, int[] allMGs){
    CTransform3D transform = new CTransform3D();
    IntVector tIV = new IntVector();
    for (int ii = 0; ii < mol.getSgroupCount(); ii++){
        Sgroup sg = mol.getSgroup(ii);
        if (sg instanceof MulticenterSgroup){
            int acInSg = sg.getAtomCount();
            for(int jj=0; jj<acInSg; jj++){
                MolAtom a = sg.getAtom(jj);
                mol.indexOf(a);
                // Each multicenter Sgroup index is added once, however many atoms it has.
                if (!tIV.contains(ii)){
                    tIV.add(ii);
                }
            }
        }
    }
    
    int sgCount = tIV.size();
    int[] nrIDs = new int[sgCount];
    int[] nrtIDs = new int[sgCount+1];
    int[] tOther = new int[sgCount];
    int[] sgNr = new int[sgCount];
    int tID=0;
    for (int pl = 0; pl < sgCount; pl++){
        MulticenterSgroup sg = (MulticenterSgroup) mol.getSgroup(tIV.get(pl));
        double[] cm = calcCM(sg);
        MolAtom a = sg.getCentralAtom();
        int tAID = mol.indexOf(a);
        tOther[pl] = tAID;
        int fragIndex = allMGs[tAID];
        sgNr[pl] = fragIndex;
        MoleculeGraph fragToRot = graphs[fragIndex];
        // Stretching the coordination bonds first keeps the ligand atoms away from the connection
        // points once the central atom is moved onto the Sgroup center.
        increaseCoordBondLength(fragToRot, 0.5); // to avoid overlapping of atoms with conn points
        transform.setIdentity();
        // Moves the whole fragment so that its central atom lands on the center of the Sgroup
        // atoms.
        transform.setTranslation(cm[0]-a.getX(),cm[1]-a.getY(),0);
        fragToRot.transform(transform);
        for(int kk=0; kk<pl; kk++){
            MolAtom b2 = mol.getAtom(tOther[kk]);
            double dist2 = dist2(a, b2);
            if(dist2 < 0.154){ // two atoms are too close
                nrIDs[pl] = nrIDs[kk];
                // The counter is raised at the index of the first earlier match, not at the
                // group's first member. The fan-out loop below starts from whichever index holds a
                // count above 1.
                nrtIDs[kk]++;
                break;
            }
        }
        // nrIDs starts at 0 and tID is raised before use, so 0 always means "no group yet" and
        // real group ids start at 1.
        if(nrIDs[pl] == 0){ // no fitting atom found, therefore it's new
            tID++;
            nrIDs[pl] = tID;
            nrtIDs[pl]++;
        }
        //if atom has at least one ligand call calcNeededAngle in order to get
        //the angle and rotate the whole fragment appropriately, otherwise do nothing
        if (a.getBondCount() > 0){
            double ang = calcNeededAngle(sg, cm);
            DPoint3 center = a.getLocation();
            MolAtom firstLig = a.getLigand(0);
            double otherAng = center.angle2D(firstLig.getX(), firstLig.getY());
            transform.setIdentity();
            // Rotates about the central atom so that its first ligand points along the angle given
            // by calcNeededAngle.
            double angleToRot = ang - otherAng;
            transform.setRotation(0, 0, 1, angleToRot);
            transform.setRotationCenter(center);  //rotate around the point
            fragToRot.transform(transform);
        }
        // Atoms take part in coincidingBonds only when their z is 2.0.
        fragSteady.getAtom(fragIndex).setZ(2.0);
    }
    // central atoms placed at the same point are shifted towards their first ligand
    // and fanned out by alternating rotations
    for(int ss=0; ss<sgCount; ss++){
        int repThisTime = nrtIDs[ss];
        if (repThisTime>1){
            int groupID = nrIDs[ss];
            double tDegreeWLigand = 0.0;
            int counter;
            if((repThisTime % 2) == 1){
                counter = 1;
            } else{
                tDegreeWLigand = Math.PI/8;
                counter = 0;
            }
            for (int jj = ss; jj < sgCount; jj++){
                if (groupID==nrIDs[jj]){
                    MolAtom a = mol.getAtom(tOther[jj]);
                    if (a.getBondCount() > 0){
                        DPoint3 center = a.getLocation();
                        MolAtom lig = a.getLigand(0);
                        MoleculeGraph fragToRot = graphs[sgNr[jj]];
                        transform.setIdentity();
                        double tdx = lig.getX()-a.getX();
                        double tdy = lig.getY()-a.getY();
                        // Shifts the fragment a quarter of the way towards the first ligand of its
                        // central atom before fanning, so coinciding central atoms no longer share
                        // a point.
                        transform.setTranslation(tdx/4,tdy/4,0);
                        fragToRot.transform(transform);
                        
                        int sign = (counter % 2) == 0 ? 1 : -1;
                        // Fans the central atoms of one group out symmetrically around their
                        // shared point. With an odd count, counter runs 1,2,3 and gives 0, +45 and
                        // -45 degrees. With an even count, counter runs 0,1,2,3 and gives +22.5,
                        // -22.5, +67.5 and -67.5 degrees.
                        transform.setRotation(0, 0, 1, sign * (counter/2) * Math.PI / 4.0 + sign * tDegreeWLigand);  
                        transform.setRotationCenter(center);
                        fragToRot.transform(transform);
                        // Clears the count of every member handled here, so a later member of the
                        // same group does not fan the group a second time.
                        nrtIDs[jj] = 0;
                        counter++;
                    }
                }
            }
        }
        nrtIDs[ss] = 0;
    }
    
    for(int ss=0; ss<sgCount; ss++){
        int fragIndex = sgNr[ss];
        boolean shared = false;
        for(int tt=ss+1; tt<sgCount; tt++){
            if (sgNr[tt] == fragIndex){
                shared = true;
                break;
            }
        }
        // Runs for every entry that has a later entry with the same fragment, so a fragment shared
        // by three central atoms is handled twice.
        if (shared){ // several central atoms belong to this fragment
            MoleculeGraph fragToRot = graphs[fragIndex];
            MoleculeGraph fragSteadyFlat = graphs[indexOfFrag];
            MolAtom first = fragSteadyFlat.getAtom(0);
            // The positions of the first two atoms are saved before fixMcSgFrag moves this
            // fragment, and both fragments are then moved by the same transform.
            MolAtom second = fragSteadyFlat.getAtomCount() > 1 ? fragSteadyFlat.getAtom(1) : null;
            DPoint3 firstLoc = first.getLocation();
            DPoint3 secondLoc = second != null ? second.getLocation() : null;
            fixMcSgFrag(indexOfFrag, fragIndex, graphs, mol, allMGs);
            transform.setIdentity();
            transform.setTranslation(first.getX()-firstLoc.x, first.getY()-firstLoc.y, 0);
            fragSteadyFlat.transform(transform);
            fragToRot.transform(transform);
            if (second != null){
                transform.setRotation(0, 0, 1,
                        firstLoc.angle2D(secondLoc.x, secondLoc.y) - firstLoc.angle2D(second.getX(), second.getY()));
                transform.setRotationCenter(firstLoc);
                fragSteadyFlat.transform(transform);
                fragToRot.transform(transform);
            }
        }
    }
}
    
    /**
     * returns the angle which should be between the first ligand and the line x=center_{x}
     * @param sg MulticenterSgroup (sgroup)
     * @param point double[2] (center point)
     * @return double (angle)
     */
    static double calcNeededAngle(MulticenterSgroup sg, double[] point){
        double result = 0.0;
        int atInSg = sg.getAtomCount();
        MolAtom a, b;
        double[] tCoor;
        if(atInSg < 3){
            double[] otherCoor = new double[2];
            int otherAtCount = 0;
            for(int kk=0; kk<sg.getAtomCount(); kk++){
                a = sg.getAtom(kk);
                for(int ll=0; ll<a.getBondCount(); ll++){
                    b = a.getLigand(ll);
                    if(!sg.hasAtom(b)){
                        otherAtCount++;
                        otherCoor[0] += b.getX();
                        otherCoor[1] += b.getY();
                    }
                }
            }
            // If no atom of the group has a ligand outside it, otherAtCount is 0 and the averages
            // become NaN.
            otherCoor[0] /= otherAtCount;
            otherCoor[1] /= otherAtCount;
            double dist2 = dist2(point, otherCoor);
            if(dist2 < 0.077){ // two atoms are too close
                return 0.0;
            } else{
                DPoint3 p1 = new DPoint3(otherCoor[0],otherCoor[1],0.0);
                // Here the angle is measured from the outside-ligand average toward the center
                // point. The branch below measures from the center point toward the ring-atom
                // average.
                result = p1.angle2D(point[0],point[1]);
            }
        } else{
            tCoor = new double[2];
            int otCount = 0;
            for(int kk=0; kk<atInSg; kk++){
                int cc = 0;
                a = sg.getAtom(kk);
                for(int ll=0; ll<a.getBondCount(); ll++){
                    b = a.getLigand(ll);
                    if(sg.hasAtom(b)){
                        cc++;
                        // Only atoms with at least two ligands inside the group are averaged, each
                        // counted once at the second such ligand.
                        if(cc == 2){
                            otCount++;
                            tCoor[0] += a.getX();
                            tCoor[1] += a.getY();
                            break;
                        }
                    }
                }
            }
            tCoor[0] /= otCount;
            tCoor[1] /= otCount;
            double dist2 = dist2(point, tCoor);
            if(dist2 < 0.077){ // two atoms are too close
                return 0.0;
            } else{
                DPoint3 p1 = new DPoint3(point[0],point[1],0.0);
                result = p1.angle2D(tCoor[0],tCoor[1]);
            }
        }
        return result;
    }

    /**
     * This method gives the average of the slopes of the lines drawn from the
     * first atom to each other atom of a molecular fragment.
     * @param A MolAtom[] all atoms of fragment
     * @return double value of slope
     */
    static double slope(MolAtom[] A){
        double s=0;
        int length = A.length;
        double startX = A[0].getX();
        double startY = A[0].getY();
        // A pair of atoms with equal x gives an infinite slope. A single-atom array gives 0/0,
        // because length-1 is 0.
        for(int i=1; i<length; i++){
            s += ( A[i].getY() - startY)  /  (A[i].getX() - startX);
        }
        return s/(length-1);
    }

    /**
     * This method returns the square sum distance between atoms
     * @param localCoresCenter IntVector indices of the concerned multicenter Sgroups
     * @param myMol Molecule
     * @param localAtinx IntVector indices of concerned atoms of fragment
     * @param localFragSteady MoleculeGraph current chemical unit
     * @return double square sum distance between the two group of atoms
     */
    static double getDist(IntVector localCoresCenter, Molecule myMol, IntVector localAtinx, MoleculeGraph localFragSteady){
        double diff=0;
        // localCoresCenter and localAtinx are read pairwise and must be of equal length. Each
        // paired atom adds its squared distance to every atom of its Sgroup.
        for(int ll=0; ll<localCoresCenter.size(); ll++){
            MolAtom b2 = localFragSteady.getAtom(localAtinx.get(ll));
            double b2x = b2.getX(), b2y = b2.getY();
            MulticenterSgroup A = (MulticenterSgroup) myMol.getSgroup(localCoresCenter.get(ll));
            for(int kk=0; kk<A.getAtomCount();kk++){
                MolAtom c = A.getAtom(kk);
                double dx = b2x-c.getX();
                double dy = b2y-c.getY();
                diff += (dx*dx+dy*dy);
            }
        }
        return diff;
    }

    /**
     * Checks whether atom ligand is inside a MulticenterSgroup belonging to a fragment
     * @param ligand MolAtom
     * @param fromFragno int
     * @param mol Molecule
     * @param allMGs int[] indexes of MoleculeGraph-s of SG fragments
     * @return int index of the Sgroup containing ligand if its first atom belongs to fragment fromFragno, -1 otherwise
     */
    static int connectToFrag (MolAtom ligand, int fromFragno, Molecule mol, int[] allMGs) {
        MulticenterSgroup msg = mol.findContainingMulticenterSgroup(ligand);
        // Whether the Sgroup counts as attached to fromFragno is decided only by the fragment of
        // its first atom.
        int firstAtomOfMsg = mol.indexOf(msg.getAtom(0));
        int fragno = allMGs[firstAtomOfMsg];
        if (fragno == fromFragno){
            return mol.indexOf(msg);
        }
        return -1;
    }

    /**
     * This method increases bond lengths at the concerned coordination bonds,
     * keeping the center of the fragment in place
     * @param fc2molRef MoleculeGraph
     * @param coeff double
     */
    static void increaseCoordBondLength(MoleculeGraph fc2molRef, double coeff){
        DPoint3 originalCenter = fc2molRef.calcCenter();
        CTransform3D transform = new CTransform3D();
        for(int i=fc2molRef.getBondCount()-1; i>=0; i--){
            MolBond bond = fc2molRef.getBond(i);
            MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
            // Only the multicenter end is moved, outward along the bond by coeff times the bond
            // vector. A coeff of 0.5 makes a bond 1.5 times as long. An atom on several such bonds
            // is moved once per bond, and when both ends are multicenter atoms only a1 moves.
            if(a1.getAtno() == 137){
                transform.setTranslation((a1.getX()-a2.getX())*coeff,(a1.getY()-a2.getY())*coeff,0);
                a1.transform(transform,false);
            } else{
                if(a2.getAtno() == 137){
                    transform.setTranslation((a2.getX()-a1.getX())*coeff,(a2.getY()-a1.getY())*coeff,0);
                    a2.transform(transform,false);
                }
            }
        }
        // Recentering restores the value of calcCenter from before the stretch, so only the
        // relative positions change.
        DPoint3 newCenter = fc2molRef.calcCenter();
        transform.setTranslation(originalCenter.x-newCenter.x, originalCenter.y-newCenter.y, 0);
        fc2molRef.transform(transform);
    }
    
    /**
     * tries to return the center point of a ring
     * @param ring BitSet ring atoms
     * @param mol MoleculeGraph
     * @return double[2]
     */
    static double[] calcCM (BitSet ring, MoleculeGraph mol) {
        double[] tmp = new double[2];
        // BitSet.length() is the highest set bit plus one, so the loop covers every selected atom.
        // An empty set gives 0/0 for both coordinates.
        int atoms = ring.length();
        int ltc = 0;
        for (int i=0; i<atoms; i++){
            if (ring.get(i)){
                MolAtom tmpA = mol.getAtom(i);
                tmp[0] += tmpA.getX();
                tmp[1] += tmpA.getY();
                ltc++;
            }
        }
        tmp[0] /= ltc;
        tmp[1] /= ltc;
        return tmp;
    }

    /**
     * returns the center point of the atoms of an Sgroup
     * @param rSg Sgroup
     * @return double[2]
     */
    static double[] calcCM (Sgroup rSg) {
        double[] tmp = new double[2];
        int ltc = rSg.getAtomCount();
        for (int i=0; i<ltc; i++){
            MolAtom tmpA = rSg.getAtom(i);
            tmp[0] += tmpA.getX();
            tmp[1] += tmpA.getY();
        }
        tmp[0] /= ltc;
        tmp[1] /= ltc;
        return tmp;
    }

    /**
     * returns the center point of coordinates stored as x,y pairs
     * @param dd double[] x,y coordinates
     * @return double[2] x,y coordinates of the center
     */
    static double[] calcCM (double[] dd) {
        double[] tmp = new double[2];
        // Walks the array backwards in x,y pairs and therefore expects an even length. For {0,0,
        // 2,4} it returns {1,2}.
        for( int i = dd.length-1 ; i >= 0; i-- ) {
            tmp[1]+=dd[i];
            i--;
            tmp[0]+=dd[i];
        }
        // The divisor dd.length/2 is integer division over all pairs.
        tmp[0] /= (dd.length/2);
        tmp[1] /= (dd.length/2);
        return tmp;
    }

    /**
     * sums the coordinate pairs of the atoms in bs and divides by the number of all pairs
     * @param dd double[] coordinate pairs
     * @param atino int[] atom indices belonging to the pairs
     * @param bs BitSet selected atoms
     * @return double[2]
     */
    static double[] calcCM (double[] dd, int[]atino, BitSet bs) {
        double[] tmp = new double[2];
        for( int i = atino.length-1 ; i >= 0; i-- ) {
            if (bs.get(atino[i])){
                tmp[1]+=dd[i*2];
                tmp[0]+=dd[i*2+1];
            }
        }
        // The divisor is the count of all pairs, not of the selected ones, as the method comment
        // says.
        tmp[0] /= (dd.length/2);
        tmp[1] /= (dd.length/2);
        return tmp;
    }

    /**
     * re-evaluate parities from the parity bits of the atom flags
     * @param molbase MoleculeGraph (molecule to work on = already aligned)
     * @param force boolean always calculate? 
     * @return boolean
     */
    static boolean setParityFromFlags(MoleculeGraph molbase, boolean force) {
        int tmpCount = molbase.getAtomCount(), tmpc[] = null;
        Molecule cm;
        if(molbase instanceof Molecule && ((Molecule)molbase).isExpandable(0)){
            cm = (Molecule)((Molecule)molbase).clone();
            cm.expandSgroups(8);
        
            // The array is sized for the expanded atom count, but only the first tmpCount entries
            // are filled; the rest stay 0.
            tmpc = new int[cm.getAtomCount()];
        } else{
            tmpc = new int[tmpCount];
        }

        for (int i=0; i<tmpCount; i++){
            tmpc[i] = molbase.getAtom(i).getFlags() & 0x7; // parity bits of the atom flags
        }
        boolean res = molbase.setParity(tmpc, force);

        return res;
    }

    /**
     * checks whether atom b is a ligand of atom a
     * @param a MolAtom
     * @param b MolAtom
     * @return boolean
     */
    static boolean hasBondBetween(MolAtom a, MolAtom b) {
        int bondCount = a.getBondCount();
        for (int i=0; i<bondCount; i++) {
            if (a.getLigand(i) == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for coinciding atoms or bonds and returns the path between the concerned atoms.
     * @param graph MoleculeGraph
     * @param atomRefs int[]
     * @param pathLengths int[][] path lengths between atoms
     * @param pathTable int[][] table used to build the paths
     * @param fragRefs int[] fragment references of the atoms
     * @param dist double
     * @return int[] atom indices of the path, or null if nothing coincides
     */
    static int[] hasCoincidence(MoleculeGraph graph, int[] atomRefs, int[][] pathLengths, int[][] pathTable, int[] fragRefs, double dist) {
        int[] pc = new int[2];
        if (coincidingAtoms(-1, graph, fragRefs, dist, pc)) {
            int first = pc[0];
            int second = pc[1];
            // pathLengths gives the number of steps, so the path holds one more atom than that.
            int[] path = new int[pathLengths[first][second] + 1];
            getPath(first, second, path, pathTable);
            return path;
        }
        if (coincidingBonds(-1, graph, fragRefs, dist, pc)) {
            MolBond bond = graph.getBond(pc[0]);
            int[] ends = new int[4];
            ends[0] = graph.indexOf(bond.getAtom1());
            ends[1] = graph.indexOf(bond.getAtom2());
            MolBond bond2 = graph.getBond(pc[1]);
            ends[2] = graph.indexOf(bond2.getAtom1());
            ends[3] = graph.indexOf(bond2.getAtom2());
            // take the pair of bond ends with the longest path between them
            int from = -1;
            int to = -1;
            int longest = -1;
            for (int i=0; i<2; i++) {
                for (int j=2; j<4; j++) {
                    // Of the four end pairs, the one with the longest path is used, so the
                    // returned path spans both bonds. The array needs longest+1 slots because a
                    // path of n steps holds n+1 atoms.
                    if (pathLengths[ends[i]][ends[j]] > longest) {
                        longest = pathLengths[ends[i]][ends[j]];
                        from = ends[i];
                        to = ends[j];
                    }
                }
            }
            int[] path = new int[longest + 1];
            getPath(from, to, path, pathTable);
            return path;
        }
        return null;
    }

    /**
     * Checks coincidence for the entries of pairs between start and end that belong to key.
     * Entries come in pairs: a key, then an atom index.
     * @param start int
     * @param end int
     * @param key int
     * @param pairs IntVector
     * @param fragRefs int[] fragment references of the atoms
     * @param otherRefs int[]
     * @param graph MoleculeGraph
     * @param dist double
     * @return boolean true if coinciding atoms or bonds were found
     */
    static boolean checkCoincidence(int start, int end, int key, IntVector pairs, int[] fragRefs, int[] otherRefs, MoleculeGraph graph,
            double dist) {
        boolean found = false;
        // Entries come as key, atom index pairs, so k moves two per round. The scan stops at the
        // first key that differs, which assumes entries with the same key are adjacent.
        for (int k=start; k<end; k++) {
            if (found || key != pairs.get(k)) {
                return found;
            }
            k++;
            // Only the low 16 bits of a fragment reference hold the fragment number; the same mask
            // is used in coincidingBonds.
            int frag = fragRefs[pairs.get(k)] & 0xffff;
            found = found | coincidingAtoms(frag, graph, fragRefs, dist, null);
            if (found) {
                return true;
            }
            found = found | coincidingBonds(frag, graph, fragRefs, dist, null);
            if (found) {
                return true;
            }
        }
        return found;
    }

    /**
     * Checks coincidence of the given atoms and bonds.
     * @param atoms BitSet atom indices
     * @param bonds BitSet bond indices
     * @param fragRefs int[] fragment references of the atoms
     * @param graph MoleculeGraph
     * @param dist double
     * @return boolean true if any of them coincides
     */
    static boolean checkCoincidence(BitSet atoms, BitSet bonds, int[] fragRefs, MoleculeGraph graph, double dist) {
        for (int idx = atoms.nextSetBit(0); idx >= 0; idx = atoms.nextSetBit(idx + 1)) {
            if (atomCoincidence(idx, graph, fragRefs, dist, null)) {
                return true;
            }
        }
        for (int idx = bonds.nextSetBit(0); idx >= 0; idx = bonds.nextSetBit(idx + 1)) {
            if (bondCoincidence(idx, graph, fragRefs, dist, null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method returns whether any bond crosses another bond or gets closer to it than distCoef.
     * Only atoms with z coordinate 2.0 are considered. If fragno is not -1, only bonds having an
     * atom in fragment fragno are checked against the others.
     *
     * @param fragno int the index of the picked fragment, or -1 for all
     * @param localMol MoleculeGraph
     * @param localAllAtomsFragRef int[]
     * @param distCoef double minimal allowed distance between bonds
     * @param pc int[] receives the indices of the two bonds found, if not null
     * @return boolean true if such bonds were found
     */
    static boolean coincidingBonds(int fragno, MoleculeGraph localMol, int[] localAllAtomsFragRef, double distCoef, int[] pc) {

        int L = localMol.getBondCount();
        int mask = 0xFFFF;
        for (int i=0; i<L; i++) {
            MolBond bdA = localMol.getBond(i);
            MolAtom a1 = bdA.getAtom1();
            int fi1 = localMol.indexOf(a1);
            MolAtom a2 = bdA.getAtom2();
            int fi2 = localMol.indexOf(a2);
            fi1 = localAllAtomsFragRef[fi1]&mask;
            fi2 = localAllAtomsFragRef[fi2]&mask;
            // fragA is -1 when the bond joins two fragments. Such bonds are tested against all
            // others, while a bond inside one fragment is only tested against bonds outside that
            // fragment.
            int fragA = (fi1==fi2 ? fi1 : -1);
            if (((fragno!=-1) && (fi1!=fragno) && (fi2!=fragno))
                    || a1.getZ()!=2.0 || a2.getZ()!=2.0) {
                continue;
            }
            for (int j=0; j<L; j++) {
                MolBond bdB = localMol.getBond(j);
                MolAtom a3 = bdB.getAtom1();
                int fi3 = localMol.indexOf(a3);
                MolAtom a4 = bdB.getAtom2();
                int fi4 = localMol.indexOf(a4);
                fi3 = localAllAtomsFragRef[fi3]&mask;
                fi4 = localAllAtomsFragRef[fi4]&mask;
                int fragB = (fi3 == fi4 ? fi3 : -1);
                // Bonds sharing an atom are skipped, and only bonds whose atoms all have z 2.0
                // take part.
                if (a1!=a3 && a1!=a4 && a2!=a3 && a2!=a4
                        && (a3.getZ()==2.0 && a4.getZ()==2.0)
                        && ((fragA==-1) || (fragA!=fragB)) ) {

                    // first check for crossing
                    boolean condofCommon3 = common3(fi1, fi2, fi3, fi4);
                    // A crossing is always reported. The distance test applies only when common3
                    // is false, because && binds before ||.
                    if (crossing(bdA,bdB) || !condofCommon3 && calcDist(bdA,bdB)<distCoef) {

                        if (pc != null) {
                            pc[0] = i;
                            pc[1] = j;
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether bond i crosses, or lies closer than min_sq_dist to, another bond that shares
     * no atom with it and has both ends at z 2. If both ends of bond i are in one component, bonds
     * wholly inside that component are skipped. The first hit goes to coag when coag is given.
     */
    static boolean bondCoincidence(int i, MoleculeGraph g, int[] comPar,
                                   double min_sq_dist, int[] coag) {
        int n = g.getBondCount();
        MolBond m = g.getBond(i);
        int a1 = g.indexOf(m.getAtom1());
        int a2 = g.indexOf(m.getAtom2());
        int ca1 = comPar[a1] & 0xffff;
        int ca2 = comPar[a2] & 0xffff;
        int c = ca1 == ca2 ? ca1 : -1;
        for (int j = 0; j < n; j++) {
            MolBond other = g.getBond(j);
            MolAtom b1 = other.getAtom1();
            int ba1 = g.indexOf(b1);
            MolAtom b2 = other.getAtom2();
            int ba2 = g.indexOf(b2);
            int cb1 = comPar[ba1] & 0xffff;
            int cb2 = comPar[ba2] & 0xffff;
            int cb = cb1 == cb2 ? cb1 : -1;
            if (a1 != ba1 && a1 != ba2 && a2 != ba1 && a2 != ba2 &&
                b1.getZ() == 2 && b2.getZ() == 2
                && (c == -1 || c != cb)) {

                boolean commonatom3 = common3(ca1, ca2, cb1, cb2);
                // The distance test is skipped when common3 holds for the component ids, but a
                // crossing always counts.
                if (crossing(m, other) ||
                    (!commonatom3 && calcDist(m, other) < min_sq_dist)) {
                    if (coag != null) {
                        coag[0] = i;
                        coag[1] = j;
                    }
                    return true;
                }
            }
        } // runs on bonds
        return false;
    } // end of bondCoincidence(...)

    /**
     * Checks if the bond has no common atom with any other bond of registered bond array
     * and there is at least a pair of bond which crosses each other!!!!!! If no bond is
     * crossed by this bond, then returns false.
     */
    static boolean bondCross(MolBond m, MoleculeGraph molgraph) {
        int n = molgraph.getBondCount();
        for (int i = 0; i < n; i++) {
            MolBond other = molgraph.getBond(i);
            // Bond m shares atoms with itself, so it is never compared against itself.
            if (!hasCommonAtom(other, m)) {
                if (crossing(other, m)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks if two MolBond has a common elemnt in their first and second pairs added to them
     */
    public static boolean hasCommonAtom(MolBond mb1, MolBond mb2) {
        MolAtom a11 = mb1.getAtom1();
        MolAtom a12 = mb1.getAtom2();
        MolAtom a21 = mb2.getAtom1();
        MolAtom a22 = mb2.getAtom2();

        // Atoms are compared by reference.
        if (a11 == a21 || a11 == a22 || a12 == a21 || a12 == a22) {
            return true;
        }

        return false;
    }

    /**
     * Checks in terms of a given comparability parameter whether atoms coincide. A pair at maximum can be found!
     *
     * @param searchedCompPar The searched comparability parameter, if -1 it ignores it.
     * @param comPar The comparability parameter
     * @param min_sq_dist The minimum square distance, under it that is a coincidence.
     * @param coag If a pair found, returns the coagulated pair at coag[0] and coag[1].
     * @return returns true if at least a pair of atoms was coagulated
     */
    public static boolean coincidingAtoms(int searchedCompPar, MoleculeGraph g, int[] comPar, double min_sq_dist, int[] coag) {
        // A searched id of -1 checks every atom. With comPar given, only atoms of different
        // components are compared, which also stops an atom matching itself. Only atoms with z 2
        // take part, and the first pair in i, j order is reported.
        int n = g.getAtomCount();
        int c = -1;
        for (int i = 0; i < n; i++) {
            MolAtom a1 = g.getAtom(i);
            if (comPar != null) {
                c = comPar[i] & 0xffff;
            }

            if ((comPar != null && c == searchedCompPar) || searchedCompPar == -1) {
                if (a1.getZ() != 2) continue;
                for (int j = 0; j < n; j++) {
                    MolAtom a2 = g.getAtom(j);
                    if (a2.getZ() != 2) continue;
                    int cy = -1;
                    if (comPar != null) {
                        cy = comPar[j] & 0xffff;
                    }

                    if (comPar == null || cy != c) {
                        if (dist2(a1, a2) < min_sq_dist) {
                            if (coag != null) {
                                coag[0] = i;
                                coag[1] = j;
                            }
                            return true;
                        }
                    }
                } // validates a2
            } // validates a1
        } // runs on atoms

        return false;
    }

    /**
     * Checks in terms of a given comparability parameter whether atoms coincide
     *
     * @param c The comparability parameter
     */
    static boolean coincidingAtoms(int c, MoleculeGraph g, int[] comPar,
                                   double min_sq_dist) {
        // Compares atoms within one component, excluding an atom with itself and ignoring z.
        // comPar must not be null.
        int n = g.getAtomCount();
        int cc = -1;
        for (int i = 0; i < n; i++) {
            MolAtom a1 = g.getAtom(i);
            if ((cc = comPar[i] & 0xffff) == c) {
                for (int j = 0; j < n; j++) {
                    MolAtom a2 = g.getAtom(j);
                    int cy = -1;
                    if ((cy = comPar[j] & 0xffff) == cc) {
                        if (i != j && dist2(a1, a2) < min_sq_dist) {
                            return true;
                        }
                    }
                } // validates a2
            } // validates a1
        } // runs on atoms
        return false;
    }

    /**
     * Checks an individual atom whether it has coinciding atoms.
     *
     * @param searchedIdx the index of the checked atom
     * @param min_sq_dist The minimum square distance, under it that is a coincidence.
     * @param coag If a pair found, returns the coagulated pair at coag[0] and coag[1].
     * @return returns true if at least a pair of atoms was coagulated
     */
    static boolean atomCoincidence(int searchedIdx, MoleculeGraph g, int[] comPar,
                                   double min_sq_dist, int[] coag) {
        // comPar must not be null because it is read before the loop. The searched atom is tested
        // whatever its z. Its partners need z 2 and a different component.
        int n = g.getAtomCount();
        int c = -1;
        MolAtom a1 = g.getAtom(searchedIdx);
        c = comPar[searchedIdx] & 0xffff;

        for (int j = 0; j < n; j++) {
            if (j == searchedIdx) continue;
            MolAtom a2 = g.getAtom(j);
            if (a2.getZ() != 2) continue;
            int cy = -1;
            if (comPar != null) {
                cy = comPar[j] & 0xffff;
            }

            if (comPar == null || cy != c) {
                if (dist2(a1, a2) < min_sq_dist) {
                    if (coag != null) {
                        coag[0] = searchedIdx;
                        coag[1] = j;
                    }
                    return true;
                }
            }
        } // validates a2
        return false;
    }

    /**
     * Calculates the sum of the 1/dist2 distances and multiplies them by various factors
     * if there is any overlapping.
     *
     */
    static double getDistanceSqSumms(MoleculeGraph g, int[] flags) {
        // relation between atoms on different components
        final double disconnectedfac = 1.5;
        int n = g.getAtomCount();
        double summ = 0;
        // Each unordered pair of atoms with z 2 is counted once. flags needs an entry for every
        // atom.
        for (int i = 0; i < n; i++) {
            MolAtom a1 = g.getAtom(i);
            int fl_a1 = flags[i];
            if (a1.getZ() != 2) continue;
            double x1 = a1.getX();
            double y1 = a1.getY();
            for (int j = i + 1; j < n; j++) {
                MolAtom a2 = g.getAtom(j);
                int fl_a2 = flags[j];

                if (a2.getZ() != 2) continue;
                // flag 4 marks a disconnected atom
                boolean isa1disconnected = (fl_a1 & 4) == 4;
                boolean isa2disconnected = (fl_a2 & 4) == 4;

                double dx = x1 - a2.getX();
                double dy = y1 - a2.getY();
                double dist2 = dx * dx + dy * dy;
                // Closer pairs are clamped to this floor, so one term is at most about 15.18. Only
                // clamped pairs get the disconnected factor. One disconnected atom raises the
                // floor to about 0.0988 (term about 10.12), and two raise it to about 0.1482 (term
                // about 6.75).
                if (dist2 < 0.06587777777777777) {
                    dist2 = 0.06587777777777777;
                    if (isa1disconnected) {
                        dist2 *= disconnectedfac;
                    }
                    if (isa2disconnected) {
                        dist2 *= disconnectedfac;
                    }
                }
                summ += (1 / dist2);
            }
        }
        return summ;
    }

    /**
     * Returns true if all of the bonds' length are in the plection range
     */
    static boolean bondLengthAcceptable(double plection, MoleculeGraph mb) {
        // The tolerance is squared and compared with the difference of squared lengths. Example:
        // plection 0.5 accepts squared lengths from 2.1216 to 2.6216. A graph with no bonds
        // passes.
        plection *= plection;
        for (int i = mb.getBondCount() - 1; i >= 0; --i) {
            MolBond b = mb.getBond(i);
            double diff = Math.abs(dist2(b.getAtom1(), b.getAtom2()) - 2.3716);
            if (diff > plection) {
                return false;
            }
        }
        return true;
    }

    static void changeInternalAngleAtFixed(int a, int flags[], int comPar[],
                                           double[][] intang, int ctab[][], BondTable bt,
                                           BitSet moving, MoleculeGraph xyfwd,
                                           int debuglevel) {
        setFragmentTo(1, moving, xyfwd);
        changeInternalAngleAtFixed(a, flags, comPar, intang, ctab, bt, xyfwd,
                                   debuglevel);
    }

    /**
     * Calculates the new cordinates of the flipped external atoms
     * @param a the bot atom
     */
    static void changeInternalAngleAtFixed(int a, int flags[], int comPar[],
                                           double[][] intang, int ctab[][], BondTable bt,
                                           MoleculeGraph xyfwd,
                                           int debuglevel) {
        int p[] = ctab[a];
        int n = p.length;

        // There are three cases. A fixed atom with a non-fixed ring atom gets its whole component
        // mirrored and returns. A stereo atom first flips its group partner. Then the angles
        // around a are negated or rotated.
        int flag_a = flags[a];
        int a_c = comPar[a] & 0xffff;

        if (debuglevel > 5) {
            System.err.println("        changeInternalAngleAtFixed " + (a + 1));
        }

        // flag 1 marks a fixed atom
        if ((flag_a & 1) != 0 && hasNonfixedRingAtom(a, a_c, p, flags, comPar, xyfwd)) {
            int fromaidx = -1;
            // The last neighbour with z 2 becomes the second point of the mirror line. With none,
            // nothing is flipped.
            for (int i = p.length - 1; i >= 0 && fromaidx < 0; --i) {
                int t = p[i];
                if (xyfwd.getAtom(t).getZ() == 2) {
                    fromaidx = t;
                }
            }
            if (fromaidx == -1) {
                if (Error == 1) {
                    System.err.println("No from atom found for ring flip");
                }
                return;
            }
            flipRingCoordinatesAndIntAngs(a, fromaidx, ctab, bt, comPar, intang, flags, xyfwd);

            if (debuglevel > 5) {
                System.err.println("        Ring Internal Angle changed");
            }
            return;
        } // Ring was fixed

        // flag 0x400 marks a stereo atom
        if ((flag_a & 0x400) != 0) {
            if (debuglevel > 5) {
                System.err.println("        " + (a + 1) + " STEREOATOM flip");
            }
            // need to find reference atom
            int sg = comPar[a] >> 16;
            // The high 16 bits of comPar hold the group id compared here, and the low 16 bits hold
            // the component id. The break means only the first matching neighbour is handled.
            for (int i = 0; i < p.length; i++) {
                int t = p[i];
                int refg = comPar[t] >> 16;
                if (sg == refg) {
                    if (debuglevel > 5) {
                        System.err.println("also flip STEREOATOM " + (t + 1));
                    }
                    if ((flags[t] & 1) != 0) {
                        // flip whole side group
                        int len = ctab.length;
                        // a is marked before the selection and cleared after it, so the stereo
                        // atom itself is never among the flipped atoms.
                        BitSet flipatoms = new BitSet(len);
                        // don't take into account the STEREOATOM which is also in side group
                        flipatoms.set(a);
                        recursiveSelectAtomToTransformation(t, ctab, flipatoms);
                        flipatoms.clear(a);

                        // keep only the heavy atoms of the side group
                        for (int j = 0; j < len; ++j) {
                            // Only atoms with z 2 stay in the set. They are lowered to 1 during
                            // the ring flip and raised back to 2 after the transformation below.
                            if (flipatoms.get(j)) {
                                MolAtom ma = xyfwd.getAtom(j);
                                if (ma.getZ() == 2) {
                                    // make fixed heavy atom hydrogen and on next
                                    // step will become heavy atom again
                                    ma.setZ(1);
                                } else {
                                    flipatoms.clear(j);
                                }
                            }
                        } // run of atoms

                        // turn the stereo center into fixed atom
                        MolAtom mt = xyfwd.getAtom(t);
                        mt.setZ(2);
                        // with flip of parent could make also flip of inner side groups
                        BitSet flipped = flipRingCoordinatesAndIntAngs(t, a, ctab, bt, comPar,
                                    intang, flags, xyfwd);
                        // Ring atoms already mirrored by the call above are removed, so the same
                        // pi rotation is not applied twice, which would undo it.
                        flipatoms.andNot(flipped);

                        // This uses the same t to a axis as the ring flip, so the side group moves
                        // together with the ring.
                        CTransform3D ct3d = getFlippingTrasformation(t, a, xyfwd);
                        // flip atoms of sidegroup
                        int tt = -1;
                        while ((tt = flipatoms.nextSetBit(tt + 1)) >= 0) {
                            if (flipatoms.get(tt)) {
                                MolAtom mat = xyfwd.getAtom(tt);
                                mat.transform(ct3d, false);
                                mat.setZ(2);
                            }
                        }
                        // turn stereo center into the rotatable
                        mt.setZ(1);
                    } else { // external neighbour of fixed atom
                        flipInternalAngle(t, ctab[t], bt, intang);
                    }
                    break;
                }
            }
        } // stereo atom check


        // recalculate angles
        if (n < 4) {
            // With at most three neighbours the angles are only negated, and the cyclic shift
            // below is skipped.
            flipInternalAngle(a, p, bt, intang);
            return;
        }
        // n becomes the rotatable ligand count. The loop below must not find more neighbours with
        // z other than 2 than this, or the arrays overflow.
        int fixed = fixedLigandCount(xyfwd.getAtom(a));
        n -= fixed; // rotatable ligands
        int fixedatom = 0;
        int fixedlig = 0;
        int bondidxs[] = new int[n];
        int ligs[] = new int[n];
        double ias[] = new double[n];
        int c = 0;
        // switch rotatable ligands
        for (int i = 0; i < p.length; i++) {
            int t = p[i];
            MolAtom ma = xyfwd.getAtom(t);
            if (ma.getZ() != 2) {
                int b = bt.getBondIndex(a, t);
                bondidxs[c] = b;
                ligs[c] = t;
                c++;
            } else {
                // If several neighbours have z 2, the last one becomes the reference bond.
                fixedlig = bt.getBondIndex(a, t);
                fixedatom = t;
            }
        }
        for (int i = 0; i < c; i++) {
            int b = bondidxs[i];
            ias[i] = intang[fixedlig][b];
        }

        // Each rotatable ligand's angle moves to the bond of the next ligand, cyclically. Example:
        // angles a0, a1, a2 go to ligands 1, 2, 0.
        for (int i = 0; i < c; i++) {
            int i1 = (i + 1) % c;
            int b1 = bondidxs[i1];
            intang[fixedlig][b1] = ias[i];
        }
        resolveIntAngFromReference(fixedatom, a, bt, p, intang);
    }

    static BitSet flipRingCoordinatesAndIntAngs(int fixed, int from, int[][] ctab, BondTable bt,
                                                int[] comPar, double[][] intang,
                                                int flags[], MoleculeGraph xyfwd) {

        // switch ring neighbours
        int ringnr = comPar[fixed] & 0xffff;
        int m = ctab.length;
        boolean[] eligibleChain = new boolean[m];

        for (int i = 0; i < m; i++) {
            if ((comPar[i] & 0xffff) == ringnr) { // ring
                flipInternalAngle(i, ctab[i], bt, intang);

                // atoms which are not heavy get their non-fixed neighbours flipped too
                if (xyfwd.getAtom(i).getZ() != 2) {
                    // Atoms whose z is not 2 carry the flip into their non-fixed neighbours.
                    // eligibleChain is shared across the whole loop, so the recursion enters each
                    // atom at most once.
                    recursiveIntangChange(i, intang, ctab, bt, flags, eligibleChain);
                }
            }
        }
        // flip coordinates
        CTransform3D ct3d = getFlippingTrasformation(fixed, from, xyfwd);

        // This runs only after the angle pass. That pass reads z to decide which ring atoms
        // propagate, and this loop sets every ring atom's z to 2.
        BitSet flippedRingAtoms = new BitSet(m);
        for (int i = m - 1; i >= 0; --i) {
            if ((comPar[i] & 0xffff) != ringnr) continue;

            flippedRingAtoms.set(i);
            MolAtom ma = xyfwd.getAtom(i);
            ma.transform(ct3d, false);
            ma.setZ(2);
        }
        return flippedRingAtoms;
    }

    static void recursiveIntangChange(int a, double[][] intang, int[][] ctab,
                                      BondTable bt, int[] flags, boolean[] eligibleChain) {
        // The atom is marked before its neighbours are visited, so the recursion ends on cycles.
        // It also stops at fixed atoms (flag 1), so the flip spreads only through the non-fixed
        // chain.
        eligibleChain[a] = true;
        int lignei[] = ctab[a];
        for (int i : lignei) {
            if (eligibleChain[i] || (flags[i] & 1) != 0) {
                continue;
            }
            // flip internal angles of the neighbour
            flipInternalAngle(i, ctab[i], bt, intang);
            // flip further the neighbours of that heavy atom
            recursiveIntangChange(i, intang, ctab, bt, flags, eligibleChain);
        }
    }

    /**
     * Swiches the order of neighbour atoms.
     *
     * @param ctabline the list of neighbours
     */
    static void flipInternalAngle(int a, int[] ctabline, BondTable bt, double[][] intang) {
        // Every neighbour must be bonded to a in bt. Each unordered pair is visited once.
        int n = ctabline.length;
        for (int i = 0; i < n; i++) {
            int ti = ctabline[i];
            int bi = bt.getBondIndex(ti, a);
            for (int j = i + 1; j < n; j++) {
                int tj = ctabline[j];
                int bj = bt.getBondIndex(tj, a);
                double angij = intang[bi][bj];
                // The stored angle is negated and its old value goes into the transposed cell, so
                // an antisymmetric pair stays antisymmetric. Example: 0.5 and -0.5 become -0.5 and
                // 0.5.
                intang[bi][bj] = -angij;
                intang[bj][bi] = angij;
            }
        }
    }

    /**
     * Returns a transformation that mirrors the plane through the line of the two atoms
     * (a rotation by pi around that line).
     *
     * @param fixed index of the atom on the mirror line, also the rotation center
     * @param from index of the other atom on the mirror line
     */
    static CTransform3D getFlippingTrasformation(int fixed, int from, MoleculeGraph xyfwd) {
        MolAtom ma = xyfwd.getAtom(fixed);
        MolAtom mb = xyfwd.getAtom(from);
        return getFlippingTrasformation(ma.getLocation(), mb.getLocation());
    }

    /**
     * Rotating by pi about an axis in the xy plane mirrors x and y across the line through both
     * points and maps z to 2*ma.z - z. Because z holds the atom state here, callers reset it
     * afterwards. Example: centre z 2 and atom z 1 give z 3.
     */
    static CTransform3D getFlippingTrasformation(DPoint3 ma, DPoint3 mb) {
        double x = ma.x;
        double y = ma.y;
        double dx = x - mb.x;
        double dy = y - mb.y;

        CTransform3D ct3d = new CTransform3D();
        ct3d.setRotation(dx, dy, 0, Math.PI);
        ct3d.setRotationCenter(ma);
        return ct3d;
    }

    /**
     * Mirrors the atoms having the given comparability id through the line of the two points,
     * keeping their heavy/light state.
     */
    static void flipCoordinatesWithId(DPoint3 fixed, DPoint3 from,
                                      int refId, int comPar[], MoleculeGraph xyfed) {
        CTransform3D ct3d = getFlippingTrasformation(fixed, from);

        for (int i = xyfed.getAtomCount() - 1; i >= 0; --i) {
            if ((comPar[i] & 0xffff) != refId) continue;

            MolAtom ma = xyfed.getAtom(i);
            // The heavy state is read before the transform because the rotation changes z.
            boolean isHeavy = ma.getZ() == 2;
            ma.transform(ct3d, false);
            if (isHeavy) {
                ma.setZ(2);
            } else {
                ma.setZ(1);
            }
        }
    }

    /**
     * Returns a copy of the graph union prepared for cleaning: hydrogens added to chiral
     * centres if requested, electron flow and multicenter bonds set up, fixed atoms marked.
     */
    MoleculeGraph cloneAndInitialize(MoleculeGraph origMg) {

        MoleculeGraph mg = origMg.getGraphUnion();

        if (addHydrogensToChiralAtoms) {
            // add impicit hydrogens to tetrahedral and alleneic centres of external structure!!!!
            int[][] ctab = mg.getCtab();
            int ctablen = ctab.length;
            int[] pars = new int[ctablen];
            for (int i = 0; i < ctablen; i++) {
                pars[i] = mg.getParity(i);
            }
            // Parities are written into the atoms of origMg, not the copy, using the union's
            // indices, so the caller's structure changes.
            if (!useStereoFromFlags) {
                for (int i = 0; i < ctablen; i++) {
                    MolAtom ma = origMg.getAtom(i);
                    if (pars[i] > 0) {
                        ma.setFlags(pars[i], 7);
                    }
                }
            }
            // This uses the ctab taken before any hydrogen is added, so each centre is judged on
            // its original neighbours. Any neighbour that has only one neighbour suppresses the
            // addition, not only a hydrogen.
            for (int i = 0; i < ctablen; i++) {
                if (pars[i] == 1 || pars[i] == 2) {
                    MolAtom ma = mg.getAtom(i);
                    if (ma.getImplicitHcount() > 0) {
                        boolean found = false;
                        int[] lig = ctab[i];
                        for (int j = 0; j < lig.length; j++) {
                            if (ctab[lig[j]].length == 1) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // places a hydrogen if it seems to miss
                            MolAtom h = new MolAtom(1);
                            mg.add(h);
                            mg.add(new MolBond(ma, h, 1));
                        }
                    }
                }
            }
        }

        MoleculeGraph clone = new MoleculeGraph();
        mg.clonecopy(clone);

        // Atom maps are cleared first because the value 2 marks the fixed atoms below.
        for (int i = clone.getAtomCount() - 1; i >= 0; --i) {
            clone.getAtom(i).setAtomMap(0);
        }

        // Both setups find clone atoms by the index of the matching source atom, so they rely on
        // the clone keeping mg's atom order.
        electronFlowSetup(origMg, mg, clone);
        multicenterBondSetup(origMg, clone);

        int ccnt = clone.getAtomCount();
        // mark fixed atoms
        if (partialCleanForMolecules) {
            // fixedAtoms must be set whenever partial cleaning is on. Its entries index atoms of
            // the clone.
            int l = fixedAtoms.length;
            for (int i = 0; i < l; i++) {
                MolAtom ma = clone.getAtom(fixedAtoms[i]);
                ma.setAtomMap(2);
            }
        }
        return clone;
    } // end of cloneAndInitialize()

    /**
     * Creating new bond have MEFlow characteristics for ... (since we use clonecopy!!)
     */
    static void electronFlowSetup(MoleculeGraph source, MoleculeGraph fed, MoleculeGraph fwd) {
        MDocument doc = source.getDocument();
        // Without a document, no flow bonds are added.
        if (doc != null) {
            int ocnt = doc.getObjectCount();
            for (int i = 0; i < ocnt; i++) {
                MObject mo = doc.getObject(i);
                if (mo instanceof MEFlow) {
                    MEFlow mef = (MEFlow) mo;
                    Object endpoint = mef.getMolObject(1);
                    // An atom-pair endpoint links its two atoms. A single-atom endpoint is linked
                    // only when the start is an atom; other start kinds are ignored.
                    if (endpoint instanceof MolAtom[]) {
                        MolAtom[] endmas = (MolAtom[]) endpoint;
                        MolAtom ma1 = fwd.getAtom(fed.indexOf(endmas[0]));
                        MolAtom ma2 = fwd.getAtom(fed.indexOf(endmas[1]));
                        fwd.add(new MolBond(ma1, ma2, 0));
                    } else if (endpoint instanceof MolAtom) {
                        MolAtom ma2 = fwd.getAtom(fed.indexOf((MolAtom) endpoint));
                        Object startpoint = mef.getMolObject(0);
                        if (startpoint instanceof MolAtom) {
                            MolAtom ma1 = fwd.getAtom(fed.indexOf((MolAtom) startpoint));
                            fwd.add(new MolBond(ma1, ma2, 0));
                        }
                    }
                }
            }
        }
    } // end of electronFlowSetup(...)

    static void multicenterBondSetup(MoleculeGraph source, MoleculeGraph fwd) {
        if (source instanceof Molecule) {
            Molecule clipped = (Molecule) source;
            // fwBonds is taken before any change and is indexed like the source's bonds. Entries
            // are replaced as bonds are rewired, so later lookups by source index reach the new
            // bond.
            MolBond[] fwBonds = fwd.getBondArray();

            for (int i = 0; i < clipped.getSgroupCount(); i++) {
                Sgroup sg = clipped.getSgroup(i);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup mcSg = (MulticenterSgroup) sg;
                    MolAtom centralAtom = mcSg.getCentralAtom();
                    int bondCount = centralAtom.getBondCount();
                    for (int j = 0; j < bondCount; j++) {
                        MolBond mb = centralAtom.getBond(j);
                        MolAtom closedPath = isClosedPath(mb, centralAtom, clipped, fwd, mcSg);
                        if (closedPath != null) {

                            MolAtom srcCentralAtom = fwd.getAtom(clipped.indexOf(centralAtom));
                            int bondidx = clipped.indexOf(mb);
                            MolBond graphMolBond = fwBonds[bondidx];
                            MolAtom clima = graphMolBond.getOtherAtom(srcCentralAtom);
                            // The replacement keeps the old bond's flags and is added before the
                            // old bond is removed.
                            MolBond newMb = new MolBond(clima, closedPath, mb.getFlags());
                            fwd.add(newMb);
                            // here, instead of remove and replace bond we can simply 
                            // change one of the end atom of the bond!!!!!!!!!!!!!!
                            fwBonds[bondidx] = newMb;
                            fwd.removeBond(graphMolBond);
                        } // ciklikus zaras detektalva
                    } // szomszedok vizsgalata
                } // multicenter detektalasa
            } // sgroupok vizsgalata
        } // if source is molecule
    } // end of multicenterBondSetup(...)

    static MolBond locateBond(MolBond mb, Molecule clipped, MoleculeGraph fwd) {
        int a1 = clipped.indexOf(mb.getAtom1());
        int a2 = clipped.indexOf(mb.getAtom2());
        int bidx = fwd.getBondTable().getBondIndex(a1, a2);
        // Returns null when the two atoms are not bonded in fwd.
        return bidx >= 0 ? fwd.getBond(bidx) : null;
    }

    /**
     * Finds the atom of the graph that corresponds to the middle of the multicenter group's chain
     * reached from the given bond, or returns null if there is no single such path.
     */
    static MolAtom isClosedPath(MolBond startBond, MolAtom startAtom, Molecule clipped, MoleculeGraph others, MulticenterSgroup mcSg) {

        int startIdx = clipped.indexOf(replaceCenterAtomWithSgroupAtom(startBond.getOtherAtom(startAtom), clipped));
        if (startIdx < 0 && Error == 1) {
            System.err.println("Some problem during multicenterBondSetup, close path finding");
            return null;
        }

        // The start atom is left out of the set that backTrack searches.
        int natoms = mcSg.getAtomCount();
        BitSet sgroupAtoms = new BitSet(natoms);
        for (int i = 0; i < natoms; i++) {
            MolAtom ma = mcSg.getAtom(i);
            if (ma == startAtom) continue;

            int aidx = clipped.indexOf(ma);
            if (aidx >= 0) {
                sgroupAtoms.set(aidx);
            } else {
                if (Error == 1) {
                    System.err.println("Some problem during multicenterBondSetup, multicenter atom identification");
                }
            }
        }

        int[][] ctab = others.getCtab();
        IntVector branchAtoms = new IntVector();
        BitSet used = new BitSet(others.getAtomCount());
        used.set(startIdx);
        backTrack(startIdx, ctab, used, branchAtoms, sgroupAtoms);

        // Only a single branch atom gives an answer. Zero or several return null.
        if (branchAtoms.size() == 1) {
            MolAtom ma = clipped.getAtom(branchAtoms.get(0));
            int idxVivul = mcSg.indexOf(ma);

            // find the corresponding center atom
            int natomsVivul = mcSg.getAtomCount();
            boolean[] used2 = new boolean[natomsVivul];
            boolean[] cacheVivul = new boolean[natomsVivul];
            int[][] sgCtab = getCtab(mcSg);
            int vivulbranch = getLongestChainSet(idxVivul, new int[]{1, 1}, sgCtab, used2, cacheVivul, null);

            // The middle of the longest chain is taken. Example: a chain value of 5 gives position
            // 2.
            int midvivul = vivulbranch / 2;
            int closestCenter = getElemenetAt(idxVivul, midvivul, used2, sgCtab);
            if (closestCenter < 0 && Error == 1) {
                System.err.println("Some problem during multicenterBondSetup, center atom location");
                return null;
            }
            MolAtom closeClimaAdd = mcSg.getAtom(closestCenter);
            return others.getAtom(clipped.indexOf(closeClimaAdd));
        } // exactly one such atom
        return null;
    }

    /**
     * If the given <code>atom</code> is the central atom of a multicenter sgroup of the molecule <code>mol</code>,
     * then this function replaces the central atom with the first atom of the multicenter sgroup.
     * @param atom The atom to be replaced with the first atom of the multicenter sgroup.
     * @param mol The molecule in which the multicenter sgroup is looked for.
     * @return the first atom of the multicenter sgroup, or the given atom if it is not a central atom
     */
    static MolAtom replaceCenterAtomWithSgroupAtom(MolAtom atom, Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                // Atoms are compared by identity. Only the first multicenter sgroup with this
                // central atom is used.
                if (msg.getCentralAtom() == atom) {
                    atom = msg.getAtom(0);
                    break;
                }
            }
        }
        return atom;
    }

    /**
     * Collects atoms which are specified in the act set by traversing
     * the graph until an atom is found in the act set. These targets are
     * stored in btv.
     *
     * @param prev    Index of the atom which is previous in route
     * @param ctab    The adjacency list of the molecule graph
     * @param idxArro BitSet of the atoms on the current route.
     * @param btv     IntVector containing the indexes of the target atoms.
     * @param act     BitSet of the target atoms.
     */
    static void backTrack(int prev, int[][] ctab, BitSet idxArro, IntVector btv, BitSet act) {
        // A vertex is marked only while it is on the current route and is cleared on the way back,
        // so other routes may pass through it. The search stops at targets and never goes past
        // them. A target reached by several routes is added once per route, so btv may hold
        // duplicates.
        for (final int v : ctab[prev]) {
            if (!idxArro.get(v)) {
                idxArro.set(v);
                if (act.get(v)) {
                    btv.add(v);
                } else {
                    backTrack(v, ctab, idxArro, btv, act);
                }
                idxArro.clear(v);
            }
        }
    }

    /**
     * Returns the element on a given path.
     *
     * @param start   Index of the first element of the path
     * @param path    Length of the path.
     * @param act     Boolean array of the atoms which may be stepped on.
     * @param ctab    The adjacency list of the molecule.
     * @return the index of the element which is <code>path</code> long from <code>start</code>,
     *         -1 if there is no such element
     */
    static int getElemenetAt(int start, int path, boolean[] act, int[][] ctab) {
        if (path == 0) {
            return start;
        }

        // Only the first neighbour with act set is followed at each step, with no backtracking. A
        // dead end returns -1 even if another branch reaches the length. With path 0 the start is
        // returned whether or not act is set for it.
        for (final int v : ctab[start]) {
            if (act[v]) {
                return getElemenetAt(v, path - 1, act, ctab);
            }
        }

        return -1;
    }

    static int[][] getCtab(Sgroup jsg) {
        return jsg.getSgroupGraph().getCtab();
    }


    /**
     * Arranges the non-fixed terminal hydrogens around their neighbours, then
     * moves away those terminal hydrogens which are too close to an atom
     * that is not their neighbour.
     *
     * @param mol              The molecule graph
     * @param ctab             Adjacency list of the molecule
     * @param bt               The BondTable built on the molecule
     * @param intAng           The table of internal angles, indexed by bond indexes
     */
    static
    void arrangeHydrogens(MoleculeGraph mol, int[][] ctab, BondTable bt,
                          double[][] intAng, int[][] polyLigands, boolean[] votable,
                          int[][] mStereo, BitSet[] partStereoCenter, PartialOptimization module) {

        int n = mol.getAtomCount();

        // arranging the non-fixed hydrogen ligands
        for (int i = n - 1; i >= 0; i--) {
            MolAtom ma = mol.getAtom(i);
            if (ma.getBondCount() == 1 && ma.getAtno() == 1 && ma.getZ() != 2.0) {
                int centerAt = ctab[i][0];
                arrangeNonFixedHLigands(
                        centerAt, ctab, bt, mol, intAng, polyLigands, mStereo, partStereoCenter, votable);
            }
        }


        int[][] dm = null;
        int[][] pm = null;

        for (int i = n - 1; i >= 0; i--) {
            MolAtom h = mol.getAtom(i);
            if (h.getBondCount() == 1 && h.getAtno() == 1) {
                // for all hydrogens
                for (int j = n - 1; j >= 0; j--) {
                    if (i != j) {
                        MolAtom atom = mol.getAtom(j);
                        // squared distance limit: (1.54 / 3)^2
                        if (dist2(h, atom) < 0.2635111111111111) {
                            // if a hydrogen is close to
                            // an atom which is not the attached atom.

                            // the matrices are created at the first occurrence only
                            if (dm == null) {
                                pm = new int[n][n];
                                dm = new int[n][n];
                                // creating distance matrix and path matrix
                                distanceMatrix(bt, dm, pm);
                            }

                            // collecting the atoms between two atoms
                            int[] path = new int[dm[i][j] + 1];
                            getPath(j, i, path, pm);

                            moveAwayAtom(i, j, ctab, bt, intAng, mol, path);
                        }
                    }
                }
            }
        }

    }

    /**
     * Places the non-fixed ligands of the given atom by the internal angles
     * generated for its ligands, relative to one fixed ligand. If no ligand
     * is fixed, the first ligand is fixed at the desired bond length in the
     * x direction.
     *
     * @param stereoAt    The atom whose ligands are arranged
     * @param ctab        Adjacency list of mole
     * @param bt          The BondTable built on mole.
     * @param mole        The molecule in mole graph form
     * @param intAng_     The table of internal angles, indexed by bond indexes
     */
    static
    void arrangeNonFixedHLigands(int stereoAt, int[][] ctab, BondTable bt, MoleculeGraph mole,
                                 double[][] intAng_, int[][] polyLigands, int[][] mStereo,
                                 BitSet[] partStereos, boolean[] notMovable) {

        generateIntAngForLigands(
                stereoAt, ctab, bt, mole, intAng_, polyLigands, mStereo, partStereos, null,
                true, notMovable);
        int[] lig = ctab[stereoAt];

        int heavy = getOneFixedAtom(stereoAt, lig, mole);
        // With no fixed ligand, the first ligand is placed along +x at the desired bond length and
        // given Z = 2.0. From then on it counts as fixed, both as the reference below and for
        // later calls on the same centre.
        if (heavy == -1) {
            // no fixed atom in the ligands, there is at least one atom

            MolAtom sited = mole.getAtom(stereoAt);
            // taking first ligand.
            heavy = ctab[stereoAt][0];
            MolAtom atom0 = mole.getAtom(heavy);
            // getting the MolBond between the center and the ligand
            int l0Idx = bt.getBondIndex(stereoAt, heavy);
            MolBond l0 = mole.getBond(l0Idx);

            double projBondLength = mole.getDesiredLength(l0);
            atom0.setXYZ(sited.getX() + projBondLength, sited.getY(), 2.0);
        }

        int heavyIdx = bt.getBondIndex(stereoAt, heavy);
        for (int i = lig.length - 1; i >= 0; i--) {
            int n = lig[i];
            MolAtom branched = mole.getAtom(n);
            // Fixed ligands are never moved. Each other ligand is placed by its internal angle
            // measured from the reference ligand.
            if (n != heavy && branched.getZ() != 2.0) {

                int branchedIdx = bt.getBondIndex(stereoAt, n);
                MolBond branchedBond = mole.getBond(branchedIdx);
                double intAng = intAng_[heavyIdx][branchedIdx];
                setXY(mole, mole.getAtom(heavy), mole.getAtom(stereoAt),
                        mole.getAtom(n), branchedBond, intAng, true, 0);
            }

        }
    }


    /**
     * Moves an atom away from another atom which is too close to it,
     * by widening internal angles. If the close atom is a hydrogen, it is
     * moved too.
     *
     * @param moveAt  The index of the atom to be move
     * @param atNear  The index of the atom which is close
     * @param ctab    Adjacency list
     * @param bt      The bond table of the molecule
     * @param intAng_ The table of internal angles, the index of valid value is<br>
     *                the same as index of bond.
     * @param mole    The molecule in graph form
     * @param path    The atoms of the path between the atom to move and the atom<br>
     *                near. The atom to move is first, the atom near is last.
     */
    static
    void moveAwayAtom(int moveAt, int atNear, int[][] ctab, BondTable bt, double[][] intAng_,
                      MoleculeGraph mole, int[] path) {
        final double thirty_deg = Math.PI / 9.0;

        // the atom to move
        MolAtom movable = mole.getAtom(moveAt);
        int n = path.length;

        // moving away the atom to move
        movable.setZ(0.0);
        // The path must hold at least three atoms, since path[2] and path[n - 3] are read. path[1]
        // is the neighbour of the moved atom and path[2] the reference atom behind it, so the
        // angle is turned around the bond to path[1].
        int poa = path[1];
        int pob = path[2];
        int[] poaChain = ctab[poa];
        int pubIdx = bt.getBondIndex(pob, poa);
        int poaIdx = bt.getBondIndex(poa, moveAt);
        double az = intAng_[pubIdx][poaIdx];
        // widening the angle in its own direction
        az = (az < 0) ? az - thirty_deg : az + thirty_deg;

        setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                mole.getAtom(moveAt), mole.getBond(poaIdx), az, true, 0);

        // The stored angle has to match the new position before the angles around poa are resolved
        // from pob, or later placements would reuse the old value.
        intAng_[pubIdx][poaIdx] = az;
        resolveIntAngFromReference(pob, poa, bt, poaChain, intAng_);

        // Moving hydrogen away
        MolAtom hydro = mole.getAtom(atNear);
        if (hydro.getAtno() == 1) {
            hydro.setZ(0.0);
            poa = path[n - 2];
            pob = path[n - 3];
            poaChain = ctab[poa];
            pubIdx = bt.getBondIndex(pob, poa);
            poaIdx = bt.getBondIndex(poa, atNear);
            az = intAng_[pubIdx][poaIdx];

            // trying to move to +, then to -, keeping the farther one
            setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                    mole.getAtom(atNear), mole.getBond(poaIdx), az + thirty_deg, true, 0);
            double dp = dist2(movable, hydro);
            setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                    mole.getAtom(atNear), mole.getBond(poaIdx), az - thirty_deg, true, 0);
            intAng_[pubIdx][poaIdx] = az - thirty_deg;
            double dm = dist2(movable, hydro);

            if (dp > dm) {
                setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                        mole.getAtom(atNear), mole.getBond(poaIdx), az + thirty_deg, true, 0);
                intAng_[pubIdx][poaIdx] = az + thirty_deg;
            }
            resolveIntAngFromReference(pob, poa, bt, ctab[poa], intAng_);
        }

        // if still too close, the atom to move is turned further
        if (dist2(movable, hydro) < 0.2635111111111111) {
            movable.setZ(0.0);
            poa = path[1];
            pob = path[2];
            pubIdx = bt.getBondIndex(pob, poa);
            poaIdx = bt.getBondIndex(poa, moveAt);
            az = intAng_[pubIdx][poaIdx];

            setXY(mole, mole.getAtom(pob), mole.getAtom(poa),
                    mole.getAtom(moveAt), mole.getBond(poaIdx), az + thirty_deg, true, 0);
            intAng_[pubIdx][poaIdx] = az + thirty_deg;
            resolveIntAngFromReference(pob, poa, bt, ctab[poa],
                    intAng_);
        }

    }


    /**
     * Calculates the square of the distance between two atoms
     * in the XY plane.
     */
    public static double dist2(MolAtom ma1, MolAtom ma2) {
        double dx = ma1.getX() - ma2.getX();
        double dy = ma1.getY() - ma2.getY();
        return dx * dx + dy * dy;
    }


    /**
     * Calculates the square of the distance between two coordinate pairs.
     */
    static double dist2(double[] c1, double[] c2) {
        double dx = (c1[0] - c2[0]);
        double dy = (c1[1] - c2[1]);
        return dx * dx + dy * dy;
    }

    /**
     * Looks for first fixed atom.
     *
     * @return Returns the index of first fixed atom, -1 if a fixed atom not found.
     */
    static int getFixedIdx(MoleculeGraph mole) {
        int n = mole.getAtomCount();
        for (int i = 0; i < n; i++) {
            // Exact comparison works because the fixed mark is set to exactly 2.0.
            if (mole.getAtom(i).getZ() == 2.0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Looks for and returns with a BitSet with fixed atom indexes.
     *
     * @return Returns the BitSet of the fixed atom indexes.
     */
    /** Sets the z coordinate (the placement marker) of every atom. */
    static void setZ(MoleculeGraph mol, double z) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setZ(z);
        }
    }

    /** Sets the z coordinate (the placement marker) of the given atoms. */
    static void setZ(int[] atoms, MoleculeGraph mol, double z) {
        for (int i = atoms.length - 1; i >= 0; i--) {
            mol.getAtom(atoms[i]).setZ(z);
        }
    }

    /** Stores x and y of every atom, two slots per atom. */
    static void saveCoordinates(MoleculeGraph mol, double[] coords) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            coords[2 * i] = a.getX();
            coords[2 * i + 1] = a.getY();
        }
    }

    /** Sets back x and y of every atom from {@link #saveCoordinates(MoleculeGraph, double[])}. */
    static void restoreCoordinates(MoleculeGraph mol, double[] coords) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            a.setX(coords[2 * i]);
            a.setY(coords[2 * i + 1]);
        }
    }

    /** Number of atoms marked as placed (z = 2). */
    static int getFixedAtomCount(MoleculeGraph mol) {
        int c = 0;
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if (mol.getAtom(i).getZ() == ATOM_FIXED) {
                c++;
            }
        }
        return c;
    }

    /** Whether any of the given ligands is not placed yet (z other than 2). */
    static boolean hasNonfixedLigand(MoleculeGraph mol, int[] ligands) {
        for (int i = ligands.length - 1; i >= 0; i--) {
            if (mol.getAtom(ligands[i]).getZ() != ATOM_FIXED) {
                return true;
            }
        }
        return false;
    }

    /** Whether any of the neighbours is a terminal atom (flag 4). */
    static boolean hasTerminal(int[] neighbors, int[] flags) {
        for (int i = neighbors.length - 1; i >= 0; i--) {
            if ((flags[neighbors[i]] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects (up to limit) the placed atoms (z = 2) that have a placed neighbour and a ligand
     * not placed yet (z other than 2): the atoms from which the next ligands are laid out.
     */
    static void locateNonfixedLigand(IntVector startIndexes, int limit, MoleculeGraph mol,
                                     int[][] vneis, int[] vertextags, int[] atomdptr,
                                     boolean sameFixed) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n && startIndexes.size() < limit; i++) {
            if (mol.getAtom(i).getZ() != ATOM_FIXED) {
                continue;
            }
            boolean open = false;
            for (int j = vneis[i].length - 1; j >= 0 && !open; j--) {
                open = mol.getAtom(vneis[i][j]).getZ() != ATOM_FIXED;
            }
            if (open && getOneFixedAtom(i, vneis[i], mol) >= 0) {
                startIndexes.add(i);
            }
        }
    }

    /** Sets the z marker of the atoms of the set. */
    static void setFragmentTo(double z, BitSet atoms, MoleculeGraph mol) {
        for (int i = atoms.nextSetBit(0); i >= 0; i = atoms.nextSetBit(i + 1)) {
            mol.getAtom(i).setZ(z);
        }
    }

    /** Sets the z marker of the atoms of the set. */
    static void setFragmentTo(int z, BitSet atoms, MoleculeGraph mol) {
        setFragmentTo((double) z, atoms, mol);
    }

    /**
     * Sets the z marker of the ring atoms (flag 1) of the given ring system (partition id in
     * the low 16 bits), and collects them into the set if given.
     */
    static void setFragmentTo(double z, int fragId, int[] partition, int[] flags,
                              MoleculeGraph mol, BitSet collected) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if ((partition[i] & 0xffff) == fragId && (flags[i] & 1) != 0) {
                mol.getAtom(i).setZ(z);
                if (collected != null) {
                    collected.set(i);
                }
            }
        }
    }

    /** Marks the ring atoms (flag 1) of the given ring system as placed. */
    static void fixFragment(int fragId, int[] partition, int[] flags, MoleculeGraph mol) {
        setFragmentTo(ATOM_FIXED, fragId, partition, flags, mol, null);
    }

    /**
     * Whether the ring system (partition id in the low 16 bits) of the atom still has a ring
     * atom (flag 1) that is not placed.
     */
    static boolean hasNonfixedRingAtom(int atom, int fragId, int[] neighbors, int[] flags,
                                       int[] partition, MoleculeGraph mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            if ((partition[i] & 0xffff) == fragId && (flags[i] & 1) != 0
                    && mol.getAtom(i).getZ() != ATOM_FIXED) {
                return true;
            }
        }
        return false;
    }

    static BitSet getFixedIdxSet(MoleculeGraph mole) {
        int n = mole.getAtomCount();
        BitSet ret = new BitSet(n);
        for (int i = 0; i < n; i++) {
            if (mole.getAtom(i).getZ() == 2.0) {
                ret.set(i);
            }
        }
        return ret;
    }

    /**
     * Gives an array containing the index of fixed atoms.
     * Atoms with atom map 2 are fixed: their Z coordinate
     * is set to 2 and their atom map is cleared.
     *
     * @param mol The molecule which contains the fixed atoms
     * @return the indexes of the fixed atoms, null if there is none
     */

    static int[] getAndSetFixedIdxes(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        final int[] fixedIdxes = new int[n];
        int fC = 0;
        for (int i = 0; i < n; i++) {
            MolAtom ma = mol.getAtom(i);
            // Atom map 2 is consumed here. The map is cleared after Z is set, so a second call
            // finds none and returns null.
            if (ma.getAtomMap() == 2) {
                ma.setZ(2.0);
                ma.setAtomMap(0);
                fixedIdxes[fC++] = i;
            }
        }
        if (fC < 1) {
            return null;
        }
        // arranging the indexes of the fixed atoms into the vector
        int[] ret = new int[fC];
        System.arraycopy(fixedIdxes, 0, ret, 0, fC);
        return ret;
    }


    /**
     * Gives the number of the fixed ligands the atom currently has
     *
     * @param mAtom The atom which is observed
     */
    static int fixedLigandCount(MolAtom mAtom) {
        int count = 0;
        int n = mAtom.getBondCount();
        for (int i = 0; i < n; i++) {
            MolAtom ligand = mAtom.getLigand(i);
            // The int 2 is widened to 2.0, which is the same test as getFixedIdx.
            if (ligand.getZ() == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the number of the connected components
     * the given atoms belong to.
     *
     * @param molecule     The molecule from which the fragment is extracted.
     * @param frag         The index array of the fragment's atoms
     * @return the number of components, -1 if frag is null or no component id is found
     * @see MoleculeGraph#findComponentIds(int[])
     */
    static int getFragCount(MoleculeGraph molecule, int[] frag) {
        if (frag == null) {
            return -1;
        }
        int[] fragIds = molecule.findComponentIds(frag);
        // Duplicate component ids collapse in the BitSet, so the count is of distinct components.
        if (fragIds.length == 0) {
            return -1;
        }
        //creating connected component id bitset
        BitSet fragIdSet = new BitSet();
        for (int i = 0; i < fragIds.length; i++) {
            fragIdSet.set(fragIds[i]);
        }
        return fragIdSet.cardinality();
    }

    /**
     * Checks whether the given molecule has a multicenter sgroup.
     *
     * @param stereoAtoms  If not null, only those multicenter sgroups count
     *                     which contain any of the atoms in this set.
     * @param mol          The molecule which is to check.
     */
    static boolean hasMulticentSGroup(BitSet stereoAtoms, Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                // A null set means any multicenter sgroup counts, even one without atoms.
                if (stereoAtoms == null) {
                    return true;
                }

                for (int a = 0, n = sg.getAtomCount(); a < n; a++) {
                    MolAtom ma = sg.getAtom(a);
                    if (stereoAtoms.get(mol.indexOf(ma))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Sets the Z coordinate to 1 for the atoms listed in the rows
     * of intang whose index is in zSet.
     */
    static void setZToIntAngle(MoleculeGraph mol, BitSet zSet, int[][] intang) {
        for (int i = intang.length - 1; i >= 0; i--) {
            if (zSet.get(i)) {
                int[] atoms = intang[i];
                for (int j = atoms.length - 1; j >= 0; j--) {
                    // Z = 1.0 is a mark, distinct from 2.0 for fixed atoms and 0.0 for atoms moved
                    // away.
                    mol.getAtom(atoms[j]).setZ(1.0);
                }
            }
        }
    }


    /**
     * Determines if at least one bond is aromatic between the atom
     * and its neighbours.
     *
     * @return Returns true if an aromatic bond found, otherwise
     *         returns false if there is no aromatic bond.
     */
    static boolean isAromatic(MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if an atom is a heavy one or not.
     * True if the atomic number is below 5, between 9 and 13 or above 16.
     */
    static boolean isHeavy(MolAtom atom) {
        int atno = atom.getAtno();
        // This returns false only for atomic numbers 5–8 and 14–16, so hydrogen (1) counts as
        // heavy here.
        return (atno < 5 || (atno > 8 && atno < 14) || atno > 16);

    }


    /**
     * Determines whether a ring contains at least one trans double bond
     * with cis-trans stereo information.
     *
     * @param ringAtoms   The ordered array of atom indexes in the ring
     * @param mol         The molecule which is to check.
     * @param doubleBond  The matrix of bond indexes, indexed by the atom
     *                    indexes of the bond.
     * @return Returns true if the ring contains at least one trans
     *         double bond, otherwise it returns false.
     */
    static boolean hasTrans(int[] ringAtoms, MoleculeGraph mol, int[][] doubleBond) {

        int l = ringAtoms.length;
        for (int i = 0; i < l; i++) {
            int fi = ringAtoms[i];
            int se = ringAtoms[(i + 1) % l];
            int th = ringAtoms[(i + 2) % l];
            int la = ringAtoms[(i + 3) % l];

            MolBond middleBond = mol.getBond(doubleBond[se][th]);
            if (middleBond.getType() == MolBond.DOUBLE) {
                // The stereo bits are masked with 0x1c0, and only the values 64 and 128 go on to
                // the check. Neighbours fi and la wrap around the ring by modulo, so in a
                // three-membered ring la equals fi.
                int stereoSt = middleBond.getFlags() & 0x1c0;
                if (stereoSt == 128 || stereoSt == 64) {
                    int c = middleBond.transformCT(mol.getAtom(fi), mol.getAtom(la), stereoSt);
                    // A transformCT result of 64 is what counts as trans here.
                    if (c == 64) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Returns the effective (hypothetical) number of edges,
     * like in case of drawn atom(s).
     */
    static int getHypotheticalEdges(MolAtom atom) {
        int n = atom.getBondCount();
        if (n == 2) {
            int bondCount = 0;
            for (int i = 0; i < n; i++) {
                int bt = atom.getBond(i).getType();
                // A triple bond or bond type 9 makes the atom linear. Two double bonds also give
                // 2.
                if (bt == MolBond.TRIPLE || bt == 9) {
                    return 2;
                }
                if (bt == MolBond.DOUBLE) {
                    bondCount++;
                }
            }

            // two double bonds: linear
            if (bondCount == n) {
                return 2;
            }
            // bent: counted as three edges
            if (!contractedSgroup(atom) && !isHeavy(atom)) {
                n = 3;
            }
        }
        return n;
    }

    /**
     * Gives the index of the atom which has the given flag.
     *
     * @param flag       The flag of the queried atom
     * @param atomFlags  The array whose elements are the flags.
     * @param idxes      The array of atoms to be inquired by flag
     * @return Returns the first index of the atom with given flag or
     *         -1 if not found.
     */
    static int getIdxWithFlag(int flag, int[] atomFlags, int[] idxes) {
        for (int i = 0, n = idxes.length; i < n; i++) {
            // All bits of flag must be set in the atom's flags. A flag of 0 matches the first atom
            // listed.
            if ((atomFlags[idxes[i]] & flag) == (flag)) {
                return idxes[i];
            }
        }
        return -1;
    }

    /**
     * Takes the elements (a subgraph or subgraphs) of the input array and
     * gives the elements mapped in another array on the values of subgraph
     * atom(s). Invalid input causes array index out of bounds exception.
     *
     * @param frg     The subgraph to work on. Contains indexes of atoms in input
     *                context.
     * @param replace The array which replace the values of fragment array.
     * @return Returns an array whose elements are the mapped values of input array.
     */
    static int[] convert(int[] frg, int[] replace) {
        int n = frg.length;
        int[] ret = new int[n];
        for (int i = 0; i < n; i++) {
            // Every value in frg must be a valid index into replace.
            ret[i] = replace[frg[i]];
        }
        return ret;
    }


    /**
     * Gives the index of the atom in the subgraph (defined by
     * a list of indexes). If the atom is not found in the subgraph
     * -1 is returned
     *
     * @param templ      The index array of the subgraph
     * @param moleculeAt The index of the queried atom
     */
    static int indexOf(int[] templ, int moleculeAt) {
        for (int i = 0, n = templ.length; i < n; i++) {
            if (templ[i] == moleculeAt) {
                return i;
            }
        }
        return -1;
    }


    /**
     * The search of the index of a given object based on
     * identity (not equality).
     */
    static int indexOf(Object[] groups, Object atmol) {
        for (int i = 0, n = groups.length; i < n; i++) {
            if (groups[i] == atmol) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Determines if each element of the input array is found in another array.
     *
     * @param left      The array whose elements are looked for.
     * @param right     The array in which the elements are looked for.
     * @return Returns true if each element of left array is found in the right
     *         array, otherwise false.
     */
    static boolean allContains(int[] left, int[] right) {
        // An empty left array gives true. Each element is a linear search through right.
        for (final int i : left) {
            if (indexOf(right, i) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the set bits below the given limit.
     */
    static int numberOfSetBitUntil(BitSet bs, int limit) {
        int fC = 0;
        int bitIdx = bs.nextSetBit(0);
        // The limit is exclusive. For example, bits {1, 3, 7} with limit 7 give 2.
        while (bitIdx >= 0 && bitIdx < limit) {
            fC++;
            bitIdx = bs.nextSetBit(bitIdx + 1);
        }

        return fC;
    }

//	  ==============================================================
//						  M A T H
//	  ==============================================================



    /**
     * Gets the index in an array where is placed the largest value.
     * Array elements must be positive values
     *
     * @param array The array to query the index of largest value.
     */
    static int getLargestIndex(double[] array) {
        int index = 0;
        // Double.MIN_VALUE is the smallest positive double, so zero and negative entries never
        // win. If no entry is positive, 0 is returned. Because the scan runs from the end with a
        // strict comparison, the highest index wins among equal maxima.
        double max = Double.MIN_VALUE;
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] > max) {
                max = array[i];
                index = i;
            }
        }
        return index;
    }

    /**
     * Transform the coordinates in respect to given transformation (like rotation).
     *
     * @param crds The coordinate array containing x,y adjacently.
     * @param ct3d The transformation which is performed on crds.
     */
    static void transform(double[] crds, CTransform3D ct3d) {
        DPoint3 dp = new DPoint3();
        // The array holds x,y pairs and is walked two entries per step from the end, so its length
        // must be even. One DPoint3 is reused for every pair.
        for (int i = crds.length - 1; i >= 0; i--) {
            dp.y = crds[i--];
            dp.x = crds[i];
            ct3d.transform(dp);
            crds[i + 1] = dp.y;
            crds[i] = dp.x;
        }
    }

    /**
     * Transform the array of coordinates by a CTransform3D.
     *
     * @param crds The array of DPoint3
     * @param tran The transformation tool.
     */
    static void transform(DPoint3[] crds, CTransform3D tran) {
        for (int i = crds.length - 1; i >= 0; i--) {
            tran.transform(crds[i]);
        }
    }

    /**
     * Transforms the listed atom coordinates of the molecule.
     *
     * @param atoms The atoms to transform
     * @param base  The molecule to transform
     * @param tran  The transformation tool
     */
    static void transform(BitSet atoms, MoleculeGraph base, CTransform3D tran) {
        // BitSet.length() is the highest set bit + 1, so the loop ends after the last listed atom.
        for (int i = 0; i < atoms.length(); i++) {
            if (atoms.get(i)) {
                base.getAtom(i).transform(tran, false);
            }
        }
    }

    /**
     * Transform the whole fragment in respect to given transformation (like rotation).
     *
     * @param mol     The molecule
     * @param fragId  The id of the fragment.
     * @param fragIds The fragment ids of the atoms in their lower 16 bits.
     * @param tran    The transformation which is performed on the fragment atoms.
     */
    static void transform(MoleculeGraph mol, int fragId, int[] fragIds, CTransform3D tran) {
        for (int i = 0, n = fragIds.length; i < n; i++) {
            // Only the lower 16 bits hold the fragment id. For example, 0x30005 belongs to
            // fragment 5.
            if ((fragIds[i] & 0xffff) == fragId) {
                mol.getAtom(i).transform(tran, false);
            }
        }
    }


    /**
     * Transform the whole fragment in respect to given transformation (e.g. rotation).
     * The action is on atoms which are not fixed.
     *
     * @param tran    The transformation which is performed on the fragment atoms.
     * @param fragId  The id of the fragment.
     * @param fragIdx The fragment ids of the atoms in their lower 16 bits.
     * @param mol     The molecule
     */
    static void transformNonfixedFrag(
            CTransform3D tran, int fragId, int[] fragIdx, MoleculeGraph mol) {
        // fragIdx needs at least as many entries as the molecule has atoms. Fixed atoms (Z == 2.0)
        // stay in place.
        for (int i = 0, n = mol.getAtomCount(); i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            if (fragId == (fragIdx[i] & 0xffff) && atom.getZ() != 2.0) {
                atom.transform(tran, false);
            }
        }
    }


    /**
     * Clears the cis-trans stereo flags of the double bonds.
     */
    static void removeCTStereo(MoleculeGraph mole) {
        for (int i = mole.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = mole.getBond(i);
            if (bond.getType() == MolBond.DOUBLE) {
                // Only the bits in 192 (64 and 128) are cleared. The 256 bit covered by the 0x1c0
                // mask in hasTrans is left as it is.
                bond.setFlags(0, 192);
            }
        }

    }


    /**
     * Sorts the rings in descending order of their size.
     * Every ring is an array of atom indexes
     *
     * @param sssr The array of rings
     */
    static void sortCSSR(int[][] sssr) {
        int l = sssr.length;
        int[] pattLens = new int[l];
        for (int i = 0; i < l; i++) {
            // The ring lengths are the sort keys, and the rings are reordered with them.
            pattLens[i] = sssr[i].length;
        }
        ArrayTools.sortDescending(pattLens, sssr);
    }


    /**
     *  function for stereo config calculation
     *
     *  a,b,c lehet screen vagy world coordinatakban is
     *  eredmeny
     *      192 - the legs cross each other
     *      64 or 128 - depending on the side
     */
    static int getStereo2(double a[], double b[], double c[], double d[]) {
        double  ax = a[0]-b[0], ay = a[1]-b[1],
                bx = c[0]-b[0], by = c[1]-b[1],
                cx = d[0]-c[0], cy = d[1]-c[1];
        // The squared values are compared, so no square root is needed. The sign of val3 picks 64
        // or 128.
        double val1 = ax*bx + ay*by, val2 = ax*cx + ay*cy;
        double bc = bx*bx + by*by;
        double val3 = val1*(bx*cx+by*cy) - val2*bc;
        return (val3*val3 < bc*bc*(ax*ax+ay*ay)*(cx*cx+cy*cy)*5.77e-05)
           ? 192
           : (val3 > 0 ? 64 : 128);
    }


    /*
     *  A poligon belso szoget adja-e
     */
    static boolean isConvex(int ai, double xy[]) {
        // xy holds interleaved x,y pairs. The vertex ai is dropped (6 vertices → 10 entries), and
        // the vertex is convex when it lies outside the remaining polygon.
        int npoly1 = xy.length;
        double xy1[] = new double[npoly1-2];
        for (int i = 0, nc = 0; i < npoly1/2; i++)
            if (i != ai) {
                xy1[nc++] = xy[2*i];
                xy1[nc++] = xy[2*i+1];
            }
        double e[] = new double[2];
        e[0] = xy[2*ai];
        e[1] = xy[2*ai+1];
        return !inpoly(xy1, e);
    }
    
    
    static boolean isConvexInSmallestRing(int ai, int rings[][], 
        int ringsToConsider[], MoleculeGraph mol) {
        
        int ring[] = null;
        int minRingSize = Integer.MAX_VALUE;
        for (int ri : ringsToConsider) {
            int curRing[] = rings[ri];
            // Strict < keeps the first of several equally small rings. If no ring contains ai, the
            // method returns true.
            if (curRing.length < minRingSize && indexOf(curRing, ai) >= 0) {
                ring = curRing;
                minRingSize = ring.length;
            }
        }
        if (ring != null) {
            double ringPolygon[] = new double[2*minRingSize-2];
            double e[] = new double[2];
            for (int i=minRingSize-1, c=0; i >= 0; i--) {
                int ringAi = ring[i];
                MolAtom ringAtom = mol.getAtom(ringAi);
                if (ringAi != ai) {
                    ringPolygon[c++] = ringAtom.getX();
                    ringPolygon[c++] = ringAtom.getY();
                } else {
                    e[0] = ringAtom.getX();
                    e[1] = ringAtom.getY();
                }
            }
            return !inpoly(ringPolygon, e);
        }
        return true;
    }


    /*
     *  ugy korrigalja az atomok koordinatait, hogy az atomok
     *  kozott meg lehessen hatarozni a szomszedos elemek szogeit
     */
    static void correctCoordsForOptimization(MoleculeGraph mol, int flags[],
        double minR2) {

        int natoms = mol.getAtomCount();
        // first the non-preserved (0x200) atoms are moved, then the preserved ones

        for (int i = 0; i < natoms; i++) {
            MolAtom ai = mol.getAtom(i);
            if ((flags == null || (flags[i]&0x200) == 0) && ai.getZ() == 2) {
                // Restarting j at -1 after every move rechecks the moved atom against all atoms,
                // because a move can bring it too close to one already passed. The loop ends only
                // when a full scan finds no atom within the squared distance minR2.
                for (int j = -1, k = 0; j < natoms-1;) {
                    MolAtom aj = mol.getAtom(++j);
                    if (i != j && aj.getZ() == 2 && dist2(ai, aj) < minR2)
                        if (k < 5) {
                            moveFurther(ai, aj, false);
                            k++;
                            j = -1;     // goto j = -1
                        } else {
                            moveFurther(ai, aj, true);
                            k++;
                            j = -1;
                        }
                }
            }
        }


        for (int i = 0; i < natoms; i++) {
            MolAtom ai = mol.getAtom(i);
            if ((flags == null || (flags[i]&0x200) != 0) && ai.getZ() == 2) {
                for (int j = -1, k = 0; j < natoms-1;) {
                    MolAtom aj = mol.getAtom(++j);
                    if (i != j && aj.getZ() == 2 && dist2(ai, aj) < minR2)
                        if (k < 5) {
                            moveFurther(ai, aj, false);
                            k++;
                            j = -1;     // goto j = -1
                        } else {
                            moveFurther(ai, aj, true);
                            k++;
                            j = -1;
                        }
                }
            }
        }
    }


    static void moveFurther(MolAtom ai, MolAtom aj, boolean random) {
        double x = ai.getX();
        double y = ai.getY();
        if (!random) {
            double dx = x-aj.getX();
            double dy = y-aj.getY();
            // Each axis moves 0.154 away from aj, so a diagonal step is about 0.218 long. When the
            // coordinates are equal on an axis, the step goes in the positive direction.
            ai.setXYZ(x+(dx == 0 ? 1 : dx/Math.abs(dx))*0.1*1.54,
               y+(dy == 0 ? 1 : dy/Math.abs(dy))*0.1*1.54, ai.getZ());
        } else {
            double alpha = Math.random()*(2*Math.PI);
            // A random move is always exactly 0.154 long.
            ai.setXYZ(x+0.1*1.54*Math.cos(alpha),
                y+0.1*1.54*Math.sin(alpha), ai.getZ());
        }
    }


    /*
     *  we need to correct the coordinates if there are atoms lying too close
     *  to each other
     */
    private static boolean optimizeMolecule(MoleculeGraph mol, int flags[],
            PartialOptimization po, int options, int presFlagBit, int verbose) {

        // The threshold is squared, because it is compared with dist2; it means a distance of
        // about 0.513.
        correctCoordsForOptimization(mol, flags, 0.2635111111111111);

        // Option bits: 1 uses only z == 2 atoms, 2 adds hydrogens, 4 adds ring terms, 8 also fixes
        // atoms with presFlagBit, 0x10 builds the fix mesh.
        boolean useOnlyZ2Atoms = (options&1) != 0,
            addHydrogens = (options&2) != 0,
            correctForConvexRings = (options&4) != 0,
            ignoreFixedAtoms = (options&8) != 0,
            useFixMesh = (options&0x10) != 0;
        int initialAtomCount = mol.getAtomCount();
        if (addHydrogens)
            addExplicitHydrogens(mol, useOnlyZ2Atoms);
        /*
         *  the indexes of the atoms are changing if we remove the non-z2 atoms
         */
        int natom = mol.getAtomCount(), nc = 0;
        boolean fixed[] = new boolean[natom];
        int map[] = new int[natom];
        double x[] = new double[natom*2];
        for (int i = 0; i < natom; i++) {
            MolAtom ai = mol.getAtom(i);
            if (useOnlyZ2Atoms && ai.getZ() != 2)
                continue;
            x[nc++] = ai.getX();
            x[nc++] = ai.getY();
            // map holds packed indexes (index in x divided by 2). It is only meaningful for atoms
            // that were kept.
            map[i] = nc/2-1;
            // Added hydrogens (index >= initialAtomCount) are never fixed, since flags only covers
            // the original atoms.
            if (flags != null && i < initialAtomCount &&
                 ((flags[i]&0x200) != 0 ||
                    (ignoreFixedAtoms && (flags[i]&presFlagBit) != 0)))
                fixed[nc/2-1] = true;
        }

        // When atoms are skipped, nc is less than 2*natom, so the arrays are trimmed to the used
        // length.
        if (useOnlyZ2Atoms) {
            double tmp[] = new double[nc];
            System.arraycopy(x, 0, tmp, 0, tmp.length);
            x = tmp;
            boolean tmpBA[] = new boolean[nc/2];
            System.arraycopy(fixed, 0, tmpBA, 0, tmpBA.length);
            fixed = tmpBA;
        }

        int ep1[], ep2[], bondCount = mol.getBondCount(), nb = 0;
        ep1 = new int[bondCount];
        ep2 = new int[bondCount];

        for (int i = 0; i < bondCount; i++) {
            MolBond bi = mol.getBond(i);
            MolAtom a1 = bi.getAtom1();
            MolAtom a2 = bi.getAtom2();
            if (useOnlyZ2Atoms && (a1.getZ() != 2 || a2.getZ() != 2))
                continue;
            int idx1 = mol.indexOf(a1);
            int idx2 = mol.indexOf(a2);
            ep1[nb] = map[idx1];
            ep2[nb++] = map[idx2];
        }
        if (useOnlyZ2Atoms) {
            int tmp[] = new int[nb];
            System.arraycopy(ep1, 0, tmp, 0, tmp.length);
            ep1 = tmp;
            tmp = new int[nb];
            System.arraycopy(ep2, 0, tmp, 0, tmp.length);
            ep2 = tmp;
        }

        int rings[][] = null;
        if (correctForConvexRings) {
            int cssr[][] = mol.getCSSR();
            int ringCount = 0;
            // ugyis csak a kicsi gyurukkel foglalkozunk
            for (int i = 0; i < cssr.length; i++)
                if (cssr[i].length < 10)
                    ringCount++;
            rings = new int[ringCount][];

            for (int i = 0, id = 0; i < cssr.length; i++)
                if (cssr[i].length < 10)
                    rings[id++] = cssr[i];
            double ringInscribedCircleRadii[] = new double[rings.length];
            for (int ri = 0; ri < rings.length; ri++) {
                int ringAtomCount = rings[ri].length;
                // For a 6-membered ring this gives 0.77/sin(30°) = 1.54. Only rings with fewer
                // than 10 atoms are kept.
                ringInscribedCircleRadii[ri] = 0.77/
                   Math.sin(Math.PI/ringAtomCount);
            }
            po.idealR = ringInscribedCircleRadii;
            po.centersX = new double[ringInscribedCircleRadii.length];
            po.centersY = new double[ringInscribedCircleRadii.length];
        }
        
        if (!useOnlyZ2Atoms && useFixMesh) {
            IntVector fixMeshBondsVec = new IntVector();
            int fixMeshBondCount = generateFixMesh(mol, flags, presFlagBit,
                fixMeshBondsVec);
            int fma1[] = new int[fixMeshBondCount],
                fma2[] = new int[fixMeshBondCount];
            double fml[] = new double[fixMeshBondCount];
            for (int fmi = 0, fixMeshBondId = 0; fmi < fixMeshBondsVec.size();
                    fmi++) {
                int a1 = fixMeshBondsVec.get(fmi);
                if (a1 < 0)
                    continue;
                fmi++;
                int a2 = fixMeshBondsVec.get(fmi);
                fma1[fixMeshBondId] = a1;
                fma2[fixMeshBondId] = a2;
                MolAtom ma1 = mol.getAtom(a1), ma2 = mol.getAtom(a2);
                double dx = ma1.getX()-ma2.getX(),
                    dy = ma1.getY()-ma2.getY();
                fml[fixMeshBondId] = Math.sqrt(dx*dx+dy*dy);
                fixMeshBondId++;
            }
        }

        int iter[] = new int[1];
        iter[0] = 0;
        double dx[] = new double[x.length];
        po.eP1 = ep1;
        po.eP2 = ep2;
        po.fixed = fixed;
        po.btab = mol.getBondTable();
        po.rings = rings;
        boolean success = true;
        try {
            // Any exception from the minimizer marks the optimization as failed and does not reach
            // the caller. iter is a one-element array so the call can return the iteration count.
            po.frprmin(x, null, 1e-5, iter, dx, System.currentTimeMillis());
        } catch (Exception cex) {
            if (verbose > 0) {
                System.err.println("Optimization failed");
            }
            success = false;
        }

        // The hydrogens are removed before the success check, so the molecule gets back its
        // original atoms on failure too. Removing from the end keeps the indexes of the remaining
        // added atoms valid.
        if (addHydrogens) {     // remove the added hydrogens
            for (int i = natom-1; i >= initialAtomCount; i--)
                mol.removeAtom(i, -33);
        }

        if (!success)
            return false;

        // Added hydrogens were appended after the original atoms, so the first packed pairs belong
        // to the original atoms in order. If a NaN is found, the atoms before it have already been
        // moved.
        for (int i = 0, ni = 0; i < initialAtomCount; i++) {
            MolAtom ai = mol.getAtom(i);
            if (useOnlyZ2Atoms && ai.getZ() != 2)
                continue;
            double xi = x[ni++], yi = x[ni++];
            if (Double.isNaN(xi) || Double.isNaN(yi)) {
                if (verbose > 0) {
                    System.err.println("Optimization failed");
                }
                return false;
            }
            ai.setXYZ(xi, yi, 2);
        }
        return true;
    }


    /*
     *  hozzaadja a hianyzo hidrogenatomokat, nem valtoztat letezo kotest
     */
    static void addExplicitHydrogens(MoleculeGraph mol, boolean useOnlyZ2Atoms) {
        int atomLen = mol.getAtomCount();
        for (int i = 0; i < atomLen; i++) {
            MolAtom i_atom = mol.getAtom(i);
            int bc = i_atom.getBondCount();
            boolean mult = false;
            for (int j = 0; j < bc && !mult; j++)
                if (i_atom.getBond(j).getType() == 3)
                    mult = true;

            // Hydrogens go only on atoms with fewer than three bonds and no bond of type 3.
            // atomLen was read before the loop, so the new hydrogens are not processed themselves.
            if (!mult && (bc < 3 && (!useOnlyZ2Atoms || i_atom.getZ() == 2))) {
                double ba[] = AtomBranchCoords.branchAngles2d(i_atom, 1);
                double alpha = ba[0] + ba[1];
                double x = i_atom.getX()+1.54*Math.cos(alpha),
                    y = i_atom.getY()+1.54*Math.sin(alpha);
                // With useOnlyZ2Atoms, the hydrogen gets z = 2 so that the optimization includes
                // it.
                MolAtom ha = new MolAtom(1, x, y, useOnlyZ2Atoms ? 2 : 0);
                MolBond hb = new MolBond(i_atom, ha);
                mol.add(ha);
                mol.add(hb);
            }
        }
    }


    /*
     *  a fix mesh a fixed atomokbol es a koztuk levo kovetkezetes 
     *  hoszzu kotesekbol all
     */
    static int generateFixMesh(MoleculeGraph mol, int axiomFlags[],
            int presFlagBit, IntVector fixMeshBondsVec) {

        MoleculeGraph fixMesh = (MoleculeGraph)mol.clone();
        // Atoms are removed from the end, so the indexes of the atoms still to be checked do not
        // shift.
        for (int i = axiomFlags.length-1; i >= 0; i--)
            if ((axiomFlags[i]&presFlagBit) == 0)
                fixMesh.removeAtom(i);

        int origIds[] = new int[fixMesh.getAtomCount()];
        int ci = 0;
        for (int i = 0; i < axiomFlags.length; i++)
            if ((axiomFlags[i]&presFlagBit) != 0)
                origIds[ci++] = i;


        MoleculeGraph components[] = fixMesh.findFrags(SelectionMolecule.class);
        for (int messCompId = 0; messCompId < components.length; messCompId++) {
            MoleculeGraph mesh = components[messCompId];
            for (int i = 0; i < mesh.getAtomCount(); i++) {
                MolAtom ai = mesh.getAtom(i);
                int bc = ai.getBondCount();
                // Pairs are added only from atoms with more than one bond inside their component.
                if (bc > 1) {
                    int ai2 = origIds[fixMesh.indexOf(ai)];
                    for (int j = 0; j < bc; j++)
                        addIfNotIn(ai2, origIds[fixMesh.indexOf(ai.getLigand(j))],
                           fixMeshBondsVec);
                }
            }
            // A -1 closes the pairs of each component; readers skip the -1 entries. The return
            // value is the number of atoms with presFlagBit, not the number of pairs.
            if (fixMeshBondsVec.size() > 0)        // + delimiter
                fixMeshBondsVec.add(-1);
        }

        return ci;
    }


    /*
     *  stores the a-b pair unless it is already stored
     */
    static void addIfNotIn(int a, int b, IntVector fixMeshBondsVec) {
        // Pairs are compared in either order, so a-b and b-a count as the same pair.
        for (int fmi = 0; fmi < fixMeshBondsVec.size(); fmi++) {
            int a1 = fixMeshBondsVec.get(fmi);
            if (a1 < 0)
                continue;
            fmi++;
            int a2 = fixMeshBondsVec.get(fmi);
            if ((a1 == a && a2 == b) || (a1 == b && a2 == a))
                return;
        }

        fixMeshBondsVec.add(a);
        fixMeshBondsVec.add(b);
    }

    /*
     *  rotates the molecule to the longest chain or, failing that,
     *  according to its rings
     */
    static void orientMolecule(MoleculeGraph mol, int ringSystems[][],
        BondTable btab, int atomFlags[], int atomIDs[], int fragmentRings[][],
        int fragmentRingAromatic[][]) {

        if (rotateToLongestTransChain(ringSystems, btab, mol, atomFlags,
           atomIDs, fragmentRings.length+1)) {
            return;
        }

        CTransform3D tr = new CTransform3D();
        if (fragmentRings != null && fragmentRings.length > 0) {
            int mainFragIdx = 0;       // initialis allapotot adunk meg neki

            int aromRingIds[] = null;
            // The largest aromatic group with more than one ring is chosen; among equal sizes, the
            // one with the highest index wins.
            for (int i = fragmentRingAromatic.length-1; i >= 0; i--)
                if (fragmentRingAromatic[i].length > 1) {
                    if (aromRingIds == null ||
                        fragmentRingAromatic[i].length >
                        aromRingIds.length)
                        aromRingIds = fragmentRingAromatic[i];
                }
            if (aromRingIds == null) {
                DPoint3 cp = new DPoint3();
                MolAtom masteratom = null;

                int aromF[] = fragmentRings[mainFragIdx];
                // kell az avgcenter
                for (int i = aromF.length-1; i >= 0; i--) {
                    MolAtom ai = mol.getAtom(aromF[i]);
                    cp.x += ai.getX();
                    cp.y += ai.getY();
                    if (masteratom == null ||
                        masteratom.getBondCount() < ai.getBondCount())
                        masteratom = ai;
                }
                cp.x /= aromF.length;
                cp.y /= aromF.length;
                // This turns the ring so that the atom with the most bonds points straight up from
                // the ring center.
                tr.setRotation(0, 0, 1, Math.PI/2-cp.angle2D(masteratom.getX(),
                    masteratom.getY()));
                tr.setRotationCenter(cp);
                mol.transform(tr);
            } else {
                // rings are rotated around the first ring center
                IntVector renderingOrder = new IntVector();
                for (int i = aromRingIds.length-1; i >= 0; i--)
                    renderingOrder.addElement(aromRingIds[i]);
                for (int i = 0; i < renderingOrder.size(); i++) {
                    int aromF[] = fragmentRings[renderingOrder.get(i)];
                    for (int j = aromF.length-1; j >= 0; j--) {
                        int aromRings[] = fragmentRingAromatic[aromF[j]];
                        for (int r = aromRings.length-1; r >= 0; r--)
                            if (!renderingOrder.contains(aromRings[r]))
                                renderingOrder.addElement(aromRings[r]);
                    }
                }

                double c1c2[][] = new double[renderingOrder.size()][2];
                for (int c = 0; c < c1c2.length; c++) {
                    int aromF[] = fragmentRings[renderingOrder.get(c)];
                    // kell az avgcenter
                    for (int i = aromF.length-1; i >= 0; i--) {
                        MolAtom ai = mol.getAtom(aromF[i]);
                        c1c2[c][0] += ai.getX();
                        c1c2[c][1] += ai.getY();
                    }
                    c1c2[c][0] /= aromF.length;
                    c1c2[c][1] /= aromF.length;
                }

                // With only two centers they are already the pair used. The line between the first
                // two centers becomes horizontal.
                if (c1c2.length > 2)
                    shortAccordingToDistance(c1c2);
                DPoint3 cp = new DPoint3(c1c2[0][0], c1c2[0][1], 0);
                tr.setRotation(0, 0, 1, -cp.angle2D(c1c2[1][0], c1c2[1][1]));
                tr.setRotationCenter(cp);
                mol.transform(tr);
            }
        } else
            rotateToLongestTransChain(ringSystems, btab, mol, atomFlags,
                atomIDs, 0);
    }


    static void translateToCenter(DPoint3 rectCenter, MoleculeGraph mol) {
        CTransform3D tr = new CTransform3D();
        // With a null center, nothing is moved.
        if (rectCenter != null) {
            DPoint3 molCenter = mol.calcCenter();
            tr.setIdentity();
            tr.setTranslation(rectCenter.x-molCenter.x, rectCenter.y-molCenter.y, 0);
            mol.transform(tr);
        }
    }


    /*
     *  rotates the longest chain (or the terminal chain) to horizontal;
     *  returns false if no suitable chain was found
     */
    static boolean rotateToLongestTransChain(int ringSystems[][], BondTable btab,
        MoleculeGraph mol, int atomFlags[], int atomIDs[], int min_len) {

        int atomCount = atomFlags.length;

        // count the flagged (2) atoms of each id
        int maxRingSystemsId = atomIDs[atomIDs.length-1],
            longestTransChainId[] = new int[maxRingSystemsId], longestRingId = 0, longestRingSize = 0;
        for (int i = 0; i < atomCount; i++) {
            int id = atomIDs[i]&0xffff;
            if ((atomFlags[i]&2) != 0 && id > 0)
                longestTransChainId[id]++;
        }
        // Ties keep the lowest id.
        for (int sysId = 1; sysId < maxRingSystemsId; sysId++)
            if (longestTransChainId[sysId] > longestRingSize) {
                longestRingSize = longestTransChainId[sysId];
                longestRingId = sysId;
            }

        if (longestRingSize < min_len)
            return false;

        boolean hasFixedChain = false;
        // With no atoms flagged 2, the last atom flagged 0x20 sets the chain id.
        if (longestRingSize == 0) {
            // talan chain-e a leghosszabb?
            for (int i = 0; i < atomCount; i++) {
                int id = atomIDs[i]&0xffff;
                // atom flagged with 0x20 and has an id
                if ((atomFlags[i]&0x20) != 0 && id > 0) {
                    longestRingId = id;
                    hasFixedChain = true;
                }
            }
        }

        // single bondbol allo molekulanal ilyen eset is elofordulhat
        MolAtom a1 = null, a2 = null;
        if (longestRingId > 0) {
            int startIndex = -1;
            for (int i = 0; i < atomCount; i++)
                if ((atomIDs[i]&0xffff) == longestRingId) {
                    startIndex = i;
                    break;
                }
            if (startIndex < 0)
                return false;

            int lgIndex = getLigandWithID(longestRingId, ringSystems[startIndex], atomIDs);
            if (lgIndex < 0)
                return false;
            
            int chainEnd = getChainEnd(longestRingId, startIndex, lgIndex,
                ringSystems, atomIDs); // chain vege
            // For an even count, the end is moved one atom inward along the chain.
            if (longestRingSize%2 == 0 && !hasFixedChain)
                chainEnd = getLigandWithID(longestRingId, ringSystems[chainEnd],
                    atomIDs);
            a1 = mol.getAtom(chainEnd);
            a2 = mol.getAtom(getChainEnd(longestRingId, lgIndex, startIndex,
                ringSystems, atomIDs)); // chain vege
            
        } else if (atomCount == 3)  // spec eset
            for (int i = 0; i < atomCount; i++) {
                MolAtom ai = mol.getAtom(i);
                if (ai.getBondCount() == 1) {
                    if (a1 == null)
                        a1 = ai;
                    else if (a2 == null)
                        a2 = ai;
                }
            }
        else
            return false;


        DPoint3 a1r = a1.getLocation();
        double alpha = a1r.angle2D(a2.getX(), a2.getY());
        // A fixed chain is tilted by 30° from the horizontal.
        if (hasFixedChain)
            alpha -= Math.PI/6;
        CTransform3D tr = new CTransform3D();
        tr.setIdentity();
        tr.setRotation(0,0,1,-alpha); 
        tr.setRotationCenter(a1r);
        mol.transform(tr);

        return true;
    }


    /*
     *  megkeresi adott chain vegenek a sorszamat
     */
    static int getChainEnd(int chainId, int i, int par, int cssr[][], int atomIDs[]) {
        // cssr[i] is read as the neighbor list of atom i. The walk follows a neighbor with the
        // same id, other than the one it came from, until none is left.
        int lig[] = cssr[i];
        for (int l = lig.length-1; l >= 0; l--) {
            int next = lig[l];
            if ((atomIDs[next]&0xffff) == chainId && par != next)
                return getChainEnd(chainId, next, i, cssr, atomIDs);
        }
        return i;
    }


    static int getLigandWithID(int chainId, int lig[], int atomIDs[]) {
        for (int l = lig.length-1; l >= 0; l--)
            if ((atomIDs[lig[l]]&0xffff) == chainId)
                return lig[l];
        return -1;
    }


    /*
     *  moves the two points farthest from each other to the first two places
     */
    static void shortAccordingToDistance(double c1c2[][]) {
        int len = c1c2.length;
        double d2max = 0;
        int a = -1, b = -1;
        for (int i = 0; i < len-1; i++) {
            double ci[] = c1c2[i];
            for (int j = i+1; j < len; j++) {
                double d2 = dist2(ci, c1c2[j]);
                if (d2max < d2) {
                    d2max = d2;
                    a = i;
                    b = j;
                }
            }
        }

        double tmp[] = c1c2[0];
        c1c2[0] = c1c2[a];
        c1c2[a] = tmp;

        tmp = c1c2[1];
        c1c2[1] = c1c2[b];
        c1c2[b] = tmp;
    }


    static void transformAtomFlagsAndIDs(int aflags[], int aflags_aromF[],
            int atomIDs[], int atomIDs_aromF[], MoleculeGraph mol) {

        // Atoms whose z coordinate is 5 are missing from the packed arrays and keep their old
        // values. The trailing id entry is copied separately.
        for (int i = 0, ci = 0, len = aflags.length; i < len; i++)
            if (mol.getAtom(i).getZ() != 5) {
                aflags[i] = aflags_aromF[ci];
                atomIDs[i] = atomIDs_aromF[ci++];
            }
        atomIDs[atomIDs.length-1] = atomIDs_aromF[atomIDs_aromF.length-1];
    }


    /*
     *  polygon - meghatarozza, hogy benne van-e az e point
     *  nem veszi figyelembe, hogy peremen vagy-e
     */
    static boolean inpoly(double polygon[], double e[]) {
        boolean inside = false;
        double x = e[0], y = e[1];
        int npol = polygon.length/2;
        // Even-odd ray test. The half-open y range counts a shared vertex once and skips
        // horizontal edges, so the division never divides by zero. Points on the boundary can fall
        // either way.
        for (int i = 0, j = npol-1; i < npol; j = i++) {
            int ii = 2*i, ji = 2*j;

            if ((polygon[ii+1] <= y && y < polygon[ji+1]) ||
                (polygon[ji+1] <= y && y < polygon[ii+1])) {
                if (x < (polygon[ji]-polygon[ii])*(y-polygon[ii+1])/
                        (polygon[ji+1]-polygon[ii+1]) +polygon[ii])
                    inside = !inside;
            }
        }
        return inside;
    }

    static double calcDist(MolBond mb1, MolBond mb2){
		
		double min=999.0;

		
		MolAtom ma1=mb1.getAtom1();
		MolAtom ma2=mb1.getAtom2();
		
		double a1x=ma1.getX();
		double a1y=ma1.getY();
		double a2x=ma2.getX();
		double a2y=ma2.getY();
		
		MolAtom ma3=mb2.getAtom1();
		MolAtom ma4=mb2.getAtom2();
		
		double a3x=ma3.getX();
		double a3y=ma3.getY();
		double a4x=ma4.getX();
		double a4y=ma4.getY();
		
		
		double a1a2x = a2x-a1x;
		double a1a3x = a1x-a3x;
		double a1a2y = a2y-a1y;
		double a1a3y = a1y-a3y;
		
		double a3a4x = a4x-a3x;
		double a3a4y = a4y-a3y;
		
		double a2a3x = a3x-a2x;
		double a2a3y = a3y-a2y;

		double a2a4x = a4x-a2x;
		double a2a4y = a4y-a2y;
		
		//segment a1-a2 , segment a3-a4
		double a1a2 = a1a2x*a1a2x+a1a2y*a1a2y;
		double length = Math.sqrt(a1a2);
		double scalarproduct=(-a1a3x)*a1a2x+(-a1a3y)*a1a2y;
		double len=scalarproduct/a1a2;
		// Projection parameter along a1-a2: 0 at a1, 1 at a2. Only a foot of the perpendicular
		// inside the segment counts. A zero-length bond gives NaN here, so every range test fails.
		if(len>=0.0 && len<=1.0){ 
			min=Math.abs((a1a2x*a1a3y-a1a2y*a1a3x)/length);
		}
		
		double dest901=(a4x-a1x)*a1a2x+(a4y-a1y)*a1a2y;
		len = dest901/a1a2;
		if(len>=0.0 && len<=1.0) {
			double tempmin=Math.abs(((a1y-a4y)*a1a2x-(a1x-a4x)*a1a2y)/length);
			min = Math.min(min,tempmin);
		}
		
		
		
		double a3a4 = a3a4x*a3a4x+a3a4y*a3a4y;
		double length2 = Math.sqrt(a3a4);
		scalarproduct=a1a3x*a3a4x+a1a3y*a3a4y;
		len=scalarproduct/a3a4;
		if(len>=0.0 && len<=1.0){ 
			double tempmin=Math.abs((-a1a3y*a3a4x-(-a1a3x)*a3a4y)/length2);
			min=Math.min(min,tempmin);
		}
		
		
		scalarproduct=(a2x-a3x)*a3a4x+(a2y-a3y)*a3a4y;
		len=scalarproduct/a3a4;
		if(len>=0.0 && len<=1.0){
			double tempmin=Math.abs((a2a3y*a3a4x-a2a3x*a3a4y)/length2);
			// this distance only counts up to 1.0
			if(tempmin<=1.0)
				min=Math.min(min,tempmin);
		}
		
		
		
		// Stays at the 999.0 sentinel only if no perpendicular foot fell inside either segment.
		if(min<998.0)
			return min;
		
		
		// no perpendicular foot inside a segment: fall back to end point distances
		double dist01;
		double dist02;
		
		scalarproduct=(-a1a3x)*a1a2x+(-a1a3y)*a1a2y;
		len=scalarproduct/length;
		if(len<0.0)
			dist01=Math.sqrt(a1a3x*a1a3x +a1a3y*a1a3y);
		else if(len>1.0)
			dist01=Math.sqrt((a2x-a3x)*(a2x-a3x)+(a2y-a3y)*(a2y-a3y));
		else
			dist01=(a1a3y*a1a2x-a1a3x*a1a2y)/length;
		
		
		scalarproduct=(a4x-a1x)*a1a2x+(a4y-a1y)*a1a2y;
		len=scalarproduct/length;
		if(len<0.0)
			dist02=Math.sqrt((a1x-a4x)*(a1x-a4x)+(a1y-a4y)*(a1y-a4y));
		else if (len>1.0)
			dist02=Math.sqrt((a2x-a4x)*(a2x-a4x)+(a2y-a4y)*(a2y-a4y));
		else
			dist02=((a1y-a4y)*a1a2x-(a1x-a4x)*a1a2y)/length;
		
		min=Math.min(Math.abs(dist01),Math.abs(dist02));
			

		
		
		double dist12;
		double dist11;
		

		scalarproduct=a1a3x*a3a4x+a1a3y*a3a4y;
		len=scalarproduct/length2;	
		if(len<0.0)
			dist12=Math.sqrt((-a1a3x)*(-a1a3x)+(-a1a3y)*(-a1a3y));
		else if (len>1.0)
			dist12=Math.sqrt((a4x-a1x)*(a4x-a1x)+(a4y-a1y)*(a4y-a1y));
		else
			dist12=(-a1a3y*a3a4x-(-a1a3x)*a3a4y)/length2;
		
		scalarproduct=(a2x-a3x)*a3a4x+(a2y-a3y)*a3a4y;
		len=scalarproduct/length2;	
		if(len<0.0)
			dist11=Math.sqrt(a2a3x*a2a3x+a2a3y*a2a3y);
		else if (len>1.0)
			dist11=Math.sqrt(a2a4x*a2a4x+a2a4y*a2a4y);
		else
			dist11=(a2a3y*a3a4x-a2a3x*a3a4y)/length2;
		
		min=Math.min(min,Math.min(Math.abs(dist12),Math.abs(dist11)));	
		
		
		return min;
	}	
    
    
    public static boolean crossing(MolBond bond0, MolBond bond1){	   
    	
    	final double le=0.01;
    	
    		MolAtom a11;
    		MolAtom a12;
    		MolAtom a21;
    		MolAtom a22;
    		double xrange1left,xrange1right,xrange2left,xrange2right;
    		
    		a11=bond0.getAtom1();
    		a12=bond0.getAtom2();
    		a21=bond1.getAtom1();
    		a22=bond1.getAtom2();
    		
    		xrange1left=a11.getX();
    		xrange1right=a12.getX();
    		
    		double a11y=a11.getY();
    		double a12y=a12.getY();
    		
    		xrange2left=a21.getX();
    		xrange2right=a22.getX();
    		
    		double a21y=a21.getY();
    		double a22y=a22.getY();
    		
    		if(xrange1right<xrange1left){
    			double tmp=xrange1left;
    			xrange1left=xrange1right;
    			xrange1right=tmp;
    		}
    		if(xrange2right<xrange2left){
    			double tmp=xrange2left;
    			xrange2left=xrange2right;
    			xrange2right=tmp;
    		}
    		
    		// Bounding-box prefilter: bonds whose x or y ranges do not touch cannot cross.
    		if(!overlap(xrange1left,xrange1right,xrange2left,xrange2right))
    			return false;

    		double yrange1left=a11y;
    		double yrange1right=a12y;
    		
    		if(a12y<a11y){
    			double tmp=yrange1left;
    			yrange1left=yrange1right;
    			yrange1right=tmp;
    		}
    		
    		double yrange2left=a21y,yrange2right=a22y;
    		if(a22y<a21y){
    			double tmp=yrange2left;
    			yrange2left=yrange2right;
    			yrange2right=tmp;
    		}
    		
    		if(!overlap(yrange1left,yrange1right,yrange2left,yrange2right))
    			return false;
    		    		
    		
    		double a11a12x=a12.getX()-a11.getX();
    		double a21a22x=a22.getX()-a21.getX();
    		
    		double a11a12y=a12y-a11y;
    		double a21a22y=a22y-a21y;
    		
    		double a11x=a11.getX();
    		double a12x=a12.getX();
    		double a21x=a21.getX();
    		
    		double m1=a11a12y/a11a12x;
    		double m2=a21a22y/a21a22x;
    		
    		// x coordinate of the intersection of the two lines
    		double ax=0.0;
    		// A vertical bond has an infinite slope, so the intersection x is taken from that
    		// bond's own x instead. Parallel non-vertical bonds divide by zero, and the resulting
    		// infinite or NaN ax fails the range test.
    		if(a11a12x!=0.0 && a21a22x!=0.0)
    			ax=((a11x*m1-a21x*m2)+a21y-a11y)/(m1-m2);
    		else
    		{
    			if(a11a12x==0.0)
    				ax=a12x;		
    			if(a21a22x==0.0)
    				ax=a21x;		
    		}
    		
    		
    		// Only the x of the intersection is tested, widened by le = 0.01 on each side so that
    		// touching ends count as crossing.
    		if(ax>=xrange1left-le && ax<=xrange1right+le && ax>=xrange2left-le && ax<=xrange2right+le)
    			return true;
    		else
    			return false;
	}
    
    
    
    
    
    /**
     * Inclusive overlap of [low1,high1] and [low2,high2]; each pair must already be ordered low <=
     * high.
     */
    static boolean overlap(double low1, double high1,double low2, double high2){ 
    	
    	if (low1<=low2 )
    		if (high1>=low2)
    			return true;
    		else
    			return false;
    	else
    	    if (low1<=high2)
    	    	return true;
    	    else
    	    	return false;

    }
    
    
    /**
     * Counts equal pairs among the four values. Three equal values give 3 pairs and return true.
     * Two separate pairs such as a==b, c==d give 2 and return false.
     */
    static boolean common3(int a,int b,int c,int d)
	{
		
		int num=0;
		
		
		if(a==b)
			num++;
		if(a==c)
			num++;
		if(a==d)
			num++;
		
		if(b==c)
			num++;
		if(b==d)
			num++;
		
		if(c==d)
			num++;
		
		
		if(num>2)
			return true;
		else
			return false;
			
	}
    
    static double convertToPos(double x){
		if(Double.isNaN(x)==true)
			return 0.0;     
		// Java % keeps the sign of the dividend, so inputs below -2π stay negative and recurse.
		// For example -5π gives -π, then π. The result lies in [0, 2π).
		double ret= (x + Math.PI*2.0)%(Math.PI*2.0);
		if(ret>=0.0)
			return ret;
		else
			return convertToPos(ret);
	}    
    
    static double round(double d){
		if(d<0.001 && d>-0.001)
			return 0.0;
		return d;
	}    
    
	static void copy(double sourcematrix[][],double destmatrix[][]){
		
		// Copies sourcematrix.length entries per row, so the matrices are treated as square and
		// dest must be at least as large.
		for(int x0=sourcematrix.length-1;x0>=0;x0--){
			
			System.arraycopy(sourcematrix[x0],0,destmatrix[x0],0,sourcematrix.length);
			
		}
		
	}	  
    
 
    
	static boolean timeLimit(long startAllJobTime,
            				 long timeLimitAllJob,
            				 long startCurrentJobTime,
            				 long timeLimitCurrentJob){
		
		// A positive all-job limit takes precedence; the current-job limit is then never checked.
		// Non-positive limits disable a check.
		if(timeLimitAllJob>0){
			boolean ret=(startAllJobTime+timeLimitAllJob<System.currentTimeMillis());
			if(ret){
				if(Error==1)
					System.err.println("Time limit "+timeLimitAllJob/1000+"s reached.");
			}
			return ret;
		}
		
		if(timeLimitCurrentJob>0){
			boolean ret=(startCurrentJobTime+timeLimitCurrentJob<System.currentTimeMillis());
			if(ret){
				if(Error==1)
					System.err.println("Time limit "+timeLimitCurrentJob/1000+"s reached.");
			}
			return ret;
		}
		
		return false;
	}    
    
    static final void fillCoordinates(int atomOrder[],
			  						  double coord[],
			  						  BondTable bt,
			  						  double bondAngles[][],
			  						  MoleculeGraph ms){
		
		
		double point1[]=new double[2];
		double point2[]=new double[2];
		double destpoint[]=new double[2];
		
		int len=atomOrder.length;
		
		// coord holds interleaved x,y pairs and needs at least max(4, 2*len) entries. The first
		// atom sits at the origin and the second one bond length of 1.54 away on the x axis.
		coord[0]=0.0;
		coord[1]=0.0;
		coord[2]=1.54;
		coord[3]=0.0;
		
		
		
		for(int x=2;x<len;x++){
			
			// Angle between the bonds (x-2,x-1) and (x-1,x), looked up by bond index. Consecutive
			// atoms in atomOrder must be bonded.
			double bondangle=bondAngles[bt.getBondIndex(atomOrder[x-2],atomOrder[x-1])][bt.getBondIndex(atomOrder[x-1],atomOrder[x])];
			
			
			point1[0]=coord[(x-2)*2];
			point1[1]=coord[(x-2)*2+1];
			
			point2[0]=coord[(x-1)*2];
			point2[1]=coord[(x-1)*2+1];
			
			setXY(point1,point2,destpoint,bondangle);
			
			
			coord[x*2]=destpoint[0];
			coord[x*2+1]=destpoint[1];
			
			
		}
		
		
		
	}

    static final boolean rectangleCheck(double coordinates[],int len, double expectedratio){
		
		DPoint3 centrumatom = new DPoint3(coordinates[0],coordinates[1],0.0);
        double angle= centrumatom.angle2D(coordinates[2*len-2],coordinates[2*len-1]);

        CTransform3D ctransform = new CTransform3D();
        ctransform.setIdentity();
        ctransform.setRotation(0.0, 0.0, 1.0, -angle);
        ctransform.setRotationCenter(centrumatom);

        transform(coordinates,ctransform);
        
        
        
        // The ±1000 start values assume all coordinates lie inside that range.
        double minX=1000.0;
        double maxX=-1000.0;
        
        double minY=1000.0;
        double maxY=-1000.0;
        
        for(int y=0;y<len;y++){
			double atomX=coordinates[y*2];
			double atomY=coordinates[y*2+1];
			
			if(atomX>maxX)
				maxX=atomX;	
			else if(atomX<minX)
				minX=atomX;
			
			if(atomY>maxY)
				maxY=atomY;	
			else if(atomY<minY)
				minY=atomY;	
		}
        
        
        double ratio=Math.abs((maxX-minX)/(maxY-minY));
        
        
        // Folded to at most 1, so orientation does not matter. A result of true means the box is
        // flatter than expectedratio.
        if(ratio>1.0)
        	ratio=1.0/ratio;
        
              	
        if(ratio<expectedratio)
        		return true;
        else
        		return false;
	}       
    
    /**
     * atoms must already hold six non-null points; only their fields are overwritten.
     */
    static void initHEXAGON(DPoint3 atoms[]){
		
		atoms[0].x=0.0;
		atoms[0].y=0.0;
		atoms[0].z=0.0;

		atoms[1].x=0.0;
		atoms[1].y=1.54;
		atoms[1].z=0.0;

		// Bond length 1.54 with 120° angles: 1.54·cos30° ≈ 1.33368 across, and 1.54 + 1.54·sin30°
		// = 2.31 up.
		atoms[2].x=1.3336791159999999;
		atoms[2].y=2.31;
		atoms[2].z=0.0;

		atoms[3].x=2.6673582319999998;
		atoms[3].y=1.54;
		atoms[3].z=0.0;

		atoms[4].x=2.6673582319999998;
		atoms[4].y=0.0;
		atoms[4].z=0.0;

		atoms[5].x=1.3336791159999999;
		atoms[5].y=-0.77;
		atoms[5].z=0.0;         		
   		
	}    
    
    static void initPENTAGON(DPoint3 atoms[]){
		
		atoms[0].x=0.0;
		atoms[0].y=0.0;
		atoms[0].z=0.0;

		atoms[1].x=0.0;
		atoms[1].y=1.54;
		atoms[1].z=0.0;

		// Bond length 1.54 with 108° angles: 1.54·sin72° ≈ 1.46463, 1.54·cos72° ≈ 0.47586, and
		// 1.46463 + 1.54·sin36° ≈ 2.36981.
		atoms[2].x=1.4646324000000002;
		atoms[2].y=2.01586;
		atoms[2].z=0.0;		

		atoms[3].x=2.3698136;
		atoms[3].y=0.77;
		atoms[3].z=0.0;

		atoms[4].x=1.4646324000000002;
		atoms[4].y=-0.47586;
		atoms[4].z=0.0;         		
   		
	}        
    
    
	/* Returns true if an atom has a NaN coordinate or two atoms nearly coincide. */
	public static boolean checkMolCollapsion(MoleculeGraph molgraph){
    	
    	return checkMolCollapsion(molgraph,null);
    	
    }
	
	
	public static boolean checkMolCollapsion(MoleculeGraph molgraph,int molgraphInfo[]){
		
		int len=molgraph.getAtomCount();
		
		
		for(int x=0;x<len;x++){
			
			MolAtom atom1=molgraph.getAtom(x);
			double mainatomx=atom1.getX();
			double mainatomy=atom1.getY();
			
			// A NaN on the outer atom is reported whatever its flag. So an atom skipped here as
			// atom2 is still caught when it becomes atom1.
			if(Double.isNaN(mainatomx)==true || Double.isNaN(mainatomy)==true){
				return true;
			}
			
			
			// pairs where both atoms carry flag 0x2000 are not checked
			boolean checkstatus1=true;
			
			if(molgraphInfo!=null){
				
				if((molgraphInfo[x] & 0x2000) != 0)
					checkstatus1=false;
				else
					checkstatus1=true;				
			}
			
			
			
			for(int y=x+1;y<len;y++){
				
				MolAtom atom2=molgraph.getAtom(y);
				
				double atom2x=atom2.getX();
				double atom2y=atom2.getY();
				
				
				boolean checkstatus2=true;
				
				if(molgraphInfo!=null){
					
					if((molgraphInfo[y] & 0x2000) != 0)
						checkstatus2=false;
					else
						checkstatus2=true;				
				}				
				
				
				
				
				if(checkstatus1==true || checkstatus2==true){
					
					if(Double.isNaN(atom2x)==true || Double.isNaN(atom2y)==true){
						return true;
					}					
					
					// Coincidence test is a box, not a circle: both |dx| and |dy| must be below
					// 0.0154, which is 1% of the 1.54 bond length.
					if(Math.abs(mainatomx-atom2x)<0.0154 && Math.abs(mainatomy-atom2y)<0.0154)
						return true;
				}
				
				
			}				
			
		}

		return false;
		
	}
	
	
	
	
    static void correctStructure(MoleculeGraph molgraph){
		
		// One tenth of the 1.54 bond length. Successive NaN coordinates get 0, 0.154, 0.308 and so
		// on, so repaired atoms do not land on the same point.
		double distance=0.15400000000000003;
		
		double startx=0.0;
		double starty=0.0;
		int len=molgraph.getAtomCount();
		MolAtom atom1;
		
		
		int x=0;
		do{
			
			atom1=molgraph.getAtom(x);		
			double mainatomx=atom1.getX();
			double mainatomy=atom1.getY();
			boolean changed=false;
			
			if(Double.isNaN(mainatomx)==true){
				atom1.setX(startx);
				startx+=distance;
				changed=true;
			}
			
			if(Double.isNaN(mainatomy)==true){
				atom1.setY(starty);
				starty+=distance;
				changed=true;
			}						

			
			for(int y=x+1;y<len && changed==false;y++){
				
				MolAtom atom2=molgraph.getAtom(y);
				
				double atom2x=atom2.getX();
				double atom2y=atom2.getY();
				
				
				if(Double.isNaN(atom2x)==true){
					atom2.setX(startx);
					atom2x=atom2.getX();
					startx+=distance;
					changed=true;
				}
				
				
				// Loop exits as soon as one change is made, and the outer loop then restarts from
				// atom 0. Each pass repairs at most one atom or pair.
				if(Double.isNaN(mainatomy)==true){
					atom2.setY(starty);
					atom2y=atom2.getY();
					starty+=distance;	
					changed=true;
				}				
				
				
				
				if(Math.abs(mainatomx-atom2x)<0.0154 && Math.abs(mainatomy-atom2y)<0.0154){
					
					// Moves the second atom 0.0154 + 0.154 = 0.1694 along both x and y. That takes
					// it outside the 0.0154 coincidence box around the first atom.
					atom2.setX(mainatomx+0.0154+distance);
					atom2.setY(mainatomy+0.0154+distance);
					changed=true;
				}
					
					
			}			
			
			
			x++;
			// restart the scan from the first atom after any change
			if(changed==true)
				x=0;
			
		}while(x<len);
        
    	
		return;
		
	}  
    
	
	static boolean fragsAtTheSamePlace(MoleculeGraph m1[]){
		
		
		int len=m1.length;
		
		for(int x=0;x<len;x++){
			
			MoleculeGraph m2=m1[x];
			DPoint3 centrum1=m2.calcCenter();
			
			for(int y=x+1;y<len;y++){
				
				MoleculeGraph m3=m1[y];
				
				// Only fragments with the same atom count are compared; centers closer than 0.154
				// count as the same place.
				if(m2.getAtomCount()==m3.getAtomCount()){
				
					DPoint3 centrum2=m3.calcCenter();
					
					double dist=centrum1.distance2D(centrum2);
					
					if(dist<0.154)
						return true;
				
				}
				
			}
			
		}		
		
		return false;
		
	}
	
	
	static void bondCrossArrangement(MoleculeGraph m, int NEED2Dwork[]){
		
		BitSet toberelodedbonds=null;
		BitSet vertical1=null;
		
		
		int bondcount=m.getBondCount();
		
		for(int x=0;x<bondcount;x++){
			
			MolBond mb=m.getBond(x);
			
			MolAtom a1=mb.getAtom1();
			MolAtom a2=mb.getAtom2();
			
			
			int atom1id=m.indexOf(a1);
			int atom2id=m.indexOf(a2);
			
			int atom1state=NEED2Dwork[atom1id];
			int atom2state=NEED2Dwork[atom2id];
			
			// bonds whose both atoms carry flag 0x200000
			if((atom1state & 0x200000)!=0 && (atom2state & 0x200000)!=0){
				
				if(toberelodedbonds==null)
					toberelodedbonds=new BitSet(bondcount);
				
				toberelodedbonds.set(x);
				
				double dist = Math.abs(a1.getX()-a2.getX());
				if(dist<=0.001){
        	    	if(vertical1==null)
        	    		vertical1=new BitSet(bondcount);
        	    	vertical1.set(x);
					
				}
				
			}
			
		}
		
		// move vertical bonds behind the other flagged bonds
		if(vertical1!=null){
			
			MolBond newbonds[]=new MolBond[bondcount];
			
			for(int x=0;x<bondcount;x++){
				newbonds[x]=m.getBond(x);
			}
			
			
			// Clearing the vertical bits leaves only the flagged bonds that are not vertical.
			toberelodedbonds.xor(vertical1);
			
			for (int i = vertical1.nextSetBit(0); i >= 0; i = vertical1.nextSetBit(i + 1)) {

				// Each vertical bond is swapped with the highest-indexed remaining non-vertical
				// flagged bond, and that bond is then cleared, so it is used once. The loop stops
				// once no such bond lies after index i, so vertical bonds only ever move toward
				// the end of the order.
				int switchpos = toberelodedbonds.length()-1;
				
				if ((switchpos <= i))
					break;
				
				toberelodedbonds.clear(switchpos);
				
				MolBond mb=newbonds[i];
				newbonds[i]=newbonds[switchpos];
				newbonds[switchpos]=mb;
								

			}
		
			m.sortBondsAccordingTo(newbonds);
			
		}
		
		return;
		
	}
    
	
    static BitSet getSmallringBondSet(Molecule m){
		
		BitSet b=new BitSet();
		BondTable bt=m.getBondTable();
		
		
		int[][] rings;
		
		
		rings=m.getSSSR();
		
		for(int x=0;x<rings.length;x++){
			int ringsize=rings[x].length;
			
			if(ringsize<8){
				
				for(int z=0;z<ringsize;z++){
					int from=rings[x][z];
					// The modulo adds the ring-closing bond from the last atom back to the first.
					int to=rings[x][ (z+1) % ringsize ];
					int bondindex=bt.getBondIndex(from,to);
					
					b.set(bondindex);
				}
				
			}
			
		}				
		
		return b;
		
	}
	
	
	
	
	/**
	 * Adds atoms and bonds to m and writes new indices into atomMapping, so both arguments are
	 * changed by the call.
	 */
	static boolean cisTransInformationCheck(MoleculeGraph m,MoleculeGraph m2, int atomMapping[],BitSet smallRingbondSet){
		
		
		// add a hydrogen for every bond end that has no mapped atom
		int len=m2.getBondCount();
		
		for(int x=0;x<len;x++){
			
			MolBond mbond1=m2.getBond(x);
			MolAtom a1=mbond1.getAtom1();
			MolAtom a2=mbond1.getAtom2();
			
			int atom1id=m2.indexOf(a1);
			int atom2id=m2.indexOf(a2);
			
			int atom1mapid=atomMapping[atom1id];
			int atom2mapid=atomMapping[atom2id];
			
			
			if(atom1mapid<0 && atom2mapid>=0){
				MolAtom newatom=new MolAtom(1);
				MolBond newbond=new MolBond(newatom,m.getAtom(atom2mapid),1);
				
				m.add(newatom);
				m.add(newbond);
				
				// The atom just added is last, so its index is getAtomCount()-1. The mapping is
				// updated so that the second pass finds it.
				int newpos=m.getAtomCount();
				
				atomMapping[atom1id]=newpos-1;
				atom1mapid=newpos-1;
			}else
				if(atom1mapid>=0 && atom2mapid<0){
					MolAtom newatom=new MolAtom(1);
					MolBond newbond=new MolBond(newatom,m.getAtom(atom1mapid),1);
					
					m.add(newatom);
					m.add(newbond);
					
					int newpos=m.getAtomCount();
					
					atomMapping[atom2id]=newpos-1;
					atom2mapid=newpos-1;
				}
			
		}			
		
		
		// Taken after the hydrogens are added, so bonds to the new atoms also have indices.
		BondTable bt=m.getBondTable();
		
		
		
		for(int x=0;x<len;x++){
			
			MolBond mbond1=m2.getBond(x);
			MolAtom a1=mbond1.getAtom1();
			MolAtom a2=mbond1.getAtom2();
			
			int atom1id=m2.indexOf(a1);
			int atom2id=m2.indexOf(a2);
			
			int atom1mapid=atomMapping[atom1id];
			int atom2mapid=atomMapping[atom2id];
			// Bonds with both ends unmapped get no hydrogen in the first pass and are skipped
			// here.
			if(atom1mapid<0 || atom2mapid<0)
			continue;
			
			
			int bondindex=bt.getBondIndex(atom1mapid, atom2mapid);
			// Only bonds that can carry cis/trans and are not in a ring under 8 atoms are
			// compared. The first mismatch returns false.
			if(m.canBeCT(atom1mapid, atom2mapid,false)==true && smallRingbondSet.get(bondindex)==false){				
				
				
				MolAtom centrumatom1=mbond1.getCTAtom1();
				MolAtom centrumatom2=mbond1.getCTAtom4();
				
				
				if(centrumatom1!=null && centrumatom2!=null){
				
					int st=mbond1.calcStereo2(centrumatom1, centrumatom2);
					
					
					int cmid1=m2.indexOf(centrumatom1);
					int cmid2=m2.indexOf(centrumatom2);
					
					int cmidmapped1=atomMapping[cmid1];
					int cmidmapped2=atomMapping[cmid2];
					
					
					MolBond mbond2=m.getBond(bondindex);
					
					
					if(mbond2.calcStereo2(m.getAtom(cmidmapped1), m.getAtom(cmidmapped2))!=st)
						return false;
					
				}
				
			}		

			
		}
		
		return true;
	}    
    
    
    static void SSSWorkAround(Molecule m){
		
		int len=m.getAtomCount();
		
		for(int x=0;x<len;x++){
			
			MolAtom matom=m.getAtom(x);
			int atno=matom.getAtno();
			
			// A hydrogen with more than one bond gets atomic number 131.
			if(matom.getBondCount()>1 && atno==1){
				
				matom.setAtno(131);
			}			
			
		}
		
	}
    
    
    
    static void SMILES_withID(MoleculeGraph molgraph, int molgraphinfo[]){
		
		
		Molecule molgraphclone = (Molecule)molgraph.clone();
		
		// Works on a clone, so the atom maps of molgraph are left unchanged; each map is the low
		// 16 bits of the info value.
		for(int x=0;x<molgraphclone.getAtomCount();x++){
			
			molgraphclone.getAtom(x).setAtomMap((molgraphinfo[x] & 0xffff ));
			
		}
		

		System.err.println(molgraphclone.toFormat("smiles"));
		
	}      
    
    
    static void saveMoleculeToFile(MoleculeGraph m){
		

		OutputStream ostr=null;

		// The stream creates or truncates save1.sdf in the working directory before conversion.
		// All errors are ignored silently.
		try{ostr=new FileOutputStream("save1.sdf");}catch(IOException e){}
		
		
		Molecule m2=(Molecule)m.clone();
		
		
		byte b[]=null;				
			
		b=m2.toBinFormat("mol");

		
		if(b==null || ostr==null)
			return;
		
		try {
				
				ostr.write(b);
				System.err.println(" mol saved to save1.sdf");
			
		} catch (IOException ex) {
			return;
		} finally {
			try{ostr.close();}catch(IOException e){}
		}
		
		return;
		
    }       
    
    
    
    static void saveMoleculeToFile(MoleculeGraph m, String filename){
		
		
		saveMoleculeToFile(m, false,filename);
		
    }



    // *****************************************************
    // *****     STATIC SUPPORT METHODS             ********
    // *****************************************************

    static void saveMoleculeToFile(MoleculeGraph m, int[] addH_atomIdxes,
				   OutputStream outstream, String molName){
	// With no stream given, the output goes to save.sdf in the working directory.
	if (outstream == null) {
	    try {
		outstream = new
		    FileOutputStream("save.sdf");
	    } catch (IOException ex) {
		
	    }
	}
	
	Molecule mol = (Molecule)m.clone();
	// Atom maps are set to 1-based indices before any atom is removed, so the saved fixed atoms
	// keep their numbers from the full molecule.
	for (int i=mol.getAtomCount()-1;i>=0;i--){
	    mol.getAtom(i).setAtomMap(i+1);
	}
	// Walking backwards keeps the lower indices valid while atoms are removed.
	for (int i=mol.getAtomCount()-1;i>=0;i--){
	    MolAtom a =mol.getAtom(i);
	    if(a.getZ()!=2.000){//not fixed
		mol.removeAtom(a);
	    }
	}
	// The Z value 2.0 is only a fixed marker, so it is cleared before export.
	setZ(mol,0.0);
	mol.setProperty("Name" , molName);
	byte[] ba = mol.toBinFormat("sdf");
	if (ba != null) {
	    try{
		outstream.write(ba);  
	    } catch (IOException ex) {
		
	    }
	    
	}
    }

    static void saveMoleculeToFile(MoleculeGraph mol, boolean onlyFixed,
				   String extraInfo){
	OutputStream outstream = null;
	// The format is the text after the last dot of the path. With no dot, the whole path is used
	// as the format.
	String format = extraInfo.substring(extraInfo.lastIndexOf(".")+1);
	
	try {
	    outstream = new
		FileOutputStream(extraInfo);
	} catch (IOException ex) {
	
	}

	Molecule a =null;
	if(mol instanceof Molecule){
 	    a = (Molecule)mol.clone();
	    for (int i=a.getAtomCount()-1;i>=0;i--){
		a.getAtom(i).setAtomMap(i+1);
	    }
 	    if(onlyFixed){
	    for (int i=a.getAtomCount()-1;i>=0;i--){
		MolAtom atom =a.getAtom(i);
		if(atom.getZ()!=2.000){//not fixed
		    a.removeAtom(atom);
		}
	    } 
	    }
 	    setZ(a,0.0);
	    if(a.getDim()<2)
		a.setDim(2);
	    byte[] ba = a.toBinFormat(format);
	    if (ba != null) {
		try{
		    outstream.write(ba);  
		    System.err.println(" mol saved to "+extraInfo);
		} catch (IOException ex) {
		    
		}
	    }
	}else{
	    // saves the coordinates to extraInfo as a cyclic chain molecule
	    int natom =  mol.getAtomCount();
	    // Coordinates are interleaved: x at 2*i, y at 2*i+1.
	    double[] domain = new double[natom*2];
	    for(int i=0;i<natom;i++){
		MolAtom atom = mol.getAtom(i);
		domain[i*2] = atom.getX();
		domain[i*2+1] = atom.getY();
	    }
	    doubleArray_toMolecule(domain,extraInfo);
	}
    }


    // transforms the coordinates into a cyclic chain molecule and saves it
    static void doubleArray_toMolecule(double[] domain,String path){
	Molecule mol = new Molecule();
	int n = domain.length / 2;
	for (int atomIndex=0;atomIndex < n;++atomIndex){
	    mol.add(new MolAtom(domain[atomIndex*2],domain[atomIndex*2+1]));
	}
	
	// Bonding atom i to (i+1) % n closes the ring. With n = 3 the bonds are 0-1, 1-2 and 2-0. With
	// one atom, the single bond joins the atom to itself.
	for (int atomIndex=0;atomIndex < n;++atomIndex){
	    MolAtom a1 = mol.getAtom(atomIndex);
	    MolAtom a2 = mol.getAtom((atomIndex+1) % n);
	    MolBond b = new MolBond(a1,a2);
	    mol.add(b);
	}
	saveMoleculeToFile(mol,false,path);
    }


    /**
     *  Returns the molecule's name, id or SMILES representation.
     */
    static String getInfo(MoleculeGraph m){
	String smiles = null;
	try{
	    Molecule mc = (Molecule)m;
	    for(int i=0;i<mc.getPropertyCount();i++){
		String key = mc.getPropertyKey(i);
		// The first property in property order whose key contains "name" or "id" anywhere wins, so
		// a key such as "solid" also matches.
		if(key.indexOf("name")!=-1){
		    return mc.getProperty(key);
		}else if(key.indexOf("id")!=-1){
		    return mc.getProperty(key);
		}
		
	    }
	    SmilesExport se = new SmilesExport();
	    smiles = mc.toFormat("smiles:S");
	}catch(Exception ex){
	    smiles = "The molecule cannot be represented as SMILES";
	}
	return smiles;
    }

    /**
     *  <p>Prints flag.
     * @see beldetia.struc.MolAtom
     */
    static void printAtomFlags(int[] flags,int[] stereoIDs){
	for (int i=0;i<flags.length;i++){
	    int flag = flags[i];
	    int parity = 0,id = 0;
	    if(stereoIDs!=null){
		// The low 16 bits and the high 16 bits of each entry are printed separately.
		parity = stereoIDs[i] & 0xffff;
		id     = stereoIDs[i] >> 16;
	    }
	    System.err.println((i+1)+ " id "+parity + " stereoID "+ id + " " +
			(((flag & (0x01 ))!=0)?"RINGATOM ":"")+
			(((flag & (0x80 ))!=0)?"BRANCHSTART ":"")+
			(((flag & (0x02 ))!=0)?"CHAINATOM ":"")+
			(((flag & (0x04 ))!=0)?"TERMINALATOM ":"")+
			(((flag & (0x08 ))!=0)?"STEREOATOM ":"")+
			(((flag & (0x400))!=0)?"STEREO_FIXED ":"")+
			(((flag & (0x10 ))!=0)?"LONEATOM ":"")+
			(((flag & (0x20 ))!=0)?"SMALLFRAG ":"")+
			(((flag & (0x1000))!=0)?"LONEDBSTEREO ":"")+
			(((flag & (0x200))!=0)?"FIXED_AT_PARTIALCLEAN ":"")+
			(((flag & (0x800))!=0)?"PARTIALLY_FIXED ":"")+
			(((flag & (0x40 ))!=0)?"DEGENERATE ":"")+
			(((flag & (0x40000))!=0)?"LONGESTCHAIN ":""));
	}
    }
    /**
     *  <p>Prints flag.
     * @see beldetia.struc.MolAtom
     */
    static void printAtomFlags(int flag){
	System.err.println(" "+
			(((flag & (0x01 ))!=0)?"RINGATOM ":"")+
			(((flag & (0x80 ))!=0)?"BRANCHSTART ":"")+
			(((flag & (0x02 ))!=0)?"CHAINATOM ":"")+
			(((flag & (0x04 ))!=0)?"TERMINALATOM ":"")+
			(((flag & (0x08 ))!=0)?"STEREOATOM ":"")+
			(((flag & (0x400))!=0)?"STEREO_FIXED ":"")+
			(((flag & (0x10 ))!=0)?"LONEATOM ":"")+
			(((flag & (0x20 ))!=0)?"SMALLFRAG ":"")+
			(((flag & (0x1000))!=0)?"LONEDBSTEREO ":"")+
			(((flag & (0x200))!=0)?"FIXED_AT_PARTIALCLEAN ":"")+
			(((flag & (0x800))!=0)?"PARTIALLY_FIXED ":"")+
			(((flag & (0x40 ))!=0)?"DEGENERATE ":"")+
			(((flag & (0x40000))!=0)?"LONGESTCHAIN ":""));
    }


    static void fixedAtomIdxes(MoleculeGraph mol){
	StringBuffer sb = new StringBuffer("Fixed atom indexes :");
	for(int i=0;i<mol.getAtomCount();i++){
	    if(isFixed(mol.getAtom(i)))
		sb.append(""+(i+1)+" ");
	}
	System.err.println(sb.toString());
    }

    static boolean isFixed(MolAtom a){
	return a.getZ()==2.000;
    }


    /**
     *  <p>Prints the internal angles around the given atom.
     */
    static void printIntAng(int atom,MoleculeGraph m,double[][] intAng){
	int[][] ctab = m.getCtab();
	BondTable bt = m.getBondTable();
	int[] nb1 = ctab[atom];
	for(int i=0;i<nb1.length;i++){
	    for(int j=0;j<nb1.length;j++){
		printIntAng(nb1[i],atom,nb1[j],m,intAng);
	    }
	}
    }


    /**
     *  <p>Prints the internal angle a1-atom-a2 if both bonds exist.
     */
    static void printIntAng(int a1,int atom,int a2,MoleculeGraph m,double[][] intAng){
	BondTable bt = m.getBondTable();
	int b1 = bt.getBondIndex(a1,atom);
	int b2 = bt.getBondIndex(atom,a2);
	if((b1>=0)&&(b2>=0))
	    System.out.println((a1+1)+"-"+(atom+1)+"-"+(a2+1)+" "+intAng[b1][b2]);	
    }




    /**
     *  <p>Prints the internal angles between the atom-a1 bond and the other bonds of the atom.
     */
    static void printIntAng(int atom,int a1,MoleculeGraph m,double[][] intAng){
	int[][] ctab = m.getCtab();
	BondTable bt = m.getBondTable();
	
	int[] nb1 = ctab[atom];
	int b1 = bt.getBondIndex(atom,a1);
	for(int i=0;i<nb1.length;i++){
	    if(nb1[i] != a1){
		int b2 = bt.getBondIndex(atom,nb1[i]);
		System.out.println((a1+1)+"-"+(atom+1)+"-"+(nb1[i]+1)+" "+intAng[b1][b2]);
	    }
	}
    }

    /**
     *  <p>Prints, for each atom, the internal angles relative to its first neighbour.
     */
    static void printIntAng(MoleculeGraph m,double[][] intAng){
	int[][] ctab = m.getCtab();
	BondTable bt = m.getBondTable();
	for(int i=0;i<ctab.length;i++){
	    int[] nb1 = ctab[i];
	    // Assumes every atom has at least one neighbour, since nb1[0] is read unguarded.
	    int b1 = bt.getBondIndex(i,nb1[0]);
	    for(int j=1;j<nb1.length;j++){
		int b2 = bt.getBondIndex(i,nb1[j]);
		System.out.println((nb1[0]+1)+"-"+(i+1)+"-"+(nb1[j]+1)+" "+intAng[b1][b2]);
	    }
	}
    }

    static void printBitSetVector(Vector ordering){
	for(int i=0;i<ordering.size();i++){
	    BitSet bs = (BitSet)ordering.get(i);
	    System.err.println(""+i+"th "+bs);
	}
    }

    static void print(int[][] ctab){
	for(int i=0;i<ctab.length;i++)
	    print(ctab[i]);
    }

    static void print(int[] arr){
	for(int i=0;i<arr.length;i++)
	    System.err.print(arr[i]+" ");
	System.err.println();
    }

    static void print(boolean[] arr) {
	for(int i=0;i<arr.length;i++)
	    if(arr[i]) {
		System.err.print(i+" ");
	    }
	System.err.println();
    }

    static void print(MolAtom[] arr,MoleculeGraph m) {
	for(int i=0;i<arr.length;i++)	    
	    System.err.print(m.indexOf(arr[i])+" ");
	System.err.println();
    }

    static void printZ(MoleculeGraph m) {
	for(int i=0;i<m.getAtomCount();i++){
	    MolAtom a = m.getAtom(i);	    
	    System.err.println(i+" "+a.getZ());
	}
    }

    static void print(double[] jetregek){
	for(int i=0;i<jetregek.length;i++)
	    System.err.print(jetregek[i]+" ");
	System.err.println();
    }

    static void print(double[][] jetregek){
	for(int i=0;i<jetregek.length;i++){
	    for(int j=0;j<jetregek[i].length;j++)
		System.err.print(jetregek[i][j]+" ");
	    System.err.println();	    
	}
    }


    static void printBond(int b,MoleculeGraph m) {
	MolBond mb = m.getBond(b);
	System.err.println(m.indexOf(mb.getAtom1())+1 +
			   "-"+(m.indexOf(mb.getAtom2())+1));	
    }

    static void printDoubleCol(double[] domain,int N){
	int Nloop = N;
	// N <= 0 means print every x,y pair in the array.
	if(Nloop<=0)
	    Nloop = domain.length / 2;
	for(int i=0;i<Nloop;i++)
	    System.err.println(domain[i*2]+" "+domain[i*2+1]);
	System.err.println();
    }

    static void printset(long longcode){
	long bit = 1;
	// Prints the index of every set bit from 0 to 63.
	for(int i=0;i<64;i++){
	    if( (bit & longcode) == bit)   
		System.err.print(""+i+ " ");
	    bit <<= 1;
	}
	System.err.println();
    }


    static void printFixedIdxes(MoleculeGraph mol){
	System.err.println("Fixed indexes ");
	for(int i = mol.getAtomCount()-1;i>=0;i--){
	    MolAtom a = mol.getAtom(i);
	    if(a.getZ()==2.000){
		System.err.print((i+1)+" ");
	    }
	}
	System.err.println();
    }

    static String toString(Object[] parts){
	StringBuffer sb = new StringBuffer();
	for(int i=0;i<parts.length;i++)
	    sb.append(" "+parts[i]);
	return sb.toString();
    }

    static String toString(IntVector iv){
	StringBuffer sb = new StringBuffer();
	for(int i=0;i<iv.size();i++)
	    sb.append(" "+(iv.get(i)+1));
	return sb.toString();
    }

    /**
     *  <p>Returns a string representation of the flag for cis trans.
     */
    static String toStringCT(int atomflags){
	// Bits 0x80 and 0x40 both set give CISTRANS, 0x80 alone gives CIS, 0x40 alone gives TRANS.
	int mask = 0xc0;
	int val = atomflags & mask;
	String s = (val == mask)?"CISTRANS":
	    ((val == 128)?"CIS":((val == 64)?"TRANS":""));
	return s;
    }

	//
	// Floyd-Warshall all-pairs shortest paths
	//
	private static void distanceMatrix(BondTable bt, int[][] dist, int[][] pred ) {
		int n = bt.getAtomCount();

		for (int i = 0; i < n; i++ ) {
			for (int j = i+1; j < n; j++) {
				if (bt.getBondIndex(i,j) != -1) {
					dist[i][j] = 1;
					dist[j][i] = 1;
					pred[i][j] = i;
					pred[j][i] = j;
				} else {
					// n stands for "unreachable". Any real path has at most n-1 bonds, and n + n
					// cannot overflow an int.
					dist[i][j] = n;
					dist[j][i] = n;
					pred[i][j] = -1;
					pred[j][i] = -1;
				}
			}
		}

		// The outer index i is the intermediate atom, so paths through atoms 0..i are final before
		// i advances.
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				for (int k = 0; k < n; k++) {
					int dikj = dist[k][i] + dist[i][j];
					if (dikj < dist[k][j]) {
						dist[k][j] = dikj;
						pred[k][j] = pred[i][j];
					}
				}
			}
		}
	}

	/**
	 * Fills path from 'to' back to 'from' and returns how many entries were written. path needs
	 * room for up to n atoms.
	 */
	private static int getPath(int from, int to, int[] path, int[][] pred) {
		int n = 0;
		while((pred[from][to] != -1) && (from != to) ) {
			path[n++] = to;
			to = pred[from][to];
		}
		path[n++] = from;
		return n;
	}


    public static void printMol(MoleculeGraph m) {
	System.err.println(m);
	System.err.println("Dim "+m.getDim());
	System.err.println("Atoms :"+ m.getAtomCount());
	System.err.println("Bonds :"+ m.getBondCount());
	for(int i=0;i<m.getAtomCount();i++){
	    MolAtom a = m.getAtom(i);
	    System.err.println(i+" atom "+a.toString()+" "+a.getLocation());
	}
	for(int i=0;i<m.getBondCount();i++){
	    MolBond b = m.getBond(i);
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();	    
	}
    }



  /**
   * Energy function for the partial clean. domain holds interleaved x,y coordinates, and atoms
   * marked in 'fixed' receive no gradient.
   */
  private class PartialOptimization extends FRPRMinimalization {

      private static final int WEIGHT_OF_BONDLENGTH    = 20;
      private static final int WEIGHT_OF_DISTANCE      = 5;
      private static final int WEIGHT_OF_RINGSYMM      = 20;
      private static final int WEIGHT_OF_REALTIVEFIX   = 1000;
	private static final double CCLENGTH =  1.54;
	private static final double  DIST_LIMIT = 3;
	/**
	 * This is (DIST_LIMIT * CCLENGTH)^2 = (3 * 1.54)^2 = 4.62^2 = 21.3444. It is compared against
	 * squared distances so no sqrt is needed.
	 */
	private double distLimit = 21.3444;
	private int[] eP1;
	private int[] eP2;
	private BondTable btab;
	private boolean[] fixed; 
	private  int[][] rings;
	private  double[] idealR;
	private double[] centersX;
	private double[] centersY;
	private int[] feP1;
	private int[] feP2;
	private double[] idealDistance;

	@Override
	double f(double [] domain) throws Exception{

		double energy_lengths = 0;
                double energy_dist = 0;
                double energy_rings = 0;
		double energy_fixfixDist = 0;
		
		int bondNum = eP1.length;
		
		/**
		 * bond length 
		 **/
		double dx = 0,dy =0,abshossz = 0;
		for(int i=0;i<bondNum;i++){
		    int e1 = eP1[i];
		    int e2 = eP2[i];
		    dx = domain[e1*2]-domain[e2*2];
		    dy = domain[e1*2+1]-domain[e2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    // Squared deviation from the 1.54 C-C bond length.
		    dx = abshossz-CCLENGTH;
		    energy_lengths += dx*dx;
		}
	    
		/**
		 * general distance term
		 **/
		int natom = domain.length/2;
		for(int i=0;i<natom;i++){
		    for(int k=i+1;k<natom;k++){
			// Only non-bonded pairs repel, and only when closer than 4.62.
			if(btab.getBondIndex(i,k)<0){
			    dx = domain[i*2]-domain[k*2];
			    dy = domain[i*2+1]-domain[k*2+1];
			    abshossz = dx*dx+dy*dy;
			    if(abshossz!=0){
				if(abshossz<distLimit){
				    energy_dist += (1/abshossz);
				}
			    }else{
				// Two non-bonded atoms at the same point would make 1/r^2 infinite.
				throw new Exception("division by zero: In optimization f function elements "+i+" "+k);	                        
			    }
			}
		    }
		}
		
		/**
		 * ring symmetry
		 **/
		
		if(rings!=null){
		    int nrings = rings.length;
		    for(int ringidx = 0;ringidx<nrings;ringidx++){
			int[] ring = rings[ringidx];
			int ringlen = ring.length;
			double center_x = 0, center_y = 0;
			for(int i=0;i<ringlen;i++){
			    int atomidx = ring[i];
			    center_x += domain[atomidx*2];
			    center_y += domain[atomidx*2+1];
			}
			center_x /= ringlen;
			center_y /= ringlen;
			// The centres are cached for df, which reads them without recomputing. f must
			// therefore be evaluated on the same domain before df.
			centersX[ringidx] = center_x;
			centersY[ringidx] = center_y;
		    }
		    for(int ringidx = 0;ringidx<nrings;ringidx++){
			int[] ring = rings[ringidx];
			double realCirc_totalErr = 0;
			for(int i=0;i<ring.length;i++){
			    int atomidx = ring[i];		   
			    double derr_x = domain[atomidx*2]-centersX[ringidx];
			    double derr_y = domain[atomidx*2+1]-centersY[ringidx];
			    double norma = Math.sqrt(derr_x*derr_x+derr_y*derr_y)-idealR[ringidx];
			    realCirc_totalErr += (norma*norma);
			}
			// The ring weight is applied per ring. The other weights are applied to the totals
			// below.
			energy_rings += (realCirc_totalErr*WEIGHT_OF_RINGSYMM);
		    }
		}
		/**
		 * therms representing distances between given fix atoms
		 **/
                int fixfixNum = feP1==null?0:feP1.length;
		for(int i=0;i<fixfixNum;i++){
		    int e1 = feP1[i];
		    int e2 = feP2[i];
		    dx = domain[e1*2]-domain[e2*2];
		    dy = domain[e1*2+1]-domain[e2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    dx = abshossz-idealDistance[i];
		    energy_fixfixDist += dx*dx;
		}
		


		energy_fixfixDist *= WEIGHT_OF_REALTIVEFIX;
		energy_lengths *= WEIGHT_OF_BONDLENGTH;
		energy_dist *= WEIGHT_OF_DISTANCE; 
		return energy_lengths+energy_dist+energy_rings;
	}
		
	@Override
	double[] df(double domain[],double dfdomain[]){
	    
		double dx,dy,abshossz;

		/**
		 * bond length 
		 **/
		int bondNum = eP1.length;
		// Gradient of W*(r-L)^2 with respect to x1 is 2W*(r-L)*dx/r. Atom 2 gets the opposite
		// sign.
		double bond_energy =2*WEIGHT_OF_BONDLENGTH;
		for(int i=0;i<bondNum;i++){
		    int idx1 = eP1[i];
		    int idx2 = eP2[i];
		    dx = domain[idx1*2]-domain[idx2*2];
		    dy = domain[idx1*2+1]-domain[idx2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    double multiplier = bond_energy*(abshossz-1.54)*(1/abshossz);
		    abshossz = (multiplier)*dx;
		    dy = (multiplier)*dy;
		    // Contributions are added to dfdomain, never assigned, so the caller must pass a
		    // zeroed array.
		    if(!fixed[idx1]){
			dfdomain[idx1*2] += abshossz;
			dfdomain[idx1*2+1] += dy;
		    }
		    if(!fixed[idx2]){
			dfdomain[idx2*2] -= abshossz;
			dfdomain[idx2*2+1] -= dy;
		    }	
		}


		/**
		 * general distance term
		 **/
		int natom = domain.length/2;
		
		// Equals -2 * WEIGHT_OF_DISTANCE. The derivative of 5/r^2 with respect to x1 is
		// -10*dx/r^4, and abshossz here already holds r^2.
		double dist_energy = -10;
		for(int i=0;i<natom;i++){
		    for(int k=i+1;k<natom;k++){
			// Pairs where both atoms are fixed are skipped because neither would move.
			if(btab.getBondIndex(i,k)<0 && (!fixed[i] || !fixed[k])){
			dx = domain[i*2]-domain[k*2];
			dy = domain[i*2+1]-domain[k*2+1];
			abshossz = dx*dx+dy*dy;
			if(abshossz<distLimit){
			    double multiplier = dist_energy/(abshossz*abshossz) ;
			    abshossz = multiplier*dx;
			    dy = multiplier*dy;
			    if(!fixed[i]){
				dfdomain[i*2] += abshossz;
				dfdomain[i*2+1] += dy;	
			    }
			    if(!fixed[k]){
				dfdomain[k*2] -= abshossz;
				dfdomain[k*2+1] -= dy;	
			    }				    
			}
			}
		    }
		}
		
		
		/**
		 * ring symmetry
		 **/
		
		double ringsym_energy =2*WEIGHT_OF_RINGSYMM;
		if(rings!=null){
		    int nrings = rings.length;
		    for(int ringidx = 0;ringidx<nrings;ringidx++){
			int[] ring = rings[ringidx];
			
			int ringlen = ring.length;
			// Moving one atom also moves the ring centre by 1/ringlen of that step, hence the
			// factor. A six-membered ring gives 40 * 5/6, about 33.3.
			double multiplier = ringsym_energy * (ringlen-1)/ringlen;
			double center_x = centersX[ringidx];
			double center_y = centersY[ringidx];
			for(int ralidx=0;ralidx<ringlen;ralidx++){
			    int atomidx = ring[ralidx];
			    if(!fixed[atomidx]){
				dx = domain[atomidx*2]-center_x;
				dy = domain[atomidx*2+1]-center_y;
				double distI = Math.sqrt(dx*dx+dy*dy);
				// An atom sitting on the centre would divide by zero, so EPS is used instead.
				if(distI == 0.0)
				    distI = EPS;
				double dN = multiplier*(distI-idealR[ringidx])/distI;
				abshossz = dN*dx;
				dy = dN*dy;
				
				dfdomain[atomidx*2] +=  abshossz ;
				dfdomain[atomidx*2+1] +=  dy;
				
			    }			    
			}			
		    }
		}
		/**
		 * therms representing distances between given fix atoms
		 **/
		int fixfixNum = feP1==null?0:feP1.length;
		// Same form as the bond term, pulling each fixed pair towards idealDistance[i] with weight
		// 2 * 1000.
		double energy_weight = 2*WEIGHT_OF_REALTIVEFIX;
		for(int i=0;i<fixfixNum;i++){
		    int e1 = feP1[i];
		    int e2 = feP2[i];
		    dx = domain[e1*2]-domain[e2*2];
		    dy = domain[e1*2+1]-domain[e2*2+1];
		    abshossz = Math.sqrt(dx*dx+dy*dy);
		    double multiplier = energy_weight*((abshossz-idealDistance[i])*(1/abshossz));
		    abshossz = (multiplier)*dx;
		    dy = (multiplier)*dy;
		    if(!fixed[e1]){
			dfdomain[e1*2] += abshossz;
			dfdomain[e1*2+1] += dy;
		    }
		    if(!fixed[e2]){
			dfdomain[e2*2] -= abshossz;
			dfdomain[e2*2+1] -= dy;
		    }
		}
		return dfdomain;
	}

  }

}
