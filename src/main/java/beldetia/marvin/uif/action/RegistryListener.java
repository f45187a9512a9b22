package beldetia.marvin.uif.action;

import java.util.EventListener;

/**
 * Listener of the registrations of an action registry.
 */
public interface RegistryListener extends EventListener {

    void actionRegistered(RegistryEvent event);

    void actionRemoved(RegistryEvent event);
}
