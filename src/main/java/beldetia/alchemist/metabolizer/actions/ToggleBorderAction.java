/*
 * Toggles node border visibility in the tree view: initializeListener copies the current state
 * into the action and subscribes it to the border property, and actionPerformed flips the view's
 * flag.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleBorderAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 1389236697168206948L;
    public static final String ACTION_ID = "toggleBorder";

    @Override
    protected String getPropertyName() {
        // Must match the property name the tree view fires, or the subscription never matches.
        return "AlchemistTreeView_ShowBorder";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        // Seeds the selected state first, because the listener only reports later changes.
        AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeBorderVisible());

        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        app.getTreeView().toggleNodeBorderVisible();
    }
}
