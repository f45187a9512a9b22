package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

/**
 * An object that carries a molecule together with extra data of its own.
 */
public interface MoleculeEncapsulator {

    /** A copy of the carried molecule. */
    Molecule getMoleculeWithExtraProperties();
}
