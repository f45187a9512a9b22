/*
 * Shows a metabolic tree of molecule nodes in a zoomable Swing tree. Around it sit a horizontal
 * pathway strip for the selected route, a switchable list of major or final metabolites, and a
 * view of the selected molecule. Tree data comes from a data provider. setDataProvider loads the
 * top level, and expanding a node loads its children on a background thread; both paths feed
 * addNodes, which fills the tree model and a unique-ID-to-node map. recalculateTreeData then
 * rebuilds the two metabolite lists on another thread. gatherVisibleNodes samples the visible area
 * into node-to-bounds and reaction-circle maps, which the custom paint code and mouse handlers
 * read for connector lines, popups and hit tests. Display options are stored as client properties
 * on the inner JTree, and expandLock holds back layout sampling and list recalculation during bulk
 * changes.
 */
package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLinearMoleculeView;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.metabolizer.MetabolizerCalculator;
import beldetia.metabolizer.MetabolizerException;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The panel passes its mouse, key, selection and expansion listener methods to the inner tree, so
 * outside code receives tree events in tree coordinates rather than events from the panel itself.
 */
public class AlchemistTreeView extends javax.swing.JPanel {

    /**
     * The "%s" placeholder is filled by exportTreeData with String.replaceFirst and the chosen
     * file's absolute path, not with String.format.
     */
    private static final String EXPORT_FILE_EXISTS = "The selected file '%s' already exists.\n" +
                                                "Do you want to overwrite?";
    private static final String EXPORT_FILE_EXISTS_TITLE = "File already exists";
    private static final String EXPORT = "Export";

    /**
     * The PROPERTY_KEY_* strings serve both as client property keys on the inner tree and as
     * property names in the change events this panel fires, so a listener can watch the same key
     * that stores the value.
     */
    public static final String PROPERTY_KEY_TREE_ZOOM_FACTOR = "AlchemistTreeView_ZoomFactor";

    /**
     * Fired from false to true when a background child load starts in treeWillExpand, and from
     * true to false on the event thread once that load has been merged into the tree.
     */
    public static final String PROPERTY_KEY_NODE_IS_LOADING = "AlchemistTreeView_NodeIsLoading";
    /**
     * Unlike the other keys, this one is kept in the AlchemistState handed to the constructor and
     * not on the tree, so it is only read and saved when a state object exists.
     */
    public static final String PROPERTY_KEY_LAST_EXPORT_PATH = "AlchemistTreeView_LastExportPath";

    public static final String PROPERTY_KEY_SHOW_NODE_CAPTION = "AlchemistTreeView_ShowNodeCaption";
    public static final String PROPERTY_KEY_NODE_CAPTION_DATA = "AlchemistTreeView_NodeCaptionData";
    public static final String PROPERTY_KEY_SHOW_MOLECULE = "AlchemistTreeView_ShowMolecule";
    public static final String PROPERTY_KEY_MAGNIFIER_MODE = "AlchemistTreeView_MagnifierMode";
    public static final String PROPERTY_KEY_DETAILED_MODE = "AlchemistTreeView_DetailedMode";
    public static final String PROPERTY_KEY_SHOW_FRAME_TITLES = "AlchemistTreeView_ShowFrameTitles";
    public static final String PROPERTY_KEY_BORDER_TYPE = "AlchemistTreeView_BorderType";
    public static final String PROPERTY_KEY_SHOW_STATUSBAR = "AlchemistTreeView_ShowStatusbar";
    public static final String PROPERTY_KEY_SHOW_STEP_LINES = "AlchemistTreeView_ShowStepLines";
    public static final String PROPERTY_KEY_SHOW_NODE_LINES = "AlchemistTreeView_ShowNodeLines";
    public static final String PROPERTY_KEY_SHOW_BORDER = "AlchemistTreeView_ShowBorder";
    public static final String PROPERTY_KEY_SHOW_EXCLUDED = "AlchemistTreeView_ShowExluded";

    public static final String PROPERTY_KEY_MAJOR_METABOLITE_LIMIT = "AlchemistTreeView_MajorMetaboliteLimit";
    public static final String PROPERTY_KEY_MINOR_METABOLITE_LIMIT = "AlchemistTreeView_MinorMetaboliteLimit";
    public static final String PROPERTY_KEY_METABOLITE_LIST_MODE = "AlchemistTreeView_MetaboliteListMode";
    
    /**
     * Unique ID of the invisible model root; treeWillExpand lets this node expand without starting
     * a background load.
     */
    public static final String ROOT_UNIQUE_ID = "GLOBAL_ROOT";

    /**
     * Card names in the CardLayout of the right-hand list panel; setMetaboliteListMode switches
     * between them.
     */
    private static final String MAJOR_VIEW = "majorView";
    private static final String FINAL_VIEW = "finalView";
    
    /**
     * UID
     */
    private static final long serialVersionUID = 8270274134894436322L;

    public static enum BorderType {
        NONE, ACCUMULATION, PRODUCTION, HIGHEST_ACCUMULATION
    };

    public static enum NodeCaptionDataType {
        SYNTHESISCODE, EXACTMASS, MOLECULENAME
    };
    
    public static enum MetaboliteListMode {
        MAJOR, FINAL
    }

    /**
     * UI constants
     */
    private static final int DEFAULT_ROW_WIDTH = 100;
    /**
     * Half of this height, scaled by zoom, is the vertical sampling step in gatherVisibleNodes; at
     * 100% zoom it probes every 12 pixels.
     */
    private static final int DEFAULT_ROW_HEIGHT = 24;
    private static final int MINIMUM_ZOOM_VALUE = 10;
    private static final int MAXIMUM_ZOOM_VALUE = 200;
    /**
     * Left child indent before zoom scaling; the dashed step lines are spaced TREE_CHILD_INDENT *
     * zoom + TREE_NODE_WIDTH_INC apart, which is 113 pixels at 100% zoom.
     */
    private static final int TREE_CHILD_INDENT = 100;
    private static final int TREE_NODE_WIDTH_INC = 13;
    /**
     * Side of the square hit box around each reaction circle; the box is centred on the connector
     * junction, so at 10 it reaches 5 pixels each way.
     */
    private static final int REACTION_ZONE_CIRCLE_RADIUS = 10;

    private javax.swing.JSplitPane horizontalSplit = null;
    private javax.swing.JSplitPane verticalSplit = null;
    private AlchemistLinearMoleculeView majorMetabolitesView = null;
    private AlchemistLinearMoleculeView finalMetabolitesView = null;
    protected boolean synchingMajorView = false;
    protected boolean synchingFinalView = false;

    private javax.swing.JPanel mainPanel = null;
    private AlchemistLinearMoleculeView metabolicPathwayView = null;

    private javax.swing.JTree moleculeTree = null;
    /**
     * Magnifier and detail popup state: showMoleculePopup sets popupNode and lastMoleculePopup
     * together and hideMoleculePopup clears both, and paint reads lastMoleculePopup whenever
     * popupNode is non-null.
     */
    private AlchemistMoleculeTreeNode popupNode = null;
    private Point lastMoleculePopup = null;
    private String popupName = null;
    private Point lastNamePopup = null;
    private BufferedImage popupLabelImage = null;
    private Point lastLabelPopup = null;
    /**
     * Maps node property keys to the labels drawn in the detailed popup; since it is a HashMap,
     * the order of the rows follows hash order and not insertion order.
     */
    private Map<String, String> detailedProperties = null;
    private javax.swing.JPopupMenu popupMenu = null;

    private Point mousePointer = new Point(0, 0);
    private Point mouseDragStart = new Point(0, 0);
    private Point mouseDragCurrent = new Point(0, 0);
    private Rectangle zoomRectangle = new Rectangle(0, 0, 0, 0);
    protected boolean mouseDragging;


    private MViewPane cornerView = null;
    /**
     * Unique ID to node lookup filled by addNodes; it is how addNodes finds a new node's parent
     * and detects duplicates, and how a selection in a side list is turned back into tree paths.
     */
    private Map<String, AlchemistMoleculeTreeNode> nodeMap = null;
    /**
     * Row bounds of the nodes found by the last gatherVisibleNodes sample; paint, hover,
     * right-click and caption placement only consider nodes present here.
     */
    private Map<AlchemistMoleculeTreeNode, Rectangle> visibleNodesMap = new HashMap<AlchemistMoleculeTreeNode, Rectangle>();
    /**
     * Hit box of each sampled node's reaction circle, rebuilt alongside visibleNodesMap;
     * mouseMoved uses it for reaction-name tooltips and mouseClicked for reaction selection.
     */
    private Map<Rectangle, AlchemistMoleculeTreeNode> reactionZonesMap = new HashMap<Rectangle, AlchemistMoleculeTreeNode>();
    /**
     * True while a background child load runs; treeWillExpand vetoes every expansion during that
     * time, so only one node loads at once.
     */
    private boolean loadingNodes = false;
    private AlchemistMoleculeTreeNode selectedReactionNode = null;
    private AlchemistTreeViewDataProvider dataProvider = null;
    /**
     * Node whose children are loading; the progress timer writes load percentages into it, and the
     * completion code expands it and clears this field.
     */
    private AlchemistMoleculeTreeNode loadingNodeRoot = null;
    private IterableDefaultTreeModel treeModel = new IterableDefaultTreeModel(new AlchemistMoleculeTreeNode(ROOT_UNIQUE_ID));
    private AlchemistProgressMonitor innerProgressMonitor = new AlchemistProgressMonitor();
    private String chemTerm = null;

    private float zoomFactor = 1.0f;

    private static int NODE_LOAD_TIMER_INTERVAL = 100;
    /**
     * Guards thread and cancelLoad, so that interrupt either stops a running top-level load or
     * stops setDataProvider from starting one.
     */
    private Object cancelMutex = new Object();
    private Thread thread = null;

    /**
     * Serialises the list rebuild threads started by recalculateTreeData so two rebuilds never
     * write the side lists at the same time.
     */
    private Object majorCalcMetabolizerMutex = new Object();
    private MetabolizerUtilities majorCalculationMetabolizerUtilities = null;

    private Map<String, String> reactionNamesMap = null;

    /**
     * Set by the will-expand and will-collapse callbacks, so the mouseClicked that follows a click
     * on an expand handle does not treat it as a click on empty space and clear the selection.
     */
    private boolean clickedOnTreeHandler = false;

