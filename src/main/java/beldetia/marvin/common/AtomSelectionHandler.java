package beldetia.marvin.common;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;

/**
 * Remembers the atom selection of a molecule given by atom indices, and applies it to the
 * molecule (also after the molecule is loaded again).
 */
public class AtomSelectionHandler {
    private final BitSet selected = new BitSet();
    private final BitSet changed = new BitSet();

    /**
     * Selects or deselects an atom; a negative index means all atoms.
     * @param i   the atom index, or -1 for all atoms
     * @param sel true to select, false to deselect
     */
    public void selectAtom(int i, boolean sel) {
        if (i < 0) {
            selected.clear();
            changed.clear();
            allSet = Boolean.valueOf(sel);
            return;
        }
        selected.set(i, sel);
        changed.set(i);
    }

    private Boolean allSet = null;

    /**
     * Applies the selection to the atoms of a molecule.
     * @param mol the molecule
     */
    public void apply(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        int n = g.getAtomCount();
        for (int i = 0; i < n; ++i) {
            MolAtom a = g.getAtom(i);
            if (changed.get(i)) {
                a.setSelected(selected.get(i));
            } else if (allSet != null) {
                a.setSelected(allSet.booleanValue());
            }
        }
    }
}
