/*
 * Configures the Data attribute of the Expand step: with custom off it writes Stoichiometry, and
 * with custom on it writes the customData text, which starts as COEFF. Only setCustomData fires a
 * change event and revalidates; setCustom just stores the flag.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

public class ExpandElement extends ConfigElement {
    
    public static final String PROPERTY_KEY_DATA = "Data";
    public static final String PROPERTY_VALUE_STOICHIOMETRY = "Stoichiometry";
    
    private String customData = "COEFF";
    private boolean custom = false;
    
    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        // Default depends only on the custom flag, so editing customData while custom is off
        // leaves the element default and does not change what store writes.
        return ! custom;
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "Expand");
        // For example, custom on with customData COEFF gives Data=COEFF, while custom off gives
        // Data=Stoichiometry whatever customData holds.
        e.addAttribute(PROPERTY_KEY_DATA, (custom ? customData : PROPERTY_VALUE_STOICHIOMETRY));
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        setValid(true);
    }

    /**
     * {@link ExpandElement#PROPERTY_KEY_DATA} property.
     */
    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        String oldCustomData = this.customData;
        this.customData = customData;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DATA, oldCustomData, customData);
        validate();
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    /** {@inheritDoc} */
    @Override
    protected void copyAttributes(ConfigElement source) {
        super.copyAttributes(source);
        customData = ((ExpandElement)source).customData;
    }

    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        ExpandElement element = new ExpandElement();
        element.copyAttributes(this);
        return element;
    }

}
