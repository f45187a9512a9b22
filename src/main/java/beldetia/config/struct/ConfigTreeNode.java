package beldetia.config.struct;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Element;

/**
 * Tree node of a configuration element; it shows the element's name and gives its XPath in the
 * instance document.
 */
public class ConfigTreeNode extends DefaultMutableTreeNode {

    public ConfigTreeNode(Element element) {
        super(element);
    }

    /**
     * @return the XPath of the element by its names from the root (siblings of the same name share
     *         it)
     */
    public String getNodePath() {
        return ((Element) getUserObject()).getPath();
    }

    public String toString() {
        return ((Element) getUserObject()).getName();
    }
}
