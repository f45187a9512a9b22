package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * Evaluation context of one atom of a molecule: atom functions called without an atom index take
 * this atom (callback name "atom"), molecule functions take its molecule.
 */
public class AtomContext extends MolContext {

    private static final long serialVersionUID = 1L;

    private int atom = -1;

    public AtomContext() {
    }

    public AtomContext(Molecule mol, int atom) {
        super(mol);
        this.atom = atom;
    }

    /**
     * Sets the atom index in the molecule; -1 means no atom.
     */
    public void setAtom(int atom) {
        this.atom = atom;
    }

    public int getAtom() {
        return atom;
    }

    public Object callback(String name, Object param) {
        if ("atom".equals(name)) {
            return atom >= 0 ? Integer.valueOf(atom) : null;
        }
        return super.callback(name, param);
    }

    public void clear() {
        super.clear();
        atom = -1;
    }
}
