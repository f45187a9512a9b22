package beldetia.reaction;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Builds the reactant set enumeration of the reactor's command line and concurrent
 * processor from one molecule input per reactant.
 * <ul>
 * <li>Sequential mode takes the i-th molecule of every input together, until one input
 *     ends.</li>
 * <li>Combinatorial mode takes every combination: the first input is read as it goes, the
 *     others are read once and kept in memory as text in the cache format.</li>
 * </ul>
 * Each reactant is standardized (if a standardizer is given) and must pass the reactant
 * filter of its index (if filters are given); reactants that do not pass are left out.
 * Molecules that cannot be read or standardized stop the enumeration, or are left out if
 * errors are ignored.
 */
class ReactantSetEnumeratorFactory {

    private ReactantSetEnumeratorFactory() {
    }

    static ReactantSetEnumeration createReactantSetEnumerator(MoleculeIterator[] iterators, int reactantCount,
            int mode, ReactantFilter[] filters, Standardizer standardizer, String cacheFormat,
            double reservedMemorySize, boolean ignoreError) throws ReactionException {
        if (iterators.length != reactantCount) {
            throw new ReactionException("Number of reactant inputs should be " + reactantCount +
                    " instead of " + iterators.length + ".");
        }
        if (mode == ConcurrentReactorProcessor.MODE_COMBINATORIAL) {
            return new Combinatorial(iterators, filters, standardizer, cacheFormat, ignoreError);
        } else if (mode == ConcurrentReactorProcessor.MODE_SEQUENTIAL) {
            return new Sequential(iterators, filters, standardizer, ignoreError);
        }
        throw new ReactionException("Invalid reactant processing mode: " + mode);
    }

    private abstract static class Base implements ReactantSetEnumeration {

        final MoleculeIterator[] iterators;
        private final ReactantFilter[] filters;
        private final Standardizer standardizer;
        private final boolean ignoreError;

        Base(MoleculeIterator[] iterators, ReactantFilter[] filters, Standardizer standardizer, boolean ignoreError) {
            this.iterators = iterators;
            this.filters = filters;
            this.standardizer = standardizer;
            this.ignoreError = ignoreError;
        }

        /**
         * Reads the next usable reactant of the given input, or null at its end.
         */
        Molecule nextReactant(int i) throws ExecutionException {
            while (iterators[i].hasNext()) {
                Molecule mol = null;
                try {
                    mol = iterators[i].next();
                    if (mol == null) {
                        Throwable t = iterators[i].getThrowable();
                        if (t != null) {
                            throw t;
                        }
                        continue;
                    }
                    if (standardizer != null) {
                        standardizer.standardize(mol);
                    }
                    if (filters != null && i < filters.length && filters[i] != null && !filters[i].accept(mol)) {
                        continue;
                    }
                    return mol;
                } catch (Throwable t) {
                    if (!ignoreError) {
                        throw new ExecutionException(t);
                    }
                }
            }
            return null;
        }

        public double getProgress() {
            return iterators.length == 0 ? 1d : iterators[0].estimateProgress();
        }
    }

    private static class Sequential extends Base {

        private Molecule[] nextSet = null;
        private boolean ended = false;

        Sequential(MoleculeIterator[] iterators, ReactantFilter[] filters, Standardizer standardizer, boolean ignoreError) {
            super(iterators, filters, standardizer, ignoreError);
        }

        public boolean hasNext() throws ExecutionException {
            if (nextSet == null && !ended) {
                Molecule[] set = new Molecule[iterators.length];
                for (int i = 0; i < set.length; i++) {
                    set[i] = nextReactant(i);
                    if (set[i] == null) {
                        ended = true;
                        return false;
                    }
                }
                nextSet = set;
            }
            return nextSet != null;
        }

        public Molecule[] next() throws ExecutionException {
            if (!hasNext()) {
                return null;
            }
            Molecule[] set = nextSet;
            nextSet = null;
            return set;
        }
    }

    private static class Combinatorial extends Base {

        private final String cacheFormat;
        private String[][] cache = null;
        private Molecule first = null;
        private int[] index = null;
        private boolean ended = false;

        Combinatorial(MoleculeIterator[] iterators, ReactantFilter[] filters, Standardizer standardizer, String cacheFormat, boolean ignoreError) {
            super(iterators, filters, standardizer, ignoreError);
            this.cacheFormat = cacheFormat;
        }

        private void fillCache() throws ExecutionException {
            cache = new String[iterators.length][];
            for (int i = 1; i < iterators.length; i++) {
                ArrayList<String> list = new ArrayList<String>();
                Molecule mol;
                while ((mol = nextReactant(i)) != null) {
                    list.add(mol.toFormat(cacheFormat));
                }
                cache[i] = list.toArray(new String[list.size()]);
                if (cache[i].length == 0) {
                    ended = true;
                }
            }
        }

        public boolean hasNext() throws ExecutionException {
            if (cache == null) {
                fillCache();
            }
            if (ended) {
                return false;
            }
            if (index == null) {
                first = nextReactant(0);
                if (first == null) {
                    ended = true;
                    return false;
                }
                index = new int[iterators.length];
            }
            return true;
        }

        public Molecule[] next() throws ExecutionException {
            if (!hasNext()) {
                return null;
            }
            Molecule[] set = new Molecule[iterators.length];
            set[0] = (Molecule) first.clone();
            try {
                for (int i = 1; i < set.length; i++) {
                    set[i] = MolImporter.importMol(cache[i][index[i]]);
                }
            } catch (MolFormatException e) {
                throw new ExecutionException(e);
            }
            // odometer over the cached inputs, the last one changes fastest
            int i = set.length - 1;
            while (i >= 1) {
                if (++index[i] < cache[i].length) {
                    break;
                }
                index[i] = 0;
                i--;
            }
            if (i < 1) {
                index = null;
            }
            return set;
        }
    }
}
