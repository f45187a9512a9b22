package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import beldetia.marvin.uif.action.DynamicMenuProvider;

/**
 * Action whose menu items are computed from the selection each time its menu
 * is shown.
 */
public abstract class AbstractDynamicAction extends AbstractSketchAction implements DynamicMenuProvider {

    private Action[] actions;

    /**
     * Creates the menu items for the given selection.
     */
    protected abstract Action[] createActions(Object singleSelection);

    /**
     * Updates the menu items created before for the given selection.
     */
    protected abstract Action[] updateActions(Action[] oldActions, Object singleSelection);

    /**
     * Gets the current selection.
     */
    protected abstract Object getSelection();

    public Action[] getMenuItems() {
        Object selection = getPanel() != null ? getSelection() : null;
        actions = (actions == null) ? createActions(selection) : updateActions(actions, selection);
        return actions;
    }

    /**
     * The action itself only opens its menu.
     */
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Creates an action whose menu items work on the given selection.
     */
    protected Action createLocalInstance(final Object selection) {
        return new LocalInstance(selection);
    }

    private class LocalInstance extends AbstractAction implements DynamicMenuProvider {
        private static final long serialVersionUID = 1L;

        private final Object selection;

        LocalInstance(Object selection) {
            this.selection = selection;
            Object[] keys = AbstractDynamicAction.this.getKeys();
            for (int i = 0; keys != null && i < keys.length; i++) {
                putValue((String) keys[i], AbstractDynamicAction.this.getValue((String) keys[i]));
            }
        }

        public Action[] getMenuItems() {
            return createActions(selection);
        }

        public void actionPerformed(ActionEvent e) {
        }
    }
}
