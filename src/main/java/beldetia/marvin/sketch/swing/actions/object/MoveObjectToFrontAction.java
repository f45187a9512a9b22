/*
 * Brings the current selection in front of other content: a selected object is moved to the front
 * of the canvas, and a selected bond goes through the editor's crossing-bond arrangement with the
 * front option. An object wins over a bond when both are selected. Bonds enable the action only in
 * two-dimensional molecules. The popup variant binds to the object or bond found in the context.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class MoveObjectToFrontAction extends AbstractSelectionAction implements PopupActionProvider {

    public MoveObjectToFrontAction() {
    }

    public MoveObjectToFrontAction(SketchPanel panel) {
        super(panel);
        // Updates the enabled state at once from the panel that was just attached.
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        if (selection instanceof MObject) {
            getCanvas().moveObjectToFront((MObject)selection);
        } else if (selection instanceof MolBond) {
            MolBond bond = (MolBond)selection;
            // The editor is asked first, and the bond is left untouched when it cannot be placed
            // in front.
            if (getEditor().canArrangeCrossingBond(bond, MolEditor.ARRANGE_FRONT)) {
                getEditor().arrangeCrossingBond(bond, MolEditor.ARRANGE_FRONT);
            }
        }
    }

    protected Object getSelection() {
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        } else {
            return getSelectedBond();
        }
    }

    protected boolean isEnabledFor(Object selection) {
        return (selection instanceof MObject) || (selection instanceof MolBond && getEditor().getMolDim() == 2);
    }

    public Action createLocalInstance(Context ctx) {
        Object mobj = lookupContainedMObject(ctx);
        if (mobj == null) {
            mobj = lookupBond(ctx);
        }
        return mobj != null ? createLocalInstance(mobj) : null;
    }

}
