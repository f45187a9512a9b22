package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A node of a cluster hierarchy ({@link MGraph}): a cluster or a structure, with its parent, its
 * children and its properties. Subclasses hold the content (the structure) and the properties.
 * <p>
 * The children of a node are in order; {@link #getFollower()} steps to the next sibling, the
 * last sibling being followed by the first one again.
 */
public abstract class MBaseNode {

    private int id = -1;
    private MGraph graph = null;
    private MBaseNode parent = null;
    private ArrayList<MBaseNode> children = null;
    private boolean selected = false;

    public MBaseNode() {
    }

    public MBaseNode(MGraph g) {
        graph = g;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    /**
     * Returns true if the node is selected (in a viewer).
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Returns the graph the node was added to, null if none.
     */
    public MGraph getGraph() {
        return graph;
    }

    void setGraph(MGraph g) {
        graph = g;
    }

    /**
     * Returns the parent node, null for a node not added to a parent (and for the root).
     */
    public MBaseNode getParent() {
        return parent;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public MBaseNode getChild(int i) {
        return children.get(i);
    }

    public MBaseNode getFirstChild() {
        return hasChildren() ? children.get(0) : null;
    }

    public MBaseNode getLastChild() {
        return hasChildren() ? children.get(children.size() - 1) : null;
    }

    /**
     * Returns the next sibling; the last child is followed by the first child of the same
     * parent. A node without parent (the root) is followed by its first child.
     */
    public MBaseNode getFollower() {
        if (parent == null) {
            return getFirstChild();
        }
        ArrayList<MBaseNode> s = parent.children;
        int i = s.indexOf(this);
        return s.get((i + 1) % s.size());
    }

    /**
     * Adds the node as the last child.
     */
    void addChild(MBaseNode c) {
        if (children == null) {
            children = new ArrayList<MBaseNode>();
        }
        children.add(c);
        c.parent = this;
        c.graph = graph;
    }

    /**
     * Drops all children (they keep their own children).
     */
    void removeChildren() {
        if (children != null) {
            for (MBaseNode c : children) {
                if (c.parent == this) {
                    c.parent = null;
                }
            }
            children.clear();
        }
    }

    public abstract Object getContent();

    public abstract Molecule getMolecule();

    /**
     * Returns the molecule with the properties of the node set on it.
     */
    public abstract Molecule getMoleculeWithProperty();

    public abstract int getPropertyCount();

    public abstract String getPropertyKey(int i);

    public abstract String getProperty(String key);

    public abstract Object getPropertyObject(String key);

    public abstract void setProperty(String key, String value);

    public abstract void setPropertyObject(String key, Object value);

    /**
     * Replaces the property values which are not strings by their string form.
     */
    public abstract void convertPropertiesToStringProperties();

    /**
     * Returns a copy of the node without parent and children.
     */
    public abstract MBaseNode copy();

    /**
     * Reads the data of the node written by {@link #saveNodeData}.
     *
     * @param multiNodes the nodes read so far which share their content with other nodes
     */
    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        id = in.readInt();
    }

    /**
     * Writes the data of the node.
     *
     * @param multiNodes the nodes written so far which share their content with other nodes
     * @param actualSerialForMultiNodes the serial number of the node among those
     */
    public void saveNodeData(ObjectOutputStream out, Vector multiNodes,
                             Integer actualSerialForMultiNodes) throws IOException {
        out.writeInt(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id
                + (hasChildren() ? " (" + getChildCount() + " children)" : "");
    }
}
