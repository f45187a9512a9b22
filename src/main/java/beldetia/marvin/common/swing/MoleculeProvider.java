package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * Gives molecules to a sketcher and takes the edited molecules back (for example the cells of a
 * viewer).
 */
public interface MoleculeProvider {
    /**
     * @param index the index of the molecule
     * @return the molecule, or null
     */
    Molecule getMolecule(int index);

    /**
     * Gives back an edited molecule.
     * @param index   the index of the molecule
     * @param mol     the molecule, null if the editing was cancelled
     * @param changed true if the molecule was changed
     */
    void setMolecule(int index, Molecule mol, boolean changed);
}
