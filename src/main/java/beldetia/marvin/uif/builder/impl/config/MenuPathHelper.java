/*
 * Resolves slash-separated paths to items in a GUIRegistry. The first segment picks the root:
 * "menubar" for the menu bar, or "popup" and "toolbar" with the second segment naming the group.
 * Each remaining segment is looked up by id inside the previous group. For example,
 * "toolbar/main/save" finds toolbar "main" and then its item "save".
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

class MenuPathHelper {

	public static final String ROOT_PATH = "";
	public static final String MENUBAR_PATH = "menubar";
	public static final String POPUP_PATH = "popup";
	public static final String TOOLBAR_PATH = "toolbar";

	private MenuPathHelper() {
	}

	public static boolean isMenubar(String path) {
		return MENUBAR_PATH.equals(path);
	}

	public static boolean isToolBar(String path) {
		return isTopLevelGroup(TOOLBAR_PATH, path);
	}

	public static boolean isPopup(String path) {
		return isTopLevelGroup(POPUP_PATH, path);
	}

	/**
	 * Example: "popup/edit" gives id "popup" and group "edit" with no further child, so it is
	 * true; "popup/edit/cut" and "popup" alone are false.
	 */
	private static boolean isTopLevelGroup(String groupPath, String path) {
		String id = getID(path);
		String groupID = getChildPath(path);
		return groupPath.equals(id) && groupID != null && getChildPath(groupID) == null;
	}
	
	public static ItemGroup findGroup(GUIRegistry registry, String path) {
		Item item = findItem(registry, path);
		if (item instanceof ItemGroup) {
			return (ItemGroup) item;
		}
		return null;
	}
	
	/**
	 * The path must not be null, since id.equals would then be called on null. "menubar" alone has
	 * no child path, so find returns the menu bar group itself.
	 */
	public static Item findItem(GUIRegistry registry, String path) {
		String id = getID(path);
		String groupPath = getChildPath(path);
		if (id.equals(MENUBAR_PATH)) {
			return find(registry.getMenuBar(), groupPath);
		}
		String groupID = getID(groupPath);
		if (id.equals(POPUP_PATH)) {
			return find(registry.getPopup(groupID), getChildPath(groupPath));
		}
		if (id.equals(TOOLBAR_PATH)) {
			return find(registry.getToolBar(groupID), getChildPath(groupPath));
		}
		return null;
	}
	
	/**
	 * Recursive descent: a null or empty path means the current group is the target. A missing
	 * item, or a non-group met before the last segment, ends the walk with null.
	 */
	private static Item find(ItemGroup group, String path) {
		if (group == null) {
			return null;
		}
		if (path == null || path.length() == 0) {
			return group;
		}
		String id = getID(path);
		String child = getChildPath(path);
		Item item = group.getItem(id);
		if (child == null) {
			return item;
		}
		if (item instanceof ItemGroup) {
			return find((ItemGroup) item, child);
		}
		return null;
	}

	/**
	 * Get the identifiers (separated by slashes) from a menu item path.
	 * From Header/Export 		ID is: Header
	 */
	private static String getID(String path) {
		if (path == null) {
			return null;
		}
		int index = path.indexOf('/');
		if (index != -1) {
			return path.substring(0, index);
		}
		return path;
	}

	/**
	 * Get rest of identifier string from a menu item path,
	 * from Header/Export it removes Header/ 		ID is: Export
	 */
	private static String getChildPath(String path) {
		if (path == null) {
			return null;
		}
		int index = path.indexOf('/');
		if (index != -1) {
			return path.substring(index + 1);
		}
		// No slash means there is no child path; null, not an empty string, marks the last
		// segment.
		return null;
	}	
	
}
