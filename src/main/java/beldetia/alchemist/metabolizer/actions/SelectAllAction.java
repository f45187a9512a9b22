/*
 * Selects every node of the Metabolizer tree view by forwarding to the view held by the
 * application instance.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SelectAllAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 301620259209880126L;
    public static final String ACTION_ID = "selectAll";

    /**
     * Calls the tree view's selectAll
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this.getValue("AlchemistApplication_AppInstance");
        // The view is fetched on every invocation instead of cached, so the call goes to whatever
        // view the application returns at that moment.
        app.getTreeView().selectAll();
    }

}
