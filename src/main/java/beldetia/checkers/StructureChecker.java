package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * Interface for structure checkers.
 */
public interface StructureChecker {

    /**
     * This method checks the received molecule.
     * @param molecule the molecule to be checked
     * @return the result of the checking
     * @throws NullPointerException if the <code>molecule</code> is <code>null</code>
     */
    StructureCheckerResult check(final Molecule molecule) throws NullPointerException;

    /**
     * Get name of checker.
     * @return string representation of checker name
     */
    String getName();

    /**
     * Set name for checker.
     * @param name string representation of checker
     */
    void setName(final String name);

    /**
     * Get if the checker is applied in special use cases, the returned
     * string can be used to visualize them with different announcement.
     * @return the name what shoul be appered in different mode
     */
    String getLocalMenuName();

    /**
     * The string what will be returned with the getLocalMenuName method is needed to
     * set here
     * @param localMenuName the name what shoul be appered in different mode
     */
    void setLocalMenuName(final String localMenuName);

    /**
     * This method returns the text what explains briefly the checker.
     * @return the text for visualization
     */
    String getHelpText();

    /**
     * This method sets the text what explains briefly the checker.
     * @param helpText the text what explains briefly the checker
     */
    void setHelpText(final String helpText);

    /**
     * This method sets the message what displayed after checking a molecule
     * and no error occured.
     * @param noErrorMessage the message text that will be displayed after a successfull check
     */
    void setNoErrorMessage(final String noErrorMessage);

    /**
     * Set the message what indicates that only one error occurred.
     * @param oneErrorMessage the message what indicates that only one error occurred.
     */
    void setOneErrorMessage(final String oneErrorMessage);

    /**
     * Set the message what indicates that more error occurred.
     * @param moreErrorMessage the message what indicates that more error occurred.
     */
    void setMoreErrorMessage(final String moreErrorMessage);

    /**
     * Get an optional icon for display in order to distinguish the checker
     * from other checkers.
     * @return icon to be displatyed
     */
    Icon getIcon();

    /**
     * Set an optional icon for display in oreder to disntinguish the checker
     * from other checkers.
     * @param icon icon to be displyed
     */
    void setIcon(final Icon icon);

    /**
     * Get the ErrorType of the checker.
     * @return the ErrorType corresponding to the checker
     */
    StructureCheckerErrorType getErrorType();

    /**
     * Get the name of the editor for the checker.
     * @return the name of the editor for the cheker
     */
    String getEditorClassName();

    /**
     * Set the detailed description to the checker.
     * @param description the detailed description
     */
    void setDescription(final String description);

    /**
     * Get the detailed description to the checker.
     * @return the detailed description
     */
    String getDescription();

    /**
     * Clone the checker. The behaviour of the checker is copied but managed by
     * a different instance.
     * @return a clone of checker
     */
    StructureChecker cloneItem();
}
