/*
 * Specializes the graph search cache for Molecule targets. Clones keep this type when the new
 * graph is a Molecule. After the base builds the mode-1 fragment ids, they are passed to the
 * molecule for merging.
 */
package beldetia.struc.gearch;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class MoleculeGearch extends MoleculeGraphGearch {
    //////////////////// Init methods ////////////////////////
    public MoleculeGearch(Molecule molecule) {
        super(molecule);
    }

    public MoleculeGearch(MoleculeGearch other, Molecule molecule, boolean cacheClearedOnCopy) {
        super(other, molecule, cacheClearedOnCopy);
    }

    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        // Any other graph type falls back to the parent's plain MoleculeGraphGearch copy.
        if (moleculeGraph instanceof Molecule) {
            return new MoleculeGearch(this, (Molecule)moleculeGraph, cacheClearedOnCopy);
        } else {
            return super.cloneMoleculeGraphGearch(moleculeGraph, cacheClearedOnCopy);
        }
    }

    //////////////////////// gearch methods //////////////////
    protected void regenFragIds(int type) {
        super.regenFragIds(type);

        // let the molecule merge fragments of the visible components
        if (type == 1 && connComps[type].count() > 1) {
            mergeFrags();
        }
    }
}
