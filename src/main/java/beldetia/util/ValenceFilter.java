package beldetia.util;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * filter for molecules with valence error.
 * On valence error molecule returns false.
 */
public class ValenceFilter implements MolFilter {

    public boolean accept(Molecule mol) {
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }

        return !mol.hasValenceError();
    }

}
