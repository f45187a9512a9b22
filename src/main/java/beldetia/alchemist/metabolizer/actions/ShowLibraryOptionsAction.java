/*
 * Opens the metabolizer options dialog through the static MetabolizerPanelHandler helper, passing
 * the application stored in this action.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerPanelHandler;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowLibraryOptionsAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -5057313367735507480L;
    public static final String ACTION_ID = "showLibraryOptions";

    /**
     * Needs no setup; the application is read only when the action fires.
     */
    public ShowLibraryOptionsAction() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // The helper is static, so the application must be supplied as the argument.
        MetabolizerPanelHandler.showMetabolizerOptionsDialog(app);
    }
}
