/*
 * A radio-style toggle action that shows node captions with one fixed kind of data on the
 * application's tree view. If its own kind is already shown, it hides the captions instead.
 * Subclasses choose the kind through the constructor. The selected state follows the tree view's
 * caption data and caption visibility properties.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

/**
 * Action for selecting type of node caption data
 */
public class AbstractNodeCaptionDataAction extends AlchemistToggleAction {

    private static final long serialVersionUID = -5101942047360444308L;
    
    private final AlchemistTreeView.NodeCaptionDataType type;
    

    protected AbstractNodeCaptionDataAction(AlchemistTreeView.NodeCaptionDataType type) {
        this.type = type;
    }


    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_NodeCaptionData";
    }

    
    @Override
    public void initializeListener() {
        // Registers for both properties, since either can flip the selected state, then syncs once
        // with the current tree view.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
        app.getTreeView().addPropertyChangeListener("AlchemistTreeView_ShowNodeCaption", this);
        update();
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // Clicking the active entry hides captions; otherwise captions become visible with this
        // kind, so choosing EXACTMASS replaces MOLECULENAME.
        if (isSelected()) {
            app.getTreeView().setNodeCaptionVisible(false);
        }
        else {
            app.getTreeView().setNodeCaptionVisible(true);
            app.getTreeView().setNodeCaptionDataType(type);
        }
    }

    
    /**
     * True only when captions are visible and show this kind of data.
     */
    private boolean isSelected() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        return app.getTreeView().isNodeCaptionVisible() && type == app.getTreeView().getNodeCaptionDataType();
    }

    
    @Override
    public boolean isRadio() {
        return true;
    }
    
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        update();
    }
    
    
    protected void update() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

}
