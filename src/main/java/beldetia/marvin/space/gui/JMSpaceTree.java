/*
 * Shows the scene's components as a single-selection Swing tree under a hidden root, and passes
 * user actions to the scene's event handler. Selection changes go to selectionOccured. A press
 * within the leftmost 20 pixels of a row toggles visibility through iconClicked; the state it
 * returns is then applied by dragging over other rows and committed by one refresh on release. The
 * visibilityChange flag is shared between the mouse listeners and drag(). A right-click shows the
 * scene popup, drag() exports the selected component's molecule, and callers fill the tree through
 * addObject, addSubTreeToParent and clear.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.UsableObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * JMSpaceTree is for building the component tree view
 * and visualizing it
 */
public class JMSpaceTree extends JPanel {
    
    /** Assigned popup menu */
    protected JMSpaceTreePopup popup;
    
    /** Tree that shows the components */
    protected FixedHeightJTree tree;
    
    /** The root node of the tree */
    protected DefaultMutableTreeNode rootNode;
    
    /** The model of the tree */
    protected DefaultTreeModel treeModel;
    
    /**
     * Eventhandler is for receiving informations about selected nodes
     */
    protected MSpaceEventHandler eventHandler;
    
    // Property for tracking visibility
    private boolean visibilityChange = false;
    /**
     * Visibility returned by the last icon click; mouseDragged passes it to iconDragged so every
     * row crossed is sent the same value.
     */
    private boolean visibilityState;
    
    
    
