/*
 * Event that carries the id of an action whose initialization a registry has just completed.
 */
package beldetia.marvin.uif.action.manager;

import java.util.EventObject;

public class InitializationEvent extends EventObject {
    private String actionID;

    public InitializationEvent(Object source, String actionID) {
        super(source);
        this.actionID = actionID;
    }

    public String getActionID() {
        return actionID;
    }

}
