package beldetia.marvin.modules;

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

}
