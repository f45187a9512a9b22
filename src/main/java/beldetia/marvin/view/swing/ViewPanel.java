/*
 * Shows molecules in a grid of cells, where a cell's absolute index is recordIndex *
 * moleculesPerRecord + moleculeIndex. molInit reads the parameters and loads a view handler module
 * that owns the document storage, canvases and painters. Most commands find the selected cell,
 * falling back to cell 0 when exactly one molecule is shown, then change the handler's storage and
 * repaint. startstop starts the loaders, and their results return through molLoaderFinished and
 * molLoaded into updateRecord. Animation, find, sketching, printing and script modules load on
 * first use, and saving runs in steps on the handler's scheduler.
 */
package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseException;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MActionComponent;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Viewer panel.
 * <br>
 * Some of the accepted applet/application parameters:
 * <table border="1" cellpadding="0" cellspacing="0">
 * <tr>
 * <td align="left"><font class=tt>background&nbsp;&nbsp;</font>
 * <td align="left"><font class=tt>Sets the background color</font>
 * <tr>
 * <td align="left"><font class=tt>bgcolor</font>
 * <td align="left"><font class=tt>synonym of <tt>background</tt></font>
 * <tr>
 * <td align="left"><font class=tt>border</font>
 * <td align="left"><font class=tt>border width in pixels (default=0)</font>
 * <tr>
 * <td align="left">
 * <font class=tt>borderColor</font>
 * <td align="left">
 * <font class=tt>border color</font>
 * <tr>
 * <td align="left"><font class=tt>viewHandler</font>
 * <td align="left"><font class=tt>name of the ViewHandler, optionally followed
 * by a colon and its arguments</font>
 * <tr>
 * <td align="left"><font class=tt>winScale&nbsp;&nbsp;</font>
 * <td align="left"><font class=tt>molecule-to-pixel scale factor</font>
 * <tr>
 * <td align="left"><font class=tt>animSync&nbsp;&nbsp;</font>
 * <td align="left"><font class=tt>true/false, synchronize animations,
 * default=false.</font>
 * <tr>
 * <td align="left"><font class=tt>rows&nbsp;&nbsp;</font>
 * <td align="left"><font class=tt>number of the rows to be displayed</font>
 * <tr>
 * <td align="left"><font class=tt>cols&nbsp;&nbsp;</font>
 * <td align="left"><font class=tt>number of the columns to be displayed</font>
 * <tr>
 * <td align="left"><font class=tt>spin</font>
 * <td align="left"><font class=tt>to make static spin
 * of the molecule</font>
 * <tr>
 * <td align="left"><font class=tt>spin<it>i</it></font>
 * <td align="left"><font class=tt>like <b>spin</b> but for molecule #<i>i</i> (zero based)
 * only</font>
 * </table>
 */
