package beldetia.alchemist.utils;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class's purpose is to provide methods for setting the visibility
 * and enabledness of a group of Component objects as a single set.
 */
public class AlchemistComponentSet {


    /**
     * Collection to hold the components in.
     */
    private Collection<Component> components = new HashSet<Component>();

    /**
     * The boolean value setting the enabledness of a component group as a whole.
     */
    private boolean enabled;

    /**
     * The boolean value setting the visibility of a component group as a whole.
     */
    private boolean visible;


    /**
     * Default constructor
     */
    public AlchemistComponentSet() {
        super();
        this.visible = true;
        this.enabled = true;
    }
    
    /**
     * Constructor.
     * @param enabled true if the components should be set enabled, false if not.
     */
    public AlchemistComponentSet(boolean enabled) {
        super();
        this.visible = true;
        this.enabled = enabled;
    }

    /**
     * Constructor.
     * @param enabled true if the components should be set enabled, false if not.
     * @param visible true if the components should be set visible, false if not.
     */
    public AlchemistComponentSet(boolean enabled, boolean visible) {
        super();
        this.visible = visible;
        this.enabled = enabled;
    }
    
    /**
     * Getter method for component group enabled state.
     * @return boolean true if the component group is enabled, false if not.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Setter method for component group enabled state
     * @param enabled true if the components should be set enabled, false if not.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        Component componentToBeEnabled = null;
        Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            componentToBeEnabled = (Component) it.next();
            componentToBeEnabled.setEnabled(enabled);
        }
    }

    /**
     * Getter method for component group visible state.
     * @return boolean true if the component group is visible, false if not.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Setter method for component group visible state
     * @param visible true if the components should be set visible, false if not.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        Component componentToBeVisible = null;
        Iterator<Component> it = components.iterator();
        while (it.hasNext()) {
            componentToBeVisible = (Component) it.next();
            componentToBeVisible.setVisible(visible);
        }
    }

    /**
     * Adds a component to the set. Also sets its enabled and visible states.
     * @param component Component to be added
     */
    public void addComponent(Component component) {
        // The group state is applied before the component is stored, so a new member matches the
        // group at once.
        component.setEnabled(enabled);
        component.setVisible(visible);
        components.add(component);
    }

    /**
     * Removes the component from the set.
     * @param component Component to be removed.
     * @return  Whether the removal was successful.
     */
    public boolean removeComponent(Component component) {
        // Removal does not restore the component's earlier visible or enabled state.
        return components.remove(component);
    }

    /**
     * Getter method for the component set.
     * @return  Unmodifiable collection of components. Empty if no components were added.
     */
    public Collection<Component> getComponents() {
        // This is a read-only view of the live set, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(components);
    }

    /**
     * Returns the size of the component set.
     * @return The size of the component set.
     */
    public int size() {
        return components.size();
    }
}
