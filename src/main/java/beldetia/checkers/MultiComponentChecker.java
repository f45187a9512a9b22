/*
 * Reports a molecule split into more than one fragment, with no atoms or bonds highlighted; a
 * fragment count of 0 or 1 yields null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class MultiComponentChecker extends AbstractStructureChecker {

	public MultiComponentChecker() {
		super(StructureCheckerErrorType.MULTI_COMPONENT);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// The fragment count itself sizes the description; for example, three fragments give
		// getErrorDescription(3).
		return molecule.getFragCount() <= 1 ? null : new DefaultStructureCheckerResult(
				this,
				new ArrayList<>(),
				new ArrayList<>(),
				errorType,
				molecule,
				getErrorDescription(molecule.getFragCount()),
				getName(),
				getLocalMenuName(),
				getHelpText(),
				getIcon());
	}

}
