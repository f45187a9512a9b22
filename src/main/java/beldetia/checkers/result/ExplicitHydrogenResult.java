/*
 * A result fixed to the EXPLICIT_H error type that carries an integer implicitizeFlag and, unlike
 * the aromaticity result, counts that flag in equality and hashing.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class ExplicitHydrogenResult extends DefaultStructureCheckerResult {
	private int implicitizeFlag;

	public ExplicitHydrogenResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule, String description, int implicitizeFlag, String name, String localMenuName, String helpText, Icon icon) {
		super(source, atoms, bonds, StructureCheckerErrorType.EXPLICIT_H, molecule, description, name, localMenuName, helpText, icon);
		this.implicitizeFlag = implicitizeFlag;
	}
	
	public int getImplicitizeFlag() {
		return implicitizeFlag;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		// The cast cannot fail, because super.equals has already required o to be of exactly this
		// class.
		ExplicitHydrogenResult r = (ExplicitHydrogenResult)o;
		return this.implicitizeFlag == r.implicitizeFlag;
	}

	@Override
	public int hashCode() {
		// Adds 31 times the flag to the base hash. For example, flag 2 adds 62, so results that
		// differ only in the flag are unequal and usually hash differently.
		return super.hashCode() + 31*this.implicitizeFlag;
	}
	
	
}
