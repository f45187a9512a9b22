package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * This {@link AlchemistToggleAction} implentation represents the
 * show/hide excluded nodes functionality of a metabolizer application.
 */
public class ToggleExcludedNodesAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 8976312896298941963L;
    public static final String ACTION_ID = "toggleExcludedNodes";

    @Override
    protected String getPropertyName() {
        // Must match, spelling included, the property name the tree view fires, or the toggle will
        // never update.
        return "AlchemistTreeView_ShowExluded";
    }

    @Override
    public void initializeListener() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        // Starts in step with the tree view, because the listener only reports later changes.
        AbstractExtendedAction.setSelected(this, app.getTreeView().isExcludedNodesVisible());

        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
    }

    /**
     * Marks the document as changed and toggles the visibility of the
     * excluded nodes.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) this
                .getValue("AlchemistApplication_AppInstance");
        // Showing or hiding excluded nodes counts as a document change, unlike the other view
        // toggles.
        app.markDocumentAsChanged();
        app.getTreeView().toggleExcludedNodesVisible();
    }
}
