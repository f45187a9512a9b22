/*
 * A radio-style toggle action that shows node borders of one fixed type on the application's tree
 * view. If its own type is already shown, it hides the borders instead. Its selected state is
 * recomputed from the tree view whenever the border type or the border visibility property
 * changes.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

/**
 * Abstract class for border choosing radio group actions
 */
public abstract class AbstractBorderAction extends AlchemistToggleAction {

    private static final long serialVersionUID = 4424550397925424064L;
    
    private final AlchemistTreeView.BorderType type;
    
    protected AbstractBorderAction(AlchemistTreeView.BorderType type) {
        this.type = type;
    }
    
    
    @Override
    public void initializeListener() {
        // Listens to both properties because either one can change whether this action is
        // selected, then calls update once so the initial state matches the tree view.
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        app.getTreeView().addPropertyChangeListener(getPropertyName(), this);
        app.getTreeView().addPropertyChangeListener("AlchemistTreeView_ShowBorder", this);
        update();
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        // Clicking the selected entry hides borders; any other entry shows borders with its type.
        // For example, while ACCUMULATION is shown, clicking HIGHEST_ACCUMULATION switches to that
        // type.
        if (isSelected()) {
            app.getTreeView().setNodeBorderVisible(false);
        }
        else {
            app.getTreeView().setNodeBorderVisible(true);
            app.getTreeView().setBorderType(type);
        }
    }

    
    /**
     * Selected only when borders are visible and their type is this action's type, so with borders
     * hidden no entry is selected.
     */
    private boolean isSelected() {
        MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
        return app.getTreeView().isNodeBorderVisible() && type == app.getTreeView().getBorderType();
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


    @Override
    protected String getPropertyName() {
        return "AlchemistTreeView_BorderType";
    }

}
