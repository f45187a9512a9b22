/*
 * Action that calls the tree view's resetZoom, in contrast to the zoom in and out actions, which
 * pass a step of 10.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomResetAction extends AbstractAction implements AlchemistAction {

    private static final long serialVersionUID = -8603990619155739287L;

    public static final String ACTION_ID = "zoomReset";


    public void actionPerformed(ActionEvent e) {
        // The application instance must be stored under this key beforehand; a missing value makes
        // getTreeView() throw NullPointerException.
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        app.getTreeView().resetZoom();
    }

}
