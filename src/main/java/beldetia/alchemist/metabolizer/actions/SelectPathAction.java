/*
 * Forwards a select-path request to the application's tree view; which nodes count as the path is
 * decided there.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectPathAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -7988864428090076512L;
    public static final String ACTION_ID = "selectPath";

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // getValue is the inherited AbstractAction lookup, so the application must have been put
        // under this key beforehand.
        app.getTreeView().selectPath();
    }
}
