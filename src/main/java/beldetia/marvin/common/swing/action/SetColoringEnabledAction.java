/*
 * Toggle action that turns set coloring on or off in the given MolPanel, passing the toggle's
 * selected state to the panel each time it fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SetColoringEnabledAction extends ToggleButtonAction {
    private MolPanel molPanel;
    
    public SetColoringEnabledAction(ResourceBundle bundle, MolPanel molPanel) {
        super("setColoringEnabled", bundle.getString("setColoringLabel"));
        this.molPanel = molPanel;
    }

    @Override
    protected void doAction(ActionEvent event) {
        // isSelected() is read when the event fires, so the panel gets the toggle's current on/off
        // state.
        molPanel.doSetSetColoringEnabled(isSelected());
    }
}
