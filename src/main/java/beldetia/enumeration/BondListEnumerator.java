package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates the bond lists of a molecule: bonds whose type stands for several bond types,
 * between marked atoms. One bond list is taken at a time: for each of its types a molecule is
 * generated, and the bond lists left in that molecule are enumerated by a copy of this
 * enumerator. A molecule without a bond list gives no element.
 */
public class BondListEnumerator extends MolEnumerator {

    /** The molecule whose bond lists are enumerated. */
    Molecule mol = null;
    /** Index of the bond list taken, or -1 if the molecule has none. */
    int listBond = -1;
    /** The types the bond list stands for. */
    int[] bondTypes = new int[0];
    /** Index of the next type to generate. */
    int typeIndex = 0;

    /** Enumerates the other bond lists of the last generated molecule. */
    private BondListEnumerator rest = null;

    public BondListEnumerator() {
    }

    public BondListEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Sets the molecule whose bond lists are enumerated. The molecule is not changed.
     *
     * @param molP the molecule
     */
    public void setMol(Molecule molP) {
        mol = molP;
        rest = null;
        typeIndex = 0;
        listBond = findBondList(molP);
        bondTypes = listBond == -1 ? new int[0] : getBondTypes(molP.getBond(listBond));
    }

    @Override
    public Object clone() {
        BondListEnumerator e = (BondListEnumerator) super.clone();
        e.rest = null;
        return e;
    }

    /**
     * Returns the index of the first bond list between marked atoms, or -1 if there is none.
     */
    int findBondList(Molecule molP) {
        int count = molP.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond mb = molP.getBond(i);
            if (isMarkedAtom(mb.getAtom1()) && isMarkedAtom(mb.getAtom2())
                    && getBondTypes(mb).length > 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bond types a bond stands for.
     */
    int[] getBondTypes(MolBond bond) {
        return BOND_TYPES[bond.getType()];
    }

    /**
     * Generates a copy of the molecule with the bond list set to one of its types: a random
     * one, or the next one in order.
     */
    Molecule generateOutMol(boolean random) {
        Molecule outmol = mol.cloneMolecule();
        outmol.setValenceCheckEnabled(false);
        int select = random ? (int) (Math.random() * bondTypes.length) : typeIndex++;
        outmol.getBond(listBond).setType(bondTypes[select]);
        return outmol;
    }

    protected boolean hasMoreElements0() {
        if (rest != null && rest.hasMoreElements0()) {
            return true;
        }
        return listBond != -1 && typeIndex < bondTypes.length;
    }

    protected Molecule nextElement0(boolean random) {
        if (random) {
            if (listBond == -1) {
                return null;
            }
            Molecule out = generateOutMol(true);
            BondListEnumerator sub = (BondListEnumerator) clone();
            sub.setMol(out);
            return sub.hasMoreElements0() ? sub.nextElement0(true) : out;
        }
        if (rest != null && rest.hasMoreElements0()) {
            return rest.nextElement0(false);
        }
        if (listBond == -1 || typeIndex >= bondTypes.length) {
            return null;
        }
        Molecule out = generateOutMol(false);
        rest = (BondListEnumerator) clone();
        rest.setMol(out);
        if (rest.hasMoreElements0()) {
            return rest.nextElement0(false);
        }
        rest = null;
        return out;
    }
}
