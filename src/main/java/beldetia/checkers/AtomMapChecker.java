/*
 * Flags each atom whose atom map number is nonzero, so atoms with map 0 are not hits; AtomChecker
 * builds the result.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Search for atom maps in the structure.
 */
public class AtomMapChecker extends AtomChecker {

    /**
     * Constructor.
     */
    public AtomMapChecker() {
        super(StructureCheckerErrorType.ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule mol, MolAtom component) {
        return component.getAtomMap() != 0;
    }
}
