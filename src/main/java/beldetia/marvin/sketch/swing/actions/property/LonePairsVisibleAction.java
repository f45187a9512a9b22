/*
 * Check-box action that toggles whether lone pairs are shown; its selected mark mirrors the
 * panel's lonePairsVisible property.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class LonePairsVisibleAction extends AbstractPropertyAction {

    private static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";

    public LonePairsVisibleAction(SketchPanel panel) {
        super(panel, LONE_PAIRS_VISIBLE);
        init();
        // Sets the initial mark from the attached panel; the no-argument constructor leaves it
        // unset.
        propertyChanged();
    }

    public LonePairsVisibleAction() {
        super(LONE_PAIRS_VISIBLE);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().getLonePairsVisible());
    }

    public void actionPerformed(ActionEvent e) {
        // Writes the inverse of the panel's current flag.
        getPanel().setLonePairsVisible(!getPanel().getLonePairsVisible());
    }

}
