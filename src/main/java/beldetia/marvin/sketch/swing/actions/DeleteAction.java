package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import javax.swing.Action;

public class DeleteAction extends AbstractSelectionAction implements PopupActionProvider {

    public DeleteAction() {
    }

    /**
     * Creates a DeleteAction which works with the provided panel.
     * @param panel the SketchPanel
     */
    public DeleteAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }


    protected Object getSelection() {
        return getSelectionDocument();
    }

    protected void actionPerformed(Object selection) {

        // The panel's own selection goes through the panel's delete path; other documents come
        // from popup contexts.
        if (selection == getEditor().getSelectionDocument()) {
            getPanel().doDeleteSelection();
        } else {
            delete((MSelectionDocument) selection);
        }
    }

    private void delete(MSelectionDocument doc) {

        // History is off during the removals, so the whole delete becomes one undo step recorded
        // by historize().
        boolean oldHistorizeEnabled = getEditor().setHistorizeEnabled(false);
        try {
            MolAtom[] atoms;
            MoleculeGraph mol = doc.getMainMoleculeGraph();
            atoms = mol.getAtomArray();

            // A lone two-atom, one-bond selection removes just the bond; otherwise the atoms
            // themselves are removed.
            if (atoms.length == 2 && mol.getBondCount() == 1) {
                getCanvas().removeBond(mol.getBond(0));
            } else {
                getCanvas().doRemoveAtoms(atoms);
            }

            for (int i = 0; i < doc.getObjectCount(); ++i) {
                getCanvas().removeObject(doc.getObject(i));
            }

        } finally {
            // Restored in finally, so a failed removal does not leave history recording off.
            getEditor().setHistorizeEnabled(oldHistorizeEnabled);
            getEditor().historize();
        }
    }

    protected boolean isEnabledFor(Object selection) {
        // Null, non-document or empty selections leave the action disabled.
        return selection instanceof MSelectionDocument && !((MSelectionDocument) selection).isEmpty();
    }

    /**
     * Creates a new instance of the {@link DeleteAction} if the selection document associated with
     * the specified {@link Context} has elements, otherwise returns null.
     * @param context the {@link Context}
     * @return a new {@link Action} or null
     */
    public Action createLocalInstance(Context context) {
        // Gives null when the context has no selection document or the document is empty.
        return filterAction(createLocalInstance(lookupSelectionDocument(context)));
    }

    
}
