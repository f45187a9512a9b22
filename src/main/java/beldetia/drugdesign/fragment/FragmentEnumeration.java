package beldetia.drugdesign.fragment;

import beldetia.util.IntVector;

import java.util.NoSuchElementException;

/**
 * FragmentEnumeration: a generic enumeration of fragment indices of a FragmentDB.
 * Contains a nextMolecule() method, which returns the fragment the same way
 * as FragmentDB::getFragment. The index values range from 0 to FDB.getFragmentCount()-1.
 */
public abstract class FragmentEnumeration
{

    protected FragmentDB fdb; // the fragment database.

    public FragmentEnumeration(FragmentDB fdbPar)
    {
        fdb = fdbPar;
    }

    /**
     * Returns true if the enumeration can produce more elements.
     */
    public abstract boolean hasMoreElements();

    /**
     * Returns the next fragment index.
     * Throws NoSuchElementException if the enumeration was finished.
     */
    public abstract int nextElement() throws NoSuchElementException;

    /** Returns the next molecule.
     *  @throws NoSuchElementException if the enumeration was finished.
     *  @param clone if true, then returns a clone of the stored fragment, if false, returns the stored fragment itself. */
    public FragmentedMolecule nextMolecule(boolean clone) throws NoSuchElementException
    {
        // getFragment gives null for an index out of range; with clone set, that would throw a
        // NullPointerException.
        FragmentedMolecule fragment = fdb.getFragment(this.nextElement());
        return clone ? (FragmentedMolecule) fragment.clone() : fragment;
    }

    /**
     * Puts into a vector, and returns all the remaining elements of the enumeration, in order.
     */
    public IntVector getAllRemaining()
    {
        IntVector v = new IntVector();
        while (hasMoreElements())
            v.addElement(nextElement());
        return v;
    }
}
