package beldetia.util.iterator;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

/**
 * Filters a molecule iterator with a molecule filter. Returns those molecules
 * only, which are approved by the filter.
 *
 * Example:
 *
 *   Filter:
 *
 *   <pre>
 *   public class MolecularWeightLessThanFilter implements MolFilter {
 *
 *   double mw;
 *
 *   public MolecularWeightLessThanFilter(double mw) {
 *     this.mw = mw;
 *   }
 *
 *   public boolean accept(Molecule mol) {
 *     return mol.calcMolecularWeight() < mw;
 *   }
 *   }
 *   </pre>
 *
 *   Application:
 *
 *   <pre>
 *   MoleculeIterator molit = ...
 *   MoleculeIterator filtered =
 *     new FilteredMoleculeIterator(
 *       molit,
 *       new MolecularWeightLessThanFilter(350.0));
 *   </pre>
 */

public class FilteredMoleculeIterator implements MoleculeIterator {
    /**
     * The iterator to be filtered
     */
    private MoleculeIterator iterator = null;


    /**
     * The filter
     */
    private MolFilter filter = null;


    /**
     * Next molecule to be returned
     */
    private Molecule next = null;

    /**
     * Creates a <code>FilteredMoleculeIterator</code> from the given iterator
     * and filter.
     *
     * @param iterator the molecule iterator, which iterates through the
     * molecules to be filtered
     * @param filter the molecule filter. <code>FilteredMoleculeIterator</code>
     *        iterates through those molecules, which were approved by the
     *        filter; if <code>null</code>, every molecule is approved
     */
    public FilteredMoleculeIterator(
            MoleculeIterator iterator,
            MolFilter filter) {
        // A null iterator gives an empty iteration: next() never pulls from it, so next stays null
        // and hasNext() is false. getThrowable() and estimateProgress(), however, dereference it.
        this.iterator = iterator;
        if (filter != null) {
            this.filter = filter;
        } else {
            this.filter =
                    new MolFilter() {
                        public boolean accept(Molecule omol) {
                            return true;
                        }
                    };
        }
        // This pre-fetches the first accepted molecule so that hasNext() can be answered from the
        // next field alone. The null value returned here is discarded.
        init();
    }


    private void init() {
        // get the first molecule to return
        next();
    }


    /**
     * Checks if there are more molecules to iterate over.
     *
     * @return <code>true</code> if there are more molecules in the iteration,
     *         <code>false</code> otherwise
     */
    public boolean hasNext() {
        // Because of the look-ahead, a source that returns null molecules ends the filtered
        // iteration early.
        return next != null;
    }


    /**
     * Gets the next molecule to iterate over.
     *
     * @return the next Molecule
     */
    public Molecule next() {
        // next() returns the molecule fetched on the previous call, then moves ahead to the next
        // accepted one. Once the iteration is exhausted it returns null instead of throwing.
        Molecule mol = next;

        // read in some molecules to find the next to return
        if (iterator != null && !iterator.hasNext()) {
            // When the source is already used up, this clears the look-ahead so the following
            // hasNext() returns false.
            next = null;
        }
        while (iterator != null && iterator.hasNext()) {
            next = iterator.next();
            if (filter.accept(next)) {
                break;
            }
            // A rejected molecule is cleared here, so if the loop ends without a match, next stays
            // null and iteration stops.
            next = null;
        }

        return mol;
    }


    /**
     * Gets the actual throwable.
     * <p/>
     * Methods calling <code>Iterator.next()</code> might not be able to throw
     * an exception in some implementations. E.g. there might be parsing errors,
     * but <code>hasNext()</code> is expected to return true. This method can be
     * used to get a Throwable object describing what happened later. Note that
     * <code>getThowable()</code> might return null if there were no errors.
     *
     * @return the throwable object describing the error, if exists,
     *         <code>null</code> otherwise
     */
    public java.lang.Throwable getThrowable() {
        return iterator.getThrowable();
    }



    /**
     * Estimates the progress of the iteration.
     * @return a double number in the range [0..1]; which estimates the progress
     * of the iteration
     */
    public double estimateProgress() {
        // Progress is the source's progress, measured in source molecules rather than accepted
        // ones, so it can move ahead while the filter rejects items.
        return iterator.estimateProgress();
    }
}
