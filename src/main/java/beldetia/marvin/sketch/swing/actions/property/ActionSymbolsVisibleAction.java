/*
 * Check-box action that toggles whether atom symbols are shown. It listens to both the atom-symbol
 * visibility property and the mol property, so it re-evaluates when either changes.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ActionSymbolsVisibleAction extends AbstractPropertyAction {

    private static final String[] ATOM_SYMBOLS_VISIBLE = { "atomSymbolsVisible", "mol" };

    public ActionSymbolsVisibleAction() {
        super(ATOM_SYMBOLS_VISIBLE);
        init();
    }

    public ActionSymbolsVisibleAction(SketchPanel panel) {
        super(panel, ATOM_SYMBOLS_VISIBLE);
        init();
        propertyChanged();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        // Enabled only when the panel's clean dimension is 3. The selected mark still follows the
        // visibility flag while the action is disabled.
        setEnabled(getPanel().getCleanDim() == 3);
        AbstractExtendedAction.setSelected(this, getPanel().isAtomSymbolsVisible());
    }

    public void actionPerformed(ActionEvent e) {
        // The new value is the inverse of the panel's flag at the moment of the click.
        getPanel().setAtomSymbolsVisible(!getPanel().isAtomSymbolsVisible());
    }

}
