/*
 * Sets the radical of each atom in the checker result to zero, keeping the change only while the
 * atom still passes its valence check.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.RADICAL)
public class RemoveRadicalFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.StructureCheckerResult
	 * )
	 */
	public boolean fix(StructureCheckerResult result) {
		for (MolAtom atom : result.getAtoms()) {
			int radical = atom.getRadical();
			atom.setRadical(0);
			atom.valenceCheck();
			// On the first atom that fails, its old radical is restored and the method stops;
			// atoms cleared before it keep radical zero.
			if (atom.hasValenceError()) {
				atom.setRadical(radical);
				return false;
			}
		}
		return true;
	}
}
