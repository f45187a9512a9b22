package beldetia.sss.search.bracket;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns monomer S-groups into the repeating unit of their polymer, so that a monomer form
 * ("CC=C" marked as monomer) matches the polymer form (*-CC(C)-*)n: the chain double bond of the
 * monomer is opened, a star atom is bonded to each of its atoms, and the monomer S-group is
 * replaced by an SRU S-group of the same atoms. Keeps the map from the transformed molecule to the
 * original atoms.
 */
class PolymerizationUtil {

    private List<MolAtom> origAtoms = null;
    private int origAtomNum = 0;

    /**
     * Transforms the monomer S-groups of the molecule in place.
     */
    void polymerize(Molecule mol) {
        origAtomNum = mol.getAtomCount();
        origAtoms = new ArrayList<MolAtom>(origAtomNum);
        for (int i = 0; i < origAtomNum; i++) {
            origAtoms.add(mol.getAtom(i));
        }
        List<Sgroup> monomers = new ArrayList<Sgroup>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == Sgroup.ST_MONOMER) {
                monomers.add(sg);
            }
        }
        for (Sgroup sg : monomers) {
            MolBond db = findPolymerizableBond(mol, sg);
            if (db == null) {
                continue;
            }
            db.setType(1);
            MolAtom[] ends = {db.getAtom1(), db.getAtom2()};
            RepeatingUnitSgroup sru = new RepeatingUnitSgroup(mol, "n", Sgroup.ST_SRU);
            MolAtom[] atoms = sg.getAtomArray();
            mol.ungroupSgroup(sg);
            for (int i = 0; i < atoms.length; i++) {
                sru.add(atoms[i]);
            }
            for (int i = 0; i < ends.length; i++) {
                MolAtom a = ends[i];
                MolAtom other = ends[1 - i];
                MolAtom star = new MolAtom(MolAtom.STAR);
                star.setXY(2 * a.getX() - other.getX(), 2 * a.getY() - other.getY());
                mol.add(star);
                mol.add(new MolBond(a, star));
            }
            mol.addSgroup(sru, false);
            for (int i = 0; i < ends.length; i++) {
                ends[i].valenceCheck();
            }
        }
    }

    /**
     * The double bond of two carbons of the group, not in a ring, that the polymer chain runs
     * through.
     */
    private static MolBond findPolymerizableBond(Molecule mol, Sgroup sg) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() != 2 || !sg.hasAtom(b.getAtom1()) || !sg.hasAtom(b.getAtom2())) {
                continue;
            }
            if (b.getAtom1().getAtno() != 6 || b.getAtom2().getAtno() != 6) {
                continue;
            }
            if (mol.isRingBond(i)) {
                continue;
            }
            return b;
        }
        return null;
    }

    /**
     * @param mol the transformed molecule
     * @return for each atom of mol its index in the molecule before the transformation, -2 for
     * the atoms added by it
     */
    int[] getMap(Molecule mol) {
        int n = mol.getAtomCount();
        int[] map = new int[n];
        for (int i = 0; i < n; i++) {
            map[i] = origAtoms != null ? origAtoms.indexOf(mol.getAtom(i)) : i;
            if (map[i] == -1) {
                map[i] = -2;
            }
        }
        return map;
    }

    /**
     * @return the atom count of the molecule before the transformation
     */
    int getOrigAtomNum() {
        return origAtomNum;
    }
}
