package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This {@link AlchemistAction} implentation represents the action of
 * removing the substrate molecule from the document.
 */
public class RemoveSubstrateAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 3706375294064574015L;
    public static String ACTION_ID = "removeSubstrate";

    /**
     * Calls MetabolizerAlchemist.removeSubstrateActionHandler
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application instance is read from the action's own values under this key, so it must
        // be stored there before the action fires, or the call below fails.
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        // Removal itself is left entirely to the application handler.
        app.removeSubstrateActionHandler();
    }
}
