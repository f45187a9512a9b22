/*
 * Deprecated action that exports tree data with the exporter the application returns for the
 * exportTreePath ID.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for exporting tree path data from molecule tree
 */
@Deprecated
public class ExportTreePathAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 5745734902350299734L;
    
    public static final String ACTION_ID = "exportTreePath";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // ACTION_ID is the only thing that tells this export apart from the other export actions.
        app.getTreeView().exportTreeData(app.getExporter(ACTION_ID));
    }
}
