/*
 * Builds an action context from a SketchPanel's editor state at construction time: the object
 * under the popup, the current Sgroup and data Sgroup when present, and always a selection
 * document. When the editor has a selection, its own selection document is bound; otherwise a new
 * one holds just the popup object, so actions can treat a single clicked item as if it were
 * selected.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

class SketchContext extends SimpleContext {

	SketchContext(SketchPanel panel) {
		PointedObject po = panel.getEditor().getObjectForPopup();
		if (po != null) {
			// The popup object is bound without an explicit class key, unlike the Sgroup and data
			// Sgroup bindings below.
			bind(po.getContainedObject());
		}
		SgroupPO sgroupPO = panel.getEditor().getSgroupPO();
		if (sgroupPO != null) {
			bind(Sgroup.class, sgroupPO.getContainedObject());
		}
		DataSgroup sgroup = panel.getEditor().getCurrentDataSgroup();
		if (sgroup != null) {
			bind(DataSgroup.class, sgroup);
		}
		bind(MSelectionDocument.class, getSelectionDocument(panel));
	}

	private MSelectionDocument getSelectionDocument(SketchPanel panel) {
		if (panel.getEditor().hasSelection()) {
			return panel.getEditor().getSelectionDocument();
		}
		// This new selection stays empty when nothing is selected and nothing lies under the
		// popup.
		MSelectionDocument selectionDoc = new MSelectionDocument(new SelectionMolecule()); 
		PointedObject po = panel.getEditor().getObjectForPopup();
		if (po == null) {
			return selectionDoc;
		}
		Object o = po.getContainedObject();
		if (o instanceof MObject) {
			selectionDoc.addObject((MObject)o);
		} else if (o instanceof MolBond) {
			// A bond is added together with both of its end atoms, so the selection graph never
			// holds a bond without its atoms.
			MolBond b = (MolBond)o;
			selectionDoc.getMainMoleculeGraph().add(b.getAtom1());
			selectionDoc.getMainMoleculeGraph().add(b.getAtom2());
			selectionDoc.getMainMoleculeGraph().add(b);
		} else if (o instanceof MolAtom) {
			selectionDoc.getMainMoleculeGraph().add((MolAtom)o);
		} else if (o instanceof Sgroup) {
			// For an Sgroup only its atoms are added; no bonds are put into the selection.
			MolAtom[] atoms = ((Sgroup)o).getAtomArray();
			for (int i = 0; i < atoms.length; ++i) {
				selectionDoc.getMainMoleculeGraph().add(atoms[i]);
			}
		}
		return selectionDoc;
	}

}
