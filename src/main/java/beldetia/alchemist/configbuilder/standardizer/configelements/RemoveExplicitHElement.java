/*
 * Holds six on/off options for removing explicit hydrogens and writes them as attributes of a
 * "RemoveExplicitH" XML element. Each setter announces the change to property listeners and then
 * calls validate, which always reports the element as valid. clone builds a fresh instance and
 * copies the six flags through copyAttributes, so a copy starts with the same settings as its
 * source.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import org.dom4j.Element;

public class RemoveExplicitHElement extends ConfigElement {

	public static final String PROPERTY_KEY_LONELY = "Lonely";
	public static final String PROPERTY_KEY_CHARGED = "Charged";
	public static final String PROPERTY_KEY_MAPPED = "Mapped";
	public static final String PROPERTY_KEY_ISOTOPIC = "Isotopic";
	public static final String PROPERTY_KEY_RADICAL = "Radical";
	public static final String PROPERTY_KEY_WEDGED = "Wedged";

	/**
	 * All six flags start true, which is exactly the state isDefault reports as default.
	 */
	private boolean lonely = true;
	private boolean charged = true;
	private boolean mapped = true;
	private boolean isotopic = true;
	private boolean radical = true;
	private boolean wedged = true;

	@Override
	public boolean isDefault() {
		// A single cleared flag makes the element non-default; for example, setWedged(false) with
		// the rest left true returns false here.
		return lonely && charged && mapped && isotopic && radical && wedged;
	}

    @Override
    public void store(Element parent) {

		Element e = super.store(parent, "RemoveExplicitH");
		// Only flags that are true produce an attribute, so a false flag leaves no trace in the
		// XML; with lonely and mapped off, four attributes are written.
		if (lonely) e.addAttribute(PROPERTY_KEY_LONELY, "true");
		if (charged) e.addAttribute(PROPERTY_KEY_CHARGED, "true");
		if (mapped) e.addAttribute(PROPERTY_KEY_MAPPED, "true");
		if (isotopic) e.addAttribute(PROPERTY_KEY_ISOTOPIC, "true");
		if (radical) e.addAttribute(PROPERTY_KEY_RADICAL, "true");
		if (wedged) e.addAttribute(PROPERTY_KEY_WEDGED, "true");
	}

	@Override
	protected void validate()  {

		// No combination of the flags is rejected, so this element is valid whatever its settings.
		setValid(true);
	}

	public boolean isLonely() {
		return lonely;
	}

	public void setLonely(boolean lonely) {

		// The old value is captured so listeners receive both the previous and the new setting
		// under the matching property key.
		boolean oldLonely = this.lonely;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_LONELY, oldLonely, lonely);
		this.lonely = lonely;
		validate();
	}

	public boolean isCharged() {
		return charged;
	}

	public void setCharged(boolean charged) {

		boolean oldCharged = this.charged;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CHARGED, oldCharged, charged);
		this.charged = charged;
		validate();
	}

	public boolean isMapped() {
		return mapped;
	}

	public void setMapped(boolean mapped) {

		boolean oldMapped = this.mapped;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_MAPPED, oldMapped, mapped);
		this.mapped = mapped;
		validate();
	}

	public boolean isIsotopic() {
		return isotopic;
	}

	public void setIsotopic(boolean isotopic) {

		boolean oldIsotopic = this.isotopic;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ISOTOPIC, oldIsotopic, isotopic);
		this.isotopic = isotopic;
		validate();
	}

	public boolean isRadical() {
		return radical;
	}

	public void setRadical(boolean radical) {

		boolean oldRadical = this.radical;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_RADICAL, oldRadical, radical);
		this.radical = radical;
		validate();
	}

	public boolean isWedged() {
		return wedged;
	}

	public void setWedged(boolean wedged) {

		boolean oldWedged = this.wedged;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_WEDGED, oldWedged, wedged);
		this.wedged = wedged;
		validate();
	}

	@Override
	protected void copyAttributes(ConfigElement source) {
		super.copyAttributes(source);
		// The cast assumes the source is a RemoveExplicitHElement; any other ConfigElement subtype
		// fails with a ClassCastException here.
		this.lonely = ((RemoveExplicitHElement)source).lonely;
		this.charged = ((RemoveExplicitHElement)source).charged;
		this.mapped = ((RemoveExplicitHElement)source).mapped;
		this.isotopic = ((RemoveExplicitHElement)source).isotopic;
		this.radical = ((RemoveExplicitHElement)source).radical;
		this.wedged = ((RemoveExplicitHElement)source).wedged;
	}

	@Override
    protected Object clone() {
		// The copy is built with the no-argument constructor and then overwritten by
		// copyAttributes, so field defaults never leak into it.
		RemoveExplicitHElement element = new RemoveExplicitHElement();
		element.copyAttributes(this);
        return element;
    }
}
