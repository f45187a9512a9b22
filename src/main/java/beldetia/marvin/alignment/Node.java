package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Common contract for alignment nodes: coordinates, molecule id, type, and atom membership.
 * Membership comes from markAtoms, or from getFirstAtomSeq followed by getNextAtomSeq. Nodes are
 * Serializable.
 */
interface Node extends Serializable {
    public int getMolID();

    public boolean equals(Node node);

    public boolean hasCommonMember(Node node);

    public int getFirstAtomSeq();

    public int getNextAtomSeq();

    public double[] getCrd();

    public double getDistSQ(Node crd);

    public String toString();

    public boolean isRealAtom();

    public int getType();

    public BitSet markAtoms(BitSet bs);

    public void setType(int type);

    public void setMolID(int id);

    public int getOriginalAtomType();

    public void setCenteringMember(boolean centeringMember);

    public boolean isCenteringMembers();

    public boolean isSelected();
}
