/*
 * Turns a molecule, query molecule or reaction into one SMILES or SMARTS line, optionally followed
 * by a name and property columns or compressed into Base64 text. Options read by parseOption set
 * instance flags; convert calls toSMILES, which rejects features the chosen format cannot hold,
 * prepares a copy through preconvert and passes each molecule to singleMolToSMILES. That method
 * fills a chain of instance arrays in a fixed order: a bond-flag matrix, ranks and a depth-first
 * atom order with one flag word per position, ring-closure numbers, a SMILES bond numbering,
 * tetrahedral and double-bond stereo tables, and finally the text. Each step reads the arrays the
 * earlier steps left, so the fields describe only the most recently converted molecule. Reactions
 * are written component by component through a second exporter that is given the same options.
 */
package beldetia.marvin.io.formats.smiles;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.EnumeratorFactory;
import beldetia.struc.QueryBond;
import beldetia.marvin.util.CleanUtil;
import java.util.BitSet;
import java.math.BigInteger;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.base64.Base64OutputStream;
import beldetia.marvin.modules.GraphInvariants;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;
import beldetia.util.SmilesCompressor;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SMILES exporter class
 * 
 */
public class SmilesExport extends MolExportModule implements StereoConstants {
    private static final Logger logger = Logger.getLogger(SmilesExport.class.getName());

    private static final Level FINE = Level.FINE;

    private static final Level FINEST = Level.FINEST;

    //debug switches

    private static boolean DEBUG_UNCROWD = false;

    /**
     * Like the other debug switches, this takes effect only when the logger also accepts FINE or
     * FINEST output; grabDBSActiveBonds and initStereo2 test both before logging.
     */
    private static boolean DEBUG_DB_FLAGS = true;

    private static boolean DEBUG_DB_EXPORT = false;

    private static boolean DEBUG_RINGATOMS = false;
    
    //SMILES generation flags
    private static final int FFINAL = 0x1; 

    /**
     * Bit values of the flag word kept in dbsActiveBonds[row][0]. The methods below test these
     * bits as literals, for example 0x2 for FACTIVE and 0x4 for FDOUBLE, and flagsToString prints
     * the same names, so a change here must also be made in those literals.
     */
    private static final int FACTIVE = 0x2; 

    private static final int FDOUBLE = 0x4; 

    private static final int FTERMINAL = 0x8;

    private static final int FRING = 0x10;

    private static final int FBETWEEN = 0x20;

    static final int FSMARI = 0x40;

    /**
     * Equal to the literal ring-size limit 8 that canonicalize and grabDBSActiveBonds use to treat
     * a ring as small.
     */
    private static final int SMALL_R_SIZE = 8;

    private static final int FWARIBO = 0x80;

    private static final int FSLASH = 0x100; //has forward slash

    private static final int FUNSPEC = 0x200;

    private static final int FDEFAULT = 0x400;

    private static final int FCARE = 0x800;

    private static final int FFSBON1 = 0x1000;

    private static final int FFSBON2 = 0x2000;

    private static final int FALLEN = 0x4000;

    private static final int FN1HV = 0x8000;

    private static final int FN2HV = 0x10000;

    static final int FCXCIS = 0x20000;
    static final int FCXTRANS = 0x40000;

    private static final int FNRPDB = 0x80000;

    static final int FDBINACTIVE = 0x100000;
    
    
    /**
     * Union of the two cis/trans marker bits, 0x60000, the same mask that removeFCXCTFlag and the
     * chain pass of grabDBSActiveBonds write as a literal.
     */
    static final int CISTRANS = FCXCIS | FCXTRANS;

    // dfs order markers

    static final int H_ORDER = 0x7fffffff; // atom H

    /**
     * The order markers sit just below Integer.MAX_VALUE, so they sort after any real atom index
     * when ligand orders are compared.
     */
    static final int LP_ORDER = 0x7ffffffe; // for atom lone pair

    static final int ALLENIC_IMPL_H2 = 0x7ffffffd;
    
    /**
     * Flat n-by-n matrix filled by createBtab2: entry [a*n+b] holds the masked flag word of the
     * bond between atoms a and b, or -1 when there is no bond. Its low four bits give the bond
     * type read throughout the DFS and the writer.
     */
    int[] origBtab2;

    //this is the true order of atoms
    int[] smilesAtoms;
        
    /**
     * Per molecule atom, one slot per neighbour: the partner atom of each ring closure written at
     * that atom, -1 where a slot is unused. closeRings fills it in the same slot order as
     * ringNumbers.
     */
    int[][] ringAtoms;
    
    //when ring closure occurs
    int[][] ringNumbers;
    
    //The actually converted molecule.
    MoleculeGraph molecule;
    
    /**
     * Adjacency lists of the converted molecule, taken from getCtab in singleMolToSMILES; it is
     * indexed by molecule atom, unlike smiCtab.
     */
    private int[][] origCtab;

    private BondTable origBtab;

    /**
     * Adjacency in SMILES positions: smiCtab[p] lists the positions of the neighbours of the atom
     * written at position p, sorted in descending order.
     */
    int[][] smiCtab;

    /**
     * Inverse of smilesAtoms: ctab2smi[atom] is the position at which that molecule atom is
     * written.
     */
    int[] ctab2smi;

    private static final int H_OFFSET = 10;

    /**
     * One row per SMILES bond index: [0] flag word, [1] and [2] end atoms with the earlier-written
     * one first, [3] and [4] neighbour counters per end, [5] and [6] reference bond indices per
     * end, [7] ring-closure slot, [8] number of SSSR rings holding the bond.
     */
    int[][] dbsActiveBonds;

    /**
     * Filled only when double-bond stereo output is off; it marks bonds on SSSR rings and stands
     * in for the ring bit 0x10 of dbsActiveBonds when the writer decides about aromatic bonds.
     */
    private boolean[] ringbond;

    /**
     * Per SMILES position, the slash recipe from writeRecipe for the bond leading into that atom:
     * bit 1 write a slash, bit 2 write '/' rather than '\\', bit 4 append '?'.
     */
    private int[] dbsActiveAtoms;

    /**
     * The same recipe bits as dbsActiveAtoms, but per ring-closure slot of each position, for
     * slashes written in front of ring-closure digits.
     */
    private int[][] dbsActiveRingAtomFlags; 

    /**
     * Bits of each atomFlags entry as determineSmilesAtomOrder sets them: 1 aromatic, 2 query
     * aromaticity present, 4 opens a branch, 8 closes a branch, 16 ends a fragment, 32 and 64 open
     * and close a parenthesised group. The code uses these values as literals.
     */
    private static final long F_AROMATIC = 1;

    private static final long F_QUERYAROM = 2; // query aromatic support

    static final long F_BEGINBRANCH = 4; 

    static final long F_ENDBRANCH = 8;

    static final long F_ENDFRAG = 16; 

    private static final long F_BEGINCLG = 32;

    private static final long F_ENDCLG = 64;

    /**
     * The bond to the next written atom is stored as (type + 1) shifted left by this amount; for a
     * double bond, type 2 gives 3 << 7 = 384, and generateSmilesString reads (flag >> 7) & 0xf and
     * subtracts one to get 2 back.
     */
    private static final int BOND_SHIFT = 7;

    /**
     * One entry per SMILES position. It first receives initial invariants from makeInitial, is
     * used by canonicalize as the invariant array, and is then overwritten position by position
     * with the flag words of determineSmilesAtomOrder.
     */
    long[] atomFlags;

    /**
     * Branch nesting depth per SMILES position, computed by initStereo1 from the branch open and
     * close bits.
     */
    private int[] branchDepth;
        
    /**
     * Both are cleared by option '0'; wrparinfo is recomputed for every molecule from wrparEnabled
     * and checkParityPossibility.
     */
    private boolean wrdbsEnabled = true;
    private boolean wrparEnabled = true;

    boolean wrparinfo = true;
    boolean uniqueFormat = false;
    /**
     * Passed on to getStereo2 when double-bond stereo is read; a "smarts" format turns it off in
     * open, while options 'q' and 'u' turn it on.
     */
    private boolean gInvCheck = true;
    private boolean parityAndCTinCanon = true;
    boolean querySmarts = false;
    private boolean forceQuerySmarts = false; 
    boolean writeMolName = false;
    private boolean setTerminalAtomArom = false;

    private static final int TYPE_MASK = 15;

    /**
     * Bond type codes as found in the low four bits (TYPE_MASK) of a bond flag word; appendBond
     * writes 5 as "-,=", 6 as "-,:", 7 as "=,:" and 0 as "~".
     */
    private static final int AROMATICB = 4;
    private static final int SINGLE_OR_AROMATIC = 6;
    private static final int DOUBLE_OR_AROMATIC = 7;
    private static final int SINGLE_OR_DOUBLE = 5;
    private static final int ANYBOND = 0;
    private static final int ANY = 131;
    private static final int AROMATICA = 1;
    private static final int ALIPHATIC = 2;
    private static final int QUERY_STR = 16;

    /**
     * Option 'h': explicit hydrogens are folded into query-string H counts by
     * convertExplicitHToHCount before export.
     */
    private boolean convExpToHCount = false;
    private boolean simplestForm = false;
    boolean compress = false;
    SmilesCompressor compressor = null;
    private boolean ignoreMaps = true;
    private boolean writeHeader = true;
    
    /**
     * Property names from option 'T'; open turns them into a header line and convert appends the
     * values of each record in the same order.
     */
    String[] incFields = null;
    private boolean queryBondStrRearrange = false;
    /**
     * smilesBondIdx maps a molecule bond index to its SMILES bond index; smiToOrigBondIdx is its
     * inverse, built right after it in singleMolToSMILES.
     */
    int[] smilesBondIdx = null;
    int[] smiToOrigBondIdx = null;
    
    /**
     * Set by option 'I'; -1 lets the depth-first walk start at the lowest-ranked atom.
     */
    private int startingIndex = -1;

    /**
     * Query aromaticity of each atom before the SMARTS path marks atoms, and the bonds whose query
     * strings were flipped; restoreMolecule uses both to undo those changes after the text is
     * written.
     */
    private int[] originalQueryAromaticity = null;
    private boolean[] flipQueryString = null;

    /**
     * Cleared by convert; when true, the feature checks and appendBond follow CXSMILES rules, for
     * example allowing bond type 9.
     */
    boolean cx = false;

    private GraphInvariants grinv = new GraphInvariants();

    static {
        // Loads the GraphInvariants class when this class is initialised; a failure is only
        // printed to standard error.
        try {
            Class.forName("beldetia.marvin.modules.GraphInvariants");
        }   
        catch(Exception e) {
            System.err.println("could not load module from SmilesExport: "+e.getMessage());
        }
    }
    
    /**
     * Rigor levels compared with SMILES_strictness: any value above 1 enables the feature checks
     * in toSMILES and generateSmilesString, and 7 or more adds the check in grabDBSActiveBonds
     * that rejects a non-stereo double bond between active cis/trans bonds.
     */
    public static final int FULL_FLEXIBLE = 1;

    public static final int ATOM_AND_MOL_CHECK = 5;

    public static final int DBSTEREOCHECK = 7;
    
    private int SMILES_strictness = 5;
    /**
     * Also set by the 'r' option and to FULL_FLEXIBLE by 'S'; migrateOptions copies it into the
     * nested reaction exporter.
     */
    public void setSMILESExportRigor(int rigor)
    {
         SMILES_strictness = rigor;
    }
    
    public int getSMILESExportRigor() { return SMILES_strictness; }
    
    
    public boolean isCleanable() {
        return false;
    }

    /**
     * A plain SMILES atom fails on everything CXSMILES cannot express plus any nonzero stereo
     * group type, which only the extended format can carry.
     */
    static boolean hasNonSupportedSmilesAtomFeature(MolAtom atom) {
        return CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(atom) || atom.getStereoGroupType()!=0;
    }

    static boolean hasNonSupportedSmartsAtomFeature(MolAtom atom) {
        return CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(atom) || atom.getStereoGroupType()!=0;
    }

