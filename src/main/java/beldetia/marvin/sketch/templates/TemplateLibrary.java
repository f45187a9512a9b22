/*
 * Holds the application-wide ordered list of template set locations and tracks, by index, which
 * entry is the user's own "My Templates" set. Callers add, replace, swap, sort and remove
 * locations. Each structural change clears the lazily built list of TemplateSet objects and
 * notifies listeners, which are held through weak references. The My Templates operations act only
 * when the static enable flag is on and the environment is not untrusted; they rewrite that set's
 * templates and save them. A single instance is created lazily through a holder class, and its
 * constructor calls init.
 */
package beldetia.marvin.sketch.templates;

import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateLibrary {

	/**
	 * Ordered locations. Positions in this list are the indexes passed to listeners and stored in
	 * myTemplatesIndex.
	 */
	private ArrayList<TemplateSetLocation> templateSetLocations;
	/**
	 * Cache of each location's TemplateSet, in the same order. It is null until getTemplateSets
	 * builds it, and init and fireTemplateStructureChanged reset it to null.
	 */
	private ArrayList<TemplateSet> templateSets = null;
	/**
	 * Position of the My Templates location, or -1 until one is added or setMyTemplatesProperty
	 * reserves a position.
	 */
	private int myTemplatesIndex = -1;
	/**
	 * Set when an added My Templates location is a valid template set; once set,
	 * setMyTemplatesProperty does nothing.
	 */
	private boolean myTemplatesFound = false;
	/**
	 * Listeners are held weakly, so registering one does not keep it alive. Cleared references are
	 * queued on queue and purged by clearListeners.
	 */
	private List<WeakReference<TemplateLibraryListener>> listenerList;
	private ReferenceQueue<TemplateLibraryListener> queue;

	/**
	 * Exceptions from init are printed rather than thrown, so getInstance still returns an
	 * instance.
	 */
	private TemplateLibrary() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the locations, the listener list and the queue with empty ones, so registered
	 * listeners are dropped too. myTemplatesIndex and myTemplatesFound keep their values.
	 */
	public void clear() {
		init();
	}

	public int getTemplateSetCount() {
		return templateSetLocations.size();
	}

	public TemplateSet getTemplateSet(int i) {
		assert i < templateSetLocations.size();
		assert i >= 0;
		return templateSetLocations.get(i).getTemplateSet();
	}

	private boolean containsLocation(String name, String location) {
		for (int i = 0; i < templateSetLocations.size(); ++i) {
			if (templateSetLocations.get(i).getName().equals(name)
					&& templateSetLocations.get(i).getLocation().equals(location)) {
				return true;
			}
		}
		return false;
	}

	public TemplateSetLocation getTemplateSetLocation(String name) {
		for (int i = 0; i < templateSetLocations.size(); ++i) {
			if (templateSetLocations.get(i).getName().equals(name)) {
				return templateSetLocations.get(i);
			}
		}
		return null;
	}

	/**
	 * Matches each location string against the set's identifier and returns the first match.
	 */
	public TemplateSetLocation getTemplateSetLocation(TemplateSet ts) {
		for (int i = 0; i < templateSetLocations.size(); ++i) {
			if (templateSetLocations.get(i).getLocation().equals(ts.getIdentifier())) {
				return templateSetLocations.get(i);
			}
		}
		return null;
	}

	public int getTemplateSetLocationIndex(TemplateSet ts) {
		for (int i = 0; i < templateSetLocations.size(); ++i) {
			if (templateSetLocations.get(i).getLocation().equals(ts.getIdentifier())) {
				return i;
			}
		}
		return -1;
	}

	public TemplateSetLocation getTemplateSetLocation(int i) {
		return templateSetLocations.get(i);
	}

	/**
	 * Swaps the entries at from and to and updates each entry's stored index. It then re-finds My
	 * Templates, which may have been one of the two: swapping 0 and 2 with My Templates at 2 moves
	 * myTemplatesIndex to 0.
	 */
	public void replaceTemplateSets(int from, int to) {
		TemplateSetLocation tFrom = getTemplateSetLocation(from);
		TemplateSetLocation tTo = getTemplateSetLocation(to);
		templateSetLocations.set(from, tTo);
		templateSetLocations.set(to, tFrom);
		tFrom.setIndex(to);
		tTo.setIndex(from);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}

	/**
	 * An index at or past the end appends the new location. Any other index replaces the entry at
	 * that position.
	 */
	public void setTemplateSet(int index, String name, String location) {
		TemplateSetLocation templateSetLocation = new TemplateSetLocation(name, location);
		templateSetLocation.setIndex(index);
		if (index >= getTemplateSetCount()) {
			templateSetLocations.add(templateSetLocation);
			if (templateSets != null) {
				templateSets.add(templateSetLocation.getTemplateSet());
			}
		} else {
			// Replacing the My Templates slot first moves My Templates to the end so it is kept.
			// With 3 entries and My Templates at 1, it is appended as entry 3, entry 1 becomes the
			// new location, and myTemplatesIndex becomes 3.
			if (index == myTemplatesIndex) {
				templateSetLocations.add(templateSetLocations.get(myTemplatesIndex));
				templateSetLocations.set(index, templateSetLocation);
				myTemplatesIndex = getTemplateSetCount() - 1;
				if (templateSets != null) {
					templateSets.set(index, templateSetLocation.getTemplateSet());
					templateSets.add(getMyTemplates());
				}
			} else {
				templateSetLocations.set(index, templateSetLocation);
				if (templateSets != null) {
					templateSets.set(index, templateSetLocation.getTemplateSet());
				}
			}
		}
		fireTemplateSetChanged(index);
	}

	/**
	 * Built once from the locations and reused until a structural change or init resets it.
	 * Callers receive the cached list itself.
	 */
	public ArrayList<TemplateSet> getTemplateSets() {
		if (templateSets == null) {
			templateSets = new ArrayList<TemplateSet>();
			for (TemplateSetLocation tsl: templateSetLocations){
				templateSets.add(tsl.getTemplateSet());
			}
		}
		return templateSets;
	}

	private void init() {
		templateSetLocations = new ArrayList<TemplateSetLocation>();
		listenerList = new CopyOnWriteArrayList<WeakReference<TemplateLibraryListener>>();
		queue = new ReferenceQueue<TemplateLibraryListener>();
		templateSets = null;
	}

	/**
	 * Does nothing while My Templates is disabled. Otherwise it replaces the set's templates and,
	 * when save is true, saves them; an IOException from the save is only printed.
	 */
	public void setMyTemplates(ArrayList<Template> mytemp, boolean save) {
		if (!isMyTemplatesEnabled()) {
			return;
		}
		getMyTemplatesSet().setTemplates(mytemp);
		if (!save) {
			return;
		}
		try {
			getMyTemplatesSet().save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isMyTemplatesEnabled() {
		return TemplateHandler.myTemplatesEnabled && !Environment.UNTRUSTED;
	}

	/**
	 * Acts only when no valid My Templates location was found. If no index exists yet, it reserves
	 * the next position, then loads the templates converted from the text and saves them.
	 */
	public void setMyTemplatesProperty(String templateFromProperty) {
		if (!myTemplatesFound) {
			if (myTemplatesIndex == -1) {
				myTemplatesIndex = templateSetLocations.size();
			}
			setMyTemplates(TemplateSetLocation.convertToTemplates(templateFromProperty), true);
		}
	}

	/**
	 * Wraps the molecule as an editable template and appends it to the My Templates list. It then
	 * saves the list and notifies listeners for the My Templates index.
	 */
	public void addToMyTemplates(Molecule molecule) {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		Template template = Template.createTemplate(molecule);
		template.setEditable(true);
		templates.add(template);
		setMyTemplates(templates, true);
		fireTemplateSetChanged(myTemplatesIndex);
	}

	public void removeMyTemplate(Template tsi) {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		// Saves and notifies only if the template was in the list. Template does not override
		// equals, so only the same instance matches.
		if (templates.remove(tsi)) {
			setMyTemplates(templates, true);
			fireTemplateSetChanged(myTemplatesIndex);
		}
	}

	/**
	 * Writes the current My Templates list back unchanged, then saves it and notifies listeners.
	 */
	public void resetMyTemplates() {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		setMyTemplates(getMyTemplates().getTemplates(), true);
		fireTemplateSetChanged(myTemplatesIndex);
	}

	/**
	 * Returns null while My Templates is disabled; otherwise it returns the entry at
	 * myTemplatesIndex, which must lie inside the list.
	 */
	public TemplateSetLocation getMyTemplatesSet() {
		if(!isMyTemplatesEnabled()) {
			return null;
		}
		return templateSetLocations.get(myTemplatesIndex);
	}

	public int getMyTemplatesIdentifier() {
		return myTemplatesIndex;
	}

	public TemplateSet getMyTemplates() {
		TemplateSetLocation ts = getMyTemplatesSet();
		if (ts != null) {
			return ts.getTemplateSet();
		}
		return null;
	}

	/**
	 * Puts a new TemplateSetLocation with the same name and location in place of the old one and
	 * announces a structural change. The set must be in the list, because an index of -1 makes get
	 * throw.
	 */
	public void refreshTemplates(TemplateSet ts) {
		int index = getTemplateSetLocationIndex(ts);
		TemplateSetLocation tsl = templateSetLocations.get(index);
		TemplateSetLocation ntsl = new TemplateSetLocation(tsl.getName(), tsl.getLocation());
		templateSetLocations.set(index, ntsl);
		fireTemplateStructureChanged();
	}

	/**
	 * Notifies each listener that is still reachable. The copy-on-write list lets iteration run
	 * while listeners are added or removed.
	 */
	private void fireTemplateSetChanged(final int index) {
		for (WeakReference<TemplateLibraryListener> templateLibraryListener : listenerList) {
			TemplateLibraryListener tml = templateLibraryListener.get();
			if (tml != null) {
				tml.templateSetChanged(index);
			}
		}
	}

	/**
	 * Clears the TemplateSet cache before notifying, so listeners that call getTemplateSets see
	 * the new order.
	 */
	private void fireTemplateStructureChanged() {
		templateSets = null;
		for (WeakReference<TemplateLibraryListener> templateLibraryListener : listenerList) {
			TemplateLibraryListener tml = templateLibraryListener.get();
			if (tml != null) {
				tml.templateSetStructureChanged();
			}
		}
	}

	public void addTemplateLibraryListener(TemplateLibraryListener tll) {
		if (tll == null)
			return;
		// Each add purges listeners that have already been collected. Adding the same listener
		// twice stores it twice.
		listenerList.add(new WeakReference<TemplateLibraryListener>(tll, queue));
		clearListeners();
	}

	public void removeTemplateLibraryListener(TemplateLibraryListener tll) {
		if (tll == null)
			return;
		// Searches from the end and removes only the newest registration of the listener.
		synchronized (listenerList) {
			for (int i = listenerList.size() - 1; i >= 0; i--) {
				if (listenerList.get(i).get() == tll) {
					listenerList.remove(i);
					break;
				}
			}
		}
		clearListeners();
	}

	/**
	 * Ignores a repeated name-and-location pair. A set named exactly "My Templates" becomes the My
	 * Templates entry and is marked editable; it counts as found only if it is a valid template
	 * set.
	 */
	public void addCustomTemplateSet(String name, String location, int ind) {
		if (containsLocation(name, location)) {
			return;
		}
		TemplateSetLocation tsli = new TemplateSetLocation(name, location);
		tsli.setIndex(ind);
		templateSetLocations.add(tsli);
		if ("My Templates".equals(name)) {
			myTemplatesIndex = templateSetLocations.size() - 1;
			tsli.setEditable(true);
			if (tsli.isValidTemplateSet()) {
				myTemplatesFound = true;
			}
		}
		fireTemplateStructureChanged();
	}

	/**
	 * Orders the locations by their natural ordering, then re-finds My Templates. Listeners are
	 * not notified.
	 */
	public void sortTemplateSets() {
		Collections.sort(templateSetLocations);
		fixMyTemplatesIndex();
	}

	/**
	 * Points myTemplatesIndex at the first location named "My Templates". If there is none, the
	 * old index is kept.
	 */
	private void fixMyTemplatesIndex() {
		if (!isMyTemplatesEnabled()) {
			return;
		}
		for (int i = 0; i < templateSetLocations.size(); ++i) {
			if ("My Templates".equals(templateSetLocations.get(i).getName())) {
				myTemplatesIndex = i;
				return;
			}
		}
	}

	/**
	 * Looks up the location by the set's name, not by its identifier.
	 */
	public void removeTemplateSet(TemplateSet ts) {
		TemplateSetLocation tLoc = getTemplateSetLocation(ts.getName());
		templateSetLocations.remove(tLoc);
		fireTemplateStructureChanged();
	}

	/**
	 * Listeners receive the removed index, then a structural change. myTemplatesIndex is not
	 * adjusted.
	 */
	public void removeTemplateSet(int i) {
		templateSetLocations.remove(i);
		fireTemplateSetChanged(i);
		fireTemplateStructureChanged();
	}

	/**
	 * Removes list entries whose listeners have been garbage collected, as reported by the
	 * reference queue.
	 */
	private void clearListeners() {
		Reference<? extends TemplateLibraryListener> item;
		while ((item = queue.poll()) != null) {
			listenerList.remove(item);
		}
	}

	public static TemplateLibrary getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Holder class, so the instance is created on the first getInstance call, with class
	 * initialization guarding its creation.
	 */
	private static class SingletonHolder {
		public static final TemplateLibrary INSTANCE = new TemplateLibrary();
	}
}
