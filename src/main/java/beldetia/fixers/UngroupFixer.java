package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

/**
 * Fixer that ungroups abbreviation S-groups: the S-groups of the result if it
 * lists them, otherwise all S-groups of the molecule.
 * 
 * 
 */

@Fixes( { StructureCheckerErrorType.ABBREVIATED_GROUP,
		StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,
		StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED })
public class UngroupFixer extends AbstractStructureFixer {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * beldetia.fixers.StructureFixer#fix(beldetia.checkers.result.StructureCheckerResult
	 * )
	 */
	public boolean fix(StructureCheckerResult result) {
		// Returns true only if every listed S-group was ungrouped; the loop still tries all of
		// them after a failure.
		if (result instanceof SgroupCheckerResult) {
			boolean allUngrouped = true;
			for (Sgroup sgroup : ((SgroupCheckerResult) result).getSgroups()) {
				allUngrouped &= result.getMolecule().ungroupSgroup(sgroup);
			}
			return allUngrouped;
		}

		// Without a list of S-groups, every S-group in the molecule is ungrouped.
		return result.getMolecule().ungroupSgroups();
	}
}
