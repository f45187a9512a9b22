/*
 * Describes the fixed step that removes R-groups; it has no settings, so it is always default and
 * always valid.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class RemoveRGroupsElement extends ConfigElement {

	@Override
	public boolean isDefault() {
		return true;
	}

    @Override
    public void store(Element parent) {

		// Shares the "Removal" element name with fragment removal and is told apart by
		// Method="rgroups".
		Element e = super.store(parent, "Removal");
		e.addAttribute("Method", "rgroups");
	}

	@Override
	protected void validate()  {

		setValid(true);
	}

	@Override
	protected Object clone() {
		RemoveRGroupsElement element = new RemoveRGroupsElement();
		element.copyAttributes(this);
        return element;
    }
 }
