/*
 * Toggles visibility of the application's file toolbar, with the action subscribed to the
 * application itself rather than to the tree view so its selected state can follow
 * fileToolbarVisible changes.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleFileToolBarAction extends AlchemistToggleAction {

    private static final long serialVersionUID = -6383870548856049560L;
    public static final String ACTION_ID = "toggleFileToolbar";

    @Override
    protected String getPropertyName() {

        return "AlchemistApplication_fileToolbarVisible";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        AbstractExtendedAction.setSelected(this, app.isToolbarVisible("fileToolbar"));

        // Registered after the initial state is set, as only later changes reach the listener.
        app.addPropertyChangeListener(getPropertyName(), this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        // Flips the current visibility; the key must match the one read in initializeListener.
        app.setToolbarVisible("fileToolbar",
                !app.isToolbarVisible("fileToolbar"));
    }

}
