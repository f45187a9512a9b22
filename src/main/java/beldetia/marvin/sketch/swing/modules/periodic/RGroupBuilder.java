/*
 * Turns typed text such as "R5" or "5" into a one-atom molecule carrying that R-group number.
 * Blank text gives an empty molecule, and text that is unparsable or out of range gives null.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class RGroupBuilder implements CustomPropertyBuilder {

    @Override
    public Molecule buildMolecule(String text, int dimension) {
        // An optional leading R in either case is stripped, so "r12" and "12" both give 12; a lone
        // "R" becomes blank and yields the empty molecule.
        if (text.length() > 0 && "r".equals(text.substring(0, 1).toLowerCase())) {
            text = text.substring(1);
        }
        if ("".equals(text)) {
            return new Molecule();
        }
        try {
        	int intValue = Integer.parseInt(text);
        	// Only values from 0 to 32767 inclusive are accepted.
        	if (intValue < 0 || intValue > 32767) return null;
            MolAtom atom = new MolAtom(134);
            atom.setRgroup(intValue);
            return new Molecule(null, atom);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    @Override
    public Molecule buildRepresentativeMolecule() {
        return buildMolecule("1", 2);
    }
}
