/*
 * Check-box action for the panel's boolean clean H option, stored under the property cleanHOption.
 * Activating it inverts the stored value, and the mark follows the panel.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class Clean2DWedgeHOptionAction extends AbstractPropertyAction {

    private static final String ADD_HYDROGENS_TO_CHIRAL_ATOMS = "cleanHOption";

    public Clean2DWedgeHOptionAction() {
        super(ADD_HYDROGENS_TO_CHIRAL_ATOMS);
        init();
    }

    public Clean2DWedgeHOptionAction(SketchPanel panel) {
        super(panel, ADD_HYDROGENS_TO_CHIRAL_ATOMS);
        init();
        // Sets the initial mark from the panel; the no-argument constructor cannot, because it has
        // no panel.
        propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return getPanel().getCleanHOption();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        // Inverts the option as the panel currently reports it.
        getPanel().setCleanHOption(!isSelected());
    }
}
