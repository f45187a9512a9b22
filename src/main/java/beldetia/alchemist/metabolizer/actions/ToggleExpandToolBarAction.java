/*
 * Toggles visibility of the application's expand toolbar; the action's selected state is seeded
 * from the current visibility and then follows the application's expandToolbarVisible property.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleExpandToolBarAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 10842293142188034L;
    public static final String ACTION_ID = "toggleExpandToolbar";

    @Override
    protected String getPropertyName() {
        return "AlchemistApplication_expandToolbarVisible";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        // Seed before subscribing, since the listener only delivers later changes.
        AbstractExtendedAction.setSelected(this, app.isToolbarVisible("expandToolbar"));
        app.addPropertyChangeListener(getPropertyName(), this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        // Reads the visibility and sets its negation, so a visible toolbar leads to
        // setToolbarVisible("expandToolbar", false) and a hidden one to true.
        app.setToolbarVisible("expandToolbar",
                !app.isToolbarVisible("expandToolbar"));
    }
}
