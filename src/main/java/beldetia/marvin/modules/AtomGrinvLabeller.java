/*
 * Labels each atom with its graph invariant; setMol computes the invariants once over the union
 * graph, and appendLabel reads them by atom index.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomGrinvLabeller
extends AtomLabelProp {
    private int[] grinv = null;
    
    public void setMol(MoleculeGraph mol) {
        MoleculeGraph g = mol.getGraphUnion();
        this.grinv = new int[g.getAtomCount()];
        try {
            g.getGrinv(this.grinv);
        }
        catch (Exception exception) {
            // labels stay zero if the invariants cannot be computed
        }
    }
    
    /**
     * setMol must run first, and idx must be below the union graph's atom count.
     */
    public void appendLabel(StringBuffer buffer, MolAtom atom, int idx) {
        buffer.append(this.grinv[idx]);
        buffer.append(",");
    }
}
