package beldetia.marvin.modelling.linalg;

/**
 * A sparse row: the indexes of its nonzero entries and their values.
 */
public class SparseArray {

    private final int[] indexes;
    private final double[] values;

    /** A row with values[k] at column indexes[k]. */
    public SparseArray(int[] indexes, double[] values) {
        this.indexes = indexes;
        this.values = values;
    }
}
