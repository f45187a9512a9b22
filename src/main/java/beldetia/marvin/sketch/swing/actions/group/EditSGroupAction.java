/*
 * Opens the group editor for the current selection. getSelection supplies a selected MObject if
 * there is one, and otherwise the selection document. isEnabledFor and actionPerformed both branch
 * on the same kinds of object. A bracket, or a rectangle point whose parent is a bracket, is
 * resolved with findContainingSgroup and opened with openEditGroup. A document is resolved through
 * getSgroupPO and edited with doEditSgroup.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;

import javax.swing.Action;

public class EditSGroupAction extends AbstractSelectionAction implements PopupActionProvider {

    public EditSGroupAction() {
    }

    public EditSGroupAction(SketchPanel panel) {
        super(panel);
        // Computes the initial enabled state once a panel is available.
        stateChanged();
    }

    protected void actionPerformed(Object object) {        
        if (object instanceof MRectanglePoint) {
            // A rectangle point edits the group that owns the point's parent bracket. isEnabled
            // accepts such points only when that group exists.
            Sgroup sgroup = getPanel().getEditor().findContainingSgroup(
                    ((MBracket)(((MRectanglePoint)(object)).getParentRect())));
            getPanel().openEditGroup(sgroup);
        } else if (object instanceof MBracket) {
            MBracket bracket = (MBracket)object;
            Sgroup group = getPanel().getEditor().findContainingSgroup(bracket);
            // isEnabled accepts any bracket, so a bracket outside every group does nothing here.
            if (group != null) {
                getPanel().openEditGroup(group);
            }
        } else if (object instanceof MSelectionDocument) {
            MSelectionDocument moldoc = (MSelectionDocument)object;
            SgroupPO spo = getEditor().getSgroupPO(
                    moldoc.getMainMoleculeGraph());
            if (spo != null) {
                getPanel().doEditSgroup(spo);
            }
        }
    }

    protected Object getSelection() {
        // A selected object takes precedence over the document selection.
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        }
        return getSelectionDocument();
    }

    protected boolean isEnabledFor(Object selection) {
        if (selection instanceof MObject) {
            return isEnabled((MObject)selection);
        }
        if (selection instanceof MSelectionDocument) {
            return isEnabled((MSelectionDocument)selection);
        }
        return false;
    }
    
    private boolean isEnabled(MObject mObject) {
        if ((Object)mObject instanceof MRectanglePoint) {
            if ((((MRectanglePoint)(Object)mObject).getParentRect() instanceof MBracket) 
                    && (getPanel().getEditor().findContainingSgroup((MBracket)((MRectanglePoint)(Object)mObject).getParentRect()) != null)) {
                return true;
            }
        } else if (mObject instanceof MBracket) {
            return true;
        }
        return false;
    }

    private boolean isEnabled(MSelectionDocument selection) {
        SgroupPO spo = getEditor().getSgroupPO(selection.getMainMoleculeGraph()); 
        Object o = spo == null ? null : spo.getContainedObject();
        // -1 means the selection does not resolve to an editable group.
        int type = -1;
        if (o != null && o instanceof Sgroup) {
            Sgroup sgroup = (Sgroup)o;
            type = sgroup.getType();
            // A type-10 group takes its parent's type. With no parent it stays -1 and disables the
            // action. With a parent of type 3, the type becomes 3 and the action is enabled.
            if (type == 10) {
                type = sgroup.getParentSgroup() == null 
                        ? -1 
                        : sgroup.getParentSgroup().getType();
            }
        }
        return type != -1;
    }

    public Action createLocalInstance(Context context) {
        // An object found in the popup context wins. Otherwise the context's selection document is
        // used, and the result goes through filterAction.
        MObject mo = lookupContainedMObject(context);
        if (mo != null) {
            return createLocalInstance(mo);
        } else {
            return filterAction(createLocalInstance(
                    lookupSelectionDocument(context)));
        }
    }
    
}
