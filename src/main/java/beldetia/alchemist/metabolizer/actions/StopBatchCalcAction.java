/*
 * Cancels the application's batch metabolizer utilities when the stop action fires, if any are
 * present.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StopBatchCalcAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 275235001929939511L;
    public static final String ACTION_ID = "stopBatchCalc";

    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // A null result means no batch utilities exist yet, so there is nothing to cancel and the
        // action returns quietly.
        if (app.getBatchMetabolizerUtilities() != null) {
            app.getBatchMetabolizerUtilities().cancel();
        }
    }
}
