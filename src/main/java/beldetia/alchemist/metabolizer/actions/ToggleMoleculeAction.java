/*
 * Toggle action for the tree view's molecule display. initializeListener copies the view's current
 * flag into the action's selected state and subscribes the action to that flag's property, and
 * actionPerformed flips the flag.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleMoleculeAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 4935003512529562994L;

    public static final String ACTION_ID = "toggleMolecule";


    /**
     * Name used to subscribe on the tree view; the action receives events only if the view fires
     * changes under this exact name.
     */
    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_ShowMolecule";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        AbstractExtendedAction.setSelected(this, app.getTreeView().isMoleculesVisible());
        app.getTreeView().addPropertyChangeListener(
                getPropertyName(), this);
    }

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        app.getTreeView().toggleMoleculesVisible();
    }

}
