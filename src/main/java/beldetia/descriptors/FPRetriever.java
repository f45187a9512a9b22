package beldetia.descriptors;

/**
 * Gives the bit vectors of binary fingerprint descriptors and their text forms.
 */
public class FPRetriever {

    private FPRetriever() {
    }

    /**
     * Returns a copy of the bit vector of a chemical, reaction or ECFP fingerprint.
     * @throws IllegalArgumentException for other descriptors
     */
    public static int[] getFP(MolecularDescriptor md) {
        if (md instanceof ChemicalFingerprint) {
            return ((ChemicalFingerprint) md).fp.clone();
        }
        if (md instanceof ECFP) {
            ((ECFP) md).requireBinaryVector();
            return ((ECFP) md).fp.clone();
        }
        throw new IllegalArgumentException("Not a binary fingerprint: " + md.getShortName());
    }

    /**
     * Returns the bits as 0 and 1 characters, the highest bit of the first int first.
     */
    public static String toBinaryString(int[] fp) {
        return InHouseDefaultParser.intArray2String(fp);
    }

    /**
     * Returns the ints as decimal numbers separated by spaces.
     */
    public static String toDecimalString(int[] fp) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            sb.append(i == 0 ? "" : " ").append(fp[i]);
        }
        return sb.toString();
    }
}
