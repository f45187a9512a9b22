/*
 * Writes an Sgroups element with Act set to Expand through the shared base, and clones by copying
 * the Exclude text into a fresh instance.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

public class ExpandGroupsElement extends AbstractSgroupsElement {
    
    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        super.store(parent, "Expand");
    }

    /** {@inheritDoc} */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        ExpandGroupsElement element = new ExpandGroupsElement();
        element.copyAttributes(this);
        return element;
    }

}
