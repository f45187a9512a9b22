package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 *  ShortcutSchema tree is used for key bind changes. Each child has parents 
 *  key binds, and the child's own data. For example, you can create a new key bindigs
 *  with this technique and don't operate with existed key binds and provide undo
 *  functionality. A ShortcutSchema is responsible for storing it's own self data, and
 *  does not responsible for communicating with different action keys, however
 *  it can notice the parents events and firing itself events for their childs.
 */

public class ShortcutScheme extends Model {

    private static final long serialVersionUID = 1L;
    /**
     * These constants are not final, so any code can reassign them.
     */
    public static String PROPERTY_ACTIVE = "active";
    public static String PROPERTY_NAME = "name";
    public static String PROPERTY_EDITABLE = "editable";

    private final ShortcutScheme parent;
    private final String id;

    private String name;
    private boolean editable;
    private boolean active;
    
    /**
     * A key mapped to a null command records a local removal that hides the parent's binding; a
     * non-null value is a local binding. Insertion order is kept for getOverridenShortcuts.
     */
    private Map<Shortcut, String> localShortcuts;
    /**
     * Lists only local non-null bindings, keyed by command; an entry is removed when its list
     * becomes empty.
     */
    private Map<String, List<Shortcut>> reverseMapping;

    private EventListenerList listenerList;

    public ShortcutScheme(String id, String name) {
        this(null, id, name);
    }

    /**
     *
     * @param parent baseSchema
     * @param id The schemas identifier
     * @param name The schemas name
     */
    public ShortcutScheme(ShortcutScheme parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;

        localShortcuts = Utils.newLinkedHashMap();
        reverseMapping = Utils.newMap();

        listenerList = new EventListenerList();

        editable = true;

        if (parent != null) {
            // The parent holds only a weak listener, so it does not keep this child alive; parent
            // events are forwarded by handleEvent.
            parent.addShortcutListener(new ParentHandler(this, parent));
        }
    }

    private void checkEditable() throws IllegalStateException {
        if (!isEditable()) {
            throw new IllegalStateException("ShortcutSet is read-only!");
        }
    }

