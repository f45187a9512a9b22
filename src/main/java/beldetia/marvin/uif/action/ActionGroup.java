package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that stands for a group of actions, shown as one tool bar button with a drop-down
 * list. The default action is the one the button performs.
 */
public interface ActionGroup extends Action {

    /**
     * Returns the member actions; an entry is null for a member not (yet) registered.
     */
    Action[] getActions();

    Action getDefaultAction();
}
