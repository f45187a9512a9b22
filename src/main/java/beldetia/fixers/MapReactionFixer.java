/*
 * Re-maps a reaction's atoms with an automapper that is configured once when the fixer is
 * constructed.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.struc.RxnMolecule;

/**
 * Fixers change invalid atom mapppings 
 */
@Fixes(StructureCheckerErrorType.INVALID_REACTION_MAP)
public class MapReactionFixer extends AbstractStructureFixer {
    /**
     * One mapper per fixer instance, reused by every fix call.
     */
    private final AutoMapper mapper = new AutoMapper();

    public MapReactionFixer() {
        // Mapping style 2 is set once here and applies to all later map calls.
        mapper.setMappingStyle(2);
    }
    
    @Override
    public boolean fix(StructureCheckerResult result) {
        try {
            RxnMolecule react = RxnMolecule.getReaction(result.getMolecule());
            // A molecule that yields no reaction is left alone and still counts as fixed; only a
            // mapper exception reports failure.
            if (react != null) {
                mapper.map(react);
            }
        } catch (AutoMapperException e) {
            return false;
        }
        return true;
    }
}
