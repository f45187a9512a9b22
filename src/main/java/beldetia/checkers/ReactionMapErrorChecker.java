package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Checks for wrong atom map numbers in reactions.
 * 
 *
 */
public class ReactionMapErrorChecker extends ReactionChecker {

    /**
     * Default constructor.
     */
    public ReactionMapErrorChecker() {
        super(StructureCheckerErrorType.INVALID_REACTION_MAP, new MissingAtomMapChecker());
    }

    /**
     * Checks if the component has at least two atoms with a map number.
     * 
     * @param result the result of a checker on one component (e.g. atom map checker)
     * @return true if the component has at least two atoms which are not in the result.
     */
    @Override
    protected boolean isCorrect(StructureCheckerResult result) {
        // The result atoms are taken to be the unmapped ones, so the component passes when at
        // least two atoms remain outside the result.
        return result.getMolecule().getAtomCount() - result.getAtoms().size() >= 2;
    }
}
