/*
 * Forwards a select-subtree request to the stored application's tree view, which decides which
 * nodes the subtree covers.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectSubtreeAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 2355840096101474186L;
    public static final String ACTION_ID = "selectSubtree";

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // No selection is passed in; the tree view works from its own current state.
        app.getTreeView().selectSubtree();
    }
}
