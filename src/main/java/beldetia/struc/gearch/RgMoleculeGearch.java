/*
 * Search cache for RgMolecule targets that computes graph invariants on the molecule's root rather
 * than on the wrapped graph. Clones keep this type when made for another RgMolecule.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

public class RgMoleculeGearch extends MoleculeGearch {
    /**
     * Typed reference to the wrapped graph, kept so getMoleculeGraphForGrinv can call getRoot.
     */
    private RgMolecule molecule;

    public RgMoleculeGearch(RgMolecule molecule) {
        super(molecule);
        this.molecule = molecule;
    }

    public RgMoleculeGearch(MoleculeGearch other, RgMolecule molecule, boolean cacheClearedOnCopy) {
        super(other, molecule, cacheClearedOnCopy);
        this.molecule = molecule;
    }

    //
    // clone method
    //
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        if (moleculeGraph instanceof RgMolecule) {
            return new RgMoleculeGearch(this, (RgMolecule)moleculeGraph, cacheClearedOnCopy);
        } else {
            return super.cloneMoleculeGraphGearch(moleculeGraph, cacheClearedOnCopy);
        }
    }

    /**
     * The inherited getGrinv passes this graph to the invariant module and uses it to size the
     * result arrays.
     */
    protected MoleculeGraph getMoleculeGraphForGrinv() {
        return molecule.getRoot();
    }
}
