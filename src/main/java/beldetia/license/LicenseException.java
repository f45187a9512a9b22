package beldetia.license;

/**
 * Thrown to indicate that a specified product does not
 * have a valid license.
 */
public class LicenseException extends RuntimeException {
    
    private String product = null;

    /**
     * Constructs a new LicenseException with the specified detail message.
     */
    public LicenseException(String message) {
        super(message);
    }

    /**
     * Constructs a new LicenseException for the given product with a generated detail message.
     */
    public LicenseException(String productname, String message) {
        // The detail message is built from the handler's state at construction time and includes
        // the product name, path and contact text.
        this(LicenseExceptionHandler.getInstance().generateMessage(productname));
        this.product = productname;
    }
    
    /**
     * Get the product which was required in the license check.
     * @return the product
     */
    public String getProduct() {
        // Null when the one-argument constructor was used.
        return product;
    }
    
}
