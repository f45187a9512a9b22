package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;

import java.util.List;
import java.util.Map;

/**
 * Supplies the fixers registered for each error type and for each external error code.
 */
public interface ConfigurationReader {

    /**
     * Returns the fixers of each error type.
     */
    Map<StructureCheckerErrorType, List<StructureFixer>> getRegistryMap();

    /**
     * Returns the fixers of each external error code.
     */
    Map<String, List<StructureFixer>> getExternalFixerMap();
}
