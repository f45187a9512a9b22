/*
 * Search cache for selection graphs, which sits directly on the graph-level cache rather than on
 * the Molecule one. After the base builds the mode-1 fragment ids, it joins components tied
 * together by a multicenter S-group. It scans atoms with atomic number 137 whose parent is a
 * Molecule. Each S-group atom found in the selection is merged into that atom's component.
 */
package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

public class SelectionMoleculeGearch extends MoleculeGraphGearch {
    private MoleculeGraph molecule;

    public SelectionMoleculeGearch(MoleculeGraph molecule) {
        super(molecule);
        this.molecule = molecule;
    }

    public SelectionMoleculeGearch(SelectionMoleculeGearch other, MoleculeGraph molecule, boolean cacheClearedOnCopy) {
        super(other, molecule, cacheClearedOnCopy);
        this.molecule = molecule;
    }

    //
    // clone method
    //
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph moleculeGraph, boolean cacheClearedOnCopy) {
        if (moleculeGraph instanceof SelectionMolecule) {
            // The graph is passed uncast, since this constructor accepts any MoleculeGraph.
            return new SelectionMoleculeGearch(this, moleculeGraph, cacheClearedOnCopy);
        } else {
            return super.cloneMoleculeGraphGearch(moleculeGraph, cacheClearedOnCopy);
        }
    }

    //////////////////////// gearch methods //////////////////
    protected void regenFragIds(int mode) {
        super.regenFragIds(mode);

        // merge equivalent multicenter atoms
        if (mode == 1 && connComps[mode].count() > 1) {
            mergeFrags(molecule, connComps[mode]);
        }
    }

    private static final void mergeFrags(MoleculeGraph mg, ConnectedComponents connComps) {
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom atom = mg.getAtom(i);

            if (atom.getAtno() != 137) {
                continue;
            }
            if (atom.getParent() instanceof Molecule) {
                Molecule mol = (Molecule)atom.getParent();
                Sgroup sg = mol.findContainingMulticenterSgroup(atom);

                if (sg != null && sg.getType() == 14) {
                    for (int j = 0; j < sg.getAtomCount(); j++) {
                        MolAtom m = sg.getAtom(j);
                        // S-group atoms outside this selection give -1 and are skipped.
                        int k = mg.indexOf(m);

                        if (k != -1) {
                            // Both ids are read again on each pass because every merge renumbers
                            // the ids above the larger one. For example, with ids 0, 1 and 2, fId
                            // 2 and ii 0, the merge moves the atom into component 0, so a stale
                            // fId of 2 would name a removed component.
                            int fId = connComps.getCC(i);
                            int ii = connComps.getCC(k);

                            if (fId != ii) {
                                connComps.mergeFrags(fId, ii);
                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean isGrinvCCValid() {
        return false;
    }
}
