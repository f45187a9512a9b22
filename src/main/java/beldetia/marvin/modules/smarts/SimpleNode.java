package beldetia.marvin.modules.smarts;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a SMARTS atom expression tree: its type (see
 * {@link SmartsAtomTreeParserTreeConstants}), its text value and its children.
 */
public class SimpleNode {

    private final int id;
    private final String value;
    private SimpleNode parent;
    private final List<SimpleNode> children = new ArrayList<SimpleNode>();

    public SimpleNode(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    /** The text of the node (the primitive), or null for logical nodes. */
    public String getValue() {
        return value;
    }

    public SimpleNode jjtGetParent() {
        return parent;
    }

    public int jjtGetNumChildren() {
        return children.size();
    }

    public SimpleNode jjtGetChild(int i) {
        return children.get(i);
    }

    void add(SimpleNode child) {
        child.parent = this;
        children.add(child);
    }

    public String toString() {
        String n = id < SmartsAtomTreeParserTreeConstants.jjtNodeName.length
            ? SmartsAtomTreeParserTreeConstants.jjtNodeName[id] : "" + id;
        return value == null ? n : n + ":" + value;
    }
}
