/*
 * Check-box action that toggles whether absolute labels are shown, keeping its selected mark in
 * step with the panel's absLabelVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AbsoluteLabelsVisibleAction extends AbstractPropertyAction {

    private static final String ABS_LABEL_VISIBLE = "absLabelVisible";

    public AbsoluteLabelsVisibleAction(SketchPanel panel) {
        super(panel, ABS_LABEL_VISIBLE);
        init();
        // Only the panel-bound constructor reads the panel here, so the mark starts in sync; the
        // no-argument constructor has no panel and skips this.
        propertyChanged();
    }

    public AbsoluteLabelsVisibleAction() {
        super(ABS_LABEL_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return getPanel().isAbsLabelVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        // Inverts the value the panel currently reports, not the action's own mark.
        getPanel().setAbsLabelVisible(!isSelected());
    }

}
