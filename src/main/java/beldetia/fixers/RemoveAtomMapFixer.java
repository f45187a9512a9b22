package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import java.util.List;

/**
 * Fixes atom map errors by removing the invalid atom maps.
 * 
 */
@Fixes(StructureCheckerErrorType.ATOM_MAP)
public class RemoveAtomMapFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.
	 * StructureCheckerResult)
	 */
	public boolean fix(StructureCheckerResult result) {
		// Every atom listed by the result loses its map, not just invalid ones; 0 clears the map.
		List<MolAtom> atoms = result.getAtoms();

		for (MolAtom atom : atoms) {
			atom.setAtomMap(0);
		}

		return true;
	}
}
