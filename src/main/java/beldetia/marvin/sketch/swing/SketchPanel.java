package beldetia.marvin.sketch.swing;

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
 * Sketch editor panel. The canvas and its two scrollbars sit in a dock pane inside mainPanel, and
 * the panel listens to its own canvas, scrollbars, window and property changes.
 */
public class SketchPanel extends MolPanel implements MouseListener,
        AdjustmentListener, ComponentListener, WindowListener,
        ChangeListener {
    /* Constants */
    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Selection transform modes; nextSelectionTransformMode cycles through them in this numeric
     * order.
     */
    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    public static final int TRANSFORMSEL_ROT3D_NONE = -1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;

    public static final double DEFAULT_SCALE = 28.0;

    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    public static final ResourceBundle RESOURCES;
    static {
        RESOURCES = getResourceBundle(SketchPanel.class.getName());
    }

    private static long total = 0;
    private static long live = 0;

    /* Fields */
    private SketchCanvas sketchCanvas = null;
    public JPanel mainPanel = null;
    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;
    private transient Object abbrevGroupLock = new Object();
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;
    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;
    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
    private AbbrevGroupCollection allAbbrevGroups = null;
    private boolean abbrevGroupsAllowed = true;
    private JMenuBar currentSketcherMenuBar = null;
    private JMenuBar viewButtonMenuBar = null;
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;
    private PeriodicSystemDialog periodicSystemDialog;
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;
    private double sketchScale = 0.0;
    private double maxScale = 0.0;
    private double buttonMaxScale = 0.0;
    private int mvindex;
    private JRootPane rootPane;
    private transient DnD sketchDnD = null;
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private String molLoaderFinishedJs = null;
    private transient long lastExitDialogTime = -1000L;
    private transient int lastExitDialogAnswer = 2;
    private boolean confirmExit = true;
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;
    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    private SketchChangeEvent changeEvent;
    private boolean toolbarVisible = true;
    private SketchMode lastSelectSM;
    private boolean personalizationEnabled = true;
    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;
    private boolean detached;
    private String customizationDirectory;
    private MoleculeProvider moleculeProvider;
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;
    private Timer configurationSaveTimer;
    private boolean menuChanged;
    private String serializedConfigurationURL = null;
    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;
    private boolean useComponentActions = false;
    private Object saveLock = new Object();

    /* Constructors */

    public SketchPanel(Component caller, int cleanDim, int mvindex, JRootPane rootPane, UserSettings userSettings) {
        super(caller, userSettings);
        // Counts every panel constructed; live counts panels not yet released.
        total++;
        live++;

        // Clears the three bits in mask 0x38 (bits 3 to 5) of the display options. The "| 0" sets
        // no bits, because & binds tighter than |.
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38 | 0);
        // One-shot timer with this panel as the listener; it fires once, 15000 ms (15 s) after it
        // is started.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        sketchCanvas = new SketchCanvas(this);
        templateHandler = new TemplateHandler(this);
        setCleanDim(cleanDim);
        setToolbarVisible(true);
        initTransient();
        this.mvindex = mvindex;
        this.rootPane = rootPane;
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
        // add returns its argument, so mainPanel is assigned and placed in one step. Weights of
        // 1.0 let it take all extra space.
        gridbag.setConstraints(add(mainPanel = new JPanel()), c);
        mainPanel.setLayout(new BorderLayout());

        // **** init docking window
        dockPane = new DockPane(SwingConstants.VERTICAL, 0, 0, 0);

        // **** init sketch panel
        sketchCanvas.setFocusable(true);

        // **** init the scrollbars
        vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        vscrollbar.addAdjustmentListener(this);
        // Scrollbars never take focus, so keyboard input stays with the canvas.
        vscrollbar.setFocusable(false);
        hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        hscrollbar.addAdjustmentListener(this);
        hscrollbar.setFocusable(false);

        JPanel tmpP = new JPanel();
        GridBagLayout pgb = new GridBagLayout();
        initDnD(dockPane, tmpP);
        tmpP.setLayout(pgb);
        GridBagConstraints pc = SwingUtil.createTopLeftConstraints();

        // **** add scrollbars
        pc.fill = GridBagConstraints.BOTH;
        pc.gridwidth = 1;
        pc.gridheight = 1;
        pc.weightx = 1;
        pc.weighty = 1;
        tmpP.add(sketchCanvas);
        pgb.setConstraints(sketchCanvas, pc);

        pc.fill = GridBagConstraints.VERTICAL;
        pc.gridx = 1;
        // Zero horizontal weight keeps the vertical scrollbar at its preferred width while the
        // canvas absorbs resizing.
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

        addPropertyChangeListener(this);
        sketchDnD = null;
        getDnD();
        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener(this);

        // Personalization is enabled only when neither a shortcut URL nor a configuration URL is
        // set.
        setPersonalizationEnbaled(shortcutURL == null
                && configurationURL == null);

        addMouseListener(this);
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Focus given to the panel itself is passed on to the canvas.
                changeFocus2Canvas();
            }

            public void focusLost(FocusEvent e) {
            }

        });
        // Shared by both scrollbars: a click on either returns focus to the canvas.
        MouseAdapter scrollBarMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(scrollBarMouseAdapter);
        vscrollbar.addMouseListener(scrollBarMouseAdapter);

    }

    private void initDnD(final DockPane aDockPane, final JPanel aTmpP) {
        beginHourglass();
        try {
            // A SecurityException is reported as a firewall error instead of aborting
            // construction. The finally block ends the hourglass on any exit.
            final CallbackIface dockDropTarget = (CallbackIface) new DockDropTarget();
            dockDropTarget.callback("init", new Object[]{this, aDockPane, aTmpP});
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * The panel starts in bond drawing mode.
     */
    private void initBondSM() {
        setSketchMode(new BondSM(getEditor(), 1), false,
                false, false, false);
    }

    /* Methods */

    private SketchStatusBar getStatusBar() {
        // Created on first use, so a panel that never shows its status bar never builds one.
        if (theStatusBar == null) {
            theStatusBar = new SketchStatusBar(this,
                    (SketchGUIModule) getGUIModule());
        }
        return theStatusBar;
    }

    public MoleculeProvider getMoleculeProvider() {
        return moleculeProvider;
    }

    public void setMoleculeProvider(MoleculeProvider moleculeProvider) {
        MoleculeProvider oldMoleculeProvider = this.moleculeProvider;
        this.moleculeProvider = moleculeProvider;
        firePropertyChange("moleculeProvider", oldMoleculeProvider, moleculeProvider);
        if (moleculeProvider != null) {
            // Only a non-null provider loads a molecule, taken from the provider at this panel's
            // mvindex. Setting null fires the property change but leaves the current molecule.
            molLoaded(new Molecule[]{moleculeProvider.getMolecule(mvindex)}, 0);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Copied to a local so the null check and the call use the same reference; guiModule may
        // still be null here.
        SketchGUIModule module = guiModule;

        if (module != null) {
            module.updateUI();
        }
    }

    /**
     * Registration is synchronized on the panel; dispatch in fireChangeEvent is not.
     */
    public synchronized void addSketchChangeListener(SketchChangeListener aL) {
        listenerList.add(SketchChangeListener.class, aL);
    }

    public synchronized void removeSketchChangeListener(SketchChangeListener aL) {
        listenerList.remove(SketchChangeListener.class, aL);
    }

    protected void fireChangeEvent(SketchChangeEvent aE) {
        // getListeners returns a fresh array, so listeners added or removed during dispatch do not
        // affect this loop.
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(aE);
        }
    }

    protected void fireChangeEvent() {
        // A single event instance is created lazily and reused for every no-argument fire.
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
        boolean oldHasStatusBar = this.hasStatusBar;
        if (hasStatusBar) {
            // place the status bar in the row below the last component
            GridBagLayout gridbag = (GridBagLayout) getLayout();
            // getConstraints returns a copy, so raising gridy here moves only the status bar below
            // the last component. It relies on at least one child; the constructor always adds
            // mainPanel.
            GridBagConstraints c = gridbag.getConstraints(getComponent(getComponentCount() - 1));
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weighty = 0.0;
            gridbag.setConstraints(add(getStatusBar()), c);
            getStatusBar().update();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else if (theStatusBar != null) {
            // Only a status bar that was created before is removed. Hiding one that never existed
            // just revalidates and fires the property change.
            remove(getStatusBar());
        }
        revalidate();
        // The field is updated after the layout change and before the event, so listeners see the
        // new layout.
        this.hasStatusBar = hasStatusBar;
        changeListeners.firePropertyChange("statusBarVisible", oldHasStatusBar, hasStatusBar);
    }

    /**
     * Switches to the next enabled selection transform mode after the current
     * one, wrapping around to {@link #TRANSFORMSEL_NONE}.
     */
    public void nextSelectionTransformMode() {
        // If translation is disabled, the mode is left unchanged rather than cycled.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        int[] modes = {TRANSFORMSEL_NONE, TRANSFORMSEL_TRANSLATE, TRANSFORMSEL_ROTZ, TRANSFORMSEL_ROT3D};
        int current = getSelectionTransformMode();
        boolean passedCurrent = false;
        int i = 0;
        // The scan starts at NONE and only stops on an enabled mode found after the current one.
        // With ROTZ current and ROT3D disabled, i runs to 4, so the index wraps to 0 and the mode
        // becomes NONE without checking whether NONE is enabled. A current mode not in this list
        // also ends at NONE.
        while (i < modes.length && (!passedCurrent || !isSelectionTransformModeEnabled(modes[i]))) {
            if (modes[i] == current) {
                passedCurrent = true;
            }
            i++;
        }
        doSetSelectionMove(modes[i < modes.length ? i : 0]);
    }

    public void doAddNewSubstituent() {
        JDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new JDialog(getParentDialog(), false);
        } else if (getParentFrame() != null) {
            dialog = new JDialog(getParentFrame(), false);
        }
        // The substituent editor opens only when this panel has a parent dialog or frame;
        // otherwise nothing happens.
        if (dialog != null) {
            // A separate panel with this panel as caller, cleanDim 2 and mvindex -1, hosted in a
            // non-modal dialog.
            SketchPanel panel = new SketchPanel(this, 2, -1, dialog.getRootPane(), getUserSettings());
            panel.setTransferButtonVisible(true);
            panel.init();
            panel.init();
            panel.startstop(false);
            panel.setScrollbars();
            // Set after init and scrollbar setup, so the provider's molecule loads into a panel
            // that is fully built.
            panel.setMoleculeProvider(new SubstituentMoleculeProvider(this, panel, dialog));
            panel.setConfirmExit(false);
            dialog.add(panel);
            // Closing the dialog disposes it together with the nested panel.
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

}
