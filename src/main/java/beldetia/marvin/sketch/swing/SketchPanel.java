package beldetia.marvin.sketch.swing;
import javax.swing.JPopupMenu;
import java.io.ObjectInputStream;
import java.beans.PropertyChangeListener;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.RxnMolecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.MPropertyContainer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.license.LicenseManagerGUI;
import javax.swing.JToolBar;
import java.awt.Cursor;
import beldetia.struc.graphics.MTextBox;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import javax.swing.SwingUtilities;
import java.beans.PropertyChangeEvent;
import java.awt.event.ComponentEvent;
import java.awt.GridLayout;
import java.awt.Font;
import java.awt.Color;
import beldetia.struc.MoleculeGraph;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.sketch.History;
import beldetia.marvin.paint.internal.MolPainterCommon;
import java.util.LinkedHashSet;
import java.util.Arrays;
import java.awt.event.KeyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.Point;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.DPoint3;
import beldetia.struc.CTransform3D;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.io.MRecordParseException;
import java.lang.reflect.InvocationTargetException;
import java.awt.Container;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.Sgroup;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MObject;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.AtomPO;
import javax.swing.filechooser.FileFilter;
import javax.swing.JMenuItem;
import javax.swing.JFileChooser;
import java.util.List;
import java.util.ArrayList;
import java.net.URLEncoder;
import java.net.Socket;
import java.net.InetAddress;
import java.io.OutputStreamWriter;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.IOException;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.BufferedWriter;
import java.io.BufferedReader;
import java.awt.event.ActionEvent;
import java.awt.Rectangle;
import beldetia.util.NetUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.formats.MolImporter;
import beldetia.formats.MolFormatException;
import javax.swing.event.ChangeEvent;
import javax.swing.JOptionPane;
import java.util.StringTokenizer;
import java.util.Properties;
import java.net.URL;
import java.awt.event.WindowEvent;
import java.awt.event.WindowAdapter;
import java.awt.Window;
import java.awt.Graphics;
import java.awt.Dimension;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.PageSettings;
import beldetia.struc.MDocument;
import beldetia.marvin.util.Environment;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.MolEditor;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.modules.DockDropTarget;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The panel is its own mouse, scrollbar, component, window and change listener: it listens to its
 * canvas and scrollbars, to the detached frame it creates, and to dock changes. Through
 * actionPerformed it also receives the configuration save timer.
 */
