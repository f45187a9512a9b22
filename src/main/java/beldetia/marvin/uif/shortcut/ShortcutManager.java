/*
 * Keeps an ordered registry of ShortcutSchemes by ID and tracks which one is active. A parent must
 * be added before its children, and a scheme that is a parent cannot be removed. The first scheme
 * added while none is active becomes active. clone builds a fresh scheme for every entry and
 * replays each one's local overrides on top of the copied parent, so shortcut edits in the copy do
 * not reach this manager's schemes.
 */
package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.util.Map;

public final class ShortcutManager extends Model implements PublicCloneable<ShortcutManager> {

    public final static String PROPERTY_ACTIVE_SHORTCUT_SET = "activeShortcutSet";
    public final static String PROPERTY_ACTIVE = "active";

    private String activeSetID;
    /**
     * Linked map, so iteration follows registration order; clone and removeShortcutSchema both
     * depend on this.
     */
    private Map<String, ShortcutScheme> schemes;

    public ShortcutManager() {
        schemes = Utils.newLinkedHashMap();
    }

    /**
     * Deactivating first clears the current scheme's active flag and fires the property events
     * before the schemes are dropped.
     */
    public void clear() {
        setActive(null);
        schemes.clear();
    }

    /**
     * Register ShortcutScheme.
     * @param scheme ShortcutScheme
     * @throws NullPointerException Scheme is null
     * @throws IllegalArgumentException, if the ShortcutSchema is already registered
     *                                      or its parent is not registered previously.
     */
    public void addShortcutScheme(ShortcutScheme scheme) {
        if (scheme == null) {
            throw new NullPointerException("Scheme cannot be null!");
        }
        if (schemes.containsKey(scheme.getID())) {
            throw new IllegalArgumentException("ShortcutSchema with " + scheme.getID() + " id already registered!");
        }

        if (scheme.getParent() != null) {
            // The parent is checked by ID; this keeps every parent registered ahead of its
            // children.
            if (!hasShortcutSchema(scheme.getParent().getID())) {
                throw new IllegalArgumentException("Missing parent schema for schema " + scheme.getID() + "!");
            }
        }

        schemes.put(scheme.getID(), scheme);
        if (activeSetID == null) {
            setActive(scheme.getID());
        }
    }

    public boolean canRemove(ShortcutScheme scheme) {
        return scheme.isEditable() 
                && hasShortcutSchema(scheme.getID()) 
                && !isParent(scheme.getID()) 
                && schemes.size() > 1;
    }

    /**
     * Remove ShortcutScheme
     * @param id scheme ID
     * @throws NullPointerException schemeID is null
     * @throws IllegalArgumentException If scheme has registered child scheme.
     */
    public void removeShortcutSchema(String id) {
        if (id == null) {
            throw new NullPointerException("Id cannot be null!");
        }
        // Unknown IDs are ignored rather than reported.
        if (!hasShortcutSchema(id)) {
            return;
        }
        if (isParent(id)) {
            throw new IllegalArgumentException("Cannot delete a parent schema!");
        }
        schemes.remove(id);
        // Removing the active scheme makes the earliest remaining scheme active, or none if the
        // map is empty. For example, with A, B and C registered and B active, removing B makes A
        // active.
        if (activeSetID != null && activeSetID.equals(id)) {
            String sch = null;
            if (!schemes.isEmpty()) {
                sch = schemes.keySet().iterator().next();
            }
            setActive(sch);
        }
    }

    private boolean isParent(String schemeID) {
        ShortcutScheme scheme = getShortcutScheme(schemeID);
        if (scheme == null) {
            return false;
        }

        for (ShortcutScheme sc : schemes.values()) {
            if (scheme.equals(sc.getParent())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasShortcutSchema(String id) {
        return schemes.containsKey(id);
    }

    public String[] getShortcutSchemaIDs() {
        return schemes.keySet().toArray(new String[schemes.keySet().size()]);
    }

    public ShortcutScheme[] getShortcutSchemes() {
        return schemes.values().toArray(new ShortcutScheme[schemes.values().size()]);
    }

    public ShortcutScheme getActiveShortcutScheme() {
        return getShortcutScheme(activeSetID);
    }

    public ShortcutScheme getShortcutScheme(String id) {
        if (id == null) {
            return null;
        }
        return schemes.get(id);
    }

    public void setActive(String id) {
        // An unregistered non-null ID is ignored, and so is the current ID; null deactivates the
        // current scheme.
        if (id != null && !hasShortcutSchema(id)) {
            return;
        }

        if (Utils.equals(id, activeSetID)) {
            return;
        }

        String oldID = this.activeSetID;
        // The old scheme is read before activeSetID changes, so both events can report the
        // previous value.
        ShortcutScheme oldS = getActiveShortcutScheme();
        if (oldS != null) {
            oldS.setActive(false);
        }
        activeSetID = id;
        if (getActiveShortcutScheme() != null) {
            getActiveShortcutScheme().setActive(true);
        }
        
        // PROPERTY_ACTIVE carries the old and new IDs, and PROPERTY_ACTIVE_SHORTCUT_SET carries
        // the old and new scheme objects.
        firePropertyChange(PROPERTY_ACTIVE, oldID, getActive());
        firePropertyChange(PROPERTY_ACTIVE_SHORTCUT_SET, oldS, getActiveShortcutScheme());
    }

    public String getActive() {
        return activeSetID;
    }

    /**
     * This method creates a new ShortcutManager whose shortcuts are bound 
     * to the same commands as in the original one. Changes can then be made
     * on the new ShortcutManager only, for example in ShortcutEditor.
     *
     * @return ShortcutManager
     */
    @Override
    public ShortcutManager clone() {
        // super.clone copies fields shallowly, so the scheme map is replaced before any scheme is
        // added to the copy.
        ShortcutManager res = (ShortcutManager) super.clone();
        res.schemes = Utils.newLinkedHashMap();
        for (ShortcutScheme scheme : this.schemes.values()) {
            // The parent is looked up among the schemes already copied into res. Registration
            // order puts parents first, so this finds the copy and not the original. Each copy
            // starts out editable.
            ShortcutScheme newScheme = new ShortcutScheme(res.getShortcutScheme(scheme.getParentID()),
                    scheme.getID(), scheme.getName());
            //copy overriden Shortcuts
            for (Shortcut sh : scheme.getOverridenShortcuts()) {
                // An entry with a command is copied as a binding. A null entry marks a local
                // removal; removeShortcut records it again only when the copied parent still binds
                // that shortcut.
                if (scheme.getCommandID(sh) != null) {
                    newScheme.addShortcut(scheme.getCommandID(sh), sh);
                } else { //scheme.isLocallyRemoved(sh)
                    newScheme.removeShortcut(sh);
                }
            }
            res.addShortcutScheme(newScheme);
        }

        res.setActive(activeSetID);

        return res;
    }

}
