/*
 * Check-box action that toggles whether E/Z labels are shown; its selected mark mirrors the
 * panel's ezVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class EZLabelsVisibleAction extends AbstractPropertyAction {

    private static final String EZ_VISIBLE = "ezVisible";

    public EZLabelsVisibleAction(SketchPanel panel) {
        super(panel, EZ_VISIBLE);
        init();
        // Sets the initial mark from the attached panel; the no-argument constructor skips this
        // step.
        propertyChanged();
    }

    public EZLabelsVisibleAction() {
        super(EZ_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return getPanel().isEzVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        // Writes the inverse of the panel's current flag.
        getPanel().setEzVisible(!isSelected());
    }

}
