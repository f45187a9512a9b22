package beldetia.clustering;

import java.util.Iterator;

/**
 * A cluster of the Ward clustering. Members are added as the merge steps are replayed;
 * {@link #setCluster()} marks the members as belonging to it.
 */
public class WardCluster extends CompoundCluster {

    /**
     * @param first the first member
     * @param id id of the cluster
     */
    public WardCluster(ACompoundInTheSpace first, int id) {
        super(id);
        add(first);
    }

    /**
     * Makes this the cluster of every member.
     */
    public void setCluster() {
        for (Iterator it = iterator(); it.hasNext();) {
            ((ACompoundInTheSpace) it.next()).setCluster(this);
        }
    }

    /**
     * Returns the member nearest to the mean of the members (the fingerprint part of the
     * distance weighted).
     */
    public ACompoundInTheSpace getCentroid(float fingerprintWeight) {
        if (isEmpty()) {
            return null;
        }
        float[] mean = new float[((ACompoundInTheSpace) get(0)).centre().length];
        for (Iterator it = iterator(); it.hasNext();) {
            float[] c = ((ACompoundInTheSpace) it.next()).centre();
            for (int i = 0; i < mean.length; i++) {
                mean[i] += c[i] / size();
            }
        }
        ACompoundInTheSpace best = null;
        float bestDist = Float.MAX_VALUE;
        for (Iterator it = iterator(); it.hasNext();) {
            ACompoundInTheSpace c = (ACompoundInTheSpace) it.next();
            float d = c.centreDistance(mean, fingerprintWeight);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }
}
