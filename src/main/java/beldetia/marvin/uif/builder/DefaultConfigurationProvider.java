/*
 * Supplies module configurations and GUI registries by passing every call to the shared
 * ConfigurationRegistry, which resolves, loads and caches the resources.
 */
package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;

public class DefaultConfigurationProvider extends ConfigurationProvider {

    public ModuleConfiguration getConfiguration(Class<?> type, String path, String actions) throws ConfigurationException {
        return ConfigurationRegistry.getInstance().getConfiguration(type, path, actions);
    }


    /**
     * Each call returns a clone of the registry.
     */
    public GUIRegistry getRegistry(Class<?> type, String path) throws ConfigurationException {
        return ConfigurationRegistry.getInstance().getRegistry(type, path);
    }
}
