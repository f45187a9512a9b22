package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A one-carbon group named by a suffix-like word, such as carbonyl for C=O or carbonothioyl for
 * C=S, when it stands between two parts.
 */
class Suffix extends Part {

    private final String name;

    Suffix(Molecule m, MolAtom carbon, String name) {
        super((MolAtom) null);
        this.originalMolecule = m;
        this.radical = carbon;
        this.name = name;
    }

    String getName() {
        return name;
    }

    boolean complex() {
        return false;
    }
}
