package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Base of the molecule enumerators: an enumeration of the molecules generated from one input
 * molecule. A subclass generates the molecules (<code>hasMoreElements0</code>,
 * <code>nextElement0(boolean random)</code>); this class hands them out, skipping those the
 * filter rejects, and attaches the input molecule to each if it is asked for.
 * <p>
 * Enumerators are made by {@link EnumeratorFactory}; one made for a set of features is cloned
 * for every molecule it enumerates.
 */
public abstract class MolEnumerator extends ExpansionUtil implements Enumeration, Cloneable {

    /** Property of a generated molecule holding the molecule it was generated from. */
    static final String NON_ENUMERATED_MOL = "nonEnumeratedMol";

    /** Number of molecules rejected in a row after which a random enumeration ends. */
    private static final int MAX_RANDOM_REJECTS = 1000;

    /** The licence environment the enumeration runs in. */
    protected String licenseEnvironment = "";

    private boolean origNeeded = false;
    private MolFilter filter = null;
    private boolean random = false;
    /** The molecule the enumeration starts from, attached to the results if needed. */
    private Molecule source = null;
    /** The next accepted molecule, fetched ahead to answer hasMoreElements. */
    private Molecule next = null;

    /**
     * Sets the molecule to enumerate.
     *
     * @param mol the molecule
     */
    public abstract void setMol(Molecule mol);

    /**
     * Sets the features to enumerate. An enumerator with a single task ignores them.
     *
     * @param features the feature bits
     */
    protected void setFeatures(int features) {
    }

    /**
     * Checks whether the generator has more molecules.
     */
    protected abstract boolean hasMoreElements0();

    /**
     * Generates the next molecule.
     *
     * @param random true to generate a random one instead of the next in order
     * @return the molecule, or null if there is none
     */
    protected abstract Molecule nextElement0(boolean random);

    /**
     * Checks whether there are more molecules that the filter accepts.
     */
    public boolean hasMoreElements() {
        // A random enumeration has no end; it gives up when the filter rejects a long run of
        // molecules in a row.
        int rejected = 0;
        while (next == null && hasMoreElements0()) {
            Molecule m = nextElement0(random);
            if (m != null && (filter == null || filter.accept(m))) {
                next = m;
            } else if (random && ++rejected >= MAX_RANDOM_REJECTS) {
                break;
            }
        }
        return next != null;
    }

    /**
     * Returns the next molecule that the filter accepts. If the input molecule is needed,
     * a copy of it is attached to the molecule as the property object "nonEnumeratedMol".
     *
     * @return the next molecule
     * @throws NoSuchElementException if there are no more molecules
     */
    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException("No more enumerated molecules.");
        }
        Molecule m = next;
        next = null;
        if (origNeeded && source != null) {
            m.setPropertyObject(NON_ENUMERATED_MOL, source.cloneMolecule());
        }
        return m;
    }

    /**
     * Returns a copy of this enumerator with the same settings; the enumeration state is the
     * subclass's to copy.
     */
    public Object clone() {
        try {
            MolEnumerator e = (MolEnumerator) super.clone();
            e.next = null;
            return e;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Sets the licence environment the enumeration runs in.
     *
     * @param env the licence environment
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * Sets whether the molecule the enumeration starts from is attached to every result.
     *
     * @param value true to attach it
     */
    public void setOrigNeeded(boolean value) {
        origNeeded = value;
    }

    /**
     * Tells whether the molecule the enumeration starts from is attached to every result.
     */
    public boolean isOrigNeeded() {
        return origNeeded;
    }

    /**
     * The molecule passed on in place of the results when this enumerator generates none
     * from the input: the input itself.
     */
    Molecule getUnchanged(Molecule input) {
        return input;
    }

    void setFilter(MolFilter f) {
        filter = f;
    }

    void setRandom(boolean r) {
        random = r;
    }

    boolean isRandom() {
        return random;
    }

    void setSource(Molecule m) {
        source = m;
    }
}