    /**
     * Sgroups are scanned from last to first; a multicenter group with a non-coordinate bond, any
     * molecule-level feature CXSMILES cannot hold, or an atom found by hasRGAttachAtom makes plain
     * SMILES impossible.
     */
    static boolean hasNonSupportedSmilesMolecularFeature(Molecule mol) {
        //extra checks for the basic smiles export only, not needed in cxsmiles. 
        for (int i=mol.getSgroupCount()-1; i>=0; i--) {
            Sgroup sg =  mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup)sg).hasNonCoordinateBond()) return true;
        }
        if (CxsmilesExport.hasNonSupportedCxsmilesMolecularFeature(mol)) {
            return true;
        }
        if (hasRGAttachAtom(mol)) {
            return true;
        }
        return false;
    }

    /**
     * SMARTS fails on the CXSMARTS molecule-level checks and on the same atom code that
     * hasRGAttachAtom looks for.
     */
    static boolean hasNonSupportedSmartsMolecularFeature(Molecule mol) {
        if (CxsmilesExport.hasNonSupportedCxsmartsMolecularFeature(mol)) {
            return true;
        }
        if (hasRGAttachAtom(mol)) {
            return true;
        }
        return false;
    }

    static boolean hasRGAttachAtom(Molecule mol) {
        // Returns true at the first atom whose atomic number code is 138, false for an empty
        // molecule.
        for (int i=0, sz=mol.getAtomCount(); i<sz; ++i) {
            if (mol.getAtom(i).getAtno()==138) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the base class descriptors, then the ones from this class's resource bundle for the
     * given module.
     */
    @Override
    protected void getOptionDescriptors(String module, String format, List options) {
        super.getOptionDescriptors(null, null, options);
        ResourceBundle rb = LocaleUtil.getResourceBundle(SmilesExport.class.getName(), (ClassLoader) null);
        getOptionDescriptors(rb, module, null, options);
    }

    @Override
    public Object open(String destfilepath) throws MolExportException {
        // wrparinfo and incFields are reset before super.open, so a header is written only if
        // incFields is non-null once super.open returns. The header is "#", the column name and
        // tab-separated field names; for format "smiles" with fields name and id it is
        // "#SMILES\tname\tid\n".
        wrparinfo = true;
        incFields = null;
        super.open(destfilepath);
        // A "smarts" format in any letter case switches to query output and turns off gInvCheck.
        if (getFormat()!=null && getFormat().toLowerCase().equals("smarts")) {
            querySmarts = true;
            gInvCheck = false;
        }
	if (incFields!= null) {
	    if (writeHeader) {
            StringBuffer b = new StringBuffer("#");b.append(getSMILESColumnName());
            for (int i=0; i<incFields.length; i++) {
                b.append("\t"); b.append(incFields[i]);
            }
            b.append('\n');
            return b.toString();
	    }
	}
	return null;
    }
    
    /**
     * The format name in upper case, so "smiles" becomes "SMILES"; getFormat must not be null
     * here.
     */
    protected String getSMILESColumnName() {
        return getFormat().toUpperCase();
    }

    /**
     * Returns the field array itself, SMILES position to molecule atom index, so a later
     * conversion overwrites what the caller holds.
     */
    public int[] getOriginalAtomIndexes() {
        return smilesAtoms;
    }

    public int[] getSmilesAtomIndexes() {
        return ctab2smi;
    }
    
    @Override
    protected int parseOption(String opt, int i) throws IllegalArgumentException {
        // The base class gets the first chance; an unchanged index means it did not consume
        // anything. This method returns the index after the option it consumed, or i unchanged
        // when the letter is not one of its own.
        int next = super.parseOption(opt, i);
        if (next!=i) {
            return next;
        }
        i = parseCharIfOptionSign(opt, i);
        int os = getOptionSign();
        char c = opt.charAt(i);
        if (c=='0') {
            //disable double bond stereo and parity export
            wrdbsEnabled = false;
            wrparEnabled = false;
            return ++i;
        }
        if (c=='q') {
            gInvCheck = true;
            return ++i;
        }
        // Reads the decimal digits after 'r' as the rigor level; "r7" gives 7, and an 'r' with no
        // digits gives 0.
        if (c=='r') {
            int j = i+1;
            int r=0;
            //read the strictness level
            while ((j<opt.length()) && ((c=opt.charAt(j))>='0') && (c<='9')) {
                r=r*10+(c-'0');
                ++j;
            }

            SMILES_strictness=r;
            return j;
        }
        // Forced SMARTS: query output on and rigor set to FULL_FLEXIBLE, which makes toSMILES and
        // generateSmilesString skip the feature checks.
        if (c=='S') {
            forceQuerySmarts = true;
            querySmarts = true; 
            SMILES_strictness = FULL_FLEXIBLE;
            return ++i;
        }
        if (c=='s') { 
            //write query features
            querySmarts = true;
            return ++i;
        }
        if (c=='z') {
            //the smiles string will be simple as possible
            simplestForm = true;
            return ++i;
        }
        if (c=='Z') {
            compress = true;
            return ++i;
        }
        if (c=='n') {
            //write the molecule name
            writeMolName = true; 
            return ++i;
        }
        if (c=='h') {                                          
            convExpToHCount = true;
            return ++i;
        }
        if ((!(this instanceof CxsmilesExport)) && (c=='e' || c=='l' || c=='w' || c=='d' || c=='f' || c=='p')) {
            //extended options are accepted but ignored here
            return ++i;
        }
        // These letters are consumed without effect outside the CXSMILES subclass.
        if ((!(this instanceof CxsmilesExport)) && (c=='R' || c=='L' || c=='m' || c=='N' || c=='D' || c=='c')) {
            return ++i;
        }
        // Unique output: aromatize becomes 3 only if it was 0, hydrogenize is set to -1, and
        // stereo is kept in the ranking.
        if (c=='u') {
            //export unique format
            uniqueFormat = true;
            gInvCheck = true;
            aromatize = aromatize==0?3:aromatize;
            hydrogenize = -1;
            parityAndCTinCanon = true;
            return ++i;
        }
        if (c=='M') {
            //keep atom maps
            ignoreMaps = false;
            return ++i;
        }
        if (c=='T') {
            //write metadata as tab-delimited record
	    writeHeader = os >= 0;
            int j = i+1;
            while (j<opt.length()) {
                c=opt.charAt(j);
                if ((c==',') || (c=='\n') || (c=='\r')) {
                    break;
                }
                ++j;
            }
            if (j>i+1) {
                StringTokenizer st = new StringTokenizer(opt.substring(i+1, j), ":");
                int cnt = st.countTokens();
                if (cnt>0) {
                    incFields = new String[cnt];
                    for (int s=0; s<cnt; s++) {
                        incFields[s] = st.nextToken();
                    }
                }
            }
            return j;
        }
        
        if (c=='t') {
            setTerminalAtomArom = true;   
            return ++i;
        }
        
        // Starting atom index: digits up to ',', space or line break are parsed by the Integer
        // constructor, so a non-numeric value throws NumberFormatException.
        if (c=='I') {
            int j = i+1;
	        while (j<opt.length()) {
                c=opt.charAt(j);
                if ((c==',') || c==' ' || (c=='\n') || (c=='\r')) {
                    break;
                }
                ++j;
	        }
	        if (j>i+1) {
                String indexString = opt.substring(i+1, j);
                startingIndex = new Integer(indexString);
	        }
            return j;
        }
        
        return i;
    }

    /**
     * Produces one record: the SMILES text, optionally compressed, then tab-separated name and
     * property columns, then a newline.
     */
    public Object convert(Molecule mol) throws MolExportException {
        cx = false;
        toSMILES(mol);
        if (compress) {
            CompressAndBase64Encode();
        }

        if (incFields!=null || writeMolName ) {
            writeSDFFields(mol, incFields, stringBuffer, writeMolName);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        // Copies the input before the first change, so the caller's molecule stays as it was: each
        // step below checks whether target is still mol before modifying it. Sgroups are ungrouped
        // with mode 14, which is skipped for SMARTS, and then with mode 0.
        MoleculeGraph targetCopy = mol;
        if (mol instanceof Molecule && ((Molecule)mol).getSgroupCount()>0) {
            MDocument doc = mol.getDocument();
            targetCopy = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            ((Molecule)targetCopy).setGUIContracted(true);
            if (!querySmarts) {
                ((Molecule)targetCopy).ungroupSgroups(14);
            }
            ((Molecule)targetCopy).ungroupSgroups(0);
        }
        // With hydrogenize equal to 1, a structure that has coordinates is exported as 0D on a
        // copy.
        if (targetCopy.getDim()>0 && hydrogenize==1) {
            //continue the export as 0D
            if (targetCopy==mol) {
                MDocument doc = mol.getDocument();
                targetCopy = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            }
            targetCopy.setDim(0);
        }
        
        // The base preconvert can return the same object, so the identity check below decides
        // whether a copy is still needed before bonds are removed.
        MoleculeGraph target = preconvert(targetCopy, true, 0, false); 
        if (target instanceof Molecule) {
            if (target==mol) {
                MDocument doc = mol.getDocument();
                target = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            }
            Molecule m =  (Molecule)target;
            // Runs from the last bond to the first, so removing a coordinate bond does not shift
            // the indices still to be visited.
            for (int b=m.getBondCount()-1;b>=0; b--) {
                MolBond bj = target.getBond(b);
                if (bj.isCoordinate()) {
                    m.removeBond(bj);
                }
            }
        }
        // Lone pairs are removed on a copy for the same reason; the DFS and the writer work on
        // atoms only.
        if (target.hasExplicitLonePairs()) {
            //current SMILES export requires explicit lone pairs removed from molecules
            if (target==mol) {
                 MDocument doc = mol.getDocument();
                target = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            }
            target.removeExplicitLonePairs();
        }
        return target;
    }
    
    public String toSMILES(MoleculeGraph tempctab) throws MolExportException {
        // Features are checked before any work when rigor is above 1 and SMARTS is not forced:
        // first the CXSMARTS molecule check, then the check that matches the target format. Each
        // failure throws a MolExportException that names the formats that could be used instead.
        if (!forceQuerySmarts  &&  (SMILES_strictness>1) && (tempctab instanceof Molecule)) {
            Molecule mol = (Molecule) tempctab;
            if (CxsmilesExport.hasNonSupportedCxsmartsMolecularFeature(mol)) {
                throwMolExportException(mol);
            }
            if (querySmarts) {
                if (!cx && hasNonSupportedSmartsMolecularFeature(mol)) {
                    throwMolExportExceptionSMARTS(mol);
                }
            }
            else if (cx) {
                if (CxsmilesExport.hasNonSupportedCxsmilesMolecularFeature(mol)) {
                    CxsmilesExport.throwMolExportExceptionSMILES(mol);
                }
            }
            else {
                if (hasNonSupportedSmilesMolecularFeature(mol)) {
                    throwMolExportExceptionSMILES(mol);
                }
            }
        } 
        
        // The buffer and the restore arrays are reset so that nothing from a previous molecule is
        // written or restored.
        stringBuffer.setLength(0);
        originalQueryAromaticity = null;
        flipQueryString = null;

        // Query bond strings with slashes are rearranged only while double-bond stereo output is
        // on.
        queryBondStrRearrange = (wrdbsEnabled) ? checkQueryBond(tempctab) : false;
        // convertExplicitHToHCount changes the molecule, so the input is cloned first when option
        // 'h' is set.
        MoleculeGraph molecule = preconvert(convExpToHCount ? (MoleculeGraph)tempctab.clone() : tempctab);
        if (forceQuerySmarts) {
            if (molecule==tempctab) {
                molecule = (MoleculeGraph)tempctab.clone();
            }
            CxsmilesExport.removeAttachmentAtoms(molecule);
        }
        // Reactions go through exportReaction; for a group-bearing molecule only its root is
        // written, as a reaction if the root is one.
        if (tempctab instanceof RxnMolecule) {
            exportReaction((RxnMolecule)molecule);
        }
        else {
            if (tempctab instanceof RgMolecule) {
                Molecule m = ((RgMolecule)molecule).getRoot();
                molecule = m;
                if (m instanceof RxnMolecule) {
                    exportReaction((RxnMolecule)m);
                }
                else {
                    singleMolToSMILES(m);
                }
            }
            else {
                if (molecule instanceof RgMolecule) {
                    molecule = ((RgMolecule) molecule).getRoot();
                }
                singleMolToSMILES(molecule);
            }
        }

        // Kept so that later callers see the structure that was actually written, not the input.
        this.molecule = molecule;//cleaner needs always the converted structure
        return stringBuffer.toString();
    }

    /**
     * Compresses the text and replaces the buffer with its Base64 form. Full three-byte groups are
     * encoded in one call and the one or two leftover bytes separately; for 10 compressed bytes, 9
     * give 12 characters and the last byte is encoded on its own. Any failure becomes a
     * MolExportException.
     */
    void CompressAndBase64Encode() throws MolExportException {
        try {
            if (compress) {
                if (compressor==null) {
                    compressor = new SmilesCompressor();
                }
                byte[] compressed = compressor.compress(stringBuffer.toString());
                stringBuffer.setLength(0);
                int len = compressed.length;
                int lenwhole = 3*(len/3);
                int leb64 = 4*(len/3);
                Base64OutputStream b64 = new Base64OutputStream(null); //doesn't push anywhere
                byte[] base64 = b64.convertBase64(0, compressed, lenwhole, leb64, false);
                stringBuffer.append(new String(base64));
                int remaining = len-lenwhole;
                if (remaining>0) {
                    byte[] last = new byte[remaining];
                    System.arraycopy(compressed, lenwhole, last, 0, remaining);
                    base64 = b64.convertBase64(last, remaining);
                    stringBuffer.append(new String(base64));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MolExportException("SMILES Compression failure");
        }
    }

    //MAIN ALGORITHM: STRICTLY CALLED BY TOSMILES()
    String singleMolToSMILES(MoleculeGraph mol) throws MolExportException {
        // Builds the SMILES of one molecule. It checks valences, optionally folds hydrogens, takes
        // a SMARTS shortcut for link nodes, then runs the stages in order: bond matrix, ranks and
        // DFS order, bond numbering, SMILES adjacency, stereo tables, text and restore. It returns
        // null if the DFS did not place every atom.
        stringBuffer.setLength(0);
        molecule = mol;
        mol.valenceCheck();
        if (convExpToHCount) {
            convertExplicitHToHCount(mol);
        }
        // For SMARTS with link nodes or position-variation bonds, the enumerated alternatives are
        // the whole result and the normal path is skipped.
        if (querySmarts && !cx) {
            enumerateLinkAndPosVarBonds((Molecule)mol, stringBuffer);
            if (stringBuffer.length()!=0)
                return stringBuffer.toString();
        }
        final int nAtom = mol.getAtomCount();
        final int nBond = mol.getBondCount();
        final int[][] ctab = origCtab = mol.getCtab();
        final BondTable btab = origBtab = mol.getBondTable();
        
        // Scratch stack of branch points with one slot per atom, later used by
        // rearrangeQueryBondString and generateSmilesString.
        int[] order = new int[nAtom];
        createBtab2();

        //this is the true order of atoms
        smilesAtoms = new int[nAtom];
        boolean noStereoInCanon = !parityAndCTinCanon;
        // Initial invariants written into atomFlags; canonicalize reads them through
        // determineSmilesAtomOrder, which then overwrites each entry with the position flags.
        atomFlags = grinv.makeInitial(mol, false, noStereoInCanon); //initial dfs state

        // Each atom gets one closure slot per neighbour, since it cannot take part in more ring
        // closures than it has bonds; -1 marks a free slot.
        ringNumbers = new int[nAtom][];
        ringAtoms = new int[nAtom][];
        for (int i=0; i<nAtom; ++i) {
            int[] bonds = ctab[i];
            int n = bonds.length;
            ringNumbers[i] = new int[n];
            Arrays.fill(ringNumbers[i], -1);
        
            ringAtoms[i] = new int[n];
            Arrays.fill(ringAtoms[i], -1);
        }       
        //maps atom indices of the converted molecule -> SMILES atom index in dfs order
        ctab2smi = new int[nAtom];

        // Parity is written only if it is enabled and checkParityPossibility finds something to
        // write.
        wrparinfo = wrparEnabled && checkParityPossibility(mol);
        // A DFS that places fewer atoms than the molecule has ends the export with null;
        // exportReaction passes that null on.
        if (determineSmilesAtomOrder(atomFlags, ringAtoms) != nAtom) return null;

        if (logger.isLoggable(FINE)) {
            if (DEBUG_RINGATOMS)
                logger.fine(toString(ringAtoms));
        }

        //smilesBondIdx[mol bond idx] = SMILES bond idx
        smilesBondIdx = generateSmilesBonds(mol, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
        smiToOrigBondIdx = new int[nBond];
        //smiToOrigBondIdx[SMILES bond idx] = mol bond idx
        for (int n=0; n<nBond; n++) {
            smiToOrigBondIdx[smilesBondIdx[n]] = n; 
        }
        
        // Stored under the atom's position, with neighbours also given as positions and sorted in
        // descending order.
        smiCtab = new int[nAtom][];
        for (int i=0; i<nAtom; ++i) {
            int[] iatoms = ctab[i];
            int n = iatoms.length;
            int[] atoms = new int[n];
            for (int j=0; j<n; ++j) {
                atoms[j] = ctab2smi[iatoms[j]];
            }
            ArrayTools.sortDescending(atoms);
            smiCtab[ctab2smi[i]] = atoms;
        }
        
    
        if (wrparinfo) {
            initStereo1(mol);
        } 
        
        
        // With stereo output off, only the ring-bond marks are built: for ring [a,b,c] the modulo
        // step marks a-b, b-c and c-a.
        if (wrdbsEnabled) {
            initStereo2(btab);
        } else {
            ringbond = new boolean[mol.getBondCount()];
            final int[][] rings = mol.getSSSR();
            
            for (int z=0; z<rings.length; z++) {
                final int[] ring = rings[z];
                final int size = ring.length;
                for (int i=0; i<size; ++i) {
                    final int bondidx = btab.getBondIndex(ring[i], ring[(i+1)%size]); 
                    ringbond[bondidx] = true;
                }
            }
        }
        
        // flipQueryString records each query string reversed here, so restoreMolecule can flip it
        // back.
        if (queryBondStrRearrange){
            flipQueryString = new boolean[mol.getBondCount()];
            rearrangeQueryBondString(order, btab);
        }
        generateSmilesString(order, ringAtoms);
        // Restores query aromaticity values changed during the DFS and reverses flipped query
        // strings, leaving the molecule's query data as it was.
        restoreMolecule(mol, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);
        return stringBuffer.toString();
    }

    /**
     * Turns initial invariants into ranks that are as distinct as possible. uniq[0] counts the
     * atoms that have an invariant and uniq[1] is the array length without trailing -1 entries.
     * Ties are broken in stages: neighbour primes, double-bond cis/trans, tetrahedral parity, and
     * finally by forcing one tied atom ahead at a time.
     */
    private void canonicalize(long[] caninv, int[] rank) {
        int i;

        boolean onlybreakties = !parityAndCTinCanon;

        int[] uniq = numberOfNonNegativeRanks(caninv);
        int orig_genrank = uniq[0];
        int old_genrank = uniq[1];
        // natoms holds the bond count here; ctmp below has one slot per bond.
        int natoms = molecule.getBondCount();

        int[][] ctab = origCtab;
        BondTable btab = origBtab;

        int genrank;

        // When atom maps are kept, invariants are recomputed with option bit 0x20 set and the
        // option word is restored right after, so the molecule's settings are unchanged
        // afterwards.
        if (ignoreMaps) {
            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
        } else {
            int typemask = molecule.getGrinvOptions();
            molecule.setGrinvOptions(typemask | 0x20); // include atom mapping in the canonical invariant computation
            caninv = grinv.recalcCanInv(molecule);
            molecule.setGrinvOptions(typemask & ~0x20);

            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
        }

        // genrank equal to orig_genrank means every ranked atom already has its own rank, and
        // later stages are skipped.
        if (genrank != orig_genrank) {
            genrank = breakTies(molecule, caninv, rank, genrank, ctab, btab,
                                uniq, onlybreakties);
        }

        int[] auxdata = null;

        if (genrank != orig_genrank && parityAndCTinCanon) {
            // double bond stereo constant (cis/trans) based invariant modification,
            // the zero valued double bond stereo constants are excluded

            int[] ctmp = new int[natoms];
            MolBond bond;
            MolAtom atom1, atom4;
            for (int bond_i = 0; bond_i < natoms; bond_i++) {
                bond = molecule.getBond(bond_i);
                atom1 = bond.getAtom1();
                atom4 = bond.getAtom2();
                // bond type 2: double bond
                if (bond.getType() == 2 && atom1.getBondCount() > 1
                    && atom4.getBondCount() > 1 && checkForSingleBonds(bond)) {
                    // Only double bonds with another bond at each end whose other bonds
                    // checkForSingleBonds accepts get a value; getStereo2 is read through the
                    // cis/trans atoms of the bond.
                    atom1 = bond.getCTAtom1();
                    atom4 = bond.getCTAtom4();
                    ctmp[bond_i] = molecule.getStereo2(bond, atom1, atom4, true);
                    // Only the cis/trans bits 192 are kept, and the value with both bits set
                    // counts as no information, so it cannot split ties.
                    ctmp[bond_i] &= 192;
                    ctmp[bond_i] = (ctmp[bond_i] == 192) ? 0 : ctmp[bond_i];
                }

            }
            // exclude small rings (fewer than 8 atoms) from CT checking
            int[][] sssr = molecule.getSSSR();
            // Bonds of rings with fewer than 8 atoms are reset to 0, so their geometry does not
            // enter the ranking.
            for (int sri = 0; sri < sssr.length; sri++) {
                int[] ring = sssr[sri];
                int rn = ring.length;
                if (rn < 8) {
                    for (int bind = 0; bind < rn; bind++) {
                        ctmp[btab.getBondIndex(ring[bind], ring[(bind + 1) % rn])] = 0;
                    }
                }
            }

            int genrank2 = CTInfoToRanks(molecule, caninv, rank, genrank, ctmp, uniq, onlybreakties);
            if (genrank2 != genrank) {

                //copy rank to caninv
                copyRankToCaninv(rank, caninv, old_genrank);

                genrank = genrank2;
            }

        }

        if (genrank != orig_genrank && parityAndCTinCanon && wrparinfo) {
            //parity_type based parity conversion
            auxdata = new int[old_genrank];
            boolean domodify = false;
            for (i = 0; i < old_genrank; i++) {
                int parity = molecule.getParity(i) & 3;
                parity = (parity == 3) ? 0 : parity;
                int ptype = molecule.getParityType(i);
                auxdata[i] = (ptype == 1) ? parity : 0;
                domodify |= (auxdata[i] != 0);
            }

            if (domodify) {
                genrank = addParityInfoToRanks(molecule, caninv, rank, auxdata, ctab, uniq,
                                               onlybreakties);
            } else {
                auxdata = null;
            }
        }


        // Each pass forces one tied atom ahead: caninv becomes (rank + 1) << 1 and the chosen
        // atom's value drops by one. Ranks 0, 1, 1, 2 give 2, 4, 4, 6; picking the first rank-1
        // atom gives 2, 3, 4, 6, which are all distinct.
        while (genrank != orig_genrank) {

            int atno = selectFromTiedAtoms(rank, auxdata, ctab, molecule, uniq, onlybreakties, parityAndCTinCanon);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) {
                    caninv[i] = -1;
                } else {
                    caninv[i] = (rank[i] + 1) << 1;
                }
            }

            caninv[atno]--;

            genrank = addParityInfoToRanks(molecule, caninv, rank, auxdata, ctab, uniq, onlybreakties);
        }
    }

    /**
     * Chooses the atom whose tie is broken next. With parity data it first tries
     * getTiedIndexFromCommonLigandRank. Otherwise it steps through rank values from 0 and stops at
     * the first value not held by exactly one atom, returning its lowest index; ranks 0, 1, 1, 3
     * give the first atom of rank 1.
     */
    private static final int selectFromTiedAtoms(int[] rank, int[] auxdata, int[][] ctab,
                                                 MoleculeGraph graph, int[] uniq, boolean onlybreakties, boolean parityAndCT) {
        // order them according to rank, so the highest ranked atom will be first

        if (parityAndCT) {
            int natomsWithParity = 0;

            int n = ctab.length;

            if (auxdata != null) {
                for (int i = 0; i < n; i++) {
                    if (auxdata[i] != 0) {
                        natomsWithParity++;
                    }
                }
            }

            if (natomsWithParity > 0) {
                // Row 0 holds atom indices and row 1 their ranks; the descending sort by rank
                // moves the atom indices with it.
                int[][] rank_atom = new int[2][natomsWithParity];
                int j = 0;
                for (int i = 0; i < n; i++) {
                    if (auxdata[i] != 0) {
                        rank_atom[0][j] = i;
                        rank_atom[1][j++] = rank[i];
                    }
                }

                ArrayTools.sortDescending(rank_atom[1], rank_atom[0]);

                int atno = getTiedIndexFromCommonLigandRank(rank_atom, ctab, rank, auxdata,
                                                            graph, uniq, onlybreakties);
                if (atno >= 0) {
                    return atno;
                }
            }

        }

        int atom = -1;
        int cur_rank = -1;
        int occur;
        do {
            cur_rank++;
            occur = 0;
            atom = -1;
            for (int i = 0; i < rank.length; i++) {
                if (rank[i] == cur_rank) {
                    if (atom < 0) atom = i;
                    occur++;
                }
            }
        } while (occur == 1);

        return atom;
    }

    /**
     * rank_atom is sorted by descending rank, so the loop walks parity atoms from the lowest rank
     * up, stopping at the first rank change once it has a candidate. Candidates are atoms with at
     * most one tied pair among their neighbours; each proposes a neighbour, and getDistinctSetIdx
     * picks between them by the parity bits each proposal produces.
     */
    private static final int getTiedIndexFromCommonLigandRank(int[][] rank_atom, int[][] ctab, int[] rank,
                                                              int[] auxdata, MoleculeGraph graph, int[] uniq, boolean onlybreakties) {
        int[] sortedRank = rank_atom[1];
        int[] atom = rank_atom[0];

        int[] candidateatom = new int[atom.length];
        int natom = 0;

        BitSet[] parity_present;
        // walk the lowest ranked parity atoms, stopping at the first rank change once a candidate is found
        for (int i = atom.length - 1;
             i >= 0 && !(i < atom.length - 1 && sortedRank[i] != sortedRank[i + 1] && natom > 0);
             i--) {

            int curratom = atom[i];
            // getCommonRankCount returns 3 when two tied pairs are found, which leaves this atom
            // out.
            int ncommon = getCommonRankCount(ctab[curratom], rank);
            if (ncommon < 3) {
                candidateatom[natom++] = curratom;
            }
        }
        if (natom > 0) {
            parity_present = new BitSet[natom];
            int[] tmp_atoms = new int[natom];
            for (int i = 0; i < natom; i++) {
                parity_present[i] = new BitSet();
                tmp_atoms[i] =
                        getAtomIdxBasedOnParity(candidateatom[i], ctab, rank, auxdata, parity_present[i],
                                                graph, uniq, onlybreakties);
            }

            int idx = getDistinctSetIdx(parity_present, 0);
            if (idx == -1) {
                return -1;
            } else {
                return tmp_atoms[idx];
            }
        } else {
            return -1;
        }
    }

    /**
     * Counts neighbours whose rank recurs exactly once later in the list; a second such pair
     * returns 3 at once, and a rank seen three times ends the scan early. The result is the count
     * plus one: neighbour ranks 5,6,7 give 1, 5,5,7 give 2, and 5,5,6,6 give 3.
     */
    private static final int getCommonRankCount(int[] neis, int[] rank) {
        int ncommon = 0;
        for (int i = 0; i < neis.length; i++) {
            int occur = 0;
            int currank = rank[neis[i]];
            for (int j = i + 1; j < neis.length; j++) {
                if (currank == rank[neis[j]]) {
                    occur++;
                    if (occur > 1) {
                        break;
                    }
                }
            }
            if (occur > 1) {
                break;
            } else if (occur == 1) {
                ncommon++;
            }

            if (ncommon > 1) {
                return 3;
            }
        }
        ncommon++;

        return ncommon;
    }

    /**
     * Tries each neighbour in the first tied group of atom as the preferred one. Each try refines
     * a copy of the ranks with addParityInfoToRanks and records, for every parity atom, bit 2*rank
     * plus its parity bit. The try whose bit set getDistinctSetIdx chooses is returned, and its
     * bits are added to parity_present; -1 means no try could be chosen.
     */
    static final int getAtomIdxBasedOnParity(int atom, int[][] ctab, int[] rank, int[] auxdata,
                                             BitSet parity_present, MoleculeGraph graph, int[] uniq, boolean onlybreakties) {
        int[] neis = ctab[atom];
        int n = rank.length;
        int[] testrank = new int[n];
        int[] testaux = new int[n];
        long[] testcaninv = new long[n];
        int[] ties = getEquals(neis, rank);
        BitSet[] parity_prev = new BitSet[ties.length];

        for (int i = 0; i < ties.length; i++) {
            parity_prev[i] = new BitSet();
            // The parity data is copied for every try because addParityInfoToRanks zeroes each
            // entry it uses.
            System.arraycopy(auxdata, 0, testaux, 0, n);
            for (int j = 0; j < n; j++) {
                testcaninv[j] = (rank[j] + 1) << 1;
            }

            testcaninv[ties[i]] -= 1; // prefer the i-th tied neighbour

            addParityInfoToRanks(graph, testcaninv, testrank, testaux, ctab, uniq, onlybreakties);

            // collect the parity information of the atoms that have parity,
            // as seen with the test ranking
            for (int j = 0; j < n; j++) {
                if (auxdata[j] != 0) {
                    int[] tmpneis = ctab[j];

                    // Parity atoms are expected to have at least three neighbours; a missing
                    // fourth is passed as Integer.MAX_VALUE.
                    int cii1 = 0, cii2 = 0, cii3 = 0, cii4 = Integer.MAX_VALUE;

                    cii1 = tmpneis[0];
                    cii2 = tmpneis[1];
                    cii3 = tmpneis[2];
                    if (tmpneis.length == 3) {
                        cii4 = Integer.MAX_VALUE;
                    } else {
                        cii4 = tmpneis[3];
                    }

                    int sparity_conv = parityConversion(cii1, cii2, cii3, cii4, testrank, graph);
                    if (sparity_conv != 0) {
                        // Parity 1 maps to bit 0 and parity 2 to bit 1, and the bit is inverted
                        // when the test ranking reverses the ligand order.
                        int origbit = (auxdata[j] == 1) ? 0 : 1;
                        int bitparity = (sparity_conv == 1) ? origbit : origbit ^ 1;
                        parity_prev[i].set(2 * testrank[j] + bitparity);
                    } else {
                        // parity is undetermined with this ranking: mark both values
                        parity_prev[i].set(2 * testrank[j]);
                        parity_prev[i].set(2 * testrank[j] + 1);
                    }
                }
            }
        }

        int idx = getDistinctSetIdx(parity_prev, 0);
        if (idx == -1) {
            return -1;
        } else {
            parity_present.or(parity_prev[idx]);
            return ties[idx];
        }
    }

    /**
     * Returns the index of the set whose first bit at or after first_set_bit is lowest. On a tie,
     * sets without that bit are set to null in the caller's array and the search goes on from the
     * next bit. Sets {1,4} and {1,3} tie at bit 1 and then split at bit 3, giving index 1. A
     * single set gives 0; a null or empty array gives -1.
     */
    static final int getDistinctSetIdx(BitSet[] parity, int first_set_bit) {
        int origlen = (parity != null) ? parity.length : -1;

        if (origlen == 1) {
            return 0;
        }

        if (origlen < 1) {
            return -1;
        }

        int lastsmallest = Integer.MAX_VALUE;
        int lastsmallestidx = 0;
        boolean undecided = false;

        for (int i = parity.length - 1; i >= 0; i--) {
            if (parity[i] == null) continue;
            int nextar = parity[i].nextSetBit(first_set_bit);
            if (nextar < lastsmallest) {
                lastsmallest = nextar;
                lastsmallestidx = i;
                undecided = false;
            } else if (nextar == lastsmallest) {
                undecided = true;
            }
        }

        if (!undecided) {
            return lastsmallestidx;
        } else {
            if (lastsmallest == Integer.MAX_VALUE || lastsmallest == -1) {
                return -1;
            }

            for (int i = parity.length - 1; i >= 0; i--) {
                if (parity[i] == null) continue;
                if (!parity[i].get(lastsmallest)) {
                    parity[i] = null;
                }
            }

            int idx = getDistinctSetIdx(parity, lastsmallest + 1);

            // If the deeper search cannot decide, the last index found at this level is used.
            return (idx < 0) ? lastsmallestidx : idx;

        }
    }


    /**
     * Returns the first group of atoms sharing a rank, in list order and starting with the atom
     * that opens it, or an empty array when all ranks differ. Ranks 3,5,3,5 for atoms a,b,c,d give
     * {a,c}.
     */
    static int[] getEquals(int[] atoms, int[] rank) {
        int n = atoms.length;
        int[] ret = new int[n];
        for (int i = 0; i < n; i++) {
            int upto = 0;
            int curr_rank = rank[atoms[i]];
            ret[upto] = atoms[i];
            for (int j = i; j < n; j++) {
                if (curr_rank == rank[atoms[j]]) {
                    ret[upto++] = atoms[j];
                }
            }
            if (upto > 1) {
                int[] tmp = new int[upto];
                System.arraycopy(ret, 0, tmp, 0, upto);

                return tmp;
            }
        }
        return new int[0];
    }


    /**
     * Refines ranks from neighbours until no more atoms separate. Each atom's product and sum of
     * factors prime[bond type] * prime[neighbour rank + 15] become its invariant, plus its old
     * rank times (largest product + 1), and genRanks ranks again. The offset of 15 keeps the rank
     * primes apart from the bond-type primes. It stops when the rank count stops growing or every
     * atom is distinct, and leaves the ranks in caninv.
     */
    public static int breakTies(MoleculeGraph molecule,
                                long[] caninv,
                                int[] rank,
                                int genrank,
                                int[][] ctab,
                                BondTable btab,
                                int[] uniq,
                                boolean onlybreakties) {
        int orig_genrank = uniq[0];
        int old_genrank = uniq[1];
        final int offset = 15;
        int i;

        // Enough primes for every rank shifted by the offset.
        long[] prime = GraphInvariants.getPrimeNumbers(orig_genrank + offset);

        long bignum;
        do {
            bignum = 0;
            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) continue;

                int[] neis = ctab[i];
                long prod = (long) 1;
                long sum = 0;

                for (int j = 0; j < neis.length; j++) {
                    int nei = neis[j];
                    if (rank[nei] == -1) continue;
                    long factor;
                    factor = (int) prime[molecule.getBond(btab.getBondIndex(i, nei)).getType()] *
                             prime[rank[nei] + offset];
                    prod *= factor;
                    sum += factor;
                }

                if (prod > bignum) {
                    bignum = prod;
                }
                caninv[i] = prod + sum;
            }


            long multfactor = (long) (bignum + 1);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] != -1)
                    caninv[i] += multfactor * rank[i];
                else
                    caninv[i] = -1;
            }

            int ogr = genrank;
            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
            if (ogr >= genrank || genrank >= orig_genrank) {
                break;
            }

        } while (true);

        for (i = 0; i < old_genrank; i++) {
            caninv[i] = rank[i];
        }

        return genrank;
    }

    /**
     * Same refinement as the BondTable overload, but bondIndexAdj[a][b] gives the bond between two
     * atoms directly.
     */
    public static int breakTies(MoleculeGraph molecule,
                                long[] caninv,
                                int[] rank,
                                int genrank,
                                int[][] ctab,
                                int[][] bondIndexAdj,
                                int[] uniq,
                                boolean onlybreakties) {
        int orig_genrank = uniq[0];
        int old_genrank = uniq[1];
        final int offset = 15;
        int i;

        long[] prime = GraphInvariants.getPrimeNumbers(orig_genrank + offset);

        long bignum;
        do {
            bignum = 0;
            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) continue;

                int[] neis = ctab[i];
                int[] bNeis = bondIndexAdj[i];
                long prod = (long) 1;
                long sum = 0;

                for (int j = 0; j < neis.length; j++) {
                    int nei = neis[j];
                    if (rank[nei] == -1) continue;

                    long factor =
                            (int) prime[molecule.getBond(bNeis[nei]).getType()]
                            * prime[rank[nei] + offset];

                    prod *= factor;
                    sum += factor;
                }

                if (prod > bignum) {
                    bignum = prod;
                }
                caninv[i] = prod + sum;
            }


            long multfactor = (long) (bignum + 1);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] != -1)
                    caninv[i] += multfactor * rank[i];
                else
                    caninv[i] = -1;
            }

            int ogr = genrank;
            genrank = GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);
            if (ogr >= genrank || genrank >= orig_genrank) {
                break;
            }

        } while (true);

        for (i = 0; i < old_genrank; i++) {
            caninv[i] = rank[i];
        }

        return genrank;
    }


    /**
     * Adds cis/trans information to the ranks. Returns genrank unchanged when no bond has a
     * positive value in ctnums. Otherwise it uses up ctnums, setting each entry to 0 once it has
     * been added, so each bond counts once.
     */
    public static int CTInfoToRanks(MoleculeGraph molecule, long[] caninv, int[] rank, int genrank,
                                    int[] ctnums, int[] uniq, boolean onlybreakties) {
        int orig_genrank;
        int old_genrank;
        int i, j;
        long bignum;

        boolean hasCT = false;
        for (int ctindex = 0, l = ctnums.length; ctindex < l && !hasCT; ctindex++) {
            if (ctnums[ctindex] > 0) {
                hasCT = true;
            }
        }
        if (!hasCT) {
            return genrank;
        }

        int[][] ctab = molecule.getCtab();
        BondTable btab = molecule.getBondTable();

        orig_genrank = uniq[0];
        old_genrank = uniq[1];

        // Invariants are rebuilt from zero; each atom gets 1 plus the values of its stereo bonds,
        // then its old rank times (largest + 1).
        Arrays.fill(caninv, 0);

        do {
            bignum = 0;
            for (i = 0; i < old_genrank; i++) {
                if (rank[i] == -1) continue;

                int[] neis = ctab[i];

                for (j = 0; j < neis.length; j++) {

                    int nei = neis[j];

                    int index = btab.getBondIndex(i, nei);
                    if (ctnums[index] == 0) {
                        continue;
                    }

                    MolBond bond = molecule.getBond(index);

                    //only if all ligand ranks on atom i and atom j differ we will compute the unique ct value
                    if (allLigandRankDiffer(i, nei, ctab, rank)) {
                        //atom that has smaller rank in neighbours of atom i other than j
                        int i1 = getSmallestRank(i, nei, ctab, rank);
                        //atom that has smaller rank in neighbours of atom j other than i
                        int i4 = getSmallestRank(nei, i, ctab, rank);

                        int i2;
                        int i3;
                        // The lowest-ranked ligands are arranged to match the bond's atom1/atom2
                        // direction, so transformCT expresses the stored value relative to those
                        // ligands.
                        if (molecule.getAtom(i) == bond.getAtom1()) {
                            i2 = i1;
                            i3 = i4;
                        } else {
                            i2 = i4;
                            i3 = i1;
                        }

                        long val = (long) bond.transformCT(molecule.getAtom(i2), molecule.getAtom(i3), ctnums[index]);
                        ctnums[index] = 0;

                        caninv[i] += val;
                        if (rank[nei] != -1) {
                            caninv[nei] += val;
                        }
                    }
                }

                caninv[i]++;
                if (caninv[i] > bignum) {
                    bignum = caninv[i];
                }
            }


            long multfactor = (long) (bignum + 1);

            for (i = 0; i < old_genrank; i++) {
                if (rank[i] != -1)
                    caninv[i] += multfactor * rank[i];
            }

            int ogr = genrank;
            GraphInvariants.genRanks(caninv, rank, onlybreakties, old_genrank);

            //copy rank to caninv
            copyRankToCaninv(rank, caninv, old_genrank);

            // Ranks are derived again from the ranked invariants and the connection table; the
            // loop stops when their count stops growing.
            genrank = GraphInvariants.makeRanks(ctab, caninv, rank, onlybreakties);

            if (ogr >= genrank || genrank >= orig_genrank) {
                break;
            }

        } while (true);
        return genrank;
    }

    static void copyRankToCaninv(int[] rank, long[] caninv, int old_genrank) {
        int i;
        for (i = 0; i < old_genrank; i++) {
            if (rank[i] == -1) continue;
            caninv[i] = rank[i];
        }
    }

    //for a bond between atoms i and j, returns true only if all ligand rank are differ on both atoms
    static boolean allLigandRankDiffer(int i, int j, int[][] ctab, int[] rank) {
        // A side with more than three neighbours fails. Otherwise the ranks of the up to two other
        // neighbours are compared, and equal ranks fail; for ligands a and b of rank 4 each it
        // returns false. A lone other neighbour leaves the second rank at MIN_VALUE and passes.
        int[] neis;
        int len;

        int rank1 = Integer.MIN_VALUE;
        int rank2 = Integer.MIN_VALUE;
        neis = ctab[i];
        len = neis.length;
        if (len > 3)
            return false;
        for (int n = 0; n < len; n++) {
            if (neis[n] != j) {
                if (rank1 == Integer.MIN_VALUE) {
                    rank1 = rank[neis[n]];
                } else {
                    rank2 = rank[neis[n]];
                }
            }
        }
        if (rank1 == rank2) {
            return false;
        }

        rank1 = Integer.MIN_VALUE;
        rank2 = Integer.MIN_VALUE;
        neis = ctab[j];
        len = neis.length;
        if (len > 3)
            return false;
        for (int n = 0; n < len; n++) {
            if (neis[n] != i) {
                if (rank1 == Integer.MIN_VALUE) {
                    rank1 = rank[neis[n]];
                } else {
                    rank2 = rank[neis[n]];
                }
            }
        }
        if (rank1 == rank2) {
            return false;
        }
        return true;
    }

    // returns the index of neighbour vertex in atomIndex1 which has minimal rank,
    // that is not equal to atomIndex2, or -1 if there is none
    static int getSmallestRank(int atomIndex1, int atomIndex2, int[][] ctab, int[] rank) {
        // Scans in list order, so among equal minimal ranks the first neighbour wins.
        int[] nAdj = ctab[atomIndex1];
        int minIndex = -1;
        int minRank = Integer.MAX_VALUE;
        int rankI;
        for (int adj : nAdj) {
            if (adj != atomIndex2 && (rankI = rank[adj]) < minRank) {
                minRank = rankI;
                minIndex = adj;
            }
        }
        return minIndex;
    }

    //ranks serves as input rank ranks, and output comes back there too
    static int addParityInfoToRanks(MoleculeGraph molecule, long[] caninv,
                                    int[] ranks, int[] auxdata, int[][] ctab, int[] uniq,
                                    boolean onlybreakties) {
        // Refines ranks with neighbour products and parity. Each atom's invariant is the product
        // of primes indexed by its neighbours' ranks, times prime[1] or prime[2] for the parity
        // seen under the current ranking; each parity entry is used once and then zeroed. The
        // passes repeat until the rank count stays the same.
        int orig_grind = uniq[0];
        int old_grind = uniq[1];

        boolean overflow = false;
        long[] edges;
        long bignum;

        int i;
        int genrank;

        // edges[r] is indexed by rank, so ranks must stay below uniq[0].
        edges = GraphInvariants.getPrimeNumbers(orig_grind);

        genrank = GraphInvariants.genRanks(caninv, ranks, onlybreakties, old_grind);

        // Work array for the slow refinement path.
        int[] oldranks = new int[ctab.length];
        boolean another_iteration;
        bignum = 0;
        do {
            for (i = 0; i < old_grind; i++) {
                if (ranks[i] == -1) continue;

                int[] neis = ctab[i];
                int len = neis.length;
                long prod = 1;

                for (int j = 0; j < len; j++) {
                    int nei = neis[j];
                    if (ranks[nei] == -1) continue;
                    prod *= edges[ranks[nei]];
                }

                if (auxdata != null && auxdata[i] != 0) {
                    int cii1 = 0, cii2 = 0, cii3 = 0, cii4 = Integer.MAX_VALUE;

                    cii1 = neis[0];
                    cii2 = neis[1];
                    cii3 = neis[2];
                    if (len == 3) {
                        cii4 = Integer.MAX_VALUE;
                    } else {
                        cii4 = neis[3];
                    }

                    int sparity_conv = parityConversion(cii1, cii2, cii3, cii4, ranks, molecule);
                    // A ranking that reverses the ligand order swaps parity 1 and 2 through XOR
                    // with 3, so 1 becomes 2; an undecidable order leaves the entry for a later
                    // pass.
                    if (sparity_conv != 0) {
                        // parity value as seen with the current ranking
                        int ctype = sparity_conv == 1 ? auxdata[i] : auxdata[i] ^ 3;

                        long factor = ctype == 1 ?
                                edges[1] : edges[2];

                        prod *= factor;
                        auxdata[i] = 0;
                    }
                }

                // A negative product shows that the long multiplication overflowed, and the slow
                // path is used.
                if (prod < 0) overflow = true;
                if (prod > bignum) {
                    bignum = prod;
                }
                caninv[i] = prod;
            }

            if (!overflow) {
                // bignum * genrank must not exceed Long.MAX_VALUE for the fast rank update,
                // so the product is computed without overflow
                BigInteger bigbignum = new BigInteger(String.valueOf(bignum));
                BigInteger biggenrank = new BigInteger(String.valueOf(genrank));
                BigInteger updatemax = bigbignum.multiply(biggenrank);
                // compareTo returns -1 only if the product is below Long.MAX_VALUE; any other
                // result takes the slow path.
                int compres = updatemax.compareTo(BigInteger.valueOf(Long.MAX_VALUE));
                if (compres != -1) {
                    overflow = true;
                }
            }

            int old_genrank = genrank;
            if (overflow)
                genrank = getNewranksBasedOnOldRanksAndCaninv(oldranks, ranks, caninv, old_genrank, old_grind);
            else
                genrank = getNewranksBasedOnOldRanksAndCaninvSpeedup(ranks, caninv, bignum, old_grind);

            another_iteration = genrank != old_genrank;

        } while (another_iteration);

        return genrank;
    }

    // refines the ranks: atoms of the same old rank are split by ascending caninv value;
    // newranks is a work array, the result is copied back to ranks
    static int getNewranksBasedOnOldRanksAndCaninv(int[] newranks, int[] ranks, long[] caninv,
                                                  int genrank, int n) {
        // Atoms of each old rank get new ranks by ascending caninv, with equal values sharing one.
        // Old ranks 0,0,1 with caninv 9,4,7 give new ranks 1,0,2 and a return value of 3.
        int nextrank = 0;
        for (int i = 0; i < n; i++) {
            newranks[i] = -1;
        }
        for (int r = 0; r < genrank; r++) {
            int count;
            do {
                count = 0;
                long min = Long.MAX_VALUE;
                for (int j = 0; j < n; j++) {
                    if (newranks[j] == -1 && ranks[j] == r) {
                        count++;
                        if (caninv[j] < min) {
                            min = caninv[j];
                        }
                    }
                }
                if (count != 0) {
                    for (int j = 0; j < n; j++) {
                        if (ranks[j] == r && caninv[j] == min) {
                            newranks[j] = nextrank;
                        }
                    }
                    nextrank++;
                }
            } while (count != 0);
        }
        System.arraycopy(newranks, 0, ranks, 0, n);
        return nextrank;
    }

    // same as getNewranksBasedOnOldRanksAndCaninv, usable when bignum * rank cannot overflow
    static int getNewranksBasedOnOldRanksAndCaninvSpeedup(int[] ranks, long[] caninv, long bignum, int n) {
        // Adds rank times bignum so that the old order stays on top, then ranks again; this is
        // used only after the overflow check has passed.
        for (int i = 0; i < n; i++) {
            long r = ranks[i];
            if (r != -1L) {
                caninv[i] += r * bignum;
            }
        }
        return GraphInvariants.genRanks(caninv, ranks, true, n);
    }

    // compares the parity sign of the ligand order given by atom indices with the one given by ranks;
    // hydrogens are handled as Integer.MAX_VALUE.
    // returns 1 if they agree, -1 if they differ, 0 if either is undefined
    static int parityConversion(int a1, int a2, int a3, int a4, int[] ranks, MoleculeGraph mol) {

        // Hydrogens count as Integer.MAX_VALUE in both orders, so they always sort last.
        int exptpri1 = (isHydrogen(mol.getAtom(a1))) ? Integer.MAX_VALUE : a1;
        int exptpri2 = (isHydrogen(mol.getAtom(a2))) ? Integer.MAX_VALUE : a2;
        int exptpri3 = (isHydrogen(mol.getAtom(a3))) ? Integer.MAX_VALUE : a3;
        int exptpri4 = (a4 == Integer.MAX_VALUE || isHydrogen(mol.getAtom(a4))) ? Integer.MAX_VALUE : a4;

        int relativeParity = MolAtom.paritySign(exptpri1, exptpri2, exptpri3, exptpri4);
        if (relativeParity == 0) {
            return 0;
        } else {
            int testRelativeParity = MolAtom.paritySign(exptpri1 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri1],
                                                        exptpri2 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri2],
                                                        exptpri3 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri3],
                                                        exptpri4 == Integer.MAX_VALUE ?
                                                        Integer.MAX_VALUE : ranks[exptpri4]);
            if (testRelativeParity == 0) {
                return 0;
            } else {
                int parity_conversion = relativeParity == testRelativeParity ? 1 : -1;
                return parity_conversion;
            }
        }
    }
   
    /**
     * Walks the molecule depth first from the lowest-ranked atom, always stepping to the
     * lowest-ranked unvisited neighbour. For each position it fills smilesAtoms and ctab2smi and
     * writes a flag word into smilesOrder. Ring bonds met along the way go onto ringstack as atom
     * pairs, and closeRings numbers them once every atom is placed. It returns the number of atoms
     * placed.
     */
    private int determineSmilesAtomOrder(long[] smilesOrder, int[][] smilesReverseOrder) {
        int atno;
        int cProp;
        int implicitHcount;
        int temp;
        int temp2;
        int temp3;
        boolean aromatic;
        int atomSlot;
        int nextSlot;
        int artial;
        int disty;
        MolAtom atom;
        int atomFlag;
        int tmp;
        MoleculeGraph _molecule = molecule;
        int[][] _origCtab = origCtab;
        int natoms = _origCtab.length;
        originalQueryAromaticity = new int[natoms];
        int[] _origBtab2 = origBtab2;
        int[] ringstack;
        int asptr = 0;
        int bsptr = 0;
        int[] stackedBranchpoints = new int[natoms];

        boolean[] ringVisited;
        boolean[] visited;
        int[] at2dft;
        int[] rank;
        boolean makecis = true;

        // Stack of (atom, partner) pairs for pending ring closures.
        ringstack = new int[(2 * natoms * (natoms - 1))];
        ringVisited = new boolean[natoms];
        visited = new boolean[natoms];
        at2dft = new int[natoms];
        rank = new int[natoms];

        // smilesOrder holds invariants when passed here; from this point each position overwrites
        // its entry with its flag word.
        canonicalize(smilesOrder, rank);


        // An index from option 'I' is taken as given; a value past the atom count is only reported
        // on standard error.
        if (startingIndex < 0) {
            atomSlot = findSmallestRankUnvisitedAtom(rank, visited);
        } else {
            if (startingIndex >= natoms) {
                System.err.println("Invalid starting atomindex,you should consider H atoms that removed");
            }
            atomSlot = startingIndex;
        }
        int i = 0;
        // i is the next position; a missing next atom ends the walk early.
        while (i < natoms && atomSlot != -1) {
            smilesAtoms[i] = atomSlot;
            ctab2smi[atomSlot] = i;
            atomFlag = 0;

            atom = molecule.getAtom(atomSlot);

            // A positive "c" property opens a parenthesised group, but only where makecis allows
            // it: at the first atom and where a fragment starts after a change in that property.
            if (((cProp = atom.getQPropAsInt("c")) > 0) && makecis) {
                atomFlag |= 0x20L;
            }

            // Query aromaticity 1 marks the atom aromatic; any nonzero value sets bit 2 so that
            // isOrganicSubsetLowestNormalValence skips its valence test.
            if ((temp = atom.getQueryAromaticity()) == 1) {
                atomFlag |= 1L;
            }
            if (temp != 0) {
                atomFlag |= 2L;
            }

            // Saved before the SMARTS branch below may set the value to 3.
            originalQueryAromaticity[atomSlot] = temp;

            aromatic = false;
            // Unless the query aromaticity is 2 or 3, an aromatic bond (type 4) marks the atom
            // aromatic, and single-or-aromatic or double-or-aromatic bonds (6, 7) are noted for
            // the query test. Plain SMILES stops at the first aromatic bond.
            if (temp != 2 && temp != 3) {
                for (int j = _origCtab[atomSlot].length - 1; j >= 0; j--) {
                    if (((_origBtab2[atomSlot * natoms + _origCtab[atomSlot][j]]) & 0xf) == 4) {
                        atomFlag |= 1L;
                        if (!querySmarts) {
                            break;
                        }

                    } else if (((_origBtab2[atomSlot * natoms + _origCtab[atomSlot][j]]) & 0xf) == 6 ||
                            ((_origBtab2[atomSlot * natoms + _origCtab[atomSlot][j]]) & 0xf) == 7) {
                        aromatic = true;
                    }

                }

            }

            //check if it can be aromatic in queries
            atno = atom.getAtno();
            boolean anyAtom = atno == 129;
            int tt = anyAtom ? 128 : atno;
            // The largest valence comes from the element's first oxidation state, or 4 when there
            // is none; code 129 is looked up as 128.
            int atomValenceMax = MolAtom.numoxstatesOf(tt) > 0 ? Math.abs(MolAtom.oxstateOf(tt, 0)) : 4;

            int twicebondsum = atom.twicesumbonds(true, false) + getQueryBondCount(atom);
            int charge = atom.getCharge();

            // For SMARTS, an atom that could still be aromatic but has no aromaticity of its own
            // is given query aromaticity 3, so it is written as "[#n]" without an aromatic or
            // aliphatic mark. For example, valence limit 4, a bond sum of 2 and charge 0 give 4 -
            // 1 - 0 = 3, which is above 2.
            if (querySmarts) {
                int nonAromaticValence = (atomValenceMax - (twicebondsum / 2)) - charge;
                temp2 = atom.getQPropAsInt("X"); // SMARTS connectivity
                implicitHcount = atom.getImplicitHcount();

                // The "X" property, less the implicit hydrogens and bonds, replaces the estimate,
                // with values above 1 raised to 3.
                if (temp2 >= 0) {
                    temp2 = temp2 - implicitHcount - atom.getBondCount();

                    if (temp2 > 1) {
                        temp2 = 3;
                    }

                    nonAromaticValence = temp2;
                }

                //valence property has precedence
                temp2 = atom.getValenceProp();
                // An explicit valence property overrides both estimates.
                if (temp2 >= 0) {
                    nonAromaticValence = temp2 - (twicebondsum / 2);
                }

                // Nitrogen, oxygen and sulfur get one more, and with option 't' a terminal one
                // gets another.
                if (atno == 7 || atno == 8 || atno == 16) {
                    nonAromaticValence += 1;
                    if (setTerminalAtomArom && atom.getBondCount() == 1) {
                        nonAromaticValence += 1;
                    }
                }

                //if it can be aromatic, we have to write its aromaticity property
                if (!anyAtom &&
                        temp == 0 &&
                        (atomFlag & 1L) == 0 &&
                        atom.getQuerystr() == null &&
                        atno != 132 &&
                        (nonAromaticValence > 2 || aromatic || atno == 131)
                        ) {
                    atom.setQueryAromaticity(3);
                }
            }

            at2dft[atomSlot] = i;
            visited[atomSlot] = true;
            // With no unvisited neighbour, the walk either returns to the last branch point (flag
            // 8) or, with none pending, ends the fragment (flag 16) and restarts at the
            // lowest-ranked unvisited atom.
            if (countUnvisitedNeighbors(_origCtab[atomSlot], visited) == 0) {
                if (bsptr > 0) {
                    atomFlag |= 8L;
                    bsptr--;
                    // The popped branch point becomes the atom the next bond starts from, so this
                    // position's bond bits describe the bond from the branch point to the next
                    // atom.
                    atomSlot = stackedBranchpoints[bsptr];
                } else {
                    temp3 = 0;
                    if (i != (natoms - 1)) {
                        atomFlag |= 16L;
                        atomSlot = findSmallestRankUnvisitedAtom(rank, visited);
                        temp3 = _molecule.getAtom(atomSlot).getQPropAsInt("c");
                    }
                    // A change in the "c" property between fragments closes the current group
                    // (flag 64) and allows the next fragment to open one.
                    if (cProp != temp3) {
                        makecis = true;
                        if (cProp > 0) {
                            atomFlag |= 64L;
                        }
                    } else {
                        makecis = false;
                    }
                    smilesOrder[i] = atomFlag;
                    i++;
                    continue;

                }

            }
            int thisC = atomSlot;
            // The chain continues to the lowest-ranked unvisited neighbour.
            nextSlot = findSmallestRankUnvisitedAtom(rank, visited, _origCtab[thisC]);

            // no unvisited neighbour: the same atom is examined again at the same position
            if (nextSlot == -1) {
                continue;
            }

            makecis = false;
            // asptr before ring detection, so the number of closures pushed at this atom can be
            // worked out.
            temp = asptr;

            //unvisited rings and closures
            if ((artial = findUnvisitedRing(thisC, nextSlot, visited, ringVisited, rank)) != -1) {
                // a double or triple ring bond is followed in the chain instead of being closed
                temp3 = ((_origBtab2[thisC * natoms + artial]) & 0xf);
                if (temp3 == 2 || temp3 == 3) {

                    disty = nextSlot;
                    nextSlot = artial;
                    artial = disty;
                }

                // findUnvisitedRing returns a neighbour other than nextSlot that leads back to
                // nextSlot through unvisited atoms; if that bond is double or triple, the two are
                // swapped so the multiple bond is written in the chain.
                asptr = pushRings(thisC, artial, nextSlot,
                        asptr, ringstack, visited, ringVisited, rank);
            }

            // Each pushed closure takes two stack entries. The atom is a branch point when, after
            // its closures are taken out, more than one unvisited neighbour remains: three
            // unvisited neighbours and one closure give 3 - 1 = 2, so flag 4 is set.
            temp2 = asptr - temp;
            temp2 = temp2 / 2;
            if (countUnvisitedNeighbors(_origCtab[thisC], visited) - temp2 > 1) {
                atomFlag |= 4L;
                stackedBranchpoints[bsptr++] = thisC;
            }

            //get rid of unnecessary ring closures
            asptr = removeRingClosure(ringstack, asptr, thisC, nextSlot);

            // The bond now followed in the chain is taken off the closure stack before its type is
            // stored in the flag bits.
            tmp = ((_origBtab2[thisC * natoms + nextSlot]) & 0xf) + 1;

            //setting bondtype

            tmp = tmp << 7;
            atomFlag |= tmp;

            atomSlot = nextSlot;
            smilesOrder[i] = atomFlag;
            i++;
        }
        // Duplicate closure pairs are dropped; numbers are assigned only when every atom has a
        // position.
        atomSlot = removeSuperfluousRings(ringstack, asptr);
        if (natoms == i) {
            closeRings(atomSlot, ringstack, smilesReverseOrder,
                    _origBtab2, at2dft, ringNumbers, smilesAtoms);
        }
        return i;
    }

    /**
     * Writes the text position by position from atomFlags and the stereo tables. Each position
     * adds an optional group '(', the atom, its slash and stereo marks, ring-closure bonds and
     * digits, any ')' and then a '.', '(' or bond symbol before the next atom. The
     * stackedBranchpoints array serves as a scratch stack of branch-point positions.
     */
    void generateSmilesString(int[] stackedBranchpoints, int[][] ringOrigins) throws MolExportException {
        int i;
        int ip1;
        int j;
        long flag;
        int bondType;
        int temp;
        int atno;
        boolean aromatic;
        int tst;
        int tmp;
        int tj;
        boolean wildcard;

        MoleculeGraph _molecule = molecule;
        boolean wrParity = this.wrparinfo;
        boolean wrDbs = this.wrdbsEnabled;

        int[] _smilesAtoms = smilesAtoms;
        int natoms = _smilesAtoms.length;
        String tempstr;
        int speciallysubstituted;
        int bsptr = 0;
        boolean valence_ok;

        MolAtom hac;
        int queryarom;
        int eztst;
        int stereoFlags;

        for (i = 0; i < natoms; i++) {
            temp = _smilesAtoms[i];
            hac = _molecule.getAtom(temp);
            atno = hac.getAtno();
            flag = atomFlags[i];

            //is it aromatic?
            aromatic = (flag & 0x01L) != 0;
            // Atoms counted as any type, and code 136 outside SMARTS, are written as wildcards.
            wildcard = isAnyType(hac) || (!querySmarts && atno == 136);

            queryarom = 0;
            int tsimphyd = hac.getImplicitHcount();

            // Group parentheses exist only in SMARTS; plain SMILES throws.
            if ((flag & 0x20L) != 0) {
                if (!querySmarts) {
                    throwMolExportExceptionSMILES(_molecule);
                }
                stringBuffer.append('(');
            }


            // Simplest form writes the bare element symbol, lowercase when aromatic, without
            // brackets, charges, stereo or query data.
            if (this.simplestForm) {
                if (atno > 0) {
                    tempstr = MolAtom.symbolOf(atno);
                    if (aromatic) {
                        tempstr = tempstr.toLowerCase();
                    }
                    stringBuffer.append(tempstr);
                }

            } else {
                // Per-atom versions of the molecule checks in toSMILES, applied under the same
                // rigor rule.
                if (!this.forceQuerySmarts && SMILES_strictness > 1) {
                    if (CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(hac)) {
                        throwMolExportException(_molecule);
                    }
                    if (querySmarts) {
                        if (!cx && hasNonSupportedSmartsAtomFeature(hac)) {
                            throwMolExportExceptionSMARTS(_molecule);
                        }
                    } else {
                        if (cx) {
                            if (CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(hac)) {
                                CxsmilesExport.throwMolExportExceptionSMILES(_molecule);
                            }
                        } else {
                            if (hasNonSupportedSmilesAtomFeature(hac)) {
                                throwMolExportExceptionSMILES(_molecule);
                            }
                        }
                    }
                }

                // An atom may be written without brackets only with a normal valence, no radical
                // and no valence error.
                valence_ok = isOrganicSubsetLowestNormalValence(hac, querySmarts, flag)
                        && hac.getRadical() == 0;

                valence_ok = valence_ok && !hac.hasValenceError();

                // In plain SMILES a non-aromatic N or P needs valence 3, or 5 with fewer than two
                // implicit hydrogens; S needs 2, or 4 or 6 likewise. A nitrogen of valence 5 with
                // two implicit hydrogens is therefore bracketed.
                if (!querySmarts && valence_ok && !aromatic &&
                        (atno == 7 || atno == 15 || atno == 16)) {
                    int valence = hac.getValence();
                    if (((atno == 15 || atno == 7) && valence != 3 &&
                            (valence != 5 || tsimphyd >= 2))
                            || (atno == 16 && valence != 2 && (valence != 4 || tsimphyd >= 2) &&
                            (valence != 6 || tsimphyd >= 2))) {
                        valence_ok = false;
                    }
                }

                tempstr = wildcard ?
                        (querySmarts ? "A" : "*") :
                        MolAtom.symbolOf(atno);


                queryarom = hac.getQueryAromaticity();
                // Aromatic N, P, As and B that carry implicit hydrogens are sent to the bracketed
                // branch in plain SMILES; other aromatic atoms are written in lowercase. Atoms
                // outside the aromatic SMILES subset make strict SMILES throw and are written as
                // "[#n&a]" in SMARTS.
                if (aromatic && queryarom == 0) {
                    if ((atno != 7 && atno != 15 &&
                            atno != 33
                            && atno != 5
                    ) ||
                            tsimphyd == 0 || querySmarts) {
                        if (atno == 128 || atno == 129) {
                            hac.setQueryAromaticity(1);
                        } else {
                            if (wildcard) {
                                tempstr = (querySmarts ? "a" : "*"); // depends on query or export
                            } else if (SMILES_strictness > 1 && !MolAtom.isAromaticSMILESSubset(atno)) {
                                // CXSMILES writes aromatic boron in lowercase instead of rejecting
                                // it.
                                if (cx && atno == 5) {
                                    tempstr = tempstr.toLowerCase();
                                } else {
                                    if (querySmarts) {
                                        tempstr = "[#" + String.valueOf(atno) + "&a]";
                                    } else {
                                        throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: " + tempstr);
                                    }
                                }
                            } else {
                                tempstr = tempstr.toLowerCase();
                            }
                        }
                    } else {
                        valence_ok = false;
                    }
                } else if (queryarom == 1) {
                    if (wildcard) {
                        tempstr = (querySmarts ? "a" : "*"); // depends on query or export
                    } else if (SMILES_strictness > 1 && !MolAtom.isAromaticSMILESSubset(atno)) {
                        if (querySmarts) {
                            tempstr = "[#" + String.valueOf(atno) + "&a]";
                        } else {
                            throw new MolExportException("The following atom cannot be aromatic according to the SMILES definition: " + tempstr);
                        }
                    } else {
                        tempstr = tempstr.toLowerCase();
                    }
                } else if (queryarom == 3) {
                    // Aromaticity 3, set by the DFS for SMARTS atoms that may be either, is
                    // written as the bare atomic number "[#n]".
                    if (wildcard) {
                        tempstr = "*";
                    } else {
                        tempstr = "[#" + String.valueOf(atno) + "]";
                    }
                }

                /* write double bond stereo slashes */
                if (wrDbs) {
                    // A slash that belongs to the bond into this atom replaces a '-' just written,
                    // since the slash itself serves as the single bond; otherwise it is appended.
                    // Bit 4 appends '?', which only SMARTS accepts.
                    eztst = dbsActiveAtoms[i];
                    if ((eztst & 1) != 0) {

                        j = stringBuffer.length();
                        if ((j - 1 > 0) && (stringBuffer.charAt(j - 1)) == '-') {
                            stringBuffer.setCharAt(j - 1, ((eztst & 2) != 0) ? '/' : '\\');
                        } else {
                            stringBuffer.append(((eztst & 2) != 0) ? '/' : '\\');
                        }
                        if ((eztst & 4) != 0) {
                            if (!querySmarts) {
                                throwMolExportExceptionSMILES(_molecule);
                            }
                            stringBuffer.append('?');
                        }
                    }
                }


                // Stereo bits come from the atom's own flags plus the converted tetrahedral and
                // allenic parity; aromatic atoms get no parity.
                stereoFlags = (hac.getFlags() & 0xffc0000);
                if (wrParity && !aromatic) {
                    stereoFlags |= tetrahedralMol2Smi(smilesAtoms[i], ringOrigins)
                                    | allenMol2Smi(smilesAtoms[i], ctab2smi, _molecule);
                }


                // Charge, mass number or stereo force brackets.
                boolean bracketed = hac.getCharge() == 0 && hac.getMassno() == 0 && stereoFlags == 0 ? false
                        : true;

                // Special atom codes, query strings and SMARTS properties other than "a" are
                // written through getAtomSymbol rather than as a bare symbol.
                tj = (atno == 132 || atno == 133 || atno == 128 ||
                        atno == 129 || hac.getQuerystr() != null ||
                        hac.hasSMARTSPropsExcluding("a")) ?
                        1 : 0;
                // The organic-subset shortcut: a bare symbol for atoms up to 109, or for
                // wildcards, with nothing that needs brackets.
                boolean temp117b = valence_ok && !bracketed && tj == 0 &&
                        (atno <= 109 || wildcard);
                if (temp117b) {
                    stringBuffer.append(tempstr);

                } else if (atno == 134) {
                    // The enclosing group molecule is looked for up to two parent levels above the
                    // atom.
                    MoleculeGraph p_rlhac = hac.getParent();
                    RgMolecule prlm = null;
                    MoleculeGraph p_rlhac_parent = p_rlhac != null ? p_rlhac.getParent() : null;

                    if (p_rlhac_parent != null &&
                            p_rlhac_parent instanceof RgMolecule) {
                        prlm = (RgMolecule) p_rlhac_parent;
                    }

                    p_rlhac_parent = p_rlhac_parent != null ? p_rlhac_parent.getParent() : null;
                    if (prlm == null && p_rlhac_parent != null &&
                            p_rlhac_parent instanceof RgMolecule) {
                        prlm = (RgMolecule) p_rlhac_parent;
                    }

                    if (prlm == null) {
                        if (!querySmarts) {
                            stringBuffer.append("[*]");
                        } else {
                            stringBuffer.append("[$([#1,*])]");
                        }

                    } else {
                        int nrg = prlm.findRgroupIndex(hac.getRgroup());
                        int recurMemNr = 0;
                        if (nrg >= 0) {
                            recurMemNr = prlm.getRgroupMemberCount(nrg);
                        }
                        // Members are written as recursive SMARTS alternatives: two members A and
                        // B give "[$(A),$(B)]"; with no members or no enclosing group a generic
                        // atom is written.
                        if (recurMemNr > 0) {
                            stringBuffer.append("[");
                            for (int q = 0; q < recurMemNr; q++) {
                                stringBuffer.append("$(");
                                if (forceQuerySmarts) {
                                    stringBuffer.append(prlm.getRgroupMember(nrg, q).
                                            toFormat("smarts:S"));
                                } else {
                                    stringBuffer.append(prlm.getRgroupMember(nrg, q).
                                            toFormat("smarts"));
                                }

                                if (q < recurMemNr - 1) {
                                    stringBuffer.append("),");
                                }
                            }
                            stringBuffer.append(")]");
                        } else {
                            if (!querySmarts) {
                                stringBuffer.append("[*]");
                            } else {
                                stringBuffer.append("[$([#1,*])]");
                            }
                        }
                    }
                } else if (atno == 130) {
                    // nothing is written for this atom type
                } else if (atno == 0) {
                    // Atomic number 0 is written explicitly so that it is not mistaken for a
                    // wildcard.
                    stringBuffer.append("[#0]");
                } else if (atno == 131 && !bracketed && tj == 0) {
                    stringBuffer.append(tempstr);
                } else {
                    // Everything else goes through getAtomSymbol with SMARTS options, or SMILES
                    // options plus 64 in CXSMILES mode.
                    if (querySmarts) {
                        stringBuffer.append(hac.getAtomSymbol(17, stereoFlags,
                                null, null));
                    } else {
                        stringBuffer.append(hac.getAtomSymbol(1 | (cx ? 64 : 0), stereoFlags, null, null));
                    }
                }
            }

            int[] _origBtab2 = origBtab2;
            BondTable btab = _molecule.getBondTable();
            // Closure slots are written from last to first; each needs its bond symbol, if any,
            // before the digit.
            for (int q = ringNumbers[temp].length - 1; q >= 0; q--) { //ring references
                int ringNumber = ringNumbers[temp][q];
                if (ringNumber == -1) {
                    continue;
                }
                j = ringOrigins[temp][q];
                int bond = _origBtab2[temp * natoms + j];
                tmp = bond & 0xf;

                // the atom may be a terminal aromatic, though its bond is not
                MolAtom tmactom = _molecule.getAtom(j);
                int qq = tmactom.getQueryAromaticity();
                String bondQString = _molecule.getBond(btab.getBondIndex(temp, j)).getQuerystr();
                // In SMARTS, an aromatic closure bond next to atom code 131 is written explicitly.
                boolean a1bond_is_single = ((querySmarts && tmp == 4 &&
                        (atno == 131 || tmactom.getAtno() == 131)));
                if (a1bond_is_single) {
                    appendBond(stringBuffer, bond, bondQString, querySmarts, false, _molecule);
                } else
                if ((tmp == 1 || tmp == 4 ||
                        (tmp == 6 &&
                                queryarom == 3 && qq == 3))) {
                    // A plain single closure bond between two aromatic atoms is written as '-', so
                    // it is not read as aromatic; other single, aromatic or doubly-query-aromatic
                    // closures are implicit except for a slash from dbsActiveRingAtomFlags.
                    if (tmp == 1 &&
                            aromatic &&
                            ((atomFlags[ctab2smi[j]]) & 1L) != 0) {
                        stringBuffer.append('-');
                    } else {
                        // in double bond stereo mode slashes are written over ring closures too
                        if (wrDbs) {
                            eztst = dbsActiveRingAtomFlags[i][q];
                            if ((eztst & 1) != 0) {
                                stringBuffer.append(((eztst & 2) != 0) ? '/' : '\\');
                                if ((eztst & 4) != 0) {
                                    if (!querySmarts) {
                                        throwMolExportExceptionSMILES(_molecule);
                                    }
                                    stringBuffer.append('?');
                                }
                            }
                        }
                    }
                } else {
                    appendBond(stringBuffer, bond, bondQString, querySmarts, false, _molecule);
                }

                // Numbers of two digits take the '%' prefix, so closure 12 is written "%12".
                if (ringNumber >= 10) {
                    stringBuffer.append('%');
                }
                stringBuffer.append(ringNumber);
            }
            ip1 = i + 1;
            if (ip1 < natoms) {
                j = _smilesAtoms[ip1];
            } else {
                j = -1; //there's no more atom
            }

            // The bond to the next atom, stored by the DFS as type + 1.
            bondType = (int) ((flag >> 7) & 0xf);
            bondType--;
            speciallysubstituted = 0;
            if ((flag & 0x08L) != 0) {
                stringBuffer.append(')');
                // In simplest form an empty "()" pair just written is removed again.
                if (this.simplestForm) {
                    int len = stringBuffer.length();
                    if (stringBuffer.charAt(len - 2) == '(') {
                        stringBuffer.setLength(len - 2);
                    }
                }
                tst = stackedBranchpoints[bsptr - 1];
                // A single bond between an aromatic branch point and an aromatic next atom after a
                // ')' is written explicitly, as '-' or as its slash; speciallysubstituted then
                // keeps the general bond logic below from adding a second symbol.
                if (bondType == 1 &&
                        j != -1 &&
                        (flag & 0x04L) == 0 &&
                        (atomFlags[ip1] & atomFlags[tst] & 0x01L) != 0) {
                    if (wrDbs) {
                        eztst = dbsActiveAtoms[ip1];
                        if ((eztst & 1) != 0) {

                            stringBuffer.append(((eztst & 2) != 0) ? '/' : '\\');

                            if ((eztst & 4) != 0) {
                                if (!querySmarts) {
                                    throwMolExportExceptionSMILES(_molecule);
                                }
                                stringBuffer.append('?');
                            }
                        } else {
                            stringBuffer.append('-');
                        }
                    } else {
                        stringBuffer.append('-');
                    }
                    speciallysubstituted = 1;
                }
            }
            if ((flag & 0x40L) != 0) {
                if (!querySmarts) {
                    throwMolExportExceptionSMILES(_molecule);
                }
                stringBuffer.append(')');
            }

            // The last position writes no following bond.
            if (j == -1) {
                break;
            }

            // A fragment end writes '.' and no bond.
            if ((flag & 0x10L) != 0) {
                stringBuffer.append('.');
            } else {

                if ((flag & 0x04L) != 0) {
                    stringBuffer.append('(');
                    // An atom that both closes and opens a branch repeats the top branch point,
                    // since the new branch starts from the same atom.
                    if ((flag & 0x08L) == 0) {
                        stackedBranchpoints[bsptr++] = i;
                    } else {
                        stackedBranchpoints[bsptr] = stackedBranchpoints[bsptr - 1];
                        bsptr++;
                    }

                }

                // position of the atom the next bond starts from
                int from;
                // After ')' the next bond starts from the popped branch point, so its aromaticity,
                // query aromaticity and atomic number replace those of the current atom for the
                // bond rules below.
                if ((flag & 0x08L) != 0) {
                    from = (bsptr - 1) >= 0 ? stackedBranchpoints[bsptr - 1] : stackedBranchpoints[bsptr];
                    bsptr--;
                    temp = _smilesAtoms[from];
                    MolAtom origin = _molecule.getAtom(temp);
                    aromatic = (atomFlags[from] & 0x01L) != 0;
                    queryarom = origin.getQueryAromaticity();
                    atno = origin.getAtno();
                } else {
                    from = i;
                }
                tmp = _origBtab2[temp * natoms + j];
                tst = tmp & 0xf;
                String bondQString = _molecule.getBond(btab.getBondIndex(temp, j)).getQuerystr();
                hac = _molecule.getAtom(j); // hac is next atom
                boolean nextIsDummy = hac.getAtno() == 131;

                // aflag resolves query bond ambiguities next to a dummy atom
                boolean aflag = ((querySmarts && tst == 4 &&
                        ((atno == 131 || nextIsDummy))));

                if (aflag) {
                    appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                } else {
                    boolean nextAromatic = (atomFlags[ip1] & 0x01L) != 0;

                    // terminal aromaticity of the next atom
                    int qjuery = hac.getQueryAromaticity();
                    int bondIndex = origBtab.getBondIndex(_smilesAtoms[from], j);
                    int smilesBond = smilesBondIdx[bondIndex];
                    // The ring-bond test reads bit 0x10 of the stereo table when it exists, or
                    // ringbond otherwise.
                    boolean bino = this.wrdbsEnabled ? (dbsActiveBonds[smilesBond][0] & 0x10) != 0
                            : ringbond[bondIndex];

                    boolean dbs_virj = this.wrdbsEnabled && (dbsActiveAtoms[ip1] & 1) != 0;
                    // A single bond with extra flag bits is always written. A plain one is
                    // implicit when either side is non-aromatic, a slash is pending or option 't'
                    // is on, and is written as '-' only between two aromatic atoms.
                    if (tst == 1) {
                        if (tmp != 1) {
                            appendBond(stringBuffer, tmp, bondQString, querySmarts, setTerminalAtomArom, _molecule);
                        } else if ((!aromatic && (queryarom <= 0 || queryarom == 2))
                                || (!nextAromatic && (qjuery <= 0 || qjuery == 2))
                                || dbs_virj || speciallysubstituted != 0 || setTerminalAtomArom) {
                            if (querySmarts && atno == 131 && queryarom == 0 &&
                                    nextIsDummy && qjuery == 0) {
                                appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                            }
                        } else {
                            appendBond(stringBuffer, tmp, bondQString, querySmarts, setTerminalAtomArom, _molecule);
                        }

                    } else if (tst == 4 && (!bino || !aromatic || !nextAromatic || tmp != 4)) {
                        // An aromatic bond is implicit only when it is a ring bond between two
                        // aromatic atoms and has no extra flag bits; a chain aromatic bond is
                        // written as ':'.
                        appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                    } else if (tst == 6 && (tmp != 6 ||
                            (!aromatic && queryarom != 1 && queryarom != 3) ||
                            (!nextAromatic && qjuery != 1 && qjuery != 3))) {
                        // Single-or-aromatic bonds are implicit only when both sides count as
                        // aromatic.
                        appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                    } else if (tst == 0 || tst == 2 || tst == 3 ||
                            tst == 5 || tst == 7) {
                        // Any, double, triple and the other two query types are always written.
                        appendBond(stringBuffer, tmp, bondQString, querySmarts, false, _molecule);
                    }
                }
            }
        }
    } // branches depth.
    
    void appendTopology(StringBuffer buf, int flags, boolean fuzzy,
                        MoleculeGraph m) throws MolExportException {
        // The 0xc00 bits give SMARTS ring membership: 1024 writes "@" and 2048 "!@". Outside query
        // mode any of these bits throws.
        int stereo = flags & 0xc00; // topology bits
        if (stereo != 0 && !fuzzy) {
            throwMolExportExceptionSMILES(m);
        }
        if (stereo == 1024) {
            buf.append("@");
        } else if (stereo == 2048) {
            buf.append("!@");
        }
    }

    /**
     * Writes one bond symbol from a flag word. A flag of 0x10 writes the query string verbatim,
     * which only fuzzy output may do. In strict output, types outside 1 to 4 throw, except type 9
     * in CXSMILES. With conj set, a single bond that carries ring bits omits its '-'.
     */
    void appendBond(StringBuffer buf, int flags, String query, boolean fuzzy, boolean conj,
                    MoleculeGraph m) throws MolExportException {
            // query bond
	    if ((flags & 0x10) == 16) {
                buf.append(query);
                if (!fuzzy) {
                    throwMolExportExceptionCXSMILES(m);
                }
		return;
	    }

            int bondtype = (flags & 0xf);

            if (!fuzzy && (bondtype > 4 || bondtype < 1)) {
                // coordinate bonds are allowed in CXSMILES
                if (!cx) {
                    throwMolExportExceptionSMILES(m);
                } else if (bondtype != 9) {
                    CxsmilesExport.throwMolExportExceptionSMILES(m);
                }
            }

            int stereo = flags & 0xc00;

	    // Topology comes first, and for types 5 and 7 again before their second part, so a
	    // ring-only single-or-double bond is written "@-,@=".
	    appendTopology(buf, flags, fuzzy, m);

	    if (bondtype == 1) {
		if (!conj || stereo == 0) {
		    buf.append("-");
		}
	    } else if (bondtype == 2) {
		 buf.append("=");
	    } else if (bondtype == 3) {
		 buf.append("#");
            } else if (bondtype == 4) {
		 buf.append(":");
            } else if (bondtype == 0 && stereo == 0) {
	         buf.append("~");
            } else if (bondtype == 5) {
	         buf.append("-,");
                 appendTopology(buf, flags, fuzzy, m);
                 buf.append("=");
            } else if (bondtype == 6) {
                if (stereo == 0) {
	            buf.append("-,:");
                }
            } else if (bondtype == 7) {
	         buf.append("=,");
                 appendTopology(buf, flags, fuzzy, m);
	         buf.append(":");
	    }
    }

    public final int[] getSmilesAtomOrder() {
	return smilesAtoms;
    }

    /**
     * Pushes the pair (a, b) and, for each other unvisited neighbour of a that also closes a ring,
     * another pair; it returns the new stack length. t0 is scratch space for findUnvisitedRing.
     */
    private int pushRings(int a, int b, int prev, int l, int[] t1, boolean t[], boolean[] t0, int[] ranks) {
	t1[l++] = a;
	t1[l++] = b;
	int[] conn = origCtab[a];
	for (int i = 0; i < conn.length; i++) {
            int cn = conn[i];
            if (cn != prev && cn != b && !t[cn] && findUnvisitedRing(a, cn, t, t0, ranks) >= 0) {
	        t1[l++] = a;
	        t1[l++] = cn;
            }
	}
	return l;
    }

    /**
     * Scans pairs from the top and removes each pair (a, b), shifting the rest down, because that
     * bond is now written in the chain.
     */
    private int removeRingClosure(int[] rcl, int l, int a, int b) {
	for (int i = l; i >= 2; ) {
            int from = rcl[--i];
            int to = rcl[--i];
            if (to == a && from == b) {
                l -= 2;
                System.arraycopy(rcl, i + 2, rcl, i, l - i);
            }
        }
	return l;
    }

    /**
     * For each pair, an identical pair deeper in the stack makes the upper copy redundant, and the
     * upper copy is removed.
     */
    private int removeSuperfluousRings(int[] rcl, int l) {
	for (int i = l; i >= 2; ) {
            int from = rcl[--i];
            int to = rcl[--i];
	    for (int j = i; j >= 2; ) {
                int from1 = rcl[--j];
		int to1 = rcl[--j];
		if (to1 == to && from1 == from) {
                    l -= 2;
		    System.arraycopy(rcl, i + 2, rcl, i, l - i);
                    break;
		}
	    }
    	}
	return l;
    }

    /**
     * Pops the closure pairs and gives each a provisional number, the pair count down to 1, in the
     * first free slot of both atoms, with the partner stored in ringBonds. A second pass in SMILES
     * order renumbers them: the first occurrence takes the lowest free number from 1 up and the
     * second frees it. A ring closed at positions 0 and 5 and one opened at 6 can therefore both
     * be written as 1.
     */
    private static void closeRings(int l, int[] rcl, int[][] ringBonds, int[] ranks, int[] smiIndex, int[][] ringNumbers, int[] atoms) {
	int[] ringreuse = new int[l/2+1];
        for (int i = l / 2; i > 0; --i) {
            int to = rcl[--l];
            int from = rcl[--l];
            int rto = smiIndex[to];
            int rfrom = smiIndex[from];
	    int[] ringNum = ringNumbers[to];
	    int ringpos = 0;
	    // First free slot; slots fill in order because -1 marks every unused one.
	    while (ringpos < ringNum.length && ringNum[ringpos] != -1) {
                ringpos++;
	    }
	    ringNum[ringpos] = i;
	    ringBonds[to][ringpos] = from;
	    ringNum = ringNumbers[from];
	    int rfrompos = 0;
	    while (rfrompos < ringNum.length && ringNum[rfrompos] !=-1) {
                rfrompos++;
            }
            ringNum[rfrompos] = i;
	    ringBonds[from][rfrompos] = to;
	    // Only an atom that already had a closure can need its slots swapped.
	    if (rfrompos != 0) {
                fixUniqueness(rto, ringpos, rfrom, rfrompos, ringBonds, ringNumbers, atoms);
            }
        }

	// Bit n set means closure number n is in use at the current point of the text.
	BitSet ringbs = new BitSet(ringreuse.length);
        for (int i = 0; i < atoms.length; ++i) {
            int[] ringNum = ringNumbers[atoms[i]];
            for (int ring = ringNum.length - 1; ring >= 0; --ring) {
                int ringClosure = ringNum[ring];
                if (ringClosure < 0) {
                    continue;
                }
                if (ringreuse[ringClosure] > 0) {
                    int v = ringreuse[ringClosure];
                    ringbs.clear(v);
                    ringNum[ring] = v;
                } else {
                    // Numbering starts at 1, so digit 0 is never used.
                    int nc = ringbs.nextClearBit(1);
                    ringreuse[ringClosure] = nc;
                    ringNum[ring] = nc;
                    ringbs.set(nc);
                }
            }
        }
    }

    private static void fixUniqueness(int rto, int ringpos, int rfrom, int rfrompos, int[][] ringBonds, int[][] ringNumbers, int[] smilesAtoms) {
	// If an atom strictly between the two positions carries the number in the lower atom's
	// previous slot, the lower atom's two slots swap partners, the higher atom takes that previous
	// number and the middle atom the newer one. The check then repeats for earlier slots.
	int lowatom = smilesAtoms[rfrom];
	int highatom = smilesAtoms[rto];
	for (int i = rfrom + 1; i < rto; i++) {
	    int[] ringNum = ringNumbers[smilesAtoms[i]];
	    for (int j = 0; j < ringNum.length; j++) {
		int r = ringNum[j];
		if (r == -1) continue;
		if (r == ringNumbers[lowatom][rfrompos-1]) {
		    ringNumbers[highatom][ringpos] = ringNumbers[lowatom][rfrompos-1];
		    ringNum[j] = ringNumbers[lowatom][rfrompos];

		    int tmp = ringBonds[lowatom][rfrompos - 1];
		    ringBonds[lowatom][rfrompos - 1] = ringBonds[lowatom][rfrompos];
		    ringBonds[lowatom][rfrompos] = tmp;
		    if (rfrompos - 1 > 0) {
			fixUniqueness(rto, ringpos, rfrom, rfrompos - 1, ringBonds, ringNumbers, smilesAtoms);
		    }
		    return;
		}
	    }
	}
    }

    /**
     * Returns the unvisited atom with the lowest rank, the first index on ties, or -1 when every
     * atom is visited.
     */
    private static final int findSmallestRankUnvisitedAtom(int[] rank, boolean[] m) {
	int min = 0;
	int minrankatom = -1;
	for (int i = 0; i < rank.length; ++i) {
	    if (m[i]) {
		continue;
	    }
	    if (minrankatom == -1 || rank[i] < min) {
		min = rank[i];
		minrankatom = i;
	    }
	}
	return minrankatom;
    }

    private static final int findSmallestRankUnvisitedAtom(int[] rank, boolean[] m, int[] a) {
	// The starting minimum lies above any rank smaller than the atom count.
	int min = m.length + 1;
	int minrankatom = -1;
	for (int i = 0; i < a.length; ++i) {
	    int at = a[i];
	    if (m[at]) {
		continue;
	    }
	    if (rank[at] < min) {
		min = rank[at];
		minrankatom = at;
	    }
	}
	return minrankatom;
    }

    private int countUnvisitedNeighbors(int a[], boolean m[]) {
	int count = 0;
	for (int i = a.length-1; i >= 0; i--) {
            if (!m[a[i]]) {
                ++count;
            }
        }
	return count;
    }

    /**
     * Neighbours are sorted by descending rank and read from the end, so the lowest-ranked
     * neighbour is tried first. For each unvisited one other than from, a fresh copy of visited
     * goes to areConnected; the first neighbour that reaches from returns, otherwise -1.
     */
    private int findUnvisitedRing(int at, int from, boolean visited[], boolean m[], int[] rank) {
	int[] al = origCtab[at];
	int[] a = new int[al.length];
	System.arraycopy(al, 0, a, 0, a.length);
	int[] r = new int[a.length];
	for (int i = 0; i < r.length; ++i) {
            r[i] = rank[a[i]];
        }
	ArrayTools.sortDescending(r, a);
	for (int i = a.length - 1; i >= 0; --i) {
	    int conn = a[i];
	    if (conn == from || visited[conn]) continue;
	    System.arraycopy(visited, 0, m, 0, visited.length);
	    if(areConnected(at, conn, from, m)) {
                return conn;
            }
	}
	return -1;
    }

    /**
     * Depth-first search over unvisited atoms that never steps straight back to prev; m gathers
     * the atoms reached.
     */
    private boolean areConnected(int prev, int act, int target, boolean m[]) {
	for(int i : origCtab[act]) {
	    if (i == prev || m[i]) {
		continue;
	    }
	    m[i] = true;
	    if (i == target || areConnected(act, i, target, m)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Fills the flat bond matrix with -1 and then writes each bond's flags into both directions.
     * The mask keeps the four type bits and the 0xc00 topology bits read by appendTopology, among
     * others.
     */
    private void createBtab2() {
	MoleculeGraph m = molecule;
	int na = m.getAtomCount();
	int[][] origCtab = this.origCtab;
	BondTable origBtab = this.origBtab;

	int[] btab2 = origBtab2 = new int[na * na];
	int[] tmp = new int[na];
	for (int i = 0; i < na; ++i) {
            tmp[i] = -1;
        }
	for (int i = 0; i < na; ++i) {
            System.arraycopy(tmp, 0, btab2, i * na, na);
        }
	for (int i = 0; i < na; ++i) {
	    int[] c = origCtab[i];
	    for (int j = 0; j < c.length; ++j) {
		int at1 = c[j];
	    	MolBond b = m.getBond(origBtab.getBondIndex(i, at1));
	    	int bt = (b.getFlags() & 0xdcf);
                // untyped bond with a query string is a query bond
                if ((bt & 0xf) == 0 && b.getQuerystr() != null) {
                    // An untyped bond with a query string gets 0x10, so appendBond writes the
                    // string instead of "~".
                    bt |= 0x10;
                }
            	btab2[at1 * na + i] = bt;
            	btab2[i * na + at1] = bt;
	    }
        }
    }

    /**
     * Converts the stored tetrahedral parity of atom q into the parity of its neighbours' written
     * order. Only atoms with 3 or 4 neighbours, parity type 1 and parity 1 or 2 qualify; others
     * return 0. Bit 4 is carried over unchanged.
     */
    private int tetrahedralMol2Smi(int q, int[][] ringBonds) {
        int[] l = origCtab[q];
        int origCtabLength = origCtab.length;
        int maxSmiAtomNumber = origCtabLength + 10;
	if (l.length > 4 || l.length < 3) {
	    return 0;
	}
	int parity = querySmarts ? molecule.getLocalParity(q) : molecule.getParity(q);
	// only tetrahedral parity (type 1) is handled here
	if (parity != 0 && molecule.getParityType(q) != 1) {
            parity = 0;
        }
	boolean inv = (parity & 4) == 4;
	parity &= 3;
	if (parity == 1 || parity == 2) {
            boolean[] hasImplH = new boolean[2]; // 2 elements need
            // Neighbours sorted by atom index, with hydrogens and a missing fourth neighbour
            // placed last; aa[4] keeps an explicit hydrogen.
            int[] aa = orderMolType(q, hasImplH, origCtab, molecule);
            int x = aa[0], y = aa[1] ,z = aa[2] , w = aa[3];
	    // Two equal entries mean no fourth distinct ligand, and the atom is written without
	    // parity.
	    if (z == w) { // same peer, not stereo
		return 0;
	    }
            
            boolean hasImpl = hasImplH[0];
            boolean hasH = hasImplH[1];
            // Position of an explicit hydrogen neighbour, or -1.
            int orig_ih = hasH ? ctab2smi[aa[4]] : -1;
            int currSign = MolAtom.paritySign(x, y, z, w);
            // next need to change the order of these atoms according matching indexes in smiles.
            int qSmi = ctab2smi[q];
            // impH is the position chosen to stand in for the implicit ligand; whichever entry
            // equals it becomes maxSmiAtomNumber + 1 and so sorts last.
            int impH = -1;

            // search a smaller lexic. number for  the implicit hydrogen or current atom.
            // based on that will set a previous atom number as implicit to form rings.
            if (qSmi > 0) {
                // For an atom that is not first, impH is the nearest earlier position held by one
                // of its neighbours.
                int[] alreadySeen = new int[4];
                int k =0;
                for (int i = 0; i < 5; i++) { // at most 4 of these are real neighbors
                    if(aa[i] < origCtabLength && ctab2smi[aa[i]] < qSmi) {
                        alreadySeen[k++] = ctab2smi[aa[i]];
                    }
                }
                // search down for the nearest smaller atom number that is already used.
                int i = 1; 
                while (qSmi - i >= 0) {
                    for (int newIndx = 0; newIndx < k; newIndx++) {
                        if ((qSmi - i) == alreadySeen[newIndx]) {
                            impH = qSmi - i;
                            i = origCtabLength;; // will also finish loop
                            break;
                        }
                    }
                    i++;
                }
            } else if (hasImpl) {
                impH = qSmi;
            } else { // no implicit H, search down for a atom number was or will be ring atom.
                // For the first atom without an implicit hydrogen, the partner of its last filled
                // closure slot is used, or else the nearest later neighbour position.
                int ringAtom = -1, k = 0, rAlength = ringNumbers[q].length;
                while(ringNumbers[q][k] >= 0 && k < rAlength) {// break when no more ring number or end of array
                    ringAtom = ctab2smi[ringBonds[q][k++]];
                }
                if (ringAtom >= 0) {
                    impH = ringAtom;
                } else { // no existing ring atoms, we need to create a fake one
                    int[] alreadySeen = new int[4];
                    int seen = 0;
                    for (int i = 0; i < 5; i++) { // at most 4 of these are real neighbors
                        if(aa[i] < origCtabLength) {
                            alreadySeen[seen++] = ctab2smi[aa[i]];
                        }
                    }
                    // search up for the nearest greater atom number that is a neighbor.
                    int i = 1;
                    while (qSmi + i < origCtabLength) {
                        for (int newIndx = 0; newIndx < seen; newIndx++) {
                            if ((qSmi + i) == alreadySeen[newIndx]) {
                                impH = qSmi + i;
                                i = origCtabLength;; // will also finish loop
                                break;
                            }
                        }
                        i++;
                    }
                }
            }

	    // number of ring-opening
	    int roc = 0;
	    // Ring closures are written right after the atom, so they take its first following
	    // positions.
	    for (int i = 0; i < ringNumbers[q].length; ++i) {
	        if (ringNumbers[q][i] >= 0) ++roc;
	    }
            
            int x1 = ctab2smi[x];
            int y1 = ctab2smi[y];
            int z1 = ctab2smi[z];
            int w1 = w < origCtabLength ? ctab2smi[w] : w;
            int chj = impH; // order of smiles numbers changed for helper atom where it is needed.
            x = x1 == chj ? maxSmiAtomNumber + 1 : x1;
            y = y1 == chj ? maxSmiAtomNumber + 1 : y1;
            z = z1 == chj ? maxSmiAtomNumber + 1 : z1;
            w = w1 == chj ? maxSmiAtomNumber + 1 : w1;
            orig_ih = orig_ih == chj ? w : orig_ih;

	    if (roc == 0) {
                if (hasH) {
                    w = orig_ih;
                }
	    } else if (roc == 1) {
		// With one closure, the closure partner counts as position qSmi + 1, earlier neighbours
		// keep their positions and later ones move up by one. For qSmi 4 with neighbours at 3, 5
		// and partner 9, the order becomes 3, 6, 5.
		int ringAtom = 0;
                int r = ringBonds[q][ringAtom];
		int rNumber = ctab2smi[r];
		if (x != impH) {
		    x = x == rNumber ? qSmi + 1 : x < qSmi ? x : x + 1;
		}
		if (y != impH) {
		    y = y == rNumber ? qSmi + 1 : y < qSmi ? y : y + 1;
		}
		if (z != impH) {
		    z = z == rNumber ? qSmi + 1 : z < qSmi ? z : z + 1;
		}
                if (hasH) {
                    orig_ih = orig_ih < qSmi ? orig_ih : orig_ih + 1;
		    w = orig_ih;
                } else {
                    if (w != impH) {
		        w = w == rNumber ? qSmi + 1 : w < qSmi ? w : w + 1;
		    }
                }
	    } else if (roc == 2) {
		// Two or three closures work alike: slots from the last closure slot down take qSmi + 1, +
		// 2, + 3, and later neighbours move up by the closure count.
		int rNumber1 = ctab2smi[ringBonds[q][1]];
		int rNumber0 = ctab2smi[ringBonds[q][0]];
		if (x != impH) {
		    x = x == rNumber1 ? qSmi + 1 : x == rNumber0 ? qSmi + 2 : x < qSmi ? x : x + 2;
		}
		if (y != impH) {
		    y = y == rNumber1 ? qSmi + 1 : y == rNumber0 ? qSmi + 2 : y < qSmi ? y : y + 2;
		}
		if (z != impH) {
		    z = z == rNumber1 ? qSmi + 1 : z == rNumber0 ? qSmi + 2 : z < qSmi ? z : z + 2;
		}
		if (hasH) {
                    orig_ih = orig_ih < qSmi ? orig_ih : orig_ih + 2;
		    w = orig_ih;
		} else {
                    if (w != impH) {
		        w = w == rNumber1 ? qSmi + 1 : w == rNumber0 ? qSmi + 2 : w < qSmi ? w : w + 2;
		    }
                }
	    } else {
		int rNumber2 = ctab2smi[ringBonds[q][2]];
		int rNumber1 = ctab2smi[ringBonds[q][1]];
		int rNumber0 = ctab2smi[ringBonds[q][0]];
		if (x != impH) {
		    x = x == rNumber2 ? qSmi + 1 : x == rNumber1 ? qSmi + 2
		        : x == rNumber0 ? qSmi + 3 : x < qSmi ? x : x + 3;
		}
		if (y != impH) {
		    y = y == rNumber2 ? qSmi + 1 : y == rNumber1 ? qSmi + 2
		        : y == rNumber0 ? qSmi + 3 : y < qSmi ? y : y + 3;
		}
		if (z != impH) {
		    z = z == rNumber2 ? qSmi + 1 : z == rNumber1 ? qSmi + 2
		        : z == rNumber0 ? qSmi + 3 : z < qSmi ? z : z + 3;
		}
		if (hasH) {
                    orig_ih = orig_ih < qSmi ? orig_ih : orig_ih + 3;
		    w = orig_ih;
		} else {
                    if (w != impH) {
		        w = w == rNumber2 ? qSmi + 1 : w == rNumber1 ? qSmi + 2
		            : w == rNumber0 ? qSmi + 3 : w < qSmi ? w : w + 3;
		    }
                }
	    }

	    int newSign = MolAtom.paritySign(x, y, z, w);
            if (currSign != newSign) {
		// A changed permutation sign swaps parity 1 and 2, since ~1 & 3 is 2.
		parity = ~parity & 3;
            }
	    if (inv) {
                parity |= 4;
            }
	} else {
	    parity = 0;
	}
	return parity;
    }

    private static int allenMol2Smi(int atom, int[] ranks, MoleculeGraph m) {
        // Allenic counterpart of tetrahedralMol2Smi for parity type 2. Ligands come from
        // getAllenicLigands, and hydrogen markers take the position of their chain end atom
        // through auxTab. ranks holds SMILES positions here. Parity is swapped when the two signs
        // are equal.
        int parity = m.getParity(atom);
        // only allenic parity (type 2) is handled here
        if (parity != 0 && m.getParityType(atom) != 2) {
            parity = 0;
        }
	boolean inv = (parity & 4) == 4;
	parity &= 3;

	if (parity == 1 ||
	    parity == 2) { 
            int[][] ctab = m.getCtab();
            int[] auxTab = {-1, -1, -1, -1};
	    // A null result means the atom is not a usable allenic centre.
	    int[] en = getAllenicLigands(auxTab, atom, ctab, m);
	    if (en == null) {
		return 0;
            }
	    int x, y, z, w;
	    int currSign = 0;
            int na = m.getAtomCount();
	    currSign = MolAtom.paritySign(en[0], en[1], en[2], en[3]);
            x = en[0] < na ? ranks[en[0]] : ranks[auxTab[0]];
            y = en[1] < na ? ranks[en[1]] : ranks[auxTab[1]];
            z = en[2] < na ? ranks[en[2]] : ranks[auxTab[2]];
            w = en[3] < na ? ranks[en[3]] : ranks[auxTab[3]];
	    int newSign = MolAtom.paritySign(x, y, z, w);
            if (currSign == newSign) {
		parity = ~parity & 3;
	    }
	    if (inv) {
                parity |= 4;
            }
	} else {
	    parity = 0;
	}
	return parity;
    }

    static int[] getAllenicLigands(int[] auxTab, int atom, int[][] ctab, MoleculeGraph m) {
	int[] neighbors = ctab[atom];
	int c = neighbors.length;
	int[] en = null;
	// Only a centre with exactly two neighbours and only double bonds qualifies. From each side it
	// walks atoms that also have two neighbours and only double bonds to an end atom, whose other
	// neighbours become the ligands; hydrogens and a missing second ligand are marked
	// Integer.MAX_VALUE on the first side and MAX_VALUE - 2 on the second. Each ligand's end atom
	// is stored in auxTab.
	if (c == 2 && hasOnlyDoubleBond(m.getAtom(atom))) {
	    en = new int[4];
            int stereoAtoms = 0;
            int auxTabPoint = 0;
	    int firstDist = 0;
	    for (int cno = 0; cno < c; ++cno) {
	        int prev = atom;
                int diez = neighbors[cno];
		int dist = 0;
		BitSet alternating = new BitSet();
		loop:
                for (;;) {
		    alternating.set(diez);
		    int[] diezNeighbors = ctab[diez];
                    MolAtom diezAtom = m.getAtom(diez);
		    int dc = diezNeighbors.length;
		    // Steps along the cumulated chain; returning to an atom already seen means a cycle.
		    if (dc == 2 && hasOnlyDoubleBond(diezAtom)) { // step along the cumulated chain
			int pi = getIndexNotTo(prev, diezNeighbors);
			prev = diez;
			diez = pi;
			++dist;
                        if (alternating.get(diez)) { // chain closes into a cycle
                            return null;
                        }
		    } else if (dc >= 4) { // too many neighbors to handle
			return null;
		    } else {
		        for (int i = 0; i < dc; ++i) {
			    int p = diezNeighbors[i];
			    if (p != prev) {
				en[stereoAtoms] = isHydrogen(m.getAtom(p)) ? (stereoAtoms < 2 ? Integer.MAX_VALUE: Integer.MAX_VALUE - 2) : p;
				++stereoAtoms;
                                if (auxTab != null) {
                                    auxTab[auxTabPoint++] = diez;
                                }
			    }
                        }
			// An end with only one other neighbour gets a marker for the missing ligand; an end
			// with none rejects the centre.
			if (dc == 2) {
			    en[stereoAtoms] = (stereoAtoms < 2 ? Integer.MAX_VALUE: Integer.MAX_VALUE - 2);
			    ++stereoAtoms;
                            if (auxTab != null) {
                                auxTab[auxTabPoint++] = diez;
                            }
			} else if (dc < 2) {
			    return null;
			}
			break loop;
		    }
                }
		// both ends of the chain must be at the same distance
		if (cno == 0) {
		    // Both sides must be the same number of steps from the centre.
		    firstDist = dist;
		} else if (firstDist != dist) {
		    return null;
		}
	    }
	}
	return en;
    }

    /**
     * True for an atom without bonds as well.
     */
    private static boolean hasOnlyDoubleBond(MolAtom a) {
	for (int i = 0, nbonds = a.getBondCount(); i < nbonds; ++i) {
	    if (a.getBond(i).getType() != 2) {
		return false;
            }
        }
	return true;
    }

    /**
     * First entry that differs from prev, or -1.
     */
    private static int getIndexNotTo(int prev, int[] a) {
	for (int i = 0, len = a.length; i < len; ++i) {
	    if (a[i] != prev) {
		return a[i];
            }
        }
	return -1;
    }
    
    /**
     * Builds the five-slot ligand order used by tetrahedralMol2Smi: the neighbours, with each
     * unlabelled hydrogen replaced by maxSmiAtomNumber, and maxSmiAtomNumber in slot 3 for a
     * three-neighbour atom. hasImplH[0] records the missing ligand and hasImplH[1] an explicit
     * hydrogen, whose index goes into slot 4.
     */
    private static final int[] orderMolType(int q, boolean[] hasImplH, int[][] ctab, MoleculeGraph m) {
	int[] a = new int[5]; // This will be the order
        int maxSmiAtomNumber = ctab.length + 10;
        a[4] = maxSmiAtomNumber + 1; // Dummy invalid atom number.
	int chj = -1;
        if (ctab[q].length == 3) { // implicit H
            a[3] = maxSmiAtomNumber;
            hasImplH[0] = true;
        }
	int k = 0;
	while (k < ctab[q].length) {
            MolAtom at = m.getAtom(ctab[q][k]);
            if (at.getAtno() == 1 && at.getMassno() == 0) {
		a[k] = maxSmiAtomNumber;
                hasImplH[1] = true;
		chj = ctab[q][k];
	    } else {
		a[k] = ctab[q][k];
            }
	    ++k;
	}
	// Sort the array, lower index is first
	k = 1;
	// Bubble sort of the first four slots that restarts after each swap.
	while (k < 4) {
            if (a[k - 1] > a[k]) {
		int tmp = a[k - 1];
		a[k - 1] = a[k];
		a[k] = tmp;
                k = 1;
            } else {
                ++k;
            }
        }
	// Remember the hydrogen neighbor in the last slot.
        if (hasImplH[1]) {
            a[4] = chj;
        }
	return a;
    }

    private void initStereo1(MoleculeGraph m) {
        // Computes the branch depth of each atom from the branch open/close flags.
        int na = origCtab.length;
        // Depth is recorded before the atom's own open and close bits are applied, so a branch
        // point has the depth of its parent chain.
        branchDepth = new int[na];
        int branchMaxAllowed = 0;
        for (int atNo = 0; atNo < na; atNo++) {
            branchDepth[atNo] = branchMaxAllowed;
            long atomFlag = atomFlags[atNo];
            if ((atomFlag & 4L) != 0) {
                branchMaxAllowed++;
            }
            if ((atomFlag & 8L) != 0) {
                branchMaxAllowed--;
            }
        }
    }


    /**
     * Builds the double-bond stereo tables. Rows are created per SMILES bond, grabDBSActiveBonds
     * decides which bonds are active, walkIslands sets slash directions, the clean-up passes and
     * the unspecified handling follow, and writeRecipe turns the result into per-position marks.
     * These steps must run in this order, because each reads bits left by the one before.
     */
    private void initStereo2(BondTable bTab) throws MolExportException {
        MoleculeGraph mol = this.molecule;

        int bn = mol.getBondCount();
        boolean dbsUnspc = false;

        int[][] dbsAB = new int[bn][9];
        this.dbsActiveBonds = dbsAB;

        for (int i = 0; i < bn; i++) {
            //the originalix of the bond numbering used
            MolBond bnd = mol.getBond(smiToOrigBondIdx[i]);
            int type = bnd.getType();
            int flags = bnd.getFlags();
            // possible cis/trans, double and any bonds are candidates
            if (canBeCTBond(type) || type == 2 || type == 0) {
                // Single, aromatic, double and any bonds start as candidates with the active bit
                // 2.
                dbsAB[i][0] = 2;
            }
            // A double bond with bond flag 0x100 makes the unspecified passes below run.
            if ((type == 2) && ((flags & 0x100) == 0x100)) {
                dbsUnspc = true;
            }
        }

        int n = origCtab.length;
        this.dbsActiveAtoms = new int[n];

        this.dbsActiveRingAtomFlags = new int[n][];
        for (int i = 0; i < n; i++) {
            dbsActiveRingAtomFlags[i] = new int[ringNumbers[this.smilesAtoms[i]].length];
        }

        // *** deciding which DB can be CTBond
        grabDBSActiveBonds(bTab);

        // The processed bit is cleared so that walkIslands starts with no bond marked as finished.
        for (int i = 0; i < dbsAB.length; i++) {
            dbsAB[i][0] &= ~1;
        }
        walkIslands();

        if (cx) {
            removeFCXCTFlag(dbsAB, mol, smiToOrigBondIdx);
        }
        // An active bond with no active neighbour of the other kind cannot carry a slash and loses
        // its active bit.
        removeActiveWithoutConn(dbsAB);
        if (dbsUnspc) {
            setupUnspecForSingleBonds();
            removeUnspecAroundDoubleBonds();
            removeUnnecessaryUnspec();
            if (!checkUnspecAtSingleBonds() == true) {
                System.err.println("Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }

        // Rows that setDBSProps4Bond filled have two distinct end atoms; rows still holding the
        // zero defaults are left without bit 1.
        for (int i = 0; i < dbsAB.length; i++) {
            if (dbsAB[i][1] != dbsAB[i][2]) {
                dbsAB[i][0] |= 1;
            }
        }

        writeRecipe();
    }

    private void grabDBSActiveBonds(BondTable bTab) throws MolExportException {


        int[][] dbsAB = this.dbsActiveBonds;
        MoleculeGraph mol = this.molecule;

        if (logger.isLoggable(FINE) && DEBUG_DB_FLAGS)
            logger.fine("Mine active doublebonds from rings");

        // First pass: double bonds inside SSSR rings. For each ring it tracks whether single and
        // double bonds alternate all the way round, marks every ring bond, and reads the stereo of
        // ring double bonds through their neighbouring ring bonds.
        int[][] sssr = mol.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            // This loop handle the atoms in a ring which have stereo according
            // to the ring's atoms on the sssr path.
            int[] ring = sssr[i];
            boolean alternateRing = true;
            int nrOfUnfixedCis = 0;
            int nrOfElems = 0;
            int len = ring.length;
            if (logger.isLoggable(FINEST) && DEBUG_DB_FLAGS)
                logger.finest(i + "th ring size:" + len);
            int firstBondType = -1;
            for (int j = 0; j < len; j++) {
                int firstAtom = ring[j];
                int secondAtom = ring[(j + 1) % len];
                int bi = bTab.getBondIndex(firstAtom, secondAtom);
                int smiBondIdx = smilesBondIdx[bi];
                MolBond bnd = mol.getBond(bi);
                int type = bnd.getType();
                // The first comparison uses the bond that closes the ring, from the last ring atom
                // back to the first.
                if (alternateRing) {
                    if (firstBondType == -1) {
                        firstBondType = mol.getBond(bTab.getBondIndex(ring[len - 1], firstAtom)).getType();
                    }
                    if ((firstBondType != 1 || type != 2)
                            && (firstBondType != 2 || type != 1)) {
                        alternateRing = false;
                    }
                }

                // Bit 0x10 marks a ring bond; slot 8 counts the rings holding it, and a second
                // ring clears the fixed-cis bit 0x400.
                int dbsFlags = dbsAB[smiBondIdx][0] | 0x10; // set it in a ring flag

                //sum up, that the bond number
                // i belongs to number of j rings
                dbsAB[smiBondIdx][8]++;
                // if the double bond has more rings, delete the fixed cis flag from it
                if (dbsAB[smiBondIdx][8] == 2) {
                    dbsFlags &= ~0x400;
                }
                if (len < 8) {
                    // atom is in small ring
                    dbsFlags |= 0x40;
                }

                // For a ring double bond with single or aromatic ring bonds on both sides, those
                // bonds become its references in slots 5 and 6, ordered to match its first written
                // atom.
                if (type == 2) {
                    //setup double bond in a ring
                    int firstBond = ring[(j + len - 1) % (len)];
                    int secondBond = ring[(j + 2) % (len)];
                    int otherBi2 = bTab.getBondIndex(firstBond, firstAtom);
                    int otherBi1 = bTab.getBondIndex(secondAtom, secondBond);
                    int smiBi2 = smilesBondIdx[otherBi2];
                    int smiBi1 = smilesBondIdx[otherBi1];
                    MolBond bnd2 = mol.getBond(otherBi2);
                    MolBond bnd1 = mol.getBond(otherBi1);
                    setDBSProps4Bond(smiBondIdx);
                    dbsFlags |= dbsAB[smiBondIdx][0]; // from parent
                    int bnd2Type = bnd2.getType();
                    int bnd1Type = bnd1.getType();
                    if ((bnd2Type == 1 || bnd2Type == 4) &&
                            (bnd1Type == 1 || bnd1Type == 4)) {
                        MolAtom at = mol.getAtom(firstBond);
                        MolAtom at1 = mol.getAtom(secondBond);
                        if (dbsAB[smiBondIdx][1] == firstAtom) {
                            dbsAB[smiBondIdx][5] = smiBi2;
                            dbsAB[smiBondIdx][6] = smiBi1;
                        } else {
                            dbsAB[smiBondIdx][5] = smiBi1;
                            dbsAB[smiBondIdx][6] = smiBi2;
                        }
                        int stereoInfo;
                        // In rings under 8 atoms only canBeCT is asked, and a possible double bond
                        // is counted as cis (128); larger rings read the actual geometry.
                        if ((dbsFlags & 0x40) != 0) {
                            if (mol.canBeCT(firstAtom, secondAtom)) {
                                stereoInfo = 128;
                            } else {
                                stereoInfo = 0;
                            }
                        } else {
                            stereoInfo = mol.getStereo2(bnd, at, at1, gInvCheck);
                        }
                        int ctInfo = stereoInfo & 0xc0;
                        if (logger.isLoggable(FINEST) && DEBUG_DB_FLAGS) {
                            logger.finest(j + " bond stereo "
                                    + (mol.indexOf(bnd.getCTAtom1()) + 1)
                                    + "-" + (mol.indexOf(bnd.getAtom1()) + 1) + "="
                                    + (mol.indexOf(bnd.getAtom2()) + 1) + "-"
                                    + (mol.indexOf(bnd.getCTAtom4()) + 1)
                                    + " "
                                    + ((ctInfo & 0x80) != 0 ? "CIS"
                                    : "")
                                    + ((ctInfo & 0x40) != 0 ? "TRANS"
                                    : ""));
                        }
                        // Cis in a ring sets the fixed bit and counts toward the parity of the
                        // ring; both or neither bit set marks the bond inactive with 0x100000.
                        if (ctInfo == 128) {
                            //clasical case the double bond is active !
                            dbsFlags |= 0x400; // set the fixed flag
                            if ((dbsFlags & 0x80000) == 0) {
                                nrOfUnfixedCis++;
                            }
                        } else if (ctInfo == 192 || ctInfo == 0) {
                            // if stereo invalid
                            dbsFlags = (dbsFlags | 0x100000) & ~2;
                        }
                        if ((stereoInfo & 0x100) == 0x100) {
                            dbsFlags = dbsFlags | 0x200;
                        }
                    } else {
                        dbsFlags &= ~2;
                    }
                }

                if ((dbsFlags & 0x80000) != 0) {
                    nrOfElems++;
                }
                dbsAB[smiBondIdx][0] = dbsFlags;
                firstBondType = type;
            }

            // this part iterate iver the bonds of the ring and compare their
            // flags for determining if the generated stereo loop can be
            // put into the SMILES format or not. If not. the algorithm forced
            // some of the bonds to set a bit flags to create mandatory stereo
            // on them.
            nrOfElems = (nrOfElems + 1) / 2;
            // nrOfElems becomes half the count of marked bonds, rounded up. An alternating ring
            // whose cis count plus that half is odd gets 0x80000 on every bond, and
            // forceDoubleBondStereoOptions then clears their active bits.
            boolean oddHandling = false;
            if (alternateRing && ((nrOfUnfixedCis + nrOfElems) % 2 == 1)) {
                oddHandling = true;
            }
            for (int j = 0; j < len; j++) {
                int bi = bTab.getBondIndex(ring[j], ring[(j + 1) % len]);
                int smiBondIdx = smilesBondIdx[bi];
                MolBond bnd = mol.getBond(bi);
                int type = bnd.getType();
                int dbsFlags = dbsAB[smiBondIdx][0];
                if (type == 2) {
                    if ((dbsFlags & 2) != 0) {
                        int firstBond = ring[(j + len - 1) % len];
                        int secondBond = ring[(j + 2) % len];
                        MolAtom at = mol.getAtom(firstBond);
                        MolAtom at1 = mol.getAtom(secondBond);
                        // The ring geometry is written as the CXSMILES cis or trans bit, relative
                        // to the neighbouring ring atoms.
                        if (bnd.transformCT(at, at1,
                                (dbsFlags & 0x400) != 0 ? 128 : 64) == 128) {
                            dbsFlags |= 0x20000;
                        } else {
                            dbsFlags |= 0x40000;
                        }
                    }
                }
                if (oddHandling) {
                    dbsFlags |= 0x80000;
                }
                dbsAB[smiBondIdx][0] = dbsFlags;
                forceDoubleBondStereoOptions(smiBondIdx, bnd);
            }
        }

        // The mask 68 is 0x44, a double bond inside a small ring, which loses its active bit.
        removeActiveFlag(dbsAB, 68);

        if (logger.isLoggable(FINE) && DEBUG_DB_FLAGS)
            logger.fine("Mine active doublebonds from chains");

        int dbsAbs = dbsAB.length;
        for (int i = 0; i < dbsAbs; i++) {
            int smiBondIdx = smilesBondIdx[i];
            MolBond bnd = mol.getBond(i);

            // set doublebond which has not set in a ring
            if (bnd.getType() == 2 && (dbsAB[smiBondIdx][0] & 0x10) == 0) {
                // Second pass: double bonds that are not ring bonds. Those with neighbours on both
                // ends read their geometry through the cis/trans atoms of the bond.
                setDBSProps4Bond(smiBondIdx);
                int dbsFlags = dbsAB[smiBondIdx][0];

                if ((dbsFlags & 0x20) != 0) {
                    // stereo computing
                    int stereoInfo = mol.getStereo2(bnd, bnd.getCTAtom1(),
                            bnd.getCTAtom4(), gInvCheck);
                    int ctInfo = stereoInfo & 0xc0;

                    if (logger.isLoggable(FINEST) && DEBUG_DB_FLAGS) {
                        logger.finest(i + " bond stereo "
                                + (mol.indexOf(bnd.getCTAtom1()) + 1) + "-"
                                + (mol.indexOf(bnd.getAtom1()) + 1) + "="
                                + (mol.indexOf(bnd.getAtom2()) + 1) + "-"
                                + (mol.indexOf(bnd.getCTAtom4()) + 1)
                                + " "
                                + ((ctInfo & 0x80) != 0 ? "CIS"
                                : "")
                                + ((ctInfo & 0x40) != 0 ? "TRANS"
                                : ""));
                    }

                    // Unknown geometry (both bits, no bits or 512) makes the bond inactive and
                    // sets both CXSMILES bits.
                    if (ctInfo == 192 || ctInfo == 0 || ctInfo == 512) {
                        dbsFlags = ((dbsFlags & ~2) | 0x60000) | 0x100000;
                    }
                    if ((stereoInfo & 0x100) == 0x100) {
                        dbsFlags = dbsFlags | 0x200;
                    }
                } else {
                    dbsFlags &= ~2;
                    int ctabIx1 = mol.indexOf(bnd.getAtom1());
                    int ctabIx2 = mol.indexOf(bnd.getAtom2());
                    // In CXSMILES a bond without neighbours on both ends still records cis or
                    // trans if canBeCT allows it.
                    if (cx && mol.canBeCT(ctabIx1, ctabIx2)) {
                        int si = mol.getStereo2(bnd, bnd.getCTAtom1(),
                                bnd.getCTAtom4(), gInvCheck);
                        si = si & 0xc0;
                        if (si == 128) {
                            dbsFlags = dbsFlags | 0x20000;
                        } else if (si == 64) {
                            dbsFlags = dbsFlags | 0x40000;
                        }
                    }
                }
                dbsAB[smiBondIdx][0] = dbsFlags;
                forceDoubleBondStereoOptions(smiBondIdx, bnd);
            }
        }

        // Third pass: non-double rows get their properties; active ring single bonds are also
        // checked for being written as a ring closure. Double bonds are only marked processed
        // here.
        for (int i = 0; i < dbsAbs; i++) {
            int dbsFlags = dbsAB[i][0];
            if ((dbsFlags & 4) == 0) {
                setDBSProps4Bond(i);
                if ((dbsFlags & 0x12) == 0x12) {
                    // now atom1 and atom2 set
                    setDBSASBARB(i);
                }
            } else {
                // for successive setDSBProps
                dbsAB[i][0] |= 1;
            }
        }

        for (int i = 0; i < dbsAbs; i++) {
            setDBSADBARB(i);
            // 0x434 is a fixed, two-sided ring double bond that is not active; it is made active
            // again only when both its atoms touch another active double bond.
            if ((dbsAB[i][0] & 0x436) == 0x434) {
                int ai1 = dbsAB[i][1];
                int len = origCtab[ai1].length;
                boolean hasActive = false;
                for (int j = 0; j < len; j++) {
                    if (checkActiveDoubleBond(origCtab[ai1][j])) {
                        hasActive = true;
                        break;
                    }
                }
                if (hasActive) {
                    int ai2 = dbsAB[i][2];
                    len = origCtab[ai2].length;
                    hasActive = false;
                    for (int j = 0; j < len; j++) {
                        if (checkActiveDoubleBond(origCtab[ai2][j])) {
                            hasActive = true;
                            break;
                        }
                    }
                    if (!hasActive) {
                        continue;
                    }
                    dbsAB[i][0] |= 2;
                }
            }
        }

        removeABFromDBWithouthASingle(dbsAB, origCtab, origBtab, smilesBondIdx);

        // Uncrowd
        for (int i = 0; i < dbsAB.length; i++) {
            // Active, double and processed: each end keeps one reference single bond.
            if ((dbsAB[i][0] & 7) == 7) {
                uncrowd(i, 1);
                uncrowd(i, 2);
            }
        }

        removeABFromDBWithouthASingle(dbsAB, origCtab, origBtab, smilesBondIdx);

        // Strict mode rejects an inactive double bond whose two atoms each touch another active,
        // processed bond outside a small ring, since its slashes would give it a geometry it does
        // not have.
        if (SMILES_strictness >= 7) // Forbidden structure
        {
            for (int i = 0; i < dbsAbs; i++) {
                if ((dbsAB[i][0] & 0x100000) != 0) { //inv double Bond
                    boolean both = true;
                    for (int j = 1; j < 3 && both; j++) {
                        int currAtom = dbsAB[i][j];
                        int[] neighbours = origCtab[currAtom];
                        int l = neighbours.length;
                        boolean one = false;
                        for (int k = 0; (k < l) && (both); k++) {
                            int current = neighbours[k];
                            int bIdx = origBtab.getBondIndex(currAtom, current);
                            int dBondIdx = smilesBondIdx[bIdx];
                            // (flags & 0x43) == 3 is an active, processed bond that is not in a
                            // small ring.
                            int dbFlags = dbsAB[dBondIdx][0];
                            // No same bond, but same atom with db
                            if ((dBondIdx != i) && ((dbFlags & 0x43) == 3)) {
                                one = true;
                                break;
                            }
                        }
                        if (!one) {
                            both = false;
                            continue;
                        }
                    }
                    if (both) {
                        throw new MolExportException("Nonstereo double bond between active CIS TRANS stereo bonds. " +
                                "Not possible to export it correctly to SMILES.");
                    }
                }
            }
        }

        if (logger.isLoggable(FINE) && DEBUG_DB_FLAGS) {
            logger.fine("Flags \n" + flagsToString(dbsAB));
        }

    }


    /**
     * Clears the active flag (bit 2) in every row of dbsAB whose flags
     * contain all bits of the mask.
     *
     * @param dbsAB     the dbsActiveBonds array
     * @param dbsUSMask the checking mask
     */

    static void removeActiveFlag(int[][] dbsAB, int dbsUSMask) {
        // With the mask 68 (0x44) used above, this removes activity from double bonds in small
        // rings.
        for (int i = 0; i < dbsAB.length; i++) {
            int dbsFlags = dbsAB[i][0];
            if ((dbsFlags & dbsUSMask) == dbsUSMask) {
                dbsAB[i][0] = dbsFlags & ~2;
            }
        }
    }

    /**
     * For every row with flags 0x24 set, checks both end atoms for another
     * active bond. If one end has none, flags 0x22 are cleared.
     *
     * @param dbs      the dbsActiveBonds array
     * @param origCtab the original connection table
     * @param origBtab the original BondTable
     * @param smiles2origBdi translation map from the original bond numbers to the smiles bond numbers
     */
    static void removeABFromDBWithouthASingle(int[][] dbs, int[][] origCtab, BondTable origBtab, int[] smiles2origBdi) {

        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            // Only rows flagged both double (4) and two-sided (0x20) are checked.
            if ((dbs[i][0] & 0x24) != 0x24) {
                continue;
            }

            int a1 = dbs[i][1];
            int[] atom1_neighbours = origCtab[a1];
            boolean one = false;
            for (int neighbour : atom1_neighbours) {
                int nbi = origBtab.getBondIndex(neighbour, a1);
                int dbsidx = smiles2origBdi[nbi];
                if (dbsidx != i && ((dbs[dbsidx][0] & 2) != 0)) {
                    one = true;
                    break;
                }
            }
            if (!one) {
                dbs[i][0] &= ~0x22;
                continue;
            }
            int a2 = dbs[i][2];
            int[] atom2_neighbours = origCtab[a2];
            one = false;
            for (int neighbour : atom2_neighbours) {
                int nbi = origBtab.getBondIndex(a2, neighbour);
                int dbsidx = smiles2origBdi[nbi];
                if (dbsidx != i && ((dbs[dbsidx][0] & 2) != 0)) {
                    one = true;
                    break;
                }
            }
            if (!one) {
                dbs[i][0] &= ~0x22;
            }
        }
    }

    /**
     * Where both cis/trans marker bits are set, clears them, unless flag 0x20
     * is set and neither atom of the bond has a wiggly bond.
     *
     * @param dbs the dbsActiveBonds array
     * @param mol  the molecule being exported
     * @param smiles2orig translation map from the smiles bond numbers to the original bond numbers
     */
    static void removeFCXCTFlag(int[][] dbs, MoleculeGraph mol, int[] smiles2orig) {
        // Both cis/trans bits at once are kept only for two-sided bonds whose atoms have no wiggly
        // bond.
        int mask = 0x60000;
        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            int flags = dbs[i][0];
            if ((flags & mask) == mask) {
                if ((flags & 0x20) == 0) {
                    flags = flags & ~(mask);
                } else {
                    MolBond bond = mol.getBond(smiles2orig[i]);
                    MolAtom at1 = bond.getAtom1();
                    MolAtom at2 = bond.getAtom2();
                    if (CleanUtil.hasWiggly(at1) || CleanUtil.hasWiggly(at2)) {
                        flags = flags & ~(mask);
                    }
                }
                dbs[i][0] = flags;
            }
        }

    }

    /**
     * Removes the active flag from every bond which has no active neighbour
     * bond found by checkActive.
     *
     * @param dbs the dbsActiveBonds array
     */
    static void removeActiveWithoutConn(int[][] dbs) {
        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            int flags = dbs[i][0];
            if ((flags & 2) == 0) {
                continue;
            }
            if (!checkActive(dbs[i][1], dbs[i][2], dbs, i, flags)) {
                dbs[i][0] = flags & ~2;
            }
        }
    }

    /**
     * Checks whether an active bond other than origDb, differing from it in
     * flag bit 4 (set for double bonds), shares an atom with pa1 or pa2.
     *
     * @param pa1    first atom of the active double bond
     * @param pa2    second atom of the active double bond
     * @param dbs    the dbsActiveBonds array
     * @param origDb the double bond to prevent
     * @param flags  the flag of the original active double bond
     * @return true if it has, false otherwise.
     */
    static boolean checkActive(int pa1, int pa2, int[][] dbs, int origDb, int flags) {
        for (int i = 0, rowNo = dbs.length; i < rowNo; i++) {
            int flags1 = dbs[i][0];
            // Only active rows of the other kind count: for a double bond, single bonds, and the
            // reverse.
            if ((i == origDb) || ((flags1 & 2) == 0) || (((flags ^ flags1) & 4) == 0)) {
                continue;
            }

            int a1 = dbs[i][1];
            int a2 = dbs[i][2];
            if (a1 == pa1 || a1 == pa2 || a2 == pa1 || a2 == pa2) {
                return true;
            }
        }
        return false;
    }


    /**********************************************************************************
     DoubleBond Evaluate
     ***********************************************************************************/


    /**
     * Checks the other bonds of both atoms of the specified bond. Returns true
     * if each of them can be a cis/trans bond or has type 0, 5 or 6.
     */
    static boolean checkForSingleBonds(MolBond bond) {

        // True when every other bond at both atoms is single or aromatic, or of type 0, 5 or 6.
        MolAtom at1 = bond.getAtom1();
        MolAtom at2 = bond.getAtom2();
        for (int i = 0, num = at1.getBondCount(); i < num; i++) {
            MolBond curr = at1.getBond(i);
            int type = curr.getType();
            if (curr == bond || canBeCTBond(type) ||
                    type == 6 || type == 5 || type == 0) {
                continue;
            } else {
                return false;
            }
        }
        for (int i = 0, num = at2.getBondCount(); i < num; i++) {
            MolBond curr = at2.getBond(i);
            int type = curr.getType();
            if (curr == bond || canBeCTBond(type) ||
                    type == 6 || type == 5 || type == 0) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Set up the temporary properties of a bond into the dbsActiveBonds
     * array: its end atoms (the one written first in the SMILES comes first),
     * the neighbour counters and the flags.
     */

    private void setDBSProps4Bond(int smiBondIndex) throws MolExportException {

        // Fills a row's end atoms, counters and flags. Ends are ordered by written position. For
        // each end it sums neighbouring bond orders, with aromatic counted as 1, and counts
        // neighbours that matter for stereo. A row already marked processed is left alone.
        int origBondIndex = smiToOrigBondIdx[smiBondIndex];
        MoleculeGraph mol = this.molecule;
        int[][] connectionTble = this.smiCtab;
        BondTable bondTable = this.origBtab;

        MolBond bnd = mol.getBond(origBondIndex);
        int type = bnd.getType();
        int[][] dbsAB = this.dbsActiveBonds;
        int dbsFlags = dbsAB[smiBondIndex][0];
        int atom;

        if ((dbsFlags & 1) != 0) {
            return;
        }

        boolean firstBondCandidate = true;
        MolAtom at = bnd.getAtom1();
        MolAtom other = null;

        // The bond atom must belong to the molecule being written; otherwise the export fails.
        int ai1 = mol.indexOf(at);
        if (ai1 < 0) throw new MolExportException("The molecule doesn't contain the first atom of the bond");
        dbsAB[smiBondIndex][1] = ai1;
        int smiAi1 = ctab2smi[ai1];
        int[] at1_neighbours = connectionTble[smiAi1];

        int at1_neighbour_cnt = at1_neighbours.length;
        // Starting value of the first end's order sum: the bond itself, with aromatic counted as
        // 1. For a double bond whose first atom also has a single and an aromatic bond, 2 + 1 + 1
        // = 4 gives no hypervalence flag.
        int val1 = type == 4 ? 1 : type;
        boolean spindleCheck = type == 2 && ((dbsFlags & 0x10) == 0);
        // Degree of the bond's atom1 is lower than 4?
        boolean aLess4 = at1_neighbour_cnt < 4;

        // An end with no other neighbour is terminal (8), which rules out stereo for a double
        // bond.
        if (at1_neighbour_cnt == 1) {
            dbsFlags |= 8;
        }
        int a1Sbact = 0;
        int a1db = 0;
        int a2Sbact = 0;
        int a2db = 0;
        // 68 means a double bond in a small ring; single bonds count such neighbours for the test
        // at the end.
        int actFlag = 68;
        for (int i = 0; i < at1_neighbour_cnt; i++) {
            atom = at1_neighbours[i];
            // smiCtab gives positions, so smilesAtoms turns them back into atom indices for the
            // bond lookup.
            int nbi = bondTable.getBondIndex(ai1, smilesAtoms[atom]);
            int smiNbi = smilesBondIdx[nbi];
            MolBond b = mol.getBond(nbi);
            if (bnd.equals(b)) {
                continue;
            }

            int valRead = b.getType();
            if (valRead == 2) {
                a1db++;
            }
            valRead = valRead == 4 ? 1 : valRead;
            val1 += valRead;
            // For a single bond, slot 3 counts neighbouring active double bonds. For a double
            // bond, a neighbouring double or triple bond marks it cumulated (0x4000) and any other
            // neighbour is counted.
            if (type != 2) {
                // is ther next to fix DBS in multi neighbours to a single?
                if (b.getType() == 2 && (dbsAB[smiNbi][0] & 2) != 0) {
                    dbsAB[smiBondIndex][3]++;
                }
                if (type == 1 && (dbsAB[smiNbi][0] & actFlag) == actFlag) {
                    a1Sbact++;
                }
            } else { //double bond
                if ((b.getType() == 2) || (b.getType() == 3)) {
                    dbsFlags |= 0x4000;
                } else {

                    dbsAB[smiBondIndex][3]++;
                    if (spindleCheck) {
                        if (at1_neighbour_cnt == 2) {
                            other = b.getOtherAtom(at);
                        }
                    }
                }
            }
        }
        // An order sum above 4 sets the hypervalence flag for this end.
        if (val1 > 4) {
            dbsFlags |= 0x8000;
        }


        // now set up at2
        int ai2 = mol.indexOf(bnd.getAtom2());
        if (ai2 < 0) throw new MolExportException("The molecule doesn't contain the second atom of the bond");
        dbsAB[smiBondIndex][2] = ai2;
        int smiAi2 = ctab2smi[ai2];

        // The end written first goes into slot 1.
        if (smiAi1 > smiAi2) {
            dbsAB[smiBondIndex][1] = ai2;
            dbsAB[smiBondIndex][2] = ai1;
        }

        int[] at2_neighbours = connectionTble[smiAi2];
        int at2_neighbour_cnt = at2_neighbours.length;

        int val2 = type == 4 ? 1 : type;
        if (aLess4) aLess4 = at2_neighbour_cnt < 4;

        if (at2_neighbour_cnt == 1) {
            dbsFlags |= 8;
        }

        for (int i = 0; i < at2_neighbour_cnt; i++) {
            atom = at2_neighbours[i];
            int nbi = bondTable.getBondIndex(ai2, smilesAtoms[atom]);
            int smiNbi = smilesBondIdx[nbi];
            MolBond b = mol.getBond(nbi);
            if (bnd.equals(b)) {
                continue;
            }
            int valRead = b.getType();
            if (valRead == 2) {
                a2db++;
            }
            valRead = valRead == 4 ? 1 : valRead;
            val2 += valRead;

            if (type != 2) {
                if (b.getType() == 2 && (dbsAB[smiNbi][0] & 2) != 0) {
                    dbsAB[smiBondIndex][4]++;
                }
                if (type == 1 && (dbsAB[smiNbi][0] & actFlag) == actFlag) {
                    a2Sbact++;
                }
            } else {
                if ((b.getType() == 2) || (b.getType() == 3)) {
                    dbsFlags |= 0x4000;
                } else {
                    dbsAB[smiBondIndex][4]++;
                }
            }
        }
        if (val2 > 4) {
            dbsFlags |= 0x10000;
        }

        //check valence rules

        if ((dbsFlags & 0x4000) != 0) {
            // A cumulated double bond stays a candidate only if one end is hypervalent; otherwise
            // it loses its active bit and the cumulated mark is cleared.
            if ((dbsFlags & 0x18000) != 0) {
                dbsFlags &= ~0x4000;
            } else {
                dbsFlags &= ~2;
            }
        }
        // No counted neighbours at either end makes the bond inactive; counted neighbours at both
        // ends set the two-sided flag 0x20.
        if (dbsAB[smiBondIndex][3] == 0 && dbsAB[smiBondIndex][4] == 0) {
            dbsFlags = dbsFlags & ~2;
        } else if (dbsAB[smiBondIndex][3] > 0 && dbsAB[smiBondIndex][4] > 0) {
            dbsFlags |= 0x20;  // both ends have neighbours to count
        }


        // A double bond needs fewer than four neighbours at each end and no terminal end; bond
        // flag 0x200 sets 0x800, and bit 4 marks the row as a double bond.
        if (type == 2) {
            if (!aLess4) {
                dbsFlags &= ~2;
            }

            if ((dbsFlags & 8) != 0) {
                dbsFlags &= ~2;
            }
            if ((bnd.getFlags() & 0x200) != 0) {
                dbsFlags |= 0x800;
            }
            dbsFlags |= 4;

        }


        if (type != 2 && (dbsFlags & 0x20) != 0) {
            dbsFlags = dbsFlags | 1;
        }

        if ((dbsAB[smiBondIndex][0] & 2) == 0) {
            dbsAB[smiBondIndex][0] |= 1;
        }

        //now we find out if the bond atms equals
        if (type == 1 && a1Sbact == a1db && a2Sbact == a2db) {
            // A single bond whose neighbouring double bonds are all active small-ring ones, at
            // both ends, is made inactive.
            dbsFlags &= ~2;
        }
        dbsAB[smiBondIndex][0] = dbsFlags;
    }

// sets the ring flag (0x80) on the bond if its atoms are not adjacent in the
//  SMILES order but share a ring closure number

    private void setDBSASBARB(int bondIndex) {
        // smi1 and smi2 are molecule atom indices, converted to positions for the adjacency test;
        // the second atom's matching slot is stored in slot 7 for writeRecipe.
        final int[][] ringNums = this.ringNumbers;
        final int[][] h = this.dbsActiveBonds;

        int smi1 = h[bondIndex][0 + 1];
        int smi2 = h[bondIndex][1 + 1];

        if (Math.abs(ctab2smi[smi1] - ctab2smi[smi2]) == 1) {
            return;
        }

        for (int i = 0; i < ringNums[smi1].length; i++) {
            int ringNum = ringNums[smi1][i];
            if (ringNum != -1) {
                for (int j = ringNums[smi2].length - 1; j >= 0; j--) {
                    if (ringNum == ringNums[smi2][j]) {
                        h[bondIndex][0] |= 0x80;
                        h[bondIndex][7] = j;
                        return;
                    }
                }
            }
        }
    }

    // sets the ring flag (0x80) if the second atom is a ring atom of the first one

    private void setDBSADBARB(int bondIndex) {
        // Only rows that are ring bonds, double and active (0x16) are checked against the first
        // atom's closure partners.
        final int[][] ki = this.ringAtoms;
        final int[][] h = this.dbsActiveBonds;

        // orig center smi's
        int smi1 = h[bondIndex][0 + 1];
        int smi2 = h[bondIndex][1 + 1];

        if ((h[bondIndex][0] & 0x16) == 0x16) {
            for (int j = ki[smi1].length, i = 0; i < j; i++) {
                if (ki[smi1][i] == smi2) {
                    h[bondIndex][0] |= 0x80;
                    return;
                }
            }
        }
    }

    private boolean checkActiveDoubleBond(int atom) {
        final int[][] h = dbsActiveBonds;

        for (int i = 0, j = origCtab[atom].length; i < j; i++) {
            int atom2 = origCtab[atom][i];
            // An active double bond at the atom is bit pattern 6.
            if ((h[smilesBondIdx[origBtab.getBondIndex(atom2, atom)]][0] & 6) == 6) {
                return true;
            }
        }
        return false;
    }

    private void forceDoubleBondStereoOptions(int bondIndex, MolBond bond) {
        int[] h = dbsActiveBonds[bondIndex];
        int opt = h[0];

        // An odd-ring mark or, for a double bond, a neighbour bond that checkForSingleBonds
        // rejects removes activity.
        if ((opt & 2) != 0 && (opt & 0x80000) != 0) {
            opt &= ~2;
        }

        boolean sb = ((opt & 4) != 0) ? checkForSingleBonds(bond)
                : true;

        if ((opt & 2) != 0 && !sb) {
            opt &= ~2;
        }

        h[0] = opt;
    }


// Scans the other bonds at one end atom (row index 1 or 2 of the given bond)
//  and marks them processed (bit 1), clearing the positive bit (2) where needed.

    private void uncrowd(int bondIndex, int side) {
        // At one end atom of a double bond, keeps at most one reference single bond active and
        // marks every bond there processed. A bond already processed settles the choice; otherwise
        // an active non-ring bond is preferred, then a bond to the atom written just before (side
        // 1) or after (side 2).
        final BondTable btab = this.origBtab;
        final int[][] h = this.dbsActiveBonds;

        int atom = h[bondIndex][side];

        int[] nei = smiCtab[ctab2smi[atom]];
        int degree = nei.length;

        if (logger.isLoggable(FINEST) && DEBUG_UNCROWD) {
            int idx1 = h[bondIndex][0 + 1] + 1;
            int idx2 = h[bondIndex][1 + 1] + 1;

            // in the logger, we use the original atom numbers
            logger.finest("uncrowd (original indexing) " + (atom + 1) + " at bond " + idx1 + "=" + idx2);

            for (int i = 0; i < degree; i++) {
                int idx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[i]])]; // make in to atom index

                int flags = h[idx][0];
                idx1 = h[idx][0 + 1] + 1;
                idx2 = h[idx][1 + 1] + 1;
                logger.finest(i + "th: " + idx1 + " " + idx2 + " f " + flagsToString(flags));
            }
        }


//  try to use alternative mechanism on more complicated cases

        if (degree > 2) {
            // Only active single bonds other than the double bond itself enter bondidx; processed
            // ones are counted in countFixed.
            int countFixed = 0;
            int dbCount = 0;
            int[] bondidx = new int[degree];
            int nicestBond = -1;
            int fixedBond = -1;

            for (int i = 0; i < degree; i++) {
                int idx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[i]])]; // make in to atom index

                if (idx == bondIndex) {  // skip the original bond
                    continue;
                }
                int flags = h[idx][0];

                if ((flags & 4) != 0) {  // double bonds are skipped
                    continue;
                }
                if ((flags & 2) == 0) {
                    continue;
                }
                if ((flags & 1) != 0) { // already processed
                    countFixed++;
                } else {
                    // active, non-ring bond is preferred
                    if ((flags & 0x92) == 0x12) {
                        fixedBond = dbCount;
                    }

                    if ((flags & 2) != 0 && fixedBond == -1) {
                        int at3 = h[idx][0 + 1];
                        if (at3 == atom) {
                            at3 = h[idx][1 + 1];
                        }
                        // side << 1 minus 3 gives -1 for side 1 and +1 for side 2, the written
                        // neighbour right before or after the atom.
                        if (ctab2smi[atom] + (side << 1) - 3 == ctab2smi[at3]) {
                            nicestBond = dbCount;
                        }
                    }
                }
                bondidx[dbCount++] = idx;
            }

            if (fixedBond != -1) {
                nicestBond = fixedBond;
            }

            if (countFixed > 0) {
                nicestBond = -1;
            }
            // With no preferred bond and nothing processed, flipF lets the first listed bond keep
            // its activity and clears the rest; with one processed bond nothing changes, and with
            // several all the others lose it.
            int flipF = 1;
            for (int i = 0; i < dbCount; i++) {
                int idx = bondidx[i];
                int flags = h[idx][0];

                if ((flags & 1) == 0) {
                    if (nicestBond != -1) {
                        if (nicestBond != i) {
                            flags &= ~2;
                        }
                    } else if (countFixed == 0) {
                        if (flipF != 0) {
                            flipF = flipF == 0 ? 1 : 0;
                        } else {
                            flags &= ~2;
                        }
                    } else if (countFixed == 1) {
                        // nothing at all to do; situation is settled
                    } else {  // this case means multiple forced bonds and nothing else can be done
                        flags &= ~2;
                    }
                    flags |= 1;
                }
                h[idx][0] = flags;
            }
        } else {
            // At an end of degree two or less, the single other bond is only marked processed.
            int bondIdx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[0]])]; // make in to atom index

            if (bondIdx != bondIndex) {
                h[bondIdx][0] |= 1;
            } else if (degree == 2) {
                bondIdx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[1]])];
                h[bondIdx][0] |= 1;
            }
        }

        if (logger.isLoggable(FINEST) && DEBUG_UNCROWD) {
            for (int i = 0; i < degree; i++) {
                int idx = smilesBondIdx[btab.getBondIndex(atom, smilesAtoms[nei[i]])]; // make in to atom index

                int flags = h[idx][0];
                int idx1 = h[idx][0 + 1] + 1;
                int idx2 = h[idx][1 + 1] + 1;

                logger.finest(i + "th: " + idx1 + " " + idx2 + " f " + flagsToString(flags));
            }
        }
    }


    /**
     * walks the islands of double bonds and fixes the directions of their single bonds
     */
    private void walkIslands() {
        // Repeats until no island end is left: an end double bond gets its first reference bond
        // fixed if it has none yet, then setupDB runs along the chain of double bonds whose ends
        // touch a processed bond.
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;

        for (int db = findIslandEndDoubleBond(); db > -1; db = findIslandEndDoubleBond()) {
            // 0x3000 shows that a reference was already given from one side.
            if ((h[db][0] & 0x3000) == 0) {

                int smi1 = h[db][1];

                int[] nei = ctab[ctab2smi[smi1]];

                for (int i = 0; i < nei.length; i++) {
                    int bi = smilesBondIdx[btab.getBondIndex(smi1, smilesAtoms[nei[i]])];

                    // The first active, unprocessed single bond at the first atom becomes the
                    // reference.
                    if ((h[bi][0] & 7) == 2) {
                        finalizeSB(bi);
                        break;
                    }
                }
            }

            while (db > -1) {
                setupDB(db);
                db = findNextDoublebondWithFixedEnd();
            }
        }
    }

    int findIslandEndDoubleBond() {
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;
        final int l = h.length;
        // first pass: an end atom without other bonds flagged 4 or 0x20
        // second pass: an end atom without other bonds flagged 4

        for (int bi = 0; bi < l; bi++) {
            // 0x1c007 == 6 selects active, unprocessed double bonds with no cumulated or
            // hypervalent flags. The first pass wants an end whose other bonds are neither double
            // nor two-sided; the second pass relaxes this to not double. It returns -1 when none
            // is left.
            if ((h[bi][0] & 0x1c007) == 6) {
                int c1, c2, i;
                int a1 = h[bi][1];
                int s1 = ctab2smi[a1];
                int a2 = h[bi][2];
                int s2 = ctab2smi[a2];

                for (i = 0, c1 = 1; i < ctab[s1].length; i++) {
                    int oa1 = smilesAtoms[ctab[s1][i]];
                    int bi2 = smilesBondIdx[btab.getBondIndex(oa1, a1)];

                    if (oa1 != a2 && (h[bi2][0] & 0x24) != 0) {
                        c1 = 0;
                        break;
                    }
                }
                if (c1 != 0) {
                    return bi;
                }

                for (i = 0, c2 = 1; i < ctab[s2].length; i++) {
                    int oa2 = smilesAtoms[ctab[s2][i]];
                    int bi3 = smilesBondIdx[btab.getBondIndex(a2, oa2)];

                    if (oa2 != a1 && (h[bi3][0] & 0x24) != 0) {
                        c2 = 0;
                        break;
                    }
                }
                if (c2 != 0) {
                    return bi;
                }
            }
        }

        for (int bi = 0; bi < l; bi++) {
            if ((h[bi][0] & 0x1c007) == 6) {
                int c1, c2, i;
                int a1 = h[bi][1];
                int s1 = ctab2smi[a1];
                int a2 = h[bi][2];
                int s2 = ctab2smi[a2];

                for (i = 0, c1 = 1; i < ctab[s1].length; i++) {
                    int oa1 = smilesAtoms[ctab[s1][i]];
                    int bi2 = smilesBondIdx[btab.getBondIndex(oa1, a1)];

                    if (oa1 != a2 && (h[bi2][0] & 4) != 0) {
                        c1 = 0;
                    }
                }
                if (c1 != 0) {
                    return bi;
                }

                for (i = 0, c2 = 1; i < ctab[s2].length; i++) {
                    int oa2 = smilesAtoms[ctab[s2][i]];
                    int bi3 = smilesBondIdx[btab.getBondIndex(a2, oa2)];

                    if (oa2 != a1 && (h[bi3][0] & 4) != 0) {
                        c2 = 0;
                    }
                }
                if (c2 != 0) {
                    return bi;
                }
            }
        }
        return -1;
    }

    int findNextDoublebondWithFixedEnd() {
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;
        final int l = h.length;
        int i, c1, c2;

        for (int bi = 0; bi < l; bi++) {
            // 0x1c005 == 4 selects unprocessed double bonds without the cumulated or hypervalent
            // flags, active or not; one end must touch a processed bond.
            if ((h[bi][0] & 0x1c005) == 4) {
                int a1 = h[bi][1];
                int s1 = ctab2smi[a1];
                int a2 = h[bi][2];
                int s2 = ctab2smi[a2];
                for (i = 0, c1 = 0; i < ctab[s1].length; i++) {
                    int oa1 = smilesAtoms[ctab[s1][i]];
                    int bi2 = smilesBondIdx[btab.getBondIndex(oa1, a1)];
                    if (oa1 != a2 && (h[bi2][0] & 1) != 0) {
                        c1 = 1;
                        break;
                    }
                }
                if (c1 != 0) {
                    return bi;
                }

                for (i = 0, c2 = 0; i < ctab[s2].length; i++) {
                    int oa2 = smilesAtoms[ctab[s2][i]];
                    int bi3 = smilesBondIdx[btab.getBondIndex(a2, oa2)];
                    if (oa2 != a1 && (h[bi3][0] & 1) != 0) {
                        c2 = 1;
                        break;
                    }
                }
                if (c2 != 0) {
                    return bi;
                }
            }
        }
        return -1;
    }


