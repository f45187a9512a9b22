package beldetia.struc;

/**
 * A writable {@link Smolecule}: atoms and bonds can be added and atom data set.
 */
public interface WSmolecule extends Smolecule {
    /**
     * Creates an empty molecule of the same kind.
     */
    WSmolecule newInstance(int vertexCount, int edgeCount, int arrayFlags);

    /**
     * Empties the molecule; <tt>arrayFlags</tt> selects the per-atom arrays to keep.
     */
    void reset(int arrayFlags);

    /**
     * Adds a copy of atom <tt>i</tt> of another molecule.
     */
    void addAtom(Smolecule s, int i);

    /**
     * Adds an atom of the given type.
     */
    void addAtom(int atno);

    void addBond(int atom1, int atom2, int bflags);

    void setAtomMap(int i, int atomMap);

    void setAtomStereo(int i, int val);

    void setCharge(int i, int val);

    void setHybridizationState(int i, int val);

    void setImplicitHcount(int i, int val);

    void setMassno(int i, int val);

    void setRadical(int i, int val);

    void setRgroupId(int i, int id);

    void setValence(int i, int val);
}
