package beldetia.marvin.uif.controller.impl.binding;

/**
 * Keeps a Swing component in step with an action, its face and display properties.
 */
public interface Binding {

    /**
     * Applies a new configuration context (icon, text and enablement settings).
     */
    void setContext(ConfigurationContext context);

    /**
     * Detaches the binding from the component and the objects it listens to.
     */
    void release();
}
