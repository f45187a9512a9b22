/*
 * Action that starts batch mode by calling the application's handler with true; BatchCalcAction
 * makes the same call with false.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for starting fast batch mode
 */
public class FastBatchCalcAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -7334444767628045947L;
    
    public static final String ACTION_ID = "fastBatchCalc";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance comes from this action's properties under the
        // AlchemistApplication_AppInstance key and is cast to MetabolizerAlchemist.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.batchModeActionHandler(true);
    }
}
