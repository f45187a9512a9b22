/*
 * Toggle action for the tree view's node lines: it reads the current flag at setup, listens for
 * the flag's property changes, and flips the flag when performed.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleNodeLinesAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 9214701899415260226L;

    public static final String ACTION_ID = "toggleNodeLines";

    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_ShowNodeLines";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        // Selected state is copied before subscribing, so the action starts out matching the view
        // even if no change event has fired yet.
        AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeLinesVisible());
        app.getTreeView().addPropertyChangeListener(
                getPropertyName(), this);
    }

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        // Only the view's flag changes here; the action's selected state is not set directly.
        app.getTreeView().toggleNodeLinesVisible();
    }
}
