/*
 * Tracks which Swing components have a Binding and feeds them a shared ConfigurationContext. Each
 * binding is stored on its component as a client property. A WeakHashMap of the same components
 * serves as the registry, so an entry can drop out once its component is no longer strongly
 * referenced elsewhere. registerBinding replaces any previous binding and hands over the current
 * context; setContext pushes a new context to every registered binding; release and releaseAll
 * detach them. The createProvider overloads look up the action face in the ActionRegistry, using
 * the manager's face name unless one is passed in.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Client for binding configurer.
 * 
 */
public class BindingManager {

    private static final Object BINDING_KEY = "bindingKey";

    /**
     * Used as a set: the only value ever put is Boolean.TRUE, so only the keys matter.
     */
    private final Map<JComponent, Object> components;

    private final ActionRegistry registry;
    private final String faceName;
    private ConfigurationContext context;

    public BindingManager(ActionRegistry registry, String faceName) {
        this(new ConfigurationContext(), registry, faceName);
    }

    public BindingManager(ConfigurationContext context, ActionRegistry registry, String faceName) {
        this.context = context;
        this.components = new WeakHashMap<JComponent, Object>();
        this.registry = registry;
        this.faceName = faceName;
    }

    public BindingProvider createProvider(Action action, String faceName) {
        return createProvider(action, faceName, null);
    }


    public BindingProvider createProvider(String actionID, DisplayProperties props) {
        return new BindingProvider(this, registry.getAction(actionID),
                registry.getActionFace(actionID, faceName), props);
    }


    public BindingProvider createProvider(Action action, DisplayProperties props) {
        return createProvider(action, faceName, props);
    }

    
    private BindingProvider createProvider(Action action, String faceName, DisplayProperties props) {
        String id = registry.getID(action);
        // just create without face if there is no actionID 
        if (id == null) {
            // Actions unknown to the registry get a provider without any face.
            return new BindingProvider(this, action, props);
        }
        return new BindingProvider(this, action, 
                registry.getActionFace(id, faceName), props);
    }

    public void releaseAll() {
        // Keys are copied to an array first because release removes entries from the map, which
        // would break iteration over the live key set.
        JComponent[] components = this.components.keySet().toArray(new JComponent[this.components.size()]);
        for (JComponent component : components) {
            release(component);
        }
    }

    public void release(JComponent component) {
        // Components never registered here are ignored, even if they carry a binding under the
        // same client property key.
        if (!components.containsKey(component))
            return;
    
        components.remove(component);
        Binding binding = getBinding(component);
        if (binding != null) {
            binding.release();
            setBinding(component, null);
        }
    }

    void registerBinding(JComponent component, Binding binding) {
        // Releasing first ensures a component holds at most one binding from this manager.
        release(component);
        setBinding(component, binding);
        components.put(component, Boolean.TRUE);
        // The new binding starts with the manager's current context, so it matches what setContext
        // last pushed to the others.
        binding.setContext(context);
    }
    
    /**
     * @return context
     */
    public ConfigurationContext getContext() {
        return context;
    }
    
    /**
     * Sets the <code>context</code> property.
     * @param context context to set 
     */
    public void setContext(ConfigurationContext context) {
        this.context = context;
        for (JComponent component : components.keySet()) {
            final Binding binding = getBinding(component);
            if (binding != null) {
                binding.setContext(context);
            }
        }
    }

    private static Binding getBinding(JComponent component) {
        return (Binding) component.getClientProperty(BINDING_KEY);
    }

    private static void setBinding(JComponent component, Binding binding) {
        component.putClientProperty(BINDING_KEY, binding);
    }
}
