/*
 * Checked exception for license handling. Its message is either given directly as a string or
 * built from one of four error-type codes, with an optional file path appended.
 */
package beldetia.license;

public class LicenseProcessingException extends Exception {
    /**
     * Type codes accepted by the two type-based constructors; any other int falls back to the
     * general message.
     */
    public static final int XML_FORMING_EXCEPTION = 1;
    public static final int IO_EXCEPTION = 2;
    public static final int BAD_LOCATION_EXCEPTION = 3;
    public static final int NO_CRYPTOGRAPHY_ALG_EXCEPTION = 4;

    private static final String XML_FORMING_MESSAGE = "The license is not a well-formed xml";
    private static final String GENERAL_MESSAGE = "License processing problem occured";
    private static final String IO_MESSAGE = "License reading problem occured";
    private static final String BAD_LOCATION_MESSAGE = "License is not found";
    private static final String NO_CRYPTOGRAPHY_ALG_MESSAGE = "Fatal error - required java cryptography algorithm is not available.";

    public LicenseProcessingException(final int type, final Exception exc) {
        super(getMessage(type, exc, null));
    }

    public LicenseProcessingException(final int type, final Exception exc, final String path) {
        super(getMessage(type, exc, path));
    }

    public LicenseProcessingException(final String msg) {
        super(msg);
    }
    
    /**
     * Maps the type code to its fixed text and then appends the path; the cause exc does not enter
     * the message. For example, type 3 with "a.cxl" gives "License is not found: a.cxl", and type
     * 0 with no path gives the general text ending in a period.
     */
    private static String getMessage(final int type, final Exception exc, final String path) {
        StringBuffer result = new StringBuffer();
        switch (type) {
        case XML_FORMING_EXCEPTION:
            result.append(XML_FORMING_MESSAGE);
            break;
        case IO_EXCEPTION:
            result.append(IO_MESSAGE);
            break;
        case BAD_LOCATION_EXCEPTION:
            result.append(BAD_LOCATION_MESSAGE);
            break;
        case NO_CRYPTOGRAPHY_ALG_EXCEPTION:
            result.append(NO_CRYPTOGRAPHY_ALG_MESSAGE);
            break;
        default:
            result.append(GENERAL_MESSAGE);
            break;
        }
        appendPath(result, path);
        return result.toString();
    }
    
    /**
     * @param path to append to message
     */
    private static void appendPath(final StringBuffer buff, final String path) {
        // A null path ends the sentence with a period; otherwise ": " and the path follow.
        if (path == null) {
            buff.append(".");
        } else {
            buff.append(": ");
            buff.append(path);
        }
    }

}
