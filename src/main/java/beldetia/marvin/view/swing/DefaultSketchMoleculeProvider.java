package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Provides the molecule of a view cell to the sketcher launched for it, and
 * puts the edited molecule back into the cell.
 */
class DefaultSketchMoleculeProvider implements MoleculeProvider {

    private final ViewPanel viewPanel;

    DefaultSketchMoleculeProvider(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    /**
     * Gets a copy of the molecule of the cell.
     */
    public Molecule getMolecule(int cellIndex) {
        return (Molecule) viewPanel.callback("getMol", Integer.valueOf(cellIndex));
    }

    /**
     * Puts the sketched molecule back into the cell; a null molecule only
     * closes the sketch of the cell.
     */
    public void setMolecule(int cellIndex, Molecule mol, boolean changed) {
        if (mol == null || !changed) {
            viewPanel.callback("removeSketch", new Object[] {null, Integer.valueOf(cellIndex), Boolean.FALSE});
            return;
        }
        MDocument doc = mol.getDocument();
        if (doc == null) {
            doc = new MDocument(mol);
        }
        viewPanel.callback("setMol", new Object[] {doc.cloneDocument(), Integer.valueOf(cellIndex), Boolean.TRUE});
    }
}
