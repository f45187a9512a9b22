/*
 * Represents one atom of a molecule graph: its atomic number or special node type, its
 * coordinates, its bonds to neighbours, and many chemical and query attributes. Most scalar
 * attributes are packed into three int bit fields (countFlags, flags, atomSetFlags). Rarer or
 * oversized values spill into an ExtraAtomProperties object that is created only when needed, so
 * getters return defaults while it is absent. Setters that change what the atom means call
 * resetGrinv, which bumps a change counter on the parent graph and on each graph above it. The
 * atom can render itself as a display label or as a bracketed SMILES/SMARTS atom, sums bond orders
 * for valence checks, and serializes itself in its own versioned stream format; a static
 * initializer fills the per-atomic-number lookup tables from compact text tables.
 */
package beldetia.struc;

import beldetia.calculations.ValenceCheck;
import beldetia.formats.MFileFormat;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.SimpleTeX;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implements the CNode edge methods by delegating to the bond methods, so graph code can treat
 * bonds as edges and ligands as adjacent nodes.
 */
public class MolAtom
implements StereoConstants, Serializable, CNode {
    private static final long serialVersionUID = -3974070468228529467L;
    /**
     * Holds the 35 residue tokens listed in the static initializer; a residue type stored on an
     * atom is an index into this array, and RESIDUE_HASH maps each upper-cased token back to that
     * index.
     */
    private static final String[] STANDARD_RESIDUES = new String[35];
    private static final Map RESIDUE_HASH = new HashMap();
    /**
     * Bits of the flag word passed to isImplicitizableH; each bit lets a hydrogen with that
     * property still count as implicit. ALL_H is the sum of all nine bits (1 + 2 + ... + 256 =
     * 511).
     */
    public static final int LONELY_H = 1;
    public static final int ISOTOPE_H = 2;
    public static final int CHARGED_H = 4;
    public static final int RADICAL_H = 8;
    public static final int MAPPED_H = 16;
    public static final int WEDGED_H = 32;
    public static final int HCONNECTED_H = 64;
    public static final int CTSPECIFIC_H = 128;
    public static final int POLYMERENDGROUP_H = 256;
    public static final int ALL_H = 511;
    /**
     * Count of real elements; getRelativeNegativity uses it as the upper bound and skips
     * neighbours whose atomic number lies outside 1..109.
     */
    public static final int ELEMENT_COUNT = 109;
    public static final int EMPTY = 0;
    /**
     * Atomic numbers from 128 upward are not elements but special node types such as lists, lone
     * pairs, R-groups and pseudo atoms; the element table switches to this offset when it reaches
     * its marker line.
     */
    private static final int SPEC_ATNO_OFFSET = 128;
    public static final int LIST = 128;
    public static final int NOTLIST = 129;
    public static final int LP = 130;
    public static final int ANY = 131;
    public static final int HETERO = 132;
    public static final int STAR = 133;
    public static final int RGROUP = 134;
    public static final int SGROUP = 135;
    public static final int PSEUDO = 136;
    public static final int MULTICENTER = 137;
    public static final int RGROUP_ATTACHMENT = 138;
    public static final int ATOM_TYPE_MAX = 138;
    /**
     * Size of every per-atomic-number lookup array below, so it must stay one above the largest
     * special type.
     */
    public static final int ATOM_TYPE_COUNT = 139;
    /**
     * Hybridization state occupies bits 7 to 9 of flags (mask 0x380), enough for the five HS_
     * values.
     */
    private static final int HYBRIDIZATION_OFF = 7;
    private static final int HYBRIDIZATION_MASK = 896;
    public static final int HS_UNKNOWN = 0;
    public static final int HS_S = 1;
    public static final int HS_SP = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;
    /**
     * Upper limit checked by setRgroup; writeObject stores the R-group as a short, so larger
     * values could not round-trip.
     */
    public static final int RGROUP_MAX = Short.MAX_VALUE;
    /**
     * Radical state occupies bits 10 to 13 of flags; RAD_COUNT_MASK keeps its low two bits, which
     * give the electron count, so RAD2_SINGLET (6, binary 0110) and RAD2_TRIPLET (10, binary 1010)
     * both report a count of 2.
     */
    public static final int RAD_OFF = 10;
    public static final int RAD_MASK = 15360;
    public static final int RAD_COUNT_MASK = 3072;
    public static final int RAD1 = 1;
    public static final int RAD2 = 2;
    public static final int RAD2_SINGLET = 6;
    public static final int RAD2_TRIPLET = 10;
    public static final int RAD3 = 3;
    public static final int RAD3_DOUBLET = 7;
    public static final int RAD3_QUARTET = 11;
    /**
     * Atom-atom map numbers occupy bits 18 to 27 of flags, so 1023 is the largest value the
     * ten-bit field can hold.
     */
    public static final int AAMAP_MAX = 1023;
    public static final int AAMAP_OFF = 18;
    public static final int AAMAP_MASK = 268173312;
    /**
     * Set sequence, residue type, residue sequence and extra-label set sequence all live in
     * atomSetFlags; the offsets and masks here are the shifts the accessors use.
     */
    public static final int SETSEQ_MAX = 63;
    public static final int RESTYPE_MAX = 63;
    private static final int RESTYPE_OFF = 6;
    private static final int RESTYPE_MASK = 4032;
    public static final int RESSEQ_MAX = 8191;
    private static final int RESSEQ_OFF = 12;
    private static final int RESSEQ_MASK = 33550336;
    private static final int EXTRALABELSEQ_MAX = 63;
    private static final int EXTRALABELSEQ_OFFSET = 24;
    private static final int EXTRALABELSEQ_MASK = 1056964608;
    /**
     * Reaction stereo values; writeObject packs a nonzero value into bit 7 (inversion) or bit 8
     * (any other value) of its flag short.
     */
    public static final int RXNSTEREO_NONE = 0;
    public static final int RXNSTEREO_INVERSION = 1;
    public static final int RXNSTEREO_RETENTION = 2;
    /**
     * Query aromaticity codes used by getQueryAromaticity; they are stored as the "a" query
     * property with a different numbering, as described there.
     */
    public static final int AROMATIC = 1;
    public static final int ALIPHATIC = 2;
    public static final int AROMATIC_OR_ALIPHATIC = 3;
    public static final int ATTACH1 = 1;
    public static final int ATTACH2 = 2;
    public static final int ATTACH_BOTH = 3;
    /**
     * Mode argument of setQuerystr(String, int); with 1 the querifier module is sent a
     * compatibility-mode callback set to false before parsing.
     */
    public static final int SMARTS_H_DAYLIGHT_COMP_MODE = 1;
    public static final int SMARTS_H_MARVIN_COMP_MODE = 0;
    /**
     * Return values of getPreferredLabelDir, telling on which side of the symbol the hydrogen
     * count is drawn.
     */
    public static final int LDIR_RIGHT = 0;
    public static final int LDIR_LEFT = 1;
    public static final int LDIR_ABOVE = 2;
    public static final int LDIR_BELOW = 3;
    /**
     * Option bits for getAtomSymbol: bracket syntax, implicit or explicit hydrogen display, hiding
     * the charge, SMARTS output, a molecule-expression variant and a CX variant of bracket output.
     */
    public static final int SYM_SQBRACKETS = 1;
    public static final int SYM_IMPLH = 2;
    public static final int SYM_EXPLH = 4;
    public static final int SYM_NEUTRAL = 8;
    public static final int SYM_SMARTS = 16;
    public static final int SYM_MOLEX = 32;
    public static final int SYM_CX = 64;
    /**
     * countFlags layout: bits 0-7 atomic number, 8-16 mass number, 17-19 charge plus 3, 20-22
     * implicit hydrogen count, 23-28 residue atom id.
     */
    private static final int ATNO_MASK = 255;
    private static final int MASSNO_OFF = 8;
    private static final int MASSNO_MASK = 130816;
    private static final int CHARGE_OFF = 17;
    private static final int CHARGE_MASK = 917504;
    /**
     * A charge field value of 3 encodes charge 0, so the field covers -3..+3 directly and the
     * all-ones value 7 means the real charge sits in the extra properties.
     */
    private static final int CHARGE0 = 3;
    private static final int HCOUNT_OFF = 20;
    /**
     * An implicit hydrogen field of 7 (all ones) means the real count, 7 or more, is stored in the
     * extra properties.
     */
    private static final int HCOUNT_MASK = 7340032;
    private static final int RESATOM_ID_OFF = 23;
    private static final int RESATOM_ID_MASK = 528482304;
    /**
     * Flag bits 14-17: valence already checked, valence error present, charge set explicitly, and
     * selected in the editor.
     */
    public static final int VALENCE_CHECKED = 16384;
    public static final int VALENCE_ERROR = 32768;
    public static final int FIX_CHARGE = 65536;
    private static final int SELECTED = 131072;
    /**
     * Per-atomic-number tables filled once by the static initializer and only read afterwards.
     */
    private static final String[] ELEM_SYMBOLS = new String[139];
    private static final Map SYMBOL_HASH = new HashMap();
    private static final String[] LONG_NAMES = new String[139];
    private static final boolean[] IS_QUERY = new boolean[139];
    private static final int[] ELECTRONEGS = new int[139];
    private static final int[][] OXIDATION_STATES = new int[139][];
    private static final int[] NEGATIVE_OXIDATION = new int[139];
    private static final int[] POSITIVE_OXIDATION = new int[139];
    private static final int[] ION_CHARGE = new int[139];
    /**
     * First index is a bond-order row (0..7), second the atomic number; values are radii in the
     * units of the element table divided by 100.
     */
    private static final double[][] COVALENT_RADII = new double[8][139];
    /**
     * Indexed by the two atomic numbers and a bond order 1..3; true when both atoms accept that
     * order.
     */
    static final boolean[][][] IS_BOND_ALLOWED = new boolean[139][139][4];
    /**
     * Owning graph; null while the atom is free-standing, in which case resetGrinv has nothing to
     * notify and getLock falls back to the atom itself.
     */
    transient MoleculeGraph parentGraph;
    transient int index;
    /**
     * Bonds occupy theBonds[0..bondCount-1]; the array may hold spare trailing slots until pack
     * trims it.
     */
    protected transient int bondCount;
    protected transient MolBond[] theBonds;
    protected transient double xCoordinate;
    protected transient double yCoordinate;
    protected transient double zCoordinate;
    /**
     * Instance state is marked transient because writeObject and readObject write and read it
     * field by field.
     */
    private transient int countFlags;
    private transient int flags;
    private transient int atomSetFlags;
    private transient ExtraAtomProperties extraProperties;
    /**
     * Free-form user properties, created on the first putProperty call.
     */
    private transient HashMap<String, Object> properties;
    /**
     * Label bounding box as left, top, right, bottom; insideLabel requires top above bottom.
     */
    private transient double[] corners;
    /**
     * Chosen once in the static initializer according to the runtime.
     */
    public static char RADICAL_CHAR;
    private static char NEGATIVE_CHARGE_CHAR;
    /**
     * Maps generic pseudo-atom labels to the SMARTS fragment written for them in bracket output.
     */
    private static final Map GENERIC_HASH = new HashMap();

    /**
     * Creates an atom of the given atomic number at the origin.
     */
    public MolAtom(int n) {
        this(n, 0.0, 0.0, 0.0);
    }

    /**
     * Creates a carbon atom (atomic number 6) at the given 2D position.
     */
    public MolAtom(double d, double d2) {
        this(6, d, d2, 0.0);
    }

    public MolAtom(int n, double d, double d2, double d3) {
        this.parentGraph = null;
        this.bondCount = 0;
        this.theBonds = new MolBond[0];
        this.flags = 0;
        this.properties = null;
        this.corners = null;
        this.xCoordinate = d;
        this.yCoordinate = d2;
        this.zCoordinate = d3;
        // With no extra properties yet and a null string this creates nothing, so a new atom
        // carries no extra object.
        this.setQuerystr(null);
        // Keeps only the low 8 bits of the atomic number and sets the charge field to 3, that is
        // charge 0: 393216 = 3 << 17.
        this.countFlags = n & 0xFF | 393216;
    }

    public final MoleculeGraph getParent() {
        return this.parentGraph;
    }

    /**
     * Compares with equals, so a different bond object that is equal also matches; returns -1 when
     * none does.
     */
    public final int indexOf(MolBond molBond) {
        for (int i = 0; i < this.bondCount; ++i) {
            if (!this.theBonds[i].equals(molBond)) continue;
            return i;
        }
        return -1;
    }

    /**
     * The array order matches theBonds, so ligand i is the far end of bond i.
     */
    public final MolAtom[] getLigands() {
        MolAtom[] molAtomArray = new MolAtom[this.bondCount];
        for (int i = 0; i < this.bondCount; ++i) {
            molAtomArray[i] = this.theBonds[i].getOtherAtom(this);
        }
        return molAtomArray;
    }

    /**
     * Works without getOtherAtom; throws if n is outside the backing array.
     */
    public final MolAtom getLigand(int n) {
        MolBond molBond = this.theBonds[n];
        MolAtom molAtom = molBond.getAtom1();
        MolAtom molAtom2 = molBond.getAtom2();
        return molAtom == this ? molAtom2 : molAtom;
    }

    /**
     * Returns -1 when the two atoms share no bond.
     */
    public final int getLigandIndex(MolAtom molAtom) {
        int n = -1;
        MolBond molBond = this.getBondTo(molAtom);
        if (molBond != null) {
            n = this.indexOf(molBond);
        }
        return n;
    }

    /**
     * Matches atoms by identity at either end and returns the first bond found, or null.
     */
    public final MolBond getBondTo(MolAtom molAtom) {
        MolBond molBond = null;
        int n = 0;
        while (n < this.bondCount) {
            MolBond molBond2 = this.theBonds[n];
            MolAtom molAtom2 = molBond2.getAtom1();
            MolAtom molAtom3 = molBond2.getAtom2();
            if (molAtom2 == this && molAtom3 == molAtom || molAtom2 == molAtom && molAtom3 == this) {
                molBond = molBond2;
                break;
            }
            ++n;
        }
        return molBond;
    }

    public final boolean isBoundTo(MolAtom molAtom) {
        return this.getBondTo(molAtom) != null;
    }

    /**
     * Smallest ring through this atom, as ring size in atoms: for each bond, the shortest path
     * back that avoids it, plus one. It skips the last bond, because every ring through the atom
     * uses two of its bonds and so is still found from the other one. In a cyclohexane ring, the
     * neighbour reaches this atom again in 5 bonds, giving 6. With no ring the result is
     * Integer.MAX_VALUE.
     */
    public final int sringsize() {
        int n;
        // Starts one below Integer.MAX_VALUE so that adding one at the end yields exactly
        // Integer.MAX_VALUE when no path was found.
        int n2 = Integer.MAX_VALUE - 1;
        for (n = this.bondCount - 2; n >= 0; --n) {
            MolBond molBond = this.theBonds[n];
            MolAtom molAtom = molBond.getOtherAtom(this);
            int n3 = molAtom.distance2(this, molBond);
            if (n3 >= n2) continue;
            n2 = n3;
        }
        n = n2 + 1;
        return n;
    }

    /**
     * Synchronization object: the parent graph's lock when attached, otherwise the atom itself.
     */
    protected final Object getLock() {
        MoleculeGraph moleculeGraph = this.parentGraph;
        return moleculeGraph != null ? moleculeGraph.getLock() : this;
    }

    protected static void setAtom1(MolBond molBond, MolAtom molAtom) {
        molBond.setAtom1(molAtom);
    }

    protected static void setAtom2(MolBond molBond, MolAtom molAtom) {
        molBond.setAtom2(molAtom);
    }

    /**
     * Increments the change counter of the parent graph and of every graph reached through
     * getParent, so cached invariants at every level see the change.
     */
    void resetGrinv() {
        MoleculeGraph moleculeGraph = this.parentGraph;
        if (moleculeGraph != null) {
            do {
                moleculeGraph.incGrinvCC();
            } while ((moleculeGraph = moleculeGraph.getParent()) != null);
        }
    }

    // breadth-first search for the shortest path to molAtom that avoids molBond
    private int distance2(MolAtom molAtom, MolBond molBond) {
        // The first list holds visited atoms, the second the current frontier, the third the atoms
        // found for the next level; the search starts from this atom.
        ArrayList<MolAtom> arrayList = new ArrayList<MolAtom>();
        ArrayList<MolAtom> arrayList2 = new ArrayList<MolAtom>();
        ArrayList<MolAtom> arrayList3 = new ArrayList<MolAtom>();
        arrayList2.add(this);
        int n = 0;
        while (arrayList2.size() > 0) {
            int n2;
            for (n2 = arrayList2.size() - 1; n2 >= 0; --n2) {
                arrayList.add((MolAtom)arrayList2.get(n2));
            }
            arrayList3.clear();
            for (n2 = arrayList2.size() - 1; n2 >= 0; --n2) {
                MolAtom molAtom2 = (MolAtom)arrayList2.get(n2);
                MolBond[] molBondArray = molAtom2.theBonds;
                for (int i = molAtom2.bondCount - 1; i >= 0; --i) {
                    MolBond molBond2 = molBondArray[i];
                    // The bond being tested must not be used, otherwise the path would be the bond
                    // itself.
                    if (molBond2.equals(molBond)) continue;
                    MolAtom molAtom3 = molBond2.getOtherAtom(molAtom2);
                    if (molAtom3 == molAtom) {
                        // n counts completed levels, so the path found has n + 1 bonds.
                        return n + 1;
                    }
                    // Already visited atoms are not queued again; the next-level list may still
                    // hold one atom twice, which only repeats work.
                    if (arrayList.contains(molAtom3)) continue;
                    arrayList3.add(molAtom3);
                }
            }
            arrayList2.clear();
            for (n2 = arrayList3.size() - 1; n2 >= 0; --n2) {
                arrayList2.add((MolAtom)arrayList3.get(n2));
            }
            ++n;
        }
        // The target cannot be reached without the excluded bond.
        return Integer.MAX_VALUE;
    }

    /**
     * Tries to pair every bond of this atom with a distinct bond of the other atom that has equal
     * properties, taking the first unused match greedily. Different bond counts give false
     * straight away.
     */
    public boolean haveSimilarBonds(MolAtom molAtom) {
        if (this.bondCount != molAtom.bondCount) {
            return false;
        }
        boolean[] blArray = new boolean[this.bondCount];
        for (int i = 0; i < this.bondCount; ++i) {
            int n = 0;
            while (n < this.bondCount) {
                if (!blArray[n] && this.getBond(i).haveEqualProperties(molAtom.getBond(n))) {
                    blArray[n] = true;
                    break;
                }
                ++n;
            }
            // Reaching the end means bond i found no partner left.
            if (n != this.bondCount) continue;
            return false;
        }
        return true;
    }

    public final int getBondCount() {
        return this.bondCount;
    }

    public final MolBond getBond(int n) {
        return this.theBonds[n];
    }

    /**
     * Counts bonds whose far end is not a lone-pair node (type 130).
     */
    public final int getRealBondCount() {
        int n = 0;
        int n2 = 0;
        while (n2 < this.getBondCount()) {
            if (this.getLigand(n2).getAtno() != 130) {
                ++n;
            }
            ++n2;
        }
        return n;
    }

    /**
     * Copies the packed fields, a clone of the extra properties, a clone of the property map and a
     * copy of the label corners; coordinates, bonds and parent stay as they are. When the source
     * has no property map, this atom's own map is left unchanged.
     */
    public void set(MolAtom molAtom) {
        this.countFlags = molAtom.countFlags;
        this.flags = molAtom.flags;
        this.atomSetFlags = molAtom.atomSetFlags;
        ExtraAtomProperties extraAtomProperties = molAtom.extraProperties;
        this.extraProperties = extraAtomProperties != null ? (ExtraAtomProperties)extraAtomProperties.clone() : null;
        if (molAtom.properties != null) {
            this.properties = (HashMap)molAtom.properties.clone();
        }
        if (molAtom.corners != null) {
            this.corners = new double[4];
            this.corners[0] = molAtom.corners[0];
            this.corners[1] = molAtom.corners[1];
            this.corners[2] = molAtom.corners[2];
            this.corners[3] = molAtom.corners[3];
        } else {
            this.corners = null;
        }
        this.resetGrinv();
    }

    public double getX() {
        return this.xCoordinate;
    }

    /**
     * Each coordinate setter bumps the parent graph's change counter.
     */
    public void setX(double d) {
        this.xCoordinate = d;
        this.resetGrinv();
    }

    public double getY() {
        return this.yCoordinate;
    }

    public void setY(double d) {
        this.yCoordinate = d;
        this.resetGrinv();
    }

    public double getZ() {
        return this.zCoordinate;
    }

    public void setZ(double d) {
        this.zCoordinate = d;
        this.resetGrinv();
    }

    public void setXY(double d, double d2) {
        this.xCoordinate = d;
        this.yCoordinate = d2;
        this.resetGrinv();
    }

    public void setXYZ(double d, double d2, double d3) {
        this.xCoordinate = d;
        this.yCoordinate = d2;
        this.zCoordinate = d3;
        this.resetGrinv();
    }

    public final DPoint3 getLocation() {
        DPoint3 dPoint3 = new DPoint3();
        this.getLocation(dPoint3);
        return dPoint3;
    }

    /**
     * Fills a caller-supplied point, so repeated calls can reuse one object.
     */
    public final void getLocation(DPoint3 dPoint3) {
        dPoint3.x = this.xCoordinate;
        dPoint3.y = this.yCoordinate;
        dPoint3.z = this.zCoordinate;
    }

    public void setLocation(DPoint3 dPoint3) {
        this.xCoordinate = dPoint3.x;
        this.yCoordinate = dPoint3.y;
        this.zCoordinate = dPoint3.z;
        this.resetGrinv();
    }

    /**
     * Applies the transform to the location; the graph change counter is bumped only when bl is
     * true.
     */
    public void transform(CTransform3D cTransform3D, boolean bl) {
        DPoint3 dPoint3 = this.getLocation();
        cTransform3D.transform(dPoint3);
        this.xCoordinate = dPoint3.x;
        this.yCoordinate = dPoint3.y;
        this.zCoordinate = dPoint3.z;
        if (bl) {
            this.resetGrinv();
        }
    }

    /**
     * Pseudo atoms show their alias converted to TeX form, or null without one; hydrogen with mass
     * 2 or 3 and the special-symbol preference shows "D" or "T"; an R-group attachment point shows
     * its order number as text, such as "1"; everything else shows the element table symbol.
     */
    public String getSymbol() {
        int n = this.countFlags & 0xFF;
        int n2 = this.getMassno();
        if (n == 136) {
            String string = this.getAliasstr();
            return string != null ? SimpleTeX.convertShort2TeX(string, 0) : null;
        }
        if (n2 != 0 && this.isSpecIsotopeSymbolUsed()) {
            return MolAtom.symbolOf(n, n2);
        }
        if (n == 138) {
            return Integer.toString(this.getRgroupAttachmentPointOrder());
        }
        return MolAtom.symbolOf(n);
    }

    public final int getAtno() {
        return this.countFlags & 0xFF;
    }

    /**
     * Replaces only the low 8 bits of countFlags; the overflow hydrogen count in the extra
     * properties is always reset to 0. For an R-group (134) the implicit hydrogen field is cleared
     * too. The parent graph is told only when the atomic number really changed.
     */
    public void setAtno(int n) {
        int n2 = this.getAtno();
        int n3 = this.countFlags & 0xFFFFFF00 | n & 0xFF;
        if (this.extraProperties != null) {
            this.extraProperties.setImplicitHcount(0);
        }
        if (n == 134) {
            n3 &= 0xFF8FFFFF;
        }
        if (n3 != this.countFlags) {
            this.countFlags = n3;
            this.resetGrinv();
        }
        if (this.parentGraph != null && n2 != this.getAtno()) {
            this.parentGraph.update(this);
        }
    }

    /**
     * Mass number bits 8-16, range 0..511; 0 means no specific isotope.
     */
    public int getMassno() {
        return (this.countFlags & 0x1FF00) >> 8;
    }

    public void setMassno(int n) {
        // The value is masked to 9 bits, so 512 would store 0.
        int n2 = this.countFlags & 0xFFFE00FF | (n << 8 & 0x1FF00);
        if (n2 != this.countFlags) {
            this.countFlags = n2;
            this.resetGrinv();
        }
    }

    /**
     * "D" gives mass 2 and "T" mass 3, and both switch on the special-symbol preference; any other
     * string only switches the preference off and leaves the mass alone. Null does nothing.
     */
    public void setForSpecIsotopeSymbol(String string) {
        if (string == null) {
            return;
        }
        string = string.trim();
        int n = string.equals("D") ? 2 : (string.equals("T") ? 3 : 0);
        if (n != 0) {
            this.setSpecIsotopeSymbolPreferred(true);
            this.setMassno(n);
        } else {
            this.setSpecIsotopeSymbolPreferred(false);
        }
    }

    public void setMassnoIfKnown(String string) {
        this.setForSpecIsotopeSymbol(string);
    }

    public double getMass() {
        return PeriodicSystem.getMass(this.getAtno(), this.getMassno());
    }

    public boolean isNobleGas() {
        return PeriodicSystem.isNobleGas(this.countFlags & 0xFF);
    }

    /**
     * Lone pairs (130) and multicenter nodes (137) cannot carry a map number.
     */
    public boolean isMappable() {
        return this.getAtno() != 130 && this.getAtno() != 137;
    }

    /**
     * Compares this atom's electronegativity code with that of each element neighbour: -1 if all
     * differing neighbours are lower, 1 if all are higher, 0 if both kinds occur or none differs.
     */
    public int getRelativeNegativity() {
        MolAtom molAtom;
        int n;
        int n2 = this.countFlags & 0xFF;
        boolean bl3 = false;
        boolean bl4 = false;
        int n3 = MolAtom.electronegOf(n2);
        for (n = this.bondCount - 1; n >= 0; --n) {
            molAtom = this.theBonds[n].getOtherAtom(this);
            // Skips neighbours that are not elements; n2 is reused here and no longer holds this
            // atom's own number.
            if (molAtom == null || (n2 = molAtom.getAtno()) < 1 || n2 > 109) continue;
            int n4 = MolAtom.electronegOf(n2);
            if (n4 < n3) {
                bl3 = true;
                continue;
            }
            if (n4 <= n3) continue;
            bl4 = true;
        }
        n = bl3 && bl4 || !bl3 && !bl4 ? 0 : (bl3 ? -1 : 1);
        return n;
    }

    /**
     * A query "h" value overrides the stored count; otherwise a query "H" value is a total, so the
     * explicit hydrogen neighbours are subtracted. With H = 3 and one bonded hydrogen the result
     * is 2.
     */
    public int getImplicitHcount() {
        int n = this.getNonQueryImplicitHcount();
        if (this.extraProperties != null) {
            Object object;
            Object object2;
            Map map = this.extraProperties.qprops;
            if (map != null && (object2 = map.get("h")) != null) {
                n = (Integer)object2;
            } else if (map != null && (object = map.get("H")) != null) {
                n = (Integer)object - this.getExplicitHcount();
            }
        }
        return n;
    }

    public void setImplicitHcount(int n) {
        if (n != this.getNonQueryImplicitHcount()) {
            this.setNonQueryImplicitHcount(n);
        }
    }

    /**
     * Reads the 3-bit field; the all-ones value 7 redirects to the count kept in the extra
     * properties.
     */
    public int getNonQueryImplicitHcount() {
        int n = this.countFlags & 0x700000;
        int n2 = n != 7340032 ? n >> 20 : this.extraProperties.getImplicitHcount();
        return n2;
    }

    /**
     * Counts 0..6 fit in the field; 7 or more set the field to all ones and store the real count
     * in the extra properties. Setting 8 leaves the field at 7 and the extra object holding 8.
     * Negative counts are rejected.
     */
    public void setNonQueryImplicitHcount(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Illegal value " + n + " specified for the number of implicit hydrogens.");
        }
        if (n < 7) {
            int n2 = this.countFlags & 0xFF8FFFFF | (n << 20 & 0x700000);
            if (n2 != this.countFlags) {
                this.countFlags = n2;
                if (this.extraProperties != null) {
                    // Keeps the extra object's copy in step, so a later overflow read cannot
                    // return an old large value.
                    this.extraProperties.setNonQueryImplicitHcount(n);
                }
                this.resetGrinv();
            }
        } else {
            if (this.getNonQueryImplicitHcount() != n) {
                this.countFlags |= 0x700000;
                this.getExtraProperties().setNonQueryImplicitHcount(n);
                this.resetGrinv();
            }
        }
    }

    /**
     * Field values 0..6 map to charges -3..+3; 7 sends the read to the extra properties.
     */
    public int getCharge() {
        int n = this.countFlags & 0xE0000;
        int n2 = n != 917504 ? (n >> 17) - 3 : this.extraProperties.getCharge();
        return n2;
    }

    /**
     * Always marks the charge as explicitly set (FIX_CHARGE). Charge -1 stores 3 + (-1) = 2 in the
     * field, read back as (2) - 3. Charge 5 sets the field to 7 and stores 5 in the extra object.
     */
    public void setCharge(int n) {
        this.flags |= 0x10000;
        int n2 = this.countFlags & 0xFFF1FFFF;
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (n >= -3 && n <= 3) {
            this.countFlags = n2 | (3 + n << 17 & 0xE0000);
            if (extraAtomProperties != null) {
                extraAtomProperties.setCharge(n);
            }
        } else {
            this.countFlags |= 917504;
            this.getExtraProperties().setCharge(n);
        }
        this.resetGrinv();
    }

    public static int getColumn(int n) {
        return PeriodicSystem.getColumn(n);
    }

    /**
     * Radical state from flag bits 10-13, for example RAD2_SINGLET.
     */
    public int getRadical() {
        return (this.flags & 0x3C00) >> 10;
    }

    public void setRadical(int n) {
        this.flags = this.flags & 0xFFFFC3FF | (n << 10 & 0x3C00);
        this.resetGrinv();
    }

    /**
     * Only the two count bits, so a singlet and a triplet both give 2.
     */
    public int getRadicalCount() {
        return (this.flags & 0xC00) >>> 10;
    }

    public static int getRow(int n) {
        return PeriodicSystem.getRow(n);
    }

    /**
     * Returns {min, max} for cycling the valence query: min is the heavy-atom bond sum plus the
     * query "H" count when one is set, otherwise the full bond sum including hydrogens; max is
     * always 8.
     */
    public int[] getValencePropMinMax() {
        int n = this.getQPropAsInt("H");
        int n2 = this.twicesumbonds(false, false) / 2;
        int n3 = this.twicesumbonds(true, false) / 2;
        int n4 = n >= 0 ? n2 + n : n3;
        return new int[]{n4, 8};
    }

    /**
     * Stored as value + 1 in a short, so the default 0 of a fresh extra object reads back as -1,
     * meaning unset.
     */
    public int getValenceProp() {
        return this.extraProperties != null ? this.extraProperties.valence1 - 1 : -1;
    }

    /**
     * An extra object is created only for a real value (n >= 0); unsetting never creates one.
     */
    public void setValenceProp(int n) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && n >= 0) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            extraAtomProperties.valence1 = (short)(n + 1);
        }
    }

    /**
     * Cycles unset, min, min+1, ..., 8, unset. With min 4 the sequence is -1, 4, 5, 6, 7, 8, -1.
     */
    public int incValenceProp() {
        int[] nArray = this.getValencePropMinMax();
        int n = nArray[0];
        int n2 = nArray[1];
        int n3 = this.getValenceProp();
        if (n3 == -1) {
            n3 = n;
        } else if (n3 >= n2) {
            n3 = -1;
        } else {
            ++n3;
        }
        this.setValenceProp(n3);
        return n3;
    }

    /**
     * Cycles the other way: unset, 8, 7, ..., min, unset.
     */
    public int decValenceProp() {
        int[] nArray = this.getValencePropMinMax();
        int n = nArray[0];
        int n2 = nArray[1];
        int n3 = this.getValenceProp();
        if (n3 == -1) {
            n3 = n2;
        } else if (n3 <= n) {
            n3 = -1;
        } else {
            --n3;
        }
        this.setValenceProp(n3);
        return n3;
    }

    /**
     * An explicit valence query wins; otherwise the full bond sum plus the implicit hydrogens.
     */
    public int getValence() {
        int n = this.getValenceProp();
        if (n != -1) {
            return n;
        }
        n = this.getImplicitHcount();
        return this.twicesumbonds(true, false) / 2 + n;
    }

    /**
     * Counts hydrogen neighbours of any isotope.
     */
    public int getExplicitHcount() {
        int n = 0;
        int n2 = this.bondCount - 1;
        while (n2 >= 0) {
            MolBond molBond = this.theBonds[n2];
            MolAtom molAtom = molBond.getOtherAtom(this);
            if (molAtom.getAtno() == 1) {
                ++n;
            }
            --n2;
        }
        return n;
    }

    public boolean hasQProps() {
        return this.getQProps() != null;
    }

    public Object getQProp(String string) {
        return this.extraProperties != null ? this.extraProperties.getQProp(string) : null;
    }

    /**
     * -1 means the property is unset.
     */
    public int getQPropAsInt(String string) {
        return this.extraProperties != null ? this.extraProperties.getQPropAsInt(string) : -1;
    }

    /**
     * Returns {min, max} for cycling a query property. "X" runs from the bond count to the largest
     * absolute oxidation state, or to 4 when that is 0. "H" runs from the explicit-hydrogen share
     * of the bond sum to 4 minus the heavy-atom sum while the full sum stays below 4. With heavy
     * sum 2 and full sum 3, H runs 1..2. Names not listed run 0..254.
     */
    public int[] getQPropMinMax(String string) {
        int n;
        int n2;
        if (string.equals("X")) {
            int n3 = MolAtom.maxAbsOxStateOf(this.getAtno());
            int n4 = this.getBondCount();
            n = n3 == 0 ? 4 : n3;
            n2 = n4;
        } else if (string.equals("H")) {
            int n5 = this.twicesumbonds(false, false) / 2;
            int n6 = this.twicesumbonds(true, false) / 2;
            int n7 = n6 - n5;
            n2 = n7;
            n = n6 < 4 ? 4 - n5 : n7;
        } else if (string.equals("R")) {
            // "R" has minimum 0 unless an R or r value above 254 is present and the atom lies in a
            // ring; its maximum is 6.
            n = this.getQPropAsInt("R") <= 254 && this.getQPropAsInt("r") <= 254 ? Integer.MAX_VALUE : this.sringsize();
            n2 = n == Integer.MAX_VALUE ? 0 : 1;
            n = 6;
        } else if (string.equals("r")) {
            // "r" starts at 3; its maximum is the smallest ring size in that same case, otherwise
            // 30.
            n = this.getQPropAsInt("R") <= 254 && this.getQPropAsInt("r") <= 254 ? Integer.MAX_VALUE : this.sringsize();
            n2 = 3;
            n = n == Integer.MAX_VALUE ? 30 : n;
        } else if (string.equals("rb")) {
            // "rb" and "s" start at -2, the value written as '*'.
            n2 = -2;
            n = 4;
        } else if (string.equals("s")) {
            n2 = -2;
            n = 6;
        } else if (string.equals("D")) {
            n2 = 0;
            n = 6;
        } else if (string.equals("h")) {
            n2 = 0;
            n = 4;
        } else {
            n = 254;
            n2 = 0;
        }
        return new int[]{n2, n};
    }

    /**
     * Only "R" may take the value 256 (written without a number), and only when no ring constraint
     * is in force or the atom is in no ring.
     */
    private boolean canQPropHaveTrueValue(String string) {
        if (string.equals("R")) {
            int n = this.getQPropAsInt("R") <= 254 && this.getQPropAsInt("r") <= 254 ? Integer.MAX_VALUE : this.sringsize();
            return n == Integer.MAX_VALUE;
        }
        return false;
    }

    /**
     * Steps a query property to its next value and stores it: unset goes to 256 where allowed,
     * else to min; 256 and -2 lead into the numbers; max wraps to unset. "rb" has its own order
     * with 1 skipped: -1, -2, 0, 2, 3, 4, -1.
     */
    public int incQProp(String string) {
        int[] nArray = this.getQPropMinMax(string);
        int n = nArray[0];
        int n2 = nArray[1];
        int n3 = this.getQPropAsInt(string);
        if (string.equals("rb")) {
            n3 = n3 == -1 ? n : (n3 == -2 ? 0 : (n3 == 0 ? 2 : (n3 >= n2 ? -1 : ++n3)));
        } else if (n3 == -1) {
            n3 = this.canQPropHaveTrueValue(string) ? 256 : n;
        } else if (n3 == 256) {
            n3 = n;
        } else if (n3 == -2) {
            n3 = 0;
        } else if (n3 >= n2) {
            n3 = -1;
        } else {
            ++n3;
        }
        this.setQProp(string, n3);
        return n3;
    }

    /**
     * Steps backwards: unset goes to max and min goes to unset. For "rb": -1, 4, 3, 2, 0, -2, -1.
     */
    public int decQProp(String string) {
        int[] nArray = this.getQPropMinMax(string);
        int n = nArray[0];
        int n2 = nArray[1];
        int n3 = this.getQPropAsInt(string);
        if (string.equals("rb")) {
            n3 = n3 == -1 ? n2 : (n3 == 0 ? -2 : (n3 == 2 ? 0 : (n3 <= n ? -1 : --n3)));
        } else if (n3 == -1) {
            n3 = n2;
        } else if (n3 == 256) {
            n3 = -1;
        } else if (n3 <= n) {
            n3 = -1;
        } else if (n3 == 0) {
            // From 0 the next value is -2 when the range allows it, else 256 where permitted, else
            // it stays at 0.
            n3 = n < -1 ? -2 : (this.canQPropHaveTrueValue(string) ? 256 : n3);
        } else {
            --n3;
        }
        this.setQProp(string, n3);
        return n3;
    }

    /**
     * A null value never creates an extra object, so removing an absent property is free.
     */
    public void setQProp(String string, Object object) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && object != null) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            this.extraProperties.setQProp(string, object);
        }
        this.resetGrinv();
    }

    /**
     * -1 becomes null, which removes the property.
     */
    public void setQProp(String string, int n) {
        this.setQProp(string, n == -1 ? null : new Integer(n));
    }

    /**
     * Drops both query maps and the query string; the graph change counter is not bumped here.
     */
    public void clearQProps() {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties != null) {
            extraAtomProperties.qprops = null;
            extraAtomProperties.querystr = null;
        }
    }

    public String[] getQPropNames() {
        Map map = this.getQProps();
        int n2 = map != null ? map.size() : 0;
        String[] stringArray = new String[n2];
        if (n2 != 0) {
            map.keySet().toArray(stringArray);
        }
        return stringArray;
    }

    /**
     * Returns the live key set of the map, or null when there are no properties.
     */
    public Set<String> getQPropNameSet() {
        Map map = this.getQProps();
        if (map == null || map.size() == 0) {
            return null;
        }
        return map.keySet();
    }

    private Map<String, Object> getQProps() {
        return this.extraProperties != null ? this.extraProperties.qprops : null;
    }

    /**
     * Maps the "a" property to codes: unset 0, a=0 gives ALIPHATIC (2), a=1 gives AROMATIC (1),
     * any other value AROMATIC_OR_ALIPHATIC (3).
     */
    public int getQueryAromaticity() {
        int n = this.getQPropAsInt("a");
        int n2 = n < 0 ? 0 : (n == 0 ? 2 : (n == 1 ? 1 : 3));
        return n2;
    }

    public void setQueryAromaticity(int n) {
        // Inverse mapping: 0 removes "a", 1 stores 1, 2 stores 0, 3 stores 2, which
        // getQueryAromaticity reads back as 3.
        this.setQProp("a", n == 0 ? -1 : (n == 1 ? 1 : (n == 2 ? 0 : 2)));
    }

    /**
     * Cycles none, aromatic, aliphatic, either, none.
     */
    public int incQueryAromaticity() {
        int n = this.getQueryAromaticity();
        int n2 = n == 0 ? 1 : (n == 1 ? 2 : (n == 2 ? 3 : 0));
        this.setQueryAromaticity(n2);
        return n2;
    }

    public int getRgroup() {
        return this.extraProperties != null ? this.extraProperties.getRgroup() : 0;
    }

    /**
     * Rejects values outside 0..32767. An extra object is created for a nonzero group, and also
     * for 0 on an R-group atom so it can hold the 0.
     */
    public void setRgroup(int n) {
        if (n < 0 || n > Short.MAX_VALUE) {
            throw new IllegalArgumentException("R-group value " + n + " is not in range [0, " + Short.MAX_VALUE + "]");
        }
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && (n != 0 || this.getAtno() == 134)) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            extraAtomProperties.setRgroup(n);
        }
        this.resetGrinv();
    }

    public int getAttach() {
        return this.extraProperties != null ? this.extraProperties.getAttach() : 0;
    }

    public void setAttach(int n) {
        this.setAttach(n, this.getAttachParentSgroup());
    }

    /**
     * The parent S-group is recorded only with a nonzero attachment, so clearing the attachment
     * also forgets the group.
     */
    public void setAttach(int n, Sgroup sgroup) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && n != 0) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            extraAtomProperties.attachParentSgroup = n != 0 ? sgroup : null;
            extraAtomProperties.setAttach(n);
        }
        this.resetGrinv();
    }

    public Sgroup getAttachParentSgroup() {
        return this.extraProperties != null ? this.extraProperties.attachParentSgroup : null;
    }

    public int getHybridizationState() {
        return (this.flags & 0x380) >> 7;
    }

    public void setHybridizationState(int n) {
        this.flags = this.flags & 0xFFFFFC7F | (n << 7 & 0x380);
    }

    /**
     * Bits 18-27 of flags.
     */
    public int getAtomMap() {
        return (this.flags & 0xFFC0000) >> 18;
    }

    public void setAtomMap(int n) {
        if (n < 0 || n > 1023) {
            throw new IllegalArgumentException("atom-atom mapping number " + n + " is not in range [0, " + 1023 + "]");
        }
        // The range check above keeps n within 10 bits, so no mask is needed on the shift.
        this.flags = this.flags & 0xF003FFFF | n << 18;
        this.resetGrinv();
    }

    public int getSetSeq() {
        return this.atomSetFlags & 0x3F;
    }

    public void setSetSeq(int n) {
        // Masked to 6 bits: 64 would store 0.
        this.atomSetFlags = this.atomSetFlags & 0xFFFFFFC0 | n & 0x3F;
    }

    public void setExtraLabelSetSeq(int n) {
        this.atomSetFlags = this.atomSetFlags & 0xC0FFFFFF | n << 24 & 0x3F000000;
    }

    public int getExtraLabelSetSeq() {
        return (this.atomSetFlags & 0x3F000000) >> 24;
    }

    /**
     * Lookup is case-insensitive ("ala" finds "Ala"); unknown names give 0, the "UNK" slot.
     */
    public static int residueTypeOf(String string) {
        Integer n = (Integer)RESIDUE_HASH.get(string.toUpperCase());
        return n != null ? n : 0;
    }

    /**
     * Returns null for indexes past the 35 stored residues.
     */
    public static String residueSymbolOf(int n) {
        return n < STANDARD_RESIDUES.length ? STANDARD_RESIDUES[n] : null;
    }

    public int getResidueType() {
        return (this.atomSetFlags & 0xFC0) >> 6;
    }

    public void setResidueType(int n) {
        this.atomSetFlags = this.atomSetFlags & 0xFFFFF03F | n << 6 & 0xFC0;
    }

    public int getResidueSeq() {
        return (this.atomSetFlags & 0x1FFF000) >> 12;
    }

    public void setResidueSeq(int n) {
        this.atomSetFlags = this.atomSetFlags & 0xFE000FFF | n << 12 & 0x1FFF000;
    }

    /**
     * Residue atom id lives in countFlags bits 23-28, not with the other residue fields.
     */
    public int getResidueAtomId() {
        return (this.countFlags & 0x1F800000) >> 23;
    }

    public void setResidueAtomId(int n) {
        this.countFlags = this.countFlags & 0xE07FFFFF | n << 23 & 0x1F800000;
    }

    /**
     * Repetition counts default to 1 and need an extra object only when another value is set.
     */
    public int getMinRepetitions() {
        return this.extraProperties != null ? this.extraProperties.getMinRepetitions() : 1;
    }

    public void setMinRepetitions(int n) {
        if (this.extraProperties != null) {
            this.extraProperties.setMinRepetitions(n);
        } else if (n != 1) {
            this.getExtraProperties().setMinRepetitions(n);
        }
    }

    public int getMaxRepetitions() {
        return this.extraProperties != null ? this.extraProperties.getMaxRepetitions() : 1;
    }

    public void setMaxRepetitions(int n) {
        if (this.extraProperties != null) {
            this.extraProperties.setMaxRepetitions(n);
        } else if (n != 1) {
            this.getExtraProperties().setMaxRepetitions(n);
        }
    }

    /**
     * Index of the bond to the outer atom of link-node side n (0 or 1), or -1.
     */
    public int getLinkNodeOuterAtom(int n) {
        return this.extraProperties != null ? this.extraProperties.getLinkNodeOuterBondIdx(n) : -1;
    }

    public void setLinkNodeOuterAtom(int n, int n2) {
        if (this.extraProperties != null) {
            this.extraProperties.setLinkNodeOuterBondIdx(n, n2);
        } else if (n2 != -1) {
            this.getExtraProperties().setLinkNodeOuterBondIdx(n, n2);
        }
    }

    /**
     * A link node repeats (max repetitions not 1) and has at least one outer bond recorded.
     */
    public boolean isLinkNode() {
        return this.getMaxRepetitions() != 1 && (this.getLinkNodeOuterAtom(0) != -1 || this.getLinkNodeOuterAtom(1) != -1);
    }

    public final boolean isArrowEnd() {
        return false;
    }

    /**
     * 2D angle of bond n seen from this atom, after both ends are transformed.
     */
    private double getBondPhi(int n, CTransform3D cTransform3D) {
        DPoint3 dPoint3 = this.getLocation();
        cTransform3D.transform(dPoint3);
        MolBond molBond = this.theBonds[n];
        DPoint3 dPoint32 = new DPoint3();
        MolAtom molAtom = molBond.getOtherAtom(this);
        molAtom.getLocation(dPoint32);
        cTransform3D.transform(dPoint32);
        return dPoint3.angle2D(dPoint32.x, dPoint32.y);
    }

    public void bondweights(double[] dArray, CTransform3D cTransform3D) {
        this.bondweights0(dArray, cTransform3D, true);
    }

    /**
     * Writes into dArray the mean of the unit vectors from this atom to its neighbours in
     * transformed coordinates. With bl false, hydrogen neighbours are skipped and left out of the
     * divisor. Three bonds of length 1 pointing along +x, -x and +y give (0, 1/3, 0).
     */
    private void bondweights0(double[] dArray, CTransform3D cTransform3D, boolean bl) {
        int n2 = bl ? this.bondCount : this.bondCount - this.getExplicitHcount();
        dArray[0] = 0.0;
        dArray[1] = 0.0;
        dArray[2] = 0.0;
        DPoint3 dPoint3 = this.getLocation();
        cTransform3D.transform(dPoint3);
        DPoint3 dPoint32 = new DPoint3();
        int n3 = 0;
        while (n3 < this.bondCount) {
            MolBond molBond = this.theBonds[n3];
            MolAtom molAtom = molBond.getOtherAtom(this);
            if (!(molAtom.getAtno() == 1 && !bl)) {
                molAtom.getLocation(dPoint32);
                cTransform3D.transform(dPoint32);
                // Dividing by count times length both normalizes each vector and averages them.
                double d = n2 * molBond.getLength();
                dArray[0] += (dPoint32.x - dPoint3.x) / d;
                dArray[1] += (dPoint32.y - dPoint3.y) / d;
                dArray[2] += (dPoint32.z - dPoint3.z) / d;
            }
            ++n3;
        }
    }

    /**
     * Creates the extra object on first use; every setter that must store a non-default value goes
     * through here.
     */
    private ExtraAtomProperties getExtraProperties() {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null) {
            this.extraProperties = extraAtomProperties = new ExtraAtomProperties();
        }
        return extraAtomProperties;
    }

    /**
     * Encodes special values: -1 appends nothing and returns false, 256 appends only the letter,
     * 255 the letter and '-', 257 the letter and '+', -2 the letter and '*', otherwise the letter
     * and the number. 'H' with 2 gives "H2".
     */
    private static boolean appendQProp(StringBuffer stringBuffer, char c, int n) {
        if (n != -1) {
            stringBuffer.append(c);
            if (n == 256) {
                return true;
            }
            if (n == 255) {
                stringBuffer.append('-');
            } else if (n == 257) {
                stringBuffer.append('+');
            } else if (n >= 0) {
                stringBuffer.append(String.valueOf(n));
            } else if (n == -2) {
                stringBuffer.append('*');
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts only values of 0 or more; 256 writes the name alone, so "rb" with 3 gives "rb3".
     */
    private static boolean appendQProp(StringBuffer stringBuffer, String string, int n) {
        if (n >= 0) {
            stringBuffer.append(string);
            if (n != 256) {
                stringBuffer.append(n == 257 ? "+" : (n == 255 ? "-" : String.valueOf(n)));
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the property itself; "u" is written as a bare flag, -2 as '*'.
     */
    private boolean appendQProp(StringBuffer stringBuffer, String string) {
        int n = this.getQPropAsInt(string);
        if (n != -1) {
            stringBuffer.append(string);
            if (string.equals("u")) {
                return true;
            }
            stringBuffer.append(n == -2 ? "*" : String.valueOf(n));
            return true;
        }
        return false;
    }

    /**
     * Writes "A" for aliphatic, "a" for aromatic and "A,a" for either; code 0 writes nothing.
     */
    private static void appendQueryAromaticity(StringBuffer stringBuffer, int n) {
        if (n == 2) {
            stringBuffer.append("A");
        } else if (n == 1) {
            stringBuffer.append("a");
        } else if (n == 3) {
            stringBuffer.append("A,a");
        }
    }

    /**
     * Outside bracket mode, a non-empty alias on a non-pseudo atom replaces the whole label.
     * Otherwise the label is built in bracket (SMILES/SMARTS) or display form; nArray, when given,
     * receives the start and length of the element symbol in the result, and the display form also
     * fills nArray[2].
     */
    public String getAtomSymbol(int n, int n2, int[] nArray, CTransform3D cTransform3D) {
        if ((n & 1) == 0 && this.getAtno() != 136 && this.getAliasstr() != null) {
            String string = this.getAliasstr();
            if (!string.equals("")) {
                return SimpleTeX.convertShort2TeX(string, 0);
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (nArray != null) {
            nArray[0] = -1;
        }
        boolean bl = false;
        // In bracket mode, except the molecule-expression variant, an aromatic bond makes the
        // element print in aromatic form.
        if ((n & 1) != 0 && (n & 0x20) == 0) {
            for (int i = this.bondCount - 1; i >= 0; --i) {
                if (this.theBonds[i].getType() != 4) continue;
                bl = true;
                break;
            }
        }
        // -1 means use this atom's own flags for chirality and map output.
        if (n2 == -1) {
            n2 = this.flags;
        }
        if ((n & 1) != 0) {
            this.toStringSqBrackets(stringBuffer, n, n2, nArray, bl);
            return stringBuffer.toString();
        }
        this.toStringNormal(stringBuffer, n, n2, nArray, bl, cTransform3D);
        return stringBuffer.toString();
    }

    /**
     * TeX-style subscript: one hydrogen is "H", three are "H_{3}".
     */
    private void appendImplH(StringBuffer stringBuffer, int n) {
        stringBuffer.append('H');
        if (n > 1) {
            stringBuffer.append("_{");
            stringBuffer.append(n);
            stringBuffer.append('}');
        }
    }

    /**
     * Builds a display label from list members and query properties, followed by the stored query
     * string. A list of C and N with H=1 gives "[C,N],(H1)"; a NOT list gets a leading '!'.
     */
    public String getQueryLabel() {
        int n;
        StringBuffer stringBuffer;
        String string = this.getQuerystr();
        if (string == null) {
            string = "";
        }
        int n2 = this.countFlags & 0xFF;
        // Plain atoms and R-groups without a valence query show only the query string, possibly
        // empty.
        if ((!this.isQuery() || n2 == 134) && this.getValenceProp() < 0) {
            return string;
        }
        boolean bl = false;
        stringBuffer = new StringBuffer();
        boolean bl2 = n2 == 128 || n2 == 129;
        boolean bl3 = n2 == 0;
        if (bl2) {
            int n3;
            bl = n2 == 129;
            int[] nArray = this.getList();
            if (bl) {
                stringBuffer.append('!');
            }
            stringBuffer.append('[');
            if (nArray != null) {
                for (n3 = 0; n3 < nArray.length; ++n3) {
                    stringBuffer.append(MolAtom.symbolOf(nArray[n3]));
                    if (n3 == nArray.length - 1) continue;
                    stringBuffer.append(',');
                }
            }
            stringBuffer.append(']');
        }
        // The comma joins the list part and the property group; the trimming below removes it
        // again when the group stays empty.
        if (stringBuffer.length() > 0) {
            stringBuffer.append(",");
        }
        stringBuffer.append("(");
        if (!bl3) {
            boolean bl4 = false;
            int n4 = this.getQPropAsInt("H");
            n = this.getValenceProp();
            if (n4 != -1) {
                bl4 = MolAtom.appendQProp(stringBuffer, 'H', n4);
            }
            if (bl4) {
                stringBuffer.append(',');
            }
            if (MolAtom.appendQProp(stringBuffer, 'h', this.getQPropAsInt("h"))) {
                stringBuffer.append(',');
            }
            if (MolAtom.appendQProp(stringBuffer, 'v', n)) {
                stringBuffer.append(',');
            }
            if (MolAtom.appendQProp(stringBuffer, 'X', this.getQPropAsInt("X"))) {
                stringBuffer.append(',');
            }
            if (MolAtom.appendQProp(stringBuffer, 'D', this.getQPropAsInt("D"))) {
                stringBuffer.append(',');
            }
            if (MolAtom.appendQProp(stringBuffer, 'R', this.getQPropAsInt("R"))) {
                stringBuffer.append(',');
            }
            if (MolAtom.appendQProp(stringBuffer, 'r', this.getQPropAsInt("r"))) {
                stringBuffer.append(',');
            }
            if (this.appendQProp(stringBuffer, "rb")) {
                stringBuffer.append(',');
            }
            if (this.appendQProp(stringBuffer, "s")) {
                stringBuffer.append(',');
            }
            if (this.appendQProp(stringBuffer, "u")) {
                stringBuffer.append(',');
            }
            if ((n = this.getQueryAromaticity()) != 0) {
                MolAtom.appendQueryAromaticity(stringBuffer, n);
                stringBuffer.append(",");
            }
        }
        // Tidies the ending: a lone "(" becomes empty, a trailing ",(" is cut, and a trailing ','
        // becomes ')', so "(H1," ends as "(H1)".
        n = stringBuffer.length();
        String string2 = stringBuffer.toString();
        if (n == 1) {
            string2 = "";
        } else if (string2.substring(n - 2, n).equals(",(")) {
            string2 = string2.substring(0, n - 2);
        } else if (string2.charAt(n - 1) == ',') {
            string2 = string2.substring(0, n - 1) + ")";
        }
        // The comma before the query string is added only when both parts are longer than one
        // character.
        return string2 + (string2.length() > 1 && string.length() > 1 ? "," : "") + string;
    }

    /**
     * Writes one bracket atom in this order: mass, element or expression, chirality, hydrogens,
     * query primitives, aromaticity, charge, stored query string, map number. A plain ammonium
     * nitrogen with four implicit hydrogens and charge +1 gives "[NH4+]".
     */
    private void toStringSqBrackets(StringBuffer stringBuffer, int n, int n2, int[] nArray, boolean bl) {
        stringBuffer.append('[');
        int n5 = this.countFlags;
        int n6 = n5 & 0xFF;
        boolean bl4 = n6 == 128 || n6 == 129;
        boolean bl5 = n6 == 129;
        String string = this.getQuerystr();
        boolean bl6 = string != null;
        int n7 = this.getQueryAromaticity();
        boolean bl8 = false;
        boolean bl2 = false;
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        // A mass number leads the atom, except in the molecule-expression variant.
        int n8 = (n5 & 0x1FF00) >> 8;
        if (n8 != 0 && (n & 0x20) == 0) {
            stringBuffer.append(n8);
        }
        boolean bl9 = n6 == 0;
        int[] nArray2 = this.getList();
        // List members are joined by ',' (or); NOT-list members each get '!' and are written
        // without separators, so they are all required.
        if (bl4 && nArray2 != null) {
            bl8 = true;
            for (int i = 0; i < nArray2.length; ++i) {
                int n3 = nArray2[i];
                if (bl5) {
                    stringBuffer.append('!');
                }
                String string2 = MolAtom.symbolOf(n3);
                if (n7 == 1 && !bl5) {
                    // Aromatic members print lowercase when the element has an aromatic SMILES
                    // form, or in CX output that is not SMARTS; otherwise they become "#n&a".
                    if ((n & 0x10) == 0 && (n & 0x40) != 0 || MolAtom.isAromaticSMILESSubset(n3)) {
                        string2 = string2.toLowerCase();
                    } else {
                        string2 = '#' + String.valueOf(n3) + "&a";
                    }
                } else if ((n7 == 3 || bl5) && n3 != 9 && n3 != 17 && n3 != 35 && n3 != 53 && n3 != 85) {
                    string2 = '#' + String.valueOf(n3);
                }
                // In SMARTS a bare H means a hydrogen count, so a hydrogen member is written as
                // "#1", with 'A' or 'a' to keep its aromaticity.
                if ((n & 0x10) != 0 && (string2.equals("H") || string2.equals("h"))) {
                    if (bl5) {
                        string2 = "#1";
                    } else if (string2.equals("H")) {
                        string2 = "#1A";
                    } else if (string2.equals("h")) {
                        string2 = "#1a";
                    }
                }
                // Only the last member's position stays in nArray, since each pass overwrites it.
                if (nArray != null) {
                    nArray[0] = stringBuffer.length();
                    nArray[1] = string2.length();
                }
                stringBuffer.append(string2);
                if (i == nArray2.length - 1 || bl5) continue;
                stringBuffer.append(',');
            }
        } else if (bl4 && nArray2 == null) {
            bl8 = true;
            stringBuffer.append("*");
        } else if (!bl9 || (n2 & 7) != 0) {
            String string3 = null;
            int n4 = n6;
            // Generic pseudo atoms whose alias is in GENERIC_HASH write its SMARTS fragment.
            if (n4 == 136) {
                string3 = (String)GENERIC_HASH.get(this.getAliasstr());
            }
            if (string3 != null) {
                bl8 = true;
            } else if (n4 == 131 || n4 == 136 && string3 == null) {
                string3 = "";
                if (!bl6 || n7 == 2 || n7 == 1) {
                    if (n7 != 2 && n7 != 1 || (n & 0x20) != 0) {
                        string3 = "*";
                        bl8 = true;
                    }
                    if (n7 == 2) {
                        string3 = "A";
                        bl8 = true;
                    } else if (n7 == 1) {
                        string3 = "a";
                        bl8 = true;
                    }
                }
            } else if (n4 == 132) {
                bl8 = true;
                string3 = "!#1!#6";
            } else if (n4 == 134) {
                int n3 = this.getRgroup();
                bl8 = true;
                string3 = "R" + n3;
            } else {
                string3 = MolAtom.symbolOf(n4);
                if (n7 == 1 || bl) {
                    if ((n & 0x10) == 0 && (n & 0x40) != 0 || MolAtom.isAromaticSMILESSubset(n4)) {
                        string3 = string3.toLowerCase();
                    } else {
                        string3 = '#' + String.valueOf(n4) + "&a";
                    }
                } else if ((n7 == 3 || n7 > 0 && (n & 0x10) == 0) && n6 != 9 && n6 != 17 && n6 != 35 && n6 != 53 && n6 != 85) {
                    string3 = '#' + String.valueOf(n4);
                }
                if ((n & 0x10) != 0 && string3.equals("h")) {
                    string3 = "#1a";
                }
                bl8 = true;
            }
            if (nArray != null) {
                nArray[0] = stringBuffer.length();
                nArray[1] = string3.length();
            }
            stringBuffer.append(string3);
        }
        // Returns true when it already wrote the 'H' of a three-bond chiral centre, so only the
        // count may follow.
        boolean bl3 = MolAtom.addChiSyms(stringBuffer, this.getBondCount(), n2, this.getAtno());
        int n3 = this.getCharge();
        int n4 = this.getNonQueryImplicitHcount();
        int n12 = this.getQPropAsInt("H");
        // A ';' separates the atom primitive from the properties that follow, in SMARTS or
        // molecule-expression output for query atoms, so that they bind with lower precedence than
        // the list commas.
        if (bl8 && extraAtomProperties != null && !bl9 && (n & 0x30) != 0 && (this.getValenceProp() != -1 || extraAtomProperties.isQuery())) {
            if ((!bl4 && !bl5 && n6 != 132 || n4 <= 0 && n3 == 0) && !this.hasSMARTSPropsExcluding("Ha")) {
                if (n12 != -1 && (bl4 || bl5 || n6 == 132)) {
                    stringBuffer.append(';');
                }
            } else {
                stringBuffer.append(';');
            }
        }
        // A query "H" takes precedence over the stored implicit count.
        if (n12 != -1) {
            if (!bl3) {
                bl2 |= MolAtom.appendQProp(stringBuffer, 'H', n12);
            }
        } else if (n4 > 0 && (n & 0x30) == 0) {
            if (!bl3) {
                stringBuffer.append('H');
            }
            if (n4 > 1) {
                stringBuffer.append(n4);
            }
        }
        bl2 |= MolAtom.appendQProp(stringBuffer, 'h', this.getQPropAsInt("h"));
        // Valence queries are written only for SMARTS or molecule-expression output.
        if ((n & 0x30) != 0) {
            bl2 |= MolAtom.appendQProp(stringBuffer, 'v', this.getValenceProp());
        }
        bl2 |= MolAtom.appendQProp(stringBuffer, 'X', this.getQPropAsInt("X"));
        // The ring-bond count "rb" is written as the primitive 'x'.
        if ((n & 0x20) == 0) {
            bl2 |= MolAtom.appendQProp(stringBuffer, 'x', this.getQPropAsInt("rb"));
        }
        bl2 |= MolAtom.appendQProp(stringBuffer, 'D', this.getQPropAsInt("D"));
        bl2 |= MolAtom.appendQProp(stringBuffer, 'R', this.getQPropAsInt("R"));
        bl2 |= MolAtom.appendQProp(stringBuffer, 'r', this.getQPropAsInt("r"));
        if ((n & 0x20) == 0) {
            int n13;
            int n14;
            MolAtom molAtom;
            // The "s" property is written as 'D'; its '*' value (-2) is resolved to the number of
            // neighbours that are not plain hydrogen, so deuterium still counts.
            n14 = this.getQPropAsInt("s");
            if (n14 == -2) {
                // count the heavy-atom (non-plain-hydrogen) neighbours
                n14 = 0;
                for (n13 = this.getBondCount() - 1; n13 >= 0; --n13) {
                    molAtom = this.getLigand(n13);
                    if (molAtom.getAtno() == 1 && molAtom.getMassno() == 0) continue;
                    ++n14;
                }
            }
            bl2 |= MolAtom.appendQProp(stringBuffer, 'D', n14);
            // The unsaturation flag becomes a recursive expression demanding a double, triple or
            // aromatic bond.
            if (this.getQPropAsInt("u") == 1) {
                stringBuffer.append("$([*,#1]=,#,:[*,#1])");
                bl2 = true;
            }
        }
        // The aromaticity clause is added after ';' for molecule-expression output and for NOT
        // lists and heteroatoms, whose primitives carry no aromatic form.
        if ((n & 0x20) != 0 || bl5 || n6 == 132) {
            if (n7 != 0) {
                stringBuffer.append(";");
                MolAtom.appendQueryAromaticity(stringBuffer, n7);
            }
        }
        // +1 is "+", +2 "++", -1 "-", -2 "--"; others print the sign then the magnitude, so +3 is
        // "+3" and -3 is "-3".
        if (n3 != 0) {
            if (n3 > 0) {
                stringBuffer.append('+');
            }
            if (n3 == 2) {
                stringBuffer.append('+');
            } else if (n3 == -2) {
                stringBuffer.append("--");
            } else if (n3 == -1) {
                stringBuffer.append('-');
            } else if (n3 != 1) {
                stringBuffer.append(n3);
            }
            bl2 = true;
        }
        // The stored query string keeps its own brackets, so they are stripped before it is joined
        // with ';'.
        if (bl6) {
            if (bl2 || bl8) {
                stringBuffer.append(";");
            }
            stringBuffer.append(string.substring(1, string.length() - 1));
        }
        // The map number comes from n2, so a caller-supplied flag word controls it.
        int n15 = (n2 & 0xFFC0000) >> 18;
        if (n15 != 0) {
            stringBuffer.append(':');
            stringBuffer.append(String.valueOf(n15));
        }
        stringBuffer.append(']');
    }

    /**
     * Builds the display label in TeX-like markup: "^{}" for mass and charge, "_{}" for hydrogen
     * counts, and '\t'/'\n' markers that move the hydrogen group above or below the symbol. A
     * nitrogen with two hydrogens drawn to the right and charge +1 gives "NH_{2}^{+}"; drawn to
     * the left it gives "^{+}H_{2}N".
     */
    private void toStringNormal(StringBuffer stringBuffer, int n, int n2, int[] nArray, boolean bl, CTransform3D cTransform3D) {
        int n3 = this.countFlags & 0xFF;
        int n4 = n3;
        String string = "";
        String string2 = "";
        int n5 = (this.countFlags & 0x1FF00) >> 8;
        // Mass is shown as a superscript unless "D" or "T" already shows it.
        if (n5 != 0 && !this.isSpecIsotopeSymbolUsed()) {
            string2 = "^{" + n5 + "}";
        }
        // Hydrogen counts are shown only when a hydrogen option bit is set and the atom is not a
        // query.
        boolean bl3 = (n & 6) != 0 && !this.isQuery();
        if (n3 == 131) {
            string = "A";
        } else if (n3 == 134) {
            int n6 = this.getRgroup();
            string = n6 != 0 ? "R" + n6 : "R";
        } else if (n3 == 136) {
            string = this.getSymbol();
            if (string == null) {
                string = "";
            }
        } else {
            string = this.getSymbol();
        }
        // An empty atom shows its query properties in place of a symbol.
        if (n4 == 0) {
            MolAtom.appendQProp(stringBuffer, 'v', this.getValenceProp());
            MolAtom.appendQProp(stringBuffer, 'X', this.getQPropAsInt("X"));
            MolAtom.appendQProp(stringBuffer, 'D', this.getQPropAsInt("D"));
            MolAtom.appendQProp(stringBuffer, 'R', this.getQPropAsInt("R"));
            MolAtom.appendQProp(stringBuffer, 'r', this.getQPropAsInt("r"));
            MolAtom.appendQProp(stringBuffer, 'H', this.getQPropAsInt("H"));
            MolAtom.appendQProp(stringBuffer, 'h', this.getQPropAsInt("h"));
            this.appendQProp(stringBuffer, "u");
            MolAtom.appendQProp(stringBuffer, "rb", this.getQPropAsInt("rb"));
            MolAtom.appendQProp(stringBuffer, 's', this.getQPropAsInt("s"));
            int n7 = this.getQueryAromaticity();
            if (n7 != 0) {
                MolAtom.appendQueryAromaticity(stringBuffer, n7);
            }
        }
        // With SYM_NEUTRAL the charge is hidden.
        int n8 = (n & 8) == 0 ? this.getCharge() : 0;
        int n9 = this.getNonQueryImplicitHcount();
        int n10 = n9;
        boolean bl4 = true;
        // With SYM_EXPLH bonded hydrogens join the count, and the label direction ignores them.
        if ((n & 4) != 0) {
            bl4 = false;
            n10 += this.getExplicitHcount();
        }
        int n11 = this.getPreferredLabelDir0(cTransform3D, n10, bl4);
        // Above the symbol a charge and a multi-hydrogen group would collide, so they move below.
        if (n11 == 2 && n8 != 0 && n9 > 1) {
            n11 = 3;
        }
        if (n4 != 0) {
            if (n11 == 1) {
                if (n8 != 0) {
                    this.appendCharge(stringBuffer, n8);
                }
                if (bl3 && n10 != 0) {
                    this.appendImplH(stringBuffer, n10);
                }
                stringBuffer.append(string2);
                if (nArray != null) {
                    nArray[0] = stringBuffer.length();
                    nArray[1] = string.length();
                }
                stringBuffer.append(string);
            } else {
                if (bl3 && n10 != 0 && n11 == 2) {
                    stringBuffer.append('\t');
                    this.appendImplH(stringBuffer, n10);
                    stringBuffer.append('\n');
                }
                stringBuffer.append(string2);
                if (nArray != null) {
                    nArray[0] = stringBuffer.length();
                    nArray[1] = string.length();
                }
                stringBuffer.append(string);
                if (bl3 && n10 != 0 && n11 == 0) {
                    this.appendImplH(stringBuffer, n10);
                }
                if (n8 != 0) {
                    this.appendCharge(stringBuffer, n8);
                }
                if (bl3 && n10 != 0 && n11 == 3) {
                    stringBuffer.append('\n');
                    stringBuffer.append('\t');
                    this.appendImplH(stringBuffer, n10);
                }
            }
        } else if (n8 != 0) {
            this.appendCharge(stringBuffer, n8);
        }
        // nArray[2] reports +1 for hydrogens above, -1 below, 0 otherwise; the array must hold at
        // least three entries.
        if (nArray != null) {
            if (bl3 && n10 != 0 && (n11 == 2 || n11 == 3)) {
                nArray[2] = n11 == 2 ? 1 : -1;
            } else {
                nArray[2] = 0;
            }
        }
    }

    /**
     * Tells whether one of the first n bonds points almost straight up (bl true) or down: its unit
     * vector has y of the asked sign and |x| below 0.125.
     */
    private boolean hasNorthSouthBond(CTransform3D cTransform3D, boolean bl, boolean bl2) {
        int n = bl2 ? this.bondCount : this.bondCount - this.getExplicitHcount();
        int n2 = bl ? 1 : -1;
        DPoint3 dPoint3 = this.getLocation();
        cTransform3D.transform(dPoint3);
        int n4 = 0;
        while (n4 < n) {
            MolBond molBond = this.theBonds[n4];
            MolAtom molAtom = molBond.getOtherAtom(this);
            if (!(molAtom.getAtno() == 0 && !bl2)) {
                DPoint3 dPoint32 = new DPoint3();
                molAtom.getLocation(dPoint32);
                cTransform3D.transform(dPoint32);
                double d = molBond.getLength();
                double d3 = (dPoint32.x - dPoint3.x) / d;
                double d2 = (dPoint32.y - dPoint3.y) / d;
                if ((double)n2 * d2 > 0.0 && Math.abs(d3) < 0.125) {
                    return true;
                }
            }
            ++n4;
        }
        return false;
    }

    public int getPreferredLabelDir(CTransform3D cTransform3D, int n) {
        return this.getPreferredLabelDir0(cTransform3D, n, true);
    }

    /**
     * Chooses where the hydrogen group goes. A free atom carrying hydrogens goes left for halogens
     * and for O, S, Se, Te, Po with more than one H (so water reads "H2O"), else right. A bonded
     * atom goes left when its bonds lean right on average, and above or below when they lean
     * vertically.
     */
    private int getPreferredLabelDir0(CTransform3D cTransform3D, int n, boolean bl) {
        int n2;
        if (n > 0 && this.bondCount == 0) {
            n2 = this.getAtno();
            if (n2 == 9 || n2 == 17 || n2 == 35 || n2 == 53 || (n2 == 8 || n2 == 16 || n2 == 34 || n2 == 52 || n2 == 84) && n > 1) {
                return 1;
            }
            return 0;
        }
        n2 = 0;
        if (this.bondCount != 0) {
            double[] dArray = new double[3];
            if (cTransform3D != null) {
                this.bondweights0(dArray, cTransform3D, bl);
            }
            // The mean bond vector points right by more than 0.125, so the hydrogens go left.
            if (dArray[0] > 0.125) {
                n2 = 1;
            }
            // When vertical lean dominates, three or more bonds send hydrogens to the far vertical
            // side unless a bond already points almost straight there.
            if (Math.abs(dArray[0]) < Math.abs(dArray[1])) {
                if (this.bondCount > 1) {
                    if (dArray[1] < -0.125) {
                        if (this.bondCount > 2 && !this.hasNorthSouthBond(cTransform3D, true, bl)) {
                            n2 = 2;
                        }
                    } else if (dArray[1] > 0.125 && this.bondCount > 2 && !this.hasNorthSouthBond(cTransform3D, false, bl)) {
                        n2 = 3;
                    }
                }
                // A single bond with no hydrogens to place sets the direction opposite to the
                // bond's vertical side, for charge placement.
                if (n == 0 && this.bondCount == 1) {
                    n2 = dArray[1] > 0.0 ? 3 : 2;
                }
            }
            // Two roughly horizontal bonds, one near angle ±π and one near 0 (within π/4), send
            // hydrogens above or below depending on how far apart the two angles are.
            if (n2 == 0 && this.bondCount == 2) {
                double d = this.getBondPhi(0, cTransform3D);
                double d2 = this.getBondPhi(1, cTransform3D);
                if (d > d2) {
                    double d3 = d;
                    d = d2;
                    d2 = d3;
                }
                if (d < -2.356194490192345 && d2 < 0.7853981633974483 && d2 > -0.7853981633974483) {
                    n2 = d2 - d > 3.141592653589793 ? 3 : 2;
                } else if (d > -0.7853981633974483 && d < 0.7853981633974483 && d2 > 2.356194490192345) {
                    n2 = d2 - d > 3.141592653589793 ? 2 : 3;
                }
            }
        }
        return n2;
    }

    /**
     * ±1 writes only the sign, other values the magnitude then the sign, so -2 gives "^{2-}". -1
     * uses NEGATIVE_CHARGE_CHAR; multicenter atoms get no superscript braces.
     */
    private void appendCharge(StringBuffer stringBuffer, int n) {
        boolean bl = n > 0;
        char c = bl ? '+' : (n == -1 ? NEGATIVE_CHARGE_CHAR : (char)'-');
        int n2 = bl ? n : -n;
        if (this.getAtno() != 137) {
            stringBuffer.append("^{");
        }
        if (n2 <= 1) {
            stringBuffer.append(c);
        } else {
            stringBuffer.append(n2);
            stringBuffer.append(c);
        }
        if (this.getAtno() != 137) {
            stringBuffer.append('}');
        }
    }

    /**
     * An atom counts as a query when it is a link node, has query data in its extra properties, is
     * a generic pseudo atom, or has a query type (lists, any, hetero, R-group).
     */
    public final boolean isQuery() {
        int n = this.countFlags & 0xFF;
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        return this.isLinkNode() || extraAtomProperties != null && extraAtomProperties.isQuery() || this.isPseudoAndQuery(n) || n < IS_QUERY.length && IS_QUERY[n];
    }

    /**
     * True for pseudo atoms whose TeX-converted alias is one of the generic labels checked below.
     */
    private boolean isPseudoAndQuery(int n) {
        if (n == 136) {
            String string = this.getAliasstr();
            if (string != null) {
                String string2 = SimpleTeX.convertShort2TeX(string, 0);
                return string2.equals("M") || string2.equals("X") || string2.equals("AH") || string2.equals("QH") || string2.equals("MH") || string2.equals("XH") || string2.startsWith("G_");
            }
            return false;
        }
        return false;
    }

    /**
     * True only for a query atom of type 0, one defined by properties alone.
     */
    public boolean isQProp() {
        if (this.isQuery()) {
            return (this.countFlags & 0xFF) == 0;
        }
        return false;
    }

    /**
     * Decides whether a hydrogen may be folded into its neighbour's implicit count; option bits in
     * n permit special cases. It must have exactly one bond, must not be bonded to another H
     * unless HCONNECTED_H is given, nor to an R-group attachment point. Mass, charge, radical, map
     * number and wedge each block it unless their bit is set.
     */
    public boolean isImplicitizableH(int n) {
        int n2;
        if (this.getAtno() == 1 && ((n2 = this.getBondCount()) != 1 || (n & 0x40) != 0 || this.getLigand(0).getAtno() != 1)) {
            if (n2 == 1 && this.getLigand(0).getAtno() == 138) {
                return false;
            }
            // Unless CTSPECIFIC_H is given, a hydrogen on an atom with one other bond is kept when
            // getStereo2 reports 64 or 128 for that other bond.
            if (n2 == 1 && (n & 0x80) == 0) {
                MolAtom molAtom = this.getLigand(0);
                if (molAtom.getBondCount() == 2) {
                    MolBond molBond = molAtom.getLigand(0) == this ? molAtom.getBond(1) : molAtom.getBond(0);
                    MoleculeGraph moleculeGraph = this.getParent();
                    MolAtom molAtom5 = molBond.getCTAtom1();
                    MolAtom molAtom6 = molBond.getCTAtom4();
                    if (molAtom5 != null && molAtom6 != null) {
                        int n3 = moleculeGraph.getStereo2(molBond, molAtom5, molAtom6, true);
                        if (n3 == 128 || n3 == 64) {
                            return false;
                        }
                    }
                }
            }
            return n2 == 1 && (this.getMassno() == 0 || (n & 2) != 0) && (this.getCharge() == 0 || (n & 4) != 0) && (this.getRadical() == 0 || (n & 8) != 0) && (this.getAtomMap() == 0 || (n & 0x10) != 0) && (!this.hasWedgedBond() || (n & 0x20) != 0);
        }
        return false;
    }

    public boolean isPseudo() {
        return this.getAtno() == 136;
    }

    public boolean isGeneric() {
        return this.getAtno() == 136 && GENERIC_HASH.get(this.getAliasstr()) != null;
    }

    /**
     * A bond counts as wedged when its stereo value seen from this atom is nonzero.
     */
    public final boolean hasWedgedBond() {
        for (int i = 0; i < this.bondCount; ++i) {
            if (this.theBonds[i].getStereo1(this) == 0) continue;
            return true;
        }
        return false;
    }

    public final boolean hasAromaticBond() {
        for (int i = 0; i < this.bondCount; ++i) {
            if (this.theBonds[i].getType() != 4) continue;
            return true;
        }
        return false;
    }

    /**
     * Bond types 1-4, 8 and 9 count as plain; any other type makes the result true.
     */
    public final boolean hasQueryBonds() {
        boolean bl = false;
        for (int i = 0; i < this.bondCount && !bl; ++i) {
            int n = this.theBonds[i].getType();
            if (n >= 1 && n <= 4 || n == 9 || n == 8) continue;
            bl = true;
        }
        return bl;
    }

    public final boolean hasSMARTSProps() {
        return this.hasSMARTSPropsExcluding("");
    }

    /**
     * The argument lists property names to ignore: "Ha" skips H and a. The check is a substring
     * search, so "rb" in the argument also hides "r".
     */
    public final boolean hasSMARTSPropsExcluding(String string) {
        if (this.getValenceProp() >= 0 && string.indexOf("v") < 0) {
            return true;
        }
        String string2 = "HXDRrah";
        for (int i = 0; i < string2.length(); ++i) {
            String string3 = string2.substring(i, i + 1);
            if (this.getQProp(string3) == null || string.indexOf(string3) >= 0) continue;
            return true;
        }
        if (this.getQProp("rb") != null && string.indexOf("rb") < 0) {
            return true;
        }
        if (this.getQProp("s") != null && string.indexOf("s") < 0) {
            return true;
        }
        return this.getQProp("u") != null && string.indexOf("u") < 0;
    }

    /**
     * Parses a SMARTS atom through the SMILES import module, adding brackets if missing, and
     * copies the parsed atom into this one. If parsing returns null or the module cannot be
     * loaded, the raw string is stored as query string; security exceptions pass through.
     */
    public void setSMARTS(String string) throws SecurityException {
        Object object;
        if (string != null) {
            ExtraAtomProperties extraAtomProperties;
            string = string.trim();
            if (!string.startsWith("[")) {
                string = "[".concat(string);
            }
            if (!string.endsWith("]")) {
                string = string.concat("]");
            }
            try {
                object = (CallbackIface)MFileFormat.SMILES.createImportModule();
                MolAtom molAtom = (MolAtom)((CallbackIface)object).callback("readSmartsAtom", string);
                if (molAtom != null) {
                    extraAtomProperties = this.extraProperties;
                    this.set(molAtom);
                    // set() replaced the extra object with a clone of the parsed one, so the old
                    // extra data is merged back into it.
                    if (this.extraProperties != extraAtomProperties) {
                        this.extraProperties.merge(extraAtomProperties);
                    }
                    return;
                }
            }
            catch (SecurityException securityException) {
                throw securityException;
            }
            catch (Exception exception) {
                System.err.println("Cannot load SmilesImport module\n");
            }
        }
        this.setQuerystr(string);
    }

    public String getQuerystr() {
        return this.extraProperties != null ? this.extraProperties.querystr : null;
    }

    public void setQuerystr(String string) {
        this.setQuerystr(string, 0);
    }

    /**
     * Null, "" and "[]" are stored without parsing; "" ends as null. Other strings go to the
     * querifier module, which returns the normalized string or an IllegalArgumentException that is
     * thrown from here.
     */
    public void setQuerystr(String string, int n) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && string != null) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            String string2 = null;
            if (string == null || "[]".equals(string) || "".equals(string)) {
                string2 = string;
            } else {
                CallbackIface callbackIface = null;
                try {
                    callbackIface = (CallbackIface)MarvinModule.load("SmartsAtomQuerifier", null);
                }
                catch (SecurityException securityException) {
                    throw securityException;
                }
                catch (Exception exception) {
                    System.err.println("Cannot load SmartsAtomQuerifier module\n");
                }
                if (n == 1) {
                    callbackIface.callback("setMarvinCompMode", new Boolean(false));
                }
                Object object = callbackIface.callback(string, this);
                if (object instanceof String) {
                    string2 = (String)object;
                } else if (object instanceof IllegalArgumentException) {
                    throw (IllegalArgumentException)object;
                }
            }
            extraAtomProperties.querystr = string2 != null && string2.length() != 0 ? string2 : null;
        }
    }

    public void setAliasstr(String string) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && string != null) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            this.extraProperties.aliasstr = string;
        }
    }

    public String getAliasstr() {
        return this.extraProperties != null ? this.extraProperties.aliasstr : null;
    }

    public void setExtraLabel(String string) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && string != null) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            this.extraProperties.extrastr = string;
        }
    }

    public void setExtraLabelColor(long l) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && l != 0L) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            this.extraProperties.extrargbs = l;
        }
    }

    /**
     * Packs two 32-bit colours into one long, the first in the low half: colours 0xFF0000 and
     * 0x00FF00 give 0x0000FF0000FF0000.
     */
    public void setExtraLabelColor(int n, int n2) {
        long l = (long)n2 << 32 | (long)n & 0xFFFFFFFFL;
        this.setExtraLabelColor(l);
    }

    public String getExtraLabel() {
        return this.extraProperties != null ? this.extraProperties.extrastr : null;
    }

    public long getExtraLabelColor() {
        return this.extraProperties != null ? this.extraProperties.extrargbs : 0L;
    }

    public int getExtraLabelColor(int n) {
        if (this.extraProperties == null) {
            return 0;
        }
        return MolAtom.getExtraLabelColor(this.extraProperties.extrargbs, n);
    }

    /**
     * Index 0 returns the low 32 bits, any other index the high 32 bits.
     */
    public static int getExtraLabelColor(long l, int n) {
        int n2;
        if (n == 0) {
            n2 = (int)(l & -1L);
        } else {
            n2 = (int)(l >> 32);
        }
        return n2;
    }

    public void clearExtraLabel() {
        if (this.extraProperties != null) {
            this.extraProperties.extrastr = null;
            this.extraProperties.extrargbs = 0L;
        }
    }

    public int[] getList() {
        return this.extraProperties != null ? this.extraProperties.getList() : null;
    }

    /**
     * A null array or zero length never creates an extra object, but the change counter is bumped
     * anyway.
     */
    public void setList(int[] nArray, int n) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (nArray != null && n > 0 && extraAtomProperties == null) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            extraAtomProperties.setList(nArray, n);
        }
        this.resetGrinv();
    }

    public void setList(int[] nArray) {
        this.setList(nArray, nArray != null ? nArray.length : 0);
    }

    public int getReactionStereo() {
        return this.extraProperties != null ? this.extraProperties.getReactionStereo() : 0;
    }

    public void setReactionStereo(int n) {
        ExtraAtomProperties extraAtomProperties = this.extraProperties;
        if (extraAtomProperties == null && n != 0) {
            extraAtomProperties = this.getExtraProperties();
        }
        if (extraAtomProperties != null) {
            extraAtomProperties.setReactionStereo(n);
        }
    }

    /**
     * Resets hydrogen count to 0, charge to 0, every flag but SELECTED, all set and residue
     * fields, and drops the extra properties. Atomic number, mass, residue atom id, coordinates,
     * bonds, user properties and corners stay.
     */
    public void clear() {
        this.countFlags &= 0xFF8FFFFF;
        this.countFlags &= 0xFFF1FFFF;
        this.countFlags |= 393216;
        this.flags &= 0x20000;
        this.atomSetFlags = 0;
        this.extraProperties = null;
        this.resetGrinv();
    }

    /**
     * Also zeroes coordinates and the bond count (leaving old references in the array), then
     * rewrites countFlags to the new atomic number with charge 0, which clears the mass too.
     */
    void clear(int n) {
        this.xCoordinate = 0.0;
        this.yCoordinate = 0.0;
        this.zCoordinate = 0.0;
        this.bondCount = 0;
        this.clear();
        this.countFlags = n & 0xFF | 0x60000;
    }

    /**
     * Copies attributes through set but not bonds or parent, so the clone is free-standing.
     */
    @Override
    public Object clone() {
        MolAtom molAtom = new MolAtom(0, this.xCoordinate, this.yCoordinate, this.zCoordinate);
        molAtom.set(this);
        return molAtom;
    }

    /**
     * Gives the simple class name plus symbol and set number, such as "MolAtom[C,set2]"; an empty
     * symbol is replaced by the long element name.
     */
    @Override
    public String toString() {
        String string = super.toString();
        int n = string.lastIndexOf(46);
        StringBuffer stringBuffer = new StringBuffer(n >= 0 ? string.substring(n + 1) : string);
        stringBuffer.append('[');
        String string2 = this.getSymbol();
        stringBuffer.append(!string2.equals("") ? string2 : MolAtom.nameOf(this.getAtno()));
        if (this.getSetSeq() != 0) {
            stringBuffer.append(",set");
            stringBuffer.append(this.getSetSeq());
        }
        stringBuffer.append(']');
        return stringBuffer.toString();
    }

    /**
     * True only strictly inside the stored label box; without corners it is always false.
     */
    public boolean insideLabel(double d, double d2) {
        if (this.corners != null) {
            return d > this.corners[0] && d < this.corners[2] && d2 < this.corners[1] && d2 > this.corners[3];
        }
        return false;
    }

    /**
     * Looks up the trimmed symbol, where "D" and "T" map to hydrogen. Otherwise "R" alone or "R"
     * followed by a non-negative integer means an R-group: "R12" gives 134, "Rx" gives 0. Element
     * symbols such as "Rb" match earlier, in the table.
     */
    public static int numOf(String string) {
        String string2 = string.trim();
        Integer n = (Integer)SYMBOL_HASH.get(string2);
        if (n != null) {
            return n;
        }
        if (string2.startsWith("R")) {
            if (string2.length() == 1) {
                return 134;
            }
            try {
                int n2 = Integer.parseInt(string2.substring(1));
                if (n2 >= 0) {
                    return 134;
                }
            }
            catch (NumberFormatException numberFormatException) {
                return 0;
            }
        }
        return 0;
    }

    public static String symbolOf(int n) {
        return n < ELEM_SYMBOLS.length ? ELEM_SYMBOLS[n] : "";
    }

    /**
     * Hydrogen with mass 2 or 3 returns "D" or "T"; other isotopes use the plain symbol.
     */
    public static String symbolOf(int n, int n2) {
        if (n == 1) {
            if (n2 == 2) {
                return "D";
            }
            if (n2 == 3) {
                return "T";
            }
        }
        return n < ELEM_SYMBOLS.length ? ELEM_SYMBOLS[n] : "";
    }

    public static String nameOf(int n) {
        return n < LONG_NAMES.length ? LONG_NAMES[n] : "";
    }

    /**
     * Indexes the table directly, so the atomic number must be below ATOM_TYPE_COUNT.
     */
    public static int electronegOf(int n) {
        return ELECTRONEGS[n];
    }

    public static int numoxstatesOf(int n) {
        return OXIDATION_STATES[n].length;
    }

    public static int oxstateOf(int n, int n2) {
        return OXIDATION_STATES[n][n2];
    }

    /**
     * Oxygen is fixed at 3; other atoms take the largest absolute oxidation state in their table
     * row.
     */
    public static int maxAbsOxStateOf(int n) {
        if (n == 8) {
            return 3;
        }
        int n2 = OXIDATION_STATES[n].length;
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            int n4 = Math.abs(OXIDATION_STATES[n][i]);
            n3 = n3 < n4 ? n4 : n3;
        }
        return n3;
    }

    public static int negOxOf(int n) {
        return n < NEGATIVE_OXIDATION.length ? NEGATIVE_OXIDATION[n] : 0;
    }

    public static int posOxOf(int n) {
        return n < POSITIVE_OXIDATION.length ? POSITIVE_OXIDATION[n] : 0;
    }

    public static int ionChargeOf(int n) {
        return n < ION_CHARGE.length ? ION_CHARGE[n] : 0;
    }

    /**
     * The second argument selects a radius row (0..7); atomic numbers past the table give 0.5.
     */
    public static double covalentRadiusOf(int n, int n2) {
        return n < COVALENT_RADII[n2].length ? COVALENT_RADII[n2][n] : 0.5;
    }

    public static double naturalWeightOf(int n) {
        return PeriodicSystem.getMass(n);
    }

    /**
     * 0 when the isotope is unknown, 1 when known but with zero natural abundance, 2 when
     * naturally abundant.
     */
    public static int isotopeType(int n, int n2) {
        if (PeriodicSystem.indexOfIsotope(n, n2) < 0) {
            return 0;
        }
        return PeriodicSystem.getAbundance(n, n2) != 0.0 ? 2 : 1;
    }

    /**
     * Sums bond contributions from MolBond.NUMELECTRONS; callers halve the result. Lone-pair
     * neighbours never count, hydrogens only when bl is true. With bl2 every counted neighbour
     * adds 2, so the half equals the neighbour count. Otherwise coordinate bonds are skipped and
     * aromatic bonds get element-specific corrections.
     */
    public int twicesumbonds(boolean bl, boolean bl2) {
        int n = 0;
        if (bl2) {
            for (int i = this.bondCount - 1; i >= 0; --i) {
                MolAtom molAtom = this.theBonds[i].getOtherAtom(this);
                if (molAtom.getAtno() == 130) continue;
                boolean bl3 = (molAtom.countFlags & 0xFF) == 1;
                if (bl3 && !bl) continue;
                n += 2;
            }
        } else {
            // per bond type, a 4-bit counter of the bonds of that type
            int n2 = 0;
            for (int i = this.bondCount - 1; i >= 0; --i) {
                MolBond molBond = this.theBonds[i];
                MolAtom molAtom = molBond.getOtherAtom(this);
                if (molAtom.getAtno() == 130 || molBond.isCoordinate()) continue;
                boolean bl4 = (molAtom.countFlags & 0xFF) == 1;
                if (bl4 && !bl) continue;
                int n3 = molBond.getType();
                n += MolBond.NUMELECTRONS[n3];
                int n4 = n3 << 2;
                // Increments the nibble at bit 4*type; after two type-1 bonds n2 is 0x20. Nibble 4
                // counts type-4 bonds, nibble 2 type-2 and nibble 1 type-1 bonds.
                n2 = n2 & ~(15 << n4) | (n2 >> n4 & 0xF) + 1 << n4;
            }
            int n5 = n2 >> 16 & 0xF;
            int n6 = this.countFlags & 0xFF;
            int n7 = this.getCharge();
            // No type-4 bonds, or a neutral carbon with exactly two of them and no type-2 bond,
            // needs no correction.
            if (n5 == 0 || n5 == 2 && n6 == 6 && n7 == 0 && (n2 >> 8 & 0xF) == 0) {
                return n;
            }
            int n8 = this.getNonQueryImplicitHcount();
            // With three type-4 bonds, neutral N or P and anionic carbon lose 3, every other case
            // 1.
            if (n5 == 3) {
                n = n6 == 7 || n6 == 15 ? (n7 != 0 ? --n : (n -= 3)) : (n6 == 6 && n7 == -1 ? (n -= 3) : --n);
            } else if (n5 == 2) {
                int n9 = n2 >> 4 & 0xF;
                if ((n2 >> 8 & 0xF) == 1 ? n6 == 6 || n6 == 8 || n6 == 16 : (n6 == 7 || n6 == 15) && n8 + n9 - n7 == 1 || n6 == 6 && n7 != 0 && (n8 == 1 || n9 == 1) || (n6 == 8 || n6 == 16 || n6 == 34 || n6 == 52) && n8 - n7 == 0) {
                    n -= 2;
                }
            }
        }
        return n;
    }

    /**
     * Sets VALENCE_ERROR first and clears it only when no rule fails. With query properties it
     * fails when connections plus H exceed X or 4, X exceeds 4, the bond sums exceed a set
     * valence, or a ring-size query below 256 is under 3 or smaller than the atom's smallest ring.
     * Without them only the valence query is checked.
     */
    public void qpropCheck() {
        this.flags |= 0x8000;
        if (this.extraProperties != null && this.extraProperties.hasKnownQueryProps()) {
            int n = this.getQPropAsInt("H");
            int n2 = this.getQPropAsInt("X");
            int n3 = this.twicesumbonds(false, true) / 2;
            n3 = n > 0 ? n3 + n : n3;
            int n4 = this.getValenceProp();
            int n5 = this.twicesumbonds(true, false) / 2;
            int n6 = this.twicesumbonds(false, false) / 2 + n;
            int n7 = this.getQPropAsInt("r");
            if (n2 >= 0 && (n3 > n2 || n2 > 4) || n3 > 4 || (n >= 0 && n6 > n4 || n5 > n4) && n4 >= 0 || n7 >= 0 && n7 < 256 && (n7 < 3 || this.sringsize() < n7)) {
                return;
            }
        } else {
            int n8 = this.getValenceProp();
            if (n8 >= 0 && this.twicesumbonds(true, false) / 2 > n8) {
                return;
            }
        }
        this.flags &= 0xFFFF7FFF;
    }

    /**
     * Runs the valence checker unless the parent graph has checking disabled; a free atom is
     * always checked.
     */
    public void valenceCheck() {
        if (this.parentGraph == null || this.parentGraph.isValenceCheckEnabled()) {
            ValenceCheck.check(this);
        }
    }

    /**
     * The argument is ignored.
     */
    public void valenceCheck(int n) {
        this.valenceCheck();
    }

    public void setCorners(double d, double d2, double d3, double d4) {
        if (this.corners == null) {
            this.corners = new double[4];
        }
        this.corners[0] = d;
        this.corners[1] = d2;
        this.corners[2] = d3;
        this.corners[3] = d4;
    }

    /**
     * Shifts the label box by (d, d2); without a box nothing happens.
     */
    public void moveCorners(double d, double d2) {
        if (this.corners != null) {
            this.corners[0] += d;
            this.corners[2] += d;
            this.corners[1] += d2;
            this.corners[3] += d2;
        }
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int n) {
        this.flags = n;
        this.resetGrinv();
    }

    /**
     * Replaces only the bits in mask n2: flags 0b1100 with n=0b0011 and mask 0b0110 gives 0b1010.
     */
    public void setFlags(int n, int n2) {
        this.flags = this.flags & ~n2 | n & n2;
        this.resetGrinv();
    }

    public boolean isSelected() {
        return (this.flags & 0x20000) != 0;
    }

    public void setSelected(boolean bl) {
        if (bl) {
            this.flags |= 0x20000;
        } else {
            this.flags &= 0xFFFDFFFF;
        }
    }

    public boolean hasValenceError() {
        return (this.flags & 0x8000) != 0;
    }

    public void setValenceError(boolean bl) {
        if (bl) {
            this.flags |= 0x8000;
        } else {
            this.flags &= 0xFFFF7FFF;
        }
    }

    /**
     * True when any bond has bit 0x200 of its flags set.
     */
    public boolean getStereoCare() {
        for (int i = 0; i < this.bondCount; ++i) {
            if ((this.theBonds[i].getFlags() & 0x200) == 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Defaults without extra properties: group type 0 and group number 1.
     */
    public int getStereoGroupType() {
        return this.extraProperties == null ? 0 : this.extraProperties.getStereoGroupType();
    }

    public void setStereoGroupType(int n) {
        if (this.extraProperties != null) {
            this.extraProperties.setStereoGroupType(n);
        } else if (n != 0) {
            this.getExtraProperties().setStereoGroupType(n);
        }
    }

    public int getStereoGroupNumber() {
        return this.extraProperties == null ? 1 : this.extraProperties.getStereoGroupNumber();
    }

    public void setStereoGroupNumber(int n) {
        if (this.extraProperties != null) {
            this.extraProperties.setStereoGroupNumber(n);
        } else if (n != 1) {
            this.getExtraProperties().setStereoGroupNumber(n);
        }
    }

    /**
     * "D"/"T" are used only when preferred and the atom really is hydrogen of mass 2 or 3.
     */
    public boolean isSpecIsotopeSymbolUsed() {
        if (this.isSpecIsotopeSymbolPreferred()) {
            int n = this.getAtno();
            int n2 = this.getMassno();
            return n == 1 && (n2 == 2 || n2 == 3);
        }
        return false;
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return this.extraProperties != null && this.extraProperties.isSpecIsotopeSymbolPreferred();
    }

    public void setSpecIsotopeSymbolPreferred(boolean bl) {
        if (this.extraProperties != null) {
            this.extraProperties.setSpecIsotopeSymbolPreferred(bl);
        } else if (bl) {
            this.getExtraProperties().setSpecIsotopeSymbolPreferred(bl);
        }
    }

    /**
     * Writes the chirality marks held in the low three bits of n2: "@" when set, a second "@" when
     * the two low bits equal 2, "?" when bit 2 is set. A chiral centre with three bonds that is
     * not N, P or S also gets an "H", and the method returns true.
     */
    private static final boolean addChiSyms(StringBuffer stringBuffer, int n, int n2, int n3) {
        boolean bl = false;
        int n4 = n2 & 7;
        if (n4 > 0) {
            stringBuffer.append("@");
            if ((n4 & 3) == 2) {
                stringBuffer.append("@");
            }
            if ((n4 & 4) == 4) {
                stringBuffer.append("?");
            }
            if (n == 3 && n3 != 7 && n3 != 15 && n3 != 16) {
                stringBuffer.append("H");
                bl = true;
            }
        }
        return bl;
    }

    /**
     * True for N, P or anionic carbon with two or more type-4 bonds; removeBond uses it to give
     * such atoms back a hydrogen.
     */
    private boolean isSpecialAromatic() {
        int n = this.getAtno();
        int n2 = 0;
        if (n == 7 || n == 15 || n == 6 && this.getCharge() == -1) {
            for (int i = this.getBondCount() - 1; i >= 0; --i) {
                if (this.getBond(i).getType() != 4) continue;
                ++n2;
            }
        }
        return n2 >= 2;
    }

    /**
     * Ignores a bond already present, grows the array by one slot when full, and re-runs the
     * valence check on atoms already marked as checked.
     */
    protected void add(MolBond molBond) {
        if (this.indexOf(molBond) < 0) {
            if (this.bondCount >= this.theBonds.length) {
                MolBond[] molBondArray = new MolBond[this.bondCount + 1];
                for (int i = 0; i < this.bondCount; ++i) {
                    molBondArray[i] = this.theBonds[i];
                }
                this.theBonds = molBondArray;
            }
            this.theBonds[this.bondCount++] = molBond;
        }
        if ((this.flags & 0x4000) != 0) {
            this.valenceCheck();
        }
    }

    /**
     * Trims the spare slots left by removals or bulk growth.
     */
    public void pack() {
        if (this.bondCount < this.theBonds.length) {
            MolBond[] molBondArray = new MolBond[this.bondCount];
            for (int i = 0; i < this.bondCount; ++i) {
                molBondArray[i] = this.theBonds[i];
            }
            this.theBonds = molBondArray;
        }
    }

    protected void removeAllBonds() {
        this.bondCount = 0;
        for (int i = 0; i < this.theBonds.length; ++i) {
            this.theBonds[i] = null;
        }
    }

    /**
     * Compares by identity and walks backwards, so removals do not disturb the indexes still to
     * visit.
     */
    protected void removeBond(MolBond molBond) {
        for (int i = this.bondCount - 1; i >= 0; --i) {
            if (this.theBonds[i] != molBond) continue;
            this.removeBond(i);
        }
    }

    /**
     * Shifts later bonds down one slot. Atoms already valence-checked may regain a hydrogen and
     * are rechecked when attached to a graph. Link-node outer indexes above n shift down; removing
     * an outer bond itself turns the link node back into a plain atom.
     */
    protected void removeBond(int n) {
        for (int i = n + 1; i < this.bondCount; ++i) {
            this.theBonds[i - 1] = this.theBonds[i];
        }
        this.theBonds[--this.bondCount] = null;
        if ((this.flags & 0x4000) != 0) {
            if (this.isSpecialAromatic()) {
                this.setImplicitHcount(this.getImplicitHcount() + 1);
            }
            if (this.getParent() != null) {
                this.valenceCheck();
            }
        }
        if (this.isLinkNode()) {
            int n2 = this.extraProperties.getLinkNodeOuterBondIdx(0);
            int n3 = this.extraProperties.getLinkNodeOuterBondIdx(1);
            if (n2 == n || n3 == n) {
                this.setMaxRepetitions(1);
                this.setMinRepetitions(1);
                return;
            }
            if (n2 > n) {
                this.extraProperties.setLinkNodeOuterBondIdx(0, n2 - 1);
            }
            if (n3 > n) {
                this.extraProperties.setLinkNodeOuterBondIdx(1, n3 - 1);
            }
        }
    }

    /**
     * Sorts the four values with a fixed six-step compare-swap network and flips the sign on each
     * swap: even permutations give 1, odd ones -1, any duplicate 0. (2,1,3,4) needs one swap and
     * gives -1; (4,3,2,1) needs six and gives 1.
     */
    public static int paritySign(int n, int n2, int n3, int n4) {
        int n5 = 1;
        if (n > n2) {
            int n6 = n;
            n = n2;
            n2 = n6;
            n5 = - n5;
        }
        if (n > n3) {
            int n7 = n;
            n = n3;
            n3 = n7;
            n5 = - n5;
        }
        if (n > n4) {
            int n8 = n;
            n = n4;
            n4 = n8;
            n5 = - n5;
        }
        if (n2 > n3) {
            int n9 = n2;
            n2 = n3;
            n3 = n9;
            n5 = - n5;
        }
        if (n2 > n4) {
            int n10 = n2;
            n2 = n4;
            n4 = n10;
            n5 = - n5;
        }
        if (n3 > n4) {
            int n11 = n3;
            n3 = n4;
            n4 = n11;
            n5 = - n5;
        }
        // Once sorted, equal values can only be adjacent, so three comparisons catch every
        // duplicate.
        if (n == n2 || n2 == n3 || n3 == n4) {
            n5 = 0;
        }
        return n5;
    }

    public static boolean isSameParityClass(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        return MolAtom.paritySign(n, n2, n3, n4) == MolAtom.paritySign(n5, n6, n7, n8);
    }

    /**
     * True when at most one neighbour is not hydrogen.
     */
    public boolean isTerminalAtom() {
        int n = this.getExplicitHcount();
        return this.getBondCount() - n <= 1;
    }

    /**
     * Compares flags without the SELECTED bit, countFlags without the implicit hydrogen field, the
     * set fields, and the extra objects via equals; coordinates and bonds are not compared.
     */
    public boolean haveEqualProperties(MolAtom molAtom) {
        if (this == molAtom) {
            return true;
        }
        if ((this.flags & 0xFFFDFFFF) != (molAtom.flags & 0xFFFDFFFF) || (this.countFlags & 0xFF8FFFFF) != (molAtom.countFlags & 0xFF8FFFFF) || this.atomSetFlags != molAtom.atomSetFlags) {
            return false;
        }
        if (this.extraProperties == null && molAtom.extraProperties == null) {
            return true;
        }
        if (this.extraProperties != null && molAtom.extraProperties != null) {
            return this.extraProperties.equals(molAtom.extraProperties);
        }
        return false;
    }

    protected int countAllAtoms() {
        return 1;
    }

    /**
     * Looks up this atom's index in the parent, caching it in index; -1 when detached or not
     * found.
     */
    public int getLonePairCount() {
        MoleculeGraph moleculeGraph = this.getParent();
        if (moleculeGraph != null && moleculeGraph instanceof MoleculeGraph) {
            this.index = moleculeGraph.indexOf(this);
            if (this.index != -1) {
                return moleculeGraph.getLonePairCount(this.index);
            }
        }
        return -1;
    }

    public int getElectronProp() {
        if (this.extraProperties != null) {
            return this.extraProperties.getElectronProp();
        }
        return 0;
    }

    private void initExtraProperties() {
        if (this.extraProperties == null) {
            this.extraProperties = new ExtraAtomProperties();
        }
    }

    public void setElectronProp(int n) {
        this.initExtraProperties();
        this.extraProperties.setElectronProp(n);
    }

    public void storeTemporaryObject(String string, Object object) {
        if (this.extraProperties == null) {
            this.extraProperties = new ExtraAtomProperties();
        }
        this.extraProperties.storeTemporaryObject(string, object);
    }

    public Object getTemporaryObject(String string) {
        if (this.extraProperties != null) {
            return this.extraProperties.getTemporaryObject(string);
        }
        return null;
    }

    /**
     * Stream format 5: version byte, bonds, index, parent, then an int mask whose bits say which
     * optional fields follow, the atomic number always, a trailer byte for selection, valence
     * state, fixed charge, corners, electron property and attachment order, and finally the user
     * property map. readObject must read the same fields in the same order.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        int n = 5;
        objectOutputStream.writeByte(n);
        objectOutputStream.writeShort(this.bondCount);
        for (n = 0; n < this.bondCount; ++n) {
            objectOutputStream.writeObject(this.theBonds[n]);
        }
        objectOutputStream.writeInt(this.index);
        objectOutputStream.writeObject(this.parentGraph);
        n = 0;
        // Both x and y are written when either is nonzero.
        if (this.getX() != 0.0 || this.getY() != 0.0) {
            n |= 1;
        }
        if (this.getZ() != 0.0) {
            n |= 2;
        }
        if (this.getMassno() != 0) {
            n |= 4;
        }
        if (this.getCharge() != 0) {
            n |= 8;
        }
        if (this.getRadical() != 0) {
            n |= 0x10;
        }
        if (this.getNonQueryImplicitHcount() != 0) {
            n |= 0x20;
        }
        if (this.getSetSeq() != 0) {
            n |= 0x40;
        }
        if (this.getAtomMap() != 0) {
            n |= 0x80;
        }
        if (this.getResidueSeq() != 0 || this.getResidueType() != 0 || this.getResidueAtomId() != 0) {
            n |= 0x100;
        }
        if (this.getStereoGroupType() != 0 || this.getStereoGroupNumber() != 0) {
            n |= 0x200;
        }
        if (this.getRgroup() != 0 || this.getAttach() != 0) {
            n |= 0x400;
        }
        // Only flag bits 0-6 are written, with reaction stereo in bits 7-8 of the same short; a
        // zero short sets no mask bit and is not written.
        int n2 = this.getFlags();
        short s = 0;
        if ((n2 & 1) != 0) {
            s = (short)(s | 1);
        }
        if ((n2 & 2) != 0) {
            s = (short)(s | 2);
        }
        if ((n2 & 4) != 0) {
            s = (short)(s | 4);
        }
        if ((n2 & 8) != 0) {
            s = (short)(s | 8);
        }
        if ((n2 & 0x10) != 0) {
            s = (short)(s | 0x10);
        }
        if ((n2 & 0x20) != 0) {
            s = (short)(s | 0x20);
        }
        if ((n2 & 0x40) != 0) {
            s = (short)(s | 0x40);
        }
        int n3 = this.getReactionStereo();
        if (n3 != 0) {
            if (n3 == 1) {
                s = (short)(s | 0x80);
            } else {
                s = (short)(s | 0x100);
            }
        }
        if (s != 0) {
            n |= 0x800;
        }
        // Atom list, query string, alias and query properties travel as one block.
        if (this.getList() != null || this.getQuerystr() != null || this.getAliasstr() != null || this.getQProps() != null) {
            n |= 0x1000;
        }
        if (this.getHybridizationState() != 0) {
            n |= 0x2000;
        }
        if (this.getExtraLabel() != null || this.getExtraLabelColor() != 0L) {
            n |= 0x4000;
        }
        if (this.getMinRepetitions() != 1 || this.getMaxRepetitions() != 1) {
            n |= 0x8000;
        }
        if (this.getValenceProp() >= 0) {
            n |= 0x10000;
        }
        Sgroup sgroup = this.getAttachParentSgroup();
        if (sgroup != null) {
            n |= 0x20000;
        }
        if (this.getLinkNodeOuterAtom(0) != -1 || this.getLinkNodeOuterAtom(1) != -1) {
            n |= 0x40000;
        }
        if (this.isSpecIsotopeSymbolPreferred()) {
            n |= 0x80000;
        }
        objectOutputStream.writeInt(n);
        if ((n & 1) != 0) {
            objectOutputStream.writeDouble(this.getX());
            objectOutputStream.writeDouble(this.getY());
        }
        if ((n & 2) != 0) {
            objectOutputStream.writeDouble(this.getZ());
        }
        objectOutputStream.writeShort(this.getAtno());
        if ((n & 4) != 0) {
            objectOutputStream.writeShort(this.getMassno());
        }
        if ((n & 8) != 0) {
            objectOutputStream.writeShort(this.getCharge());
        }
        if ((n & 0x10) != 0) {
            objectOutputStream.writeByte(this.getRadical());
        }
        if ((n & 0x20) != 0) {
            objectOutputStream.writeShort(this.getNonQueryImplicitHcount());
        }
        if ((n & 0x40) != 0) {
            objectOutputStream.writeInt(this.getSetSeq());
        }
        if ((n & 0x80) != 0) {
            objectOutputStream.writeInt(this.getAtomMap());
        }
        if ((n & 0x100) != 0) {
            objectOutputStream.writeInt(this.getResidueSeq());
            objectOutputStream.writeShort(this.getResidueType());
            objectOutputStream.writeShort(this.getResidueAtomId());
        }
        if ((n & 0x200) != 0) {
            objectOutputStream.writeByte(this.getStereoGroupType());
            objectOutputStream.writeInt(this.getStereoGroupNumber());
        }
        if ((n & 0x400) != 0) {
            objectOutputStream.writeShort(this.getRgroup());
            objectOutputStream.writeByte(this.getAttach());
        }
        if ((n & 0x800) != 0) {
            objectOutputStream.writeShort(s);
        }
        // A missing list is written as length 0, missing strings as null objects, missing query
        // properties as count 0.
        if ((n & 0x1000) != 0) {
            int n4;
            Object object2;
            int[] nArray = this.getList();
            if (nArray != null) {
                objectOutputStream.writeShort(nArray.length);
                for (n4 = 0; n4 < nArray.length; ++n4) {
                    objectOutputStream.writeShort((short)nArray[n4]);
                }
            } else {
                objectOutputStream.writeShort(0);
            }
            objectOutputStream.writeObject(this.getQuerystr());
            objectOutputStream.writeObject(this.getAliasstr());
            Map<String, Object> map = this.getQProps();
            if (map != null) {
                Set<String> set = map.keySet();
                objectOutputStream.writeShort(set.size());
                for (String string : set) {
                    objectOutputStream.writeObject(string);
                    object2 = map.get(string);
                    objectOutputStream.writeObject(object2);
                }
            } else {
                objectOutputStream.writeShort(0);
            }
        }
        if ((n & 0x2000) != 0) {
            objectOutputStream.writeByte(this.getHybridizationState());
        }
        if ((n & 0x4000) != 0) {
            objectOutputStream.writeObject(this.getExtraLabel());
            objectOutputStream.writeLong(this.getExtraLabelColor());
        }
        if ((n & 0x8000) != 0) {
            objectOutputStream.writeInt(this.getMinRepetitions());
            objectOutputStream.writeInt(this.getMaxRepetitions());
        }
        if ((n & 0x10000) != 0) {
            objectOutputStream.writeShort((short)this.getValenceProp());
        }
        if ((n & 0x20000) != 0) {
            objectOutputStream.writeObject(sgroup);
        }
        if ((n & 0x40000) != 0) {
            objectOutputStream.writeInt(this.getLinkNodeOuterAtom(0));
            objectOutputStream.writeInt(this.getLinkNodeOuterAtom(1));
        }
        int n6 = this.isSelected() ? 1 : 0;
        if (this.hasValenceError()) {
            n6 |= 2;
        }
        if ((this.flags & 0x4000) != 0) {
            n6 |= 4;
        }
        if ((this.flags & 0x10000) != 0) {
            n6 |= 8;
        }
        if (this.corners != null) {
            n6 |= 0x10;
        }
        if (this.getElectronProp() != 0) {
            n6 |= 0x20;
        }
        if (this.getRgroupAttachmentPointOrder() != 0) {
            n6 |= 0x40;
        }
        objectOutputStream.writeByte(n6);
        if ((n6 & 0x10) != 0) {
            objectOutputStream.writeByte((byte)this.corners.length);
            for (int i = 0; i < this.corners.length; ++i) {
                objectOutputStream.writeDouble(this.corners[i]);
            }
        }
        if ((n6 & 0x20) != 0) {
            objectOutputStream.writeInt(this.getElectronProp());
        }
        if ((n6 & 0x40) != 0) {
            objectOutputStream.writeInt(this.getRgroupAttachmentPointOrder());
        }
        // The user property map goes last, with its size first; zero means none.
        if (this.properties != null) {
            objectOutputStream.writeInt(this.properties.size());
            for (Map.Entry entry : this.properties.entrySet()) {
                objectOutputStream.writeObject(entry.getKey());
                objectOutputStream.writeObject(entry.getValue());
            }
        } else {
            objectOutputStream.writeInt(0);
        }
    }

    /**
     * Rejects streams newer than format 5. Format 0 stored the field mask as a short, and formats
     * before 2 default the R-group to 1 when absent. The setters used here also recreate the extra
     * object only for non-default values.
     */
    private void readObject(ObjectInputStream objectInputStream) throws ClassNotFoundException, IOException {
        byte by = objectInputStream.readByte();
        if (by > 5) {
            throw new IOException("Cannot deserialize atom with future version (" + by + ")");
        }
        this.bondCount = objectInputStream.readShort();
        this.theBonds = new MolBond[this.bondCount];
        for (int i = 0; i < this.bondCount; ++i) {
            this.theBonds[i] = (MolBond)objectInputStream.readObject();
        }
        this.index = objectInputStream.readInt();
        this.parentGraph = (MoleculeGraph)objectInputStream.readObject();
        int n = by == 0 ? objectInputStream.readShort() : objectInputStream.readInt();
        // Java evaluates arguments left to right, so x, y and z are read in stream order.
        this.setXYZ((n & 1) != 0 ? objectInputStream.readDouble() : 0.0, (n & 1) != 0 ? objectInputStream.readDouble() : 0.0, (n & 2) != 0 ? objectInputStream.readDouble() : 0.0);
        this.setAtno(objectInputStream.readShort());
        this.setMassno((n & 4) != 0 ? objectInputStream.readShort() : 0);
        this.setCharge((n & 8) != 0 ? objectInputStream.readShort() : 0);
        this.setRadical((n & 0x10) != 0 ? objectInputStream.readByte() : 0);
        this.setImplicitHcount((n & 0x20) != 0 ? objectInputStream.readShort() : 0);
        this.setSetSeq((n & 0x40) != 0 ? objectInputStream.readInt() : 0);
        this.setAtomMap((n & 0x80) != 0 ? objectInputStream.readInt() : 0);
        this.setResidueType((n & 0x100) != 0 ? objectInputStream.readShort() : 0);
        this.setResidueAtomId((n & 0x100) != 0 ? objectInputStream.readShort() : 0);
        this.setResidueSeq((n & 0x100) != 0 ? objectInputStream.readInt() : 0);
        this.setStereoGroupType((n & 0x200) != 0 ? objectInputStream.readByte() : 0);
        this.setStereoGroupNumber((n & 0x200) != 0 ? objectInputStream.readInt() : 0);
        this.setRgroup((n & 0x400) != 0 ? objectInputStream.readShort() : (by >= 2 ? 0 : 1));
        this.setAttach((n & 0x400) != 0 ? objectInputStream.readByte() : 0);
        // Raw flag short, decoded below after the other fields are read.
        int n2 = (n & 0x800) != 0 ? objectInputStream.readShort() : 0;
        if ((n & 0x1000) != 0) {
            int n3;
            String string;
            short s = objectInputStream.readShort();
            int[] nArray = new int[s];
            for (n3 = 0; n3 < s; ++n3) {
                nArray[n3] = objectInputStream.readShort();
            }
            this.setList(nArray);
            string = (String)objectInputStream.readObject();
            if (string != null) {
                // Set directly so the stored string is not passed through the querifier again.
                this.getExtraProperties().querystr = string;
            }
            this.setAliasstr((String)objectInputStream.readObject());
            int n4 = objectInputStream.readShort();
            for (int i = 0; i < n4; ++i) {
                this.setQProp((String)objectInputStream.readObject(), objectInputStream.readObject());
            }
        }
        this.setHybridizationState((n & 0x2000) != 0 ? objectInputStream.readByte() : 0);
        this.setExtraLabel((n & 0x4000) != 0 ? (String)objectInputStream.readObject() : null);
        this.setExtraLabelColor((n & 0x4000) != 0 ? objectInputStream.readLong() : 0L);
        if ((n & 0x8000) != 0) {
            this.setMinRepetitions(objectInputStream.readInt());
            this.setMaxRepetitions(objectInputStream.readInt());
        }
        this.setValenceProp((n & 0x10000) != 0 ? objectInputStream.readShort() : -1);
        if ((n & 0x20000) != 0) {
            this.getExtraProperties().attachParentSgroup = (Sgroup)objectInputStream.readObject();
        }
        if ((n & 0x40000) != 0) {
            this.setLinkNodeOuterAtom(0, objectInputStream.readInt());
            this.setLinkNodeOuterAtom(1, objectInputStream.readInt());
        } else if ((n & 0x8000) != 0) {
            this.setLinkNodeDefaultOuters();
        }
        this.setSpecIsotopeSymbolPreferred((n & 0x80000) != 0);
        byte by2 = objectInputStream.readByte();
        this.setSelected((by2 & 1) != 0);
        this.setValenceError((by2 & 2) != 0);
        int n5 = 0;
        if ((by2 & 4) != 0) {
            n5 |= 0x4000;
        }
        if ((by2 & 8) != 0) {
            n5 |= 0x10000;
        }
        if ((n & 0x800) != 0) {
            if ((n2 & 1) != 0) {
                n5 |= 1;
            }
            if ((n2 & 2) != 0) {
                n5 |= 2;
            }
            if ((n2 & 4) != 0) {
                n5 |= 4;
            }
            if ((n2 & 8) != 0) {
                n5 |= 8;
            }
            if ((n2 & 0x10) != 0) {
                n5 |= 0x10;
            }
            if ((n2 & 0x20) != 0) {
                n5 |= 0x20;
            }
            if ((n2 & 0x40) != 0) {
                n5 |= 0x40;
            }
            int n6 = n2 & 0x180;
            this.setReactionStereo(n6 == 128 ? 1 : (n6 == 256 ? 2 : 0));
        }
        // 82047 is 0x1407F: only bits 0-6, VALENCE_CHECKED and FIX_CHARGE are replaced; selection
        // and valence error were set just above.
        this.setFlags(n5, 82047);
        if ((by2 & 0x10) != 0) {
            // The corner count comes from the stream rather than being fixed at four.
            int n7 = objectInputStream.readByte();
            this.corners = new double[n7];
            for (int i = 0; i < n7; ++i) {
                this.corners[i] = objectInputStream.readDouble();
            }
        }
        // n2 is reused to read the electron property and then the attachment order.
        if ((by2 & 0x20) != 0 && (n2 = objectInputStream.readInt()) != 0) {
            this.setElectronProp(n2);
        }
        if ((by2 & 0x40) != 0 && (n2 = objectInputStream.readInt()) != 0) {
            this.setRgroupAttachmentPointOrder(n2);
        }
        int n8 = objectInputStream.readInt();
        if (n8 != 0) {
            this.properties = new HashMap<String, Object>();
            for (int i = 0; i < n8; ++i) {
                String string = (String)objectInputStream.readObject();
                Object object = objectInputStream.readObject();
                this.properties.put(string, object);
            }
        }
    }

    /**
     * Fills the first two outer indexes, as far as bonds exist, with their own bond index when
     * unset, and unsets the rest. With one bond the outers become 0 and -1.
     */
    public void setLinkNodeDefaultOuters() {
        int n;
        for (n = 0; n < Math.min(2, this.getBondCount()); ++n) {
            if (this.getLinkNodeOuterAtom(n) != -1) continue;
            this.setLinkNodeOuterAtom(n, n);
        }
        while (n < 2) {
            this.setLinkNodeOuterAtom(n, -1);
            ++n;
        }
    }

    /**
     * Works from the bond flags' 0x30 field: the value 0x30 and any other nonzero value are
     * counted apart. In 2D, an atom with both kinds is ambiguous. With four substituents including
     * implicit hydrogens and fewer than two hydrogens, it is ambiguous in 3D if any such bond
     * exists, and otherwise when the parent reports local parity 0 or 3.
     */
    public boolean isAmbiguousStereo() {
        int n;
        int n2;
        int n3 = 2;
        MoleculeGraph moleculeGraph = this.getParent();
        if (moleculeGraph != null) {
            n3 = moleculeGraph.getDim();
        }
        int n4 = 0;
        boolean bl = false;
        for (n2 = 0; n2 < this.getBondCount(); ++n2) {
            n = this.getBond(n2).getFlags();
            if ((n & 0x30) == 48) {
                bl = true;
                continue;
            }
            if ((n & 0x30) == 0) continue;
            ++n4;
        }
        if (n3 == 2 && bl && n4 > 0) {
            return true;
        }
        if (moleculeGraph != null && n4 > 0) {
            n2 = this.getBondCount();
            n = this.getImplicitHcount();
            int n5 = 0;
            for (int i = 0; i < n2; ++i) {
                MolAtom molAtom = this.getLigand(i);
                if (molAtom.getAtno() != 1 || molAtom.getMassno() != 0) continue;
                ++n5;
            }
            if (n2 + n == 4 && n + n5 < 2) {
                if (n3 == 3 && (bl || n4 > 0)) {
                    return true;
                }
                int n6 = moleculeGraph.getLocalParity(moleculeGraph.indexOf(this));
                if (n6 == 0 || n6 == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * C, N, O, P, S, As, Se and the any-atom type, the types bracket output may write in
     * lowercase.
     */
    public static final boolean isAromaticSMILESSubset(int n) {
        return n == 6 || n == 7 || n == 8 || n == 15 || n == 16 || n == 33 || n == 34 || n == 131;
    }

    public final int getEdgeCount() {
        return this.getBondCount();
    }

    public final MolBond getEdge(int n) {
        return this.getBond(n);
    }

    public final MolBond getEdgeTo(MolAtom molAtom) {
        return this.getBondTo(molAtom);
    }

    public boolean haveSimilarEdges(MolAtom molAtom) {
        return this.haveSimilarBonds(molAtom);
    }

    /**
     * Without a map a new empty set is returned, so changes to it are not kept.
     */
    public Set<Map.Entry<String, Object>> propertySet() {
        return (this.properties == null ? new HashMap<String, Object>().entrySet() : this.properties.entrySet());
    }

    public Set<String> propertyKeySet() {
        return (this.properties == null ? new HashMap<String, Object>().keySet() : this.properties.keySet());
    }

    public boolean containsPropertyKey(String string) {
        return this.properties != null && this.properties.containsKey(string);
    }

    public Object removeProperty(String string) {
        return this.properties != null ? this.properties.remove(string) : null;
    }

    public int propertyCount() {
        return this.properties != null ? this.properties.size() : 0;
    }

    public Object getProperty(String string) {
        return this.properties != null ? this.properties.get(string) : null;
    }

    public void putProperty(String string, Object object) {
        if (this.properties == null) {
            this.properties = new HashMap<String, Object>();
        }
        this.properties.put(string, object);
    }

    public void clearProperties() {
        if (this.properties != null) {
            this.properties.clear();
        }
    }

    public void setRgroupAttachmentPointOrder(int n) {
        this.initExtraProperties();
        this.extraProperties.order = n;
    }

    public int getRgroupAttachmentPointOrder() {
        return this.extraProperties == null ? 0 : this.extraProperties.order;
    }

    /**
     * Creates an R-group attachment node (138) bonded to this atom with bond type n2 and order n,
     * and adds both to the parent graph.
     */
    public MolAtom addRgroupAttachmentPoint(int n, int n2) {
        MoleculeGraph moleculeGraph = this.getParent();
        MolAtom molAtom = null;
        if (moleculeGraph != null) {
            molAtom = new MolAtom(138);
            MolBond molBond = new MolBond(this, molAtom, n2);
            moleculeGraph.add(molAtom);
            moleculeGraph.add(molBond);
        }
        molAtom.setRgroupAttachmentPointOrder(n);
        return molAtom;
    }

    /**
     * Places the bond at index n: inside the range one null slot is opened at n; past the end
     * enough null slots are added to reach n. With 2 bonds and n=4, three slots are added, the
     * bond goes to index 4 and slots 2 and 3 stay null.
     */
    final void insertBond(int n, MolBond molBond) {
        int n2 = n < this.bondCount ? 1 : n - this.bondCount + 1;
        this.insertNullBonds(n < this.bondCount ? n : this.bondCount, n2);
        this.theBonds[n] = molBond;
    }

    /**
     * Opens n2 null slots at n, shifting later bonds up and reallocating when the array is too
     * small; negative counts are rejected.
     */
    private void insertNullBonds(int n, int n2) {
        int n3;
        if (n2 < 0) {
            throw new IllegalArgumentException("cannot insert " + n2 + " bonds");
        }
        if (n2 == 0) {
            return;
        }
        if (this.bondCount + n2 > this.theBonds.length) {
            MolBond[] molBondArray = new MolBond[this.bondCount + n2];
            System.arraycopy(this.theBonds, 0, molBondArray, 0, n);
            System.arraycopy(this.theBonds, n, molBondArray, n + n2, this.bondCount - n);
            this.theBonds = molBondArray;
        } else {
            System.arraycopy(this.theBonds, n, this.theBonds, n + n2, this.bondCount - n);
            for (n3 = n; n3 < n + n2; ++n3) {
                this.theBonds[n3] = null;
            }
        }
        this.bondCount += n2;
    }

    /**
     * Index of the first bond touching the atom at either end, skipping null slots.
     */
    private int indexOf(MolAtom molAtom) {
        for (int i = 0; i < this.bondCount; ++i) {
            if (this.theBonds[i] == null || this.theBonds[i].getAtom1() != molAtom && this.theBonds[i].getAtom2() != molAtom) continue;
            return i;
        }
        return -1;
    }

    /**
     * 1-based ligand position, 0 when not bonded.
     */
    public int getLigandOrder(MolAtom molAtom) {
        return this.getLigandIndex(molAtom) + 1;
    }

    /**
     * Moves the bond to the given ligand to 1-based position n by swapping it with the bond there;
     * false when n exceeds the bond count or the atom is not bonded.
     */
    public boolean setLigandOrder(int n, MolAtom molAtom) {
        if (n > this.bondCount) {
            return false;
        }
        int n2 = n - 1;
        int n3 = this.indexOf(molAtom);
        if (n3 == -1) {
            return false;
        }
        MolBond molBond = this.theBonds[n3];
        this.theBonds[n3] = this.theBonds[n2];
        this.theBonds[n2] = molBond;
        return true;
    }

    static {
        String string = System.getProperty("java.version");
        // The java.version and os.name test picks a narrower pair of characters on the runtimes it
        // matches.
        if (System.getProperty("os.name").startsWith("Windows") && string.startsWith("1.3") || string.startsWith("1.1")) {
            RADICAL_CHAR = 183;
            NEGATIVE_CHARGE_CHAR = 45;
        } else {
            RADICAL_CHAR = 8226;
            NEGATIVE_CHARGE_CHAR = 8211;
        }
        // each line: symbol (3 chars), hex covalent radii for single/double/triple bonds,
        // electronegativity code, oxidation states ('M' = metal with a maximum state), long name
        StringTokenizer stringTokenizer = new StringTokenizer("0 100000-00Nothing\nH  1e----L2B1Hydrogen\nHe 5d----010Helium\nLi 7b0000A210Lithium\nBe 5a0000F220Beryllium\nB  520000K13Boron\nC  4d433cP3E42Carbon\nN  463e37U4D352Nitrogen\nO  4237--Z1COxygen\nF  480000e1BFluorine\nNe 47----010Neon\nNa 9a00009210Sodium\nMg 880000C220Magnesium\nAl 760000F3310Aluminium\nSi 6f0000I14Silicon\nP  6a0000L3D35Phosphorus\nS  660000P4C246Sulfur\nCl 640000U5B1357Chlorine\nAr 62----010Argon\nK  ca00008210Potassium\nCa ae0000A220Calcium\nSc 900000DM3Scandium\nTi 840000FM4Titanium\nV  7a0000GM5Vanadium\nCr 760000GM6Chromium\nMn 750000FM7Manganese\nFe 750000IM6Iron\nCo 730000IM3Cobalt\nNi 720000IM3Nickel\nCu 750000JM2Copper\nZn 7d0000GM2Zinc\nGa 7e0000G230Gallium\nGe 7a0000I14Germanium\nAs 780000K3D35Arsenic\nSe 730000O3C46Selenium\nBr 710000S4B135Bromine\nKr 70----0202Krypton\nRb d800008210Rubidium\nSr bf0000A220Strontium\nY  a20000DM3Yttrium\nZr 910000EM4Zirconium\nNb 860000GM5Niobium\nMo 820000IM6Molybdenum\nTc 7f0000JM7Technetium\nRu 7d0000MM8Ruthenium\nRh 7d0000MM4Rhodium\nPd 800000MM4Palladium\nAg 860000JM1Silver\nCd 940000HM2Cadmium\nIn 900000H230Indium\nSn 8d0000I3420Tin\nSb 8c0000J3D35Antimony\nTe 880000L3C46Tellurium\nI  850000P5B1357Iodine\nXe 83----0502468Xenon\nCs eb00007210Caesium\nBa c600009220Barium\nLa a90000BM3Lanthanum\nCe a50000BM4Cerium\nPr a50000BM4Praseodymium\nNd a40000CM3Neodymium\nPm a300000M3Promethium\nSm a20000CM3Samarium\nEu b900000M3Europium\nGd a10000BM3Gadolinium\nTb 9f0000CM4Terbium\nDy 9f00000M3Dysprosium\nHo 9e0000CM3Holmium\nEr 9d0000CM3Erbium\nTm 9c0000CM3Thulium\nYb ae0000BM3Ytterbium\nLu 9c----CM3Lutetium\nHf 900000DM4Hafnium\nTa 860000FM5Tantalum\nW  820000HM6Tungsten\nRe 800000JM7Rhenium\nOs 7e0000MM8Osmium\nIr 7f0000MM6Iridium\nPt 820000MM4Platinum\nAu 860000OM3Gold\nHg 950000JM2Mercury\nTl 940000I3130Thallium\nPb 930000I3240Lead\nBi 920000J3350Bismuth\nPo 920000K224Polonium\nAt 910000M5B1357Astatine\nRn 99----0202Radon\nFr 9900007210Francium\nRa 990000B220Radium\nAc 990000BM3Actinium\nTh a50000DM4Thorium\nPa 990000FM5Protactinium\nU  8e0000HM6Uranium\nNp 990000DM6Neptunium\nPu 990000DM6Plutonium\nAm 990000DM6Americium\nCm 9900000M3Curium\nBk 9900000M4Berkelium\nCf 9900000M3Californium\nEs 9900000M3Einsteinium\nFm 9900000M3Fermium\nMd 9900000M2Mendelevium\nNo 9900000M2Nobelium\nLr 99----0M3Lawrencium\nRf 9900000M4Rutherfordium\nDb 9900000M5Dubnium\nSg 99000000Seaborgium\nBh 99000000Bohrium\nHs 99000000Hessium\nMt 99000000Meitnerium\n---SPEC_ATNOS---\nL  4d433c00Atom list\n~L 4d433c00Not list\nLP 4d433c00Lonely pair\nA  4d433c00Any atom\nQ  4d433c00Heteroatom\n*  4d433c00Star atom\nR# 4d433c00Rgroup label\nSG 4d433c00Sgroup label\npsa4d433c00Pseudoatom\n   10000000Multicenter\n   10000000Rgroup attachment", "\n");
        // Per atomic number, which bond orders 1..3 the element accepts, combined pairwise into
        // IS_BOND_ALLOWED below.
        boolean[][] blArray = new boolean[ELEM_SYMBOLS.length][4];
        double[][] dArray = COVALENT_RADII;
        int n = 0;
        while (n < ELEM_SYMBOLS.length) {
            int n2;
            int n3;
            String string2 = stringTokenizer.nextToken();
            // The marker line sets the index so that the next entry lands at SPEC_ATNO_OFFSET.
            if (string2.equals("---SPEC_ATNOS---")) {
                n = 127;
            } else {
                String string3 = string2.substring(0, 3).trim();
                MolAtom.ELEM_SYMBOLS[n] = string3;
                SYMBOL_HASH.put(string3, new Integer(n));
                try {
                    // Columns 3-4 hold the single-bond radius in hex hundredths.
                    n2 = Integer.parseInt(string2.substring(3, 5), 16);
                    dArray[1][n] = (double)n2 * 0.01;
                    String string4 = string2.substring(5, 7);
                    String string5 = string2.substring(7, 9);
                    blArray[n][1] = true;
                    // "--" in a radius column marks that bond order as not allowed.
                    blArray[n][2] = !string4.equals("--");
                    blArray[n][3] = !string5.equals("--");
                    n3 = string4.equals("--") ? 0 : Integer.parseInt(string4, 16);
                    // A zero double radius is derived as round(0.87 x single), a zero triple
                    // radius as round(0.9 x double): single 100 gives double 87 and triple 78,
                    // that is 0.78.
                    if (n3 == 0) {
                        n3 = (int)(0.87 * (double)n2 + 0.5);
                    }
                    dArray[2][n] = (double)n3 * 0.01;
                    int n5 = string5.equals("--") ? 0 : Integer.parseInt(string5, 16);
                    if (n5 == 0) {
                        n5 = (int)(0.9 * (double)n3 + 0.5);
                    }
                    dArray[3][n] = (double)n5 * 0.01;
                }
                catch (NumberFormatException numberFormatException) {
                    // malformed radius fields are skipped
                }
                char c = string2.charAt(9);
                // Column 9 is a one-character code: '0'-'9' give 0-9, 'A'-'Z' 10-35, lowercase
                // from 36 up.
                MolAtom.ELECTRONEGS[n] = c >= 'a' ? c - 97 + 36 : (c >= 'A' ? c - 65 + 10 : c - 48);
                // 'M' in column 10 means states 0 up to the digit in column 11, each with smallest
                // positive state 1; the name starts at column 12.
                if (string2.charAt(10) == 'M') {
                    n2 = string2.charAt(11) - 48;
                    MolAtom.OXIDATION_STATES[n] = new int[n2 + 1];
                    for (n3 = 0; n3 <= n2; ++n3) {
                        MolAtom.OXIDATION_STATES[n][n3] = n3;
                        MolAtom.NEGATIVE_OXIDATION[n] = 0;
                        MolAtom.POSITIVE_OXIDATION[n] = 1;
                    }
                    MolAtom.LONG_NAMES[n] = string2.substring(12);
                } else {
                    // Otherwise column 10 holds the number of state characters that follow and the
                    // name starts after them.
                    n2 = string2.charAt(10) - 48;
                    MolAtom.OXIDATION_STATES[n] = new int[n2];
                    if (n2 != 0) {
                        n3 = 10;
                        MolAtom.NEGATIVE_OXIDATION[n] = 0;
                        MolAtom.POSITIVE_OXIDATION[n] = 0;
                        for (int i = 0; i < n2; ++i) {
                            char c2 = string2.charAt(11 + i);
                            // A digit is a positive state; a letter gives 65 minus its code, so
                            // 'A' is 0 and 'C' is -2.
                            int n4 = c2 >= 'A' ? 65 - c2 : c2 - 48;
                            MolAtom.OXIDATION_STATES[n][i] = n4;
                            if (n4 < 0) {
                                MolAtom.NEGATIVE_OXIDATION[n] = n4;
                                continue;
                            }
                            if (n4 <= 0 || n4 >= n3) continue;
                            n3 = n4;
                        }
                        // Records the smallest positive state; 10 acts as a not-found value.
                        if (n3 > 0) {
                            MolAtom.POSITIVE_OXIDATION[n] = n3;
                        }
                    }
                    MolAtom.LONG_NAMES[n] = string2.substring(11 + n2);
                }
                // Marks lists, NOT lists, any-atom, hetero and R-group types as queries for
                // isQuery.
                MolAtom.IS_QUERY[n] = n == 131 || n == 132 || n == 128 || n == 129 || n == 134;
                // Noble gases lose single bonds, so IS_BOND_ALLOWED forbids every bond order for
                // them.
                if (PeriodicSystem.isNobleGas(n)) {
                    blArray[n][1] = false;
                }
                // The ion charge is the last negative state read, otherwise the smallest positive
                // state.
                MolAtom.ION_CHARGE[n] = MolAtom.NEGATIVE_OXIDATION[n] < 0 ? MolAtom.NEGATIVE_OXIDATION[n] : MolAtom.POSITIVE_OXIDATION[n];
            }
            ++n;
        }
        // Lets numOf parse deuterium and tritium symbols as hydrogen.
        MolAtom.SYMBOL_HASH.put("D", new Integer(1));
        MolAtom.SYMBOL_HASH.put("T", new Integer(1));
        // Rows 0, 5, 6 and 7 copy the single-bond radius; row 4 averages single and double.
        for (n = 0; n < dArray[0].length; ++n) {
            dArray[4][n] = (dArray[1][n] + dArray[2][n]) / 2.0;
            dArray[0][n] = dArray[1][n];
            dArray[5][n] = dArray[1][n];
            dArray[6][n] = dArray[1][n];
            dArray[7][n] = dArray[1][n];
        }
        for (n = 0; n < IS_BOND_ALLOWED.length; ++n) {
            for (int n2 = 0; n2 < IS_BOND_ALLOWED.length; ++n2) {
                for (int n3 = 1; n3 <= 3; ++n3) {
                    MolAtom.IS_BOND_ALLOWED[n][n2][n3] = blArray[n][n3] && blArray[n2][n3];
                }
            }
        }
        // Residue tokens in index order; index 0 is "UNK", which residueTypeOf returns for unknown
        // names.
        stringTokenizer = new StringTokenizer("UNK A +A C +C G +G T +T I +I U +U Ala Arg Asn Asp Cys Gln Glu Gly His Ile Leu Lys Met Phe Pro Ser Thr Trp Tyr Val Asx Glx");
        n = 0;
        while (stringTokenizer.hasMoreTokens()) {
            String string8 = stringTokenizer.nextToken();
            STANDARD_RESIDUES[n] = string8;
            RESIDUE_HASH.put(string8.toUpperCase(), new Integer(n));
            ++n;
        }
        // Each line holds a two-character label, trimmed, followed by the SMARTS expression
        // written for that generic atom.
        StringTokenizer stringTokenizer2 = new StringTokenizer("AH*,#1\nQH#1,!#6\nX F,Cl,Br,I\nXHF,Cl,Br,I,#1\nM !#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86\nMH!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86\n", "\n");
        n = 0;
        while (stringTokenizer2.hasMoreTokens()) {
            String string9 = stringTokenizer2.nextToken();
            String string10 = string9.substring(0, 2).trim();
            String string11 = string9.substring(2);
            GENERIC_HASH.put(string10, string11);
            ++n;
        }
    }
}
