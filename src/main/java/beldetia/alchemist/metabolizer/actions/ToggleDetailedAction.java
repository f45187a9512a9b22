/*
 * Ties a toggle action to the tree view's detailed mode: initializeListener copies the mode into
 * the action's selected state and registers the action for that property.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * This {@link AlchemistToggleAction} implentation represents the node
 * display mode (detailed or not) of a metabolizer application.
 */
public class ToggleDetailedAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 707884200456305921L;
    public static final String ACTION_ID = "toggleDetailed";

    @Override
    protected String getPropertyName() {
        // The subscription in initializeListener uses this name, so it must equal the property the
        // tree view fires.
        return "AlchemistTreeView_DetailedMode";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        // Setting the initial state before subscribing matters, since the listener sees only later
        // changes.
        AbstractExtendedAction.setSelected(this, app.getTreeView().isDetailedMode());

        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    /**
     * Toggles the detailed mode of the tree view.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        app.getTreeView().toggleDetailedMode();
    }
}
