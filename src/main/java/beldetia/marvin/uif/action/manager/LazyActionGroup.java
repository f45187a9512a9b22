/*
 * Action group that attaches handlers to its member actions as they become real. When its registry
 * is an ActionManager, the group listens for initialization events. Members already holding a real
 * action get handlers at once, and stubs get them when first initialized. An initialized member
 * that reports itself selected becomes the default action. Fetching the actions stops the
 * listening.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.DefaultActionGroup;

import javax.swing.Action;

/**
 * This ActionGroup initializes contents lazily.
 *
 *
 */
public class LazyActionGroup extends DefaultActionGroup implements InitializationListener {

    private ActionManager manager;

    public LazyActionGroup() {
    }

    public LazyActionGroup(ActionRegistry registry, String categoryID, String[] actionIDs) {
        super(registry, categoryID, actionIDs);
    }

    @Override
    public void init(ActionRegistry registry, String categoryID, String[] actionIDs) {
        super.init(registry, categoryID, actionIDs);
        if (registry instanceof ActionManager) {
            this.manager = (ActionManager) registry;
            manager.addInitializationListener(this);
            for (String id : actionIDs) {
                Action actionOrStub = manager.getActionOrStub(id);
                // Stubs are skipped here and handled by actionInitialized once they are loaded.
                if (actionOrStub != null && ! (actionOrStub instanceof ActionStub)) {
                    addHandler(((ActionManager)registry).getAction(id));
                }
            }
        }
    }

    private void handleInitialization(String id) {
        // Ids outside this group are ignored, since the manager reports every action it
        // initializes.
        if (contains(id)) {
            Action action = getRegistry().getAction(id);
            addHandler(action);
            if (AbstractExtendedAction.isSelected(action)) {
                setDefaultAction(action);
            }
        }
    }

    @Override
    public Action[] getActions() {
        // Listening stops on the first call, so later initializations no longer reach this group.
        if (manager != null) {
            manager.removeInitializationListener(this);
            manager = null;
        }
        return super.getActions();
    }

    public void actionInitialized(InitializationEvent event) {
        handleInitialization(event.getActionID());
    }

}
