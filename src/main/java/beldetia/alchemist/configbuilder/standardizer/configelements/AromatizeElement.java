/*
 * Configures the Aromatize step with one Type setting, limited to basic, general or loose and
 * defaulting to general. setType rejects any other value before firing a change event and
 * revalidating, and store writes the element with its Type attribute. clone builds a fresh
 * instance and copies the type across through copyAttributes.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

public class AromatizeElement extends ConfigElement {
    
    public static final String PROPERTY_KEY_TYPE = "Type";
    public static final String PROPERTY_VALUE_BASIC = "basic";
    public static final String PROPERTY_VALUE_GENERAL = "general";
    public static final String PROPERTY_VALUE_LOOSE = "loose";
    
    /**
     * Allowed values are matched exactly, so a capitalised form such as Basic fails both setType
     * and validate.
     */
    private static final Collection<String> VALID_TYPE = Arrays.asList(
            PROPERTY_VALUE_BASIC,
            PROPERTY_VALUE_GENERAL,
            PROPERTY_VALUE_LOOSE);
    
    private String type = PROPERTY_VALUE_GENERAL;
    
    
    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        return type.equals(PROPERTY_VALUE_GENERAL);
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "Aromatize");
        e.addAttribute(PROPERTY_KEY_TYPE, type);
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        setValid(VALID_TYPE.contains(type));
    }

    /**
     * {@link AromatizeElement#PROPERTY_KEY_TYPE} property.
     * @see AromatizeElement#PROPERTY_VALUE_BASIC
     * @see AromatizeElement#PROPERTY_VALUE_GENERAL
     * @see AromatizeElement#PROPERTY_VALUE_LOOSE
     */
    public String getType() {
        return type;
    }

    /**
     * Throws before touching the field, so a rejected value keeps the old type and fires no event;
     * a null argument is not in the list and is rejected the same way.
     */
    public void setType(String type) throws IllegalArgumentException {
        if (! VALID_TYPE.contains(type)) {
            throw new IllegalArgumentException("Allowed values: " +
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
        type = ((AromatizeElement)source).type;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        AromatizeElement element = new AromatizeElement();
        element.copyAttributes(this);
        return element;
    }

    /**
     * Reports this step as licensed unconditionally.
     */
    @Override
    public boolean isLicensed() {
        return true;
    }
}
