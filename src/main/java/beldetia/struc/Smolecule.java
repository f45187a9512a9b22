package beldetia.struc;

/**
 * A read-only, index-based view of a molecule: atoms and bonds are addressed by their
 * indexes, so graph algorithms need no objects.
 */
public interface Smolecule {
    String getName();

    int getAtomCount();

    int getBondCount();

    MPropertyContainer properties();

    /**
     * Returns the bits telling which per-atom arrays the view supports.
     */
    int getArrayFlags();

    /**
     * Returns the atomic number (or special atom type) of an atom.
     */
    int getAtomType(int ai);

    int getCharge(int ai);

    int getRadical(int ai);

    int getMassno(int ai);

    int getHybridizationState(int ai);

    int getQPropAsInt(int ai, String name);

    /**
     * Tells whether the atom list of an atom contains an element.
     */
    boolean inAtomList(int ai, int atno);

    int getImplicitHcount(int ai);

    /**
     * Returns the number of implicit hydrogens of the whole molecule.
     */
    int getImplicitHcount();

    int getExplicitHcount(int ai);

    int getHcount(int ai);

    int getValence(int ai);

    int getAtomMap(int ai);

    int getRgroupId(int ai);

    int getParity(int ai);

    int getChirality(int ai);

    int getAtomStereo(int ai);

    int getNeighborCount(int ai);

    int getNeighbor(int ai, int i);

    boolean areNeighbors(int a1, int a2);

    /**
     * Returns the index of the first atom of a bond.
     */
    int getAtom1(int bi);

    /**
     * Returns the index of the second atom of a bond.
     */
    int getAtom2(int bi);

    Gearch gearch();

    /**
     * Returns the index of the bond between two atoms, or -1.
     */
    int getBondIndex(int ai1, int ai2);

    int getBondType(int bi);

    int getBondType(int ai1, int ai2);

    int getBondFlags(int bi);
}
