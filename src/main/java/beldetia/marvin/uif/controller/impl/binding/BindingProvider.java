/*
 * Keeps one action, its face and its display properties together so that each bind overload can
 * build a binding for a component through Bindings. It then hands that binding to the
 * BindingManager, keyed by the component. Each binding gets the context fetched from the manager
 * at bind time, so components bound later start with the manager's settings of that moment.
 * release goes back to the manager with the same component key.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

/**
 * Binds components to one action, its face and its display properties, and registers the
 * bindings in the binding manager, which applies its current context to them.
 */
public class BindingProvider {

    private final BindingManager manager;
    private final Action action;
    private final ActionProperties face;
    private final DisplayProperties properties;

    /**
     * Provider for an action that has no face in the registry: the face is read from the action
     * itself.
     */
    public BindingProvider(BindingManager manager, Action action, DisplayProperties properties) {
        this(manager, action, null, properties);
    }

    public BindingProvider(BindingManager manager, Action action, ActionProperties face,
            DisplayProperties properties) {
        this.manager = manager;
        this.action = action;
        // With no face given, an ActionAdapter over the action serves as the face, so getFace
        // never returns null and every binding receives a face.
        this.face = face != null ? face : new ActionAdapter(action);
        this.properties = properties;
    }

    public Action getAction() {
        return action;
    }

    public ActionProperties getFace() {
        return face;
    }

    public DisplayProperties getDisplayProperties() {
        return properties;
    }

    private ConfigurationContext getContext() {
        return manager.getContext();
    }

    /**
     * The overload is chosen by the static type of the argument. A JCheckBoxMenuItem passed as a
     * JMenuItem reaches the JMenuItem overload here and in Bindings.bind, not the check box one.
     */
    public void bind(JMenu menu) {
        register(menu, Bindings.bind(menu, action, face, properties, getContext()));
    }

    public void bind(JMenuItem item) {
        register(item, Bindings.bind(item, action, face, properties, getContext()));
    }

    public void bind(JCheckBoxMenuItem item) {
        register(item, Bindings.bind(item, action, face, properties, getContext()));
    }

    public void bind(JRadioButtonMenuItem item) {
        register(item, Bindings.bind(item, action, face, properties, getContext()));
    }

    public void bind(JToggleButton button) {
        register(button, Bindings.bind(button, action, face, properties, getContext()));
    }

    public void bind(AbstractButton button) {
        register(button, Bindings.bind(button, action, face, properties, getContext()));
    }

    /**
     * Releases the binding of the component.
     */
    public void release(JComponent component) {
        // Goes by the component alone, the same key that register uses when it stores the binding.
        manager.release(component);
    }

    private void register(JComponent component, Binding binding) {
        manager.registerBinding(component, binding);
    }
}