public class ViewPanel extends MolPanel implements MouseListener,
        BasicActions.CCCPListener,
        PagesActions.Listener
{
	private static final long serialVersionUID = 802342314015862847L;
	
	/**
	 * Static index table handed to CommonActions when getCommonActions first creates it; entries 0
	 * to 4 map onto themselves except that 2 and 3 are swapped.
	 */
	private static int[] MM_MAP;
    static {
        MM_MAP = new int[5];
        MM_MAP[0] = 0;
        MM_MAP[1] = 1;
        MM_MAP[2] = 3;
        MM_MAP[3] = 2;
        MM_MAP[4] = 4;
    }

    /**
     * Bundle looked up by this class's name; it supplies the labels of the menus built here and of
     * the find and find-again actions.
     */
    static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());
    /**
     * Bad applet parameter; passed to the exceptions thrown
     * due to malformed applet parameters.
     */
    public static final String BADP = "Bad applet parameter \"";
    /**
     * Total number of instances from class {@link ViewPanel}.
     */
    private static long total = 0L;
    /**
     * Number of live instances from class {@link ViewPanel}.
     */
    private static long live = 0L;

    /**
     * Window handed to viewHandler.init in molInit; only the four-argument constructor sets it,
     * otherwise it stays null.
     */
    private Window molFrame0 = null;
    /**
     * Created in initActions; holds the animation, print, save and edit-structure actions that the
     * menu builders and setEditable use.
     */
    private ViewActions viewActions;
    /**
     * The nine keyboard navigation actions built in initActions. Their commands (vkDown, vkUp and
     * so on) reach actionPerformed, which turns them into viewHandler.keyPressed calls. The array
     * must exist before addActionListenerToMyActions runs, which is why the constructor calls
     * initActions first.
     */
    private MAction[] navigationActions;

    /**
     * One source string per record, sized by initMolArrays and filled by setMolString or
     * setScript; startstop consumes it once and then sets the field to null.
     */
    String[] molStrings = null;
    /**
     * Value of the mol parameter; when set, startstop loads it under loader id -1 so that
     * molLoaderFinished spreads the result over the empty records.
     */
    private String molString = null;
    /**
     * Script (RasMol assembly) attached for each molecule.
     */
    private Vector[] rasmolScripts = null;
    /**
     * Atom selections indexed by absolute cell index, allocated by selectAtom on first use and
     * applied to documents by doSelect; initMolArrays drops it.
     */
    private AtomSelectionHandler[] moleculeSelections = null;
    /**
     * RasMol script translators
     */
    private MarvinModule[] rasmolScripters = null;
    /**
     * The view handler.
     */
    private ViewHandler viewHandler = null;
    /**
     * Font returned by getFieldFont(null); set through setFieldFont with a null key.
     */
    private Font defaultFieldFont = null;
    /**
     * Fonts keyed by data field name. The map is created on the first non-null setFieldFont call,
     * and an absent key yields null rather than the default font.
     */
    private Map<String, Font> fieldFontMap = null;

    /**
     * Find action; updateSelectionDependentActions enables it only while no cell is selected.
     */
    private final Action findAction = new AbstractAction()
    {
        public void actionPerformed(ActionEvent ev)
        {
            doFind();
        }
    };
    /**
     * Starts disabled in initActions and is switched by the find module's word listener, enabled
     * once the searched word is non-empty.
     */
    private final Action findAgainAction = new AbstractAction()
    {
        public void actionPerformed(ActionEvent ev)
        {
            doFindAgain();
        }
    };

    /**
     * molInit resets this to 26.4 unless a winScale or mag parameter overrides it; setWinScale
     * forwards it to the handler and the user settings.
     */
    private double winScale = 0.0;	// initalized at molInit()
    /**
     * Kept in step with the handler by setBorderWidth, which also fires a borderWidth property
     * change.
     */
    private int borderWidth = 0;
    /**
     * Explicit border color; while null, getBorderColor derives one from the background.
     */
    private Color borderColor = null;

    /**
     * Table scale guarded by tabScaleLock; a value of zero or less means that getTabScale(int)
     * computes a scale for each cell instead of using a fixed one.
     */
    private double tabScale = -1;
    private boolean autoTabScale = false;
    /**
     * When true, the next getTabScale(boolean) call recomputes the scale over all cells and clears
     * the flag.
     */
    private boolean tabScaleCalcNeeded = false;
    /**
     * molInit resets this to false before reading the animSync parameter; setAnimSync changes it
     * and fires a property change.
     */
    private boolean animSynchronized; // animation is synchronized

    /**
     * Set at the end of handler setup in molInit and cleared by the first startstop(false) that
     * finds molStrings, so the parameter loaders run once per init.
     */
    private boolean startLoad;

    /**
     * The number of the rows in the table that is displayed.
     */
    private int rows;
    /**
     * The number of the columns in the table that is displayed.
     */
    private int cols;

    /**
     * The animator module.
     */
    private MarvinModule animator = null;

    /**
     * Whether selection is allowed or not.
     */
    boolean selectable = true;
    /**
     * The editable status of the molecules, or zero if
     * the molecules are not editable at all. See {@link #setEditable}.
     */
    private int editable = 0;
    /**
     * Mirrored into the paste action's enabled state, both in the constructor (still true there)
     * and when molInit reads importEnabled.
     */
    private boolean importEnabled = true;

    /**
     * Marvin sketch bridge.
     */
    private CallbackIface skbridge = null;

    /**
     * Find Text bridge.
     */
    private CallbackIface findTextModule = null;
    
    /**
     * The index of the selected molecule, or -1 of no selection.
     */
    private int selected;
    
    /**
     * openViewer opens a cell in its own window only while this is true; the embedded-view
     * constructor sets it false.
     */
    private boolean detachable = true;

    /**
     * Lock of the tab scale calculations.
     */
    transient Object tabScaleLock;

    /**
     * Nesting depth of the running tab scale calculations.
     */
    private int tabScaleCalcInProgress = 0;
    
    /**
     * Specify whether a record can be dragged to another positon in view.
     */
    private boolean draggable = true;

    /**
     * Per-cell backgrounds parsed from the molbg parameter; getMolbg(int, int) consults it before
     * the dimension default and it stays null when no entry was given.
     */
    private Map<Integer/*cellIndex*/, Color/*background*/> molbgMap;

    /**
     * The MoleculeProvider to get molecule into Marvin Sketch when launching.
     */
    private MoleculeProvider sketchMoleculeProvider;

    /**
     * Creates a view panel.
     * @param mel the parent component
     * @param dim the clean dimension
     * @param userSettings the user settings
     */
    public ViewPanel(Component mel,
                     int dim,
                     UserSettings userSettings) {
    	// The parent constructor runs first; the paste action is then synchronized with
    	// importEnabled, whose value here is still the initial true.
    	super(mel, userSettings);
    	getCommonActions().getPasteAction().setEnabled(importEnabled);
        // Class-wide counters: total only grows, while live is decremented again in finalize.
        ++total;
        ++live;
        addKeyListener(this);
        // setCleanDim loads the molbg, rendering and navmode stored in the user settings for this
        // dimension.
        setCleanDim(dim);
        // For 3D views the display options are rewritten with fireEvent true, so the overridden
        // setDispopts also refreshes the menu items.
        if (dim == 3)
                setDispopts(getDispopts() & ~0x38 | 0x18, false, true);
        // initActions creates navigationActions, which addActionListenerToMyActions iterates, and
        // initTransient creates tabScaleLock for the tab scale methods; both must run in this
        // order before listeners are attached.
        initActions();
        initTransient();
        addActionListenerToMyActions(this);
        // Slot 0 of the inherited navmode cursor table gets the move cursor.
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        // No cell is selected at start; syncing the dependent actions then enables find and
        // disables select-conformer.
        selected = -1;
        updateSelectionDependentActions();
    }

    /**
     * Builds an embedded view owned by another panel. It runs the main constructor with no user
     * settings, applies the given properties, turns detaching off and keeps the window for the
     * handler's init.
     */
    public ViewPanel(Window win0,
                     MolPanel owner,
                     int dim,
                     Properties properties) {
        this(owner, dim, (UserSettings) null);
        setProperties(properties);
        setDetachable(false);
        molFrame0 = win0;
        selected = -1;
        updateSelectionDependentActions();
    }

    /**
     * Get the supporting component for the table view.
     */
    public TableSupport getTableSupport() {
        // Created by TableSupportCreator on first request and reused afterwards.
        if (tableSupport == null) {
            tableSupport = TableSupportCreator.create(this);
        }
        return tableSupport;
    }
    private TableSupport tableSupport;

    public String getAppletInfo() {
        return "MarvinView " + mver + ", (C) 1998-2011 Example Corp.";
    }

    public String getProgName() {
        return "MarvinView";
    }

    public String getAboutPath() {
        return "";
    }

    public String getHelpSetLocation() {
        return "help/view_set.hs";
    }

    protected String getHelpPropertyName() {
        return "viewHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "viewQuickHelp";
    }

    /**
     * Rebuilds the panel from its parameters. It removes the components and action groups, resets
     * the defaults, parses each parameter, then creates or reuses the view handler and lays out
     * the visible cells. A malformed number or color makes the parse call throw, and the exception
     * leaves through the declared Throwable.
     */
    protected void molInit() throws Throwable {
        removeAll();
        cleanupActionGroups();
        super.molInit();
        // An animator that is already loaded is told to reinitialize before the new parameters
        // apply.
        if (animator != null)
            animator.modfunc("init");

        // Defaults used unless a parameter overrides them: no row count, one column, scale 26.4.
        rows = 0;
        cols = 1;
        winScale = 26.4;

        String val;
        // molbg is parsed only when it starts with '#'. Example: "#ffffff,0:#ff0000,3:#00ff00"
        // drops "#ffffff", then maps cell 0 to red and cell 3 to green in molbgMap.
        if ((val = (String) getParameter("molbg")) != null && val.length() != 0 &&
            val.charAt(0) == '#') {
            int idx;
            // Only the entries after the first comma feed molbgMap; without a comma the whole
            // value is tokenized.
            if ((idx = val.indexOf(',')) >= 0)
                val = val.substring(idx + 1);
            StringTokenizer st = new StringTokenizer(val, ",");
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                idx = t.indexOf(':');
                // Entries without a colon are skipped, but a non-numeric index or an undecodable
                // color throws out of molInit.
                if (idx < 0)
                    continue;
                int key = Integer.parseInt(t.substring(0, idx));
                Color c = Color.decode(t.substring(idx + 1));
                if (molbgMap == null)
                    molbgMap = new HashMap<Integer/*cellIndex*/, Color/*background*/>();
                molbgMap.put(new Integer(key), c);
            }
        }

        // Numbers are parsed with Double.valueOf and Integer.parseInt, so one malformed value
        // aborts the rest of molInit.
        if ((val = (String) getParameter("winScale|mag")) != null)
            winScale = Double.valueOf(val).doubleValue();
        if ((val = (String) getParameter("tabScale")) != null)
            tabScale = Double.valueOf(val).doubleValue();
        if ((val = (String) getParameter("autoTabScale")) != null)
            autoTabScale = isTrue(val);
        if ((val = (String) getParameter("rows")) != null)
            rows = Integer.parseInt(val);
        if ((val = (String) getParameter("cols")) != null)
            cols = Integer.parseInt(val);
        if ((val = (String) getParameter("border")) != null)
            setBorderWidth(Integer.parseInt(val));
        // Border and background colors are decoded only when the value starts with '#'; other
        // values are ignored without a message.
        if ((val = (String) getParameter("borderColor")) != null && val.length() != 0 &&
            val.charAt(0) == '#')
            setBorderColor(Color.decode(val));
        if ((val = (String) getParameter("selectable")) != null)
            selectable = Boolean.valueOf(val).booleanValue();
        // setEditable also enables the edit-structure action when the value is positive and fires
        // an editable property change.
        if ((val = (String) getParameter("editable")) != null)
            setEditable(Integer.parseInt(val));
        if ((val = (String) getParameter("importEnabled")) != null) {
            importEnabled = Boolean.valueOf(val).booleanValue();
            getCommonActions().getPasteAction().setEnabled(importEnabled);
        }
        if ((val = (String) getParameter("draggable")) != null)
            setDraggable(Boolean.valueOf(val).booleanValue());
        if ((val = (String) getParameter("selectedIndex")) != null) {
            setSelectedCellIndex(Integer.parseInt(val));
        }
       
        // Reset here so that a re-init without animSync does not keep an earlier true value.
        animSynchronized = false;
        if ((val = (String) getParameter("animSync")) != null)
            animSynchronized = Boolean.valueOf(val).booleanValue();
        if ((val = (String) getParameter("background|bgcolor")) != null && val.length() != 0 &&
            val.charAt(0) == '#') 
            setBackground(Color.decode(val));
        // transferButtonVisible parameter defaults to true
        if (getParameter("transferButtonVisible") == null) {
            // Stored as true when absent, so later reads of transferButtonVisible see the default.
            changeProperty("transferButtonVisible", "true");
        }
        // Both setters also write the chosen value into the user settings, so the parameter or the
        // default becomes the saved preference.
        if ((val = (String) getParameter("viewCarbonVisibility")) != null)
            setCarbonVisibility(val);
        else
            setCarbonVisibility(getDefaultCarbonVisibility());
            
        if ((val = (String) getParameter("viewLigandOrderVisibility")) != null)
            setLigandOrderVisibility(val);
        else
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        
        
        // Help pages are resolved against the applet's code base; outside an applet the inherited
        // help URLs stay unchanged.
        if (applet != null) {
            URL cb = applet.getCodeBase();
            defaultHelpURL = new URL(cb, "help/view/view-index.html");
            defaultQuickHelpURL = new URL(cb, "help/view/view.html");
        }
        // INITIALIZE THE DEFAULT VIEW HANDLER AND ITS INTERNAL STORAGE
        String handlerName = null, defaultHandlerName = "GridBagView", handlerArgs = null;
        // The value is split at the first colon into handler name and arguments; for example
        // "X:abc" gives name X with arguments "abc". Without the parameter the GridBagView handler
        // is used with no arguments.
        if ((val = (String) getParameter("viewHandler")) != null) {
            int idx;
            if ((idx = val.indexOf(':')) >= 0) {
                handlerArgs = val.substring(idx + 1);
                handlerName = val.substring(0, idx);
            } else
                handlerName = val;
        } else
            handlerName = defaultHandlerName;
        // An existing handler hands over its storage, scheduler and end record index and is
        // destructed. A new one is loaded only if none existed or the viewHandler parameter
        // differs from its getNameAndArgs(); otherwise the same instance is initialized again
        // below.
        boolean newUid = true;
        MDocStorage viewStorage = null;
        SequentialScheduler sc = null;
        int maxRecordIndex = Integer.MAX_VALUE;
        if (viewHandler != null) {
            viewStorage = viewHandler.getStorage();
            RecordFetcher rf = viewHandler.getRecordFetcher();
            sc = rf.getScheduler();
            maxRecordIndex = rf.getEndRecordIndex();
            viewHandler.destruct();
            newUid = (val != null && !val.equals(viewHandler.getNameAndArgs()));
        }
        if (newUid) {
            // On the first load the storage starts empty, the scheduler is null and the end record
            // index is Integer.MAX_VALUE.
            if (viewStorage == null)
        	viewStorage = new MDocStorage(0);
            // The class is resolved from "view.swing." plus the handler name and receives the
            // args, storage, scheduler and maximum record index whose types are listed alongside.
            viewHandler = (ViewHandler) MarvinModule.load("view.swing." + handlerName,
            	    new Class[] { String.class,
            	                  MDocStorage.class,
            	                  SequentialScheduler.class,
            	                  Integer.TYPE },
            	    new Object[] { handlerArgs,
            	                   viewStorage,
            	                   sc,
            	                   new Integer(maxRecordIndex) },
            	    this);
        }
        viewHandler.init(this, molFrame0);
        // Arms the one-time start of the parameter loaders in startstop.
        startLoad = true;
        if ((val = getParameter("detachable")) != null) {
            setDetachable(Boolean.valueOf(val).booleanValue());
        }
        // Only in applet mode, and only when listenmouseevent is true, does the applet receive the
        // mouse events of canvas 0.
        if ((val = (String) getParameter("listenmouseevent")) != null && applet != null && isTrue(val)) {
            getCanvas(0).addMouseListener((MouseListener) applet);
        }
        // spin applies to index -1, while spinN and scriptN apply to records 0 through numRecs-1.
        // The plain script parameter sets record 0 only when no script0 was given.
        int numRecs = viewHandler.getNumRecords();
        if ((val = (String) getParameter("spin")) != null)
            setSpin(-1, readSpin(val));
        if (numRecs > 0) {
            for (int i = 0; i < numRecs; ++i) {
                if ((val = (String) getParameter("spin" + i)) != null)
                    setSpin(i, readSpin(val));
                if ((val = (String) getParameter("script" + i)) != null)
                    setScript(i, val);
            }
            if ((rasmolScripts == null || rasmolScripts[0] == null)
                    && (val = (String) getParameter("script")) != null)
                setScript(0, val);	// script of the first record
        }
       
        // Any ArrayIndexOutOfBoundsException here ends molInit before the dispopts sync; only the
        // one whose message is "512" is reported, with the layout limitation explained.
        try {
            visibleCells(true);
        } catch(ArrayIndexOutOfBoundsException e) {
            if (e.getMessage().equals("512"))
                getErrorDisplay().error("Cannot display molecule cell(s) due to a limitation in the Java class library.\n" +
                                        "The number of cells or data fields is probably too large for the GridBagLayout class to handle.\n", e);
            return;
        }
        // ensure a consistent dispopt state
        fireDispoptsChange(0);
        // Save actions depend on the record count, which the new handler may have changed.
        updateSaveAsMenu();
    }
    
    /**
     * The view hides R-group definitions unless a setting turns them on.
     */
    protected boolean getDefaultRgroupVisibility() {
        return false;
    }
    
    /**
     * Left empty so the inherited read-enable logic leaves the paste action alone; its state
     * follows importEnabled instead.
     */
    protected void checkReadEnableActions(boolean myPasteEnable) {
        
    }

    ///////////////////////////////////////////////////////////////////////////
    //* MOLECULE EVENT AND OR COMPONENT HANDLING
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Reads the <tt>mol</tt> parameter, creates the array
     * {@link #molStrings} and nullifies the arrays
     * {@link #moleculeSelections}, {@link #rasmolScripts} and
     * {@link #rasmolScripters}.
     * @param maxMols maximum number of molecules to display
     * @param ignore The parameter is not used.
     */
    public void initMolArrays(int maxMols, int ignore) {
        molString = (String) getParameter("mol");
        molStrings = new String[maxMols];
        moleculeSelections = null;
        rasmolScripts = null;
        rasmolScripters = null;
    }

    /**
     * Applies the per-record selection and set parameters to the storage. For record 2 and set 5
     * it reads selection2, then set2.5|atomSet2.5 and bondSet2.5. Set numbers run from 0 to 63, so
     * 64 atom and 64 bond set names are probed per record.
     */
    public void setAtomAndBondSets(int record) {
        MDocStorage s = viewHandler.getStorage();
        String val;
        if ((val = (String) getParameter("selection" + record)) != null)
            s.setSelectedAtoms(record, null, val);
        for (int i = 0; i <= 63;++i) {
            String key = String.valueOf(record) + "." + i;
            String p = "set" + key + "|" + "atomSet" + key;
            if ((val = (String) getParameter(p)) != null)
                s.setAtomSetSeq(record, null, val, i);
        }
        for (int i = 0; i <= 63;++i) {
            String key = String.valueOf(record) + "." + i;
            String p = "bondSet" + key;
            if ((val = (String) getParameter(p)) != null)
                s.setBondSetSeq(record, null, val, i);
        }
    }

    /**
     * (Re)start processing.
     * At the first start, the loaders of the molecule strings
     * given by the parameters are started.
     * @param stop TRUE if stop processing
     */
    public void startstop(boolean stop) {
        // The fields are copied to locals and cleared before loading starts, so a later startstop
        // cannot start the same loaders a second time.
        String[] molStrings = this.molStrings;
        String molString = this.molString;
        Vector[] rasmolScripts = this.rasmolScripts;
        if (startLoad && !stop && molStrings != null) {
            this.molStrings = null;
            this.molString = null;
            // The record count becomes the number of strings when there are more strings than
            // records or any string is non-null. Example: 3 records with strings {null, null}
            // keeps 3 records.
            if (molStrings.length > viewHandler.getNumRecords() || !isEmpty(molStrings)) {
        	viewHandler.setNumRecords(molStrings.length);
            }
            // With a single mol parameter, every record is first set to null and then gets its own
            // selection and set parameters before the loader runs.
            if (molString != null) {
        	MDocStorage s = viewHandler.getStorage();
        	s.fillWithNulls();
        	for (int i = 0; i < s.getSize(); i++) {
		    setAtomAndBondSets(i);
        	}
            }
            // Each non-null string loads with its record index as loader id; isScript is true for
            // records that setScript marked with a script vector.
            for (int i = 0; i < molStrings.length; ++i) {
                boolean isScript = rasmolScripts != null && rasmolScripts[i] != null;
                String str;
                if ((str = molStrings[i]) != null) {
                    startLoader(str, null, i, isScript);
                }
            }
            // Loader id -1 makes molLoaderFinished distribute the molecules over the empty
            // records; the script flag comes from record 0.
            if (molString != null) {	// a single fixed mol was set
                startLoader(molString, null, -1L,
                	    rasmolScripts != null && rasmolScripts.length != 0 && rasmolScripts[0] != null);
            }

            startLoad = false;
        }
        // Runs after the loader start so the parent sees the loaders; the sketch bridge is told
        // the stop state, and stopping also drops jscripter.
        super.startstop(stop);
        if (skbridge != null)
            skbridge.callback("setStopped", Boolean.valueOf(stop));
        if (stop)
            jscripter = null;
    }

    /**
     * True when every element is null, which includes an array of length 0.
     */
    private static boolean isEmpty(String[] strs) {
        boolean e = true;
        for (int i = 0; i < strs.length; i++)
            e &= strs[i] == null;
        return e;
    }

    public boolean isDetachable() {
        return detachable;
    }

    /**
     * Fires with the old and new values and forwards the flag to the handler, so a handler must
     * already exist.
     */
    public void setDetachable(boolean detachable) {
	Object o = new Boolean(this.detachable);
        this.detachable = detachable;
        viewHandler.setDetachable(detachable);
        changeListeners.firePropertyChange("detachable", o, new Boolean(detachable));
    }

    /**
     * Sets the window mode of the view handler.
     * @param mode the window mode
     * @param val the cell index or other value belonging to the mode
     */
    public void setWinmode(int mode, int val) {
        viewHandler.setWinmode(mode, val);
    }

    //* MouseListener interface *//
    public void mouseEntered(MouseEvent e) { /* ignored */ }

    public void mouseExited(MouseEvent e) { /* ignored */ }

    public void mousePressed(MouseEvent e) {
        if (!isEnabled())
            return;
    }

    public void mouseClicked(MouseEvent e) { /* ignored */
    }

    /**
     * Releases over a MolButton are passed to the handler; all releases are ignored while the
     * panel is disabled.
     */
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled())
            return;
        if (e.getSource() instanceof MolButton) {
            MolButton mb = (MolButton) e.getSource();
            viewHandler.mouseReleasedOver(mb);
        }
    }

    //* KeyListener interface *//
    public void keyReleased(KeyEvent e) {
    }

    /**
     * The panel is registered as its own key listener in the constructor, but keys are handled
     * through the navigation actions, so these methods do nothing.
     */
    public void keyPressed(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    //##* PUBLIC ACTION METHODS ACCESSED FROM APPLICATIONS *//

    /**
     * Opens MarvinSpace.
     */
    public void doOpenMSpace() {
        // Every failure while opening, including exceptions returned by the viewer module, ends in
        // one error message.
        try {
            openMSpace();
        } catch (Throwable t) {
            getErrorDisplay().error("Error opening MarvinSpace", t);
        }
    }

    /**
     * Opens the source editor for the resolved cell's document and painter. With no selection and
     * exactly one molecule, cell 0 is used; a cell without a primary molecule shows the
     * no-selection message.
     */
    public void doSource() {
        int li = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (li < 0 && getMolCount() == 1) {
            li = 0;
            doc = getDocument(0);
        }
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        if (li >= 0 && m != null) {
            MolPainter mp = getPainter(li);
            editSource(doc, li, mp);
        } else
            showNoCellSelectedError();
    }

    /**
     * The default copy method.
     */
    public void doCopy() {
        // The "default" format lets the clipboard code choose; doCopySMILES and doCopyAs pass
        // "smiles" and "dialog".
        doCopy("default");
    }

    public void doCut() {
    }

    public void doCopySMILES() {
        doCopy("smiles");
    }

    public void doCopyAs() {
        doCopy("dialog");
    }

    /**
     * Copies the selected document to the clipboard in the given format;
     * "dialog" lets the user choose the format.
     */
    private void doCopy(String format) {
        // Copies with the painter of the resolved cell and does nothing when no document resolves.
        // A SecurityException from the clipboard becomes a firewall error, and the hourglass is
        // ended on every path.
        MDocument doc;
        int li = getSelectedCellIndex();
        doc = getSelectedDocument();
        if (li < 0 && getMolCount() == 1) {
            li = 0;
            doc = getDocument(0);
        }
        if (doc != null) {
            beginHourglass();
            try {
                setMClipboardMol(doc, viewHandler.getMolPainter(li), format);
            } catch (java.lang.SecurityException se) {
                getErrorDisplay().firewallError(se, null);
            } finally {
                endHourglass();
            }
        }
    }

    /**
     * The clipboard molecule replaces the resolved cell's content through molLoaded, then every
     * paste listener receives its document with the same index. Nothing happens without a cell or
     * a clipboard molecule.
     */
    public void doPaste() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
	
        if (li >= 0) {
            beginHourglass();
            try {
                Molecule m = getMClipboardMol();
                if (m != null) {
                    Molecule[] m1 = new Molecule[1];
                    m1[0] = m;
                    molLoaded(m1, li);
                    MDocument[] doc1 = new MDocument[1];
                    doc1[0] = m.getDocument();
		    for (int i = 0; i < pasteListeners.size(); i++) {
		        ((MDocPasteListener)pasteListeners.get(i)).mdocsPasted(doc1, li);
		    }
                }
            } catch (java.lang.SecurityException se) {
                getErrorDisplay().firewallError(se, null);
            } finally {
                endHourglass();
            }
        }
    }

    /**
     * Stays null until the first doFind loads the find module.
     */
    public Object getFindTextAsObject() {
        return findTextModule;
    }

    /**
     * The find module is loaded once, given the view handler, and watched for its word property;
     * each call then shows it over the window that holds this panel.
     */
    private void doFind() {
        CallbackIface ft = findTextModule;
        if (ft == null) {
            findTextModule = ft = (CallbackIface) MarvinModule.load("view.swing.FindText", this);
            ft.callback("setViewHandler", viewHandler);
            ft.callback("addPropertyChangeListener", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String name = e.getPropertyName();
                    Object newValue = e.getNewValue();
                    // A non-empty word enables find-again, and the text cells are repainted each
                    // time the word changes.
                    if (name.equals("word")) {
                        getFindAgainAction().setEnabled(!newValue.equals(""));
                        viewHandler.repaintText();
                    }
                }
            });
        }
        ft.callback("show", SwingUtilities.getWindowAncestor(this));
    }

    /**
     * Before the first search there is no module, so find-again opens the find dialog instead.
     */
    private void doFindAgain() {
        CallbackIface ft = findTextModule;
        if (ft == null)
            doFind();
        else
            ft.callback("findAgain", null);
    }

    /**
     * Aromatizes the molecule in the selected cell, or all molecules
     * if no cell is selected.
     */
    public void doAromatize(boolean strict) {
        aromatize(strict);
    }

    /**
     * Index -1 aromatizes every record and refreshes all visible cells; any other index changes
     * only that cell's record and field. reason[0] receives the storage's refusal message, which
     * is then shown as a warning.
     */
    private void aromatize(boolean strict) {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        beginHourglass();
        try {
            String[] reason = new String[1];
            MDocStorage s = viewHandler.getStorage();
            boolean aromatized;
            if (li == -1) {
                aromatized = s.aromatizeAll(strict, getUserSettings().getAromatizeMethod(), reason);
                if (aromatized)
                    visibleCells(true);
            } else {
                aromatized = s.aromatize(viewHandler.recordIndexFromMolCellIndex(li),
                                         viewHandler.fieldKeyFromMolCellIndex(li),
                                         strict,
                                         getUserSettings().getAromatizeMethod(),
                                         reason);
                // Only a cell that is on screen (visible index not -1) has its canvas refreshed.
                if (aromatized && getVisibleCellIndex(li) != -1)
                    viewHandler.setVisibleCell(li);
            }
            if (aromatized)
                viewHandler.repaintMolComponent(li);
            if (reason[0] != null)
                JOptionPane.showMessageDialog(this, reason[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
        } catch (java.lang.SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Cleans the molecule in the given cell in the given dimension,
     * or all molecules if the cell index is -1.
     * @return <b>true</b> if not cancelled, else <b>false</b>.
     */
    boolean clean0(int li, int dim, boolean progressMonitor) {
        // A progress dialog appears only for a single-cell clean and only when requested, so for
        // index -1 the result is always true. The storage reports a refusal through reason[0].
        boolean cancelled = false;
        if (li < 0 && getMolCount() == 1)
            li = 0;
        beginHourglass();
        try {
            String[] reason = new String[1];
            MDocStorage s = viewHandler.getStorage();
            String opts = getCleanOpts(dim);
            boolean cleaned;
            if (li == -1) {
                cleaned = s.cleanAll(dim, opts, null, reason);
                if (cleaned)
                    visibleCells(true);
            } else {
                int recordIndex = viewHandler.recordIndexFromMolCellIndex(li);
                String fieldKey = viewHandler.fieldKeyFromMolCellIndex(li);
                MProgressMonitor progressMnr;
                if (progressMonitor)
                    progressMnr = new MDialogProgressMonitor(this, "Cleaning...");
                else
                    progressMnr = null;	
                cleaned = s.clean(recordIndex, fieldKey, dim, opts, progressMnr, reason);
                if (cleaned && getVisibleCellIndex(li) != -1) {
                    // After a clean, the new document center goes through the setCenter command so
                    // the cell recenters. A record that is no longer available is reported instead
                    // of propagated.
                    try {
		        execRasmolCommand("setCenter", li, s.getDoc(recordIndex,fieldKey).calcCenter());
                        viewHandler.setVisibleCell(li);
	            } catch (MDocStorage.RecordUnavailableException rue) {
	                getErrorDisplay().error("Cannot clean molecule in non-existent record", rue);
                    } catch (IOException ioe) {
	                getErrorDisplay().error("Cannot clean molecule in non-existent record", ioe);
                    }
                }
                // Cancellation is read from the progress dialog after the clean has returned.
                cancelled = progressMnr != null && progressMnr.isCanceled();
            }
            if (cleaned)
                viewHandler.repaintMolComponent(li);
            if (reason[0] != null)
                JOptionPane.showMessageDialog(this, reason[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
        } catch (java.lang.SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
        return !cancelled;
    }

    /**
     * Regenerates bonds in the resolved cell; with no cell it shows the no-selection message.
     */
    public void doRegenBonds() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        if (li >= 0)
            regenBonds(li);
        else
            showNoCellSelectedError();
    }

    /**
     * strict chooses the operation name, which hydrogenize maps back to a flag; an unresolved cell
     * (-1) applies it to all records.
     */
    public void doHydrogenize(boolean strict) {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        beginHourglass();
        String operation = strict ? "hydrogenize" : "dehydrogenize";
        try {
            hydrogenize(operation, li);
        } catch (java.lang.SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * The argument is not read; expand and contract differ only in the flag they pass, false and
     * true.
     */
    public void doExpandSgroup(Object expandOnly) {
        doContractOrExpandSgroup(false);
    }

    public void doContractSgroup(Object contractOnly) {
        doContractOrExpandSgroup(true);
    }

    private void doContractOrExpandSgroup(boolean contract) {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        contractOrExpandSgroups(contract, li);
    }

    /**
     * Index -1 works on every record and refreshes all visible cells; otherwise only the given
     * cell's record and field change.
     */
    private void contractOrExpandSgroups(boolean contract, int cellIndex) {
        MDocStorage s = viewHandler.getStorage();
        boolean contractedOrExpandedAny;
        if (cellIndex == -1) {
            contractedOrExpandedAny = s.contractOrExpandSgroupsAll(contract);
            if (contractedOrExpandedAny) {
                visibleCells(true);
            }
        } else {
            contractedOrExpandedAny = s.contractOrExpandSgroups(viewHandler.recordIndexFromMolCellIndex(cellIndex),
                    viewHandler.fieldKeyFromMolCellIndex(cellIndex), contract);
            if (contractedOrExpandedAny && getVisibleCellIndex(cellIndex) != -1) {
                viewHandler.setVisibleCell(cellIndex);
            }
        }
        if (contractedOrExpandedAny) {
            viewHandler.repaintMolComponent(cellIndex);
        }
    }

    /**
     * Resolves the cell, using cell 0 for a single molecule, then hands it to the inherited
     * cleanActionPerformed with the requested dimension.
     */
    public void doClean(int dim) {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        cleanActionPerformed(dim, li);
    }

    /**
     * Unlike most commands, this reports a missing cell through the error display with a synthetic
     * exception.
     */
    public void doClean2dWedgeBonds() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        if (li < 0) {
            getErrorDisplay().error("No selected cell", new Exception("No selected cell"));
        } else {
            clean2dWedgeBonds(li, getDocument(li).getPrimaryMolecule());
        }
    }

    /**
     * Shows the conformers created based on the selected molecule in a new window. 
     * @param li the index of the molecule which should be shown
     * @param src the molecule whose conformers are shown
     */
    protected void showConformers(int li, Molecule src) {
        // Loads the conformer module with the cell index, the source molecule, this panel and the
        // error display, then starts it with modfunc(null). Each loading failure type is reported
        // on its own.
        try {
            MarvinModule mmod = (MarvinModule) MarvinModule.load("view.swing.ShowConformers",
                    new Class[] { int.class,
                                  Molecule.class,
                                  MolPanel.class,
                                  ErrorDisplay.class},
                    new Object[] { Integer.valueOf(li),
                                   src,
                                   this,
                                   errorDisplay},
                    this);
            mmod.modfunc(null);
        } catch (ClassNotFoundException cnfe) {
            errorDisplay.error(cnfe);
        } catch (NoSuchMethodException nsme) {
            errorDisplay.error(nsme);
        } catch (InstantiationException ie) {
            errorDisplay.error(ie);
        } catch (IllegalAccessException iae) {
            errorDisplay.error(iae);
        } catch (InvocationTargetException ite) {
            errorDisplay.error(ite);
        }
    }
    
    /**
     * Warns instead of failing when no cell resolves or the cell has no primary molecule.
     */
    public void doClean3dSelConf() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        if (li < 0) {
            getErrorDisplay().warning("No selected cell.", null);
        } else {
            MDocument doc = getDocument(li);
            Molecule m = null;
            if (doc != null)
            	m = doc.getPrimaryMolecule();
            if (m != null)
                clean3dSelConf(li, m);
            else
                getErrorDisplay().warning("No molecule.", null);
        }
    }

    /**
     * With no selection, every cell that has a canvas is reset, which also covers the
     * single-molecule case; otherwise only the selected cell is reset.
     */
    public void doResetView() {
        int li = getSelectedCellIndex();
        if (li < 0) {
            int molCount = getMolCount();
            for (int i = 0; i < molCount; i++) {
                ViewCanvas vc = getCanvas(i);
                if (vc != null) {
                    vc.resetView();
                }
            }
        } else {
            ViewCanvas vc;
            if (li >= 0)
                vc = getCanvas(li);
            else
                vc = null;
            if (vc != null)
                vc.resetView();
        }
    }

    /**
     * Opens the sketcher for the resolved cell, or shows the no-selection message.
     */
    public void doMsketch() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        if (li >= 0)
            launchSketcher(li);
        else
            showNoCellSelectedError();
    }

    /**
     * Start passes the cell index and stop passes -li-1 (cell 2 gives "-3"), so cell 0 stops as -1
     * instead of 0. Nothing is sent when the state already matches, and the animation menu is
     * refreshed afterwards.
     */
    public void doStartrot(boolean start) {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        boolean isAnimated = false;
        if (li >= 0)
            isAnimated = isAnimated(li);
        if (start && !isAnimated) {
            if (li >= 0)
                animate(String.valueOf(li));
            else
                showNoCellSelectedError();
        } else if (!start && isAnimated) {
            if (li >= 0)
                animate(String.valueOf(-li - 1));
            else
                showNoCellSelectedError();
        }
        if (li >= 0) {
            setAnimated(li, getAnimLength(li));
        }
    }

    /**
     * Stops the cell's animation with the -li-1 encoding, then rewinds its canvas when one exists.
     */
    public void doRewind() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        animate(String.valueOf(-li - 1));
        ViewCanvas vc;
        if (li >= 0)
            vc = getCanvas(li);
        else
            vc = null;
        if (vc != null)
            vc.rewind();
    }

    /**
     * Sends [index, "quantSpin"] to the animator, but only for an animated cell once the animator
     * is loaded.
     */
    public void doQuantSpin() {
        int li = getSelectedCellIndex();
        if (li < 0 && getMolCount() == 1)
            li = 0;
        MarvinModule anim = animator;
        if (li >= 0 && isAnimated(li) && anim != null) {
            Object[] anParams = new Object[2];
            anParams[0] = new Integer(li);
            anParams[1] = "quantSpin";
            anim.modfunc(anParams);
        }
    }
    
    
    /**
     * Asks the user for the print device.
     * @return the index of the chosen device
     */
    private int selectPrintDevice() {
    	// Returns the index of the chosen label: 0 print, 1 PDF, 2 preview; generalPrint ignores
    	// any other value.
    	String title = "Print Device";
    	String options[] = new String[] {"Print", "Print to PDF", "Print Preview"};
    	return MessagePanel.showOptionDialog(this, title, title, options, options[0]);
    }
    
    /**
     * Prints with the print control module of the given device.
     * @param device 0: printer, 1: PDF, 2: print preview
     * @param printType the print type passed to the print control
     */
    private void generalPrint(int device, int printType) {
    	
    	Object printControl = null;
    	
    	// instantiate a print control module
    	String moduleName; 
    	// The device index picks one print control class by name; any other device returns without
    	// printing.
    	if (device == 0) // Print2Device
    	    moduleName = "beldetia.marvin.modules.print.Print2Device";
    	else if (device == 1) // Print2PDF
    	    moduleName = "beldetia.marvin.modules.print.Print2Pdf";
    	else if (device == 2) { // Print preview
    	    moduleName = "beldetia.marvin.modules.print.PrintPreview";
    	}
    	else
    	    return;
    	
    	try {
    	    // Content and settings must be set before doPrint. On the event dispatch thread,
    	    // doPrint runs on a new thread so the interface stays responsive during printing.
    	    printControl = (PrintControl) Class.forName(moduleName).newInstance();
    	    ((PrintControl) printControl).setContent(this);
    	    ((PrintControl) printControl).initSettings(printType);
    	    if (SwingUtilities.isEventDispatchThread()) {
    	        PrintControl pControl = (PrintControl) printControl;
    	        Runnable printTask = new Runnable() {
        	    public void run() {
        	        pControl.doPrint();
        	    }
    	        };
    	        (new Thread(printTask)).start();
    	    }
    	    else
    	        ((PrintControl) printControl).doPrint();
	} catch (ClassNotFoundException cnfe) {
    		getErrorDisplay().error("Cannot find " + moduleName, cnfe);
	} catch (IllegalAccessException iae) {
    		getErrorDisplay().error("Cannot instantiate " + moduleName, iae);
	} catch (InstantiationException ie) {
    		getErrorDisplay().error("Cannot instantiate " + moduleName, ie);
	} catch (CancelPrintException cpe) {
		// A cancelled print job is only logged to standard error.
		System.err.println("interrupted printing:" + cpe.getMessage());
    	}
    }
    
    /**
     * The print type passed on is 2 for all records, 1 for the visible cells and 0 for the current
     * cell; each entry point first asks for the device.
     */
    public void doPrintAll() {
    	int device = selectPrintDevice();
    	generalPrint(device, 2);
    }
    
    public void doPrintVisible() {
    	int device = selectPrintDevice();
    	generalPrint(device, 1);
    }
    
    public void doPrintCell() {
    	int device = selectPrintDevice();
    	generalPrint(device, 0);
    }
    
    public void doSaveAll() {
        doSave("saveAll", true);
    }

    public void doSaveSelected() {
        doSave("saveSelected", false);
    }

    /**
     * Resolves the cell and its canvas. A selected save without a canvas becomes saveMore, and
     * with the R-group display bit off only the root structure is written.
     */
    private void doSave(String saveAct, boolean isAll) {
        int li = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (li < 0 && getMolCount() == 1) {
            li = 0;
            doc = getDocument(0);
        }
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        ViewCanvas vc;
        if (li >= 0)
            vc = getCanvas(li);
        else
            vc = null;
        if (vc == null && saveAct.equals("saveSelected")) { // no canvas for the selected cell
            saveAct = "saveMore";
        }
        // without enabled R-groups only the root structure is saved
        if ((painterCommon.getDispopts() & 0x4000000) == 0 && m instanceof RgMoleculeGraphIface) {
            m = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }
        // Only a selected cell with a canvas uses the saveAs path with its painter; every other
        // case goes through saveMolfile without a painter.
        if (saveAct.equals("saveSelected")) {
            saveMolfile(null, null, "saveAs", m, vc.getPainter(), true, true, isAll);
        } else {
            saveMolfile(null, null, saveAct, m, null, true, true, isAll);
        }
    }

    
    /**
     * Enabling does nothing here; disabling stops the spin of the resolved cell when it is
     * animated and the animator exists.
     */
    public void doSetDragToSpin(boolean enabled) {
        if (!enabled) {
            int li = getSelectedCellIndex();
            if (li < 0 && getMolCount() == 1)
                    li = 0;
            MarvinModule anim = animator;
            if (li >= 0 && isAnimated(li) && anim != null) {
                Object[] anParams = new Object[2];
                anParams[0] = new Integer(li);
                anParams[1] = "stopSpin";
                anim.modfunc(anParams);
            }
        }
    }

    /**
     * Fits page width.
     */
    public void doFitPageWidth() {
        // The page-fit and page-turn commands act only on an explicitly selected cell with a
        // canvas; there is no single-molecule fallback.
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null) {
            	vc.fitPageWidth();
            	vc.repaint();
            }
        }
    }

    /**
     * Fits page height.
     */
    public void doFitPageHeight() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null) {
            	vc.fitPageHeight();
            	vc.repaint();
            }
        }
    }

    public void doFitPage() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null) {
        	vc.fitPage();
        	vc.repaint();
            }
        }
    }

    public void doPreviousPage() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null)
        	vc.previousPage();
        }
    }

    public void doNextPage() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null)
        	vc.nextPage();
        }
    }

    public void doFirstPage() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null)
        	vc.firstPage();
        }
    }

    public void doLastPage() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            if (vc != null)
        	vc.lastPage();
        }
    }

    /**
     * The page dialog module gets the canvas's document, this panel and the canvas before it is
     * shown; without a selection nothing happens.
     */
    public void doGoToPageFromMenu() {
        int li = getSelectedCellIndex();
        if (li >= 0) {
            ViewCanvas vc = getCanvas(li);
            CallbackIface intdialog = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);
            if (intdialog != null) {
                intdialog.callback("setDocument", vc.getDocument());
                intdialog.callback("setViewPanel", this);
                intdialog.callback("setViewCanvas", vc);
                intdialog.callback("show", null);
            }
        }
    }

    public void doGoToPage() {
    }

    /**
     * The file chooser must be confirmed before the canvas saves its image; an empty or missing
     * molecule shows the no-selection message.
     */
    public void doSaveImage() {
        int li = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (li < 0 && getMolCount() == 1) {
            li = 0;
            doc = getDocument(0);
        }
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        ViewCanvas vc;
        if (li >= 0)
            vc = getCanvas(li);
        else
            vc = null;
        if (m != null && !m.isEmpty()) {
            if (showSaveImageFileChooser(3))
            	vc.saveImage();
        } else
            showNoCellSelectedError();
    }

    /**
     * Processes an action event.
     */
    public void actionPerformed(ActionEvent e) {
        // Events without a command are ignored. clean2d- and clean3d- prefixes clean in that
        // dimension, and plugin_ commands go to the plugin handler and return early. The vk
        // commands from navigationActions become handler key presses, and any other command is
        // left unhandled here.
        Object s = e.getSource();
        String cmd = e.getActionCommand();
        if (cmd == null)
            return;
        int li = getSelectedCellIndex();
        int c = viewHandler.getNumMoleculesInRecord();
        // c0: the number of the column in the table, counting from 0.
        int c0 = li - (li / c) * c;
        MDocument doc = getSelectedDocument();
        if (li < 0 && getMolCount() == 1) {
            li = 0;
            c0 = 0;
            doc = getDocument(0);
        }
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        ViewCanvas vc;
        if (li >= 0)
            vc = getCanvas(li);
        else
            vc = null;
        if (cmd.startsWith("clean2d-")) {
            cleanActionPerformed(2, li);
        } else if (cmd.startsWith("clean3d-")) {
            cleanActionPerformed(3, li);
        } else if (cmd.startsWith("plugin_")) {
            pluginActionPerformed(cmd, li);
            return;
        } else if (cmd.equals("vkDown")) {
            viewHandler.keyPressed(KeyEvent.VK_DOWN);
        } else if (cmd.equals("vkEnd")) {
            viewHandler.keyPressed(KeyEvent.VK_END);
        } else if (cmd.equals("vkEnter")) {
            viewHandler.keyPressed(KeyEvent.VK_ENTER);
        } else if (cmd.equals("vkHome")) {
            viewHandler.keyPressed(KeyEvent.VK_HOME);
        } else if (cmd.equals("vkLeft")) {
            viewHandler.keyPressed(KeyEvent.VK_LEFT);
        } else if (cmd.equals("vkPageDown")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_DOWN);
        } else if (cmd.equals("vkPageUp")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_UP);
        } else if (cmd.equals("vkRight")) {
            viewHandler.keyPressed(KeyEvent.VK_RIGHT);
        } else if (cmd.equals("vkUp")) {
            viewHandler.keyPressed(KeyEvent.VK_UP);
        }
    }

    /**
     * Cycles the navigation mode through 0, 1, 2 and back to 0.
     */
    protected void nextTransformMode() {
        ToggleButtonActionGroup group = getCommonActions().getDispOptsActions().getNavmodeActions();
        group.setSelectedIndex((group.getSelectedIndex() + 1) % 3);
    }

    //////////////////////////////////////////////////////////////////////////////
    //* INTERFACE METHODS for MolContainer protected methods //
    //////////////////////////////////////////////////////////////////////////////
    
    public void updateConformerGrinvCC(Molecule m) {
    	calcConformersUpdateGrinvCC(m);
    }
    
    /**
     * Does nothing until molInit has created a handler.
     */
    protected void repaintMols() {
        if (viewHandler != null)
            viewHandler.repaintMols();
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //* INTERFACE METHODS for the ViewHandlers and others *//
    /////////////////////////////////////////////////////////////////////////////

    public MDocument[] getDocuments() {
        int c, ind = -1;
        MDocument d;
        MDocStorage s = viewHandler.getStorage();
        for (int i = 0; i < viewHandler.getNumRecords(); ++i) {
            d = s.getCachedDoc(i, null);
            if (d != null && !d.isEmpty())
                ind = i;
        }
        MDocument[] res = new MDocument[ind + 1];
        for (int i = 0; i < res.length; i++) {
            res[i] = s.getCachedDoc(i, null);
        }
        return res;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    /**
     * Delegate to {@link ViewHandler#getVisibleRows()}.
     */
    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    /**
     * Delegate to {@link ViewHandler#getVisibleCols()}.
     */
    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }

    /**
     * Delegates to {@link ViewHandler#setVerticalScrollBarMaximum}.
     */
    public void setVerticalScrollBarMaximum(int max) {
        viewHandler.setVerticalScrollBarMaximum(max);
    }

    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }

    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }

    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }

    ///////////////////////////////////////////////////////////////////////
    // property-related methods
    ///////////////////////////////////////////////////////////////////////

    /**
     * Sets the atom size of the molecule painters of all records.
     * @param v new atom size
     */
    public void setAtomsize(double v) {
        // Applies the size to the shared painter settings, then to the painter of each cell i*c+j.
        // Cells without a painter are skipped, and the loop stops early when no handler exists
        // yet.
        super.setAtomsize(v);
        if (viewHandler == null)
            return;
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int c = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < c; j++) {
                MolPainter mp = viewHandler.getMolPainter(i * c + j);
                if (mp != null)
                mp.setAtomSize(v);
            }
        }
    }

    /**
     * Method for setting the atom font.  */
    public void setAtomFont(Font f) {
        // Only the painters' fonts are reset; the new font itself comes from the shared settings
        // that the parent call updated.
        super.setAtomFont(f);
        if (viewHandler == null)
            return;
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int c = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < c; j++) {
                MolPainter mp = viewHandler.getMolPainter(i * c + j);
                if (mp != null)
                    mp.resetFonts();
            }
        }
    }
    
    /**
     * 
     * @param key The name of the data field.
     * @return The font with which the given field should appear in the table view.
     */
    public Font getFieldFont(String key) {
    	// A null key returns the default field font, but an unknown key returns null; there is no
    	// fallback to the default.
    	if (key == null)
    		return defaultFieldFont;
    	return fieldFontMap != null ? (Font) fieldFontMap.get(key) : null;
    }
    
    /**
     * 
     * @param key The name of the data field, or {@code null} if the default
     *    for all fields.
     * @param f The font to set. If {@code null} is given, then the font gets
     *  unset (default is used).
     */
    public void setFieldFont(String key, Font f) {
    	// The map is created lazily, and only for a non-null font; a null font removes that
    	// field's entry, and does nothing when no map exists yet.
    	if (key == null) {
    		defaultFieldFont = f;
    	} else if (fieldFontMap == null) {
    		if (f != null) {
    			fieldFontMap = new HashMap<String, Font>();
    			fieldFontMap.put(key, f);
    		}
    	} else if (f != null) {
    		fieldFontMap.put(key, f);
    	} else {
    		fieldFontMap.remove(key);
    	}
    }

    /**
     * Returns the count of molecules.
     */
    public int getMolCount() {
        // Cells are records times molecules per record; for example 10 records with 2 molecules
        // each give 20.
        int c = viewHandler.getNumMoleculesInRecord();
        return viewHandler.getNumRecords() * c;
    }

    /**
     * Get the duration time of an animation - in number of frames - or
     * zero if there is no such animation.
     */
    public int getAnimLength(int recordIndex) {
        // Despite its name, the argument is an absolute cell index. It returns the movie's frame
        // count, 1 for a static document, and 0 for a negative index, a record beyond the count or
        // a cell without a document.
        if (recordIndex >= 0) {
            int c = viewHandler.getNumMoleculesInRecord();
            int ri = recordIndex / c;
            if (ri >= viewHandler.getNumRecords())
                return 0;
            MDocument doc = viewHandler.getCachedDocument(ri, recordIndex - ri * c);
            if (doc != null) {
                MMoleculeMovie movie = doc.getMoleculeMovie();
                if (movie != null)
                    return movie.getMoleculeCount();
                return 1;
            }
        }
        return 0;
    }
    
    /**
     * Get the number of frames of the spin animation - or
     * zero if there is no such animation. Default: 0
     */
    public int getSpinAnimLength(int recordIndex) 
    {	
    	// Reads the spinAnimLength entry for the index from the animator, or returns 0 before the
    	// animator is loaded.
    	if (animator != null)
    		return ((Integer) animator.getSomething("spinAnimLength" + recordIndex)).intValue();
		
		return 0;
    }
    
    /**
     * The stored column count only grows; shrinking the visible size leaves it unchanged.
     */
    public void setVisibleSize(int rows, int cols) {
        viewHandler.setVisibleSize(rows, cols);
        if (this.cols < cols)
            this.cols = cols;
    }

    /**
     * A null file only refreshes the menu. The menu is always rebuilt on the event dispatch
     * thread.
     */
    public void addRecentFileToUserSettings(File f) {
	if (f != null)
	    userSettings.addToViewRecentFileList(f);
	if (SwingUtilities.isEventDispatchThread()) {
	    updateRecentFileListMenu();
	} else {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    updateRecentFileListMenu(); // is invoked later
		}
	    });
	}
    }

    /**
     * A file is replaced by its parent directory before storing; a directory is stored as it is.
     */
    public void setSaveCwdToUserSettings(File f) {
	if (f != null) {
	    if (f.isFile())
		f = f.getParentFile();
	    userSettings.setViewSaveWorkingDir(f.getAbsolutePath());
	}
    }

    public void setLoadCwdToUserSettings(File f) {
	if (f != null) {
	    if (f.isFile())
		f = f.getParentFile();
	    userSettings.setViewLoadWorkingDir(f.getAbsolutePath());
	}
    }

    public File getLoadCwdFromUserSettings() {
	return userSettings.getViewLoadWorkingDir();
    }

    public File getSaveCwdFromUserSettings() {
	return userSettings.getViewSaveWorkingDir();
    }

    /**
     * Returns default molBg according to the current clean dimension.
     */
    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    /**
     * Dimension 3 reads the 3D background setting and any other value reads the 2D one; without
     * user settings the result is null.
     */
    private Color getDefaultMolbg(int cleanDim) {
        UserSettings settings = getUserSettings();
        if (settings != null)
            return cleanDim == 3 ? settings.getViewMolbg3d() : settings.getViewMolbg2d();
        return null;
    }

    /**
     * Clean dimension 0 updates both the 2D and 3D defaults; 2 or 3 updates only its own.
     */
    public void setDefaultMolbg(Color molbg) {
        UserSettings settings = getUserSettings();
        int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0)
            settings.setViewMolbg3d(molbg);
        if (cleanDim == 2 || cleanDim == 0)
            settings.setViewMolbg2d(molbg);
    }
    
    /**
     * The current background is returned only for the active dimension; any other dimension gets
     * its stored default.
     */
    public Color getMolbg(int cleanDim) {
        return (getCleanDim() == cleanDim) ? getMolbg() : getDefaultMolbg(cleanDim);
    }
            
    /**
     * A per-cell color from the molbg parameter takes precedence; otherwise the dimension rule
     * applies.
     */
    public Color getMolbg(int cleanDim, int cellIdx) {
        if (molbgMap != null) {
            Color c = (Color) molbgMap.get(new Integer(cellIdx));
            if (c != null)
                return c;
        }
        return getMolbg(cleanDim);
    }
    
    
    /**
     * Get the color of a color atom set. If the color atom set
     * has not been explicitly assigned a color, returns the
     * default color.
     * @param setno the color set index
     * @return the color of the atom color set
     */
    public Color getAtomSetColor(int setno) {
	// Uses the palette of cell 0's painter, so a painter for cell 0 must exist.
	MolPainter mp = viewHandler.getMolPainter(0);
	return painterCommon.getAtomSetColor(setno, null, mp.getColors());
    }

    /**
     * Sets the clean dimension and applies the view defaults
     * belonging to it.
     */
    public void setCleanDim(int v) {
        // Dimension 3 loads the 3D background, rendering and navmode from settings; every other
        // value loads the 2D ones.
        super.setCleanDim(v);
        UserSettings settings = getUserSettings();
        Color c;
        String rendering, navmode;
        if (v == 3) {
            c = settings.getViewMolbg3d();
            rendering = settings.getViewRendering3d();
            navmode = settings.getViewNavmode3d();
        } else {
            c = settings.getViewMolbg2d();
            rendering = settings.getViewRendering2d();
            navmode = settings.getViewNavmode2d();
        }
        setMolbg(c);
        setRendering(rendering);
        setNavmode(navmode);
    }

    /**
     * Makes a private call of setColorScheme and saves the value as the new default color scheme
     * @param colorScheme
     */
    public void setColorScheme(String colorScheme) {
    	// Besides applying the scheme, it stores it as the new default and updates the selected
    	// item in the color scheme menu group.
    	super.setColorScheme(colorScheme);
    	userSettings.setViewColorScheme(colorScheme);
    	getCommonActions().getDispOptsActions().getColorSchemeActions().setValue(colorScheme);
    }

    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }
    
    public String getDefaultColorScheme() {
    	return getUserSettings().getViewColorScheme();
    }
    
    /**
     * Delegates to the inherited setViewColorScheme.
     */
    public void setDefaultColorScheme(String colorScheme) {
    	setViewColorScheme(colorScheme);
    }

    /**
     * Gets the default implicit H visibility method string.
     */
    public String getDefaultImplicitH() 
    {
	return getUserSettings().getViewImplicitH();
    }

    /**
     * Sets the default implicit H visibility method string.
     */
    public void setDefaultImplicitH(String imph) 
    {
       setViewImplicitH(imph);
    }
  
    protected String getDefaultImplicitHPropertyName()
    {
    	return "viewImplicitH";
    }
    
    public String getDefaultAnyBond() {
    	return getUserSettings().getViewAnyBond();
    }
    
    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }
    
    
    public String getCarbonVisibility() {
    	return painterCommon.getCarbonVisibility();
    }
    
    public void setCarbonVisibility(String carbonVisibility) {
    	// The display options are saved before the change, so the cells repaint only when
    	// fireDispoptsChange reports that they differ; the value is then written to the user
    	// settings.
    	int dispOpts = painterCommon.getDispopts(); 
    	painterCommon.setCarbonVisibility(carbonVisibility);
    	if (fireDispoptsChange(dispOpts)) {
			repaintMols();
		}
    	userSettings.setViewCarbonVisibility(carbonVisibility);
    }
    
    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }
    
    public void setLigandOrderVisibility(String ligandOrderVisibility) {
        // The painter settings and the stored setting change together under the panel lock.
        synchronized(getMolPanelLock()) {

            painterCommon.setLigandOrderVisibility(ligandOrderVisibility);
            userSettings.setViewLigandOrderVisibility(ligandOrderVisibility);
        }
    }
    
    public String getDefaultCarbonVisibilityPropertyName() {
    	return "viewCarbonVisibility";
    }
    
    public String getDefaultLigandOrderVisibilityPropertyName() {
         return "viewLigandOrderVisibility";
    }
    
    
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    /**
     * The live rendering is returned only for the active dimension; any other dimension gets its
     * stored default.
     */
    public String getRendering(int cleanDim) {
        return (getCleanDim() == cleanDim) ? getRendering() : getDefaultRendering(cleanDim);
    }

    private String getDefaultRendering(int cleanDim) {
        UserSettings settings = getUserSettings();
        return cleanDim == 3 ? settings.getViewRendering3d() : settings.getViewRendering2d();
    }

    /**
     * Clean dimension 0 sets both defaults; 2 or 3 sets only its own.
     */
    public void setDefaultRendering(String rendering) {
        UserSettings settings = getUserSettings();
        int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0)
            settings.setViewRendering3d(rendering);
        if (cleanDim == 2 || cleanDim == 0)
            settings.setViewRendering2d(rendering);
    }

    private String getDefaultNavmode(int cleanDim) {
        UserSettings settings = getUserSettings();
        return cleanDim == 3 ? settings.getViewNavmode3d() : settings.getViewNavmode2d();
    }

    public void setDefaultNavmode(String navmode) {
        UserSettings settings = getUserSettings();
        int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0)
            settings.setViewNavmode3d(navmode);
        if (cleanDim == 2 || cleanDim == 0)
            settings.setViewNavmode2d(navmode);
    }

    /**
     * Dimension 3 uses the 3D property name; every other value uses the 2D one.
     */
    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d";
    }

    public void setBorderColor(Color bg) {
        borderColor = bg;
    }

    /**
     * Without an explicit color the border is derived from the background: darker on a light
     * background, brighter on a dark one.
     */
    public Color getBorderColor() {
        if (borderColor != null)
            return borderColor;
        Color f = getBackground();
        return ColorCollection.isLight(f) ? f.darker() : f.brighter();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * The old value is kept for the property change, and the handler is updated only once it
     * exists.
     */
    public void setBorderWidth(int w) {
        int v = borderWidth;
        borderWidth = w;
        if (viewHandler != null)
            viewHandler.setBorderWidth(w);
        changeListeners.firePropertyChange("borderWidth", new Integer(v), new Integer(w));
    }

    /////////////////////////////////////////////////////////
    // property-related methods for ViewHandler interface
    /////////////////////////////////////////////////////////

    public String getL(int col) {
        // Labels, action commands, check flags and texts of the table columns and rows live in the
        // view handler; these accessors forward the index unchanged.
        return viewHandler.getL(col);
    }

    public void setL(int col, String v) {
        viewHandler.setL(col, v);
    }

    public void setActionB(int col, String v) {
        viewHandler.setActionB(col, v);
    }

    public void setActionC(int col, String v) {
        viewHandler.setActionC(col, v);
    }

    public boolean getC(int col) {
        return viewHandler.getC(col);
    }

    public void setC(int col, boolean v) {
        viewHandler.setC(col, v);
    }

    public String getT(int col) {
        return viewHandler.getT(col);
    }

    public void setT(int col, String v) {
        viewHandler.setT(col, v);
    }

    public AbstractButton getVisibleButtonB(int row) {
        return viewHandler.getVisibleButtonB(row);
    }

    public AbstractButton getVisibleButtonC(int col) {
        return viewHandler.getVisibleButtonC(col);
    }

    public int indexOfButtonC(AbstractButton btn) {
        return viewHandler.indexOfButtonC(btn);
    }

    public int indexOfButtonB(AbstractButton btn) {
        return viewHandler.indexOfButtonB(btn);
    }

    // Updates the painters and the view of a record; the storage is not changed.
    private void updateRecord(int recordIndex, MDocument old, MDocument recent) {
        // Rebuilds the painters, selections and centers of one record's cells under the panel
        // lock. Painters are created only for cells that have content, the new main document is
        // set before selections and centers, and a "doc" plus record index property change
        // announces the replacement before the handler refreshes.
        ViewHandler h = viewHandler;
        if (h == null)
            return;
        int cm = h.getNumMoleculesInRecord();
        synchronized (getMolPanelLock()) {
            // Debug level above 1 prints the record index both in hex and in decimal.
            if (getDebug() > 1) System.err.println("ViewPanel.updateRecord(#"+Long.toHexString(recordIndex)+", "+recordIndex+"): making it visible");
            for (int i = 0; i < cm; i++) {
                MolPainter mp = h.getMolPainter(recordIndex * cm + i);
                MDocument doc = h.getCachedDocument(recordIndex, i);
                // A cell with no painter and no content is skipped, so no painter is created for
                // it.
                if (mp == null) {
                    if (doc == null || doc.isEmpty())
                        continue;
                    mp = new MolPainter(painterCommon);
                }
                initMolPainter(mp, doc);
                h.setMolPainter(recordIndex, i, mp);
            }
            // The main document must be installed before doSelect and the center calculation,
            // because both read the cached documents.
            h.setMainDocumentInRecord(recordIndex, recent);
            for (int i = 0; i < cm; i++)
                doSelect(recordIndex, i);
            DPoint3 c;
            for (int i = 0; i < cm; i++) {
                c = h.getMolCenter(recordIndex * cm + i);
                MDocument doc = h.getCachedDocument(recordIndex, i);
                // Cells that have neither a stored center nor content keep no center; the others
                // get a fresh center, or null when their document is gone.
                if (c == null && (doc == null || doc.isEmpty()))
                    continue;
                h.getMolPainter(recordIndex * cm + i);
                h.setMolCenter(recordIndex * cm + i, doc != null ? doc.calcCenter(null) : null);
            }
            h.initMainDocumentInRecord(recordIndex, true);
            // Only a molecule movie with more than one frame starts the record's animation.
            if (recent != null) {
                MMoleculeMovie mmm = recent.getMoleculeMovie();
                if (mmm != null && mmm.getMoleculeCount() > 1) {
                    animate(String.valueOf(recordIndex));
                }
            }

            changeListeners.firePropertyChange("doc" + recordIndex, old, recent);
            h.updateRecord(recordIndex);
        }
    }

    /**
     * Creates a painter initialized for the given document.
     */
    public MolPainter createMolPainter(MDocument doc) {
        // Uses the shared painter settings and the same initialization that updateRecord applies.
        MolPainter mp = new MolPainter(painterCommon);
        initMolPainter(mp, doc);
        return mp;
    }

    /**
     * Resets the transform, takes the document's stored transform when there is one, applies the
     * user's atom size and centers the drawing.
     */
    private void initMolPainter(MolPainter mp, MDocument doc) {
        mp.setIdentityTransform();
        if (doc != null)
            mp.setRTransformFromDocument(doc);
        mp.setAtomSize(getUserSettings().getAtomSize());
        mp.setCentralized(true);
    }

    /**
     * Passes ColorSetUtil.copySets the new and cached documents when both exist, then stores the
     * result of cloneMainMolecule, or of cloneMolecule when the molecule has no document, as
     * contracted. A null molecule clears the record.
     */
    public void setM(int recordIndex, Molecule m) 
    {
        Molecule[] m1 = null;
        if (m != null) {
            m1 = new Molecule[1];
            MDocument doc = m.getDocument();
	    MDocument old = viewHandler.getStorage().getCachedDoc(recordIndex, null);
	    if (old != null && doc != null)
		ColorSetUtil.copySets(doc, old);
            m1[0] = doc != null ? (Molecule) doc.cloneMainMolecule() : (Molecule) m.cloneMolecule();
            m1[0].setGUIContracted(true);
        }
        molLoaded(m1, recordIndex);
    }

    /**
     * Loads a molecule string asynchronously into a record. Id -1 targets every record, -2 only
     * the empty ones, and any other id that record; a blank string clears the targets immediately
     * instead.
     */
    public void setM(int recordIndex, String m, String tla0) {
        // Debug output is produced only when the debug level is above 1.
        int level = getDebug() > 1 ? 1 : 0;
        String prefix;
        if (level != 0)
            prefix = "ViewPanel.setM(" + recordIndex + ", ...): ";
        else
            prefix = null;
        if (m != null && m.trim().length() != 0) {
            if (level != 0)
                System.err.println(prefix + "starting loader");
            int rcnt = viewHandler.getNumRecords();
            if (rcnt != 0) {		// there are records
                MDocStorage s = viewHandler.getStorage();
                // Before the load, -1 clears every record's main document, -2 clears only records
                // whose cached document is empty, and a single index is cleared only if it exists
                // and has a cached document.
                if (recordIndex == -1L) {
                    for (int i = 0; i < rcnt; i++) {
                        viewHandler.setMainDocumentInRecord(i, null);
                    }
                } else if (recordIndex == -2L) {
                    for (int i = 0; i < rcnt; i++) {
                        MDocument doc = s.getCachedDoc(i, null);
                        if (doc != null && doc.isEmpty())
                            viewHandler.setMainDocumentInRecord(i, null);
                    }
                } else {
                    MDocument doc = s.getCachedDoc((int) recordIndex, null);
                    if (recordIndex < rcnt && doc != null)
                        viewHandler.setMainDocumentInRecord((int) recordIndex, null);
                }
            }
            startLoader(m, tla0, recordIndex, false);
        } else {
            if (level != 0)
                System.err.println(prefix + "empty molecule");
            // A blank string clears every record for -1 and leaves everything unchanged for -2.
            if (recordIndex == -1L) {
                for (int i = 0; i < viewHandler.getNumRecords(); i++) {
                    molLoaded(null, i);
                }
            } else if (recordIndex == -2L) {
                // nothing to do
            } else
                molLoaded(null, recordIndex);
        }
    }

    /**
     * Loads the molecules of the file into the given record.
     */
    public void setM(int cellIndex, File source, String tla) {
        // Reads the file synchronously and hands all of its molecules to molLoaded.
        molLoaded(readMols(source, tla), cellIndex);
    }

    /**
     * Retrieves the painter associated with the given cell.
     */
    public MolPainter getPainter(int cellIndex) {
        return viewHandler.getMolPainter(cellIndex);
    }

    /**
     * Splits the absolute index into record and molecule; with 3 molecules per record, cell 7 is
     * record 2, molecule 1.
     */
    public MDocument getDocument(int cellIndex) {
        int c = viewHandler.getNumMoleculesInRecord();
        int row = cellIndex / c;
        return viewHandler.getCachedDocument(row, cellIndex - row * c);
    }
    
    public void repaintMolComponent(int cellIndex) {
    	viewHandler.repaintMolComponent(cellIndex);
    }

    /**
     * Returns null before a handler exists, so callers check the result.
     */
    public ViewCanvas getCanvas(int cellIndex) {
        ViewHandler h = viewHandler;
        return h != null ? h.getCanvas(cellIndex) : null;
    }

    /**
     * Delegate to {@link ViewHandler#getVisibleCellIndex(int)}.
     */
    public int getVisibleCellIndex(int globalCellIndex) {
        return viewHandler.getVisibleCellIndex(globalCellIndex);
    }

    /**
     * Delegate to {@link ViewHandler#getAbsoluteCellIndex(int)}.
     */
    public int getAbsoluteCellIndex(int visibleCellIndex) {
        return viewHandler.getAbsoluteCellIndex(visibleCellIndex);
    }

    /**
     * Returns the absolute cell index of the given canvas,
     * or -1 if the component is not a canvas.
     */
    public int getAbsoluteCellIndex(JComponent painted) {
        // Asks the canvas for its index through its callback; any other component gives -1.
        if ((Object) painted instanceof ViewCanvas) {
            return ((Integer)((ViewCanvas) (Object) painted).callback("getIndex", null)).intValue();
        }
        return -1;
    }

    /**
     * Sets a new canvas at a specified position.
     */
    public void setVisibleCanvas(int visibleIndex, int globalIndex) {
        // After the handler places the canvas, the animation menu is refreshed if this cell is the
        // one it reflects.
        if (viewHandler != null)
            viewHandler.setVisibleCanvas(painterCommon, visibleIndex, globalIndex);
        setAnimatedIfNeeded(globalIndex);
    }

    /**
     * The first number is an angle in degrees, converted to radians, and up to three more numbers
     * form the axis. Example: "30" gives {pi/6, 0, 1, 0}, while "90,0,0,1" gives {pi/2, 0, 0, 1};
     * a blank string gives null.
     */
    private double[] readSpin(String str) throws NumberFormatException {
        StringTokenizer st = new StringTokenizer(str, ", \t\n");
        if (!st.hasMoreTokens())
            return null;
        double[] spin = new double[4];
        spin[0] = Double.valueOf(st.nextToken()).doubleValue() * Math.PI / 180;
        int i = 0;
        for (; st.hasMoreTokens() && i < 3; i++)
            spin[i + 1] = Double.valueOf(st.nextToken()).doubleValue();
        if (i == 0) // just an angle
            spin[2] = 1;
        return spin;
    }

    /**
     * Returns the animation module. Retrieves it if necessary.
     */
    private MarvinModule getAnimator() {
        // Loaded on first use and given this panel through modfunc. A SecurityException is
        // reported as a firewall error and null is returned, which callers check.
        MarvinModule anim = animator;
        if (anim == null) {
            try {
                anim = animator = (MarvinModule) MarvinModule.load("view.swing.MViewAnimator", this);
            } catch (java.lang.SecurityException se) {
                getErrorDisplay().firewallError(se, null);
                return null;
            }
            anim.modfunc(this);
        }
        return anim;
    }

    /**
     * initMolArrays must have created molStrings, and the index must be below maxMols.
     */
    public void setMolString(int i, String m) {
        molStrings[i] = m;
    }

    /**
     * Marks the record as a script with an empty vector and stores the script text as its source,
     * so startstop loads it with isScript true.
     */
    private void setScript(int i, String m) {
        if (rasmolScripts == null)
            rasmolScripts = new Vector[molStrings.length];
        rasmolScripts[i] = new Vector();
        molStrings[i] = m;
    }

    /**
     * Each record gets its own script module, loaded once. The module receives the script vector,
     * the index, this panel and the painter in that order, and a Throwable it returns is shown as
     * an error.
     */
    private void execScript(int index, MolPainter mp) {
        if (rasmolScripts == null)
            return;
        Vector v = rasmolScripts[index];
        if (v == null || mp == null)
            return;
        if (rasmolScripters == null)
            rasmolScripters = new MarvinModule[rasmolScripts.length];
        MarvinModule ras = rasmolScripters[index];
        if (ras == null) {
            ras = (MarvinModule) MarvinModule.load("view.RasMolScripter", this);
            rasmolScripters[index] = ras;
        }
        ras.modfunc(v);
        ras.modfunc(new Integer(index));
        ras.modfunc(this);
        Object retval = ras.modfunc(mp);
        if (retval != null && retval instanceof Throwable) {
            Throwable t = (Throwable) retval;
            getErrorDisplay().error("Error in rasmol script:\n" + t.getMessage(), t);
        }
    }
    
    /**
     * Sets the index of the selected cell if the view handler accepts it.
     * @param index the absolute index of the cell to be selected, or -1
     */
    public void setSelectedCellIndex(int index) {
	// Only an index the handler accepts is stored. The previously selected cell is then
	// unselected, the dependent actions and save menu are updated, and selectedIndex fires with
	// old and new values.
	if (viewHandler.setSelectedCellIndex(index)) {
	    int oldIndex = selected;
	    selected = index;
	    updateSelectionDependentActions();
	    if (index != oldIndex && oldIndex >= 0)
		viewHandler.unselectMoleculeCell(oldIndex);
	    updateSaveAsMenu();
	    changeListeners.firePropertyChange("selectedIndex", new Integer(oldIndex), new Integer(index));
	}
    }
    
    public int getSelectedCellIndex() {
        return selected;
    }
    
    /**
     * Null whenever no cell is selected.
     */
    private MDocument getSelectedDocument() {
        return selected >= 0 ? getDocument(selected) : null;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getVisibleSelectedCellIndex() {
        // In a 1x1 view the single visible cell counts as selected; otherwise the explicit
        // selection is returned, which may be -1.
        return getVisibleRows() == 1 && getVisibleCols() == 1 ?
            getAbsoluteCellIndex(0) : getSelectedCellIndex();
    }

    /**
     * Delegate to the {@link ViewHandler#getCellCount()}
     * of the assigned view handler.
     */
    public int getCellCount() {
        return viewHandler.getCellCount();
    }

    public int getRowCount0() {
        return rows;
    }

    public int getColumnCount() {
        return cols;
    }

    /**
     * Sets the editable status of the molecules and fires
     * a property change.
     * Zero means not editable; with 2, double click opens the sketcher.
     * @see #getEditable()
     */
    public void setEditable(int v) {
        // Any positive value enables the edit-structure action; the old and new values are fired
        // as editable.
        Integer i = new Integer(editable);
        editable = v;
        Integer i1 = new Integer(v);
        viewActions.getEditStructure().setEnabled(v > 0);
        changeListeners.firePropertyChange("editable", i, i1);
    }

    public int getEditable() {
        return editable;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isImportEnabled() {
    	return importEnabled;
    }
    
    /**
     * Turning selection off repaints and clears the current selection before the flag changes and
     * the property change fires.
     */
    public void setSelectable(boolean selectable) {
	Boolean oldValue = this.selectable;
	if (!selectable && selected >= 0) {
	    viewHandler.repaintMolComponent(selected);
	    selected = -1;
	    updateSelectionDependentActions();
	}
        Boolean newValue = new Boolean(selectable);
	this.selectable = selectable;
	changeListeners.firePropertyChange("selectable", oldValue, newValue);
    }
    
    public boolean isSelectable() {
	return selectable;
    }

    /**
     * Marks all atoms of the molecule in the specified cell selected.
     * Calls {@link #selectAtom} with the special atom index -2.
     * @param li linearlized index of the cell
     * @param selectOn whether to select the entire mol or unselect
     */
    public void selectAllAtoms(int li, boolean selectOn) throws IllegalArgumentException {
        selectAtom(li, -2, selectOn);
    }

    /**
     * Marks an atom in the specified cell selected.
     * @param li linearlized index of the cell
     * @param i1 the atom index, or the index of the special atom
     * @param sel1 whether to select or unselect
     * @throws IllegalArgumentException if called before initialization
     *      or the cell index is out of range
     */
    public void selectAtom(int li, int i1, boolean sel1) throws IllegalArgumentException {
    	// Runs under the panel lock. The selection array is sized records times molecules per
    	// record when first needed, and an index outside that range throws
    	// IllegalArgumentException. The stored selection is then applied to the cell's documents
    	// and the cell repainted.
    	synchronized(getMolPanelLock()) {
            if (moleculeSelections == null && viewHandler == null)
                throw new IllegalArgumentException("selectAtom called before initialization");
            int cells = viewHandler.getNumRecords() * viewHandler.getNumMoleculesInRecord();
            if (moleculeSelections == null)
                moleculeSelections = new AtomSelectionHandler[cells];
            if (li < 0 || li >= cells) {
                throw new IllegalArgumentException("selectAtom(" + li + ", " + i1 + ", " + sel1 + "): first argument is out of range [0, " + moleculeSelections.length + "[");
            }
            AtomSelectionHandler selh = moleculeSelections[li];
            if (selh == null) {
                moleculeSelections[li] = selh = new AtomSelectionHandler();
            }
            selh.selectAtom(i1, sel1);
            // The absolute index is split back into record and molecule for doSelect.
            int c = viewHandler.getNumMoleculesInRecord(), ri = li / c;
            doSelect(ri, li - ri * c);
            viewHandler.repaintMolComponent(li);
        }
    }
    
    /**
     * The method overrides {@link MolPanel#setAtomSetColor}.
     */
    public void setAtomSetColor(int setno, Color color) {
        // A null color gives every cached document the color mode 2 for the set; any other color
        // stores its RGB value. The parent then updates the shared settings.
        int recordCnt   = viewHandler.getNumRecords();
        int molCntInRec = viewHandler.getNumMoleculesInRecord();
        int rgb         = (color != null) ? color.getRGB() : -1;

        // The record count is read again after each record, so records added during the loop are
        // also covered.
        for (int ri = 0; ri < recordCnt; ri++, recordCnt = viewHandler.getNumRecords())
            for (int ci = 0; ci < molCntInRec; ci++) {
            	MDocument doc = viewHandler.getCachedDocument(ri, ci);
            	if (doc != null) {
                    if (color == null) {
                    	doc.setAtomSetColorMode(setno, 2);
                    } else {
                    	doc.setAtomSetRGB(setno, rgb);
                    }
                }
            }
        super.setAtomSetColor(setno, color);
    }
    
    /**
     * The method overrides {@link MolPanel#setBondSetColor}.
     */
    public void setBondSetColor(int setno, Color color) {
        // Same traversal as setAtomSetColor, applied to bond sets.
        int recordCnt   = viewHandler.getNumRecords();
        int molCntInRec = viewHandler.getNumMoleculesInRecord();
        int rgb         = (color != null) ? color.getRGB() : -1;

        for (int ri = 0; ri < recordCnt; ri++, recordCnt = viewHandler.getNumRecords())
            for (int ci = 0; ci < molCntInRec; ci++) {
            	MDocument doc = viewHandler.getCachedDocument(ri, ci);
            	if (doc != null) {
                    if (color == null) {
                    	doc.setBondSetColorMode(setno, 2);
                    } else {
                    	doc.setBondSetRGB(setno, rgb);
                    }
                }
            }
        super.setBondSetColor(setno, color);
    }

    /**
     * Applies the stored atom selection of a cell to its molecules.
     */
    private void doSelect(int ri, int ci) {
        // Does nothing when no selection was ever made, when the cell has no document or when this
        // cell has no selection handler. Each primary molecule is updated while holding its own
        // lock.
        if (moleculeSelections == null)
            return;
        MDocument doc;
        if ((doc = viewHandler.getCachedDocument(ri, ci)) == null)
            return;
        int index = ri * viewHandler.getNumMoleculesInRecord() + ci;
        AtomSelectionHandler selh = moleculeSelections[index];
        if (selh == null) // no selection was made in this cell
            return;
        Molecule[] l = doc.getPrimaryMolecules();
        for (int j = 0; j < l.length; ++j)
            synchronized (l[j].getLock()) {
                selh.apply(l[j]);
            }
    }

    /**
     * An open request gets three elements: file, string and mode. Any other mode adds the molecule
     * and the current molecule count, for five elements.
     */
    public Object[] getLoadSaveArgs(File s1, String s2, String ver, Molecule s3) {
        boolean isOpen = ver.equals("open");
        Object[] o = new Object[isOpen ? 3 : 5];
        o[0] = s1;
        o[1] = s2;
        o[2] = ver;
        if (!isOpen) {
            o[3] = s3;
            o[4] = new Integer(getMolCount());
        }
        return o;
    }

    /**
     * Gets the center of the molecule in the specified cell.
     * @param index the index of the molecule
     * @param r3 the point to fill with the center
     */
    public void getCenter(int index, DPoint3 r3) {
        // A cell without a stored center reports the origin.
        DPoint3 r = viewHandler.getMolCenter(index);
        if (r == null)
            r = new DPoint3();
        r3.x = r.x;
        r3.y = r.y;
        r3.z = r.z;
    }

    /**
     * Calculates the usual center of the mol transformed by MolPainter
     */
    public void calcTransformedCenter(int index, DPoint3 r3) {
        // The cell's painter must exist; its rotation transform is applied to the stored center.
        MolPainter mp = viewHandler.getMolPainter(index);
        getCenter(index, r3);
        mp.getRTransform().transform(r3);
    }

    /**
     * Sets the clean dimension to the dimension of the given canvas,
     * if it has one.
     */
    public void updateCleanDim(ViewCanvas vc) {
        if (vc != null) {
            int celldim = vc.getDim();
            if (celldim != 0)
                setCleanDim(celldim);
        }
    }

    /**
     * A loader handled by the parent, or one on its first run, returns early. On the second run,
     * scripts are stored and executed, and molecules are placed by loader id: -1 and -2 fill empty
     * records, any other id targets that record. The loader is always cleared afterwards and false
     * returned.
     */
    public boolean molLoaderFinished(MolLoader loader) {
        boolean secondRun = loader.isSecondRun();
        if (super.molLoaderFinished(loader)) {
            return true;
        }
        if (!secondRun) {
            return false;
        }
        long lk = loader.getId();
        // Loader ids from 0x30000 up to 0x40000 are not handled here and return false.
        if (lk >= 0x30000L && lk < 0x40000L) { // don't handle it
            return false;
        }

        // A script loader stores its vector for the record and runs it at once if the record's
        // first painter already exists.
        Vector script = loader.getScript();
        if (script != null) {
            int index = (int) lk;
            int nmbr = viewHandler.getNumMoleculesInRecord();
            synchronized(getMolPanelLock()) {
                if (rasmolScripts == null)
                    rasmolScripts = new Vector[getMolCount()];
                rasmolScripts[index] = script;
                MolPainter mp = viewHandler.getMolPainter(index * nmbr);
                if (mp != null)
                    execScript(index, mp);
            }

        } else {
            Molecule[] m = loader.getMols();
            if (m != null) {

                if (lk == -1L || lk == -2L) {
                    int num = viewHandler.getNumRecords();
                    MDocStorage s = viewHandler.getStorage();
                    // An animated result keeps all frames together: the first empty record gets
                    // them all and later empty records are cleared. When there is no empty record
                    // and the handler can grow, one record is appended for it.
                    if (loader.isAnimated()) {
                        int k = 0;
                        for (int j = 0; j < num; j++) {
                            if (s.getCachedDoc(j, null) == null) {
                                if (k != 0) {
                                    molLoaded(null, j);
                                } else {
                                    molLoaded(m, j);
                                    k = 1;
                                }
                            }
                        }
                        if (k == 0 && viewHandler.isIncrementable()) {
                            viewHandler.setNumRecords(num + 1);
                            molLoaded(m, num);
                        }
                    } else {
                        // Otherwise each empty record takes the next molecule, and molecules left
                        // over go into appended records. Example: 3 records with only record 1
                        // empty and 4 molecules puts m[0] in record 1, grows the count to 6 and
                        // fills records 3 to 5.
                        int k = 0;
                        for (int j = 0; j < num; j++) {
                            if (s.getCachedDoc(j, null) == null) {
                                if (k < m.length) {
                                    Molecule[] m1 = new Molecule[1];
                                    m1[0] = m[k++];
                                    molLoaded(m1, j);
                                } else {
                                    molLoaded(null, j);
                                }
                            }
                        }
                        if (k < m.length && viewHandler.isIncrementable()) {
                            viewHandler.setNumRecords(num + m.length - k);
                            for (int j = num; k < m.length; k++, j++) {
                                Molecule[] m1 = new Molecule[1];
                                m1[0] = m[k];
                                molLoaded(m1, j);
                            }
                        }
                    }
                } else {
                	// Any other id is treated as a record index and gets the whole array as one
                	// document.
                	molLoaded(m, lk);
                }
            } else {
                molLoaded(null, lk);
            }
        }

        // Clearing the loader releases its molecules once they are stored.
        loader.clear();	// free the loaded objects
        return false;
    }

    /**
     * Dispatches the script module's commands for one cell: zap clears the record, repaint, getM,
     * getCenter, setCenter (stored as a new point) and load. Only getM returns something other
     * than null.
     */
    Object execRasmolCommand(String s, int userId, Object arg) {
        if (s.equals("zap")) {
            updateRecord(userId, viewHandler.getStorage().getCachedDoc(userId, null), null);
        } else if (s.equals("repaint")) {
            viewHandler.repaintMolComponent(userId);
        } else if (s.equals("getM")) {
            MDocument doc = getDocument(userId);
            return doc != null ? doc.getPrimaryMolecule() : null;
        } else if (s.equals("getCenter")) {
            getCenter(userId, (DPoint3) arg);
        } else if (s.equals("setCenter")) {
            DPoint3 c = new DPoint3((DPoint3) arg);
            viewHandler.setMolCenter(userId, c);
        } else if (s.equals("load")) {
            Molecule[] mol = (Molecule[]) arg;
            molLoaded(mol, userId);
        }
        return null;
    }

    /**
     * Handles the callbacks of the modules; unknown commands are
     * passed to the superclass first.
     */
    public Object callback(String s1, Object s2) 
    {
    	// The parent handles a command first, and any non-null answer it gives is returned as is.
    	Object o = super.callback(s1, s2);
		if (o != null) {
	    	return o;
		}
		
		// The array carries the document at 0, the cell index at 1 and at 2 whether the document
		// is included; setMol re-adds the canvas and then stores the molecule.
		if (s1.equals("setMol")) {
	    	Object[] bigAr = (Object[]) s2;
	    	setMolRemoveSketch(bigAr);
            setMolImpl(bigAr);
		} else if (s1.equals("removeSketch")) {
			setMolRemoveSketch((Object[]) s2);
		} else if (s1.equals("setSketchMol")) {
			setMolImpl((Object[]) s2);
		} else if (s1.equals("getMol")) {
	    	// Without an argument the visible selection is used. The returned molecule comes from
	    	// a cloned document and is marked not contracted.
	    	int cellIndex = -1;
	    	if (s2 != null)
				cellIndex = ((Integer) s2).intValue();
            if (cellIndex < 0)
                cellIndex = getVisibleSelectedCellIndex();
			if (cellIndex < 0) {
                showNoCellSelectedError();
                return null;
			}
            if (getDocument(cellIndex) == null)
            	return null;
			Molecule m = (Molecule) getDocument(cellIndex).cloneDocument().getMainMoleculeGraph();
			m.setGUIContracted(false);
			return m;
		} else if (s1.startsWith("rasmol_")) {
	    	Object[] bigAr = (Object[]) s2;
	    	int cellIndex = ((Integer) bigAr[0]).intValue();
	    	return execRasmolCommand(s1.substring(7), cellIndex, bigAr[1]);
		} else if (s1.equals("isImportEnabled")) { 
	    	return isImportEnabled() ? Boolean.TRUE : Boolean.FALSE;
		} else if (s1.equals("saveAll") || s1.equals("saveMore")) {
			saveCallback(s1, (Object[])s2);
		} else if (s1.equals("savePerformed")) {
			updateRecentFileListMenu();
		} 
		return null;
    }

    /**
     * Puts the cell's canvas back into the panel and tells the sketch bridge to drop the cell.
     */
    private void setMolRemoveSketch(Object[] bigAr) {
		int cellIndex = ((Integer) bigAr[1]).intValue();
		
		int c = viewHandler.getNumMoleculesInRecord(); // modulo this row length
		int ri = cellIndex / c;
		viewHandler.addCanvasAgain(ri, cellIndex - ri * c);
		if (skbridge != null)
			skbridge.callback("remove", new Integer(cellIndex));
    }
    
    /**
     * Finds the cell's record and molecule index and takes the molecule from the supplied or
     * cached document, using an empty molecule when there is none. A data field behind the cell
     * receives the molecule as a field value; otherwise the whole record is replaced through
     * molLoaded.
     */
    private void setMolImpl(Object[] bigAr) {
		int cellIndex = ((Integer) bigAr[1]).intValue();
		
		// update storage and cached record
		int numMols = viewHandler.getNumMoleculesInRecord(); // modulo this row length
		int recordIndex = cellIndex / numMols;
		int moleculeIndex = cellIndex - recordIndex * numMols;
		Molecule[] molColl = new Molecule[1];
		boolean isDocumentIncluded = ((Boolean) bigAr[2]).booleanValue();
		MDocument doc;
		if (isDocumentIncluded) {
			doc = ((MDocument) bigAr[0]);
		} else {
			doc = viewHandler.getCachedDocument(recordIndex, moleculeIndex);
		}
		if (doc != null) {
			molColl[0] = (Molecule) doc.getMainMoleculeGraph();
		} else {
			molColl[0] = new Molecule();
		}
		// With a field key, the record's main document stays the same; only the field changes, so
		// updateRecord gets the old document as both old and new.
		final String fldStr = viewHandler.fieldKeyFromMolCellIndex(moleculeIndex);
        if (fldStr != null) {
        	MDocument oldDoc = viewHandler.getStorage().getCachedDoc(recordIndex, null);
        	Molecule old = null;
        	if (oldDoc != null)
        	    old = (Molecule) oldDoc.getMainMoleculeGraph();
		    viewHandler.getStorage().getFieldAccessor().setField(recordIndex, old, fldStr, new MMoleculeProp(molColl[0]));
		    MDocument newDoc = molColl[0].getDocument();
		    if (newDoc == null) {
		        newDoc = new MDocument(molColl[0]);
		    }
            viewHandler.setValueAt(newDoc, recordIndex, fldStr);
            updateRecord(recordIndex, oldDoc, oldDoc);
            updateSaveAsMenu();
        } else {
            molLoaded(molColl, recordIndex);
        }
    }

    /**
     * inner class to make saving process iterative
     */
    private class SaveThread implements Runnable {
	private File f;
	private final MolExportModule cv;
	private final CallbackIface savemod;
	private final String format;
	private final SequentialScheduler scheduler;
	private final Iterator selectedIndexIt;
	/**
	 * Position from which the next run continues; with an index iterator it holds the next
	 * selected index still to be written.
	 */
	private int startpos = 0;
	/**
	 * Lets a rescheduled run skip beginHourglass, so the hourglass is started once per save and
	 * ended once in end().
	 */
	private boolean isStartedHourglass = false ;
	/**
	 * With an index iterator, the first selected index is consumed here as the start position, so
	 * the iterator must hold at least one element.
	 */
	private SaveThread(File s, MolExportModule ce, CallbackIface d, String format, SequentialScheduler scheduler, Iterator selectedIndexIt) {
	    f = s;
	    cv = ce;
	    savemod = d;
	    this.format = format;
	    this.scheduler = scheduler;
	    this.selectedIndexIt = selectedIndexIt;
	    if (this.selectedIndexIt != null) {
		startpos = ((Integer)this.selectedIndexIt.next()).intValue();
	    }
	}

	/**
	 * Writes the footer and reports the save even when that fails, then always ends the hourglass.
	 */
	private void end() {
            try {
	        endSave(f, cv, savemod, format);
	    } finally {
		endHourglass();
	    }
        }

	/**
	 * Writes documents from startpos up to the storage size read at the start of the run. If the
	 * storage grew meanwhile, the task reschedules itself on the scheduler for the rest; otherwise
	 * the save is finished. An IOException or unavailable record ends the save early.
	 */
	public void run() {
	    MDocStorage storage = viewHandler.getStorage();
	    int size = storage.getSize();
	    if (!isStartedHourglass) {
		beginHourglass();
		isStartedHourglass = true;
	    }
	    int limit = size;
	    try {
		int pos = startpos;
		// With selected indices, writing stops when the iterator runs out, which ends the save, or
		// at an index beyond the current size, which is kept for the next run.
		if (selectedIndexIt != null) {
		    try {
			while (pos < limit) {
			    MDocument doc = storage.getMainDoc(pos);
			    saveMol(f, doc, cv, savemod);
			    pos = ((Integer)this.selectedIndexIt.next()).intValue();
			}
			startpos = pos;
		    } catch (NoSuchElementException e) {
			// all the same to end
			end();
			return;
		    }
		} else {
		    // Without an iterator, each record in order is written and the next run continues from
		    // the old size.
		    while (pos < limit) {
			MDocument doc = storage.getMainDoc(pos++);
			saveMol(f, doc, cv, savemod);
		    }
		    startpos = limit;
		}
	    } catch (LicenseException lex) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			getErrorDisplay().error(lex.getMessage(), lex);
		    }
		});
	    } catch (IOException ex) {
		end();
		EventQueue.invokeLater(new Runnable() {
		    public void run() {
		    	getErrorDisplay().error("Cannot convert molecule(s) to `" + format +
	    	        "' format" , ex);
			callback("setFileFromLoadSave", ViewPanel.this);
		    }
		});
		return;
	    } catch (MDocStorage.RecordUnavailableException e) {
		end();
		return;
	    }

	    // An unchanged size means no records were added during this run, so the footer can be
	    // written now.
	    if (storage.getSize() == size) {
		end();
	    } else {
		String s = (selectedIndexIt != null) ? "saveAll(" + size + "-" : "saveMore(" + size + "-";
		scheduler.invokeLater(this, size, s);
	    }
	}
    }

    /**
     * Starts the all-records save at position 0 on the handler's scheduler.
     */
    private void saveAll(File f, MolExportModule cv, CallbackIface savemod, String format) throws MolExportException {
	SequentialScheduler scheduler = viewHandler.getScheduler();
	scheduler.invokeLater(new SaveThread(f, cv, savemod, format, scheduler, null), 0, "saveAll");
    }

    /**
     * With the R-group display bit off, an R-group molecule is reduced to its root structure. Null
     * documents are skipped, and each converted record is written through the save module with
     * Boolean.TRUE.
     */
    private void saveMol(File f, MDocument doc, MolExportModule cv, CallbackIface savemod) throws MolExportException {
	Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
	if (m != null && !m.isEmpty() && (painterCommon.getDispopts() & 0x4000000) == 0
		&& m instanceof RgMoleculeGraphIface) {
	    m = (Molecule)((RgMoleculeGraphIface)m).getRootG();
	}
	if (m != null) {
	    savemod.callback("simpleWrite", new Object[] { f, cv.convert(m), Boolean.TRUE });
	}
    }

    /**
     * Writes what the export module returns on close, then raises savePerformed so the recent-file
     * menu is rebuilt. An IOException is shown later on the event queue.
     */
    private void endSave(File f, MolExportModule cv, CallbackIface savemod, String format) {
	
	try {
		savemod.callback("simpleWrite", new Object[] { f, cv.close(), Boolean.TRUE });
		callback("savePerformed", savemod);
	} catch (IOException ex) {
		final Exception ex1 = ex;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				getErrorDisplay().error("Cannot convert molecule(s) to `" + format + "' format" , ex1);
				// close Filechooser if we want to try saving to the same format.
				callback("setFileFromLoadSave", ViewPanel.this);
			}
		});
	}
    }

    /**
     * The array holds the file at 0, the export format at 1, the save module at 2 and the selected
     * indices at 4. The header from open() is written with Boolean.FALSE before the first step is
     * scheduled, and any failure in this setup is reported once.
     */
    private void saveCallback(String type, Object[] val) {
        File f = (File) val[0];
        // the format with that the save module has been initialized
        String format = (String) val[1];
        CallbackIface savemod = (CallbackIface) val[2];
        int[] selectNums = (int[]) val[4];

        MolExportModule cv;
        
        beginHourglass();
        try {
            cv = MFileFormatUtil.createExportModule(format);
            if (cv == null)
                throw new Exception("Cannot load export module for `" + format + "'");
            
            // Global GUI properties go into MRV output only when the user settings ask for it.
            if ((Object) cv instanceof MrvExport && "mrv".equals(format)) {
                if (getUserSettings().getSaveGUIPropertiesInMRV()) {
                    ((MrvExport) (Object) cv).setGlobalGUIProperties(getGlobalGUIProperties());
                }
            }
            
            
            // write the file header to the selected file
            savemod.callback("simpleWrite", new Object[] { f, (String) cv.open(format), Boolean.FALSE });

            // saveMore walks the selected indices through IntArrayIterator; every other type saves
            // all records.
            if (type.equals("saveMore")) {
                SequentialScheduler scheduler = viewHandler.getScheduler();
                Iterator it = new IntArrayIterator(selectNums);
                scheduler.invokeLater(new SaveThread(f, cv, savemod, format, scheduler, it), 0, "saveMore");
            } else {
                saveAll(f, cv, savemod, format);
            }
        } catch (java.lang.SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } catch (Throwable t) {
            getErrorDisplay().error("Cannot convert molecule(s) to `" + format +
                    "' format" , t);
            callback("setFileFromLoadSave", this);
        } finally {
            endHourglass();
        }
    }

    /**
     * Sets the loaded molecules as the document of the given record;
     * several molecules form one document.
     */
    public void molLoaded(Molecule[] mm, long id) {
	// Stores the molecules as one record's document and refreshes its view. One molecule keeps its
	// own document or gets a new one, several are combined into one document, and null or empty
	// input clears the record.
	if (getDebug() > 1) System.err.println("ViewPanel.molLoaded("+mm+", #"+Long.toHexString(id)+")");

	super.molLoaded(mm, id);
	final ViewHandler h = viewHandler;
	Color defaultColor = getMolbg();
	if (mm != null)	{
	    for (int i = 0; i < mm.length; ++i) {
		Molecule mol = mm[i];
		if (mol != null) {
		    // Color sets that are still unset in each molecule are filled using the current
		    // background.
		    painterCommon.fillUnsetSetPaletteInDoc(mol, defaultColor);
		}
	    }
	}

        // The loader id is narrowed to an int record index; with no handler yet only the parent's
        // handling happens.
        int li = (int) id;
	if (h == null) {
	    return;
	}
	final int index = li;

	MDocStorage storage = h.getStorage();
	MDocument oldDoc = storage.getCachedDoc(index, null);
	MDocument newDoc = null;
	if (mm != null && mm.length != 0) {
	    if (mm.length == 1) {
		newDoc = mm[0].getDocument();
		if (newDoc == null)
		    newDoc = new MDocument(mm[0]);
	    } else {
		newDoc = new MDocument(mm);
	    }
	}
	// The storage is written before updateRecord, which reads the cached documents back.
	h.setValueAt(newDoc, index, null);
	
        updateRecord(index, oldDoc, newDoc);
        updateSaveAsMenu();
    }
    
    /**
     * Replaces the content of the given cell's record with this single molecule through molLoaded.
     */
    public void updateMol(int cellIndex, Molecule m) {
    	molLoaded(new Molecule[] { m }, cellIndex);
    }
    
    public ViewActions getViewActions() {
        return viewActions;
    }
    
    public Action getFindAction() {
        return findAction;
    }
    
    public Action getFindAgainAction() {
        return findAgainAction;
    }
    
    /**
     * The same group flag (44 with key hints, 0 without) is passed to every addTo call in the menu
     * builders.
     */
    public void makeEditMenu(Container parent, boolean showKeys, Object listener) {
        CommonActions a = getCommonActions();
        final int groupFlag = (showKeys) ? 44 : 0;
        a.getCopyAction().addTo(parent, groupFlag, listener);
        a.getCopyAsAction().addTo(parent, groupFlag, listener);
        a.getCopySMILES().addTo(parent, groupFlag, listener);
        a.getPasteAction().addTo(parent, groupFlag, listener);
        parent.add(new JSeparator());
        parent.add(new JMenuItem(getFindAction()));
        parent.add(new JMenuItem(getFindAgainAction()));
        parent.add(new JSeparator());
        viewActions.getEditStructure().addTo(parent, groupFlag, listener);
        a.getSource().addTo(parent, groupFlag, listener);
        parent.add(new JSeparator());
        a.getPreferences().addTo(parent, groupFlag, listener);
    }
    
    public void makeStructureMenu(Container parent, boolean showKeys, Object listener) {
        final int groupFlag = (showKeys) ? 44 : 0;
        addEditCleanMenu(parent, showKeys);
        parent.add(new JSeparator());
        addEditAddMenu(parent, showKeys, listener);
        addEditRemoveMenu(parent, showKeys, listener);
        parent.add(new JSeparator());
        addAromatizationMenu(parent, showKeys);
        addEditSgroupMenu(parent, showKeys, listener);
        parent.add(new JSeparator());
        getCommonActions().getRegenBondsAction().addTo(parent, groupFlag);
    }
    
    /**
     * Play becomes pause while animated. Example: a length of 1 enables play but not rewind, and
     * quantized spin and drag-to-spin stay off until the cell is animated.
     */
    public void setAnimMenuItems(boolean isAnimated, int animLen) {
    	MAction action = viewActions.getAnimPlay();
    	action.setNameAndMnemonic(ViewActions.RESOURCES.getString(isAnimated ? "animPause" : "animPlay"));
    	action.setActionCommand(isAnimated ? "stoprot" : "startrot");
    	action.setEnabled(animLen > 0);
    	viewActions.getAnimRewind().setEnabled(animLen > 1);
    	viewActions.getAnimQuantSpin().setEnabled(isAnimated && animLen > 0);
    	viewActions.getDragToSpin().setEnabled(isAnimated && animLen > 0);
    }

    /**
     * Initializes the item states from the given cell's animation state and length.
     */
    public void addAnimationMenu(Container parent, boolean showKeys, int li, Object listener) {
        final int groupFlag = (showKeys) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "animationMenuLabel", !showKeys);
        parent.add(menu);
        viewActions.getAnimPlay().addTo(menu, groupFlag, listener);
        viewActions.getAnimRewind().addTo(menu, groupFlag, listener);
        viewActions.getAnimQuantSpin().addTo(menu, groupFlag, listener);
        viewActions.getDragToSpin().addTo(menu, groupFlag, listener);
        setAnimMenuItems(isAnimated(li), getAnimLength(li));
    }

    public void addPrintMenu(Container parent, boolean showKeys, Object listener) {
        final int groupFlag = (showKeys) ? 44 : 0;
    	JMenu menu = SwingUtil.createMenu(RESOURCES, "printMenuLabel", !showKeys);
        parent.add(menu);
        viewActions.getPrintAll().addTo(menu, groupFlag, listener);
        viewActions.getPrintVisible().addTo(menu, groupFlag, listener);
        viewActions.getPrintCell().addTo(menu, groupFlag, listener);
    }

    public void makeSaveAsMenu(Container parent, boolean showKeys, Object listener) {
        final int groupFlag = showKeys ? 44 : 0;
        viewActions.getSaveSelected().addTo(parent, groupFlag, listener);
        viewActions.getSaveAll().addTo(parent, groupFlag, listener);
        updateSaveAsMenu();
    }
    
    /**
     * No recent-file menu is added in applet mode.
     */
    public void makeRecentFileListMenu(Container parent) {
    	Action[] actions = new ViewRecentFileActions(this).getActions();
    	if (!Environment.APPLET) {
    		JMenu jmenu = BasicActions.createRecentFileListMenu();
	    	for (int i = 0; i < actions.length; i++) {
	    	    jmenu.add(new JMenuItem(actions[i]));
	    	}
	    	parent.add(jmenu);
    	}
    }
    
    /**
     * Saving is disabled in an untrusted environment, and saving the selection also needs more
     * than one molecule.
     */
    private void updateSaveAsMenu() {
    	viewActions.getSaveAll().setEnabled(!Environment.UNTRUSTED);
    	viewActions.getSaveSelected().setEnabled(!Environment.UNTRUSTED && getMolCount() > 1);
    }
    
    /**
     * Select-conformer needs a selected cell, whereas find is enabled only when none is selected.
     */
    private void updateSelectionDependentActions() {
    	((Action) getCommonActions().getClean3dSelectConformerAction()).setEnabled(selected != -1);
    	findAction.setEnabled(selected == -1);
    }

    public void updateRecentFileListMenu() {
	// the "file" menu and its "recentfiles" submenu are looked up anew on every call
	Container root = getMarvinMenuBar(getRootPane());
	if (root != null) {
	    Component[] c = root.getComponents();
	    int i = 0;
	    // Menus are matched by component name ignoring case; if the file menu or its recentfiles
	    // submenu is missing, nothing changes.
	    while (i < c.length && (c[i].getName() == null || !c[i].getName().equalsIgnoreCase("file")))
		i++;
	    if (i < c.length) { // just check if this is the "file" submenu
		JPopupMenu popup = ((JMenu) c[i]).getPopupMenu();
		if (popup != null) {
		    c = popup.getComponents();
		    i = 0;
		    while (i < c.length && (c[i].getName() == null || !c[i].getName().equalsIgnoreCase("recentfiles")))
			i++;
		    if (i < c.length) {
			JPopupMenu popup1 = ((JMenu) c[i]).getPopupMenu();
			if (popup1 != null) {
			    popup1.removeAll();
			    Action[] actions = new ViewRecentFileActions(this).getActions();
			    for (i = 0; i < actions.length; i++) {
				popup1.add(new JMenuItem(actions[i]));
			    }
			    updateMarvinMenuBar(getRootPane(), (JMenuBar) root);
			}
		    }
		}
	    }
	}
    }
    
    /**
     * The sketch bridge is loaded on first use and given this panel and the molecule provider; a
     * failed load reports a firewall error and returns.
     */
    void launchSketcher(int cellIndex) {
    	if (skbridge == null) {
    		try {
    			skbridge = (CallbackIface)MarvinModule.load("view.swing.MViewSketch", this);
    		} catch (SecurityException se) {
    			getErrorDisplay().firewallError(se, null);
    		}
    		if (skbridge == null)
    			return;
    		
    		skbridge.callback("init", this);
    		skbridge.callback("setProvider", getSketchMoleculeProvider());
    	}

		// show receives the cell index; setMolRemoveSketch later puts the canvas back through
		// addCanvasAgain.
		skbridge.callback("show", new Integer(cellIndex));
		// the cell being edited is removed from the panel
		viewHandler.removeCellFromPanel(cellIndex);
    }
    
    /**
     * Sets the provider of the molecule shown in the sketcher.
     * @param sketchMoleculeProvider
     */
    public void setSketchMoleculeProvider(MoleculeProvider sketchMoleculeProvider) {
        this.sketchMoleculeProvider = sketchMoleculeProvider;
    }
    
    /**
     * A default provider bound to this panel is created on first request unless one was set.
     */
    public MoleculeProvider getSketchMoleculeProvider() {
        if (sketchMoleculeProvider == null)
            sketchMoleculeProvider = new DefaultSketchMoleculeProvider(this);
        return sketchMoleculeProvider;
    }
    
    /**
     * Opens MarvinSpace with the selected molecule, or with the visible
     * molecules if none is selected.
     * @throws Exception
     */
    private void openMSpace() throws Exception {
        // The viewer dialog opens first. A selected cell sends its molecule, and an error object
        // returned for it is thrown; without a selection the visible layout is sent and cells from
        // 0 onward are added until the first missing document. Example: 2 rows by 3 columns sends
        // up to 6 molecules.
        CallbackIface mspaceViewer = loadMSpaceViewer();
        getMSpaceDialog(mspaceViewer).setVisible(true);

        final int cellIdx = getVisibleSelectedCellIndex();
        if (cellIdx >= 0) {
            if (getDocument(cellIdx) != null) {
                Molecule m = (Molecule) getDocument(cellIdx).cloneDocument().getMainMoleculeGraph();
                m.setGUIContracted(false);
                Object retVal = mspaceViewer.callback("addMoleculeToEmptyCell", m);
                if (retVal != null && retVal instanceof Exception) {
                    throw (Exception)retVal;
                }
            }
        } else {
            int[] dim = new int[] {getVisibleRows(), getVisibleCols()};
            mspaceViewer.callback("setLayout", dim);
            for (int i = 0; i < dim[0]*dim[1]; i++) {
                if (getDocument(i) != null) {
                    Molecule m = (Molecule) getDocument(i).cloneDocument().getMainMoleculeGraph();
                    m.setGUIContracted(false);
                    mspaceViewer.callback("addMoleculeToEmptyCell", m);
                } else break;
            }
        }
    }

    /**
     * Opens the sketcher for the cell, or the viewer if the sketcher
     * cannot be opened.
     * @param cellIndex
     */
    public void doubleClick(int cellIndex) {
        // Double-click opens the sketcher only when editable is 2, and otherwise a separate viewer
        // window when detaching is allowed.
        if (!openSketcher(cellIndex)) // attempt to open sketcher
            openViewer(cellIndex); // attempt to open viewer when sketcher is not opened
    }

    /**
     * False until the sketch bridge exists or when it gives no answer.
     */
    public boolean isSketchOpened(int cellIndex) {
        boolean retVal = false;
        if (skbridge != null) {
            Object o = skbridge.callback("isOpened", new Integer(cellIndex));
            if (o != null)
                retVal = ((Boolean) o).booleanValue();
        }
        return retVal;
    }

    public boolean openSketcher(int cellIndex) {
        boolean retBoolean = false;
        if (getEditable() == 2) {
            beginHourglass();
            try {
                launchSketcher(cellIndex);
                retBoolean = true;
            } finally {
                endHourglass();
            }
        }
        return retBoolean;
    }

    /**
     * Window mode 1 with the cell index detaches that cell.
     */
    public boolean openViewer(int cellIndex) {
        boolean retBoolean = false;
        if (isDetachable()) {
            beginHourglass();
            try {
                setWinmode(1, cellIndex);
                retBoolean = true;
            } finally {
                endHourglass();
            }
        }
        return retBoolean;
    }

    public void closeSketcher(int cellIndex) {
        if (skbridge != null) {
            skbridge.callback("close", new Integer(cellIndex));
        }
    }

    /**
     * The bridge is destroyed and dropped, so the next launch loads it again.
     */
    public void destroySketcher() {
        if (skbridge != null) {
            skbridge.callback("destroy", null);
            skbridge = null;
        }
    }

    /**
     * Cleans in the current dimension with a progress dialog.
     */
    protected void clean(int cellIndex) {
        int dim0 = getCleanDim();
        clean0(cellIndex, dim0, true);
    }

    /**
     * The operation name selects strict mode. Index -1 changes every record, refreshes all cells
     * and repaints; otherwise one cell's record and field change, and a refusal message is shown
     * as a warning.
     */
    private void hydrogenize(String operation, int li) {
        String[] reason = new String[1];
        MDocStorage s = viewHandler.getStorage();
        boolean strict = operation.equals("hydrogenize");
        boolean changedAll;
        if (li == -1) {
            changedAll = s.hydrogenizeAll(strict, reason);
            if (changedAll)
                visibleCells(true);
            if (changedAll)
                viewHandler.repaintMols();
        } else {
            boolean changed = s.hydrogenize(viewHandler.recordIndexFromMolCellIndex(li),
                                            viewHandler.fieldKeyFromMolCellIndex(li),
                                            strict,
                                            reason);
            if (changed && getVisibleCellIndex(li) != -1)
                viewHandler.setVisibleCell(li);
            if (changed)
                viewHandler.repaintMolComponent(li);
        }
        if (reason[0] != null)
            JOptionPane.showMessageDialog(this, reason[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
    }
    
    //* ANIMATION METHODS *//

    /**
     * Updates the animation menu items if the given cell is the selected one,
     * or if there is a single molecule.
     */
    public void setAnimatedIfNeeded(int li) {
        // The animation menu follows the selected cell when it is the given cell or the given
        // index is negative, or the single molecule when nothing is selected.
        int selected = getSelectedCellIndex();
        if (selected >= 0 && (selected == li || li < 0) || selected < 0 && getMolCount() == 1)
            setAnimated(selected, getAnimLength(li));
    }

    /**
     * get the full animation state in a readable form
     */
    public String getAnimated() {
        MarvinModule anim = animator;
        return anim != null ? (String) anim.getSomething("getAnimated") : null;
    }

    /**
     * Asks the animator with the Integer index; false before the animator is loaded or for a
     * negative index.
     */
    public boolean isAnimated(int index) {
        MarvinModule anim = animator;
        if (anim != null && index >= 0)
            return ((Boolean) (anim.getSomething(new Integer(index)))).booleanValue();
        return false;
    }

    /**
     * Without a selection, cell 0 stands in when there is a single molecule; the menu items then
     * reflect that state and the given length.
     */
    public void setAnimated(int index, int len) {
    	// update animation menu depending on animation state
    	JMenuItem[] menuItems = new JMenuItem[4];
        boolean animated = false;
    	if (index >= 0)
            animated = isAnimated(index);
    	else if (getMolCount() == 1) {
    	    animated = isAnimated(0);
        }
    	setAnimMenuItems(animated, len);
    	}

    public boolean isAnimSync() {
        return animSynchronized;
    }

    /**
     * Sets whether the animation is synchronized across the records.
     */
    public void setAnimSync(boolean t) {
        // Assigns the new value inside the second wrapper and fires with the old and new values.
        Boolean o = new Boolean(animSynchronized);
        Boolean n = new Boolean(animSynchronized = t);
        changeListeners.firePropertyChange("animSync", o, n);
    }

    /**
     * Loads the animator if needed and sends "animate " followed by the parameter; a negative
     * index stops, as in doStartrot.
     */
    public void animate(String param) {
        MarvinModule anim = getAnimator();
        anim.modfunc("animate " + param);
    }

    /**
     * Set the additional static (non-animate) motion of the molecules.
     * @param params the parameters in the order angle, x, y, z;
     *      angle determines the magnitude of the rotation,
     *      x, y and z specifies the orientation of the normal axis
     */
    public void setSpin(int index, double[] params) {
        // Index -1 applies the spin to every molecule; params come from readSpin as angle in
        // radians followed by the axis.
        Object[] args = new Object[2];
        args[0] = new Integer(index);
        args[1] = params;
        MarvinModule anim = getAnimator();
        if (anim != null)
            anim.modfunc(args);
    }

    /**
     * Determine if drag to spin function is set.
     */
    public boolean getDragToSpin() {
        return viewActions.getDragToSpin().isSelected();
     }

    /* ********************* */
    /* composite operations  */
    /* ********************* */

    public double getWinScale() {
        return winScale;
    }

    /**
     * Sets the molecule-to-pixel scale factor of the view.
     */
    public void setWinScale(double s) {
        // Besides the handler, the scale is written to the imageScale user property so it can be
        // saved with the preferences.
        Double o = new Double(winScale);
        winScale = s;
        viewHandler.setWinScale(winScale);
        Double n = new Double(s);
        userSettings.setProperty("imageScale", String.valueOf(winScale), false);// for saving preferences
        changeListeners.firePropertyChange("winScale", o, n);
    }

    /**
     * Re-zooms every existing painter after a tab scale change; cells without a painter are
     * skipped.
     */
    private void initZoom() {
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int c = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < c; j++) {
                MolPainter mp = viewHandler.getMolPainter(i * c + j);
                if (mp != null)
                    mp.initZoom();
            }
        }
    }

    /**
     * Returns the tab scale, calculating it with
     * {@link #getBestTabScale(MProgressMonitor)} if needed.
     * @param force if true and a calculation is in progress, the current
     *      value is returned without recalculation
     */
    public double getTabScale(boolean force) {
        // While a best-scale calculation runs, a forced call returns the current value without
        // taking the lock.
        if (force && tabScaleCalcInProgress != 0)
            return tabScale;
        synchronized (tabScaleLock) {
            if (tabScaleCalcNeeded) {
                tabScaleCalcNeeded = false;
                setTabScale(getBestTabScale((MProgressMonitor) null));
            }
            return tabScale;
        }
    }

    /**
     * Without calling the implplicitly re-calculating
     * {@link #getBestTabScale(MProgressMonitor)}.
     */
    public double getTabScaleSimple() {
        synchronized (tabScaleLock) {
            return tabScale;
        }
    }

    /**
     * Sets the tab scale, resets the zoom of the painters and fires
     * a property change.
     * @param newValue a desired fix mol2px value, or a
     *      non positive number to let it be calculated
     */
    public void setTabScale(double newValue) {
        // Under the lock the painters' zoom is reset, tabScale fires and the panel repaints.
        synchronized (tabScaleLock) {
            Double o = new Double(tabScale);
            tabScale = newValue;
            Double n = new Double(tabScale);
            initZoom();
            changeListeners.firePropertyChange("tabScale", o, n);
            repaint();
        }
    }

    /**
     * @return {@link #tabScale} if it is set above 0, or the best tab scale
     *      of the cell specified by the argument
     */
    public double getTabScale(int index) {
        synchronized (tabScaleLock) {
            return tabScale > 0 ? tabScale : getBestTabScale(index);
        }
    }

    public double getBestTabScale(int index) {
        synchronized (tabScaleLock) {
            // Maps the absolute cell index to record and molecule before asking the handler.
            int c = viewHandler.getNumMoleculesInRecord();
            int ri = index / c;
            return viewHandler.getBestTabScale(ri, index - ri * c);
        }
    }

    /**
     * Calculates the best tab scale of all cells.
     * @return the minimum positive value determined for the cells,
     *      or <b>-1</b> if no positive value has been received
     */
    public double getBestTabScale(MProgressMonitor progressMonitor) {
        // Keeps the smallest positive cell scale: values 0.5, -1 and 0.3 give 0.3, and all
        // non-positive values give -1. The record count is read again after each record, so the
        // progress maximum follows a growing storage. The in-progress counter is raised for the
        // whole run and lowered in finally.
        tabScaleCalcInProgress++;
        try {
            synchronized (tabScaleLock) {
                double best = -1;
                int c;
                int rows = viewHandler.getNumRecords();
                if (progressMonitor != null)
                    progressMonitor.initProgressMonitor(null, 0, rows);
                for (int ri = 0; ri < rows; ri++) {
                    c = viewHandler.getNumMoleculesInRecord();
                    for (int ci = 0; ci < c; ci++) {
                        double v = getBestTabScale(ri * c + ci);
                        if (best < 0 && v > 0)
                            best = v;
                        else if (best > 0 && v > 0 && v < best)
                            best = v;
                    }
                    int rows1 = viewHandler.getNumRecords();
                    if (rows != rows1) {
                        rows = rows1;
                        if (progressMonitor != null)
                            progressMonitor.setMaximum(rows);
                    }
                    if (progressMonitor != null) {
                        progressMonitor.setProgressValue(ri);
                        if (progressMonitor.isCanceled())
                            break;
                    }
                }
                if (progressMonitor != null)
                    progressMonitor.setProgressValue(rows);
                return best;
            }
        } finally {
            tabScaleCalcInProgress--;
        }
    }

    /**
     * @see #setAutoTabScale
     */
    public boolean getAutoTabScale() {
        return autoTabScale;
    }

    /**
     * Sets the auto tab scale mode and fires a property change.
     */
    public void setAutoTabScale(boolean autoTabScale) {
        // The flag changes and fires inside the tab scale lock.
        synchronized (tabScaleLock) {
            Boolean o = new Boolean(this.autoTabScale);
            Boolean n = new Boolean(this.autoTabScale = autoTabScale);
            changeListeners.firePropertyChange("autoTabScale", o, n);
        }
    }

    ///////////////////////////////////////////////////////    
    // Method for handling all print methods   
    ///////////////////////////////////////////////////////
    
	public void print() {
    	// Option 0 prints all records, 1 the visible cells and 2 the current molecule; any other
    	// choice prints nothing.
    	String title = "Print Mode";
    	String options[] = new String[] {"All", "All Visible", "This Molecule"};
    	int printType = MessagePanel.showOptionDialog(this, title, title, options, options[0]);
    
    	if (printType == 0)
    		doPrintAll();
    	else if (printType == 1)
    		doPrintVisible();
    	else if (printType == 2)
    		doPrintCell();
    }

    /**
     * Delegates to the view handler unless the storage has a document source.
     */
    private void visibleCells(boolean enforce) {
        // When the storage has a document source, cells are not laid out again from here.
        if (viewHandler.getStorage().getDocSource() == null)
            viewHandler.visibleCells(enforce);
    }

    /**
     * Sets the debug level and propagates it to the view handler.
     * @param mode <b>0</b> if no debug, otherwise do debug
     */
    public void setDebug(int mode) {
        // The handler gets only a boolean: any non-zero mode turns its debugging on.
        super.setDebug(mode);
        if (viewHandler != null)
            viewHandler.setDebug(mode != 0);
    }

    /**
     * Destroys the animator, the view handler and the sketcher.
     */
    public void destroy() {
        // Tears down in order: animator, handler, then sketch bridge, before the parent's destroy.
        MarvinModule anim = getAnimator();
        if (anim != null)
            anim.modfunc(new String("destroy"));
        if (viewHandler != null) {
            viewHandler.destruct();
            viewHandler = null;
        }
	if (skbridge != null) {
	    skbridge.callback("destroy", null);
	    skbridge = null;
	}
        removeMouseListener(this);
        super.destroy();
    }

    /**
     * Overrides {@link MolPanel#exit} to save the
     * view settings into {@link UserSettings}.
     */
    public void exit() {
        // Stores the background for the current dimension, the color scheme only if it was changed
        // from the GUI, and the implicit H mode. Pre-reading is cancelled before the parent exits.
        UserSettings s = getUserSettings();
        if (getCleanDim() == 3) {
            s.setViewMolbg3d(getMolbg());
        } else {
            s.setViewMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
        	s.setViewColorScheme(getColorScheme());
        }
        s.setViewImplicitH(getImplicitH());
	ViewHandler vh = viewHandler;
	if (vh != null) {
	    RecordFetcher fetcher = vh.getRecordFetcher();
	    if (fetcher != null)
		fetcher.cancelPreread();
	}
        super.exit();
    }

    /**
     * Also registers the listener at the navigation actions.
     */
    public void addActionListener(ActionListener l) {
        // Listeners also receive the navigation actions' events, and removeActionListener undoes
        // both registrations.
        super.addActionListener(l);
	addActionListenerToMyActions(l);
    }
    
    private void addActionListenerToMyActions(ActionListener l) {
	for (int i = 0; i < navigationActions.length; i++) {
	    navigationActions[i].addActionListener(l);
	}
    }
    
    public void removeActionListener(ActionListener l) {
        super.removeActionListener(l);
	for (int i = 0; i < navigationActions.length; i++) {
	    navigationActions[i].removeActionListener(l);
	}
    }

    /**
     * An explicit format is returned as is. For the default, the selected document's input format
     * wins; without a selection the first cached document that has one is used, skipping records
     * that cannot be read. The fallback is DEFAULT.
     */
    public String getFormat() {
        String ret = super.getFormat();
        if (ret == null)
            ret = "DEFAULT";
        if (ret.equals("DEFAULT")) {
            MDocument doc = getSelectedDocument();
            MDocument doc1 = null;
            if (doc != null) {
                String f = doc.getInputFormat();
                if (f == null)
                    return ret;
                else
                    return f;
            }
            // If no cell is selected, the first cached document
            // having an input format determines the format.
            MDocStorage s = viewHandler.getStorage();
            int[] cachedDocIndices = s.getCachedDocIndices();
            for (int i = 0; i < cachedDocIndices.length; i++) {
                int key = cachedDocIndices[i];
                try {
                    doc = s.getMainDoc(key);
                    if (doc == null)
                    continue;
                    String f = doc.getInputFormat();
                    if (f == null)
                        continue;
                    else
                        return f;
                } catch (MDocStorage.RecordUnavailableException ex) {
                    // do nothing
                } catch (IOException ex) {
                    // do nothing
                }
            }
            return ret;
        } else {
            return ret;
        }
    }
    
    /**
     * Null before the animator is loaded; otherwise the animator's result for "cloneForSaving"
     * with the index appended.
     */
    MarvinModule getAnimatorForSaving(int index) {
        MarvinModule anim = this.animator;
        return anim != null ?
            (MarvinModule) anim.modfunc("cloneForSaving"+index) : null;
    }

    private void showNoCellSelectedError() {
        JOptionPane.showMessageDialog(this, "Select a molecule first.",
            "No molecule selected", JOptionPane.ERROR_MESSAGE);
        return;
    }



    /**
     * The cursor argument is not used; the handler sets its own cursor.
     */
    protected void setMarvinCursor(Cursor c) {
        if (viewHandler != null) {
            viewHandler.setMarvinCursor();
        }
    }

    //* INITIALIZE INTERNAL DATA STRUCTURES AT CONSTRUCTION TIME ****

    /** This method is called from the constructor. */
    private void initActions() {
        // The display options menu state, clean options and aromatization method are copied from
        // the painter and user settings before the view actions are created.
        getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
        updateImplicitHActions();

        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        setAromatizeMethod(userSettings.getAromatizeMethod());
        viewActions = new ViewActions(this);
        viewActions.getDragToSpin().setSelected(true);

        getCommonActions().initAccelerators(this);

        // Each navigation key is an action with no modifiers whose command is the same name as its
        // caption, dispatched by actionPerformed.
        navigationActions = new MAction[9];
    	navigationActions[0] = createAction("vkDown","vkDown", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
    	navigationActions[1] = createAction("vkEnd","vkEnd", KeyStroke.getKeyStroke(KeyEvent.VK_END,  0));
    	navigationActions[2] = createAction("vkEnter","vkEnter",KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0));
    	navigationActions[3] = createAction("vkHome","vkHome",	 KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
    	navigationActions[4] = createAction("vkLeft","vkLeft",	 KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
    	navigationActions[5] = createAction("vkPageDown","vkPageDown",KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0));
    	navigationActions[6] = createAction("vkPageUp","vkPageUp",KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0));
    	navigationActions[7] = createAction("vkRight","vkRight",KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0));
    	navigationActions[8] = createAction("vkUp","vkUp",KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        // Find uses the platform command key with F, and find-again uses F3 with no modifier.
        SwingUtil.initAction(findAction, RESOURCES, "find", SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        SwingUtil.initAction(findAgainAction, RESOURCES, "findAgain", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        findAgainAction.setEnabled(false); 
    }

    /**
     * Also called after deserialization, because tabScaleLock is transient.
     */
    private void initTransient() {
        tabScaleLock = new Object();

        if (viewHandler != null)
            viewHandler.initTransientC();
    }

    /**
     * Restores the transient state after de-serialization.
     * @param in the stream giving access to the original object
     */
    private void readObject(ObjectInputStream in)
    throws ClassNotFoundException, IOException {
        // The default fields are read first; the transient lock and the display menu state are
        // then rebuilt.
        in.defaultReadObject();
        initTransient();
        setDispoptsMenuItems();
    }

    public static long getTotalInstanceNumber() {
	return total;
    }

    public static long getLiveInstanceNumber() {
	return live;
    }

    /**
     * Balances the live counter raised in the constructor.
     */
    protected void finalize() throws Throwable {
	--live;
	if (getDebug() != 0) System.err.println("ViewPanel#"+hashCode()+" died");
	super.finalize();
    }

    public JMenu addPagesMenu(Container parent, boolean forMenuBar) {
        PagesActions pageActions = getCommonActions().getPagesActions();
        JMenu menu = pageActions.createMenu(forMenuBar);
        parent.add(menu);
        return menu;
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return super.getGlobalGUIProperties();
    }

    /**
     * When properties were given, the background, rendering, navmode, any-bond, implicit H and
     * color scheme are stored as the defaults for the current dimension.
     */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        super.setGlobalGUIProperties(props);
        if (globalGUIProperties != null) {
            UserSettings s = getUserSettings();
            if (getCleanDim() == 2) {
                s.setViewMolbg2d(getMolbg());
                s.setViewRendering2d(getRendering());
                setNavmode(s.getViewNavmode2d());
            } else {
                s.setViewMolbg3d(getMolbg());
                s.setViewRendering3d(getRendering());
                setNavmode(s.getViewNavmode3d());
            }
            s.setViewAnyBond(getAnyBond());
            s.setViewImplicitH(getImplicitH());
            s.setViewColorScheme(getColorScheme());
        }
    }
    

    
    /**
     * Only the direct children are enabled or disabled, not their descendants.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component[] children = getComponents();
        for (int i = 0; i < children.length; i++)
            children[i].setEnabled(enabled);
    }

    public boolean isDraggable() {
        return draggable;
    }
    
    /**
     * Setting the same value again fires no event.
     */
    public void setDraggable(boolean draggable) {
        if (this.draggable == draggable) return;
        Boolean old = new Boolean(this.draggable);
        this.draggable = draggable;
        changeListeners.firePropertyChange("draggable", old, new Boolean(draggable));
    }
    
    public void setValenceErrorVisibleInView(boolean valenceErrorVisibleInView) {
    	// Painter settings and the parent state change together under the panel lock.
    	synchronized(getMolPanelLock()) {
            painterCommon.setValenceErrorVisibleInView(valenceErrorVisibleInView);
            super.setValenceErrorVisibleInView(valenceErrorVisibleInView);
        }
    }


    /**** GUI part *****/
    
    public boolean isEnableRgroups() {
        // The same display option bit that doSave and saveMol test before reducing R-group
        // molecules to their root.
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }
    
    public JMenu addEditAddMenu(Container parent, boolean forMenuBar, Object listener) {
        final int groupFlag = (forMenuBar) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "editAddMenuLabel", !forMenuBar);
        parent.add(menu);
        getCommonActions().getHydrogenizeAction().addTo(menu, groupFlag, listener);
        return menu;
    }
    
    /**
     * The conversion method submenu sits between aromatize and dearomatize inside the
     * aromatization menu.
     */
    public void addAromatizationMenu(Container parent, boolean forMenuBar) {
    	final int groupFlag = (forMenuBar) ? 44 : 0;
        JMenu root = SwingUtil.createMenu(RESOURCES, "aromatization",  !forMenuBar);
        parent.add(root);
        getCommonActions().getAromatize().addTo(root, groupFlag);
        JMenu menu = SwingUtil.createMenu(RESOURCES, "conversionMethod",  !forMenuBar);
        getCommonActions().getAromatizeMethodActions().addTo(menu, 0, groupFlag);
        root.add(menu);
        getCommonActions().getDearomatize().addTo(root, groupFlag);
    }
    
    public JMenu addClean2DMenu(Container parent, boolean forMenuBar) {
    	final int groupFlag = (forMenuBar) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "clean2d",  !forMenuBar);
        getCommonActions().getClean2dAction().addTo(menu, groupFlag);
        menu.addSeparator();
        getCommonActions().getClean2dWedgeBondsAction().addTo(menu, groupFlag);
        parent.add(menu);
        return menu;
    }
    
    public JMenu addClean3DMenu(Container parent, boolean forMenuBar) {
        final int groupFlag = (forMenuBar) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "clean3d", !forMenuBar);
        getCommonActions().getClean3dAction().addTo(menu, groupFlag);
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "clean3dOpts",  !forMenuBar);
        getCommonActions().getClean3dOptActions().addTo(submenu, 0, groupFlag);
        menu.add(submenu);
        menu.addSeparator();
        getCommonActions().getClean3dSelectConformerAction().addTo(menu, groupFlag);
        parent.add(menu);
        return menu;
    }
    
    /**
     * createVecs runs before the clean submenus add their action groups.
     */
    public void addEditCleanMenu(Container parent, boolean forMenuBar) {
        createVecs();
        addClean2DMenu(parent, forMenuBar);
        addClean3DMenu(parent, forMenuBar);
    }
    
    public JMenu addEditRemoveMenu(Container parent, boolean forMenuBar, Object listener) {
        final int groupFlag = (forMenuBar) ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "editRemoveMenuLabel", !forMenuBar);
        parent.add(menu);
        getCommonActions().getDehydrogenizeAction().addTo(menu, groupFlag, listener);
        return menu;
    }
    
    public JMenu addEditSgroupMenu(Container parent, boolean forMenuBar, Object listener) {
    	final int groupFlag = (forMenuBar) ? 44 : 0;
        JMenu menu = createMenuG("groups", !forMenuBar);
        parent.add(menu);
        getCommonActions().getContractSgroupAction().addTo(menu, groupFlag, listener);
        getCommonActions().getExpandSgroupAction().addTo(menu, groupFlag, listener);
        return menu;
    }

    public void addTransformViewMenuItems(JMenu menu, boolean forMenuBar, Object listener) {
    	DispOptsActions dispActions = getCommonActions().getDispOptsActions();
        final int groupFlag = forMenuBar ? 44 : 0;
        dispActions.getNavmodeActions().addTo(menu, 0, groupFlag, listener);
        setDispoptsMenuItems();
        menu.addSeparator();
        getCommonActions().getResetViewAction().addTo(menu, groupFlag, listener);
    }
    
    public void addOpenMSpaceMenuItem(Container menu) {
        getCommonActions().getOpenMSpaceAction().addTo(menu);
    }
    
    public JMenu createTransformMenu(boolean forMenuBar) {
    	JMenu menu = SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !forMenuBar);
    	return menu;
    }
    
    /**
     * Builds the display, colors, stereo, hydrogen and misc menus. The menu variable is reassigned
     * to the display quality submenu after it is added, so its items go into the submenu.
     */
    public void addViewSubmenus(Container parent, boolean forMenuBar) {
        final int groupFlag = (forMenuBar) ? 44 : 0;
        DispOptsActions dispActions = getCommonActions().getDispOptsActions();
    	JMenu menu;
        createVecs();
        
    	// RENDERING
    	parent.add(menu = createMenuG("display", !forMenuBar));
    	menu.setName("display.view");
        dispActions.getAtomSymbolsVisibleAction().addTo(menu, groupFlag);
        menu.addSeparator();
        dispActions.getRenderingActions().addTo(menu, 0, groupFlag);
        menu.addSeparator();
        menu.add(menu = SwingUtil.createMenu(RESOURCES, "viewDisplayQualityMenuLabel", !forMenuBar));
        dispActions.getDispQualityActions().addTo(menu, 0, groupFlag);
    	// RENDERING END
    	
    	// COLOR
    	parent.add(menu = createMenuG("colors", !forMenuBar));
    	menu.setName("colors.view");
        dispActions.getColorSchemeActions().addTo(menu, 0, groupFlag);
        dispActions.getSetColoringEnabledAction().addTo(menu, groupFlag);
        menu.addSeparator();
        getCommonActions().getChoosebg().addTo(menu, groupFlag);
        getCommonActions().getWhitebg().addTo(menu, groupFlag);
        getCommonActions().getBlackbg().addTo(menu, groupFlag);
    	// COLOR END
    	
    	// STEREO
    	parent.add(dispActions.createStereoMenu(forMenuBar));
        parent.add(dispActions.createHydrogenMenu(forMenuBar));
    	parent.add(dispActions.createMiscMenu(forMenuBar));
    	//STEREO END	
    	
    	setDispoptsMenuItems();// after adding the menu items, to initialize the state of radio menu items and checkboxes
    }
    
    /**
     * The help contents item is added only when a help URL is known.
     */
    public void makeHelpMenu(Container parent, boolean forMenuBar, Object listener) {
        final int groupFlag = (forMenuBar) ? 44 : 0;
        if (getHelpURL() != null) {
            getCommonActions().getHelpContents().addTo(parent, groupFlag, listener);
        }
        parent.add(new JSeparator());
        getCommonActions().getLicenses().addTo(parent, groupFlag, listener);
        parent.add(new JSeparator());
        getCommonActions().getAboutJVM().addTo(parent, groupFlag, listener);
    }
    
    public void setAromatizeMethod(int aromatizeMethod) {
    	super.setAromatizeMethod(aromatizeMethod);
    	getCommonActions().getAromatizeMethodActions().setValue(new Integer(aromatizeMethod));
    }
    
    public void doSetRendering(int rendering) {
    	super.doSetRendering(rendering);
    	updateImplicitHActions();
    }
    
    public void setAtomMappingVisible(boolean atomMappingVisible) {
    	super.setAtomMappingVisible(atomMappingVisible);
    	getCommonActions().getDispOptsActions().getAtomMappingVisibleAction().setSelected(atomMappingVisible);
    }

    public void setAtomNumbersVisible(boolean atomNumberVisible) {
    	super.setAtomNumbersVisible(atomNumberVisible);
    	getCommonActions().getDispOptsActions().getAtomNumbersVisibleAction().setSelected(atomNumberVisible);
    }

    /**
     * An option string the group does not know clears the group's selection instead of throwing.
     */
    public void setClean2dOpts(String cleanOpts) {
    	super.setClean2dOpts(cleanOpts);
    	setGroupValue(cleanOpts, getCommonActions().getClean2dOptActions());
    }
    
    public void setClean3dOpts(String cleanOpts) {
    	super.setClean3dOpts(cleanOpts);
    	setGroupValue(cleanOpts, getCommonActions().getClean3dOptActions());
    }
    
    public void setDispQuality(int dispQuality) {
    	super.setDispQuality(dispQuality);
    	getCommonActions().getDispOptsActions().getDispQualityActions().setValue(new Integer(dispQuality));
    }
    
    public void setGrinvVisible(boolean grinvVisible) {
    	super.setGrinvVisible(grinvVisible);
    	getCommonActions().getDispOptsActions().getGrinvVisibleAction().setSelected(grinvVisible);
    }
    
    public void setLonePairsAutoCalc(boolean lonePairsAutoCalc) {
    	super.setLonePairsAutoCalc(lonePairsAutoCalc);
    	getCommonActions().getDispOptsActions().getLonePairsAutoCalcAction().setSelected(lonePairsAutoCalc);
    }
    
    public void setLonePairsVisible(boolean lonePairsVisible) {
    	super.setLonePairsVisible(lonePairsVisible);
    	getCommonActions().getDispOptsActions().getLonePairsVisibleAction().setSelected(lonePairsVisible);
    }
    
    public void setRendering(String rendering) {
    	super.setRendering(rendering);
    	getCommonActions().getDispOptsActions().getRenderingActions().setValue(rendering);
    }
    
    public void setSetColoringEnabled(boolean setColoringEnabled) {
    	super.setSetColoringEnabled(setColoringEnabled);
    	getCommonActions().getDispOptsActions().getSetColoringEnabledAction().setSelected(setColoringEnabled);
    }
    
    /**
     * IllegalArgumentException from the group means no matching item, so nothing is selected (-1).
     */
    private void setGroupValue(String stringValue, ToggleButtonActionGroup group) {
    	try {
    		group.setValue(stringValue);
    	} catch (IllegalArgumentException iae) {
    		group.setSelectedIndex(-1);
    	}
    }

    /**
     * Menu items are re-synced only when an event is fired.
     */
    public void setDispopts(int opts, boolean setStructureChange, boolean fireEvent) {
        super.setDispopts(opts, setStructureChange, fireEvent);
        if (fireEvent)
            setDispoptsMenuItems();
    }
    
    public void cleanupActionGroups() {
    	getCommonActions().cleanupActionGroups();
    }
    
    protected void setDispoptsMenuItems() {
        createVecs();
        getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
        updateImplicitHActions();
        ToggleButtonActionGroup chiralityGroup = getCommonActions().getDispOptsActions().getChiralitySupportActions(); 
        chiralityGroup.setSelectedIndex(2 - chiralityGroup.getSelectedIndex());
    }
    
    /**
     * When implicit H is on but not shown on carbons, only choices 2 and 3 stay enabled and a
     * lower selection moves to 2. Otherwise the index is (3 - dispOpts) & 3, which is 3 minus the
     * two low bits: low bits 01 select 2.
     */
    private void updateImplicitHActions() {
    	int dispOpts = painterCommon.getDispopts();
        ToggleButtonActionGroup implicitHGroup = getCommonActions().getDispOptsActions().getImplicitHActions();
    	if (painterCommon.isImplicitHEnabled() && !painterCommon.isImplicitHEnabledWhenCarbon()) {
            // only the last two choices are allowed here
            int selectedIndex = implicitHGroup.getSelectedIndex();
            implicitHGroup.setEnabled(3, true);
            implicitHGroup.setEnabled(2, true);
            implicitHGroup.setEnabled(1, false);
            implicitHGroup.setEnabled(0, false);
            if (selectedIndex <= 1) {
                implicitHGroup.setSelectedIndex(2);
            }
        } else {
            implicitHGroup.setEnabled(painterCommon.isImplicitHEnabled());
            implicitHGroup.setSelectedIndex(3 - dispOpts & 3);
        }
    }
    
    /**
     * Created on first request with the MM_MAP table and reused afterwards.
     */
    public CommonActions getCommonActions() {
        if (commonActions == null) {
            commonActions = new CommonActions(this, MM_MAP, null);
        }
        return commonActions;
    }
    protected CommonActions commonActions;
    
    /**
     * The accelerator, when given, is registered for the new action.
     */
    protected final MAction createAction(String cmdKey, String defCap, KeyStroke accelerator) {
        MAction action = new MAction(cmdKey, defCap, accelerator);
        initAccelerators(action, accelerator != null ? new KeyStroke[] {accelerator} : null);
        return action;
    }
    
    /**
     * Removes all components recursively from the component hierarchy.
     * All components that implements the MActionComponent interface are
     * also removed from the associated Action.
     * @param container container including MActionComponents as well as other components
     */
    public static void removeFromActionsRecursively(Container container) {
        // Walks from the last child down so that removing one does not shift the indices still to
        // visit. Submenus are emptied recursively and action components are detached from their
        // actions before removal.
        if (container == null) return;
        // a JMenu keeps its items in its popup menu
        int swap = container.getComponentCount();
        if (container instanceof JMenu) {
            swap = ((JMenu)container).getItemCount();
        }
        for (int i = swap - 1; i >= 0; i--) {
            Component component = container instanceof JMenu
                ? ((JMenu)container).getItem(i) : container.getComponent(i);
            if (component instanceof JMenu)
                removeFromActionsRecursively((Container) component);
            if (component instanceof MActionComponent) {
               ((MActionComponent)component).removeFromAction();
            }
            container.remove(i);
        }
    }
    
    /**
     * The panel flag and all three print actions change together.
     */
    public void setPrintEnabled(boolean printEnabled) {
        super.setPrintEnabled(printEnabled);
        getViewActions().getPrintAll().setEnabled(printEnabled);
        getViewActions().getPrintCell().setEnabled(printEnabled);
        getViewActions().getPrintVisible().setEnabled(printEnabled);
    }
    
    /**
     * Fits the selected cell, or cell 0 without a selection, to the bounds of its molecule. Only
     * the R-group root is used when definitions are hidden.
     */
    public void updateBounds() {
    	int selectedIndex = getSelectedCellIndex();
    	ViewCanvas vc;
    	if (selectedIndex >= 0) {
    		vc = getCanvas(selectedIndex);
    	} else {
    		vc = getCanvas(0);
    	}
    	if (vc != null) {
    		Molecule m = null;
    		MoleculeGraph mg = vc.getDocument().getMainMoleculeGraph();
    		if (painterCommon.isRgDefinitionVisible() || !(mg instanceof RgMoleculeGraphIface)) {
    			if (mg instanceof Molecule) {
    				m = (Molecule) mg;
    			}
    		} else {
    			m = (Molecule)((RgMoleculeGraphIface)mg).getRootG();
    		}
    		if (m != null) {
    			vc.getPainter().setBoundsFor(m, false, false);
    			vc.fitPage();
    		}
    	}
    }
    
    /**
     * Iterator over an int array that returns boxed Integers; next throws NoSuchElementException
     * when exhausted, which SaveThread uses to detect the end of the selected indices.
     */
    private class IntArrayIterator implements Iterator {
    	private int[] array;
    	private int index = 0;
    	
    	public IntArrayIterator(int[] array) {
    		this.array = array;
    	}
    	
		public boolean hasNext() {
			return index < array.length;
		}

		public Object next() {
			if (hasNext()) {
				return new Integer(array[index++]);
			}
			throw new NoSuchElementException("No more element");
		}

		public void remove() {
			throw new UnsupportedOperationException("Unsupported operation");
		}
    }
    
}
