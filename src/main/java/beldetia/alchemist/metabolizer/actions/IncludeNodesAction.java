/*
 * Action that includes the molecules currently selected in the application's tree view.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for including selected nodes
 */
public class IncludeNodesAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4139798288926904809L;
    
    public static final String ACTION_ID = "includeNodes";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application comes from this action's properties under the
        // AlchemistApplication_AppInstance key; if nothing is stored there, the next call throws
        // NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().includeSelectedMolecules();
    }
}
