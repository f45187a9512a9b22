/*
 * Groups the action IDs of an ActionRegistry by category once, at construction, and then serves
 * those groups. Each action that has a category ID is added to that category's list, and the
 * category itself is recorded the first time its ID is seen. Afterwards every list is sorted by
 * action name and the categories by display name, with null names first.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

class CategoryHelper
{
	private Map categoryMap;
	private List categories = new ArrayList();
	private ActionRegistry registry;

	CategoryHelper(ActionRegistry registry)
	{
		categoryMap = new HashMap();
		this.registry = registry;
		init();
		// Sorting has to come after init, because init appends categories in the order in which
		// their first action appears.
		Collections.sort(categories, new CategoryComparator());
	}

	private void init()
	{
		String[] actions = registry.getActionIDs();
		for(int i = 0; i < actions.length; i++) {
			String categoryId = registry.getActionCategoryID(actions[i]);
			if(categoryId != null) {
				getActionIDs(categoryId).add(actions[i]);
			}
		}

		Iterator iter = getCategories().iterator();
		ActionComparator comp = new ActionComparator();
		while(iter.hasNext()) {
			// Actions without a category ID were skipped above, so they appear in no list.
			Collections.sort(getActionIDs((Category)iter.next()), comp);
		}
	}

	List getCategories()
	{
		return categories;
	}

	List getActionIDs(Category category)
	{
		if(category == null) {
			throw new NullPointerException();
		}
		return getActionIDs(category.getID());
	}

	// registers the category on first access
	List getActionIDs(String categoryId)
	{
		if(categoryId == null) {
			throw new NullPointerException();
		}
		// Returns the live list, so any caller that adds to it changes what later calls see;
		// CategoriesModel only reads it.
		List result = (List)categoryMap.get(categoryId);
		if(result == null) {
			result = new ArrayList();
			categories.add(registry.getCategory(categoryId));
			categoryMap.put(categoryId, result);
		}
		return result;
	}

	List convertIDsToActons(List ids)
	{
		if(ids == null) {
			return Collections.EMPTY_LIST;
		}
		List result = new ArrayList(ids.size());
		for(Iterator iter = ids.iterator(); iter.hasNext();) {
			result.add(registry.getAction((String)iter.next()));
		}
		return result;
	}

	private static int compareString(String name1, String name2)
	{
		// Orders null before any string, so null names sort first, and two nulls compare equal.
		if(name1 == null && name2 == null) {
			return 0;
		} else if(name1 == null) {
			return -1;
		} else if(name2 == null) {
			return 1;
		} else {
			return name1.compareTo(name2);
		}
	}

	private class ActionComparator implements Comparator
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			Action a1 = registry.getAction((String)obj1);
			Action a2 = registry.getAction((String)obj2);
			return compareString((String)a1.getValue(Action.NAME), (String)a2.getValue(Action.NAME));
		}
	}

	private class CategoryComparator implements Comparator
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			Category c1 = (Category)obj1;
			Category c2 = (Category)obj2;
			return compareString(c1.getDisplayName(), c2.getDisplayName());
		}
	}
}
