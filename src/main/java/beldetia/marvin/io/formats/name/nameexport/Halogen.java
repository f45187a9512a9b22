/*
 * Describes a halogen part whose superclass gets the attachment atom while the field keeps the
 * halogen atom, whose prefix gets 'o' for 'a' when named.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

public class Halogen extends Part {

    MolAtom atom;

    Halogen(MolAtom atom, MolAtom halogenAtom) {
        super(atom);

        this.atom = halogenAtom;
    }

    String getName() {
        return SimpleGroup.printIsotope(atom,
                Chem.aPrefixForAtom(atom.getAtno()).replace('a', 'o'));
    }

    int parentSeniority() {
        return Integer.MAX_VALUE;
    }
}