    /** Constructs the panel for the given scene */
    public JMSpaceTree(GraphicScene gScene) {
        // A single-row grid lets the scroll pane added below fill the whole panel.
        super(new GridLayout(1, 0));
        
        // The handler is taken from the scene once; all selection, highlighting and visibility
        // events go through it.
        eventHandler = gScene.getEventHandler();
        
        popup = new JMSpaceTreePopup(gScene, this);
        setBackground(new Color(100, 0, 0));
        // add non leaf node
        rootNode = new DefaultMutableTreeNode("Components");
        treeModel = new DefaultTreeModel(rootNode);
        
        tree = new FixedHeightJTree(treeModel);
        
        // Let the user select one element
        tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        // Show the root handles, hide the root itself
        tree.setShowsRootHandles(true);
        // The root is hidden so components appear as top-level rows; the listeners and
        // getLastSelectedObject treat the root as no selection.
        tree.setRootVisible(false);
        
        
        // The custom renderer draws color swatches for leaves; the open and closed icons set below
        // are used for non-leaf rows.
        ColorRenderer cr = new ColorRenderer();
        tree.setCellRenderer(cr);
        
        JScrollPane scp = new JScrollPane(tree);
        
        ImageIcon openicon = new ImageIcon();
        // Folder icons are 20 by 10 pixels, the same size as the leaf swatches, so every row's
        // icon fills the 20-pixel click area tested in mousePressed.
        BufferedImage openimage = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = openimage.createGraphics();
        g.setBackground(Color.WHITE);
        g.fill3DRect(0, 0, 20, 10, true);
        g.setColor(Color.BLACK);
        g.draw3DRect(0, 0, 20, 10, true);
        openicon.setImage(openimage);
        cr.setOpenIcon(openicon);
        
        ImageIcon closedicon = new ImageIcon();
        BufferedImage closedimage = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        g = closedimage.createGraphics();
        g.setColor(Color.BLACK);
        g.fill3DRect(0, 0, 20, 10, true);
        closedicon.setImage(closedimage);
        cr.setClosedIcon(closedicon);
        
        add(scp);
        
        // Add the event handler
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node =
                        (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
                // Ignores deselection (null) and the hidden root, so the handler only receives
                // component nodes.
                if (node == null || node == rootNode) {
                    return;
                }
                eventHandler.selectionOccured(node);
            }
        });
        
        
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // select the node that the mouse clicked
                int row = tree.getRowForLocation(e.getX(), e.getY());
                // Pressing on empty space (row -1) clears both the tree selection and the scene
                // highlighting.
                if (row == -1) {
                    tree.clearSelection();
                    eventHandler.clearHighLighting(null, true); // deselect previous one!
                }
                // isPopupTrigger is true on press on some platforms and on release on others, so
                // the same popup code also runs in mouseReleased; the row is selected first so the
                // popup acts on it, and nothing is shown if no component ends up selected.
                if (e.isPopupTrigger()) {
                    tree.setSelectionRow(row);
                    if (getLastSelectedObject() == null) {
                        return;
                    }
                    
                    JMenu menu = popup.getMenu();
                    // Replaces the menu added for the previous popup with the one just fetched.
                    popup.removePreviouslyAddedMenu();
                    popup.addMenu(menu);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                    
                    
                } else { // visibility icon clicked
                    
                    // getRowBounds returns null for row -1, so presses outside any row skip the
                    // icon test.
                    Rectangle r = tree.getRowBounds(row);
                    
                    if (r != null) {
                        // A press less than 20 pixels from the row's left edge falls on the icon;
                        // e.g. a row starting at x=40 and a press at x=55 gives 15, which counts
                        // as an icon click.
                        if (e.getX() - r.getMinX() < 20) {
                            // not select because later synchronization
                            // the current object selection
                            DefaultMutableTreeNode node =
                                    (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
                            if (node == null || node == rootNode) {
                                return;
                            }
                            
                            // refresh the visual data about visibility
                            visibilityState = eventHandler.iconClicked(node);
                            // Starts a visibility drag: mouseDragged applies visibilityState to
                            // rows crossed, drag() refuses to start a molecule drag, and
                            // mouseReleased clears the flag after one scene refresh.
                            visibilityChange = true;
                        }
                    }
                }
                // Redraws the rows after every press so icon and highlight changes show at once.
                refreshTree();
            }
            
            public void mouseReleased(MouseEvent e) {
                // The scene refresh waits until release, so a drag across many icons refreshes the
                // scene once instead of once per row.
                if (visibilityChange) {
                    eventHandler.refresh();
                    visibilityChange = false;
                }
                int row = tree.getRowForLocation(e.getX(), e.getY());
                if (e.isPopupTrigger()) {
                    tree.setSelectionRow(row);
                    if (getLastSelectedObject() == null) {
                        return;
                    }
                    JMenu menu = popup.getMenu();
                    popup.removePreviouslyAddedMenu();
                    popup.addMenu(menu);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        
        // Dragging over the visibility icons applies the clicked visibility state
        tree.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                // only while a visibility change is in progress
                if (visibilityChange) {
                    
                    // find the node under the mouse
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        // Passes iconDragged the state saved at press time rather than toggling
                        // again.
                        eventHandler.iconDragged((DefaultMutableTreeNode)
                                path.getLastPathComponent(), visibilityState);
                        refreshTree();
                    }
                }
            }
            
            public void mouseMoved(MouseEvent e) {}
        });
    }
    
    /** Sets the droptarget of the tree */
    public void setDropTarget(DropTargetListener dtl) {
        // Wraps the listener in a new DropTarget on the tree itself, so drops are received over
        // the tree rows.
        tree.setDropTarget(new DropTarget(tree, dtl));
    }
    
    /** Returns the tree */
    public Component getDragComponent() {
        return tree;
    }
    
    /** Method for drag of a selected element */
    public void drag(DragSource ds, DragGestureEvent dge, DragSourceListener dsl) {
        
        // A press on a visibility icon can also start a drag gesture; returning here keeps icon
        // dragging from exporting a molecule.
        if (visibilityChange) {        // drag with visibility panel node
            return;
        }
        
        UsableObject uo = getLastSelectedObject();
        
        if (uo == null) {
            return;
        }
        
        Transferable tr;
        Molecule mol = null;
        // Only these three component types can give a molecule, and polymers are converted with
        // toMolecule; any other object, or a null molecule, ends the method without starting a
        // drag.
        if (uo instanceof MoleculeComponent) {
            mol = ((MoleculeComponent) uo).getMolecule();
        } else if (uo instanceof PolymerVisualizer) {
            mol = ((PolymerVisualizer) uo).toMolecule();
        } else if (uo instanceof MacroMoleculeComponent) {
            mol = ((MacroMoleculeComponent) uo).getMolecule();
        } else {
            return;
        }
        
        if (mol == null) {
            return;
        }
        
        try {
            // Builds the transferable with the clipboard handler and starts a drag with the copy
            // cursor; any failure, errors included, is printed and no drag takes place.
            tr = ClipboardHandler.getTransferableFor(mol, null);
            
            ds.startDrag(dge, DragSource.DefaultCopyDrop, tr, dsl);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    
    /** Refreshing the tree */
    public void refreshTree() {
        // Fires a node-changed event for the root so the tree redraws after icon or color state
        // changed, without altering its structure.
        treeModel.nodeChanged(rootNode);
    }
    
    /** Returns the root node */
    public DefaultMutableTreeNode getRootNode() {
        return rootNode;
    }
    
    /** Returns the node with the required data, or the root node if none is found */
    public DefaultMutableTreeNode getNode(Object o) {
        // Searches only the root's direct children and compares user objects by identity; nested
        // nodes are not found, and a miss returns the root rather than null.
        Enumeration e = rootNode.children();
        Object end;
        while (e.hasMoreElements()) {
            end = e.nextElement();
            if (end instanceof DefaultMutableTreeNode) {
                if (((UsableObject) ((DefaultMutableTreeNode) end).getUserObject()) == o) {
                    return (DefaultMutableTreeNode) end;
                }
            }
        }
        return rootNode;
    }
    
    /** Returns the selected UsableObject that shows in the GraphicScene */
    public UsableObject getLastSelectedObject() {
        DefaultMutableTreeNode node =
                (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        
        // Null for no selection or the hidden root; otherwise the node's user object is cast to
        // UsableObject.
        if (node == null || node == rootNode) {
            return null;
        } else {
            return (UsableObject) node.getUserObject();
        }
    }
    
    /** Returns the last selected node */
    public DefaultMutableTreeNode getLastSelectedNode() {
        // Unlike getLastSelectedObject, this returns null when nothing is selected and may return
        // the root.
        return (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
    }
    
    /** Removes the current node */
    public void removeCurrentNode() {
        removeNode((DefaultMutableTreeNode) tree.getLastSelectedPathComponent());
    }
    
    /** Removes the given node */
    public void removeNode(DefaultMutableTreeNode node) {
        // Removing through the model notifies the tree so the row disappears.
        treeModel.removeNodeFromParent(node);
    }
    
    /** Adds the given node to the root as child */
    public void addSubTreeToParent(DefaultMutableTreeNode node) {
        // Appends after the existing children and expands the new node so its children show at
        // once.
        treeModel.insertNodeInto(node, rootNode, rootNode.getChildCount());
        tree.expandPath(new TreePath(node.getPath()));
    }
    
    /** Clears the tree */
    public void clear() {
        // removeAllChildren bypasses the model's events, so reload() is needed for the tree to
        // drop the old rows.
        rootNode.removeAllChildren();
        treeModel.reload();
    }
    
    /** Adds the given object to parent */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child, boolean shouldBeVisible) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
        
        treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
        // makeVisible expands the ancestors so the new row is shown; it does not select it.
        tree.makeVisible(new TreePath(childNode.getPath()));
        
        return childNode;
    }
    
    /** Tree whose row height is fixed to the height of its font */
    public class FixedHeightJTree extends JTree {
        
        /**
         * True until a paint has measured the current font; setFont sets it again.
         */
        private boolean firstPaint = true;
        
        public FixedHeightJTree(TreeModel tm) {
            super(tm);
        }
        
        public void setFont(Font f) {
            firstPaint = true;
            super.setFont(f);
        }
        
        private void calcFixedHeight(Graphics g) {
            Font f = this.getFont();
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();
            // Row height becomes the font's line height from the painting graphics, e.g. 16 for a
            // font whose ascent, descent and leading add up to 16.
            setRowHeight(fm.getHeight());
            firstPaint = false;
        }
        
        public void paint(Graphics g) {
            // The first paint after construction or a font change only measures; normal painting
            // resumes on the next paint.
            if (firstPaint) {
                calcFixedHeight(g);
            } else {
                super.paint(g);
            }
        }
    }
    
    
    /** Renders the nodes with icons showing the color and visibility of the objects */
    public class ColorRenderer extends DefaultTreeCellRenderer {
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            // The default renderer sets text, selection colors and default icons first, and the
            // custom leaf icon then replaces the icon.
            super.getTreeCellRendererComponent(
                    tree, value, sel,
                    expanded,
                    leaf, row,
                    hasFocus);
            int inset = 10;
            // Leaves get a 20 by 10 swatch in the component's color; non-leaf rows keep the open
            // or closed icon from the constructor.
            if (leaf) {
                
                ImageIcon ii = new ImageIcon();
                BufferedImage bi = new BufferedImage(2 * inset, inset, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = bi.createGraphics();
                
                Color color = getColor(value);
                
                g2.setColor(color);
                
                g2.fill3DRect(0, 0, 2 * inset, inset, true);
                
                drawGrid(g2, value);
                
                ii.setImage(bi);
                
                setIcon(ii);
            }
            
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            
            if (node.getUserObject() instanceof UsableObject) {
                // Components whose cell is not active are drawn in light gray text.
                if (!((UsableObject) node.getUserObject()).getGraphicComponent().getCell().isActive()) {
                    setForeground(Color.LIGHT_GRAY);
                }
            }
            return this;
        }
        
        /** Returns the current color */
        private Color getColor(Object value) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (node.getUserObject() instanceof UsableObject) {
                
                UsableObject o = (UsableObject) node.getUserObject();
                
                // Hidden components use a darker shade of their color; nodes whose user object is
                // not a UsableObject are drawn red.
                if (!o.isVisible()) {
                    return ((UsableObject) node.getUserObject()).getColor().darker();
                }
                
                return ((UsableObject) node.getUserObject()).getColor();
            }
            return Color.red;
        }
        
        /** Draws a grid over the icon of invisible objects */
        private void drawGrid(Graphics2D g, Object value) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            
            if (node.getUserObject() instanceof UsableObject) {
                // Two horizontal and seven vertical lines inside the 20 by 10 swatch form the grid
                // that marks a hidden component.
                if (!((UsableObject) node.getUserObject()).isVisible()) {
                    g.setColor(Color.black);
                    
                    g.drawLine(2, 4, 18, 4);
                    g.drawLine(2, 6, 18, 6);
                    
                    g.drawLine(4, 2, 4, 8);
                    g.drawLine(6, 2, 6, 8);
                    g.drawLine(8, 2, 8, 8);
                    g.drawLine(10, 2, 10, 8);
                    g.drawLine(12, 2, 12, 8);
                    g.drawLine(14, 2, 14, 8);
                    g.drawLine(16, 2, 16, 8);
                }
            }
        }
    }
}
