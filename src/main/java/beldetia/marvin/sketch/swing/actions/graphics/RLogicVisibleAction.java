/*
 * Checkbox-style toggle bound to the panel's rLogicVisible property. propertyChanged mirrors the
 * panel value into the selected state, and actionPerformed flips the value on the panel.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class RLogicVisibleAction extends AbstractPropertyAction {

    public RLogicVisibleAction(SketchPanel panel) {
        super(panel, "rLogicVisible");
        init();
        // Only the panel constructor syncs the selected state at once, because the no-argument
        // form is built without a panel.
        propertyChanged();
    }
    
    public RLogicVisibleAction() {
        super("rLogicVisible");
        init();
    }

    private void init() {
        // false makes this a plain on/off toggle rather than a member of a radio group.
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isRLogicVisible());
    }

    public void actionPerformed(ActionEvent event) {
        getPanel().setRLogicVisible(!getPanel().isRLogicVisible());
    }

}
