/*
 * Holds one menu bar, popups keyed by id and toolbars keyed by id, together with an id, a parent
 * id, a display name and a large-icons flag. The menu bar, popup and toolbar mutators change the
 * stored state first and then notify the RegistryListener objects kept in the EventListenerList.
 * The large-icons setter instead reports through the property change support inherited from Model.
 * clone copies each group deeply and gives the copy its own empty listener list. readExternal must
 * read the fields in exactly the order that writeExternal writes them.
 */
package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import lombok.SneakyThrows;

/**
 * Default implementation of {@link GUIRegistry}.
 */
public class DefaultGUIRegistry extends  Model
        implements GUIRegistry, Externalizable {

    private static final long serialVersionUID = 0L;

    private String id;
    private String parentID;
    private String name;
    /**
     * Is left out of equals, hashCode and serialization, and clone replaces it, so listeners of
     * one registry never receive events from a copy.
     */
    private EventListenerList listenerList;

    private ItemGroup menuBar;
    /**
     * Keys are the group ids; addPopup and addToolBar refuse a second group with an id that is
     * already a key.
     */
    private Map<String, ItemGroup> popups;
    private Map<String, ToolBarGroup> toolBars;

    private boolean useLargeIcons;


    /**
     * Constructs a DefaultGUIRegistry.
     */
    public DefaultGUIRegistry() {
        // With a null id, hashCode returns 0 and equals matches only registries whose id is also
        // null.
        this(null);
    }

    /**
     * Constructs a DefaultGUIRegistry with the given id.
     * @param id the identifier of this registry
     */
    public DefaultGUIRegistry(final String id) {
        this.id = id;
        parentID = null;
        // The maps are created here because readExternal puts entries into them. Deserializing an
        // Externalizable object first runs this public no-arg path.
        popups = new HashMap<String, ItemGroup>();
        toolBars = new HashMap<String, ToolBarGroup>();
        listenerList = new EventListenerList();
        useLargeIcons = true;
    }

    /**
     * {@inheritDoc}
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the identifier of this registry.
     * @param id the new id
     */
    public void setID(final String id) {
        this.id = id;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(final String parentID) {
        this.parentID = parentID;
    }

    public String getDisplayName() {
        return name;
    }

    public void setDisplayName(final String name) {
        this.name = name;
    }

    public ItemGroup getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(final ItemGroup newBar) {
        // If the new bar matches the current one according to Utils.equals, nothing changes and no
        // event fires.
        if (Utils.equals(menuBar, newBar)) {
            return;
        }
        if (menuBar != null) {
            // the field is cleared before the removal event is fired
            ItemGroup removedMenuBar = menuBar;
            // Replacing bar A with bar B fires menuBarRemoved(A) and then menuBarAdded(B). During
            // the removal event getMenuBar returns null. Setting null fires only the removal.
            menuBar = null;
            fireMenuBarRemoved(removedMenuBar);
        }
        menuBar = newBar;

        if (menuBar != null) {
            fireMenuBarAdded(menuBar);
        }
    }

    public ItemGroup getPopup(final String popupID) {
        return popups.get(popupID);
    }

    public void addPopup(final ItemGroup popup) {
        // A duplicate id throws before the map changes, so no event fires and the existing popup
        // stays in place.
        if (getPopup(popup.getID()) != null) {
            throw new IllegalArgumentException(
                    "Popup with " + popup.getID() + " id already registered!");
        }
        popups.put(popup.getID(), popup);
        firePopupAdded(popup);
    }

    public void removePopup(final String popupID) {
        // An unknown id is ignored silently and fires no event.
        ItemGroup removedPopup = getPopup(popupID);
        if (removedPopup != null) {
            popups.remove(popupID);
            firePopupRemoved(removedPopup);
        }
    }

    public ToolBarGroup getToolBar(final String toolBarID) {
        return toolBars.get(toolBarID);
    }

    public void removeToolBar(final String toolBarID) {
        // Like removePopup, this fires toolBarRemoved only if a toolbar was actually stored under
        // the id.
        ToolBarGroup toolBar = getToolBar(toolBarID);
        if (toolBar != null) {
            toolBars.remove(toolBarID);
            fireToolBarRemoved(toolBar);
        }
    }

    public void addToolBar(final ToolBarGroup toolBar) {
        if (getToolBar(toolBar.getID()) != null) {
            throw new IllegalArgumentException(
                    "ToolBar with " + toolBar.getID() + " id already registered!");
        }
        toolBars.put(toolBar.getID(), toolBar);
        fireToolBarAdded(toolBar);
    }

    @Override
    @SneakyThrows
    public GUIRegistry clone() {
        // @SneakyThrows lets CloneNotSupportedException pass without a throws clause. The id,
        // parent id and name strings are shared with the copy, while the groups are cloned.
        DefaultGUIRegistry result = (DefaultGUIRegistry) super.clone();
        if (menuBar != null) {
            result.menuBar = (ItemGroup) menuBar.clone();
        }
        result.popups = cloneMap(popups);
        result.toolBars = cloneMap(toolBars);

        // The copy starts with no listeners, so changes to it notify nobody until listeners are
        // added.
        result.listenerList = new EventListenerList();
        return result;
    }

    @SneakyThrows
    private static <V extends ItemGroup> Map<String, V> cloneMap(
            final Map<String, V> source) {
        Map<String, V> result = new HashMap<String, V>();
        for (String key : source.keySet()) {
            // Each value is copied with its own clone method and cast back to the map's value
            // type. The keys are kept unchanged.
            result.put(key, (V) source.get(key).clone());
        }
        return result;
    }

    /** Returns the id's of popups which were set to this bean. */
    public String[] getPopupIDs() {
        // The order follows HashMap iteration, not the order in which the popups were added.
        return popups.keySet().toArray(new String[popups.size()]);
    }

    /** Returns the id's of toolbars which were set to this bean. */
    public String[] getToolBarIDs() {
        return toolBars.keySet().toArray(new String[toolBars.size()]);
    }


    /** Fires the 'ToolBarAdded' event of the RegistryListener objects. */
    protected void fireToolBarAdded(final ItemGroup item) {
        // getListeners returns a new array, so a listener added or removed while this loop runs
        // does not change who gets this event. All listeners receive the same event object. The
        // other fire methods below work the same way.
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, item);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].toolBarAdded(e);
        }
    }

    /** Fires the 'ToolBarRemoved' event of the RegistryListener objects. */
    protected void fireToolBarRemoved(final ItemGroup item) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, item);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].toolBarRemoved(e);
        }
    }

    /** Fires the 'MenuBarRemoved' event of the RegistryListener objects. */
    protected void fireMenuBarRemoved(final ItemGroup item) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, item);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].menuBarRemoved(e);
        }
    }

    /** Fires the 'MenuBarAdded' event of the RegistryListener objects. */
    protected void fireMenuBarAdded(final ItemGroup item) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, item);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].menuBarAdded(e);
        }
    }

    /** Fires the 'PopupAdded' event of the RegistryListener objects. */
    protected void firePopupAdded(final ItemGroup item) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, item);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].popupAdded(e);
        }
    }

    /** Fires the 'PopupRemoved' event of the RegistryListener objects. */
    protected void firePopupRemoved(final ItemGroup item) {
        RegistryListener[] listeners = listenerList.getListeners(RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, item);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].popupRemoved(e);
        }
    }

    /** Adds a RegistryListener to this registry. */
    public void addRegistryListener(final RegistryListener listener) {
        // EventListenerList does not check for duplicates, so adding the same listener twice makes
        // it receive each event twice.
        listenerList.add(RegistryListener.class, listener);
    }

    /** Removes a RegistryListener from this registry. */
    public void removeRegistryListener(final RegistryListener listener) {
        listenerList.remove(RegistryListener.class, listener);
    }

    /** Returns the RegistryListener objects of this registry. */
    public RegistryListener[] getRegistryListeners() {
        return listenerList.getListeners(RegistryListener.class);
    }

    /** Returns whether the icons should be large. */
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    public int hashCode() {
        // Only the id feeds the hash. This stays consistent with equals, because registries that
        // are equal always have equal ids.
        return id != null ? id.hashCode() : 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DefaultGUIRegistry)) {
            return false;
        }

        DefaultGUIRegistry other = (DefaultGUIRegistry)obj;
        // Compares the id, parent id, name, menu bar, popup map and toolbar map, each allowing
        // null. The icon flag and the listeners are not compared.
        return (id == other.id || id != null && id.equals(other.id)) &&
               (parentID == other.parentID || parentID != null && parentID.equals(other.parentID)) &&
               (name == other.name || name != null && name.equals(other.name)) &&
               (menuBar == other.menuBar || menuBar != null && menuBar.equals(other.menuBar)) &&
               (popups == other.popups || popups != null && popups.equals(other.popups)) &&
               (toolBars == other.toolBars || toolBars != null && toolBars.equals(other.toolBars));
    }

    /**
     * Sets whether to use large icons and fires a
     * 'useLargeIcons' property change event.
     */
    public void setUseLargeIcons(final boolean largeIcons) {
        // The old value is captured before the assignment so that the event carries both the old
        // and the new value.
        final boolean oldLargeIcons = getUseLargeIcons();
        useLargeIcons = largeIcons;
        firePropertyChange("useLargeIcons", oldLargeIcons, getUseLargeIcons());
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {

        // The stream layout is: id, parent id, name, icon flag, menu-bar presence flag and then
        // the bar, popup count and then key/group pairs, toolbar count and then key/group pairs.
        id = SerialUtils.readString(in);
        parentID = SerialUtils.readString(in);
        name = SerialUtils.readString(in);
        useLargeIcons = in.readBoolean();
        boolean r = in.readBoolean();
        if (r) {
            // Groups are always rebuilt as DefaultItemGroup or DefaultToolbarGroup, since
            // writeExternal accepts only those classes.
            DefaultItemGroup mb = new DefaultItemGroup();
            mb.readExternal(in);
            menuBar = mb;
        }

        // read returns a single byte as an int from 0 to 255, which matches the out.write call
        // used for the count. At end of stream it returns -1, and the loop then does not run.
        int c = in.read();
        for (int i = 0; i < c; ++i) {
            String k = in.readUTF();
            DefaultItemGroup ig = new DefaultItemGroup();
            ig.readExternal(in);
            // The key comes from the stream, not from the group's getID.
            popups.put(k, ig);
        }

        c = in.read();
        for (int i = 0; i < c; ++i) {
            String k = in.readUTF();
            DefaultToolbarGroup tbg = new DefaultToolbarGroup();
            tbg.readExternal(in);
            toolBars.put(k, tbg);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, parentID);
        SerialUtils.writeString(out, name);
        out.writeBoolean(useLargeIcons);

        // The presence flag tells readExternal whether a serialized bar follows.
        out.writeBoolean(menuBar != null);
        // The cast below throws ClassCastException if the menu bar is any ItemGroup other than a
        // DefaultItemGroup.
        if (menuBar != null) {
            ((DefaultItemGroup)menuBar).writeExternal(out);
        }

        // One count byte is followed by, for each entry, its key as modified UTF and then the
        // group's own external form.
        out.write(popups.size());
        for (String k : popups.keySet()) {
            out.writeUTF(k);
            ((DefaultItemGroup)popups.get(k)).writeExternal(out);
        }

        // Written the same way as the popups, but each value must be a DefaultToolbarGroup.
        out.write(toolBars.size());
        for (String k : toolBars.keySet()) {
            out.writeUTF(k);
            ((DefaultToolbarGroup)toolBars.get(k)).writeExternal(out);
        }
    }
}
