/*
 * Ungroups S-groups based on the current selection document. The action is enabled in two cases:
 * the document is empty and the editor has any ungroupable group, or the atoms of the document's
 * main graph include an ungroupable group. actionPerformed ungroups the document's group directly
 * when getSgroupPO finds one. Otherwise it selects every main-graph atom and calls doUngroupSgroup
 * with null.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class UngroupSGroupAction extends AbstractSelectionAction implements PopupActionProvider {
    private static final long serialVersionUID = 1L;

    public UngroupSGroupAction() {
    }

    public UngroupSGroupAction(SketchPanel panel) {
        super(panel);
        // Sets the initial enabled state once a panel is given.
        stateChanged();
    }

    protected void actionPerformed(Object object) {
        MSelectionDocument doc = (MSelectionDocument)object;
        SgroupPO spo = getEditor().getSgroupPO(doc.getMainMoleculeGraph());
        if (spo != null) {
            getPanel().doUngroupSgroup(spo);
        } else {
            if (!doc.isEmpty()) {
                // The atoms must reach the selection molecule before the null call below, so these
                // two steps must stay in this order.
                selectDocument(doc.getMainMoleculeGraph());
            }
            getPanel().doUngroupSgroup(null);
        }
    }

    protected Object getSelection() {
        return getSelectionDocument();
    }

    protected boolean isEnabledFor(Object selection) {
        // getSelection always returns the selection document, so the cast holds. A null document
        // passes the cast and gives false.
        return isEnabled((MSelectionDocument)selection);
    }

    private boolean isEnabled(MSelectionDocument doc) {
        // && binds tighter than ||, so this reads (empty and any ungroupable group) or
        // (ungroupable group among the collected atoms).
        return doc != null
            && (doc.isEmpty() 
                    && getEditor().hasUngroupableGroup() 
                  || getEditor().hasUngroupableGroup(
                     collectAtoms(doc.getMainMoleculeGraph())));
    }

    public Action createLocalInstance(final Context context) {
        return filterAction(createLocalInstance(lookupSelectionDocument(context)));
    }

    private void selectDocument(MoleculeGraph mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolEditor.selectAtom(mol.getAtom(i), getSelectionMolecule());
        }
    }

    private Set<MolAtom> collectAtoms(MoleculeGraph mol) {
        // A set collapses repeated atoms. Iteration order does not matter to the ungroupable
        // check.
        Set<MolAtom> atoms = new HashSet<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            atoms.add(mol.getAtom(i));
        }
        return atoms;
    }

}
