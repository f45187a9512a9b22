/*
 * Check-box action that toggles atom mapping visibility on the panel; its mark mirrors the panel's
 * atomMappingVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomMappingVisibleAction extends AbstractPropertyAction {

    private static final String ATOM_MAPPING_VISIBLE = "atomMappingVisible";

    public AtomMappingVisibleAction(SketchPanel panel) {
        super(panel, ATOM_MAPPING_VISIBLE);
        init();
        // Reads the panel once so that the initial mark matches; the no-argument constructor
        // leaves it unset.
        propertyChanged();
    }

    public AtomMappingVisibleAction() {
        super(ATOM_MAPPING_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isAtomMappingVisible());
    }

    public void actionPerformed(ActionEvent e) {
        // Inverts the panel's current flag, read at the moment the action fires.
        getPanel().doSetAtomMappingVisible(!getPanel().isAtomMappingVisible());
    }

}
