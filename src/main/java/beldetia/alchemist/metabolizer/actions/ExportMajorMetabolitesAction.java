/*
 * Deprecated action that exports tree data with the exporter the application returns for this
 * action's ID.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for exporting major metabolites from molecule tree
 */
@Deprecated
public class ExportMajorMetabolitesAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -7369574619798437335L;
    
    public static final String ACTION_ID = "exportMajorMetabolites";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // Passing ACTION_ID gives every export action the same one-line body while each one
        // receives its own exporter from getExporter.
        app.getTreeView().exportTreeData(app.getExporter(ACTION_ID));
    }
}
