/*
 * A Swing tree model of AlchemistMoleculeTreeNode that iterates breadth-first over non-excluded
 * nodes, starting below the root. iterator() yields each node's reaction Molecule and
 * nodeIterator() yields the nodes. A node is descended into only when isNodeRealParent holds, so
 * nodes whose first child is the "virtual" + ID placeholder are returned but not expanded.
 * insertNodeInto, removeNodeFromParent and changes to exclusion bump a shared modification
 * counter. Each iterator captures that counter when created and throws
 * ConcurrentModificationException from next() once it differs. The class also gives depth helpers
 * that ignore excluded nodes.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree model which provides iteration on its non-excluded nodes in
 * breadth-first order.
 * 
 */
public class IterableDefaultTreeModel extends DefaultTreeModel implements
        Iterable<Molecule> {
    private static final long serialVersionUID = 2752967107353917372L;

    /**
     * Wraps from Long.MAX_VALUE back to Long.MIN_VALUE instead of overflowing. Iterators only test
     * it for equality, so the wrap is harmless.
     */
    private long modificationCount = Long.MIN_VALUE;

    /** Iterator. */
    private class TreeNodeIterator implements Iterator<Molecule> {
        /**
         * FIFO queue of returned nodes whose children are still to be visited. parentNode is the
         * node whose children are being walked and childIndex is the next child to read, which
         * together give breadth-first order.
         */
        private List<AlchemistMoleculeTreeNode> parentList = null;
        private AlchemistMoleculeTreeNode parentNode = null;
        private int childIndex = 0;
        private long modificationId = 0L;

        public TreeNodeIterator(DefaultTreeModel model) {
            this.parentList = new ArrayList<AlchemistMoleculeTreeNode>();
            this.parentNode = (AlchemistMoleculeTreeNode) model.getRoot();
            this.modificationId = IterableDefaultTreeModel.this.modificationCount;
        }

        /**
         * A non-empty queue answers true without a check, since a node is queued only when
         * isNodeRealParent found a non-excluded child. Otherwise it scans the current parent's
         * remaining children. This method does not check the modification counter.
         */
        public boolean hasNext() {
            boolean hasNext = true;
            if (this.parentList.size() > 0) {
                hasNext = true;
            } else {
                hasNext = false;
                for (int i = childIndex; i < this.parentNode.getChildCount()
                        && hasNext == false; i++) {
                    hasNext = !((AlchemistMoleculeTreeNode) parentNode
                            .getChildAt(i)).isExcluded();
                }
            }
            return hasNext;
        }

        /**
         * Example: the root has children A (excluded), B (children C and D) and E. The calls
         * return B, E, C and D, and A's subtree is never visited. When the current parent is used
         * up and the queue is empty, this throws NoSuchElementException.
         */
        public Molecule next() {
            boolean readNext = true;
            AlchemistMoleculeTreeNode nextNode = null;
            while (readNext) {
                if (IterableDefaultTreeModel.this.modificationCount != this.modificationId) {
                    throw new ConcurrentModificationException();
                }
                if (this.childIndex >= parentNode.getChildCount()) {
                    if (this.parentList.size() > 0) {
                        this.parentNode = this.parentList.remove(0);
                        this.childIndex = 0;
                    } else {
                        throw new NoSuchElementException();
                    }
                }
                nextNode = (AlchemistMoleculeTreeNode) this.parentNode
                        .getChildAt(this.childIndex++);
                if (!nextNode.isExcluded()) {
                    readNext = false;
                    if (isNodeRealParent(nextNode)) {
                        parentList.add(nextNode);
                    }
                }
            }
            return (nextNode != null) ? nextNode.getReaction() : new Molecule();
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }

    /** Iterator. */
    private class TreeNodeIterator2 implements
            Iterator<AlchemistMoleculeTreeNode> {
        private List<AlchemistMoleculeTreeNode> parentList = null;
        private AlchemistMoleculeTreeNode parentNode = null;
        private int childIndex = 0;
        private long modificationId = 0L;

        public TreeNodeIterator2(DefaultTreeModel model) {
            this.parentList = new ArrayList<AlchemistMoleculeTreeNode>();
            this.parentNode = (AlchemistMoleculeTreeNode) model.getRoot();
            this.modificationId = IterableDefaultTreeModel.this.modificationCount;
        }

        public boolean hasNext() {
            boolean hasNext = true;
            if (this.parentList.size() > 0) {
                hasNext = true;
            } else {
                hasNext = false;
                for (int i = childIndex; i < this.parentNode.getChildCount()
                        && hasNext == false; i++) {
                    hasNext = !((AlchemistMoleculeTreeNode) parentNode
                            .getChildAt(i)).isExcluded();
                }
            }
            return hasNext;
        }

        /**
         * Same traversal as TreeNodeIterator.next, but it returns the node itself rather than its
         * reaction.
         */
        public AlchemistMoleculeTreeNode next() {
            boolean readNext = true;
            AlchemistMoleculeTreeNode nextNode = null;
            while (readNext) {
                if (IterableDefaultTreeModel.this.modificationCount != this.modificationId) {
                    throw new ConcurrentModificationException();
                }
                if (this.childIndex >= parentNode.getChildCount()) {
                    if (this.parentList.size() > 0) {
                        this.parentNode = this.parentList.remove(0);
                        this.childIndex = 0;
                    } else {
                        throw new NoSuchElementException();
                    }
                }
                nextNode = (AlchemistMoleculeTreeNode) this.parentNode
                        .getChildAt(this.childIndex++);
                if (!nextNode.isExcluded()) {
                    readNext = false;
                    if (isNodeRealParent(nextNode)) {
                        parentList.add(nextNode);
                    }
                }
            }
            return nextNode;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The root must be an AlchemistMoleculeTreeNode, because both iterators cast getRoot() to that
     * type.
     */
    public IterableDefaultTreeModel(TreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    public IterableDefaultTreeModel(TreeNode root) {
        super(root);
    }

    public Iterator<Molecule> iterator() {
        return new TreeNodeIterator(this);
    }

    public Iterator<AlchemistMoleculeTreeNode> nodeIterator() {
        return new TreeNodeIterator2(this);
    }

    /**
     * Only the first child is compared with the placeholder ID, ignoring case. A match means the
     * node has not been expanded, so it counts as a leaf. Otherwise the node is a parent only if
     * at least one child is not excluded, and a childless node is never a parent.
     */
    public boolean isNodeRealParent(AlchemistMoleculeTreeNode node) {
        if (node.getChildCount() > 0) {
            String id = ((AlchemistMoleculeTreeNode) node.getChildAt(0))
                    .getUniqueID();
            if (id.equalsIgnoreCase("virtual" + node.getUniqueID())) {
                return false;
            } else {
                boolean hasChild = false;
                for (int i = 0; i < node.getChildCount() && !hasChild; i++) {
                    hasChild = !((AlchemistMoleculeTreeNode) node.getChildAt(i))
                            .isExcluded();
                }
                return hasChild;
            }
        } else {
            return false;
        }
    }

    /**
     * Requires the node to have a parent. Siblings compare getChildrenDepth, and ties disqualify
     * both: two non-excluded siblings of depth 3 are both outside the deepest path. Excluded
     * siblings are ignored.
     */
    public boolean isNodeInDeepestPath(AlchemistMoleculeTreeNode node) {
        boolean isInDeepestPath = true;
        if (node.isExcluded()) {
            return false;
        }

        int childDepth = node.getChildrenDepth();
        Enumeration<AlchemistMoleculeTreeNode> childrenEnumeration = (Enumeration) node
                .getParent().children();
        while (childrenEnumeration.hasMoreElements() && isInDeepestPath) {
            AlchemistMoleculeTreeNode sibling = childrenEnumeration
                    .nextElement();
            if (!sibling.equals(node)) {
                if (sibling.getChildrenDepth() >= childDepth
                        && !sibling.isExcluded()) {
                    isInDeepestPath = false;
                }
            }
        }

        return isInDeepestPath;
    }

    /**
     * The height is 1 plus the largest getChildrenDepth among the non-excluded children. For
     * example, children of depth 2 and an excluded child of depth 4 give 3. Excluded or non-parent
     * nodes give 0.
     */
    public int getSubTreeHeight(AlchemistMoleculeTreeNode root) {
        int height = 0;
        if (root.isExcluded()) {
            return 0;
        }
        if (!isNodeRealParent(root)) {
            return 0;
        } else {
            for (int i = 0; i < root.getChildCount(); i++) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) root
                        .getChildAt(i);
                if (!node.isExcluded()) {
                    if (node.getChildrenDepth() > height) {
                        height = node.getChildrenDepth();
                    }
                }
            }
            height++;
        }

        return height;
    }

    /**
     * The counter is bumped before the change is made, so any iterator that is open fails on its
     * next next() call. Changes made directly on nodes, without going through the model, are not
     * counted.
     */
    @Override
    public synchronized void insertNodeInto(MutableTreeNode newChild,
            MutableTreeNode parent, int index) {
        if (this.modificationCount != Long.MAX_VALUE) {
            this.modificationCount++;
        } else {
            this.modificationCount = Long.MIN_VALUE;
        }

        super.insertNodeInto(newChild, parent, index);
    }

    @Override
    public synchronized void removeNodeFromParent(MutableTreeNode node) {
        if (this.modificationCount != Long.MAX_VALUE) {
            this.modificationCount++;
        } else {
            this.modificationCount = Long.MIN_VALUE;
        }

        super.removeNodeFromParent(node);
    }

    /**
     * Exclusion changes which nodes are iterated, so it counts as a modification even though the
     * tree structure is unchanged.
     */
    private synchronized void setNodeExcluded(AlchemistMoleculeTreeNode node,
            boolean value) {
        if (this.modificationCount != Long.MAX_VALUE) {
            this.modificationCount++;
        } else {
            this.modificationCount = Long.MIN_VALUE;
        }

        node.setExcluded(value);
    }

    /**
     * The counter is bumped only when the flag actually changes, so a redundant call does not
     * invalidate open iterators. includeNode works the same way.
     */
    public void excludeNode(AlchemistMoleculeTreeNode node) {
        if (!node.isExcluded()) {
            setNodeExcluded(node, true);
        }
    }

    public void includeNode(AlchemistMoleculeTreeNode node) {
        if (node.isExcluded()) {
            setNodeExcluded(node, false);
        }
    }
}
