package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Interface for structure fixers. A fixer repairs the problem that a structure checker reported
 * in a {@link StructureCheckerResult}, working on the molecule of the result.
 */
public interface StructureFixer {

    /**
     * Fixes the problem described by the result.
     * @param result the result of a structure checker
     * @return true if the fix succeeded, false otherwise
     */
    boolean fix(StructureCheckerResult result);

    /**
     * Get name of fixer.
     * @return the name of the fixer
     */
    String getName();

    /**
     * Set name for fixer.
     * @param name the name of the fixer
     */
    void setName(String name);

    /**
     * Get the description of the fixer.
     * @return the text which tells what the fixer does
     */
    String getDescription();

    /**
     * Set the description of the fixer.
     * @param description the text which tells what the fixer does
     */
    void setDescription(String description);
}
