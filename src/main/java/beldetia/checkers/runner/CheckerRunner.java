package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Runs the configured structure checkers on a molecule, in the background or on the calling
 * thread, and fixes the problems found with the registered fixers.
 */
public interface CheckerRunner {

    /**
     * Sets the reader of the checkers to run and of the default fixers.
     * @param configurationReader the configuration reader
     */
    void setConfigurationReader(ConfigurationReader configurationReader);

    /**
     * Sets the molecule to check and to fix.
     * @param molecule the molecule
     */
    void setMolecule(Molecule molecule);

    /**
     * Starts the check of the molecule in the background; the end of the check is announced by
     * the "checking" property change.
     */
    void check();

    /**
     * Checks the molecule on the calling thread.
     * @return the results of the check
     */
    List<StructureCheckerResult> checkAndWait();

    /**
     * Stops the running check.
     */
    void cancel();

    /**
     * Tells whether a check is running.
     * @return true while checking
     */
    boolean isChecking();

    /**
     * Gets the index of the checker running now.
     * @return the index of the current checker
     */
    int getCurrent();

    /**
     * Gets the name of the checker running now.
     * @return the name of the current checker
     */
    String getCurrentCheckerName();

    /**
     * Gets the number of the checkers to run.
     * @return the number of checkers
     */
    int getProgessLength();

    /**
     * Gets the results of the last check.
     * @return the result list
     */
    List<StructureCheckerResult> getResultList();

    /**
     * Gets the fixers which can fix the problem of the result.
     * @param result a checker result
     * @return the fixers of the result
     */
    List<StructureFixer> getFixers(StructureCheckerResult result);

    /**
     * Checks the molecule and fixes every problem found.
     * @return true if all problems were fixed
     */
    boolean fix();

    /**
     * Fixes the problem of the result with its default fixer.
     * @param checkerResult a checker result
     * @return true if the problem was fixed
     */
    boolean fix(StructureCheckerResult checkerResult);

    /**
     * Adds a listener of the property changes of the runner.
     * @param listener the listener
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Adds a listener of the changes of the given property of the runner.
     * @param propertyName the name of the property
     * @param listener the listener
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
