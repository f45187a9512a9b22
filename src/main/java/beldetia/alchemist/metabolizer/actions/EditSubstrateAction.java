/*
 * Action that forwards to the application's editSubstrateActionHandler.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for editing a substrate
 */
public class EditSubstrateAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -1795245577851066119L;
    
    public static String ACTION_ID = "editSubstrate";

    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Looks up the application stored in this action's properties and casts it to
        // MetabolizerAlchemist, the type that offers the handler.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.editSubstrateActionHandler();
    }

}
