package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This {@link AlchemistAction} implentation represents the
 * action of invertig the selection status of nodes in the Tree for a
 * Metabolizer document.
 */
public class SelectionInvertAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -8365257540137824308L;
    public static final String ACTION_ID = "invertSelection";

    /**
     * Calls the tree view's invertSelection
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the application instance stored under this key; if it is missing, the tree view
        // call below fails. Which nodes change is decided by the tree view.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().invertSelection();
    }
}
