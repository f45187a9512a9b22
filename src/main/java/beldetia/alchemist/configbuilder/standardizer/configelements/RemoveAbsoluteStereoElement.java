/*
 * Configures a step with no settings that clears absolute stereo: it is always default and valid,
 * and store writes an AbsoluteStereo element with Act set to Clear. clone builds a fresh instance
 * through copyAttributes.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;

public class RemoveAbsoluteStereoElement extends ConfigElement {

    /** {@inheritDoc} */
    @Override
    public boolean isDefault() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        org.dom4j.Element e = super.store(parent, "AbsoluteStereo");
        e.addAttribute("Act","Clear");
    }

    /** {@inheritDoc} */
    @Override
    protected void validate() {
        setValid(true);
    }

    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        RemoveAbsoluteStereoElement element = new RemoveAbsoluteStereoElement();
        element.copyAttributes(this);
        return element;
    }

}
