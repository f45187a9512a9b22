/*
 * A result that also carries a list of Long component ids, with the error type chosen by the
 * caller. The ids are stored as passed without a null check, and they are left out of equals and
 * hashCode.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class ReactionCheckerResult extends DefaultStructureCheckerResult {
	private List<Long> componentIds;
	
	public ReactionCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, List<Long> componentIds, StructureCheckerErrorType errorType, Molecule molecule, String description, String name, String localMenuName, String helpText, Icon icon) {
		super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
		this.componentIds = componentIds;
	}

	
	public List<Long> getComponentIds() {
		return componentIds;
	}

}
