package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Transforms a molecule (in place or into a new one).
 */
public interface MolTransformer {
    /**
     * @return the transformed molecule
     */
    Molecule transform(Molecule mol);
}