public class SketchPanel extends MolPanel implements MouseListener,
        AdjustmentListener, ComponentListener, WindowListener,
        ChangeListener {
    /* Constants */
    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Selection transform modes used by doSetSelectionMove and getSelectionTransformMode. The
     * editor's move mode is each value plus one, so NONE (-1) maps to move mode 0 and ROT3D (2)
     * maps to move mode 3.
     */
    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    /**
     * 3D rotation modes for doSetSelection3DRotationMode. getRotation3DTransformMode passes editor
     * values 0 to 5 through unchanged and maps any other value to -1.
     */
    public static final int TRANSFORMSEL_ROT3D_NONE = -1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;

    /**
     * setMagnification multiplies by 28, and molInit, doResetView, doOpenImage and doPaste use the
     * literal 28 too, so magnification 1.0 gives this scale.
     */
    public static final double DEFAULT_SCALE = 28.0;

    /**
     * Same values that updateSketcherMenus passes to setEditorMode as literals: 1 when a text box
     * has focus, 0 for plain structure editing.
     */
    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    /**
     * Dialog titles and messages are read from this bundle, which is looked up by class name once,
     * when the class loads.
     */
    public static final ResourceBundle RESOURCES;
    static {
        RESOURCES = getResourceBundle(SketchPanel.class.getName());
    }

    /**
     * Instance counters. Every constructor call raises total and live, and finalize lowers live;
     * neither counter is synchronized.
     */
    private static long total = 0;
    private static long live = 0;

    /* Fields */
    private SketchCanvas sketchCanvas = null;
    /**
     * Only direct child of the panel's grid bag layout. It holds the dock pane in its BorderLayout
     * center, and setStatusBarVisible places the status bar in the row below it.
     */
    public JPanel mainPanel = null;
    /**
     * Holds the toolbars and, as its content, the canvas with both scrollbars; toolbar queries go
     * straight to it.
     */
    private DockPane dockPane = null;
    /**
     * Created by getStatusBar on first use, so it stays null until the bar is first shown or
     * updated.
     */
    private SketchStatusBar theStatusBar = null;
    /**
     * Guards building and reading the merged abbreviation collection. It is transient, so
     * readObject makes a new one through initTransient.
     */
    private transient Object abbrevGroupLock = new Object();
    /**
     * Transient, so it is null after deserialization; initAbbrevGroups and initUserTemplates
     * create it again when it is missing.
     */
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    /**
     * When true, closing the detached frame with its close button also takes the applet out of
     * button mode, provided canDockWindowSketcher allows it.
     */
    private boolean undetachByX = true;
    /**
     * Frame built by makeMyFrame when the sketcher leaves the applet; the panel registers itself
     * as its window listener.
     */
    private JFrame mframe = null;
    /**
     * Miniature button shown in the applet while the sketcher is detached. Its painter, mpainter,
     * is built by createMButtonPainter, either for button mode or by autoScale, which uses it to
     * measure the molecule.
     */
    private MolButton mbutton = null;
    private MolPainter mpainter = null;
    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;
    /**
     * User abbreviation collections, indexed by setUsrAbbrevGroups; an index outside 0 to 127
     * throws ArrayIndexOutOfBoundsException. initAbbrevGroups merges them from the highest slot
     * down, followed by the default collection.
     */
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
    /**
     * Merged collection built by initAbbrevGroups and handed to keyboard input. It stays null
     * until the default abbreviation file has loaded or a user set has been added.
     */
    private AbbrevGroupCollection allAbbrevGroups = null;
    private boolean abbrevGroupsAllowed = true;
    private JMenuBar currentSketcherMenuBar = null;
    private JMenuBar viewButtonMenuBar = null;
    /**
     * Object editor currently active. textBoxEditor is the text box editor module, loaded on first
     * need and cached for reuse.
     */
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;
    private PeriodicSystemDialog periodicSystemDialog;
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    /**
     * When false, the next setScrollbars centers the view on the structure and then sets this to
     * true. When true, the current scroll values are kept and the bounds widen if a value falls
     * outside them.
     */
    private boolean scrlpos;
    /**
     * Value returned by getScale. It changes through setScale, except that molInit also assigns it
     * directly around its setScale call.
     */
    private double sketchScale = 0.0;
    /**
     * maxScale caps autoScale. buttonMaxScale comes from the detach parameter and caps the
     * miniature button's scale in mbuttonfit; 0 means no cap for either.
     */
    private double maxScale = 0.0;
    private double buttonMaxScale = 0.0;
    /**
     * Index of this sketch inside a parent panel, negative when the panel stands alone. A
     * nonnegative value disables button mode and makes leaving window mode report back through
     * removeSketch.
     */
    private int mvindex;
    private JRootPane rootPane;
    private transient DnD sketchDnD = null;
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private String molLoaderFinishedJs = null;
    /**
     * Time and answer of the last exit dialog, used by isExitCanceled to avoid asking twice. The
     * initial time is far enough in the past that the 100 ms window cannot apply, and the initial
     * answer 2 equals JOptionPane.CANCEL_OPTION, which the reuse shortcut does not accept.
     */
    private transient long lastExitDialogTime = -1000L;
    private transient int lastExitDialogAnswer = 2;
    private boolean confirmExit = true;
    /**
     * Codes for clipboardOp. Any code other than 0, 2, 3 and 4 makes a plain copy, so COPY_DEFAULT
     * (1) falls into that branch.
     */
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;
    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    /**
     * Single event reused by the no-argument fireChangeEvent and created on its first use.
     */
    private SketchChangeEvent changeEvent;
    private boolean toolbarVisible = true;
    /**
     * Most recent selector mode passed to setSketchMode. getLastSelectSM falls back to a rectangle
     * selection mode while this is null.
     */
    private SketchMode lastSelectSM;
    private boolean personalizationEnabled = true;
    private AloeDockHandler dockHandler;
    /**
     * Menu and shortcut configuration URLs taken from parameters; if either is set,
     * isPersonalizationEnabled returns false.
     */
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;
    private boolean detached;
    private String customizationDirectory;
    private MoleculeProvider moleculeProvider;
    /**
     * Set from the confirmTransfer parameter. It makes isTransferCanceled ask before a changed
     * molecule is handed back.
     */
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;
    /**
     * Scheduler and loader threads are static, so every panel in the JVM shares them. Only the
     * synchronized static helpers below create or restart them.
     */
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;
    /**
     * Non-repeating timer whose event reaches actionPerformed, which then saves personalization.
     */
    private Timer configurationSaveTimer;
    /**
     * markMenuDirty sets this and savePersonalisation clears it, both under saveLock, so the
     * configuration is written only after a GUI change.
     */
    private boolean menuChanged;
    private String serializedConfigurationURL = null;
    /**
     * Value of the valenceCheckEnabled parameter. When it is false, valence checking is switched
     * off on every molecule set or loaded afterwards.
     */
    private boolean isValenceCheckEnabledParameter = true;
    /**
     * When false, transfer clears the selection before handing the molecule back. When true, the
     * molecule is always reported as changed on transfer.
     */
    private boolean transferSelection = true;
    /**
     * When true, the GUI module binds its actions into the root pane's action map, and
     * isPersonalizationSaveEnabled returns false.
     */
    private boolean useComponentActions = false;
    private Object saveLock = new Object();

    /* Constructors */

    public SketchPanel(Component caller, int cleanDim, int mvindex, JRootPane rootPane, UserSettings userSettings) {
        // The superclass sets up painterCommon and the user settings that the steps below rely on.
        super(caller, userSettings);
        total++;
        live++;

        // Clears the display option bits in mask 0x38 at start; backToSketching clears the same
        // bits whenever drawing resumes.
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38 | 0);
        // Fires once, 15 seconds after the last restart. stateChanged restarts it on every GUI
        // change, so a burst of changes leads to one save.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        // The canvas must exist early, because getEditor and most setters reach the editor through
        // it.
        sketchCanvas = new SketchCanvas(this);
        templateHandler = new TemplateHandler(this);
        // setCleanDim swaps background and rendering defaults only when the requested dimension
        // differs from the superclass's initial one.
        setCleanDim(cleanDim);
        setToolbarVisible(true);
        initTransient();
        this.mvindex = mvindex;
        this.rootPane = rootPane;
        // Keyboard input needs the editor, so it is built after the canvas; initAbbrevGroups later
        // gives it the abbreviation groups.
        keyboardInput = new KeyboardInput(getEditor(), this);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);

        // **** init main panel
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // The main panel fills the layout's single cell and takes all extra space in both
        // directions.
        gridbag.setConstraints(add(mainPanel = new JPanel()), c);
        mainPanel.setLayout(new BorderLayout());

        // **** init docking window
        dockPane = new DockPane(SwingConstants.VERTICAL, 0, 0, 0);

        // **** init sketch panel
        sketchCanvas.setFocusable(true);

        // **** init the scrollbars
        vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        // Both scrollbars report to adjustmentValueChanged and never take focus, so key strokes
        // stay with the canvas.
        vscrollbar.addAdjustmentListener(this);
        vscrollbar.setFocusable(false);
        hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        hscrollbar.addAdjustmentListener(this);
        hscrollbar.setFocusable(false);

        JPanel tmpP = new JPanel();
        GridBagLayout pgb = new GridBagLayout();
        // Drag-and-drop docking is attached to the dock pane and the content panel before the
        // content gets its layout.
        initDnD(dockPane, tmpP);
        tmpP.setLayout(pgb);
        GridBagConstraints pc = SwingUtil.createTopLeftConstraints();

        // **** add scrollbars
        pc.fill = GridBagConstraints.BOTH;
        pc.gridwidth = 1;
        pc.gridheight = 1;
        pc.weightx = 1;
        pc.weighty = 1;
        // The canvas in cell (0,0) takes all extra space. The vertical bar at (1,0) stretches only
        // vertically, and the horizontal bar at (0,1) stretches only horizontally and closes the
        // grid.
        tmpP.add(sketchCanvas);
        pgb.setConstraints(sketchCanvas, pc);

        pc.fill = GridBagConstraints.VERTICAL;
        pc.gridx = 1;
        pc.weightx = 0;
        tmpP.add(vscrollbar);
        pgb.setConstraints(vscrollbar, pc);
        pc.fill = GridBagConstraints.HORIZONTAL;
        pc.gridheight = GridBagConstraints.REMAINDER;
        pc.gridx = 0;
        pc.gridy = 1;
        pc.weightx = 1;
        pc.weighty = 0;
        tmpP.add(hscrollbar);
        pgb.setConstraints(hscrollbar, pc);

        dockPane.setContent(tmpP);
        mainPanel.add(dockPane, BorderLayout.CENTER);

        // **** initialize miscallaneous

        initBondSM();

        // The panel listens to its own property changes, so propertyChange also handles
        // chiralitySupport and terminalBondDeletionStyle changes made through setters.
        addPropertyChangeListener(this);
        // Clearing the field forces getDnD to build a drag-and-drop handler for this canvas.
        sketchDnD = null;
        getDnD();
        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener(this);

        // Both URLs are still null at this point, so the result depends only on read and write
        // permission; molInit may change it from the customizationEnabled parameter.
        setPersonalizationEnbaled(shortcutURL == null
                && configurationURL == null);

        addMouseListener(this);
        // Focus that reaches the panel itself is passed on to the canvas, so key strokes go to the
        // editor.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                changeFocus2Canvas();
            }

            public void focusLost(FocusEvent e) {
            }

        });
        // Clicking either scrollbar also gives focus back to the canvas.
        MouseAdapter scrollBarMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(scrollBarMouseAdapter);
        vscrollbar.addMouseListener(scrollBarMouseAdapter);

    }

    /**
     * Installs drag-and-drop docking through a DockDropTarget driven by its 'init' callback. A
     * SecurityException is reported as a firewall error and the panel continues without docking;
     * the busy cursor is removed in finally in either case.
     */
    private void initDnD(final DockPane aDockPane, final JPanel aTmpP) {
        beginHourglass();
        try {
            final CallbackIface dockDropTarget = (CallbackIface) new DockDropTarget();
            dockDropTarget.callback("init", new Object[]{this, aDockPane, aTmpP});
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Starts in a bond drawing mode. The four false flags mean no reposition, no rescale, no kept
     * selection mode and no release of periodic system buttons.
     */
    private void initBondSM() {
        setSketchMode(new BondSM(getEditor(), 1), false,
                false, false, false);
    }

    /* Methods */

    private SketchStatusBar getStatusBar() {
        if (theStatusBar == null) {
            theStatusBar = new SketchStatusBar(this,
                    (SketchGUIModule) getGUIModule());
        }
        return theStatusBar;
    }

    public MoleculeProvider getMoleculeProvider() {
        return moleculeProvider;
    }

    /**
     * Replaces the provider and notifies listeners. A non-null provider's molecule at this panel's
     * mvindex is then loaded with id 0, which replaces the canvas content through setMol.
     */
    public void setMoleculeProvider(MoleculeProvider moleculeProvider) {
        MoleculeProvider oldMoleculeProvider = this.moleculeProvider;
        this.moleculeProvider = moleculeProvider;
        firePropertyChange("moleculeProvider", oldMoleculeProvider, moleculeProvider);
        if (moleculeProvider != null) {
            molLoaded(new Molecule[]{moleculeProvider.getMolecule(mvindex)}, 0);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // updateUI can run before the GUI module exists, so the module call is skipped in that
        // case.
        SketchGUIModule module = guiModule;

        if (module != null) {
            module.updateUI();
        }
    }

    public synchronized void addSketchChangeListener(SketchChangeListener aL) {
        listenerList.add(SketchChangeListener.class, aL);
    }

    public synchronized void removeSketchChangeListener(SketchChangeListener aL) {
        listenerList.remove(SketchChangeListener.class, aL);
    }

    /**
     * Iterates over the array returned by getListeners, so a listener may remove itself during
     * notification without disturbing the loop.
     */
    protected void fireChangeEvent(SketchChangeEvent aE) {
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(aE);
        }
    }

    /**
     * Plain notifications share one event instance; callers that need a type code build their own
     * SketchChangeEvent.
     */
    protected void fireChangeEvent() {
        if (changeEvent == null) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    public void doSetStatusBarVisible(boolean visible) {
        setStatusBarVisible(visible);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    public void setStatusBarVisible(boolean hasStatusBar) {
        // The parameter shadows the field, so the old state is read from this.hasStatusBar before
        // the field is assigned.
        boolean oldHasStatusBar = this.hasStatusBar;
        if (hasStatusBar) {
            // place the status bar in the row below the last component
            GridBagLayout gridbag = (GridBagLayout) getLayout();
            GridBagConstraints c = gridbag.getConstraints(getComponent(getComponentCount() - 1));
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weighty = 0.0;
            gridbag.setConstraints(add(getStatusBar()), c);
            getStatusBar().update();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else if (theStatusBar != null) {
            remove(getStatusBar());
        }
        revalidate();
        this.hasStatusBar = hasStatusBar;
        changeListeners.firePropertyChange("statusBarVisible", oldHasStatusBar, hasStatusBar);
    }

    /**
     * Switches to the next enabled selection transform mode after the current
     * one, wrapping around to {@link #TRANSFORMSEL_NONE}.
     */
    public void nextSelectionTransformMode() {
        // Every transform needs a selection with at least one point; without one, the mode stays
        // as it is.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        // Skips entries until the current mode is found, then stops at the first enabled mode
        // after it. Example: the current TRANSLATE (0) matches at i=1, so ROTZ at i=2 is tested;
        // if ROTZ and ROT3D are both disabled, i reaches 4 and index 0, NONE, is chosen. The
        // current mode is never re-chosen, because i moves past it before the test.
        int[] modes = {TRANSFORMSEL_NONE, TRANSFORMSEL_TRANSLATE, TRANSFORMSEL_ROTZ, TRANSFORMSEL_ROT3D};
        int current = getSelectionTransformMode();
        boolean passedCurrent = false;
        int i = 0;
        while (i < modes.length && (!passedCurrent || !isSelectionTransformModeEnabled(modes[i]))) {
            if (modes[i] == current) {
                passedCurrent = true;
            }
            i++;
        }
        doSetSelectionMove(modes[i < modes.length ? i : 0]);
    }

    /**
     * Opens a second, non-modal sketcher for drawing a substituent, owned by the enclosing dialog
     * or frame; with neither owner, nothing happens. The child panel has clean dimension 2 and
     * mvindex -1, shows a transfer button, does not ask on close, and is connected back to this
     * panel through its molecule provider.
     */
    public void doAddNewSubstituent() {
        JDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new JDialog(getParentDialog(), false);
        } else if (getParentFrame() != null) {
            dialog = new JDialog(getParentFrame(), false);
        }
        if (dialog != null) {
            SketchPanel panel = new SketchPanel(this, 2, -1, dialog.getRootPane(), getUserSettings());
            panel.setTransferButtonVisible(true);
            panel.init();
            panel.init();
            // startstop(false) lets the child start in an applet environment, including the shared
            // background loader when it is not running yet.
            panel.startstop(false);
            panel.setScrollbars();
            // Setting the provider loads the provider's molecule into the child panel straight
            // away.
            panel.setMoleculeProvider(new SubstituentMoleculeProvider(this, panel, dialog));
            panel.setConfirmExit(false);
            dialog.add(panel);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setTitle(RESOURCES.getString("newSubstituentDialog.title"));
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    protected void nextTransformMode() {
    }

    protected void checkReadEnableActions(boolean enable) {
    }

    public String getAppletInfo() {
        return "MarvinSketch " + mver + ", (C) 1998-2011 Northwind Labs";
    }

    public String getProgName() {
        return "MarvinSketch";
    }

    @Deprecated
    public String getAboutPath() {
        return "";
    }

    public String getHelpSetLocation() {
        return "help/sketch_set.hs";
    }

    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }
    
    
    /**
     * This method initializes the SketchPanel using the applet's parameters. 
     */
    protected void molInit() throws Throwable {
        // The scale is set to 28 before the superclass reads its parameters, so 28 applies unless
        // a 'scale|mag' parameter overrides it below.
        this.sketchScale = 28;
        super.molInit();
        
        // Defaults for the stick and merge distances; the stickdst and mergedst parameters may
        // replace them before setStickdst and setMergedst apply them.
        double stickDst = 0.3;
        double mergeDst = 0.1;

        String tmp;
        
        
        // Each optional parameter changes its setting only when it is present; a missing one keeps
        // the constructor's value.
        if ((tmp = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(tmp));
        }
        
                
        if ((tmp = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(tmp);
        }
        
    
        if ((tmp = getParameter("confirmTransfer")) != null) {
            showTransferDialog = Boolean.parseBoolean(tmp);
        }
        if ((tmp = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(tmp));
        }
        
        
        
        if ((tmp = getParameter("shortcuts")) != null) {
            shortcutURL = tmp;
        }
        
        if ((tmp = getParameter("menuconfig")) != null) {
            configurationURL = tmp;
        }
        if ((tmp = getParameter("serializedMenuconfig")) != null) {
            serializedConfigurationURL = tmp;
        }
        if ((tmp = getParameter("customizationDirectory")) != null) {
            customizationDirectory = tmp;
        }
        
        
        // 'withAtom' makes deleting a terminal bond remove its end atom as well, and any other
        // value keeps the atom. An explicit parameter is also written back to the user settings;
        // without one, the stored setting is used.
        if ((tmp = getParameter("terminalBondDeletionStyle")) != null) {
            getEditor().setDeleteRemovesTerminalAtoms(tmp.equals("withAtom"));
            this.userSettings.setTerminalBondDeletionStyle(tmp);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(
                    userSettings.getTerminalBondDeletionStyle().equals("withAtom"));
        }
      
        
        // The action map is rebound at once, but updateModuleActionMap does nothing until both the
        // GUI module and the root pane exist; getGUIModule calls it again when it creates the
        // module.
        if ((tmp = getParameter("useComponentActions")) != null) {
            this.useComponentActions = isTrue(tmp);
            updateModuleActionMap();
        }
        if ((tmp = getParameter("transferSelection")) != null) {
            this.transferSelection = isTrue(tmp);
        }
        
        
        // Parsed with Double.parseDouble, so a non-numeric value throws out of molInit.
        if ((tmp = getParameter("scale|mag")) != null) {        
            sketchScale = Double.parseDouble(tmp);
        }
        // The cap on autoScale is also stored as 'maxScale' in the user settings.
        if ((tmp = getParameter("maxscale")) != null) {        
            maxScale = Double.parseDouble(tmp);
            userSettings.setProperty("maxScale", tmp, false);
        }
        
                
        if ((tmp = getParameter("menubar")) != null) {
            hasmenubar = isTrue(tmp);
        } 
        if ((tmp = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(tmp);
        }        
        // An explicit statusBar parameter shows or hides the bar at once; without it, the bar
        // stays hidden.
        if ((tmp = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(tmp);
            setStatusBarVisible(hasStatusBar);
        }
        // If the GUI module does not exist yet, getGUIModule applies this flag when it creates the
        // module.
        if ((tmp = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(tmp);
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }
        if ((tmp = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(tmp);
        }
         
        
        if ((tmp = getParameter("stickdst")) != null) {            
            stickDst = Double.valueOf(tmp);
        } 
        if ((tmp = getParameter("mergedst")) != null) {
            mergeDst = Double.valueOf(tmp);
        }
        

        // Undo depth defaults to 50 steps; a non-numeric 'undo' value throws
        // NumberFormatException.
        int undoLevels = 50;
        if ((tmp = getParameter("undo")) != null) {            
            undoLevels = Integer.parseInt(tmp);
        }
        
        
        
        MolEditor editor = getEditor();

        // Restricts the element, bond, query atom, any-atom and atom string symbols the editor
        // accepts; each argument is null when its parameter is absent.
        editor.initAllowedSyms(getParameter("elements"),
                            getParameter("extraBonds"),
                            getParameter("queryAtoms"),
                            getParameter("anyatom"),
                            getParameter("atomStrings"));
        
        if ((tmp = getParameter("reactionSupport")) != null) {
            editor.setReactionSupported(isTrue(tmp));
        }
                        
        sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacing());
            
        setStickdst(stickDst);
        setMergedst(mergeDst);
        setUndo(undoLevels);
        
        
        // The stored scale is zeroed first, so the 'scale' change fired by setScale starts from 0
        // instead of from the value already stored.
        double tmpscale = sketchScale;
        sketchScale = 0;
        setScale(tmpscale);
        
        if ((tmp = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(tmp));
        }
            
        // Help pages are resolved against the applet's code base, and only when running as an
        // applet.
        if (applet != null) {
            URL codeBase = applet.getCodeBase();
            defaultHelpURL = new URL(codeBase,"help/sketch/sketch-index.html");
            defaultQuickHelpURL = new URL(codeBase,"help/sketch/sketch.html");                
        }
            
        
        
        boolean buttonmode = false, winmode = false;
        // Example: 'show,size=400x300' turns window mode and button mode on and sets a 400 by 300
        // preferred canvas size, while 'hide' turns on button mode only. The width runs from after
        // 'size=' to the 'x', the height to the next comma or the end, and 'maxscale=' takes
        // everything after it, up to the end of the string, as the number.
        if ((tmp = getParameter("detach")) != null) {
            
            tmp = tmp.toLowerCase();
            setDetached(winmode = tmp.indexOf("show") != -1);            
            buttonmode = winmode || (tmp.indexOf("hide") != -1);          
            
            int pos = tmp.indexOf("size=");
            if (pos != -1) {
                pos +=5;
                int newpos =  tmp.indexOf('x', pos);
                int w = Integer.parseInt(tmp.substring(pos, newpos));
                newpos++;
                pos =  tmp.indexOf(',', newpos);
                if (pos == -1) pos = tmp.length();
                int h = Integer.parseInt(tmp.substring(newpos, pos));
                sketchCanvas.setPrefsize(new Dimension(w, h));            
            } 
            
            String str = "maxscale=";
            pos = tmp.indexOf(str);
            if (pos != -1) {
                buttonMaxScale = 
                        Double.parseDouble(tmp.substring(pos + str.length()));
            }
        }
        
        
        
        if ((tmp = getParameter("autoscale")) != null) {
            autoScale = isTrue(tmp);
        }
            
        if (((tmp = getParameter("viewonly")) != null) && !isTrue(tmp)) {  
            this.configurationURL = 
                    SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }
        
        
        
        // The sketch-specific parameters win; otherwise the defaults apply. setCarbonVisibility
        // also stores the choice in the user settings.
        if ((tmp = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(tmp);
        } else {
             setCarbonVisibility(getDefaultCarbonVisibility());
        }
        
        if ((tmp = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(tmp);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }
        
        
        
        // The built-in abbreviation file is the default, and a custom 'abbrevgroups' file is used
        // only while abbreviation groups are allowed. The file is loaded later, by setProperties
        // or molStart.
        abbrevGroupsFile =  "/beldetia/marvin/templates/default.abbrevgroup";
        if ((tmp = getParameter("abbrevgroupsAllowed")) != null) {
            abbrevGroupsAllowed = Boolean.valueOf(tmp);
        }
        if (abbrevGroupsAllowed) {
            if ((tmp = getParameter("abbrevgroups")) != null) {
                abbrevGroupsFile = tmp;
            }
        }
        
        
    
        // Loads saved or URL-based menu and shortcut configuration before the GUI module is bound;
        // it returns at once if the module already has a configuration.
        loadPersonalization();
        
        
        templateHandler.init();
        templateHandler.setProperties();
        
       
        getGUIModule().bindComponent(this);
        
      
        // Dock changes reach stateChanged, which restarts the save timer, only when
        // personalization can be saved.
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }        
        // With a menu bar, the dock handler is attached to the given root pane and listeners
        // receive the module's menu bar.
        if (hasmenubar)  {     
            getDockHandler().setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null)  {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }
          
         
        // Button mode and the frame take effect only inside an applet; setButtonmode returns early
        // otherwise.
        setButtonmode(buttonmode);
        if (winmode)  {
           setWinmode(true);            
        }  
        
        
        // The text box editor is usually still null here; setEditorMode passes it to the key
        // bindings once it has been loaded.
        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);
                                
        validate();
        setScrollbars();
    }
        
        
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }
    

    
    public void templateWindowStatusChanged() {
        this.fireChangeEvent();
    }
    
    
    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }
    
    
    public void addToMyTemplates(Molecule mol) {
        templateHandler.addToMyTemplates(mol);
    }
    
    
    public void removeMyTemplate(Template template) {
        templateHandler.removeMyTemplate(template);
    }
    

    public boolean isTemplateWindowVisible() {
        return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
    }
    
    
    /**
     * When the window is shown, a listener is added that fires a change event of type 0 when the
     * manager window closes. The same event type is fired straight away for both showing and
     * hiding.
     */
    public void setTemplateWindowVisible(boolean visible) {
        
        beginHourglass();
        try {
            templateHandler.setTemplateLibraryManagerVisible(visible);
            if (visible) {
                templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {                
                    
                    /**
                     * Invoked when a window has been closed.
                     */
                    public void windowClosed(WindowEvent e) {
                        fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
                    }
                    
                });
            } 
            
            fireChangeEvent(new SketchChangeEvent(this, 0));
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }
    
    
    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }




   

    
    /**
     * The properties are read back through getProperties after the superclass has taken them, so
     * the template handler sees the merged set. Abbreviation loading starts only when loading is
     * enabled.
     */
    public void setProperties(Properties p) {
        super.setProperties(p);
        p = getProperties();

        templateHandler.setProperties(p);
        
     
        
        if (isLoadingEnabled()) {
            startLoadingAbbreviations();
        }
       
    }


    /**
     * A null or 'DEFAULT' format falls back to the format the document was read from, so saving
     * keeps the input format; if that is unknown too, 'DEFAULT' is returned.
     */
    public String getFormat() {
        String format = super.getFormat();
        if (format == null) {
            format = "DEFAULT";
        }

        if (format.equals("DEFAULT")) {
            String inputformat = sketchCanvas.getEditor().getDocument().getInputFormat();
            if (inputformat != null) {
                return inputformat;
            }
        }
        return format;
    }


    public void undo() {
        // Runs under the panel lock shared with most editor operations and then repaints the whole
        // panel; doUndo does the same without the repaint.
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
            repaint();
       }
    }


    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
            repaint();
        }
    }
    
    
    /**
     * Runs after molInit. Apart from the abbreviation load, a 'mol' parameter is loaded with id 0,
     * so it replaces the canvas content once the loader finishes.
     */
    public void molStart() {
        
        if (isLoadingEnabled()) {        
            startLoadingAbbreviations();
            String tmp;
            
            if ((tmp = getParameter("molLoaderFinishedEvent")) != null)  {
                this.molLoaderFinishedJs = tmp;
            }
            
            if ((tmp = getParameter("mol")) != null) {
                startLoader(tmp, null, 0L, false);
            }        
            
            // Covers a molecule that is already present; molLoaded switches valence checking off
            // for molecules that arrive later from the loader.
            if (this.getMol() != null && !isValenceCheckEnabledParameter) {
                this.getMol().setValenceCheckEnabled(false);
            }
        }
    }
    
    
    public void startstop(boolean stp) {
        synchronized (getMolPanelLock()) {
            SketchCanvas sc = this.sketchCanvas;
            
            super.startstop(stp);
            
            
            // Stopping halts the canvas and the save timer and writes pending personalization at
            // once. It then interrupts the shared loader threads if they are alive, or lowers
            // their priority where interrupting is not permitted. Because the loaders are static,
            // this affects every panel.
            if (sc != null && stp) {
                sc.stop();
                configurationSaveTimer.stop();
                
                this.savePersonalisation();
                
                if (preloader != null && preloader.isAlive()) {
                    try {
                        preloader.interrupt();
                    } catch (SecurityException ex) {
                        preloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }
                
                if (bgloader != null && bgloader.isAlive()) {
                    try {
                        bgloader.interrupt();                   
                    } catch (SecurityException ex) {
                        bgloader.setPriority(Thread.MIN_PRIORITY);
                    }
                }                
            }
         }
         
         
         // Starting in an applet environment begins background module loading unless bgloadEnabled
         // is false. bgloadPriority is a comma-separated list of module nicknames that are moved
         // ahead in the queue, in the given order.
         if (stp == false && Environment.APPLET) { 
             PeriodicSystem.getIsotopeCount(); //init
         
             
        
             boolean bgloadFlag = true;   
             String enabled = getParameter("bgloadEnabled");
             
             if (enabled != null) {
                 bgloadFlag = Boolean.parseBoolean(enabled);
             }               

        
             if (bgloadFlag) {
                 initBgscheduler();
                
                 String bgloadPriority = getParameter("bgloadPriority");
                 if (bgloadPriority != null) {                
                     StringTokenizer tokens = new StringTokenizer(bgloadPriority, ",");
                     while (tokens.hasMoreTokens()) {
                         String moduleNickname = tokens.nextToken();                                
                         String module = SketchModuleLoaderTask.getModuleByNickname(moduleNickname);                            
                         bgscheduler.putHigher(module);
                     }
                 }  
                 startBackgroundScheduledLoader(bgscheduler);
              }
         }
    }
    
    
    /**
     * Creates the shared background scheduler once and fills it with the default module list;
     * later calls, from any panel, reuse it.
     */
    private static synchronized void initBgscheduler() {
         if (bgscheduler == null) {
             bgscheduler = new Scheduler(true);
             String[] alphmods 
                     = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();                     
             
             for (int i = 0; i < alphmods.length; ++i) {
                 bgscheduler.put(alphmods[i]);
             }
         }
    }
    
    
    /**
     * A new loader thread is started only when none exists or the previous one has ended, so an
     * interrupted loader is replaced on the next start.
     */
    private static synchronized void startBackgroundScheduledLoader(Scheduler scheduler) {
         if (bgloader == null || ! bgloader.isAlive()) {
             bgloader = new ScheduledLoader(6000L, 1);
             bgloader.setScheduler(scheduler);
             bgloader.start();
         }
    }
        
    
    
    private static synchronized void initPreloadscheduler() {
        if (preschedule == null) {
            preschedule = new Scheduler();
        } 
    }


    private static synchronized void startPreLoader() {
       if (preloader == null || !preloader.isAlive()) {
            preloader = new ScheduledLoader();                
            preloader.setScheduler(preschedule);
            preloader.start();
       }                
    }    
        
    
    
    
    
    /*
     * places modules in the scheduler according to the 'preload' parameter
     * of the applet
     */
    public void startPreload() {
        // Module nicknames from the comma-separated 'preload' parameter are translated and queued
        // in order, and then the shared preloader is started; without the parameter, nothing
        // happens.
        String preload = getParameter("preload");        
        if (preload != null) {
            initPreloadscheduler();
            String separator = ",";
            
            StringTokenizer tok = new StringTokenizer(preload, separator);
            while (tok.hasMoreTokens()) {
                String module = tok.nextToken();
                module = SketchModuleLoaderTask.getModuleByNickname(module);
                preschedule.put(module);
            }
            startPreLoader();
        }
    }
    
    
    
    public void closeWindows() {
        // The periodic system and the template windows are closed before the superclass closes its
        // own windows.
        setPeriodicSystemVisible(false);
        if (templateHandler != null) {
            templateHandler.closeWindows();
        }
        super.closeWindows();
    }
    
    
    
    
    
    private int showIsSaveDialog() {
        // Returns JOptionPane's answer: YES 0, NO 1, CANCEL 2, or -1 when the dialog is closed
        // without a choice.
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("exitQuestion"),
                                             RESOURCES.getString("exitQuestionTitle"),
                                             JOptionPane.YES_NO_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
         
    }
    
    
    private int showConfirmTransferDialog() {
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("transferQuestion"),
                                             RESOURCES.getString("transferQuestionTitle"),
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }
    
    
    /**
     * Sets whether a confirmation dialog shall be displayed
     * when closing the sketcher, if the molecule 
     * in the editor has been modified.
     * 
     * @param confirmExit  Whether the modified molecule should prompt for save when closing.
     */
    public void setConfirmExit(boolean confirmExit) {
        this.confirmExit = confirmExit;
    }
    
    
    /**
     * Whether a confirmation dialog shall be displayed
     * when closing the sketcher, if the molecule 
     * in the editor has been modified.
     * 
     * @return Whether the modified molecule should prompt for save when closing.
     */
    public boolean isConfirmExit() {
        return confirmExit;
    }
    
 
    
    /**
     * Whether the sketcher's closing is canceled. If the molecule contained by the sketcher
     * is 'dirty', the user can choose to save it.
     * 
     * @return Whether the sketcher's closing is canceled.
     */
    public boolean isExitCanceled() {  
        // Applets, panels with confirmation turned off, and panels nested in another panel never
        // ask.
        if (applet != null || !isConfirmExit() || getParentMolPanel() != null) {
            return false;
        }
        
        MolEditor medit = sketchCanvas.getEditor();
         
        //nothing to save here
        if (!medit.isModified() || medit.isEmpty()) {
            return false; 
        }
        
        
        int answer = 0;

        // a dialog answered just before or a pending answer decides without asking again
        if (System.currentTimeMillis() - lastExitDialogTime < 100L
                || lastExitDialogAnswer <= 1) {
            // Example: after an earlier No (1), later calls return false without asking. After a
            // failed save, the stored answer is CANCEL (2), so the next call asks again, unless it
            // comes within 100 ms, in which case it returns true.
            return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
        }
        
         
        // Any answer other than Yes or No, including a closed dialog (-1), cancels this exit.
        answer = showIsSaveDialog();
        lastExitDialogTime = System.currentTimeMillis();
        lastExitDialogAnswer = answer;
        if (answer == JOptionPane.NO_OPTION) {
            return false;              
        }
          
        if (answer == JOptionPane.YES_OPTION) {                                        
            // Saves to the current file through the regular save path. isSavedBeforeExit is set by
            // the 'savePerformed' callback, so a save that did not report success keeps the
            // sketcher open and stores CANCEL as the last answer.
            this.saveMolfile(this.getFile(), null, "save", 
                             medit.getMol(), medit.getPainter(), false, false);                   

            if (isSavedBeforeExit) {
                return false;
            }
            lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
            return true;
        }
        
        return true;
    }
    
    
    /**
     * Cleans up the panel and the editor.
     */
    public void destroy() {
        // Detaches from the applet first, so no key events reach a destroyed panel. Then the
        // superclass cleans up before the dock handler and GUI module are disposed.
        removePropertyChangeListener(sketchCanvas);
        if (applet != null) {
            applet.removeKeyListener(this);
            rootPane = null;
            applet = null;
        }
        
        super.destroy();
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }



    
    
    /** 
     * Closes the sketcher.
     */
    public void exit() {
        exit(true);
    }
    
    
    /** 
     * Closes the sketcher.
     */
    public void exit(boolean doumented) {
        // Stores the current background under the 2D or 3D key according to the clean dimension,
        // the color scheme only if it was changed from the GUI, and the implicit hydrogen setting,
        // before the superclass exits.
        UserSettings setup = getUserSettings();
        if (getCleanDim() == 3) {
            setup.setSketchMolbg3d(getMolbg());
        } else {
            setup.setSketchMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            setup.setSketchColorScheme(getColorScheme());
        }
        
        setup.setSketchImplicitH(getImplicitH());
        
        removeMouseListener(this);
        
        super.exit(doumented);        
    }
   
    
     
   
    
    public void paint(Graphics g) {
        // Lays out pending component changes before each paint.
        validate();
        super.paint(g);
    }
   
    
    
    
    /**
     * Invoked after a menu or toolbar changed state. Each change in the GUI is
     * handled as a sign to store configuration.
     */
    public void stateChanged(ChangeEvent ce) {
        markMenuDirty();
        // Each change restarts the 15-second timer, so the configuration is written once the GUI
        // has been quiet for that long.
        configurationSaveTimer.restart();        
    }
      
    
    
    
    public void windowOpened(WindowEvent e) {
    }
        
    
    public void windowClosing(WindowEvent e) {
        synchronized (getMolPanelLock()) {
            // Only the panel's own frame is handled. Closing it leaves window mode; in a large
            // enough JMSketch applet with undetachByX set, button mode ends too, and inside an
            // applet exit(false) follows.
            if (e.getSource() == mframe) {
                setWinmode(false);
                if (undetachByX && canDockWindowSketcher()) {
                    setButtonmode(false);
                }                
                if (applet != null) {            
                    this.exit(false);
                }    
            }
        }
    }
        
    
    public void windowClosed(WindowEvent e) {
    }
        
    
    public void windowIconified(WindowEvent e) {
    }
        
        
    public void windowDeiconified(WindowEvent e) {
    }
        
    
    public void windowActivated(WindowEvent e) {
    }
        
    
    
    public void windowDeactivated(WindowEvent e) {
    }
    
    
    public void closeRlogicDialog(Window dialog) {
        unregWindow(dialog);
        // Clearing the field makes doRlogic load a fresh dialog next time.
        rlogicDialog = null;
    }
    
    
    
    public void closeGroupCreationDialog(Window dialog) {
        // The group creation handler stays cached; controls are refreshed and selection transforms
        // are switched off with -1.
        unregWindow(dialog);
        updateControls();
        doSetSelectionMove(-1);
        this.sketchCanvas.repaint();
    }
        
        
    public void closeAttachDataDialog(Window dialog) {
       	unregWindow(dialog);
        updateControls();
        this.sketchCanvas.repaint();
    }
         

  
    
    
    public void doNew() {
        MolEditor medit = getEditor();
        
        // Runs editor edit code 21 and then code 13 with false, the same call doDelabsc makes.
        medit.edit(21);

        medit.edit(13, false);

        
        MDocument doc = medit.getDocument();
        if (doc != null) {
            PageSettings settings = doc.getPageSettings();            
            Molecule m = medit.getMol();
            if (m != null) {
                m.setName("");
                // Each property value is set to null through its key, and the molecule name is
                // blanked.
                for (int i = 0; i < m.getPropertyCount(); i++) {
                    m.setProperty(m.getPropertyKey(i), null);
                }
            }
            
            // Page settings are reset only for a multipage document, with the status bar refreshed
            // when it is shown.
            if (settings.isMultiPageEnabled()) {
                settings.reset();
                if (hasStatusBar) {
                    getStatusBar().update();
                }
            }
        }
        
        if (this.getMol() != null && !isValenceCheckEnabledParameter) { 
            this.getMol().setValenceCheckEnabled(false);
        }
        
        
        // The scrollbars stay disabled until setScrollbars sees a non-empty editor.
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
        sketchCanvas.repaint();
        mbuttonfit();
        updateControls();
    }

    public void doOpen() {
        beginHourglass();
        try {
            // A null file and encoding let openMolfile ask the user.
            openMolfile(null, null);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doOpenImage() {
        beginHourglass();
        try {
            MolEditor ed = getEditor();
            // Emptiness is checked before the import so that only a canvas that was empty gets
            // rescaled: if the new document, measured at scale 28, is wider or taller than the
            // canvas, autoScale fits it. Example: bounds of 900 by 400 on an 800 by 600 canvas
            // trigger autoScale.
            boolean wasempty = false;
            if (ed != null) {
                wasempty = ed.getMol() == null;
                if (!wasempty) {
                    wasempty = ed.getMol().isEmpty();
                }
            }
            openImageFileWithOsra();
            if (wasempty) {
                Rectangle rect = ed.getPainter().getBoundsFor(ed.getDocument(), 28.0);
                Dimension d = sketchCanvas.getSize();
                if ((rect.width > d.width) || (rect.height > d.height)) {
                    autoScale();
                }
            }
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Runs the OSRA recognizer on the file and loads what it recognizes. The OSRA directory comes
     * from the OSRA environment variable, read on Windows by echoing it through the shell and
     * elsewhere with System.getenv. A directory shorter than 3 characters or a missing executable
     * is reported in a message, and nothing is loaded.
     */
    private final void callOsraExe(File file) throws IOException, InterruptedException {
        String osraPath = null;
        if (file == null || !file.exists()) {
            return;
        }
        String osName = System.getProperty("os.name");
        InputStreamReader isreader = null;
        BufferedReader br = null;
        String executeOsra = null;
        String osraExePath = null;
        if (osName.startsWith("Windows")) {
            String echoOsra;
            // Windows 95, 98 and ME versions use command.com instead of cmd.
            if (osName.indexOf("95") >= 0 || osName.indexOf("98") >= 0 || osName.indexOf("ME") >= 0) {
                echoOsra = "command.com /C \"echo %OSRA%\"";
                executeOsra = "command.com /C osra.bat -f sdf \"" + file.getAbsolutePath() + "\"";
            } else {
                echoOsra = "cmd /C \"echo %OSRA%\"";
                executeOsra = "cmd /C osra.bat -f sdf \"" + file.getAbsolutePath() + "\"";
            }
            Process process = Runtime.getRuntime().exec(echoOsra);
            InputStream inputstream = process.getInputStream();
            isreader = new InputStreamReader(inputstream);
            br = new BufferedReader(isreader);
            String path = br.readLine();
            // An empty echo result counts as an unset variable.
            if (path == null || path.length() < 1) {
                path = null;
            }
            process.waitFor();
            try {
                br.close();
                isreader.close();
                inputstream.close();
            } catch (Exception ex) {
            }
            osraPath = path;
        } else if (Environment.LINUX || Environment.MACOS) {
            osraPath = System.getenv("OSRA");
            if (osraPath == null || osraPath.length() <= 0 || osraPath.equals("null")) {
                osraPath = null;
            }
            // This string only marks that a supported system was found; the actual launch below
            // uses an argument array with the OSRA directory as working directory.
            executeOsra = "bash -c \"./osra -f sdf " + file.getAbsolutePath() + "\"";
        }
        if (osraPath == null || osraPath.length() < 3) {
            JOptionPane.showMessageDialog(this, "OSRA environment variable is not set properly");
            return;
        }
        // Appends the separator so the executable name can be joined directly.
        if (!osraPath.endsWith(System.getProperty("file.separator"))) {
            osraPath = osraPath + System.getProperty("file.separator");
        }
        if (Environment.MSWINDOWS) {
            osraExePath = osraPath + "osra.bat";
        } else {
            osraExePath = osraPath + "osra";
        }
        File f = new File(osraExePath);
        if (!f.exists()) {
            JOptionPane.showMessageDialog(this, "OSRA executable can not be found at\n" + osraExePath);
            return;
        }
        if (executeOsra != null) {
            Runtime r = Runtime.getRuntime();
            Process process = null;
            if (Environment.MSWINDOWS) {
                // On Windows the batch file runs through cmd /c; elsewhere the executable is
                // started directly with '-f sdf' and the image path.
                process = r.exec(new String[]{"cmd", "/c", "osra.bat -f sdf \"" + file.getAbsolutePath() + "\""}, null, new File(osraPath));
            } else {
                process = r.exec(new String[]{osraExePath, "-f", "sdf", file.getAbsolutePath()}, null, new File(osraPath));
            }
            final InputStream stderr = process.getErrorStream();
            InputStream inputstream = process.getInputStream();
            // drains the error output of OSRA in parallel, so the process does not block
            Thread errorGobbler = new Thread() {
                @Override
                public void run() {
                    try {
                        InputStreamReader esreader = new InputStreamReader(stderr);
                        BufferedReader ebr = new BufferedReader(esreader);
                        String errLine;
                        while ((errLine = ebr.readLine()) != null) {
                            System.err.println(errLine);
                        }
                        try {
                            ebr.close();
                            esreader.close();
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex2) {
                    }
                }
            };
            errorGobbler.start();
            // Standard output is read as SDF text, with lines joined by newlines and no trailing
            // one, and then turned into bytes in the platform charset for the importer.
            String sdf = "";
            InputStreamReader isreader2 = new InputStreamReader(inputstream);
            BufferedReader br2 = new BufferedReader(isreader2);
            String line = br2.readLine();
            while (line != null) {
                sdf = sdf + line;
                line = br2.readLine();
                if (line != null) {
                    sdf = sdf + "\n";
                }
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(sdf.getBytes());
            MolImporter importer = new MolImporter(bais, "sdf");
            Molecule[] mols = {null};
            try {
                // Every further record is fused into the first molecule, which is cleaned in 2D
                // after each fuse. A format error ends reading and keeps what was read so far.
                mols[0] = importer.read();
                if (mols[0] != null) {
                    Molecule openedmol;
                    while ((openedmol = importer.read()) != null) {
                        mols[0].fuse(openedmol);
                        mols[0].clean(2, null);
                    }
                }
            } catch (MolFormatException mex) {
            }
            // Waits for OSRA to exit, then loads the result with id 0, which replaces the canvas
            // molecule, and marks the document as edited.
            process.waitFor();
            prepareMol(mols[0]);
            molLoaded(mols, 0L);
            sketchCanvas.getEditor().setDocumentEdited();
            try {
                stderr.close();
                br2.close();
                isreader2.close();
                inputstream.close();
            } catch (Exception ex3) {
            }
        }
    }

    public final void openImageFileWithOsra() {
        boolean isImageFileImported = true;
        try {
            JFileChooser fc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
            // File filters offer PS/PDF files and common image types. Extensions are matched with
            // endsWith, so upper-case extensions are not matched.
            fc.addChoosableFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "PS and PDF files (*.ps, *.pdf)";
                }

                @Override
                public boolean accept(File file2) {
                    if (file2.isDirectory()) {
                        return true;
                    }
                    String name = file2.getName();
                    if (name.endsWith(".ps") || name.endsWith(".pdf")) {
                        return true;
                    }
                    return false;
                }
            });
            fc.addChoosableFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "Image files (*.bmp, *.png, *.jpg, *.gif)";
                }

                @Override
                public boolean accept(File file2) {
                    if (file2.isDirectory()) {
                        return true;
                    }
                    String name = file2.getName();
                    if (name.endsWith(".bmp") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
                        return true;
                    }
                    return false;
                }
            });
            int returnVal = fc.showOpenDialog(this);
            // 0 is JFileChooser.APPROVE_OPTION; a PS or PDF choice changes only which hints the
            // error message shows.
            if (returnVal == 0) {
                if (fc.getSelectedFile().getName().endsWith(".ps") || fc.getSelectedFile().getName().endsWith(".pdf")) {
                    isImageFileImported = false;
                }
                callOsraExe(fc.getSelectedFile());
                // Stores the chosen file's absolute path, not its folder, as the load working
                // directory.
                userSettings.setSketchLoadWorkingDir(fc.getSelectedFile().getAbsolutePath());
            }
        } catch (Throwable ex) {
            // Any failure, including one inside OSRA, ends in this message plus hints that depend
            // on whether an image or a PS/PDF file was chosen, followed by a stack trace.
            String errMsg = "An error occured in the OSRA software\nThe problem can be one of the following common problems:\n- OSRA can not open small images, and molecules (less than 6 atoms)\n";
            if (isImageFileImported) {
                errMsg = errMsg + "- OSRA can not open all image file types perfectly, in some cases conversion to png file format helps\n";
            } else {
                errMsg = errMsg + "- to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed\n";
            }
            JOptionPane.showMessageDialog(this, errMsg);
            ex.printStackTrace();
        }
    }

    public void doPasteImage() {
    }

    public void doOpenWithChemicalizeOrg() {
        // Empty molecules are refused before any dialog opens.
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in Chemicalize");
            return;
        }
        String searchURL = null;
        RadioChooserDialog dialog = null;
        List<String> buttons = new ArrayList<>();
        buttons.add("Exact search (with properties)");
        buttons.add("Substructure search");
        buttons.add("Similarity search (>50%)");
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(null, buttons, getParentDialog(), "Search in chemicalize.org", true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(null, buttons, getParentFrame(), "Search in chemicalize.org", true);
        }
        // Without an owner dialog or frame, no chooser is shown and nothing happens.
        if (dialog == null) {
            return;
        }
        dialog.open();
        if (!dialog.isCanceled()) {
            int selectedButton = dialog.getSelectedIndex();
            // Index 0 gives an exact search, 1 a substructure search, and any other index a
            // similarity search; the molecule goes into the URL as SMILES.
            if (selectedButton == 0) {
                searchURL = "http://www.chemicalize.org/?mol=" + getMol().toFormat("smiles") + "&source=marvin";
            } else if (selectedButton == 1) {
                searchURL = "http://www.chemicalize.org/search/#m=" + getMol().toFormat("smiles") + "/t=s/h=0";
            } else {
                searchURL = "http://www.chemicalize.org/search/#m=" + getMol().toFormat("smiles") + "/t=t/h=0";
            }
            try {
                NetUtil.openURL(searchURL);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Error during opening chemicalize.org in default browser");
                e.printStackTrace();
            }
        }
    }

    public void doOpenWithPubChem() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in PubChem");
            return;
        }
        try {
            String searchURL = null;
            PubChemDialog dialog = null;
            if (getParentDialog() != null) {
                dialog = new PubChemDialog(getParentDialog(), "Search in PubChem", true);
            } else if (getParentFrame() != null) {
                dialog = new PubChemDialog(getParentFrame(), "Search in PubChem", true);
            }
            dialog.open();
            if (!dialog.isCanceled()) {
                // Choices 0 to 3 set the search type parameter to fs, the dialog's percentage,
                // subsch and supsch; any other choice falls back to fs. The page opens in the
                // default browser.
                switch (dialog.getChoice()) {
                    case 0:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=fs";
                        break;
                    case 1:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=" + dialog.getPercentage();
                        break;
                    case 2:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=subsch";
                        break;
                    case 3:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=supsch";
                        break;
                    default:
                        searchURL = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat("smiles") + "&simp_schtp=fs";
                        break;
                }
                NetUtil.openURL(searchURL);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
            e.printStackTrace();
        }
    }

    public void doOpenWithChemSpider() {
        if (getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in ChemSpider");
            return;
        }
        try {
            // Builds a URL-encoded form body with the SMILES query and a token for the simple
            // search service.
            String data = URLEncoder.encode("query", "UTF-8") + "=" + URLEncoder.encode(getMol().toFormat("smiles"), "UTF-8");
            String data2 = data + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode("YOUR_CHEMSPIDER_TOKEN", "UTF-8");
            String hostname = "www.chemspider.com";
            int port = 80;
            InetAddress addr = InetAddress.getByName(hostname);
            // Sends a hand-written HTTP/1.0 POST over a plain socket on port 80.
            Socket sock = new Socket(addr, port);
            String path = "/Search.asmx/SimpleSearch";
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF8"));
            wr.write("POST " + path + " HTTP/1.0\r\n");
            // The length in characters equals the byte count, because URL-encoded text is ASCII.
            wr.write("Content-Length: " + data2.length() + "\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            wr.write("\r\n");
            wr.write(data2);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            String line = null;
            boolean isFound = false;
            // Skips lines up to the opening <ArrayOfInt element; the first result id is expected
            // on the very next line.
            while (!isFound && (line = rd.readLine()) != null) {
                if (line.startsWith("<ArrayOfInt")) {
                    isFound = true;
                }
            }
            if (isFound) {
                String line2 = rd.readLine();
                if (line2 != null && line2.startsWith("  <int>")) {
                    // Strips the 7-character '  <int>' prefix and the 6-character '</int>' suffix.
                    // Example: '  <int>2157</int>' yields 2157, whose structure page then opens.
                    int intId = Integer.parseInt(line2.substring(7, line2.length() - 6));
                    NetUtil.openURL("http://www.chemspider.com/Chemical-Structure." + intId + ".html");
                } else {
                    JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
                }
            } else {
                JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
            }
            wr.close();
            rd.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening ChemSpider in default browser");
            e.printStackTrace();
        }
    }

    public void doTransfer() {
        // With closing enabled, the sketcher closes and transfers without confirmation; otherwise
        // it only transfers, also without confirmation.
        if (isCloseEnabled()) {
            doCloseImpl(true);
        } else {
            transfer(true);
        }
        // Forwarded as an ActionEvent with id 1001, ActionEvent.ACTION_PERFORMED, whose source is
        // a temporary menu item named after the command, so action listeners can tell a transfer
        // from a close.
        forwardEvent("transfer");
    }

    public void doClose() {
        doCloseImpl(false);
        forwardEvent("close");
    }

    /**
     * allowDiscard reaches setWinmode as isChangedManually, which makes transfer skip the
     * confirmation dialog.
     */
    private void doCloseImpl(boolean allowDiscard) {
        beginHourglass();
        try {
            if (!isExitCanceled()) {
                setWinmode(false, allowDiscard);
            }
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    private void forwardEvent(String command) {
        JMenuItem item = new JMenuItem();
        item.setName(command);
        fireActionEvent(new ActionEvent(item, 1001, command));
    }

    public void doSave() {
        MolEditor ed = sketchCanvas.getEditor();
        beginHourglass();
        try {
            // A null file lets saveMolfile decide where to write; 'save' here and 'saveAs' in
            // doSaveAs select the behavior.
            saveMolfile(null, null, "save", ed.getMol(), ed.getPainter(), false);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doSaveAs() {
        MolEditor ed = getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "saveAs", ed.getMol(), ed.getPainter(), false);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doPrint() {
        beginHourglass();
        // Printing runs on a new thread; the busy cursor started here is ended inside startPrint,
        // just before the print call.
        new Thread() {
            @Override
            public void run() {
                SketchPanel.this.startPrint();
            }
        }.start();
    }

    public void doUndo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    public void doRedo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    public void doCut() {
        beginHourglass();
        try {
            // Code 3 is a cut in clipboardOp: the selection is copied and then deleted.
            clipboardOp(3);
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doDeleteSelection() {
        beginHourglass();
        try {
            synchronized (getMolPanelLock()) {
                // Deletes the selection, resets the canvas and refits the miniature button under
                // the panel lock.
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
        } catch (SecurityException cc) {
            cc.printStackTrace();
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doSelectAll() {
        synchronized (getMolPanelLock()) {
            // Switches to the last selection mode before selecting everything; the menus are
            // refreshed outside the lock.
            pressButton(false);
            sketchCanvas.selectAll();
        }
        updateSketcherMenus();
    }

    public void doHflip() {
        doFlip(16);
    }

    public void doVflip() {
        doFlip(17);
    }

    public void doGroupFlip() {
        doFlip(30);
    }

    public void doCanvasFlip() {
        doFlip(31);
    }

    /**
     * Runs the given editor edit, then repaints and refits the miniature button; the public
     * wrappers pass codes 16, 17, 30 and 31.
     */
    private void doFlip(int v) {
        MolEditor ed = getEditor();
        ed.edit(v);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doMirror(int v) {
        MolEditor ed = getEditor();
        ed.edit(v);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doDirected3DMerge() {
        // Display bits are cleared first. Only when edit 35 reports success is the last selection
        // mode restored and 3D rotation started in mode 5, TRANSFROMSEL_ROT3D_AXIS_GROUP.
        backToSketching(false);
        if (getEditor().edit(35)) {
            setSketchMode(getLastSelectSM(), false, false, false, true);
            doSetSelection3DRotationMode(5);
            repaint();
        }
    }

    public void doPlane3D() {
        backToSketching(false);
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    public void doCreateGroup(int groupType) {
        MolEditor curEditor = getEditor();
        beginHourglass();
        try {
            // The dialog module is loaded once and cached in groupCreationDialogHandler, which
            // openEditGroup shares. The group type, the 'create' mode and the molecule are passed
            // in that order, the last one with 'show'.
            CallbackIface groupCreationDialog = this.groupCreationDialogHandler;
            if (groupCreationDialog == null) {
                groupCreationDialog = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                groupCreationDialog.callback("setSketchPanel", this);
                this.groupCreationDialogHandler = groupCreationDialog;
            }
            groupCreationDialog.callback("groupType", groupType);
            groupCreationDialog.callback("mode", "create");
            groupCreationDialog.callback("show", curEditor.getMol());
        } catch (SecurityException cc) {
            getErrorDisplay().firewallError(cc, null);
        } finally {
            endHourglass();
        }
    }

    public void doEditSgroup(Object sgroup) {
        doSgroupAction("editSgroup", sgroup);
    }

    public void doMergeBrackets() {
        MolEditor curEditor = getEditor();
        curEditor.mergeBrackets();
        sketchCanvas.repaint();
    }

    public void doExpandSgroup(Object sgroup) {
        doSgroupAction("expandSgroup", sgroup);
    }

    public void doContractSgroup(Object sgroup) {
        doSgroupAction("contractSgroup", sgroup);
    }

    public void doUngroupSgroup(Object sgroup) {
        doSgroupAction("ungroupSgroup", sgroup);
    }

    public void doRemoveSgroup(Object sgroup) {
        doSgroupAction("removeSgroup", sgroup);
    }
    
    
    /**
     * Finds the Sgroup in steps: the editor's current Sgroup, then the one around a pointed bond,
     * then the one containing a pointed atom. A pointed Sgroup atom or Sgroup object finally
     * overrides those results.
     */
    private void doSgroupAction(String key, Object pObj) {
        PointedObject obj = (PointedObject) pObj;
        MolEditor editor = getEditor();
        Molecule mol = editor.getMol();
        Sgroup sgpo = null;
        
        if (obj != null) {
            SgroupPO tmp = editor.getSgroupPO();
            if (tmp != null) {
                sgpo = tmp.getSgroup();
            }
            if (tmp == null && obj instanceof BondPO) {
                BondPO tmpObj = (BondPO) obj;
                tmp = editor.getSgroupPOfor(tmpObj);
                sgpo = tmp.getSgroup();
            }
            if (tmp == null && obj instanceof AtomPO) {
                sgpo = getMol().findSgroupOf(((AtomPO) obj).getAtom());
            }
            if (obj instanceof AtomPO) {
                MolAtom atom = ((AtomPO) obj).getAtom(); 
                if (atom instanceof SgroupAtom) {
                    sgpo = ((SgroupAtom) atom).getSgroup();
                }
            } else if (obj instanceof SgroupPO) {
                sgpo = ((SgroupPO) obj).getSgroup();
            }
        }

        // With an Sgroup found, the action uses its index in the molecule: contract 17, expand 18,
        // ungroup 19 and remove 20, while 'editSgroup' opens the dialog instead.
        if (sgpo != null) {
            int index = mol.indexOf(sgpo);
            if (key.equals("contractSgroup")) {
                editor.edit(17, index);
            } else if (key.equals("expandSgroup")) {
                editor.edit(18, index);
            } else if (key.equals("ungroupSgroup")) {
                editor.edit(19, index);
            } else if (key.equals("removeSgroup")) {
                editor.edit(20, index);
            } else if (key.equals("editSgroup")) {
                openEditGroup(sgpo);
            }
        } else {
            // Ungroup without a target works on the selection, if any. A molecule whose input
            // format starts with 'peptide' is then marked as 'mrv' format.
            if (key.equals("ungroupSgroup")) {
                if (editor.hasSelection()) {
                    mol = editor.getMolSelection();
                }
                editor.edit(24);
                String inFormat = mol.getInputFormat();
                if (inFormat != null && inFormat.startsWith("peptide")) {
                    mol.setInputFormat("mrv");
                }
            } else {
                // 'expandSgroup' uses code 23, and every other key, including 'editSgroup',
                // 'removeSgroup' and 'contractSgroup', uses code 22.
                editor.edit("expandSgroup".equals(key) ? 23 : 22);
            }
        }
        
        // Menus, canvas, scrollbars and miniature button are refreshed after every action,
        // including the dialog case.
        updateSketcherMenus();
        sketchCanvas.repaint();
        setScrollbars();
        mbuttonfit();
    }
    
    public void openEditGroup(Sgroup sgroup) {
        beginHourglass();
        try{
            CallbackIface handler = groupCreationDialogHandler;
            if (handler == null) {
                handler = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                handler.callback("setSketchPanel", this);
                groupCreationDialogHandler = handler;
            }
            // Sgroups of type 10 are edited through their parent Sgroup; if such an Sgroup has no
            // parent, nothing is opened.
            if (sgroup.getType() == 10) {
                Sgroup parent = sgroup.getParentSgroup();
                if (parent != null) {
                    handler.callback("edit", sgroup.getParentSgroup());
                }
            } else {
                handler.callback("edit", sgroup);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }
    
    
    public void doAttachData(Object obj) {
        Object dataSgroupObj = getEditor().getDataSgroupObject(obj);
        // Action 12 when attaching to the selection document with no data Sgroup found, otherwise
        // 32; doEditData uses 13.
        createAttachData(null, dataSgroupObj, 
                obj == getEditor().getSelectionDocument() && dataSgroupObj == null ? 12 : 32);
    }
    

    /**
     * The dialog comes from a factory module loaded on demand. If loading throws a
     * SecurityException or yields no factory, no dialog opens.
     */
    private void createAttachData(DataSgroup sgroup, Object obj, int action) {
        AttachDataDialog dialog = null;
        try {
            DialogFactory factory = (DialogFactory) MarvinModule.load("beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl", this);
            
            if (factory != null) {
                factory.setSketchPanel(this);
                dialog = (AttachDataDialog)factory.createDialog();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        }
        if (dialog != null) {
            dialog.setDataSgroup(sgroup);
            dialog.setSelection(obj);
            dialog.setEditorAction(action);
            dialog.open();
        }
    }
    
    public void doEditData() {
        DataSgroup dsgroup = getEditor().getDataSgroupObject();
        doEditData(dsgroup);
    }
    
    public void doEditData(DataSgroup dSGroup) {
        createAttachData(dSGroup, null, 13);
    }

    public void doDeleteData() {
        DataSgroup dsgroup = getEditor().getDataSgroupObject();
        doDeleteData(dsgroup);
    }
    
    public void doDeleteData(DataSgroup dsgroup) {
        // Removes the data Sgroup through editor edit 19 with its index, the same code
        // doSgroupAction uses to ungroup; a null argument does nothing.
        if (dsgroup != null) {
            MolEditor medit = getEditor();
            int sgind = medit.getMol().indexOf(dsgroup);
            medit.edit(19, sgind);
            updateSketcherMenus();
            sketchCanvas.repaint();
        }
    }
    
    
    public void doFormat() {
        MObject[] selection = null;
        SelectionMolecule molSelection = null;
        // Without a selection, every object on the canvas is taken and molSelection stays null.
        if (getEditor().hasSelection()) {
            selection = getEditor().getSelectedMObjects();
            molSelection = getEditor().getSelectionMolecule();
        } else {
            // selection list should contain all MObjects on the panel
            selection = getEditor().getMObjects();
        }
        assert selection != null;
        // No objects leads to the molecule format dialog; objects with an empty molecule part lead
        // to the object properties dialog; anything else leads to the combined format dialog.
        if (selection.length == 0) {
            showFormatMoleculeDialog(molSelection);
        } else {
            // if only the selection document is selected
            if (molSelection != null && molSelection.isEmpty()) {
                getCanvas().showObjectPropertiesDialog(selection);
            } else {
                showFormatDialog(molSelection, selection);
            }
        }
    }
    
    private void showFormatDialog(Object mol, MObject[] mobjects){
        beginHourglass();
        try {
            // The format dialog module is loaded on every call and configured through callbacks
            // before 'show'.
            CallbackIface formatDialog = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
            if (formatDialog != null) {
                formatDialog.callback("setSketchPanel", this);
                formatDialog.callback("setMObjects", mobjects);
                formatDialog.callback("setMolecule", mol);
                formatDialog.callback("show", null);
            }
            repaint();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }    
    }
    
    public void doFormatMolecule(){
        showFormatMoleculeDialog(getEditor().hasSelection() ? getEditor().getSelectionMolecule() : null);
    }
    
    public void showFormatMoleculeDialog(Object mol) {
        beginHourglass();
        try {
            CallbackIface formatMoleculeDialog = (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
            formatMoleculeDialog.callback("setSketchPanel", this);
            formatMoleculeDialog.callback("setMolecule", mol);
            formatMoleculeDialog.callback("show", null);
            repaint();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }    
    }
    
    public void showAtomPropertyEditorDialog(MolAtom atom){
        try {
            CallbackIface atomPropertyEditorDialog = (CallbackIface) MarvinModule.load("sketch.swing.AtomPropertyEditorDialog", this);
            if (atomPropertyEditorDialog != null) {
                atomPropertyEditorDialog.callback("setSketchPanel", this);
                atomPropertyEditorDialog.callback("setAtom", atom);
                atomPropertyEditorDialog.callback("show", null);
                repaint();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } 
    }
    
    
    public void doMapAtoms(int operator) {
        beginHourglass();
        try {
             sketchCanvas.mapAtoms(operator);
             // Listeners are told about the new mapping so that menus and status can update.
             fireChangeEvent();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }
    
    public void doUnmapAtoms() {
        beginHourglass();
        try {
             sketchCanvas.unmapAtoms();
             fireChangeEvent();
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doAbsc() {
        // The same edit code is used with true here and with false in doDelabsc; controls are
        // refreshed afterwards.
        getEditor().edit(13, true);
        updateControls();
    }

    public void doDelabsc() {
        getEditor().edit(13, false);
        updateControls();
    }
    
    
    
    public void doRlogic() {
        MolEditor editor = getEditor();
        beginHourglass();
        CallbackIface handler;
        try {
            // The dialog module is cached in rlogicDialog until closeRlogicDialog clears it.
            // 'show' runs after the finally block, so the busy cursor is already gone when the
            // dialog appears.
            handler = rlogicDialog;
            if (handler == null) {
                handler = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                handler.callback("setSketchPanel", this);
                rlogicDialog = handler;
            }
           
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
        handler.callback("show", editor.getMol());
    }
    

    public void doOpenMView(){
        setMarvinViewVisible(false);
    }

    public void doOpenMView3D(){
        setMarvinViewVisible(true);
    }

    public void doOpenMSpace(){
        // Any Throwable from opening the 3D viewer, including an Exception the viewer returns, is
        // reported through the error display.
        try {
            openMSpace();
        }catch(Throwable t){
            getErrorDisplay().error("Error opening MarvinSpace", t);
        }
    }

    
    // other Actions
    
    /**
     * Document settings
     */
    public void doDocumentSettings() {
        MolEditor editor = getEditor();
        beginHourglass();
        try {
            // The document settings module receives the document, the panel and the canvas before
            // 'show'.
            CallbackIface documentSettings = (CallbackIface) MarvinModule.load("sketch.swing.DocumentSettings", this);
            if (documentSettings != null) {
                documentSettings.callback("setDocument", editor.getDocument());
                documentSettings.callback("setSketchPanel", this);
                documentSettings.callback("setSketchCanvas", sketchCanvas);
                documentSettings.callback("show", null);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }
    
    public void doFitPageWidth() {
        fitPageWidth();
    }

    public void doFitPageHeight() {
        fitPageHeight();
    }

    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }
    
    public void doPreviousPage() {
        previousPage(getEditor().getDocument().getPageSettings());
    }

    public void doNextPage() {
        nextPage(getEditor().getDocument().getPageSettings());
    }

    public void doFirstPage() {
        firstPage(getEditor().getDocument().getPageSettings());
    }

    public void doLastPage() {
        lastPage(getEditor().getDocument().getPageSettings());
    }
    
    /**
     * Opens the go-to-page dialog
     */
    public void doGoToPageFromMenu() {
        MolEditor editor = getEditor();
        beginHourglass();
        CallbackIface iface;
        try {
            // Like doRlogic, a load failure returns early, and 'show' runs only after the busy
            // cursor is removed.
            iface = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);
            if (iface != null) {
                iface.callback("setDocument", editor.getDocument());
                iface.callback("setSketchPanel", this);
                iface.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
        iface.callback("show", null);
    }

    public void doFit() {
        beginHourglass();
        CallbackIface iface;
        try {
            iface = (CallbackIface) MarvinModule.load("common.swing.Fit", this);
            if (iface != null) {
                iface.callback("setSketchPanel", this);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
            return;
        } finally {
            endHourglass();
        }
        iface.callback("show", null);
    }
    
    public void doSetDetachMode(boolean flag) {
        // Window and button mode are switched together, the parent is relaid out and the applet's
        // menu bar repainted. detachMode is then fired even if the detached state did not change.
        synchronized (getMolPanelLock()) {
            setWinmode(flag);
            setButtonmode(flag);
            Container sketchContainer = getParent();
            if (sketchContainer != null) {                
                sketchContainer.validate();
            }
            if (applet != null) {
                JMenuBar menuBar = applet.getJMenuBar();
                if (menuBar != null) {
                    menuBar.repaint();
                }
            }
            setDetached0(flag);
        }
    }
    
    public void doSetToolbarVisible(boolean flag) {
        setToolbarVisible(flag);
    }
    
    //to modify selection structure
    
    public boolean isSelectionTransformModeEnabled(int mode) {
            
        int selpoints;
        // Translation needs at least one selected point; planar rotation needs two points and an
        // editor that can transform; 3D rotation needs two points and 3D rotation support. NONE is
        // allowed whenever a selection exists, and any other value is rejected.
        if (!getEditor().hasSelection()) {
            return false;
        }
        
        selpoints = getEditor().getSelectedPointCount();
        if (mode == 0) {
            // Asking about translation also calls pntAB(true) on the editor before the answer is
            // returned.
            getEditor().pntAB(true);
            return (selpoints > 0);
        } else if (mode == 1) {
            return (selpoints > 1 && getEditor().canTransformStructure());
        } else if (mode == 2) {
            return (selpoints > 1 && getEditor().can3DRotateStructure());
        } else if (mode == -1) {
            return true;
        } else {
            return false;
        }
    }
    
    public int getSelectionTransformMode() {
        if (getEditor().getMoveMode() == 1) {
            return 0;
        } else if (getEditor().getMoveMode() == 2) {
            return 1;
        } else if (getEditor().getMoveMode() == 3) {
            return 2;
        } else {
            return -1;
        }        
    }
    

    public void doSetSelectionMove(int mode) {
        int moveMode;
        if (mode == 0) {
            moveMode = 1;
        } else if (mode == 1) {
            moveMode = 2;
        } else if (mode == 2) {
            moveMode = 3;
        } else if (mode == -1) {
            moveMode = 0;
        } else {
            return;
        }
        // Display bits are cleared first. Any nonzero move mode is passed as enabled, and
        // listeners get a change event of type 4.
        backToSketching(false);
        getEditor().setMoveMode(moveMode, moveMode != 0);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }


    public boolean isRotation3DTransformModeEnabled(int mode) {
        // 3D rotation must be allowed first. Group rotation (5) also needs two selected points and
        // a group that can be rotated; every other mode is then allowed.
        if (!isSelectionTransformModeEnabled(2)) {
            return false;
        } else if (mode == 5) {
            return (getEditor().getSelectedPointCount() > 1 && getEditor().can3DRotateGroup());
        } else {
            return true;
        }
    }
    
    public int getRotation3DTransformMode() {
        if (getEditor().get3DRotationMode() == 0) {
            return 0;
        } else if (getEditor().get3DRotationMode() == 1) {
            return 1;
        } else if (getEditor().get3DRotationMode() == 2) {
            return 2;
        } else if (getEditor().get3DRotationMode() == 3) {
            return 3;
        } else if (getEditor().get3DRotationMode() == 4) {
            return 4;
        } else if (getEditor().get3DRotationMode() == 5) {
            return 5;
        } else {
            return -1;
        }
    }
    
    public void doSetSelection3DRotationMode(int mode) {
        int rotationMode;
        if (!isRotation3DTransformModeEnabled(mode)) {
            return;
            
        } else if (mode == 0) {
            // For an arbitrary axis, the user is told how many joining atoms the selection has,
            // which decides how many axis points remain to be picked.
            rotationMode = 0;
            int cnt = getEditor().getSelectedStructureJoinAtoms().size();
            showAxisChooserModeInformation(cnt);

        } else if (mode == 1) {
            rotationMode = 1;
            
        } else if (mode == 2) {
            rotationMode = 2;
            
        } else if (mode == 3) {
            rotationMode = 3;
            
        } else if (mode == 4) {
            rotationMode = 4;
            
        } else if (mode == 5) {
            // For a group axis, the editor tries to fix the axis point itself. When it returns -1
            // the user picks a mode instead, and a canceled chooser returns -1, which turns 3D
            // rotation off.
            mode = getEditor().setRotationAxisPoint();
            if (mode == -1) {
                rotationMode = showAxisChooserDialog();
            } else {
                rotationMode = 5;
            }
            
        } else if (mode == -1) {
            rotationMode = -1;
        } else {
            return;
        }

        backToSketching(false);
        // Move mode 3 and the rotation mode are switched on together, or both switched off for -1;
        // listeners get a change event of type 6.
        getEditor().setMoveMode(rotationMode != -1 ? 3 : 0, rotationMode != -1);
        getEditor().set3DRotationMode(rotationMode, rotationMode != -1);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 6));
    }

    
    // Transform
    
    public void invertSelection(boolean absCenter) {
        if (absCenter) {
            // With absCenter the user is first told to pick the inversion center; the edit itself
            // is the same code 14 either way.
            JOptionPane.showMessageDialog(this, "Please select the center of the inversion.");
        }
        getEditor().edit(14, absCenter);
        sketchCanvas.repaint();
        updateControls();
    }
    
    private void showAxisChooserModeInformation(int cnt) {
        String s = null;
        // Counts above 2 show no message.
        if (cnt == 0) {
            s = "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\nPlease define axis by selecting two atoms!";
        } else if (cnt == 1) {
            s = "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\nPlease define the second point of the axis by selecting an atom!";
        } else if (cnt == 2) {
            s = "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\nPlease start the rotation!";
        }
        if (s != null) {
            JOptionPane.showMessageDialog(this, s);
        }
    }
    
    // returns the index of the chosen axis option, or -1 if there is no parent window or the dialog was canceled
    private int showAxisChooserDialog() {
        String message = RESOURCES.getString("rotate.axischooser.message");
        String title = RESOURCES.getString("rotate.axischooser.title");
        // Option indexes 0 to 4 double as rotation modes, so doSetSelection3DRotationMode uses the
        // chosen index directly as the mode.
        int[] valueArray = { 0, 1, 2, 3, 4 };
        List nameList = new ArrayList();
        for (int i = 0; i < valueArray.length; i++) {
            nameList.add(valueArray[i], RESOURCES.getString("rotate.axischooser.optionName." + valueArray[i]));
        }
        AbstractDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, nameList, getParentDialog(), title, true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, nameList, getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                int selectedIndex = ((RadioChooserDialog) dialog).getSelectedIndex();
                return selectedIndex;
            }
        }
        return -1;
    }

    
    // Source and clipboard operations
    
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }
    
    /**
     * Shows the source of the document
     */
    private void doSource(boolean resetNames) {
        MolEditor editor = getEditor();
        beginHourglass();
        try {
            // resetNames is passed on to the source editor, which distinguishes doSourcename from
            // doSource.
            editSource(editor.getDocument(), 0, editor.getPainter(), resetNames);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doPaste() {
        beginHourglass();
        try {
            MolEditor editor = getEditor();
            // As in doOpenImage, only a canvas that was empty before pasting is autoscaled, and
            // only if the pasted document, measured at scale 28, exceeds the canvas size.
            boolean doScale = false;
            
            if (editor != null) {
                doScale = editor.getMol() == null;
                if (!doScale) {
                    doScale = editor.getMol().isEmpty();
                }
            }
            clipboardOp(0);
            if (doScale) {
                Rectangle delimiterBounds = editor.getPainter().getBoundsFor(editor.getDocument(), 28.0);
                Dimension d = sketchCanvas.getSize();
                if (delimiterBounds.width > d.width || delimiterBounds.height > d.height) {
                    autoScale();
                }                    
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    
    // Menu item operations
    
    public void doAromatize(boolean aromatic) {
        beginHourglass();
        try {
            if (aromatic) {
                // The aromatization method comes from the user settings.
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doRegenBonds() {
        regenBonds(0);
    }
    
    public void doHydrogenize(boolean add) {
        beginHourglass();
        try {
            sketchCanvas.hydrogenize(11, add);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doClean(int mode) {
        cleanActionPerformed(mode, 0);
    }
    
    public void clean2D() {
        cleanActionPerformed(2, 0);
    }
    
    public void clean3D() {
        cleanActionPerformed(3, 0);
    }

    public void doClean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }
    
    protected void showConformers(int mode, Molecule mol) {
        try {
            // Loads the conformer viewer reflectively through a constructor taking mode, molecule,
            // panel and error display, then starts it with modfunc(null); every reflection failure
            // is reported.
            MarvinModule viewConformers = (MarvinModule) MarvinModule.load("view.swing.ShowConformers", 
                    new Class[]{Integer.TYPE, Molecule.class, MolPanel.class, ErrorDisplay.class}, 
                    new Object[]{ Integer.valueOf(mode), mol, this, errorDisplay }, this);
            viewConformers.modfunc(null);
        } catch (ClassNotFoundException ex) {
            errorDisplay.error(ex);
        } catch (NoSuchMethodException ex) {
            errorDisplay.error(ex);
        } catch (InstantiationException ex) {
            errorDisplay.error(ex);
        }  catch (IllegalAccessException ex) {
            errorDisplay.error(ex);
        } catch (InvocationTargetException ex) {
            errorDisplay.error(ex);
        }
    }
	
	
  ///////////////////////////////////////////////////////
  //
  //  Methods
  //
  
  /**
   * Resets the current selection conformation.
   */
	public void doClean3dSelConf() {
		clean3dSelConf(0, getMol());
	}

  
  /**
   * Resets current coordinates of the view (all structures) to the ones stored in the document.
   */
  
	public void doResetView() {
		MolEditor ed = sketchCanvas.getEditor();
		MDocument doc = ed.getDocument();
		// The selected page is remembered because fitting may move the selection: the page is
		// fitted once, restored, and fitted again so the view ends on the page that was selected.
		int index = 0;
		if (ed.isMultipageEnabled())
			index = doc.getPageSettings().getSelectedPage();
		MolPainter painter = ed.getPainter();

		// Painter and canvas are reset and pending typed keys cleared before the bounds are
		// measured again.
		painter.resetMolPainter();
		sketchCanvas.reset();

		keyboardInput.clear();
		backToSketching(true);
		painter.setBoundsFor(doc);
		// autoScale measures and recenters, and then the scale is set to 28 with the view
		// recentered once more.
		autoScale();
		setScale(28.0);

		scrlpos = false;
		setScrollbars();

		if (ed.isMultipageEnabled()) {
			fitPage(doc.getPageSettings());
			doc.getPageSettings().setSelectedPage(index);
			fitPage(doc.getPageSettings());
		}
		

	}
	
  
  /**
   * Invokes save image function on canvas.
   */
	public void doSaveImage() {
		if (showSaveImageFileChooser(3)) {
			sketchCanvas.saveImage();
		}
	}
	
	/**
	 * Inserts a name box into the document if it has none yet, then updates the name.
	 */
	public void doInsertName() {
		MDocument doc = getMol().getDocument();
		int cnt = doc.getObjectCount();
		
		// search for MNameTextbox object already on the canvas
		MNameTextBox nameBox = null;
		// The first name box in the document is reused; only when none exists is a new one aligned
		// by the painter to the current molecule and added.
		for (int i = 0; i < cnt && nameBox == null; i++) {
			MObject obj = doc.getObject(i);
			if (obj instanceof MNameTextBox) {
				nameBox = (MNameTextBox) obj;
			}
		}
		
		if (nameBox == null) { // not found
			nameBox = new MNameTextBox();
			nameBox.setHorizontalAlignment(1);

			// Create name box
			sketchCanvas.getPainter().alignNameBox(null, sketchCanvas.getMol(), nameBox);

			doc.addObject(nameBox); // add to the document
		}

		// updateNameBox sets the box width from the canvas, and historize records the change for
		// undo.
		updateNameBox(); // update name
		getEditor().historize();
		sketchCanvas.repaint();
	}
  
  
  /**
   * Handles plug-in menu commands (those starting with "plugin_") and the
   * configuration save timer.
   * 
   * @param ae the action event
   */
	public void actionPerformed(ActionEvent ae) {
		beginHourglass();
		try {

			String actionCommand = ae.getActionCommand();
			String cmdButton = (actionCommand != null) ? actionCommand : "";

			// Commands starting with 'plugin_' run plugins. Otherwise only the save timer's event
			// acts, writing personalization, and other commands are ignored here.
			if (cmdButton.startsWith("plugin_")) {
				pluginActionPerformed(cmdButton, 0);
			} else if (ae.getSource() == configurationSaveTimer) {
				savePersonalisation();
			}
		} catch (SecurityException ex) {
			getErrorDisplay().firewallError(ex, null);
		} finally {
			endHourglass();
		}
	}

	/**
	 * Creates the 3D viewer with the sketcher.
	 *
	 */
	private void openMSpace() throws Exception {
		CallbackIface cb = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");
		Window mSpaceFrame = getMSpaceViewer(cb);
		cb.callback("setSketchPanel", this);
		mSpaceFrame.setVisible(true);

		// An Exception returned from the viewer callback is rethrown, so doOpenMSpace reports it.
		Object ret = cb.callback("addMoleculeToEmptyCell",sketchCanvas.getMol().cloneMolecule());
		if (ret != null && ret instanceof Exception)
			throw (Exception) ret;
	}
  
  
  /**
   * Empty event implementation.
   *
   * @param ke the KeyEvent.
   */
	public void keyPressed(KeyEvent ke) {
	}

  /**
   * Empty event implementation.
   *
   * @param ke the KeyEvent.
   */
	public void keyTyped(KeyEvent ke) {
	}

  /**
   * Empty event implementation.
   *
   * @param ke the KeyEvent.
   */
	public void keyReleased(KeyEvent ke) {
	}


	/**
	 * Clears the key inputs.
	 */
	void clearKeyin() {
		keyboardInput.clear();
	}

	/**
	 * Modifies query features and atom properties (isotope, charge, etc.) of selected objects in the canvas.
	 */
	public void doGenerics() {
		beginHourglass();
		try {
			// The generics dialog factory is loaded on demand and shows its dialog for this panel.
			DialogFactory dlgfactory = (DialogFactory) MarvinModule.load("sketch.swing.GenericsDialogFactoryImpl", this);
			if (dlgfactory != null) {
				dlgfactory.setSketchPanel(this);
				dlgfactory.showDialog();
			}
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	} // doGenerics
	
	private void initAbbrevGroups() {
		if (!abbrevGroupsAllowed) { // do nothing if abbreviation groups are not allowed
			return;
		}
		
		synchronized (abbrevGroupLock) {
			// group all the groups together
			AbbrevGroupCollection agc = new AbbrevGroupCollection();
			// Higher user slots are added first and the default file's groups last. The rebuilt
			// collection replaces the old one, goes to keyboard input, and listeners get a change
			// event of type 3.
			for (int i = usrAbbrevGroups.length - 1; i >= 0; i--) {
				if (usrAbbrevGroups[i] != null) {
					agc.add(usrAbbrevGroups[i]);
				}
			}
			if (abbrevGroups != null) {
				agc.add(abbrevGroups);
			}
			allAbbrevGroups = agc;
			if (keyboardInput == null) {
				keyboardInput = new KeyboardInput(getEditor(), this);
			}
			keyboardInput.setAbbrevGroups(allAbbrevGroups);
			fireChangeEvent(new SketchChangeEvent(this, 3));
		}
	}
	
	/**
	 * Edits the abbreviated groups.
	 */
	public void doAbbrevGroups() {
		beginHourglass();
		try {
			// The dialog is filled with the merged, duplicate-free abbreviation names before it
			// opens.
			DialogFactory dlgfactory = (DialogFactory) MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
			if (dlgfactory != null) {
				dlgfactory.setSketchPanel(this);

				AbbrevGroupsDialog dlg = (AbbrevGroupsDialog) dlgfactory.createDialog();
				dlg.setNames(getAbbreviationNames());
				dlg.open();
			}
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	} // doAbbrevGroups
	
	/**
	 * Creates and returns a list of abbreviations.
	 *
	 * @return a list of the abbreviations
	 */
	private String[] getAbbreviationNames() {
		LinkedHashSet names = null;
		synchronized (abbrevGroupLock) {
			AbbrevGroupCollection abbrevColl = allAbbrevGroups;
			if (abbrevColl != null) {
				// A LinkedHashSet drops repeated names but keeps first-seen order; example: Me,
				// Et, Me gives Me, Et. null is returned while no merged collection exists.
				names = new LinkedHashSet(Arrays.asList(abbrevColl.getAbbrevNames()));
			}
		}
		return names != null ? (String[]) names.toArray(new String[names.size()]) : null;
	}
	
	/**
	 * Initializes user templates.
	 */
	private void initUserTemplates() {
		// Keyboard input is created under the abbreviation lock if needed. The templates are then
		// fetched on a new thread and handed to keyboard input from that thread.
		synchronized (abbrevGroupLock) {
			if (keyboardInput == null) {
				keyboardInput = new KeyboardInput(getEditor(), this);
			}
		}
		
		new Thread() { // loads the user templates in the background
			public void run() {
				importMoleculesWithAbbreviationsFinished(templateHandler.getMoleculesWithAbbreviations());
			}
		}.start();
	}
	
	/**
	 * Calls when importing a molecule with abbreviation finished.
	 *
	 * @param molecules   array of molecules
	 */
	private void importMoleculesWithAbbreviationsFinished(Molecule[] molecules) {
		keyboardInput.setMyTemplates(molecules);
	}
	
	/**
	 * Pastes some abbreviated group with the SketchView.
	 *
	 * @param name abbreviation of the group to paste
	 */
	public void selectAbbrevGroup(String name) {
		// Takes the first group whose name matches exactly. Parse and read failures are reported
		// and nothing is placed; otherwise the group is prepared, moved to the pointer and turned
		// into a placing mode, and the periodic system is hidden.
		for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
			if (allAbbrevGroups.getAbbrevName(i).equals(name)) {
				Molecule mol;
				try {
					mol = allAbbrevGroups.getMolecule(i);
				} catch (MRecordParseException e) {
					getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), e);
					return;
				} catch (MolFormatException e) {
					getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), e);
					return;
				} catch (IOException e) {
					getErrorDisplay().error("Abbreviated group cannot be imported: " + allAbbrevGroups.getString(i), e);
					return;
				}
				MolEditor ed = sketchCanvas.getEditor();
				keyboardInput.prepareAbbrevGroup(mol);
				mol.moveTo(ed.getPointerPos());
				pressButton(ed.createSM(mol, false, this), false);

				setPeriodicSystemVisible(false);
				return;
			}
		}
		
		// no group with that name
		ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
	}
	
	String getKeyinString() {
		return keyboardInput.getString();
	}

	String[] getKeyinPossibleCompletions() {
		return keyboardInput.getPossibleCompletions();
	}

	// scrollbars actions

	/**
	 * Changes the visible area of the canvas to the next full screen.
	 */
	void pageDown() {
		// The view moves down by half the canvas height, but not past maxy, the bottom of the
		// content plus half a screen. Example: height 300 with content from y 0 to 1000 gives maxy
		// 1150; from corner 0 the advanced corner is 300, and 300 + 150 < 1150, so the view
		// scrolls 150.
		Point corner = sketchCanvas.getCorner();
		Dimension d = sketchCanvas.getSize();
		corner.y += d.getHeight();
		Rectangle r;
		MolEditor ed = getEditor();
		if (ed.isMultipageEnabled()) {
			r = ed.calcMultipageBoundingRectangle();
		} else {
			r = ed.calcMolBoundingRectangle();
		}
		int maxy = r.y + d.height / 2 + r.height;
		if (corner.y + d.getHeight() / 2.0 < maxy)
			scroll(0, (int) (d.getHeight() / 2.0));
		else
			scroll(0, maxy - corner.y);
		sketchCanvas.repaint();
	}

	/**
	 * Changes the visible area of the canvas to the previous full screen.
	 */
	void pageUp() {
		Point corner = sketchCanvas.getCorner();
		Dimension d = sketchCanvas.getSize();
		Rectangle r;
		MolEditor ed = getEditor();
		if (ed.isMultipageEnabled()) {
			r = ed.calcMultipageBoundingRectangle();
		} else {
			r = ed.calcMolBoundingRectangle();
		}
		// The upper limit is the top of the content minus half a screen; otherwise the view
		// scrolls up by half the height, mirroring pageDown.
		int miny = r.y - d.height / 2;
		if (corner.y - d.getHeight() / 2.0 > miny)
			scroll(0, (int) (-d.getHeight() / 2.0));
		else
			scroll(0, miny - corner.y);
		sketchCanvas.repaint();
	}

	/**
	 * Switches to centralized coordinates mode and recenters the scrollbars.
	 */
	public void centralizeMoleculeDisplay() {
		getEditor().getPainter().setCentralized(true);
		// Clearing scrlpos makes setScrollbars center the view instead of keeping the old
		// position.
		scrlpos = false;
		setScrollbars(false);
	}
	
	/**
	 * Gets the extent size of a scrollbar.
	 *
	 * @return The extent size.
	 */
	public int getScrollbarExt() {
		// Scrollbar thickness: the horizontal bar's height if that bar exists, else the vertical
		// bar's width, else 0. autoScale subtracts it from both canvas dimensions.
		if (hscrollbar != null) {
			return hscrollbar.getHeight();
		}
		if (vscrollbar != null) {
			return vscrollbar.getWidth();
		}
		return 0;
	}

	/** Resets the bounds of the scrollbars.
	 */
	public void setScrollbars() {
		setScrollbars(false, false);
	}

	/**
	 * Resets the bounds of the scrollbars.
	 *
	 * @param precise passed on to the canvas when its corner is set
	 */
	public void setScrollbars(boolean precise) {
		setScrollbars(false, precise);
	}

	/**
	 * Resets the bounds of the scrollbars.
	 * @param relative If true then the current scrollbar positions are kept at the
	 *   same relative place within the new bounds.
	 * @param precise passed on to the canvas when its corner is set
	 */
	public void setScrollbars(boolean relative, boolean precise) {
		synchronized (getMolPanelLock()) {
			// Before the scrollbars exist, nothing happens; otherwise the current bar values are
			// passed on.
			if (hscrollbar == null || vscrollbar == null)
				return;
			setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(), relative, precise);
		}
	}

	void setScrollbars(int hval, int vval, boolean relative, boolean precise) {
		synchronized (getMolPanelLock()) {
			Dimension d = sketchCanvas.getSize();
			// A canvas with no size yet is skipped; a later resize calls back through
			// componentResized.
			if (d.width <= 0 || d.height <= 0)
				return;//no canvas size, too early
	
			// In relative mode the current values become fractions of the old range. When either
			// range is 0, the raw offsets from the minimum are kept instead of fractions.
			double hshift = 1, vshift = 1;
			if (relative) {
				// The old maximum minus the canvas size is the largest value each bar could hold.
				int hmin = hscrollbar.getMinimum(), vmin = vscrollbar.getMinimum(), hmax = hscrollbar.getMaximum()
						- d.width, vmax = vscrollbar.getMaximum() - d.height, hran = hmax - hmin, vran = vmax - vmin;
				if (hran == 0 || vran == 0) {
					hshift = hval - hmin;
					vshift = vval - vmin;
				} else {
					hshift = (double) (hval - hmin) / (double) hran;
					vshift = (double) (vval - vmin) / (double) vran;
				}
			}
	
			int rxmin, rymin, rxmax, rymax;
	
			MolEditor ed = getEditor();
			Rectangle r;
			if (ed.isMultipageEnabled()) {
				r = ed.calcMultipageBoundingRectangle();
			} else {
				r = ed.calcMolBoundingRectangle();
			}
			
			// The range is the content bounds shifted back by half the canvas size. Example: a 400
			// by 300 canvas with content at x 100, y 50, 800 by 600 gives x from -100 to 700 and y
			// from -100 to 500.
			rxmin = r.x - d.width / 2;
			rymin = r.y - d.height / 2;
			rxmax = rxmin + r.width;
			rymax = rymin + r.height;
			
			// Keeping the position: relative values are mapped into the new range with rounding,
			// and a value outside the range widens the range so the view does not jump.
			if (scrlpos) {
				if (relative) {
					hval = (int) (hshift * (rxmax - rxmin) + rxmin + 0.5);
					vval = (int) (vshift * (rymax - rymin) + rymin + 0.5);
				}
				if (hval < rxmin) {
					rxmin = hval;
				} else if (hval >= rxmax) {
					rxmax = hval + 1;
				}
				if (vval < rymin) {
					rymin = vval;
				} else if (vval >= rymax) {
					rymax = vval + 1;
				}
			} else {
				// Recentering uses the middle of the range, which is 300 and 200 in the example
				// above, and from then on positions are kept.
				hval = (rxmax + rxmin) / 2;
				vval = (rymax + rymin) / 2;
				scrlpos = true;
			}
			
			// Listeners are removed while the values change, so adjustmentValueChanged does not
			// move the corner through intermediate values; the corner is set once afterwards.
			hscrollbar.removeAdjustmentListener(this);
			vscrollbar.removeAdjustmentListener(this);
			// The maximum adds the visible extent, so the largest value equals rxmax. Example: an
			// extent of 400 with a maximum of 1100 allows values up to 700.
			hscrollbar.setValues(hval, d.width, rxmin, rxmax + (d.width));
			vscrollbar.setValues(vval, d.height, rymin, rymax + (d.height));
			hscrollbar.addAdjustmentListener(this);
			vscrollbar.addAdjustmentListener(this);
	
			sketchCanvas.setCorner(hval, vval, precise);
	
			// Limits are stored in the history as xmin, xmax, ymin, ymax, which
			// setScrollbarsAfterUndo reads back as limits[0] to limits[3].
			ed.setScrollBarValuesToHist(rxmin, rxmax, rymin, rymax);
			ed.updateMultipage(sketchCanvas.getSize());
	
			if(hasStatusBar)
				getStatusBar().update();
	
			// The bars are disabled for an empty editor or a disabled canvas.
			if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
				hscrollbar.setEnabled(false);
				vscrollbar.setEnabled(false);
			} else {
				hscrollbar.setEnabled(true);
				vscrollbar.setEnabled(true);
			}
		}
	}

	/**
	 * Sets the bounds of the scrollbars. For up-down undo-redo operations scrolling location is set
	 * back to the former location stored in the history.
	 *
	 * @param corner actual corner of the scrollbars stored in the history
	 * @param limits limits of the scrollbars stored in the history
	 */
	void setScrollbarsAfterUndo(Point corner, int[] limits) {
		Dimension d = sketchCanvas.getSize();
		if (d.width <= 0 || d.height <= 0)
			return;//no canvas size, too early
		// Restores the stored corner and limits without recomputing them from the structure;
		// listeners are detached meanwhile for the same reason as in setScrollbars.
		hscrollbar.removeAdjustmentListener(this);
		vscrollbar.removeAdjustmentListener(this);
		hscrollbar.setValues(corner.x, d.width, limits[0],
			limits[1] + (d.width));
		vscrollbar.setValues(corner.y, d.height, limits[2],
			limits[3] + (d.height));
		hscrollbar.addAdjustmentListener(this);
		vscrollbar.addAdjustmentListener(this);
		MolEditor ed = getEditor();
		ed.updateMultipage(sketchCanvas.getSize());

		if(hasStatusBar)
			getStatusBar().update();

		if (ed.isEmpty() || !sketchCanvas.isEnabled()) {
			hscrollbar.setEnabled(false);
			vscrollbar.setEnabled(false);
		} else {
			hscrollbar.setEnabled(true);
			vscrollbar.setEnabled(true);
		}
	}

	/** Scrolls the molecule view.
	 * @param dx shifting distance in x.
	 * @param dy shifting distance in y.
	 */
	void scroll(int dx, int dy) {
		// Sets scrlpos so setScrollbars keeps the requested value and widens the range if needed.
		// Example: scroll(0, 150) at vertical value 200 asks for 350.
		int hval = hscrollbar.getValue();
		int vval = vscrollbar.getValue();
		scrlpos = true;
		setScrollbars(hval + dx, vval + dy, false, false);
	}

  /**
   * Runs automatically if the value of the scrollbar components changes.
   * <p>
   * The value of the changed scrollbar is used to move the corner of the canvas.
   * </p>
   * @param adjustmentEvent AdjustmentEvent of the scrollbars.
   */
	public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
		synchronized (getMolPanelLock()) {
			Point corner = sketchCanvas.getCorner();
			Object src = adjustmentEvent.getSource();
			// All five adjustment types move the canvas corner along the changed bar's axis, keep
			// the other axis, and position precisely.
			switch (adjustmentEvent.getAdjustmentType()) {
				case AdjustmentEvent.UNIT_DECREMENT :
				case AdjustmentEvent.BLOCK_DECREMENT :
				case AdjustmentEvent.TRACK :
				case AdjustmentEvent.BLOCK_INCREMENT :
				case AdjustmentEvent.UNIT_INCREMENT :
					if (src == hscrollbar) {
						sketchCanvas.setCorner(adjustmentEvent.getValue(), corner.y, true);
					} else if (src == vscrollbar) {
						sketchCanvas.setCorner(corner.x, adjustmentEvent.getValue(), true);
					}
					getEditor().updateMultipage(sketchCanvas.getSize());

					if(hasStatusBar)
						getStatusBar().update();

					break;
			}
		}
	} // adjustmentValueChanged

	/**
	 * Determines if the SketchPanel is detached from its parent.
	 *
	 * @return true if the SketchPanel is detached.
	 */
	public boolean isDetached() {
		return detached;
	}

	/**
	 * Gives information about the visibility of the available periodic system.
	 * <p>
	 * Example: <code>if (sketchPanel.isPeriodicSystemVisible() == true){...}</code>
	 *
	 * @return  Returns true is periodic system is visible or false otherwise.
	 */
	public boolean isPeriodicSystemVisible() {
		return periodicSystemDialog != null && periodicSystemDialog.isVisible();
	}

	/**
	 * Whether the periodic system is enabled.
	 *
	 * @return true if enabled, false otherwise.
	 */
	public boolean isPeriodicSystemEnabled() {
		return periodicSystemEnabled;
	}

	/**
	 * Enables or disables the PeriodicSystem setting.
	 *
	 * @param periodicSystemEnabled true for enabled, false for disabled
	 */
	private void setPeriodicSystemEnabled(boolean periodicSystemEnabled) {
		// Disabling hides an open periodic system before 'moreEnabled' is fired.
		if (!periodicSystemEnabled) {
			setPeriodicSystemVisible(false);
		}
		boolean oldMoreEnabled = isPeriodicSystemEnabled();
		this.periodicSystemEnabled = periodicSystemEnabled;
		firePropertyChange("moreEnabled", oldMoreEnabled, isPeriodicSystemEnabled());
	}

	/**
	 * Shows or hides the periodic system dialog.
	 * <p>
	 * Example: <code>sketchPanel.setPeriodicSystemVisible(true);</code>
	 *
	 * @param visible if true then periodic system will be visible immediately.
	 **/
	public void setPeriodicSystemVisible(boolean visible) {
		synchronized (getMolPanelLock()) {
			// A request that matches the current visibility does nothing.
			if (isPeriodicSystemVisible() == visible)
				return;
			openPeriodicSystem(visible);
		}
	}

	/** Opens or closes the periodic system dialog.
	 * @param open If true and the periodic system dialog doesn't exist it will be
	 *   created and shown.
	 * if false the existing periodic system dialog will be closed.
	 */
	private void openPeriodicSystem(boolean open) {
		// The dialog is created from a factory on its first opening. A hierarchy listener closes
		// and forgets it once the panel is no longer showing, and closing its window also forgets
		// it, so a later open builds a new one.
		if (periodicSystemDialog == null && open) {
			beginHourglass();
			try {
				DialogFactory dlgfactory = (DialogFactory) MarvinModule.load("sketch.swing.PeriodicSystemDialogFactoryImpl", this);
				dlgfactory.setSketchPanel(this);

				PeriodicSystemDialog dlg = (PeriodicSystemDialog) dlgfactory.createDialog();
				periodicSystemDialog = dlg;

				dlg.open();
				dlg.setMolecule(this.getPiece());

				dlg.addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
						if (hierarchyEvent.getID() == 4 && !isShowing()) {
							periodicSystemDialog.close();
							periodicSystemDialog = null;
						}
					}
				});

				dlg.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent ev) {
						periodicSystemDialog = null;
					}
				});
			} catch (SecurityException e) {
				getErrorDisplay().firewallError(e, null);
			} finally {
				endHourglass();
			}
		}
		
		if (periodicSystemDialog != null) {
			// Opening refreshes the dialog with the current piece. Closing keeps the object until
			// its window listener drops it.
			if (open) {
				periodicSystemDialog.open();
				periodicSystemDialog.setMolecule(this.getPiece());
			} else {
				periodicSystemDialog.close();
			}
		}
	}
	
	/**
	 * Sets the sketch mode of the SketchPanel. Possible in single steps, bonds, atoms, rings, groups, etc.
	 *
	 * @param newMode        desired {@link SketchMode}
	 * @param reposition     if true the new mode's document will be placed at its center.
	 * @param rescale        if true the new mode's document will be rescaled (so that bond length: 1.54 Angstrom)
	 * @param keepOldSelMode passed on to pressButton; if true the periodic system buttons are not released
	 * @param releaseAll     if true (and keepOldSelMode is false) the pushed buttons of the periodic system are released
	 */
	public void setSketchMode(SketchMode newMode, boolean reposition, boolean rescale, boolean keepOldSelMode, boolean releaseAll) {
		synchronized (getMolPanelLock()) {
			// Selector modes are remembered so that pressButton(boolean) and
			// useDefaultSelectionMode can return to them.
			if (newMode != null && newMode.isSelector()) {
				lastSelectSM = newMode;
			}
			Molecule smol = (newMode != null) ? newMode.getMol() : null;
			MDocument sdoc = (smol != null) ? smol.getDocument() : null;
			SketchMode nsm = newMode;

			if (smol != null) {
				// Builds one transform: the document or molecule center moves to the origin when
				// repositioning, and a scale of 1.54 applies when rescaling a molecule whose bond
				// length exceeds 0.00005. A zero bond length skips the scaling.
				CTransform3D trans = new CTransform3D();
				trans.setIdentity();
				if (reposition) {
					DPoint3 p = (sdoc != null) ? sdoc.calcCenter() : smol.calcCenter();
					smol.setLocation(p);
					trans.setTranslation(-p.x, -p.y, -p.z);
				}
				if (rescale && smol.bondlength() > 0.00005) {
					trans.setScale(1.54);
				}
				if (sdoc != null) {
					sdoc.transform(trans);
				} else {
					smol.transform(trans);
				}

				// A single non-query atom in a simple document becomes an atom drawing mode.
				MolAtom aa = smol.isAtom() ? smol.getAtom(0) : null;
				if (aa != null && !aa.isQuery() && (sdoc == null || sdoc.isSimpleMolecule())) {
					nsm = new AtomSM(getEditor(), aa);
				}
			}

			// Bonds and single plain atoms outside Sgroups in a simple document go through
			// pressButton. If a multi-atom selection exists and the atom's atomic number is not 0,
			// the last selection mode is set on the canvas again.
			if (smol != null && (smol.isBond() || smol.isAtom() && !smol.getAtom(0).isQuery() && !smol.isSgroup()) && (sdoc == null
					|| sdoc.isSimpleMolecule())) {
				pressButton(nsm, keepOldSelMode);
				if (lastSelectSM != null && getEditor().hasSelection() && getEditor().getSelectionMolecule().getAtomCount() > 1
						&& !(smol.isAtom() && smol.getAtom(0).getAtno() == 0)) {
					sketchCanvas.setSketchMode(lastSelectSM,true);
				}
			} else {
				// Any other mode is set on the canvas directly. releaseAll without keepOldSelMode
				// also releases the periodic system's pressed buttons.
				if (nsm != null)
					sketchCanvas.setSketchMode(nsm, true);

				if (releaseAll && !keepOldSelMode) {
					if (periodicSystemDialog != null) {
						periodicSystemDialog.releaseAll();
					}
				}
			}
		}
	} // setSketchMode

	/**
	 * Returns to sketching: optionally sets the editor's current sketch mode again and
	 * clears the display option bits 0x38.
	 *
	 * @param resetMode if true the editor's current sketch mode is set again
	 */
	void backToSketching(boolean resetMode) {
		MolEditor ed = getEditor();
		if (resetMode) {
			ed.setSketchMode(ed.getSketchMode(), false);
		}
		setDispopts(getDispopts() & ~0x38, false, true);
	}
	
	/**
	 * Presses the button of the last selector sketch mode.
	 *
	 * @param toggle passed on to {@code pressButton(SketchMode, boolean)}
	 * @return true if the operation is applied
	 */
	public boolean pressButton(boolean toggle) {
		return this.pressButton(getLastSelectSM(), toggle);
	}

    /**
     * Sets the sketch mode from a button.
     *
     * @return true if the sketch mode is set from a button.
     */
    public boolean pressButton(SketchMode sm, boolean bQuick) {
        synchronized (getMolPanelLock()) {
            // Returns false when the editor does not allow the mode's molecule, or when the mode
            // did not change.
            Molecule mol = sm.getMol();
            if (mol != null && !getEditor().isAllowed(mol)) {
                return false;
            }
            boolean bSelect = getEditor().hasSelection();
            // Unless quick, the periodic system is shown the mode's molecule.
            if (!bQuick && periodicSystemDialog != null) {
                periodicSystemDialog.setMolecule(mol);
            }
            beginHourglass();
            SketchMode smOld = getEditor().getSketchMode();
            try {
                MolEditor e = getEditor();
                sketchCanvas.setSketchMode(sm, true);
                if (e.getSketchMode() == smOld) {
                    return false;
                }
            } finally {
                endHourglass();
            }
            // Choosing a rubber mode while a selection exists under a selector mode puts the
            // selector back and returns true. A bond mode returns true, and any other mode false.
            if (sm.isRubber() && bSelect && smOld.isSelector()) {
                setSketchMode(smOld, false, false, false, false);
                return true;
            }
            if (sm instanceof BondSM) {
                return true;
            }
        }
        return false;
    }

    void mbuttonfit() {
        synchronized (getMolPanelLock()) {
            // Fits the canvas molecule into the miniature button's parent: bounds, screen size,
            // then the painter's largest fitting scale, capped by buttonMaxScale when that is
            // positive. Example: a fitting scale of 40 with a cap of 20 gives 20.
            if (mbutton != null) {
                Molecule mol = sketchCanvas.getMol();
                Container parent = mbutton.getParent();

                if (parent != null) {
                    mpainter.setBoundsFor(mol, false, false);

                    Dimension size = MolButton.paintSize(parent.getSize());
                    mpainter.setScreen(size);
                    double maxScale = mpainter.maxScale(size);

                    if (buttonMaxScale > 0 && maxScale > buttonMaxScale) {
                        maxScale = buttonMaxScale;
                    }

                    mpainter.setScale(maxScale);
                }
                // Without a parent, the painter keeps its old scale, but the molecule and painter
                // are still set and repainted.
                mbutton.setRotDiff(0.2617993877991494);
                mbutton.setMol(mol);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }

            if (hasStatusBar) {
                getStatusBar().update();
            }
        }
    }

    // MouseListener interface
    /**
     * Invoked when the mouse enters a component.
     */
    public void mouseEntered(MouseEvent e) {}

    /**
     * Invoked when the mouse exits a component.
     */
    public void mouseExited(MouseEvent event) {}

    /**
     * Invoked when the mouse has been clicked on a component.
     */
    public void mouseClicked(MouseEvent event) {}

    /**
     * Invoked when a mouse button has been pressed on a component.
     */
    public void mousePressed(MouseEvent event) {
        // A disabled panel ignores presses; otherwise the press takes keyboard focus.
        if (!isEnabled()) {
            return;
        }
        synchronized (getMolPanelLock()) {
            requestFocusInWindow();
        }
    }

    /**
     * Invoked when a mouse button has been released on a component.
     */
    public void mouseReleased(MouseEvent event) {}

    void changeDim() {
        Molecule mol = getEditor().getMol();
        // From 2D, the molecule just becomes 3D. From 3D, if any atom of the whole graph has a
        // nonzero z, the user must first confirm a 2D clean; a refusal leaves everything as it is.
        // The 2D clean runs in both remaining cases.
        if (getCleanDim() == 2) {
            mol.setDim(3);
            setCleanDim(3);
        } else {
            MoleculeGraph genMol = mol.getGraphUnion();
            boolean changedMolInZ = false;
            for (int i = 0; i < genMol.getAtomCount() && !changedMolInZ; ++i) {
                if (genMol.getAtom(i).getZ() != 0) {
                    changedMolInZ = true;
                }
            }
            if (changedMolInZ) {
                if (JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
                doClean(2);
            } else {
                doClean(2);
            }
        }
    }

    /**
     * Returns the sketch panel state.
     * Returns true if the sketch panel gets its own window.
     */
    public boolean getWinmode() {
        // With a frame, window mode means the frame currently shows this panel; without one, a
        // panel outside an applet counts as windowed.
        if (mframe != null) {
            return mframe.getContentPane() == this;
        }
        return applet == null;
    }

    /**
     * Sets the sketch panel state.
     */
    public void setWinmode(boolean bMakeWin) {
        setWinmode(bMakeWin, false);
    }

    /**
     * Sets the sketch panel state.
     */
    private void setWinmode(boolean bMakeWin, boolean isChangedManually) {
        synchronized (getMolPanelLock()) {
            Boolean oldValue;
            // The old value is computed the same way as in getWinmode.
            if (mframe != null) {
                oldValue = new Boolean(mframe.getContentPane() == this);
            } else {
                oldValue = new Boolean(applet == null);
            }
            // Detached state is tracked only inside an applet or for a panel embedded in another.
            if(applet != null || mvindex >= 0) {
                setDetached(bMakeWin);
            }
            if(bMakeWin) {
                // Entering window mode in an applet shows the miniature button, moves the panel
                // into its own frame and marks the button selected; closing is enabled in every
                // case.
                if(applet != null) {
                    setButtonmode(true);
                    makeMyFrame();
                    if(mbutton != null) {
                        mbutton.setSelected(true);
                    }
                    applet.validate();
                    setScrollbars();
                }
                setCloseEnabled(true);
            } else {
                // Leaving closes the periodic system; in an applet, the canvas keeps its current
                // size as preferred size for docking again.
                setPeriodicSystemVisible(false);
                if(applet != null) {
                    sketchCanvas.setPrefsize(sketchCanvas.getSize());
                    if(mbutton != null) {
                        mbutton.setSelected(false);
                    }
                }
                // An embedded sketch stops and asks the parent panel to remove it, passing the
                // document, its index and whether the editor changed; otherwise the own frame, if
                // any, is hidden.
                if(mvindex >= 0) {
                    startstop(true);
                    assert moleculeProvider != null;
                    getParentMolPanel().callback("removeSketch",
                                                 new Object[] {sketchCanvas.getMol().getDocument(), new Integer(mvindex),
                                                               new Boolean(sketchCanvas.getEditor().hasChanged())});
                } else if(mframe != null) {
                    hideWindow(mframe);
                }
                // Closing remains enabled only outside an applet.
                setCloseEnabled(applet == null);
            }
            changeListeners.firePropertyChange("winmode", oldValue, new Boolean(bMakeWin));
            if(autoScale) {
                autoScale();
            }
            // Every mode change ends with a transfer to the molecule provider, if one is set;
            // isChangedManually skips the confirmation.
            transfer(isChangedManually);
        }
    }
    
    private void transfer(boolean isChangedManually) {
        if(moleculeProvider != null) {
            // Without a provider nothing happens. A manual change, or a confirmation that was not
            // refused, sends the molecule, forcing the changed flag when the selection is
            // transferred; a refusal sends null with false.
            if(isChangedManually || !isTransferCanceled()) {

                if(!transferSelection) {
                    getEditor().unselect();
                }

                moleculeProvider.setMolecule(mvindex, sketchCanvas.getMol(), sketchCanvas.getEditor().hasChanged() || transferSelection);
            } else {
                moleculeProvider.setMolecule(mvindex, null, false);
            }
        }
    }

    private boolean isTransferCanceled() {
        // Asks only when confirmation is on and the editor changed. Only 'No' cancels; a closed
        // dialog lets the transfer go ahead.
        if (showTransferDialog && sketchCanvas.getEditor().hasChanged()) {
            return showConfirmTransferDialog() == JOptionPane.NO_OPTION;
        }

        return false;
    }

    /**
     * Return an array of Object which represents the arguments for a
     * setFileFromLoadSave callback
     */
    public Object[] getLoadSaveArgs(File file, String encoding, String action,
                                    Molecule molecule) {
        Object args[] = new Object[4];
        args[0] = file;
        args[1] = encoding;
        args[2] = action;
        // The molecule is included only for actions starting with 'save', so loads carry null.
        args[3] = action.startsWith("save") ? molecule : null;
        return args;
    }

    /**
     * Called from an async thread when a molecule load from an url or a file
     * is finished.
     *
     * @return true: error, molecule cannot be loaded
     */
    @Override
    public boolean molLoaderFinished(MolLoader ml) {
        // isSecondRun is read before the superclass handles the loader. A true result from the
        // superclass means an error and is passed on unchanged.
        boolean loadSuccessful = ml.isSecondRun();

        if (super.molLoaderFinished(ml)) {
            return true;
        }
        boolean jsInform = false;

        if (!loadSuccessful) {
            return false;
        }

        long id = ml.getId();

        // Loader ids from 0x30000 to 0x3FFFF are left to the superclass and not loaded here.
        if (id >= 0x30000 && id < 0x40000) {
            return false;
        }

        Molecule newMols[] = ml.getMols();

        // 0x10200 (66048) is the id startLoadingAbbreviations uses: its text becomes the default
        // abbreviation collection, the merged groups are rebuilt and user templates loaded. Any
        // other id loads the molecules.
        if (id == 0x10200) {
            String abbrevGroups = ml.getAbbrevGroups();
            if (abbrevGroups != null) {
                this.abbrevGroups = new AbbrevGroupCollection(abbrevGroups);
                initAbbrevGroups();
                initUserTemplates();
            }
        } else {
            molLoaded(newMols, id);
            jsInform = true;
        }

        // The loader's data is cleared once it has been used.
        ml.clear();

        // In an applet, the molLoaderFinishedEvent script runs on a separate thread after a
        // molecule load, but not after an abbreviation load.
        if (jsInform && applet != null) {
            final String action = molLoaderFinishedJs;

            if (molLoaderFinishedJs != null) {
                new Thread() {
                    @Override
                    public void run() {
                        js(action);
                    }
                }.start();
            }
        }

        return false;
    }

    @Override
    public Object callback(String action, Object arg) {
        // Actions the superclass answers with a non-null result end there. The rest are handled
        // here and return null, except getMol and getSketchPanel.
        Object superResult = super.callback(action, arg);
        if (superResult != null) {
            return superResult;
        }
        if (action.equals("setFileFromLoadSave")) {
            synchronized (getMolPanelLock()) {
                // The load/save helper's molecule replaces the canvas content with id 0.
                Molecule mol = (Molecule) ((CallbackIface) arg).callback("getMol", null);

                if (mol != null) {
                    Molecule[] mols =  {mol};

                    molLoaded(mols, 0);
                }
            }

            return null;
        } else if (action.equals("savePerformed")) {
            // Marks the save as done for isExitCanceled, tells the editor, and refreshes the
            // status bar.
            isSavedBeforeExit = true;
            getEditor().savePerformed();

            if (hasStatusBar) {
                getStatusBar().update();
            }

            return null;
        } else if (action.equals("getMol")) {
            // Returns the result of cloneMoleculeWithDocument with GUI contraction switched off.
            Molecule mol = ((Molecule) getMol()).cloneMoleculeWithDocument();

            mol.setGUIContracted(false);

            return mol;
        } else if (action.equals("getSketchPanel")) {
            return this;
        } else if (action.equals("keyBufferCleared")) {
            repaint();
            return null;
        }
        return null;
    }

    public void setUsrAbbrevGroups(int abbrevIndex, Molecule abbrev[]) {
        // Wraps the molecules as a collection in the given slot, replacing what was there, and
        // rebuilds the merged groups.
        AbbrevGroupCollection usr = new AbbrevGroupCollection(abbrev);

        usrAbbrevGroups[abbrevIndex] = usr;

        initAbbrevGroups();
    }

    @Override
    public void molLoaded(Molecule[] molArr, long id) {
        // Ignored while the panel has no child component.
        if (getComponentCount() == 0) {
            return;
        }
        Molecule mol = molArr != null && molArr.length > 0 ? molArr[0] : null;

        super.molLoaded(molArr, id);

        // Each loaded molecule gets its unset palette entries filled for the canvas painter's
        // background, or for molbg when there is no painter.
        for (int i = 0; molArr != null && i < molArr.length; i++) {
            Molecule m = molArr[i];

            if (m != null) {
                MolPainter ppnt = getCanvas().getPainter();
                Color setPaletteBG = ppnt != null ? ppnt.getBackground() : getMolbg();
                painterCommon.fillUnsetSetPaletteInDoc(m, setPaletteBG);
            }
        }
        // Only the first molecule is used: id 0 replaces the canvas molecule with a recentered
        // view, 0x20000 makes a placing mode in place, and 0x20001 a repositioned one. clipboardOp
        // uses 0x20001 (131073) when pasting into a non-empty canvas.
        if (id == 0l) {
            setMol(mol, true);
        } else if (id == 0x20000l) {
            setSketchMode(getEditor().createSM(mol, true, this), false, false, false, true);
        } else if (id == 0x20001l) {
            setSketchMode(getEditor().createSM(mol, true, this), true, false, false, true);
        }
        if (getMol() != null) {
            if (!isValenceCheckEnabledParameter) {
                getMol().setValenceCheckEnabled(false);
            }
        }
    }

    public void updateMol(int index, Molecule mol) {
        // The index is ignored, since the panel holds a single molecule.
        this.setMol(mol, false);
    }

    /**
     * Creates a JFrame reference for this sketch panel, if there is no
     * instance of JFrame.
     */
    public void makeMyFrame() {
        // The frame is built once, with a one-cell grid layout, this panel as window listener and
        // the dock handler on its root pane. Every call then moves the panel into the frame, fires
        // 'winmode' from the value before the move, packs and shows it.
        if(mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        boolean oldVal = getWinmode();
        mframe.setContentPane(this);
        if (changeListeners != null) {
            changeListeners.firePropertyChange("winmode", oldVal, getWinmode());
        }
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);

        String pName = e.getPropertyName();
        Object pNewValue = e.getNewValue();
        Object eSource = e.getSource();
        Component source = eSource instanceof Component ? (Component)eSource : null;

        // An 'ancestor' change from the miniature button resizes it to its container and refits
        // it.
        if(pName.equals("ancestor")) {
            Container c = source.getParent();

            if(c != null && source == mbutton) {
                synchronized(getMolPanelLock()) {
                    Dimension d = c.getSize();

                    mbutton.setReqSize(d);
                    mbuttonfit();
                    c.validate();
                }
            }
        } else if(pName.equals("chiralitySupport")) {
            int rsSupport = -1;

            // Searches RS_OPTIONS from the end, and the index of the match becomes the support
            // level; a value that is neither an option nor a number is ignored.
            for(int i = RS_OPTIONS.length - 1; i >= 0 && rsSupport == -1; --i) {
                if(RS_OPTIONS[i].equals(pNewValue)) {
                    rsSupport = i;
                }
            }
            if(rsSupport == -1) {
                try {
                    rsSupport = new Integer(pNewValue.toString()).intValue();
                } catch(NumberFormatException ex) {
                    return;
                }
            }
            // The chirality support is applied to both the editor and the miniature button's
            // painter.
            sketchCanvas.getEditor().setChiralitySupport(rsSupport);
            MolPainter pp = mpainter;

            if(pp != null) {
                pp.getCommon().setChiralitySupport(rsSupport);
            }
        } else if (pName.equals("terminalBondDeletionStyle")) {
        	// 'withAtom' makes terminal bond deletion remove the end atom too.
        	getEditor().setDeleteRemovesTerminalAtoms((pNewValue.equals("withAtom")));
        }
    }

    // ComponentListener interface
    public void componentHidden(ComponentEvent event) {}

    public void componentMoved(ComponentEvent event) {}

    public void componentResized(ComponentEvent event) {
        // A canvas resize refits the name box width and keeps the scroll positions at the same
        // relative place.
        if(event.getSource() == sketchCanvas) {
            if (sketchCanvas.getMol() != null) {
                updateNameBox();
            }
            setScrollbars(true);
        }
    }

    public void componentShown(ComponentEvent event) {
        if(event.getSource() == sketchCanvas) {
            setScrollbars(true);
        }
    }

    // Getter and Setter methods

    public MolButton getMButton() {
        return mbutton;
    }

    public int getMVIndex() {
        return mvindex;
    }

    public void setMol(final Molecule mol, final boolean setScrollToMiddle) {

        Molecule copy;
        // Works on the result of cloneMainMolecule for a molecule with a document, or of
        // cloneMolecule otherwise; null becomes an empty molecule.
        if (mol!=null) {
            MDocument docu = mol.getDocument();
            if (docu != null) {
                copy = docu.cloneMainMolecule();
            } else {
                copy = mol.cloneMolecule();
            }
        } else {
            copy = new Molecule();
        }

        if (copy != null) {
            if (!isValenceCheckEnabledParameter) {
                copy.setValenceCheckEnabled(false);
            }
        }
        final Molecule toSet = copy;
        
        // The change is applied on the event thread: immediately if already there, else queued
        // with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
                setMolInAwtThread(toSet);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMolInAwtThread(toSet);
                }
            });
        }
    }

    /**
     * This method should only be called in the Swing EDT.
     */
    private void setMolInAwtThread(Molecule mol) {
        // Clearing scrlpos recenters the view, the clean dimension follows the molecule, and a
        // multipage document starts on page 0, fitted to the canvas.
        scrlpos = false;
        setCleanDim(mol.getDim());
        sketchCanvas.setMol(mol);
        updateControls();
        mbuttonfit();
        if (getAutoScale()) {
            autoScale();
        }
        MolEditor editor = getEditor();
        if (editor != null) {
            if (editor.isMultipageEnabled()) {
                editor.getDocument().getPageSettings().setSelectedPage(0);
                fitPage(editor.getDocument().getPageSettings());
            }
        }
    }
    
    public void setMol(String fileName, String encoding) {
        // An empty or blank name goes through molLoaded with null and id 0, which ends in an empty
        // molecule; otherwise an asynchronous load with id 0 starts.
        if (fileName == null || fileName.trim().length() == 0) {
            molLoaded(null, 0l);
        } else {
            startLoader(fileName, encoding, 0l, false);
        }
    }

    public void setMol(File file, String encoding) {
        openMolfile(file, encoding);
    }

    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    public void setCleanDim(int dim) {
        int oldDim = getCleanDim();

        // On a real change, the current background and rendering are stored as defaults for the
        // old dimension and the new dimension's defaults are applied. Example: switching from 2 to
        // 3 saves the 2D background and then loads the 3D one.
        if(dim != oldDim) {
            super.setCleanDim(dim);
            setDefaultMolbg(getMolbg(), oldDim);
            setMolbg(getDefaultMolbg(dim));
            setDefaultRendering(getRendering(), oldDim);
            setRendering(getDefaultRendering(dim));
            if (hasStatusBar) {
                getStatusBar().setDim(dim);
            }
        }
    }

    public MDocument getDocument(int index) {
        // Only index 0 exists, matching getMolCount's 1.
        if (index == 0) {
            return sketchCanvas.getMol().getDocument();
        } else {
            return null;
        }
    }

    public void repaintMolComponent(int index) {
        if (index == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() {
        return 1;
    }

    public Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    public void setDispopts(int dispopts, boolean bInit, boolean bNewRS) {
        // Keeps the shared painter settings and the miniature button's painter in step with the
        // new options, then refits and repaints.
        super.setDispopts(dispopts, bInit, bNewRS);
        painterCommon.setDispopts(dispopts);
        if (mpainter != null) {
            MolPainterCommon mc = mpainter.getCommon();

            if (mc != null) {
                mc.setDispopts(dispopts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    @Override
    public void setColorScheme(String colorScheme) {
        super.setColorScheme(colorScheme);
        // The scheme is also stored in the user settings.
        userSettings.setSketchColorScheme(colorScheme);
    }

    public void setAutoScale(boolean bAutoScale) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(bAutoScale);
            if(bAutoScale) {
                autoScale();
            }
        }
    }

    public void setAtomsize(double atomsize) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(atomsize);
            // Atom size and bond spacing change the structure's extent, so the scrollbars are
            // recomputed.
            sketchCanvas.setAtomAndBondSizes(atomsize, getBondSpacing());
            setScrollbars();
        }
    }

    public void setBondSpacing(double bs) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(bs);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), bs);
            setScrollbars();
        }
    }

    public void setAtomFont(Font baseFont) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(baseFont);
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(baseFont);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    public void setScale(double scale) {
        Double o = new Double(sketchScale);

        // Stores the scale, records it as the 'scale' property, fires the change with the previous
        // value, and keeps it as 'imageScale' in the user settings.
        sketchScale = scale;
        changeProperty("scale", String.valueOf(scale));
        changeListeners.firePropertyChange("scale", o, new Double(scale));
        userSettings.setProperty("imageScale", String.valueOf(scale), false);
    }

    public void setMagnification(double mag) {
        // Magnification is relative to 28: mag 2 gives scale 56. An unchanged scale does nothing;
        // any other scale also recenters the view.
        double scale = mag * 28;

        if(scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }

    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    public void setStickdst(double d) {
        MolEditor ed = sketchCanvas.getEditor();
        Double o = new Double(ed.getStickdst());

        // The distance goes to the editor through edit 13 with a double argument, then the
        // property and listeners are updated from the previous value.
        ed.edit(13, d);
        changeProperty("stickdst", String.valueOf(d));
        changeListeners.firePropertyChange("stickdst", o, new Double(d));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized(getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    public void setMergedst(double d) {
        synchronized(getMolPanelLock()) {
            MolEditor ed = sketchCanvas.getEditor();
            Double o = new Double(ed.getMergedst());

            // Edit 12 with a double sets the merge distance; the old value is fired with the new
            // one.
            ed.edit(12, d);
            changeProperty("mergedst", String.valueOf(d));
            changeListeners.firePropertyChange("mergedst", o, new Double(d));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    public void setUndo(int undo) {
        synchronized(getMolPanelLock()) {
            MolEditor ed = sketchCanvas.getEditor();
            Integer o = new Integer(ed.getUndo());

            // The undo depth is applied to the editor, recorded as a property and fired, and the
            // controls are refreshed.
            ed.setUndo(undo);
            sketchCanvas.getEditor().setUndo(undo);
            changeProperty("undo", String.valueOf(undo));
            changeListeners.firePropertyChange("undo", o, new Integer(undo));
            updateControls();
        }
    }

    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setHistory(History hist) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setHistory(hist);
        }
    }

    public History getHistory() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getHistory();
        }
    }

    public void setValenceErrorVisible(boolean visible) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(visible);
            super.setValenceErrorVisible(visible);
        }
    }

    public void setMarvinViewVisible(boolean visible) {
        beginHourglass();
        try {
            setMarvinViewVisible(visible, getEditor().getDocument(),
                                 null, null);
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
            return;
        }
        finally {
            endHourglass();
        }
    }


    public void setBondDraggedAlong(boolean bondDraggedAlong) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(bondDraggedAlong);
            super.setBondDraggedAlong(bondDraggedAlong);
        }
    }

    /**
     * Returns the reaction support mode of the sketch.
     * @return true if reaction support mode is on
     */
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    /**
     * Sets the reaction support mode of the sketch.
     * @param enabled true enables reaction support mode
     */
    public void setReactionSupport(boolean enabled) {
        synchronized(getMolPanelLock()) {
            MolEditor editor = getEditor();
            boolean oldValue = editor.isReactionSupported();
            Boolean oldVal = new Boolean(oldValue);

            // Fires 'reactionSupport' only when the setting actually changes.
            if(oldValue != enabled) {
                Boolean newVal = new Boolean(enabled);

                editor.setReactionSupported(enabled);
                changeListeners.firePropertyChange(
                                "reactionSupport", oldVal, newVal);
            }
        }
    }


	public void setDebug(int debug) {
		    super.setDebug(debug);
		    if (sketchDnD!=null) {
		    	sketchDnD.setDebug(debug);
		    }
	}
	public void setBackground(Color color) {
	    synchronized (getMolPanelLock()) {
	        // The background spreads to every nested child except the canvas.
	        super.setBackground(color);
	        setBackgroundRecursively(this, color);
	    }
	}
	
	public Color getMolbg() {
		// The editor painter's background when a painter exists, else the panel's background.
		return getEditor().getPainter() == null ?
			super.getBackground() :
			getEditor().getPainter().getBackground();
	}

	public void setMolbg(Color econ) {
		// Sets both the painter's and the panel's background.
		if (getEditor().getPainter()!=null) {
			getEditor().getPainter().setBackground(econ);
		}
		super.setBackground(econ);
	}	
	
	protected void setMarvinCursor(Cursor cursor) {
	    if (sketchCanvas != null) {
	        sketchCanvas.setCursor(cursor);
	    }
	}

	public void setAtomSetColor(int index, Color newColor) {
	    MDocument document = getMol().getDocument();
        if (document != null) {
            // A null color sets the set's color mode to 2 in the document, and a color stores its
            // RGB; the superclass is called in both cases.
            if (newColor == null) {
                document.setAtomSetColorMode(index, 2);
            } else {
                document.setAtomSetRGB(index, newColor.getRGB());
            }
        }
	    super.setAtomSetColor(index, newColor);
	}

    public void setBondSetColor(int index, Color newColor) {
        MDocument document = getMol().getDocument();
        if (document != null) {
            if (newColor == null) {
                document.setBondSetColorMode(index, 2);
            } else {
                document.setBondSetRGB(index, newColor.getRGB());
            }
        }
        super.setBondSetColor(index, newColor);
    }
	
	private static void setBackgroundRecursively(Container c, Color color) {
		// Children are walked from last to first. The canvas keeps its own background, but its
		// children, if any, are still visited.
		for (int i = c.getComponentCount()-1; i >= 0; --i) {
			Component comp = c.getComponent(i);
			if (!(comp instanceof SketchCanvas)) {
				comp.setBackground(color);
			}
			if (comp instanceof Container) {
				setBackgroundRecursively((Container) comp, color);
			}
		}
		
	}

	/**
	 * method to add a recently opened file to user settings
     * @param  File imported or saved mol.
     */	
	public void addRecentFileToUserSettings(File f) {
		if (f != null) {
			this.userSettings.addToSketchRecentFileList(f);
		}
    }
    
    /**
     * method to set save working directory to user settings
     * @param  File
     */
    public void setSaveCwdToUserSettings(File f) {
    	if (f != null) {
			// A file is replaced by its parent directory; a directory or a path that does not
			// exist is stored as given.
			if(f.isFile()) {
				f = f.getParentFile();
			}
	    	this.userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
	    }    
    }

    /**
     * method to set load working directory to user settings
     * @param  File
     */
    public void setLoadCwdToUserSettings(File f) {
		if (f != null) {    		
			if(f.isFile()) {
				f = f.getParentFile();
			}
			this.userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
		}    
    }

    /**
     * method to get load working directory from user settings
     */
    public File getLoadCwdFromUserSettings() {
        return this.userSettings.getSketchLoadWorkingDir();
    }

    /**
     * method to get save working directory from user settings
     */
    public File getSaveCwdFromUserSettings() {
        return this.userSettings.getSketchSaveWorkingDir();
    }

    /**
     * defaults for setting background color of sketcher
     */	
	public Color getDefaultMolbg() {

    	return getDefaultMolbg(this.getCleanDim());
	}

    private Color getDefaultMolbg(int cleanDim) {
        UserSettings us = this.getUserSettings();
        Color color = null;
        if (us != null) {
        	// 3 selects the 3D setting and any other dimension the 2D one; without user settings
        	// the result is null.
        	color = cleanDim == 3 ? us.getSketchMolbg3d() : us.getSketchMolbg2d();  
         }
        
        return color;
    }	
	
	public void setDefaultMolbg(Color color) {
		
		this.setDefaultMolbg(
        		color, 
        		this.getCleanDim()
        	);
	}
    
    private void setDefaultMolbg(Color color, int cleanDim) {
        UserSettings us = this.getUserSettings();
        // Dimension 0 updates both the 2D and the 3D setting, 2 or 3 only its own, and any other
        // value neither.
        if (cleanDim == 3 || cleanDim == 0) {
            us.setSketchMolbg3d(color);
        }
        if (cleanDim == 2 || cleanDim == 0) {
        	us.setSketchMolbg2d(color);
        }
    }

	protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }
	
	/**
	 * Returns the name of the color scheme that is currently selected as default.
	 */
	public String getDefaultColorScheme() {
	    return getUserSettings().getSketchColorScheme();
	}
	
	/**
	 * Sets the color scheme identified by the parameter <code>scheme</code>
	 * as default.<p/>
	 */
	public void setDefaultColorScheme(String scheme) {
	    setSketchColorScheme(scheme);
	}

	public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }
	
    public void setDefaultImplicitH(String implicitHVisibility) {
	    setSketchImplicitH(implicitHVisibility);
	}
    	
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }
      
	
	
    /**
     * methods for setting default rendering (2d/3d)
     */
	public String getDefaultRendering() {
		
		return this.getDefaultRendering(
			this.getCleanDim()
		);
	}
	  
    private String getDefaultRendering(int cleanDim) {
    	UserSettings us = this.getUserSettings();
    	// 3 reads the 3D rendering, every other dimension the 2D one.
    	return cleanDim == 3 ? us.getSketchRendering3d() : us.getSketchRendering2d();
    }
	  
	public void setDefaultRendering(String rendering) {
		
		this.setDefaultRendering(
			rendering, 
			this.getCleanDim()
		);
	}
	
    private void setDefaultRendering(String rendering, int cleanDim) {
        UserSettings us = this.getUserSettings();
        // As with backgrounds, 0 writes both renderings.
        if (cleanDim == 3 || cleanDim == 0) {
        	us.setSketchRendering3d(rendering);
        }
        if (cleanDim == 2 || cleanDim == 0) {
        	us.setSketchRendering2d(rendering);
        }
    }
		
	public void setDefaultNavmode(String navmode) {
		
	}
	
    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "sketchRendering3d" : "sketchRendering2d";
    }
    
    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }
    
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }
        
    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }  

    public void setCarbonVisibility(String carbonVisibility) {
    	int dispopts = painterCommon.getDispopts();
		painterCommon.setCarbonVisibility(carbonVisibility);
		// Repaints only when fireDispoptsChange reports that the display options differ from the
		// value read before; the setting is stored either way.
		if (fireDispoptsChange(dispopts)) {
			repaintMols();
		}
		userSettings.setSketchCarbonVisibility(carbonVisibility);
    }

    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }  

    public void setLigandOrderVisibility(String ligandOrderVisibility) {
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(ligandOrderVisibility);
            userSettings.setSketchLigandOrderVisibility(ligandOrderVisibility);
        }
    }
    
    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }
    
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }
	
    
    public Color getAtomSetColor(int colorChoice) {
        MolPainter painter = getCanvas().getPainter();
        // Looked up against the canvas painter's colors.
        return painterCommon.getAtomSetColor(colorChoice, null, painter.getColors());
    }	
    
	void updateSketcherMenus() {
		
		// Fires change events for listeners and for the pages menu, then picks the editor mode
		// from whether a text box has focus.
		fireChangeEvent();
		updatePagesMenu();
		
		// mode 1: text box editing, mode 0: plain editing
		if (sketchCanvas.getEditor().getFocusedMTextBox() != null) {
			setEditorMode(1);
			
		} else {
			setEditorMode(0);
		}
		
	}

	private void setEditorMode(int newEditorMode) {
		
        MObjectEditor newEditor = null;

		MObjectEditor oldEditor = this.objectEditor;
		
		// Mode 1 loads the text box editor module once, gives it to the key bindings, and points
		// it at the focused text box; any other mode means no object editor.
		if (newEditorMode == 1) 
		{
			MolEditor molEditor = getEditor();
	        
			if (textBoxEditor == null) {
	            MObjectEditor obEditor =  (MObjectEditor) 
	                MarvinModule.load ("sketch.swing.MTextBoxEditor", this);
	            obEditor.init(this);
	            this.textBoxEditor = obEditor;
	            sketchKeyBindings.setTextBoxEditor(textBoxEditor);
			}
			
            newEditor = this.textBoxEditor;
	            
	        MTextBox mTextBox = molEditor.getFocusedMTextBox();
			textBoxEditor.setMObject(mTextBox);

		}
			
		
		// Editing ends on the old editor and begins on the new one only when they differ.
		if (oldEditor != newEditor) {
			if (oldEditor != null) {
				oldEditor.endEditing();
			}
			if (newEditor != null) {
				newEditor.beginEditing();
			}
		}
		this.objectEditor = newEditor;
		
	}
	
	public TextEditor getTextEditor() {
		TextEditor te = null;
		// Only a text box editor that also implements TextEditor is returned; otherwise null.
		if (textBoxEditor != null && textBoxEditor instanceof TextEditor) {
			te = (TextEditor) textBoxEditor;
		}
		return te;
	}
	
	public void updateControls() {
		
		MolEditor editor = sketchCanvas.getEditor();
        int dim = editor.getMolDim();
        // A 3D molecule switches the clean dimension to 3; a 2D molecule does not switch it back
        // here.
        if (dim == 3) {
            setCleanDim(dim);
        }
		
        updateSketcherMenus();
        
        synchronized (getMolPanelLock()) {
	        Molecule pieceMol = editor.getPiece();
	        // When the current piece is a bond, the periodic system's pressed buttons are
	        // released.
	        if (pieceMol != null && pieceMol.isBond()) {            
	            if (periodicSystemDialog != null) {
	                periodicSystemDialog.releaseAll();
	            }
	        }
        }
		mbuttonfit(); 
	}
	
    protected void clean(int clean) {
        // The canvas cleans in the current clean dimension; the follow-up runs on the event
        // thread.
        sketchCanvas.clean(getCleanDim());
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clean0();
                }
            });
        } else {
            clean0();
        }
    }

    private void clean0() {
        MolEditor editor = getEditor();
        // After cleaning a partial selection the scroll position is kept; otherwise the view is
        // recentered.
        scrlpos = editor.hasSelection() && !editor.isAllSelected();
        setScrollbars(true);
        mbuttonfit();
    }
	
	protected boolean regenBonds(int mode) {
	    boolean regenerated = super.regenBonds(mode);
	    // Regenerated bonds are passed to the editor through edit 0 with the molecule.
	    if (regenerated) {
	        MolEditor editor = getEditor();
	        editor.edit(0, editor.getMol());
	    }
	    return regenerated;
	}
	
	protected void initCursor() {
        synchronized (getMolPanelLock()) {
	        // The cursor is set on both the panel and the applet.
	        super.initCursor(this);
	        super.initCursor(applet);
        }
	}
	
	protected void repaintMols() {
		if (sketchCanvas != null) {
			sketchCanvas.repaint();
		}
	}

    /**
     * Whether the editor allows clearing the absolute stereo flag of the
     * stereocenters in the current selection or at the current position.
     */
    public boolean canRemoveAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(false);
    }

    /**
     * Whether the editor allows setting the absolute stereo flag of the
     * stereocenters in the current selection or at the current position.
     */
    public boolean canSetAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(true);
    }
    
    private void setDetached(boolean detach) {
    	synchronized (getMolPanelLock()) {
	    	// Fires only on a real change. setDetached0 fires without that check, which
	    	// doSetDetachMode relies on.
	    	if (isDetached() == detach) {
	    		return;
	    	}
	    	this.detached = detach;
	    	setDetached0(detach);
    	}
    }
    
    private void setDetached0(boolean detach) {
    	synchronized (getMolPanelLock()) {
	    	// The old value is always reported as the opposite of the new one.
	    	Boolean oldvalue = new Boolean(!detach);
	    	Boolean newvalue = new Boolean( detach);
	    	changeListeners.firePropertyChange("detachMode", oldvalue, newvalue);
    	}
    }

	public JToolBar getToolbar(String name) {
		return dockPane.getToolBar(name);
	}
	
	public String[] getToolbarIDs() {
		return this.dockPane.getToolBarNames();
	}
	
	public boolean isToolbarVisible(String toolbarID) {
		return dockPane.isToolBarVisible(toolbarID);
	}
	
	public void setToolbarVisible(String toolbarID, boolean visible) {
		// Shows or hides one toolbar. The combined toolbarVisible is recomputed and fired only
		// when it disagrees with the requested state.
		if (visible) {
			dockPane.dockToolBar(toolbarID);
		} else {
			dockPane.hideToolBar(toolbarID);
		}
		if (this.isToolbarVisible() != visible) {
			updateToolbarVisibility();
		}
	}
	
	private void updateToolbarVisibility() {
		boolean oldValue = toolbarVisible;
		// True while at least one toolbar is visible.
		toolbarVisible = hasVisibleToolbar();
		changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
	}

	private boolean hasVisibleToolbar() {
		String[] ids = dockPane.getToolBarNames();
		for (int i = 0; i < ids.length; i++) {
			if (dockPane.isToolBarVisible(ids[i])) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isToolbarVisible() {
		return toolbarVisible;
	}
		
	public void setToolbarVisible(boolean visible) {
		// Applies to every toolbar; the dock pane null check covers calls made before the pane
		// exists.
		if (visible == isToolbarVisible()) {
			return;
		}
		boolean oldValue = isToolbarVisible();
		toolbarVisible = visible;
		setToolbarVisibleImpl(visible);
		changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
	}
	
	private void setToolbarVisibleImpl(boolean visible) {
		
		if (this.dockPane == null) {
			return;
		}

		String toolbarIDs[] = dockPane.getToolBarNames();
		for (int i = 0; i < toolbarIDs.length; i++) {
			setToolbarVisible(toolbarIDs[i], visible);
		}
	}
	
    private void setButtonmode(boolean bm) {
        synchronized (getMolPanelLock()) {
	        // Applies only to a standalone applet panel.
	        if(getMVIndex()>=0 || applet==null) {
	            return;
	        }
	        // Button mode replaces the applet content with a miniature button showing the
	        // molecule, made once with a tooltip and the applet as mouse listener, and drops the
	        // applet menu bar unless both menu bar options are on. Leaving puts the panel back and
	        // focuses the applet.
	        if(bm) {
	            Molecule mol=sketchCanvas.getMol();
	            MolButton b=mbutton;
	            Dimension psize=MolButton.paintSize(applet.getContentPane().getSize());
	            if(b==null) {
	                b=mbutton=new MolButton(null, 1);
	                b.setStyle(2);
	                b.addMouseListener((MouseListener) applet);
	                b.setToolTipText("Click to show/hide sketcher window");
	                b.setBackground(this.getBackground());
	                b.setReqSize(psize);
	            }
	            if (mpainter == null) {
	                createMButtonPainter(mol, psize);
	            }
	            b.setMol(mol);
	            b.setPainter(mpainter);
	            applet.setContentPane(b);
	            
	            if(!hasmenubar || !hasbuttonmenubar) {
	                applet.setJMenuBar(null);
	            }
	            
	            mbuttonfit();
	        } 
	        else {
	            applet.setContentPane(this);
	            applet.requestFocusInWindow();
	        }
	        
	        // With a menu bar, button mode shows the view button menu bar on the applet and moves
	        // the dock handler to the frame's root pane if a frame exists; leaving returns the
	        // dock handler to the original root pane.
	        if(bm) {
                if(hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    if(mframe != null) {
                        JRootPane r=mframe.getRootPane();
                        this.getDockHandler().setRootPane(r);
                    }
	            }
	        } else {
	            this.getDockHandler().setRootPane(rootPane);
	        }
	        applet.validate();
        }
    }
    
    // operation: 0 paste, 2 SMILES copy, 3 cut, 4 copy with format dialog, otherwise default copy
    private void clipboardOp (int operation) {
        synchronized (getMolPanelLock()) {
	        MolEditor econ=getEditor();
	        try {
	        // Pasting replaces the canvas content (id 0) when the canvas is empty, and otherwise
	        // pastes as a placing mode (131073, which is 0x20001). Nothing happens when the
	        // clipboard yields no molecule.
	        if(operation == 0) {
	            Molecule[] pastemols=new Molecule[1];
	            pastemols[0]=getMClipboardMol();
	            if(pastemols[0]!=null) {
	                Molecule mol = sketchCanvas.getMol();
	                boolean repl=true;
	                if (mol != null) {
	                    // Emptiness is checked on the editor when the molecule has a document, and
	                    // on the molecule itself otherwise.
	                    boolean dim = (mol.getDocument() != null) ?
	                        econ.isEmpty() :
	                        mol.isEmpty();
	                    if (!dim) {
	                        repl = false;
	                    }
	                }
	                
	                int mmode=(repl ? 0 : 131073);
	                // When replacing, the color sets of the pasted and current documents are
	                // combined through mergeSets and cloneSets.
	                if (pastemols[0].getDocument() != null && mol != null && mol.getDocument() != null && repl) {
	                    MDocument document = pastemols[0].getDocument();
	                    ColorSetUtil.mergeSets(document, mol.getDocument());
	                    document.cloneSets(mol.getDocument());
	                }
	                prepareMol(pastemols[0]);
	                molLoaded(pastemols, mmode);
	                sketchCanvas.getEditor().setDocumentEdited();
	            } 
	        } 
	        else {
	            // Copying takes the selection molecule, applies the painter's rotation transform,
	            // and writes it in default, SMILES or dialog-chosen format; a cut then deletes the
	            // selection.
	            Molecule piecemol = econ.getMolSelection();
	            MolPainter mpainter = econ.getPainter();
	            piecemol.transform(mpainter.getRTransformRef());
	            String format = "default";
	            if (operation == 2)
	                format = "smiles";
	            else if (operation == 4)
	                format = "dialog";
	            setMClipboardMol(piecemol.getDocument(), mpainter, format);
	            if (operation == 3) // Cut
	                sketchCanvas.delSel();
	            sketchCanvas.reset();
	            mbuttonfit();
	        }
	        } catch (SecurityException e) {
	            e.printStackTrace ();
	            getErrorDisplay().firewallError (e, null);
	        }
        }
    }
    
    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
	        // Created once on Java versions other than 1.1, with copy and move actions; otherwise
	        // the result is null.
	        if (sketchDnD == null && !System.getProperty("java.version").startsWith("1.1")) {
	            sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this, 3, "ACTION_COPY | ACTION_MOVE", getDebug());
	        }
	        return sketchDnD;
        }
    }
    
	public SketchCanvas getCanvas() {
		return sketchCanvas;
	}
	
	public MolEditor getEditor() {
		return sketchCanvas.getEditor();
	}
	
   private void startLoadingAbbreviations () {
        synchronized (getMolPanelLock()) {
	        if (abbrevGroupsFile != null) {
	            // 66048 equals 0x10200, the id molLoaderFinished treats as abbreviation data.
	            startLoader (abbrevGroupsFile, null, 66048L, false);
	        };
        }
  }
    
    private void setMenuBar(JRootPane rootPane, JMenuBar menuBar) {
        // Does nothing without a root pane or with menu bars turned off.
        if(rootPane == null || !hasmenubar) {
            return;
        }
        boolean changed = false;
        // An existing Marvin menu bar is updated in place; otherwise the root pane's bar is
        // replaced if it differs. Only a real change notifies listeners, relays out the pane and
        // recolors the bar.
        if (getMarvinMenuBar(rootPane) != null) {
            changed = updateMarvinMenuBar(rootPane, menuBar);
        }
        else if (rootPane.getJMenuBar() != menuBar) {
            rootPane.setJMenuBar (menuBar);
            changed = true;
        }
        if(changed) {
        	fireMenuBarChanged(menuBar);
            rootPane.validate ();
            Color back = getBackground();
            Color fore = getForeground();
            if(menuBar != null) {
                setColors(menuBar, back, fore);
                menuBar.repaint();
            }
        }        
    }
    
    /**
     * Fires the event to inform external listeners about the menu bar update.
     * @param menuBar the current menu bar
     */
    protected void fireMenuBarChanged(JMenuBar menuBar) {
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            ((MenuBarChangeListener) menuBarChangeListeners.elementAt(i)).menuBarChanged(menuBar);
        }
    }
    
    /**
	 *
	 * The JMenuBar, it is built only if both hasmenubar and hasbuttonmenubar are true.
	 *
	 */
	 protected JMenuBar getViewButtonMenuBar() {
		// Built once, when both menu bar options are on; otherwise the earlier result, possibly
		// null, is returned.
		if(hasmenubar && hasbuttonmenubar && viewButtonMenuBar == null) {
			viewButtonMenuBar = createViewButtonMenuBar();
		}
		return viewButtonMenuBar;
	 }
	 
	 protected JMenuBar createViewButtonMenuBar() {
	    JMenuBar jmb = guiModule.getViewButtonMenuBar();

	    return jmb;
	 }
    
    public void makeHelpMenu ( Container ms, boolean rels, Object res ) {
        guiModule.populateHelpMenu ( ms );
    }
   
    private boolean canDockWindowSketcher() {
        // True only for a JMSketch or JMSketchLaunch applet of at least 400 by 300 pixels.
        if (applet != null && isInJMSketch()) {
            Dimension size = applet.getSize();
            return size.width >= 400 && size.height >= 300;
        }
        return false;
    }
      
    private boolean isInJMSketch() {
        return (applet != null && (applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch") || applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch")));
    }
    
    
	private void createMButtonPainter(Molecule mol, Dimension psize) {
		// Builds a separate painter whose settings copy the current display options and atom size,
		// fitted to the given size when one is known.
		MolPainterCommon painterCommon = new MolPainterCommon();
		painterCommon.setDispopts(this.painterCommon.getDispopts());
		MolPainter painter = new MolPainter(painterCommon);
		painter.setAtomSize(getUserSettings().getAtomSize());
		if (mol != null) {
			painter.setBoundsFor(mol, false, false);
		}
		if (psize != null) {
			painter.setScreen(psize);
			painter.setScale(painter.maxScale(psize));
		}
		mpainter = painter;
	}
    
    private void setMaxScale(Dimension screensize, Dimension molsize ) {
        // Uses the smaller of the width and height ratios times 1.54. Example: a screen of 800 by
        // 600 and content of 400 by 200 give ratios 2 and 3, so the scale is 3.08.
        double hfac = (double)screensize.width/(double)molsize.width;
        double vfac = (double)screensize.height/(double)molsize.height;
        if( hfac > vfac ) 
            hfac = vfac;
        setScale( hfac*1.54 );
        
    }
    
    public void autoScale() {
        // The measuring painter is made on first use, with display option bit 0x400 added when
        // atom symbols are hidden in 3D, and implicit hydrogens shown on all atoms.
        if(mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon common = mpainter.getCommon ();
            if (!common.isAtomSymbolsVisible3D ()) {
                common.setDispopts(common.getDispopts () | 0x400);
            }
            common.setImplicitH ("all");
        }
        Molecule mol = sketchCanvas.getMol();
        Dimension size = sketchCanvas.getSize(); 
        // A canvas with a nonzero size loses the scrollbar thickness in both directions.
        if (size.width * size.height > 0) {
            size.width  -= getScrollbarExt();
            size.height -= getScrollbarExt();
        }
        MolEditor editor = this.getEditor();
        if (mol == null) {
            return;
        }
        
        // A molecule with atoms is fitted at the painter's maximum scale, capped by maxScale when
        // that is positive, or by page bounds for multipage documents. An empty multipage document
        // fits its page rectangle, and an empty single page keeps its scale. The view is
        // recentered in every case.
        if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false, true);
            if(editor.isMultipageEnabled()) {
                setMaxScale(size, mpainter.calcMolMultipageBoundingRectangle(editor.getDocument()));
            }
            else {
                double sc = mpainter.maxScale(size);
                if(maxScale > 0 && sc > maxScale) {
                    sc = maxScale;
                }
                setScale(sc);
            }
        } 
        else {
            if(editor.isMultipageEnabled()) {
                setMaxScale(size, mpainter.calcMolMultipageRectangle(editor.getDocument()));
            }
        }
        scrlpos = false;
        setScrollbars(true);
    }
    
    public void updateConformerGrinvCC(Molecule mol) {
    	calcConformersUpdateGrinvCC(mol);
    }

    private void initTransient() {
        abbrevGroupLock = new Object();
    }

    @SuppressWarnings("static-access")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {

        // After default deserialization the transient parts are restored: a new lock, fresh drag
        // and drop, rebuilt abbreviations and templates. Dialogs that were held open are shown
        // again.
        in.defaultReadObject();
        initTransient();
        sketchDnD = null;
        // DnD re-initialization
        getDnD();
        // Abbreviations re-initialization
        initAbbrevGroups();
        // Template re-initialization
        initUserTemplates();

        if (rlogicDialog != null) {
            rlogicDialog.callback("show", sketchCanvas.getMol());
        }
        if (groupCreationDialogHandler != null) {
            groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        }
        if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }

    /**
     * Returns the number of (debug) instantiated SketchPanel objects
     * since the JVM has started.
     * This method may return a monotonously non-decreasing count only if the
     * global debug flag (MolPanel.getDebug()) is on.
     */
    public static long getTotalInstanceNumber() {
        return total;
    }

    /**
     * Returns the number of currently live (debug) SketchPanel objects.
     * This method may return a non-negative count only if the
     * global debug flag (MolPanel.getDebug()) is on.
     * @see #getTotalInstanceNumber()
     */
    public static long getLiveInstanceNumber() {
        return live;
    }

    // This method should be used with getDebug()
    protected void finalize() throws Throwable {
        // Lowers the live counter and, in debug mode, logs the panel's end.
        --live;
        if (getDebug() != 0)
            System.err.println("SketchPanel#" + hashCode() + " died");
        super.finalize();
    }

    private void fitPageWidth() {
        // Scrolling to the selected page
        MolEditor me = getEditor();
        // Scales by the editor's width fit factor, then scrolls by the page cell's new x minus 2,
        // and by how far the cell's y moved during scaling.
        DPoint3 pos = me.getSelectedMultipageCell();
        double sf = me.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * sf);
        DPoint3 newPos = me.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - 2), (int) Math.ceil(newPos.y - pos.y));
    }

    private void fitPageHeight() {
        // Scrolling to the selected page
        MolEditor me = getEditor();
        // Same as fitPageWidth, with the height fit factor, and the y axis aligned 2 pixels from
        // the edge.
        DPoint3 pos = me.getSelectedMultipageCell();
        double sf = me.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * sf);
        DPoint3 newPos = me.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - pos.x), (int) Math.ceil(newPos.y - 2));
    }

    /**
     * Centers the selected page on the sketchCanvas.
     */
    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor me = getEditor();

        // Keep the selected page after scrolling.
        int selected = ps.getSelectedPage();
        Dimension cps = sketchCanvas.getSize();

        // Scrolling to center the page
        ps.setSelectedPage(selected);

        DPoint3 newPos = me.getSelectedMultipageCell();
        Dimension cpsNew = me.getMultipageCellBounds();

        // Scrolls by the cell position minus half the free space. Example: a canvas 800 wide, a
        // cell 600 wide at x 150 scrolls by 150 - 100 = 50.
        scroll((int) Math.ceil(newPos.x - (cps.width - cpsNew.width) / 2),
               (int) Math.ceil(newPos.y - (cps.height - cpsNew.height) / 2));
    }

    private void fitPage(PageSettings ps) {
        MolEditor me = getEditor();

        // Keep the selected page after scrolling.
        int selected = ps.getSelectedPage();
        Dimension cps = sketchCanvas.getSize();

        //Scaling
        double hsf = me.getHeightFitScale(cps);
        double wsf = me.getWidthFitScale(cps);

        // The smaller factor makes the whole page fit. The axis that limits is aligned 2 pixels
        // from the edge, and the other is centered.
        double sf = Math.min(hsf, wsf);

        setScale(getScale() * sf);

        // Scrolling to center the page
        ps.setSelectedPage(selected);

        DPoint3 newPos = me.getSelectedMultipageCell();
        Dimension cpsNew = me.getMultipageCellBounds();

        if (sf == hsf) {
            // Screen center to the x axis.
            scroll((int) Math.ceil(newPos.x - (cps.width - cpsNew.width) / 2),
                   (int) Math.ceil(newPos.y - 2));
        } else {
            // Screen center to the y axis.
            scroll((int) Math.ceil(newPos.x - 2),
                   (int) Math.ceil(newPos.y - (cps.height - cpsNew.height) / 2));
        }
    }

    private void previousPage(PageSettings ps) {
        int pn = ps.getSelectedPage();

        // Stays at page 0 when already on the first page.
        if (--pn >= 0) {
            ps.setSelectedPage(pn);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    private void nextPage(PageSettings ps) {
        int pn = ps.getSelectedPage();
        // Pages are numbered row by row from 0. Example: 2 columns and 3 rows make 5 the last
        // page, and nextPage stays there.
        int last = ps.getColumnCount() * ps.getRowCount() - 1;

        if (++pn <= last) {
            ps.setSelectedPage(pn);
        } else {
            ps.setSelectedPage(last);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        // Selects the last page, columns times rows minus 1.
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        // Every page change recenters the selected page, repaints, and refreshes the status bar
        // when shown.
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();

        if (hasStatusBar) {
            getStatusBar().update();
        }
    }
    
    public void doGoToPage(){
    	PageSettings ps =getEditor().getDocument().getPageSettings();
    	int pn = 0;
    	try {   		    		
            // The status bar field holds a 1-based page number. Text that is not a number leaves
            // 0, which is out of range.
            pn = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        } catch (NumberFormatException ignore) {};

        // A valid n selects page n-1; anything else shows an error. The current page is recentered
        // either way.
        if (pn > 0 && pn <= ps.getColumnCount() * ps.getRowCount()) {
        	ps.setSelectedPage(pn-1);
        }
        else PagesActions.showErrorMessageDialog(sketchCanvas);
        	    				        
        updatePage(ps);
    }

    /**
     * Creates a multicenter from the current selection.
     */
    public void doAddMulticenter() {
        MolEditor me = getEditor();
        if (me != null) {
            // Switches selection transforms off afterwards and notifies listeners.
            me.createMulticenter();
        }
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
        fireChangeEvent();        
    }

    /**
     * Adds a Markush bond to the current structure.
     */
    public void doCreateMarkush() {
        MolEditor me = getEditor();
        if (me != null) {
            me.addMarkushBond();
        }
        sketchCanvas.repaint();
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));        
    }

    /**
     * Starts printing the current document.
     */
    public void startPrint() {
        CallbackIface printHandler = (CallbackIface) MarvinModule.load("common.swing.Print", this);
        if (printHandler != null) {
          // Passes atom size, bond spacing, display options and document to the print module. It
          // ends the busy cursor started by doPrint before handing this panel to 'print'.
          printHandler.callback("setAtomSize", getUserSettings().getAtomSize());
          printHandler.callback("setBondSpacing", new Double(getBondSpacing()));
          printHandler.callback("setDispopts", new Integer(painterCommon.getDispopts()));
          printHandler.callback("setDocument", getEditor().getDocument());
          endHourglass();

          printHandler.callback("print", this);
        }
    }

    /**
     * Fits the current fragment or active document page (as defined by pagemode argument) to 
     * the current canvas visual bounds. The chemical data (parameter graphs and index) is used 
     * only when fitSelection parameter is set to <code>false</code>.
     * @param fitSelection true: fits selection to display, false: uses graphs argument,
     * @param graphs 
     * @param pagemode the page mode passed to the painter
     */
    public void fitFragment(boolean fitSelection, MoleculeGraph[] graphs, int pagemode) {
        
        // The painter fits the fragment and changes its own scale. The panel scale is multiplied
        // by the ratio of new to old painter scale to stay in step, and the view then scrolls by
        // the returned rectangle's origin. Example: a painter scale from 28 to 42 with panel scale
        // 28 gives 42.
        MolEditor me = getEditor();
        double oldscale = me.getPainter().getScale();
        Dimension size = sketchCanvas.getSize();
        
        if (me != null) {
            Rectangle rect;
            if (fitSelection) {
                MoleculeGraph sel = me.getSelectionMolecule();
                // An empty selection leaves the view unchanged.
                if (sel.isEmpty()) {
                    return;
                }
                graphs = new MoleculeGraph[]{sel};
                rect = me.getPainter().fitFragment(fitSelection, graphs, pagemode, size);
                double newscale = me.getPainter().getScale();
                setScale(newscale / oldscale * getScale());
            } else {
                rect = me.getPainter().fitFragment(fitSelection, graphs, pagemode, size);
                double newscale = me.getPainter().getScale();
                setScale(newscale / oldscale * getScale());
            }
            
            scroll(rect.x, rect.y);   
        }
    }
    
    public SketchMode createSM(Molecule molecule) {
        // Makes a placing mode from the molecule and selects it through setSketchMode with
        // releaseAll.
        final SketchMode ret = getEditor().createSM(molecule, true, this);
        setSketchMode(ret, false, false, false, true);
        return ret;
    }

    public void setGlobalGUIProperties(MPropertyContainer clone) {
        super.setGlobalGUIProperties(clone);
        // The background is stored for the current dimension only when global properties are
        // present.
        if(globalGUIProperties != null) {
        	if(getCleanDim() == 2) {
	        	userSettings.setSketchMolbg2d(getMolbg());
	        } else {
	        	userSettings.setSketchMolbg3d(getMolbg());
	        }
        }
    }

    boolean hasMenuBar() {
        return hasmenubar;
    }

    public JMenuBar getCurrentMenuBar() {
        if (hasmenubar) {
            return currentSketcherMenuBar;
        } else {
            return null;
        }
    }

    public void updateStatusBar() {
        getStatusBar().update();
    }

    private void setCurrentMenubarEnabled(boolean enabled) {
        if (currentSketcherMenuBar == null) {
            return;
        }

        // The bar and each top-level menu are switched, so menus cannot open while disabled.
        currentSketcherMenuBar.setEnabled(enabled);
        // Lock submenus too.
        for (int i = 0; i < currentSketcherMenuBar.getMenuCount(); i++) {
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    public void setEnabled(boolean b) {
        // Enabling applies to the canvas, scrollbars, menu bar, each toolbar controller, the
        // templates and the status bar.
        super.setEnabled(b);
        sketchCanvas.setEnabled(b);
        if (hscrollbar != null) {
            hscrollbar.setEnabled(b);
        }
        if (vscrollbar != null) {
            vscrollbar.setEnabled(b);
        }
        setCurrentMenubarEnabled(b);
        
        String names[] = dockPane.getToolBarNames();
        for(int i=0; i<names.length;i++) {
        	guiModule.getToolBarController(names[i]).setEnabled(b);	        	
        }

        templateHandler.setEnabled(b);

        if (hasStatusBar) {
            getStatusBar().setEnabled(b);
        }
    }

    private void updateNameBox() {
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if (doc != null) {
            // Every name box gets the canvas width divided by the scale per 1.54 units. Example:
            // width 560 at scale 28 gives 560 × 1.54 / 28 = 30.8.
            for (int j = doc.getObjectCount() - 1; j >= 0; --j) {
                if (doc.getObject(j) instanceof MNameTextBox) {
                    ((MNameTextBox) doc.getObject(j)).setPreferredWidth(sketchCanvas.getWidth()
                            / (getEditor().getPainter().getScale() / 1.54));
                }
            }
        }
    }

    public void useRecent(Molecule m) {
        // Places the molecule at the pointer as a placing mode; if pressButton does not accept it,
        // the canvas gets the mode directly.
        m.moveTo(getEditor().getPointerPos());
        final SketchMode ret = getEditor().createSM(m, false, this);
        if (!pressButton(ret, false)) {
            getCanvas().setSketchMode(ret, false);
        }
        requestFocusInWindow();
    }

    private SketchMode getLastSelectSM() {
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }

    /**
     * Switches SketchPanel to default selection mode.
     * @see {@link #isFocusOnCanvas()}
     */
    public void useDefaultSelectionMode() {
        if (lastSelectSM != null) {
            sketchCanvas.setSketchMode(lastSelectSM, true);
        }
    }

    private RectangleSelectSM createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor());
    }

    public void setMClipboardMol(MDocument doc, MolPainter mpainter, String smiles) throws SecurityException {
        // Marks the clipboard content as coming from the sketcher before the superclass writes it.
        userSettings.setProperty("isSketcher", "true", false);
        super.setMClipboardMol(doc, mpainter, smiles);
    }

    /**
     * Shows a modal customization dialog, which enables to alter toolbar
     * and menu settings.
     */
    public void showCustomizeDialog() {
        showConfigurationDialog("showCustomizeDialog");
    }

    JPopupMenu showPopup(MouseEvent me) {
        PointedObject ptObj = getEditor().getObjectForPopup();
        // The reaction arrow gets no popup. Other objects choose the menu by kind: object, atom or
        // bond, and 'edit' for empty space.
        if (ptObj instanceof MObjectPO && isReactionArrow(((MObjectPO) ptObj).getMObject())) {
            return null;
        }
        
        String methodName = null;
        if (ptObj instanceof MObjectPO) {
            methodName = "object";
        } else if (ptObj instanceof AtomPO) {
            methodName = "atom";
        } else if (ptObj instanceof BondPO) {
            methodName = "bond";
        } else {
            methodName = "edit";
        }
        return guiModule.showPopup(methodName, me);
        
    }
    
    private boolean isReactionArrow(MObject p) {
        Molecule mol = getEditor().getMol();
        // An R-group molecule is checked through its root, which must be a reaction whose arrow is
        // this polyline.
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        return (mol instanceof RxnMolecule) && (p instanceof MPolyline) && (p == ((RxnMolecule) mol).getItsArrow());
    }

    /**
     * Enables/disables personalization (e.g. loading personalization file on startup, etc.)
     * This is enabled by default.
     */
    public void setPersonalizationEnbaled(boolean personalizationEnabled0) {
        boolean old = isPersonalizationEnabled();
        // Stored as enabled only when reading and writing are also allowed.
        this.personalizationEnabled = personalizationEnabled0 && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", old, isPersonalizationEnabled());
    }

    public boolean isPersonalizationEnabled() {
        // Also requires that none of the three configuration URLs is set.
        return personalizationEnabled && isWriteEnabled() && isReadEnabled() && shortcutURL == null 
        && configurationURL == null && serializedConfigurationURL == null;
    }
    
    private boolean isPersonalizationSaveEnabled() {
        // Saving is also off while component action maps are used.
        return isPersonalizationEnabled() && !useComponentActions;
    }

    private void loadPersonalization() {
        // Once a configuration is loaded it is kept. Personal settings come from the customization
        // directory; otherwise configuration and shortcut URLs are used if given.
        if (getGUIModule().isConfigurationLoaded()) {
            return;
        }
        try {
            if (isPersonalizationEnabled()) {
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            } else if (configurationURL != null || shortcutURL != null) {
                guiModule.loadPersonalisation(configurationURL, shortcutURL);
            }
        } catch (IOException io) {
        	getErrorDisplay().error("Missing or invalid configuration file!", io);
        }
    }

    private void markMenuDirty() {
        synchronized (saveLock) {
            menuChanged = true;
        }
    }

    private void savePersonalisation() {
        if (!isPersonalizationSaveEnabled()) {
            return;
        }
        // The flag is cleared before writing, so a failed write is reported but not retried until
        // another GUI change marks the menu dirty.
        synchronized (saveLock) {
            if (!menuChanged) {
                return;
            }
            try {
                menuChanged = false;
                guiModule.writePersonalisation();
            } catch (IOException io) {
            	getErrorDisplay().error("Error saving personalisation!", io);
            }
        }
    }

    /**
     * Returns the gui module.
     */
    public synchronized GUIModule getGUIModule() {
        // Synchronized creation on first use; a configuration failure becomes a RuntimeException.
        if (guiModule == null) {
            try {
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
            } catch (ConfigurationException e) {
                throw new RuntimeException("Error loading GUI configuration!", e);
            }
            // Registry changes refresh the menu bar on the event thread.
            guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (hasmenubar) {
                                currentSketcherMenuBar = guiModule.getMenuBar();
                                fireMenuBarChanged(guiModule.getMenuBar());
                            }
                        }
                    });
                }
            });
            updateModuleActionMap();
        }
        return guiModule;
    }

    private void updateModuleActionMap() {
        // Does nothing until both the module and the root pane exist; a null map unbinds component
        // actions.
        if (guiModule == null || rootPane == null) {
            return;
        }
        guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
    }

    public void groupReactionFrags(int xc) {
        // Edits 15 and 23 take the given argument and reset the canvas afterwards.
        getEditor().edit(15, xc);
        sketchCanvas.reset();
    }

    public void groupReactionSplit(int xc) {
        getEditor().edit(23, xc);
        sketchCanvas.reset();
    }

    /**
     * If the current SketchMode doesn't manage keyboard events by itself,
     * keyboard focus can be redirected to the drawing area by this method.
     * @see {@link #useDefaultSelectionMode()}
     */
    public void changeFocus2Canvas() {
        sketchCanvas.requestFocusInWindow();
    }

    /**
     * @return true if the keyboard focus is on the drawing area.
     */
    public boolean isFocusOnCanvas() {
        return sketchCanvas.isFocusOwner();
    }

    private void showConfigurationDialog(String methodName) {
        beginHourglass();
        try {
            // A failed module load returns at once.
            CallbackIface dialog = (CallbackIface) MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);
            if (dialog == null) {
                return;
            }
            // While the dialog runs, the panel stops listening to dock changes, so they do not
            // restart the timer. Afterwards the configuration is marked dirty and saved at once,
            // and listening resumes in finally.
            if (isPersonalizationEnabled()) {
                getDockHandler().removeChangeListener(this);
            }
            dialog.callback("setComponent", this);
            dialog.callback("setModule", getGUIModule());
            dialog.callback(methodName, null);
            markMenuDirty();
            savePersonalisation();
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            if (isPersonalizationEnabled()) {
                getDockHandler().addChangeListener(this);
            }
            endHourglass();
        }
    }
    
    /**
     * Shows gui and toolbar customize dialog.
     */
    public void showGUIConfigurationDialog() {
        showConfigurationDialog("showGUIConfigurationDialog");
    }
    
    /**
     * Returns true if the close menu item should be enabled. The default is true.
     */
    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * Sets if the close menu item should be enabled.
     */
    public void setCloseEnabled(boolean closeEnabled) {
        boolean old = this.closeEnabled;
        this.closeEnabled = closeEnabled;
        // Fires 'closeEnabled' with the previous value.
        firePropertyChange("closeEnabled", old, closeEnabled);
    }
    
    /**
     * Returns true if the transfer button is visible.
     * The default is false.
     */
    public boolean isTransferButtonVisible() {
        return transferButtonVisible;
    }

    /**
     * Sets if the transfer button is visible.
     */
    public void setTransferButtonVisible(boolean transferButtonVisible) {
        boolean old = isTransferButtonVisible();
        this.transferButtonVisible = transferButtonVisible;
        firePropertyChange("transferButtonVisible", old, isTransferButtonVisible());
    }

    public void doLicenses() {
        // Shows the license dialog, then runs the license check against it.
        JDialog infoDialog = LicenseManagerGUI.createDialog(this);
        infoDialog.setVisible(true);
        LicenseManagerGUI.doLicenseCheck(infoDialog);
    }

    public void updateBounds() {
        // Refits the miniature painter's bounds to the editor molecule without scaling.
        mpainter.setBoundsFor(getEditor().getMol(), false, false);
    }

    /**
     * Sets if real-time partial structure checking shall be enabled.
     */
    public void setAutoCheckStructure(boolean newValue) {
        userSettings.setAutoCheckStructure(newValue);
    }

    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }
    
    private synchronized AloeDockHandler getDockHandler() {
        // Created on first use, with the dock pane, the GUI module as it is at that time (possibly
        // null), and the menu bar flag.
        if (dockHandler == null) {
            dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
        }
        return dockHandler;
        
    }

}
