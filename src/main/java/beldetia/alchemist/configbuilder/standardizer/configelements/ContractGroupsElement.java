/*
 * Writes an Sgroups element with Act set to Contract through the shared base, and clones by
 * copying the Exclude text into a fresh instance.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

public class ContractGroupsElement extends AbstractSgroupsElement {

    
    /** {@inheritDoc} */
    @Override
    public void store(org.dom4j.Element parent) {
        super.store(parent, "Contract");
    }

    
    /** {@inheritDoc} */
    @Override
    protected Object clone() {
        ContractGroupsElement element = new ContractGroupsElement();
        element.copyAttributes(this);
        return element;
    }

}
