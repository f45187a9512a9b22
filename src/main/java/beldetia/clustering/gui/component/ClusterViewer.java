/*
 * Displays a cluster hierarchy. A CardLayout switches between a split view and the progress panel.
 * setGraph builds a Swing tree that mirrors the graph's top-level clusters recursively, wrapping
 * each node in an Item. Selecting a tree row leads back to its MBaseNode through the Item. select
 * then fills the structure view, the members table and the R-group table. The selected field
 * remembers which MBaseNode is flagged as selected, so the previous one is unflagged on the next
 * selection.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.clustering.MGraph;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows a cluster hierarchy: the clusters as a tree, and the structure and properties of the
 * selected cluster or structure. In progress mode a progress panel takes the place of the
 * hierarchy.
 */
public class ClusterViewer extends JPanel {

    /**
     * Card names shared by the add calls and setProgressMode.
     */
    private static final String VIEW = "view";
    private static final String PROGRESS = "progress";

    private final CardLayout cards = new CardLayout();
    private final ProgressMonitorPanel progressPanel = new ProgressMonitorPanel();
    /**
     * A placeholder model that is shown until the first setGraph.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("No clusters")));
    private final MViewPane view = new MViewPane();
    private final JLabel properties = new JLabel(" ");
    private final MViewTablePanel members = new MViewTablePanel();
    private final RGroupTablePanel rgroups = new RGroupTablePanel(this);
    private MGraph graph = null;
    /**
     * The node last flagged with setSelected(true), kept so that the next select can clear that
     * flag.
     */
    private MBaseNode selected = null;

    public ClusterViewer() {
        setLayout(cards);
        JPanel right = new JPanel(new BorderLayout());
        view.setPreferredSize(new Dimension(400, 400));
        right.add(view, BorderLayout.CENTER);
        right.add(properties, BorderLayout.SOUTH);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Structure", right);
        tabs.addTab("Members", members);
        tabs.addTab("R-groups", rgroups);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tabs);
        split.setDividerLocation(300);
        add(split, VIEW);
        JPanel p = new JPanel(new BorderLayout());
        p.add(progressPanel, BorderLayout.NORTH);
        add(p, PROGRESS);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath tp = e.getNewLeadSelectionPath();
                // The root row holds a String and not an Item, so selecting it changes nothing. A
                // null lead path, such as after a deselection, is ignored too.
                Object o = tp == null ? null : ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
                if (o instanceof Item) {
                    select(((Item) o).node);
                }
            }
        });
    }

    public ProgressMonitorPanel getProgressPanel() {
        return progressPanel;
    }

    /**
     * Shows the progress panel (true) or the hierarchy (false).
     */
    public void setProgressMode(boolean b) {
        cards.show(this, b ? PROGRESS : VIEW);
    }

    /**
     * Shows the hierarchy of the graph.
     */
    public void setGraph(MGraph g) {
        graph = g;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(
                g.getTopLevelClusterCount() + " top level clusters");
        // The root's children are the top-level clusters only, and each one brings its whole
        // subtree. For example, 3 top-level clusters give the root label "3 top level clusters".
        for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
            root.add(treeNode(g.getTopLevelCluster(i)));
        }
        selected = null;
        members.clear();
        rgroups.clear();
        // The panels are cleared before the model is replaced, and the structure view is emptied,
        // so nothing from the previous graph stays on screen.
        tree.setModel(new DefaultTreeModel(root));
        view.setM(0, (Molecule) null);
        properties.setText(" ");
        if (g.getTopLevelClusterCount() > 0) {
            // Row 0 is the root and row 1 is the first top-level cluster. Selecting it fires the
            // listener, which calls select on that cluster.
            tree.setSelectionRow(1);
        }
    }

    /**
     * Recurses once per level, so the call depth equals the depth of the hierarchy.
     */
    private static DefaultMutableTreeNode treeNode(MBaseNode n) {
        DefaultMutableTreeNode t = new DefaultMutableTreeNode(new Item(n));
        for (int i = 0; i < n.getChildCount(); i++) {
            t.add(treeNode(n.getChild(i)));
        }
        return t;
    }

    /**
     * Selects the node: shows it, and if it is a cluster, its members with their R-groups
     * against the cluster.
     */
    private void select(MBaseNode n) {
        if (selected != null) {
            selected.setSelected(false);
        }
        selected = n;
        n.setSelected(true);
        setActiveNode(n);
        members.clear();
        rgroups.clear();
        if (n.hasChildren()) {
            // The flag is 0 when n is a top-level cluster, meaning its parent is the graph's root
            // node, and 1 otherwise. These match the MViewTablePanel colours.
            int top = n.getParent() == graph.getRootNode() ? 0 : 1;
            members.addNode(n, top);
            // There is one slot for the cluster plus one per member. For example, 4 children give
            // 5 molecules, with the cluster at index 0 and the children at 1 to 4.
            rgroups.setMolCount(n.getChildCount() + 1);
            rgroups.setNode(0, n, top);
            for (int i = 0; i < n.getChildCount(); i++) {
                MBaseNode c = n.getChild(i);
                // A member that has children of its own is an inner cluster (1); otherwise it is a
                // structure (2).
                int flag = c.hasChildren() ? 1 : 2;
                members.addNode(c, flag);
                rgroups.setNode(i + 1, c, flag);
            }
        }
    }

    /**
     * Shows the structure and the displayed properties of the node.
     */
    public void setActiveNode(MBaseNode n) {
        view.setM(0, n.getMolecule());
        // HTML lets the JLabel break lines. One line is added per property key of the graph; with
        // no graph, only the ID is shown.
        StringBuffer b = new StringBuffer("<html>ID: " + n.getID());
        if (graph != null) {
            String[] keys = graph.getPropertyKeys();
            for (int i = 0; i < keys.length; i++) {
                b.append("<br>" + keys[i] + ": " + n.getProperty(keys[i]));
            }
        }
        properties.setText(b.toString());
    }

    /** the label of a node in the tree */
    private static class Item {
        final MBaseNode node;

        Item(MBaseNode node) {
            this.node = node;
        }

        /**
         * Example: a node with ID 7 and 3 children is labelled "Cluster 7 (3)"; a node without
         * children is labelled "Structure" followed by its ID.
         */
        public String toString() {
            if (node.hasChildren()) {
                return "Cluster " + node.getID() + " (" + node.getChildCount() + ")";
            }
            return "Structure " + node.getID();
        }
    }
}
