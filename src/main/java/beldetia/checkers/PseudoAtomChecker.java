package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Create and performs the pseudo-atoms checker.
 * 
 */
public class PseudoAtomChecker extends AtomChecker {

    /**
     * Default constructor.
     */
    public PseudoAtomChecker() {
        super(StructureCheckerErrorType.PSEUDO);
    }

    /**
     * Checks for pseudo atoms.
     * 
     * @param m
     *            ignored
     * @param a
     *            atom
     * @return
     *            return true if the atom is a pseudo atom
     */
    @Override
    protected boolean check(Molecule m, MolAtom a) {
        // Every pseudo atom is reported; createResult only chooses which error type applies to the
        // whole set.
        return a.isPseudo();
    }

    /**
     * Creates a result object form the atoms found in the molecule. Result has no bonds.
     * 
     * @param m
     *            molecule
     * @param atoms
     *            the previously found atoms
     * @return result object
     */
    @Override
    protected StructureCheckerResult createResult(Molecule m, List<MolAtom> atoms) {
        // An empty atom list yields no result at all, rather than an empty result.
        if (atoms.size() == 0) {
            return null;
        }
        Map<String, Molecule> abbreviations = null;
        try {
            // If the default abbreviation groups cannot be read, an empty map is used, so every
            // pseudo atom counts as unknown and PSEUDO_NO_GROUP is reported.
            abbreviations = StructureCheckerHelper.getDefaultAbbrevgroups();
        } catch (IOException e) {
            abbreviations = new HashMap<String, Molecule>();
        }
        boolean foundKnown = false;
        for (MolAtom ma : atoms) {
            // One pseudo atom whose alias is a known abbreviation is enough to make the whole
            // result PSEUDO.
            if (abbreviations.containsKey(ma.getAliasstr())) {
                foundKnown = true;
            }
        }
        StructureCheckerErrorType error = foundKnown ? StructureCheckerErrorType.PSEUDO : StructureCheckerErrorType.PSEUDO_NO_GROUP;
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), error, m, getErrorDescription(atoms.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

}
