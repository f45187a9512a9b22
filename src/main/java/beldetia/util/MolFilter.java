package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Decides whether a molecule is accepted.
 */
public interface MolFilter {
    /**
     * @return true if the molecule is accepted
     */
    boolean accept(Molecule mol);
}
