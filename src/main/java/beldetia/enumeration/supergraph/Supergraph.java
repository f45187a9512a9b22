package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.BackTrack;
import beldetia.util.BondTable;
import beldetia.util.ConfigTools;
import beldetia.util.IntArray;
import beldetia.util.IntRange;
import beldetia.util.IntVector;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Markush representation in supergraph format.  Supergraph consists of 
 * a graph union and addition arrays to represent substitution graph.
 */
public class Supergraph extends Molecule implements Licensable {
    private String licenseEnvironment = ""; //NOLOC
    
    private static final String NL = System.getProperty("line.separator"); //NOLOC
    private static final String HELP = "Usage:" + NL + //NOLOC
        "  java beldetia.enumeration.supergraph.Supergraph" + NL + //NOLOC
        "       [opts] <mol file/string>" + NL + NL + //NOLOC
        "opts: data to be written into atom labels, a combination of IPGROWSA" + NL + //NOLOC
        "      I: atom ID" + NL + //NOLOC
        "      P: parent ID" + NL + //NOLOC
        "      G: group number" + NL + //NOLOC
        "      R: root atom index (1-based)" + NL + //NOLOC
        "      O: original atom index (1-based)" + NL + //NOLOC
        "      W: walk (1-based atom index series in graph union)" + NL + //NOLOC
        "      S: save structure in molecule + property" + NL + //NOLOC
        "      A: pre-Markush-aromatize" + NL + NL + //NOLOC
        "Writes graph union also if options U and/or W are specified." + NL; //NOLOC

    /** Sgroup to be put in SGROUP qproperty for marker atom. */
    public static final String SGROUP = "SGROUP"; //NOLOC
    
    /** Name of molecule property holding Supergraph structure data. */
    public static final String SG_STRUCTURE = "SG_STRUCTURE"; //NOLOC

    /** Name of qproperty for 'supergraph atom id' (unsigned int value). */
    private static final String SG_ATOMID = "SG_ATOMID"; //NOLOC
    
    /** Name of qproperty for bond atom id (unsigned int value). */
    private static final String SG_BOND_ATOMID = "SG_BOND_ATOMID"; //NOLOC

    /** Name of qproperty for graph union atom id (unsigned int value). */
    private static final String SG_UNION_ATOMID = "SG_UNION_ATOMID"; //NOLOC

    /** Name of qproperty for original atom index (unsigned int value). */
    private static final String ORIG_ATOM_INDEX = "ORIG_ATOM_INDEX"; //NOLOC

    /** Prefix of qproperty names marking ambiguous aromatic ring atoms. */
    private static final String BASE_RING_PROP = "AMBIG_RING"; //NOLOC
    
    private static final int AROM_ORIG = 0;                 // A(?), VT v V?
    private static final int AROM_ANY = 1;                  // A(?), VT v A?
    private static final int AROM_SAME = 2;                 // A(?), VT ^ VT
    private static final int AROM_IMPLIES_AROM = 3;         // inter.uniq.base. r.
    private static final int NONAROM_IMPLIES_NONAROM = 4;   // inter.uniq.base. r.

    private static final int BONDCODE_BASE = 16;
    private static final int MULTIBONDCODE_SHIFT = 16;

    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    private HomologyConversionUtil homologyConverter = new HomologyConversionUtil();    
    private Molecule origMarkush = null;     // clone of original Markush molecule
    private Molecule markush = null;
    private Molecule origMol = null;
    private MoleculeGraph origUnion = null;
    private int origUnionAtomCount = 0;
    private RgMolecule origRgMol = null;
    private Sgroup[] origSgroups = null;
    private Stack[] atomStacks = null;
    private Stack bondStack = null;

    private int nextID = 0;
    private int[] order = null;  // (origUnionAtomCount + sgroup index) -> expansion order
    // storing:
    private IntArray parentIDArray = null;
    private IntArray groupArray = null;
    private IntArray unionIDArray = null;
    // loading:
    private int[] parentIDs = null;
    private int[] groups = null;
    private int[] unionIDs = null;

    private int[] firstChildIDs = null;
    private int[] nextSiblingIDs = null;
    private int[] atomIds = null;
    private boolean[] isAAAtom = null;
    private boolean[] isAABond = null;
    
    /** Ambiguous aromaticity information is not computed yet. */
    private static final int HAS_AA_UNKNOWN = -1;
    /** There are ambiguous aromatic atoms, stored in {@link #isAAAtom}
        and {@link #isAABond}. */
    private static final int HAS_AA_TRUE = 0;
    /** There are no ambiguous aromatic atoms. */
    private static final int HAS_AA_FALSE = 1;
       

    private int hasAAInfo = HAS_AA_UNKNOWN;
   
    private ExpansionHelper expansionHelper = null;
    private int[] expansionIDs = null;
    private MolAtom[] expansionAtoms = null;
    private Collection<ExpansionRecord> expansionRecords = null;

    /**
     * Default constructor.
     */
    public Supergraph() {
    }

    /**
     * Constructor for empty Supergraph then
     * creation of Supergraph.
     * @param mol a Markush molecule.
     * @throws SupergraphException in case of any kind of errors.
     */
    public Supergraph(Molecule mol) throws SupergraphException {
        setMolecule(mol);
    }

