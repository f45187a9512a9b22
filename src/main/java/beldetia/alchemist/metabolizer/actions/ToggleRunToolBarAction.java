/*
 * Toggle action for the run toolbar, whose visibility is held by the application itself rather
 * than the tree view, so reading, listening and flipping all go through the application object.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleRunToolBarAction extends AlchemistToggleAction {

    private static final long serialVersionUID = -1836916692115093605L;

    public static final String ACTION_ID = "toggleRunToolbar";

    @Override
    protected String getPropertyName() {
        return "AlchemistApplication_runToolbarVisible";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        AbstractExtendedAction.setSelected(this, app.isToolbarVisible("runToolbar"));
        app.addPropertyChangeListener(getPropertyName(), this);
    }

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        // Reads the current visibility and writes its negation, e.g. a visible toolbar (true) is
        // set to false; the name runToolbar must match the one checked in initializeListener.
        app.setToolbarVisible("runToolbar",
                !app.isToolbarVisible("runToolbar"));
    }

}
