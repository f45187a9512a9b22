package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.io.Externalizable;

/**
 * A complete GUI layout: one menu bar, popups and tool bars, each identified by id. Registries
 * are derived from each other (parent id) and can be copied and stored.
 */
public interface GUIRegistry extends Externalizable, Cloneable {

    String getID();

    void setID(String id);

    String getParentID();

    void setParentID(String parentID);

    String getDisplayName();

    void setDisplayName(String name);

    ItemGroup getMenuBar();

    void setMenuBar(ItemGroup menuBar);

    ItemGroup getPopup(String popupID);

    void addPopup(ItemGroup popup);

    void removePopup(String popupID);

    String[] getPopupIDs();

    ToolBarGroup getToolBar(String toolBarID);

    void addToolBar(ToolBarGroup toolBar);

    void removeToolBar(String toolBarID);

    String[] getToolBarIDs();

    boolean getUseLargeIcons();

    /**
     * Sets whether tool bars use large icons and fires a "useLargeIcons" property change.
     */
    void setUseLargeIcons(boolean largeIcons);

    void addRegistryListener(RegistryListener listener);

    void removeRegistryListener(RegistryListener listener);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Returns a deep copy without listeners.
     */
    GUIRegistry clone();
}
