package beldetia.marvin.io.formats.smiles;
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

    private static boolean DEBUG_DB_FLAGS = true;

    private static boolean DEBUG_DB_EXPORT = false;

    private static boolean DEBUG_RINGATOMS = false;
    
    //SMILES generation flags
    private static final int FFINAL = 0x1; 

    private static final int FACTIVE = 0x2; 

    private static final int FDOUBLE = 0x4; 

    private static final int FTERMINAL = 0x8;

    private static final int FRING = 0x10;

    private static final int FBETWEEN = 0x20;

    static final int FSMARI = 0x40;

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
     * Mask matching either the cis or the trans flag.
     */
    static final int CISTRANS = FCXCIS | FCXTRANS;

    // dfs order markers

    static final int H_ORDER = 0x7fffffff; // atom H

    static final int LP_ORDER = 0x7ffffffe; // for atom lone pair

    static final int ALLENIC_IMPL_H2 = 0x7ffffffd;
    
    int[] origBtab2;

    //this is the true order of atoms
    int[] smilesAtoms;
        
    int[][] ringAtoms;
    
    //when ring closure occurs
    int[][] ringNumbers;
    
    //The actually converted molecule.
    MoleculeGraph molecule;
    
    private int[][] origCtab;

    private BondTable origBtab;

    int[][] smiCtab;

    int[] ctab2smi;

    private static final int H_OFFSET = 10;

    int[][] dbsActiveBonds;

    private boolean[] ringbond;

    private int[] dbsActiveAtoms;

    private int[][] dbsActiveRingAtomFlags; 

    /**
     * Each flag is a separate bit, so several can be combined in one atomFlags entry.
     */
    private static final long F_AROMATIC = 1;

    private static final long F_QUERYAROM = 2; // query aromatic support

    static final long F_BEGINBRANCH = 4; 

    static final long F_ENDBRANCH = 8;

    static final long F_ENDFRAG = 16; 

    private static final long F_BEGINCLG = 32;

    private static final long F_ENDCLG = 64;

    private static final int BOND_SHIFT = 7;

    long[] atomFlags;

    private int[] branchDepth;
        
    private boolean wrdbsEnabled = true;
    private boolean wrparEnabled = true;

    boolean wrparinfo = true;
    boolean uniqueFormat = false;
    private boolean gInvCheck = true;
    private boolean parityAndCTinCanon = true;
    boolean querySmarts = false;
    private boolean forceQuerySmarts = false; 
    boolean writeMolName = false;
    private boolean setTerminalAtomArom = false;

    /**
     * The low 4 bits of a bond type value.
     */
    private static final int TYPE_MASK = 15;

    private static final int AROMATICB = 4;
    private static final int SINGLE_OR_AROMATIC = 6;
    private static final int DOUBLE_OR_AROMATIC = 7;
    private static final int SINGLE_OR_DOUBLE = 5;
    private static final int ANYBOND = 0;
    private static final int ANY = 131;
    private static final int AROMATICA = 1;
    private static final int ALIPHATIC = 2;
    private static final int QUERY_STR = 16;

    private boolean convExpToHCount = false;
    private boolean simplestForm = false;
    boolean compress = false;
    SmilesCompressor compressor = null;
    private boolean ignoreMaps = true;
    private boolean writeHeader = true;
    
    String[] incFields = null;
    private boolean queryBondStrRearrange = false;
    int[] smilesBondIdx = null;
    int[] smiToOrigBondIdx = null;
    
    private int startingIndex = -1;

    private int[] originalQueryAromaticity = null;
    private boolean[] flipQueryString = null;

    boolean cx = false;

    private GraphInvariants grinv = new GraphInvariants();

    static {
        try {
            // Loads GraphInvariants when the class initialises; a failure is only printed, and the
            // class still loads.
            Class.forName("beldetia.marvin.modules.GraphInvariants");
        }   
        catch(Exception e) {
            System.err.println("could not load module from SmilesExport: "+e.getMessage());
        }
    }
    
    public static final int FULL_FLEXIBLE = 1;

    public static final int ATOM_AND_MOL_CHECK = 5;

    public static final int DBSTEREOCHECK = 7;
    
    /**
     * The default equals ATOM_AND_MOL_CHECK.
     */
    private int SMILES_strictness = 5;
    public void setSMILESExportRigor(int rigor)
    {
         SMILES_strictness = rigor;
    }
    
    public int getSMILESExportRigor() { return SMILES_strictness; }
    
    
    public boolean isCleanable() {
        return false;
    }

    static boolean hasNonSupportedSmilesAtomFeature(MolAtom atom) {
        // Any nonzero stereo group type rejects the atom for plain SMILES.
        return CxsmilesExport.hasNonSupportedCxsmilesAtomFeature(atom) || atom.getStereoGroupType()!=0;
    }

    static boolean hasNonSupportedSmartsAtomFeature(MolAtom atom) {
        return CxsmilesExport.hasNonSupportedCxsmartsAtomFeature(atom) || atom.getStereoGroupType()!=0;
    }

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
        for (int i=0, sz=mol.getAtomCount(); i<sz; ++i) {
            // Returns on the first matching atom; an empty molecule gives false.
            if (mol.getAtom(i).getAtno()==138) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void getOptionDescriptors(String module, String format, List options) {
        super.getOptionDescriptors(null, null, options);
        ResourceBundle rb = LocaleUtil.getResourceBundle(SmilesExport.class.getName(), null);
        getOptionDescriptors(rb, module, null, options);
    }

    @Override
    public Object open(String destfilepath) throws MolExportException {
        // Reset on every open so that values from an earlier export do not carry over.
        wrparinfo = true;
        incFields = null;
        super.open(destfilepath);
        // The format name is compared case-insensitively; SMARTS turns on query output and turns
        // off the graph invariant check.
        if (getFormat()!=null && getFormat().toLowerCase().equals("smarts")) {
            querySmarts = true;
            gInvCheck = false;
        }
	if (incFields!= null) {
	    if (writeHeader) {
            // The header line reads "#", the upper-case format name, then each field name after a
            // tab.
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
    
    protected String getSMILESColumnName() {
        return getFormat().toUpperCase();
    }

    /**
     * Returns the array from the last conversion itself, or null before any conversion.
     */
    public int[] getOriginalAtomIndexes() {
        return smilesAtoms;
    }

    public int[] getSmilesAtomIndexes() {
        return ctab2smi;
    }
    
    @Override
    protected int parseOption(String opt, int i) throws IllegalArgumentException {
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
        if (c=='r') {
            int j = i+1;
            int r=0;
            //read the strictness level
            while ((j<opt.length()) && ((c=opt.charAt(j))>='0') && (c<='9')) {
                // Digits after 'r' are read as a decimal number, so "r7" gives 7; an 'r' with no
                // digits sets strictness 0.
                r=r*10+(c-'0');
                ++j;
            }

            SMILES_strictness=r;
            return j;
        }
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
        // Plain SMILES accepts these extended option letters without effect; in a CxsmilesExport
        // they fall through to the checks below.
        if ((!(this instanceof CxsmilesExport)) && (c=='e' || c=='l' || c=='w' || c=='d' || c=='f' || c=='p')) {
            //extended options are accepted but ignored here
            return ++i;
        }
        if ((!(this instanceof CxsmilesExport)) && (c=='R' || c=='L' || c=='m' || c=='N' || c=='D' || c=='c')) {
            return ++i;
        }
        if (c=='u') {
            //export unique format
            uniqueFormat = true;
            gInvCheck = true;
            // An aromatize value that is already nonzero is kept; only 0 is raised to 3.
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
                // Field names run up to a comma or line break and are split on ':'; "Tname:id"
                // gives the fields name and id.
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
                // The text after 'I' must be an integer; anything else raises
                // NumberFormatException.
                startingIndex = new Integer(indexString);
	        }
            return j;
        }
        
        return i;
    }

    public Object convert(Molecule mol) throws MolExportException {
        cx = false;
        toSMILES(mol);
        if (compress) {
            CompressAndBase64Encode();
        }

        // SDF fields and the name are appended after compression, so they stay readable text.
        if (incFields!=null || writeMolName ) {
            writeSDFFields(mol, incFields, stringBuffer, writeMolName);
        }
        // Each record ends with a newline.
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        MoleculeGraph targetCopy = mol;
        if (mol instanceof Molecule && ((Molecule)mol).getSgroupCount()>0) {
            MDocument doc = mol.getDocument();
            // The molecule is copied before its Sgroups are ungrouped, so the caller's structure
            // keeps its Sgroups.
            targetCopy = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            ((Molecule)targetCopy).setGUIContracted(true);
            // In query SMARTS mode this ungrouping step is skipped.
            if (!querySmarts) {
                ((Molecule)targetCopy).ungroupSgroups(14);
            }
            ((Molecule)targetCopy).ungroupSgroups(0);
        }
        // Coordinates are dropped only on a copy; the input keeps its dimension.
        if (targetCopy.getDim()>0 && hydrogenize==1) {
            //continue the export as 0D
            if (targetCopy==mol) {
                MDocument doc = mol.getDocument();
                targetCopy = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            }
            targetCopy.setDim(0);
        }
        
        MoleculeGraph target = preconvert(targetCopy, true, 0, false); 
        if (target instanceof Molecule) {
            // If preconvert returned the caller's molecule, it is cloned first, so removing
            // coordinate bonds never touches the input.
            if (target==mol) {
                MDocument doc = mol.getDocument();
                target = doc!=null ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mol.clone();
            }
            Molecule m =  (Molecule)target;
            // Iterating from the last bond keeps the lower indices valid while bonds are removed.
            for (int b=m.getBondCount()-1;b>=0; b--) {
                MolBond bj = target.getBond(b);
                if (bj.isCoordinate()) {
                    m.removeBond(bj);
                }
            }
        }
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
        // No feature checks run when SMARTS is forced, when strictness is 1 or lower, or when the
        // input is not a Molecule.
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
        
        stringBuffer.setLength(0);
        originalQueryAromaticity = null;
        flipQueryString = null;

        // checkQueryBond runs on the input before preconvert, and only when double bond stereo is
        // enabled.
        queryBondStrRearrange = (wrdbsEnabled) ? checkQueryBond(tempctab) : false;
        // When explicit hydrogens are to be converted, a clone is passed, because
        // singleMolToSMILES rewrites that structure.
        MoleculeGraph molecule = preconvert(convExpToHCount ? (MoleculeGraph)tempctab.clone() : tempctab);
        if (forceQuerySmarts) {
            // preconvert may hand back the input itself, so the caller's molecule is cloned before
            // attachment atoms are removed.
            if (molecule==tempctab) {
                molecule = (MoleculeGraph)tempctab.clone();
            }
            CxsmilesExport.removeAttachmentAtoms(molecule);
        }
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

        // The converted structure, not the input, is kept in the field.
        this.molecule = molecule;//cleaner needs always the converted structure
        return stringBuffer.toString();
    }

    void CompressAndBase64Encode() throws MolExportException {
        try {
            if (compress) {
                if (compressor==null) {
                    compressor = new SmilesCompressor();
                }
                byte[] compressed = compressor.compress(stringBuffer.toString());
                stringBuffer.setLength(0);
                int len = compressed.length;
                // Only whole 3-byte groups go through the first call; for example len 10 gives
                // lenwhole 9 and leb64 12, and the one remaining byte is encoded separately below.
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
        stringBuffer.setLength(0);
        molecule = mol;
        mol.valenceCheck();
        if (convExpToHCount) {
            convertExplicitHToHCount(mol);
        }
        // Link and position variation enumeration writes directly into stringBuffer; a non-empty
        // buffer is already the complete result.
        if (querySmarts && !cx) {
            enumerateLinkAndPosVarBonds((Molecule)mol, stringBuffer);
            if (stringBuffer.length()!=0)
                return stringBuffer.toString();
        }
        final int nAtom = mol.getAtomCount();
        final int nBond = mol.getBondCount();
        final int[][] ctab = origCtab = mol.getCtab();
        final BondTable btab = origBtab = mol.getBondTable();
        
        int[] order = new int[nAtom];
        createBtab2();

        //this is the true order of atoms
        smilesAtoms = new int[nAtom];
        // The initial DFS state leaves stereo out only when parity and cis/trans are not part of
        // the canonical form.
        boolean noStereoInCanon = !parityAndCTinCanon;
        atomFlags = grinv.makeInitial(mol, false, noStereoInCanon); //initial dfs state

        ringNumbers = new int[nAtom][];
        ringAtoms = new int[nAtom][];
        // Each array has one slot per neighbour, and -1 marks a slot with no ring closure.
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

        // Parity is written only when it is enabled and checkParityPossibility accepts the
        // molecule.
        wrparinfo = wrparEnabled && checkParityPossibility(mol);
        // A return value other than nAtom means not every atom received a SMILES position, and the
        // method then gives null instead of a partial string.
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
            // This inverts smilesBondIdx, so smilesBondIdx must hold every value from 0 to nBond-1
            // exactly once; a repeated value would leave a slot of smiToOrigBondIdx at its default
            // 0.
            smiToOrigBondIdx[smilesBondIdx[n]] = n; 
        }
        
        smiCtab = new int[nAtom][];
        for (int i=0; i<nAtom; ++i) {
            int[] iatoms = ctab[i];
            int n = iatoms.length;
            int[] atoms = new int[n];
            for (int j=0; j<n; ++j) {
                atoms[j] = ctab2smi[iatoms[j]];
            }
            ArrayTools.sortDescending(atoms);
            // smiCtab is indexed by SMILES position, and its neighbour lists hold SMILES positions
            // in descending order, not original atom indices.
            smiCtab[ctab2smi[i]] = atoms;
        }
        
    
        if (wrparinfo) {
            initStereo1(mol);
        } 
        
        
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
        
        if (queryBondStrRearrange){
            flipQueryString = new boolean[mol.getBondCount()];
            rearrangeQueryBondString(order, btab);
        }
        generateSmilesString(order, ringAtoms);
        // Query aromaticity and flipped bond strings changed during export are restored on the
        // molecule.
        restoreMolecule(mol, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);
        return stringBuffer.toString();
    }
    
}
