package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Raises an error for the atoms which have 3D coordinates, that is a z coordinate other than 0.
 */
public class ThreeDimensionChecker extends AtomChecker {

	public ThreeDimensionChecker() {
		super(StructureCheckerErrorType.THREE_DIM);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getZ() != 0;
	}

}
