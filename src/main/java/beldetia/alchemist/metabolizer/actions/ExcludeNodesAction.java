/*
 * Action that excludes the molecules currently selected in the application's tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for excluding selected nodes
 */
public class ExcludeNodesAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4708455523241991896L;
    
    public static final String ACTION_ID = "excludeNodes";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application comes from this action's properties under the
        // AlchemistApplication_AppInstance key; if nothing is stored there, the next call throws
        // NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().excludeSelectedMolecules();
    }
}
