/*
 * Action that forwards to the application's addSubstrateActionHandler.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for adding a substrate
 */
public class AddSubstrateAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -4278261055776383764L;
    
    public static String ACTION_ID = "addSubstrate";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application is read from this action's properties under the
        // AlchemistApplication_AppInstance key and cast to MetabolizerAlchemist, so it must be
        // stored there before the action fires.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.addSubstrateActionHandler();
    }

}
