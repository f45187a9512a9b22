package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A bond between two atoms.
 * <p>
 * All bond attributes live in one int of flags:
 * bits 0-3 the type (1 single, 2 double, 3 triple, 4 aromatic, 5-8 query types,
 * 9 coordinate, 10 conjugated), bits 4-5 the wedge (16 up, 32 down, 48 either),
 * bits 6-8 the cis/trans flags (64 trans, 128 cis, 256 unspecified) relative to
 * {@link #getCTAtom1()} and {@link #getCTAtom4()}, bit 9 the C,T unknown query flag,
 * bits 10-11 the ring/chain topology query, bits 12-15 the reacting center,
 * bits 24-29 the set sequence number and bit 30 the bold drawing flag.
 */
public class MolBond implements StereoConstants, Cloneable, Serializable {
    private static final long serialVersionUID = 6542915476815016429L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    /** Short name of the aromatic type. */
    public static final int AROM = AROMATIC;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int ANY = 8;
    public static final int COORDINATE = 9;
    public static final int CONJUGATED = 10;

    public static final int TYPE_MASK = 15;
    public static final int UP = 16;
    public static final int DOWN = 32;
    public static final int WAVY = 48;
    public static final int STEREO1_MASK = 48;
    public static final int STEREO2_CARE = 512;
    public static final int TOPOLOGY_RING = 1024;
    public static final int TOPOLOGY_CHAIN = 2048;
    public static final int TOPOLOGY_MASK = 3072;
    public static final int REACTING_CENTER_MASK = 0xF000;
    private static final int SETSEQ_OFF = 24;
    private static final int SETSEQ_MASK = 0x3F000000;
    private static final int BOLD = 0x40000000;

    /**
     * Twice the bond order of each type: aromatic and conjugated bonds count 1.5,
     * a query type counts as its lowest order, a coordinate bond counts nothing.
     */
    public static final int[] NUMELECTRONS = {
        0, 2, 4, 6, 3, 2, 2, 3, 2, 0, 3, 0, 0, 0, 0, 0
    };

    /** Types that can carry cis/trans stereo. */
    public static final boolean[] CAN_BE_CTDOUBLE = {
        false, false, true, false, false, true, false, true,
        false, false, false, false, false, false, false, false
    };

    /** Types that can be the single bonds at the ends of a cis/trans double bond. */
    public static final boolean[] CAN_BE_CTSINGLE = {
        false, true, false, false, false, true, true, false,
        true, false, false, false, false, false, false, false
    };

    MolAtom theAtom1;
    MolAtom theAtom2;
    private int flags;
    transient MoleculeGraph parentGraph = null;
    transient int index = -1;

    /**
     * Creates a single bond.
     */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /**
     * Creates a bond with the given flags; a value 1 to 10 is simply the type.
     */
    public MolBond(MolAtom a1, MolAtom a2, int f) {
        theAtom1 = a1;
        theAtom2 = a2;
        flags = f;
    }

    /**
     * Copy constructor: same atoms and flags, no parent.
     */
    public MolBond(MolBond b) {
        theAtom1 = b.theAtom1;
        theAtom2 = b.theAtom2;
        flags = b.flags;
    }

    public Object clone() {
        return new MolBond(this);
    }

    /**
     * Bonds are equal if they join the same two atoms, in either order (so a merge of two atoms
     * finds the bond they both had to a neighbour).
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MolBond)) {
            return false;
        }
        MolBond b = (MolBond) o;
        return theAtom1 == b.theAtom1 && theAtom2 == b.theAtom2
            || theAtom1 == b.theAtom2 && theAtom2 == b.theAtom1;
    }

    public int hashCode() {
        return System.identityHashCode(theAtom1) + System.identityHashCode(theAtom2);
    }

    /**
     * Creates a bond of the same kind and flags between two other atoms.
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = (MolBond) clone();
        b.theAtom1 = a1;
        b.theAtom2 = a2;
        return b;
    }

    public final MolAtom getAtom1() {
        return theAtom1;
    }

    public final MolAtom getAtom2() {
        return theAtom2;
    }

    public void setAtom1(MolAtom a) {
        theAtom1 = a;
        resetGrinv();
    }

    public void setAtom2(MolAtom a) {
        theAtom2 = a;
        resetGrinv();
    }

    /**
     * Returns the atom at the other end of the bond, or the first atom if
     * <tt>a</tt> is not an end of the bond.
     */
    public final MolAtom getOtherAtom(MolAtom a) {
        return a == theAtom1 ? theAtom2 : theAtom1;
    }

    /**
     * Exchanges the two ends. The wedge flags keep their value, so the wedge
     * then starts at the other atom.
     */
    public void swap() {
        MolAtom a = theAtom1;
        theAtom1 = theAtom2;
        theAtom2 = a;
        resetGrinv();
    }

    public final MoleculeGraph getParent() {
        return parentGraph;
    }

    public void setParent(MoleculeGraph g) {
        parentGraph = g;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        resetGrinv();
    }

    /**
     * Sets the bits of <tt>mask</tt> to those of <tt>f</tt>.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
        resetGrinv();
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    /**
     * Sets the type; the other flags are kept.
     */
    public void setType(int t) {
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);
        resetGrinv();
    }

    public boolean isCoordinate() {
        return getType() == COORDINATE;
    }

    public boolean isConjugated() {
        return getType() == CONJUGATED;
    }

    /**
     * A bond is a query bond if its type is one of the query types or it has a query string.
     */
    public boolean isQuery() {
        int t = getType();
        return (t >= SINGLE_OR_DOUBLE && t <= ANY) || getQuerystr() != null;
    }

    /**
     * Plain bonds have no query string.
     */
    public String getQuerystr() {
        return null;
    }

    public boolean isBold() {
        return (flags & BOLD) != 0;
    }

    public int getSetSeq() {
        return (flags & SETSEQ_MASK) >>> SETSEQ_OFF;
    }

    public void setSetSeq(int k) {
        flags = (flags & ~SETSEQ_MASK) | ((k << SETSEQ_OFF) & SETSEQ_MASK);
    }

    /**
     * A bond is a position variation bond if one of its ends is a multicenter atom.
     */
    public boolean isPositionVariation() {
        return (theAtom1 != null && theAtom1.getAtno() == MolAtom.MULTICENTER)
            || (theAtom2 != null && theAtom2.getAtno() == MolAtom.MULTICENTER);
    }

    /**
     * Compares type and the stereo, topology and reacting center flags;
     * the set sequence and the drawing flags are not compared.
     */
    public boolean haveEqualProperties(MolBond b) {
        int mask = 0xFFFF;
        return (flags & mask) == (b.flags & mask);
    }

    /**
     * When two atoms are merged and both have a bond to the same neighbour,
     * only one bond is kept: the one with the higher order, or this one on a tie.
     */
    public boolean overridesAtMerge(MolBond b) {
        int o1 = NUMELECTRONS[getType()];
        int o2 = NUMELECTRONS[b.getType()];
        if (o1 != o2) {
            return o1 > o2;
        }
        return (flags & STEREO1_MASK) != 0 || (b.flags & STEREO1_MASK) == 0;
    }

    // ----------------------------------------------------------------- wedges

    /**
     * Returns the wedge flag as seen from atom <tt>a</tt>: the stored value at the first atom
     * (or for <tt>null</tt>), up and down exchanged at the second atom, 0 for other atoms.
     */
    public int getStereo1(MolAtom a) {
        int s = flags & STEREO1_MASK;
        if (a == null || a == theAtom1) {
            return s;
        }
        if (a == theAtom2) {
            return s == UP ? DOWN : (s == DOWN ? UP : s);
        }
        return 0;
    }

    /**
     * Steps the wedge to its next state: none to up, up to down, down back to up.
     * Returns false on the step back to up (all states were visited).
     */
    public boolean stepWedge() {
        int s = flags & STEREO1_MASK;
        if (s == 0 || s == WAVY) {
            setFlags(UP, STEREO1_MASK);
            return true;
        } else if (s == UP) {
            setFlags(DOWN, STEREO1_MASK);
            return true;
        } else {
            setFlags(UP, STEREO1_MASK);
            return false;
        }
    }

    /**
     * Steps the wedges of the bonds like the digits of a counter: the first bond steps,
     * and when it turns over the next one does too.
     * Returns false when every bond turned over.
     */
    public static boolean stepWedge(MolBond[] bonds) {
        for (int i = 0; i < bonds.length; ++i) {
            if (bonds[i].stepWedge()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------- cis/trans

    /**
     * Returns the reference ligand of the first atom for the stored cis/trans flags:
     * its first neighbour other than the second atom, or null if it has none.
     */
    public MolAtom getCTAtom1() {
        return firstLigand(theAtom1, theAtom2);
    }

    /**
     * Returns the reference ligand of the second atom for the stored cis/trans flags.
     */
    public MolAtom getCTAtom4() {
        return firstLigand(theAtom2, theAtom1);
    }

    private static MolAtom firstLigand(MolAtom a, MolAtom other) {
        if (a == null) {
            return null;
        }
        int n = a.getBondCount();
        for (int i = 0; i < n; ++i) {
            MolAtom l = a.getBond(i).getOtherAtom(a);
            if (l != other) {
                return l;
            }
        }
        return null;
    }

    /**
     * Converts cis/trans flags between the reference ligands (<tt>getCTAtom1()</tt>,
     * <tt>getCTAtom4()</tt>) and the ligands <tt>a1</tt>, <tt>a4</tt> (in either order):
     * cis and trans are exchanged if exactly one reference ligand differs.
     * Bits other than cis and trans are returned unchanged; so is the value if a ligand
     * is not a neighbour of the bond.
     */
    public int transformCT(MolAtom a1, MolAtom a4, int f) {
        int ct = f & (TRANS | CIS);
        if (ct != TRANS && ct != CIS) {
            return f;
        }
        if (a1 != null && a1.isBoundTo(theAtom2) && a1 != theAtom1
            && (a4 == null || a4.isBoundTo(theAtom1))) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        MolAtom c1 = getCTAtom1();
        MolAtom c4 = getCTAtom4();
        if (a1 == null || a4 == null || c1 == null || c4 == null) {
            return f;
        }
        boolean odd = (a1 != c1) ^ (a4 != c4);
        if (odd) {
            ct = ct == TRANS ? CIS : TRANS;
        }
        return (f & ~(TRANS | CIS)) | ct;
    }

    /**
     * Stores cis/trans flags given relative to the ligands <tt>a1</tt> and <tt>a4</tt>.
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int f) {
        setFlags(transformCT(a1, a4, f), CTUMASK);
    }

    /**
     * Calculates the cis/trans configuration from the coordinates, relative to the
     * reference ligands.
     */
    public int calcStereo2() {
        return calcStereo2(getCTAtom1(), getCTAtom4());
    }

    /**
     * Calculates the cis/trans configuration of the ligands <tt>a1</tt> and <tt>a4</tt>
     * from the coordinates: CIS if they lie on the same side of the bond, TRANS if on
     * opposite sides, 0 if that cannot be told.
     */
    public int calcStereo2(MolAtom a1, MolAtom a4) {
        if (a1 == null || a4 == null || theAtom1 == null || theAtom2 == null) {
            return 0;
        }
        if (a1 != theAtom1 && a1.isBoundTo(theAtom2) && !a1.isBoundTo(theAtom1)) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        double bx = theAtom2.getX() - theAtom1.getX();
        double by = theAtom2.getY() - theAtom1.getY();
        double bz = theAtom2.getZ() - theAtom1.getZ();
        double b2 = bx * bx + by * by + bz * bz;
        if (b2 == 0) {
            return 0;
        }
        double ux = a1.getX() - theAtom1.getX();
        double uy = a1.getY() - theAtom1.getY();
        double uz = a1.getZ() - theAtom1.getZ();
        double vx = a4.getX() - theAtom2.getX();
        double vy = a4.getY() - theAtom2.getY();
        double vz = a4.getZ() - theAtom2.getZ();
        // components perpendicular to the bond
        double pu = (ux * bx + uy * by + uz * bz) / b2;
        double pv = (vx * bx + vy * by + vz * bz) / b2;
        ux -= pu * bx; uy -= pu * by; uz -= pu * bz;
        vx -= pv * bx; vy -= pv * by; vz -= pv * bz;
        double u2 = ux * ux + uy * uy + uz * uz;
        double v2 = vx * vx + vy * vy + vz * vz;
        double dot = ux * vx + uy * vy + uz * vz;
        if (u2 < 1e-8 * b2 || v2 < 1e-8 * b2 || Math.abs(dot) < 1e-6 * Math.sqrt(u2 * v2)) {
            return 0;
        }
        return dot > 0 ? CIS : TRANS;
    }

    // -------------------------------------------------------------- geometry

    /**
     * Returns the distance of the two atoms.
     */
    public double getLength() {
        double dx = theAtom2.getX() - theAtom1.getX();
        double dy = theAtom2.getY() - theAtom1.getY();
        double dz = theAtom2.getZ() - theAtom1.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Tells whether atom <tt>a</tt> lies on the line of the bond.
     */
    public boolean isCollinear(MolAtom a) {
        double bx = theAtom2.getX() - theAtom1.getX();
        double by = theAtom2.getY() - theAtom1.getY();
        double bz = theAtom2.getZ() - theAtom1.getZ();
        double ux = a.getX() - theAtom1.getX();
        double uy = a.getY() - theAtom1.getY();
        double uz = a.getZ() - theAtom1.getZ();
        double cx = by * uz - bz * uy;
        double cy = bz * ux - bx * uz;
        double cz = bx * uy - by * ux;
        double c2 = cx * cx + cy * cy + cz * cz;
        double b2 = bx * bx + by * by + bz * bz;
        double u2 = ux * ux + uy * uy + uz * uz;
        return c2 <= 1e-6 * b2 * u2;
    }

    /**
     * Returns the desired length of a bond of the given type between the given elements:
     * the sum of the covalent radii for the bond order (aromatic bonds: the mean of single
     * and double). In 2D drawings every bond gets the length of a C-C single bond, the length
     * the 2D clean draws all bonds with.
     */
    public static double desiredLength(int atno1, int atno2, int type, int dim) {
        if (dim == 2) {
            return 1.54;
        }
        switch (type & TYPE_MASK) {
        case DOUBLE:
            return radius(atno1, 2) + radius(atno2, 2);
        case TRIPLE:
            return radius(atno1, 3) + radius(atno2, 3);
        case AROMATIC:
        case CONJUGATED:
        case DOUBLE_OR_AROMATIC:
            return 0.5 * (radius(atno1, 1) + radius(atno2, 1)
                          + radius(atno1, 2) + radius(atno2, 2));
        default:
            return radius(atno1, 1) + radius(atno2, 1);
        }
    }

    private static double radius(int atno, int order) {
        if (atno < 0) {
            atno = 6;
        }
        double r = MolAtom.covalentRadiusOf(atno, order);
        return r > 0 ? r : MolAtom.covalentRadiusOf(atno, 1);
    }

    /**
     * Returns the bond order (1, 2 or 3) whose desired length is closest to the actual length.
     */
    public int calcOrderFromLength() {
        int a1 = theAtom1.getAtno(), a2 = theAtom2.getAtno();
        double d = getLength();
        int best = SINGLE;
        double bestdiff = Math.abs(d - desiredLength(a1, a2, SINGLE, 3));
        for (int t = DOUBLE; t <= TRIPLE; ++t) {
            if (a1 >= 0 && a2 >= 0 && a1 < MolAtom.IS_BOND_ALLOWED.length
                && a2 < MolAtom.IS_BOND_ALLOWED.length && !MolAtom.IS_BOND_ALLOWED[a1][a2][t]) {
                continue;
            }
            double diff = Math.abs(d - desiredLength(a1, a2, t, 3));
            if (diff < bestdiff) {
                bestdiff = diff;
                best = t;
            }
        }
        return best;
    }

    /**
     * Returns the bond order (1 to 3) that the valences of both ends allow: the present order
     * raised by the implicit hydrogens of the end that has fewer, or lowered by one at an end
     * with a valence error.
     */
    public int calcOrderFromValence() {
        int t = getType();
        int order = t >= SINGLE && t <= TRIPLE ? t : SINGLE;
        int o = Math.min(allowedOrder(theAtom1, order), allowedOrder(theAtom2, order));
        return o < SINGLE ? SINGLE : (o > TRIPLE ? TRIPLE : o);
    }

    private static int allowedOrder(MolAtom a, int order) {
        if (a.hasValenceError()) {
            return order - 1;
        }
        return order + a.getImplicitHcount();
    }

    private void resetGrinv() {
        MoleculeGraph g = parentGraph;
        while (g != null) {
            g.incGrinvCC();
            g = g.getParent();
        }
    }

    public String toString() {
        return "MolBond(" + (theAtom1 != null ? theAtom1.getSymbol() : "null") + "-"
            + (theAtom2 != null ? theAtom2.getSymbol() : "null") + ", " + getType() + ")";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(theAtom1);
        out.writeObject(theAtom2);
        out.writeInt(flags);
        out.writeInt(index);
        out.writeObject(parentGraph);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize bond with future version (" + version + ")");
        }
        theAtom1 = (MolAtom) in.readObject();
        theAtom2 = (MolAtom) in.readObject();
        flags = in.readInt();
        index = in.readInt();
        parentGraph = (MoleculeGraph) in.readObject();
    }
}
