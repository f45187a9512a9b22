package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * Abstract implementation of {@link StructureChecker} helps to create new checkers.
 */
public abstract class AbstractStructureChecker implements StructureChecker, Licensable, Cloneable {

    /**
     * Fixed at construction and used as the default error type of results. All other fields stay
     * null until their setters are called.
     */
    protected final StructureCheckerErrorType errorType;
    private String name;
    private String localMenuName;
    private String noErrorMessage;
    private String oneErrorMessage;
    private String moreErrorMessage;
    private String helpText;
    private String description;
    private Icon icon;

    /**
     * Constructs a new StructureChecker with a given errorType.

     * @param errorType the checking issue which can be detected by this checker
     */
    public AbstractStructureChecker(StructureCheckerErrorType errorType) {
        this.errorType = errorType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the structure checker
     *
     * @param name the name of the structure checker
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter to set the message which is set to the checker results when
     * no error is detected.
     *
     * @param noErrorMessage the noErrorMessage
     */
    public void setNoErrorMessage(String noErrorMessage) {
        this.noErrorMessage = noErrorMessage;
    }

    /**
     * Setter to set the message which is set to the checker results when
     * one error is detected.
     *
     * @param oneErrorMessage the oneErrorMessage
     */
    public void setOneErrorMessage(String oneErrorMessage) {
        this.oneErrorMessage = oneErrorMessage;
    }

    /**
     * Setter to set the message which is set to the checker results when
     * more errors are detected.
     *
     * @param moreErrorMessage the moreErrorMessage
     */
    public void setMoreErrorMessage(String moreErrorMessage) {
        this.moreErrorMessage = moreErrorMessage;
    }

    /**
     * Gets an error description which is attached to {@link StructureCheckerResult}.
     * Methods use error messages which are set by {@link #setNoErrorMessage(String)},
     * {@link #setOneErrorMessage(String)}, {@link #setMoreErrorMessage(String)}
     *
     * @param size number of detected errors
     * @return in case no error the detected errors it returns no error message
     * otherwise a message with one or more error depending on the number of detected errors.
     */
    protected String getErrorDescription(int size) {
        // Zero returns the no-error message unchanged. Otherwise the count is prefixed, e.g. 1
        // gives "1 " + oneErrorMessage and 3 gives "3 " + moreErrorMessage. An unset message is
        // appended as the text "null".
        if (size == 0) {
            return this.noErrorMessage;
        }
        if (size == 1) {
            return size + " " + this.oneErrorMessage;    
        }
        return size + " " + this.moreErrorMessage;
    }
    
    @Override
    public String getLocalMenuName() {
        return localMenuName;
    }

    /**
     * Sets the local menu name of the checker
     *
     * @param localMenuName the local menu name of the checker
     */
    public void setLocalMenuName(String localMenuName) {
        this.localMenuName = localMenuName;
    }

    /**
     * Gets the help text of the checker.
     *
     * @return the help text of the checker.
     */
    public String getHelpText() {
        return helpText;
    }

    /**
     * Sets the help text of the checker.
     *
     * @param helpText the help text of the checker
     */
    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * Gets the icon which can be shown in front of the checker.
     *
     * @return the icon which can be shown in front of the checker.
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the icon which can be shown in front of the checker.
     *
     * @param icon the icon which can be shown in front of the checker.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Final so that every check goes through the null and license checks. Subclasses put their
     * logic in check1.
     */
    @Override
    public final StructureCheckerResult check(Molecule mol) throws NullPointerException, LicenseException {
        // The null test runs before the license check, so a null molecule fails the same way with
        // or without a license.
        if (mol == null) {
            throw new NullPointerException("Molecule is null!");
        }
        // A LicenseException propagates and check1 is never reached.
        checkLicense();
        return check1(mol);
    }

    /**
     * <p>Storage method for {@link #check(Molecule) }. Contains the implementation of structure check.</p>
     *
     * <p>If there is an error detected it will return the proper checker error
     * object. The object will contain the check result with the proper error
     * text and error type.</p>
     *
     * @param mol the structure to check
     * @return result containing relevant informations about errors found in the Molecule,
     * or null if there is none.
     */
    protected abstract StructureCheckerResult check1(final Molecule mol);

    /**
     * Returns true if the current checker is licensed. Returns false
     * otherwise.
     *
     * @return true if the current checker is licensed. Returns false
     * otherwise.
     */
    @Override
    public boolean isLicensed() {
        // Reports the license state as a boolean. check uses checkLicense, which throws instead.
        return LicenseHandler.getInstance().isLicensed("Structure Checker");
    }

    /**
     * Checks the license of the structure checker.
     *
     * @throws LicenseException if there is no valid license.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure Checker");
    }
    
    @Override
    public void setLicenseEnvironment(String string) {
        // this method does nothing here
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getEditorClassName() {
        return "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";
    }

    /**
     * Gets the description of the structure checker. The description is a text
     * which can be shown to the users. The users can know what checking the checker does.
     *
     * @return the description of the structure checker
     */
    public String getDescription() {
        return description;
    }

    @Override
    public StructureChecker cloneItem() {
        try {
            return ((StructureChecker) this.clone());
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Sets the description of the structure checker. The description is a text
     * which can be shown to the users. The users can know what checking the checker does.
     *
     * @param description the description of the structure checker. The description is a text
     * which can be shown to the users. The users can know what checking the checker does.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int hashCode() {
        // Covers the same nine fields that equals compares, so equal checkers get equal hashes.
        // Subclasses add their own fields on top.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
        result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
        result = prime * result + ((moreErrorMessage == null) ? 0 : moreErrorMessage.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((noErrorMessage == null) ? 0 : noErrorMessage.hashCode());
        result = prime * result + ((oneErrorMessage == null) ? 0 : oneErrorMessage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison. Different subclasses are never equal, and subclass equals
        // methods can cast after calling super.equals.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractStructureChecker other = (AbstractStructureChecker) obj;
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (errorType == null) {
            if (other.errorType != null) {
                return false;
            }
        } else if (!errorType.equals(other.errorType)) {
            return false;
        }
        if (helpText == null) {
            if (other.helpText != null) {
                return false;
            }
        } else if (!helpText.equals(other.helpText)) {
            return false;
        }
        if (icon == null) {
            if (other.icon != null) {
                return false;
            }
        } else if (!icon.equals(other.icon)) {
            return false;
        }
        if (localMenuName == null) {
            if (other.localMenuName != null) {
                return false;
            }
        } else if (!localMenuName.equals(other.localMenuName)) {
            return false;
        }
        if (moreErrorMessage == null) {
            if (other.moreErrorMessage != null) {
                return false;
            }
        } else if (!moreErrorMessage.equals(other.moreErrorMessage)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (noErrorMessage == null) {
            if (other.noErrorMessage != null) {
                return false;
            }
        } else if (!noErrorMessage.equals(other.noErrorMessage)) {
            return false;
        }
        if (oneErrorMessage == null) {
            if (other.oneErrorMessage != null) {
                return false;
            }
        } else if (!oneErrorMessage.equals(other.oneErrorMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AbstractStructureChecker [description=" + description + ", errorType=" + errorType + ", helpText=" + helpText + ", icon=" + icon
                + ", localMenuName=" + localMenuName + ", moreErrorMessage=" + moreErrorMessage + ", name=" + name + ", noErrorMessage="
                + noErrorMessage + ", oneErrorMessage=" + oneErrorMessage + "]";
    }
}
