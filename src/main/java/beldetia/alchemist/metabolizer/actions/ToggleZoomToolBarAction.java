/*
 * Toggle action for the zoom toolbar, whose visibility is tracked by the application: it reads
 * that visibility, listens to the application's zoom-toolbar property and inverts the visibility
 * when invoked.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleZoomToolBarAction extends AlchemistToggleAction {

    private static final long serialVersionUID = -766254234336665196L;

    public static final String ACTION_ID = "toggleZoomToolbar";

    @Override
    protected String getPropertyName() {
        return "AlchemistApplication_zoomToolbarVisible";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        AbstractExtendedAction.setSelected(this, app.isToolbarVisible("zoomToolbar"));
        app.addPropertyChangeListener(getPropertyName(), this);
    }

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        // Inverts the current value, e.g. hidden (false) becomes visible (true); the name
        // zoomToolbar must match the one checked in initializeListener.
        app.setToolbarVisible("zoomToolbar",
                !app.isToolbarVisible("zoomToolbar"));
    }

}
