package beldetia.clustering;

import beldetia.clustering.chemistry.Fingerprint;

import java.util.Vector;

/**
 * The compounds of a clustering ({@link ACompoundInTheSpace} elements, in input order) with the
 * data properties they share and the distance between them.
 * <p>
 * The distance: with no floating-point descriptors it is the Tanimoto dissimilarity of the
 * fingerprints; otherwise it is the weighted Tanimoto dissimilarity (weights[0]) plus the
 * weighted Euclidean distance of the descriptors (sqrt of sum w[i] (x[i]-y[i])^2).
 */
public class ChemicalSpace extends Vector {

    private final float[] weights;
    private final int fpsize;
    private final int dim;

    /**
     * @param weights the weights: with a fingerprint weights[0] is its weight and the
     *        descriptor weights follow; may be null when no distance is computed
     * @param fpsize fingerprint size in bits (0: none)
     * @param dim number of floating-point descriptors
     */
    public ChemicalSpace(float[] weights, int fpsize, int dim) {
        this.weights = weights;
        this.fpsize = fpsize;
        this.dim = dim;
    }

    public float[] getWeights() {
        return weights;
    }

    public int getFpsize() {
        return fpsize;
    }

    public int getDim() {
        return dim;
    }

    /**
     * Returns the distance of two compounds of the space.
     */
    public float distance(ACompoundInTheSpace a, ACompoundInTheSpace b) {
        Fingerprint fa = a.fingerprint();
        Fingerprint fb = b.fingerprint();
        float fpDist = (fpsize > 0 && fa != null && fb != null) ? fa.tanimotoDistance(fb) : 0.0f;
        if (dim == 0) {
            return fpDist;
        }
        int offset = fpsize > 0 ? 1 : 0;
        float d = fpsize > 0 ? weight(0) * fpDist : 0.0f;
        float[] xa = a.getDescriptors();
        float[] xb = b.getDescriptors();
        double sum = 0;
        for (int i = 0; i < dim; i++) {
            double diff = xa[i] - xb[i];
            sum += weight(offset + i) * diff * diff;
        }
        return d + (float) Math.sqrt(sum);
    }

    private float weight(int i) {
        return (weights == null || i >= weights.length) ? 1.0f : weights[i];
    }
}
