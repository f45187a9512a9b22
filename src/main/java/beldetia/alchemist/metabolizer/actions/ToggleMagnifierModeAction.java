/*
 * Ties a toggle action to the tree view's magnifier mode: the selected state is copied from the
 * view once, the action then subscribes to the mode property, and each activation asks the view to
 * flip the mode.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleMagnifierModeAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 8683904426834684015L;
    public static final String ACTION_ID = "toggleMagnifierMode";

    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_MagnifierMode";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        // Copy the mode before subscribing, since the listener sees only later changes.
        AbstractExtendedAction.setSelected(this, app.getTreeView().isMagnifierMode());

        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        // The application is looked up again here, not kept from initializeListener.
        app.getTreeView().toggleMagnifierMode();
    }
}
