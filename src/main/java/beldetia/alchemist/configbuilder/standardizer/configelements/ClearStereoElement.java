/*
 * Configures the ClearStereo step as three flags that choose which stereo features to clear:
 * tetrahedral chirality, double bonds and single up-or-down bonds. Each setter fires a change
 * event and revalidates, and the element is valid only while at least one flag is set. store turns
 * the set flags into a comma-separated Type list, and clone copies all three flags into a fresh
 * instance.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

public class ClearStereoElement extends ConfigElement {

    private static final String PROPERTY_KEY_TYPE = "Type";
    public static final String PROPERTY_KEY_TETRAHEDRAL = "Chirality";
    public static final String PROPERTY_KEY_DOUBLEBOND = "DoubleBond";
    public static final String PROPERTY_KEY_SINGLEUPORDOWNBOND = "SingleUpOrDownBond";
    
    /**
     * By default chirality and double bonds are cleared and up-or-down bonds are not.
     */
    private boolean tetrahedral = true;
    private boolean doubleBond = true;
    private boolean singleUpOrDownBond = false;

    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        // Ignores the up-or-down flag, so turning on only that flag leaves the element default.
        return tetrahedral && doubleBond;
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "ClearStereo");
        // Type is left out only when all three flags are set; otherwise the set flags are listed
        // in fixed order. With the defaults this writes Chirality,DoubleBond, and with only the
        // last flag set it writes SingleUpOrDownBond.
        if (! (tetrahedral && doubleBond && singleUpOrDownBond)) {
            StringBuffer buffer = new StringBuffer();
            if (tetrahedral) {
                buffer.append(PROPERTY_KEY_TETRAHEDRAL);
            }
            if (doubleBond) {
                // A comma goes before a name only when something precedes it, so the list never
                // starts with a comma.
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(PROPERTY_KEY_DOUBLEBOND);
            }
            if (singleUpOrDownBond) {
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(PROPERTY_KEY_SINGLEUPORDOWNBOND);
            }
            e.addAttribute(PROPERTY_KEY_TYPE, buffer.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        // With every flag off there is nothing to clear and the element is invalid.
        setValid(tetrahedral || doubleBond || singleUpOrDownBond);
    }

    /**
     * {@link ClearStereoElement#PROPERTY_KEY_TETRAHEDRAL} property.
     */
    public boolean isTetrahedral() {
        return tetrahedral;
    }

    public void setTetrahedral(boolean tetrahedral) {
        boolean oldTetrahedral = this.tetrahedral;
        this.tetrahedral = tetrahedral;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TETRAHEDRAL, oldTetrahedral, tetrahedral);
        validate();
    }

    /**
     * {@link ClearStereoElement#PROPERTY_KEY_DOUBLEBOND} property.
     */
    public boolean isDoubleBond() {
        return doubleBond;
    }

    public void setDoubleBond(boolean doubleBond) {
        boolean oldDoubleBond = this.doubleBond;
        this.doubleBond = doubleBond;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_DOUBLEBOND, oldDoubleBond, doubleBond);
        validate();
    }

    /**
     * {@link ClearStereoElement#PROPERTY_KEY_SINGLEUPORDOWNBOND} property.
     */
    public boolean isSingleUpOrDownBond() {
        return singleUpOrDownBond;
    }

    public void setSingleUpOrDownBond(boolean singleUpOrDownBond) {
        boolean oldSingleUpOrDownBond = this.singleUpOrDownBond;
        this.singleUpOrDownBond = singleUpOrDownBond;
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SINGLEUPORDOWNBOND, oldSingleUpOrDownBond, singleUpOrDownBond);
        validate();
    }

    /** {@inheritDoc} */
    @Override
    protected void copyAttributes(ConfigElement source) {
        super.copyAttributes(source);
        tetrahedral = ((ClearStereoElement)source).tetrahedral;
        doubleBond = ((ClearStereoElement)source).doubleBond;
        singleUpOrDownBond = ((ClearStereoElement)source).singleUpOrDownBond;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        ClearStereoElement element = new ClearStereoElement();
        element.copyAttributes(this);
        return element;
    }
}
