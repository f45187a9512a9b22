/*
 * Adapts the component checker to bonds: the molecule's bonds are visited by index and each is
 * passed to the subclass's check.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public abstract class BondChecker extends ComponentChecker<MolBond> {

	/**
	 * Constructor.
	 * 
	 * @param errorType type of error
	 */
	public BondChecker(StructureCheckerErrorType errorType) {
		super(errorType);
	}

	@Override
	protected int getComponentCount(Molecule mol) {
		return mol.getBondCount();
	}

	@Override
	protected MolBond getComponent(Molecule mol, int i) {
		return mol.getBond(i);
	}

	@Override
	protected StructureCheckerResult createResult(Molecule mol, List<MolBond> bonds) {
		// An empty list gives null, meaning no error; otherwise the result holds the flagged
		// bonds, no atoms, and a description sized by how many bonds failed.
		return bonds.size() == 0 ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, mol, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(),
				getIcon());
	}
}
