package beldetia.descriptors;

/**
 * The chemical (hashed path) fingerprint: a bit vector of the paths of a molecule,
 * stored in 32-bit words; the first bit is the highest bit of the first word.
 * Dissimilarities are computed by the metrics of the parameters: Tanimoto, Euclidean
 * (square root of the number of differing bits) and Tversky.
 */
public class ChemicalFingerprint extends MolecularDescriptor {

    /** the fingerprint words */
    int[] fp = new int[0];

    public ChemicalFingerprint() {
    }

    public ChemicalFingerprint(CFParameters parameters) {
        setParameters(parameters);
    }

    public String getParametersClassName() {
        return CFParameters.class.getName();
    }

    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        clear();
    }

    /**
     * Clears all bits, sizing the fingerprint by the length of the parameters.
     */
    public void clear() {
        int n = parameters == null ? fp.length : parameters.getLength() / 32;
        if (fp.length != n) {
            fp = new int[n];
        } else {
            java.util.Arrays.fill(fp, 0);
        }
    }

    /**
     * Sets the fingerprint from bytes, four bytes a word, the first byte highest.
     */
    public void fromData(byte[] data) {
        int n = (data.length + 3) / 4;
        if (parameters != null) {
            n = parameters.getLength() / 32;
        }
        fp = bytesToInts(data, n);
    }

    /**
     * Returns the fingerprint as bytes, four bytes a word, the first byte highest.
     */
    public byte[] toData() {
        return intsToBytes(fp);
    }

    public String getShortName() {
        return "CF";
    }

    /**
     * Returns the number of bits set.
     */
    public int getBrightness() {
        int n = 0;
        for (int i = 0; i < fp.length; i++) {
            n += Metrics.calcBitCount(fp[i]);
        }
        return n;
    }

    /**
     * Returns true if every bit set here is set in the other fingerprint too.
     */
    public boolean isSubSetOf(ChemicalFingerprint other) {
        for (int i = 0; i < fp.length; i++) {
            int o = i < other.fp.length ? other.fp[i] : 0;
            if ((fp[i] & ~o) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the Tanimoto dissimilarity of this and the other fingerprint.
     */
    public float getTanimoto(ChemicalFingerprint other) {
        return (float) Metrics.binaryTanimoto(fp, other.fp);
    }

    /**
     * Returns the number of bits set in both this and the other fingerprint.
     */
    public int getCommonBitCount(ChemicalFingerprint other) {
        int n = 0;
        for (int i = 0; i < fp.length && i < other.fp.length; i++) {
            n += Metrics.calcBitCount(fp[i] & other.fp[i]);
        }
        return n;
    }

    /**
     * Returns the bits as 0 and 1 characters, the first bit first.
     */
    public String toBinaryString() {
        StringBuffer b = new StringBuffer(32 * fp.length);
        for (int i = 0; i < fp.length; i++) {
            for (int j = 31; j >= 0; j--) {
                b.append((fp[i] >>> j & 1) == 0 ? '0' : '1');
            }
        }
        return b.toString();
    }

    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        int[] fp2 = ((ChemicalFingerprint) other).fp;
        int common = 0;
        int a = 0;
        int b = 0;
        int diff = 0;
        for (int i = 0; i < fp.length; i++) {
            int w2 = i < fp2.length ? fp2[i] : 0;
            common += Metrics.calcBitCount(fp[i] & w2);
            a += Metrics.calcBitCount(fp[i]);
            b += Metrics.calcBitCount(w2);
            diff += Metrics.calcBitCount(fp[i] ^ w2);
        }
        switch (parameters.getMetricType(metricIndex)) {
            case MDParameters.EUCLIDEAN:
                return (float) Math.sqrt(diff);
            case MDParameters.TVERSKY: {
                double d = parameters.getTverskyAlpha(metricIndex) * (a - common)
                        + parameters.getTverskyBeta(metricIndex) * (b - common) + common;
                return d == 0 ? 0f : (float) (1.0 - common / d);
            }
            default:
                return (float) Metrics.binaryTanimoto(fp, fp2);
        }
    }

    public float[] toFloatArray() {
        float[] res = new float[32 * fp.length];
        for (int i = 0; i < fp.length; i++) {
            for (int b = 0; b < 32; b++) {
                res[32 * i + b] = (fp[i] >>> (31 - b)) & 1;
            }
        }
        return res;
    }

    /**
     * Returns the fingerprint as a string of 0 and 1 characters.
     */
    public String toString() {
        return InHouseDefaultParser.intArray2String(fp);
    }
}
