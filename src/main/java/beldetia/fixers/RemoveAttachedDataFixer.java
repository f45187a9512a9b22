/*
 * Ungroups each data S-group of the result's molecule to handle attached data errors; S-groups of
 * any other kind are kept, and the method returns true in every case.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

@Fixes(StructureCheckerErrorType.ATTACHED_DATA)
public class RemoveAttachedDataFixer extends AbstractStructureFixer {
	public boolean fix(StructureCheckerResult result) {
		Sgroup[] sgroups = result.getMolecule().getSgroupArray();
		for (int i = 0; i < sgroups.length; i++) {
			if (sgroups[i] instanceof DataSgroup) {
				result.getMolecule().ungroupSgroup(sgroups[i]);
			}
		}

		return true;
	}
}
