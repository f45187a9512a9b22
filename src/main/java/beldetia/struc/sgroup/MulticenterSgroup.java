package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Multicenter S-group: a set of atoms (a ring, a delocalized system) that is bonded to the rest
 * of the molecule through one central (multicenter) atom, as in a haptic metal bond or a
 * position variation (Markush) bond. The central atom is a molecule atom of type
 * {@link MolAtom#MULTICENTER}; it is not one of the group atoms.
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = -4390751127396046215L;

    private transient MolAtom centralAtom = null;

    public MulticenterSgroup(Molecule mol) {
        super(mol, ST_MULTICENTER);
    }

    protected MulticenterSgroup(MulticenterSgroup src, Molecule mol, Sgroup parent,
                                int[] atomTraflo) {
        super(src, mol, parent, atomTraflo);
        MolAtom c = src.centralAtom;
        Molecule srcmol = src.getParentMolecule();
        if (c != null && mol != null && srcmol != null) {
            int idx = srcmol.indexOf(c);
            if (idx >= 0 && atomTraflo != null) {
                int newIdx = -1;
                for (int i = 0; i < atomTraflo.length; ++i) {
                    if (atomTraflo[i] == idx) {
                        newIdx = i;
                        break;
                    }
                }
                idx = newIdx;
            }
            if (idx >= 0 && idx < mol.getAtomCount()) {
                centralAtom = mol.getAtom(idx);
            }
        }
    }

    protected Sgroup cloneSgroup(Molecule mol, Sgroup parent, int[] atomTraflo) {
        return new MulticenterSgroup(this, mol, parent, atomTraflo);
    }

    public boolean hasBrackets() {
        return false;
    }

    public boolean isBracketVisible() {
        return false;
    }

    /**
     * Returns the central atom, or <tt>null</tt>.
     */
    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }

    /**
     * Creates the central atom at the center of the group atoms and adds it to the molecule.
     * @return the new central atom
     */
    public MolAtom addCentralAtom() {
        DPoint3 c = calcCenterOfAtoms();
        MolAtom a = new MolAtom(MolAtom.MULTICENTER, c.x, c.y, c.z);
        Molecule mol = getParentMolecule();
        if (mol != null) {
            mol.add(a);
        }
        centralAtom = a;
        return a;
    }

    /**
     * Moves the central atom to the center of the group atoms.
     * @return the center
     */
    public DPoint3 recalcCentralAtom() {
        DPoint3 c = calcCenterOfAtoms();
        if (centralAtom != null) {
            centralAtom.setLocation(c);
        }
        return c;
    }

    private DPoint3 calcCenterOfAtoms() {
        DPoint3 c = new DPoint3();
        int n = getAtomCount();
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            c.x += a.getX();
            c.y += a.getY();
            c.z += a.getZ();
        }
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
        return c;
    }

    /**
     * Tells whether the central atom has a bond that is not a coordinate bond, i.e. a position
     * variation bond rather than a haptic one.
     */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        for (int i = 0; i < centralAtom.getBondCount(); ++i) {
            MolBond b = centralAtom.getBond(i);
            if (!b.isCoordinate()) {
                return true;
            }
        }
        return false;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(centralAtom);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize multicenter Sgroup with future version ("
                                  + version + ")");
        }
        centralAtom = (MolAtom) in.readObject();
    }
}
