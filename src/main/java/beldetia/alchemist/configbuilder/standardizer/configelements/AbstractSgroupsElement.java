/*
 * Holds the Exclude setting shared by the Sgroups steps. Subclasses call store(parent, act) with
 * their own action word, which writes an Sgroups element carrying the trimmed Exclude text and
 * that Act. The setting is default only while it is the empty string, and setExclude fires a
 * change event before revalidating.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

/**
 * Base class for Contract and Expand Sgroups elements.
 */
public abstract class AbstractSgroupsElement extends ConfigElement {

    public static final String PROPERTY_KEY_EXCLUDE = "Exclude";

    protected String exclude = "";

    
    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        return exclude.equals("");
    }

    /** {@inheritDoc} */
    @Override
    public org.dom4j.Element store(org.dom4j.Element parent, String act) {
        org.dom4j.Element e = super.store(parent, "Sgroups");
        // A value made only of blanks writes no Exclude attribute, yet isDefault still treats it
        // as non-default because it compares the untrimmed text.
        if (exclude.trim().length() > 0) {
            e.addAttribute(PROPERTY_KEY_EXCLUDE, exclude.trim());
        }
        e.addAttribute("Act", act);
        return e;
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        setValid(true);
    }

    /**
     * {@link AbstractSgroupsElement#PROPERTY_KEY_EXCLUDE} property.
     */
    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        String oldExclude = this.exclude;
        this.exclude = exclude;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXCLUDE, oldExclude, exclude);
        validate();
    }

    
    /** {@inheritDoc} */
    @Override
    protected void copyAttributes(ConfigElement source) {
        super.copyAttributes(source);
        exclude = ((AbstractSgroupsElement)source).exclude;
    }

}