    protected void fireShortcutEvent(ShortcutEvent evt) {
        ShortcutListener listeners[] = listenerList.getListeners(ShortcutListener.class);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].shortcutChanged(evt);
        }
    }

    protected void fireShortcutRemoved(String cmdID, Shortcut sh) {
        fireShortcutEvent(new ShortcutEvent(this, ShortcutEvent.SHORTCUT_REMOVED, cmdID, sh));
    }

    protected void fireShortcutAdded(String cmdID, Shortcut sh) {
        fireShortcutEvent(new ShortcutEvent(this, ShortcutEvent.SHORTCUT_ADDED, cmdID, sh));
    }

    public void addShortcutListener(ShortcutListener sl) {
        listenerList.add(ShortcutListener.class, sl);
    }

    public void removeShortcutListener(ShortcutListener sl) {
        listenerList.remove(ShortcutListener.class, sl);
    }

    public Shortcut[] getOverridenShortcuts() {
        return localShortcuts.keySet().toArray(new Shortcut[localShortcuts.keySet().size()]);
    }

    private boolean isLocallyRemoved(Shortcut shortcut) {
        // True only for an explicit local removal entry, never for a shortcut that is merely
        // undefined locally.
        return isLocallyDefined(shortcut) ? localShortcuts.get(shortcut) == null : false;
    }

    public boolean isLocallyDefined(Shortcut sh) {
        return localShortcuts.containsKey(sh);
    }

    public boolean isCommandLocallyBound(String cmdID) {
        return reverseMapping.containsKey(cmdID);
    }

    public boolean isCommandBound(String commandID) {
        return reverseMapping.containsKey(commandID)
                || (parent != null && parent.isCommandBound(commandID));
    }

    public boolean isOverriden(String commandID) {
        if (parent == null) { //No parent--> no base binding
            return false;
        }
        if (reverseMapping.containsKey(commandID)) {
            // Locally bound --> can manipulate everywhere
            return true;
        }
        // All shortcuts are the same, no local action
        return !Arrays.equals(parent.getShortcuts(commandID), getShortcuts(commandID));
    }

    public void setName(String sName) {
        checkEditable();

        String oldName = getName();
        name = sName;
        firePropertyChange(PROPERTY_NAME, oldName, getName());
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * No checkEditable here, so a read-only scheme can always be made editable again.
     */
    public void setEditable(boolean editable) {
        boolean oldEditable = isEditable();
        this.editable = editable;
        firePropertyChange(PROPERTY_EDITABLE, oldEditable, isEditable());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        boolean oldActive = isActive();
        this.active = active;
        firePropertyChange(PROPERTY_ACTIVE, oldActive, isActive());
    }

    public ShortcutScheme getParent() {
        return parent;
    }

    public String getParentID() {
        return parent != null ? parent.getID() : null;
    }
    
    public String getID() {
        return id;
    }

    public void setShortcut(String commandID, Shortcut sh) {
        checkEditable();

        Shortcut[] oldSh = getShortcuts(commandID);
        for (int i = 0; i < oldSh.length; i++) {
            // Each old shortcut is removed one by one, which leaves a local removal entry for
            // every inherited shortcut.
            removeShortcut(oldSh[i]);
        }
        addShortcut(commandID, sh);
    }

    /**
     * Add a shortcut to the scheme. If the added shortcut is locally deleted
     * and the parent binds it to the same command, the local deletion entry
     * is dropped.
     *
     * @param commandID
     * @param sh
     */
    public void addShortcut(String commandID, Shortcut sh) {
        checkEditable();

        if (commandID == null) {
            // A null command means the shortcut is unbound.
            removeShortcut(sh);
            return;
        }
        // check for overlapping commands
        String oldC = getCommandID(sh);

        if (oldC != null
                && oldC.equals(commandID)) {
            return;
        }
        if (oldC != null
                && !oldC.equals(commandID)) {
            removeShortcut(sh);
        }
        // A local entry is stored only when it differs from the parent's binding; otherwise any
        // local removal entry is dropped so the inherited binding shows through.
        if (parent == null
                || parent.getCommandID(sh) == null
                || !parent.getCommandID(sh).equals(commandID)) {
            // The key is removed first so that put moves the entry to the end of the insertion
            // order.
            localShortcuts.remove(sh);
            localShortcuts.put(sh, commandID);
            addReverseMapping(commandID, sh);

        } else {
            // The shortcut stays in reverseMapping only if an earlier local binding put it there;
            // removeShortcut above has already cleared it.
            localShortcuts.remove(sh);
        }

        fireShortcutAdded(commandID, sh);
    }

    private void addReverseMapping(String commandID, Shortcut sh) {
        List shortcuts = (List) reverseMapping.get(commandID);
        if (shortcuts == null) {
            shortcuts = Utils.newList();
            reverseMapping.put(commandID, shortcuts);
        }
        shortcuts.add(sh);
    }

    private void removeReverseMapping(Shortcut sh, String commandID) {
        List shortcuts = (List) reverseMapping.get(commandID);
        if (shortcuts != null) {
            shortcuts.remove(sh);
            if (shortcuts.isEmpty()) {
                reverseMapping.remove(commandID);
            }
        }
    }

    /**
     * Removes a shortcut from the scheme. The removal is stored locally as an
     * entry without a command, so shortcuts inherited from the parent are
     * hidden as well.
     *
     * @param sh
     */
    public void removeShortcut(Shortcut sh) {
        if (sh == null) {
            return;
        }
        checkEditable();
        String commandID = getCommandID(sh);
        // Shortcuts that are unbound, or already removed locally, produce no entry and no event.
        if (commandID == null) {
            return;
        }


        localShortcuts.remove(sh);
        // The null value makes the removal stick even when the shortcut is inherited from the
        // parent.
        localShortcuts.put(sh, null);
        removeReverseMapping(sh, commandID);

        fireShortcutRemoved(commandID, sh);
    }

    /**
     * Returns the commandID associated with the given shortcut, or null.
     * The scheme may contains a locally overriden reverseMapping, otherwise the parent's
     * reverseMapping is accessed.
     *
     * @param sh
     * @return
     */
    public String getCommandID(Shortcut sh) {
        if (isLocallyDefined(sh)) {
            // A local removal returns null here without asking the parent.
            return localShortcuts.get(sh);
        }
        return parent != null ? parent.getCommandID(sh) : null;
    }

    /**
     * Returns command identifiers bound to shortcuts.
     * 
     * @return command identifiers.
     */
    public String[] getCommandIDs() {
        Set commands = new HashSet();
        Shortcut[] shortcuts = getShortcuts();
        for (int i = 0; i < shortcuts.length; i++) {
            commands.add(getCommandID(shortcuts[i]));
        }
        // Unordered; because getShortcuts excludes removed entries, null is never added.
        return (String[]) commands.toArray(new String[commands.size()]);
    }
    
    /**
     * Returns an array of shortcuts, which should be bound for the scheme. Parent shortcuts
     * are available, however they can be removed from the list
     * @return
     */
    public Shortcut[] getShortcuts() {
        Set shortcuts = new HashSet();
        if (parent != null) {
            Shortcut[] parentShortcuts = parent.getShortcuts();
            for (int i = 0; i < parentShortcuts.length; i++) {
                // Any local entry, whether a binding or a removal, hides the parent's entry for
                // the same shortcut.
                if (!isLocallyDefined(parentShortcuts[i])) {
                    shortcuts.add(parentShortcuts[i]);
                }
            }
        }
        Iterator iter = localShortcuts.keySet().iterator();
        while (iter.hasNext()) {
            Shortcut sh = (Shortcut) iter.next();
            if (!isLocallyRemoved(sh)) {
                shortcuts.add(sh);
            }
        }
        return (Shortcut[]) shortcuts.toArray(new Shortcut[shortcuts.size()]);
    }

    /**
     * Returns an array list of shortcuts bound to command id, specific from this scheme.
     * @return shortcuts bound to the command id including parent's shortcuts
     * 			that are not overriden.
     */
    public Shortcut[] getShortcuts(String commandID) {
        List shortcuts = Utils.newList();
        if (parent != null) {
            Shortcut[] parentShortcuts = parent.getShortcuts(commandID);
            for (int i = 0; i < parentShortcuts.length; i++) {
                if (!isLocallyDefined(parentShortcuts[i])) {
                    shortcuts.add(parentShortcuts[i]);
                }
            }
        }
        if (reverseMapping.containsKey(commandID)) {
            shortcuts.addAll((List) reverseMapping.get(commandID));
        }
        return (Shortcut[]) shortcuts.toArray(new Shortcut[shortcuts.size()]);
    }

    private void handleEvent(ShortcutEvent evt) {
        // Parent changes are forwarded only for shortcuts this scheme does not override, since
        // overridden ones are unaffected.
        if (!isLocallyDefined(evt.getShortcut())) {
            fireShortcutEvent(new ShortcutEvent(this, evt.getType(), evt.getCommandID(), evt.getShortcut()));
        }
    }

    @Override
    public String toString() {
        return "ShortcutScheme[" + id + "]";
    }

    private static class ParentHandler extends AbstractWeakListener implements ShortcutListener {

        private static final long serialVersionUID = 1L;

        public ParentHandler(ShortcutScheme owner, ShortcutScheme parent) {
            super(owner, parent, ShortcutListener.class);
        }

        @Override
        public void shortcutChanged(ShortcutEvent evt) {
            // The target may have been garbage-collected, in which case the event is dropped.
            ShortcutScheme owner = (ShortcutScheme) getTarget();
            if (owner != null) {
                owner.handleEvent(evt);
            }
        }

    }

}
