/*
 * Opens the termination-condition dialog for the Metabolizer application through the static
 * MetabolizerPanelHandler helper.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerPanelHandler;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowChemTermOptionsAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -7525954793288636243L;
    public static final String ACTION_ID = "showChemtermOptions";

    /**
     * Needs no setup; the application is read only when the action fires.
     */
    public ShowChemTermOptionsAction() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // The helper is static, so the application is passed explicitly rather than held by the
        // action.
        MetabolizerPanelHandler.showTerminationConditionDialog(app);
    }
}
