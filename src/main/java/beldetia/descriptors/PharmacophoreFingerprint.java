package beldetia.descriptors;

/**
 * The 2D pharmacophore fingerprint: the counts of the pharmacophore feature pairs of a
 * molecule by topological distance (see {@link PFParameters}). Dissimilarities are the
 * Tanimoto dissimilarity or the Euclidean distance of the count vectors, weighted by the
 * weights of the metric if it has them.
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {

    private float[] counts = new float[0];

    public PharmacophoreFingerprint() {
    }

    public String getParametersClassName() {
        return PFParameters.class.getName();
    }

    /** Colors of the atom sets 1 to 6, one for each feature. */
    private static final java.awt.Color[] FEATURE_COLORS = {
        java.awt.Color.RED, java.awt.Color.BLUE, java.awt.Color.MAGENTA,
        java.awt.Color.ORANGE, java.awt.Color.GREEN, java.awt.Color.GRAY,
    };

    /**
     * Returns the colors of the atom sets: set i + 1 shows the atoms of feature i.
     */
    public java.awt.Color[] getAtomSetColors() {
        java.awt.Color[] colors = new java.awt.Color[64];
        System.arraycopy(FEATURE_COLORS, 0, colors, 1, FEATURE_COLORS.length);
        return colors;
    }

    /**
     * Returns the atom set of each atom: 1 + the index of its first feature, 0 for atoms
     * without features.
     */
    public int[] getAtomSetIndexes(beldetia.struc.Molecule mol) {
        PFParameters params = (PFParameters) (parameters != null ? parameters : new PFParameters());
        boolean[][] features = params.features(params.standardize(mol));
        int[] sets = new int[features.length];
        for (int a = 0; a < features.length; a++) {
            for (int f = 0; f < features[a].length && sets[a] == 0; f++) {
                if (features[a][f]) {
                    sets[a] = f + 1;
                }
            }
        }
        return sets;
    }

    void setCounts(float[] counts) {
        this.counts = counts;
    }

    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        float[] c = ((PharmacophoreFingerprint) other).counts;
        if (parameters.getMetricType(metricIndex) == MDParameters.EUCLIDEAN) {
            float[] w = parameters.getWeights(metricIndex);
            if (w == null) {
                return (float) Metrics.euclidean(counts, c);
            }
            double sum = 0;
            for (int i = 0; i < counts.length; i++) {
                double d = counts[i] - c[i];
                sum += w[i] * d * d;
            }
            return (float) Math.sqrt(sum);
        }
        return (float) Metrics.tanimoto(counts, c);
    }

    public String getShortName() {
        return "PF";
    }

    public byte[] toData() {
        return floatsToBytes(counts);
    }

    public void fromData(byte[] data) {
        counts = bytesToFloats(data);
    }

    public float[] toFloatArray() {
        return counts.clone();
    }

    /**
     * Returns the counts, separated by spaces.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < counts.length; i++) {
            sb.append(i == 0 ? "" : " ").append((int) counts[i]);
        }
        return sb.toString();
    }
}
