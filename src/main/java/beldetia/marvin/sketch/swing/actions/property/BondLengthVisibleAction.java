/*
 * Check-box action that toggles whether bond lengths are shown; its selected mark follows the
 * panel's bondLengthVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class BondLengthVisibleAction extends AbstractPropertyAction {

    private static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    public BondLengthVisibleAction(SketchPanel panel) {
        super(panel, BOND_LENGTH_VISIBLE);
        // Reads the panel's current bond-length flag into the selected mark; only the panel-bound
        // constructor does this.
        propertyChanged();
        init();
    }

    public BondLengthVisibleAction() {
        super(BOND_LENGTH_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    private boolean isSelected() {
        return getPanel().isBondLengthVisible();
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, isSelected());
    }

    public void actionPerformed(ActionEvent e) {
        // Toggles based on the panel's flag, so the result is correct even if the mark is stale.
        getPanel().setBondLengthVisible(!isSelected());
    }

}
