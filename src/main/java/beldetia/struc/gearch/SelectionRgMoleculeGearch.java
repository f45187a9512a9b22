/*
 * Selection search cache for SelectionRgMolecule graphs. It inherits the multicenter fragment
 * merging and computes graph invariants on the graph returned by getRootG. Clones keep this type
 * when made for another SelectionRgMolecule.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionRgMolecule;

public class SelectionRgMoleculeGearch extends SelectionMoleculeGearch {
    /**
     * Typed reference to the wrapped graph, kept so getMoleculeGraphForGrinv can call getRootG.
     */
    private SelectionRgMolecule molecule;

    public SelectionRgMoleculeGearch(SelectionRgMolecule molecule) {
        super(molecule);
        this.molecule = molecule;
    }

    public SelectionRgMoleculeGearch(SelectionRgMoleculeGearch other, SelectionRgMolecule molecule, boolean cacheClearedOnCopy) {
        super(other, molecule, cacheClearedOnCopy);
        this.molecule = molecule;
    }

    //
    // clone method
    //
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        if (moleculeGraph instanceof SelectionRgMolecule) {
            return new SelectionRgMoleculeGearch(this, (SelectionRgMolecule)moleculeGraph, cacheClearedOnCopy);
        } else {
            // Other graphs go to the parent, which checks for SelectionMolecule next.
            return super.cloneMoleculeGraphGearch(moleculeGraph, cacheClearedOnCopy);
        }
    }

    protected MoleculeGraph getMoleculeGraphForGrinv() {
        return molecule.getRootG();
    }
}
