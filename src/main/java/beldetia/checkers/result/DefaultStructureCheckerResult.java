/*
 * Holds what a checker found in one molecule: the checker, the flagged atoms and bonds, the error
 * type, and the text and icon shown in a GUI. Fixers and display code read these through
 * StructureCheckerResult. Equality and hashing cover every field, and subclasses that add fields
 * extend equals by calling this one first. Atoms, bonds and molecule can be replaced later through
 * setters, while the other fields are fixed at construction.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * 
 * Checker behavior summarized for fixers and display in a GUI
 *
 */
public class DefaultStructureCheckerResult implements StructureCheckerResult {
	private final StructureChecker source;
	private List<MolAtom> atoms;
	private List<MolBond> bonds;
	private final StructureCheckerErrorType errorType;
	private Molecule molecule;
	private final String description;
	private final String name;
	private final String localMenuName;
	private final String helpText;
	private final Icon icon;
	
	public DefaultStructureCheckerResult(StructureChecker source, List<MolAtom> atoms, List<MolBond> bonds, StructureCheckerErrorType errorType, Molecule molecule, String description, String name, String localMenuName, String helpText, Icon icon) {
		this.source = source;
		
		// Null atom or bond lists become empty lists and a null error type becomes NO_ERROR, so
		// these getters return non-null values unless a setter later stores null. Given lists are
		// kept as passed, not copied, so later changes made by the caller show through here.
		this.atoms = atoms == null ? new ArrayList<MolAtom>() : atoms;
		this.bonds = bonds == null ? new ArrayList<MolBond>() : bonds;
		this.errorType = errorType == null ? StructureCheckerErrorType.NO_ERROR : errorType;
		this.molecule = molecule;
		this.description = description;
		this.name = name;
		this.localMenuName = localMenuName;
		this.helpText = helpText;
		this.icon = icon;
	}
	
	public StructureChecker getSource() {
		return source;
	}

	public String getHelpText() {
		return helpText;
	}

	public String getLocalMenuName() {
		return localMenuName;
	}

	public List<MolAtom> getAtoms() {
		return atoms;
	}

	public List<MolBond> getBonds() {
		return bonds;
	}

	public String getDescription() {
		return description;
	}

	public Molecule getMolecule() {
		return molecule;
	}

	public StructureCheckerErrorType getErrorType() {
		return errorType;
	}

	public String getName() {
		return name;
	}

	public Icon getIcon() {
		return icon;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each field's hash in a fixed order with multiplier 31, counting null as 0. For
		// example, result starts at 1 and becomes 31 + atoms.hashCode() after this step. Because
		// the mutable lists and molecule are hashed, a result used as a hash key stops being found
		// once they change.
		result = prime * result + ((atoms == null) ? 0 : atoms.hashCode());
		result = prime * result + ((bonds == null) ? 0 : bonds.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
		result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
		result = prime * result + ((molecule == null) ? 0 : molecule.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes instead of using instanceof means a subclass instance never
		// equals a base instance. It also lets subclass equals methods cast without their own type
		// check.
		if (getClass() != obj.getClass()) {
			return false;
		}
		DefaultStructureCheckerResult other = (DefaultStructureCheckerResult) obj;
		// The atoms and bonds lists can be null here only after a setter stored null, since the
		// constructor replaces null with empty lists.
		if (atoms == null) {
			if (other.atoms != null) {
				return false;
			}
		} else if (!atoms.equals(other.atoms)) {
			return false;
		}
		if (bonds == null) {
			if (other.bonds != null) {
				return false;
			}
		} else if (!bonds.equals(other.bonds)) {
			return false;
		}
		if (description == null) {
			if (other.description != null) {
				return false;
			}
		} else if (!description.equals(other.description)) {
			return false;
		}
		if (errorType == null) {
			if (other.errorType != null) {
				return false;
			}
		} else if (!errorType.equals(other.errorType)) {
			return false;
		}
		if (helpText == null) {
			if (other.helpText != null) {
				return false;
			}
		} else if (!helpText.equals(other.helpText)) {
			return false;
		}
		if (icon == null) {
			if (other.icon != null) {
				return false;
			}
		} else if (!icon.equals(other.icon)) {
			return false;
		}
		if (localMenuName == null) {
			if (other.localMenuName != null) {
				return false;
			}
		} else if (!localMenuName.equals(other.localMenuName)) {
			return false;
		}
		if (molecule == null) {
			if (other.molecule != null) {
				return false;
			}
		} else if (!molecule.equals(other.molecule)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (source == null) {
			if (other.source != null) {
				return false;
			}
		} else if (!source.equals(other.source)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "DefaultStructureCheckerResult [atoms=" + atoms + ", bonds=" + bonds + ", description=" + description + ", errorType=" + errorType + ", helpText=" + helpText + ", icon=" + icon + ", localMenuName=" + localMenuName + ", molecule=" + molecule + ", name=" + name + ", source=" + source + "]";
	}

	/**
	 * Unlike the constructor, these setters store null as given, and they change the value that
	 * equals and hashCode see.
	 */
	public void setAtoms(List<MolAtom> atoms) {
		this.atoms = atoms;
	}

	public void setBonds(List<MolBond> bonds) {
		this.bonds = bonds;
	}

	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}
}
