/*
 * Describes the fixed step that sets absolute stereo; it has no settings, so it is always default
 * and always valid.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class SetAbsoluteStereoElement extends ConfigElement {

	@Override
	public boolean isDefault() {
		return true;
	}

    @Override
    public void store(Element parent) {

		Element e = super.store(parent, "AbsoluteStereo");
		// The whole configuration is this one constant attribute under the "AbsoluteStereo"
		// element.
		e.addAttribute("Act", "Set");
	}

	@Override
	protected void validate()  {

		setValid(true);
	}

	@Override
	protected Object clone() {
		SetAbsoluteStereoElement element = new SetAbsoluteStereoElement();
		element.copyAttributes(this);
        return element;
    }
 }
