/*
 * Toggle action for the node status bar in the tree view: it mirrors the view's flag in its
 * selected state, subscribes to the flag's property changes and flips the flag on invocation.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleStatusBarAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 2522605992384033847L;

    public static final String ACTION_ID = "toggleStatusBar";


    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_ShowStatusbar";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        AbstractExtendedAction.setSelected(this, app.getTreeView().isNodeStatusBarVisible());
        // Registered after the initial sync; the listener is this action itself, added to the tree
        // view under the status-bar property name.
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        app.getTreeView().toggleNodeStatusBarVisible();
    }
}
