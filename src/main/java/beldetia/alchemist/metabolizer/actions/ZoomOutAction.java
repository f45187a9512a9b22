/*
 * Action that zooms the application's tree view out by a fixed step on each invocation.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomOutAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4334541299758336624L;

    public static final String ACTION_ID = "zoomOut";

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        // Uses the same step of 10 that ZoomInAction passes to increaseZoom; the app instance must
        // already be stored under the key read above.
        app.getTreeView().decreaseZoom(10);
    }

}
