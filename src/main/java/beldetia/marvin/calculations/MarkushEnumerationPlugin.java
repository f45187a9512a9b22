package beldetia.marvin.calculations;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.ArrayList;

/**
 * Markush enumeration: the structures a Markush structure stands for (R-groups, link nodes,
 * repeating units, atom and bond lists, position variation bonds, and the homology groups
 * turned into R-groups of their definitions).
 * <p>
 * After {@link #run()} the structures are taken one by one with {@link #getNextStructure()},
 * or all at once with {@link #getResultMolecules()}. By default the structures with valence
 * errors are left out.
 * <p>
 * Result type: "count" (molecule domain), the number of structures the Markush structure
 * stands for.
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {

    /** The result type. */
    public static final String COUNT = "count";

    private static final Object[] TYPES = {COUNT};

    /** link nodes, repeating units, R-groups, atom lists, bond lists, position variation bonds */
    private static final int MARKUSH_FEATURES = 1 | 4096 | 8 | 16 | 32 | 2048;

    private boolean enumerateHomology = true;
    private MolFilter filter = EnumeratorFactory.FILTER_VALENCE;
    private Molecule markush = null;
    private MolEnumerator enumerator = null;

    public MarkushEnumerationPlugin() {
    }

    /**
     * Sets whether the homology groups are enumerated by their definitions or stay in the
     * structures.
     *
     * @param enumerate true to enumerate them (the default)
     */
    public void setEnumerateHomology(boolean enumerate) {
        enumerateHomology = enumerate;
    }

    /**
     * Sets the filter of the structures; null keeps all.
     *
     * @param filter the filter
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /**
     * Accepts every non-empty molecule: Markush structures are query structures.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("Empty molecule.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        markush = null;
        enumerator = null;
    }

    /**
     * Starts the enumeration of the input molecule.
     *
     * @return true
     * @throws PluginException if there is no input molecule
     */
    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
        Molecule m = mol.cloneMolecule();
        m.setGUIContracted(false);
        if (enumerateHomology && HomologyConstants.containsHomology(m)) {
            m = new HomologyConversionUtil(m, true, false).getConvertedMol();
        }
        markush = m;
        EnumeratorFactory factory = new EnumeratorFactory(MARKUSH_FEATURES);
        factory.setFilter(filter);
        enumerator = factory.createEnumerator(m);
        enumerator.setLicenseEnvironment(licenseEnvironment);
        return true;
    }

    /**
     * Returns the next structure of the enumeration.
     *
     * @return the structure, or null if there are no more
     * @throws PluginException if the enumeration has not been run
     */
    public Molecule getNextStructure() throws PluginException {
        if (enumerator == null) {
            throw new PluginException("No result: the calculation has not run.");
        }
        return enumerator.hasMoreElements() ? (Molecule) enumerator.nextElement() : null;
    }

    /**
     * Returns the structures of the enumeration not taken yet.
     */
    public Molecule[] getResultMolecules() throws PluginException {
        ArrayList list = new ArrayList();
        Molecule m;
        while ((m = getNextStructure()) != null) {
            list.add(m);
        }
        Molecule[] result = new Molecule[list.size()];
        list.toArray(result);
        return result;
    }

    public Object[] getResultTypes() {
        return TYPES;
    }

    public int getResultDomain(Object type) {
        return MOLECULE;
    }

    /**
     * Returns the number of structures the Markush structure stands for, as a string, since
     * it can exceed every integer type.
     */
    public Object getResult(Object type, int index) throws PluginException {
        if (!COUNT.equals(type)) {
            throw new PluginException("Unknown result type: " + type);
        }
        if (markush == null) {
            throw new PluginException("No result: the calculation has not run.");
        }
        ExpansionCounter counter = new ExpansionCounter();
        counter.setLicenseEnvironment(licenseEnvironment);
        counter.setEnumerateHomology(false);
        counter.setMolecule(markush);
        try {
            return counter.countExpansionsString();
        } catch (ExpansionException e) {
            throw new PluginException(e.getMessage());
        }
    }
}
