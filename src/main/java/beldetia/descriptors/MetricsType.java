package beldetia.descriptors;

/**
 * The dissimilarity metrics of binary fingerprints that a similarity search can use by name
 * (see {@link SimilarityCalculatorFactory}). The parameter description of a metric is
 * "number of parameters:parameter names:ranges:default values:default dissimilarity
 * threshold:help text", lists inside a field separated by commas. The weighted Euclidean
 * metric, whose weights are one per bit, is the last.
 */
public enum MetricsType {

    TANIMOTO("Tanimoto", "0::::0.5:1 - common bits / bits set in either fingerprint"),
    TVERSKY("Tversky", "2:alpha,beta:0-1,0-1:1,1:0.5:1 - common bits / (alpha * query-only bits + beta * target-only bits + common bits)"),
    EUCLIDEAN("Euclidean", "0::::10:square root of the number of differing bits"),
    NORMALIZED_EUCLIDEAN("NormalizedEuclidean", "0::::0.5:square root of the share of differing bits"),
    DICE("Dice", "0::::0.5:1 - 2 * common bits / (query bits + target bits)"),
    COSINE("Cosine", "0::::0.5:1 - common bits / square root of (query bits * target bits)"),
    WEIGHTED_EUCLIDEAN("WeightedEuclidean", "1:weights:0-1:1:10:square root of the sum of the weights of the differing bits");

    private final String name;

    private final String simpleParamString;

    MetricsType(String name, String simpleParamString) {
        this.name = name;
        this.simpleParamString = simpleParamString;
    }

    /** Returns the parameter description. */
    public String getSimpleParamString() {
        return simpleParamString;
    }

    /** Returns the metric of the given name, in any case, or null. */
    public static MetricsType forName(String name) {
        for (MetricsType t : values()) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
