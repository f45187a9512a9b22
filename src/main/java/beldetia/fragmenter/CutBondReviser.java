package beldetia.fragmenter;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Class to control which bonds may be cut by a <code>Fragmenter</code>.
 * <p>
 * For each candidate cut bond the <code>revise</code> method is called. If it
 * returns true, the bond is cut and <code>set()</code> is called; when the cut
 * is taken back, <code>clear()</code> is called. The default implementation
 * accepts every bond that is not a ring bond.</p>
 */
public class CutBondReviser {
    protected Fragmenter fragmenter = null;
    protected BondClassifier classifier = null;
    protected Molecule mol = null;

    /**
     * Factory method to create an instance according to its XML configuration element. 
     * @throws IOException if the element does not specify the class, or the class
     *      could not be found, instantiated or accessed.
     * @param cutbondreviserelement <code>Element</code> for a <code>CutBondReviser</code>
     *      to be created. Its <code>Class</code> attribute names the class to instantiate.
     */
    public static CutBondReviser create(Element cutbondreviserelement, Standardizer stdizer, String ruledir)
            throws IOException {
        CutBondReviser reviser = null;
        // A missing attribute yields null here and is reported as an IOException rather than
        // failing later in Class.forName.
        String clname = cutbondreviserelement.attributeValue("Class");
        if (clname == null)
            throw new IOException("No reviser class specified.");
        try {
            // The named class must be on the classpath, extend CutBondReviser and have an
            // accessible no-argument constructor; a class of another type fails the cast below
            // with ClassCastException, which is not wrapped.
            Class cutbondserliserclass = Class.forName(clname);
            reviser = (CutBondReviser)cutbondserliserclass.newInstance();
            // init runs only after construction, so subclasses read their own settings from the
            // same element here.
            reviser.init(cutbondreviserelement, stdizer, ruledir);
        } catch (ClassNotFoundException e) {
            throw new IOException("Reviser class " + clname + " is not found.\nCheck configuration file.");
        } catch (InstantiationException e) {
            throw new IOException("Reviser class " + clname + " could not be instantiated: " + e);
        } catch (IllegalAccessException e) {
            throw new IOException("Reviser class " + clname + " could not be accessed: " + e);
        }
        return reviser;
    }

    /**
     * Does nothing by default; subclasses override it to read extra configuration from the
     * element.
     */
    protected void init(Element cutbondreviserelement, Standardizer stdizer, String ruledir)
            throws IOException {
    }

    protected void setFragmenter (Fragmenter fragmenter) {
        this.fragmenter = fragmenter;
        // The classifier is cached from the fragmenter, so revise fails with a
        // NullPointerException if called before setFragmenter.
        classifier = fragmenter.getClassifier();
    }

    /**
     * Subclasses may override this to prepare per-molecule state, which is why it declares
     * SearchException.
     */
    protected void setMolecule (Molecule mol) throws SearchException {
        this.mol = mol;
    }

    protected Molecule getMolecule () {
        return mol;
    }

    /**
     * Called for each candidate cut bond between <code>atom1</code> and <code>atom2</code>.
     * @return true if the bond may be cut.
     */
    public boolean revise(int atom1, int atom2) {
        // accept everything but bonds in ring
        return !classifier.isRingBond(atom1, atom2);
    }

    /**
     * Called when the bond between atom indices <code>atom1</code>
     * and <code>atom2</code> is set as a cut bond.
     */
    public void set(int atom1, int atom2) {}

    /**
     * Called when the cut bond assignment is cleared between
     * atom indices <code>atom1</code> and <code>atom2</code>.
     */
    public void clear(int atom1, int atom2) {}
}
