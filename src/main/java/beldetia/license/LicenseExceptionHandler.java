/*
 * Builds the text of license error messages from one shared instance. Callers record state through
 * setLicensePath, setLicenseRead and setLicenseExpired. generateMessage then combines a problem
 * line chosen from those flags, the product name, the last recorded path and the plain contact
 * text. Both getLicenseExceptionMessage variants return a fixed problem line plus the contact text
 * and ignore the recorded state. Whatever state was set last is what every later generateMessage
 * call reports.
 */
package beldetia.license;

/**
 * The LicenseExceptionHandler is a singleton class for building the
 * license exception messages.
 */
public class LicenseExceptionHandler {
    /**
     * Problem lines chosen by getProblemMessage; generateMessage appends a period and a newline to
     * the chosen one.
     */
    final static String LICENSE_FILE_NOT_FOUND = "No license file found";
    final static String LICENSES_ARE_EXPIRED = "License is expired";
    final static String LICENSE_PROBLEM = "No valid license has been found";
    /**
     * Notice that the product runs in evaluation mode.
     */
    final static String EVALUATION_ONLY = "The product will run in Evaluation Mode.";
	/**
	 * Plain-text contact block, appended by generateMessage and by both getLicenseExceptionMessage
	 * variants.
	 */
	final static String LICENSE_CONTACT =
                "Please contact sales@vendor.example to obtain the corresponding license.\n" +
                "Students and academic researchers are entitled of free use\n" +
                "through our Academic Package, for more information\n" +
                "please visit: http://www.vendor.example/acpack_conditions.html";

    /**
     * HTML form of the contact block, with the address and the page given as links and lines
     * broken by br tags.
     */
    final static String LICENSE_CONTACT_HTML =
                "Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n" +
                "Students and academic researchers are entitled of free use through our Academic Package, for more information\n" +
                "please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";

    /**
     * Variant of the HTML contact block that begins by telling the user how to disable a dialog.
     */
    final static String LICENSE_EVAL_CONTACT_HTML =
        "To disable this dialog please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.<br>\n" +
        "Students and academic researchers are entitled of free use through our Academic Package, for more information\n" +
        "please visit: <a href=\"http://www.vendor.example/acpack_conditions.html\">http://www.vendor.example/acpack_conditions.html</a>\n";

    /**
     * Empty until setLicensePath is called, so generateMessage then prints a path line with
     * nothing after the colon.
     */
    private String lastReadLicensePath = "";
    /**
     * False until set, which makes getProblemMessage report that no license file was found.
     */
    private boolean licenseEverRead = false;
    private boolean licenseExpired = false;

    /**
     * Protected, so outside the package only subclasses can construct an instance; other callers
     * go through getInstance.
     */
    protected LicenseExceptionHandler() {}

    /**
     * Get the instance of the LicenseExceptionHandler singleton.
     *
     * @return the instance of the LicenseExceptionHandler
     */
    public static LicenseExceptionHandler getInstance() {
        // The holder class is initialised on the first call, which creates the single instance;
        // the JVM's class initialisation guarantees it is built only once.
        return LicenseExceptionHandler.SingletonHolder.INSTANCE;
    }

    /*
     * This method is for initializing the last read license path.
     */
    public void setLicensePath(String licensePath) {
        this.lastReadLicensePath = licensePath;
    }

    public void setLicenseRead(boolean isLicenseRead) {
        this.licenseEverRead = isLicenseRead;
    }

    /**
     * For example, with no license read and product P, the result is the not-found line with a
     * period, then "Product name: P", then "License path: " and the stored path, each on its own
     * line, followed by the contact block.
     */
    public String generateMessage(String productname) {
        StringBuilder licenseMessage = new StringBuilder();
        licenseMessage.append(getProblemMessage()).append(".\n");
        licenseMessage.append("Product name: ").append(productname).append("\n");
        licenseMessage.append(generateLicensePathMessage());
        licenseMessage.append(LICENSE_CONTACT);
        return licenseMessage.toString();
    }

    /*
     * This method is needed to know whether the missing license is a valid license file and
     * it is expired or it is not present.
     */
    public void setLicenseExpired(boolean isLicenseExpired) {
        this.licenseExpired = isLicenseExpired;
    }

    /**
     * The not-read check comes first, so the expired flag matters only after setLicenseRead(true).
     */
    public String getProblemMessage() {
        String message = "";
        if (!licenseEverRead) {
            message = LICENSE_FILE_NOT_FOUND;
        } else if (licenseExpired) {
            message = LICENSES_ARE_EXPIRED;
        } else {
            message = LICENSE_PROBLEM;
        }
        return message;
    }

    private String generateLicensePathMessage() {
        return "License path: " + this.lastReadLicensePath + "\n";
    }

    public String getLicenseExceptionMessage() {
        return "No valid license has been found.\n" + LICENSE_CONTACT;
    }

    /**
     * For example, instanceName X yields "No valid license has been found for X." followed by a
     * newline and the contact block.
     */
    public String getLicenseExceptionMessage(String instanceName) {
        String ret = "No valid license has been found";
        ret = ret + " for " + instanceName;
        ret = ret + ".\n" + LICENSE_CONTACT;
        return ret;
    }

    private static class SingletonHolder {

        private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();
    }
}
