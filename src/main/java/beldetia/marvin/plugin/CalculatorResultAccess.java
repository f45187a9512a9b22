package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Read access to the results of one plugin run on one molecule: either the live plugin
 * through its output ({@link CalculatorPluginOutput}) or results cached by a work unit
 * ({@link CalculatorPluginCachedResults}).
 */
public interface CalculatorResultAccess {

    /** Returns the table header of the results. */
    String getHeader();

    /**
     * Returns the results as one string, the values separated by the separator.
     * @param mol the input molecule
     */
    String getResult(Molecule mol) throws PluginException;

    /**
     * Returns the result molecule, or null if the plugin has none.
     * @param mol the input molecule
     */
    Molecule getResultMolecule(Molecule mol) throws PluginException;

    /**
     * Returns the result molecules, or null if the plugin has none.
     * @param mol the input molecule
     */
    Molecule[] getResultMolecules(Molecule mol) throws PluginException;

    /** Returns false if the calculation gave no valid result. */
    boolean isOK();

    /** Returns the message of a failed calculation, or null. */
    String getResultMessage();

    /** Returns a remark on the result, or null. */
    String getRemark();

    /** Returns the failure of the run, or null if it ran. */
    Throwable getThrowable();
}
