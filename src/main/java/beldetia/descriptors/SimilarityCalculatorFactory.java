/*
 * Parses a metric string into a calculator that compares int-array fingerprints over a range of
 * ints. create checks the name and parameters against the MetricsType description, then passes the
 * Tversky coefficients or Euclidean weights to a BinaryCalculator. setQueryFingerprint must be
 * called before getDissimilarity. Each getDissimilarity call counts set, shared and differing bits
 * in one pass and combines them by the chosen metric.
 */
package beldetia.descriptors;

import java.text.ParseException;

/**
 * Creates similarity calculators of binary fingerprints (int arrays) from metric strings:
 * a metric name of {@link MetricsType} followed by its parameters, each after a
 * separator, for example "Tversky;0.9;0.1" (weights are a comma separated list).
 */
public class SimilarityCalculatorFactory {

    /** Separator of the metric name and its parameters. */
    public static final String SEPARATOR = ";";

    /**
     * Only the static create methods are used.
     */
    private SimilarityCalculatorFactory() {
    }

    /**
     * Creates a calculator comparing whole fingerprints.
     */
    public static SimilarityCalculator<int[]> create(String metric) throws ParseException, SimilarityException {
        // from 0 and to -1 compare up to the end of the shorter fingerprint.
        return create(metric, 0, -1);
    }

    /**
     * Creates a calculator comparing the ints from index from (inclusive) to index to
     * (exclusive) of the fingerprints; to = -1 means to the end.
     */
    public static SimilarityCalculator<int[]> create(String metric, int from, int to)
            throws ParseException, SimilarityException {
        // The limit -1 keeps trailing empty items, so "Tversky;" yields an empty parameter that
        // fails parsing instead of taking the default.
        String[] items = metric.split(SEPARATOR, -1);
        MetricsType type = MetricsType.forName(items[0].trim());
        if (type == null) {
            throw new ParseException("Unknown dissimilarity metric: " + items[0], 0);
        }
        // The description is colon separated: its first field is the allowed parameter count and
        // its fourth the comma separated defaults.
        int expected = Integer.parseInt(type.getSimpleParamString().split(":")[0]);
        String[] defaults = type.getSimpleParamString().split(":")[3].split(",");
        if (items.length - 1 > expected) {
            throw new SimilarityException("Too many parameters for metric " + type + ": " + metric);
        }
        float alpha = 1f;
        float beta = 1f;
        float[] weights = null;
        try {
            if (type == MetricsType.TVERSKY) {
                // A missing coefficient takes its default from the description; all values must
                // lie in [0, 1].
                alpha = Float.parseFloat(items.length > 1 ? items[1].trim() : defaults[0]);
                beta = Float.parseFloat(items.length > 2 ? items[2].trim() : defaults[1]);
                if (alpha < 0 || alpha > 1 || beta < 0 || beta > 1) {
                    throw new SimilarityException("Tversky parameters should be between 0 and 1: " + metric);
                }
            } else if (type == MetricsType.WEIGHTED_EUCLIDEAN && items.length > 1) {
                String[] w = items[1].split(",");
                weights = new float[w.length];
                for (int i = 0; i < w.length; i++) {
                    weights[i] = Float.parseFloat(w[i].trim());
                }
            }
        } catch (NumberFormatException e) {
            // Any unparsable number, given or default, becomes a ParseException positioned at the
            // first separator.
            throw new ParseException("Invalid metric parameter in " + metric, metric.indexOf(SEPARATOR));
        }
        return new BinaryCalculator(type, alpha, beta, weights, from, to);
    }

    private static class BinaryCalculator implements SimilarityCalculator<int[]> {

        private final MetricsType type;
        private final float alpha;
        private final float beta;
        private final float[] weights;
        private final int from;
        private final int to;
        private int[] query;

        BinaryCalculator(MetricsType type, float alpha, float beta, float[] weights, int from, int to) {
            this.type = type;
            this.alpha = alpha;
            this.beta = beta;
            this.weights = weights;
            this.from = from;
            this.to = to;
        }

        public void setQueryFingerprint(int[] query) {
            this.query = query;
        }

        public float getDissimilarity(int[] target) {
            return (float) dissimilarity(target);
        }

        private double dissimilarity(int[] target) {
            // With to < 0 the shorter array bounds the loop; an explicit to must not exceed either
            // length.
            int end = to < 0 ? Math.min(query.length, target.length) : to;
            int a = 0;
            int b = 0;
            int c = 0;
            int d = 0;
            double weighted = 0;
            for (int i = from; i < end; i++) {
                a += Integer.bitCount(query[i]);
                b += Integer.bitCount(target[i]);
                c += Integer.bitCount(query[i] & target[i]);
                int x = query[i] ^ target[i];
                d += Integer.bitCount(x);
                if (weights != null) {
                    for (int bit = 0; bit < 32; bit++) {
                        // Weights are indexed from the start of the range with the most
                        // significant bit first: position k is bit 31 - (k % 32) of its int.
                        // Positions beyond the weights count 1.
                        int k = 32 * (i - from) + bit;
                        if ((x & (1 << (31 - bit))) != 0) {
                            weighted += k < weights.length ? weights[k] : 1;
                        }
                    }
                }
            }
            switch (type) {
                case TVERSKY: {
                    // With alpha = beta = 1 this is Tanimoto: a = 3, b = 5, c = 2 gives n = 6 and
                    // 1 - 2/6 ≈ 0.667. Two empty fingerprints give 0.
                    double n = alpha * (a - c) + beta * (b - c) + c;
                    return n == 0 ? 0 : 1 - c / n;
                }
                case EUCLIDEAN:
                    return Math.sqrt(d);
                case NORMALIZED_EUCLIDEAN:
                    // Hamming distance scaled by the bits compared: 2 ints with 16 differing bits
                    // give sqrt(16 / 64) = 0.5.
                    return end <= from ? 0 : Math.sqrt(d / (32.0 * (end - from)));
                case DICE:
                    return a + b == 0 ? 0 : 1 - 2.0 * c / (a + b);
                case COSINE:
                    // Two empty fingerprints count as identical (0); an empty one against a
                    // non-empty one gives 1.
                    return a == 0 || b == 0 ? (a == b ? 0 : 1) : 1 - c / Math.sqrt((double) a * b);
                case WEIGHTED_EUCLIDEAN:
                    return Math.sqrt(weights == null ? d : weighted);
                default:
                    // Any other metric, Tanimoto included, gets 1 - c / (a + b - c); a = 3, b = 5,
                    // c = 2 gives 0.667.
                    return a + b - c == 0 ? 0 : 1 - (double) c / (a + b - c);
            }
        }
    }
}
