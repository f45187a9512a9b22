package beldetia.license;

/**
 * A licensed component: it runs only if a valid licence covers it, either generally or in the
 * environment (the embedding product) it is used in.
 */
public interface Licensable {
    /**
     * Tells whether a valid licence covers this component.
     */
    boolean isLicensed();

    /**
     * Sets the environment (the product or class) this component is used in; licences granted
     * to that environment then cover it.
     */
    void setLicenseEnvironment(String env);
}
