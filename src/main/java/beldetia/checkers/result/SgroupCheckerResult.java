/*
 * A result that also lists the Sgroup objects involved, with a caller-chosen error type. The
 * groups are not part of equals or hashCode.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class SgroupCheckerResult extends DefaultStructureCheckerResult {

	/**
	 * The constructor always overwrites this empty-list initializer, so passing null for groups
	 * leaves getSgroups returning null.
	 */
	private List<Sgroup> groups = new ArrayList<>();
	
	public SgroupCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
			StructureCheckerErrorType errorType, Molecule molecule, String description, List<Sgroup> groups, String name, String localMenuName, String helpText, Icon icon) {
		super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
		this.groups = groups;
	}
	
	public List<Sgroup> getSgroups() {
		return groups;
	}
	
	/**
	 * Replaces the list that getSgroups returns, without a null check.
	 */
	public void setSrgoups(List<Sgroup> groups) {
		this.groups = groups;
	}

}
