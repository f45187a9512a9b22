/*
 * Shows the range options dialog by handing the stored application to a static
 * MetabolizerPanelHandler method.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerPanelHandler;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowRangeOptionsAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 1670847246183753885L;
    public static final String ACTION_ID = "showRangeOptions";

    /**
     * No setup; the application is read at fire time.
     */
    public ShowRangeOptionsAction() {
    }

    /**
     * Opens the Range options dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The application must be stored under this key beforehand, since the static helper gets
        // it only as an argument.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        MetabolizerPanelHandler.showRangeOptionsDialog(app);
    }
}
