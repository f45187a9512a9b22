package beldetia.descriptors;

/**
 * Distance functions of descriptors: bit counts of packed binary fingerprints and
 * distances of real-valued vectors.
 */
public class Metrics {

    private Metrics() {
    }

    /**
     * Returns the number of bits set in an int.
     */
    public static int calcBitCount(int i) {
        return Integer.bitCount(i);
    }

    /**
     * Returns the Tanimoto dissimilarity of two packed binary fingerprints: 1 - common bits /
     * bits set in either; 0 for two empty fingerprints.
     */
    public static double binaryTanimoto(int[] fp1, int[] fp2) {
        int and = 0;
        int or = 0;
        for (int i = 0; i < fp1.length; i++) {
            and += Integer.bitCount(fp1[i] & fp2[i]);
            or += Integer.bitCount(fp1[i] | fp2[i]);
        }
        return or == 0 ? 0.0 : 1.0 - (double) and / or;
    }

    /**
     * Returns the Euclidean distance of two vectors.
     */
    public static double euclidean(float[] v1, float[] v2) {
        double sum = 0;
        for (int i = 0; i < v1.length; i++) {
            double d = v1[i] - v2[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    /**
     * Returns the Tanimoto dissimilarity of two real-valued vectors:
     * 1 - a.b / (a.a + b.b - a.b); 0 for two zero vectors.
     */
    public static double tanimoto(float[] v1, float[] v2) {
        double ab = 0;
        double aa = 0;
        double bb = 0;
        for (int i = 0; i < v1.length; i++) {
            ab += v1[i] * v2[i];
            aa += v1[i] * v1[i];
            bb += v2[i] * v2[i];
        }
        double d = aa + bb - ab;
        return d == 0 ? 0.0 : 1.0 - ab / d;
    }
}
