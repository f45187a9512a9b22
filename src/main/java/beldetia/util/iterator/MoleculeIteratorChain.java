package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Collection;

/**
 * Chain of molecule iterators.
 *
 */
public class MoleculeIteratorChain implements MoleculeIterator {

    /* iterators to be chained */
    private MoleculeIterator[] iterators;
    /* current iterator the chain uses to get the molecules from */
    private MoleculeIterator currentIterator;
    /* index of current iterator */
    private int currentIteratorIndex = -1;

    public MoleculeIteratorChain(MoleculeIterator[] iterators) {
        this.iterators = iterators;
        if (iterators != null && iterators.length > 0) {
            currentIterator = iterators[0];
            currentIteratorIndex = 0;
        }
    }

    public MoleculeIteratorChain(Collection<MoleculeIterator> iteratorsCol) {
        this(iteratorsCol.toArray(new MoleculeIterator[iteratorsCol.size()]));
    }

    public Molecule next() {
        if (hasNext()) {
            return currentIterator.next();
        } else { // hasNext() returned false so all iterators are depleted
            return null;
        }
    }

    public boolean hasNext() {
        if (currentIteratorIndex < 0) { // no iterators were given
            return false;
        }
        // Check if current iterator is depleted.
        if (currentIterator == null || !currentIterator.hasNext()) {
            // Get the next iterator, if exists.
            if (currentIteratorIndex < iterators.length - 1) {
                // The recursion skips null or depleted iterators, one stack frame for each one
                // skipped.
                currentIterator = iterators[++currentIteratorIndex];
                // Check again if there's a next molecule.
                return hasNext();
            } else { // no other iterators to get molecules from
                return false;
            }
        }
        return true;
    }

    public Throwable getThrowable() {
        // Only the current iterator's throwable is reported, not one from an iterator already
        // passed.
        return (currentIterator != null) ? currentIterator.getThrowable() : null;
    }

    public double estimateProgress() {
        // hasNext() may move on to a later iterator, so it must run before the index is read.
        if (!hasNext()) {
            return 1.0;
        }
        // Finished iterators each count 1/length, plus the current one's own fraction scaled by
        // 1/length; with 4 iterators, index 1 and current at 0.5, this gives 0.25 + 0.125 = 0.375.
        return (double) currentIteratorIndex / (double) iterators.length +
                currentIterator.estimateProgress() / (double) iterators.length;
    }
}
