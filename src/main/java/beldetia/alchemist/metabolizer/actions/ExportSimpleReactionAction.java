/*
 * Action that exports tree data with the exporter the application returns for the
 * exportSimpleReaction ID.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for exporting simple reaction data from molecule tree
 */
public class ExportSimpleReactionAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 7926574596529648289L;
    
    public static final String ACTION_ID = "exportSimpleReaction";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // The exporter is chosen by ACTION_ID, and the tree view receives it to write its data.
        app.getTreeView().exportTreeData(app.getExporter(ACTION_ID));
    }
}
