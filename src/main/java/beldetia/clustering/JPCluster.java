package beldetia.clustering;

import java.util.Iterator;

/**
 * A cluster of the Jarvis-Patrick clustering. A compound added becomes a member: its cluster is
 * set to this one, and stays so after the member list is cleared.
 */
public class JPCluster extends CompoundCluster {

    private final ChemicalSpace space;

    /**
     * @param space the space of the compounds (for the distances)
     * @param seed the first member
     * @param id id of the cluster
     */
    public JPCluster(ChemicalSpace space, ACompoundInTheSpace seed, int id) {
        super(id);
        this.space = space;
        add(seed);
    }

    public synchronized boolean add(Object o) {
        ((ACompoundInTheSpace) o).setCluster(this);
        return super.add(o);
    }

    /**
     * Returns the member with the least sum of distances to the other members.
     */
    public ACompoundInTheSpace getCentroid() {
        ACompoundInTheSpace best = null;
        double bestSum = Double.MAX_VALUE;
        for (Iterator it = iterator(); it.hasNext();) {
            ACompoundInTheSpace c = (ACompoundInTheSpace) it.next();
            double sum = 0;
            for (Iterator jt = iterator(); jt.hasNext();) {
                ACompoundInTheSpace q = (ACompoundInTheSpace) jt.next();
                if (q != c) {
                    sum += space.distance(c, q);
                }
            }
            if (sum < bestSum) {
                bestSum = sum;
                best = c;
            }
        }
        return best;
    }
}
