package beldetia.marvin.swing;

/**
 * A component that follows the state of an action; it can be detached from the action so that
 * the action does not keep it alive.
 */
public interface MActionComponent {
    /** Stops following the action. */
    void removeFromAction();
}
