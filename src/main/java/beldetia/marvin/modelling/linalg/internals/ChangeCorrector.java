package beldetia.marvin.modelling.linalg.internals;

/**
 * Corrects a difference of two variable vectors, for variables whose plain difference is
 * not meaningful (such as angles that wrap around).
 */
public interface ChangeCorrector {

    /** The corrected difference; may be the given array, changed in place. */
    double[] correct(double[] change);
}
