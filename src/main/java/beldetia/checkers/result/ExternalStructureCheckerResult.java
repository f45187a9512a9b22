package beldetia.checkers.result;

/**
 * Result of an external checker (error type EXTERNAL); its error code tells the problems of
 * external checkers apart and selects their fixers.
 */
public interface ExternalStructureCheckerResult extends StructureCheckerResult {

    /**
     * Gets the error code of the external problem.
     * @return the error code
     */
    String getErrorCode();
}
