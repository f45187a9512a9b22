/*
 * Action that expands every node of the application's tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for expanding all nodes on molecule tree
 */
public class ExpandAllAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 1953826444052366390L;
    
    public static final String ACTION_ID = "expandAll";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the application from this action's properties and casts it to MetabolizerAlchemist
        // to reach getTreeView.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().expandAll();
    }
    
}
