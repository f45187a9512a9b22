/*
 * Action that starts batch mode by calling the application's handler with false;
 * FastBatchCalcAction makes the same call with true.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for starting batch mode
 */
public class BatchCalcAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4310026770839291168L;
    
    public static final String ACTION_ID = "batchCalc";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance comes from the action's own properties, and the cast fails with
        // ClassCastException if another type is stored there.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.batchModeActionHandler(false);
    }
}
