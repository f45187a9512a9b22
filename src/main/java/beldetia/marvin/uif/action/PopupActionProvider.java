package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that creates its own instance for each popup menu, working on the popup's context.
 */
public interface PopupActionProvider {

    /**
     * Returns an action bound to the context, or null if the action does not apply to it.
     */
    Action createLocalInstance(Context context);
}
