package beldetia.marvin.uif.action.manager;

import java.util.EventListener;

/**
 * Listener notified when an action of an {@link ActionManager} is first instantiated.
 */
public interface InitializationListener extends EventListener {

    void actionInitialized(InitializationEvent event);
}
