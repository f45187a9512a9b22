/*
 * Check-box action that toggles whether atom properties are shown, with its mark tracking the
 * panel's atomPropertiesVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomPropertiesVisibleAction extends AbstractPropertyAction {

    private static final String ATOM_PROPERTIES_VISIBLE = "atomPropertiesVisible";

    public AtomPropertiesVisibleAction(SketchPanel panel) {
        super(panel, ATOM_PROPERTIES_VISIBLE);
        init();
        // Sets the initial mark from the attached panel; without a panel the mark is left as the
        // base class sets it.
        propertyChanged();
    }

    public AtomPropertiesVisibleAction() {
        super(ATOM_PROPERTIES_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAtomPropertiesVisible());
    }

    public void actionPerformed(ActionEvent e) {
        // Writes the inverse of the panel's current flag, so repeated clicks alternate the
        // setting.
        getPanel().doSetAtomPropertiesVisible(!getPanel().isAtomPropertiesVisible());
    }

}
