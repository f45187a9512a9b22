package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A cluster hierarchy: the top level clusters are the children of a root node, each cluster
 * holds its members (sub-clusters or structures) as children. The hierarchy may be built from the
 * bottom: a node can get children before it is added to the graph.
 * <p>
 * The graph also keeps the keys and types of the structure properties selected for display
 * (types: 1 floating point, 2 integer, 3 text).
 */
public class MGraph {

    private MBaseNode root;
    private String[] propKeys = new String[0];
    private int[] propTypes = new int[0];

    public MGraph() {
        root = new RootNode();
        root.setGraph(this);
    }

    public MGraph(String[] propKeys, int[] propTypes) {
        this();
        setProperties(propKeys, propTypes);
    }

    /**
     * Sets the keys and types of the properties to display.
     */
    public void setProperties(String[] propKeys, int[] propTypes) {
        this.propKeys = propKeys;
        this.propTypes = propTypes;
    }

    public String[] getPropertyKeys() {
        return propKeys;
    }

    public int[] getPropertyTypes() {
        return propTypes;
    }

    public MBaseNode getRootNode() {
        return root;
    }

    /**
     * Adds the node as a top level node.
     */
    public void addNode(MBaseNode n) {
        root.addChild(n);
    }

    /**
     * Adds the node as the last child of the parent.
     */
    public void addNode(MBaseNode parent, MBaseNode n) {
        parent.setGraph(this);
        parent.addChild(n);
    }

    /**
     * Adds a top level cluster.
     */
    public void addCluster(MBaseNode cluster) {
        addNode(cluster);
    }

    /**
     * Adds a top level cluster with the given ID.
     */
    public void addCluster(MBaseNode cluster, int id) {
        cluster.setID(id);
        addNode(cluster);
    }

    /**
     * Adds a cluster into a cluster.
     */
    public void addCluster(MBaseNode parent, MBaseNode cluster) {
        addNode(parent, cluster);
    }

    public int getTopLevelClusterCount() {
        return root.getChildCount();
    }

    public MBaseNode getTopLevelCluster(int i) {
        return root.getChild(i);
    }

    /**
     * Returns the top level cluster holding the node (the node itself if it is on the top level).
     */
    public MBaseNode getTopLevelCluster(MBaseNode n) {
        while (n.getParent() != null && n.getParent() != root) {
            n = n.getParent();
        }
        return n;
    }

    /**
     * Returns the uppermost selected cluster holding the node, the node itself if no cluster
     * above it is selected.
     */
    public MBaseNode getUppermostSelectedCluster(MBaseNode n) {
        MBaseNode ret = n;
        for (MBaseNode p = n.getParent(); p != null && p != root; p = p.getParent()) {
            if (p.isSelected()) {
                ret = p;
            }
        }
        return ret;
    }

    /**
     * Removes every node.
     */
    public void clear() {
        root.removeChildren();
    }

    /**
     * Drops the top level: the former top level nodes stay the children of the clusters built on
     * them, which become the new top level once added.
     */
    public void dropOldRoot() {
        root.removeChildren();
    }

    /**
     * Adds the nodes without children (the structures) to the list, in depth first order.
     */
    public void getLeafNodes(ArrayList list) {
        collectLeaves(root, list);
    }

    private static void collectLeaves(MBaseNode n, ArrayList list) {
        for (int i = 0; i < n.getChildCount(); i++) {
            MBaseNode c = n.getChild(i);
            if (c.hasChildren()) {
                collectLeaves(c, list);
            } else {
                list.add(c);
            }
        }
    }

    /**
     * Sets the "ID" property (the node ID) and the "HierarchyID" property of each node. The
     * hierarchy ID is the path of child positions from the top, counted from 1 and joined by
     * dots: "2.5" is the fifth member of the second top level cluster.
     */
    public void setNodeProperties() {
        setNodeProperties(root, "");
    }

    private static void setNodeProperties(MBaseNode n, String prefix) {
        for (int i = 0; i < n.getChildCount(); i++) {
            MBaseNode c = n.getChild(i);
            String hid = prefix + (i + 1);
            c.setProperty("ID", Integer.toString(c.getID()));
            c.setProperty("HierarchyID", hid);
            setNodeProperties(c, hid + ".");
        }
    }

    /**
     * Reads a graph: the number of top level nodes, then each node depth first as its class
     * name, its data ({@link MBaseNode#saveNodeData}) and the number of its children.
     */
    public void loadGraph(ObjectInputStream in) throws IOException, ClassNotFoundException {
        clear();
        Vector multiNodes = new Vector();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            addNode(readNode(in, multiNodes));
        }
    }

    private MBaseNode readNode(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        String cn = (String) in.readObject();
        MBaseNode node;
        try {
            node = (MBaseNode) Class.forName(cn).newInstance();
        } catch (InstantiationException e) {
            throw new IOException("Cannot create node " + cn, e);
        } catch (IllegalAccessException e) {
            throw new IOException("Cannot create node " + cn, e);
        }
        node.setGraph(this);
        node.loadNodeData(in, multiNodes);
        int cc = in.readInt();
        for (int i = 0; i < cc; i++) {
            addNode(node, readNode(in, multiNodes));
        }
        return node;
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer("MGraph");
        append(b, root, 0);
        return b.toString();
    }

    private static void append(StringBuffer b, MBaseNode n, int depth) {
        for (int i = 0; i < n.getChildCount(); i++) {
            b.append('\n');
            for (int j = 0; j < depth; j++) {
                b.append("  ");
            }
            b.append(n.getChild(i));
            append(b, n.getChild(i), depth + 1);
        }
    }

    /**
     * The root: no content, no properties.
     */
    private static class RootNode extends MBaseNode {
        public Object getContent() {
            return null;
        }

        public Molecule getMolecule() {
            return null;
        }

        public Molecule getMoleculeWithProperty() {
            return null;
        }

        public int getPropertyCount() {
            return 0;
        }

        public String getPropertyKey(int i) {
            throw new IndexOutOfBoundsException("The root has no properties");
        }

        public String getProperty(String key) {
            return null;
        }

        public Object getPropertyObject(String key) {
            return null;
        }

        public void setProperty(String key, String value) {
        }

        public void setPropertyObject(String key, Object value) {
        }

        public void convertPropertiesToStringProperties() {
        }

        public MBaseNode copy() {
            return new RootNode();
        }
    }
}
