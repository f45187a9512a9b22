package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Controller of a top level GUI element (menu bar, popup menu or tool bar) built from a model.
 * The component is created on first request and kept in step with the model.
 *
 * @param <E> the type of the component
 */
public interface TopLevelController<E extends JComponent> {

    /**
     * Returns the component, creating it on first call.
     */
    E getComponent();

    /**
     * Returns true if the component has been created.
     */
    boolean hasComponent();

    boolean getShowMenuIcons();

    void setShowMenuIcons(boolean enabled);

    boolean getShowMnemonic();

    void setShowMnemonic(boolean enabled);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Updates the look and feel of the created item components.
     */
    void updateUI();

    /**
     * Releases the listeners and bindings of the controller.
     */
    void dispose();
}
