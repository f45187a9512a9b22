package beldetia.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.util.ArrayTools;
import beldetia.util.BondTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Helper class used for common functionalities
 * of cygraphs and molecules.
 */

public class MoleculeGraph implements Incomplecule, MTransformable,
		StereoConstants, Serializable, CGraph {
	private static final long serialVersionUID = -2053719583816270190L;
	
	protected static final int INITIAL_CAPACITY = 32;
    // options for aromatize()

    /**
     * Value for aromatizing according to <b>BeldeTia</b>
     * basic aromaticity rules.
     */
    public final static int AROM_BASIC = 1;
    /**
     * Value for aromatizing according to <b>BeldeTia</b>
     * basic aromaticity rules.
     */
    public final static int AROM_BELDETIA = AROM_BASIC;
    /**
     * Value for aromatizing according to more general
     * aromaticity rules.
     */
    public final static int AROM_GENERAL = 2;
    /**
     * Value for aromatizing according to <b>Daylight</b> <sup>TM</sup>
     * aromaticity rules.
     */
    public final static int AROM_DAYLIGHT = AROM_GENERAL;
    /**
     * Value for aromatizing using a loose aromaticity
     * detection method.
     */
    public final static int AROM_LOOSE = 3;
    /**
     * Value for aromatizing in substructure mode.
     */
    public final static int AROM_SUBSTRUCTURE = 4;
    /**
    * Value for aromatizing in ambiguous mode.
    */
    public final static int AROM_AMBIGUOUS = 5;

    // options for dearomatize()
    public final static int DEAROM_GENERAL = 0;
    public final static int DEAROM_HUCKELCHECK = 1;
    public final static int DEAROM_HUCKELCHECK_EX = 2;

    public static final String INVALID_LINKNODE_MESSAGE =
    	"Link node cannot be created from the specified configuration!";

    transient MDocument theDocument = null;

    protected transient MoleculeGraph superGraph;
    protected transient MoleculeGraph parentGraph;
    /**
     * The low two bits (DIM_MASK) hold the dimension, so a new graph starts as 2D with valence
     * checking on.
     */
    private transient int flags = 2 | VALENCE_CHECK;
    protected transient MolAtom[] theAtoms;
    protected transient int atomCount;
    protected transient MolBond[] theBonds;
    protected transient int bondCount;
    protected transient double orix;
    protected transient double oriy;
    protected transient double oriz;
    protected transient MPropertyContainer propertyContainer;
    protected transient long grinvCC = 0;

    protected transient List<Object[]> cacheMemory;
    protected transient int[][] ctab = null;        // connectivity table
    protected transient BondTable btab = null;      // bond table
    protected transient MoleculeGraphGearch gearch = null;
    private transient ElementalAnalyser elemanal;

    private transient MarvinModule parityModule = null;

    private transient CallbackIface aromataModule = null;


    private transient int[] lonePairCounts = null;
    private transient long lonePairCountsGrinvCC = 0;
    private transient int[] explicitLonePairCounts = null;

    protected transient boolean useOnlyFirstAtomInStereoCalculation = true;

    public MoleculeGraph(MoleculeGraph parentGraph, int atomCapacity,
            int bondCapacity) {

        this.theAtoms = new MolAtom[atomCapacity];
        this.theBonds = new MolBond[bondCapacity];
        this.atomCount = 0;
        this.bondCount = 0;
        if (parentGraph != null) {
            // Every graph in a hierarchy shares the root's superGraph, which is also the lock
            // object returned by getLock().
            this.superGraph = parentGraph.superGraph;
            this.parentGraph = parentGraph;
        } else {
            // A root graph is its own forefather.
            this.superGraph = this;
            this.parentGraph = null;
        }
        if (parentGraph != null)
            setLocation(parentGraph.getLocation());

        // The container keeps a back reference so properties can reach their molecule; clones and
        // readObject reset it the same way.
        this.propertyContainer = new MPropertyContainer();
        this.propertyContainer.molecule = this;
    }

    public MoleculeGraph() {
        this(null, INITIAL_CAPACITY, INITIAL_CAPACITY);
    }

    /**
     * Returns the parent graph of this object, or
     * <tt>null</tt> if the object has no parent.
     */
    public final MoleculeGraph getParent() {
        return this.parentGraph;
    }

    /**
     * Returns the upper bound of the hierarchical tree,
     * ie. the graph object that does not
     * have a parent.
     */
    public final MoleculeGraph getForefather() {
        return this.superGraph;
    }

    /**
     * Returns the framework object, ie. the getForefather() of this object.
     * The framework object is used as an object for synchronization.
     */
    public final Object getLock() {
        return this.superGraph;
    }

    /**
     * Adds an atom to this graph.
     */
    public void add(MolAtom a) {
        addAtom0(a);
        resetCtab();
    }

    /**
     * Adds a bond to this graph.
     * Does not add the bond's endpoints to the structure.
     */
    public void add(MolBond bond) {
        addBond0(bond);

        // The bond is registered on both endpoint atoms; the atoms themselves must already be in
        // the graph, since this method does not add them.
        MolAtom a = bond.getAtom1();
        a.add(bond);
        a = bond.getAtom2();
        a.add(bond);

        resetCtab();
    }

    /**
     * Adds an atom to this graph without
     * resetting the connectivity table.
     * Call <tt>resetCtab()</tt> only after
     * adding all the atoms.
     *
     * @param atom the atom to add.
     */
    protected void addAtom0(MolAtom atom) {
        // The slot index returned is the atom's new index; parent and index are set only after the
        // append so indexOf() takes the fast path from now on.
        int newsize = addAtomWithoutChangingIt(atom);
        atom.parentGraph = this;
        atom.index = newsize;
    }

    /**
     * Adds an atom to this graph
     * without changing the atom's
     * "parent".
     */
    protected final int addAtomWithoutChangingIt(MolAtom a) {
        int oldsize = atomCount;
        if (oldsize >= theAtoms.length) {
            // Grows to twice (oldsize + 1) so appends stay amortized constant; a full array of 32
            // becomes 66, and an empty zero-capacity array from pack() becomes 2.
            MolAtom[] temp = new MolAtom[2 * (oldsize + 1)];
            System.arraycopy(theAtoms, 0, temp, 0, oldsize);
            theAtoms = temp;
        }
        theAtoms[oldsize] = a;
        atomCount++;
        return oldsize;
    }

    /**
     * Adds a bond to this graph without
     * resetting the connectivity table.
     */
    protected void addBond0(MolBond bond) {
        int newsize = addBondWithoutChangingIt(bond);
        bond.setParent(this);
        bond.setIndex(newsize);
    }

    /**
     * Adds a bond to this graph without
     * changing the bond's "parent".
     * Do not forget to call resetCtab()
     * after adding all the bonds.
     */
    protected final int addBondWithoutChangingIt(MolBond bond) {
        int oldsize = bondCount;
        if (oldsize >= theBonds.length) {
            // Same doubling rule as the atom array: a full array of 32 bonds grows to 66.
            MolBond[] temp = new MolBond[2 * (oldsize + 1)];
            System.arraycopy(theBonds, 0, temp, 0, oldsize);
            theBonds = temp;
        }
        theBonds[oldsize] = bond;
        bondCount++;
        return oldsize;
    }

    /**
     * Trims the capacity of the atom and bond arrays of
     * this graph instance to the current size.
     */
    public void pack() {
        MolAtom[] temp;
        MolBond[] btemp;
        // After packing, the arrays have no spare slots, so the next add reallocates through the
        // doubling rule.
        int size = atomCount;
        temp = new MolAtom[size];
        System.arraycopy(theAtoms, 0, temp, 0, size);
        theAtoms = temp;
        for (int i = 0; i < size; ++i)
            theAtoms[i].pack();
        size = bondCount;
        btemp = new MolBond[size];
        System.arraycopy(theBonds, 0, btemp, 0, size);
        theBonds = btemp;
    }

    /**
     * Removes an atom from this graph
     * and from the Document executing
     * a "full" remove.
     * If the atom is not a member of this graph
     * (<tt>indexOf(atom)</tt> is negative),
     * the function does nothing.
     */
    public void removeAtom(MolAtom atom) {
        removeAtom(atom, RMCLEANUP_ALL);
    }

    /**
     * Removes an atom from this graph
     * and from the Document executing
     * a "full" remove.
     */
    public void removeAtom(int index) {
        removeAtom(index, RMCLEANUP_ALL);
    }

    /**
     * Removes a bond from this graph
     * and from the Document executing
     * a "full" remove.
     * If the bond is not a member of this graph,
     * the function does nothing.
     */
    public void removeBond(MolBond bond) {
        removeBond(bond, MoleculeGraph.RMCLEANUP_ALL);
    }

    /**
     * Removes a bond from this graph
     * and from the Document executing
     * a "full" remove.
     */
    public void removeBond(int index) {
        removeBond(index, MoleculeGraph.RMCLEANUP_ALL);
    }

    /**
     * Removes all bond connections between atoms in this graph,
     * but leaves the atoms in the graph.
     */
    public void removeAllBonds() {
        // Atoms keep their slots; only their bond lists are cleared, so no atom index changes.
        theBonds = new MolBond[INITIAL_CAPACITY];
        this.bondCount = 0;
        for (int i = atomCount - 1; i >= 0; i--)
            theAtoms[i].removeAllBonds();
        resetCtab();
    }

    /**
     * Removes all atoms and bonds of this graph.
     */
    public void removeAll() {
        this.atomCount = 0;
        this.bondCount = 0;
        this.theAtoms = new MolAtom[INITIAL_CAPACITY];
        this.theBonds = new MolBond[INITIAL_CAPACITY];
        resetCtab();
    }

    /**
     * Returns the document of this graph, or the document
     * of the parent graphs if this graph has none.
     */
    public MDocument getDocument() {
        MDocument d = theDocument;
        if (d == null) {
            // recursive call from the hierarchic tree's bottom to top
            MoleculeGraph p = getParent();
            if (p != null)
                d = p.getDocumentForChild(this);
        }
        return d;
    }

    protected MDocument getParentDocument() {
        MDocument d = theDocument;
        MoleculeGraph p = this;
        // Walks up the parent chain until some ancestor has a document; returns null when the root
        // is reached without one.
        while (d == null) {
            p = p.getParent();
            if (p == null)
                return null;
            if (p instanceof MoleculeGraph)
                d = ((MoleculeGraph) p).theDocument;
        }
        return d;
    }

    /**
     * Returns the <tt>MDocument</tt> object embedding the specified
     * component of this hierarchically "nested" structure.
     */
    protected MDocument getDocumentForChild(MoleculeGraph component) {
        // Only the component itself answers with its own document; other components are passed up
        // the tree, so an unmatched component yields null at the root.
        if (component == this)
            return theDocument;
        MoleculeGraph p = getParent();
        return p != null ? p.getDocumentForChild(component) : null;
    }

    private transient Smolecule theSmolecule = null;


    /**
     * Returns a statically linked atom-array
     * representation of this molecule,
     * mapping its characteristic quantities.
     */
    public final Smolecule smol() {
        Smolecule m;
        // The view is created lazily once and then reused; it reads through to this graph, so it
        // always reflects the current atoms and bonds.
        return (m = theSmolecule) != null ? m :
               (theSmolecule = createSmolecule());
    }

    protected final Smolecule createSmolecule() {
        return new MySmolecule();
    }

    private final class MySmolecule implements Smolecule {
        MySmolecule() {
        }

        public String getName() {
            return MoleculeGraph.this.getName();
        }

        public int getAtomCount() {
            return MoleculeGraph.this.getAtomCount();
        }

        public int getBondCount() {
            return MoleculeGraph.this.getBondCount();
        }

        public MPropertyContainer properties() {
            return MoleculeGraph.this.properties();
        }

        public int getArrayFlags() {
            // All twelve low bits set, meaning every per-atom array accessor of this view is
            // supported.
            return 4095;
        }

        public int getAtomType(int ai) {
            return MoleculeGraph.this.getAtom(ai).getAtno();
        }

        public int getCharge(int ai) {
            return MoleculeGraph.this.getAtom(ai).getCharge();
        }

        public int getRadical(int ai) {
            return MoleculeGraph.this.getAtom(ai).getRadical();
        }

        public int getMassno(int ai) {
            return MoleculeGraph.this.getAtom(ai).getMassno();
        }

        public int getHybridizationState(int ai) {
            return MoleculeGraph.this.getAtom(ai).getHybridizationState();
        }

        public int getQPropAsInt(int ai, String name) {
            return MoleculeGraph.this.getAtom(ai).getQPropAsInt(name);
        }

        public boolean inAtomList(int ai, int atno1) {
            int[] atoms = MoleculeGraph.this.getAtom(ai).getList();
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i] == atno1) {
                    return true;
                }
            }
            return false;
        }

        public int getImplicitHcount(int ai) {
            return MoleculeGraph.this.getAtom(ai).getImplicitHcount();
        }

        public int getImplicitHcount() {
            int sum = 0;
            int count = getAtomCount();
            for (int i = 0; i < count; i++) {
                sum += MoleculeGraph.this.getAtom(i).getImplicitHcount();
            }
            return sum;
        }

        public int getExplicitHcount(int ai) {
            return MoleculeGraph.this.getAtom(ai).getExplicitHcount();
        }

        public int getHcount(int ai) {
            MolAtom a = MoleculeGraph.this.getAtom(ai);
            // Total hydrogen count is implicit plus explicit; neither part is cached.
            return a.getImplicitHcount() + a.getExplicitHcount();
        }

        public int getValence(int ai) {
            return MoleculeGraph.this.getAtom(ai).getValence();
        }

        public int getAtomMap(int ai) {
            return MoleculeGraph.this.getAtom(ai).getAtomMap();
        }

        public int getRgroupId(int ai) {
            return MoleculeGraph.this.getAtom(ai).getRgroup();
        }

        public final int getParity(int ai) {
            return MoleculeGraph.this.getParity(ai);
        }

        public final int getChirality(int ai) {
            return MoleculeGraph.this.getChirality(ai);
        }

        public final int getAtomStereo(int ai) {
            // Parity and chirality are combined with a bitwise OR, so the two codes are expected
            // to occupy distinct bits.
            return MoleculeGraph.this.getParity(ai) |
                   MoleculeGraph.this.getChirality(ai);
        }

        public int getNeighborCount(int ai) {
            // The neighbor count comes from the connectivity table, which is rebuilt on demand if
            // a structural change reset it.
            return MoleculeGraph.this.getCtab()[ai].length;
        }

        public int getNeighbor(int ai, int i) {
            return MoleculeGraph.this.getCtab()[ai][i];
        }

        public boolean areNeighbors(int a1, int a2) {
            return MoleculeGraph.this.getAtom(a1).isBoundTo(MoleculeGraph.this.getAtom(a2));
        }

        public int getAtom1(int bi) {
            return MoleculeGraph.this.indexOf(MoleculeGraph.this.getBond(bi).getAtom1());
        }

        public int getAtom2(int bi) {
            return MoleculeGraph.this.indexOf(MoleculeGraph.this.getBond(bi).getAtom2());
        }

        public Gearch gearch() {
            if (MoleculeGraph.this.gearch == null) {
                // The gearch object is created lazily on first use.
                MoleculeGraph.this.regenGearch();
            }
            return MoleculeGraph.this.gearch;
        }

        public int getBondIndex(int ai1, int ai2) {
            return MoleculeGraph.this.getBondTable().getBondIndex(ai1, ai2);
        }

        public int getBondType(int bi) {
            return MoleculeGraph.this.getBond(bi).getType();
        }

        public int getBondType(int ai1, int ai2) {
            int bi = this.getBondIndex(ai1, ai2);
            if (bi >= 0) {
                return MoleculeGraph.this.getBond(bi).getType();
            } else {
                // Asking for the type of a pair that has no bond is an error rather than a 0
                // result.
                throw new IllegalArgumentException("no " + ai1 + "-" + ai2 + " bond exists");
            }
        }

        public int getBondFlags(int bi) {
            return MoleculeGraph.this.getBond(bi).getFlags();
        }
    }

    /**
     * Sets the dimension of the object.
     * The following values are accepted:
     * <ul>
     *  <li>0: like 3D, but C,T properties can be stored too</li>
     *  <li>2: 2D</li>
     *  <li>3: 3D</li>
     * </ul>
     */
    public void setDim(int dim) {
        if (dim != 0 && dim != 2 && dim != 3) {
            throw new IllegalArgumentException(
                    "Unknown molecule dimension in setDim: " + dim);
        }

        // auto C,T -> wiggly flag conversion
        if (this.getDim() != dim && dim == 0 && this.getBondCount() > 0
                && this.getAtomCount() > 0) {
            // The tables are fetched before the loop so the canBeCTAtom calls can index them
            // directly.
            this.btab = this.getBondTable();
            this.ctab = this.getCtab();
            for (int i = 0; i < getBondCount(); ++i) {
                MolBond mb = getBond(i);
                int f = 0;
                if (MolBond.CAN_BE_CTDOUBLE[mb.getType()]) {
                    // The mask 0x1c0 selects the double-bond stereo bits; the value 192 (0xc0) in
                    // its low two bits marks the bond as wiggly or unspecified.
                    f = mb.getFlags() & 0x1c0;
                    // Bonds already marked with both bits (192) keep their flags untouched.
                    if ((f & 0xc0) != 192) {
                        int a = this.indexOf(mb.getAtom1()),
                            b = this.indexOf(mb.getAtom2());
                        if (this.canBeCTAtom(getAtom(a),
                                                  ctab[a],
                                                  btab.getBondIndexesToAtom(a),
                                                  b, false) &&
                             this.canBeCTAtom(getAtom(b),
                                                    ctab[b],
                                                    btab.getBondIndexesToAtom(b),
                                                    a, false)) {
                            if (this.getDim() != 0) {
                                // A wiggly neighbour or a degenerate geometry stores 192;
                                // otherwise the bit 0x100 is kept and the stereo computed from
                                // coordinates is added.
                                f = hasBondWigglyNeighbour(mb) ||
                                    this.isDegenerateCTBond(mb) ?
                                    192 :
                                    (f & 0x100) |
                                    mb.calcStereo2();
                            }
                        } else {
                            // The dimension is still the old one here; when it is already 0, an
                            // endpoint that cannot carry C,T loses its stereo bits.
                            if (this.getDim() == 0) {
                                f = 0;
                            }
                        }
                    }
                    mb.setFlags(f, 0x1c0);
                }
            }
            if (this.getDim() != 0) {
                for (int i = 0; i < getAtomCount(); i++) {
                    MolAtom atom = getAtom(i);
                    int bondCount = atom.getBondCount();
                    // Tetrahedral candidates are atoms with three bonds and one implicit H, or
                    // with four or more bonds; their local parity is stored in the low three atom
                    // flags.
                    if ((bondCount == 3 && atom.getImplicitHcount() == 1) ||
                            bondCount >= 4) {
                        atom.setFlags(getLocalParity(i), 7);
                    } else {
                        if (bondCount == 2) {
                            // An atom with two bonds is treated as a C,T (allene-type) centre only
                            // when both bonds are double.
                            boolean ct = true;
                            for (int j = 0; j < bondCount; j++) {
                                if (atom.getBond(j).getType() != 2) {
                                    ct = false;
                                    break;
                                }
                            }
                            if (ct) {
                                atom.setFlags(getLocalParity(i), 7);
                            } else {
                                atom.setFlags(0, 7);
                            }
                        } else {
                            atom.setFlags(0, 7);
                        }
                    }
                }
            }
        }

        // Only the DIM_MASK bits are replaced; the other flags, such as ABS_STEREO_FLAG and
        // VALENCE_CHECK, are preserved.
        this.setFlags((this.getFlags() & (~DIM_MASK)) | (dim & DIM_MASK));
        // A dimension change invalidates grinv-based caches in this graph and in all its
        // ancestors.
        resetGrinvInParents();
    }

    /**
     * Returns the dimension of this moleculegraph.
     *
     * @return <ul>
     *  <li>0: formal C,T property is allowed</li>
     *  <li>2: 2D</li>
     *  <li>3: 3D</li>
     * </ul>
     */
    public int getDim() {
        return getFlags() & DIM_MASK;
    }

    /**
     * Returns the flags characterizing the moleculegraph (like the coordinate dimension).
     *
     * @return flags of the moleculegraph.
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * Sets the flags of the moleculegraph. Be careful, use only if you know what
     * you are doing.
     */
    protected void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the absolute stereo flag (status) of the moleculegraph.
     *
     * @return true if the molecule has been annotated with absolute stereo settings.
     */
    public boolean isAbsStereo() {
        return (this.getFlags() & ABS_STEREO_FLAG) != 0;
    }

    /**
     * Sets the absolute stereo flag (status) of the moleculegraph.
     */
    public void setAbsStereo(boolean value) {
        int fl = this.getFlags();
        setFlags(value ? (fl | ABS_STEREO_FLAG) : (fl & (~ABS_STEREO_FLAG)));
    }

    /**
     * Clears this graph, allocating new structures for atoms and bonds.
     */
    public void clear() {
        this.theAtoms = new MolAtom[INITIAL_CAPACITY];
        this.atomCount = 0;
        this.clearForImport(null);
    }

    /**
     * Resets the bond array, ctab, btab and the gearch results,
     * increments the grinvCC counter and sets the dimension to 2.
     */
    public void clearForImport(String formatType) {
        this.theBonds = new MolBond[INITIAL_CAPACITY];
        this.bondCount = 0;
        this.ctab = null;
        this.btab = null;
        if (this.gearch != null) {
            this.gearch.clearResults();
        }
        // Incrementing grinvCC invalidates everything keyed on it, such as lone-pair counts and
        // the aromatization done-markers.
        this.incGrinvCC();
        this.orix = 0;
        this.oriy = 0;
        this.oriz = 0;
        // The import state defaults to 2D; the other flag bits are left alone.
        this.setFlags(2, DIM_MASK);
        this.aromataModule = null;
        this.lonePairCounts = null;
        this.lonePairCountsGrinvCC = 0;
        this.explicitLonePairCounts = null;
    }

    protected static final int DIM_MASK = 3;

    private static final int ABS_STEREO_FLAG = 4;

    private static final int MULTICHIRAL_FLAG = 8;

    protected static final int AUTO_UNGROUP = 16;

    protected static final int VALENCE_CHECK = 32;

    /**
     * No action should be done in the removeAtom, removeBond functions.
     */
    public static final int RMCLEANUP_NONE = 0;

    /**
     * Component fixing flag, excluded from RMCLEANUP_ALL.
     */
    protected static final int RMCLEANUP_FIXCOMPONENT = 32;


    /**
     * All the cleanup actions except RMCLEANUP_FIXCOMPONENT
     * happen in the removeAtom, removeBond functions.
     */

    public static final int RMCLEANUP_ALL = 0xffffffff ^
        (RMCLEANUP_FIXCOMPONENT |
            RMCLEANUP_NONE);

    /**
     * The stereo flags of the
     * neighbouring atoms and bonds are taken care of.
     */
    public static final int RMCLEANUP_STEREO = 2;


    /**
     * Remove the atom from the Molecule object, if one is used.
     */
    public static final int RMCLEANUP_MOBJECT = 4;


    /**
     * An atom is also removed from the parent document.
     */
    public static final int RMCLEANUP_PARENTDOC = 64;


    /**
     * The removed bond is also removed from its endpoint atoms.
     */
    public static final int RMCLEANUP_EDGES = 1;


    /**
     * Do not consider the explicit Hydrogen atoms.
     */
    public static final int GRINV_NOHYDROGEN = 1;

    /**
     * Considers the stereo properties
     */
    public static final int GRINV_STEREO = 2;


    /**
     * Considers only the 1D and 2D stereo
     * properties.
     */
    public static final int GRINV_OLDSTEREO = 4;


    /**
     * Consider the atom maps.
     */
    public static final int GRINV_USEMAPS = 32;

    /**
     * All the value options. 
     */
    public static final int GRINV_VALUE_OPTIONS = GRINV_NOHYDROGEN |
            GRINV_STEREO | GRINV_OLDSTEREO | GRINV_USEMAPS;

    /**
     * This is used to indicate that recalculated grinvs are not stored.
     */
    public static final int GRINV_DONT_STORE = 8;

    // --------------- clearCachedInfo flags -------------------
    
    /**
     * All clearable cached info is reset
     */
    public static final int CACHE_REMOVE_ALL = 0;

    /**
     * Cache memory flag.
     */
    public static final int CACHE_REMOVE_CACHEMEMORY = 1;


    /**
     * GRINV calculation data is removed
     */
    public static final int CACHE_REMOVE_GRINVMODULE = 2;

    /**
     * Parity calculation data is removed
     */
    public static final int CACHE_REMOVE_PARITYMODULE = 4;

    /**
     * Aromaticity calculation data is removed
     */
    public static final int CACHE_REMOVE_AROMATAMODULE = 8;

    /**
     * SSSR calculation data is removed
     */
    public static final int CACHE_REMOVE_SSSRMODULE = 16;

    /**
     * Adjacency (bond and connectivity) tables are removed
     */
    public static final int CACHE_REMOVE_TABS = 32;
    // ----------------------------------------------------------------

    /**
     * Minimum ring size for trans double bonds.
     */
    public static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * Cleaning stage could be omitted.
     */
    public static final int OMIT_POSTCLEAN = 1;


    /**
     * Removes an atom from this graph
     * and executes some cleanups.
     * Actions to be executed are described by the
     * <tt>removeFlags</tt>
     * param of the routine, which is a bitmask constructed from the RMCLEANUP*
     * values.
     * <p/>
     * If the atom is not a member of this graph
     * (<tt>indexOf(atom)</tt> is negative),
     * the function does nothing.
     *
     * @param atom        the atom to remove.
     * @param removeFlags RMCLEANUP* flags.
     */
    public void removeAtom(MolAtom atom, int removeFlags) {
        int f = indexOf(atom);
        if (f >= 0) {
            this.removeAtom0(f, removeFlags);
        }
    }

    /**
     * Removes an atom from this graph
     * and executes some cleanups.
     * Actions to be executed are described by the
     * <tt>removeFlags</tt>
     * param of the routine, which is a bitmask constructed from the RMCLEANUP*
     * values.
     *
     * @param index       the atom to remove.
     * @param removeFlags RMCLEANUP* flags.
     */
    public void removeAtom(int index, int removeFlags) {
        this.removeAtom0(index, removeFlags);
    }

    /**
     * Removes the atom with the specified index.
     */
    private void removeAtom0(int i, int removeFlags) {

        MolAtom atom = this.getAtom(i);

        // A hydrogen with at least one bond takes the hydrogen-specific path. In 2D and 0D,
        // removeH keeps the neighbour's stereo; in 3D a plain removal is done.
        if (atom.getAtno() == 1 && atom.getBondCount() != 0) {
            MolAtom nb = atom.getLigand(0);
            // The neighbour's implicit H count is read before removal, so the count restored
            // afterwards is exactly one higher than before.
            int ihcount = nb.getImplicitHcount();
            if (this.getDim() < 3) {
                this.removeH(i, removeFlags);
            } else {
                this.removeAtom00(i, removeFlags);
            }

            // The GRINV_NOHYDROGEN bit (value 1) is tested in a removeFlags mask; it equals
            // RMCLEANUP_EDGES, so RMCLEANUP_ALL also sets it and the neighbour gains one implicit
            // H.
            if ((removeFlags & GRINV_NOHYDROGEN) != 0) {
                nb.setImplicitHcount(ihcount + 1);
            }
        } else {
            this.removeAtom00(i, removeFlags);
        }

        // The removal is mirrored to the nearest ancestor document only when RMCLEANUP_PARENTDOC
        // is set.
        MDocument d = getParentDocument();
        if (d != null && (removeFlags & RMCLEANUP_PARENTDOC) != 0)
            d.removeAtom(atom, removeFlags);
    }

    /**
     * Does the removing job itself
     */
    private void removeAtom00(int i, int removeFlags) {

        MolAtom a = theAtoms[i];
        // The bond array is captured before any removal, because removing bonds below shrinks the
        // atom's own list.
        MolBond[] bb = a.theBonds;

        // remove this atom from the atom array

        atomCount--;
        System.arraycopy(theAtoms, i + 1, theAtoms, i, atomCount - i);
        // The freed tail slot is nulled so the array holds no stale reference.
        theAtoms[atomCount] = null;

        // mark the fact that the atom has no valid parent

        if (a.getParent() == this) {
            a.parentGraph = null;
        }

        // decrement the index of all the atoms with
        // index greater than i and whose parent is this object

        for (int n = atomCount - 1; n >= i; n--) {
            MolAtom t = this.getAtom(n);
            if (t != null && t.getParent() == this)
                t.index--;
        }

        // remove the bonds of this atom from *this object*

        for (int n = a.bondCount - 1; n >= 0; n--)
            this.removeBond(bb[n], removeFlags);

        this.resetCtab();
    }

    /**
     * Sets the i-th atoms to <tt>atom</tt>.
     *
     * @param i    the index of the atom
     * @param atom the atom.
     */
    protected void setAtom0(int i, MolAtom atom) {
        MolAtom old = this.getAtom(i);

        // The old parent is captured before the parent link is cleared, so the document cleanup
        // below can still tell whether this graph owned the old atom.
        MoleculeGraph graph = old != null ? old.getParent() : null;

        // mark the index of the replaced atom as invalid

        if (old != atom && old != null && old.getParent() == this)
            old.parentGraph = null;

        theAtoms[i] = atom;
        atom.parentGraph = this;
        atom.index = i;

        if (graph == this && atom != old) {
            MDocument d = getParentDocument();
            if (d != null)
                d.removeAtom(old, RMCLEANUP_NONE);
        }
    }

    /**
     * Sets the i-th bond of this graph to <tt>bond</tt>.
     * The containing objects are updated accordingly.
     * If <tt>bond.equals(get(i))</tt> is true,
     * then the new bond replaces also all
     * occurences of the old bond
     * (stored by other atoms).
     *
     * @param i    the index of the bond
     * @param bond the bond.
     */
    public void setBond(int i, MolBond bond) {
        final MolAtom a1 = bond.getAtom1();
        final MolAtom a2 = bond.getAtom2();
        // Implicit H counts are saved because re-adding the bond to its atoms may recompute them;
        // they are restored at the end.
        final int h1 = a1.getNonQueryImplicitHcount();
        final int h2 = a2.getNonQueryImplicitHcount();

        MolBond old = theBonds[i];

        // An equal but distinct bond also replaces every atom-side reference to the old one, so no
        // atom keeps pointing at the dropped bond.
        if (bond == old || !bond.equals(old)) {
            theBonds[i] = bond;
        } else {
            // the new bond replaces also all
            // occurences of the old bond

            for (int idx = 0; idx < this.atomCount; idx++) {
                MolAtom a = (MolAtom) theAtoms[idx];
                for (int ib = 0; ib < a.getBondCount(); ib++) {
                    if (a.getBond(ib) == old) {
                        a.theBonds[ib] = bond;
                    }
                }
            }
            theBonds[i] = bond;
        }

        bond.setParent(this);
        bond.setIndex(i);
        bond.getAtom1().add(bond);
        bond.getAtom2().add(bond);
        this.resetCtab();

        a1.setNonQueryImplicitHcount(h1);
        a2.setNonQueryImplicitHcount(h2);
    }

    /**
     * Replaces the specified bond of this graph with a new bond in such
     * a way that its position/index in the atom-bond arrays is preserved.
     * The containing objects are updated accordingly.
     *
     * @param curr the bond to be replaced.
     * @param replace the new bond replacing the specified one.
     * @see #setBond
     */
    public void replaceBond(final MolBond curr, final MolBond replace) {
        int ix = indexOf(curr);
        if (ix >= 0) {
            setBond(ix, replace);
        }
    }

    /**
     * Sets the "set sequence number" value for all the atoms
     * in the graph union to <tt>value</tt>.
     * @param value the set sequence number to set.
     */
    public final void setAtomSetSeqs(int value) {
        final MoleculeGraph r = getGraphUnion();
        for (int i = r.getAtomCount() - 1; i >= 0; i--)
            r.getAtom(i).setSetSeq(value);
    }

    /**
     * Sets the "set sequence number" value for all the bonds
     * in the graph union to <tt>value</tt>.
     * @param value the set sequence number to set.
     */
    public final void setBondSetSeqs(int value) {
        final MoleculeGraph r = getGraphUnion();
        for (int i = r.getBondCount() - 1; i >= 0; i--)
            r.getBond(i).setSetSeq(value);
    }

    /**
     * Sets the "set sequence number" for all the atoms.
     * <i>The bonds will not be changed</i>!
     *
     * @param value the sequence number.
     */
    public final void setSetSeqs(int value) {
        this.setAtomSetSeqs(value);
    }

    /**
     * Stores the graph invariants in the integer array
     * passed to the method, using the current grinv options.
     */
    public int getGrinv(final int[] grinv) {
        if (this.gearch == null)
            this.regenGearch();
        // Uses the grinv options last set on gearch.
        return this.gearch.getGrinv(grinv, this.gearch.getGrinvOptions());
    }


    /**
     * Stores the graph invariants in the integer array;
     * if <tt>specialInchiOptions</tt> is true, GRINV_OLDSTEREO is used.
     */
    public int getGrinv(final int[] grinv, boolean specialInchiOptions) {
        return getGrinv(grinv, specialInchiOptions ? GRINV_OLDSTEREO : 0);
    }


    /**
     * Stores the graph invariants in the integer array
     * passed to the method.
     *
     * @param grinv        the integer array to store the results in.
     * @param mode         bitwise ored GRINV* options
     */
    public int getGrinv(final int[] grinv, int mode) {

        if (this.gearch == null)
            this.regenGearch();
        return this.gearch.getGrinv(grinv, mode);
    }


    /**
     * Calculates the graph invariants ignoring the (non-isotopic) hydrogen atoms.
     * Hydrogen atoms get -1 in the array.
     */
    public int calcDehydrogenizedGrinv(final int[] grinv) {
        MoleculeGraph r = this.createDehydrogenizedReadOnlyGraph();
        int[] grinv2 = new int[r.getAtomCount()];
        int backValue = r.getGrinv(grinv2);
        // Index k advances only for kept atoms, so grinv2 is mapped back onto the full atom order.
        // For example, with atoms C,H,O the result is {g0,-1,g1}.
        for (int i = 0, k = 0; i < this.getAtomCount(); i++) {
            MolAtom a = this.getAtom(i);
            // Isotopic hydrogens (massno != 0) keep a real invariant; only plain H gets -1.
            grinv[i] = a.getAtno() == 1 && a.getMassno() == 0 ? -1 : grinv2[k++];
        }
        return backValue;
    }

    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph r = new MoleculeGraph();

        for (int i = 0; i < this.getAtomCount(); i++) {
            MolAtom a = this.getAtom(i);
            // The atoms are added without changing their parent or index, so the original graph
            // stays intact; the result is meant only for reading.
            if (a.getAtno() != 1 || a.getMassno() != 0)
                r.addAtomWithoutChangingIt(a);
        }

        for (int i = 0; i < this.getBondCount(); i++) {
            MolBond b = this.getBond(i);
            MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
            if ((a1.getAtno() != 1 || a1.getMassno() != 0) &&
                    (a2.getAtno() != 1 || a2.getMassno() != 0))
                r.addBondWithoutChangingIt(b);
        }
        return r;
    }

    protected int[] getGrinv() {
        if (this.gearch == null)
            this.regenGearch();
        return this.gearch.getGrinv();
    }

    /**
     * Returns the graph instance counter.
     */
    public final long getGrinvCC() {
        return this.grinvCC;
    }

    /**
     * Sets the graph instance counter.
     */
    protected final void setGrinvCC(long grinvCC) {
        this.grinvCC = grinvCC;
    }

    /**
     * Increments the graph instance counter.
     */
    protected final void incGrinvCC() {
        if (this.gearch != null)
            this.gearch.resetGrinv();
        // The counter is incremented after the gearch grinv reset, so any cache stamped with the
        // old counter is detected as stale.
        grinvCC++;
    }

    /**
     * Only increments the <i>grinvCC</i> but not the
     * <i>grinv</i> itself. To be used when molecule
     * properties only changed.
     */
    public final void incGrinvCCOnly() {
        grinvCC++;
    }

    /**
     * Discards every information concerning grinv and connectivity table
     * and increments the grinv instance counter.
     * The routine propagates up the hierarchical tree.
     */
    protected void resetCtab() {
        // Each ancestor's ctab and gearch results are dropped too, since a parent's tables include
        // this graph's atoms.
        MoleculeGraph theguy = this;
        do {
            theguy.ctab = null;
            MoleculeGraphGearch h = theguy.gearch;
            if (h != null)
                h.clearResults();
            theguy.incGrinvCC();
            theguy = theguy.parentGraph;
        } while (theguy != null);
    }

    /**
     * Increments the instance counter of this
     * moleculegraph and all its ancestors.
     */
    protected final void resetGrinvInParents() {
        MoleculeGraph theguy = this;
        do {
            theguy.incGrinvCC();
            theguy = theguy.getParent();
        } while (theguy != null);
    }

    protected void regenCtabs() {
        final int numAt = this.atomCount;
        // The connectivity and bond tables are rebuilt together; getBondTable relies on btab being
        // valid whenever ctab is non-null.
        final int[][] mtx = this.ctab = new int[numAt][];
        final BondTable btab = this.btab = BondTable.createBondTable(numAt);

        final int[] temparr = new int[numAt];

        // generate ctab
        for (int i = 0; i < numAt; i++) {
            MolAtom atom = this.theAtoms[i];
            int count = 0;
            int bondcount = atom.getBondCount();
            for (int j = 0; j < bondcount; j++) {
                MolBond bond = atom.getBond(j);
                MolAtom other = bond.getOtherAtom(atom);

                // The fast path uses the cached index when this graph owns the neighbour;
                // otherwise a linear search is done, and neighbours outside the graph (k < 0) are
                // skipped.
                int k = other.getParent() == this ? other.index : findAtom(other);
                if (k >= 0) {
                    // If the reverse pair (k,i) is already recorded, that bond index is reused and
                    // no second lookup is needed.
                    int b = btab.getBondIndex(k, i);
                    if (b < 0)
                        b = bond.getParent() == this ? bond.getIndex() : findBond(bond);
                    if (b >= 0) {
                        temparr[count++] = k;
                        btab.setBondIndex(i, k, b);
                    }
                }
            }
            // Each row is trimmed to the real neighbour count, so ctab[i].length is the in-graph
            // degree.
            System.arraycopy(temparr, 0, mtx[i] = new int[count], 0, count);
        }
    }

    // ---------------- Hydrogens ----------------------

    /**
     * Adds explicit hydrogen atoms to the proper places of the structure.
     *
     * @return true if the operation is successful
     */
    public boolean addExplicitHydrogens(int mask) {
        return callHydrogenize("add", null, mask);
    }

    /**
     * Adds explicit hydrogen atoms to the proper places of the structure.
     *
     * @param hNeighbours   atoms which hydrogens will be added to. Can be null.
     * @return true if the operation is successful
     */
    public boolean addExplicitHydrogens(int mask, MolAtom[] hNeighbours) {
        return callHydrogenize("add", hNeighbours, mask);
    }

    /**
     * Adds or removes all explicit hydrogens
     */
    public boolean hydrogenize(boolean add) {
        // For both add and rm, the fixed mask 33 is passed to the Hydrogenize module.
        return callHydrogenize(add ? "add" : "rm", null, 33);
    }

    /**
     * Adds explicit lone pairs to the proper places.
     */
    public void addExplicitLonePairs() {
        callHydrogenize("addLP", null, 0);
    }

    /**
     * Removes all explicit lone pair atoms.
     */
    public void removeExplicitLonePairs() {
        callHydrogenize("rmLP", null, 0);
    }

    /**
     * Removes explicit Hydrogens from the structure.
     *
     * @param flags flags for implicitization
     */
    public final void implicitizeHydrogens(int flags) {
        implicitizeHydrogens(flags, null);
    }

    /**
     * Removes explicit Hydrogens which are bound to the specified atom from the structure.
     *
     * @param flags
     * @param hNeighbours Hydrogens which are bound to the atoms from this array will be removed.
     *                    If null, all Hydrogens will be removed.
     */
    public void implicitizeHydrogens(int flags, MolAtom[] hNeighbours) {
        callHydrogenize("rm", hNeighbours, flags);
    }

    public void implicitizeHydrogens(int flags, MolAtom[] hNeighbours, boolean performCleaning) {
        callHydrogenize("rm", hNeighbours, flags, performCleaning);
    }


    private boolean callHydrogenize(String cmd, MolAtom[] hNeighbours, int mask) {
        return callHydrogenize(cmd, hNeighbours, mask, true);
    }

    /**
     * Calls Hydrogenize class functions
     */
    boolean callHydrogenize(String cmd, MolAtom[] hNeighbours, int mask, boolean performCleaning) {
        CallbackIface h = null;
        try {
            // A SecurityException is rethrown; any other load failure is printed and makes the
            // call return false.
            h = (CallbackIface) MarvinModule.load("Hydrogenize", null);
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (h != null) {
            Object[] args = new Object[4];
            args[0] = this;
            args[1] = new Integer(mask);
            args[2] = hNeighbours;
            args[3] = (performCleaning) ? Boolean.TRUE : Boolean.FALSE;
            // Success is signalled by any non-null callback result.
            return h.callback(cmd, args) != null;
        }
        return false;
    }

    // ---------------- Editing ----------------------

    /**
     * From now on, this molecule will contain all the atoms and
     * bonds of the other graph.
     */
    public void fuse(MoleculeGraph m, boolean rebond) {
        this.fuse0(m, rebond);
    }

    /**
     * From now on, this molecule will contain all the atoms and
     * bonds of the other graph.
     * Atoms and bonds already contained get their parent and index fixed up.
     */
    public final void fuse(MoleculeGraph m) {
        this.fuse(m, true);
    }


    /**
     * Implementation of the fuse() functions.
     */
    protected void fuse0(MoleculeGraph m, boolean rebond) {

        if (m instanceof MoleculeGraph)
            this.updateDim(m);

        int oldAtomCount = this.atomCount, oldBondCount = this.bondCount;

        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // With rebond, atoms already present only get their parent and index repointed;
            // without it, every atom is appended, which can create duplicates.
            int j = rebond ? this.indexOf(a) : -1;
            if (j < 0) {
                this.addAtom0(a);
            } else {
                a.parentGraph = this;
                a.index = j;
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int j = rebond ? this.indexOf(b) : -1;
            if (j < 0) {
                MolAtom a1, a2;

                this.addBond0(b);

                // The bond is attached to an endpoint only if that endpoint is owned by and
                // contained in this graph and does not list the bond already, so no duplicate
                // entries are created.
                if (b.getParent() == this &&
                        (a1 = b.getAtom1()).getParent() == this &&
                        a1.indexOf(b) < 0 && this.contains(a1))
                    a1.add(b);

                if (b.getParent() == this &&
                        (a2 = b.getAtom2()).getParent() == this &&
                        a2.indexOf(b) < 0 && this.contains(a2))
                    a2.add(b);
            } else {
                b.setParent(this);
                b.setIndex(j);
            }
        }

        // Caches are reset only if something was actually appended.
        if (this.atomCount != oldAtomCount ||
                this.bondCount != oldBondCount)
            this.resetCtab();
    }

    /**
     * Checks if indices etc. are consistent.
     *
     */
    public void checkConsistency() {
        this.checkBondConsistency();
    }

    protected void checkBondConsistency() {
        int bct = 0;
        boolean[] b2 = new boolean[this.getBondCount()];
        for (int i = 0; i < this.getAtomCount(); i++) {
            MolAtom a = this.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                int bi = this.indexOf(b);
                if (bi < 0) {
                    throw new RuntimeException("structure does not contain " + b);
                }
                b2[bi] = true;
            }
            bct += a.getBondCount();
        }
        // Every bond must be listed by exactly two atoms; the total of per-atom counts must be
        // twice the bond count.
        if (bct != 2 * this.getBondCount()) {
            throw new RuntimeException("bond count is inconsistent");
        }
        for (int i = 0; i < b2.length; i++) {
            if (!b2[i]) {
                MolBond b = this.getBond(i);
                throw new RuntimeException("bond " + i + " = " + b +
                        " is not known by any atom");
            }
        }
        for (int i = 0; i < this.getBondCount(); i++) {
            MolBond b = this.getBond(i);
            if (b.getAtom1() == b.getAtom2()) {
                throw new RuntimeException("bond " + i + " = " + b +
                        " connects atom " + b.getAtom1() + " with itself");
            } else if (this.indexOf(b.getAtom1()) < 0) {
                throw new RuntimeException("structure does not contain the first endpoint of bond " +
                        i + " = " + b + " (" + b.getAtom1() + ")");
            } else if (this.indexOf(b.getAtom2()) < 0) {
                throw new RuntimeException("structure does not contain the second endpoint of bond " +
                        i + " = " + b + " (" + b.getAtom2() + ")");
            }
        }
    }

    /**
     * Updates the dimension and absolute stereo attributes
     * taking the data from another graph.
     */
    protected final void updateDim(MoleculeGraph m) {
        int md = m.getDim();
        // An empty graph takes over the other graph's dimension and abs-stereo flag; otherwise
        // only a higher dimension is taken.
        if (this.isEmpty()) {
            this.setDim(md);
            this.setAbsStereo(m.isAbsStereo());
        }
        else if (md > this.getDim())
            this.setDim(md);
    }

    /**
     * Merges the two atoms given as parameters:
     * <i>atom</i> replaces <i>atom1</i> and takes over its bonds.
     * Link node settings of either atom are kept on <i>atom</i>.
     */

    public void mergeAtoms(MolAtom atom, MolAtom atom1) {
        MolBond bond1 = null;
        MolBond bond2 = null;
        int maxRepetition = 0;
        int minRepetition = 0;

        // Link-node data is read before bonds are moved. If both atoms are link nodes, atom1's
        // settings win because they are read last.
        if (atom instanceof MolAtom) {
            final MolAtom atom0 = (MolAtom) atom;
            if (atom0.isLinkNode()) {
                bond1 = atom0.getBond(atom0.getLinkNodeOuterAtom(0));
                bond2 = atom0.getBond(atom0.getLinkNodeOuterAtom(1));
                minRepetition = atom0.getMinRepetitions();
                maxRepetition = atom0.getMaxRepetitions();
            }
        }

        if (atom1 instanceof MolAtom) {
            final MolAtom atom0 = (MolAtom) atom1;
            if (atom0.isLinkNode()) {
                bond1 = atom0.getBond(atom0.getLinkNodeOuterAtom(0));
                bond2 = atom0.getBond(atom0.getLinkNodeOuterAtom(1));
                minRepetition = atom0.getMinRepetitions();
                maxRepetition = atom0.getMaxRepetitions();
            }
        }

        final MDocument d = this.getDocument();
        if (d != null && atom instanceof MolAtom && atom1 instanceof MolAtom) {
            d.replaceAtomInGraphicsObjects((MolAtom) atom1, (MolAtom) atom);
        }

        int i = -1;
        if (atom != atom1) {

            // The loop runs backwards so atom1.removeBond(bi) does not shift unvisited entries.
            for (int bi = atom1.bondCount - 1; bi >= 0; bi--) {
                MolBond b1 = atom1.theBonds[bi];
                int j = this.indexOf(b1);

                // Endpoints are redirected before indexOf(b1) on atom, so a bond that already
                // joined atom and atom1 now shows up as a self-loop.
                if (b1.getAtom1() == atom1) b1.setAtom1(atom);
                if (b1.getAtom2() == atom1) b1.setAtom2(atom);

                int k = atom.indexOf(b1);

                if (b1.getAtom1() == atom && b1.getAtom2() == atom) {
                    // the bond became a self-loop: remove all references to it

                    atom1.removeBond(bi);
                    if (k >= 0)
                        atom.removeBond(k);
                    if (j >= 0)
                        this.removeBond(j);

                } else if (k >= 0) {
                    // atom and atom1 are connected by the same bond.

                    MolBond b2 = (MolBond) atom.theBonds[k];
                    MolBond dropped;
                    // When both atoms held a bond to the same neighbour, one bond survives, chosen
                    // by overridesAtMerge; the dropped one is removed from the graph and from the
                    // neighbour's list.
                    if (b1.overridesAtMerge(b2)) {
                        atom.theBonds[k] = b1;
                        dropped = b2;
                    } else {
                        dropped = b1;
                        b1 = b2;
                    }

                    // The survivor is removed and re-added so its index and endpoint registration
                    // are consistent again.
                    removeBond(dropped);
                    removeBond(b1);
                    add(b1);
                    MolAtom a = b1.getOtherAtom(atom);
                    for (int x = a.bondCount - 1; x >= 0; x--) {
                        if (a.theBonds[x] == dropped) {
                            a.removeBond(x);
                            break;
                        }
                    }

                } else {
                    // atom replaces atom1, this event means normal bond reassignment

                    if (this.contains(atom)) {
                        if (this.contains(b1)) {
                            atom.add(b1);
                        } else
                            this.add(b1);
                    } else {
                        atom.insertBond(0, b1);
                    }
                }
            }

            // now we do not need the bonds of atom1

            atom1.removeAllBonds();

            // atom1 is removed from the structure

            i = this.indexOf(atom1);
            if (i >= 0) {
                // If atom is already in the graph, atom1's slot is deleted; otherwise atom takes
                // over atom1's index.
                if (this.contains(atom))
                    this.removeAtom(i);
                else
                    this.setAtom(i, atom);
            } else {
                this.removeAtom(atom1);
            }
        }

        // atom should belong to structure
        if (!this.contains(atom)) {
            if (i >= 0)
                this.insertAtom(i, atom);
            else
                this.add(atom);
        }

        // add all bonds
        for (int ib = 0; ib < atom.bondCount; ib++) {
            MolBond b = atom.theBonds[ib];
            if (!this.contains(b)) {
                this.add(b);
            }
        }
        this.resetCtab();


        // link node atoms have been merged, outer atom refs have to be updated

        if (bond1 != null) {
            // The link-node outer references are indexes into atom's bond list, so they are
            // recomputed after the merge, and only when both bonds survived.
            int n1 = atom.indexOf(bond1);
            int n2 = atom.indexOf(bond2);
            if (n1 != -1 && n2 != -1) {
                final MolAtom link = atom;
                link.setLinkNodeOuterAtom(0, n1);
                link.setLinkNodeOuterAtom(1, n2);
                link.setMinRepetitions(minRepetition);
                link.setMaxRepetitions(maxRepetition);
            }
        }
    }

    // ---------------- Queries ----------------------

    public boolean hasValenceError() {
        MoleculeGraph g = this.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++)
            if (g.getAtom(i).hasValenceError())
                return true;

        return false;
    }

    /**
     * Performs a valence-check for all the atoms in the structure.
     *
     */
    public void valenceCheck() {
        // With valence checking disabled, the call does nothing.
        if ((this.flags & VALENCE_CHECK) != 0) {
            MoleculeGraph g = this.getGraphUnion();
            for (int i = 0; i < g.getAtomCount(); i++)
                g.getAtom(i).valenceCheck();
        }
    }

    /**
     * Performs a valence-check for all the atoms in the specified list.
     *
     */
    public void valenceCheck(List<MolAtom> atomList) {
    	if ((this.flags & VALENCE_CHECK) != 0) {
    	    if (atomList == null) {
    	        valenceCheck();
    	    } else {
    	    	for (MolAtom atom : atomList) {
    		        atom.valenceCheck();
    		    }
    		}
		}
    }

	public void qpropCheck(List<MolAtom> atomList) {
		if (atomList == null) {
			for (int i = 0; i < this.atomCount; i++) this.theAtoms[i].qpropCheck();
		} else {
			for (int i = 0; i < atomList.size(); i++) atomList.get(i).qpropCheck();
		}
	}

    public boolean isSimilarTo(final MoleculeGraph object) {
        if (!(object instanceof MoleculeGraph)) {
            return false;
        }
        MoleculeGraph g1 = this.getGraphUnion();
        MoleculeGraph g2 = (object).getGraphUnion();
        if (g1.getAtomCount() != g2.getAtomCount() ||
                g1.getBondCount() != g2.getBondCount()) {
            return false;
        }

        // The atoms are matched greedily: each atom of g1 pairs with the first unused atom of g2
        // that has the same invariant. The first such candidate must also pass the neighbour and
        // property tests, or the whole comparison fails.
        int[] grinv1 = g1.getGrinv(), grinv2 = g2.getGrinv();
        int[][] ector1 = g1.getCtab(), ector2 = g2.getCtab();

        boolean[] done2 = new boolean[grinv2.length];
        for (int i = 0; i < grinv1.length; i++) {
            MolAtom at1 = g1.getAtom(i);
            int j;
            for (j = 0; j < grinv2.length; j++) {
                if (done2[j] || grinv2[j] != grinv1[i]) {
                    continue;
                }
                if (!testGraphInvEqualityInNeighbors(ector1[i], grinv1,
                        ector2[j], grinv2)) {
                    return false;
                }
                MolAtom at2 = g2.getAtom(j);
                if (!at2.haveEqualProperties(at1) ||
                        !at2.haveSimilarBonds(at1)) {
                    return false;
                }
                done2[j] = true;
                break;
            }
            if (j == grinv2.length) {
                return false;
            }
        }
        return true;
    }

    private static boolean testGraphInvEqualityInNeighbors(int[] neighInx,
                                                           int[] grinv,
                                                           int[] neighInx2,
                                                           int[] grinv2) {
        int nc = neighInx.length;
        if (neighInx2.length != nc) {
            return false;
        }
        // The loop counts neighbours of the first atom that can be matched one-to-one by
        // invariant. For example, {5,5,7} against {5,7,5} gives count 3.
        boolean[] done = new boolean[nc];
        int count = 0;
        for (int i = 0; i < nc; i++) {
            int gi = grinv2[neighInx2[i]];
            for (int j = 0; j < nc; j++) {
                if (!done[j] && grinv[neighInx[j]] == gi) {
                    done[j] = true;
                    count++;
                }
            }
        }
        return count == nc;
    }

    /**
     * Returns true if there is one atom in the structure.
     *
     */
    public boolean isAtom() {
        return this.getAtomCount() == 1;
    }

    /**
     * Returns true if there is one bond in the structure.
     *
     */
    public boolean isBond() {
        if (this.getBondCount() == 1) {
            if (this.getAtomCount() == 0) {
                return true;
            }
            if (this.getAtomCount() == 2) {
                MolAtom a1 = this.getAtom(0);
                MolAtom a2 = this.getAtom(1);
                int atno1 = a1.getAtno();
                int atno2 = a2.getAtno();
                int h1 = a1.getImplicitHcount();
                int h2 = a2.getImplicitHcount();
                // A single bond with no atoms, or a plain C–C or any–any pair without implicit H
                // and without query properties, counts as a bare bond.
                if (atno1 == atno2 && (atno1 == 0 || atno1 == 6) && h1 == 0 && h2 == 0 &&
                        !a1.hasQProps() && !a2.hasQProps()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRing() {
        int[][] ctab = getCtab();
        int sz = ctab.length;
        // A ring needs at least 3 atoms, each with exactly two neighbours; the walk below then
        // rejects two or more disjoint cycles.
        if (sz < 3) {
            return false;
        }
        for (int i = 0; i < sz; i++) {
            if (ctab[i].length != 2) {
                return false;
            }
        }
        int j = 0;
        boolean[] was = new boolean[sz];
        was[0] = true;
        // The walk follows unvisited neighbours from atom 0; one cycle visits all atoms in sz-1
        // steps.
        for (int i = 1; i < sz; i++) {
            for (int k = 0; k < 2; k++) {
                int a = ctab[j][k];
                if (!was[a]) {
                    j = a;
                    was[a] = true;
                    break;
                }
            }
        }
        // every atom must have been visited in the previous loop
        for (int i = 0; i < sz; i++) {
            if (!was[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if all atoms have the same graph invariant.
     *
     */
    public boolean isSymmetric() {
        int[] grinv = getGrinv();
        // An empty graph or a graph with one atom counts as symmetric.
        for (int i = 1; i < grinv.length; i++) {
            if (grinv[i] != grinv[0]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty string.
     *
     */
    public String getName() {
        return "";
    }

    public MPropertyContainer properties() {
        return this.propertyContainer;
    }


    /**
     * Revalidates the coordinate-dependent properties.
     */
    public void revalidateCoordDependentProps() {
        this.properties().revalidateCoordDependents();
    }


    /**
     * Returns the number of atoms.
     *
     */
    public int getAtomCount() {
        return this.atomCount;
    }

    /**
     * Returns the number of bonds.
     *
     */
    public int getBondCount() {
        return this.bondCount;
    }

    /**
     * Summarizes the charge values in the structure.
     *
     */
    public int getFormalCharge() {
        int ch = 0;
        for (int i = 0; i < this.getAtomCount(); i++) {
            ch = ch + this.getAtom(i).getCharge();
        }
        return ch;
    }

    /**
     * Returns the formal charge summed <i>atom-wise</i>.
     */
    public int getTotalCharge() {
        return getFormalCharge();
    }


    /**
     * Returns true if the structure contains actual atoms instead of
     * references.
     *
     */
    protected boolean isRealAtomParent() {
        return true;
    }

    /**
     * Returns the i-th atom of this MoleculeGraph.
     *
     * @param i the index of the atom
     * @return the atom itself.
     */
    public MolAtom getAtom(int i) {
        // Only the upper bound is checked here; a negative index fails in the array access itself.
        if (i >= this.getAtomCount())
            throw new ArrayIndexOutOfBoundsException(i);
        return this.theAtoms[i];
    }

    /**
     * Returns the i-th bond of this MoleculeGraph.
     *
     * @param i the index of the bond
     * @return bond the bond itself.
     */
    public MolBond getBond(int i) {
        if (i >= this.getBondCount())
            throw new ArrayIndexOutOfBoundsException(i);
        return this.theBonds[i];
    }

    /**
     * Sets the i-th atoms of this MoleculeGraph to <tt>atom</tt>
     * ( propagates the <tt>resetCtab()</tt> call up in the
     * hierarchic tree).
     *
     * @param i    the index of the atom
     * @param atom the atom.
     */
    public void setAtom(int i, MolAtom atom) {
        this.setAtom0(i, atom);
        this.resetCtab();
    }

    /**
     * Inserts a space for a new atom into the atom array of
     * the MoleculeGraph at the specified index, and adds the atom:
     * atoms with index greater or equal to i will have
     * their index attribute incremented by one.
     * ( propagates the <tt>resetCtab()</tt> call up in the
     * hierarchic tree).
     *
     * @param i    the index of the atom
     * @param atom the atom.
     */
    public final void insertAtom(int i, MolAtom atom) {
        this.insertNullAtoms(i, 1);
        this.setAtom(i, atom);
    }

    /**
     * Inserts empty atom spaces.
     * Does not call <tt>resetCtab</tt>
     * if <tt>number is 0</tt>.
     *
     * @param ix     the index of the atoms
     * @param number the number to insert.
     */
    protected void insertNullAtoms(int ix, int number) {
        if (number < 0)
            throw new IllegalArgumentException("cannot insert " + number + " atoms");
        if (number == 0)
            return;

        if (atomCount + number > theAtoms.length) {
            // The new array has no spare capacity beyond the inserted slots.
            MolAtom[] temp = new MolAtom[this.atomCount + number];
            System.arraycopy(theAtoms, 0, temp, 0, ix);
            System.arraycopy(theAtoms, ix, temp, ix + number, atomCount - ix);
            theAtoms = temp;
        } else {
            System.arraycopy(theAtoms, ix, theAtoms, ix + number,
                    this.atomCount - ix);
            for (int i = ix; i < ix + number; i++)
                theAtoms[i] = null;
        }
        atomCount += number;
        // Only atoms owned by this graph have their cached index shifted.
        for (int i = ix + number; i < this.atomCount; i++) {
            MolAtom a = this.getAtom(i);
            if (a != null && a.getParent() == this)
                a.index += number;
        }
        resetCtab();
    }

    /**
     * Inserts a space for a new bond into the bond array of
     * the MoleculeGraph at the specified index, and adds the bond there:
     * bonds with index greater or equal to i will have their
     * index attributes incremented by one.
     * ( propagates the <tt>resetCtab()</tt> call up in the
     * hierarchic tree).
     *
     * @param i    the index of the bond
     * @param bond the bond to insert into the specified index
     */
    public final void insertBond(int i, MolBond bond) {
        this.insertNullBonds(i, 1);
        this.setBond(i, bond);
    }

    /**
     * Inserts a bond into this MoleculeGraph right after the nearest
     * preceding bond of <tt>b2</tt> that is already in this graph.
     * If <tt>b</tt> is not in <tt>b2</tt>, it is simply added.
     *
     * @param b the bond to insert
     * @param b2 the reference bond order
     */
    public void insertBondInOrder(MolBond b, MolBond[] b2) {
        int indx = -1;
        for (int i = 0; i < b2.length; i++) {
            if (b == b2[i]) {
                indx = i;
                break;
            }
        }
        if (indx < 0) {
            this.add(b);
            return;
        }

        int index = indx;

        // The bond is placed right after the nearest earlier bond of b2 that is present; if none
        // is present, it goes first.
        while (index > 0) {
            index--;

            int m = indexOf(b2[index]);
            if (m >= 0) {
                this.insertBond(m + 1, b);
                return;
            }
        }
        this.insertBond(0, b);
    }

    /**
     * Inserts empty bond spaces.
     * Does not call <tt>resetCtab</tt>
     * if <tt>n</tt> = 0.
     *
     * @param n the number of empty bonds to insert
     * @param i the index of the bond
     */
    protected void insertNullBonds(int i, int n) {
        if (n < 0)
            throw new IllegalArgumentException("cannot insert " + n + " bonds");
        if (n == 0)
            return;

        if (bondCount + n > theBonds.length) {
            MolBond[] temp = new MolBond[this.bondCount + n];
            System.arraycopy(theBonds, 0, temp, 0, i);
            System.arraycopy(theBonds, i, temp, i + n, bondCount - i);
            theBonds = temp;
        } else {
            System.arraycopy(theBonds, i, theBonds, i + n,
                    this.bondCount - i);
            for (int k = i; k < i + n; k++)
                theBonds[k] = null;
        }
        bondCount += n;
        for (int k = i + n; k < this.bondCount; k++) {
            MolBond b = this.getBond(k);
            if (b != null && b.getParent() == this)
                b.setIndex(b.getIndex() + n);
        }
        resetCtab();
    }

    /**
     * Sorts the bonds of this MoleculeGraph so that their order
     * follows the order of the bonds in <tt>b2</tt>.
     *
     * @param b2 the reference bond order
     */
    public void sortBondsAccordingTo(MolBond[] b2) {
        boolean m = false;
        for (int nn = 0; nn < this.bondCount; nn++) {
            MolBond b = this.theBonds[nn];
            // A bond that is not found in b2 ranks MAX_VALUE and so sorts last.
            int sm = Integer.MAX_VALUE;
            for (int i = 0; i < b2.length; i++) {
                if (b.equals(b2[i])) {
                    sm = i;
                    break;
                }
            }
            // This is a selection sort with swaps. Cached indexes are fixed only for owned bonds,
            // and caches are reset only when something moved.
            for (int inx2 = nn + 1; inx2 < this.bondCount; inx2++) {
                MolBond b2n = this.theBonds[inx2];
                int sm2 = Integer.MAX_VALUE;
                for (int i = 0; i < b2.length; i++) {
                    if (b2n.equals(b2[i])) {
                        sm2 = i;
                        break;
                    }
                }
                if (sm > sm2) {
                    this.theBonds[nn] = b2n;
                    this.theBonds[inx2] = b;
                    if (b2n.getParent() == this) {
                        b2n.setIndex(nn);
                    }
                    if (b.getParent() == this) {
                        b.setIndex(inx2);
                    }
                    b = b2n;
                    sm = sm2;
                    m = true;
                }
            }
        }
        if (m) {
            this.resetCtab();
        }
    }


    /**
     * Returns an array of the atoms of the graph union.
     * Use <tt>MolAtom.clone()</tt> for every
     * atom to copy the structure.
     */
    public MolAtom[] getAtomArray() {
        final MoleculeGraph h = this.getGraphUnion();
        MolAtom[] a = new MolAtom[h.getAtomCount()];
        for (int i = 0; i < a.length; i++)
            a[i] = h.getAtom(i);
        return a;
    }

    /**
     * Returns an array of the bonds of the graph union.
     * Use <tt>bond.clone()</tt> for every
     * bond to copy the structure.
     */
    public MolBond[] getBondArray() {
        final MoleculeGraph h = this.getGraphUnion();
        MolBond[] b = new MolBond[h.getBondCount()];
        for (int i = 0; i < b.length; i++)
            b[i] = h.getBond(i);
        return b;
    }

    /**
     * Returns the list of bonds stored by the first <tt>n</tt> atoms
     * of <tt>a</tt> whose other endpoint is also among them.
     *
     */
    protected static List<MolBond> getBondList(final MolAtom[] a,
            final int n) {
        List<MolBond> temp = new ArrayList<MolBond>();
        for (int i = 0; i < n; i++) {
            MolAtom at = a[i];
            int bc = at.bondCount;
            MolBond[] bonds = at.theBonds;
            for (int j = 0; j < bc; j++) {
                MolBond mb = bonds[j];
                // A bond is kept only if its other endpoint is among the first n atoms; contains()
                // makes the list quadratic but free of duplicates.
                if (!temp.contains(mb) &&
                        findInArray(a, null, n, mb.getOtherAtom(at)) >= 0) {
                    temp.add(mb);
                }
            }
        }
        return temp;
    }

    /**
     * Calculates the geometrical center of the atoms.
     *
     * @param center the DPoint3 to store the results in.
     */
    public void calcCenter(final DPoint3 center) {
        double x, y, z;
        x = y = z = 0.0;
        final MoleculeGraph h = getGraphUnion();
        final int n = h.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = h.getAtom(i);
            x += atom.xCoordinate;
            y += atom.yCoordinate;
            z += atom.zCoordinate;
        }
        // An empty graph gives the origin as its centre instead of dividing by zero.
        if (n != 0) {
            center.x = x / (double) n;
            center.y = y / (double) n;
            center.z = z / (double) n;
        } else {
            center.x = 0;
            center.y = 0;
            center.z = 0;
        }
    }

    /**
     * Enclosing rectangle for the molecule.
     *
     * @return <tt>(dx, dy, dz)</tt>, where <tt>dx = xmax-xmin</tt> etc.
     */
    public DPoint3 calcOutRect() {
        DPoint3 ret = new DPoint3();
        calcOutRect(ret);
        return ret;
    }

    /**
     * Enclosing rectangle for the molecule.
     * Sets the components of <tt>e</tt> to <tt>(dx, dy, dz)</tt>,
     * where <tt>dx = xmax-xmin</tt> etc.
     */
    public void calcOutRect(final DPoint3 e) {
        double xmin, xmax, ymin, ymax, zmin, zmax;
        xmin = Double.MAX_VALUE;
        xmax = -Double.MAX_VALUE;
        ymin = Double.MAX_VALUE;
        ymax = -Double.MAX_VALUE;
        zmin = Double.MAX_VALUE;
        zmax = -Double.MAX_VALUE;
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = this.getAtom(i);
            double x = a.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = a.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
            double z = a.getZ();
            zmin = Math.min(z, zmin);
            zmax = Math.max(z, zmax);
        }
        // For an empty graph the extents become -MAX_VALUE - MAX_VALUE, which overflows to
        // negative infinity.
        e.x = xmax - xmin;
        e.y = ymax - ymin;
        e.z = zmax - zmin;
    }

    /**
     * Returns the center of the enclosing rectangle of the molecule.
     */
    public DPoint3 calcOutRectCenter() {
        DPoint3 ret = new DPoint3();
        calcOutRectCenter(ret);
        return ret;
    }

    /**
     * Sets the coordinates of the specified point to the center
     * of the enclosing rectangle of the molecule.
     */
    public void calcOutRectCenter(final DPoint3 e) {
        double xmin = 0.0, xmax = 0.0, ymin = 0.0, ymax = 0.0, zmin = 0.0, zmax = 0.0;
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = this.getAtom(i);
            // The last atom seeds the min and max values because the loop runs backwards.
            if (i == this.getAtomCount() - 1) {
                xmin = xmax = a.getX();
                ymin = ymax = a.getY();
                zmin = zmax = a.getZ();
            } else {
                if (a.getX() < xmin)
                    xmin = a.getX();
                if (a.getX() > xmax)
                    xmax = a.getX();
                if (a.getY() < ymin)
                    ymin = a.getY();
                if (a.getY() > ymax)
                    ymax = a.getY();
                if (a.getZ() < zmin)
                    zmin = a.getZ();
                if (a.getZ() > zmax)
                    zmax = a.getZ();
            }
            // The midpoint is written on every iteration; for an empty graph e is left unchanged.
            e.x = (xmax + xmin) / 2.0;
            e.y = (ymax + ymin) / 2.0;
            e.z = (zmax + zmin) / 2.0;
        }
    }

    public DPoint3 calcCenter() {
        DPoint3 p = new DPoint3();
        calcCenter(p);
        return p;
    }

    /**
     * Returns the width of the molecule.
     */
    public double calcWidth() {
        double xmin, xmax;
        xmin = Double.MAX_VALUE;
        xmax = -Double.MAX_VALUE;
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = this.getAtom(i);
            double x = a.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
        }
        return xmax - xmin;
    }

    /**
     * Returns the height of the molecule.
     */
    public double calcHeight() {
        double ymin, ymax;
        ymin = Double.MAX_VALUE;
        ymax = -Double.MAX_VALUE;
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = this.getAtom(i);
            double y = a.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }
        return ymax - ymin;
    }


    /**
     * Returns the desired length of a bond,
     * considering also the dimension
     * of this object.
     *
     * @param atno1 the atomic number of the first atom
     * @param atno2 the atomic number of the second atom
     * @param type the bond type
     */
    public double getDesiredLength(final int atno1, final int atno2,
                                   final int type) {
        return MolBond.desiredLength(atno1, atno2, type, this.getDim());
    }

    /**
     * Returns the desired length of a bond,
     * considering also the dimension
     * of this object.
     *
     * @param b the bond to compute the length for
     */
    public double getDesiredLength(MolBond b) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        if (a1 == null || a2 == null) {
            return 0;
        }
        return this.getDesiredLength(a1.getAtno(), a2.getAtno(), b.getType());
    }

    /**
     * Returns the median of the normalized bond lengths.
     *
     * @return the typical bond length
     */
    public double bondlength() {
        int bcount = this.bondCount;
        if (bcount == 0 || this.getDim() == 0) {
            // 1.54 is the reference C–C length. An empty graph or dimension 0 returns it directly.
            return 1.54;
        }

        double[] lengtharray = new double[4 * bcount];
        int count = 0;

        for (int i = 0; i < bcount; i++) {
            MolBond b = theBonds[i];
            int atno1, atno2, type;
            atno1 = b.getAtom1().getAtno();
            atno2 = b.getAtom2().getAtno();
            type = b.getType();

            double d = b.getLength();
            if (d != 0) {
                // Each length is normalised to the C–C scale. For example, a bond whose desired
                // length is 1.0 and whose actual length is 0.5 gives 0.77.
                d = d * (1.54 / this.getDesiredLength(atno1, atno2, type));
                lengtharray[count] = d;
                // A C–C bond is inserted four times, which weights the median toward carbon
                // skeletons.
                boolean cc = atno1 == 6 && atno2 == 6; // C-C bonds count four times
                if (cc) {
                    lengtharray[count + 1] = d;
                    lengtharray[count + 2] = d;
                    lengtharray[count + 3] = d;
                }
                // Insertion sort keeps lengtharray ascending; the new value is already written at
                // the end in case it is the largest.
                for (int j = 0; j < count; j++) {
                    if (d < lengtharray[j]) {
                        System.arraycopy(lengtharray, j,
                                lengtharray, (cc ? j + 4 : j + 1),
                                count - j);
                        lengtharray[j] = d;
                        if (cc) {
                            lengtharray[j + 1] = d;
                            lengtharray[j + 2] = d;
                            lengtharray[j + 3] = d;
                        }
                        break;
                    }
                }
                count += (cc ? 4 : 1);
            }
        }
        // Median of the sorted values: with count=4, (a[1]+a[2])/2. If every bond has length 0,
        // count is 0 and a[0] (which is 0) is returned.
        int n = count >> 1;
        return (count & 1) == 0 && n > 0 ?
                (lengtharray[n - 1] + lengtharray[n]) / 2.0 :
                lengtharray[n];
    }

    /**
     * Returns the origin of this object.
     *
     * @return the point representing the origin of this object.
     */
    public DPoint3 getLocation() {
        return new DPoint3(this.orix, this.oriy, this.oriz);
    }

    /**
     * Sets the origin of this object to the (x,y,z) coordinates of a given
     * point.
     */
    public void setLocation(final DPoint3 p) {
        this.orix = p.x;
        this.oriy = p.y;
        this.oriz = p.z;
    }

    /**
     * Moves this object so that its origin is at <tt>p.</tt>
     */
    public void moveTo(DPoint3 p) {
        CTransform3D trans = new CTransform3D();
        trans.setTranslation(p.x - this.orix,
                p.y - this.oriy,
                p.z - this.oriz);
        this.transform(trans);
    }

    /**
     * Transforms the molecule using a transformation matrix.
     */
    public void transform(CTransform3D tr) {
        // A negative 2D determinant means a mirroring transform.
        this.transform(tr, tr.determinant2D() < 0);
    }

    /**
     * Transforms the molecule; if <tt>mirror</tt> is true, the grinv
     * counters are reset as well.
     */
    public void transform(CTransform3D tr, final boolean mirror) {
        // A 3D transform promotes a 1D or 2D graph to 3D.
        if (this.getDim() < 3 && tr.is3d())
            this.setDim(3);

        DPoint3 p = this.getLocation();
        tr.transform(p);
        this.orix = p.x;
        this.oriy = p.y;
        this.oriz = p.z;

        for (int i = 0; i < atomCount; i++) {
            theAtoms[i].transform(tr, mirror);
        }

        // swap up and down wedges
        if (tr.m22 < 0) {
            for(int bi = 0; bi < this.bondCount; ++bi) {
                MolBond b = this.theBonds[bi];
                int fl = b.getFlags();
                if((fl & 0x30) == 16) {
                    b.setFlags(32, 48);
                } else if((fl & 0x30) == 32) {
                    b.setFlags(16, 48);
                }
            }
        }

        this.propertyContainer.transform(tr);

        // Mirroring inverts chirality, so the grinv caches up the tree are invalidated.
        if (mirror)
            this.resetGrinvInParents();
    }

    /**
     * Returns the array of coordinates of atoms in this structure.
     */
    public DPoint3[] getPoints() {
        DPoint3[] pp = new DPoint3[this.atomCount];
        for (int i = 0; i < pp.length; i++) {
            pp[i] = this.theAtoms[i].getLocation();
        }
        return pp;
    }

    /**
     * Returns the enclosing cube for this molecule.
     * The enclosing cube is defined by two points (cube diagonal points),
     * one that has the minimum x,y,z coordinates (<tt>cube[0]</tt>) and one that
     * has the maximum x,y,z coordinates.
     */
    public DPoint3[] getEnclosingCube() {
        DPoint3[] cube = new DPoint3[2];
        // Needs at least one atom; an empty graph fails at theAtoms[0].
        DPoint3 p = this.theAtoms[0].getLocation();
        cube[0] = new DPoint3(p);
        cube[1] = new DPoint3(p);
        for (int i = 1; i < this.atomCount; i++) {
            p = this.theAtoms[i].getLocation();
            cube[0].x = (p.x < cube[0].x) ? p.x : cube[0].x;
            cube[0].y = (p.y < cube[0].y) ? p.y : cube[0].y;
            cube[0].z = (p.z < cube[0].z) ? p.z : cube[0].z;
            cube[1].x = (p.x > cube[1].x) ? p.x : cube[1].x;
            cube[1].y = (p.y > cube[1].y) ? p.y : cube[1].y;
            cube[1].z = (p.z > cube[1].z) ? p.z : cube[1].z;
        }
        return cube;
    }

    /**
     * Makes an exact copy of this MoleculeGraph object.
     * @param newG   the object to copy the contents into.
     */
    public void clonecopy(MoleculeGraph newG) {

        if (this.parentGraph == null) {
            newG.superGraph = newG;
            newG.parentGraph = null;
        }

        // A dropped bond (true result) means the cached tables no longer describe the copy, so
        // none of them are copied.
        boolean sgroupFound = clonecopyMoleculeGraphWithoutSgroups(null, this.theBonds, this.bondCount, newG);

        if (this.ctab != null && !sgroupFound) {
            newG.ctab = new int[this.ctab.length][];
            for (int i = 0; i < this.ctab.length; ++i) {
                newG.ctab[i] = new int[this.ctab[i].length];
                System.arraycopy(this.ctab[i], 0, newG.ctab[i], 0, this.ctab[i].length);
            }
        }

        // the cached tables are only valid if no bond was dropped
        if (this.btab != null && !sgroupFound) {
            newG.btab = BondTable.cloneBondTable(this.btab);
        }

        if (this.gearch != null && !sgroupFound) {
            newG.gearch = this.gearch.cloneMoleculeGraphGearch(newG, sgroupFound);
        }

        newG.grinvCC = this.grinvCC;
        newG.orix = this.orix;
        newG.oriy = this.oriy;
        newG.oriz = this.oriz;

        // Properties whose value is this graph are collected so the clone can repoint them at
        // itself.
        Set<MProp> selfpp = new HashSet<MProp>();
        for (MProp mproper : propertyContainer.getPropList()) {
            if (isSelfReference(mproper)) {
                selfpp.add(mproper);
            }
        }
        newG.propertyContainer = this.propertyContainer.clonePropertyContainer(selfpp);

        // fix up the self reference properties on the clone
        for (MProp prop : selfpp) {
            newG.fixSelfReferringProperty(prop);
        }


        // The molecule link is set last, because clonePropertyContainer returns a container that
        // is not linked yet.
        newG.propertyContainer.molecule = newG;
    }

    /**
     * Makes a copy of the selected atoms of this Moleculegraph object.
     *
     * @param selectedAtoms an integer array of selected atom indices. Only this atoms are copied
     * @param newG   the Moleculegraph to copy the contents into
     */
    public void clonecopy(int[] selectedAtoms, MoleculeGraph newG) {
        clonecopyMoleculeGraphWithoutSgroups(selectedAtoms, null, 0, newG);
    }

    /**
     * Copies the atoms and bonds into <tt>newG</tt>.
     *
     * @param selectedAtoms if null, all the atoms are copied
     * @param bonds  bonds to copy; if null, the bonds between the copied atoms are used
     * @param newG
     * @return true if some atom bonds were not copied
     */

    protected boolean clonecopyMoleculeGraphWithoutSgroups(int[] selectedAtoms, MolBond bonds[], int bondCount, MoleculeGraph newG) {
        int atomcount;
        newG.atomCount = 0;
        if (selectedAtoms != null) {
            atomcount = selectedAtoms.length;
            newG.theAtoms = new MolAtom[atomcount];
            for (int i = 0; i < atomcount; i++) {
                this.addAtomCloneTo(this.theAtoms[selectedAtoms[i]], newG);
            }
        } else {
            atomcount = this.atomCount;
            newG.theAtoms = new MolAtom[atomcount];
            for (int i = 0; i < atomcount; i++) {
                this.addAtomCloneTo(this.theAtoms[i], newG);
            }
        }

        if (bonds == null) {
            List<MolBond> bb = MoleculeGraph.getBondList(toAtomArray(selectedAtoms), atomcount);
            bonds = new MolBond[bb.size()];
            bb.toArray(bonds);
            bondCount = bonds.length;
        }

        newG.theBonds = new MolBond[bondCount];
        newG.bondCount = 0;

        for (int i = 0; i < bondCount; i++) {
            MolBond b = (MolBond) bonds[i].clone();
            newG.addBond0(b);
        }

        boolean sgroupFound = false;
        if (selectedAtoms != null) {
            for (int i = 0; i < atomcount; i++) {
                // The copied atoms still reference the original bonds; here they are swapped for
                // the clones at the same positions.
                sgroupFound |= fixAtomBondRefs(this.theAtoms[selectedAtoms[i]], newG.theAtoms[i], newG,// doesn't touch newG's ctab, btab, grinvCC
                        bonds, bondCount);
            }
        } else {
            for (int i = 0; i < atomcount; i++) {
                sgroupFound |= fixAtomBondRefs(this.theAtoms[i], newG.theAtoms[i], newG, bonds, bondCount);// doesn't touch newG's ctab, btab, grinvCC
            }
        }

        newG.ctab = null;
        newG.btab = null;
        newG.incGrinvCC();

        if (newG.gearch != null) {
            newG.gearch.setGrinvOptions(0);
        }

        newG.orix = 0;
        newG.oriy = 0;
        newG.oriz = 0;
        newG.flags = this.flags;
        newG.parityModule = null;
        newG.aromataModule = null;
        newG.lonePairCounts = null;
        newG.lonePairCountsGrinvCC = 0;
        newG.explicitLonePairCounts = null;

        if (newG.propertyContainer != null) {
            newG.propertyContainer.molecule = newG;
        }

        return sgroupFound;
    }


    private boolean fixAtomBondRefs(final MolAtom a1,
                                    final MolAtom a2,
                                    final MoleculeGraph newG,
                                    MolBond bonds[], int bondCount) {
        boolean sgroupFound = false;
        for (int i = a1.bondCount - 1; i >= 0; i--) {
            MolBond bb1 = a1.theBonds[i];
            int bi; // bond index
            // When copying the full bond array, indexOf is used; otherwise a linear search is
            // done. A bond that is not found is removed from the copy.
            if ((bonds == this.theBonds) && (bondCount == this.bondCount)) {
                bi = this.indexOf(bb1);
            } else {
                bi = findInArray(bonds, null, bondCount, bb1);
            }

            if (bi >= 0) {
                MolBond bb2 = newG.theBonds[bi];
                a2.theBonds[i] = bb2;
                if (bb2.getAtom1() == a1) {
                    bb2.setAtom1(a2);
                }
                if (bb2.getAtom2() == a1) {
                    bb2.setAtom2(a2);
                }
            } else {
                a2.removeBond(i);
                sgroupFound = true;
            }
        }
        return sgroupFound;
    }

    protected static final int findInArray(Object[] a, int ix[], int n, Object elem) {
        if (ix == null) {
            for (int i = 0; i < n; i++) if (a[i] == elem) return i;
        } else {
            for (int i = 0; i < n; i++) if (a[ix[i]] == elem) return i;
        }
        return -1;
    }


    private void addAtomCloneTo(MolAtom atom, MoleculeGraph newG) {
        MolAtom a = (MolAtom) atom.clone();
        // The bond list is copied shallowly here; fixAtomBondRefs later replaces entries with
        // cloned bonds.
        a.bondCount = atom.bondCount;
        a.theBonds = new MolBond[atom.bondCount];
        System.arraycopy(atom.theBonds, 0, a.theBonds, 0, atom.bondCount);
        newG.addAtom0(a);
    }

    private MolAtom[] toAtomArray(int[] selectedAtoms) {
        if (selectedAtoms == null) {
            // Returns the live array, whose length may exceed atomCount; callers pass the count
            // separately.
            return this.theAtoms;
        } else {
            MolAtom[] atomArray;
            if (selectedAtoms == null) {
                int atomcount = this.atomCount;
                atomArray = new MolAtom[atomcount];
                System.arraycopy(this.theAtoms, 0, atomArray, 0, atomcount);
            } else {
                int atomcount = selectedAtoms.length;
                atomArray = new MolAtom[atomcount];
                for (int i = 0; i < atomcount; i++) {
                    atomArray[i] = this.theAtoms[selectedAtoms[i]];
                }
            }

            return atomArray;
        }
    }

    /**
     * Some kind of shallow copy.
     * Changes in a molecule's list of atoms and bonds do
     * not become noticeable in the other.
     */
    public void clonelesscopy(MoleculeGraph newG) {
        if (this.parentGraph == null) {
            newG.superGraph = newG;
        }

        newG.theAtoms = new MolAtom[this.atomCount];
        newG.atomCount = this.atomCount;
        System.arraycopy(this.theAtoms, 0, newG.theAtoms, 0, this.atomCount);

        newG.theBonds = new MolBond[this.bondCount];
        newG.bondCount = this.bondCount;
        System.arraycopy(this.theBonds, 0, newG.theBonds, 0, this.bondCount);

        // The cached tables are shared, not copied, so neither graph may mutate them in place.
        newG.ctab = this.ctab;

        newG.btab = this.btab;

        if (this.gearch != null) {
            newG.regenGearch();
            this.gearch.clonelesscopy(newG.gearch);
        }

        newG.grinvCC = this.grinvCC;
        newG.orix = this.orix;
        newG.oriy = this.oriy;
        newG.oriz = this.oriz;
        newG.flags = this.flags;
        newG.parityModule = this.parityModule;
        newG.aromataModule = this.aromataModule;
        newG.lonePairCounts = null;
        newG.lonePairCountsGrinvCC = 0;
        newG.explicitLonePairCounts = null;
        // The property container is shared and its back reference moves to newG.
        newG.propertyContainer = this.propertyContainer;
        newG.propertyContainer.molecule = newG;
    }

    public final boolean hasSelfReferringProperty() {
        for (MProp p : propertyContainer.getPropList()) {
            if (isSelfReference(p))  return true;
        }

        return false;
    }

    public boolean isSelfReference(MProp propertyValue) {
        return propertyValue.getPropValue() == this;
    }

    /**
     * Fixes a property of a clone that referenced the original graph.
     * Does nothing here.
     *
     * @return value is true, if property has to be removed
     */
    protected boolean fixSelfReferringProperty(MProp prop) {
        return false;
    }

    public String toString() {
        String s = super.toString();
        int k = s.lastIndexOf('.');
        if (k >= 0)
            s = s.substring(k + 1);
        StringBuffer b = new StringBuffer(s);
        int alen = this.atomCount, blen = this.bondCount;
        if (alen == 1 && blen == 0) {
            b.append('[').append(this.getAtom(0)).append(']');
        } else if (alen != 0 || blen != 0) {
            b.append('[');
            boolean f = true;
            if (alen != 0) {
                b.append(alen).append("a,");
                f = false;
            }
            if (blen != 0) {
                b.append(blen).append("b,");
                f = false;
            }
            if (!f)
                b.setLength(b.length() - 1);
            b.append(']');
        }
        return b.toString();
    }

    /**
     * Creates a copy of this graph using clonecopy.
     */
    public Object clone() {
        // A root graph gets a new root copy; a nested graph's copy hangs under the same
        // superGraph.
        MoleculeGraph g = new MoleculeGraph(this.superGraph == this ? null : this.superGraph,
                atomCount, bondCount);
        clonecopy(g);
        return g;
    }


    /**
     * Returns the parity type of the given atom.
     * <ul>
     * <li>1 -> tetrahedral</li>
     * <li>2 -> CT</li>
     * <li>0 -> NONE</li>
     * </ul>
     */
    public int getParityType(int atom) {
        MolAtom a = this.getAtom(atom);
        // Hydrogens never carry parity. Two double bonds mean C,T type (2); three or four bonds
        // mean tetrahedral (1).
        if (a.getAtno() == 1) return 0;
        int bc = a.getBondCount();
        if (bc == 2) {
            for (int i = 0; i < bc; i++) {
                if (a.getBond(i).getType() != 2) {
                    return 0;
                }
            }
            return 2;
        } else if (bc == 3 || bc == 4) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the parity of the given atom calculated by the Parity module.
     */
    public int getParity(final int atom) {

        if (this.parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }

        // The Parity module result is recomputed when its stored grinvCC is not the current one.
        if (isParityRecalculationNeeded())
            this.parityModule.modfunc(this);
        this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        return ((Integer) this.parityModule.modfunc(new int[]{1, atom})).intValue();
    }


    /**
     * Returns the local parity of the atom, extracted from the coordinates
     * if possible.
     * Returns 0 if there is no parity for the atom, or
     * the atom has a wrong topology.
     */
    public int getLocalParity(final int atom) {
        final int parityType = getParityType(atom);
        final MolAtom a = this.getAtom(atom);
        if (parityType == 1) {
            // topological limit to have parity:
            final int atno = a.getAtno();
            final int bcount = a.getBondCount();
            final int h = a.getImplicitHcount();
            if (h > 1) return 0;
            // A three-bond centre qualifies with one implicit H, or without one for S, P, or an N
            // whose doubled bond-order sum is 6; any four-bond centre passes.
            if ((bcount == 3 && h == 0 &&
					!(atno == 16 || atno == 15 ||
					(atno == 7 && (a.twicesumbonds(true, false) == 6)))
				) || (bcount != 3 && bcount != 4)) return 0;

            final boolean pnics = atno == 16 || atno == 15;
            int bdhcount = 0;
            int dbcount = 0;
            int bdcount = 0;
            for (int bi = bcount - 1; bi >= 0; bi--) {
                MolAtom na = a.getLigand(bi);
                if (na.getAtno() == 1 && na.getMassno() == 0)
                    ++bdhcount;
                MolBond b = a.getBond(bi);
                int bt = b.getType();
                if (bt == 2) {
                    dbcount++;
                    if (pnics) {
                        na = a.getLigand(bi);
                        if (dbcount > 1 || (na.getBondCount() != 1 && na.getCharge() == 0)) {
                            return 0;
                        }
                    }
                } else if (bt > 2)
                    return 0;

                int stereo = b.getFlags();
                if ((stereo & 0x30) == 48 &&
                        b.getAtom1() == a)
                    return 3;
                if ((stereo & 0x30) != 0)
                    ++bdcount;
            }

            // In 2D a stereocentre needs at least one wedge.
            if (this.getDim() == 2 && bdcount == 0) {
                return 0;
            }
            if (bdhcount + h > 1) return 0;

            int plpcount = this.getExplicitLonePairCount(atom);
            if (plpcount > 1) return 0;


            if (this.getDim() == 0) {
                // In dimension 0 the stored atom flags are used as the parity.
                return getAtom(atom).getFlags() & 7;
            } else {
                if (parityModule == null) {
                    parityModule = (MarvinModule) MarvinModule.load("Parity", null);
                }
                this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
                Object[] args = new Object[3];
                args[0] = this;
                args[1] = a;
                args[2] = new Integer(parityType);

                int val = ((Integer) parityModule.modfunc(args)).intValue();
                // A computed 3 (unknown) is reported as no parity.
                return val == 3 ? 0 : val;
            }
        } else if (parityType == 2) {
            Object[] args = new Object[3];
            args[0] = this;
            args[1] = a;
            args[2] = new Integer(parityType);
            if (parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            }
            this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
            return ((Integer) parityModule.modfunc(args)).intValue();
        }
        return 0; // unknown parity
    }


    /**
     * Stores the indicated parity value as parity property
     * for the atom.
     *
     * @param atom
     * @param parity
     * @return true if parity is set.
     */
    public boolean setParity(final int atom, final int parity) {
        return setParity(2, atom, parity);
    }

    /**
     * Transforms the internal structure and sets parities
     * so that the resulting structure corresponds to the input parities.
     *
     * @see #useOnlyFirstAtomInStereoCalculation(boolean)
     */
    public boolean setParity(int[] parity) {
        return setParity(parity, true);
    }


    /**
     * Sets the parities of all atoms.
     *
     * @param parity
     * @param separate
     * @return true if parity is set.
     * @see #setParity(int[] parity)
     */
    public boolean setParity(final int[] parity, boolean separate) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }

	    filterParroty:
        {
	        // Shortcut for large 1D or 2D graphs: if all requested parities are 0, they are
	        // cleared in one call.
	        if (this.getDim() < 3 && this.getAtomCount() > 100) {
	            int i;
	            for (i = parity.length - 1; i >= 0; --i) {
	                if (parity[i] != 0) {
	                    break filterParroty;
	                }
	            }
	            // all parities are zero: clear them in one step
	            this.parityModule.modfunc(new Object[]{this, null});
		        return true;
	        }
	    }
        this.parityModule.modfunc(this);
        int[] args = new int[parity.length + 1];
        // Commands 8 and 6 select the separate or combined parity setting in the Parity module.
        if (separate)
            args[0] = 8;
        else
            args[0] = 6;
        this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
        System.arraycopy(parity, 0, args, 1, parity.length);

        return ((Boolean) this.parityModule.modfunc(args)).booleanValue();
    }

    private final boolean setParity(final int what, final int atom, final int parity) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        this.parityModule.modfunc(this);
        this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
        int[] parr = new int[3];
        parr[0] = what;
        parr[1] = atom;
        parr[2] = parity;
        return ((Boolean) this.parityModule.modfunc(parr)).booleanValue();
    }


    /**
     * Sets local parities through the Parity module.
     * Returns false if <tt>useOnlyFirstAtomInStereoCalculation</tt> is off.
     */
    public boolean setLocalParity(int[] values, final boolean is2D) {
        return this.setLocalParity(null, values, is2D);
    }

    public boolean setLocalParity(int[] values, int[] ligandIdxes, final boolean is2D) {
        if (!this.useOnlyFirstAtomInStereoCalculation) return false;
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        Object[] parr = new Object[4];
        parr[0] = this;
        parr[1] = new Boolean(is2D);
        parr[2] = values;
        parr[3] = ligandIdxes;
        this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
        return ((Boolean) this.parityModule.modfunc(parr)).booleanValue();
    }


    /**
     * Returns the chirality of the given atom.
     *
     */
    public int getChirality(int atom) {
        // Fewer than 4 atoms can have no chiral centre.
        if (this.getAtomCount() < 4) return 0;
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }

        if (isParityRecalculationNeeded()) {
            this.parityModule.modfunc(this);
        }

        this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

        return ((Integer) this.parityModule.modfunc(new int[]{3, atom})).intValue();
    }

    /**
     * Sets the chirality of the atom. Returns true if there is enough
     * information to set.
     *
     */
    public boolean setChirality(final int atom, final int chirality) {
        if (parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }

        this.parityModule.modfunc(this);

        return setParity(4, atom, chirality);
    }

    /**
     * Returns the stereo value of a double bond given by atom indices.
     *
     * @param ligA index of the ligand on the first endpoint.
     * @param at1  index of an endpoint of the stereobond
     * @param at2  index of the other endpoint of the stereobond
     * @param ligB index of the ligand on the second endpoint.
     * @return 0 if the bond cannot be a stereo bond
     */
    public int getStereo2(final int ligA, final int at1,
                           final int at2, final int ligB) {
        btab = this.getBondTable();
        int bi = btab.getBondIndex(at1, at2);
        if (bi >= 0) {
            MolBond bond = this.getBond(bi);
            if (MolBond.CAN_BE_CTDOUBLE[bond.getType()] || bond.isConjugated()) {
                MolAtom lA = this.getAtom(ligA),
                        lB = this.getAtom(ligB);
                // The ligands are swapped when the bond is stored reversed, so ligA is always on
                // getAtom1's side.
                if (bond.getAtom1() == this.getAtom(at2)) {
                    return getStereo2(bond, lB, at2, at1, lA);
                } else {
                    return getStereo2(bond, lA, at1, at2, lB);
                }
            }
        }
        return 0;
    }


    /**
     * Returns the stereo value of a double bond.
     *
     * @param a1 the ligand atom on the first endpoint.
     * @param s1   index of an endpoint of the stereobond.
     * @param s2   index of the other endpoint of the stereobond.
     * @param a2 the ligand atom on the second endpoint.
     * @return 0 if the bond cannot be a stereo bond
     */
    public int getStereo2(final MolAtom a1, final int s1,
                           final int s2, final MolAtom a2) {
        int bi = this.getBondTable().getBondIndex(s1, s2);
        if (bi >= 0) {
            MolBond bond = this.getBond(bi);
            if (MolBond.CAN_BE_CTDOUBLE[bond.getType()] || bond.isConjugated()) {
                if (bond.getAtom1() == this.getAtom(s2)) {
                    return getStereo2(bond, a2, s2, s1, a1);
                } else {
                    return getStereo2(bond, a1, s1, s2, a2);
                }
            }
        }
        return 0;
    }

    /**
     * Computes the stereo flags for a double bond when the two reference ligands of it are given.
     *
     * @return 0 if the bond cannot be a stereo bond.
     */
    public int getStereo2(MolBond b, MolAtom ligA, MolAtom ligB) {
        return getStereo2(b, ligA, ligB, false);
    }

    public int getStereo2(MolBond b, MolAtom ligA, MolAtom ligB, boolean useOnlyFirstAtom) {
        if (ligA == null || ligB == null)
            return 0;
        if (!MolBond.CAN_BE_CTDOUBLE[b.getType()] && !b.isConjugated())
            return 0;

        MolAtom at1 = b.getAtom1(),
                at2 = b.getAtom2();

        int i1 = this.indexOf(at1),
                i2 = this.indexOf(at2);

        // If the ligands were given in the opposite order to the bond's endpoints, they are
        // swapped.
        if (ligA.isBoundTo(at2) && ligB.isBoundTo(at1)) {
            MolAtom t = ligA;
            ligA = ligB;
            ligB = t;
        }

        return getStereo2(b, ligA, i1, i2, ligB, useOnlyFirstAtom);

    }

    /**
     * Returns the stereo value of the bond calculated by the Parity module.
     */
    public int getStereo2(MolBond b) {
        if (getBondCount() >= 3 && canBeCT(indexOf(b.getAtom1()), indexOf(b.getAtom2()), false)) {
            if (this.parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
                parityModule.modfunc(this);
            }

            if (isParityRecalculationNeeded())
                this.parityModule.modfunc(this);

            return ((Integer) this.parityModule.modfunc(new int[]{11, this.indexOf(b)})).intValue();
        }
        return 0;
    }

    /**
     * Returns the stereo value of the <tt>b</tt> bond.
     *
     */
    protected final int getStereo2(MolBond b,
                                   MolAtom ligA, int at1,
                                   int at2, MolAtom ligB) {
        return getStereo2(b, ligA, at1, at2, ligB, false);
    }

    protected final int getStereo2(MolBond b,
                                   MolAtom ligA, int at1,
                                   int at2, MolAtom ligB, boolean useOnlyFirstAtom) {
        int bf = b.getFlags();

        if (!MolBond.CAN_BE_CTDOUBLE[bf & 15] && !b.isConjugated())
            return 0;

        bf &= 0x1c0;

        if (getDim() == 0) {
            // stored C,T flags are transformed to the given ligands
            bf = b.transformCT(ligA, ligB, bf);
            // In dimension 0, missing stored C,T yields 192 (unspecified) when C,T is possible,
            // and 0 otherwise.
            return bf == 0 ? (canBeCT(at1, at2, useOnlyFirstAtom) ? 192 : 0) :
                    (canBeCT(at1, at2, useOnlyFirstAtom) ? bf : 0);
        } else {
            if (!canBeCT(at1, at2, useOnlyFirstAtom) ||
                    this.indexOf(ligA) < 0 ||
                    this.indexOf(ligB) < 0) {
                return 0;
            }

            int b1i = this.getBondTable().getBondIndex(this.indexOf(ligA), at1);
            if (b1i < 0) return 0;
            int b2i = this.getBondTable().getBondIndex(at2, this.indexOf(ligB));

            if (b2i < 0 || !MolBond.CAN_BE_CTSINGLE[this.getBond(b1i).getType()] ||
                    !MolBond.CAN_BE_CTSINGLE[this.getBond(b2i).getType()]) return 0;

            // A bond already marked wiggly (192) stays so.
            if ((bf & 0xc0) == 192) {
                return bf;
            }

            int bit0 = hasBondWigglyNeighbour(b) || isDegenerateCTBond(b) ?
                            192 :
                            b.calcStereo2(ligA, ligB);
            // The 0x100 status bit from the stored flags is carried over.
            return bit0 | (bf & 0x100); // keep existing status flag
        }
    }


    /**
     * Returns true if the C,T stereo of the bond cannot be determined
     * from the coordinates.
     */
    private boolean isDegenerateCTBond(MolBond b) {
        int dim = getDim();
        if (dim < 2) return false;
        MolAtom atom1 = b.getAtom1(),
                atom2 = b.getAtom2();
        if (dim == 2) {
            for (int i = 0; i < atom1.getBondCount(); i++) {
                MolAtom ligand = atom1.getLigand(i);
                if (ligand != atom2) {
                    if (b.isCollinear(ligand)) return true;
                }
            }
            for (int i = 0; i < atom2.getBondCount(); i++) {
                MolAtom ligand = atom2.getLigand(i);
                if (ligand != atom1) {
                    if (b.isCollinear(ligand)) return true;
                }
            }
            if (atom1.getBondCount() == 3) {
                MolAtom lig1 = atom1.getLigand(0),
                        lig2 = atom1.getLigand(1);
                if (lig1 == atom2) {
                    lig1 = atom1.getLigand(2);
                } else if (lig2 == atom2) {
                    lig2 = atom1.getLigand(2);
                }
                // Two ligands on one endpoint on the same side (128) make the geometry ambiguous.
                if (b.calcStereo2(lig1, lig2) == 128) {
                    return true;
                }
            }
            if (atom2.getBondCount() == 3) {
                MolAtom lig1 = atom2.getLigand(0),
                        lig2 = atom2.getLigand(1);
                if (lig1 == atom1) {
                    lig1 = atom2.getLigand(2);
                } else if (lig2 == atom1) {
                    lig2 = atom2.getLigand(2);
                }
                if (b.calcStereo2(lig1, lig2) == 128) {
                    return true;
                }
            }
        } else if (dim == 3) {
            MolAtom a1 = b.getCTAtom1(),
                    a4 = b.getCTAtom4();
            int pb = b.calcStereo2(a1, a4);
            int al1 = atom1.getBondCount(),
                    al2 = atom2.getBondCount();
            if (al1 > 2) {
                MolAtom a2 = null;
                for (int i = 0; i < al1; i++) {
                    MolAtom mb = atom1.getLigand(i);
                    if (mb != a1 && mb != atom2) {
                        a2 = mb;
                        break;
                    }
                }
                // In 3D, if replacing a reference ligand does not change the result, the geometry
                // cannot separate cis from trans.
                if (pb == b.calcStereo2(a2, a4)) {
                    return true;
                }
            } else if (al2 > 2) {
                MolAtom a2 = null;
                for (int i = 0; i < al2; i++) {
                    MolAtom mb = atom2.getLigand(i);
                    if (mb != a4 && mb != atom1) {
                        a2 = mb;
                        break;
                    }
                }
                if (pb == b.calcStereo2(a1, a2)) {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean hasBondWigglyNeighbour(MolBond b) {
        MolAtom a1 = b.getAtom1(),
            a2 = b.getAtom2();
        return hasAtomWigglyBond(a1) ||
                hasAtomWigglyBond(a2);
    }

    private boolean hasAtomWigglyBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            if (b.getStereo1(atom) == 48 &&
                    atom == b.getAtom1()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removes the first occurrence of <tt>b</tt>
     * from this structure.
     * If there is no bond to remove, this structure remains unchanged.
     *
     * @param b the bond to remove
     * @param cleanup RMCLEANUP* flags
     */
    protected void removeBond(MolBond b, int cleanup) {
        int i, n = this.bondCount;
        for (i = 0; i < n; i++)
            if (theBonds[i] == b) {
                this.removeBond0(i, cleanup);
                break;
            }
    }

    /**
     * Removes the <tt>i</tt>-th bond
     * from this structure.
     *
     * @param i the index of the bond
     * @param cleanup RMCLEANUP* flags
     */
    protected void removeBond(int i, int cleanup) {
        this.removeBond0(i, cleanup);
    }

    /**
     * Removes the <tt>i</tt>-th bond
     * from this structure, resets the ctab
     * and increments the grinv counters.
     *
     * @param i the index of the bond
     * @param cleanup RMCLEANUP* flags
     */

    private void removeBond0(int i, int cleanup) {
        MolBond b = theBonds[i];

        // remove the bond from its parent
        bondCount--;
        // The slots after i shift left by one; the freed tail slot is nulled.
        System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i);
        theBonds[bondCount] = null;

        // mark that the parent is removed
        if (b.getParent() == this)
            b.setParent(null);

        // update the index value of remained bonds which
        // have this structure as their parent

        int j = bondCount - 1;

        for (; j >= i; j -= 1) {
            MolBond bond = getBond(j);
            if (bond != null && bond.getParent() == this) {
                bond.setIndex(bond.getIndex() - 1);
            }
        }

        // remove this bond from its endpoints

        if ((cleanup & RMCLEANUP_EDGES) != 0) {
            MolAtom atom1 = b.getAtom1();
            MolAtom atom2 = b.getAtom2();
            if (atom1 != null)
                atom1.removeBond(b);
            if (atom2 != null)
                atom2.removeBond(b);
        }

        this.resetCtab();
    }

    /**
     * Removes a hydrogen atom, keeping the stereo information
     * of its neighbour if RMCLEANUP_STEREO is set.
     */
    private void removeH(int atno, int cleanup) {
        MolAtom atom = this.getAtom(atno);
        if ((cleanup & RMCLEANUP_STEREO) != 0 && atom.getBondCount() == 1) {
            MolAtom nb = atom.getLigand(0);
            MolBond b = atom.getBond(0);
            int neihinx = this.indexOf(nb);
            if (neihinx < 0) {
                removeAtom00(atno, cleanup);
                return;
            }
            // The parity is read before removal, because it depends on the hydrogen that is about
            // to go.
            int thisparity = this.getParity(neihinx);
            int p = thisparity & 3;
            boolean okP = p == 1 || p == 2;

            MolBond myCTBond = null;

            if (nb.getBondCount() == 3) {
                for (int i = 0; i < nb.getBondCount() && myCTBond == null; i++) {
                    MolBond nb_b = nb.getBond(i);
                    if (nb_b == b) continue;
                    int allbits = nb_b.getFlags() & 0x1c0;
                    int sb = allbits & 0xc0;
                    MolAtom nn = nb_b.getOtherAtom(nb);
                    if ((sb == 128 || sb == 64) && nn.getBondCount() >= 2) {
                        myCTBond = nb_b;
                        MolAtom a1 = nb_b.getCTAtom1();
                        MolAtom a2 = nb_b.getCTAtom4();
                        // The hydrogen was a reference ligand of an adjacent C,T bond, so the
                        // stored side is flipped for the remaining ligand.
                        if (a1 == atom || a2 == atom) {
                            // the hydrogen was a C,T reference atom: invert the stored stereo
                            myCTBond.setStereo2Flags(a1, a2, allbits ^ 0xc0);
                        }
                    }
                }
            }
            removeAtom00(atno, cleanup);
            int nbIndex = this.indexOf(nb);

            // The neighbour's index is looked up again after removal because removal shifts
            // indices.
            if (this.getDim() == 2 && okP && nb.getBondCount() == 3) {
                this.setParity(2, nbIndex, thisparity);
            }
            return;
        } else {
            removeAtom00(atno, cleanup);
        }
    }

    public void regenBonds() {
		List<MolBond> bvect = MoleculeGraph.getBondList(this.theAtoms, this.atomCount);
		this.theBonds = new MolBond[bvect.size()];
		this.bondCount = 0;
		for (int i = 0; i < bvect.size(); i++)
		    this.addBond0((bvect.get(i)));
		this.resetCtab();
	}

    /**
     * Isolates the atom but does not remove the atom from the atom array.
     * No consistency criteria are met by the function,
     * be careful about leaving the object in an inconsistent state after
     * calling the isolate method.
     *
     */
    protected void isolate(MolAtom aa) {
        for (int i = aa.getBondCount() - 1; i >= 0; i--) {
            MolBond b = aa.getBond(i);
            b.getOtherAtom(aa).removeBond(b);
            // Slots are nulled but not compacted; callers must finish with removeIsolatedAtoms and
            // removeIsolatedBonds.
            theBonds[b.index] = null;
            b.index = -1;
        }
        theAtoms[aa.index] = null;
        aa.index = -1;
        aa.theBonds = null;
    }

    /**
     * Isolates the bond but does not remove the bond from the bond array.
     * No consistency criteria are met by the function,
     * be careful about leaving the object in an inconsistent state after
     * calling the isolate method.
     *
     */
    protected void isolate(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        if (a1 != null) {
            a1.removeBond(b);
        }
        if (a2 != null) {
            a2.removeBond(b);
        }
        theBonds[b.index] = null;
        b.index = -1;
    }

    /**
     * Removes all isolated atoms from the atom array.
     */
    protected void removeIsolatedAtoms() {
        int j = -1;
        // Compaction keeps the order and rewrites cached indexes.
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i] != null) {
                j++;
                theAtoms[j] = theAtoms[i];
                theAtoms[j].index = j;
            }
        }
        for (int i = j + 1; i < atomCount; i++) {
            theAtoms[i] = null;
        }
        atomCount = j + 1;
    }

    /**
     * Removes all isolated bonds from the bond array.
     */
    protected void removeIsolatedBonds() {
        int j = -1;
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] != null) {
                j++;
                theBonds[j] = theBonds[i];
                theBonds[j].index = j;
            }
        }
        for (int i = j + 1; i < bondCount; i++) {
            theBonds[i] = null;
        }
        bondCount = j + 1;
    }


    /**
     * Returns <tt>true</tt> iff it is possible that the atom
     * is a stereocenter
     * <ul>
     * <li> if it has all ligands with different GRINV numbers</li>
     * <li> it has 3 ligands and exactly one hydrogen, or 4 ligands</li>
     * </ul>
     *
     */
    private boolean canBeChiral(int atomindex) {
        MolAtom a = this.getAtom(atomindex);
        // Reads ctab directly, so the connectivity table must already be built.
        int[] nattyv = this.ctab[atomindex];
        int[] grinv = getGrinv();
        if (nattyv.length == 3 && a.getImplicitHcount() == 1) {
            int grat = grinv[nattyv[0]],
                    grcab = grinv[nattyv[1]],
                    grdtl = grinv[nattyv[2]];
            return grat != grcab &&
                    grat != grdtl &&
                    grcab != grdtl;
        } else if (nattyv.length == 4) {
            int grat = grinv[nattyv[0]],
                    grcab = grinv[nattyv[1]],
                    grdtl = grinv[nattyv[2]],
                    grhosszabb = grinv[nattyv[3]];
            return  grat != grcab &&
                    grat != grdtl &&
                    grat != grhosszabb &&
                    grcab != grdtl &&
                    grcab != grhosszabb &&
                    grdtl != grhosszabb;
        }
        return false;
    }

    /**
     * Returns <tt>false</tt> if <tt>(c1,c2)</tt>
     * cannot be the endpoints of a C,T stereo bond.
     *
     */
    public boolean canBeCT(int c1, int c2) {
        return canBeCT(c1, c2, true);
    }

    /**
     * Checks whether <tt>(c1,c2)</tt> can be the endpoints of a C,T stereo bond;
     * if <tt>bondVetoTest</tt> is true, ligands with equal graph invariants are rejected.
     */
    public boolean canBeCT(int c1, int c2, boolean bondVetoTest) {
        btab = this.getBondTable();

        int bi = btab.getBondIndex(c1, c2);
        if (bi >= 0) {
            MolBond bond = this.getBond(bi);
            if (bond.isConjugated()) {
                return true;
            }
            int type = bond.getType();
            if (!MolBond.CAN_BE_CTDOUBLE[type]) {
                return false;
            }
            this.ctab = this.getCtab();
            if (!canBeCTAtom(this.getAtom(c1), ctab[c1], btab.getBondIndexesToAtom(c1),
                    c2, bondVetoTest)) {
                return false;
            } else if (!canBeCTAtom(this.getAtom(c2), ctab[c2], btab.getBondIndexesToAtom(c2),
                    c1, bondVetoTest)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the atom can be an endpoint of a C,T stereo bond
     * whose other endpoint has index <tt>cc2</tt>.
     *
     */
    private boolean canBeCTAtom(MolAtom atom, int[] ctabcols,
                                int[] btabcols, int cc2, boolean bondVetoTest) {
        int singles = 0;
        int others = 0;

        for (int i = 0; i < ctabcols.length; ++i) {
            int ci = ctabcols[i];
            if (ci != cc2) {
                // btabcols is indexed by atom; any non-single neighbour bond rules the endpoint
                // out.
                int bi = btabcols[ci];
                MolBond b = this.getBond(bi);
                int type = b.getType();
                if(MolBond.CAN_BE_CTSINGLE[type]) {
                    ++singles;
                    MolAtom ligand = this.getAtom(ci);
                    if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
                        ++others;
                    }
                } else
                    return false;
            }
        }

        // When all side ligands are plain hydrogens, C,T is allowed only without the veto test. A
        // single non-H ligand counts as two positions.
        if (singles == others) {
            return !bondVetoTest && (singles == 1 || singles == 2);
        } else {
            if (singles == 1) {
                singles = 2;
            }
            if (singles == 2) {
                if (bondVetoTest) {
                    // the ligands must have different graph invariants
                    int[] grinv = this.getGrinv();
                    for (int i = 1; i < ctabcols.length; i++) {
                        int atIdx = ctabcols[i];
                        if (atIdx == cc2) continue;
                        for (int k = 0; k < i; k++) {
                            int atIdx2 = ctabcols[k];
                            if (atIdx2 == cc2) continue;
                            if (grinv[ctabcols[i]] == grinv[ctabcols[k]]) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return true;
            }
            return false;
        }
    }


    public int getLonePairCount(int atomindex) {
        // Lone-pair counts are recomputed when the graph changed since the last count.
        if (lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
            callLonePairCounter();
        }
        return lonePairCounts[atomindex];
    }

    private void callLonePairCounter() {
        CallbackIface il = (CallbackIface) MarvinModule.load("LonePairCounter", null);
        lonePairCounts = (int[]) il.callback("getLonePairCount", this);
        explicitLonePairCounts = (int[]) il.callback("getExplicitLonePairCount", this);
        lonePairCountsGrinvCC = grinvCC;
    }

    public int getExplicitLonePairCount(int atomindex) {
        if (explicitLonePairCounts == null) setExistingLPCount();
        try {
            // A structure that grew since the counts were built triggers one recount on
            // out-of-range access.
            return explicitLonePairCounts[atomindex];
        } catch (ArrayIndexOutOfBoundsException e) {
            setExistingLPCount();
            return explicitLonePairCounts[atomindex];
        }
    }

    private void setExistingLPCount() {
        MoleculeGraph graphUnion = this.getGraphUnion();
        int acount = graphUnion.getAtomCount();
        int[][] unionCtab = graphUnion.getCtab();
        MolAtom[] unionAts = graphUnion.getAtomArray();
        explicitLonePairCounts = new int[acount];
        for (int i = 0; i < acount; i++) {
            for (int j = 0; j < unionCtab[i].length; j++) {
                // Atomic number 130 marks a lone-pair pseudo-atom here.
                if (unionAts[unionCtab[i][j]].getAtno() == 130) {
                    explicitLonePairCounts[i]++;
                }
            }
        }
    }

    public void aromatize(boolean arom) throws SecurityException {
        if (arom) aromatize();
        else dearomatize();
    }


    /**
     * Aromatizes this structure using the general method.
     *
     */
    public final void aromatize() {
        aromatize(AROM_GENERAL);
    }

    /**
     * "De-Aromatizes" this structure using the general method.
     * @return true if successful
     */
    public boolean dearomatize() {
        return dearomatize(DEAROM_GENERAL);
    }

    /**
     * "De-Aromatizes" this structure.
     * Aromatic bonds are replaced by single or double bonds.
     *
     * @param algoType DEAROM_GENERAL,
     *                 DEAROM_HUCKELCHECK,
     *                 DEAROM_HUCKELCHECK_EX
     */
    public boolean dearomatize(int algoType) {
        CallbackIface il = (CallbackIface) MarvinModule.load("Dearomata", null);
        boolean success;
        if (il != null) {
            if (algoType == DEAROM_HUCKELCHECK || algoType == DEAROM_HUCKELCHECK_EX) {
                success = ((Boolean) il.callback("HuckelCheck", this)).booleanValue();
                if (algoType == DEAROM_HUCKELCHECK_EX && !success) {
                    throw new RuntimeException("Not Aromatic");
                }
            } else {
                success = ((Boolean) il.callback(null, this)).booleanValue();
            }
            return success;
        }
        return false;
    }

    /**
     * Aromatizes this structure. The algorithm is chosen by the <tt>aroptions</tt>
     * parameter.
     *
     * @param aroptions one of the AROM_* values.
     * @throws IllegalArgumentException if aroptions is unknown
     */
    public void aromatize(int aroptions) {
        aromatize(aroptions, true);
    }

    public void aromatize(int aroptions,
                          boolean takeinput) {
        if (aromataModule == null) {
            aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }
        aromataModule.callback("checkAmbiguity", takeinput);
        if (aroptions == AROM_DAYLIGHT || aroptions == AROM_GENERAL) {
            // Aromatization is skipped when the module recorded the current grinvCC for this
            // method.
            if (!isGrinvCCValid() ||
                    (aromataModule == null) ||
                    (Long) aromataModule.callback("getDaylightGrinvCC",
                            null) != grinvCC) {
                aromataModule.callback("generalAromatize", this);
                aromataModule.callback("setDaylightGrinvCC", new Long(grinvCC));
            }
            return;
        }
        if (aroptions == AROM_BASIC || aroptions == AROM_BELDETIA) {
            if (!isGrinvCCValid() ||
                    (aromataModule == null) ||
                    (Long) aromataModule.callback("getGrinvCC",
                            null) != grinvCC) {
                aromataModule.callback("basicAromatize", this);
                aromataModule.callback("setGrinvCC", new Long(grinvCC));
            }
            return;
        }
        if (aroptions == AROM_LOOSE) {
            if (!isGrinvCCValid() ||
                    (aromataModule == null) ||
                    (Long) aromataModule.callback("getMDLGrinvCC",
                            null) != grinvCC) {
                aromataModule.callback("mdlAromatize", this);
                aromataModule.callback("setGrinvCC", new Long(grinvCC));
            }
            return;
        }
        if (aroptions == AROM_SUBSTRUCTURE) {
            aromataModule.callback("substrAromatize", this);
            return;
        }
        if (aroptions == AROM_AMBIGUOUS) {
            aromataModule.callback("ambigAromatize", this);
            return;
        }
        throw new IllegalArgumentException("Unknown aromatization method " +
                aroptions);
    }

    /**
     * Returns true in this class.
     */
    protected boolean isGrinvCCValid() {
        return true;
    }

    /**
     * Calculates the hybridization state for all atoms.
     * Atoms with query bonds get an unknown state.
     */
    public void calcHybridization() {
        for (int i = 0; i < this.getAtomCount(); i++) {
            MolAtom a = this.getAtom(i);
            if (a.getAtno() <= 2) {
                a.setHybridizationState(1);
                continue;
            }
            if (a.hasQueryBonds()) {
                a.setHybridizationState(0);
                continue;
            }
            if (a.hasAromaticBond()) {
                a.setHybridizationState(3);
                continue;
            }
            int missing = 4;
            for (int j = 0; j < a.getBondCount(); j++) {
                int type = a.getBond(j).getType();
                if (type == 2) {
                    missing--;
                }
                if (type == 3) {
                    missing -= 2;
                }
            }
            switch (missing) {
                case 2:
                    a.setHybridizationState(2);
                    break;
                case 3:
                    a.setHybridizationState(3);
                    break;
                case 4:
                    a.setHybridizationState(4);
                    break;
                default:
                    a.setHybridizationState(0);
            }
        }
    }

    /**
     * This routine gives the empirical formula of this structure.
     *
     * @return the empirical formula
     */
    public String getFormula() {
        if (this.elemanal == null) {
            this.elemanal = new ElementalAnalyser();
        }
        this.elemanal.setMolecule(this);
        return this.elemanal.formula();
    }

    /**
     * This routine gives the mass of this structure.
     *
     * @return the mass
     */
    public double getMass() {
        if (this.elemanal == null) {
            this.elemanal = new ElementalAnalyser();
        }
        this.elemanal.setMolecule(this);
        return elemanal.mass();
    }

    /**
     * This function returns the exactmass of the structure.
     *
     * @return the exactmass
     */
    public double getExactMass() {
        if (this.elemanal == null)
            this.elemanal = new ElementalAnalyser();
        this.elemanal.setMolecule(this);
        return this.elemanal.exactMass();
    }

    protected void makeItSimilar(MoleculeGraph r) {
        MoleculeGraph t = r;

        // MoleculeGraph part:

        t.orix = this.orix;
        t.oriy = this.oriy;
        t.oriz = this.oriz;
        t.flags = this.flags;
    }

    public MoleculeGraph newInstance() {
        MoleculeGraph t = new MoleculeGraph();
        makeItSimilar(t);
        return t;
    }

    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Returns the index of <tt>a</tt> in the structure.
     *
     * @return -1 if <tt>a</tt> does not belong to this structure,
     *         or the index of <tt>a</tt> if it does belong to it.
     */
    public int indexOf(MolAtom a) {
        return (a.getParent() == this ? a.index : this.findAtom(a));
    }

    /**
     * Returns the index of <tt>b</tt> in the structure.
     *
     * @return -1 if <tt>b</tt> does not belong to this structure,
     *         or the index of <tt>b</tt> if it does belong to the structure.
     */
    public int indexOf(MolBond b) {
        return (b.getParent() == this ? b.getIndex() : this.findBond(b));
    }

    protected final int findAtom(MolAtom a) {
        return findInArray(this.theAtoms, null, atomCount, a);
    }

    protected final int findBond(MolBond b) {
        int i, n = this.bondCount;
        for (i = 0; i < n; i++)
            if (this.theBonds[i].equals(b))
                return i;
        return -1;
    }

    /**
     * Checks if <tt>a</tt> is a member of the structure.
     *
     */
    public boolean contains(MolAtom a) {
        return this.indexOf(a) != -1;
    }

    /**
     * Checks if <tt>b</tt> is a member of the structure.
     *
     */
    public boolean contains(MolBond b) {
        return this.indexOf(b) != -1;
    }

    /**
     * Returns true if all atoms of <tt>O</tt> are included in this structure
     * and <tt>O</tt> is not empty.
     *
     */
    public boolean contains(MoleculeGraph O) {
        MoleculeGraph n = O.getGraphUnion();
        int co = n.getAtomCount();
        for (int i = 0; i < co; i++) {
            if (this.indexOf(n.getAtom(i)) < 0) {
                return false;
            }
        }
        return co != 0;
    }

    /**
     * Returns whether the structure contains atoms or bonds or not.
     *
     */
    public boolean isEmpty() {
        return this.getAtomCount() == 0 && this.getBondCount() == 0;
    }

    public final MoleculeGraph[] getSubGraphs() {
        MoleculeGraph[] m = new MoleculeGraph[this.getSubGraphCount()];
        getSubGraphs(m, 0);
        return m;
    }

    protected int getSubGraphCount() {
        return 1;
    }

    protected void getSubGraphs(MoleculeGraph[] m, int i) {
        m[i] = this;
    }

    protected void addAtomsAndBondsTo(MoleculeGraph l) {
        for (int i = 0; i < this.getAtomCount(); i++) {
            l.add(this.getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            l.add(this.getBond(i));
        }
    }

    /**
     * Returns true if there is an explicit lone pair atom
     * in this structure
     */
    public boolean hasExplicitLonePairs() {
        MoleculeGraph u = this.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            if (u.getAtom(i).getAtno() == 130) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns <code>true</code> exactly if one of the atoms in the graph has
     * implicit hydrogens.
     */
    public boolean hasImplicitH() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any atom of this molecule has a set sequence number.
     */
    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any bond of this molecule has a set sequence number.
     */
    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); i++) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any atoms of the graph contains an extra label
     */
    public boolean hasExtraLabelSet() {
        boolean hel = false;
        int i = 0;
        while (i < this.getAtomCount() && !hel) {
            hel = this.getAtom(i).getExtraLabel() != null;
            i++;
        }
        return hel;
    }

    /**
     * Regenerates coordinates of this structure in the given dimension.
     *
     * @return true if everything went well
     */
    public boolean clean(int dim, String sourceString) {
        return clean(dim, sourceString, null);
    }

    /**
     * Regenerates partial coordinates in 2D of this structure.
     *
     * @return true if everything went well
     */
    public boolean partialClean(Molecule[] fragmentArray, String structureInputString) {
        MarvinModule instigator = null;
        try {
            instigator = (MarvinModule) MarvinModule.load("Clean2D", null);
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instigator != null) {
            Object[] args = new Object[3];
            args[0] = this;
            args[1] = structureInputString;
            args[2] = fragmentArray;
            if ((instigator.modfunc(args) != null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Regenerates partial coordinates in 2D of this structure.
     *
     * @return true if everything went well
     */
    public boolean partialClean(MoleculeGraph ionisolatedFragment, int[] atomsToClean, String structureInputString) {
        MarvinModule instigator = null;
        try {
            instigator = (MarvinModule) MarvinModule.load("Clean2D", null);
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instigator != null) {
            Object[] args = new Object[4];
            args[0] = this;
            args[1] = structureInputString;
            args[2] = ionisolatedFragment;
            args[3] = atomsToClean;
            if ((instigator.modfunc(args) != null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Regenerates partial coordinates in 2D of this structure.
     *
     * @return true if everything went well
     */
    public boolean partialClean(int dim, int[] atomsToClean, String structureInputString) {
        MarvinModule instigator = null;
        try {
            String clname;
            switch (dim & DIM_MASK) {
                case 2:
                    clname = "Clean2D";
                    break;
                default:
                    return false;
            }
            instigator = (MarvinModule) MarvinModule.load(clname, null);
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (instigator != null) {
            Object[] args = new Object[3];
            args[0] = this;
            // A leading "f" is always added to the source string; null is treated as empty.
            args[1] ="f" +(structureInputString==null?"":structureInputString);
            args[2] = atomsToClean;
            if ((instigator.modfunc(args) != null)) {
                this.setFlags((this.getFlags() & ~DIM_MASK) | (dim & DIM_MASK));
                return true;
            }
        }
        return false;
    }

    /**
     * Regenerates coordinates of this structure in 2D/3D.
     *
     * @return true if the cleaning was successful
     */
    public boolean clean(int dim, String sourceString,
                         MProgressMonitor mon) {


        dim &= DIM_MASK;
        String clname;
        MarvinModule instigator = null;
        try {
            switch (dim) {
                case 2:
                    clname = "Clean2D";
                    break;
                case 3:
                    clname = "Clean3D";
                    break;
                default:
                    return false;
            }
            instigator = (MarvinModule) MarvinModule.load(clname, null);

        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (instigator != null) {
            Object[] args = new Object[3];
            args[0] = this;
            args[1] = sourceString;
            args[2] = mon;
            Object o = null;
            if ((o = instigator.modfunc(args)) != null) {
                // A non-zero Integer result is an error code, even though the result is non-null.
                if (o instanceof Integer && ((Integer) o).intValue() != 0) {
                    return false; // error code
                }
                // The dimension flag is updated only after a successful clean.
                this.setFlags((this.getFlags() & ~DIM_MASK) | (dim & DIM_MASK));
                return true;
            }
        }
        return false;
    }

    /**
     * Accept and reset the stereochemistry of the input.
     * It can be considered as a pure "stereo clean" operation.
     *
     */
    public boolean stereoClean() {
        if (getDim() == 2) {
            if (this.parityModule == null) {
                parityModule = (MarvinModule) MarvinModule.load("Parity", null);
                parityModule.modfunc(this);
            }

            if (isParityRecalculationNeeded())
                this.parityModule.modfunc(this);
            this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));

            int[] args = new int[1];
            args[0] = 7;
            return ((Boolean) this.parityModule.modfunc(args)).booleanValue();
        } else if (getDim() == 3) {
            int bc = this.getBondCount();
            for (int i = bc - 1; i >= 0; i--) {
                MolBond b = this.getBond(i);
                // In 3D, every wedge except wiggly (48) is cleared.
                if ((b.getFlags() & 0x30) != 48) {
                    b.setFlags(0, 48);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the aromatic rings of this molecule.
     */
    public int[][] getAromrings() {
        return getAromrings(18);
    }

    /**
     * Returns the non-aromatic rings of this molecule.
     */
    public int[][] getNonAromrings() {
        return getNonAromrings(18);
    }


    public int[][] getAromrings(int size) {
        return getAromaticAndAliphaticRings(1, true, false, size, 1000)[0];
    }


    public int[][] getNonAromrings(int size) {
        return getAromaticAndAliphaticRings(1, false, false, size, 1000)[1];
    }

    public int[][][] getAromaticAndAliphaticRings(
            int algoType, boolean findAROMA, boolean takeSmallest,
            int minSize, int maxSize) {
        if (this.aromataModule == null) {
            this.aromataModule = (CallbackIface) MarvinModule.load("Aromata", null);
        }

        this.aromataModule.callback("setMol", this);

        // Packed options: bit 0 takeSmallest, bit 1 findAROMA, the algorithm from bit 2 up. For
        // example, algo 1 with aromatic rings gives 6.
        int mask = (takeSmallest ? 1 : 0) | (findAROMA ? 2 : 0);
        Integer[] params = new Integer[] {
                new Integer(mask | algoType << 2), new Integer(minSize), new Integer(maxSize)
        };

        this.aromataModule.callback("aromatize", params);
        return (int[][][]) this.aromataModule.callback("getRings", null);
    }


    /**Returns the SSSR.
     *
     * @return the SSSR.
     */
    public final int[][] getSSSR() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.getSSSR();
    }

    /**
     * Returns the CSSR.
     */
    public final int[][] getCSSR() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.getCSSR();
    }

    /**
     * Returns the bonds of the SSSR rings.
     */
    public final int[][] getSSSRBonds() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.getSSSRBonds();
    }

    /**
     * Returns the indexes of SSSR rings that an atom belongs to.
     */
    public int[][] getSSSRIdxesForAtoms() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return gearch.getSSSRIdxesForAtoms();
    }

    /**
     * Returns the SSSR bonds as an int bit set.
     */
    public int[] getSSSRBondSet() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.getSSSRBondSet();
    }

    /**
     * Returns the SSSR bonds as a long bit set.
     */
    public long[] getSSSRBondSetInLong() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.getSSSRBondSetInLong();
    }

    /**
     * Returns the smallest SSSR ring size for every atom index.
     */
    public int[] getSmallestRingSizeForIdx() {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.getSmallestRingSizeForIdx();
    }

    /**
     * Returns true if the bond of index idx is a ring bond.
     */
    public boolean isRingBond(int bondIdx) {
        if (this.gearch == null) {
            this.regenGearch();
        }
        return this.gearch.isRingBond(bondIdx);
    }



    /**Connection table extended with the implicit hydrogens.
     * The implicit hydrogens get indices after the atoms.
     *
     * @see #createBHtab
     */
    public int[][] createCHtab() {
        int acount = this.getAtomCount();
        // The H rows are placed after the atoms in order. For example, 2 atoms with 1 and 2 H give
        // H indices 2, 3 and 4.
        int[][] cth = new int[acount + this.getImplicitHcount()][];
        int hind = acount;
        MolAtom act;

        for (int i = 0; i < acount; i++) {
            act = this.getAtom(i);
            int bcount = act.getBondCount();
            cth[i] = new int[bcount + this.getAtom(i).getImplicitHcount()];

            for (int j = 0; j < bcount; j++) {
                MolBond bond = act.getBond(j);
                MolAtom other = bond.getOtherAtom(act);

                cth[i][j] = this.indexOf(other);
            }
            for (int j = bcount; j < cth[i].length; j++) {
                cth[i][j] = hind;
                cth[hind] = new int[] { i };
                hind++;
            }
        }
        return cth;
    }


    /**Bond table extended with the implicit hydrogens.
     * Bonds to implicit hydrogens are -2, missing bonds are -1.
     */
    public int[][] createBHtab() {
        int i, j, bi, acount = this.getAtomCount();
        int[][] btab = new int[acount + this.getImplicitHcount()][acount + this.getImplicitHcount()];

        if (btab.length > 0) {
            for (int l = 0; l < btab.length; ++l) {
                // Row 0 is filled with -1 first and then copied into the other rows.
                btab[0][l] = -1;
            }
            for (int l = 1; l < btab.length; ++l) {
                System.arraycopy(btab[0], 0, btab[l], 0, btab.length);
            }
        }
        MolBond b;
        int atomindex1, atomindex2;
        int bcount = this.getBondCount();

        for (i = 0; i < bcount; i++) {
            b = this.getBond(i);
            bi = this.indexOf(b);
            atomindex1 = indexOf(b.getAtom1());
            atomindex2 = indexOf(b.getAtom2());
            btab[atomindex1][atomindex2] = bi;
            btab[atomindex2][atomindex1] = bi;
        }
        for (i = acount, bi = 0; bi < acount; bi++) {
            int hcount = this.getAtom(bi).getImplicitHcount();
            for (j = 0; j < hcount; i++, j++) {
                btab[bi][i] = -2;
                btab[i][bi] = -2;
            }
        }
        return btab;
    }

    public int getImplicitHcount() {
        int sum = 0;
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            sum += this.getAtom(i).getImplicitHcount();
        }
        return sum;
    }

    public int getExplicitHcount() {
        int sum = 0;
        for (int i = this.getAtomCount() - 1; i >= 0; i--) {
            if (this.getAtom(i).getAtno() == 1) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Returns the 'clone' in the graph union for the specified atom:
     * an atom with equal properties and location.
     * @param atom the atom to find a clone for.
     * @return the clone, or <tt>atom</tt> if that contains in this graph, 
     * or <tt>null</tt> if no appropriate object can be found.
     */
    public MolAtom findAtomClone(MolAtom atom) {
        DPoint3 atloc = atom.getLocation();
        DPoint3 loc0 = new DPoint3(0, 0, 0);

        List<MolAtom> vec = new ArrayList<MolAtom>();
        MoleculeGraph r = this.getGraphUnion();
        for (int i = 0; i < r.getAtomCount(); i++) {
            MolAtom at = r.getAtom(i);
            if (at == atom)
                return atom;
            if (at.haveEqualProperties(atom)) {
                at.getLocation(loc0);
                // DPoint3.equals is used, so only atoms at exactly the same location match.
                if (loc0.equals(atloc)) {
                    vec.add(at);
                }
            }
        }
        if (vec.size() == 1)
            return (MolAtom) vec.get(0);
        for (int i = vec.size() - 1; i >= 0; i--) {
            if (!((MolAtom) vec.get(i)).haveSimilarBonds(atom))
                vec.remove(i);
        }
        if (vec.size() == 1) {
            return (MolAtom) vec.get(0);
        }
        return null;
    }


    /**
     * Checks whether the given outer atoms are valid for the link node:
     * no other ligand may share an SSSR ring with an outer atom.
     *
     * @param index  index of the linknode atom to check
     * @param ligAt1 index of the first outer atom
     * @param ligAt2 index of the second outer atom
     */
    public boolean isValidLinkNode(int index, int ligAt1, int ligAt2) {
        if (ligAt1 == -1 || ligAt2 == -1)
            return false;

        MolAtom mol = this.getAtom(index);
        int[] valid = new int[] {
                this.indexOf(mol.getLigand(ligAt1)),
                this.indexOf(mol.getLigand(ligAt2))};

        // With exactly two ligands, both are the outer atoms and the node is valid.
        if (mol.getBondCount() == valid.length) {
            return true;
        }

        int[] forbidd = new int[mol.getBondCount() - valid.length];

        int f = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            int aind = this.indexOf(mol.getLigand(i));

            if (!ArrayTools.foundInArray(valid, aind)) {
                forbidd[f] = aind;
                f++;
            }
        }
        int[][] sssr = this.getSSSR();
        if (sssr == null) {
            return true;
        }
        for (int i = 0; i < forbidd.length; i++) {
            int a1 = forbidd[i];

            for (int j = 0; j < valid.length; j++) {
                int a2 = valid[j];

                // Invalid when a non-outer ligand shares an SSSR ring with an outer ligand.
                for (int k = 0; k < sssr.length; k++) { // iterates over the rings
                    int[] rp = sssr[k];
                    if (ArrayTools.foundInArray(rp, a1) && ArrayTools.foundInArray(rp, a2)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets the default outer atoms for a linkNode atom. 
     * 
     * @param linkNode A linkNode atom with at least 2 ligands. 
     */
    public void setLinkNodeDefaultOuters(MolAtom linkNode) {

        int bondCount = linkNode.getBondCount();

        if (bondCount == 2) {
            linkNode.setLinkNodeDefaultOuters();
            return;
        }

        boolean found = false;
        int[] outers = new int[2];
        int index = this.indexOf(linkNode);
        search:
        for (outers[0] = 0; outers[0] < bondCount; outers[0]++) {
            for (outers[1] = outers[0] + 1; outers[1] < bondCount; outers[1]++) {
                if (isValidLinkNode(index, outers[0], outers[1])) {
                    found = true;
                    break search;
                }
            }
        }

        if (found) {
            linkNode.setLinkNodeOuterAtom(0, outers[0]);
            linkNode.setLinkNodeOuterAtom(1, outers[1]);
            return;
        }

        throw new IllegalArgumentException(INVALID_LINKNODE_MESSAGE);
    }

    /**
     * Returns the displayed coordinates of the atom.
     */

    public double[] getVisibleCoords(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    /**
     * Saves the current state of the cached information (e.g. grinv, ctab).
     * The size of the returned array is 10 + addsize.
     * <pre>
     * retval[0] == Long( grinvCC )
     * retval[1] == ctab      // may be null
     * retval[2] == btab      // may be null
     * retval[3] == gearch cache // null if there is no gearch
     * retval[4] == lonePairCounts
     * retval[5] == Long( lonePairCountsGrinvCC )
     * retval[6] == explicitLonePairCounts
     * </pre>
     * The array is added to the cache memory list.
     */
    protected Object[] saveCache(int addsize) {
        // Slots 7 to 9 and the addsize tail are left free for subclasses.
        Object[] retval = new Object[10+addsize];
        retval[0] = new Long(this.getGrinvCC());
        retval[1] = this.ctab;
        retval[2] = this.btab;
        retval[3] = this.gearch != null ? this.gearch.saveCache() : null;
        retval[4] = this.lonePairCounts;
        retval[5] = new Long(this.lonePairCountsGrinvCC);
        retval[6] = this.explicitLonePairCounts;

        if (this.cacheMemory == null)
            this.cacheMemory = new ArrayList<Object[]>();
        this.cacheMemory.add(retval);
        return retval;
    }


    /**
     * Removes the last saved cache state and restores it
     * if it was saved for the current grinvCC.
     * Returns the restored array or null.
     */

    protected Object[] restoreCache(int trySize) {
        if (this.cacheMemory == null) {
            return null;
        }
        int cachesz = this.cacheMemory.size();
        if (cachesz == 0) return null;

        Object[] retval = (Object[]) cacheMemory.remove(cachesz - 1);
        long grinvCC = ((Long) retval[0]).longValue();
        // The entry is popped even when it is stale; it is restored only if the graph has not
        // changed since saving.
        if (grinvCC == this.getGrinvCC()) {
            this.ctab = (int[][])retval[1];
            this.btab = (BondTable)retval[2];
            if (retval[3] != null && this.gearch != null) {
                this.gearch.restoreCache(retval[3]);
            } else {
                this.gearch = null;
            }
            this.lonePairCounts = (int[]) retval[4];
            this.lonePairCountsGrinvCC = ((Long) retval[5]).longValue();
            this.explicitLonePairCounts = (int[]) retval[6];
            return retval;
        }
        return null;
    }

    public boolean isMultiChiral() {
        return (this.getFlags() & MULTICHIRAL_FLAG) > 0;
    }

    public void adjustMultiChiralFlag() {
        int acount = this.getAtomCount();
        int chcount = 0;
        // Stops counting once two chiral atoms are found. The flag is only ever set here, never
        // cleared.
        for (int i = 0; i < acount && chcount < 2; i++) {
            if (this.getParity(i) != 0) {
                chcount++;
            }
        }
        if (chcount > 1) {
            this.setFlags(this.getFlags() | MULTICHIRAL_FLAG);
        }
    }

    private final boolean isParityRecalculationNeeded() {
        if (parityModule == null) return true;
        long linp = ((Long) parityModule.modfunc(new int[]{10, 0})).longValue();
        // A stored value of 0 means the module never computed parities.
        return linp == 0 || linp != grinvCC;
    }


    /**Returns false in this class.
     */
    public boolean isMolecule() {
        return false;
    }

    /**
     * Returns true if any atom or bond is a query.
     */
    public boolean isQuery() {
        for (int i = 0; i < this.atomCount; i++) {
            if (theAtoms[i].isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < this.bondCount; i++)
            if (theBonds[i].isQuery()) {
                return true;
            }
        return false;
    }


    /**
     * Clears the cached information selected by <tt>mask</tt>
     * (CACHE_REMOVE* values).
     */
    public void clearCachedInfo(int mask) {
        if (this.gearch != null) {
            this.gearch.clear(mask);
        }
        // CACHE_REMOVE_ALL is 0, so it must be compared for equality rather than tested as a bit.
        if (mask == CACHE_REMOVE_ALL || (mask & CACHE_REMOVE_PARITYMODULE) != 0)
            parityModule = null;
        if (mask == CACHE_REMOVE_ALL ||(mask & CACHE_REMOVE_AROMATAMODULE) != 0)
            aromataModule = null;
        if (mask == CACHE_REMOVE_ALL ||(mask & CACHE_REMOVE_TABS) != 0) {
            ctab = null;
            btab = null;
        }
    }

    /**
     * Returns the chirality of the atom <tt>atind</tt>
     * using the ligand atoms <tt>ligandIndexes.</tt>
     */
    public int getLocalChirality(int atind, int[] ligandIndexes) {
        return getLocalChirality(atind, ligandIndexes, false);
    }

    public int getLocalChirality(int atind, int[] ligandIndexes, boolean forInchi) {
        if (this.parityModule == null) {
            parityModule = (MarvinModule) MarvinModule.load("Parity", null);
        }
        this.parityModule.modfunc(new Boolean(useOnlyFirstAtomInStereoCalculation));
        return ((Integer) this.parityModule.modfunc(new Object[]{this,
                new Integer(atind), ligandIndexes, new Boolean(forInchi)})).intValue();
    }


    /**
     * Arranges the components of the structure.
     *
     * @return the result of CleanUtil.arrangeComponents
     */
    public boolean arrangeComponents() {
        return CleanUtil.arrangeComponents(this, true, true);
    }


    /**
     * Sets the options used in the grinv calculation.
     */
    public void setGrinvOptions(final int options) {
        if (this.gearch == null) {
            this.regenGearch();
        }
        this.gearch.setGrinvOptions(options);
    }

    /**
     * Returns the options used in the grinv calculation,
     * or 0 if there is no gearch.
     *
     */
    public int getGrinvOptions() {
        return (this.gearch != null ? this.gearch.getGrinvOptions() : 0);
    }


    /** Sets whether only the first atom is used in stereo calculation.
     */
    public void useOnlyFirstAtomInStereoCalculation(boolean use) {
        this.useOnlyFirstAtomInStereoCalculation = use;
    }

    /** Returns whether only the first atom is used in stereo calculation.
     */
    public boolean isOnlyFirstAtomInStereoCalculation() {
    return this.useOnlyFirstAtomInStereoCalculation;
    }


    protected void sumConservedQuantities(final MolAtom atom,
                                        final int[] result,
                                        final int coeff) {
        final int atno = atom.getAtno();
        if (atno == 134) {
            result[0] += coeff;
            // Atomic number 134 is counted in slot 136 rather than 2+atno, so result must have at
            // least 137 slots.
            result[136] += coeff;
        } else if (atno != 130 && atno > 0 && atno < result.length - 1) {
            result[0] += coeff;
            result[1] += coeff * atom.getCharge();
            result[2] += coeff * atom.getImplicitHcount();
            result[2 + atno] += coeff;
        }
    }


    public int[][] getCtab() {
        if (this.ctab == null)
            this.regenCtabs();
        return ctab;
    }


    public int[][] getBtab() {
        return getBondTable().getMatrixArray();
    }

    public BondTable getBondTable() {
        if (this.ctab == null)
            this.regenCtabs();
        return this.btab;
    }


    /**
     * Returns the fragments of the molecule.
     *
     * @see #getFragCount
     */
    public <C extends MoleculeGraph> C[] findFrags(Class<C> frameType) {
        return createFrags(1, getCtab(), getBondTable(), getFragIds(), frameType);
    }

    /**
     * Does nothing here.
     */
    public void mergeFrags() {
    }

    /**
     * Identifies the components of this <code>MoleculeGraph</code>.
     *
     * @return An integer array of length <code>atomCount</code>.
     *         The array element at index <code>i</code> contains the id
     *         of the component to which the <code>i</code>-th atom of this
     *         <code>MoleculeGraph</code> belongs.
     */
    public final int[] findComponentIds() {
        return findComponentIds(null);
    }

    /**
     * Identifies the components of a specified subset of the atoms of this <code>MoleculeGraph</code>.
     *
     * @param atomIds the ids of the selected atoms. If it is <code>null</code>,
     *                all atoms of this <code>MoleculeGraph</code> should be selected.
     *
     * @return An integer array of length <code>atomIds.length</code>.
     *         The array element at index <code>i</code> contains the id
     *         of the component to which the atom with id <code>atomIds[i]</code> belongs.
     */
    public final int[] findComponentIds(final int[] atomIds) {
        final int[] atomInxs = new int[getAtomCount()];
        if (atomIds != null) {
            for (int i = 0; i < atomInxs.length; ++i) atomInxs[i] = -1;
            // Unselected atoms stay -1 and are never joined.
            for (int i = 0; i < atomIds.length; ++i) atomInxs[atomIds[i]] = atomIds[i];
        } else {
            for (int i = 0; i < atomInxs.length; ++i) atomInxs[i] = i;
        }

        for (int i = getBondCount() - 1; i >= 0; --i) {
            final MolBond b = getBond(i);
            int ai0 = indexOf(b.getAtom1());
            if (atomInxs[ai0] >= 0) {
                int ai1 = indexOf(b.getAtom2());
                if (atomInxs[ai1] >= 0) {
                    while (atomInxs[ai0] != ai0) ai0 = atomInxs[ai0];
                    while (atomInxs[ai1] != ai1) ai1 = atomInxs[ai1];
                    // Union-find that links the larger root under the smaller, so each component
                    // id is its lowest atom index.
                    if (ai0 > ai1) {
                        atomInxs[ai0] = ai1;
                    } else {
                        atomInxs[ai1] = ai0;
                    }
                }
            }
        }
        if (atomIds != null) {
            final int a[] = new int[atomIds.length];
            for (int i = 0; i < atomIds.length; ++i) {
                int ai = atomIds[i];
                while (atomInxs[ai] != ai) ai = atomInxs[ai];
                a[i] = ai;
            }
            return a;
        } else {
            for (int i = 0; i < atomInxs.length; ++i) {
                int ai = i;
                while (atomInxs[ai] != ai) ai = atomInxs[ai];
                atomInxs[i] = ai;
            }
            return atomInxs;
        }
    }


    /**
     * Returns the number of fragments of the molecule.
     * The <tt>gearch</tt> object is created if necessary.
     */
    public final int getFragCount() {
        if (this.gearch == null) this.regenGearch();

        return this.gearch.fragCount(1);
    }


    public final int[] getFragIds() {
        if (this.gearch == null) this.regenGearch();
        return this.gearch.getFragIds(1);
    }

    protected final void regenGearch() {
        this.gearch = createGearch();
    }


    /**
    	Appends the f-th fragment and its bonds to <tt>apd</tt>.
     */
    public final void findFrag(int f, MoleculeGraph apd) {
        this.findFragById(getFragIds()[f], apd);
    }

    public final void findFragById(int f, MoleculeGraph apd) {
        int[][] ctab = getCtab();
        BondTable btab = getBondTable();
        int[] fragIds = getFragIds();
        // Adding atoms to apd reparents them; the old parents are recorded so the cleanup can
        // detach atoms that moved away from a real parent.
        MoleculeGraph[] atomParents = beginAtomCorruption();
        for (int i = 0; i < fragIds.length; i++) {
            if (fragIds[i] == f) {
                MolAtom aa = this.getAtom(i);
                if (!apd.contains(aa)) {
                    apd.add(aa);
                }
                int[] ai = ctab[i];
                for (int j = 0; j < ai.length; j++) {
                    int k = ai[j];
                    if (k > i && fragIds[k] == f) {
                        MolBond b = this.getBond(btab.getBondIndex(i, k));

                        if (!apd.contains(b)) {
                            apd.add(b);
                        }
                    }
                }
            }
        }
        endAtomCorruption(atomParents);
    }

    private MoleculeGraph[] beginAtomCorruption() {
        MoleculeGraph[] parents = new MoleculeGraph[this.getAtomCount()];
        for (int i = 0; i < parents.length; i++) {
            parents[i] = this.getAtom(i).getParent();
        }
        return parents;
    }

    private void endAtomCorruption(MoleculeGraph[] parents) {
        for (int i = parents.length - 1; i >= 0; i--) {
            MolAtom aa = this.getAtom(i);
            MoleculeGraph p = parents[i];
            if (aa.getParent() != p && p!=null && p.isRealAtomParent()) {
                this.removeAtom(aa, RMCLEANUP_NONE);
            }
        }
    }


    private <C extends MoleculeGraph> C[] createFrags(int mask, int[][] ctable, BondTable atable,
                                       int[] ids, Class<C> frameType) {
        // Fragment ids are assumed to be 0..count-1, so they can index the array directly.
        C[] apd = (C[])
                Array.newInstance(frameType, gearch != null ? gearch.fragCount(mask) : 0);
        MoleculeGraph[] atomParents = beginAtomCorruption();
        for (int i = 0; i < ids.length; i++) {
            int fid = ids[i];
            C f = apd[fid];
            if (f == null) {
                try {
                    f = frameType.newInstance();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                apd[fid] = f;
                makeItSimilar(f);
            }
            f.add(this.getAtom(i));
            int[] ai = ctable[i];
            for (int k = 0; k < ai.length; k++) {
                int next = ai[k];
                // Each bond is added once, from its lower-index endpoint.
                if (next > i && ids[next] == fid) {
                    f.add(this.getBond(atable.getBondIndex(i, next)));
                }
            }
        }
        endAtomCorruption(atomParents);
        return apd;
    }

    public final MoleculeGraph[] findBasicFrags(Class frameType) {
        int[][] ctable = this.getCtab();
        BondTable atable = this.getBondTable();

        // The gearch is always rebuilt here before mask-0 fragment ids are read.
        this.regenGearch();
        int[] ids = this.gearch.getFragIds(0);

        return createFrags(0, ctable, atable, ids, frameType);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // latest version supported by this class
        final byte VERSION = 1;

        byte flags = 0;
        out.writeByte(VERSION);
        out.writeInt(this.atomCount);
        for (int i = 0; i < this.atomCount; ++i) out.writeObject(theAtoms[i]);
        out.writeInt(this.bondCount);
        for (int i = 0; i < this.bondCount; ++i) out.writeObject(theBonds[i]);
        // The parent links are written explicitly because the fields are transient.
        out.writeObject(this.parentGraph);   // transient
        out.writeObject(this.superGraph);   // transient
        int mflags = this.getDim() & DIM_MASK;
        if (this.isAbsStereo()) {
            mflags |= ABS_STEREO_FLAG;
        }
        // Only the dimension and abs-stereo bits survive serialization; VALENCE_CHECK and the
        // others are lost.
        out.writeByte(mflags);
        out.writeDouble(this.orix);
        out.writeDouble(this.oriy);
        out.writeDouble(this.oriz);

        MDocument doc = this.getDocument();
        if (doc != null && !doc.isBeingSerialized()) {
            // The document is not written while it is itself being serialized, so the object graph
            // does not recurse.
            flags |= 0x1; // document is written
        }
        if (this.propertyContainer.size() != 0) {
            flags |= 0x2; // properties are written
        }

        out.writeByte(flags);
        if ((flags & 0x1) != 0) {
            out.writeObject(doc);
        }
        if ((flags & 0x2) != 0) {
            propertyContainer.writeExternal(out);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        // Versions 0 and 1 can be read; version 0 streams have no trailing flags byte.
        if (version > 1) {
        	throw new IOException("Cannot deserialize molecule graph with future version (" +version+")");
    	}
        this.atomCount = in.readInt();
        this.theAtoms = new MolAtom[this.atomCount];
        for (int i = 0; i < this.atomCount; ++i)
            this.theAtoms[i] = (MolAtom) in.readObject();
        this.bondCount = in.readInt();
        this.theBonds = new MolBond[this.bondCount];
        for (int i = 0; i < this.bondCount; ++i)
            this.theBonds[i] = (MolBond) in.readObject();

        this.parentGraph = (MoleculeGraph) in.readObject();
        this.superGraph = (MoleculeGraph) in.readObject();

        int mflags = in.readByte();
        this.flags = (mflags & DIM_MASK)
                | (mflags & ABS_STEREO_FLAG);
        this.orix = in.readDouble();
        this.oriy = in.readDouble();
        this.oriz = in.readDouble();
        this.propertyContainer = new MPropertyContainer();
        this.propertyContainer.molecule = this;

        if (version > 0) {
	        byte flags = in.readByte();
	        if ((flags & 0x1) != 0) { // document is present
	            theDocument = (MDocument) in.readObject();
	        }
	        if ((flags & 0x2) != 0) { // properties are present
	            propertyContainer.readExternal(in);
        	}
        }
    }

    // --------------------------- Graph interface methods ---------------------------------

    public int getNodeCount() {
        return getAtomCount();
    }

    public MolAtom getNode(int index) {
        return getAtom(index);
    }

    public void setNode(int index, MolAtom atom) {
        setAtom(index, atom);
    }

    public final void insertNode(int index, MolAtom atom) {
        insertAtom(index, atom);

    }

    public void removeNode(MolAtom atom) {
        this.removeAtom(atom);
    }

    public void removeNode(int index) {
        this.removeAtom(index);
    }

    public void removeNode(MolAtom atom, int mode) {
        this.removeAtom(atom, mode);
    }

    public void removeNode(int index, int mode) {
        this.removeAtom(index, mode);
    }

    public Vector getNodeVector() {
        java.util.Vector v = new java.util.Vector(getAtomCount());
        v.addAll(Arrays.asList(getAtomArray()));
        return v;
    }

    public int getEdgeCount() {
        return getBondCount();
    }

    public MolBond getEdge(int index) {
        return getBond(index);
    }

    public void setEdge(int index, MolBond bond) {
        setBond(index, bond);

    }

    public final void insertEdge(int index, MolBond bond) {
        insertBond(index, bond);

    }

    public void insertEdgeInOrder(MolBond bond, MolBond[] edges) {
        insertBondInOrder(bond, edges);

    }

    public void replaceEdge(MolBond current, MolBond newxt) {
        replaceBond(current, newxt);
    }

    public void removeEdge(MolBond bond) {
        removeBond(bond);
    }

    public void removeEdge(int index) {
        removeBond(index);
    }

    public MolBond[] getEdgeArray() {
        return getBondArray();
    }

    public Vector getEdgeVector() {
        java.util.Vector v = new java.util.Vector(getBondCount());
        v.addAll(Arrays.asList(getBondArray()));
        return v;
    }

    public void removeAllEdges() {
        removeAllBonds();
    }

    public void regenEdges() {
        regenBonds();
    }

    public void sortEdgesAccordingTo(MolBond[] edges) {
        sortBondsAccordingTo(edges);
    }

    public void mergeNodes(MolAtom atom1, MolAtom atom2) {
        mergeAtoms(atom1, atom2);
    }

    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }


    public int getMaxRgroupAttachmentPointOrder() {
        int maxOrder = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom atom = getAtom(i);
            if (atom.getRgroupAttachmentPointOrder() > maxOrder)
                maxOrder = atom.getRgroupAttachmentPointOrder();
        }
        return maxOrder;
    }

    public int mergeFrags(int frag1, int frag2) {
        return this.gearch.mergeFrags(frag1, frag2);
    }


    /**
     * Sets the bits of <tt>off</tt> (used as a mask) in the flags
     * to the corresponding bits of <tt>on</tt>.
     */
    protected void setFlags(int on, int off) {
        this.flags = (this.flags & (~off)) | (on & off);
    }

    /**
     * A hook called if an atom is modified.
     * Does nothing here.
     */
    void update(MolAtom atom) {
    }

    /**
     * A hook called if a bond is modified.
     * Does nothing here.
     */
    void update(MolBond bond) {
    }

    /**
     * Enables or disables the valence check.
     */
    public void setValenceCheckEnabled(boolean enabled) {
        setFlags(enabled ? VALENCE_CHECK : 0, VALENCE_CHECK);
    }

    public boolean isValenceCheckEnabled() {
        return (this.getFlags() & VALENCE_CHECK) != 0;
    }

}
