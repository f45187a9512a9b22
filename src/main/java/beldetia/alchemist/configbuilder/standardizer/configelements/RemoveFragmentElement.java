/*
 * Configures fragment removal by two string choices, a method that picks which fragments to keep
 * or drop and a measure that sizes them, and writes both as attributes of a "Removal" XML element.
 * Setters check their argument against fixed lists without regard to case, reject unknown values
 * with an exception, and otherwise notify listeners and revalidate.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

import org.dom4j.Element;

public class RemoveFragmentElement extends ConfigElement {

	public static final String PROPERTY_KEY_METHOD = "Method";
	public static final String PROPERTY_KEY_MEASURE = "Measure";
	public static final String PROPERTY_VALUE_KEEPLARGEST = "keepLargest";
	public static final String PROPERTY_VALUE_KEEPSMALLEST = "keepSmallest";
	public static final String PROPERTY_VALUE_REMOVELARGEST = "removeLargest";
	public static final String PROPERTY_VALUE_REMOVESMALLEST = "removeSmallest";
	public static final String PROPERTY_VALUE_ATOMCOUNT = "atomCount";
	public static final String PROPERTY_VALUE_MOLMASS = "molMass";

	/**
	 * The allowed values are stored in lower case, and every lookup lowercases its input first, so
	 * "KEEPLARGEST" and "keepLargest" are both accepted.
	 */
	private static final Collection<String> VALID_METHOD = Arrays.asList(
		PROPERTY_VALUE_KEEPLARGEST.toLowerCase(),
		PROPERTY_VALUE_KEEPSMALLEST.toLowerCase(),
		PROPERTY_VALUE_REMOVELARGEST.toLowerCase(),
		PROPERTY_VALUE_REMOVESMALLEST.toLowerCase()
	);

	private static final Collection<String> VALID_MEASURE = Arrays.asList(
		PROPERTY_VALUE_ATOMCOUNT.toLowerCase(),
		PROPERTY_VALUE_MOLMASS.toLowerCase()
	);
	
	private String method = PROPERTY_VALUE_KEEPLARGEST;
	private String measure = PROPERTY_VALUE_ATOMCOUNT;

	@Override
	public boolean isDefault() {
		// This check is case-sensitive, unlike validation: after setMethod("KeepLargest") the
		// element is valid but not default, because the string is stored as given.
		return method.equals(PROPERTY_VALUE_KEEPLARGEST) && measure.equals(PROPERTY_VALUE_ATOMCOUNT);
	}

    @Override
    public void store(Element parent) {

		// RemoveRGroupsElement writes the same element name, so the Method attribute is what tells
		// the two kinds apart in the stored XML.
		Element e = super.store(parent, "Removal");
		e.addAttribute(PROPERTY_KEY_METHOD, method);
		e.addAttribute(PROPERTY_KEY_MEASURE, measure);
	}

	@Override
	protected void validate()  {

		// Both fields must be on their lists; because setters already enforce this, the element is
		// valid unless a field was set some other way, such as by copyAttributes.
		setValid(VALID_MEASURE.contains(measure.toLowerCase()) && VALID_METHOD.contains(method.toLowerCase()));
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) throws IllegalArgumentException {

		// A null argument throws a NullPointerException from toLowerCase, and a rejected value
		// leaves the field and listeners untouched.
		if (!VALID_METHOD.contains(method.toLowerCase())) {
            throw new IllegalArgumentException("Invalid value '" + method + "'\nAllowed values: " + VALID_METHOD.toString());
        }

		String oldMethod = this.method;
		this.method = method;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_METHOD, oldMethod, this.method);
		validate();
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) throws IllegalArgumentException {

		if (!VALID_MEASURE.contains(measure.toLowerCase())) {
            throw new IllegalArgumentException("Invalid value '" + measure + "'\nAllowed values: " + VALID_MEASURE.toString());
        }

		String oldMeasure = this.measure;
		this.measure = measure;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_MEASURE, oldMeasure, this.measure);
		validate();
	}

	@Override
	protected void copyAttributes(ConfigElement source) {
		super.copyAttributes(source);
		// As with the other elements, the source must be a RemoveFragmentElement or the cast
		// fails.
		this.method = ((RemoveFragmentElement)source).method;
		this.measure = ((RemoveFragmentElement)source).measure;
	}

	@Override
    protected Object clone() {
		RemoveFragmentElement element = new RemoveFragmentElement();
		element.copyAttributes(this);
        return element;
    }
}
