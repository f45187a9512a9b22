package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the multicenter representation of haptic bonds (a multicenter pseudo atom bonded to
 * a metal, standing for a group of atoms) with ordinary bonds from the metal to each atom of
 * the group, for the calculations that need real bonds; and restores the multicenter
 * representation afterwards, with the multicenter atom placed at the center of its group.
 */
public class MulticenterTransform {
    private final List<MolAtom> removedAtoms = new ArrayList<MolAtom>();
    private final List<List<MolBond>> removedBonds = new ArrayList<List<MolBond>>();
    private final List<MulticenterSgroup> groups = new ArrayList<MulticenterSgroup>();
    private final List<MolBond> addedBonds = new ArrayList<MolBond>();

    /**
     * Removes the multicenter atoms and bonds the atoms they were bonded to with each atom of
     * their groups.
     * @param mol the molecule
     */
    public void transformMulticenters(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof MulticenterSgroup)) {
                continue;
            }
            MulticenterSgroup msg = (MulticenterSgroup) sg;
            MolAtom central = msg.getCentralAtom();
            if (central == null || mol.indexOf(central) < 0) {
                continue;
            }
            List<MolBond> bonds = new ArrayList<MolBond>();
            for (int k = 0; k < central.getBondCount(); ++k) {
                bonds.add(central.getBond(k));
            }
            for (int k = 0; k < bonds.size(); ++k) {
                MolAtom x = bonds.get(k).getOtherAtom(central);
                for (int j = 0; j < msg.getAtomCount(); ++j) {
                    MolAtom m = msg.getAtom(j);
                    if (m == central || m == x || m.getBondTo(x) != null) {
                        continue;
                    }
                    MolBond nb = new MolBond(x, m);
                    mol.add(nb);
                    addedBonds.add(nb);
                }
            }
            for (int k = 0; k < bonds.size(); ++k) {
                mol.removeBond(bonds.get(k));
            }
            mol.removeAtom(central, 0);
            removedAtoms.add(central);
            removedBonds.add(bonds);
            groups.add(msg);
        }
    }

    /**
     * Removes the added bonds and puts the multicenter atoms back, at the centers of their groups.
     * @param mol the molecule given to {@link #transformMulticenters(Molecule)}
     */
    public void restoreMulticenters(Molecule mol) {
        for (int i = 0; i < addedBonds.size(); ++i) {
            mol.removeBond(addedBonds.get(i));
        }
        addedBonds.clear();
        for (int i = 0; i < removedAtoms.size(); ++i) {
            MolAtom central = removedAtoms.get(i);
            MulticenterSgroup msg = groups.get(i);
            double x = 0, y = 0, z = 0;
            int n = 0;
            for (int j = 0; j < msg.getAtomCount(); ++j) {
                MolAtom m = msg.getAtom(j);
                if (m != central) {
                    x += m.getX();
                    y += m.getY();
                    z += m.getZ();
                    ++n;
                }
            }
            if (n > 0) {
                central.setXYZ(x / n, y / n, z / n);
            }
            mol.add(central);
            List<MolBond> bonds = removedBonds.get(i);
            for (int k = 0; k < bonds.size(); ++k) {
                mol.add(bonds.get(k));
            }
        }
        removedAtoms.clear();
        removedBonds.clear();
        groups.clear();
    }
}
