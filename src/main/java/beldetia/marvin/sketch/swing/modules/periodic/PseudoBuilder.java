/*
 * Turns text into a one-atom molecule whose atom carries that text as its alias, or into an empty
 * molecule for empty text; the angle is ignored.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class PseudoBuilder implements CustomPropertyBuilder {

	public Molecule buildMolecule(String custValue, int angle) {
		if ("".equals(custValue)) {
			return new Molecule();
		}
		MolAtom pseudo = new MolAtom(136);
		pseudo.setAliasstr(custValue);
		return new Molecule(null, pseudo);
	}

	public Molecule buildRepresentativeMolecule() {
		return buildMolecule("X", 2);
	}

}
