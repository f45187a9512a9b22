/*
 * A result that also holds the fiveLongRings and metalAtoms lists, both replaceable after
 * construction, with the error type chosen by the caller instead of being fixed. Neither list
 * takes part in equals or hashCode, so results that differ only in them compare equal.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class MetalloceneCheckerResult extends DefaultStructureCheckerResult {
	private List<List<MolAtom>> fiveLongRings;
	private List<MolAtom> metalAtoms;

	public MetalloceneCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds,
			StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
			String localMenuName, String helpText, Icon icon, List<List<MolAtom>> fiveLongRings,
			List<MolAtom> metalAtoms) {
		super(source, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
		// Both lists are stored exactly as passed, with no null replacement, unlike atoms and
		// bonds in the base constructor.
		this.fiveLongRings = fiveLongRings;
		this.metalAtoms = metalAtoms;
	}

	public List<List<MolAtom>> getFiveLongRings() {
		return fiveLongRings;
	}

	public void setFiveLongRings(List<List<MolAtom>> fiveLongRings) {
		this.fiveLongRings = fiveLongRings;
	}

	public List<MolAtom> getMetalAtoms() {
		return metalAtoms;
	}

	public void setMetalAtoms(List<MolAtom> metalAtoms) {
		this.metalAtoms = metalAtoms;
	}

	
}
