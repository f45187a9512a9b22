package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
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
 * This is a static factory that pairs each Swing component type with its binding class and
 * configurer. The overloads without a context use a default ConfigurationContext.
 */
public final class Bindings {

    private Bindings() {
    }

    /**
     * Provides the properties for the menu item using the given properties
     * 
     * @param item
     *            An empty menu item
     * @param action
     *            an action
     * @param face
     *            the props of the action for menu
     * @param displayProps
     *            Extra per use properties
     * @return the binding for the menu item
     */    
    public static Binding bind(JMenuItem item, Action action,
            ActionProperties face, DisplayProperties displayProps) {
        return bind(item, action, face, displayProps, new ConfigurationContext());
    }

    /**
     * Plain menu items get a ButtonBinding with the menu-item configurer.
     */
    public static Binding bind(JMenuItem item, Action action,
            ActionProperties face, DisplayProperties displayProps, ConfigurationContext context) {
        return new ButtonBinding(item, action, face, displayProps,
                MenuItemConfigurer.getInstance(), context);
    }

    /**
     * Provides the properties for the menu using the given properties
     * 
     * @param menu
     *            An empty menu item
     * @param action
     *            an action
     * @param face
     *            the props of the action for menu
     * @param displayProps
     *            Extra per use properties
     * @return the binding for the menu
     */
    public static Binding bind(JMenu menu, Action action,
            ActionProperties face, DisplayProperties displayProps) {
        return bind(menu, action, face, displayProps, new ConfigurationContext());
    }

    /**
     * Menus use their own configurer but the same ButtonBinding behaviour.
     */
    public static Binding bind(JMenu menu, Action action,
            ActionProperties face, DisplayProperties displayProps, ConfigurationContext context) {
        return new ButtonBinding(menu, action, face, displayProps,
                MenuConfigurer.getInstance(), context);
    }    
    
    /**
     * Provides the properties for the menue item using the given properties.
     * 
     * @param item An empty menu item
     * @param action an action
     * 
     * @return the binding for the menu item
     */
    public static Binding bind(JRadioButtonMenuItem item, Action action) {
        // The face is null here, and ButtonBinding registers a listener on the face, so this call
        // depends on the binding handling a null face.
        return bind(item, action, null, null);
    }
    
    
    /**
     * Provides the properties for a <code>JComponent</code> using the given properties.
     * Only properties supported by <code>JComponent</code> will be setted. 
     * 
     * @param component a component
     * @param displayProps Extra per use properties
     * @return the binding for the component
     */
    public static Binding bind(JComponent component, DisplayProperties displayProps, ConfigurationContext context) {
        // Same as bindComponent; the display properties must not be null because their help ID is
        // read at once.
        return new ComponentBinding(component, displayProps, context);
    }

    public static Binding bind(JRadioButtonMenuItem item, Action action,
            ActionProperties face, DisplayProperties displayProps) {
        return bind(item, action, face, displayProps, new ConfigurationContext());
    }

    /**
     * Radio items get a toggle binding with the menu-item configurer.
     */
    public static Binding bind(JRadioButtonMenuItem item, Action action,
            ActionProperties face, DisplayProperties displayProps, ConfigurationContext context) {
        return new ToggleButtonBinding(item, action, face, displayProps,
                MenuItemConfigurer.getInstance(), context);
    }

    /**
     * Provides the properties for the menue item using the given properties.
     * 
     * @param item An empty menu item
     * @param action an action
     * 
     * @return the binding for the menu item
     */
    public static Binding bind(JCheckBoxMenuItem item, Action action) {
        return bind(item, action, null, null);
    }
    
    
    public static Binding bind(JCheckBoxMenuItem item, Action action,
            ActionProperties face, DisplayProperties displayProps) {
        return bind(item, action, face, displayProps, new ConfigurationContext());
    }
    
    /**
     * Check-box items are configured like radio items: a toggle binding with the menu-item
     * configurer.
     */
    public static Binding bind(JCheckBoxMenuItem item, Action action,
            ActionProperties face, DisplayProperties displayProps, ConfigurationContext context) {
        return new ToggleButtonBinding(item, action, face, displayProps,
                MenuItemConfigurer.getInstance(), context);
    }

    /**
     * Provides the properties for the toolbar button using the given properties.
     * 
     * @param button An empty toolbar button
     * @param action an action
     * @param face the face of the action for the button
     * @param props Extra per use properties
     * @return the binding for the button
     */    
    public static Binding bind(JToggleButton button, Action action,
            ActionProperties face, DisplayProperties props) {
        return bind(button, action, face, props, new ConfigurationContext());
    }
    
    /**
     * Toggle buttons use the tool-bar configurer, not the menu one.
     */
    public static Binding bind(JToggleButton button, Action action,
            ActionProperties face, DisplayProperties props, ConfigurationContext context) {
        return new ToggleButtonBinding(button, action, face, props,
                ToolBarButtonConfigurer.getInstance(), context);
    }
    
    
    /**
     * Provides the properties for the toolbar button using the given properties.
     * 
     * @param button An empty toolbar button
     * @param action an action
     * @param face the face of the action for the button
     * @param props Extra per use properties
     * @return the binding for the button
     */
    public static Binding bind(AbstractButton button, Action action,
            ActionProperties face, DisplayProperties props) {
        return bind(button, action, face, props, new ConfigurationContext());
    }

    /**
     * Provides the properties for the toolbar button using the given properties.
     * 
     * @param button An empty toolbar button
     * @param action an action
     * @param face the face of the action for the button
     * @param props Extra per use properties
     * @return the binding for the button
     */
    public static Binding bind(AbstractButton button, Action action,
            ActionProperties face, DisplayProperties props, ConfigurationContext context) {
        // Any other button is treated as a tool-bar button.
        return new ButtonBinding(button, action, face, props,
                ToolBarButtonConfigurer.getInstance(), context);
    }
  
    
    public static Binding bindComponent(JComponent component, DisplayProperties defProps, ConfigurationContext context) {
        return new ComponentBinding(component, defProps, context);
    }

    /**
     * Unlike bindComponent, this also keeps the component's name and tooltip in step with the
     * properties.
     */
    public static Binding bindNameAndVisibility(JComponent component, DisplayProperties defProps, 
            ConfigurationContext context) {
        return new ComponentNameBinding(component, defProps, context);
    }
    
  
}
