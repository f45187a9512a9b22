/*
 * Action that exports tree data with the exporter the application returns for the
 * exportSimpleMolecule ID.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for exporting simple molecule data from molecule tree
 */
public class ExportSimpleMoleculeAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 7926574596529648289L;
    
    public static final String ACTION_ID = "exportSimpleMolecule";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // The ID constant selects the exporter, so this body differs from the other export actions
        // only through ACTION_ID.
        app.getTreeView().exportTreeData(app.getExporter(ACTION_ID));
    }
}
