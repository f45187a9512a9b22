package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * Stores the Gaussian function of an atom. Class
 * AtomicGaussian extends MolecularGaussian class but this is a particular
 * Gaussian for an atom, and it is positioned at the cartesian coordinate point
 * of the atom.
 *
 */
class AtomicGaussian extends MolecularGaussian implements Node,VanDerWaalsInterface {

    /**
     * atomSeq is the atom's index in its source molecule, and with molID it makes up the identity
     * used by equals.
     */
    int atomSeq; /*
     * atomType defines a type of an atom (Node).
     * It can be based on simple (O, N, S, Cl, C, ...) or on extended classification
     * i.e. CNCarbonAtomType
     */
    int type = -1;
    private int originalAtomType;
    private double vanDerWaalsRadius;
    private boolean selected=false;

    /**
     * Special constructor for creating a MolecularGaussian that is in the center of an atom.
     *
     * @param value - the height of the Gaussian
     * @param sigma - the scaling factor of the Gaussian
     * @param crd
     * @param atomSeq - the atom number of the molecule. Position in the array what mol.at(atSeq) returns.
     * @param molID - the number of the molecule that contains this Gaussian
     * @param type - atom colored type (corresponding to atomCol)
     * @param orig - the original atom type
     */
    public AtomicGaussian(double value, double sigma, double[] crd, int atomSeq, int molID, int type, int orig) {
        super(molID, value, sigma, crd);
        this.type = type;
        this.atomSeq = atomSeq;
        this.originalAtomType = orig;
    }

    /**
     * Number of members in this node.
     */
    public int getMemberCount() {
        return 1;
    }

    public String toString() {
        return "AtomicGaussian MolID: " + molID + " members: " + atomSeq + " type: " + type + super.toString();
    }

    public int getType() {
        return this.type;
    }

    /**
     * This overloads equals(Node) rather than overriding equals(Object), so hash-based collections
     * do not use it.
     */
    public boolean equals(Node a) {
        if (!(a instanceof AtomicGaussian)) {
            return false;
        }

        if (a.getMolID() != this.molID) {
            return false;
        }

        return this.atomSeq == ((AtomicGaussian) a).atomSeq;
    }

    /**
     * An AtomicGaussian always belongs to a real atom.
     */
    public boolean isRealAtom() {
        return true;
    }

    public int getFirstAtomSeq() {
        return this.atomSeq;
    }

    public int getNextAtomSeq() {
        // A single-atom node has no next member, so -1 ends the iteration.
        return -1;
    }

    public boolean hasCommonMember(Node a) {
        throw new UnsupportedOperationException();
    }

    public BitSet markAtoms(BitSet bs) {
        // The passed set is cleared and then reused, so earlier marks are lost.
        bs.clear();
        bs.set(getFirstAtomSeq(), true);
        return bs;
    }

    /**
     * Scale is all or nothing: 1 for a matching color type, 0 otherwise.
     */
    public double getTypeScale(int atomCount, NodeColor atomCol) {
        if (atomCol.isSameType(atomCount, type)) {
            return 1;
        }
        return 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return this.vanDerWaalsRadius;
    }

    public void setVanDerWaalsRadius(double radius) {
        this.vanDerWaalsRadius=radius;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean newVal) {
        this.selected=newVal;
    }

    /**
     * Used when disablig/eabling nodes. Special equal needs for Multicenter Gaussian.
     * @param node
     */
    @Override
    public boolean equalsForDisabling(Node node) {
        return equals(node);
    }
}
