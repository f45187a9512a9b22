/*
 * Check-box action that toggles the display of atom numbers; its selected mark mirrors the panel's
 * atomNumbersVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomNumbersVisibleAction extends AbstractPropertyAction {

    private static final String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";

    public AtomNumbersVisibleAction(SketchPanel panel) {
        super(panel, ATOM_NUMBERS_VISIBLE);
        init();
        // Sets the initial mark from the attached panel; the no-argument constructor has no panel
        // to consult.
        propertyChanged();
    }

    public AtomNumbersVisibleAction() {
        super(ATOM_NUMBERS_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAtomNumbersVisible());
    }

    public void actionPerformed(ActionEvent e) {
        // Inverts the panel's current value rather than the action's own mark.
        getPanel().doSetAtomNumbersVisible(!getPanel().isAtomNumbersVisible());
    }

}
