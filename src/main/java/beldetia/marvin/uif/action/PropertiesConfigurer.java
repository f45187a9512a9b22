package beldetia.marvin.uif.action;

/**
 * Sets up the face of an action.
 */
public interface PropertiesConfigurer {

    /**
     * Configures the properties of the action with the given id in the given context (null for
     * the default face).
     */
    void configure(String id, String context, ActionProperties properties);
}
