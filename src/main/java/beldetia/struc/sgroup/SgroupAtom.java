package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The atom that stands for a contracted superatom S-group (an abbreviation like Ph or COOH).
 * While the group is contracted, the bonds that cross the group boundary end at this atom;
 * {@link #bind} and {@link #unbind} move them between this atom and the attachment atoms.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = -2294510947726403378L;

    /**
     * The S-group this atom stands for; set by the S-group itself.
     */
    transient SuperatomSgroup sgroup;
    private transient String leftName = null;
    private transient String rightName = null;
    /**
     * Index of the label character the label is centered on; -1 means automatic.
     */
    private transient int labelCenter = 0;

    /**
     * Creates the atom of an S-group.
     * @param sg the S-group, or <tt>null</tt> if it is set later
     */
    public SgroupAtom(SuperatomSgroup sg) {
        super(SGROUP);
        sgroup = sg;
    }

    /**
     * Returns the S-group this atom stands for.
     */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    /**
     * The symbol of the atom is the name of its group.
     */
    public String getSymbol() {
        if (sgroup != null) {
            String s = sgroup.getSubscript();
            if (s != null && s.length() > 0) {
                return s;
            }
        }
        return super.getSymbol();
    }

    /**
     * Returns the name shown when the label is written leftwards (e.g. HOOC for COOH),
     * or <tt>null</tt> if not set.
     */
    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String s) {
        leftName = s;
    }

    /**
     * Returns the name shown when the label is written rightwards, or <tt>null</tt> if not set.
     */
    public String getRightName() {
        return rightName;
    }

    public void setRightName(String s) {
        rightName = s;
    }

    /**
     * Returns the index of the label character the label is centered on, -1 for automatic.
     */
    public int getLabelCenter() {
        return labelCenter;
    }

    public void setLabelCenter(int i) {
        labelCenter = i;
    }

    /**
     * Moves the crossing bonds from the attachment atoms to this atom: bond i ends here instead
     * of at <tt>attachAtoms[i]</tt>. The S-group removes the attachment atoms from the molecule
     * together with their crossing bonds, and inserts the bonds again.
     */
    public void bind(MolAtom[] attachAtoms, MolBond[] bonds) {
        for (int i = 0; i < bonds.length; ++i) {
            MolBond b = bonds[i];
            MolAtom a = attachAtoms[i];
            if (b.getAtom1() == a) {
                b.setAtom1(this);
            } else if (b.getAtom2() == a) {
                b.setAtom2(this);
            } else {
                continue;
            }
            add(b);
        }
    }

    /**
     * Gives the bonds of this atom back to the attachment atoms: bond i of this atom then ends
     * at <tt>attachAtoms[i]</tt>; the atoms get the bonds in their lists when the S-group
     * inserts the bonds into the molecule again. The bonds stay in this atom's list, so that
     * removing this atom from the molecule takes them out of the molecule too.
     * @return the bonds moved, in their order at this atom
     */
    public MolBond[] unbind(MolAtom[] attachAtoms) {
        int n = Math.min(getBondCount(), attachAtoms.length);
        MolBond[] bonds = new MolBond[n];
        for (int i = 0; i < n; ++i) {
            bonds[i] = getBond(i);
        }
        for (int i = 0; i < n; ++i) {
            MolBond b = bonds[i];
            MolAtom a = attachAtoms[i];
            if (b.getAtom1() == this) {
                b.setAtom1(a);
            } else {
                b.setAtom2(a);
            }
        }
        return bonds;
    }

    /**
     * Same as {@link #unbind(MolAtom[])}; the coordinate calculation mode is applied by the
     * S-group after the bonds are moved.
     */
    public MolBond[] unbind(MolAtom[] attachAtoms, int calcMode) {
        return unbind(attachAtoms);
    }

    /**
     * Removes the bond at the given index from this atom only.
     */
    public void removeConnection(int i) {
        removeBond(i);
    }

    /**
     * Moves this atom only, not the group atoms.
     */
    public void transformAtomOnly(CTransform3D t, boolean resetGrinv) {
        super.transform(t, resetGrinv);
    }

    /**
     * Returns a copy for the copy of the S-group: same atom data, no bonds, no group yet.
     */
    public SgroupAtom cloneFromSgroupCopy() {
        return (SgroupAtom) clone();
    }

    public Object clone() {
        SgroupAtom a = new SgroupAtom(sgroup);
        a.setXYZ(getX(), getY(), getZ());
        a.set(this);
        a.leftName = leftName;
        a.rightName = rightName;
        a.labelCenter = labelCenter;
        return a;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(sgroup);
        out.writeObject(leftName);
        out.writeObject(rightName);
        out.writeInt(labelCenter);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize S-group atom with future version ("
                                  + version + ")");
        }
        sgroup = (SuperatomSgroup) in.readObject();
        leftName = (String) in.readObject();
        rightName = (String) in.readObject();
        labelCenter = in.readInt();
    }
}
