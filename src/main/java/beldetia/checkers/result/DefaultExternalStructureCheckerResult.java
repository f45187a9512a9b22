/*
 * A result filed under the EXTERNAL error type and identified by a string error code, matching the
 * String keys used by CheckerFixerRegistry.getExtarnalFixer. The code is added to the base class
 * equality and hash.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class DefaultExternalStructureCheckerResult extends DefaultStructureCheckerResult implements ExternalStructureCheckerResult {
	private final String errorCode;
	
	public DefaultExternalStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, Molecule molecule, String description, String name, String localMenuName, String helpText, String errorCode, Icon icon) {
		super(source, atoms, bonds, StructureCheckerErrorType.EXTERNAL, molecule, description, name, localMenuName, helpText, icon);
		this.errorCode = errorCode;
	}
	
	@Override
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		// This cast cannot fail, because super.equals already returned false for null or for any
		// object whose class differs from this one.
		DefaultExternalStructureCheckerResult r = (DefaultExternalStructureCheckerResult)o;
		if (this.errorCode == null) {
			if (r.errorCode != null) {
				return false;
			}
		} else if (!this.errorCode.equals(r.errorCode)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Adds 31 times the code's hash to the base hash. A null code contributes 0, which agrees
		// with equals treating two null codes as equal.
		return super.hashCode() + 31*(this.errorCode == null ? 0 : this.errorCode.hashCode());
	}

	
	
}
