package beldetia.marvin.util;

/**
 * Shows error and warning messages to the user.
 */
public interface ErrorDisplay {
    /**
     * Shows an error message.
     * @param message the message
     * @param t       the cause, may be null
     */
    void error(String message, Throwable t);

    /**
     * Shows an error given only by its exception.
     * @param t the exception
     */
    void error(Throwable t);

    /**
     * Shows a warning.
     * @param message the message
     * @param t       the cause, may be null
     */
    void warning(String message, Throwable t);

    /**
     * Shows the message of a security exception, thrown for example by an applet that is not
     * allowed to access files or the network.
     * @param e    the security exception
     * @param what the resource that could not be accessed (for example "file"), or null
     */
    void firewallError(SecurityException e, String what);
}
