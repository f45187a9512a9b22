/*
 * Refines the selection test so that bracket-inserting actions sharing one mode class are told
 * apart by the type of the bracket their mode holds.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.graphics.MBracket;

public class AbstractInsertBracketAction extends AbstractGraphicsAction {

    public AbstractInsertBracketAction(String smName) {
        super(smName);
    }

    public AbstractInsertBracketAction(SketchPanel panel, String smName) {
        super(panel, smName);
    }

    protected boolean isModeSelected() {
        if (!super.isModeSelected()) {
            return false;
        }
        MObjectSM sm = getObjectSM();
        MObjectSM editorsm = (MObjectSM)getEditor().getSketchMode();
        // Only the editor's mode object is type-checked here. This action's own mode object is
        // cast directly, so it must hold an MBracket.
        if (!(editorsm.getMObject() instanceof MBracket)) {
            return false;
        }
        MBracket sb = (MBracket)sm.getMObject();
        MBracket ob = (MBracket)editorsm.getMObject();
        // Two modes of the same class count as the same selection only when their brackets have
        // equal types.
        return sb.getType() == ob.getType();
    }

}
