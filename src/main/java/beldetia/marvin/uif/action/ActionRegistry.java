package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Registry of actions by id, with their categories and their faces (properties per context).
 * Registrations and removals are reported to {@link RegistryListener}s.
 */
public interface ActionRegistry {

    void addRegistryListener(RegistryListener listener);

    void removeRegistryListener(RegistryListener listener);

    /**
     * Adds a configurer that sets up the faces of the actions of this registry.
     */
    void addConfigurer(PropertiesConfigurer configurer);

    void register(String id, Action action);

    void register(String id, String categoryID, Action action);

    void remove(String id);

    boolean hasAction(String id);

    /**
     * Returns the action registered with the id, or null.
     */
    Action getAction(String id);

    /**
     * Returns the id of the action, or null if it is not registered.
     */
    String getID(Action action);

    String[] getActionIDs();

    /**
     * Returns the id of the category of the action, or null.
     */
    String getActionCategoryID(String id);

    /**
     * Returns the face of the action in the given context ("menu", "popup", "toolpopup",
     * "toolbar", or null for the default).
     */
    ActionProperties getActionFace(String id, String context);

    void registerCategory(Category category);

    Category getCategory(String id);

    String[] getCategoryIDs();
}
