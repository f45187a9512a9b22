/*
 * Looks up the fixers for a checker error, either by built-in error type or by external error code
 * string. Each map is read from the configuration reader on first use and cached, and the two maps
 * load independently.
 */
package beldetia.checkers.registry;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckerFixerRegistry {
		
	private Map<StructureCheckerErrorType, List<StructureFixer>> registry = null;

	private Map<String, List<StructureFixer>> externalRegistry = null;

	private ConfigurationReader reader;

	public CheckerFixerRegistry(ConfigurationReader reader) {
		this.reader = reader;
	}
	
	public List<StructureFixer> getFixer(StructureCheckerErrorType type) {
		if (registry == null) {
			registry = reader.getRegistryMap();
		}
		return registry.get(type);
	}
	
	public List<StructureFixer> getExtarnalFixer(String errorCode) {
		if (externalRegistry == null) {
			externalRegistry = reader.getExternalFixerMap();
		}
		// An unknown code gets a new empty list that is stored in the cached map, so this getter
		// never returns null and repeated calls for that code share one list.
		List<StructureFixer> returnFixers = externalRegistry.get(errorCode);
		if (returnFixers == null) {
			returnFixers = new ArrayList<>();
			externalRegistry.put(errorCode, returnFixers);
		}
		return returnFixers;
	}
}
