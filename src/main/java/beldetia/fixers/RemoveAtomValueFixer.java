/*
 * Clears the extra label of each atom listed in the checker result, which handles the atom value
 * error; the atoms' other data and the molecule's bonds stay as they are.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Fixer that removes the extra atom label
 * 
 * 
 */
@Fixes(StructureCheckerErrorType.ATOM_VALUE)
public class RemoveAtomValueFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.
	 * StructureCheckerResult)
	 */
	public boolean fix(StructureCheckerResult result) {
		for (MolAtom atom : result.getAtoms()) {
			atom.setExtraLabel(null);
		}
		return false;
	}
}
