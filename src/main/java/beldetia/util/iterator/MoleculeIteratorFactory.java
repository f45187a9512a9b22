/*
 * Builds MoleculeIterator instances over in-memory arrays and collections through two private
 * adapters, and gathers importer-supplied iterators into an array. Each adapter returns null from
 * next() once exhausted, reports no throwable, and reports progress 1 when it has nothing left.
 */
package beldetia.util.iterator;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Factory for creating MoleculeIterator instances
 *
 */
public class MoleculeIteratorFactory {


    public static MoleculeIterator createMoleculeIterator(Collection<Molecule> molecules) {
        return new MoleculeCollectionIterator(molecules);
    }

    public static MoleculeIterator createMoleculeIterator(Molecule[] molecules) {
        return new MoleculeArrayIterator(molecules);
    }

    public static MoleculeIterator getMoleculeIterator(MolImporter importer) {
        return importer.getMoleculeIterator();
    }

    /**
     * Creates an array of molecule iterators from the list of molecule importers with the same method.
     *
     * @param importers molecule importers.
     * @return the molecule iterators, one for each importer.
     */
    public static MoleculeIterator[] getMoleculeIterators(MolImporter[] importers) {
        // Keeps importer order, so the i-th iterator in the result comes from importers[i].
        ArrayList<MoleculeIterator> iterators = new ArrayList<MoleculeIterator>();
        for (int i = 0; i < importers.length; i++) {
            iterators.add(importers[i].getMoleculeIterator());
        }
        MoleculeIterator[] result = new MoleculeIterator[iterators.size()];
        iterators.toArray(result);
        return result;
    }

    private static class MoleculeArrayIterator implements MoleculeIterator {

        private Molecule molecules[];
        private int index;

        MoleculeArrayIterator(Molecule[] mols) {
            // A null or empty array leaves molecules null, which hasNext() treats as exhausted
            // from the start.
            if (mols != null && mols.length > 0) {
                molecules = mols;
                index = 0;
            }
        }

        public Molecule next() {
            if (hasNext()) {
                return molecules[index++];
            } else
                return null;
        }

        public boolean hasNext() {
            return molecules != null ? index < molecules.length : false;
        }

        public double estimateProgress() {
            if (molecules != null && molecules.length > 0) {
                // Counts returned molecules against the total: after 3 of 4, progress is 0.75,
                // reaching 1.0 once all are returned.
                return (double) index / molecules.length;
            } else
                return 1;
        }

        public Throwable getThrowable() {
            return null;
        }
    }


    private static class MoleculeCollectionIterator implements MoleculeIterator {

        private Iterator<Molecule> it;
        private int size;
        private int index;

        MoleculeCollectionIterator(Collection<Molecule> molecules) {
            if (molecules != null && molecules.size() > 0) {
                it = molecules.iterator();
                // Size is taken once here as the progress denominator; a null or empty collection
                // leaves the iterator null, so the adapter is empty from the start.
                size = molecules.size();
                index = 0;
            }
        }

        public Molecule next() {
            if (hasNext()) {
                // Incremented alongside each fetch, so index tracks how many molecules have been
                // handed out.
                index++;
                return it.next();
            } else
                return null;
        }

        public boolean hasNext() {
            return it != null ? it.hasNext() : false;
        }

        public double estimateProgress() {
            // Reports index over the initial size, e.g. 2 of 5 gives 0.4; once the underlying
            // iterator is exhausted it returns 1 regardless of index.
            if (hasNext()) {
                return (double) index / (double) size;
            } else
                return 1;
        }

        public Throwable getThrowable() {
            return null;
        }
    }
}
