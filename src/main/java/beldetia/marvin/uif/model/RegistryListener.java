package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Listener of the top level groups of a GUI registry.
 */
public interface RegistryListener extends EventListener {

    void popupAdded(RegistryEvent event);

    void popupRemoved(RegistryEvent event);

    void toolBarAdded(RegistryEvent event);

    void toolBarRemoved(RegistryEvent event);

    void menuBarAdded(RegistryEvent event);

    void menuBarRemoved(RegistryEvent event);
}
