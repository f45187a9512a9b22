package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure checker which detects the atoms which fit for a specific condition.
 * Checker returns a {@link DefaultStructureCheckerResult} object which contains
 * the matching atoms. Checkers which can be implemented by the
 * {@link AtomChecker} can check the atoms of the structure
 * one by one and can decide if an atom is hit or not. The result object
 * stores the hits atoms.
 */
public abstract class AtomChecker extends ComponentChecker<MolAtom> {

    /**
     * Constructs a new StructureChecker with a given errorType.

     * @param errorType the checking issue which can be detected by this checker
     */
    public AtomChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule mol) {
        // Components are the atoms, indexed from 0 to getAtomCount() - 1.
        return mol.getAtomCount();
    }

    @Override
    protected MolAtom getComponent(Molecule mol, int i) {
        return mol.getAtom(i);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule mol, List<MolAtom> atoms) {
        // An empty hit list gives null, meaning no error. Otherwise the result holds the hit
        // atoms, no bonds, the fixed error type and a description counted by atoms.
        return atoms.size() == 0 ? null : new DefaultStructureCheckerResult(this,
                                                                            atoms,
                                                                            new ArrayList<>(),
                                                                            errorType,
                                                                            mol,
                                                                            getErrorDescription(atoms.size()),
                                                                            getName(),
                                                                            getLocalMenuName(),
                                                                            getHelpText(),
                                                                            getIcon());
    }
}
