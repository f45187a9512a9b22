/*
 * Action that collapses every node of the application's tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for collapsing all nodes on molecule tree
 */
public class CollapseAllAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 2581971971937439201L;
    
    public static final String ACTION_ID = "collapseAll";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application is taken from this action's properties under the
        // AlchemistApplication_AppInstance key, so a missing entry makes this line throw
        // NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().collapseAll();
    }
}
