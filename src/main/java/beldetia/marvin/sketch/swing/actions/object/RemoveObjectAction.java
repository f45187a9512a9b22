/*
 * Removes the selected object from the canvas. The action is enabled only when the selection is an
 * object. From a popup context it targets the object found there.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

public class RemoveObjectAction extends AbstractSelectionAction implements PopupActionProvider {

    public RemoveObjectAction() {
    }

    public RemoveObjectAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    protected void actionPerformed(Object selection) {
        getCanvas().removeObject((MObject)selection);
    }

    protected Object getSelection() {
        return getSelectedMObject();
    }

    protected boolean isEnabledFor(Object selection) {
        return selection instanceof MObject;
    }

    public Action createLocalInstance(Context ctx) {
        MObject objectToCut = (MObject) ctx.lookup(MObject.class);
        // An internally selectable part is replaced by its containing object, so the popup removes
        // the whole container. A context with no object yields no popup action at all.
        if (objectToCut != null && objectToCut.isInternalSelectable()) {
            objectToCut = getEditor().getContainerMObject(objectToCut);
        }
    	return objectToCut != null ? createLocalInstance(objectToCut) : null;
    }

}
