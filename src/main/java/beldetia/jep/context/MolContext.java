package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;

/**
 * Evaluation context of one molecule: functions called without a molecule argument take this
 * molecule (callback name "mol").
 */
public class MolContext extends ChemContext {

    private static final long serialVersionUID = 1L;

    private Molecule molecule = null;

    public MolContext() {
    }

    public MolContext(Molecule mol) {
        molecule = mol;
    }

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public Object callback(String name, Object param) {
        if ("mol".equals(name) || "molecule".equals(name) || "target".equals(name)) {
            return molecule;
        }
        return null;
    }

    public void clear() {
        molecule = null;
    }
}
