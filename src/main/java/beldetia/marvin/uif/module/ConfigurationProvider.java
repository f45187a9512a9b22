package beldetia.marvin.uif.module;

import beldetia.marvin.uif.model.GUIRegistry;

/**
 * Supplies module configurations and GUI registries from resources. A relative resource path is
 * taken relative to the package of the given class.
 */
public abstract class ConfigurationProvider {

    /**
     * Returns the module configuration built from the GUI resource and the action resource.
     * @param type the class the resource paths are relative to
     * @param path the GUI (menus, tool bars, popups) resource
     * @param actions the action resource, or null
     */
    public abstract ModuleConfiguration getConfiguration(Class<?> type, String path, String actions)
            throws ConfigurationException;

    /**
     * Returns the GUI registry built from the resource.
     */
    public abstract GUIRegistry getRegistry(Class<?> type, String path) throws ConfigurationException;
}
