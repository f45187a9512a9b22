/*
 * Flags each atom whose extra label is not null; AtomChecker turns the hit atoms into a result, or
 * returns null when there are none.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Search for atom values in the structure.
 */
public class AtomValueChecker extends AtomChecker {

    /**
     * Constructor.
     */
    public AtomValueChecker() {
        super(StructureCheckerErrorType.ATOM_VALUE);
    }

    @Override
    protected boolean check(Molecule mol, MolAtom component) {
        return component.getExtraLabel() != null;
    }
}
