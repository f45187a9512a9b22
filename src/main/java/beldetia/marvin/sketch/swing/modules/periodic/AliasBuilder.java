package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Builds a one-atom molecule: a carbon atom showing the given text as its
 * alias.
 */
public class AliasBuilder implements CustomPropertyBuilder {

    public Molecule buildMolecule(String custValue, int dimension) {
        // An empty value gives an empty molecule instead of an atom with a blank alias.
        if ("".equals(custValue)) {
            return new Molecule();
        }
        MolAtom atom = new MolAtom(6);
        atom.setAliasstr(custValue);
        return new Molecule(null, atom);
    }

    public Molecule buildRepresentativeMolecule() {
        return buildMolecule("X", 2);
    }
}