    /**
     * Sets license environment.
     * @param env the property name in server licence file
     *            containing allowed environments.
     */
    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Returns true if the license is valid for "Markush Search".
     * @return true if the license is valid.
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Search", licenseEnvironment); //NOLOC
    }

    /**
     * Checks the license environment.
     * @throws LicenseException if the license is not valid for
     * "Markush Search" or there is license error.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Markush Search", licenseEnvironment); //NOLOC
    }

    /**
     * Returns the molecule that represents the Supergraph structure
     * for later reading by method loadStructure(mol).
     * @return the molecule that represents the Supergraph structure.
     * @see #loadStructure(Molecule)
     */
    public Molecule saveStructure() {
        StringBuffer s = new StringBuffer();
        
        // store parentIDs, groups and unionIDs
        s.append(parentIDs.length);
        for (int i=0; i<parentIDs.length; i++) {
            // Layout: the id count, then one parentID,group,unionID triple per id, then the atom
            // count with id:atno pairs, then the bond count with index1=index2:flags entries.
            // Every field ends with ';' or another single separator.
            s.append(";" + parentIDs[i] + "," + groups[i] + "," + unionIDs[i]); //NOLOC
        }
        
        // store atoms
        int count = getAtomCount();
        s.append(";" + count); //NOLOC
        for (int i=0; i<count; i++) {
            MolAtom atom = getAtom(i);
            s.append(";" + getID(atom) + ":" + atom.getAtno()); //NOLOC
        }
        
        // store bonds
        count = getBondCount();
        s.append(";" + count); //NOLOC
        for (int i=0; i<count; i++) {
            MolBond bond = getBond(i);
            s.append(";" + indexOf(bond.getAtom1()) + "=" + indexOf(bond.getAtom2()) +  //NOLOC
                    ":" + bond.getFlags()); //NOLOC
        }
        s.append(";"); //NOLOC
        
        Molecule mol = markush.cloneMoleculeWithDocument();
        mol.setProperty(SG_STRUCTURE, new String(s));
        return mol;
    }

    private int position = 0;
    private String structure = null;
    
    /**
     * Loads Supergraph structure from the molecule created by method
     * {@link #saveStructure()} earlier.
     * @param mol the molecule that represents the Supergraph structure.
     * @throws SupergraphException in case of any kind of errors.
     * @see #saveStructure()
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        setOriginalStructures(mol);

        if (origRgMol != null) {
            markAmbigAromPaths(origRgMol);
            ExpansionUtil.initAromatize(origRgMol);
        }
        
        structure = mol.getProperty(SG_STRUCTURE);
        if (structure == null) {
            throw new SupergraphException(SG_STRUCTURE + 
                " molecule property is not set.\nmolecule name: " + markush.getName()); //NOLOC
        }
        position = 0;
        
        // read parentIDs, groups and unionIDs
        int len = getNextInt();
        parentIDs = new int[len];
        groups = new int[len];
        unionIDs = new int[len];
        for (int i=0; i<len; i++) {
            parentIDs[i] = getNextInt();
            groups[i] = getNextInt();
            unionIDs[i] = getNextInt();
        }
        
        // read atoms
        int ac = getNextInt();
        for (int i=0; i<ac; i++) {
            int id = getNextInt();
            int atno = getNextInt();
            // Atoms are rebuilt from the graph union atom of the stored id, and Markush attributes
            // are cleared so the loaded atoms are plain.
            MolAtom origAtom = origUnion.getAtom(unionIDs[id]);
            MolAtom atom = (MolAtom)origAtom.clone();
            setID(atom, id);
            if (atom.getAtno() != atno) {
                atom.setAtno(atno);
            }
            atom.setAttach(0);
            atom.setMaxRepetitions(1);
            atom.setMinRepetitions(1);
            atom.setLinkNodeOuterAtom(0, -1);
            atom.setLinkNodeOuterAtom(1, -1);
            add(atom);
        }
        
        // read bonds
        int bc = getNextInt();
        for (int i=0; i<bc; i++) {
            int index1 = getNextInt();
            int index2 = getNextInt();
            int flags = getNextInt();
            MolBond bond = new MolBond(getAtom(index1), getAtom(index2), flags);
            add(bond);
        }
        
        setAdditionalData();
    }
    
    private int getNextInt() throws SupergraphException {
        try {
            int p = position;
            char c;
            // Reads one signed integer that ends at the next non-digit character, and skips that
            // one separator. The format uses ';', ',', ':' and '=' as separators.
            while (Character.isDigit(c = structure.charAt(p)) || c == '-') {
                ++p;
            }
            int value = Integer.parseInt(structure.substring(position,p));
            position = p + 1;
            return value;
        } catch (Exception e) {
            throw new SupergraphException("Corrupt " + SG_STRUCTURE + " at position " + position + //NOLOC
                ": " + e + "\n" + structure + "\nmolecule name: " + markush.getName()); //NOLOC
        }
    }

    /**
     * Returns the molecule this Supergraph can be created from e.g. loaded
     * from file.
     * @return the molecule this Supergraph can be created from.
     */
    public Molecule getMolecule() {
        return markush;
    }
    
    /**
     * Returns inner molecule representation of Supergraph. 
     * The molecule structure is an RgMolecule with Markush features
     * or can be a simple Molecule.
     * @return inner molecule representation of Supergraph.
     */
    public Molecule getInnerMolecule() {
        return origMol;
    }
    
    /**
     * Sets the molecule to hold in supergraph format.
     * @param mol Markush or multicenter molecule.
     * @throws SupergraphException if any kind of error occurs.
     */
    public void setMolecule(Molecule mol) throws SupergraphException {
        setMolecule(mol, true);
    }

    /**
     * Sets the molecule to hold in supergraph format.
     * @param mol Markush, multicenter or usual molecule.
     * @param create if true Supergraph enumeratates.
     * @throws SupergraphException if any kind of error occurs.
     */
    public void setMolecule(Molecule mol, boolean create)
            throws SupergraphException {
        try {
            ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException e) {
            throw new SupergraphException("" + e.getMessage() + //NOLOC
                "\nmolecule name: " + mol.getName(), e); //NOLOC
        }

        setOriginalStructures(mol);
        if (create) {
            expand();
        }
        else {
            setDummyData();
        }

        setAdditionalData();

        // A licence is required only when expansion actually produced alternatives.
        if (hasExpandedMarkushFeature()) {
            checkLicense();
        }
    }

    private void setDummyData() {
        Molecule mol = origMol.cloneMolecule();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }
        fuse(mol, false);
        int count = getAtomCount();
        parentIDs = new int[count];
        groups = new int[count];
        unionIDs = new int[count];

        // Without expansion every atom is its own root: parent -1, group -1, and a union id equal
        // to its index.
        nextID = 0;
        for (int i = 0; i < count; i++) {
            setID(getAtom(i));
            parentIDs[i] = -1;
            groups[i] = -1;
            unionIDs[i] = i;
        }
    }

    private void setAdditionalData() {
        firstChildIDs = new int[parentIDs.length];
        nextSiblingIDs = new int[parentIDs.length];
        atomIds = new int[parentIDs.length];
        // The state is reset to unknown before the loop, because isAmbiguousAromaticAtom, called
        // below, must compute its answer from the walk rather than read the arrays being rebuilt.
        hasAAInfo = HAS_AA_UNKNOWN;
        boolean hasAA = false;
        boolean[] tIsAAAtom = null;
        boolean[] tIsAABond = null;
        isAAAtom = null;
        isAABond = null;

        //Small initialization.
        // firstChildIDs: -1 if no child
        Arrays.fill(firstChildIDs, -1);
        // nextSiblingIDs: -1 if no sibling
        Arrays.fill(nextSiblingIDs, -1);
        Arrays.fill(atomIds, -1);

        // Store the first child - later siblings
        // for all atoms and filling up the atomIds
        for (int i=0, count=getAtomCount(); i<count; i++) {
            MolAtom atom = getAtom(i);
            int id = getID(atom);
            // negative first child ids encode the atom index of the id

            atomIds[i] = id;
            // A negative value in firstChildIDs encodes the atom index of an id that is present in
            // this graph: index i is stored as -i-1, so index 0 becomes -1. getAtomIndex decodes
            // it the same way, and an id that is only an ancestor later has its slot overwritten
            // with a non-negative first child id.
            firstChildIDs[id] = -i-1;
            int r = id;
            // Walks up the parent chain and links the current id into its parent's child list. A
            // parent seen for the first time gets this id as first child and the walk continues
            // upward. A parent that already has children only gets the id appended to its sibling
            // chain, and the walk stops because everything above it is already linked.
            while ((r=parentIDs[r]) != -1) {
                if (firstChildIDs[r] == -1) {
                    firstChildIDs[r] = id;
                    id = r;
                }
                else {
                    // Finds the tail of the existing sibling chain, so children keep the order in
                    // which their atoms are met. The cost is quadratic in the number of siblings.
                    int c = firstChildIDs[r];
                    while (nextSiblingIDs[c] != -1) {
                        c = nextSiblingIDs[c];
                    }
                    nextSiblingIDs[c] = id;
                    break;
                }
            }

            boolean aa = isAmbiguousAromaticAtom(i);
            if (aa) {
                if (!hasAA) {
                    // The arrays are allocated lazily when the first ambiguous aromatic atom is
                    // found. A graph without such atoms keeps both arrays null and is marked
                    // HAS_AA_FALSE.
                    tIsAAAtom = new boolean[count];                 
                    tIsAABond = new boolean[getBondCount()];
                }
                hasAA = true;
                tIsAAAtom[i] = true;
                for (int j=0, bc=atom.getBondCount(); j<bc; ++j) {
                    MolBond b = atom.getBond(j);
                    MolAtom na = b.getOtherAtom(atom);
                    int naIndex = indexOf(na);
                    // Only neighbours with a smaller index are looked at, so each bond is judged
                    // once, after both of its atoms have been classified in this pass.
                    if (naIndex < i) {
                        if (tIsAAAtom[naIndex]) {
                            int bIdx = indexOf(b);
                            tIsAABond[bIdx] = isAmbiguousAromaticBond0(i, naIndex);
                        }
                    }
                }
            }
        }

        if (hasAA) {
            hasAAInfo = HAS_AA_TRUE;
            isAAAtom = tIsAAAtom;
            isAABond = tIsAABond;
        }
        else {
            hasAAInfo = HAS_AA_FALSE;
        }
    }
    
    /**
     * Returns index of atom with given Supergraph ID.
     * @param id Supergraph atom id.
     * @return the index of atom with the Supergraph ID
     *         or -1 if not belonging to graph union.
     */
    public int getAtomIndex(int id) {
        // Returns -1 for ids that have a non-negative first child, that is, inner Markush nodes
        // with no atom of their own in this graph, and also for childless ids with no atom.
        return firstChildIDs[id] < 0 ? -firstChildIDs[id] - 1 : -1;
    }
    
    /**
     * Returns IDs of children of certain Supergraph id.
     * @param id atom id (IDs) to get children for
     * @return children of the given id, or 0-length array
     */
    public int[] getChildrenIDs(int id) {
        IntVector v = new IntVector();
        for (int c=firstChildIDs[id]; c >= 0; c=nextSiblingIDs[c]) {
            v.addElement(c);
        }
        return v.toArray();
    }
    
    /**
     * Returns indices of children in other structure part (e.g. other branch)
     * of an atom of parts being in common ascendant-descendant relation.
     * Atom must not be base atom occurence. Only non-helper atom residents
     * of graph union and only ones not represented with superatom marker.
     * @param idx atom index to get children outside of same structure part
     *   for 
     * @return atom index list among positive ints or empty array if no
     *   such atom resides in Supergraph outside of structure part
     *   containing given index 
     */
    public int[] getOtherGroupSiblings(int idx) {
        int id = getID(idx);
        IntVector v = new IntVector();
        for (int parentID=getParentIDByID(id); parentID>=0;
                parentID=getParentIDByID(parentID)) {
            int groupID = getGroupByID(id);
            for (int c=firstChildIDs[parentID]; c>=0; c=nextSiblingIDs[c]) {
                if (getGroupByID(c) != groupID) {
                    int i = getAtomIndex(c);
                    if (i > 0) {
                        v.addElement(i);
                    }
                    else {
                        IntVector descV = new IntVector();
                        for (descV.add(c); descV.size()>0;) {
                            int desc = descV.remove(0);
                            for (int d=firstChildIDs[desc]; d>=0; d=nextSiblingIDs[d]) {
                                i = getAtomIndex(d);
                                if (i > 0) {
                                    v.addElement(i);
                                }
                                else {
                                    descV.add(d);
                                }
                            }
                        }
                    }
                }
            }
            id = parentID;
        }
        return v.toArray();
    }

    /**
     * Returns the number of atom IDs. The returned value (by this method)
     * can be the argument for {@link #expand(int[])} or 
     * {@link #expand(int[], Molecule, boolean)}.
     * @return the number of atom IDs.
     */
    public int getIDCount() {
        return parentIDs.length;
    }

    /**
     * Returns molecule representing a Markush structure specified by two
     * corners.  The corners have to belong to one structure path, e.g. they
     * have to be compatible.  Mol expansion is performed to not more than
     * to fully specified structure i.e. not to superatom.
     * Hit array is updated to list the handle atoms in the expanded molecule.
     * <BR><BR>Hint: The substructure atoms must be placed between the expanded
     * atoms as specified by the {@link HitTracker}.
     * @see HitTracker
     *
     * @param hit The atoms of the supergraph that delimit the substructure to
     *            expand.
     * @return the expanded molecule.
     * @throws SupergraphException in case of incompatible atom set.
     */
    public Molecule expand(int[] hit) throws SupergraphException {
        return expand(null, hit);
    }
    
    
    /**
     * Returns the Markush expanded molecule.
     * Molecule is expanded to not more than 1 repetition of structure parts.
     * Hit array is updated to list the handle atoms in the expanded molecule.
     * <BR><BR>Hint: The substructure atoms must be placed between the expanded
     * atoms as specified by the {@link HitTracker}.
     * @see HitTracker
     *
     * @param expansionRecords the expansion is reported here
     * @param hit array contains argument atoms given by
     *            {@link #getAtomIndex(int)},
     *            {@link #getRootAtomIndex(int)} or
     *            {@link #getRootAtomIndexByID(int)},
     *            updated to contain corresponding atoms in the expanded
     *            structure
     * @return the expanded molecule.
     * @throws SupergraphException in case of incompatible atom set
     * @see #expand(int[])
     * @see #getAtomIndex(int)
     * @see #getRootAtomIndex(int)
     * @see #getRootAtomIndexByID(int)
     */
    public Molecule expand(Collection<ExpansionRecord> expansionRecords, int[] hit)
        throws SupergraphException {
        return expand(expansionRecords, hit, null, false);
    }

    /**
     * Returns copy of base formula of graph. Expanded groups are fully 
     * represented and Multicenter groups are not expandable. 
     * Hit array is updated to list the handle atoms (compatible with given 
     * hit ids) in the expanded molecule. Optionally the hit is updated within 
     * given query molecule with hit ids being replaced with query features 
     * of expanded atoms.
     * <BR><BR>Hint: The substructure atoms must be placed between the expanded
     * atoms as specified by the {@link HitTracker}.
     * @see HitTracker
     *
     * @param hit contains Supergraph atom ID list to expand all atoms 
     *   belonging to.
     *   When given hit atom ID -1 all res (given by residual
     *   Supergraph IDs) should be expanded. replaced with corresponding
     *   atoms in the expanded structure (IDs may be represented in result).
     * @param query to do be replaced/masked with corresponding query anyatom 
     *   parts
     * @param expandHomology the homologous bonds are expanded
     * @return contains expanded molecule
     * @throws SupergraphException in case of incompatible atom set
     */
    public Molecule expand(int[] hit, Molecule query, boolean expandHomology)
            throws SupergraphException {
        return expand(null, hit, query, expandHomology);
    }

     /**
     * Returns copy of base formula of graph. Expanded groups are fully 
     * represented and Multicenter groups are not expandable. 
     * Hit array is updated to list the handle atoms (compatible with given 
     * hit ids) in the expanded molecule. Optionally the hit is updated within 
     * given query molecule with hit ids being replaced with query features 
     * of expanded atoms.
     * <BR><BR>Hint: The substructure atoms must be placed between the expanded
     * atoms as specified by the {@link HitTracker}.
     * @see HitTracker
     *
     * @param expansionRecords the expansion is reported here
     * @param hit contains Supergraph atom ID list to expand all atoms 
     *   belonging to, replaced with corresponding
     *   atoms in the expanded structure
     * @param query to do be replaced/masked with corresponding query anyatom 
     *   parts
     * @param expandHomology the homologous bonds are expanded
     * @return contains expanded molecule
     * @throws SupergraphException in case of incompatible atom set
     */
    public Molecule expand(Collection<ExpansionRecord> expansionRecords, int[] hit,
        Molecule query, boolean expandHomology) throws SupergraphException {
        if (expansionIDs == null) {
            expansionIDs = new int[parentIDs.length];
            expansionAtoms = new MolAtom[parentIDs.length];
        }
        // Reset on every call. Only the branches reached from the current hit atoms are marked for
        // expansion.
        Arrays.fill(expansionIDs, -1);
        nextID = 0;
        Molecule mol = origMol.cloneMolecule();
        boolean v = origMol.isValenceCheckEnabled();
        mol.setValenceCheckEnabled(false);
        
        // A molecule without coordinates is cleaned in 2D first, so that parts inserted during
        // expansion get usable positions.
        if (mol.getDim() == 0) {
            mol.clean(2, null);
        }

        store(mol);

        for (int i=0; i<hit.length; i++) {
            if (hit[i] >= 0) {
                int id = getID(hit[i]);
                setExpansionIDs(mol, id);

                // Atoms created by bond-list or multibond expansion also depend on the atom at the
                // other end of the bond. That atom's branch is marked too, so the bond can be
                // rebuilt in expandBonds.
                if (groups[id] < -1) {
                    int mid = getBondAtomID(groups[id]);
                    setExpansionIDs(mol, mid);
                }
            }
        }
        
        //hit[i] separate IDs with expandHomology=false! And don't expand those groups.
        //       otherwise replace hit[i] id with parentID
        regulateHomologyExpansion(mol, hit, expandHomology);

        this.expansionRecords = expansionRecords;
        expandAtoms(mol, 0);
        removeHelperAtoms(mol);
        
        expandBonds(mol);        
        HomologyConversionUtil.deconvertHomologies(mol, false);

        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            ExpansionUtil.finishAromatize(rgmol);
            mol = ExpansionUtil.fixRgroupDefs(rgmol);
        }

        clearQProps(mol);

        // The supergraph ids in hit are mapped to indexes in the expanded molecule. This must
        // happen before expansionAtoms is cleared below.
        for (int i=0; i<hit.length; i++) {
            if (hit[i] >= 0) {
                hit[i] = mol.indexOf(expansionAtoms[hit[i]]);
            }
        }
        Arrays.fill(expansionAtoms, null);
        this.expansionRecords = null;

        if (query != null) {
            copyQuery(mol, hit, query);
        }
        
        // Valence checking was turned off during the edits so that intermediate states do not
        // trigger it. The caller's setting is restored, and a check is run once on the final
        // structure.
        mol.setValenceCheckEnabled(v);
        mol.valenceCheck();

        return mol;
    }

    private void regulateHomologyExpansion(Molecule mol, int[] hit, boolean expandHomology) {
        if (expandHomology) {
			for (int i = 0; i < hit.length; i++) {
				if (hit[i] >= 0) {
					int correctedID = getID(hit[i]);
					hit[i] = correctedID;
				}
			}
			return;
        }

        // The indexes are collected from the Markush molecule, but the loop bound is the atom
        // count of its graph union, so Rgroup member atoms are included.
        IntVector homologyAtoms = new IntVector();
        int n = markush.getGraphUnion().getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = markush.getAtom(i);
            if (HomologyConstants.isHomologyRAtom(atom)) {
                homologyAtoms.add(i);
            }
        }
        
        int n1 = mol.getGraphUnion().getAtomCount();        
        for (int i = 0; i < n1; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 134) { // R-atom
            	if (HomologyConstants.isHomologyRAtom(atom)) {
            		HomologyConversionUtil.deconvertAtom(atom);
            	}
            }
        }
              
        //Don't expand those groups which received hit and contain homology represenattion.
        if (homologyAtoms.size() > 0) {   	
            // Ids whose original atom is a homology R-atom are unmarked, so those groups stay
            // unexpanded even when a hit falls inside them.
            for (int i = 0; i < groups.length; i++) {
            	int origInd = getOrigAtomIndexByID0(i);                
            	if (homologyAtoms.contains(origInd)) {  
            		expansionIDs[i] = -1;
            	}
            }
        }
        
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                int id = getID(hit[i]);
                int userDefParent = getUserDefParentID(hit[i]);
                // A hit inside a generated part is lifted to the nearest ancestor whose original
                // index agrees before and after homology conversion, so the caller can expand
                // again with the returned ids.
                hit[i] = userDefParent == -1 ? id : userDefParent;
            }
        }
    }
    
    /**
     * Returns mapping information for hits: result corresponds with input, 
     * altered to map orignal hit ID-s to corresponding original residual groups.
     * In other words, this method returns that supergraph IDs in the last call
     * of {@link #expand(int[], Molecule, boolean)} that represent hit atoms in
     * original (user defined before expansion) expansion scheme. 
     * In order to enable further expansions with updated hit array.
     * @param sgIndex super graph index
     * @return index 
     */
    public int getUserDefParentID(int sgIndex) {
        int id = getID(sgIndex);
        if (getOrigAtomIndexByID(id) == getOrigAtomIndexByID0(id)) {
            return -1;
        }
        // Climbs until the converted and unconverted original indexes agree, which marks the first
        // ancestor that exists in the user's own structure. The loop stops with -1 if none exists.
        while ((id != -1) && (getOrigAtomIndexByID(id) != getOrigAtomIndexByID0(id))) {
            id = getParentIDByID(id);
        }
        return id;
    }

    private static void copyQuery(Molecule mol, int[] hit, Molecule query) {
        for (int i=0; i<hit.length; i++) {
            if (hit[i] >= 0) {
                mol.getAtom(hit[i]).set(query.getAtom(i));
            }
        }
        for (int i=query.getBondCount()-1; i>=0; i--) {
            MolBond qbond = query.getBond(i);
            int qa1 = query.indexOf(qbond.getAtom1());
            int qa2 = query.indexOf(qbond.getAtom2());
            // hit is indexed by query atom index, so a query bond is copied only when both of its
            // ends were mapped to different target atoms.
            int ta1 = hit[qa1];
            int ta2 = hit[qa2];
            
            if (ta1 >= 0 && ta2 >= 0 && ta1 != ta2) {
                MolBond tbond = mol.getAtom(ta1).getBondTo(mol.getAtom(ta2));
                tbond.setType(qbond.getType());
            }
        }
    }

    private void expandAtoms(Molecule mol, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIDs[id];
        
        // Visits the consecutive run of ids that share id's parent and group, which is exactly one
        // chosen alternative. Each one that is marked for expansion is expanded, and its own
        // children are then processed recursively.
        for (int i=id; i<groups.length && groups[i]==group &&
                parentIDs[i]==pid; i++) {
            if (expansionIDs[i] != -1) {
                if (expandAtom(mol, expansionAtoms[i], expansionIDs[i])) {
                    expansionAtoms[i] = null;
                    expandAtoms(mol, expansionIDs[i]);
                }
            }
        }
    }

    private boolean expandAtom(Molecule mol, MolAtom atom, int id)
        throws SupergraphException {
        nextID = id;
        int group = groups[id];
        
        if (isRepeatingUnitMarker(atom)) {
            expandRepeatingUnit(mol, atom, group);
        }
        else if (atom.isLinkNode()) {
            expandLinkNode(mol, atom, group);
        }
        else if (atom.getAtno() == 134) { // R-atom
            expandRgroup(mol, atom, group);
        }
        else if (atom.getAtno() == 128) { // atom list
            int uid = getUnionID(atom);
            // The group value of an atom-list child is the chosen atomic number, set by
            // expandAtomList through store(a[i], pid, atnos[i]), so it can be written back
            // directly.
            atom.setAtno(group);
            setID(atom);
            setUnionID(atom, uid);
            expansionAtoms[id] = atom;
            if (expansionRecords != null) {
                expansionRecords.add(createAtomListExpansionRecord(atom, group));
            }
        }

        // The store calls inside the expansion advance nextID past id only when new atoms were
        // stored, so a false result means nothing below this atom needs further expansion.
        return nextID > id;
    }
    
    /**
     * Comparator for atom expansion IDs.
     */
    public final Comparator ATOM_EXPANSION_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            int id1 = getID((MolAtom)o1);
            int id2 = getID((MolAtom)o2);
            // Orders atoms by the id they still have to be renamed to. expandBonds relies on this
            // to process atoms in ascending expansion order. Entries with equal keys count as
            // duplicates in a TreeSet, so an atom whose target id is already in the set is not
            // added again.
            return expansionIDs[id1] - expansionIDs[id2];
        }
        @Override
        public boolean equals(Object obj) {
            return equals(obj);
        }
    };

    private static final String LIGAND_INDEX = "LIGAND_INDEX"; //NOLOC

    private void expandBonds(Molecule mol) throws SupergraphException {
        TreeSet set = new TreeSet(ATOM_EXPANSION_COMPARATOR);
        for (int i=mol.getAtomCount()-1; i>=0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (expansionIDs[getID(atom)] != -1) {
                set.add(atom);
            }
        }

        // Each step renames the first atom to its expansion id and rebuilds the bond that the
        // chosen group encodes. The atom leaves the set only when the new id has no further
        // pending expansion. Otherwise it stays and is processed again under the new id, with the
        // key read at that time.
        while (!set.isEmpty()) {
            MolAtom atom1 = (MolAtom)set.first();
            int id = getID(atom1);
            int eid = expansionIDs[id];
            int group = groups[eid];
            
            int oid = getBondAtomID(group);
            MolAtom atom2 = expansionAtoms[oid];

            if (atom2 != null) {
                MolBond bond = atom1.getBondTo(atom2);
                int bondType = getBondType(group);
                MulticenterSgroup msg = null;
                // A missing direct bond means the partner was the central atom of a multicenter
                // group. The group is dissolved, and an explicit bond of the chosen type replaces
                // it.
                if (bond == null) {
                    msg = getRepresentedMultiBond(mol, atom2, atom1);
                    if (expansionRecords != null) {
                        expansionRecords.add(createMultiBondExpansionRecord(msg, atom2, atom1, bondType));
                    }
                    mol.ungroupSgroup(msg);
                    bond = new MolBond(atom1, atom2);
                    bond.setType(bondType);
                    mol.add(bond);
                }
                else {
                    bond.setType(bondType);
                    if (expansionRecords != null) {
                        expansionRecords.add(createBondListExpansionRecord(atom1, atom2, bondType));
                    }
                }
            }

            // The old id slot is cleared before the atom takes its new id, so later lookups
            // through expansionAtoms find the atom under its final id.
            expansionIDs[id] = -1;
            expansionAtoms[id] = null;
            setID(atom1, eid);
            expansionAtoms[eid] = atom1;

            if (expansionIDs[eid] == -1) {
                set.remove(atom1);
            }
        }
    }
    
    private static MulticenterSgroup getRepresentedMultiBond(Molecule mol,
            MolAtom sgroupAtom, MolAtom outerAtom)
        throws SupergraphException {
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(mol,
            sgroupAtom);
        for (int i=0; i<sgroups.length; i++) {
            MolAtom ca = sgroups[i].getCentralAtom();
            if (ca.isBoundTo(outerAtom)) {
                return sgroups[i];
            }
        }
        throw new SupergraphException("Represented multibond is not " + //NOLOC
            "found.\nmolecule name: " + mol.getName()); //NOLOC
    }

    private void setExpansionIDs(Molecule mol, int id)
        throws SupergraphException {
        int i;
        int group = groups[id];
        int pid = parentIDs[id];
        
        // go up to root, mark expansionIDs
        for (i=id; pid!=-1 && expansionIDs[pid]==-1;) {
            // Walks back to the first sibling that shares this atom's parent and group. This
            // relies on siblings of one expansion being stored with consecutive ids, as the store
            // methods do. expansionIDs[pid] then holds the first id of the chosen group, and
            // expandAtoms iterates from it.
            do {
                i--;
            } while (parentIDs[i]==pid && groups[i]==group);
            expansionIDs[pid] = i + 1;
            
            i = pid;
            group = groups[i];
            pid = parentIDs[i];
        }
        
        if (pid != -1) {
            // An ancestor that was already fixed by another hit must have been fixed to the same
            // group. Otherwise the hits lie in mutually exclusive alternatives and cannot be
            // expanded together.
            if (groups[expansionIDs[pid]] != group) {
                throw new SupergraphException("Incompatible atom set: pid=" + //NOLOC
                    pid + " expansionIDs[pid]=" + expansionIDs[pid] + //NOLOC
                    " groups[expansionIDs[pid]]=" + //NOLOC
                    groups[expansionIDs[pid]] + " group=" + group + //NOLOC
                    "\nmolecule name: " + mol.getName()); //NOLOC
            }
        }
    }

    private void setOriginalStructures(Molecule mol) {
        origMarkush = mol.cloneMolecule();

        // Each atom's original graph-union index is recorded before ungrouping and conversion
        // change the indexes. getMarkushUnionIndex reads it back.
        for (int i=mol.getGraphUnion().getAtomCount()-1; i>=0; --i) {
            mol.getAtom(i).putProperty(ORIG_ATOM_INDEX, i);
        }

        mol.setGUIContracted(true);
        mol.ungroupSgroups(0);

        //Creating homology group to R atom reffering bond.
        if (!HomologyConstants.hasHomologyRAtom(mol)) {
        	homologyConverter.setMol(mol);
        	markush = homologyConverter.getConvertedMol();
        } else {
        	homologyConverter.setConvertedMol(mol);
        	markush = mol;
        }
        
        markush.expandSgroups();
        origMol = markush.cloneMolecule();
        origUnion = origMol.getGraphUnion();
        origUnionAtomCount = origUnion.getAtomCount();
        if (origUnionAtomCount > 0) {
            // The call is made only for its side effect on the chiral flag, and its result is not
            // used.
            origUnion.getParity(0); // force chiral flag correction
        }
        origRgMol = origMol instanceof RgMolecule ?
            (RgMolecule)origMol : null;

        for (int i=origUnionAtomCount-1; i>=0; i--) {
            setUnionID(origUnion.getAtom(i), i);
        }

        origSgroups = origMol.getSgroupArray();
        
        expansionHelper = new ExpansionHelper(origMol);
    }

    private static void markAmbigAromPaths(RgMolecule rgmol) {
        ShortestPath sp = null;
        IntVector attachments = new IntVector();
        
        for (int i=rgmol.getRgroupCount()-1; i>=0; i--) {
            for (int j=rgmol.getRgroupMemberCount(i)-1; j>=0; j--) {
                Molecule rgroup = rgmol.getRgroupMember(i, j);
                
                attachments.clear();
                for (int k=rgroup.getAtomCount()-1; k>=0; k--) {
                    if (MolImportUtil.countAttachments(rgroup.getAtom(k)) > 0) {
                        attachments.add(k);
                    }
                }
                int count = attachments.size();

                // With one attachment atom, it is marked only if it has several attachment points.
                // With two, the shortest path between them is marked. With any other count, every
                // atom of the member is marked, including count 0 and, because of the else, count
                // 1.
                if (count == 1) {
                    int a1 = attachments.get(0);
                    if (MolImportUtil.countAttachments(rgroup.getAtom(a1)) <= 1) {
                        continue;
                    }
                    rgroup.getAtom(a1).setQProp(BASE_RING_PROP, 1);
                }
                
                if (count == 2) {
                    if (sp == null) {
                        sp = new ShortestPath();
                    }
                    sp.calculate(rgroup);
                    int a1 = attachments.get(0);
                    int a2 = attachments.get(1);
                    // Sized minDist+1, since a path of that many bonds holds one more atom.
                    int[] path = new int[sp.minDist(a1, a2) + 1];
                    int len = sp.getPath(a1, a2, path);
                    for (int k=0; k<len; k++) {
                        rgroup.getAtom(path[k]).setQProp(BASE_RING_PROP, 1);
                    }
                }
                else {
                    for (int k=rgroup.getAtomCount()-1; k>=0; k--) {
                        rgroup.getAtom(k).setQProp(BASE_RING_PROP, 1);
                    }
                }
            }
        }
    }

    private static boolean hasSgroup(Molecule mol, int type) {
        for (int i=mol.getSgroupCount()-1; i>=0; i--) {
            if (mol.getSgroup(i).getType() == type) {
                return true;
            }
        }
        return false;
    }
    
    public static void clearQProps(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        for (int i=union.getAtomCount()-1; i>=0; i--) {
            union.getAtom(i).clearQProps();
            union.getAtom(i).removeProperty(ORIG_ATOM_INDEX);
        }
    }

    private void expand() throws SupergraphException {
        try {
            findExpansionOrder();
        } catch (ExpansionException e) {
            throw new SupergraphException("" + e.getMessage() + //NOLOC
                "\nmolecule name: " + markush.getName(), e); //NOLOC
        }

        // init arrays
        parentIDArray = new IntArray();
        groupArray = new IntArray();
        unionIDArray = new IntArray();
        parentIDs = null;
        groups = null;
        unionIDs = null;
        
        setValenceCheckEnabled(false);

        Molecule mol = origMol.cloneMolecule();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }

        fuse(mol, false); // fuse and store atoms from root

        expandAtoms();      // expand atoms
        expandMultiBonds(); // expand multicenter groups with free bonds
        expandBonds();      // resolve bond query features
        
        removeIsolatedAtoms();
        removeIsolatedBonds();

        parentIDs = parentIDArray.toArray();
        groups = groupArray.toArray();
        unionIDs = unionIDArray.toArray();

        parentIDArray = null;
        groupArray = null;
        unionIDArray = null;
    }

    private void findExpansionOrder() throws ExpansionException {
        int[] sequence = expansionHelper.findExpansionSequence();
        // The order array has one slot per graph-union atom followed by one slot per Sgroup,
        // because repeating-unit markers use union ids origUnionAtomCount + sgroup index. Slots
        // not in the sequence stay -1.
        order = new int[origUnionAtomCount + origMol.getSgroupCount()];
        Arrays.fill(order, -1);
        for (int i=0; i<sequence.length; i++) {
            order[sequence[i]] = i;
        }
    }

    private void expandAtoms() throws SupergraphException {
        initAtoms();
        ArrayList<MolAtom> helperAtomList = new ArrayList<MolAtom>();
        addHelperAtoms(helperAtomList);

        if (origRgMol != null) {
            markAmbigAromPaths(origRgMol);
            ExpansionUtil.initAromatize(origRgMol);
        }
     
        for (int i=0; i<atomStacks.length; i++) {
            while (!atomStacks[i].empty()) {
                MolAtom atom = (MolAtom)atomStacks[i].pop();
                // A popped atom may already have been removed by an earlier expansion, for example
                // when it was inside a fragment that was copied. Such stale entries are skipped.
                if (indexOf(atom) == -1) {
                    continue;
                }
                
                if (isRepeatingUnitMarker(atom)) {
                    expandRepeatingUnit(atom, helperAtomList);
                }
                else if (atom.isLinkNode()) {
                    expandLinkNode(atom, helperAtomList);
                }
                else if (atom.getAtno() == 134) { // R-atom
                    expandRgroup(atom, helperAtomList);
                }
                else if (atom.getAtno() == 128) { // atom list
                    expandAtomList(atom);
                }
            }
        }
        
        atomStacks = null; // free memory (just for safety)
        removeHelperAtoms(helperAtomList);
    }

    private void initAtoms() {
        int m = 0;
        for (int i=0; i<order.length; i++) {
            m = Math.max(order[i], m);
        }
        // One stack per expansion step. Atoms pushed into a stack are expanded in the step given
        // by order[uid], so lower steps finish, including everything they generate, before higher
        // ones start.
        m++;
        atomStacks = new Stack[m];
        for (int i=0; i<m; i++) {
            atomStacks[i] = new Stack();
        }
        
        // put original atoms in stacks
        nextID = 0;
        store();
    }

    private void store(MoleculeGraph mol) {
        for (int i=0, count=mol.getAtomCount(); i<count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (!isHelperAtom(atom) && atom.getAtno() != 138) {
                int id = setID(atom);
                expansionAtoms[id] = atom;
            }
        }
        
        if (mol instanceof Molecule) {
            storeSgroups((Molecule)mol);
        }
    }

    private void storeSgroups(Molecule mol) {
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();
        for (int i=0, count=mol.getSgroupCount(); i<count; i++) {
            Sgroup sgroup = mol.getSgroup(i);
            // Only non-polymer repeating units with at most four crossing bonds are handled. Units
            // with two to four crossing bonds become marker atoms that are expanded later. Units
            // with zero or one crossing bond are simply ungrouped, so their atoms stay as plain
            // structure.
            int x = sgroup.findCrossingBonds().length;
            if (sgroup instanceof RepeatingUnitSgroup &&
                    !PolymerUtil.isPolymerSgroup(sgroup) && x <= 4) {
                if (x > 1) {
                    MolAtom sgroupMarker = createSgroupMarker(sgroup);
                    int id = setID(sgroupMarker);
                    expansionAtoms[id] = sgroupMarker;
                }
                else {
                    ungroupList.add(sgroup);
                }
            }
        }

        // Ungrouping is deferred until after the loop, because it changes the Sgroup list that the
        // loop is indexing.
        for (Sgroup sgroup : ungroupList) {
            mol.ungroupSgroup(sgroup);
        }
    }

    private void store() {
        for (int i=0, count=getAtomCount(); i<count; i++) {
            MolAtom atom = getAtom(i);
            if (atom.getAtno() != 138) {    
            	store(atom, -1, -1);
            }
        }

        storeSgroups(this, -1, -1);
    }

    private void store(MoleculeGraph fragment, int pid, int rep,
            ArrayList<MolAtom> helperAtomList) {
        for (int i=0, count=fragment.getAtomCount(); i<count; i++) {
            MolAtom atom = fragment.getAtom(i);
            
            if (isHelperAtom(atom)) {
                helperAtomList.add(atom);
            } else if (atom.getAtno() != 138) {    
                store(atom, pid, rep);
            }
        }
        if (fragment instanceof Molecule) {
            storeSgroups((Molecule)fragment, pid, rep);
        }
    }

    private void store(MolAtom atom, int pid, int group) {
        int id = setID(atom);
        parentIDArray.setWithExpansion(id, pid);
        groupArray.setWithExpansion(id, group);
        int uid = getUnionID(atom);
        unionIDArray.setWithExpansion(id, uid);

        if (atomStacks != null && isExpandable(atom)) {
            // Newly stored expandable atoms join the stack of their own step. Atoms produced while
            // a stack is being drained are therefore expanded in the same loop if their step is
            // not yet finished.
            atomStacks[order[uid]].push(atom);
        }
    }

    private void storeSgroups(Molecule fragment, int pid, int rep) {
        ArrayList<Sgroup> ungroupList = new ArrayList<Sgroup>();
        for (int i=0, count=fragment.getSgroupCount(); i<count; i++) {
            Sgroup sgroup = fragment.getSgroup(i);
            int x = sgroup.findCrossingBonds().length;
            if (sgroup instanceof RepeatingUnitSgroup && 
                    !PolymerUtil.isPolymerSgroup(sgroup) && x <= 4) {
                if (x > 1) {
                    MolAtom sgroupMarker = createSgroupMarker(sgroup);
                    store(sgroupMarker, pid, rep);
                    add(sgroupMarker);
                }
                else {
                    ungroupList.add(sgroup);
                }
            }
        }
        
        for (Sgroup sgroup : ungroupList) {
            fragment.ungroupSgroup(sgroup);
        }
    }

    private MolAtom createSgroupMarker(Sgroup sgroup) {
        MolAtom marker = new MolAtom(131);
        marker.setQProp(SGROUP, sgroup);
        int sgindex = getOrigSgroupIndex(sgroup);
        assert sgindex != -1;
        // A marker's union id lies past all real atom ids, origUnionAtomCount + sgroup index.
        // getOrigAtomIndexByID0 and isSgroupMarkerID depend on this range.
        int uid = origUnionAtomCount + sgindex;
        setUnionID(marker, uid);
        return marker;
    }
    
    private int getOrigSgroupIndex(Sgroup sgroup) {
        int atomCount = sgroup.getAtomCount();
        int[] uids = getUnionIDs(sgroup);
        // An Sgroup is matched by class, atom count, and the sorted union ids of its atoms,
        // because the Sgroup objects in the working molecule are copies of the originals.
        for (int i=0; i<origSgroups.length; i++) {
            Sgroup origSgroup = origSgroups[i];
            if (origSgroup.getAtomCount() == atomCount &&
                    origSgroup.getClass().equals(sgroup.getClass()) &&
                    Arrays.equals(getUnionIDs(origSgroup), uids)) {
                return i;
            }
        }
        return -1;
    }
    
    private static int[] getUnionIDs(Sgroup sgroup) {
        int[] uids = new int[sgroup.getAtomCount()];
        for (int i=0; i<uids.length; i++) {
            uids[i] = getUnionID(sgroup.getAtom(i));
        }
        Arrays.sort(uids);
        return uids;
    }
    
    private static boolean isRepeatingUnitMarker(MolAtom atom) {
        return atom.getQProp(SGROUP) instanceof RepeatingUnitSgroup;
    }

    private void extractFrag(MolAtom atom, Molecule fragment) {
        HashSet nodeSet = new HashSet();
        extractFragNodes(atom, nodeSet);
        MolAtom[] fragNodes = new MolAtom[nodeSet.size()];
        nodeSet.toArray(fragNodes);
        Arrays.sort(fragNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return indexOf((MolAtom)o1) - indexOf((MolAtom)o2);
            }
        });
        for (int i=0; i<fragNodes.length; i++) {
            // The atoms are cleared from this molecule's arrays directly instead of being removed,
            // so they can be handed to the fragment without their bonds being deleted.
            theAtoms[indexOf(fragNodes[i])] = null;
            fragment.add(fragNodes[i]);
        }
        for (int i=fragment.getAtomCount()-1; i>=0; i--) {
            MolAtom node = fragment.getAtom(i);
            for (int j=node.getBondCount()-1; j>=0; j--) {
                MolBond edge = node.getBond(j);
                // Adds each bond once, from the endpoint with the smaller fragment index.
                if (fragment.indexOf(node) <
                        fragment.indexOf(edge.getOtherAtom(node))) {
                    theBonds[indexOf(edge)] = null;
                    fragment.add(edge);
                }
            }
        }
    }

    private void extractFragNodes(MolAtom atom, Collection nodes) {
        nodes.add(atom);
        
        for (int i=atom.getBondCount()-1; i>=0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (!nodes.contains(ligand)) {
                extractFragNodes(ligand, nodes);
            }
        }

        // Multicenter atoms pull in the members of their group, and ordinary atoms pull in the
        // central atoms of groups they belong to, so a multicenter unit is never split between the
        // fragment and the rest.
        if (atom.getAtno() == 137) { // multicenter atom
            MulticenterSgroup msg = findContainingMulticenterSgroup(atom);
            for (int i=msg.getAtomCount()-1; i>=0; i--) {
                MolAtom ligand = msg.getAtom(i);
                if (!nodes.contains(ligand)) {
                    extractFragNodes(ligand, nodes);
                }
            }
        }
        else {
            MulticenterSgroup[] msgs =
                ExpansionUtil.getMulticenterSgroups(this, atom);
            for (int i=0; i<msgs.length; i++) {
                MolAtom ligand = msgs[i].getCentralAtom();
                if (!nodes.contains(ligand)) {
                    extractFragNodes(ligand, nodes);
                }
            }
        }
    }

    private static void getCorrespondingAtoms(MolAtom[] newAtoms,
            MoleculeGraph newGraph, MolAtom[] oldAtoms) {
        for (int i=0; i<oldAtoms.length; i++) {
            newAtoms[i] = getCorrespondingAtom(newGraph, oldAtoms[i]);
            assert newAtoms[i] != null;
        }
    }

    private static MolAtom getCorrespondingAtom(MoleculeGraph newGraph,
            MolAtom atom) {
        int id = getID(atom);
        for (int i=newGraph.getAtomCount()-1; i>=0; i--) {
            if (getID(newGraph.getAtom(i)) == id) {
                return newGraph.getAtom(i);
            }
        }
        return null;
    }
    
    private static void createCorrespondingBonds(MolBond[] newBonds1,
            MolAtom[] newAtoms1, MolBond[] oldBonds1, MolAtom[] oldAtoms1,
            MolBond[] newBonds2, MolAtom[] newAtoms2, MolBond[] oldBonds2,
            MolAtom[] oldAtoms2) {
        Hashtable correspondence = new Hashtable();
        createCorrespondingBonds(newBonds1, newAtoms1, oldBonds1, oldAtoms1,
            correspondence);
        createCorrespondingBonds(newBonds2, newAtoms2, oldBonds2, oldAtoms2,
            correspondence);
    }

    private static void createCorrespondingBonds(MolBond[] newBonds,
            MolAtom[] newAtoms, MolBond[] oldBonds, MolAtom[] oldAtoms,
            Hashtable correspondence) {
        for (int i=0; i<oldBonds.length; i++) {
            newBonds[i] = (MolBond)correspondence.get(oldBonds[i]);
            if (newBonds[i] == null) {
                newBonds[i] = oldBonds[i].cloneBond(newAtoms[i],
                    oldBonds[i].getOtherAtom(oldAtoms[i]));
                correspondence.put(oldBonds[i], newBonds[i]);
            }
        }
    }

    private void expandRepeatingUnit(MolAtom atom, 
            ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup)
            atom.getQProp(SGROUP);
        IntRange range = new IntRange(repeatingUnit.getSubscript());
        // Open-ended subscripts would otherwise produce unbounded copies, so at most ten
        // repetition counts are enumerated.
        range.setMaxCount(10); // limit multiple expansion with INF and n
        int pid = getID(atom);
        // The marker is detached before the unit is copied, so it takes no part in the inserted
        // structure.
        isolate(atom);

        MolBond[][] xbonds = ExpansionUtil.getXBonds(repeatingUnit);
        MolBond[] xbonds1 = xbonds[0];
        MolBond[] xbonds2 = xbonds[1];
        boolean moiety = xbonds1 == null;
        MoleculeGraph repeatingGraph = repeatingUnit.getSgroupGraph();

        MolAtom[] xatoms1 = !moiety ?
            repeatingUnit.getCrossingAtoms(xbonds1) : null;
        MolAtom[] xatoms2 = !moiety ?
            repeatingUnit.getCrossingAtoms(xbonds2) : null;
        
        // The Sgroup is ungrouped before copies are inserted, so that the inserted parts are not
        // re-expanded as members of the same unit.
        ungroupSgroup(repeatingUnit, 0); // cautious...

        MolAtom[] atoms1 = !moiety ? new MolAtom[xatoms1.length] : null;
        MolAtom[] atoms2 = !moiety ? new MolAtom[xatoms2.length] : null;
        MolBond[] bonds1 = !moiety ? new MolBond[xbonds1.length] : null;
        MolBond[] bonds2 = !moiety ? new MolBond[xbonds2.length] : null;
        
        int[] indexes = new int[repeatingGraph.getAtomCount()];

        while (range.hasNext()) {
            int repetitions = range.next();
            SelectionMolecule part = new SelectionMolecule();
            // Every count except the last inserts a fresh clone of the unit, with bonds cloned
            // through one shared table so that head and tail bonds are not created twice. The last
            // count reuses the original graph and crossing bonds directly.
            if (range.hasNext()) {
                ExpansionUtil.getAtomIndexes(indexes, repeatingGraph, this);
                Molecule newGraph = new Molecule();
                clonecopy(indexes, newGraph);
                if (!moiety) {
                    getCorrespondingAtoms(atoms1, newGraph, xatoms1);
                    getCorrespondingAtoms(atoms2, newGraph, xatoms2);
                    createCorrespondingBonds(bonds1, atoms1, xbonds1, xatoms1,
                        bonds2, atoms2, xbonds2, xatoms2);
                } 
                fuse(newGraph, false);
                if (!moiety) {
                    for (int i = 0; i < bonds1.length; i++) {
                        if (bonds1[i].getParent() != this) {
                            add(bonds1[i]);
                        }
                    }
                    for (int i = 0; i < bonds2.length; i++) {
                        if (bonds2[i].getParent() != this) {
                            add(bonds2[i]);
                        }
                    }
                }               
                ExpansionUtil.insertRepeatingPart(this, newGraph, repetitions,
                    part, bonds1, atoms1, bonds2, atoms2);
            }
            else {
                ExpansionUtil.insertRepeatingPart(this, repeatingGraph,
                    repetitions, part, xbonds1, xatoms1, xbonds2, xatoms2);
            }
            store(part, pid, repetitions, helperAtomList);
        }
    }
    
    private void expandRepeatingUnit(Molecule mol, MolAtom atom,
            int repetitions) throws SupergraphException {
        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup)
            atom.getQProp(SGROUP);
        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertRepeatingPart(mol, repeatingUnit, repetitions,
                part);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + //NOLOC
                "\nmolecule name: " + markush.getName(), e); //NOLOC
        }
        
        store(part);

        if (expansionRecords != null) {
            expansionRecords.add(createRepeatingUnitExpansionRecord(repeatingUnit, repetitions));
        } 
    }

    private void expandLinkNode(MolAtom atom, 
            ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        int minrep = atom.getMinRepetitions();
        int maxrep = atom.getMaxRepetitions();
        int pid = getID(atom);
        indexOf(atom);

        // Ligand order matters only for R-atom link nodes in an Rgroup molecule. In that case the
        // order is recorded here and restored on every copy further down.
        MolAtom[] innerLigands = atom.getAtno() == 134
                && origRgMol != null ? MolImportUtil.getLigandsInOrder(atom)
                : null;

        MolBond[] linkBonds = ExpansionUtil.getLinkBonds(this, atom);
        MolBond outer0Bond = linkBonds[0];
        MolBond outer1Bond = linkBonds[1];
        MolBond linkerBond = linkBonds[2];
        MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
        MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);
        int outer0Index = -1;
        int outer1Index = -1;
        if (innerLigands != null) {
            for (int j = 0; j < innerLigands.length; j++) {
                if (innerLigands[j] == outer0Atom) {
                    outer0Index = j;
                }
                else if (innerLigands[j] == outer1Atom) {
                    outer1Index = j;
                }
                else {
                    // Inner ligands are tagged with their slot in the ligand order. getOtherLink
                    // tells link atoms apart by the missing tag, and the loop below puts each
                    // ligand back into its slot.
                    innerLigands[j].putProperty(LIGAND_INDEX, j);
                }
            }
        }

        // Each copy of the fragment must be a single repetition, so the cloned node must not carry
        // the range.
        atom.setMaxRepetitions(1);
        
        isolate(outer0Bond);
        isolate(outer1Bond);

        MulticenterSgroup[] sgroups =
            ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i=0; i<sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }

        Molecule fragment = new Supergraph();
        extractFrag(atom, fragment);
        
        for (int i=getSgroupCount()-1; i>=0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() == 14) { // multicenter Sgroup
                MulticenterSgroup msg = (MulticenterSgroup)sg;
                MolAtom ca = msg.getCentralAtom();
                if (fragment.indexOf(ca) != -1) {
                    fragment.setSgroupParent(ca, msg, true);
                    for (int j=msg.getAtomCount()-1; j>=0; j--) {
                        fragment.setSgroupParent(msg.getAtom(j), msg, true);
                    }
                }
            }
        }
        
        int innerAtomIndex = fragment.indexOf(atom);
        
        MolAtom[] linkAtoms = null;
        // Multicenter groups whose central atom stays outside the fragment must include every
        // repetition of the node, so all link atoms are collected for them. Groups whose central
        // atom is inside the fragment keep the atom and are cloned with it.
        boolean[] isOuterGroup = new boolean[sgroups.length];
        for (int i=0; i<sgroups.length; i++) {
            isOuterGroup[i] = fragment.indexOf(sgroups[i].getCentralAtom()) == -1;
            if (isOuterGroup[i]) {
                if (linkAtoms == null) {
                    linkAtoms = new MolAtom[maxrep];
                }
            }
            else {
                sgroups[i].add(atom);
            }
        }

        for (int rep=minrep; rep<=maxrep; rep++) {
            Molecule part = fragment.cloneMolecule();
            MolAtom link0Atom = part.getAtom(innerAtomIndex);
            MolBond partOuter0Bond = outer0Bond != null ? outer0Bond.
                    cloneBond(outer0Atom, link0Atom) : null;
            if (linkAtoms != null) {
                linkAtoms[0] = link0Atom;
            }
            for (int i=1; i<rep; i++) {
                Molecule currfrag = fragment.cloneMolecule();
                MolAtom link1Atom = currfrag.getAtom(innerAtomIndex);
                MolBond linkBond = linkerBond.cloneBond(link0Atom, link1Atom);
                // The linker bond's set sequence is cleared. removeHelperAtom uses 0 to mean "take
                // the set from the other bond".
                linkBond.setSetSeq(0);
                part.fuse(currfrag, false);
                part.add(linkBond);
                if (linkAtoms != null) {
                    linkAtoms[i] = link1Atom;
                }
                link0Atom = link1Atom;
            }
            
            // The part is stored before it is fused into this molecule, so its atoms get ids under
            // pid with group rep.
            store(part, pid, rep, helperAtomList);
            MolBond partOuter1Bond = outer1Bond.cloneBond(outer1Atom,
                link0Atom);
            fuse(part, false);
            add(partOuter0Bond);
            add(partOuter1Bond);

            if (linkAtoms != null) {
                for (int j=0; j<sgroups.length; j++) {
                    if (isOuterGroup[j]) {
                        for (int k=0; k<rep; k++) {
                            setSgroupParent(linkAtoms[k], sgroups[j], true);
                        }
                    }
                }
            }
            
            if (innerLigands != null) {
                MolAtom patom = outer0Atom;
                MolBond pbond = partOuter0Bond;
                MolAtom natom = null;
                MolBond nbond = null;
                MolAtom helper = null;
                // Walks the chain of copies from the outer0 side to the outer1 side. On each copy
                // the outer ligands are replaced by the previous copy, or by a helper atom that
                // splits the next linker bond, and the recorded ligand order is then reapplied.
                for (MolAtom ratom = partOuter0Bond.getOtherAtom(outer0Atom); 
                        ratom != outer1Atom; ratom = natom) {
                    natom = getOtherLink(ratom, patom);     
                    nbond = ratom.getBondTo(natom);
                    innerLigands[outer0Index] = patom;
                    if (natom != outer1Atom) {
                        helper = createHelperAtom();
                        add(helper);
                        helperAtomList.add(helper);
                        setID(helper, (-1) * indexOf(helper));
                        splitBond(this, nbond, helper);
                        innerLigands[outer1Index] = helper;
                    } else {
                        innerLigands[outer1Index] = outer1Atom;
                    }
                    for (int j = ratom.getBondCount() - 1; j >= 0; --j) {
                        MolAtom ligand = ratom.getLigand(j);
                        if ((ligand != innerLigands[outer0Index]) &&
                            (ligand != innerLigands[outer1Index])) {
                            int ligandIndex = (Integer) ligand
                                    .getProperty(LIGAND_INDEX);
                            innerLigands[ligandIndex] = ligand;
                            ligand.removeProperty(LIGAND_INDEX);
                        }
                    }                    
                    MolImportUtil.setLigandOrders(ratom, innerLigands);
                    patom = helper;
                }                
            }
        }
    }
    
    private static MolAtom getOtherLink(MolAtom atom, MolAtom link) {
        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolAtom ligand = atom.getLigand(i);
            if ((ligand != link) && (ligand.getProperty(LIGAND_INDEX) == null)) {
                return ligand;
            }
        }
        return null;
    }
    
    private void expandLinkNode(Molecule mol, MolAtom atom,
            int repetitions) throws SupergraphException {
        SelectionMolecule part = new SelectionMolecule();
        try {
            ExpansionUtil.insertLinkPart(mol, atom, repetitions, part);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + //NOLOC
                "\nmolecule name: " + markush.getName(), e); //NOLOC
        }
        store(part);

        if (expansionRecords != null) {
            expansionRecords.add(createLinkNodeExpansionRecord(atom, repetitions));
        } 
    }
    
    private void expandRgroup(MolAtom atom, 
            ArrayList<MolAtom> helperAtomList) throws SupergraphException {
        // Find rgroup index
        int rgindex = getRgroupIndex(atom);
        if (rgindex == -1) {
            return;
        }
        
        int pid = getID(atom);
        
        // An R-atom that is a member of a multicenter group cannot be replaced member by member,
        // so the Markush structure is rejected.
        if (ExpansionUtil.getMulticenterSgroups(this, atom).length > 0) {
            throw new SupergraphException("R-atom in multicenter group: " + //NOLOC
                    (unionIDArray.get(pid) + 1) + //NOLOC
                    "\nmolecule name: " + markush.getName()); //NOLOC
        }
        
        MolAtom[] outerAtoms = MolImportUtil.getLigandsInOrder(atom);
        MolBond[] linkBonds = new MolBond[outerAtoms.length];
        for (int i=0; i<outerAtoms.length; i++) {
            linkBonds[i] = atom.getBondTo(outerAtoms[i]);
        }
        MolAtom ratom = (MolAtom)origUnion.getAtom(getUnionID(atom));
        int memberCount = origRgMol.getRgroupMemberCount(rgindex);
        Molecule[] rgroups = new Molecule[memberCount];
        for (int i=0; i<memberCount; i++) {
            Molecule rgroup =
                (Molecule)origRgMol.getRgroupMember(rgindex, i).cloneMolecule();
            rgroup.setValenceCheckEnabled(false);
            ExpansionUtil.aromatize(ratom, rgroup);
            rgroups[i] = rgroup;
        }
        
        isolate(atom);

        // Members are stored under the R-atom's id with the member index as group.
        // expandRgroup(Molecule, MolAtom, int) reads that group value as memberIndex.
        for (int i=0; i<memberCount; i++) {
            Molecule rgroup = rgroups[i];
            store(rgroup, pid, i, helperAtomList);
            try {
                ExpansionUtil.insertRgroupMember(this, atom, rgroup,
                    linkBonds, (MolAtom[][]) null, false, null);
            } catch (IllegalArgumentException e) {
                throw new SupergraphException("" + e.getMessage() + //NOLOC
                    "\nmolecule name: " + markush.getName(), e); //NOLOC
            }
        }
    }
    
    private void expandRgroup(Molecule mol, MolAtom atom,
            int memberIndex) throws SupergraphException {
        // Find rgroup index
        int rgindex = getRgroupIndex(atom);
        if (rgindex == -1) {
            return;
        }
        
        Molecule rgroup = origRgMol.getRgroupMember(rgindex, memberIndex).
                cloneMolecule();
        ExpansionUtil.aromatize(atom, rgroup);
        
        store(rgroup);
        try {
            ExpansionUtil.insertRgroupMember(mol, atom, rgroup, true);
        } catch (IllegalArgumentException e) {
            throw new SupergraphException("" + e.getMessage() + //NOLOC
                "molecule name: " + markush.getName(), e); //NOLOC
        }

        if (expansionRecords != null) {
            expansionRecords.add(createRgroupExpansionRecord(atom, rgindex, memberIndex));
        } 
    }

    private int getRgroupIndex(MolAtom atom) {
        return origRgMol.findRgroupIndex(atom.getRgroup());
    }

    private void expandAtomList(MolAtom atom) {
        // looking for multicenter groups
        MulticenterSgroup[] sgroups =
                ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i=0; i<sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }

        int pid = getID(atom);
        int uid = getUnionID(atom);
        int[] atnos = atom.getList();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i=0; i<atnos.length; i++) {
            a[i] = (MolAtom)atom.clone();
            a[i].setAtno(atnos[i]);
            setUnionID(a[i], uid);
            store(a[i], pid, atnos[i]);
            add(a[i]);

            // add cloned contained atoms to the multicenter sgroups
            for (int j=0; j<sgroups.length; j++) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }

        copyBonds(atom, a);
        isolate(atom);
    }

    private void expandBonds() {
        initBonds();
        while (!bondStack.empty()) {
            MolBond bond = (MolBond)bondStack.pop();
            if (indexOf(bond) != -1) {
                expandQueryBond(bond);
            }
        }
        bondStack = null;
    }

    private void initBonds() {
        bondStack = new Stack();
        for (int i=getBondCount()-1; i>=0; i--) {
            MolBond bond = getBond(i);
            if (bond != null && isExpandable(bond)) {
                bondStack.push(bond);
            }
        }
    }

    private void expandQueryBond(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        
        int[] types = BOND_TYPES[bond.getType()];
        MolAtom[] a = new MolAtom[types.length];

        isolate(bond);

        // The atom that is cloned is the end without query bonds, or the one with fewer bonds.
        // This keeps the number of copied bonds down and avoids cloning an atom that other query
        // bonds still need.
        if (!atom2.hasQueryBonds() &&
                (atom1.hasQueryBonds() || 
                 atom1.getBondCount()>atom2.getBondCount())) {
            MolAtom atom = atom1;
            atom1 = atom2;
            atom2 = atom;
        }
        
        // looking for multicenter groups
        MulticenterSgroup[] sgroups =
            ExpansionUtil.getMulticenterSgroups(this, atom1);
        for (int i=0; i<sgroups.length; i++) {
            sgroups[i].removeAtom(atom1);
        }
        
        int pid = getID(atom1);
        int bid = getID(atom2);
        
        for (int i=0; i<a.length; i++) {
            a[i] = (MolAtom)atom1.clone();
            // Each copy's group encodes the partner id and the concrete bond type, which
            // expandBonds decodes later to rebuild the chosen bond.
            store(a[i], pid, getBondCode(bid, types[i]));
            add(a[i]);

            // add cloned contained atoms to the multicenter sgroups
            for (int j=0; j<sgroups.length; j++) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }

        copyBonds(atom1, a);
        isolate(atom1);

        for (int i=0; i<a.length; i++) {
            MolBond bondi = new MolBond(a[i], atom2);
            // 0xF masks the bond-type bits, so only the concrete type is written into the flags.
            bondi.setFlags(types[i], 0xF);
            add(bondi);
        }
    }

    private void expandMultiBonds() {
        MulticenterSgroup msg = null;
        while ((msg=findMulticenterSgroup()) != null) {
            boolean hasCoordinateBond = false;
            MolAtom ca = msg.getCentralAtom();
            for (int j=ca.getBondCount()-1; j>=0; j--) {
                MolBond mb = ca.getBond(j);
                if (mb.getType() != 9) { // not a coordinate bond
                    MolAtom oa = mb.getOtherAtom(ca);
                    if (oa.getAtno() != 137) {
                        expandMultiBond(msg, oa, mb);
                    }
                    else {
                        MulticenterSgroup m =
                            findContainingMulticenterSgroup(oa);
                        expandMultiBond(msg, m, mb);
                    }
                }
                else {
                    hasCoordinateBond = true;
                }
            }
            // Groups that have coordinate bonds are kept, because only their non-coordinate bonds
            // were expanded.
            if (!hasCoordinateBond) {
                ungroupSgroup(msg);
            }
        }
    }

    private void expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb) {
        expandMultiBond(msg, oa, mb, null);
    }

    private MolAtom[] expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb,
            MulticenterSgroup excl) {
        MulticenterSgroup[] sgroups =
            ExpansionUtil.getMulticenterSgroups(this, oa);

        int pid = getID(oa);
        int type = mb.getType();
        MolAtom[] a = new MolAtom[msg.getAtomCount()];

        for (int i=0; i<a.length; i++) {
            a[i] = (MolAtom)oa.clone();
            MolAtom ma = msg.getAtom(i);
            int mid = getID(ma);
            // One copy of the outer atom is made per group member. Each copy is bonded to that
            // member and records the member id in a multibond code.
            store(a[i], pid, getMultiBondCode(mid, type));
            add(a[i]);
            add(mb.cloneBond(ma, a[i]));
            
            // add cloned contained atoms to the multicenter sgroups
            for (int j=0; j<sgroups.length; j++) {
                if (sgroups[j] != excl) {
                    setSgroupParent(a[i], sgroups[j], true);
                }
            }
        }

        isolate(mb);
        copyBonds(oa, a);
        isolate(oa);
        return a;
    }

    private void expandMultiBond(MulticenterSgroup msg,
            MulticenterSgroup m, MolBond mb) {
        MolAtom ca = m.getCentralAtom();
        MolAtom[] a = expandMultiBond(msg, ca, mb, m);

        int mcount = m.getAtomCount();

        for (int i=0; i<a.length; i++) {
            MulticenterSgroup mclone = (MulticenterSgroup)
                m.cloneSgroup(this, null);
            SelectionMolecule mgraph = m.cloneStructure();
            mclone.setSgroupGraph(mgraph);
            mclone.setCentralAtom(a[i]);
            fuse(mgraph, false);
            int id = getID(a[i]);
            // Members of a cloned nested group inherit the parent id and group of their new
            // central atom, so they belong to the same alternative.
            int pid = parentIDArray.get(id);
            int group = groupArray.get(id);
            
            for (int j=0; j<mcount; j++) {
                MolAtom ma = mclone.getAtom(j);
                store(ma, pid, group);
                setSgroupParent(ma, mclone, true);
                copyBonds(m.getAtom(j), ma);
            }
        }
        
        isolate(m);
    }

    private MulticenterSgroup findMulticenterSgroup() {
        for (int i=getSgroupCount()-1; i>=0; i--) {
            Sgroup sg = getSgroup(i);
            if (sg.getType() == 14) { // multicenter Sgroup
                MulticenterSgroup msg = (MulticenterSgroup)sg;
                if (msg.hasNonCoordinateBond()) {
                    return msg;
                }
            }
        }
        return null;
    }

    private static int getBondCode(int id, int type) {
        // Packs a bond atom id and a bond type into one group value. Type must stay below
        // BONDCODE_BASE (16). For example, id 5 with type 2 gives 5*16+2 = 82.
        return id*BONDCODE_BASE + type;
    }

    private static int getMultiBondCode(int id, int type) {
        // Multibond codes are negative and shifted, so they never collide with -1, the "no group"
        // value, or with the non-negative codes. For example, id 5 with type 2 gives -(82+16) =
        // -98. Every multibond code is at most -16, which is why callers test groups[id] < -1 to
        // detect a bond-derived group.
        return -(getBondCode(id, type) + MULTIBONDCODE_SHIFT);
    }

    /**
     * Inverse of getBondCode and getMultiBondCode for the id part. For example, -98 becomes 98-16
     * = 82, and 82/16 gives 5.
     */
    private static int getBondAtomID(int code) {
        if (code < 0) {
            code = -code - MULTIBONDCODE_SHIFT;
        }
        return code / BONDCODE_BASE;
    }

    /**
     * Inverse for the type part. For example, -98 becomes 82, and 82%16 gives 2.
     */
    private static int getBondType(int code) {
        if (code < 0) {
            code = -code - MULTIBONDCODE_SHIFT;
        }
        return code % BONDCODE_BASE;
    }

    private void addHelperAtoms(ArrayList<MolAtom> helperAtomList) 
    	throws SupergraphException {
        addHelperAtoms(this, helperAtomList);
        if (origRgMol != null) {
            for (int i = origRgMol.getRgroupCount() - 1; i >= 0; --i) {
                for (int j = origRgMol.getRgroupMemberCount(i) - 1; j >= 0; --j) {
                    addHelperAtoms(origRgMol.getRgroupMember(i, j), null);
                }
            }
        }
    }

    /**
     * Makes it sure that every bond in the molecule has no atoms in common with
     * any repeating unit Sgroup.
     * @param mol target molecule. It ist not enumerated if it is an Rgroup member.
     * @param helperAtomList helper atoms.
     * @throws SupergraphException in case of errors
     */
    private void addHelperAtoms(Molecule mol, 
            ArrayList<MolAtom> helperAtomList)
        throws SupergraphException {
        Hashtable<MolBond, RepeatingUnitSgroup> xbond2repunit =
            new Hashtable<MolBond, RepeatingUnitSgroup>();
        Hashtable<MolBond, RepeatingUnitSgroup> mbond2repunit =
            new Hashtable<MolBond, RepeatingUnitSgroup>();
        
        for (int i=mol.getSgroupCount()-1; i>=0; i--) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup instanceof RepeatingUnitSgroup &&
                    !PolymerUtil.isPolymerSgroup(sgroup)) {
                RepeatingUnitSgroup repunit = 
                    (RepeatingUnitSgroup)sgroup;
                MolBond[] xbonds = repunit.findCrossingBonds();
                if (xbonds.length > 1 && xbonds.length <= 4) {
                    for (MolBond xbond : xbonds) {
                        xbond2repunit.put(xbond, repunit);
                    }
                    MoleculeGraph graph = sgroup.getSgroupGraph();
                    for (int j=graph.getBondCount()-1; j>=0; j--) {
                        MolBond bond = graph.getBond(j);
                        if (isExpandable(bond.getAtom1()) &&
                                isExpandable(bond.getAtom2())) {
                            mbond2repunit.put(bond, repunit);
                        }
                    }
                }
            }
        }

        MolBond[] bonds = mol.getBondArray();
        for (int i=bonds.length-1; i>=0; i--) {
            addHelperAtoms(mol, bonds[i], xbond2repunit, mbond2repunit, helperAtomList);
        }
    }
    
    private void addHelperAtoms(Molecule mol, MolBond bond,
            Hashtable<MolBond, RepeatingUnitSgroup> xbond2repunit,
            Hashtable<MolBond, RepeatingUnitSgroup> mbond2repunit,
            ArrayList<MolAtom> helperAtomList) {                    
        MolAtom helper = null;
        RepeatingUnitSgroup repunit = xbond2repunit.get(bond);

        MolBond nextBond = null;
        
        for ( ; bond != null; bond = nextBond) {
            nextBond = null;
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();            
            boolean expandable1 = isExpandable(atom1);
            boolean expandable2 = isExpandable(atom2);
            
            // A helper atom is inserted when both ends of a bond are expandable and both are
            // R-atoms, link nodes or atom lists that attach to one, or when the bond crosses a
            // repeating unit. Expanding one end then cannot duplicate the bond that belongs to the
            // other end.
            if ((expandable1 && expandable2) 
                    || (repunit != null && (expandable1 || expandable2))) {                                
                int atno1 = atom1.getAtno();
                int bondCount1 = atom1.getBondCount();
                int atno2 = atom2.getAtno();
                int bondCount2 = atom2.getBondCount();
                MolAtom[] link1Atoms = getLinksIncludingLigand(atom1, atom2);
                int minrep1 = atom1.getMinRepetitions();
                int maxrep1 = atom1.getMaxRepetitions();
                MolAtom[] link2Atoms = getLinksIncludingLigand(atom2, atom1);
                int minrep2 = atom2.getMinRepetitions();
                int maxrep2 = atom2.getMaxRepetitions();
                boolean attach1 = atno1 == 134 || link1Atoms != null;
                boolean attach2 = atno2 == 134 || link2Atoms != null;
    
                if (attach1 && atno2 == 128) {
                    attach2 = true;
                }
                else if (attach2 && atno1 == 128) {
                    attach1 = true;
                }

                if ((attach1 && attach2) || (repunit != null)) {               
	                helper = createHelperAtom();
	                mol.add(helper);
	                // Helper ids are the negated index at creation time, so they stay out of the
	                // non-negative supergraph id range. The first helper added at index 0 still
	                // gets id 0.
	                setID(helper, (-1) * mol.indexOf(helper));
	               	                
	                MolBond[] head = null;
	                MolBond[] tail = null;
	                if (repunit != null) {
	                    head = repunit.getHeadCrossingBonds();
	                    tail = repunit.getTailCrossingBonds();
	                    if (expandable1 && repunit.hasAtom(atom1) ||
	                            expandable2 && repunit.hasAtom(atom2)) {
	                        repunit.add(helper);
	                    }
	                }
	                
	                RepeatingUnitSgroup mrepunit = mbond2repunit.get(bond);
	                if (mrepunit != null) {
	                    mrepunit.add(helper);
	                }

	                splitBond(mol, bond, helper);
	               
	                if (link1Atoms != null) {
	                    updateLinkNode(atom1, helper, link1Atoms, minrep1, maxrep1);
	                }
	                if (link2Atoms != null) {
	                    updateLinkNode(atom2, helper, link2Atoms, minrep2, maxrep2);
	                }
	                if (repunit != null) {
	                    updateRepeatingUnit(repunit, helper, bond, head, tail);
	                    // When both ends are expandable, the half bond outside the repeating unit
	                    // is processed again in the next round. It may need its own helper.
	                    if ((expandable1) && (expandable2)) {
		                    nextBond = repunit.hasAtom(atom1)
		                            ? atom2.getBondTo(helper)
		                            : atom1.getBondTo(helper);
	                    }
	                }
	                
                    if (helperAtomList != null) {
                        helperAtomList.add(helper);
                    }
                }
            }
        }
    }

    private void removeHelperAtoms(ArrayList<MolAtom> helperAtomList) {       
        ArrayList<MolAtom> list1 = new ArrayList<MolAtom>();
        ArrayList<MolAtom> list2 = new ArrayList<MolAtom>();
        for (int i = helperAtomList.size() - 1; i >= 0; --i) {
            MolAtom atom = helperAtomList.get(i);
            removeHelperAtom(atom, list1, list2);
        }
    }

    private void removeHelperAtom(MolAtom atom, ArrayList<MolAtom> list1,
            ArrayList<MolAtom> list2) {                
        if (indexOf(atom) == -1) {
            return;
        }        
        MolBond bond = atom.getBond(0);
        for (int j = atom.getBondCount() - 1; j >= 0; --j) {
            MolBond bondj = atom.getBond(j);
            MolAtom ligandj = atom.getLigand(j);
            int set = bondj.getSetSeq();
            
            // A set sequence of 0 takes the opposite side of the other bond, that is 3 minus the
            // other bond's set. The helper is assumed to have exactly two bonds.
            if (set == 0) {
                if (j == 0) {
                    set = 3 - atom.getBond(1).getSetSeq();
                }
                else {
                    set = 3 - atom.getBond(0).getSetSeq();
                }
            }            
            assert set == 1 || set == 2;
            
            if (set == 1) {
                list1.add(ligandj);                
            } else if (set == 2) {
                list2.add(ligandj);                
            } else {
                System.err.println("removeHelperAtoms() - panic: illegal bond set: " + set); //NOLOC
            }
        }
        isolate(atom);
        
        bond.setSetSeq(0);
        int size1 = list1.size();
        int size2 = list2.size();
        MolAtom atom1 = null;
        MolAtom atom2 = null;
        MolBond newBond = null;
        
        // Every ligand on side 1 is joined to every ligand on side 2 with a clone of the helper's
        // first bond. This rebuilds the split bond between all copies that were made on either
        // side.
        for (int j1 = 0; j1 < size1; ++j1) {
            atom1 = list1.get(j1);
            for (int j2 = 0; j2 < size2; ++j2) {                
                atom2 = list2.get(j2);                                    
                newBond = bond.cloneBond(atom1, atom2);
                add(newBond);
            }
        }

        list1.clear();
        list2.clear();
    }
    
    private void removeHelperAtoms(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)mol;
            
            removeHelperAtoms0(rgm.getRoot());
            
            for (int i = 0; i < rgm.getRgroupCount(); ++i) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    removeHelperAtoms0(rgm.getRgroupMember(i, j));
                }
            }
        }
    }
    
    private void removeHelperAtoms0(Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);
            if (isHelperAtom(atom)) {
                removeHelperAtom(mol, atom);
            }
        }
    }
    
    private void removeHelperAtom(Molecule mol, MolAtom atom) {                
        if (mol.indexOf(atom) == -1) {
            return;
        }        
        unsplitBond(mol, atom);
    }    

    private static MolAtom[] getLinksIncludingLigand(MolAtom atom, MolAtom ligand) {
        if (atom.isLinkNode()) {
            MolAtom link1 = atom.getLigand(atom.getLinkNodeOuterAtom(0));
            MolAtom link2 = atom.getLigand(atom.getLinkNodeOuterAtom(1));
            if (link1 == ligand || link2 == ligand) {
                return new MolAtom[]{link1, link2};
            }
        }
        return null;
    }

    private static void updateLinkNode(MolAtom atom, MolAtom link, MolAtom[] oldLinks,
            int minrep, int maxrep) {
        // Link outer atoms are stored as bond indexes, and splitting changed them. They are
        // recomputed from the old link atoms, and the helper fills whichever side lost its link.
        atom.setLinkNodeOuterAtom(0, -1);
        atom.setLinkNodeOuterAtom(1, -1);
        
        int linkIndex = -1;
        for (int i=atom.getBondCount()-1; i>=0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand == oldLinks[0]) {
                atom.setLinkNodeOuterAtom(0, i);
            }
            else if (ligand == oldLinks[1]) {
                atom.setLinkNodeOuterAtom(1, i);
            }
            else if (ligand == link) {
                linkIndex = i;
            }
        }

        if (atom.getLinkNodeOuterAtom(0) == -1) {
            atom.setLinkNodeOuterAtom(0, linkIndex);
        }
        else if (atom.getLinkNodeOuterAtom(1) == -1) {
            atom.setLinkNodeOuterAtom(1, linkIndex);
        }

        atom.setMinRepetitions(minrep);
        atom.setMaxRepetitions(maxrep);
    }
    
    private static void updateRepeatingUnit(RepeatingUnitSgroup repunit,
            MolAtom helper, MolBond xbond, MolBond[] head, MolBond[] tail) {
        MolAtom atom1 = xbond.getAtom1();
        MolAtom atom2 = xbond.getAtom2();
        
        if (head != null) {
            for (int i=0; i<head.length; i++) {
                if (head[i] == xbond) {
                    if (repunit.hasAtom(atom1)) {
                        head[i] = atom1.getBondTo(helper);
                    }
                    else {
                        head[i] = atom2.getBondTo(helper);
                    }
                    repunit.setHeadCrossingBonds(head);
                    return;
                }
            }
        }
        
        if (tail != null) {
            for (int i=0; i<tail.length; i++) {
                if (tail[i] == xbond) {
                    if (repunit.hasAtom(atom1)) {
                        tail[i] = atom1.getBondTo(helper);
                    }
                    else {
                        tail[i] = atom2.getBondTo(helper);
                    }
                    repunit.setTailCrossingBonds(tail);
                    return;
                }
            }
        }
    }

    private static MolBond getOtherBond(MolAtom atom, MolAtom ligand) {
        // Assumes the atom has at least two bonds when getLigand(0) equals ligand.
        return atom.getLigand(0) != ligand ? atom.getBond(0) : 
            atom.getBond(1);
    }

    /**
     * Replacement for {@link #getID(MolAtom)}.
     * @param i index of atom in Supergraph
     * @return the id of atom number i.
     * @see #getAtom(int)
     */
    public final int getID(int i) {
        if (atomIds == null) {
            return getID(getAtom(i));
        }
        return atomIds[i];
    }
   
    /**
     * Returns true if atoms with given indexes can match in as a pair in same
     * query.  Indexes should belong to graph union.  If atoms are
     * residents of same compound or closely related component (completely
     * identical components, pure monomers of same polymer, mixed polymer
     * variants) then they are compatible if they are resident of component
     * graph that is common ascendant of complete substructure graphs of
     * both atoms.
     * <BR>Residents of same graph are compatible only if their common parts
     * are same value-sets satisfying parity equality.  
     * @param i1 index of the one atom of atom pair examined
     * @param i2 index of the other atom of atom pair examined
     * @return true if atoms are compatible
     */
    public boolean isCompatible(int i1, int i2) {
        return isCompatibleByID(getID(i1), getID(i2));
    }

    public boolean isCompatibleByID(int id1, int id2) {
        int r1 = id1;
        int r2 = id2;
        int c1 = r1;
        int c2 = r2;
        // A group below -1 is a bond or multibond code. The partner atom id it refers to is
        // recorded, so compatibility can also be checked on that side.
        int bid1 = groups[c1] < -1 ? getBondAtomID(groups[c1]) : -1;
        int bid2 = groups[c2] < -1 ? getBondAtomID(groups[c2]) : -1;
        
        // Ids are assigned parent before child, so the larger id is always lifted to its parent
        // until both reach their common ancestor. c1 and c2 hold the last children on each path.
        while (r1 != r2) {
            if (r1 < r2) {
                c2 = r2;
                r2 = parentIDs[r2];
                if (bid2 == -1 && groups[c2] < -1) {
                    bid2 = getBondAtomID(groups[c2]);
                }
            }
            else {
                c1 = r1;
                r1 = parentIDs[r1];
                if (bid1 == -1 && groups[c1] < -1) {
                    bid1 = getBondAtomID(groups[c1]);
                }
            }
        }
        
        // Two atoms are compatible when they descend through the same alternative (group) of the
        // common ancestor. If either path ran through a bond code, the partner atoms must be
        // compatible too.
        if (groups[c1] == groups[c2]) {
            r1 = bid1==-1 ? id1 : bid1;
            r2 = bid2==-1 ? id2 : bid2;
            
            if (r1 != id1 || r2 != id2) {
                return isCompatibleByID(r1, r2);
            }
        }
        return groups[c1] == groups[c2];
    }

    /**
     * Gets the parent id of atom with given index.
     * @param i index of atom
     * @return id of parent
     */
    public int getParentID(int i) {
        return getParentIDByID(getID(i));
    }
    
    /**
     * Returns parent id of id.
     * @param id id
     * @return id of parent
     */
    public int getParentIDByID(int id) {
        return parentIDs[id];
    }

    /**
     * Returns group number of component that bears Markush atom.
     * @param i index of Markush atom
     * @return the group number
     */
    public int getGroup(int i) {
        return getGroupByID(getID(i));
    }

    /**
     * Returns group number of component that bears Markush atom.
     * @param id id of Markush atom
     * @return the group number
     */
    public int getGroupByID(int id) {
        return groups[id];
    }

    /**
     * Returns index of original atom of atom with given id.
     * @param i index of atom in this graph union
     * @return the index of original atom belonging to original graph union
     */
    public int getOrigAtomIndex(int i) {
        return homologyConverter.getMap()[getOrigAtomIndex0(i)];
    }

    /**
     * Returns index of original atom of atom with given id.
     * @param id id of atom in this graph union
     * @return the index of original atom belonging to original graph union
     */
    public int getOrigAtomIndexByID(int id) {
        int convIndex = getOrigAtomIndexByID0(id);
        return convIndex < 0 ? -1 : homologyConverter.getMap()[convIndex];
    }
    
    /**
     * Returns index of original atom of atom with given id
     * before applying {@link #homologyConverter}.
     * @param i id of atom in this graph union
     * @return the index of original atom belonging to original graph union
     */
    public int getOrigAtomIndex0(int i) {
        return getOrigAtomIndexByID0(getID(i));
    }
    
    /**
     * Returns index of original atom of atom with given id
     * before applying {@link #homologyConverter}.
     * @param id id of atom in this graph union
     * @return the index of original atom belonging to original graph union
     */
    public int getOrigAtomIndexByID0(int id) {
        int uid = unionIDs[id];
        // Marker ids point to an Sgroup slot. The walk then uses the union index of the Sgroup's
        // first atom.
        if (uid >= origUnionAtomCount) {
            int sgindex = uid - origUnionAtomCount;
            MolAtom sgatom = origSgroups[sgindex].getAtom(0);
            uid = origUnion.indexOf(sgatom);
        }
        
        return uid;
    }

    /**
     * Returns the index of root atom equivalent with the atom at i.
     * @param i index of atom
     * @return the index of root atom
     */
    public int getRootAtomIndex(int i) {
        return getRootAtomIndexByID(getID(i));
    }

    /**
     * Returns the index of root atom equivalent with the atom having ID id.
     * @param id Supergraph id of atom
     * @return the index of root atom
     */
    public int getRootAtomIndexByID(int id) {
        int r = id;
        int c = r;

        while ((r=parentIDs[r]) != -1) {
            c = r;
        }
        
        return c;
    }

    private MolAtom getOrigNode(MolAtom node) {
        return origUnion.getAtom(unionIDs[getID(node)]);
    }

    private MolAtom getOrigAtom(MolAtom atom) {
        return origUnion.getAtom(unionIDs[getID(atom)]);
    }

    private MolBond getOrigBond(MolBond bond) {
        return getOrigAtom(bond.getAtom1()).getBondTo(getOrigAtom(
            bond.getAtom2()));
    }

    /**
     * Returns the graph union from which this graph is created.
     * @return the graph union from which this graph is created.
     */
    public MoleculeGraph getOrigUnion() {
        return origUnion;
    }

    /**
     * Gets a series of original graph union atom indexes that designates a 
     * Markush path (walk) leading up to the original atom of the atom given with basic 
     * index. If walk arrives Sgroup(base of repetition), then the last element
     * is the base numeric index of Sgroup.
     * @param i basic index of atom to designate a walk for
     * @return integer array listing the walk of index of graph union atoms
     */
    public int[] getGraphUnionWalk(int i) {
        return getGraphUnionWalkByID(getID(i));
    }

     /**
     * Gets a series of original graph union atom ids that designates a 
     * Markush path (walk) leading up to the atom having id. If walk
     * arrives Sgroup(base of repetition), then the last element
     * is the base numeric index of Sgroup.
     * @param id id of atom to designate a walk for
     * @return integer array listing the walk of index of graph union atoms
     */
    public int[] getGraphUnionWalkByID(int id) {
        int r = id;
        int count = 1;
        
        // The walk stops below a repeating-unit marker, whose union id is past the atom range. The
        // marker's own union id still becomes the first element.
        while ((r=parentIDs[r])!=-1 && !isSgroupMarkerID(r)) {
            count++;
        }

        int[] walk = new int[count];
        r = id;
        while (--count>=0) {
            walk[count] = unionIDs[r];
            r = parentIDs[r];
        }

        return walk;
    }
    
    private boolean isSgroupMarkerID(int id) {
        return parentIDs[id]==-1 && unionIDs[id]>=origUnionAtomCount;
    }
    
    private boolean isExpandable(MolAtom atom) {
        return expansionHelper.isExpandable(atom) ||
            isRepeatingUnitMarker(atom);
    }

    private boolean isExpandable(MolBond bond) {
        return expansionHelper.isExpandable(bond);
    }
    
    private static void setBondID(MolAtom atom, int id) {
        atom.setQProp(SG_BOND_ATOMID, id);
    }
    
    private static int getBondID(MolAtom atom) {
        return atom.getQPropAsInt(SG_BOND_ATOMID);
    }
    
    private static void setUnionID(MolAtom atom, int id) {
        atom.setQProp(SG_UNION_ATOMID, id);
    }
    
    private static int getUnionID(MolAtom atom) {
        return atom.getQPropAsInt(SG_UNION_ATOMID);
    }

    private int setID(MolAtom atom) {
        atom.setQProp(SG_ATOMID, nextID);
        return nextID++;
    }
    
    private static void setID(MolAtom atom, int id) {
        atom.setQProp(SG_ATOMID, id);
    }
    
    protected static int getID(MolAtom atom) {
        return atom.getQPropAsInt(SG_ATOMID);
    }

    private static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }
    
    private static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }

    private void splitBond(Molecule mol, MolBond bond, MolAtom middle) {
        ExpansionUtil.splitBond(mol, bond, middle, origRgMol);
    }
    
    private void unsplitBond(Molecule mol, MolAtom middle) {
        ExpansionUtil.unsplitBond(mol, middle, origRgMol);
    }

    private void copyBonds(MolAtom atom, MolAtom a) {
        copyBonds(atom, new MolAtom[]{a});
    }

    private void copyBonds(MolAtom atom, MolAtom[] a) {
        for (int j=atom.getBondCount()-1; j>=0; j--) {
            MolBond bond = atom.getBond(j);
            MolAtom ligand = atom.getLigand(j);
            boolean expandable = isExpandable(bond);
            for (int i=0; i<a.length; i++) {
                if (!a[i].isBoundTo(ligand)) {
                    MolBond bondi = bond.cloneBond(a[i], ligand);
                    add(bondi);
                    if (expandable && bondStack != null) {
                        bondStack.push(bondi);
                    }
                }
            }
        }
    }
    
    /**
     * Gets the parity of atom i.
     * @param i the atom index
     * @return parity class
     * @see MolAtom
     */
    @Override
    public int getParity(int i) {
        return origUnion.getParity(getOrigAtomIndex0(i));
    }

    /**
     * Gets the local parity of atom i.
     * @param i the atom index
     * @return parity class
     * @see MolAtom
     */
    @Override
    public int getLocalParity(int i) {
        return origUnion.getLocalParity(getOrigAtomIndex0(i));
    }

    /**
     * Gets the chirality of atom i.
     * @param i the atom index
     * @return chirality class
     * @see MolAtom#getChirality()
     */
    @Override
    public int getChirality(int i) {
        return origUnion.getChirality(getOrigAtomIndex0(i));
    }

    /**
     * Gets the flag of absolute stereo representation.
     * @return true if STERAC and/or ESRACID (including and and or)
     * molecule representations exist
     */
    @Override
    public boolean isAbsStereo() {
        return origMol.isAbsStereo();
    }

    /**
     * Sets the flag of absolute stereo representation.
     * @param c true if STERAC and/or ESRACID (including "and" and "or")
     * molecule representations exist
     */
    @Override
    public void setAbsStereo(boolean c) {
        origMol.setAbsStereo(c);
    }

    /**
     * Checks valence exceptions in the related molecule (the rgroup atoms,
     * the root).
     * @see MolAtom#getRadical()
     * @see MolAtom#setRadical(int)
     */
    @Override
    public void valenceCheck() {
        origMol.valenceCheck();
    }
    
    /**
     * Checks valence violation exceptions.
     * @param v if not null, all atoms not in vector must have normal valence
     * @see MolAtom#valenceCheckLevel2(boolean)
     */
    public void valenceCheck(Vector v) {
        origMol.valenceCheck(getOrigAtoms(v));
    }
    
    /**
     * Checks qproperty exceptions.
     * @param v if not null, the specified atoms are to be checked
     * @see #valenceCheck(Vector)
     * @see MolAtom#qpropCheckLevel2()
     */
    public void qpropCheck(Vector v) {
        origMol.qpropCheck(getOrigAtoms(v));
    }

    private Vector getOrigAtoms(Vector v) {
        if (v == null) {
            return null;
        }
        
        int size = v.size();
        Vector w = new Vector(size);
        for (int i=0; i<size; i++) {
            MolAtom atom = (MolAtom)v.get(i);
            w.add(getOrigAtom(atom));
        }
        
        return w;
    }

    /**
     * Returns cis-trans class of atom system within the query.
     * The atoms are to be specified the following way:
     * <CODE>[1]-[0]=[2]-[3]</CODE>
     * <BR>This is the same geometry specification method the Molfile
     * file format uses.
     * 
     * @param i1 index of atom [0].
     * @param i2 index of atom [1].
     * @param i3 index of atom [2].
     * @param i4 index of atom [3].
     * @return the cis-trans class code
     * @see MolBond#getStereo()
     * @see MolBond#cis
     * @see MolBond#trans
     * @see MolBond#nostereo
     */
    @Override
    public int getStereo2(int i1, int i2, int i3, int i4) {
        return getStereo2ByID(getID(i1), getID(i2), getID(i3), getID(i4));
    }
    
    public int getStereo2ByID(int id1, int id2, int id3, int id4) {
        int[][] origatoms = new int[4][];
        origatoms[0] = getGraphUnionWalkByID(id1);
        origatoms[1] = getGraphUnionWalkByID(id2);
        origatoms[2] = getGraphUnionWalkByID(id3);
        origatoms[3] = getGraphUnionWalkByID(id4);
        BackTrack bt = new BackTrack(origatoms);
        // Tries every combination of original atoms along the four walks, and takes the first one
        // that forms a bonded chain in the graph union. -1 means no such chain exists.
        while (bt.hasMoreElements()) {
            int[] oi = (int[])bt.nextElement();
            if (inDihedral(oi, origatoms)) {
                return origUnion.getStereo2(origatoms[0][oi[0]], origatoms[1][oi[1]],
                    origatoms[2][oi[2]], origatoms[3][oi[3]]);
            }
        }
        return -1;
    }

    private boolean inDihedral(int[] oi, int[][] origatoms) {
        BondTable btab = origUnion.getBondTable();
        int a1 = origatoms[0][oi[0]];
        int a2 = origatoms[1][oi[1]];
        int a3 = origatoms[2][oi[2]];
        int a4 = origatoms[3][oi[3]];
        return btab.getBondIndex(a1, a2) != -1 && btab.getBondIndex(a2, a3) != -1 &&
            btab.getBondIndex(a3, a4) != -1;
    }

    /**
     * Same as getStereo2(int,int,int,int), except uses atoms
     * as arguments.
     * 
     * @see #getStereo2(int,int,int,int)
     */
    @Override
    public int getStereo2(MolAtom a1, int i2, int i3, MolAtom a4) {
        return origUnion.getStereo2(getOrigAtom(a1), getOrigAtomIndex0(i2),
            getOrigAtomIndex0(i3), getOrigAtom(a4));
    }
    
    /**
     * Gets the stereo value of a double bond.
     * @param b the double bond the stereo of which is queried
     * @param a1 the atom at the first end of bond
     * @param a4 the atom at the other end of bond
     * @return NOSTEREO, CIS or TRANS value
     * @see MoleculeGraph#getStereo2(int,int,int,int)
     */
    @Override
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return origUnion.getStereo2(getOrigBond(b), getOrigAtom(a1),
            getOrigAtom(a4));
    }

    /**
     * Gets the stereo value of a double bond.
     * @param b the double bond the stereo of which is queried
     * @param a1 the atom at the first end of bond
     * @param a4 the atom at the other end of bond
     * @param grcheck if true, consider groups instead of substituents
     * @return NOSTEREO, CIS or TRANS value
     * @see MoleculeGraph#getStereo2(int,int,int,int)
     * @see MolAtom#additionalValenceCheck(boolean)
     */
    @Override
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        return origUnion.getStereo2(getOrigBond(b), getOrigAtom(a1),
            getOrigAtom(a4), grcheck);
    }

    /**
     * Gets the stereo value of a double bond that is not a Fischer bond,
     * or {@link MolBond#nostereo}.
     * @param b the double bond to return the value for.
     * @return {@link MolBond#cis}, {@link MolBond#trans}
     *   or {@link MolBond#nostereo}
     * @see MolBond#cis
     * @see MolBond#trans
     * @see MolBond#nostereo
     */
    @Override
    public int getStereo2(MolBond b) {
        return origUnion.getStereo2(getOrigBond(b));
    }

    /**
     * Returns true if there is a position in the first or second priority
     * atom pair where configuration-modifying substituents can be set.
     * @param i2 index of an atom of the double bond.
     * @param i3 index of the other atom of the double bond.
     * @return true if CT substituents can be set.
     */
    @Override
    public boolean canBeCT(int i2, int i3) {
        return origUnion.canBeCT(getOrigAtomIndex0(i2),
            getOrigAtomIndex0(i3));
    }

    /**
     * Returns true if there is a position in the first or second priority
     * atom pair where configuration-modifying substituents can be set.
     * @param i2 index of an atom of the double bond.
     * @param i3 index of the other atom of the double bond.
     * @param grcheck if true, consider groups instead of substituents
     * @return true if CT substituents can be set.
     * @see MolAtom#additionalValenceCheck(boolean)
     */
    @Override
    public boolean canBeCT(int i2, int i3, boolean grcheck) {
        return origUnion.canBeCT(getOrigAtomIndex0(i2),
            getOrigAtomIndex0(i3), grcheck);
    }
    
    /**
     *  Checks whether the bond is part of a ring.
     *  @param idx the bond number to check
     *  @return true if the bond is part of a ring
     */
    @Override
    public boolean isRingBond(int idx) {
        if (origUnion.isRingBond(origUnion.indexOf(getOrigBond(getBond(idx))))) {
            return true;
        }
        return false;
    }
    
    /**
     * Copies the values into the provided molecule. The supergraph
     * related data will be copied too: atoms are to be decoded by their
     * SG_ATOMID and SG_UNION_ATOMID qprops.
     * @param g the target molecule
     */
    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);

        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph)g;
            // The original structures are shared by reference, and only the id arrays are copied.
            s.origMol = origMol;
            s.origUnion = origUnion;
            s.origUnionAtomCount = origUnionAtomCount;
            s.origSgroups = origSgroups;
            
            if (parentIDs != null) {
                s.parentIDs = new int[parentIDs.length];
                s.groups = new int[groups.length];
                s.unionIDs = new int[unionIDs.length];
                
                System.arraycopy(parentIDs, 0, s.parentIDs, 0, 
                                 parentIDs.length);
                System.arraycopy(groups, 0, s.groups, 0, groups.length);
                System.arraycopy(unionIDs, 0, s.unionIDs, 0, unionIDs.length);
            }
            else {
                s.parentIDs = null;
                s.groups = null;
                s.unionIDs = null;
            }
        }
    }

    /**
     * Copies the values into the provided molecule except the supergraph
     * data. The result will NOT be a supergraph of the original Markush
     * molecule but only a supergraph of this components.
     * @param g the target molecule
     */
    @Override
    public void clonelesscopy(MoleculeGraph g) {
        super.clonelesscopy(g);

        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph)g;
            // Here the id arrays themselves are shared, so later changes to them show in both
            // instances.
            s.parentIDs = parentIDs;
            s.groups = groups;           
            s.unionIDs = unionIDs;
        }
    }

    /**
     * Clonecopies the molecule.
     * @return the molecule
     */
    @Override
    public Molecule cloneMolecule() {
        Supergraph m = new Supergraph();
        clonecopy(m);
        return m;
    }

    /**
     * Creates an empty instance of {@link Supergraph}.
     */
    @Override
    public MoleculeGraph newInstance() {
        Supergraph m = new Supergraph();
        makeItSimilar(m);
        return m;
    }
    
    public final boolean isAmbiguousAromaticAtom(int a) {
        if (hasAAInfo ==  HAS_AA_TRUE) {
            return isAAAtom[a];
        }
        if (hasAAInfo == HAS_AA_UNKNOWN) { 
            // If any atom on the walk carries a base-ring property, the atom counts as ambiguous
            // aromatic. Walk entries that are marker union ids are skipped.
            int[] graphUnionWalk = getGraphUnionWalk(a);
            for (int i = 0; i < graphUnionWalk.length; ++i) {                
                if (graphUnionWalk[i] < getOrigUnion().getAtomCount()) {
                    MolAtom ma = getOrigUnion().getAtom(graphUnionWalk[i]);
                    Set s = getBaseRingPropNameSet(ma);
                    if (!s.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public final boolean isAmbiguousAromaticBond(int a1, int a2) {
        boolean r = false;
        switch (hasAAInfo) {
            case HAS_AA_UNKNOWN: {
                if (isAmbiguousAromaticAtom(a1)
                        && isAmbiguousAromaticAtom(a2)) {
                    r = isAmbiguousAromaticBond0(a1, a2);
                } else {
                    r = false;
                }
                break;
            }
            case HAS_AA_FALSE: {
                break;
            }
            case HAS_AA_TRUE: {
                MolAtom ma1 = getAtom(a1);
                MolAtom ma2 = getAtom(a2);
                MolBond b = ma1.getBondTo(ma2);
                int bIndex = indexOf(b);
                r = isAABond[bIndex];
                break;
            }
        }
        return r;
    }
    
    private final boolean isAmbiguousAromaticBond0(int a1, int a2) {                
        int[] origConnAtoms = getOrigConnectedAtoms(a1, a2);        
        if (origConnAtoms == null) {
            return false;
        }
        
        MolAtom ma1 = origUnion.getAtom(origConnAtoms[0]);
        MolAtom ma2 = origUnion.getAtom(origConnAtoms[1]);
    
        Set s1 = getBaseRingPropNameSet(ma1);
        Set s2 = getBaseRingPropNameSet(ma2);
        // A bond is ambiguous when the original atoms it connects share at least one base-ring
        // property name.
        if (!s1.isEmpty() && !s2.isEmpty()) {
            Iterator iterator = s1.iterator();
            while (iterator.hasNext()) {
                String n1 = (String) iterator.next();
                if (s2.contains(n1)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final boolean isAmbiguousAromaticBond(MolBond b) {
        boolean r = false;
        switch (hasAAInfo) {
            case HAS_AA_UNKNOWN: {                
                int a1 = indexOf(b.getAtom1());
                int a2 = indexOf(b.getAtom2());
                r = isAmbiguousAromaticBond(a1, a2);
                break;
            }
            case HAS_AA_FALSE: {
                break;
            }
            case HAS_AA_TRUE: {
                int bIndex = indexOf(b);
                r = isAABond[bIndex];
                break;
            }
        }
        return r;
    }
    
     public final boolean isAmbiguousAromaticBond(int bIndex) {
        boolean r = false;
        switch (hasAAInfo) {
            case HAS_AA_UNKNOWN: {
                MolBond b = getBond(bIndex);                
                int a1 = indexOf(b.getAtom1());
                int a2 = indexOf(b.getAtom2());
                r = isAmbiguousAromaticBond(a1, a2);
                break;
            }
            case HAS_AA_FALSE: {
                break;
            }
            case HAS_AA_TRUE: {             
                r = isAABond[bIndex];
                break;
            }
        }
        return r;
    }

     /**
     * is_Aromatic method of MolBond with extended functionality.
     * @param ma_a1 has to be ma_a2's neighbor
     * @param ma_a2
     * @param ma_a3 has to be ma_a2's neighbor
     * @param b12 has to be ma_a1, ma_a2 bond
     * @param b23 has to be ma_a2, ma_a3 bond
     */
     public int getLogicalAromaticity(MolAtom ma_a1, MolAtom ma_a2, MolAtom ma_a3, 
             MolBond b12, MolBond b23) {
        if (!isAmbiguousAromaticBond(b23)) {
            return AROM_ORIG;
        }
        if (b23.getType() == MolBond.AROMATIC) {
            return AROM_ORIG;
        }
        if (!isAmbiguousAromaticBond(b12)) {
            return AROM_ANY;
        }
        // set sequence 63 extends r groups ambiguous aromatic atom to other atom of pair
        if (b12.getType() == MolBond.AROMATIC && b12.getSetSeq() != 63) { 
            return AROM_ANY;
        }
        int a1 = indexOf(ma_a1);
        int a2 = indexOf(ma_a2);
        int a3 = indexOf(ma_a3);
        int[] origConnAtoms12 = getOrigConnectedAtoms(a1, a2);
        int[] origConnAtoms23 = getOrigConnectedAtoms(a2, a3);
        if (origConnAtoms12 == null || origConnAtoms23 == null) {
            return AROM_ORIG;
        }
        MolAtom ma1 = origUnion.getAtom(origConnAtoms12[0]);
        MolAtom ma2 = origUnion.getAtom(origConnAtoms12[1]);
        if (ma2 != origUnion.getAtom(origConnAtoms23[0])) {
            return AROM_ORIG;
        }
        MolAtom ma3 = origUnion.getAtom(origConnAtoms23[1]);
        Set m1 = getBaseRingPropNameSet(ma1);
        Set m2 = getBaseRingPropNameSet(ma2);
        Set m3 = getBaseRingPropNameSet(ma3);
        if (m1.isEmpty() || m2.isEmpty() || m3.isEmpty()) {
            return AROM_ORIG;
        }
        
        // s1 holds the ring names that both a1-a2 atoms share, and s2 those that both a2-a3 atoms
        // share. Equal sets give AROM_SAME, s1 within s2 gives AROM_IMPLIES_AROM, s2 within s1
        // gives NONAROM_IMPLIES_NONAROM, and anything else gives AROM_ANY.
        HashSet s1 = new HashSet(m1.size());
        HashSet s2 = new HashSet(m2.size());

        s1.addAll(m1);                
        s1.retainAll(m2);
        s2.addAll(m2);
        s2.retainAll(m3);
        boolean s1Cs2 = true; 
        boolean s2Cs1 = true;

        Iterator iterator = s1.iterator();
        while (iterator.hasNext()) {
            String n1 = (String) iterator.next();
            if (!s2.contains(n1)) {
                s1Cs2 = false;  
                break;
            }
        }

        Iterator iterator1 = s2.iterator();
        while (iterator1.hasNext()) {
            String n2 = (String) iterator1.next();
            if (!s1.contains(n2)) {
                s2Cs1 = false;  
                break;
            }
        }

        if (s1Cs2 && s2Cs1) {
            return AROM_SAME;
        }
        if (s1Cs2) {
            return AROM_IMPLIES_AROM;
        }
        if (s2Cs1) {
            return NONAROM_IMPLIES_NONAROM;
        }
        return AROM_ANY;        
    }

    private static Set getBaseRingPropNameSet(MolAtom ma) {
        String[] names = ma.getQPropNames();
        HashSet set = new HashSet(names.length);
        for (String name : names) {
            if (name.startsWith(BASE_RING_PROP)) {
                set.add(name);               
            }
        }
        return set;
    }

    /**
     *  
     * @param a1
     * @param a2
     * @return
     *      null if orig atoms has no bond
     */
	public int[] getOrigConnectedAtoms(int a1, int a2) {
        int[] guw1 = getGraphUnionWalk(a1);        
        int[] guw2 = getGraphUnionWalk(a2);
        int[][] walks = {guw1, guw2};
        BackTrack bt = new BackTrack(walks);
        while (bt.hasMoreElements()) {
            int[] idx = (int[])bt.nextElement();
            int aa1 = walks[0][idx[0]];
            int aa2 = walks[1][idx[1]];
            
            if (isConnectedInUnion(aa1, aa2)) {                                        
                return new int[] {aa1, aa2};
            }            
        } 
        return null;
    }

    /**
     *  
     * @param i atom index in original graph union
     * @param i1 atom index in original graph union
     * @return true if corresp. atoms in orig graph union are neighbors or same
     */
    private boolean isConnectedInUnion(int i, int i1) {        
        if (i < origUnionAtomCount && i1 < origUnionAtomCount) {
            if (i == i1 && origUnion.getAtom(i).isLinkNode()) {
                return true;
            }
            MolAtom ma1 = origUnion.getAtom(i);
            MolAtom ma2 = origUnion.getAtom(i1);
            return ma1.isBoundTo(ma2);
        }
        return false;
    }
    
    /**
     * Isolates the provided atom. The deleteAtom() method of
     * {@link Molecule} also removes the atom and related bonds. 
     * Superatoms related to Sgroups this atom is removed from.
     * @param node the atom to be isolated
     * @see Molecule#deleteAtom(int)
     */
    @Override
    protected void isolate(MolAtom node) {
        for (int i=node.getBondCount()-1; i>=0; i--) {
            node.getBond(i);
        }
        MolAtom atom = node;

        MulticenterSgroup[] sgroups =
            ExpansionUtil.getMulticenterSgroups(this, atom);
        for (int i=0; i<sgroups.length; i++) {
            sgroups[i].removeAtom(atom);
        }

        super.isolate(node);
    }

    private void isolate(MulticenterSgroup m) {
        MolAtom[] atoms = m.getAtomArray();
        m.setCentralAtom(null);
        ungroupSgroup(m);
        for (int i=0; i<atoms.length; i++) {
            isolate(atoms[i]);
        }
    }
    
    /**
     * Returns true if the molecule contains Markush features.
     * @param m molecule
     * @return true if the molecule contains Markush features
     * @see #containsMarkushFeatures(Molecule)
     */
    public static boolean isMarkushMolecule(Molecule m) {
        return containsMarkushFeatures(m);
    }

    /**
     * Returns true if the molecule is a Supergraph or contains Markush
     * features.
     * @param m molecule
     * @return true if the molecule contains Markush features
     */
    public static boolean containsMarkushFeatures(Molecule m) {
        if (m instanceof Supergraph) {
            return true;
        }
        return ExpansionUtil.isMarkushMolecule(m);
    }
    
    /**
     * Returns true if a Supergraph can be created from the molecule.
     * @param m molecule
     * @return true if {@link #errorInSupergraphRepresentation(Molecule)}
     *   finds no error
     */
    public static boolean canSupergraphCreated(Molecule m) {
        return errorInSupergraphRepresentation(m) == null;
    }

    /**
     * Returns the reason canSupergraphCreated(m)
     * @return reason or null 
     * @see #canSupergraphCreated(Molecule)
     */
    public static String errorInSupergraphRepresentation(Molecule m) {
        String ret = null;
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)m;
            ret = errorInSupergraphRepresentation(rg.getRoot());
            if (ret != null) {
                return ret;
            }
            int rgroupCount = rg.getRgroupCount();
            for (int i=0; i<rgroupCount; i++) {
                int rgroupMemberCount = rg.getRgroupMemberCount(i);
                for (int j=0; j<rgroupMemberCount; j++) {
                    ret = errorInSupergraphRepresentation(rg.getRgroupMember(i, j));
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }
        for (int i=0, atomCount=m.getAtomCount(); i<atomCount; i++) {
            MolAtom ma = m.getAtom(i);
            int at = ma.getAtno();
            switch (at) {
                case 129: {
                    return "NOT list";
                }
                case 131: {
                    return "Any atom";
                }
                case 132: {
                    return "Hetero atom";
                }
            }
        }
        if (ret != null) {
            return ret + " is not supported.";
        }
        return ExpansionCounter.getMarkushErrorMessage(m);
    }

    /**
     * Returns bond table.
     * @return bond table
     */
    public int[][] getBtab() {
        return getBondTable().getMatrixArray();
    }

    /**
     * Returns symmetric bond table whenever there is
     * a bond between a pair of atoms, and in direct order.
     * @return bond table.
     */
    @Override
    public BondTable getBondTable() {
        // Tables are built only when no atom has a parent. An expanded supergraph holds mutually
        // exclusive alternatives, so a single table would be wrong.
        if (allAtomsAreInRoot()) {
            return super.getBondTable();
        }
        throw new IllegalArgumentException("btab creation not allowed for " + //NOLOC
            "supergraph targets"); //NOLOC
    }
    
    /**
     * Returns aromatic base form canonical symmetric connection table whenever 
     * there is a bond between a pair of atoms, and in direct order, 
     * consists of atom numbers in increasing order.
     * @return conn table.
     */
    @Override
    public int[][] getCtab() {
        if (allAtomsAreInRoot()) {
            return super.getCtab();
        }
        throw new IllegalArgumentException("ctab creation not allowed for " + //NOLOC
            "supergraph targets"); //NOLOC
    }
    
    /**
     * Returns the bond center and head matrix (BHTAB).
     * @return the BHTAB
     */
    @Override
    public int[][] createBHtab() {
        if (allAtomsAreInRoot()) {
            return super.createBHtab();
        }
        throw new IllegalArgumentException("bhtab creation not allowed for " + //NOLOC
            "supergraph targets"); //NOLOC
    }
    
    /**
     * Returns array of connected atom centers. 
     * Atoms 1st and 2nd elements represent the first atom, by their indices,
     * while every other element marks the central atom.
     * These marking indices are not unique, but ascending.
     * @return the integer array representation so
     */
    @Override
    public int[][] createCHtab() {
        if (allAtomsAreInRoot()) {
            return super.createCHtab();
        }
        throw new IllegalArgumentException("chtab creation not allowed for " + //NOLOC
            "supergraph targets"); //NOLOC
    }
    
    private boolean allAtomsAreInRoot() {
        for (int p : parentIDs) {
            if (p != -1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns whether an enumerated supergraph has been created.
     * @return the result
     */
    public boolean hasExpandedMarkushFeature() {
        return !allAtomsAreInRoot();
    }

    public static Supergraph readMarkushSupergraph(final byte[] source) 
        throws MolFormatException, SupergraphException {
        Molecule mol = getMarkushFromSource(source);
        Supergraph sg = new Supergraph();
        sg.loadStructure(mol);
        
        return sg;
    }
    
    public static Molecule getMarkushFromSource(final byte[] source) throws MolFormatException {
        Molecule mol = MolImporter.importMol(source);
        MarkushAromata.loadRingProperties(mol);
        
        return mol;
    }
    
    public Molecule getOrigMarkush() {
        return origMarkush;
    }
    
    /**
     * Looks up Markush graph union atom index corresponding to supergraph atom
     * by index.
     * @param index supergraph atom index, must be valid
     * @return original Markush graph union atom index or -1 if such index is
     *   not found (perhaps given supergraph is not format of given Markush)
     */ 
    public int getMarkushUnionIndex(int index) {
        return getMarkushUnionIndex(getAtom(index));
    }
    
    /**
     * Looks up Markush graph union atom index corresponding to given supergraph
     * atom.
     * @return original Markush graph union atom index or -1 if such index is
     *   not found (perhaps given supergraph is not format of given Markush)
     */ 
    public int getMarkushUnionIndex(MolAtom atom) {
        int markushIndex = getOrigAtomIndexByID(getID(atom));
        // The converted index is mapped back through the property set in setOriginalStructures.
        // Atoms without it give -1.
        Object indexProp = markush.getAtom(markushIndex).getProperty(ORIG_ATOM_INDEX);
        return indexProp instanceof Integer ? ((Integer)indexProp).intValue() : -1;
    }

    private ExpansionRecord createRgroupExpansionRecord(MolAtom atom,
            int rgindex, int memberIndex) {
        return new ExpansionRecord(6, // R-group expansion
                getMarkushUnionIndex(atom), rgindex, memberIndex);
    }
    
    private ExpansionRecord createLinkNodeExpansionRecord(MolAtom atom,
            int repetitions) {
        return new ExpansionRecord(3, // link node expansion
                getMarkushUnionIndex(atom), repetitions);
    }
    
    private ExpansionRecord createRepeatingUnitExpansionRecord(RepeatingUnitSgroup repunit,
            int repetitions) {
        return new ExpansionRecord(5, // repeating unit expansion
                findSgroupIndex(repunit), repetitions);
    }
    
    private ExpansionRecord createAtomListExpansionRecord(MolAtom atom, int atno) {
        return new ExpansionRecord(1, // atom list expansion
                getMarkushUnionIndex(atom), atno);
    }
    
    private ExpansionRecord createBondListExpansionRecord(MolAtom atom1,
            MolAtom atom2, int bondType) 
        throws SupergraphException {
        int index1 = getMarkushUnionIndex(atom1);
        int index2 = getMarkushUnionIndex(atom2);
        MolBond bond = getUnionBond(origMarkush.getAtom(index1), origMarkush.getAtom(index2));
        int bondIndex = -1;
        if (bond == null) {
	        // When there is no direct bond in the union, the bond was part of a multibond. The
	        // bond index is taken from an earlier multibond record for either endpoint.
	        for (ExpansionRecord record : expansionRecords) {
	            if (record.getFeature().getType() != 4) { // multibond feature
	                continue;
	            }
	           
	            int index = record.getValue();
	            if (index1 == index || index2 == index) {
			        bondIndex = record.getFeature().getData()[0];
			        break;
	            }
	        }
	        if (bondIndex == -1) {
	            throw new SupergraphException("panic: bond index not found" //NOLOC
                + "\nmolecule name: " + markush.getName()); //NOLOC
	        }   
        } else {
        	bondIndex = origMarkush.indexOf(bond);
        }

        return new ExpansionRecord(2, bondIndex, bondType); // bond list expansion
    }
    
    private ExpansionRecord createMultiBondExpansionRecord(MulticenterSgroup msg,
            MolAtom inner, MolAtom outer, int bondType) {
        MolAtom ca = msg.getCentralAtom();
        int index1 = getMarkushUnionIndex(ca);
        int index2 = getMarkushUnionIndex(outer);
        assert index1 != -1;
        assert index2 != -1;
        
        MolBond bond = getUnionBond(origMarkush.getAtom(index1), origMarkush.getAtom(index2));
        int bondIndex = origMarkush.indexOf(bond);
        assert bondIndex != -1;
       
        return new ExpansionRecord(4, // multibond expansion
                bondIndex, findSgroupIndex(msg), getMarkushUnionIndex(inner));
    }
    
    private MolBond getUnionBond(MolAtom atom1, MolAtom atom2) {
        MolBond bond = atom1.getBondTo(atom2);
        if (bond == null && origMarkush instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)origMarkush;
            int id1 = rgmol.rgroupIdOf(atom1);
            int id2 = rgmol.rgroupIdOf(atom2);
            if (id1 == -1 && id2 == -1) {
                return null;
            }
            
            if (id1 != -1 && id2 == -1) {
                return getBondToR(atom2, id1);
            }
            
            if (id1 == -1 && id2 != -1) {
                return getBondToR(atom1, id2);
            }
            
            bond = getBondToR(atom2, id1);
            if (bond == null) {
                bond = getBondToR(atom1, id2);
            }            
        }
        
        return bond;
    }
    
    private static MolBond getBondToR(MolAtom atom, int rid) {
        for (int i=atom.getBondCount()-1; i>=0; i--) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 134 &&
                    ligand.getRgroup() == rid) {
                return atom.getBond(i);
            }
        }
        return null;
    }

    private int findSgroupIndex(Sgroup sgroup) {
        int type = sgroup.getType();
        int count = sgroup.getAtomCount();
        IntVector v = new IntVector(count);
              
        for (int i = 0; i < count; ++i) {
            MolAtom atom = sgroup.getAtom(i);
            // Helper atoms are left out, because they have no original counterpart.
            if (!isHelperAtom(atom)) {
                v.add(getMarkushUnionIndex(sgroup.getAtom(i)));
            }
        }
        int[] uids = v.toArray();
        Arrays.sort(uids);
        count = uids.length;
        int[] muids = new int[count];

        for (int i=origMarkush.getSgroupCount()-1; i>=0; i--) {
            Sgroup sg = origMarkush.getSgroup(i);
            if (sg.getType() == type && sg.getAtomCount() == count) {
                for (int j=0; j<count; j++) {
                    muids[j] = origMarkush.indexOf(sg.getAtom(j));
                }
                Arrays.sort(muids);

                if (Arrays.equals(uids, muids)) {
                    return i;
                }
            }
        }

        assert false;
        return -1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println(HELP);
            return;
        }
        
        // The first argument is taken as options unless it contains a dot, which marks it as a
        // file name. Input then starts at argument 0.
        String opts = args[0].indexOf(".") == -1 ?
            args[0].toUpperCase() : ""; //NOLOC
        boolean outputID = opts.indexOf("I") != -1; //NOLOC
        boolean outputParentID = opts.indexOf("P") != -1; //NOLOC
        boolean outputGroup = opts.indexOf("G") != -1; //NOLOC
        boolean outputRootIndex = opts.indexOf("R") != -1; //NOLOC
        boolean outputOrigIndex = opts.indexOf("O") != -1; //NOLOC
        boolean outputOrigUnionIndex = opts.indexOf("U") != -1; //NOLOC
        boolean outputWalk = opts.indexOf("W") != -1; //NOLOC
        boolean outputSaveStructure = opts.indexOf("S") != -1; //NOLOC
        boolean markushArom = opts.indexOf("A") != -1; //NOLOC
        MolExporter exporter = new MolExporter(System.out, "mrv"); //NOLOC
        
        for (int k=opts.length()==0?0:1; k<args.length; k++) {
            Molecule mol = ConfigTools.getTargetMolecule(args[k]);
            
            if (markushArom) {
                MarkushAromata aromata = new MarkushAromata();
                aromata.aromatize(mol);
                MarkushAromata.saveRingProperties(mol);
            }
            
            try {
                Supergraph graph = new Supergraph(mol);
                int count = graph.getAtomCount();
                
                for (int i=0; i<count; i++) {
                    MolAtom atom = graph.getAtom(i);
                    StringBuffer label = new StringBuffer();
                    
                    if (outputID) {
                        int r = graph.getID(i);
                        label.append("I:" + r + " "); //NOLOC
                    }
                    
                    if (outputParentID) {
                        int r = graph.getParentID(i);
                        label.append("P:" + r + " "); //NOLOC
                    }

                    if (outputGroup) {
                        int r = graph.getGroup(i);
                        label.append("G:" + r + " "); //NOLOC
                    }

                    if (outputRootIndex) {
                        int r = graph.getRootAtomIndex(i);
                        label.append("R:" + (r+1) + " "); //NOLOC
                    }

                    if (outputOrigIndex) {
                        int r = graph.getOrigAtomIndex(i);
                        label.append("O:" + (r+1) + " "); //NOLOC
                    }

                    if (outputWalk) {
                        int[] w = graph.getGraphUnionWalk(i);
                        label.append("W:"); //NOLOC
                        for (int j=0; j<w.length; j++) {
                            if (j > 0) {
                                label.append(","); //NOLOC
                            }
                            label.append(w[j]+1);
                        }    
                    }

                    atom.putProperty("SG", new String(label)); //NOLOC
                }
                
                exporter.write(outputSaveStructure ?
                    graph.saveStructure() : graph);
            } catch (Throwable e) {
                System.err.println("Error for molecule: " + args[k] + ": " + e + " " + e.getMessage()); //NOLOC
                e.printStackTrace();
            }
        }

        exporter.close();
    }    
}
