package beldetia.marvin.uif.controller.support;

import java.util.EventListener;

/**
 * Notified when the controllers made for an action id may have to be created again, e.g.
 * because the action was registered or removed.
 */
public interface FactoryListener extends EventListener {

    void controllerChanged(String actionID);
}
