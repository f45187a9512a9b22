/*
 * Stores an ungroup step by handing the "Ungroup" element name to the shared S-group storing code,
 * and clones itself through copyAttributes.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import org.dom4j.Element;

public class UngroupElement extends AbstractSgroupsElement {

	@Override
    public void store(Element parent) {
		super.store(parent, "Ungroup");
	}

	@Override
	protected Object clone() {
		UngroupElement element = new UngroupElement();
		element.copyAttributes(this);
        return element;
    }
}
