/*
 * Builds the two fixer lookup maps from the fixers supplied by StructureFixerFactory. Each fixer
 * is grouped under every error type named in its Fixes annotation and under every code named in
 * its FixesExternal annotation. The fixer list is fetched once, in the constructor. Each map is
 * built on the first call to its getter, and that same instance is returned afterwards.
 */
package beldetia.checkers.registry.configuration.reader;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.Fixes;
import beldetia.fixers.FixesExternal;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultConfigurationReader implements ConfigurationReader {

	Map<StructureCheckerErrorType, List<StructureFixer>> registryMap;
	
	Map<String, List<StructureFixer>> externalRegistryMap;
	
	
	List<StructureFixer> fixers;
	
	public DefaultConfigurationReader() {
		StructureFixerFactory factory = new StructureFixerFactory();
		 fixers = factory.getFixers();
	}
	
	@Override
	public Map<StructureCheckerErrorType, List<StructureFixer>> getRegistryMap() {
		if (registryMap == null) {
			registryMap = new HashMap<>();
			initRegistryMap();
			for (StructureFixer fixer : fixers) {
				Fixes fixesAnnotation = fixer.getClass().getAnnotation(Fixes.class);
				if (fixesAnnotation != null) {
					for (StructureCheckerErrorType errorType : fixesAnnotation.value()) {
						registryMap.get(errorType).add(fixer);
					}
				}
			}
		}
		return registryMap;
	}
	
	private void initRegistryMap() {
		for (StructureCheckerErrorType type : StructureCheckerErrorType.values()) {
			registryMap.put(type, new ArrayList<StructureFixer>());
		}
	}

	@Override
	public Map<String, List<StructureFixer>> getExternalFixerMap() {
		if (externalRegistryMap == null) {
			externalRegistryMap = new HashMap<>();
			for (StructureFixer fixer : fixers) {
				FixesExternal fixesAnnotation = fixer.getClass().getAnnotation(FixesExternal.class);
				if (fixesAnnotation != null) {
					for (String errorCode : fixesAnnotation.value()) {
						// Unlike the type map, only codes named by some annotation become keys. A
						// fixer whose annotation lists the same code twice is added to that code's
						// list twice, and list order follows the factory's fixer order.
						if (!externalRegistryMap.containsKey(errorCode)) {
							List<StructureFixer> fixersInternal = new ArrayList<>();
							fixersInternal.add(fixer);
							externalRegistryMap.put(errorCode, fixersInternal);
						} else {
							externalRegistryMap.get(errorCode).add(fixer);
						}
					}
				}
			}
		}
		return externalRegistryMap;
	}

}
