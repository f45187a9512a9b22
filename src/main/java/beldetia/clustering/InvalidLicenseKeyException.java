package beldetia.clustering;

/**
 * Thrown when the licence of a clustering program is not valid.
 */
public class InvalidLicenseKeyException extends Exception {

    public InvalidLicenseKeyException(String message) {
        super(message);
    }
}
