package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.shortcut.ShortcutManager;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The configuration of a GUI module: its GUI registries (one of them active), its actions and
 * its shortcuts. Changing the active registry fires "active" and "activeRegistry" property
 * changes.
 */
public interface ModuleConfiguration extends Cloneable {

    String getActive();

    void setActive(String id);

    GUIRegistry getActiveRegistry();

    GUIRegistry getRegistry(String id);

    /**
     * Returns the registry as defined by the configuration, before user changes.
     */
    GUIRegistry getRegistryDefaults(String id);

    String[] getRegistryIDs();

    String getRegistryName(String id);

    void addRegistry(GUIRegistry registry, boolean isDefault);

    void removeRegistry(String id);

    /**
     * Drops the user changes of the registry.
     */
    void resetRegistry(String id);

    /**
     * Creates the actions of the module as a child of the given registry.
     */
    ActionRegistry createActions(ActionRegistry parent, Configurer[] configurers);

    ShortcutManager createShortcutManager();

    void loadConfiguration(InputStream in) throws IOException;

    void saveConfiguration(OutputStream out) throws IOException;

    void loadShortcutConfiguration(ShortcutManager shortcuts, InputStream in) throws IOException;

    void saveShortcutConfiguration(ShortcutManager shortcuts, OutputStream out) throws IOException;

    void exportConfiguration(OutputStream out, String id, boolean serialize) throws IOException;

    /**
     * Imports a registry and returns its new id.
     */
    String importConfiguration(InputStream in, boolean serialized) throws IOException;

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    Object clone();
}
