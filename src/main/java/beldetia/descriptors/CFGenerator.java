package beldetia.descriptors;

import beldetia.reaction.Standardizer;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;

/**
 * This class generates descriptors of type ChemicalFingerprint.
 */

public class CFGenerator extends MDGenerator {
    /**
     * Creates an instance of class CFGenerator with a user-defined standardizer and
     * fingerprint length.
     * @param s standardizer used to generate the canonical molecule form
     * @param l the length of the fingerprint vector
     */
    public CFGenerator(Standardizer s, int l) {
    }

    /**
     * Creates an instance of class CFGenerator with a default standardizer and
     * user-defined fingerprint length.
     * @param l length of the fingerprint vector (in bits)
     */
    public CFGenerator(int l) {
    }

    /**
     * Overrides abstract method.
     */
    public String[] generate(Molecule m, MolecularDescriptor d) throws
            MDGeneratorException {
        // A null atom index list means the whole molecule is fingerprinted.
        return generate(m, null, d);
    }

    /**
     * Generates the fingerprint, using only the given atom indexes if they are not null.
     */
    public String[] generate(Molecule m, int[] aidxs, MolecularDescriptor d) throws
            MDGeneratorException {
        CFParameters params = (CFParameters) d.getParameters();
        Molecule stdMol = params.standardize(m);
        ChemicalFingerprint fp = (ChemicalFingerprint) d;
        fp.clear();
        byte[] fpr = null;
        if (aidxs == null)
            fpr = ScreenMol.fingerprint(stdMol,
                    params.getLength() / 8,
                    params.getBondCount(),
                    params.getBitCount(),
                    -1, true);
        else
            fpr = ScreenMol.fingerprint(stdMol,
                    aidxs,
                    params.getLength() / 8,
                    params.getBondCount(),
                    params.getBitCount(),
                    -1, true);
        fp.fromData(fpr);
        // Statistics are updated only after the new fingerprint has been stored in the descriptor.
        if (createStatistics) {
            updateStatistics(d);
        }
        return null;
    }

    /**
     * Frequency calculator method for CF descriptors.
     * @param d Molecular descriptor whose fingerprint to process.
     * @return Brightness of the fingerprint (number of bits set).
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        ChemicalFingerprint cf = (ChemicalFingerprint) d;
        // calculate frequency of bits
        for (int i = 0; i < cf.fp.length; i++) {
            // Each int holds 32 bits; the lowest bit maps to position 31 and the highest to
            // position 0 within the word, so bit 0 of fp[1] counts at index 63.
            int bi = 0x00000001;
            for (int b = 31; b >= 0; b--) {
                if ((cf.fp[i] & bi) != 0) {
                    freqCount[32 * i + b]++;
                }
                bi <<= 1;
            }
        }
        return cf.getBrightness();
    }


}