    /**
     * Polls innerProgressMonitor on the event thread while a node loads; it stops itself on each
     * tick and restarts only while the monitor is neither done nor canceled, so it ends on its own
     * once loading finishes.
     */
    private javax.swing.Timer nodeLoadTimer = new Timer(NODE_LOAD_TIMER_INTERVAL, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            nodeLoadTimer.stop();
            if (innerProgressMonitor != null && !innerProgressMonitor.isDone() && !innerProgressMonitor.isCanceled()) {
                if (loadingNodeRoot != null) {
                    loadingNodeRoot.setLoadPercentage(innerProgressMonitor.getProgressPercent());
                    treeModel.nodeChanged(loadingNodeRoot);
                }
                nodeLoadTimer.restart();
            }
        }
    });

    /**
     * Built lazily; the exporter submenu is only included if exporters were registered at build
     * time, which is why addExporters and removeExporters clear popupMenu and rebuild it.
     */
    private javax.swing.JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            if (exportersMenu != null)
                popupMenu.add(exportersMenu);
        }
        return popupMenu;
    }

    private AlchemistFileChooser exportFileChooser = null;
    private AlchemistState state = null;
    private Map<Class<?>, MoleculeTreeExporter> exportersMap = null;
    private JMenu exportersMenu = null;

    private javax.swing.JSplitPane rightPanel = null;

    private boolean cancelLoad;


    /**
     * Enable/Disable expand events handling
     */
    private boolean expandLock = false;

    /**
     * Set while a node whose children are not loaded yet is being expanded.
     */
    private boolean expandingNew = false;


    /**
     * Remembers where a hidden excluded node sat, meaning its parent and child index, so
     * setExcludedNodesVisible(true) can insert it back at the same position.
     */
    private static class ExcludedNode {
        private AlchemistMoleculeTreeNode node = null;
        private int childIndex = 0;
        private AlchemistMoleculeTreeNode parent = null;
        public ExcludedNode(AlchemistMoleculeTreeNode node, int childIndex, AlchemistMoleculeTreeNode parent) {
            this.node = node;
            this.childIndex = childIndex;
            this.parent = parent;
        }
        public AlchemistMoleculeTreeNode getNode() {
            return node;
        }
        public int getChildIndex() {
            return childIndex;
        }
        public AlchemistMoleculeTreeNode getParent() {
            return parent;
        }
    }

    /**
     * Hidden excluded nodes awaiting reinsertion. excludeSelectedMolecules adds each entry at the
     * front, so replaying the list from the start puts nodes back in reverse removal order; each
     * recorded index is then still valid when its node is inserted.
     */
    private List<ExcludedNode> excludeList = new LinkedList<ExcludedNode>();

    private JLabel treeTitle = null;
    private JLabel pathTitle = null;
    private JLabel majorTitle = null;
    private JLabel selectedTitle = null;
    private JPopupMenu majorTitleSelectorMenu = null;

    private JPanel rightListMetabolitesViewPanel = null;

    /**
     * Without a state object, the last export directory is neither restored nor saved.
     */
    public AlchemistTreeView() {
        this(null);
    }

    /**
     * The maps and utilities are created before initialize, because initialize fills
     * detailedProperties and its setters build the tree that later code uses together with these
     * fields.
     */
    public AlchemistTreeView(AlchemistState state) {
        this.state = state;
        nodeMap = new HashMap<String, AlchemistMoleculeTreeNode>();
        detailedProperties = new HashMap<String, String>();
        majorCalculationMetabolizerUtilities = new MetabolizerUtilities();
        initialize();
    }

    /**
     * The display setters run first; each one lazily builds the inner JTree and stores its default
     * as a client property, so every option has a value before the layout is assembled.
     */
    private void initialize() {
        setMoleculesVisible(true);
        setSeparatorLinesVisible(true);
        setNodeLinesVisible(true);
        setNodeStatusBarVisible(true);
        setFrameTitlesVisible(true);
        setNodeBorderVisible(true);
        setBorderType(BorderType.HIGHEST_ACCUMULATION);
        setNodeCaptionDataType(NodeCaptionDataType.SYNTHESISCODE);
        setExcludedNodesVisible(true);
        setDetailedMode(true);
        // The mode is stored before the card panel exists, so when
        // getRightListMetabolitesViewPanel builds the panel it shows the MAJOR card.
        setMetaboliteListMode(MetaboliteListMode.MAJOR);

        detailedProperties.put("ACCUMULATION", "Accumulation");
        detailedProperties.put("PRODUCTION", "Production");
        detailedProperties.put("TRANSMISSIVITY", "Transmissivity");
        detailedProperties.put("STABILITY", "Stability");

        exportersMap = new HashMap<Class<?>, MoleculeTreeExporter>();

        this.setLayout(new BorderLayout());
        this.setSize(new java.awt.Dimension(382, 251));
        this.add(getHorizontalSplit(), BorderLayout.CENTER);
        // Proportional divider locations have no effect until the split pane is laid out, so the
        // call is deferred; the right-hand panel then starts pushed fully to the right edge.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                horizontalSplit.setDividerLocation(1.0f);
            }
        });

        try {
            // If the chooser cannot be created, exportFileChooser stays null; right-click then
            // shows no export menu and exportTreeData returns without exporting.
            exportFileChooser = new AlchemistFileChooser();
        } catch (Exception e) {
            //do nothing
        }

    }

    /**
     * Left side: tree above, pathway strip below. Right side: metabolite list above, selected
     * molecule below. A resize weight of 1.0 gives all extra width to the left side.
     */
    private javax.swing.JSplitPane getHorizontalSplit() {
        if (horizontalSplit == null) {
            horizontalSplit = new javax.swing.JSplitPane();
            horizontalSplit.setBorder(null);
            BasicSplitPaneDivider divider = ((BasicSplitPaneUI)horizontalSplit.getUI()).getDivider();
            divider.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.GRAY));
            horizontalSplit.setOneTouchExpandable(true);
            horizontalSplit.setResizeWeight(1.0);
            // The right panel is built before the vertical split, so both exist when their divider
            // listeners later refer to each other.
            horizontalSplit.setRightComponent(getRightPanel());
            horizontalSplit.setLeftComponent(getVerticalSplit());
        }

        return horizontalSplit;
    }

    private javax.swing.JSplitPane getVerticalSplit() {
        if (verticalSplit == null) {
            verticalSplit = new javax.swing.JSplitPane();
            verticalSplit.setBorder(null);
            BasicSplitPaneDivider divider = ((BasicSplitPaneUI)verticalSplit.getUI()).getDivider();
            divider.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY));
            verticalSplit.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
            
            JPanel topComponent = new JPanel(new BorderLayout());
            topComponent.add(getTreeTitle(), BorderLayout.NORTH);
            topComponent.add(getMainPanel(), BorderLayout.CENTER);
            
            JPanel bottomComponent = new JPanel(new BorderLayout());
            bottomComponent.add(getPathTitle(), BorderLayout.NORTH);
            bottomComponent.add(getMetabolicPathwayView(), BorderLayout.CENTER);

            verticalSplit.setTopComponent(topComponent);
            verticalSplit.setBottomComponent(bottomComponent);
            verticalSplit.setResizeWeight(1.0);
            
            // Keeps the right panel's divider at the same height as this one; the right panel
            // mirrors it back, and the inequality check stops the two listeners from bouncing
            // updates between them.
            verticalSplit.addPropertyChangeListener(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if (rightPanel.getDividerLocation() != verticalSplit.getDividerLocation())
                        rightPanel.setDividerLocation(verticalSplit.getDividerLocation());
                }
            });
        }
        return verticalSplit;
    }

    private AlchemistLinearMoleculeView getMajorMetabolitesView() {
        if (majorMetabolitesView == null) {
            majorMetabolitesView = new AlchemistLinearMoleculeView(AlchemistLinearMoleculeView.VERTICAL);
            // The colour is copied into a new Color so the list matches the tree's white
            // background.
            majorMetabolitesView.setBackground(new Color(getMoleculeTree().getBackground().getRGB()));
            majorMetabolitesView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            majorMetabolitesView.setMinimumSize(new java.awt.Dimension(DEFAULT_ROW_WIDTH, 0));
            majorMetabolitesView.addComponentListener(new java.awt.event.ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    // Relayout is deferred until the resize event has finished so the view
                    // measures its new size.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            majorMetabolitesView.redoLayout();
                        }
                    });
                }
            });
            majorMetabolitesView.setSelectable(true);
            majorMetabolitesView.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Events reported as still adjusting are ignored, so only a settled list
                    // selection is pushed into the tree.
                    if (!e.getValueIsAdjusting())
                        synchTreeSelectionWithMajorView(majorMetabolitesView);
                }
            });
        }
        return majorMetabolitesView;
    }

    private AlchemistLinearMoleculeView getFinalMetabolitesView() {
        if (finalMetabolitesView == null) {
            finalMetabolitesView = new AlchemistLinearMoleculeView(AlchemistLinearMoleculeView.VERTICAL);
            finalMetabolitesView.setBackground(new Color(getMoleculeTree().getBackground().getRGB()));
            finalMetabolitesView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            finalMetabolitesView.setMinimumSize(new java.awt.Dimension(DEFAULT_ROW_WIDTH, 0));
            finalMetabolitesView.addComponentListener(new java.awt.event.ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finalMetabolitesView.redoLayout();
                        }
                    });
                }
            });
            finalMetabolitesView.setSelectable(true);
            finalMetabolitesView.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting())
                        synchTreeSelectionWithFinalView(finalMetabolitesView);
                }
            });
        }
        return finalMetabolitesView;
    }

    private javax.swing.JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new javax.swing.JPanel();
            mainPanel.setPreferredSize(new java.awt.Dimension(500, 500));
            mainPanel.setLayout(new BorderLayout());
            
            JScrollPane scroll = new JScrollPane();
            scroll.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            scroll.setViewportView(getMoleculeTree());
            // Scrolling changes which rows are on screen, so any scrollbar move resamples the
            // visible nodes and reaction zones.
            AdjustmentListener adjListener = new AdjustmentListener() {
                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    gatherVisibleNodes();
                }
            };
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.getHorizontalScrollBar().addAdjustmentListener(adjListener);
            scroll.getVerticalScrollBar().addAdjustmentListener(adjListener);
            mainPanel.add(scroll, BorderLayout.CENTER);
        }

        return mainPanel;
    }

    private AlchemistLinearMoleculeView getMetabolicPathwayView() {
        if (metabolicPathwayView == null) {
            metabolicPathwayView = new AlchemistLinearMoleculeView(AlchemistLinearMoleculeView.HORIZONTAL);
            metabolicPathwayView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            metabolicPathwayView.setBackground(new Color(getMoleculeTree().getBackground().getRGB()));
            metabolicPathwayView.setMinimumSize(new java.awt.Dimension(0, 100));
            metabolicPathwayView.addComponentListener(new java.awt.event.ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            metabolicPathwayView.redoLayout();
                        }
                    });
                }
            });
            metabolicPathwayView.setShowArrows(true);
        }
        return metabolicPathwayView;
    }

    /**
     * Builds visibleNodesMap and reactionZonesMap by probing a grid over the visible rectangle
     * with getClosestPathForLocation and keeping each node's row bounds once. At 100% zoom the
     * step is 12 pixels down and 99 across. The reaction circle centre is hws = row.x -
     * row.width/2 - (1 - zoom) * 13 and the row's vertical middle; for example, row x 213, width
     * 100 at zoom 1.0 gives hws 163 and a hit box starting at x 158.
     */
    private void gatherVisibleNodes() {
        // Skipped while expandLock is set, because the tree is changing in bulk; callers that set
        // the lock call this again after releasing it.
        if (!expandLock) {
            visibleNodesMap.clear();
            reactionZonesMap.clear();
            Rectangle rect = getMoleculeTree().getVisibleRect();
            int startX = rect.x;
            int startY = rect.y;
            // The float step is truncated back to int by the compound assignment, so at zoom 0.5
            // the vertical step is 6.
            for (int j = 0; j < rect.height; j += DEFAULT_ROW_HEIGHT / 2 * zoomFactor) {
                for (int i = 0; i < rect.width; i += DEFAULT_ROW_WIDTH * zoomFactor - 1) {
                    TreePath path = getMoleculeTree().getClosestPathForLocation(startX+i, startY+j);
                    if (path != null) {
                        AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) path.getLastPathComponent();
                        Rectangle rowBound = getMoleculeTree().getRowBounds(getMoleculeTree().getRowForPath(path));
                        // A probe point snaps to the closest row, so many points land on the same
                        // node; containsKey keeps only the first sample.
                        if (rowBound != null && !visibleNodesMap.containsKey(node)) {
                            visibleNodesMap.put(node, rowBound);
                            int hws = (int)(rowBound.x - rowBound.width/2 - (1.0f - zoomFactor) * TREE_NODE_WIDTH_INC);
                            int hha = rowBound.y + rowBound.height/2;
                            int x1 = hws - REACTION_ZONE_CIRCLE_RADIUS/2;
                            int y1 = hha - REACTION_ZONE_CIRCLE_RADIUS/2;
                            int d = REACTION_ZONE_CIRCLE_RADIUS;
                            Rectangle reactionZoneBound = new Rectangle(x1, y1, d, d);
                            reactionZonesMap.put(reactionZoneBound, node);
                        }
                    }
                }
            }
            getMoleculeTree().repaint();
        }
    }

    /**
     * Iterates the molecules of the current tree model; close replaces the model, so an iterator
     * taken earlier keeps walking the old one.
     */
    public Iterator<Molecule> iterator() {
        return treeModel.iterator();
    }

    @Override
    public Color getBackground() {
        return getMoleculeTree().getBackground();
    }

    @Override
    public void setBackground(Color bg) {
        getMoleculeTree().setBackground(bg);
    }

    private javax.swing.JTree getMoleculeTree() {
        if (moleculeTree == null) {
            // The tree overrides paint to draw overlays after the normal rows, in this order: step
            // lines, connectors and reaction circles, magnifier, reaction name, detail box,
            // caption image, zoom rectangle and zoom badge. Later overlays cover earlier ones.
            moleculeTree = new JTree(treeModel) {
                /**
                 * UID
                 */
                private static final long serialVersionUID = 6193507686688730012L;
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    Rectangle rect = moleculeTree.getVisibleRect();
                    Graphics2D gr = (Graphics2D) g;
                    if (getBooleanProperty(PROPERTY_KEY_SHOW_STEP_LINES)) {
                        int x = rect.x;
                        int y = rect.y;
                        while (x % (int) (TREE_CHILD_INDENT * zoomFactor + TREE_NODE_WIDTH_INC) != 0) x++;
                        x -= 2;
                        gr.setColor(Color.LIGHT_GRAY);
                        gr.setStroke(AlchemistGraphicsUtilities.dashedStroke);
                        for (int i = x; i < rect.x + moleculeTree.getWidth(); i+=(int) (TREE_CHILD_INDENT * zoomFactor) + TREE_NODE_WIDTH_INC)
                            gr.drawLine(i, y, i, y + rect.height);
                    }

                    // For each sampled node, draws a dotted stub from the row's left edge to its
                    // junction and a vertical line up to the previous sibling's centre, or to the
                    // parent's bottom for a first child. The line runs to the top of the view when
                    // that target was not sampled, and down to the bottom of the view when the
                    // next sibling was not sampled.
                    if (getBooleanProperty(PROPERTY_KEY_SHOW_NODE_LINES)) {
                        Set<AlchemistMoleculeTreeNode> set = visibleNodesMap.keySet();
                        AlchemistMoleculeTreeNode[] obj = set.toArray(new AlchemistMoleculeTreeNode[0]);
                        boolean hasSelected = false;
                        int sx = 0;
                        int sy = 0;
                        int r = REACTION_ZONE_CIRCLE_RADIUS;
                        for (int i = 0; i < obj.length; i++) {
                            AlchemistMoleculeTreeNode node = obj[i];
                            AlchemistMoleculeTreeNode nSib = (AlchemistMoleculeTreeNode)node.getNextSibling();
                            AlchemistMoleculeTreeNode pSib = (AlchemistMoleculeTreeNode)node.getPreviousSibling();

                            Rectangle nRect = visibleNodesMap.get(obj[i]);
                            if (nRect != null) {
                                int hws = (int)(nRect.x - nRect.width/2 - (1.0f - zoomFactor) * TREE_NODE_WIDTH_INC);
                                int hha = nRect.y + nRect.height/2;
                                gr.setColor(Color.LIGHT_GRAY);
                                gr.setStroke(AlchemistGraphicsUtilities.dottedStroke);
                                gr.drawLine(nRect.x, hha, hws, hha);
                                if (pSib != null) {
                                    Rectangle pSibRect = visibleNodesMap.get(pSib);
                                    if (pSibRect == null)
                                        gr.drawLine(hws, hha, hws, rect.y);
                                    else
                                        gr.drawLine(hws, hha, hws, pSibRect.y + pSibRect.height/2);
                                } else {
                                    Rectangle pRect = visibleNodesMap.get(node.getParent());
                                    if (pRect == null)
                                        gr.drawLine(hws, hha, hws, rect.y);
                                    else
                                        gr.drawLine(hws, hha, hws, pRect.y + pRect.height);
                                }

                                if (nSib != null) {
                                    Rectangle nSibRect = visibleNodesMap.get(nSib);
                                    if (nSibRect == null)
                                        gr.drawLine(hws, hha, hws, rect.y + rect.height);
                                }

                                gr.setStroke(AlchemistGraphicsUtilities.normalStroke);
                                int x1 = hws - REACTION_ZONE_CIRCLE_RADIUS/2;
                                int y1 = hha - REACTION_ZONE_CIRCLE_RADIUS/2;
                                // The selected reaction's circle is only remembered here and drawn
                                // after the loop in red, so no other circle can cover it; the
                                // others are a grey disc with a white centre.
                                if (selectedReactionNode != null && node == selectedReactionNode) {
                                    hasSelected = true;
                                    sx = x1;
                                    sy = y1;
                                } else {
                                    gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                    gr.fillOval(x1, y1, r + 1, r + 1);
                                    gr.setColor(Color.WHITE);
                                    gr.fillOval(x1 + 2, y1 + 2, r - 3, r - 3);
                                    gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                                }
                            }
                        }

                        if (hasSelected) {
                            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            gr.setColor(Color.RED);
                            gr.fillOval(sx, sy, r + 1, r + 1);
                            gr.setColor(Color.LIGHT_GRAY);
                            gr.fillOval(sx + 2, sy + 2, r - 3, r - 3);
                            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                        }
                    }

                    // Magnifier: a 200x200 white box, 225 tall when the status bar is on, with the
                    // molecule drawn inside and a frame in the node's colour; the status bar is
                    // painted below at 1.5 scale.
                    if (isMagnifierMode() && popupNode != null) {
                        Graphics gr2 = gr.create();
                        gr2.translate(lastMoleculePopup.x, lastMoleculePopup.y);
                        gr2.setColor(Color.WHITE);
                        gr2.fillRect(0, 0, 200, isNodeStatusBarVisible() ? 225 : 200);
                        AlchemistMoleculePainter.drawMolecule(popupNode.getMolecule(), gr2);
                        gr2.setColor(AlchemistMoleculeTreeCellRenderer.getNodeColor(moleculeTree, popupNode));
                        gr2.drawRect(0, 0, 200, isNodeStatusBarVisible() ? 225 : 200);
                        gr2.dispose();
                        if (isNodeStatusBarVisible()) {
                            Graphics2D gr3 = (Graphics2D) gr.create();
                            gr3.setColor(Color.BLACK);
                            gr3.translate(lastMoleculePopup.x, lastMoleculePopup.y + 200);
                            AlchemistMoleculeTreeCellRenderer.paintToolBar(gr3, 1.5f, popupNode);
                            gr3.dispose();
                        }
                    }

                    if (popupName != null) {
                        Graphics gr2 = gr.create();
                        // Box width is the text width plus 6 pixels, placed 10 pixels right and
                        // down from the circle's corner.
                        int w = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), popupName) + 6;
                        gr2.translate(lastNamePopup.x + 10, lastNamePopup.y + 10);
                        gr2.setColor(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
                        gr2.fillRect(0, 0, w, 20);
                        gr2.setColor(Color.BLACK);
                        gr2.drawString(popupName, 3, 15);
                        gr2.drawRect(0, 0, w, 20);
                        gr2.dispose();
                    }

                    // The detail box is skipped for reaction molecules and shifted 205 pixels
                    // right when the magnifier occupies the spot. Its height is one row of font
                    // height + 3 per property present; the colour legend adds 15 plus six such
                    // rows. For example, with a 15 pixel font and four properties that is 72 + 123
                    // = 195, drawn as a 205 pixel box.
                    if (isDetailedMode() && popupNode != null && popupNode.getMolecule() != null && !popupNode.getMolecule().isReaction()) {
                        Graphics gr2 = gr.create();
                        gr2.translate(isMagnifierMode() ? lastMoleculePopup.x + 205 : lastMoleculePopup.x, lastMoleculePopup.y + 11);
                        gr2.setColor(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
                        int count = 0;
                        Iterator<String> iterator = detailedProperties.keySet().iterator();
                        while (iterator.hasNext()) {
                            String label = iterator.next();
                            if (popupNode.getProperty(label) != null)
                                count++;
                        }
                        if (count > 0) {
                            int height = count * (gr2.getFontMetrics().getHeight() + 3);
                            if (!getBorderType().equals(AlchemistTreeView.BorderType.NONE) && isNodeBorderVisible())
                                height += 15 + (6 * (gr2.getFontMetrics().getHeight() + 3));
                            gr2.fillRect(0, 0, 175, height + 10);
                            gr2.setColor(Color.BLACK);
                            int y = gr2.getFontMetrics().getAscent() + 5;
                            Font normalFont = gr2.getFont();
                            Font boldFont = normalFont.deriveFont(Font.BOLD);
                            iterator = detailedProperties.keySet().iterator();
                            while (iterator.hasNext()) {
                                String label = iterator.next();
                                if (popupNode.getProperty(label) != null) {
                                    gr2.setFont(boldFont);
                                    gr2.drawString(detailedProperties.get(label) + ":", 5, y);
                                    gr2.setFont(normalFont);
                                    // Values are stored as fractions and shown as percentages, so
                                    // "0.1234" prints as 12.34%; a value that is not a number
                                    // makes parseFloat throw during painting.
                                    String data = new DecimalFormat("0.00").format(Float.parseFloat(popupNode.getProperty(label)) * 100) + "%";
                                    gr2.drawString(data, 125, y);
                                    y += gr2.getFontMetrics().getHeight() + 3;
                                }
                            }
                            if (!getBorderType().equals(BorderType.NONE) && isNodeBorderVisible()) {
                                y += 10;
                                String legend = "Border color Legend";
                                gr2.setFont(boldFont);
                                gr2.drawString(legend, 5 + (175 - SwingUtilities.computeStringWidth(gr2.getFontMetrics(), legend))/2, y);
                                y += gr2.getFontMetrics().getHeight() + 8;
                                // The returned boundaries are fractions for this node; band i runs
                                // from the previous boundary plus 0.01% up to boundary i, and the
                                // last band ends at 100%. With boundaries {0.001, 0.01, 0.1, 0.5}
                                // the bands read 0.00-0.10, 0.11-1.00, 1.01-10.00, 10.01-50.00 and
                                // 50.01-100.00.
                                float[] values = MetabolizerCalculator.getInstance().getCategoryBorderRanges(popupNode.getUniqueID(), getMinorMetaboliteLimit(), getMajorMetaboliteLimit());
                                gr2.setFont(normalFont);
                                for (int i = 0; i < 5; i++) {
                                    gr2.setColor(AlchemistMoleculeTreeCellRenderer.CATEGORY_COLOR[i]);
                                    gr2.fillRect(15, y - gr2.getFontMetrics().getHeight() + 2, gr2.getFontMetrics().getHeight(), gr2.getFontMetrics().getHeight());
                                    gr2.setColor(Color.BLACK);
                                    float low = i>0?(values[i-1] * 100 + 0.01f):0.0f;
                                    float high = i<values.length?(values[i] * 100):100.0f;
                                    String data = new DecimalFormat("0.00").format(low) + "% - " + new DecimalFormat("0.00").format(high) + "%";
                                    gr2.drawString(data, 30 + gr2.getFontMetrics().getHeight(), y);
                                    gr2.drawRect(15, y - gr2.getFontMetrics().getHeight() + 2, gr2.getFontMetrics().getHeight(), gr2.getFontMetrics().getHeight());
                                    y += gr2.getFontMetrics().getHeight() + 3;

                                }
                            }
                            gr2.drawRect(0, 0, 175, height + 10);
                        }
                        gr2.dispose();
                    }

                    if (popupLabelImage != null) {
                        Graphics g2 = g.create();
                        // The caption image is drawn over a white background, so transparent
                        // pixels do not show rows beneath it.
                        g2.drawImage(popupLabelImage, lastLabelPopup.x, lastLabelPopup.y, Color.WHITE, null);
                        g2.dispose();
                    }

                    if (mouseDragging) {
                        gr.setStroke(AlchemistGraphicsUtilities.normalStroke);
                        gr.setColor(Color.BLUE);
                        gr.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
                    }

                    // The zoom badge sits in the top-right corner of the visible area and only
                    // appears when zoom is not 100%.
                    if (zoomFactor != 1.0f) {
                        Graphics2D gr2 = (Graphics2D)g.create();
                        gr2.setColor(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
                        gr2.setStroke(AlchemistGraphicsUtilities.normalStroke);
                        gr2.setFont(getFont().deriveFont(Font.BOLD));
                        String text = "Zoom: " + (int)(zoomFactor * 100) + "%";
                        int height = gr2.getFontMetrics().getHeight() + 3;
                        int width = SwingUtilities.computeStringWidth(gr2.getFontMetrics(), text) + 10;
                        gr2.translate(rect.x + rect.width - (width + 10), rect.y + 5);
                        gr2.fillRect(0, 0, width, height + 6);
                        gr2.setColor(Color.BLACK);
                        int y = gr2.getFontMetrics().getAscent() + 5;
                        gr2.drawString(text, 5, y);
                        gr2.drawRect(0, 0, width, height + 6);
                        gr2.dispose();
                    }

                }
            };
                
            BasicTreeUI treeUI = (BasicTreeUI)moleculeTree.getUI();
            // The child indent must be rescaled whenever zoom or row size changes; the display
            // setters and zoomChanged repeat this call.
            treeUI.setLeftChildIndent((int) (TREE_CHILD_INDENT * zoomFactor));
            moleculeTree.setBackground(Color.WHITE);
            moleculeTree.putClientProperty("JTree.lineStyle", "None");

            // The zoom factor is published as a client property; zoomChanged keeps it in step with
            // the zoomFactor field.
            moleculeTree.putClientProperty(PROPERTY_KEY_TREE_ZOOM_FACTOR, new Float(1.0f));

            // Default limits read by getMajorMetaboliteLimit and getMinorMetaboliteLimit and
            // passed to the category border calculation in the detail box.
            moleculeTree.putClientProperty(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT, new Float(10));
            moleculeTree.putClientProperty(PROPERTY_KEY_MINOR_METABOLITE_LIMIT, new Float(0.1f));

            // Extra empty space at the bottom and right lets popups near the last rows and columns
            // stay reachable by scrolling; showMoleculeLabel widens the right side when a caption
            // image is wider than the inset.
            moleculeTree.setBorder(BorderFactory.createEmptyBorder(0, 0, 220, 220));
            moleculeTree.setRootVisible(false);
            moleculeTree.setCellRenderer(new AlchemistMoleculeTreeCellRenderer());
            // A row height of zero makes each row take its height from the cell renderer, so rows
            // follow molecule size, status bar and zoom.
            moleculeTree.setRowHeight(0);
            moleculeTree.setShowsRootHandles(true);
            moleculeTree.setDoubleBuffered(true);
            moleculeTree.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (!mouseDragging) 
                        return;
                    
                    mouseDragCurrent = e.getPoint();
                    int x0 = mouseDragStart.x;
                    int y0 = mouseDragStart.y;
                    int x1 = mouseDragCurrent.x;
                    int y1 = mouseDragCurrent.y;

                    Rectangle zRect = null;
                    if (y0 < y1) {
                        zRect = new Rectangle(x0<x1?x0:x1, y0, x0<x1?x1-x0:x0-x1, y1-y0);
                        float factor = (float)moleculeTree.getParent().getWidth() / zRect.width;
                        zRect.height = (int) (moleculeTree.getParent().getHeight() / factor);
                    } else {
                        zRect = new Rectangle(x0<x1?x0:x1, y1, x0<x1?x1-x0:x0-x1, y0);
                        float factor = (float)moleculeTree.getParent().getWidth() / zRect.width;
                        zRect.y = zRect.height - (int) (moleculeTree.getParent().getHeight() / factor);
                        zRect.height = (int) (moleculeTree.getParent().getHeight() / factor);
                    }
                    zoomRectangle = zRect;
                    moleculeTree.repaint();
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    TreePath path = moleculeTree.getPathForLocation(e.getX(), e.getY());
                    if (getBooleanProperty(PROPERTY_KEY_MAGNIFIER_MODE) || getBooleanProperty(PROPERTY_KEY_DETAILED_MODE)) {
                        if (path != null) {
                            AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)path.getLastPathComponent();
                            Rectangle r = visibleNodesMap.get(node);
                            if (r != null) {
                                Point p = new Point(r.x + r.width, r.y + (int)(DEFAULT_ROW_HEIGHT * zoomFactor) + 11);
                                // Only reopens the popup when its anchor point moves, so small
                                // pointer moves inside the same row do not trigger a repaint.
                                if (lastMoleculePopup == null || lastMoleculePopup.x != p.x || lastMoleculePopup.y != p.y) {
                                    hideMoleculePopup();
                                    showMoleculePopup(node, p);
                                    mousePointer = e.getPoint();
                                }
                            }
                        } else {
                            Rectangle[] rcoords = reactionZonesMap.keySet().toArray(new Rectangle[0]);
                            for (int i = 0; i < rcoords.length; i++) {
                                Rectangle rrect = rcoords[i];
                                if (rrect.contains(e.getX(), e.getY())) {
                                    Point p = new Point(rrect.x + rrect.width, rrect.y + rrect.height);
                                    if (lastNamePopup == null || lastNamePopup.x != p.x || lastNamePopup.y != p.y) {
                                        AlchemistMoleculeTreeNode node = reactionZonesMap.get(rrect);
                                        // Shows the last element of the reversed name array, which
                                        // is the first segment of the node's ID; it is mapped
                                        // through reactionNamesMap when that map has an entry, and
                                        // "Unknown Reaction" is used when no segment exists.
                                        String[] reactionNames = getReactionNameArray(node);
                                        String reactionName = "Unknown Reaction";
                                        if (reactionNames != null && reactionNames.length > 0) {
                                            if (reactionNamesMap != null && reactionNamesMap.containsKey(reactionNames[reactionNames.length - 1]))
                                                reactionName = reactionNamesMap.get(reactionNames[reactionNames.length - 1]);
                                            else
                                                reactionName = reactionNames[reactionNames.length - 1];
                                        }
                                        hideReactionName();
                                        showReactionName(reactionName, p);
                                        mousePointer = e.getPoint();
                                    }
                                    // Returns on the first hit so the hide calls below do not
                                    // erase the name just shown.
                                    return;
                                }
                            }
                            hideMoleculePopup();
                            hideReactionName();
                        }
                    }
                    if (path != null) {
                        handleLabelUpdate(path);
                        mousePointer = e.getPoint();
                    } else
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                hideMoleculeLabel();
                            }
                        });
                    SwingUtilities.convertPointToScreen(mousePointer, moleculeTree);
                }
            });
            
            moleculeTree.addTreeWillExpandListener(new TreeWillExpandListener() {

                @Override
                public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                    // Collapsing through the handle also counts as a handle click for the
                    // following mouseClicked.
                    clickedOnTreeHandler = true;
                }

                @Override
                public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                    if (loadingNodes)
                        throw new ExpandVetoException(event);
                    
                    clickedOnTreeHandler = true;
                    TreePath path = event.getPath();
                    Object obj = path.getLastPathComponent();
                    if (!(obj instanceof AlchemistMoleculeTreeNode))
                        return;
                    
                    loadingNodeRoot = (AlchemistMoleculeTreeNode)obj;
                    if (loadingNodeRoot.isChildrenLoaded()) //childreni betöltve
                        return;

                    expandingNew = true;
                    // The invisible root is never loaded from the provider; its expansion goes
                    // through with expandingNew set.
                    if (!ROOT_UNIQUE_ID.equals(loadingNodeRoot.getUniqueID())) {  //not the virtual root
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // Current children are dropped from the model, nodeMap and visibleNodesMap
                        // first, so the provider's result is inserted into an empty node rather
                        // than merged.
                        while (loadingNodeRoot.getChildCount() > 0) {
                            AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)loadingNodeRoot.getChildAt(0);
                            nodeMap.remove(node.getUniqueID());
                            removeNodeFromParent(node);
                            visibleNodesMap.remove(node);
                        }
                        // children are loaded in the background; the node is expanded again once they arrive
                        if (!loadingNodes) {
                            loadingNodeRoot.setLoading(true);
                            loadingNodes = true;
                            firePropertyChange(PROPERTY_KEY_NODE_IS_LOADING, new Boolean(false), new Boolean(true));
                            Thread thread = new Thread(new Runnable() {
                                AlchemistMoleculeTreeNode[] result = null;
                                public void run() {
                                    // The current termination condition is handed to the
                                    // interactive provider's metabolizer before each load; a
                                    // MetabolizerException there is ignored and loading continues.
                                    if (dataProvider instanceof AlchemistTreeViewInteractiveDataProvider)
                                        try {
                                            ((AlchemistTreeViewInteractiveDataProvider) dataProvider).getMetabolizer().setTermCondition(chemTerm);
                                        } catch (MetabolizerException e) {
                                        }
                                    try {
                                        // On an IOException the error is shown and result stays
                                        // null; unless canceled, the node is still marked as
                                        // loaded afterwards.
                                        result = dataProvider.getTreeData(loadingNodeRoot, innerProgressMonitor);
                                    } catch (IOException e) {
                                        AlchemistError.showError("Data provider exception", e);
                                    }
                                    // With expandLock set, addNodes inserts without the
                                    // recalculateTreeData call at its end taking effect; the list
                                    // rebuild happens later in treeExpanded, because expandingNew
                                    // is still set when expandPath runs.
                                    expandLock = true;
                                    if (result != null)
                                        addNodes(result);
                                    expandLock = false;
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            loadingNodes = false;
                                            if (loadingNodeRoot != null) {
                                                loadingNodeRoot.setLoading(false);
                                                treeModel.nodeChanged(loadingNodeRoot);
                                                // A canceled load leaves childrenLoaded false, so
                                                // the next expansion of this node starts another
                                                // load.
                                                if (!innerProgressMonitor.isCanceled()) {
                                                    // childrenLoaded must be set before expandPath;
                                                    // otherwise the re-entered treeWillExpand would veto
                                                    // again and start a second load.
                                                    loadingNodeRoot.setChildrenLoaded(true);
                                                    boolean removed = false;
                                                    for (int i = 0; i < loadingNodeRoot.getChildCount() && !removed; i++) {
                                                        AlchemistMoleculeTreeNode child = (AlchemistMoleculeTreeNode) loadingNodeRoot.getChildAt(i);
                                                        // Removes the first child whose ID equals "virtual"
                                                        // followed by the parent's ID, compared ignoring
                                                        // case; at most one such child is removed.
                                                        if (child.getUniqueID().equalsIgnoreCase("virtual" + loadingNodeRoot.getUniqueID())) {
                                                            removed = true;
                                                            nodeMap.remove(child.getUniqueID());
                                                            treeModel.removeNodeFromParent(child);
                                                        }
                                                    }
                                                    moleculeTree.expandPath(new TreePath(loadingNodeRoot.getPath()));
                                                    // A load that produced no children sets the node's
                                                    // children depth to -1.
                                                    if (loadingNodeRoot.getChildCount() == 0)
                                                        loadingNodeRoot.setChildrenDepth(-1);
                                                }
                                            }
                                            loadingNodeRoot = null;
                                            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                            firePropertyChange(PROPERTY_KEY_NODE_IS_LOADING, new Boolean(true), new Boolean(false));
                                        }
                                    });
                                }
                            });
                            thread.setPriority(Thread.NORM_PRIORITY - 1);
                            thread.start();
                            nodeLoadTimer.start();
                        }
                        // This veto applies to every non-root node whose children are not loaded
                        // yet; the expansion the user sees is the programmatic one made once the
                        // thread completes.
                        throw new ExpandVetoException(event);
                    }
                }
            });
            
            moleculeTree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeCollapsed(TreeExpansionEvent event) {
                }
                // Updates Child Depth Data
                public void treeExpanded(TreeExpansionEvent event) {
                    TreePath path = event.getPath();
                    Object[] pathObj = path.getPath();
                    boolean done = false;
                    for (int i=pathObj.length-1;i>0 && !done;i--) {
                        if (pathObj[i] instanceof AlchemistMoleculeTreeNode) {
                            AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)pathObj[i];
                            if (i == pathObj.length-1)
                                node.setChildrenDepth(treeModel.getSubTreeHeight(node));
                            done = !treeModel.isNodeInDeepestPath(node);
                            if (!done) {
                                AlchemistMoleculeTreeNode parentNode = (AlchemistMoleculeTreeNode)node.getParent();
                                parentNode.setChildrenDepth(treeModel.getSubTreeHeight(node)+1);
                            }
                        }
                    }
                    // The metabolite lists are rebuilt only after a freshly loaded node expands;
                    // re-expanding already loaded nodes does not change the tree's contents.
                    if (expandingNew) {
                        recalculateTreeData();
                    }
                    expandingNew = false;
                    gatherVisibleNodes();
                    // An open popup is retargeted to the expanded node while keeping its anchor
                    // point.
                    if (popupNode != null)
                        popupNode = (AlchemistMoleculeTreeNode)event.getPath().getLastPathComponent();
                }
            });
            
            moleculeTree.addTreeSelectionListener(new TreeSelectionListener() {
                // On a new lead selection, fills the pathway strip with the molecules along the
                // path, skipping the invisible root at index 0. It shows the last one in the
                // corner view and labels the steps with names from reactionNamesMap, or the raw
                // names when no entry exists. The side lists are synced afterwards on the event
                // thread. A cleared selection leaves these views as they were.
                public void valueChanged(TreeSelectionEvent e) {
                    TreePath path = e.getNewLeadSelectionPath();
                    if (path != null) {
                        selectedReactionNode = null;
                        Object[] obj = path.getPath();
                        List<Molecule> list = new LinkedList<Molecule>();
                        for (int i = 1; i < obj.length; i++) {
                            AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)obj[i];
                            Molecule mol = node.getMolecule();
                            list.add(mol);
                            if (i + 1 == obj.length)
                                cornerView.setM(0, mol);
                        }
                        String[] reactionNames = getReactionNameArray((AlchemistMoleculeTreeNode)path.getLastPathComponent());
                        Map<String, String> rNameMap = new HashMap<String, String>();
                        for (int i=0;i < reactionNames.length; i++)
                            rNameMap.put(reactionNames[i], reactionNamesMap == null ? reactionNames[i] : reactionNamesMap.get(reactionNames[i]) == null ? reactionNames[i] : reactionNamesMap.get(reactionNames[i]));
                        getMetabolicPathwayView().setMoleculeList(list, rNameMap, reactionNames);
                        //make major tree selection follow tree selection
                        TreePath[] selPaths = e.getPaths();
                        String[] selectedNodeIDS = new String[selPaths.length];
                        for (int i = 0; i < selectedNodeIDS.length; i++) {
                            selectedNodeIDS[i] = ((AlchemistMoleculeTreeNode)selPaths[i].getLastPathComponent()).getUniqueID();
                        }

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                synchTreeSelectionWithFinalView(moleculeTree);
                                synchTreeSelectionWithMajorView(moleculeTree);
                            }
                        });
                    }
                }
            });

            moleculeTree.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A left click on a reaction circle selects that reaction: row selection is
                    // cleared, the reaction molecule is cleaned and shown in the corner view, and
                    // paint draws its circle in red. A click on empty space that did not come from
                    // an expand handle clears the selection and syncs both lists.
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        Rectangle rcoords[] = reactionZonesMap.keySet().toArray(new Rectangle[0]);
                        for (int i=0;i < rcoords.length;i++) {
                            Rectangle rrect = rcoords[i];
                            if (rrect.contains(e.getX(), e.getY())) {
                                selectedReactionNode = reactionZonesMap.get(rrect);
                                moleculeTree.setSelectionRow(-1);
                                Molecule mol = selectedReactionNode.getReaction();
                                mol.clean(2, "");
                                cornerView.setM(0, mol);
                                moleculeTree.repaint();
                                return;
                            }
                        }
                        if (!clickedOnTreeHandler && moleculeTree.getRowForLocation(e.getX(), e.getY()) == -1) {
                            moleculeTree.setSelectionRow(-1);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    synchTreeSelectionWithFinalView(moleculeTree);
                                    synchTreeSelectionWithMajorView(moleculeTree);
                                }
                            });
                        }
                        clickedOnTreeHandler = false;
                        TreePath path = moleculeTree.getSelectionPath();
                        if (path != null) {
                            handleLabelUpdate(path);
                        }
                    } else if (e.getButton() == MouseEvent.BUTTON3) {
                        // The export popup needs both a file chooser and at least one exporter.
                        // With no selection, the row under the pointer is selected first, so
                        // exports always work on selected nodes.
                        if (exportFileChooser != null && exportersMap.size() > 0) {
                            if (moleculeTree.getSelectionCount() > 0) {
                                getPopupMenu().show(getMoleculeTree(), e.getX(), e.getY());
                            } else {
                                AlchemistMoleculeTreeNode[] nodes = visibleNodesMap.keySet().toArray(new AlchemistMoleculeTreeNode[0]);
                                for (int i = 0; i < nodes.length; i++) {
                                    Rectangle rrect = visibleNodesMap.get(nodes[i]);
                                    if (rrect.contains(e.getX(), e.getY())) {
                                        moleculeTree.setSelectionPath(new TreePath(nodes[i].getPath()));
                                        getPopupMenu().show(getMoleculeTree(), e.getX(), e.getY());
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // A right-button press also starts a zoom drag; a plain right-click produces a
                    // rectangle too small to zoom, and the release handler ignores it.
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        mouseDragging = true;
                        mouseDragStart = e.getPoint();
                    } 
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (mouseDragging) {
                        mouseDragging = false;
                        if (zoomRectangle.width < 10 || zoomRectangle.height < 10) return;
                        Rectangle zRect = new Rectangle(zoomRectangle);
                        zoomRectangle.width = 0;
                        zoomRectangle.height = 0;
                        float factor = (float)moleculeTree.getVisibleRect().getWidth() / zRect.width * zoomFactor;
                        setZoomValue((int)(factor * 100));
                        zRect.x *= factor;
                        zRect.y *= factor;
                        zRect.width *= factor;
                        zRect.height *= factor;
                        moleculeTree.scrollRectToVisible(zRect);
                    }
                    moleculeTree.repaint();
                }
            });
        }
        return moleculeTree;
    }

    /**
     * Rebuilds both side lists off the event thread. The major list comes from the calculator with
     * threshold 0.0. The final list holds every node for which isLeaf(true) holds. In both lists,
     * reaction entries are replaced by their first product after copying the reaction's properties
     * onto it. The mutex keeps rebuilds in sequence, and nothing runs while expandLock is set.
     */
    public void recalculateTreeData() {
        if (!expandLock) {
            majorCalculationMetabolizerUtilities.cancel();
            getMajorMetabolitesView().setWaiting(true);
            getFinalMetabolitesView().setWaiting(true);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    synchronized (majorCalcMetabolizerMutex) {
                        try {
                            List<Molecule> list = MetabolizerCalculator.getInstance().calculateMajorMetaboliteList(treeModel, 0.0f);
                            for (int i = 0; i < list.size(); i++) {
                                RxnMolecule rxn = RxnMolecule.getReaction(list.get(i));
                                if (rxn != null) {
                                    Molecule product = rxn.getProduct(0);
                                    MetabolizerUtilities.copyProperties(rxn, product);
                                    list.set(i, product);
                                }
                            }
                            getMajorMetabolitesView().setMoleculeList(list);
                            getMajorMetabolitesView().setWaiting(false);
                            List<Molecule> list2 = new ArrayList<Molecule>();
                            Iterator<AlchemistMoleculeTreeNode> iterator = ((IterableDefaultTreeModel) getMoleculeTree().getModel()).nodeIterator();
                            while (iterator.hasNext()) {
                                AlchemistMoleculeTreeNode node = iterator.next();
                                if (node.isLeaf(true)) {
                                    Molecule molecule = node.getMolecule();
                                    RxnMolecule rxn = RxnMolecule.getReaction(molecule);
                                    if (rxn != null) {
                                        Molecule product = rxn.getProduct(0);
                                        MetabolizerUtilities.copyProperties(rxn, product);
                                        list2.add(product);
                                    } else
                                        list2.add(molecule);
                                }
                            }
                            getFinalMetabolitesView().setMoleculeList(list2);
                            getFinalMetabolitesView().setWaiting(false);
                            getMoleculeTree().repaint();
                        } catch (ConcurrentModificationException e) {
                            // the tree was modified while it was being iterated
                            getFinalMetabolitesView().setWaiting(true);
                        }
                    }
                }
            });
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            thread.start();
        }
    }

    /**
     * Returns the unique IDs of the selected nodes, sorted when asked, or an empty array when
     * nothing is selected; sorted order lets the sync code compare selections element by element.
     */
    protected String[] getTreeSelectionIDs(boolean sort) {
        TreePath[] spaths = getMoleculeTree().getSelectionPaths();
        String[] treeIDs = new String[(spaths == null ? 0 : spaths.length)];
        for (int i = 0; i < treeIDs.length; i++) {
            treeIDs[i] = ((AlchemistMoleculeTreeNode)spaths[i].getLastPathComponent()).getUniqueID();
        }
        if (sort)
            Arrays.sort(treeIDs);
        return treeIDs;
    }

    protected String[] getLinearViewSelectionIDs(AlchemistLinearMoleculeView view, boolean sort) {
        Molecule[] mols = view.getSelectedValues();
        String[] ids = new String[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // Linear-view entries are matched to tree nodes through their "Synthesis Code"
            // property, so that property must hold the node's unique ID for selection sync to find
            // anything.
            ids[i] = mols[i].getProperty("Synthesis Code");
        }
        if (sort)
            Arrays.sort(ids);
        return ids;
    }

    protected String[] getLinearViewIDs(AlchemistLinearMoleculeView view, boolean sort) {
        List<Molecule> mols = view.getMoleculeList();
        String[] ids = new String[(mols == null ? 0 : mols.size())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mols.get(i).getProperty("Synthesis Code");
        }
        if (sort)
            Arrays.sort(ids);
        return ids;
    }

    /**
     * Copies the selection from source to the other side. If the sorted ID lists already match, it
     * stops; this is what ends the loop of tree and list listeners triggering each other. From the
     * tree, the IDs present in the view are mapped to view positions, so view [C, A, B] with tree
     * selection [A, D] selects index 1. From the view, the nodes are found in nodeMap; IDs that
     * are not in nodeMap are skipped.
     */
    protected synchronized void synchTreeSelectionWithLinearView(Object source, AlchemistLinearMoleculeView linearView) {
        String[] treeIDs = getTreeSelectionIDs(true);
        String[] selViewIDs = getLinearViewSelectionIDs(linearView, true);
        boolean eq = treeIDs.length == selViewIDs.length;
        for (int i = 0; i < selViewIDs.length && eq; i++) {
            eq = selViewIDs[i].equals(treeIDs[i]);
        }
        if (eq)
            return;

        String[] viewIDs = getLinearViewIDs(linearView, true);
        if (source == getMoleculeTree()) {
            List<String> viewList = Arrays.asList(viewIDs);
            List<String> matches = new ArrayList<String>();
            for (int i = 0; i < treeIDs.length; i++) {
                if (Collections.binarySearch(viewList, treeIDs[i]) >= 0) {
                    matches.add(treeIDs[i]);
                }
            }
            int[] indexes = new int[matches.size()];
            List<String> idList = Arrays.asList(getLinearViewIDs(linearView, false));
            int idx = 0;
            for (int i = 0; i < matches.size(); i++) {
                int pos = idList.indexOf(matches.get(i));
                if (pos >= 0)
                    indexes[idx++] = pos;
            }
            // The view is marked as adjusting while its indexes are set from the tree.
            linearView.setAdjusting(true);
            linearView.setSelectedIndexes(indexes);
            linearView.setAdjusting(false);
        } else if (source == linearView) {
            List<TreePath> matches = new ArrayList<TreePath>();
            for (int i = 0; i < selViewIDs.length; i++) {
                AlchemistMoleculeTreeNode node = nodeMap.get(selViewIDs[i]);
                if (node != null)
                    matches.add(new TreePath(node.getPath()));
            }
            getMoleculeTree().setSelectionPaths(matches.toArray(new TreePath[0]));
            getMoleculeTree().scrollPathToVisible(getSelectionPath());
        }
    }

    protected void synchTreeSelectionWithMajorView(Object source) {
        synchTreeSelectionWithLinearView(source, getMajorMetabolitesView());
    }

    protected void synchTreeSelectionWithFinalView(Object source) {
        synchTreeSelectionWithLinearView(source, getFinalMetabolitesView());
    }

    public Molecule[] getMajorMetabolites() {
        Molecule[] mols = null;
        synchronized (treeModel) {
            List<Molecule> list = getMajorMetabolitesView().getMoleculeList();
            mols = list.toArray(new Molecule[0]);
        }
        return mols;
    }

    /**
     * Removes everything after the last "(" in the node ID, splits the rest on "(" and reverses
     * the parts: "A(B(C" becomes ["B", "A"]. An ID without "(" gives a one-element array holding
     * the whole ID, and a null ID gives null.
     */
    private String[] getReactionNameArray(AlchemistMoleculeTreeNode node) {
        String[] result = null;
        String synthesisCode = node.getUniqueID();
        if(synthesisCode != null) {
            int lastIndex = synthesisCode.lastIndexOf("(");
            String leftPart = (lastIndex == -1) ? synthesisCode : synthesisCode.substring(0, lastIndex);
            String[] tmp = leftPart.split("\\(");
            result = new String[tmp.length];
            for (int i = 0; i < tmp.length; i++) {
                result[i] = tmp[tmp.length-i-1];
            }
        }
        return result;
    }

    private MViewPane getCornerView() {
        if (cornerView == null) {
            cornerView = new MViewPane();
            cornerView.setMinimumSize(new Dimension(100, 100));
            cornerView.setPreferredSize(new Dimension(100, 100));
            cornerView.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
        }
        return cornerView;
    }

    /**
     * Only acts when the anchor point changes: the previous image is repainted away, and a new
     * caption image is rendered at the current zoom and repainted in place.
     */
    private void showMoleculeLabel(Point coords, boolean selected, AlchemistMoleculeTreeNode node) {
        if (!coords.equals(lastLabelPopup)) {
            if (popupLabelImage != null)
                hideMoleculeLabel();
            lastLabelPopup = coords;
            popupLabelImage = AlchemistMoleculeTreeCellRenderer.getFullTextLabelImage(node, getMoleculeTree(), zoomFactor, selected, false, isMagnifierMode());
            getMoleculeTree().repaint(coords.x, coords.y, popupLabelImage.getWidth(), popupLabelImage.getHeight());

            // Enforcing the scroll pane to calc its scrollbars appropriately.
            if (getMoleculeTree().getBorder() instanceof EmptyBorder) {
                EmptyBorder border = (EmptyBorder) getMoleculeTree().getBorder();
                int inset = border.getBorderInsets(getMoleculeTree()).right;
                if (inset < popupLabelImage.getWidth()) {
                    getMoleculeTree().setBorder(BorderFactory.createEmptyBorder(0, 0, 220, popupLabelImage.getWidth() + 20));
                    getMoleculeTree().revalidate();
                }
            }
        }
    }

    private void hideMoleculeLabel() {
        if (popupLabelImage != null && lastLabelPopup != null)
            getMoleculeTree().repaint(lastLabelPopup.x, lastLabelPopup.y, popupLabelImage.getWidth(), popupLabelImage.getHeight());
        popupLabelImage = null;
        lastLabelPopup = null;
    }

    private void showMoleculePopup(AlchemistMoleculeTreeNode node, Point coords) {
        if (lastMoleculePopup != coords) {
            lastMoleculePopup = coords;
            popupNode = node;
            getMoleculeTree().repaint(coords.x, coords.y, coords.x + (isDetailedMode() ? 400 : 225), coords.y + 225);
        }
    }

    private void hideMoleculePopup() {
        if (lastMoleculePopup != null)
            getMoleculeTree().repaint(lastMoleculePopup.x, lastMoleculePopup.y, lastMoleculePopup.x + (isDetailedMode() ? 400 : 225), lastMoleculePopup.y + 225);
        popupNode = null;
        lastMoleculePopup = null;
    }

    private void showReactionName(String reactionName, Point coords) {
        if (lastNamePopup != coords) {
            lastNamePopup = coords;
            popupName = reactionName;
            int w = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), popupName) + 6;
            getMoleculeTree().repaint(lastNamePopup.x, lastNamePopup.y, lastNamePopup.x + w, lastNamePopup.y + 20);
        }
    }

    private void hideReactionName() {
        if (lastNamePopup != null) {
            int w = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), popupName) + 6;
            getMoleculeTree().repaint(lastNamePopup.x, lastNamePopup.y, lastNamePopup.x + w, lastNamePopup.y + 20);
        }
        popupName = null;
        lastNamePopup = null;
    }

    /**
     * Merges provider nodes into the model. Nodes without a parent ID go under the invisible root.
     * Others are appended to the parent found in nodeMap, so parents must come before their
     * children in the array or already be in the tree. A new child under an excluded parent is
     * excluded too. An ID already in nodeMap only has its molecule replaced. An interrupted thread
     * stops the merge early.
     */
    public synchronized void addNodes(AlchemistMoleculeTreeNode[] nodeArray) {
        for (int i=0;i < nodeArray.length && !Thread.currentThread().isInterrupted();i++) {
            if (nodeArray[i].getParentID() == null) {
                if (nodeMap.get(nodeArray[i].getUniqueID()) == null) {
                    AlchemistMoleculeTreeNode root = (AlchemistMoleculeTreeNode)treeModel.getRoot();
                    treeModel.insertNodeInto(nodeArray[i], root, root.getChildCount());
                    nodeMap.put(nodeArray[i].getUniqueID(), nodeArray[i]);
                } else {
                    nodeMap.get(nodeArray[i].getUniqueID()).setMolecule(nodeArray[i].getMolecule());
                }
            } else {
                if (nodeMap.get(nodeArray[i].getUniqueID()) == null) {
                    AlchemistMoleculeTreeNode parentNode = nodeMap.get(nodeArray[i].getParentID());
                    treeModel.insertNodeInto(nodeArray[i], parentNode, parentNode.getChildCount());
                    if(parentNode.isExcluded())
                        treeModel.excludeNode(nodeArray[i]);
                    else
                        treeModel.includeNode(nodeArray[i]);
                    nodeMap.put(nodeArray[i].getUniqueID(), nodeArray[i]);
                } else {
                    nodeMap.get(nodeArray[i].getUniqueID()).setMolecule(nodeArray[i].getMolecule());
                }
            }
        }
        // Has no effect while expandLock is set; the caller then rebuilds the lists itself.
        recalculateTreeData();
    }

    /**
     * Only the model is changed; nodeMap and the visible maps still hold the node until they are
     * cleared separately.
     */
    public void removeNodeFromParent(AlchemistMoleculeTreeNode node) {
        treeModel.removeNodeFromParent(node);
    }

    /**
     * Closes the previous provider, ignoring IOException, and opens the new one; if opening fails,
     * the error is shown and nothing loads. The load thread uses the given nodes, or asks the
     * provider for the top level when nodes is null. It adds them, computes accumulations and
     * expands the root, and skips that work if interrupted. Under cancelMutex, an interrupt that
     * set cancelLoad before this point keeps the thread from starting.
     */
    public void setDataProvider(AlchemistTreeViewDataProvider provider, AlchemistMoleculeTreeNode[] nodes) {
        cancelLoad = false;
        if (innerProgressMonitor != null)
            innerProgressMonitor.reset();
        if (dataProvider != null)
            try {
                dataProvider.close();
            } catch (IOException e) {
            }
        dataProvider = provider;
        try {
            dataProvider.open();
            synchronized (cancelMutex) {
                if (!cancelLoad) {
                    thread = new Thread(new Runnable() {
                        public void run() {
                            AlchemistMoleculeTreeNode[] nodesArray = nodes;
                            try {
                                if (nodesArray == null)
                                    nodesArray = dataProvider.getTreeData(null, innerProgressMonitor);
                            } catch (IOException e) {
                                AlchemistError.showError("Data provider exception", e);
                            }
                            if (!Thread.currentThread().isInterrupted()) {
                                if (nodesArray != null)
                                    addNodes(nodesArray);

                                MetabolizerCalculator.getInstance().setAccumulations(treeModel);

                                getMoleculeTree().expandPath(new TreePath(getMoleculeTree().getModel().getRoot()));
                            }
                        }
                    });
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    thread.start();
                }
            }
        } catch (IOException e) {
            AlchemistError.showError("Data provider exception", e);
        }
    }

    public void setDataProvider(AlchemistTreeViewDataProvider provider) {
        setDataProvider(provider, null);
    }

    /**
     * Interrupts the top-level load thread when one exists; addNodes and the load thread check the
     * interrupt flag. Without a thread it sets cancelLoad instead, for setDataProvider to see.
     */
    public void interrupt() {
        synchronized (cancelMutex) {
            if (thread != null)
                thread.interrupt();
            else
                cancelLoad = true;
        }
    }

    /**
     * Detaches the provider without calling its close method, clears the lookup maps and visible
     * views, and installs a fresh model with a new invisible root; the views must already exist,
     * which the constructor ensures.
     */
    public void close() {
        dataProvider = null;
        if (nodeMap != null)
            nodeMap.clear();
        visibleNodesMap.clear();
        reactionZonesMap.clear();
        cornerView.setM(0, new Molecule());
        metabolicPathwayView.setMoleculeList(null);
        majorMetabolitesView.setMoleculeList(null);
        treeModel = new IterableDefaultTreeModel(new AlchemistMoleculeTreeNode(ROOT_UNIQUE_ID));
        getMoleculeTree().setModel(treeModel);
    }

    private javax.swing.JPanel getRightListMetabolitesViewPanel() {
        if (rightListMetabolitesViewPanel == null) {
            CardLayout cc = new CardLayout();
            rightListMetabolitesViewPanel = new JPanel(cc);
            rightListMetabolitesViewPanel.add(getMajorMetabolitesView(), MAJOR_VIEW);
            rightListMetabolitesViewPanel.add(getFinalMetabolitesView(), FINAL_VIEW);
            
            // The first card shown follows the mode stored at this point; later changes go through
            // setMetaboliteListMode.
            cc.show(rightListMetabolitesViewPanel, getMetaboliteListMode() == MetaboliteListMode.MAJOR ? MAJOR_VIEW : FINAL_VIEW);
        }

        return rightListMetabolitesViewPanel;
    }

    private javax.swing.JSplitPane getRightPanel() {
        if (rightPanel == null) {
            rightPanel = new javax.swing.JSplitPane();
            BasicSplitPaneDivider divider = ((BasicSplitPaneUI)rightPanel.getUI()).getDivider();
            divider.setBorder(BorderFactory.createMatteBorder(0,0,0,1,Color.GRAY));
            rightPanel.setBorder(null);
            rightPanel.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

            JPanel topComponent = new JPanel(new BorderLayout());
            topComponent.add(getMajorTitle(), BorderLayout.NORTH);
            topComponent.add(getRightListMetabolitesViewPanel() , BorderLayout.CENTER);

            JPanel bottomComponent = new JPanel(new BorderLayout());
            bottomComponent.add(getSelectedTitle(), BorderLayout.NORTH);
            bottomComponent.add(getCornerView(), BorderLayout.CENTER);

            rightPanel.setTopComponent(topComponent);
            rightPanel.setBottomComponent(bottomComponent);
            rightPanel.setResizeWeight(1.0);

            // Mirror of the vertical split's listener: the right panel's divider height is copied
            // back to the left side.
            rightPanel.addPropertyChangeListener(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if (rightPanel.getDividerLocation() != verticalSplit.getDividerLocation())
                        verticalSplit.setDividerLocation(rightPanel.getDividerLocation());
                }
            });
        }
        return rightPanel;
    }
    
    /**
     * Showing or hiding molecules changes row sizes, so the indent is reapplied, the tree
     * revalidated and the visible nodes resampled. The old value passed is null, so the change
     * event is fired even when the value did not change.
     */
    public void setMoleculesVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_MOLECULE, visible);

        BasicTreeUI treeUI = (BasicTreeUI)getMoleculeTree().getUI();
        treeUI.setLeftChildIndent((int) (TREE_CHILD_INDENT * zoomFactor));
        getMoleculeTree().revalidate();
        gatherVisibleNodes();
        firePropertyChange(PROPERTY_KEY_SHOW_MOLECULE, null, visible);
    }

    public boolean isMoleculesVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_MOLECULE);
    }

    public void toggleMoleculesVisible() {
        setMoleculesVisible(!isMoleculesVisible());
    }

    public boolean isNodeBorderVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_BORDER);
    }

    /**
     * Border, magnifier, detail, step-line and node-line options only change painting, so their
     * setters repaint without relayout.
     */
    public void setNodeBorderVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_BORDER, visible);

        getMoleculeTree().repaint();
        firePropertyChange(PROPERTY_KEY_SHOW_BORDER, null, visible);
    }

    public void toggleNodeBorderVisible() {
        setNodeBorderVisible(!isNodeBorderVisible());
    }

    public void setMagnifierMode(boolean enabled) {
        setBooleanProperty(PROPERTY_KEY_MAGNIFIER_MODE, enabled);

        getMoleculeTree().repaint();
        firePropertyChange(PROPERTY_KEY_MAGNIFIER_MODE, null, enabled);
    }

    public boolean isMagnifierMode() {
        return getBooleanProperty(PROPERTY_KEY_MAGNIFIER_MODE);
    }

    public void toggleMagnifierMode() {
        setMagnifierMode(!isMagnifierMode());
    }

    public void setDetailedMode(boolean enabled) {
        setBooleanProperty(PROPERTY_KEY_DETAILED_MODE, enabled);

        getMoleculeTree().repaint();
        firePropertyChange(PROPERTY_KEY_DETAILED_MODE, null, enabled);
    }

    public boolean isDetailedMode() {
        return getBooleanProperty(PROPERTY_KEY_DETAILED_MODE);
    }

    public void toggleDetailedMode() {
        setDetailedMode(!isDetailedMode());
    }
    public void setSeparatorLinesVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_STEP_LINES, visible);

        getMoleculeTree().repaint();
        firePropertyChange(PROPERTY_KEY_SHOW_STEP_LINES, null, visible);
    }

    public boolean isSeparatorLinesVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_STEP_LINES);
    }

    public void toggleSeparatorLinesVisible() {
        setSeparatorLinesVisible(!isSeparatorLinesVisible());
    }

    /**
     * The status bar changes row height, so this setter relayouts and resamples like
     * setMoleculesVisible.
     */
    public void setNodeStatusBarVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_STATUSBAR, visible);

        BasicTreeUI treeUI = (BasicTreeUI)getMoleculeTree().getUI();
        treeUI.setLeftChildIndent((int) (TREE_CHILD_INDENT * zoomFactor));
        getMoleculeTree().revalidate();
        gatherVisibleNodes();

        firePropertyChange(PROPERTY_KEY_SHOW_STATUSBAR, null, visible);
    }

    public boolean isNodeStatusBarVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_STATUSBAR);
    }

    public void toggleNodeStatusBarVisible() {
        setNodeStatusBarVisible(!isNodeStatusBarVisible());
    }

    public void setNodeLinesVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_NODE_LINES, visible);
        
        getMoleculeTree().repaint();
        firePropertyChange(PROPERTY_KEY_SHOW_NODE_LINES, null, visible);
    }

    public boolean isNodeLinesVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_NODE_LINES);
    }

    /**
     * Captions change the layout as well, so the indent is reapplied and rows are resampled.
     */
    public void setNodeCaptionVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_NODE_CAPTION, visible);
        
        BasicTreeUI treeUI = (BasicTreeUI)getMoleculeTree().getUI();
        treeUI.setLeftChildIndent((int) (TREE_CHILD_INDENT * zoomFactor));
        getMoleculeTree().revalidate();
        gatherVisibleNodes();
        firePropertyChange(PROPERTY_KEY_SHOW_NODE_CAPTION, null, visible);
    }

    public boolean isNodeCaptionVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_NODE_CAPTION);
    }

    public void toggleNodeLinesVisible() {
        setNodeLinesVisible(!isNodeLinesVisible());
    }

    public void toggleNodeCaptionVisible() {
        setNodeCaptionVisible(!isNodeCaptionVisible());
    }

    /**
     * Clamps at MAXIMUM_ZOOM_VALUE: 190% plus 25 gives 200%. decreaseZoom clamps the same way at
     * 10%.
     */
    public void increaseZoom(int percent) {
        int newValue = getZoomValue() + percent;
        setZoomValue((newValue > MAXIMUM_ZOOM_VALUE ? MAXIMUM_ZOOM_VALUE : newValue));
    }

    public void decreaseZoom(int percent) {
        int newValue = getZoomValue() - percent;
        setZoomValue((newValue < MINIMUM_ZOOM_VALUE ? MINIMUM_ZOOM_VALUE : newValue));
    }

    public void resetZoom() {
        setZoomValue(100);
    }

    /**
     * Stores the percent as a factor, so 150 becomes 1.5, and then applies it through zoomChanged.
     */
    private void setZoomValue(int percent) {
        zoomFactor = percent / 100.0f;
        zoomChanged();
    }

    private int getZoomValue() {
        // Truncates, so a factor of 0.333 reads back as 33.
        return (int) (zoomFactor * 100);
    }

    /**
     * Popups and captions are hidden because their positions come from row bounds that are about
     * to change. The zoom client property and indent are updated, and the tree is revalidated and
     * resampled.
     */
    private void zoomChanged() {
        hideMoleculePopup();
        hideMoleculeLabel();
        setToolTipText("Zoom: " + (int) (zoomFactor * 100) + "%");
        getMoleculeTree().putClientProperty(PROPERTY_KEY_TREE_ZOOM_FACTOR, new Float(zoomFactor));
        BasicTreeUI treeUI = (BasicTreeUI)getMoleculeTree().getUI();
        treeUI.setLeftChildIndent((int) (TREE_CHILD_INDENT * zoomFactor));
        getMoleculeTree().revalidate();
        gatherVisibleNodes();
    }

    public AlchemistProgressMonitor getProgressMonitor() {
        return innerProgressMonitor;
    }

    public void setReactionNameMap(Map<String, String> reactionNamesMap) {
        this.reactionNamesMap = reactionNamesMap;
    }

    /**
     * Walks rows from the bottom up, so collapsing a row cannot shift the indexes of rows not yet
     * visited.
     */
    public void collapseAll() {
        for (int i = getMoleculeTree().getRowCount() - 1; i >= 0; i--)
            getMoleculeTree().collapseRow(i);
    }

    /**
     * Expands breadth-first from the root, descending only into nodes the model reports as real
     * parents. expandLock holds back resampling during the many expansion events, and a single
     * gatherVisibleNodes runs at the end.
     */
    public void expandAll() {
        expandLock = true;
        List<AlchemistMoleculeTreeNode> parentList = new ArrayList<AlchemistMoleculeTreeNode>();
        parentList.add((AlchemistMoleculeTreeNode) treeModel.getRoot());
        while (parentList.size() > 0) {
            AlchemistMoleculeTreeNode parentNode = parentList.remove(0);
            moleculeTree.expandPath(new TreePath(parentNode.getPath()));
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) parentNode.getChildAt(i);
                if (treeModel.isNodeRealParent(node)) {
                    parentList.add(node);
                }
            }
        }
        expandLock = false;
        gatherVisibleNodes();
    }

    /**
     * Positions the caption at the row's right edge in magnifier mode, otherwise 2 pixels inside
     * its left edge. It does nothing for rows that were not sampled or when captions are off, and
     * draws on the event thread with the row's current selection state.
     */
    private void handleLabelUpdate(TreePath path) {
        AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) path.getLastPathComponent();
        final Rectangle r = visibleNodesMap.get(node);
        if (r == null)
            return;
        final Point labelCoord = new Point(r.x + (isMagnifierMode() ? r.width : 2), r.y + 2);
        if (getBooleanProperty(PROPERTY_KEY_SHOW_NODE_CAPTION) && (lastLabelPopup == null || lastLabelPopup.x != r.x || lastLabelPopup.y != r.y)) {
            TreePath selPath = getMoleculeTree().getSelectionPath();
            final boolean selected = selPath != null ? selPath.getLastPathComponent() == node : false;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showMoleculeLabel(labelCoord, selected, node);
                }
            });
        }
    }

    public void addTreeSelectionListener(TreeSelectionListener tsl) {
        getMoleculeTree().getSelectionModel().addTreeSelectionListener(tsl);
    }

    public int getSelectionCount() {
        return getMoleculeTree().getSelectionCount();
    }

    public TreeSelectionModel getSelectionModel() {
        return getMoleculeTree().getSelectionModel();
    }

    public TreePath getSelectionPath() {
        return getMoleculeTree().getSelectionPath();
    }

    public TreePath[] getSelectionPaths() {
        return getMoleculeTree().getSelectionPaths();
    }

    public int[] getSelectionRows() {
        return getMoleculeTree().getSelectionRows();
    }

    public TreeModel getModel() {
        return getMoleculeTree().getModel();
    }

    /**
     * The mouse listener methods work on the inner tree's listener lists, so listeners added to
     * this panel see tree events and the panel's own lists stay empty.
     */
    @Override
    public void addMouseListener(MouseListener l) {
        getMoleculeTree().addMouseListener(l);
    }

    @Override
    public void addMouseMotionListener(MouseMotionListener l) {
        getMoleculeTree().addMouseMotionListener(l);
    }

    @Override
    public void addMouseWheelListener(MouseWheelListener l) {
        getMoleculeTree().addMouseWheelListener(l);
    }

    @Override
    public MouseListener[] getMouseListeners() {
        return getMoleculeTree().getMouseListeners();
    }

    @Override
    public MouseMotionListener[] getMouseMotionListeners() {
        return getMoleculeTree().getMouseMotionListeners();
    }

    @Override
    public MouseWheelListener[] getMouseWheelListeners() {
        return getMoleculeTree().getMouseWheelListeners();
    }

    @Override
    public void removeMouseListener(MouseListener l) {
        getMoleculeTree().removeMouseListener(l);
    }

    @Override
    public void removeMouseMotionListener(MouseMotionListener l) {
        getMoleculeTree().removeMouseMotionListener(l);
    }

    @Override
    public void removeMouseWheelListener(MouseWheelListener l) {
        getMoleculeTree().removeMouseWheelListener(l);
    }

    public void collapsePath(TreePath path) {
        getMoleculeTree().collapsePath(path);
    }

    public void collapseRow(int row) {
        getMoleculeTree().collapseRow(row);
    }

    public void expandPath(TreePath path) {
        getMoleculeTree().expandPath(path);
    }

    public void expandRow(int row) {
        getMoleculeTree().expandRow(row);
    }

    /**
     * A property that is missing or not a Boolean reads as false.
     */
    private boolean getBooleanProperty(String propertyKey) {
        Object prop = getMoleculeTree().getClientProperty(propertyKey);
        if (prop != null) {
            if (prop instanceof Boolean) {
                Boolean bprop = (Boolean) prop;
                return bprop.booleanValue();
            }
            return false;
        }
        return false;
    }

    private void setBooleanProperty(String propertyKey, boolean value) {
        getMoleculeTree().putClientProperty(propertyKey, new Boolean(value));
    }

    public boolean isExpanded(int row) {
        return getMoleculeTree().isExpanded(row);
    }

    public boolean isExpanded(TreePath path) {
        return getMoleculeTree().isExpanded(path);
    }
    
    /**
     * Inner Extension Management
     */

    private void createExportersPopup() {
        exportersMenu = new JMenu(EXPORT);

        final MoleculeTreeExporter[] exporters = exportersMap.values().toArray(new MoleculeTreeExporter[exportersMap.size()]);
        Arrays.sort(exporters, new Comparator<MoleculeTreeExporter>() {
            @Override
            public int compare(MoleculeTreeExporter o1, MoleculeTreeExporter o2) {
                return o1.getExporterName().compareTo(o2.getExporterName());
            }
        });
        for (int i = 0; i < exporters.length; i++) {
            final int index = i;
            JMenuItem export = new JMenuItem(new AbstractAction() {
                /**
                 * UID
                 */
                private static final long serialVersionUID = 1001000654590394365L;
                @Override
                public void actionPerformed(ActionEvent e) {
                    exportTreeData(exporters[index]);
                }
            });
            export.setText(exporters[i].getExporterName());
            export.setToolTipText(exporters[i].getExporterDescription());
            exportersMenu.add(export);
        }
    }

    /**
     * Does nothing without a file chooser. The filters are replaced with the exporter's, and the
     * last directory is restored from the state. Choosing an existing file asks for confirmation,
     * and "No" cancels the export. The current directory is saved even when the dialog is
     * canceled. The selected filter must be a MolFileFilter, because its format is passed to the
     * exporter.
     */
    public void exportTreeData(MoleculeTreeExporter exporter) {
        File exportFile = null;
        if (exportFileChooser != null) {
            exportFileChooser.clearChoosableFileFilters();
            exportFileChooser.setMultiSelectionEnabled(false);
            String lastPath = state != null ? (String) state.getProperty(PROPERTY_KEY_LAST_EXPORT_PATH) : null;
            if (lastPath != null)
                exportFileChooser.setCurrentDirectory(new File(lastPath));
            exportFileChooser.setDialogTitle(exporter.getExporterName());
            exportFileChooser.addFileFilters(exporter.getSupportedFileFilters());

            if (exportFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                exportFile = exportFileChooser.getSelectedFile();
                if (exportFile != null && exportFile.exists()) {
                    String message = EXPORT_FILE_EXISTS.replaceFirst("%s", exportFile.getAbsolutePath());
                    int decision = JOptionPane.showConfirmDialog(this, message, EXPORT_FILE_EXISTS_TITLE, JOptionPane.YES_NO_OPTION);
                    if (decision != JOptionPane.YES_OPTION)
                        exportFile = null;
                }
            }
            if (state != null) {
                state.setPersistentProperty(PROPERTY_KEY_LAST_EXPORT_PATH, exportFileChooser.getCurrentDirectory().getAbsolutePath());
            }
        }
        if (exportFile != null) {
            String format = ((MolFileFilter) exportFileChooser.getFileFilter()).getFormat();
            exporter.export(this, exportFile, format);
        }
    }

    /**
     * Exporters are keyed by class, so registering a second instance of the same class replaces
     * the first. The submenu and popup are rebuilt so the change shows on the next right-click.
     */
    public void addExporters(MoleculeTreeExporter[] exporters) {
        for (int i = 0; i< exporters.length; i++) {
            exportersMap.put(exporters[i].getClass(), exporters[i]);
        }
        createExportersPopup();
        popupMenu = null;
        getPopupMenu();
    }

    public void addExporter(MoleculeTreeExporter exporter) {
        addExporters(new MoleculeTreeExporter[] { exporter });
    }

    public void removeExporter(MoleculeTreeExporter exporter) {
        removeExporters(new MoleculeTreeExporter[] { exporter });
    }

    public void removeExporters(MoleculeTreeExporter[] exporters) {
        for (int i = 0; i< exporters.length; i++) {
            exportersMap.remove(exporters[i].getClass());
        }
        createExportersPopup();
        popupMenu = null;
        getPopupMenu();
    }

    /**
     * Checks whether the node is on the deepest path before excluding it, since exclusion can
     * change that. Its children depth becomes 0, and then each ancestor's depth is recomputed as
     * long as the node below it was on the deepest path, stopping at the root.
     */
    private void excludeWithChildDepthCalc(TreePath selPath) {
        AlchemistMoleculeTreeNode xNode = (AlchemistMoleculeTreeNode)selPath.getLastPathComponent();
        boolean isInDeepest = treeModel.isNodeInDeepestPath(xNode);
        xNode.setChildrenDepth(0);
        treeModel.excludeNode(xNode);
        while (isInDeepest) {
            xNode = (AlchemistMoleculeTreeNode)xNode.getParent();
            if (xNode != treeModel.getRoot()) {
                isInDeepest = treeModel.isNodeInDeepestPath(xNode);
                xNode.setChildrenDepth(treeModel.getSubTreeHeight(xNode));
            } else isInDeepest = false;
        }
    }

    /**
     * Excludes each selected node that is not already excluded, working from the last selection
     * path backwards, together with all of its descendants, found breadth-first. When excluded
     * nodes are hidden, each is also removed from the tree and its position recorded. Afterwards
     * dominance, accumulations, side lists and visible nodes are recomputed.
     */
    public void excludeSelectedMolecules() {
        if (getMoleculeTree().getSelectionCount() > 0) {
            majorCalculationMetabolizerUtilities.cancel();
            TreePath[] selPath = getMoleculeTree().getSelectionPaths();
            for (int i=selPath.length-1;i >= 0;i--) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)selPath[i].getLastPathComponent();
                if (!node.isExcluded()) {
                    excludeWithChildDepthCalc(selPath[i]);
                    List<AlchemistMoleculeTreeNode> parentList = new ArrayList<AlchemistMoleculeTreeNode>();
                    parentList.add(node);
                    if (!isExcludedNodesVisible()) {
                        ExcludedNode exNode = new ExcludedNode(node, node.getParent().getIndex(node), (AlchemistMoleculeTreeNode)node.getParent());
                        excludeList.add(0, exNode);
                        treeModel.removeNodeFromParent(node);
                    }
                    while (parentList.size() > 0) {
                        node = parentList.remove(0);
                        for (int count = node.getChildCount()-1; count >=0; count--) {
                            // When excluded nodes are hidden, each processed child is removed at
                            // once, so index 0 is always the next one; when they stay visible,
                            // children are taken from the last index down.
                            AlchemistMoleculeTreeNode tmpnode = (AlchemistMoleculeTreeNode)node.getChildAt(isExcludedNodesVisible() ? count : 0);
                            if (treeModel.isNodeRealParent(tmpnode)) {
                                parentList.add(tmpnode);
                            }
                            treeModel.excludeNode(tmpnode);
                            tmpnode.setChildrenDepth(0);
                            if (!isExcludedNodesVisible()) {
                                ExcludedNode exNode = new ExcludedNode(tmpnode, tmpnode.getParent().getIndex(tmpnode), (AlchemistMoleculeTreeNode)tmpnode.getParent());
                                excludeList.add(0, exNode);
                                treeModel.removeNodeFromParent(tmpnode);
                            }
                        }
                    }
                }
            }
            recalculateDominance();
            getMoleculeTree().repaint();
            MetabolizerCalculator.getInstance().setAccumulations(treeModel);
            recalculateTreeData();
            gatherVisibleNodes();
        }
    }

    /**
     * Includes each selected node and all its excluded ancestors up to the root, raising each
     * one's children depth to at least its distance from the selected node: the parent to 1, the
     * grandparent to 2. Descendants of the selected node stay excluded.
     */
    public void includeSelectedMolecules() {
        if (getMoleculeTree().getSelectionCount() > 0) {
            majorCalculationMetabolizerUtilities.cancel();
            TreePath[] selPath = getMoleculeTree().getSelectionPaths();
            for (int i=0;i < selPath.length;i++) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)selPath[i].getLastPathComponent();
                int depth = 0;
                while (node != treeModel.getRoot()) {
                    if (node.isExcluded()) treeModel.includeNode(node);
                    if (node.getChildrenDepth() < depth) node.setChildrenDepth(depth);
                    node = (AlchemistMoleculeTreeNode)node.getParent();
                    depth++;
                }
            }
            recalculateDominance();
            getMoleculeTree().repaint();
            MetabolizerCalculator.getInstance().setAccumulations(treeModel);
            recalculateTreeData();
            gatherVisibleNodes();
        }
    }

    /**
     * Walks the tree breadth-first through real parents and sets each node's accumulation from the
     * calculator's dominance map, parsed as a float; nodes without an entry keep their value.
     */
    private void recalculateDominance() {
        Map<String,String> domMap = MetabolizerCalculator.getInstance().generateDominanceMap(treeModel);
        List<AlchemistMoleculeTreeNode> parentList = new ArrayList<AlchemistMoleculeTreeNode>();
        parentList.add((AlchemistMoleculeTreeNode)treeModel.getRoot());
        while (parentList.size()>0) {
            AlchemistMoleculeTreeNode parentNode = parentList.remove(0);
            for (int i=0;i < parentNode.getChildCount();i++) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)parentNode.getChildAt(i);
                if (domMap.containsKey(node.getUniqueID())) {
                    node.setAccumulation(Float.parseFloat(domMap.get(node.getUniqueID())));
                }
                if (treeModel.isNodeRealParent(node)) {
                    parentList.add(node);
                }
            }
        }
        domMap.clear();
    }

    /**
     * Collects excluded nodes in post-order, children before their parent, recording each index
     * before anything is removed.
     */
    private void gatherNodesToExclude(List<ExcludedNode> list, AlchemistMoleculeTreeNode node) {
        if (node.getChildCount() > 0) {
            for (int i=0;i < node.getChildCount();i++) {
                gatherNodesToExclude(list, (AlchemistMoleculeTreeNode)node.getChildAt(i));
            }
        }
        if (node.isExcluded()) list.add(new ExcludedNode(node, node.getParent().getIndex(node), (AlchemistMoleculeTreeNode)node.getParent()));
    }

    public void addTreeExpansionListener(TreeExpansionListener tel) {
        getMoleculeTree().addTreeExpansionListener(tel);
    }

    public TreeExpansionListener[] getTreeExpansionListeners() {
        return getMoleculeTree().getTreeExpansionListeners();
    }

    public void removeTreeExpansionListener(TreeExpansionListener tel) {
        getMoleculeTree().removeTreeExpansionListener(tel);
    }

    @Override
    public void addKeyListener(KeyListener l) {
        getMoleculeTree().addKeyListener(l);
    }

    @Override
    public KeyListener[] getKeyListeners() {
        return getMoleculeTree().getKeyListeners();
    }

    @Override
    public void removeKeyListener(KeyListener l) {
        getMoleculeTree().removeKeyListener(l);
    }

    /**
     * Hiding removes every excluded node from the model and records its position; showing
     * reinserts the recorded nodes in list order and expands the root. With an empty list, as
     * during initialize, showing only expands the root.
     */
    public void setExcludedNodesVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_EXCLUDED, visible);
        if(!visible){
            excludeList.clear();
            gatherNodesToExclude(excludeList, (AlchemistMoleculeTreeNode)treeModel.getRoot());
            for (int i=0;i < excludeList.size();i++)
                treeModel.removeNodeFromParent(excludeList.get(i).getNode());
        } else {
            for (int i=0;i < excludeList.size();i++)
                treeModel.insertNodeInto(excludeList.get(i).getNode(), excludeList.get(i).getParent(), excludeList.get(i).getChildIndex());
            getMoleculeTree().expandPath(new TreePath(treeModel.getRoot()));
        }
        firePropertyChange(PROPERTY_KEY_SHOW_EXCLUDED, null, visible);
    }

    public boolean isExcludedNodesVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_EXCLUDED);
    }

    public void toggleExcludedNodesVisible() {
        setExcludedNodesVisible(!isExcludedNodesVisible());
    }

    private JLabel getTreeTitle() {
        if (treeTitle == null) {
            treeTitle = new JLabel("Metabolic Tree");
            treeTitle.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)
            ));
        }
        return treeTitle;
    }
    
    private JLabel getPathTitle() {
        if (pathTitle == null) {
            pathTitle = new JLabel("Metabolic Route");
            pathTitle.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 1, Color.GRAY),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)
            ));
        }
        return pathTitle;
    }
    
    private JLabel getMajorTitle() {
        if (majorTitle == null) {
            majorTitle = new JLabel("Major Metabolites");
            majorTitle.setHorizontalTextPosition(JLabel.LEFT);
            majorTitle.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            majorTitle.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)
            ));
            // Clicking the title opens the major/final selector just below it.
            majorTitle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    getMajorSelectorMenu().show(getMajorTitle(), 0, getMajorTitle().getHeight());
                }
            });
        }
        return majorTitle;
    }
    
    private JPopupMenu getMajorSelectorMenu() {
        if (majorTitleSelectorMenu == null) {
            majorTitleSelectorMenu = new JPopupMenu();
            JMenuItem item1 = new JMenuItem(new AbstractAction() {
                /**
                 * UID
                 */
                private static final long serialVersionUID = -8244035760724996289L;
                @Override
                public void actionPerformed(ActionEvent e) {
                    setMetaboliteListMode(MetaboliteListMode.MAJOR);
                }
            });
            item1.setText("Major Metabolites");
            JMenuItem item2 = new JMenuItem(new AbstractAction() {
                /**
                 * UID
                 */
                private static final long serialVersionUID = -7339031514839758161L;
                @Override
                public void actionPerformed(ActionEvent e) {
                    setMetaboliteListMode(MetaboliteListMode.FINAL);
                }
            });
            item2.setText("Final Metabolites");
            majorTitleSelectorMenu.add(item1);
            majorTitleSelectorMenu.add(item2);
        }
        return majorTitleSelectorMenu;
    }
    
    private JLabel getSelectedTitle() {
        if (selectedTitle == null) {
            selectedTitle = new JLabel("Selected Molecule");
            selectedTitle.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 1, 0, 0, Color.GRAY),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)
            ));
        }
        return selectedTitle;
    }
    
    /**
     * Frame titles are separate labels, so this only toggles their visibility and leaves the tree
     * layout alone.
     */
    public void setFrameTitlesVisible(boolean visible) {
        setBooleanProperty(PROPERTY_KEY_SHOW_FRAME_TITLES, visible);
        
        getTreeTitle().setVisible(visible);
        getPathTitle().setVisible(visible);
        getMajorTitle().setVisible(visible);
        getSelectedTitle().setVisible(visible);
        
        firePropertyChange(PROPERTY_KEY_SHOW_FRAME_TITLES, null, visible);
    }
    
    public boolean isFrameTitlesVisible() {
        return getBooleanProperty(PROPERTY_KEY_SHOW_FRAME_TITLES);
    }
    
    public void toggleFrameTitlesVisible() {
        setFrameTitlesVisible(!isFrameTitlesVisible());
    }
    
    /**
     * The old value is read before replacement so the change event carries it. The getters cast
     * the property to Float, and the float argument autoboxes to Float. A missing limit reads as
     * 0.
     */
    public void setMajorMetaboliteLimit(float value) {
        float oldLimit = getMajorMetaboliteLimit();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT, value);
        repaint();
        firePropertyChange(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT, oldLimit, value);
    }

    public void setMinorMetaboliteLimit(float value) {
        float oldLimit = getMinorMetaboliteLimit();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_MINOR_METABOLITE_LIMIT, value);
        repaint();
        firePropertyChange(PROPERTY_KEY_MINOR_METABOLITE_LIMIT, oldLimit, value);
    }

    public float getMajorMetaboliteLimit() {
        Float f = (Float)getMoleculeTree().getClientProperty(PROPERTY_KEY_MAJOR_METABOLITE_LIMIT);
        return f == null ? 0 : f.floatValue();
    }

    public float getMinorMetaboliteLimit() {
        Float f = (Float)getMoleculeTree().getClientProperty(PROPERTY_KEY_MINOR_METABOLITE_LIMIT);
        return f == null ? 0 : f.floatValue();
    }

    /**
     * Read only when a node expansion starts a background load, so a change affects later loads
     * only.
     */
    public void setTerminationCondition(String chemTerm) {
        this.chemTerm = chemTerm;
    }

    public String getTerminationCondition() {
        return chemTerm;
    }

    /**
     * Lets outside code drive the loading indicator; while on, the timer copies
     * innerProgressMonitor's percentage into the node.
     */
    public void setNodeLoading(AlchemistMoleculeTreeNode node, boolean isLoading) {
        node.setLoading(isLoading);
        if (isLoading) {
            loadingNodeRoot = node;
            nodeLoadTimer.start();
        } else {
            loadingNodeRoot = null;
            nodeLoadTimer.stop();
        }
    }
    
    public void setBorderType(BorderType borderType) {
        BorderType oldType = getBorderType();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_BORDER_TYPE, borderType);
        repaint();
        firePropertyChange(PROPERTY_KEY_BORDER_TYPE, oldType, borderType);
    }

    /**
     * Returns null until a type is set; initialize sets HIGHEST_ACCUMULATION, and paint calls
     * equals on the result.
     */
    public BorderType getBorderType() {
        return (BorderType) getMoleculeTree().getClientProperty(PROPERTY_KEY_BORDER_TYPE);
    }
  
    public void setNodeCaptionDataType(NodeCaptionDataType dataType) {
        NodeCaptionDataType oldType = getNodeCaptionDataType();
        getMoleculeTree().putClientProperty(PROPERTY_KEY_NODE_CAPTION_DATA, dataType);
        repaint();
        firePropertyChange(PROPERTY_KEY_NODE_CAPTION_DATA, oldType, dataType);
    }

    public NodeCaptionDataType getNodeCaptionDataType() {
        return (NodeCaptionDataType) getMoleculeTree().getClientProperty(PROPERTY_KEY_NODE_CAPTION_DATA);
    }
    
    /**
     * Stores the mode, retitles the list header and flips the card; unlike the other setters it
     * fires no property change event.
     */
    public void setMetaboliteListMode(MetaboliteListMode listMode) {
        getMoleculeTree().putClientProperty(PROPERTY_KEY_METABOLITE_LIST_MODE, listMode);
        if (listMode == MetaboliteListMode.MAJOR) {
            getMajorTitle().setText("Major Metabolites");
            ((CardLayout) getRightListMetabolitesViewPanel().getLayout()).show(getRightListMetabolitesViewPanel(), MAJOR_VIEW);
        } else {
            getMajorTitle().setText("Final Metabolites");
            ((CardLayout) getRightListMetabolitesViewPanel().getLayout()).show(getRightListMetabolitesViewPanel(), FINAL_VIEW);
        }
    }
    
    public MetaboliteListMode getMetaboliteListMode() {
        return (MetaboliteListMode)getMoleculeTree().getClientProperty(PROPERTY_KEY_METABOLITE_LIST_MODE);
    }
    
    /**
     * Any mode other than FINAL, including null, switches to FINAL.
     */
    public void toggleMetaboliteListMode() {
        if (getMetaboliteListMode() == MetaboliteListMode.FINAL) {
            setMetaboliteListMode(MetaboliteListMode.MAJOR);
        } else {
            setMetaboliteListMode(MetaboliteListMode.FINAL);
        }
    }
    
    /**
     * Removes the node and every descendant from a map keyed by node; the children are copied into
     * a list before recursing.
     */
    private void recursiveNodeRemovalN(AlchemistMoleculeTreeNode node, Map<AlchemistMoleculeTreeNode, Rectangle> map) {
        map.remove(node);
        List<AlchemistMoleculeTreeNode> removelist = new ArrayList<AlchemistMoleculeTreeNode>();
        for (int i = 0; i < node.getChildCount(); i++) {
            removelist.add((AlchemistMoleculeTreeNode) node.getChildAt(i));
        }
        for (int i =0; i < removelist.size(); i++) {
            recursiveNodeRemovalN(removelist.get(i), map);
        }
    }
    
    /**
     * Same walk as recursiveNodeRemovalN, but for a map keyed by unique ID.
     */
    private void recursiveNodeRemovalS(AlchemistMoleculeTreeNode node, Map<String, AlchemistMoleculeTreeNode> map) {
        map.remove(node.getUniqueID());
        List<AlchemistMoleculeTreeNode> removelist = new ArrayList<AlchemistMoleculeTreeNode>();
        for (int i = 0; i < node.getChildCount(); i++) {
            removelist.add((AlchemistMoleculeTreeNode) node.getChildAt(i));
        }
        for (int i =0; i < removelist.size(); i++) {
            recursiveNodeRemovalS(removelist.get(i), map);
        }
    }
    
    /**
     * Removes the list entries for this node and then recurses into the children of each removed
     * entry only, so descendants are only visited below nodes that were actually in the list.
     */
    private void recursiveListRemovalE(AlchemistMoleculeTreeNode node, List<ExcludedNode> list) {
        List<ExcludedNode> removeList = new ArrayList<ExcludedNode>();
        for (int i= 0; i < list.size(); i++) {
            if (list.get(i).getNode().equals(node)) {
                removeList.add(list.get(i));
            }
        }
        for (int i = 0; i < removeList.size(); i++) {
            ExcludedNode exnode = removeList.get(i);
            list.remove(exnode);
            for (int j = 0; j < exnode.getNode().getChildCount(); j++) {
                recursiveListRemovalE((AlchemistMoleculeTreeNode) exnode.getNode().getChildAt(j), list);
            }
        }
    }
    
    /**
     * Finds a top-level node by ID, ignoring case, and removes it from the model, the exclude
     * list, both lookup maps, the calculator's data and the interactive provider. It returns the
     * node's former index, or -1 when no match exists. The root is expanded and the views
     * refreshed in both cases.
     */
    public synchronized int removeSubstrate(String synthCode) {
        int index = -1;
        boolean done = false;
        AlchemistMoleculeTreeNode root = (AlchemistMoleculeTreeNode) getMoleculeTree().getModel().getRoot();
        for (int i = 0; i < root.getChildCount() && !done; i++) {
            if (((AlchemistMoleculeTreeNode) root.getChildAt(i)).getUniqueID().equalsIgnoreCase(synthCode)) {
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) root.getChildAt(i);
                treeModel.removeNodeFromParent(node);
                recursiveListRemovalE(node, excludeList);
                recursiveNodeRemovalN(node, visibleNodesMap);
                recursiveNodeRemovalS(node, nodeMap);
                MetabolizerCalculator.getInstance().removeTreeData(node.getUniqueID());
                if (dataProvider instanceof AlchemistTreeViewInteractiveDataProvider) {
                    ((AlchemistTreeViewInteractiveDataProvider) dataProvider).removeSubstrate(synthCode);
                }
                index = i;
                done = true;
            }
        }
        getMoleculeTree().expandPath(new TreePath(treeModel.getRoot()));
        recalculateTreeData();
        gatherVisibleNodes();
        getMoleculeTree().repaint();
        return index;
    }

    /**
     * Only works with an interactive provider. expandLock makes the list rebuild inside addNodes a
     * no-op, so the lists are rebuilt once, after the lock is released.
     */
    public synchronized void addSubstrate(Molecule mol) {
        if (dataProvider instanceof AlchemistTreeViewInteractiveDataProvider) {
            expandLock = true;
            AlchemistMoleculeTreeNode[] nodes = ((AlchemistTreeViewInteractiveDataProvider) dataProvider).addSubstrate(mol);
            addNodes(nodes);
            getMoleculeTree().expandPath(new TreePath(treeModel.getRoot()));
            getMoleculeTree().repaint();
            expandLock = false;
            recalculateTreeData();
            gatherVisibleNodes();
        }
    }

    /**
     * Replaces a substrate in place. Removal runs under expandLock so its refresh is skipped, the
     * new nodes are appended, and the new top-level node, taken as the root's last child, is moved
     * back to the old index. Removing index 2 of five and appending gives index 4, which is then
     * moved to 2.
     */
    public synchronized void updateSubstrate(String synthCode, Molecule mol) {
        if (dataProvider instanceof AlchemistTreeViewInteractiveDataProvider) {
            expandLock = true;
            int index = removeSubstrate(synthCode);
            if (index != -1) {
                AlchemistMoleculeTreeNode[] nodes = ((AlchemistTreeViewInteractiveDataProvider) dataProvider).updateSubstrate(synthCode, mol);
                addNodes(nodes);
                AlchemistMoleculeTreeNode root = (AlchemistMoleculeTreeNode) getMoleculeTree().getModel().getRoot();
                AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode) root.getLastChild();
                treeModel.insertNodeInto(node, root, index);
                getMoleculeTree().expandPath(new TreePath(root));
                getMoleculeTree().repaint();
            }
            expandLock = false;
            recalculateTreeData();
            gatherVisibleNodes();
        }
    }
    
    /**
     * Selects every row currently shown; nodes inside collapsed branches have no row and stay
     * unselected.
     */
    public void selectAll() {
        int[] rows = new int[getMoleculeTree().getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        getMoleculeTree().setSelectionRows(rows);
    }

    /**
     * Selects exactly the shown rows that were not selected.
     */
    public void invertSelection() {
        Set<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < getMoleculeTree().getRowCount(); i++) {
            set.add(i);
        }
        int[] selrows = getMoleculeTree().getSelectionRows();
        if (selrows != null) {
            for (int i = 0; i < selrows.length; i++) {
                set.remove(selrows[i]);
            }
        }
        Integer[] integers = set.toArray(new Integer[0]);
        int[] ints = new int[integers.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = integers[i];
        }
        getMoleculeTree().setSelectionRows(ints);
    }

    /**
     * Selection made in the major list reaches the tree through the list's selection listener.
     */
    public void selectMajorMetabolites() {
        getMajorMetabolitesView().selectAll();
    }

    /**
     * Adds the rows of every selected node's ancestors to the selection, so the whole route from
     * the top level to each node is selected.
     */
    public void selectPath() {
        TreePath paths[] = getMoleculeTree().getSelectionPaths();
        Set<Integer> selectionSet = new HashSet<Integer>();
        for (int i = 0; i < paths.length; i++) {
            while (paths[i] != null) {
                selectionSet.add(getMoleculeTree().getRowForPath(paths[i]));
                paths[i] = paths[i].getParentPath();
            }
        }
        Integer[] sel = selectionSet.toArray(new Integer[0]);
        int[] rows = new int[sel.length];
        for (int i = 0 ; i < sel.length; i++) {
            rows[i] = sel[i];
        }
        getMoleculeTree().setSelectionRows(rows);
    }

    /**
     * Selects all children of each selected node's parent, the selected node included.
     */
    public void selectSiblings() {
        TreePath paths[] = getMoleculeTree().getSelectionPaths();
        Set<Integer> selectionSet = new HashSet<Integer>();
        for (int i = 0; i < paths.length; i++) {
            TreePath parentPath = paths[i].getParentPath();
            AlchemistMoleculeTreeNode parent = (AlchemistMoleculeTreeNode) parentPath.getLastPathComponent();
            for (int j = 0; j < parent.getChildCount(); j++) {
                selectionSet.add(getMoleculeTree().getRowForPath(parentPath.pathByAddingChild(parent.getChildAt(j))));
            }
        }
        Integer[] sel = selectionSet.toArray(new Integer[0]);
        int[] rows = new int[sel.length];
        for (int i = 0 ; i < sel.length; i++) {
            rows[i] = sel[i];
        }
        getMoleculeTree().setSelectionRows(rows);
    }

    /**
     * Selects each selected node and its descendants, walked breadth-first; only displayed
     * descendants have rows that can be selected.
     */
    public void selectSubtree() {
        TreePath paths[] = getMoleculeTree().getSelectionPaths();
        Set<Integer> selectionSet = new HashSet<Integer>();
        List<TreePath> parentList = new ArrayList<TreePath>();
        for (int i = 0; i < paths.length; i++) {
            parentList.add(paths[i]);
        }
        while (!parentList.isEmpty()) {
            TreePath path = parentList.remove(0);
            selectionSet.add(getMoleculeTree().getRowForPath(path));
            AlchemistMoleculeTreeNode parent = (AlchemistMoleculeTreeNode) path.getLastPathComponent();
            for (int j = 0; j < parent.getChildCount(); j++) {
                parentList.add(path.pathByAddingChild(parent.getChildAt(j)));
            }
        }
        Integer[] sel = selectionSet.toArray(new Integer[0]);
        int[] rows = new int[sel.length];
        for (int i = 0 ; i < sel.length; i++) {
            rows[i] = sel[i];
        }
        getMoleculeTree().setSelectionRows(rows);
    }

    public void unselectAll() {
        getMoleculeTree().clearSelection();
    }
}
