package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A part that takes substituents on its own atoms, numbered with it as prefixes: characteristic
 * groups and spiro systems.
 */
abstract class SubstituablePart extends SimplePart {

    /**
     * The free valence ending (yl, ylidene...) when the part is itself a substituent.
     */
    String ending;

    SubstituablePart(MolAtom radical) {
        super(radical);
    }

    SubstituablePart(Molecule m) {
        super(m);
    }

    /**
     * A substituent rooted on one of the atoms of this part is put at that atom; any other is kept
     * in the substituent list.
     */
    void addSubstituent(Part substituent) {
        if (substituent != null && originalMolecule != null && substituent.root != null) {
            MolAtom local = SubmoleculeBuilder.localAtom(substituent.root, originalMolecule);
            if (local != null) {
                addSubstituent(substituent, originalMolecule.indexOf(local));
                return;
            }
        }
        super.addSubstituent(substituent);
    }
}
