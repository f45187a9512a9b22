/*
 * Check-box action that toggles whether graph invariants are shown; its selected mark mirrors the
 * panel's grinvVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class GraphInvariantsVisibleAction extends AbstractPropertyAction {

    private static final String GRINV_VISIBLE = "grinvVisible";

    public GraphInvariantsVisibleAction() {
        super(GRINV_VISIBLE);
        init();
    }

    public GraphInvariantsVisibleAction(SketchPanel panel) {
        super(panel, GRINV_VISIBLE);
        init();
        // Sets the initial mark from the attached panel; the no-argument constructor has no panel
        // to read.
        propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return getPanel().isGrinvVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        // Inverts the panel's current value, read at the moment the action fires.
        getPanel().doSetGrinvVisible(!isSelected());
    }

}
