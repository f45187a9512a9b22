/*
 * A checker result fixed to the AROMATICITY error type that also carries an aromataType integer
 * for fixers to read. That integer is not part of equals or hashCode, so two results differing
 * only in it compare equal.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class AromaticityCheckerResult extends DefaultStructureCheckerResult {
	private int aromataType;
	public AromaticityCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule, String description, int aromataType, String name, String localMenuName, String helpText, Icon icon) {
		super(source, atoms, bonds, StructureCheckerErrorType.AROMATICITY, molecule, description, name, localMenuName, helpText, icon);
		this.aromataType = aromataType;
	}
	public int getAromataType() {
		return aromataType;
	}
}
