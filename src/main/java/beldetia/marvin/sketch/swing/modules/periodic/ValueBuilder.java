/*
 * Builds a one-atom molecule whose atom shows the typed text as an extra label, whatever the text
 * or dimension; "X" serves as the representative.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class ValueBuilder implements CustomPropertyBuilder {

    @Override
    public Molecule buildMolecule(String text, int dimension) {
        MolAtom atom = new MolAtom(0);
        atom.setExtraLabel(text);
        return new Molecule(null, atom);
    }

    @Override
    public Molecule buildRepresentativeMolecule() {
        return buildMolecule("X", 2);
    }

}
