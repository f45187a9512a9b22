package beldetia.descriptors;

/**
 * The BCUT descriptor: the lowest and the highest eigenvalues of the Burden matrix of a
 * molecule, the lowest ones first. Dissimilarities are the Euclidean distance or the
 * Tanimoto dissimilarity of the value vectors.
 */
public class BCUT extends MolecularDescriptor {

    private float[] values = new float[0];

    public BCUT() {
    }

    public String getParametersClassName() {
        return BCUTParameters.class.getName();
    }

    /**
     * Prepares the value vector for a new generation.
     */
    void startGeneration() {
        BCUTParameters params = (BCUTParameters) parameters;
        values = new float[params.getLowestEigenvaluesCount() + params.getHighestEigenvaluesCount()];
    }

    void setLowestEigenvalue(int i, float value) {
        values[i] = value;
    }

    void setHighestEigenvalue(int i, float value) {
        values[((BCUTParameters) parameters).getLowestEigenvaluesCount() + i] = value;
    }

    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        float[] v = ((BCUT) other).values;
        if (parameters.getMetricType(metricIndex) == MDParameters.EUCLIDEAN) {
            return (float) Metrics.euclidean(values, v);
        }
        return (float) Metrics.tanimoto(values, v);
    }

    public String getShortName() {
        return "BCUT";
    }

    public byte[] toData() {
        return floatsToBytes(values);
    }

    public void fromData(byte[] data) {
        values = bytesToFloats(data);
    }

    public float[] toFloatArray() {
        return values.clone();
    }

    /**
     * Returns the values, separated by spaces.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : " ").append(values[i]);
        }
        return sb.toString();
    }
}
