/*
 * Configures the ConvertToEnhancedStereo step with two settings: whether absolute stereo is set,
 * and the default group, and or or, for stereo that is not absolute. The group setter lower-cases
 * its input, so a value set through it matches the lower-case list that validate checks, while the
 * absolute-stereo setter only fires its change event. store writes both settings as attributes,
 * and clone copies them into a new instance.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

import java.util.Arrays;
import java.util.Collection;

public class ConvertToEnhancedStereoElement extends ConfigElement {
    
    public static final String PROPERTY_KEY_ABSOLUTE_STEREO = "AbsStereo";
    public static final String PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP = "DefaultNonAbsStereoGroup";
    
    public static final String PROPERTY_VALUE_AND = "and";
    public static final String PROPERTY_VALUE_OR = "or";
    
    private static final Collection<String> VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP = Arrays.asList(
            PROPERTY_VALUE_AND,
            PROPERTY_VALUE_OR);

    /**
     * Defaults: absolute stereo off, group and.
     */
    private boolean absStereo = false;
    private String defaultNonAbsStereoGroup = PROPERTY_VALUE_AND;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        ConvertToEnhancedStereoElement element = new ConvertToEnhancedStereoElement();
        element.copyAttributes(this);
        return element;
    }

    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "ConvertToEnhancedStereo ");
        e.addAttribute(PROPERTY_KEY_ABSOLUTE_STEREO, absStereo ? "true" : "false");
        e.addAttribute(PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP, defaultNonAbsStereoGroup);
    }

    @Override
    public boolean isDefault() {
        // Default means absolute stereo off and the group and, compared without regard to case.
        return !absStereo && PROPERTY_VALUE_AND.equalsIgnoreCase(defaultNonAbsStereoGroup);
    }

    @Override
    protected void validate() {
        // Checks the stored value exactly against the lower-case list; values set through the
        // setter pass because they are lower-cased first.
        setValid(VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP.contains(defaultNonAbsStereoGroup));
    }

    @Override
    protected void copyAttributes(ConfigElement source) {
        super.copyAttributes(source);
        absStereo = ((ConvertToEnhancedStereoElement)source).absStereo;
        defaultNonAbsStereoGroup = ((ConvertToEnhancedStereoElement)source).defaultNonAbsStereoGroup;
    }

    /**
     * {@link ConvertToEnhancedStereoElement#PROPERTY_KEY_ABSOLUTE_STEREO} property.
     */
    public boolean isAbstoluteStereo() {
        return absStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        boolean oldAbsStereo = absStereo;
        absStereo = absoluteStereo;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ABSOLUTE_STEREO, oldAbsStereo, absStereo);
    }

    /**
     * {@link ConvertToEnhancedStereoElement#PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP} property.
     * @see ConvertToEnhancedStereoElement#PROPERTY_VALUE_AND
     * @see ConvertToEnhancedStereoElement#PROPERTY_VALUE_OR
     */
    public String getDefaultNonAbsoluteStereoGroup() {
        return defaultNonAbsStereoGroup;
    }

    public void setDefaultNonAbsoluteStereoGroup(String defaultNonAbsStereoGroup) throws IllegalArgumentException {
        // Accepts any case, so OR passes the check and is stored as or; a null argument throws
        // NullPointerException from toLowerCase.
        if (! VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP.contains(defaultNonAbsStereoGroup.toLowerCase())) {
            throw new IllegalArgumentException(
                    "Allowed values: " +
                    VALID_DEFAULT_NON_ABSOLUTE_STEREO_GROUP.toString());
        }

        String oldDefaultNonAbsStereoGroup = this.defaultNonAbsStereoGroup;
        this.defaultNonAbsStereoGroup = defaultNonAbsStereoGroup.toLowerCase();
        // Old and new values are both reported in lower case, so setting AND while the group is
        // and passes identical values.
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DEFAULT_NON_ABSOLUTE_STEREO_GROUP,
                oldDefaultNonAbsStereoGroup.toLowerCase(), this.defaultNonAbsStereoGroup);
        validate();
    }
}
