package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.util.List;
import java.util.Map;

/**
 * Supplies the checkers to run and the default fixer for each error type.
 */
public interface ConfigurationReader {

    /**
     * Called by the runner each time a reader is set.
     */
    List<StructureChecker> getCheckerList();
    
    /**
     * Returns the default fixer for each error type; the runner prefers these over registry
     * fixers.
     */
    Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap();

}
