package beldetia.descriptors;

import java.util.Arrays;
import java.util.Set;

/**
 * The extended-connectivity fingerprint: the sorted set of the identifiers of the atom
 * environments of a molecule, and on demand its bit vector, the identifiers folded to the
 * length of the parameters. Dissimilarities are computed on the identifier sets (Tanimoto,
 * Tversky) or on the bit vectors (Euclidean).
 */
public class ECFP extends MolecularDescriptor {

    /** the sorted identifiers */
    int[] ids = new int[0];

    /** the folded bit vector, valid after requireBinaryVector() */
    int[] fp = null;

    public ECFP() {
    }

    public String getParametersClassName() {
        return ECFPParameters.class.getName();
    }

    /**
     * Sets the identifiers.
     */
    void fromIdentiferSet(Set<Integer> identifiers) {
        ids = new int[identifiers.size()];
        int i = 0;
        for (Integer id : identifiers) {
            ids[i++] = id.intValue();
        }
        Arrays.sort(ids);
        fp = null;
    }

    /**
     * Builds the bit vector from the identifiers if it is not built yet.
     */
    void requireBinaryVector() {
        if (fp == null) {
            ECFPParameters params = (ECFPParameters) parameters;
            fp = new int[params.getLength() / 32];
            for (int id : ids) {
                int bit = ECFPGenerator.getBitPosition(id, params);
                fp[bit / 32] |= 1 << (31 - bit % 32);
            }
        }
    }

    /**
     * Returns the number of bits set in the bit vector.
     */
    public int getBrightness() {
        requireBinaryVector();
        int n = 0;
        for (int w : fp) {
            n += Metrics.calcBitCount(w);
        }
        return n;
    }

    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        ECFP o = (ECFP) other;
        if (parameters.getMetricType(metricIndex) == MDParameters.EUCLIDEAN) {
            requireBinaryVector();
            o.requireBinaryVector();
            int diff = 0;
            for (int i = 0; i < fp.length; i++) {
                diff += Metrics.calcBitCount(fp[i] ^ o.fp[i]);
            }
            return (float) Math.sqrt(diff);
        }
        int common = 0;
        for (int i = 0, j = 0; i < ids.length && j < o.ids.length; ) {
            if (ids[i] == o.ids[j]) {
                common++;
                i++;
                j++;
            } else if (ids[i] < o.ids[j]) {
                i++;
            } else {
                j++;
            }
        }
        double a = parameters.getMetricType(metricIndex) == MDParameters.TVERSKY ? parameters.getTverskyAlpha(metricIndex) : 1;
        double b = parameters.getMetricType(metricIndex) == MDParameters.TVERSKY ? parameters.getTverskyBeta(metricIndex) : 1;
        double d = a * (ids.length - common) + b * (o.ids.length - common) + common;
        return d == 0 ? 0f : (float) (1.0 - common / d);
    }

    public String getShortName() {
        return "ECFP";
    }

    /**
     * Returns the identifiers as bytes, four bytes an identifier.
     */
    public byte[] toData() {
        return intsToBytes(ids);
    }

    public void fromData(byte[] data) {
        ids = bytesToInts(data, data.length / 4);
        fp = null;
    }

    public float[] toFloatArray() {
        float[] res = new float[ids.length];
        for (int i = 0; i < ids.length; i++) {
            res[i] = ids[i];
        }
        return res;
    }

    /**
     * Returns the identifiers, separated by spaces.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            sb.append(i == 0 ? "" : " ").append(ids[i]);
        }
        return sb.toString();
    }
}
