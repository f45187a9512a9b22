package beldetia.clustering;

import beldetia.clustering.chemistry.Fingerprint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A compound of a {@link ChemicalSpace}: its position in the space, its id, its fingerprint
 * and floating-point descriptors, its neighbours and its cluster.
 * <p>
 * For Ward clustering an element is also a group of compounds: a compound is a group of one,
 * and two elements are merged into a new one ({@link #ACompoundInTheSpace(int,
 * ACompoundInTheSpace, ACompoundInTheSpace)}) whose centre is the mean of the compounds. The
 * centre is the vector of the fingerprint bits (as 0 and 1) followed by the descriptors.
 * Compounds compare by their position in the space.
 */
public class ACompoundInTheSpace implements Comparable {

    private final int index;
    private int id;
    private final Fingerprint fingerprint;
    private final float[] descriptors;
    private final Vector neighbours = new Vector();
    private CompoundCluster cluster = null;

    /**
     * The distance last computed to a query compound (set by the comparison program).
     */
    public float distance;

    /* Ward: number of compounds in the element, the centre and the nearest elements */
    private final int count;
    private float[] centre;
    private final int fpBits;
    private List<ACompoundInTheSpace> nearest = new ArrayList<ACompoundInTheSpace>();

    /**
     * @param index position in the space, from 0
     * @param id id of the compound
     * @param fingerprint the fingerprint (fpSize / 32 integers), or null
     * @param fpSize size of the fingerprint in bits
     * @param descriptors the floating-point descriptors, or null
     */
    public ACompoundInTheSpace(int index, int id, int[] fingerprint, int fpSize,
                               float[] descriptors) {
        this.index = index;
        this.id = id;
        this.fingerprint = fingerprint == null ? null : new Fingerprint(fingerprint);
        this.fpBits = fingerprint == null ? 0 : fpSize;
        this.descriptors = descriptors == null ? new float[0] : descriptors;
        this.count = 1;
    }

    /**
     * Creates the element merging two elements (Ward clustering). Its id is -1.
     *
     * @param index position of the new element in the space
     */
    public ACompoundInTheSpace(int index, ACompoundInTheSpace e1, ACompoundInTheSpace e2) {
        this.index = index;
        this.id = -1;
        this.fingerprint = null;
        this.descriptors = new float[0];
        this.fpBits = e1.fpBits;
        this.count = e1.count + e2.count;
        float[] c1 = e1.centre();
        float[] c2 = e2.centre();
        centre = new float[c1.length];
        for (int i = 0; i < c1.length; i++) {
            centre[i] = (e1.count * c1[i] + e2.count * c2[i]) / count;
        }
    }

    public int getIndex() {
        return index;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the fingerprint, null if the compound has none.
     */
    public Fingerprint fingerprint() {
        return fingerprint;
    }

    /**
     * Returns the floating-point descriptors.
     */
    public float[] getDescriptors() {
        return descriptors;
    }

    /**
     * Returns the list of neighbours of the compound.
     */
    public Vector neighbours() {
        return neighbours;
    }

    /**
     * Returns true if the compound is in the neighbour list.
     */
    public boolean isANeighbour(ACompoundInTheSpace c) {
        return neighbours.contains(c);
    }

    /**
     * Returns the cluster of the compound, null if it is not clustered yet.
     */
    public CompoundCluster getCluster() {
        return cluster;
    }

    void setCluster(CompoundCluster cluster) {
        this.cluster = cluster;
    }

    public int compareTo(Object o) {
        int other = ((ACompoundInTheSpace) o).index;
        return index < other ? -1 : (index == other ? 0 : 1);
    }

    public String toString() {
        return String.valueOf(id);
    }

    /**
     * The centre of the element: the fingerprint bits as 0 and 1, then the descriptors.
     */
    float[] centre() {
        if (centre == null) {
            centre = new float[fpBits + descriptors.length];
            if (fingerprint != null) {
                int[] bits = fingerprint.getBits();
                for (int i = 0; i < fpBits; i++) {
                    centre[i] = ((bits[i >> 5] >>> (i & 31)) & 1);
                }
            }
            System.arraycopy(descriptors, 0, centre, fpBits, descriptors.length);
        }
        return centre;
    }

    /**
     * Returns the squared Euclidean distance of the centres, the fingerprint part weighted.
     */
    float centreDistance(float[] other, float fingerprintWeight) {
        float[] c = centre();
        double fp = 0;
        double desc = 0;
        for (int i = 0; i < c.length; i++) {
            double d = c[i] - other[i];
            if (i < fpBits) {
                fp += d * d;
            } else {
                desc += d * d;
            }
        }
        return (float) (fingerprintWeight * fp + desc);
    }

    /**
     * Returns the Ward distance of two elements: the growth of the sum of squared distances from
     * the centre when they are merged, n1 n2 / (n1 + n2) times the squared distance of their
     * centres (the fingerprint part weighted).
     */
    public float wardDistance(ACompoundInTheSpace other, float fingerprintWeight) {
        float d = centreDistance(other.centre(), fingerprintWeight);
        return (float) count * other.count / (count + other.count) * d;
    }

    /**
     * Finds the nearest elements (at most n) of the others in the set by Ward distance; ties go
     * to the element with the lower position.
     */
    public void calcNeighbours(ChemicalSpace elements, int n, float fingerprintWeight) {
        List<ACompoundInTheSpace> best = new ArrayList<ACompoundInTheSpace>();
        List<Float> dists = new ArrayList<Float>();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            ACompoundInTheSpace e = (ACompoundInTheSpace) it.next();
            if (e == this) {
                continue;
            }
            float d = wardDistance(e, fingerprintWeight);
            int pos = best.size();
            while (pos > 0 && (dists.get(pos - 1) > d
                               || (dists.get(pos - 1) == d
                                   && best.get(pos - 1).index > e.index))) {
                pos--;
            }
            if (pos < n) {
                best.add(pos, e);
                dists.add(pos, d);
                if (best.size() > n) {
                    best.remove(n);
                    dists.remove(n);
                }
            }
        }
        nearest = best;
    }

    /**
     * Returns the nearest element of the set (computed by {@link #calcNeighbours}), or null if
     * the set has no other element.
     */
    public ACompoundInTheSpace getFirstNeighbour(ChemicalSpace elements, int n,
                                                 float fingerprintWeight) {
        if (nearest.isEmpty() || !elements.contains(nearest.get(0))) {
            calcNeighbours(elements, n, fingerprintWeight);
        }
        return nearest.isEmpty() ? null : nearest.get(0);
    }
}
