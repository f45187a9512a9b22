/*
 * Describes one template set: its identifier, name, location and flags, plus a list of child sets.
 * Templates are imported from the location on first request and cached until unload. Sets marked
 * as not containing templates act as folders that getTemplateSet searches into.
 */
package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

public class TemplateSet {
	private String name;
	private String location;
	private String identifier;
	/**
	 * When false, getTemplates returns an empty list and getTemplateSet descends into this set's
	 * children.
	 */
	private boolean containsTemplates = true;
	private boolean editable = false;
	private ArrayList<Template> templates = null;
	private ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();

	public TemplateSet(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isContainsTemplates() {
		return containsTemplates;
	}

	public void setContainsTemplates(boolean containsTemplates) {
		this.containsTemplates = containsTemplates;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public ArrayList<Template> getTemplates() {
		return getTemplates(Integer.MAX_VALUE);
	}

	/**
	 * Loads only once, so max affects only the first load, and later calls with a different max
	 * return the cached list. When the set is editable, the loaded templates are marked editable
	 * too.
	 */
	public synchronized ArrayList<Template> getTemplates(int max) {
		if (templates == null) {
			if (containsTemplates) {
				templates = TemplateSetLocation.importTemplates(location, max);
			} else {
				templates = new ArrayList<Template>();
			}
			if (editable) {
				for (Template tsi : templates) {
					tsi.setEditable(this.editable);
				}
			}
		}
		return templates;
	}

	public ArrayList<TemplateSet> getTemplateSets() {
		return templateSets;
	}

	
	/**
	 * Depth-first search by location. A folder's children are searched before the folder's own
	 * location is compared, and the first match wins.
	 */
	public TemplateSet getTemplateSet(String path) {
		TemplateSet ts;

		for (int i = 0; i < templateSets.size(); i++) {
			ts = templateSets.get(i);

			if (!ts.containsTemplates) {
				TemplateSet found = ts.getTemplateSet(path);
				if (found != null) {
					return found;
				}
			}
			if (path.equals(ts.getLocation())) {
				return ts;
			}
		}
		return null;
	}

	public void setTemplates(ArrayList<Template> templates) {
		this.templates = templates;
	}

	public void setTemplateSets(ArrayList<TemplateSet> templateSets) {
		this.templateSets = templateSets;
	}

	public String toString() {
		return getName();
	}

	
	/**
	 * Drops the cached templates, so the next getTemplates call imports them again.
	 */
	public void unload() {
		templates = null;
	}

}
