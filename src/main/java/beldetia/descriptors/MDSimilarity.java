package beldetia.descriptors;

/**
 * Dissimilarity of two descriptor sets by the descriptor and the metric of the given
 * indexes.
 */
public class MDSimilarity {

    private final int mdIndex;

    private final int metricIndex;

    public MDSimilarity(int mdIndex, int metricIndex) {
        this.mdIndex = mdIndex;
        this.metricIndex = metricIndex;
    }

    public float getDissimilarity(MDSet a, MDSet b) {
        return a.getDescriptor(mdIndex).getDissimilarity(b.getDescriptor(mdIndex), metricIndex);
    }
}
