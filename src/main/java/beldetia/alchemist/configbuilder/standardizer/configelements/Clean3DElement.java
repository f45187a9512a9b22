/*
 * Configures a three-dimensional Clean step with no settings of its own: it is always default and
 * valid, and store always writes Dim 3 with the Full type, borrowing that key and value from
 * Clean2DElement.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

public class Clean3DElement extends ConfigElement {

    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "Clean");
        e.addAttribute("Dim", "3");
        e.addAttribute(Clean2DElement.PROPERTY_KEY_TYPE, Clean2DElement.PROPERTY_VALUE_FULL);
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        setValid(true);
    }
    
    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        Clean3DElement element = new Clean3DElement();
        element.copyAttributes(this);
        return element;
    }    
    
}
