package beldetia.reaction.util;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Wraps a molecule iterator and sets a property on each molecule it gives: the given
 * value, followed by the 1-based index of the molecule when counting is on (for example
 * "a.sdf#1", "a.sdf#2", ...).
 */
public class PropertyInjectorMoleculeIterator implements MoleculeIterator {

    private final MoleculeIterator iterator;

    private final String propertyName;

    private final String value;

    private final boolean count;

    private int index = 0;

    public PropertyInjectorMoleculeIterator(MoleculeIterator iterator, String propertyName, String value, boolean count) {
        this.iterator = iterator;
        this.propertyName = propertyName;
        this.value = value;
        this.count = count;
    }

    public Molecule next() {
        Molecule mol = iterator.next();
        index++;
        if (mol != null) {
            mol.setProperty(propertyName, count ? value + index : value);
        }
        return mol;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Throwable getThrowable() {
        return iterator.getThrowable();
    }

    public double estimateProgress() {
        return iterator.estimateProgress();
    }

    public void remove() {
        iterator.remove();
    }
}
