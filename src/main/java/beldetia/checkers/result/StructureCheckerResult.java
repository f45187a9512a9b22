/*
 * Gives read access to a checker result's source, error type, flagged atoms and bonds, molecule
 * and display text. Its only setters are for the molecule, atoms and bonds, the parts a holder may
 * replace after creation.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public interface StructureCheckerResult {
	StructureChecker getSource();
	
	String getDescription();
	
	StructureCheckerErrorType getErrorType();
	
	Molecule getMolecule();
	
	void setMolecule(Molecule molecule);
	
	List<MolAtom> getAtoms();

	void setAtoms(List<MolAtom> atoms);
	
	List<MolBond> getBonds();
	
	void setBonds(List<MolBond> bonds);
	
	String getName();
	
	String getLocalMenuName();
	
	String getHelpText();
	
	Icon getIcon();
}
