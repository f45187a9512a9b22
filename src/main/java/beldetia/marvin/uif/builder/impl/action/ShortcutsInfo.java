/*
 * Captures keyboard shortcut schemes, the key bindings each scheme overrides, and the id of the
 * active scheme, so they can be merged, serialized and replayed onto a ShortcutManager. The
 * manager constructor turns each scheme into a SchemeInfo record holding id, parent id and name.
 * It turns each overridden KeyboardShortcut into a ShortcutInfo holding the keystroke as text, the
 * command id and the owning scheme id. installShortcuts replays these in a fixed order: schemes
 * first so that bindings can find their scheme by id, then bindings, then the active scheme.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.shortcut.ShortcutUtil;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.KeyStroke;

public class ShortcutsInfo implements Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * Kept in insertion order; installShortcuts looks up a parent in the manager, so a parent that
	 * only this list adds must appear before its children.
	 */
	private List<SchemeInfo> schemes;
	private List<ShortcutInfo> shortcuts;
	private String active;

	public ShortcutsInfo() {
		schemes = new ArrayList<SchemeInfo>(3);
		shortcuts = new ArrayList<ShortcutInfo>(10);
	}
	public ShortcutsInfo(ShortcutManager manager) {
		this();
		
		ShortcutScheme[] schemeArray = manager.getShortcutSchemes();
		for (int i = 0; i < schemeArray.length; i++) {
			addScheme(new SchemeInfo(schemeArray[i].getID(), schemeArray[i].getParentID(), schemeArray[i].getName()));
		}

		// A second pass runs after every scheme has been recorded, so the scheme list is complete
		// before any binding is added.
		for (int i = 0; i < schemeArray.length; i++) {
			Shortcut [] sca = schemeArray[i].getOverridenShortcuts();
			for (int j = 0; j < sca.length; j++) {
				// Only keyboard shortcuts are captured; any other Shortcut kind is left out of the
				// snapshot.
				if (sca[j] instanceof KeyboardShortcut) {
					KeyboardShortcut ksc = (KeyboardShortcut) sca[j];
					final ShortcutInfo ni = new ShortcutInfo(
						ShortcutUtil.keyToString(ksc.getKeyStroke()), 
						schemeArray[i].getCommandID(sca[j]),
						schemeArray[i].getID() 
					);
					addShortcut(ni);
				}
			}
		}

		setActive(manager.getActive());
	}
	
	/**
	 * Appends the other info's schemes and bindings after the existing ones without checking for
	 * duplicates; the other info's active id is not copied.
	 */
	public void add(ShortcutsInfo info) {
		SchemeInfo[] schemeArray = info.getSchemes();
		for (int i = 0; i < schemeArray.length; i++) {
			addScheme(schemeArray[i]);
		}
		ShortcutInfo[] infoArray = info.getShortcuts();
		for (int i = 0; i < infoArray.length; i++) {
			addShortcut(infoArray[i]);
		}
	}
	
	/**
	 * Builds a new array on each call, so changing the array does not change this info.
	 */
	public SchemeInfo[] getSchemes() {
		return schemes.toArray(new SchemeInfo[schemes.size()]);
	}
	
	public void addScheme(SchemeInfo info) {
		schemes.add(info);
	}
	
	public ShortcutInfo[] getShortcuts() {
		return shortcuts.toArray(new ShortcutInfo[shortcuts.size()]);
	}
	
	public void addShortcut(ShortcutInfo info) {
		shortcuts.add(info);
	}
	
	public String getActive() {
		return active;
	}
	
	public void setActive(String active) {
		this.active = active;
	}
	
	public void installShortcuts(final ShortcutManager manager) {
		for (final SchemeInfo schemeInfo : schemes) {
			// A scheme marked deleted is removed from the manager and none of its other data is
			// applied.
			if (schemeInfo.isDeleted()) {
				manager.removeShortcutSchema(schemeInfo.getId());
				continue;
			}
			
			ShortcutScheme parent = null;
			// A parent id that the manager cannot resolve skips the whole scheme with a message;
			// unless the manager already has that scheme, its bindings then fail the lookup below
			// too.
			if (schemeInfo.getParentID() != null) {
				parent = manager.getShortcutScheme(schemeInfo.getParentID());
				if (parent == null) {
					System.err.println("Missing parent scheme for " + schemeInfo.getId());
					continue;
				}
			}
			if (!manager.hasShortcutSchema(schemeInfo.getId())) {
				manager.addShortcutScheme(new ShortcutScheme(parent, 
					schemeInfo.getId(), schemeInfo.getDisplayName()));
			} else if (schemeInfo.getDisplayName() != null) {
				manager.getShortcutScheme(schemeInfo.getId()).setName(schemeInfo.getDisplayName());
			}
		}
		
		for (final ShortcutInfo keyInfo : shortcuts) {
			final KeyStroke keyStroke = ShortcutUtil.stringToKey(keyInfo.getKeyStroke());
			// Text that ShortcutUtil cannot parse into a KeyStroke drops just that binding.
			if (keyStroke == null) {
				System.err.println("Invalid shortcut keystroke: " + keyInfo.getKeyStroke());
				continue;
			}
			final ShortcutScheme scheme = manager.getShortcutScheme(keyInfo.getSchemeID());
			if (scheme == null) {
				System.err.println("Missing scheme " + keyInfo.getSchemeID() + " for key " + keyInfo.getKeyStroke());
				continue;
			}
			scheme.addShortcut(keyInfo.getCommandID(), new KeyboardShortcut(keyStroke));
		}
		
		// A null active id leaves the manager's current active scheme in place.
		if (active != null) {
			manager.setActive(active);
		}
	}
	
	/**
	 * Hashes only the shortcut list; equals also compares that list, so equal infos always share a
	 * hash.
	 */
	public int hashCode() {
		return shortcuts.hashCode();
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof ShortcutsInfo)) {
			return false;
		}
		final ShortcutsInfo other = (ShortcutsInfo) o;
		return (shortcuts.equals(other.shortcuts) && schemes.equals(other.schemes)
			&& (active == other.active || (active != null && active.equals(other.active))));
	}

    /**
     * Reads in the order writeExternal writes: active id, then a count and that many scheme
     * records, then a count and that many binding records. Records are appended to the lists the
     * no-argument constructor created.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        active = SerialUtils.readString(in);
        final int len1 = in.readInt();
        for (int i = 0; i < len1; ++i) {
        	SchemeInfo si = new SchemeInfo();
        	si.readExternal(in);
        	schemes.add(si);
        }
        final int len2 = in.readInt();
        for (int i = 0; i < len2; ++i) {
        	ShortcutInfo si = new ShortcutInfo();
        	si.readExternal(in);
        	shortcuts.add(si);
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, active);
        out.writeInt(schemes.size());
        for (final Iterator<SchemeInfo> it = schemes.iterator(); it.hasNext();) {
        	final SchemeInfo si = it.next();
        	si.writeExternal(out);
        }
        out.writeInt(shortcuts.size());
        for (final Iterator<ShortcutInfo> it = shortcuts.iterator(); it.hasNext();) {
        	final ShortcutInfo si = it.next();
        	si.writeExternal(out);
        }
    }

}
