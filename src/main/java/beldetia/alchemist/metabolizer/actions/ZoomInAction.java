/*
 * Action that zooms the application's tree view in by a fixed step on each invocation.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomInAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = 4841651426403502300L;

    public static final String ACTION_ID = "zoomIn";

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // The step of 10 equals the one ZoomOutAction passes to decreaseZoom, so in and out move
        // by the same amount.
        app.getTreeView().increaseZoom(10);
    }

}
