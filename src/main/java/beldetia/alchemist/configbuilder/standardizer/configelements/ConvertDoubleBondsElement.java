/*
 * Configures the ConvertDoubleBonds step with a Type of Wiggly or Crossed, defaulting to Wiggly.
 * setType checks the value without regard to case, keeps the given spelling, fires a change event
 * and revalidates, and store writes that spelling as the Type attribute.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

public class ConvertDoubleBondsElement extends ConfigElement {

    public static final String PROPERTY_KEY_TYPE = "Type";
    public static final String PROPERTY_VALUE_WIGGLY = "Wiggly";
    public static final String PROPERTY_VALUE_CROSSED = "Crossed";
    
    
    private static final Collection<String> VALID_TYPE = Arrays.asList(
            PROPERTY_VALUE_WIGGLY.toLowerCase(),
            PROPERTY_VALUE_CROSSED.toLowerCase());
    
    private String type = PROPERTY_VALUE_WIGGLY;
    
    
    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        // Compares case-sensitively, so a type set as wiggly counts as non-default even though
        // setType accepted it.
        return type.equals(PROPERTY_VALUE_WIGGLY);
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "ConvertDoubleBonds");
        e.addAttribute(PROPERTY_KEY_TYPE, type);
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        // Always valid, since setType rejects unknown values before assigning them.
        setValid(true);
    }

    /**
     * {@link ConvertDoubleBondsElement#PROPERTY_KEY_TYPE} property.
     * @see ConvertDoubleBondsElement#PROPERTY_VALUE_WIGGLY
     * @see ConvertDoubleBondsElement#PROPERTY_VALUE_CROSSED
     */
    public String getType() {
        return type;
    }

    public void setType(String type) throws IllegalArgumentException {
        // type.toLowerCase() runs before the check, so a null type throws NullPointerException
        // rather than IllegalArgumentException; for a bad value the message lists the allowed
        // lower-case forms.
        if (! VALID_TYPE.contains(type.toLowerCase())) {
            throw new IllegalArgumentException(
                    "Invalid value '" + type + "'\nAllowed values: " +
                    VALID_TYPE.toString());
        }
        
        String oldType = this.type;
        this.type = type;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, oldType, type);
        validate();
    }

    /** {@inheritDoc} */
    @Override
    protected void copyAttributes(ConfigElement source) {
        super.copyAttributes(source);
        type = ((ConvertDoubleBondsElement)source).type;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        ConvertDoubleBondsElement element = new ConvertDoubleBondsElement();
        element.copyAttributes(this);
        return element;
    }
    
}
