/*
 * Forwards a request to select the major metabolites to the tree view of the application instance
 * stored in this action.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectMajorMetabolitesAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -1828339349428358041L;
    public static final String ACTION_ID = "selectMajorMetabolites";

    /**
     * Calls the tree view's selectMajorMetabolites
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application must be stored under this key before the action runs; the selection rule
        // itself lives in the tree view.
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        app.getTreeView().selectMajorMetabolites();
    }

}
