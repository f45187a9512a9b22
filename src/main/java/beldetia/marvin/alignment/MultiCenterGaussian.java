/*
 * Represents a Gaussian centred at the mean position of its member atom Gaussians, acting as one
 * node with a single type. update recomputes that centroid from the members' current coordinates;
 * the constructor calls it so the centre is valid from the start. markAtoms reports the member
 * atoms' sequence numbers. hasCommonMember uses those numbers to test whether two nodes overlap in
 * atoms.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * Gaussian placed at the centroid of its member atoms.
 */
class MultiCenterGaussian extends MolecularGaussian implements Updatable, VanDerWaalsInterface {

    private int type = -1;
    private AtomicGaussian[] members;
    private int pos = 0;
    /**
     * Static scratch sets shared by every instance; each hasCommonMember call clears and refills
     * them.
     */
    private static BitSet tmp1 = new BitSet();
    private static BitSet tmp2 = new BitSet();
    private double vanDerWaalsRadius;
    private int originalAtomType;

    public MultiCenterGaussian(final int molId, final double height, final double width, AtomicGaussian[] members, int type, final int pos) {
        super(molId, height, width, new double[3]);
        this.members = members;
        this.type = type;
        this.pos = pos;
        update();
    }

    @Override
    public int getMemberCount() {
        // The node counts as one member, whatever the number of member atoms.
        return 1;
    }


    @Override
    public double getTypeScale(final int member, final NodeColor typeColor) {
        // Scale is 1 when typeColor treats the member as this node's type, and 0 otherwise.
        if (typeColor.isSameType(member, type)) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    /**
     * Two nodes are equal when their member arrays have the same length and equal elements in the
     * same order.
     */
    public boolean equals(Node node) {
        if (node instanceof MultiCenterGaussian) {
            MultiCenterGaussian mcg = (MultiCenterGaussian) node;
            if (mcg.getMembers().length != members.length)
                return false;
            for (int i = 0; i < members.length; i++) {
                if (!members[i].equals(mcg.getMembers()[i]))
                    return false;
            }
            return true;
        } else {
            return false;
        }

    }


    public boolean hasCommonMember(final Node node) {
        node.markAtoms(tmp1);
        markAtoms(tmp2);
        // Keeps only the atoms marked by both nodes, so any remaining bit means a shared atom.
        tmp1.and(tmp2);
        return (tmp1.cardinality() > 0);
    }

    /**
     * Atom-sequence iteration yields only pos, since getNextAtomSeq returns -1 at once.
     */
    public int getFirstAtomSeq() {
        return pos;
    }

    public int getNextAtomSeq() {
        return -1;
    }

    public boolean isRealAtom() {
        return true;
    }


    public int getType() {
        return type;
    }

    /**
     * Clears bs first, so it holds only this node's member atom sequence numbers on return.
     */
    public BitSet markAtoms(BitSet bs) {
        bs.clear();
        for (int i = 0; i < members.length; i++) {
            bs.set(members[i].atomSeq);
        }
        return bs;
    }

    public AtomicGaussian[] getMembers() {
        return members;
    }

    /**
     * Averages the member coordinates; members at (0,0,0) and (2,0,0) give (1,0,0).
     */
    public final void update() {
        crd[0] = 0.0;
        crd[1] = 0.0;
        crd[2] = 0.0;
        for (int i = 0; i < members.length; i++) {
            crd[0] += members[i].crd[0];
            crd[1] += members[i].crd[1];
            crd[2] += members[i].crd[2];
        }
        crd[0] = crd[0] / members.length;
        crd[1] = crd[1] / members.length;
        crd[2] = crd[2] / members.length;
    }


    public void setType(final int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String out = "Multicenter Gaussian Type: " + type + " " + super.toString() + "\n" + "Members:\n";
        for (int i = 0; i < members.length; i++) {
            out += members[i].toString() + "\n";
        }
        return out;
    }

    /**
     * the atom type in the original molecule
     */
    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public void setOriginalAtomType(final int originalAtomType) {
        this.originalAtomType = originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    public void setVanDerWaalsRadius(final double vanDerWaalsRadius) {
        this.vanDerWaalsRadius = vanDerWaalsRadius;
    }

    public boolean isSelected(){
        return true;
    }

    @Override
    public boolean equalsForDisabling(final Node node) {
        // Always false, so no other node is treated as equal for disabling.
        return false;
    }
}
