/*
 * Toggle action for the tree view's separator lines; it listens under the property name
 * AlchemistTreeView_ShowStepLines and flips the lines' visibility through the view when performed.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleSeparatorLinesAction extends AlchemistToggleAction {

    private static final long serialVersionUID = -1504245789166086672L;

    public static final String ACTION_ID = "toggleSeparatorLines";


    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_ShowStepLines";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        // The initial selection comes from isSeparatorLinesVisible, while later updates come from
        // events under the step-lines property name, so both must describe the same flag.
        AbstractExtendedAction.setSelected(this, app.getTreeView().isSeparatorLinesVisible());
        app.getTreeView().addPropertyChangeListener(
                getPropertyName(), this);
    }

    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist)
                getValue("AlchemistApplication_AppInstance");
        app.getTreeView().toggleSeparatorLinesVisible();
    }
}
