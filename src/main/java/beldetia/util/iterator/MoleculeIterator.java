package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * An iterator over molecules (of a file, a list, or several sources) that can report the error
 * that ended it and estimate its progress.
 */
public interface MoleculeIterator extends Iterator<Molecule> {

    /**
     * Returns the next molecule.
     */
    Molecule next();

    /**
     * Tells whether there is a next molecule.
     */
    boolean hasNext();

    /**
     * Returns the error that ended the iteration, or null.
     */
    Throwable getThrowable();

    /**
     * Returns the estimated part of the molecules already iterated, between 0 and 1.
     */
    double estimateProgress();
}
