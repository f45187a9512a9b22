/*
 * Asks the running Metabolizer application to reset its document; the action keeps no state of its
 * own.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResetDocumentAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 5019626039613543898L;
    public static final String ACTION_ID = "resetDocument";

    @Override
    public void actionPerformed(ActionEvent e) {
        // The application must be stored in this action's value map under this key before the
        // action fires.
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        app.resetDocument();
    }
}
