package beldetia.enumeration.homology;

/**
 * A view of the structures that a homology group stands for, as the property checks of
 * {@link HomologyPropertyChecker} read them. A structure is given by its index; its atoms by
 * indexes of the classifier's own.
 */
public interface HomologyPropertyStructureClassifier {

    /**
     * Returns the atoms of a structure.
     *
     * @param strIndex the index of the structure
     * @return the atom indexes
     */
    int[] getMatchableAtoms(int strIndex);

    /**
     * Returns the number of atoms of an element in a structure.
     *
     * @param strIndex the index of the structure
     * @param type     the atomic number
     * @return the number of such atoms
     */
    int getQuantityOfAtomType(int strIndex, int type);

    /**
     * Returns the number of bonds of a type in a structure.
     *
     * @param strIndex the index of the structure
     * @param type     the bond type
     * @return the number of such bonds
     */
    int getQuantityOfBonds(int strIndex, int type);

    /**
     * Returns the atomic number of an atom.
     */
    int getAtNoOfAtom(int atom);

    /**
     * Returns the mass number of an atom, 0 for the natural mix of isotopes.
     */
    int getIsotopeOfAtom(int atom);

    /**
     * Returns the neighbours of an atom that belong to the same structure.
     */
    int[] getHgMappableNeighbours(int atom);

    /**
     * Returns the atoms of a structure that bind it to the rest of the molecule.
     *
     * @param strIndex the index of the structure
     * @return the atom indexes
     */
    int[] getAttachAtoms(int strIndex);
}
