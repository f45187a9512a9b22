/*
 * Adds a list of items to the GUI registry at the place its path names. An empty path makes the
 * first item the menu bar, and "popup" or "toolbar" registers each suitable item as a top-level
 * popup or toolbar. Any other path is resolved to a group by MenuPathHelper, and the items are
 * inserted at the group's start or end depending on the anchor.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AddConfigurationEntry implements ConfigurationEntry, Externalizable {

	private static final long serialVersionUID = 0;

	/**
	 * Only "start" changes placement; "end", null or any other anchor appends.
	 */
	public static final String ANCHOR_START_VALUE = "start";
	public static final String ANCHOR_END_VALUE = "end";

	private String path;
	private List<Item> items;
	private String anchor;

	public AddConfigurationEntry() {
	}
	
	public AddConfigurationEntry(String groupPath, String anchor) {
		this(groupPath, new ArrayList<Item>(), anchor);
	}

	public AddConfigurationEntry(String groupPath, List<Item> items) {
		this(groupPath, items, null);
	}
	
	public AddConfigurationEntry(String groupPath, List<Item> items, String anchor) {
		this.path = groupPath;
		// Copies the list so later changes to the caller's list do not reach this entry.
		this.items = new ArrayList<Item>(items);
		this.anchor = anchor;
	}
	
	public void apply(GUIRegistry registry) {
		// An empty entry only prints a message and changes nothing. The path must be non-null from
		// here on, because its length is read.
		if (items.isEmpty()) {
			System.err.println("Empty <add> configuration entry for.");
			return;
		}

		if (path.length() == 0) {
			setMenuBar(registry);
		} else if (MenuPathHelper.POPUP_PATH.equals(path)) {
			addPopups(registry);
		} else if (MenuPathHelper.TOOLBAR_PATH.equals(path)) {
			addToolBars(registry);
		} else {
			// An unresolved path yields null, which addToGroup ignores.
			ItemGroup group = MenuPathHelper.findGroup(registry, path);
			addToGroup(group);
		}
	}

	public String getPath() {
		return path;
	}
	
	public List<Item> getItems() {
		return Collections.unmodifiableList(items);
	}

	public void addAll(Collection<Item> c) {
		this.items.addAll(c);
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public String getAnchor() {
		return anchor;
	}
	
	private void addToGroup(ItemGroup group) {
		if (group == null) {
			// missing path
			return;
		}

		// items go to the end of the group unless anchored at the start
		int baseIdx = isAppend() ? group.getItemCount(): 0;
		// Each item goes to baseIdx + i so the list keeps its order: with 3 items already in the
		// group, two new items land at 3 and 4 when appending, or at 0 and 1 when anchored at the
		// start.
		for (int i = 0; i < items.size(); i++) {
			group.add(items.get(i), baseIdx + i);
		}
	}
	
	private void addPopups(GUIRegistry registry) {
		for (Item item: items) {
			// Items that are not groups are skipped without a message; the toolbar branch below
			// likewise skips anything that is not a ToolBarGroup.
			if (!(item instanceof ItemGroup)) {
				continue;
			}
			registry.addPopup((ItemGroup) item);
		}
	}

	private void addToolBars(GUIRegistry registry) {
		for (Item item: items) {
			if (!(item instanceof ToolBarGroup)) {
				continue;
			}
			registry.addToolBar((ToolBarGroup) item);
		}
	}
	
	private void setMenuBar(GUIRegistry registry) {
		// The first item always exists here because apply returns early on an empty list. Any
		// later items are ignored, as is a first item that is not a group.
		Item item0 = items.get(0);
		if (item0 instanceof ItemGroup) {
			registry.setMenuBar((ItemGroup) item0);
		}
	}
	
	private boolean isAppend() {
		return !ANCHOR_START_VALUE.equals(anchor);
	}
	
	/**
	 * Hashes only the path; equals compares path, anchor and items, so equal entries share a hash.
	 */
	public int hashCode() {
		return path != null ? path.hashCode() : 0;
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof AddConfigurationEntry)) {
			return false;
		}
		AddConfigurationEntry other = (AddConfigurationEntry) o;
		return ((path == other.path || path != null && path.equals(other.path)) && 
				(anchor == other.anchor || anchor != null && anchor.equals(other.anchor)) &&
				(items == other.items || items != null && items.equals(other.items)));
	}

    /**
     * Fields are read in the same order writeExternal writes them: path, anchor, items.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        path = SerialUtils.readString(in);
        anchor = SerialUtils.readString(in);
        items = SerialUtils.readList(in, Item.class);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, path);
        SerialUtils.writeString(out, anchor);
        SerialUtils.writeCollection(out, items);
    }

}
