package beldetia.reaction;

import beldetia.struc.Molecule;
import java.util.Arrays;

/**
 * A molecule array that is equal to another when their molecules have the same
 * unique SMILES in the same order, so that sets of them drop repeated product sets.
 */
class EqualableMoleculeArray {

    private final Molecule[] mols;

    private String[] keys = null;

    EqualableMoleculeArray(Molecule[] mols) {
        this.mols = mols;
    }

    Molecule[] getMoleculeArray() {
        return mols;
    }

    private String[] getKeys() {
        if (keys == null) {
            keys = new String[mols.length];
            for (int i = 0; i < mols.length; i++) {
                keys[i] = mols[i] == null ? null : ReactionUtil.toFormat(mols[i], new String[] {"smiles:u", "cxsmarts", "mrv"});
            }
        }
        return keys;
    }

    public boolean equals(Object o) {
        return (o instanceof EqualableMoleculeArray)
                && Arrays.equals(getKeys(), ((EqualableMoleculeArray) o).getKeys());
    }

    public int hashCode() {
        return Arrays.hashCode(getKeys());
    }
}