// sets the directions of the single bonds on both sides of a double bond,
//  relative to its reference single bond

    private void setupDB(int bondIdx) {
        final MoleculeGraph molecule = this.molecule;
        final int[][] ctab = smiCtab;
        final BondTable btab = origBtab;
        final int[][] h = dbsActiveBonds;

        int j;
        int origAtomNum1 = -1;
        int orig1 = -1;
        MolAtom atom1 = null;
        int db_smi = h[bondIdx][0];

        // The side that already has a reference (0x1000 for the first atom) is the starting side;
        // the bond is marked processed with both reference bits.
        int side = ((db_smi & 0x1000) != 0) ? 0 : 1;
        h[bondIdx][0] |= 0x3001;

        int smi1 = h[bondIdx][1 + side];
        int smi2 = h[bondIdx][2 - side];

        int molecule1 = ctab2smi[smi1];
        int smi2_mol = ctab2smi[smi2];

        // neighbors of current db atoms + reference (a) of atoms
        int[] nei = ctab[molecule1];

        // The reference single bond and its direction bit 0x100 come from slot 5 or 6 of the
        // starting side.
        int db_smi2 = h[bondIdx][5 + side];
        int smi2_act = h[db_smi2][0];
        boolean SBshape = (smi2_act & 0x80) != 0;
        boolean SBside = (smi2_act & 0x100) != 0;

        for (int i = 0; i < nei.length; i++) {
            int idx1 = nei[i];
            int orig = smilesAtoms[idx1];
            int bi = btab.getBondIndex(smi1, orig);
            if (smilesBondIdx[bi] == db_smi2) {
                origAtomNum1 = idx1;
                orig1 = orig;
                atom1 = molecule.getAtom(orig1);
                break;
            }
        }

        if (logger.isLoggable(FINE) && DEBUG_DB_EXPORT) {
            logger.fine("Setup DB (orig idx): " + (orig1 + 1) + "-" + (smi1 + 1) + "=" + (smi2 + 1) + " is " + ((SBside) ?
                    "/" :
                    "\\") + " side 1");
            logger.fine("Setup DB (smi idx): " + origAtomNum1 + "-" + molecule1 + "=" + smi2_mol + " " + ((SBside) ? "/" : "\\") + " side 1");
        }

        for (int i = 0; i < nei.length; i++) {  // process left side
            int idx1 = nei[i];
            int orig = smilesAtoms[idx1];
            int bi = btab.getBondIndex(smi1, orig);
            int db_smi3 = smilesBondIdx[bi];
            int smi2_active = h[db_smi3][0];
            boolean SBforkSide = (smi2_active & 0x80) != 0;

            if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                logger.fine("try side 1: " + idx1 + "-" + molecule1);
            }
            // The other active, unprocessed bonds on the starting side get a direction bit
            // relative to the reference. A next double bond is handed on through recursion unless
            // it is cumulated or hypervalent.
            if (db_smi3 != db_smi2 && (smi2_active & 3) == 2) {
                if ((smi2_active & 4) == 0) {
                    // outside db, reference atom
                    // standard situations
                    boolean flipF = true;

                    // Each condition that holds toggles the result once, so two conditions that
                    // hold cancel; the conditions compare written positions and the ring flag 0x80
                    // of the two bonds.
                    if (molecule1 < smi2_mol) {
                        if ((!SBshape && origAtomNum1 < molecule1) || (!SBforkSide && idx1 < molecule1)) {
                            flipF = !flipF;  // toggle
                        }
                    }

                    if (SBshape) {
                        if (origAtomNum1 > molecule1) {
                            flipF = !flipF;
                        }
                    }

                    if (SBforkSide) {
                        if (idx1 > molecule1) {
                            flipF = !flipF;
                        }
                    }
                    // and set bit
                    if (flipF) {
                        // The new bond takes the reference's direction or the opposite, stored in
                        // bit 0x100.
                        smi2_active |= (!SBside) ? 0x100 : 0;
                    } else {
                        smi2_active |= (!SBside) ? 0 : 0x100;
                    }

                    if (logger.isLoggable(FINE) && DEBUG_DB_EXPORT) {
                        int bottomcount = orig + 1;
                        int atomcount = smi1 + 1;
                        int topcount = smi2 + 1;

                        logger.fine("fixed (orig) " + bottomcount + "-" + atomcount + "=" + topcount + " " + ((smi2_active & 0x100) != 0 ? "/" : "\\") + " side 1");
                    }
                    h[db_smi3][0] = smi2_active;

                    finalizeSB(db_smi3);
                } else if ((h[db_smi3][0] & 0x18000) == 0) {

                    // A neighbouring double bond gets this bond as its reference on the matching
                    // side and is set up in turn.
                    boolean alternate = (h[db_smi3][1] == smi1);
                    h[db_smi3][0] |= alternate ? 0x1000 : 0x2000;
                    h[db_smi3][5 + (alternate ? 0 : 1)] = db_smi2;

                    setupDB(db_smi3);
                }
            }
        }

        // Far side: the direction follows from the actual geometry between the reference atom and
        // each neighbour.
        nei = ctab[smi2_mol]; // same for other db atom

        for (int i = 0; i < nei.length; i++) {
            int idx = nei[i];
            int bi = btab.getBondIndex(smi2, smilesAtoms[idx]);
            int db_smi3 = smilesBondIdx[bi];
            int smi2_active = h[db_smi3][0];
            boolean SBforkSide = (smi2_active & 0x80) != 0;
            if (db_smi3 != bondIdx && (smi2_active & 3) == 2) {
                if ((smi2_active & 4) == 0) {
                    j = h[db_smi3][1];
                    if (j == smi2) {
                        j = h[db_smi3][1 + 1];
                    }
                    MolAtom atom = molecule.getAtom(j);

                    // Without a reference atom nothing is written on this side.
                    if (atom1 != null) {  // otherwise don't care anyway

                        int sb = molecule.getStereo2(molecule.getBond(smiToOrigBondIdx[bondIdx]), atom1, atom, gInvCheck) & 0xc0;

                        int smiBondTemp = ctab2smi[j];
                        // Cis from getStereo2 starts the flip, and a ring double bond, written
                        // positions and ring flags toggle it as on the starting side.
                        boolean singleFlip = (sb == 128);

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest("orig " + (orig1 + 1) + "-" + (smi1 + 1) + "=" + (smi2 + 1) + "-" + (j + 1) +
                                    " cis " + (sb == 128) + " flip " + singleFlip);

                            logger.finest("SMI idx " + origAtomNum1 + "-" + molecule1 + "=" + smi2_mol + "-" + smiBondTemp + " " + " cis " + (sb == 128) + " flip " + singleFlip);

                            logger.finest(" reference single bond is ring " + SBshape + "\n actual single bond is ring " + SBforkSide);
                        }
                        if ((db_smi & 0x80) != 0) {  // toggle for ring double bond
                            singleFlip = !singleFlip;
                        }
                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip0 " + singleFlip);
                        }

                        if ((!SBshape && (molecule1 < smi2_mol) && (origAtomNum1 > molecule1))
                                || (!SBforkSide && (smi2_mol < molecule1) && (smiBondTemp > smi2_mol))) {
                            singleFlip = !singleFlip;
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip1 " + singleFlip);
                        }

                        if (SBshape) {
                            if (((molecule1 < smi2_mol) && (origAtomNum1 < molecule1))
                                    || ((molecule1 > smi2_mol) && (origAtomNum1 > molecule1))) {
                                singleFlip = !singleFlip;
                            }
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip2 " + singleFlip);
                        }

                        if (SBforkSide) {
                            if (((molecule1 < smi2_mol) && (smiBondTemp > smi2_mol))
                                    || ((molecule1 > smi2_mol) && (smiBondTemp < smi2_mol))) {
                                singleFlip = !singleFlip;
                            }
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest(" flip f " + singleFlip);
                        }
                        if (singleFlip) {
                            smi2_active |= (!SBside) ? 0x100 : 0;
                        } else {
                            smi2_active |= (!SBside) ? 0 : 0x100;
                        }

                        if (logger.isLoggable(FINEST) && DEBUG_DB_EXPORT) {
                            logger.finest("smi " + origAtomNum1 + "-" + molecule1 + "=" + smi2_mol + "-" + smiBondTemp + " side2 " + ((smi2_active & 0x100) != 0 ? "/" : "\\"));
                        }
                    }

                    h[db_smi3][0] = smi2_active;

                    if (logger.isLoggable(FINE) && DEBUG_DB_EXPORT) {
                        int bottomcount = orig1 + 1;
                        int smcomp2 = smi1 + 1;
                        int smi2Mol2 = smi2 + 1;
                        int atomcomp2 = j + 1;

                        logger.fine("fixed (orig) " + bottomcount + "-" + smcomp2 + "=" + smi2Mol2 + "-" + atomcomp2 + " side 2 " + ((smi2_active & 0x100) != 0 ? "/" : "\\"));
                    }
                    // Fixing this bond lets the double bonds next to it find a processed end.
                    finalizeSB(db_smi3);
                } else if ((h[db_smi3][0] & 0x18000) == 0) {
                    boolean alternate = (h[db_smi3][1] == smi2);

                    h[db_smi3][0] |= alternate ? 0x1000 : 0x2000;
                    h[db_smi3][5 + (alternate ? 0 : 1)] = db_smi2;

                    setupDB(db_smi3);
                }
            }
        }
    }

    private void finalizeSB(int bondIndex) {
        final int[][] h = dbsActiveBonds;
        int i;
        int smiDA = h[bondIndex][1];
        int smiAA = h[bondIndex][2];

        // Every double-bond row sharing an atom with this bond records it as the reference on the
        // matching side; the bond is then marked processed.
        for (i = 0; i < h.length; i++) {
            if ((h[i][0] & 4) == 4) {
                if (h[i][1] == smiDA || h[i][1] == smiAA) {
                    // first atom of the double bond touches this single bond
                    h[i][0] |= 0x1000;
                    h[i][5] = bondIndex;
                } else if (h[i][2] == smiDA || h[i][2] == smiAA) {
                    // second atom of the double bond touches this single bond
                    h[i][0] |= 0x2000;
                    h[i][6] = bondIndex;
                }
            }
        }

        h[bondIndex][0] |= 1;

    }

    private void setupUnspecForSingleBonds() {
// marks both reference single bonds of finished double bonds flagged 0x200

        final int[][] h = dbsActiveBonds;

        for (int i = 0, j = h.length; i < j; i++) {
            // 0x207 is a processed, active double bond flagged unspecified; both its references
            // are marked unspecified too.
            int t1 = 0x207;
            if ((h[i][0] & t1) == t1) {
                h[h[i][5]][0] |= 0x200;
                h[h[i][6]][0] |= 0x200;
            }
        }
    }

    private void removeUnspecAroundDoubleBonds() {
        int[][] dbs = this.dbsActiveBonds;
        // 519 is 0x207; rows equal to 7 are processed, active double bonds without the unspecified
        // flag, and -513 (all bits except 0x200) clears that flag on their references.
        int mask2 = 519;
        for (int i = 0; i < dbs.length; i++) {
            if ((dbs[i][0] & mask2) == 7) {
                dbs[dbs[i][5]][0] &= -513;
                dbs[dbs[i][6]][0] &= -513;
            }
        }
    }

    private void removeUnnecessaryUnspec() throws MolExportException {
        int[][] dbs = this.dbsActiveBonds;
        // -12290 equals ~0x3001, so every row loses its processed and reference bits before the
        // unspecified pass walks the islands again.
        int mask = -12290;
        for (int i = 0; i < dbs.length; i++) {
            dbs[i][0] = dbs[i][0] & mask;
        }
        // removeExtraUnspec marks each end it handles with 0x3001, so the same end is not returned
        // again.
        int eb = findIslandEndDoubleBond();
        while (eb > -1) {
            removeExtraUnspec(eb);
            eb = findIslandEndDoubleBond();
        }
    }

    /**
     * Along one island, drops duplicate unspecified marks. When both references are unspecified,
     * the first loses the mark. Two-sided references are marked processed and followed to their
     * far atom, where bonds whose row is exactly 0 or 4 are handled in turn. The three branches
     * cover no reference side set, only the second, or only the first.
     */
    private void removeExtraUnspec(int eb) throws MolExportException {
        int[][] dbs = this.dbsActiveBonds;
        int blist = dbs[eb][0];
        int b1 = dbs[eb][5];
        int l = this.smiToOrigBondIdx[b1];
        int a1 = dbs[eb][1];
        int a2 = dbs[eb][2];
        int b2 = dbs[eb][6];
        int r = this.smiToOrigBondIdx[b2];
        MoleculeGraph m = this.molecule;
        int[][] ctab = this.origCtab;
        BondTable btab = this.origBtab;
        if ((blist & 12288) == 0) {
            boolean unspec1 = false;
            boolean unspec2 = false;
            boolean marked1 = false;
            boolean marked2 = false;
            if ((dbs[b1][0] & 512) != 0) {
                unspec1 = true;
            }
            if ((dbs[b2][0] & 512) != 0) {
                unspec2 = true;
            }
            if ((dbs[b1][0] & 32) != 0) {
                marked1 = true;
            }
            if ((dbs[b2][0] & 32) != 0) {
                marked2 = true;
            }
            if (unspec1 && unspec2) {
                dbs[b1][0] = dbs[b1][0] & (-513);
            }
            // 12289 is 0x3001: processed with both reference bits.
            dbs[eb][0] = dbs[eb][0] | 12289;
            if (marked1) {
                MolBond B1 = m.getBond(l);
                dbs[b1][0] = dbs[b1][0] | 1;
                int cAtom = m.indexOf(B1.getOtherAtom(m.getAtom(a1)));
                if (cAtom < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom, S);
                    int sb = this.smilesBondIdx[B2];
                    // (x | 4) == 4 holds only for a row that is 0 or 4.
                    if (S != a1 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
            if (marked2) {
                MolBond B1 = m.getBond(r);
                dbs[b2][0] = dbs[b2][0] | 1;
                int cAtom = m.indexOf(B1.getOtherAtom(m.getAtom(a2)));
                if (cAtom < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a2 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
        } else if ((blist & 4096) == 0) {
            boolean marked = false;
            if ((dbs[b1][0] & 32) != 0) {
                marked = true;
            }
            if (marked) {
                MolBond B1 = m.getBond(l);
                dbs[b1][0] = dbs[b1][0] | 1;
                int cAtom2 = m.indexOf(B1.getOtherAtom(m.getAtom(a1)));
                if (cAtom2 < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom2];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom2, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a1 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
        } else if ((blist & 8192) == 0) {
            boolean marked = false;
            if ((dbs[b2][0] & 32) != 0) {
                marked = true;
            }
            if (marked) {
                MolBond B1 = m.getBond(r);
                dbs[b2][0] = dbs[b2][0] | 1;
                int cAtom2 = m.indexOf(B1.getOtherAtom(m.getAtom(a2)));
                if (cAtom2 < 0) {
                    throw new MolExportException("The molecule doesn't contain the atom of the bond");
                }
                int[] si = ctab[cAtom2];
                for (int j = 0; j < si.length; j++) {
                    int S = si[j];
                    int B2 = btab.getBondIndex(cAtom2, S);
                    int sb = this.smilesBondIdx[B2];
                    if (S != a2 && (dbs[sb][0] | 4) == 4) {
                        removeExtraUnspec(sb);
                    }
                }
            }
        }
    }

    private boolean checkUnspecAtSingleBonds() {
        int[][] dbs = this.dbsActiveBonds;
        int mask = 519;
        for (int i = 0; i < dbs.length; i++) {
            // A processed, active, unspecified double bond needs at least one unspecified
            // reference; otherwise the check fails and initStereo2 prints a warning.
            if ((dbs[i][0] & mask) == mask) {
                boolean edge = false;
                if ((dbs[dbs[i][5]][0] & 512) == 512) {
                    edge = true;
                }
                if ((dbs[dbs[i][6]][0] & 512) == 512) {
                    edge = true;
                }
                if (!edge) {
                    return false;
                }
            }
        }
        return true;
    }

    private void writeRecipe() {
        int[][] dbs = this.dbsActiveBonds;
        for (int i = 0; i < dbs.length; i++) {
            int chg = dbs[i][0];
            int sr = 0;
            // Processed, active single bonds get a recipe: 1 for a slash, 2 more when 0x100 asks
            // for '/', 4 more when unspecified. Flags 0x103 give 3, a '/'.
            if ((chg & 7) == 3) {
                sr = 1;
                if ((chg & 256) != 0) {
                    sr = 1 | 2;
                }
                if ((chg & 512) != 0) {
                    sr |= 4;
                }
            }
            if (sr != 0) {
                // The mark goes to the later-written atom, or to its ring-closure slot when the
                // bond is written as a closure.
                int k = this.ctab2smi[dbs[i][2]];
                if ((chg & 128) == 0) {
                    this.dbsActiveAtoms[k] = sr;
                } else {
                    this.dbsActiveRingAtomFlags[k][dbs[i][7]] = sr;
                }
            }
        }
    }

    /**
     * Writes each component with one nested exporter that has the same options: '.' separates
     * components within a section and '>' ends the reactants and the agents. Two reactants and one
     * product give "A.B>>C", and a reaction with only reactants gets ">>" at the end. The CXSMILES
     * subclass also merges each component's atom, bond and stereo tables with offsets.
     */
    private String exportReaction(RxnMolecule rxnmol) throws MolExportException {
        int natoms = rxnmol.getAtomCount();
        int nbonds = rxnmol.getBondCount();
        this.smilesAtoms = new int[natoms];
        this.ctab2smi = new int[natoms];
        this.dbsActiveBonds = new int[nbonds][8];
        int nReactants = rxnmol.getReactantCount();
        int nProducts = rxnmol.getProductCount();
        int nAgents = rxnmol.getAgentCount();
        int present = nReactants + nAgents;
        int total = present + nProducts;
        int atomi = 0;
        int atomstart = 0;
        int bondstart = 0;
        this.smilesBondIdx = new int[rxnmol.getBondCount()];
        int b_i = 0;
        SmilesExport sexporter = new SmilesExport();
        SmilesExport smi = sexporter;
        migrateOptions(this, smi);
        for (int i = 0; i < total; i++) {
            if (i == nReactants) {
                this.stringBuffer.append(">");
            }
            if (i == present) {
                this.stringBuffer.append(">");
            }
            if (i > 0 && i != nReactants && i != present) {
                this.stringBuffer.append('.');
            }
            Molecule m = null;
            if (i < nReactants) {
                m = rxnmol.getReactant(i);
            } else if (i < present) {
                m = rxnmol.getAgent(i - nReactants);
            } else {
                m = rxnmol.getProduct(i - present);
            }
            // A null component result ends the reaction with null.
            String ret = sexporter.singleMolToSMILES(m);
            if (ret == null) {
                return null;
            }
            this.stringBuffer.append(ret.trim());
            if (this instanceof CxsmilesExport) {
                int[] smi2ctab = sexporter.getOriginalAtomIndexes();
                if (this.smilesBondIdx != null) {
                    // Bond indices from the component are shifted by the bonds already merged, and
                    // atom and bond references in the stereo rows likewise.
                    int[] bb = generateSmilesBonds(m, sexporter.smilesAtoms, sexporter.ringAtoms, sexporter.ringNumbers, sexporter.atomFlags);
                    for (int j = 0; j < bb.length; j++) {
                        bb[j] = bb[j] + b_i;
                    }
                    System.arraycopy(bb, 0, this.smilesBondIdx, b_i, bb.length);
                    b_i += bb.length;
                }
                if (atomi > 0) {
                    for (int j2 = 0; j2 < smi2ctab.length; j2++) {
                        smi2ctab[j2] = smi2ctab[j2] + atomi;
                    }
                }
                System.arraycopy(smi2ctab, 0, this.smilesAtoms, atomi, smi2ctab.length);
                atomi += smi2ctab.length;
                int[][] db = sexporter.dbsActiveBonds;
                if (db != null) {
                    for (int j3 = 0; j3 < db.length; j3++) {
                        db[j3][1] = db[j3][1] + atomstart;
                        db[j3][2] = db[j3][2] + atomstart;
                        db[j3][5] = db[j3][5] + bondstart;
                        db[j3][6] = db[j3][6] + bondstart;
                    }
                    System.arraycopy(db, 0, this.dbsActiveBonds, bondstart, db.length);
                    atomstart += m.getAtomCount();
                    bondstart += m.getBondCount();
                }
            }
        }
        // The atom order is cut to the atoms actually merged.
        if (this.convExpToHCount) {
            int[] atoms_new = new int[atomi];
            System.arraycopy(this.smilesAtoms, 0, atoms_new, 0, atoms_new.length);
            this.smilesAtoms = atoms_new;
            natoms = atomi;
        }
        if (total == nReactants) {
            this.stringBuffer.append(">>");
        } else if (total == present) {
            this.stringBuffer.append(">");
        }
        if (this instanceof CxsmilesExport) {
            // Positions are recomputed once the atom order has been mapped back to the reaction.
            CxsmilesExport.correctSmiAtomIdx(this.smilesAtoms, rxnmol);
            for (int i3 = 0; i3 < natoms; i3++) {
                this.ctab2smi[this.smilesAtoms[i3]] = i3;
            }
        }
        return this.stringBuffer.toString();
    }

    /**
     * Folds explicit hydrogens into query strings. It records each remaining atom's explicit
     * hydrogen count, or 0 if the atom has its own "H" property, then implicitizes the hydrogens.
     * Each atom that had hydrogens gets a query demanding at least that many; a count of 2 writes
     * "[!H0&!H1]".
     */
    static void convertExplicitHToHCount(MoleculeGraph m) {
        int numAtoms = m.getAtomCount();
        int[] count = new int[numAtoms];
        boolean[] high = new boolean[numAtoms];
        int check = 0;
        for (int i = 0; i < numAtoms; i++) {
            MolAtom a = m.getAtom(i);
            if (!a.isImplicitizableH(33)) {
                int arity = a.getQPropAsInt("H");
                int expHCount = a.getExplicitHcount();
                count[check] = arity == -1 ? expHCount : 0;
                check++;
            }
            // Atoms of valence above 3 are marked, and those that get a hydrogen query also get
            // query aromaticity 3.
            if (a.getValence() > 3) {
                high[i] = true;
            }
        }
        m.implicitizeHydrogens(33);
        // count is indexed by the remaining atoms, so it lines up only when the atom count after
        // implicitizing equals the number recorded.
        if (m.getAtomCount() != check) {
            System.err.println("Error converting Explicit H to H count");
        }
        for (int i2 = 0; i2 < m.getAtomCount(); i2++) {
            MolAtom a2 = m.getAtom(i2);
            int hc = count[i2];
            if (hc > 0) {
                StringBuffer sb = new StringBuffer("[!H0");
                if (hc > 1) {
                    sb.append("&!H1");
                }
                if (hc > 2) {
                    sb.append("&!H2");
                }
                if (hc > 3) {
                    sb.append("&!H3");
                }
                if (hc > 4) {
                    sb.append("&!H4");
                }
                sb.append("]");
                a2.setQuerystr(sb.toString());
                if (high[i2]) {
                    a2.setQueryAromaticity(3);
                }
            }
        }
    }

    /**
     * Values with a space or tab are quoted, with backslashes and quotes escaped: a b becomes "a
     * b"; other values pass unchanged.
     */
    private static String quoteIfNeeded(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') {
                StringBuffer sb = new StringBuffer("\"");
                for (int j = 0; j < s.length(); j++) {
                    char ch = s.charAt(j);
                    if (ch == '\\' || ch == '\"') {
                        sb.append('\\');
                    }
                    sb.append(ch);
                }
                sb.append("\"");
                return sb.toString();
            }
        }
        return s;
    }

    /**
     * True if any bond's query string contains '/' or '\\'.
     */
    static boolean checkQueryBond(MoleculeGraph mg) {
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond mb = mg.getBond(i);
            String qstr = null;
            if ((qstr = mb.getQuerystr()) != null) {
                for (int j = 0; j < qstr.length(); j++) {
                    char ch = qstr.charAt(j);
                    if (ch == '/' || ch == '\\') {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 1 if the first slash is '/', 2 if it is '\\', 0 if there is none.
     */
    static int checkFirstSlash(String querystr) {
        for (int j = 0; j < querystr.length(); j++) {
            char ch = querystr.charAt(j);
            if (ch == '/') {
                return 1;
            }
            if (ch == '\\') {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Walks the written chain with the same branch stack as the writer. For an untyped query bond
     * entering a slashed atom, the query string is reversed when its first slash disagrees with
     * the recipe. The atom's recipe is then cleared, so the writer adds no second slash.
     */
    public void rearrangeQueryBondString(int[] branchStack, BondTable btab) {
        MoleculeGraph m = this.molecule;
        int natoms = this.smilesAtoms.length;
        int bsp = 0;
        for (int i = 0; i < natoms - 1; i++) {
            int atom1Index = i;
            int atom1 = this.smilesAtoms[i];
            long flag = this.atomFlags[i];
            if ((flag & 4) != 0) {
                if ((flag & 8) == 0) {
                    branchStack[bsp] = i;
                    bsp++;
                } else {
                    branchStack[bsp] = branchStack[bsp - 1];
                    bsp++;
                }
            }
            if ((flag & 8) != 0) {
                int b = bsp - 1 >= 0 ? branchStack[bsp - 1] : branchStack[bsp];
                bsp--;
                atom1 = this.smilesAtoms[b];
                flag = this.atomFlags[b];
            }
            int atom2 = this.smilesAtoms[i + 1];
            int b2 = btab.getBondIndex(atom1, atom2);
            if (b2 != -1) {
                MolBond bond = m.getBond(b2);
                String qstr = bond.getQuerystr();
                // The recipe sits at the position of the atom the bond enters, one after i.
                int rflag = this.dbsActiveAtoms[atom1Index + 1];
                if ((rflag & 1) != 0 && qstr != null && bond.getType() == 0) {
                    int sl = checkFirstSlash(qstr);
                    if (((rflag & 2) != 0 && sl == 2) || ((rflag & 2) == 0 && sl == 1)) {
                        this.flipQueryString[b2] = true;
                        ((QueryBond) bond).setQuerystr(flipBondInString(qstr));
                    }
                    this.dbsActiveAtoms[i + 1] = 0;
                }
            }
        }
    }

    /**
     * Same walk as the BondTable overload, with btab[a][b] giving the bond index directly.
     */
    public void rearrangeQueryBondString(int[] branchStack, int[][] btab) {
        MoleculeGraph m = this.molecule;
        int natoms = this.smilesAtoms.length;
        int bsp = 0;
        for (int i = 0; i < natoms - 1; i++) {
            int atom1Index = i;
            int atom1 = this.smilesAtoms[i];
            long flag = this.atomFlags[i];
            if ((flag & 4) != 0) {
                if ((flag & 8) == 0) {
                    branchStack[bsp] = i;
                    bsp++;
                } else {
                    branchStack[bsp] = branchStack[bsp - 1];
                    bsp++;
                }
            }
            if ((flag & 8) != 0) {
                int b = bsp - 1 >= 0 ? branchStack[bsp - 1] : branchStack[bsp];
                bsp--;
                atom1 = this.smilesAtoms[b];
                flag = this.atomFlags[b];
            }
            int atom2 = this.smilesAtoms[i + 1];
            int b2 = btab[atom1][atom2];
            if (b2 != -1) {
                MolBond bond = m.getBond(b2);
                String qstr = bond.getQuerystr();
                int rflag = this.dbsActiveAtoms[atom1Index + 1];
                if ((rflag & 1) != 0 && qstr != null && bond.getType() == 0) {
                    int sl = checkFirstSlash(qstr);
                    if (((rflag & 2) != 0 && sl == 2) || ((rflag & 2) == 0 && sl == 1)) {
                        this.flipQueryString[b2] = true;
                        ((QueryBond) bond).setQuerystr(flipBondInString(qstr));
                    }
                    this.dbsActiveAtoms[i + 1] = 0;
                }
            }
        }
    }

    static String flipBondInString(String qstr) {
        // Swaps every '/' and '\\'; applying it twice restores the string.
        char[] chars = qstr.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '/') {
                chars[i] = '\\';
            } else if (c == '\\') {
                chars[i] = '/';
            }
        }
        return new String(chars);
    }

    /**
     * Appends a tab and the name, then a tab and each property value, quoted if needed; a missing
     * property leaves an empty column. Only Molecule instances get columns.
     */
    static void writeSDFFields(MoleculeGraph m, String[] fields, StringBuffer sb, boolean namefield) {
        if (m instanceof Molecule) {
            Molecule mmod = (Molecule) m;
            if (namefield) {
                sb.append('\t');
                sb.append(mmod.getName());
            }
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    sb.append("\t");
                    String tmp = mmod.getProperty(fields[i]);
                    if (tmp != null) {
                        sb.append(quoteIfNeeded(tmp));
                    }
                }
            }
        }
    }

    /**
     * Numbers bonds in the order they appear in the text. At each position a closure bond gets its
     * number when the second of its two digits is met, and the chain bond to the next position
     * follows unless a fragment ends. For "C1CC1", bond 0-1 gets 0, bond 1-2 gets 1 and the
     * closure 2-0 gets 2.
     */
    static int[] generateSmilesBonds(MoleculeGraph m, int[] smiToMol, int[][] ringAtoms, int[][] ringNo, long[] atomFlags) {
        int[] bondIdx = new int[m.getBondCount()];
        int natoms = smiToMol.length;
        int[] branchStack = new int[natoms];
        BitSet bs = new BitSet(natoms);
        BondTable btab = m.getBondTable();
        int bi = 0;
        int bsp = 0;
        for (int i = 0; i < natoms; i++) {
            int atom1 = i;
            int int_atom = smiToMol[i];
            long flag_atom = atomFlags[i];
            int[] act_ringnumbers = ringNo[int_atom];
            for (int j = act_ringnumbers.length - 1; j >= 0; j--) {
                int rn = act_ringnumbers[j];
                if (rn != -1) {
                    // The bit set tracks open digits; clearing on close lets a reused digit open a
                    // new ring.
                    if (bs.get(rn)) {
                        bondIdx[btab.getBondIndex(int_atom, ringAtoms[int_atom][j])] = bi;
                        bi++;
                        bs.clear(rn);
                    } else {
                        bs.set(rn);
                    }
                }
            }
            if ((flag_atom & 4) != 0) {
                if ((flag_atom & 8) == 0) {
                    branchStack[bsp] = i;
                    bsp++;
                } else {
                    branchStack[bsp] = branchStack[bsp - 1];
                    bsp++;
                }
            }
            // After a branch closes, the chain bond starts from the branch point.
            if ((flag_atom & 8) != 0) {
                int b = bsp - 1 >= 0 ? branchStack[bsp - 1] : branchStack[bsp];
                bsp--;
                int_atom = smiToMol[b];
                flag_atom = atomFlags[b];
            }
            if ((flag_atom & 16) == 0 && i < natoms - 1) {
                bondIdx[btab.getBondIndex(int_atom, smiToMol[i + 1])] = bi;
                bi++;
            }
        }
        return bondIdx;
    }

    private static void restoreMolecule(MoleculeGraph molecule, int[] aromaticity, boolean[] flipQueryBonds, boolean addBonds) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            // Only atoms whose query aromaticity changed since the DFS saved it are reset.
            if (a.getQueryAromaticity() != aromaticity[i]) {
                a.setQueryAromaticity(aromaticity[i]);
            }
        }
        if (addBonds) {
            for (int b = 0; b < molecule.getBondCount(); b++) {
                if (flipQueryBonds[b]) {
                    MolBond bond = molecule.getBond(b);
                    String qstr = bond.getQuerystr();
                    QueryBond qbond = (QueryBond) bond;
                    qbond.setQuerystr(flipBondInString(qstr));
                }
            }
        }
    }

    /**
     * Adds one for each untyped query bond and subtracts two for each other untyped bond; the
     * result is added to the twice-bond-sum in the DFS valence estimate.
     */
    static int getQueryBondCount(MolAtom atom) {
        int balance = 0;
        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            MolBond b = atom.getBond(j);
            if ((b instanceof QueryBond) && b.getType() == 0) {
                balance++;
            } else if (b.getType() == 0) {
                balance -= 2;
            }
        }
        return balance;
    }

    /**
     * Codes 131 and 137.
     */
    static final boolean isAnyType(MolAtom atom) {
        int atno = atom.getAtno();
        return atno == 131 || atno == 137;
    }

    /**
     * Copies the output options into the nested exporter; incFields, startingIndex, uniqueFormat,
     * setTerminalAtomArom and wrparEnabled are not among them.
     */
    static final void migrateOptions(SmilesExport from, SmilesExport to) {
        to.querySmarts = from.querySmarts;
        to.cx = from.cx;
        to.wrdbsEnabled = from.wrdbsEnabled;
        to.wrparinfo = from.wrparinfo;
        to.gInvCheck = from.gInvCheck;
        to.forceQuerySmarts = from.forceQuerySmarts;
        to.simplestForm = from.simplestForm;
        to.compress = from.compress;
        to.writeMolName = from.writeMolName;
        to.convExpToHCount = from.convExpToHCount;
        to.aromatize = from.aromatize;
        to.ignoreMaps = from.ignoreMaps;
        to.setSMILESExportRigor(from.getSMILESExportRigor());
    }

    static final boolean canBeCTBond(int type) {
        return type == 1 || type == 4;
    }

    static final boolean isOrganicSubsetLowestNormalValence(MolAtom atom, boolean handleRadicals, 
                                                            long exportFlags) {
        int atno = atom.getAtno();
        // In SMARTS or with query aromaticity present, valence is not checked (-1); otherwise
        // getValence must match one of the listed normal valences for B, C, N, O, P, S or a
        // halogen. Codes 131 and 137 always pass, and 136 only outside SMARTS.
        int valence = (handleRadicals || (exportFlags & 2L) != 0) ? 
                                                                 -1 : getValence(atom);
        return ((atno == 5 &&
                 (valence == -1 || valence == 3))           ||
                (atno == 6  &&
                 (valence == -1 || valence == 4))           ||
                (atno == 7  &&
                 (valence == -1 || valence == 3 || valence == 5)) ||
                (atno == 8  &&
                 (valence == -1 || valence == 2))           ||
                (atno == 15 &&
                 (valence == -1 || valence == 3 || valence == 5)) ||
                (atno == 16 &&
                 (valence == -1 || valence == 2 || valence == 4 || valence == 6)) || 
                (atno == 9  &&
                 (valence == -1 || valence == 1)) ||
                (atno == 17 &&
                 (valence == -1 || valence == 1)) ||
                (atno == 35 &&
                 (valence == -1 || valence == 1))     ||
                (atno == 53 &&
                 (valence == -1 || valence == 1))     ||
                (atno == 131 || atno == 137) ||
                (!handleRadicals && atno == 136) );
    }

    static final int getValence(MolAtom atom) {
        int valenceProp = atom.getValenceProp();
        if (valenceProp != -1) {
            return valenceProp;
        }
        // Valence property first; otherwise twice the implicit hydrogens plus twicesumbonds, with
        // odd totals rounded up before halving, so 2 + 5 = 7 gives 4.
        int valence = 2 * atom.getImplicitHcount() + atom.twicesumbonds(true, false);
        return (valence % 2 == 1 ? valence + 1 : valence) / 2;
    }
    
    /**
     * If any atom is a link node or any bond a position variation, the molecule, or its group
     * parent, is enumerated and up to 100 products are written as "[$(p1),$(p2)]", with the last
     * ',' replaced by ']'. Otherwise the buffer is left empty.
     */
    static void enumerateLinkAndPosVarBonds(Molecule mol, StringBuffer buf) {
        int atomCount = mol.getAtomCount();
        boolean flag = false;
        for (int i = 0; i < atomCount && !flag; ++i) {
            if (mol.getAtom(i).isLinkNode()) {
                flag = true;
            }
        }
        int bondCount = mol.getBondCount();
        for (int i = 0; i < bondCount && !flag; ++i) {
            MolBond b = mol.getBond(i);
            if (b.isPositionVariation()) {
                flag = true;
            }
        }
        if (!flag) {
            return;
        }
        Molecule rg = (Molecule) mol.getParent();
        if (rg != null && rg instanceof RgMolecule) {
            mol = rg;
        } 
        final EnumeratorFactory enumFactory = new EnumeratorFactory(6153);
        MolEnumerator enumerator = enumFactory.createEnumerator(mol);
        enumerator.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        buf.append("[");
        for (int i = 0; enumerator.hasMoreElements() && i++ < 100;) {
            Molecule product = (Molecule) enumerator.nextElement();
            buf.append("$(" + product.toFormat("smarts") + "),");
        }
        buf.setCharAt(buf.length() - 1, ']');
    }


    /**
     * Each thrower includes a "smarts:S" rendering of the molecule in its message, so the argument
     * must be a Molecule.
     */
    static void throwMolExportExceptionSMILES(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to smiles." +
                                     " Use the cxsmiles, smarts or cxsmarts format.");
    }

    static void throwMolExportExceptionCXSMILES(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to smiles." +
                                     " Use the smarts or cxsmarts format.");
    }
    
    static void throwMolExportExceptionSMARTS(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to smarts." +
                                     " Use cxsmarts format.");
    }
    
    static void throwMolExportException(MoleculeGraph mol)
        throws MolExportException {
        throw new MolExportException("\nSome features of " + 
                                     ((Molecule) mol).toFormat("smarts:S") + 
                                     " cannot be converted to the given format." +
                                     " Try mrv format.");
    }

    static final String toString(int[] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {        
            buf.append(i + " " + a[i] + "\n");
        }
        return buf.toString();
    }    

    /**
     * Values separated by spaces, with a trailing space.
     */
    static final String toRowString(int[] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {        
            buf.append(a[i] + " ");
        }
        return buf.toString();
    }    
    
    static final String toString(int[][] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {        
            buf.append(i + ": ");
            for (int j = 0; j < a[i].length; ++j) {
                buf.append(" " + a[i][j]);
            }
            buf.append("\n");
        }
        return buf.toString();
    }
    
    static final String toString(long[] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {
            buf.append(i + " " + a[i] + "\n");
        }
        return buf.toString();
    }    
    
    /**
     * Compares over the length of a, so b must be at least as long.
     */
    static final boolean differ(int[] a, int[] b) {
        for (int i = 0, length = a.length; i < length; ++i) {
            if (a[i] != b[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Bits 0x100, 0x200, 0x1000 and 0x2000 have no label here.
     */
    private static final String flagsToString(int flags) {
        StringBuffer buf = new StringBuffer();
        if ((flags & 0x1) != 0) {
            buf.append("FINAL ");
        }
        if ((flags & 0x2) != 0) {
            buf.append("FACTIVE ");
        }
        if ((flags & 0x4) != 0) {
            buf.append("FDOUBLE ");
        }
        if ((flags & 0x8) != 0) {
            buf.append("FTERMINAL ");
        }
        if ((flags & 0x10) != 0) {
            buf.append("FRING ");
        }
        if ((flags & 0x20) != 0) {
            buf.append("FBETWEEN ");
        }
        if ((flags & 0x40) != 0) {
            buf.append("FSMARI ");
        }
        if ((flags & 0x80) != 0) {
            buf.append("FWARIBO ");
        }
        if ((flags & 0x400) != 0) {
            buf.append("FDEFAULT ");
        }
        if ((flags & 0x800) != 0) {
            buf.append("FCARE ");
        }
        if ((flags & 0x4000) != 0) {
            buf.append("FALLEN ");
        }
        if ((flags & 0x8000) != 0) {
            buf.append("FN1HV ");
        }
        if ((flags & 0x10000) != 0) {
            buf.append("FN2HV ");
        }
        if ((flags & 0x20000) != 0) {
            buf.append("FCXCIS ");
        }
        if ((flags & 0x40000) != 0) {
            buf.append("FCXTRANS ");
        }
        if ((flags & 0x80000) != 0) {
            buf.append("FNRPDB ");
        }
        if ((flags & 0x100000) != 0) {
            buf.append("FDBINACTIVE ");
        }
        return buf.toString();
    }
    
    private static final String flagsToString(int[][] a) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, length = a.length; i < length; ++i) {
            int flags = a[i][0];
            buf.append(i + " smi bond " + (a[i][1] + 1) + "-" + (a[i][2] + 1) + "  " + 
                       flagsToString(flags) + "\n");
        }
        return buf.toString();
    }
    
    static final boolean isHydrogen(MolAtom a) {
        return a.getAtno() == 1 && a.getMassno() == 0;
    }
    
    /**
     * Structures that are not 2D can always hold parity; a 2D one needs a bond whose 0x30 bits are
     * exactly 0x10 or exactly 0x20.
     */
    static final boolean checkParityPossibility(MoleculeGraph mol) {
        if (mol.getDim() != 2) {
            return true;
        }
        for (int i = 0, size = mol.getBondCount(); i < size; ++i) { 
            MolBond bond = mol.getBond(i);
            int parity = bond.getFlags() & 0x30;
            if (parity == 0x10 || parity == 0x20) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * counter counts entries other than -1; length drops only trailing -1 entries. For 5, -1, 3,
     * -1, -1 it returns {2, 3}.
     */
    static final int[] numberOfNonNegativeRanks(long[] atomRank) {
        int counter = 0;
        int length = atomRank.length;
        for (int i = atomRank.length - 1; i >= 0; --i) {
            if (atomRank[i] != -1) {
                ++counter;
            } else if (counter == 0) {
                --length;
            }
        }
        return new int[]{counter, length};
    }
    
}
