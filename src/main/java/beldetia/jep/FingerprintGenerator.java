package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Makes the screening fingerprint of a molecule, used by the match functions to rule out targets
 * before a search.
 */
public interface FingerprintGenerator {

    /**
     * @return the fingerprint as 32-bit words
     */
    int[] getFingerprint(Molecule mol);
}
