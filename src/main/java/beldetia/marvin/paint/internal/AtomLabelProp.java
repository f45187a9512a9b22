package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Computes an extra atom label property (like the atom index or the graph invariant) that the
 * painter shows beside the atom. Each property appends its value followed by a comma.
 */
public abstract class AtomLabelProp {
    /**
     * Prepares the property for the atoms of a molecule. Called before the labels are asked.
     * @param mol the molecule
     */
    public void setMol(MoleculeGraph mol) {
    }

    /**
     * Appends the label of an atom, followed by a comma.
     * @param buffer the label buffer
     * @param atom   the atom
     * @param idx    the index of the atom in the graph union of the molecule
     */
    public abstract void appendLabel(StringBuffer buffer, MolAtom atom, int idx);
}
