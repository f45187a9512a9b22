package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Checks the rare elements. Based on {@link AtomTypeChecker}. The common elements are defined in the constructor,
 * every other element is considered rare.
 * 
 *
 */
public class RareElementChecker extends AtomTypeChecker {

    /**
     * Default constructor.
     */
    public RareElementChecker() {
        super(StructureCheckerErrorType.RARE_ELEMENT);
        // The common elements are added here; check reports atoms whose symbol is not among them.
        types.add("H");
        types.add("Li");
        types.add("Na");
        types.add("K");
        types.add("Mg");
        types.add("Ca");
        types.add("B");
        types.add("C");
        types.add("N");
        types.add("O");
        types.add("F");
        types.add("Cl");
        types.add("Br");
        types.add("I");
        types.add("Al");
        types.add("P");
        types.add("S");
        types.add("Cr");
        types.add("Mn");
        types.add("Fe");
        types.add("Co");
        types.add("Ni");
        types.add("Cu");
        types.add("Zn");
    }

    /**
     * Checks for the rare elements.
     * 
     * @param m
     *            molecule
     * @param a
     *            atom
     * @return true if the atom's atomic number (atno) lower than 128 and it is not one of the common elements.
     */  
    @Override
    protected boolean check(Molecule m, MolAtom a) {
        // Atomic numbers of 128 and above are never reported as rare, whatever their type.
        return a.getAtno() < 128 && !super.check(m, a);
    }

}
