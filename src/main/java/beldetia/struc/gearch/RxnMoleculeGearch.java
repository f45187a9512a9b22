/*
 * Search cache for RxnMolecule targets that computes graph invariants on the reaction's graph
 * union rather than on the wrapped graph. Clones keep this type when made for another RxnMolecule.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public class RxnMoleculeGearch extends MoleculeGearch {
    /**
     * Typed reference to the wrapped graph, kept so getMoleculeGraphForGrinv can call
     * getGraphUnion.
     */
    private RxnMolecule molecule;

    public RxnMoleculeGearch(RxnMolecule molecule) {
        super(molecule);
        this.molecule = molecule;
    }

    public RxnMoleculeGearch(MoleculeGearch other, RxnMolecule molecule, boolean cacheClearedOnCopy) {
        super(other, molecule, cacheClearedOnCopy);
        this.molecule = molecule;
    }

    //
    // clone methods
    //
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        if (moleculeGraph instanceof RxnMolecule) {
            return new RxnMoleculeGearch(this, (RxnMolecule)moleculeGraph, cacheClearedOnCopy);
        } else {
            return super.cloneMoleculeGraphGearch(moleculeGraph, cacheClearedOnCopy);
        }
    }

    /**
     * The inherited getGrinv passes this graph to the invariant module and uses it to size the
     * result arrays.
     */
    protected MoleculeGraph getMoleculeGraphForGrinv() {
        return molecule.getGraphUnion();
    }
}
