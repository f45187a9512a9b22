/*
 * Base panel for the molecule display and editing widgets. getParameter reads configuration from
 * the panel's own properties, then the hosting applet, then the shared UserSettings. molInit turns
 * that configuration into display-option bits held in painterCommon, which subclasses paint
 * through repaintMols. Most display setters follow one path: remember the old option word, change
 * painterCommon, mirror the value into properties and user settings, fire property-change events
 * through fireDispoptsChange, and repaint only when something changed. Molecule loading runs
 * through MolLoader objects kept in the loaders list, with an hourglass counter balanced between
 * begin and end calls and results cached by path. Helper modules such as load/save, help,
 * preferences and plugins are loaded by name on first use and driven through string callback
 * commands, while init, startstop, exit and destroy form the lifecycle.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseManager;
import beldetia.license.LicenseManagerGUI;
import beldetia.license.LicenseThread;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.LoadSave;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class is a base class for all Marvin gui widgets.
 *
 */
public abstract class MolPanel extends JPanel implements DispOptConsts, HourglassHandler,
CallbackIface, KeyListener, ActionListener, PropertyChangeListener, ParentPanelIface, MolLoader.Handler {

  private static final long serialVersionUID = 2223718788339149423L;

  /**
   * Marvin version string.
   */
  public static final String mver = VersionInfo.MARVIN_VERSION;

  /**
   * Values accepted by doHelp(int), which compares them by equality; any other number falls
   * through to the URL branch used for contents and quick help.
   */
  public static final int HELP_CONTENTS = 0;
  public static final int HELP_QUICKHELP = 1;
  public static final int HELP_LICENSES = 2;
  public static final int HELP_ABOUTJVM = 4;

  /** Load save module names */
  public static final int LS_FILE = 0;
  public static final int LS_FMT = 1;
  public static final int LS_CMD = 2;

  public static final int LS_MOL = 3;
  public static final int LS_MOLCOUNT = 4;

  /**
   * Monitor shared by the hourglass counter, setFile from the loader callback and aromatization.
   * It is transient: initTransient creates it, and getMolPanelLock also creates it on demand if it
   * is still null.
   */
  private transient java.lang.Object molPanelLock;

  /**
   * Set to true by pluginConfigCheck once a plugin configuration resource was found.
   * pluginsAvailable also accepts a toolfiles parameter instead, so plugins can be enabled either
   * way.
   */
  private static boolean isPluginsConfigExists = false;

  /**
   * While this field is being initialized it is still null, so getDefaultLocales returns null
   * during that call and the bundle is looked up without a locale list.
   */
  public static final ResourceBundle GRESOURCES =
      getResourceBundle(MolPanel.class.getName());

  /**
   * normalFont is applied to each panel in init(0); smallFont is only handed out through
   * getSmallFont.
   */
  private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
  private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

  /**
   * True if file and directory reading/writing access is enabled on server (This is a security issue).
   */
  private boolean writeEnabled = true;

  /**
   * True if popup menus are enabled.
   */
  private boolean popupMenusEnabled = true;

  /**
   * Java Swing reference for tools menu
   */
  private transient javax.swing.JMenu toolsMenu = null;

  /**
   * Set from the devel parameter in molInit through isTrue, so "true", "on" or "all" enable it.
   */
  public boolean experimentalEnabled = false;        // for test purposes

  /**
   * Dimension used to clean loaded molecules and to pick clean options. It is 2 unless the
   * cleanDim parameter or setCleanDim changes it, and getCleanOpts treats any value other than 3
   * as 2D.
   */
  private int cleanDim = 2;

  /**
   * Painter state shared with the subclasses' painters. Its dispopts integer packs most display
   * options as bit fields: bits 0-1 hold the implicit H level, bits 3-5 the navigation mode and
   * bits 6-7 the color scheme, as the masks below show.
   */
  public final MolPainterCommon painterCommon = new MolPainterCommon();

  private Color molbg;  // background color of the painter canvas
  /**
   * Set to true by doSetColorScheme when the GUI picks a scheme index different from the current
   * one; this class never resets it.
   */
  protected boolean colorSchemeChangedFromGUI = false;

  /**
   * Created lazily by createVecs. Several setters fire through it without a null test; they rely
   * on the constructor's own addPropertyChangeListener call, which runs createVecs.
   */
  public PropertyChangeSupport changeListeners = null;
  protected List<MDocPasteListener> pasteListeners = new ArrayList<MDocPasteListener>();

  /**
   * Next level that init() runs. init(level) sets it to level + 1, so successive init() calls run
   * molInit and the permission checks, then molStart, then nothing.
   */
  protected int initlevel = 0;

  protected JApplet applet = null;

  /** Holds the error handling related data and methods */
  protected ErrorDisplay errorDisplay;


  /**
   * JavaHelp module loaded by doHelp(Window). Together with javaHelpRequested it limits the load
   * attempt to one try per panel.
   */
  protected CallbackIface helpModule = null;
  protected boolean javaHelpRequested = false;
  protected boolean autoScale = false;
  /**
   * Passed to the bond regeneration dialog in regenBonds and read back after it, so the last
   * dialog values become the next call's defaults; guessBonds and maxBonds travel the same way.
   */
  protected double bondFudge = 1.12;
  protected boolean guessBonds = false;
  /**
   * One limit per index, 256 in total. The constructor fills it with Integer.MAX_VALUE, and
   * regenBonds may replace the whole array with the one returned by the dialog.
   */
  protected int maxBonds[] = new int[256];

  /**
   * Contains elements of type <code>MenuBarChangeListener</code>.
   */
  protected Vector<MenuBarChangeListener> menuBarChangeListeners =
  new Vector<MenuBarChangeListener>();

  /**
   * Contains elements of type <code>ActionListener</code>.
   * Used by <code>fireActionEvent()</code>.
   * @see <code>fireActionEvent()</code>
   */
  protected List<ActionListener> actionListeners = new ArrayList<ActionListener>();

  /**
   * The URL of the main help system for this module.
   * Can be default URL.
   */
  protected URL defaultHelpURL = null;

  /**
   * The URL of the bundled help system for this module.
   * Can be default URL.
   */
  protected URL defaultQuickHelpURL = null;

  protected transient boolean isSavedBeforeExit = false;

  /**
   * Reference to the parent <code>MolPanel</code>.
   */
  private MolPanel parentMolPanel;

  /**
   * Loaders that are pending or running, guarded by synchronizing on the list itself. A loader
   * leaves the list when killed by id or after its first run in molLoaderFinished.
   */
  private transient List<MolLoader> loaders;

  /**
   * Sign-coded conversions used by molLoaded: 0 leaves molecules alone, a positive value calls the
   * conversion with true and a negative value with false. Set from the importConv parameter in
   * molInit.
   */
  private int autoAromatize = 0;
  private int autoHydrogenize = 0;
  private boolean autoClean = false;

  /**
   * Panel-local parameter store with lowercase keys. getParameter consults it first, and
   * changeProperty and setProperties write to it.
   */
  private java.util.Properties properties = new java.util.Properties();

  protected UserSettings userSettings;

  private boolean loadingEnabled = true;

  /**
   * Verbosity level. A nonzero value prints init and start traces, cache traffic and
   * cursor-loading stack traces to standard error.
   */
  private int debug = 0;

  /**
   * Storing the default file save format
   */
  private String molFormat = "DEFAULT";

  /**
   * Sketch editor editsource window associated with this panel. Null, if the editor is closed
   */
  private CallbackIface edsrcwin = null;

  /**
   * moleculeFile is the default save file and moleculeDirectory its folder. setFile keeps the two
   * consistent, and loadLoadSaveModule seeds the load/save module with whichever is set.
   */
  private File moleculeFile = null;
  private File moleculeDirectory = null;

  /**
   * Store for image saving operations
   */
  private SaveImageTool saveImageTool;

  /**
   * Get whether the ini file saving enabled.
   */
  private boolean saveIniEnabled = false;

  /**
   * Load/save module, loaded on first use by loadLoadSaveModule and reused for every later open or
   * save.
   */
  private transient CallbackIface loadsave = null;

  private transient CallbackIface multiMoleculeSave = null;

  /**
   * Container of GUI display settings written into or read from documents. getGlobalGUIProperties
   * rebuilds it, setGlobalGUIProperties applies it, and storeGlobalGUIProperties fills it for
   * export.
   */
  protected transient MPropertyContainer globalGUIProperties;

  /**
   * every virtual frame is placed into this map
   * the value is 1 if the frame is visible or 0 otherwise
   * to refresh the whole Marvin module, the list is iterated
   * and the associated frames' disposeFrame is called
   */
  private Map<java.awt.Window, Integer> vframes  = new HashMap<java.awt.Window, Integer>();

  /**
   * Loaded molecules keyed by loader path. molLoaderFinished fills it, getFromMolCache reads it,
   * and startstop skips loadMols paths already present.
   */
  private Map<String, Molecule[]> molCache = new java.util.Hashtable<String, Molecule[]>();

  /**
   * When true, molLoaderFinished caches every loader result, not only those whose id lies in the
   * loadMols range.
   */
  private boolean cacheMols = false;

  /**
   * Last cursor computed by initCursor. The helper thread started off the event thread reads this
   * field when it runs, not the value at the time of the call.
   */
  private java.awt.Cursor cursor = null;
  /**
   * Indexed by navigation mode, that is dispopts bits 3-5. Entries 1, 3 and 4 receive custom
   * images in the constructor and the rest share the default cursor.
   */
  protected final java.awt.Cursor[] navmodeCursors;
  /**
   * Nesting depth of beginHourglass calls; getCurrentCursor returns the wait cursor while it is
   * positive.
   */
  private int waitcount = 0;

  /**
   * molInit sets the defaults, 10 frames per second and delay 0, and the setters below announce
   * later changes as animFPS and animDelay events.
   */
  private double animFPS;
  private double animDelay;

  /**
   * Plugin manager created reflectively by initPluginManager, or null when plugins are unavailable
   * or initialization failed.
   */
  private transient CallbackIface pluginManager = null;
  /**
   * Parallel arrays with one slot per plugin index, filled together by initPluginActions and read
   * together by addToolsMenu.
   */
  private transient DelegatingAction[] pluginActions;
  private transient String[] pluginGroups;
  private transient char[] pluginGroupMnemonics;
  private transient boolean[] pluginSeparators;

  /** JavaScript evaluator - applets only */
  protected transient MarvinModule jscripter = null;

  /**
   * Escape character to use with <code>getParameter()</code>.
   */
  private char escapeChar = 0;

  private boolean printEnabled = true;

  /**
   * Makes pluginConfigCheck perform its lookup once per class. The constructor also sets it when
   * the applet disables plugin lookup, which skips the lookup from then on.
   */
  private static boolean pluginConfigChecked = false;

  /**
   * Check the plugin configuration file. If the file exist the flag is set to true.
   */
  private static void pluginConfigCheck() {
      //this code fragment makes sure it is executed only once
      synchronized (MolPanel.class) {
        // Check and set happen under the class lock so that concurrent constructors perform the
        // lookup only once; the lookup itself runs outside the lock.
        if (pluginConfigChecked) {
          return;
        }
        pluginConfigChecked = true;
      }

      InputStream source = null;
      // Looks for the configuration file outside the jar first, then falls back to a classpath
      // resource.
      source = new ExternalFileLoader("plugins/plugins.properties").openFileOutJar();
      if (source == null) {
        source = Environment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
      }
      if (source == null) {
        return;
      }

      // Only the file's existence matters: the stream is closed unread, and the flag is set only
      // after the close succeeds.
      try {
        source.close();
        isPluginsConfigExists = true;
      } catch (IOException ioe) {
        System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");
      }
  }

  /**
   * The parent decides the role. A null or JApplet parent makes this the main panel, which owns
   * the settings and creates a new UserSettings when none is given. A MolPanel parent makes this a
   * child that takes the parent's applet and, unless settings are given, the parent's settings,
   * whose changes it then follows.
   */
  public MolPanel(Component parent, UserSettings settings) {
    molbg = Color.white;  // default is white
    // allocating global user settings object
    userSettings = settings;
    if (parent == null || parent instanceof JApplet) {
      // no parent or parent is an applet, this MolPanel is the main panel
      parentMolPanel = null;
      applet = (JApplet) parent;
      if (userSettings == null) {
        userSettings = new UserSettings();
      }
      userSettings.addOwner(this);
      if (applet != null) {
          // The local properties are still empty here, because they are copied below, so these
          // lookups reach the applet parameters and then the user settings.
          String dpl = getParameter("disablePluginsLookup");
          if ((dpl != null) && dpl.equals("true")) {
            // Marking the check as done makes pluginConfigCheck return at once, leaving
            // isPluginsConfigExists as it was.
            pluginConfigChecked = true;
          }

          String ddc = getParameter("defaultDatatransferPolicy");
          if ((ddc != null) && ddc.equals("true")) {
            Environment.setUseDefaultDatatransferConfig(true);
          }
      }
    } else if (parent instanceof MolPanel) {
      // this MolPanel is not the main one, but for example
      // virtual frame inside of it
      parentMolPanel = (MolPanel) parent;
      applet = parentMolPanel.getApplet();
      if (userSettings == null) {
        userSettings = parentMolPanel.userSettings;
      }
      // Child panels receive settings changes through propertyChange; main panels register as
      // owner of the settings instead.
      userSettings.addPropertyChangeListener(this);
    }

    pluginConfigCheck();

    errorDisplay = new SwingErrorDisplay(this, applet, this);

    // copying persistent properties to the appropriate hash table
    Iterator<String> keys = userSettings.getPropertyMap("persistent").keySet().iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      properties.put(key.toLowerCase(), userSettings.getProperty(key));
    }

    cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR);
    for (int i=0; i<maxBonds.length; i++) {
      // Integer.MAX_VALUE in every slot means no limit until the regeneration dialog supplies
      // other values.
      maxBonds[i] = Integer.MAX_VALUE;
    }

    // Created only when missing, because addPropertyChangeListener also creates the tool on
    // demand.
    if (saveImageTool == null) {
      saveImageTool = new SaveImageTool(this, this, this);
    }

    initActions();
    // Must run before any loader, lock or hourglass use. readObject repeats the same call to
    // restore these transient fields after deserialization.
    initTransient();

    this.navmodeCursors = new java.awt.Cursor[8];
    this.navmodeCursors[0] = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR);
    for (int i = 1; i < navmodeCursors.length; i++) {
      this.navmodeCursors[i] = this.navmodeCursors[0];
    }
    // Indices follow getCurrentCursor, which picks entry (dispopts & 0x38) >> 3. loadCursor may
    // return null, leaving that entry null.
    navmodeCursors[1] = loadCursor("zoom_32x32.png");
    navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
    navmodeCursors[3] = loadCursor("rot3d_32x32.png");

    // This is the first use of changeListeners, so it runs createVecs. The listener records each
    // File value fired by setFile as a recent file, and a null value is not recorded.
    this.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent evt) {
        if ("file".equals(evt.getPropertyName()) && evt.getNewValue() instanceof File) {
          addRecentFileToUserSettings((File) evt.getNewValue());
        }
      }
    });

    // Clipboard resources are started only when there is no hosting applet; exit releases them for
    // any panel without a parent.
    ClipboardHandler.setWorkOnBackground(true);
    if (applet == null) {
        ClipboardHandler.startPermanentResources();
    }
  }

  public boolean isParentWindowDialog() {
    // True when the nearest window ancestor is a Dialog, and false when it is a Frame or when the
    // panel is not in a window yet.
    java.awt.Window window = SwingUtilities.getWindowAncestor(this);
    if (window instanceof java.awt.Dialog) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the enclosing Dialog, or null when the ancestor window is not a Dialog.
   */
  public java.awt.Dialog getParentDialog() {
    java.awt.Window window = SwingUtilities.getWindowAncestor(this);
    if (window instanceof java.awt.Dialog) {
      return (java.awt.Dialog)window;
    } else {
      return null;
    }
  }

  /**
   * Returns the enclosing Frame, or null when the ancestor window is not a Frame.
   */
  public java.awt.Frame getParentFrame() {
    java.awt.Window window = SwingUtilities.getWindowAncestor(this);
    if (window instanceof java.awt.Frame) {
      return (java.awt.Frame)window;
    } else {
      return null;
    }
  }

  /**
   * Loads a custom cursor from the Marvin image resources.
   * Returns null if the cursor cannot be created.
   */
  private java.awt.Cursor loadCursor(final String fname) {
    // The image is loaded from class resources, and the MediaTracker wait blocks until it is ready
    // so that its size is known when the hotspot is computed.
    java.net.URL u = this.getClass().getResource("/beldetia/marvin/common/images/" + fname);
    java.awt.Toolkit tk = getToolkit();
    Image img = tk.getImage(u);
    MediaTracker tr = new MediaTracker(this);
    tr.addImage(img, 0);
    try {
      tr.waitForAll();
      // The hotspot is the image center; for example, a 32x32 image gives point (16,16).
      return tk.createCustomCursor(img, new java.awt.Point(img.getWidth(null)/2, img.getHeight(null)/2) , "custom");
    } catch (Exception e) {
      // Any failure, such as a missing image or an interrupted wait, returns null; the stack trace
      // is printed only when debug is nonzero.
      if (debug > 0) {
        e.printStackTrace();
      }
      return null;
    }
  }

  public MolPanel getParentMolPanel() {
    return parentMolPanel;
  }

  /**
   * Every MarvinBeans component must eventually implement this method
   * In the implementation there will be a simple return with the module's infos.
   */
  public abstract String getAppletInfo();

  // initialization, called automatically
  public void init() {
    // Runs whichever level initlevel points to; see init(int).
    init(initlevel);
  }


  /**
   * Initialization, called automatically by <code>init()</code>.
   * @param level
   */
  public void init (int level) {
    String msg = null;
    Throwable thr = null;
    String param;
    // Level-0 preparation runs outside the try below, so a debug parameter that is not a number
    // throws NumberFormatException to the caller instead of being reported.
    if (level == 0) {
      createVecs();
      setFont(normalFont);
      if ((param = getParameter("debug")) != null) {
        setDebug(Integer.parseInt(param));
      }
    }

    try {
      switch (level) {
        case 0:
          if (debug != 0) {
            String name = getClass().getName();
            int pos = name.lastIndexOf(".");
            String sname = name.substring(pos + 1);
            System.err.println("INIT " + sname);
          }
          // Parameters are applied before read and write permissions are probed, so the subclass
          // enabling hooks see the final configuration.
          molInit();
          checkRead();
			    checkWrite();
          break;
        case 1:
          if (debug != 0) {
            String name = getClass().getName();
            int pos = name.lastIndexOf(".");
            String sname = name.substring(pos + 1);
            System.err.println("START " + sname);
          }
          molStart();
          break;
        default:
          break;
      }   // switch
    } catch (NumberFormatException x) {
      msg = "cannot read an applet parameter: \""+x.getMessage()+"\" is not a number";
      thr = x;
    } catch (Throwable x) {
      thr = x;
    }

    if (thr != null) {
      // On failure the panel's children are removed before the error is displayed.
      removeAll ();
      errorDisplay.error(msg, thr);
    }

    // Advances even after a failure, so init() does not retry a failed level.
    initlevel = level + 1;
  }

  public Object getMolPanelLock() {
	  // Creates the lock on demand if it is null, so callers get a monitor even before
	  // initTransient has run.
	  if (molPanelLock == null) {
	    molPanelLock = new Object();
	  }
	  return molPanelLock;
  }

  /**
   * Called automatically (at htlm loading) when the page becomes active (<code>stop == false</code>),
   * and when it stops (<code>stop == true</code>).
   * All virtual frames are initiated or killed here.
   * @param stop
   */
  public void startstop(boolean stop) {
      // On start, requests every comma-separated loadMols path. Ids count up from 0x30000 by
      // position; for example, "a.mol, b.mol" gives 0x30000 and 0x30001, and molLoaderFinished
      // caches results whose id lies in that range.
      if(!stop) {
          String lm;
          if ((lm = getParameter("loadMols")) != null) {
              // multiple molecules loading
              // 1st (#0) molecule: 0x30000, etc.
              MStringTokenizer loadmols = new MStringTokenizer(lm, ',', (char) 0);
              long id = 0x30000L;
              String path;
              while ((path = loadmols.trimNextToken()) != null) {
                  // Paths already cached are not reloaded, but the id still advances so that later
                  // paths keep their positional ids.
                  if (!molCache.containsKey(path)) {
                      startLoader(path, null, id, false);
                  }
                  id++;
              }
          }
      }

      // Each frame's counter moves one step. On stop, 1 becomes 0 and the frame is hidden and
      // disposed; on start, 0 becomes 1 and it is shown again. The counter is capped at 1 but has
      // no lower bound, so a frame stopped twice reaches -1 and needs two starts to reappear.
      synchronized (vframes) {
          removeDeadWindows();

          java.awt.Window[] frs = (java.awt.Window[])vframes.keySet().toArray(new java.awt.Window[vframes.keySet().size()]);
          for (int i=0; i<frs.length; i++) {
              java.awt.Window fr = frs[i];
              int valu = vframes.get(fr).intValue();
              if (stop) {
                  valu--;
              } else {
                  valu++;
              }
              if (valu > 1) {
                  valu = 1;
              }
              if (valu == 1) {
                  showWindow(fr);
              } else {
                  vframes.put(fr, new Integer(valu));
                  fr.setVisible(false);
                  fr.dispose();
              }
          }
      }
  }

  private void removeDeadWindows() {
      // Unregisters registered frames that are neither the panel's own window nor owned by it.
      // When the panel has no window, owns stays null and nothing is removed.
      java.awt.Window cw = SwingUtilities.getWindowAncestor(this);
      Set<java.awt.Window> owns = null;
      if (cw != null) {
          owns = new HashSet<java.awt.Window>(Arrays.asList(cw.getOwnedWindows()));
      }

      java.awt.Window[] frs = (java.awt.Window[])vframes.keySet().toArray(new java.awt.Window[vframes.keySet().size()]);
      for (int i = 0; i < frs.length; i++) {
          java.awt.Window fr = frs[i];
          if (owns != null && (fr != cw) && !owns.contains(fr)) {
              unregWindow(fr);
          }
      }
  }

  /**
   * Unregisters all virtual frames, and calls all their
   * <code>dispose()</code>.
   * @see #unregWindows()
   */
  public void closeWindows() {
      // Same as unregWindows; kept public so subclasses and hosts can close the frames.
      unregWindows();
  }

  /**
   * If false, all load operations are ignored.
   */
  public boolean isLoadingEnabled() {
    return loadingEnabled;
  }

  /**
   * If false, all load operations are ignored.
   */
  public void setLoadingEnabled(boolean en) {
    loadingEnabled = en;
  }

  /*
   * Returns whether exiting was canceled; always false here.
   */
  public boolean isExitCanceled() {
	  return false;
  }

  /**
   * Destruction method called after this MolPanel is not used anymore.
   */
  public void destroy() {
    // The error display is cleared first, then registered frames are disposed and this panel is
    // detached from the shared settings as owner.
    errorDisplay = null;
    closeWindows();
    userSettings.removeOwner(this);
  }

  public void exit() {
	  exit(true);
  }

  /**
   * Saves the user settings and, if requested, destroys this component.
   * @see #destroy()
   */
  public void exit(boolean destroyPanel) {
    // Settings are saved first. An IOException is ignored so that plugin settings and teardown
    // still happen.
    try {
      userSettings.save("Marvin parameters");
    } catch (IOException e) {}

    if (pluginManager != null) {
      pluginManager.callback("saveParameterSettings", null);
    }

    if (destroyPanel) {
    	destroy();
    }

    // Only a panel without a parent releases the clipboard resources.
    if (parentMolPanel == null) {
        ClipboardHandler.releasePermanentResources();
    }
  }

  /**
   * Unregisters and disposes all virtual frames.
   * @see #unregWindow(Window)
   * @see #closeWindows()
   */
  protected final void unregWindows() {
      // Disposes frames while iterating under the map lock, then clears the map; disposeFrame does
      // not modify the map, so the iteration stays valid.
      synchronized (vframes) {
          Iterator i = vframes.keySet().iterator();
          while (i.hasNext()) {
              java.awt.Window fr = (java.awt.Window) i.next();
              disposeFrame(fr);
          }
          vframes.clear();
      }
  }

  /**
   * Unregisters and disposes a virtual frame.
   * @see #unregWindows()
   * @see #closeWindows()
   */
  public final void unregWindow(java.awt.Window fr) {
      // The map update is locked, but disposal happens outside the lock.
      synchronized (vframes) {
          vframes.remove(fr);
      }
      disposeFrame(fr);
  }

  /**
   * Registers a virtual frame in the application as visible, and shows it.
   * @param cr
   * @see #unregWindow(java.awt.Window)
   */
  public final void showWindow(java.awt.Window cr) {
      // Registers the frame with counter 1 so that startstop keeps it visible, restores an
      // iconified Frame, then shows it.
      synchronized (vframes) {
          vframes.put(cr, new Integer(1));
      }
      if (cr instanceof java.awt.Frame) {
          ((java.awt.Frame)cr).setState(java.awt.Frame.NORMAL);
      }
      cr.setVisible(true);
  }

  /**
   * Marks a virtual frame as hidden, then hides and disposes it.
   * @param cr
   */
  public final void hideWindow(java.awt.Window cr) {
      // Counter 0 lets the next startstop start show the frame again; a null argument is ignored.
      if (cr != null) {
          synchronized (vframes) {
              vframes.put(cr, new Integer(0));
          }
          cr.setVisible(false);
          cr.dispose();
      }
  }

  /**
   * Returns a reference to the hosting applet or null,
   * if this is a standalone execution.
   */
  public final JApplet getApplet() {
    return applet;
  }

  /**
   * Copies the given properties (with lowercase keys) into the
   * properties of this panel, then reinitializes it.
   * @param p
   */
  public void setProperties(java.util.Properties p) {
    // Keys are lowercased before storing and init(0) then reapplies every parameter; for example,
    // a key BondSpacing is found by getParameter("bondSpacing").
    for(Enumeration es = p.propertyNames(); es.hasMoreElements();) {
      String key = (String)es.nextElement();
      properties.put(key.toLowerCase(), p.getProperty(key));
    }
    init(0);
  }

  /**
   * Returns a clone of the current properties.
   */
  public final Properties getProperties() {
    // Returns a clone, so changing the returned object does not change the panel's store.
    return (Properties) properties.clone();
  }

  /**
   * Gets the value of the given parameters.
   * If no value is given for any parameter, then null is returned.
   * In the params the parameters can be concatenated with <code>'|'</code>,
   * for example, <code>&quot;param1|param2|param3&quot</code>. If several
   * parameters are specified, then the precedence is from the front to the last.
   * The search sequence is as follows:
   * <ul>
   * <li>local properties</li>
   * <li>parameters set in the HTML page (Marvin running in an applet)</li>
   * <li>user settings (not only <code>isPersistent == true</code>)</li>
   * </ul>
   * @param params  parameter names concatenated with <code>|</code>
   * @return <code>getParameter()</code> returns the value as <code>java.lang.String</code>
   */
  public final String getParameter(String params) {
    // Tries each '|'-separated name in order and returns the first hit; for example,
    // "bondSpacing|bondWidth" uses bondWidth only when no source has bondSpacing.
    java.util.StringTokenizer paramtokens = new java.util.StringTokenizer(params, "|");
    while (paramtokens.hasMoreTokens()) {
      String param = paramtokens.nextToken();
      String value = properties.getProperty(param.toLowerCase());
      // first search in the the component's own properties
      if (value == null) {
        if (applet != null)
        {
          // A child panel inside an applet never inherits the applet's mol or cell* parameters:
          // the method returns null at once, without trying later names or the user settings.
          if (parentMolPanel != null
                  && (param.toLowerCase().equals("mol")
                  || param.toLowerCase().startsWith("cell"))) {
            return null;
          }
          // if not found, then search in applet's parameters
          value = applet.getParameter(param.toLowerCase());
        }
        if (value == null) {
          // if still nothing, check already read user properties
          value = userSettings.getProperty(param);
        }
      }
      if (value != null)
      {
        // Decoding comes first. The escape character is applied only when decodeJs returned the
        // same String object and an escape character is configured, and then only the first token
        // is returned.
        String decoded = EncodingUtil.decodeJs(value);
        char escape = escapeChar;
        if (decoded == value && escape != 0) {
          decoded = new MStringTokenizer(decoded, (char) 0, escape).nextToken();
        }
        return decoded;
      }
    }
    return null;
  }

  // Event handling section----------------------------------------------

  /**
   * Fires a property change event.
   * @param propertyName
   * @param oldValue
   * @param newValue
   * @see java.beans.PropertyChangeEvent
   * @see java.beans.PropertyChangeListener
   */
  public void firePropertyChangeEvent(String propertyName,
                      Object oldValue, Object newValue) {
    // Does nothing until createVecs has created the support.
    if (changeListeners != null) {
      changeListeners.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  /**
   * Forwards a property change event to all <code>PropertyChangeListener</code>s other than <code>this</code>.
   * @param evt the property change event
   */
  private void forwardPropertyChangeEvent(final PropertyChangeEvent evt) {
    // Walks the listener array from the end and skips this panel, so a settings event forwarded
    // from propertyChange does not loop back into it.
    PropertyChangeListener[] listeners = changeListeners.getPropertyChangeListeners();
    for (int i = listeners.length - 1; i >= 0; i--) {
      if (listeners[i] != this) {
        listeners[i].propertyChange(evt);
      }
    }
  }

  /**
   * Adds a property change listener.
   * Note: these listeners are not stored persistent.
   * @param l the listener
   * @see java.beans.PropertyChangeEvent
   * @see java.beans.PropertyChangeListener
   */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    // Each listener is registered in three places: with the component, with changeListeners and
    // with the image tool. The change support and the tool are created here if they do not exist
    // yet.
    createVecs();
    super.addPropertyChangeListener(l);
    changeListeners.addPropertyChangeListener(l);
    if (saveImageTool == null) {
      saveImageTool = new SaveImageTool(this, this, this);
    }
    saveImageTool.addPropertyChangeListener(l);
  }

  /**
   * Removes a property change listener.
   * @param l the listener
   * @see java.beans.PropertyChangeEvent
   * @see java.beans.PropertyChangeListener
   */
  public void removePropertyChangeListener(PropertyChangeListener l) {
    // Also removes the listener from the shared user settings, where a child panel registers
    // itself.
    super.removePropertyChangeListener(l);
    createVecs();
    changeListeners.removePropertyChangeListener(l);
    userSettings.removePropertyChangeListener(l);
  }

  /**
   * Recursively disables light-weight popups for the given popup menu
   * or menu and all of its submenus.
   */
  public static void setPopupHeavyWeight(java.awt.Component mnu) {
      // Switches the popup to heavyweight windows and recurses into its components, so nested
      // JMenu submenus are reached; other components are left as they are.
      JPopupMenu pm = null;
      if (mnu instanceof JPopupMenu) {
          pm = (JPopupMenu)mnu;
      } else if (mnu instanceof JMenu) {
          pm = ((JMenu)mnu).getPopupMenu();
      }
      if (pm != null) {
          pm.setLightWeightPopupEnabled(false);
          for (int i=0; i<pm.getComponentCount(); i++) {
              setPopupHeavyWeight(pm.getComponent(i));
          }
      }
  }

  /**
   * Registers the given listener in the {@link #menuBarChangeListeners}
   * vector.
   */
  public void addMenuBarChangeListener(MenuBarChangeListener l) {
      // A listener that is already registered is not added twice.
      if (menuBarChangeListeners.contains(l)) {
          return;
      }
      menuBarChangeListeners.addElement(l);
  }

  /**
   * Registers the specified action listener in {@link #actionListeners}
   * and in the plugin actions.
   * @param l  the action listener
   * @see java.awt.event.ActionEvent
   * @see java.awt.event.ActionListener
   */
  public void addActionListener(ActionListener l) {
    // Duplicates are ignored. A new listener is also attached to the plugin actions that exist
    // now; initPluginActions attaches only this panel to actions it creates later.
    if (actionListeners.contains(l)) {
      return;
    }
    actionListeners.add(l);
    addActionListenerToPluginActions(l);
  }

  private void addActionListenerToPluginActions(ActionListener l) {
    // pluginActions stays null until initPluginActions has run.
    if (pluginActions != null) {
      for (int i = 0; i < pluginActions.length; i++) {
        pluginActions[i].addActionListener(l);
      }
    }
  }

  /**
   * Removes the specified action listener from {@link #actionListeners}.
   * @param l  the action listener
   */
  public void removeActionListener(ActionListener l) {
    // Also detaches the listener from each existing plugin action.
    actionListeners.remove(l);
    if (pluginActions != null) {
      for (int i = 0; i < pluginActions.length; i++) {
        pluginActions[i].removeActionListener(l);
      }
    }
  }

  /**
   * Registers the specified document paste listener in {@link #pasteListeners}.
   * @param l  the document paste listener
   */
  public void addPasteListener(final MDocPasteListener l) {
    if (pasteListeners.contains(l)) {
      return;
    }
    pasteListeners.add(l);
  }

  /**
   * Removes the specified document paste listener from {@link #pasteListeners}.
   * @param l  the document paste listener
   */
  public void removePasteListener(final MDocPasteListener l) {
    pasteListeners.remove(l);
  }

  /**
   * Fires the specified action event to listeners in <code>actionListeners</code>.
   * @param ae  the action event
   * @see #addActionListener(ActionListener)
   */
  protected final void fireActionEvent(ActionEvent ae) {
    // The index loop rereads the size on each step, so listeners added during dispatch are also
    // called in the same round.
    for (int i = 0; i < actionListeners.size(); i++) {
      actionListeners.get(i).actionPerformed(ae);
    }
  }

  public void setBackground(Color c) {
    // Also mirrors the color into the background property. Repainting happens only when the color
    // really changed, with null treated as a distinct value.
    Color oc = super.getBackground();
    super.setBackground(c);

    changeProperty("background", ColorParser.toString(c));

    if (changeListeners != null) {
      changeListeners.firePropertyChange("background", oc, c);
    }
    if ((oc == null && c != null)
      || (oc != null && c == null)
      || (oc != null && c != null && !c.equals(oc))) {
      repaintMols();
    }
  }

  public abstract int getMolCount();

  //////////////////////////////////////////////////////////////////////////

  // Global handling section---------------------------------------------

  /**
   * When only the size of the defined bounds have been changed, calls
   * this method.
   */
  public abstract void updateBounds();

  public abstract MDocument getDocument(int icell);

  public abstract void repaintMolComponent(int icell);

  public abstract String getHelpSetLocation();

  protected abstract String getHelpPropertyName();

  protected abstract String getQuickHelpPropertyName();

  public Color getMolbg() {
    return molbg;
  }

  public void setMolbg(Color c) {
    // Fires molbg, then repaints unless the new color equals the old one.
    Color oc = molbg;
    molbg = c;
    if(changeListeners != null) {
      changeListeners.firePropertyChange("molbg", oc, c);
    }
    if(oc == null || !molbg.equals(oc)) {
      repaintMols();
    }
  }

  /**
   * These four setters only record per-mode backgrounds in properties and user settings; the color
   * painted now is set by setMolbg.
   */
  public final void setSketchMolbg2d(Color c) {
    changeProperty("sketchMolbg2d", ColorParser.toString(c));
    userSettings.setSketchMolbg2d(c);
  }

  public final void setSketchMolbg3d(Color c) {
    changeProperty("sketchMolbg3d", ColorParser.toString(c));
    userSettings.setSketchMolbg3d(c);
  }

  public final void setViewMolbg2d(Color c) {
    changeProperty("viewMolbg2d", ColorParser.toString(c));
    userSettings.setViewMolbg2d(c);
  }

  public final void setViewMolbg3d(Color c) {
    changeProperty("viewMolbg3d", ColorParser.toString(c));
    userSettings.setViewMolbg3d(c);
  }

  public abstract void addRecentFileToUserSettings(final File file);

  public abstract void setSaveCwdToUserSettings(final File file);

  public abstract void setLoadCwdToUserSettings(final File file);

  public abstract File getSaveCwdFromUserSettings();

  public abstract File getLoadCwdFromUserSettings();

  public abstract Color getDefaultMolbg();

  public abstract void setDefaultMolbg(Color c);

  public int getDispopts() {
    return painterCommon.getDispopts();
  }

  public void setDispopts(int opts, boolean changeProps, boolean ignoreSketch) {
    // Stores the new option word, optionally persists the changed option groups, fires per-field
    // events and repaints only when the word changed.
    int odo = painterCommon.getDispopts();
    painterCommon.setDispopts(opts);
    if (changeProps) {
      changeUserDispoptsProperties(odo, opts);
    }
    if (fireDispoptsChange(odo)) {
      repaintMols();
    }
    // Bits 3-5 (mask 0x38) hold the navigation mode. A change there refreshes the cursor, because
    // getCurrentCursor indexes navmodeCursors with those bits.
    if ((odo & 0x38) != (opts & 0x38)) {
      initCursor();
    }
  }

  public String getImplicitH() {
      return painterCommon.getImplicitH();
  }

  public boolean isImplicitHEnabled() {
    return painterCommon.isImplicitHEnabled();
  }

  public void setSketchImplicitH(final String ih) {
    // Called only to check the value; the result is discarded before anything is stored.
    MolPainterCommon.getImplicitHFlagsOf(ih); // checks value
    changeProperty("sketchImplicitH", ih);
    userSettings.setSketchImplicitH(ih);
  }

  public void setViewImplicitH(final String ih) {
    MolPainterCommon.getImplicitHFlagsOf(ih); // checks value
    changeProperty("viewImplicitH", ih);
    userSettings.setViewImplicitH(ih);
  }

  protected abstract String getDefaultImplicitHPropertyName();

  public abstract String getDefaultImplicitH();

  public abstract void setDefaultImplicitH(final String ih);

  public String getAnyBond() {
    return painterCommon.getAnyBond();
  }

  public void setAnyBond(String ab) {
        // Compares the whole option word before and after, so a repaint happens only if the new
        // any-bond style changed painterCommon's bits.
        int odo = painterCommon.getDispopts();
        painterCommon.setAnyBond(ab);
        if (fireDispoptsChange(odo)) {
           repaintMols();
        }
  }

  public void setSketchAnyBond(final String ab) {
    MolPainterCommon.getAnyBondFlagsOf(ab); // checks value
    changeProperty("sketchAnyBond", ab);
    userSettings.setSketchAnyBond(ab);
  }

  public void setViewAnyBond(final String ab) {
    MolPainterCommon.getAnyBondFlagsOf(ab); // checks value
    changeProperty("viewAnyBond", ab);
    userSettings.setViewAnyBond(ab);
  }

  public abstract String getDefaultAnyBond();

  public abstract String getDefaultAnyBondPropertyName();

  public abstract void setCarbonVisibility(final String cv);

  public abstract String getCarbonVisibility();

  public String getDefaultCarbonVisibility() {
    // Default carbon visibility name; subclasses may override it.
    return "inChain";
  }

  public String getDefaultLigandOrderVisibility() {
    return "off";
  }

  public abstract String getDefaultLigandOrderVisibilityPropertyName();

  public abstract String getDefaultCarbonVisibilityPropertyName();

  public boolean isAtomSetVisible(int i) {
    // A set bit i in invisibleSets means set i is hidden, so a clear bit reads as visible.
    return (painterCommon.invisibleSets & (1 << i)) == 0L;
  }

  public void setAtomSetVisible(int seqnum, boolean b) {
      long is = painterCommon.invisibleSets;
      // For example, seqnum 3 uses bit 8: hiding ORs it in and showing clears it. setInvisibleSets
      // then fires and repaints only when the word changed.
      int bit = 1 << seqnum;
      if (b) {
          is &= ~bit;
      } else {
          is |= bit;
      }
      setInvisibleSets(is);
  }

  /**
   * Returns the current invisible atom sets.
   */
  public long getInvisibleSets() {
      return painterCommon.invisibleSets;
  }

  public void setInvisibleSets(long ivs) {
    // Fires invisibleSets with boxed old and new words and repaints, but only when the word
    // changes.
    long oi = painterCommon.invisibleSets;
    if (oi != ivs) {
        painterCommon.invisibleSets = ivs;
        changeListeners.firePropertyChange("invisibleSets", new Long(oi), new Long(ivs));
        repaintMols();
    }
  }

  public abstract Color getAtomSetColor(int i);

  public void setAtomSetColor(int seqnum, Color c) {
    // Repaints only when the painter reports that the color changed.
    if (painterCommon.setAtomSetColor(seqnum, c)) repaintMols();
  }

  public void setBondSetColor(int seqnum, Color c) {
    // Sequence numbers outside 1-63 throw IllegalArgumentException; a valid one repaints only when
    // the painter reports a change.
    if (seqnum >= 1 && seqnum <= 63) {
      if (painterCommon.setBondSetColor(seqnum, c)) {
        repaintMols();
      }
    } else {
      throw new IllegalArgumentException("invalid bond set sequence number " + seqnum);
    }
  }

  protected abstract void nextTransformMode();

  public void setAtomsize(double x) {
    // Stores the size in user settings and properties only; painterCommon is not changed here.
    userSettings.setAtomSize(x);
    changeProperty("atomsize", String.valueOf(x));
  }

  public double getBondSpacing() {
      return painterCommon.getBondSpacing();
  }

  public int getFogFactor() {
    return painterCommon.getFogFactor();
  }

  public boolean isAutomaticFogEnabled() {
    return painterCommon.isAutomaticFogEnabled();
  }

  public void setBondSpacing(double x) {
    // The same pattern as the other size setters: update the painter, then user settings, then the
    // local property string.
    painterCommon.setBondSpacing(x);
    userSettings.setBondSpacing(x);
    changeProperty("bondSpacing", String.valueOf(x));
  }

  public void setFogFactor(int fogf) {
    painterCommon.setFogFactor(fogf);
    userSettings.setFogFactor(fogf);
    changeProperty("fogFactor", String.valueOf(fogf));
  }

  public void setAutomaticFogEnabled(boolean fogenabled) {
    painterCommon.setAutomaticFogEnabled(fogenabled);
    userSettings.setAutomaticFogEnabled(fogenabled);
    changeProperty("automaticFogEnabled", String.valueOf(fogenabled));
  }

  /**
   * Sets the base font used for atom labels by the painter.
   */
  public void setAtomFont(java.awt.Font f) {
      // Only the family name goes into properties; for example, a 14-point bold SansSerif font is
      // recorded as SansSerif.
      this.painterCommon.setBaseFont(f);
      this.userSettings.setAtomFont(f);
      changeProperty("atomFont", f.getFamily());
  }

  public boolean getAutoScale() {
        return  autoScale;
  }

  public void setAutoScale(boolean b) {
        // Fires autoscale through changeListeners with boxed old and new values, after recording
        // the value in properties.
        Boolean oldval=new Boolean(autoScale);
        autoScale=b;
        changeProperty("autoscale",String.valueOf(b));
        changeListeners.firePropertyChange("autoscale",oldval,new Boolean(b));
  }

    /**
     * Sets wire thickness in 3D paintings.
     * @param x wire thickness
     */
    public void setWireThickness(double x) {
        painterCommon.setWireThickness(x);
        userSettings.setWireThickness(x);
        changeProperty("wireThickness", String.valueOf(x));
    }

    /**
     * Sets stick thickness in 3D paintings.
     * @param x stick thickness
     */
    public void setStickThickness(double x) {
        painterCommon.setStickThickness(x);
        userSettings.setStickThickness(x);
        changeProperty("stickThickness", String.valueOf(x));
    }

    /**
     * @return atom radius in ball'n'stick like representations
     */
    public double getBallRadius() {
        return painterCommon.getBallRadius();
    }

    /** Sets atom radius in ball'n'stick like representations
     * @param x ball radius
     */
    public void setBallRadius(double x) {
        painterCommon.setBallRadius(x);
        userSettings.setBallRadius(x);
        changeProperty("ballRadius", String.valueOf(x));
    }

  public String getFormat() {
    return molFormat;
  }

  public void setFormat(String frm) {
    // Creates the change support if needed, then records the format in properties and fires format
    // with the old and new names.
    createVecs();
    String of = molFormat;
    molFormat = frm;
    changeProperty("format", frm);
    changeListeners.firePropertyChange("format", of, molFormat = frm);
  }

  public int getChiralitySupport() {
      return painterCommon.getChiralitySupport();
  }

  /**
   * Tells whether atom symbols are to be drawn in 3D move modes.
   */
  public boolean isAtomSymbolsVisible() {
      // Reads bit 0x400 of the option word.
      return (painterCommon.getDispopts() & 0x400) != 0;
  }

  /**
   * Sets atom symbols visibility in 3D move modes.
   * @param s true to show atom symbols
   */
  public void setAtomSymbolsVisible(boolean s) {
      // Clears bit 0x400 and sets it again according to s. The noAtomSymbols3D user setting stores
      // the inverse, written with the same false flag that setUserSettings uses for transient
      // entries.
      int dos = s ? 0x400 : 0;
      setDispopts(painterCommon.getDispopts()
          & ~0x400 | dos, true, true);
      userSettings.setProperty("noAtomSymbols3D", String.valueOf(!s), false);
  }

  // Server network functions--------------------------------------------

  /**
   * Start loading a molecule in a new thread.
   * To guess format, supply a URL with extension.
   * @param fspec filename, resource, URL, etc. followed by options
   * @param id unique id to find the molecule in loaded molecules cache
   * @param dontParseFspec true if <em>fspec</em> does not contain file name, supplier or options,
   * but is used to fill the molecules cache
   */
  public final void startLoader(String fspec,
                         String fmtspec,
                         long id,
                         boolean dontParseFspec) {
    InputStream is = null;
    // Null or blank specs are ignored without touching the hourglass.
    if (fspec == null || fspec.trim().length() == 0) {
      return;
    }

    // Unless the spec only fills the cache, a format written inline is split off the file part
    // when no explicit format was passed, and a missing format becomes the empty string. A
    // classpath resource with the remaining name is then tried first.
    if (!dontParseFspec) {
      if (fmtspec == null) {
        String[] sp = MFileFormatUtil.splitFileAndOptions(fspec);
        fspec = sp[0];
        fmtspec = sp[1] == null ? "" : sp[1];
      }

      /*
       * Look for resource first.
       */
      is = tryToGetResource(fspec);
    }

    // One hourglass level is opened per loader. It is closed right here if the loader cannot be
    // created, and otherwise when that loader finishes its second run in molLoaderFinished.
    beginHourglass();
    MolLoader newLoader = null;
    try {
      newLoader = createLoader(is, fspec, id, fmtspec, dontParseFspec);
    } catch (SecurityException x) {
      errorDisplay.error("Cannot load molecule file " + fspec + "\n\n", x);
    } catch (MalformedURLException x) {
      errorDisplay.error("Cannot form valid URL for molecule file loading."
                        + "\nFilename: " + fspec
                        + "\nInternal molecule id: " + id, x);
    } finally {
      if (newLoader == null) {
        endHourglass();
        return;
      }
    }

    int c;
    // Under the list lock, earlier loaders with the same id are killed and replaced. A loader
    // whose contents are already given runs synchronously on this thread; otherwise its thread
    // starts only when fewer than two listed loaders are alive, and the rest wait for
    // molLoaderFinished to start them one by one.
    synchronized (loaders) {
      c = killLoaders0(id, id);
      loaders.add(newLoader);
      if (newLoader.contentsSpecified()) {
        newLoader.run();
      } else {
        int n = 0;
        for(int i = 0; i < loaders.size(); i++) {
          MolLoader ml = (MolLoader) loaders.get(i);
          if (ml.isAlive()) {
            n++;
          }
        }
        if (n < 2) {
          newLoader.startThread();
        }
      }
    }

    // Each killed loader held its own hourglass level, so one endHourglass per kill keeps the
    // counter balanced; for example, replacing one pending load with the same id leaves the count
    // unchanged overall.
    for (int i = 0; i < c; i++) {
      endHourglass();
    }
  }

  public double getAnimFPS() {
    return animFPS;
  }

  public void setAnimFPS(double newAnimFPS) {
    // Fires animFPS with boxed old and new values.
    Double oldAnimFPS = new Double(animFPS);
    this.animFPS = newAnimFPS;
    Double newAnimFPSD = new Double(newAnimFPS);
    changeListeners.firePropertyChange("animFPS", (Object) oldAnimFPS,
        (Object) newAnimFPSD);
  }

  public double getAnimDelay() {
    return animDelay;
  }

  public void setAnimDelay(double newAnimDelay) {
    // Fires animDelay with boxed old and new values.
    Double oldAnimDelay = new Double(animDelay);
    this.animDelay = newAnimDelay;
    Double newAnimDelayD = new Double(newAnimDelay);
    changeListeners.firePropertyChange("animDelay", (Object) oldAnimDelay,
        (Object) newAnimDelayD);
  }

  //////////////////////////////////////////////////////////////////////////

  // Local handling section----------------------------------------------

  protected abstract void repaintMols();

  private void changeUserDispoptsProperties(int odo, int opts) {
    // Persists only the option groups whose bits differ, each decoded by mask and shift into its
    // name table; for example, 0x80 in the color scheme field gives index (0x80 >> 6) = 2 of
    // COLOR_SCHEMES.
    if ((opts & 3) != (odo & 3)) {
      String pn = getDefaultImplicitHPropertyName();
      String value = IMPLICITH_LEVELS[opts & 3];
      userSettings.setProperty(pn, value);
      changeProperty(pn, value);
    }
    if ((opts & 0xc0) != (odo & 0xc0)) {
      String pn = getDefaultColorSchemePropertyName();
      String value = COLOR_SCHEMES[(opts & 0xc0) >> 6];
      userSettings.setProperty(pn, value);
      changeProperty(pn, value);
    }
    if ((opts & 0xe0000) != (odo & 0xe0000)) {
      String pn = getDefaultRenderingPropertyName();
      String value = RENDERING_STYLES[(opts & 0xe0000) >> 17];
      userSettings.setProperty(pn, value);
      changeProperty(pn, value);
    }
    if ((opts & 0x600000) != (odo & 0x600000)) {
      String pn = getDefaultAnyBondPropertyName();
      // A subclass may return null for the any-bond property name, which skips persisting that
      // group.
      if (pn != null) {
        String value = ANYBOND_STYLES[(opts & 0x600000) >> 21];
        userSettings.setProperty(pn, value);
        changeProperty(pn, value);
      }
    }
    if ((opts & 0x30000000) != (odo & 0x30000000)) {
      String pn = getDefaultCarbonVisibilityPropertyName();
      String value = CARBON_VIS_STYLES[(opts & 0x30000000) >> 28];
      userSettings.setProperty(pn, value);
      changeProperty(pn, value);
    }
    if ((opts & 0x100000) != (odo & 0x100000)) {
      // The down-wedge mode is a single bit, so the index is 0 or 1.
      String value = DOWNWEDGE_MODES[(opts & 0x100000) >> 20];
      userSettings.setProperty("downWedge", value);
      changeProperty("downWedge", value);
    }
    if ((opts & 0xc000) != (odo & 0xc000)) {
      // Chirality support occupies bits 14-15, giving indices 0-3 into RS_OPTIONS.
      String value = RS_OPTIONS[(opts & 0xc000) >> 14];
      userSettings.setChiralitySupport(value);
      changeProperty("chiralitySupport", value);
    }
    if ((opts & 0x2000000) != (odo & 0x2000000)) {
      String value = (opts & 0x2000000) != 0 ? "on" : "off";
      userSettings.setAbsoluteLabelVisible(value);
      changeProperty("absLabelVisible", value);
    }
  }

  protected boolean fireDispoptsChange(int odo) {
    int n = painterCommon.getDispopts();
    // Returns false without firing when the word is unchanged. Otherwise it fires one event per
    // field; PropertyChangeSupport drops events whose old and new values are equal and non-null,
    // so listeners hear only about fields that changed, and the true result tells callers to
    // repaint.
    if (odo == n) {
      return false;
    }
    createVecs();
    changeListeners.firePropertyChange("implicitH",
        IMPLICITH_LEVELS[odo & 3],
        IMPLICITH_LEVELS[n & 3]);
    // The navigation mode is (word >> 3) & 7; for example, word 0x18 gives index 3 of MM_MODES.
    changeListeners.firePropertyChange("navmode",
        MM_MODES[(odo >> 3) & 7],
        MM_MODES[(n >> 3) & 7]);
    changeListeners.firePropertyChange("colorScheme",
        COLOR_SCHEMES[(odo & 0xc0) >> 6],
        COLOR_SCHEMES[(n & 0xc0) >> 6]);
    changeListeners.firePropertyChange("setColoringEnabled",
        new Boolean((odo & 0x100) != 0),
        new Boolean((n & 0x100) != 0));
    changeListeners.firePropertyChange("grinvVisible",
        new Boolean((odo & 0x200) != 0),
        new Boolean((n & 0x200) != 0));
    changeListeners.firePropertyChange("atomNumbersVisible",
        new Boolean((odo & 0x800) != 0),
        new Boolean((n & 0x800) != 0));
    changeListeners.firePropertyChange("atomMappingVisible",
        new Boolean((odo & 0x1000) != 0),
        new Boolean((n & 0x1000) != 0));
    changeListeners.firePropertyChange("lonePairsVisible",
        new Boolean((odo & 0x1000000) != 0),
        new Boolean((n & 0x1000000) != 0));
    changeListeners.firePropertyChange("lonePairsAutoCalc",
        new Boolean((odo & 0x8000000) != 0),
        new Boolean((n & 0x8000000) != 0));
    changeListeners.firePropertyChange("bondLengthVisible",
        new Boolean((odo & 0x2000) != 0),
        new Boolean((n & 0x2000) != 0));
    changeListeners.firePropertyChange("rgroupsVisible",
        new Boolean((odo & 0x4000000) != 0),
        new Boolean((n & 0x4000000) != 0));
    changeListeners.firePropertyChange("ezVisible",
        new Boolean((odo & 0x10000) != 0),
        new Boolean((n & 0x10000) != 0));
    changeListeners.firePropertyChange("atomSymbolsVisible",
        new Boolean((odo & 0x400) != 0),
        new Boolean((n & 0x400) != 0));
    changeListeners.firePropertyChange("rendering",
        RENDERING_STYLES[(odo & 0xe0000) >> 17],
        RENDERING_STYLES[(n & 0xe0000) >> 17]);
    // Display quality is the single bit 0x800000, so the values fired are 0 or 1.
    changeListeners.firePropertyChange("dispQuality",
        new Integer((odo & 0x800000) >> 23),
        new Integer((n & 0x800000) >> 23));
    changeListeners.firePropertyChange("downWedge",
        DOWNWEDGE_MODES[(odo & 0x100000) >> 20],
        DOWNWEDGE_MODES[(n & 0x100000) >> 20]);
    changeListeners.firePropertyChange("anybond",
        ANYBOND_STYLES[(odo & 0x600000) >> 21],
        ANYBOND_STYLES[(n & 0x600000) >> 21]);
    changeListeners.firePropertyChange("carbonVisibility",
        CARBON_VIS_STYLES[(odo & 0x30000000) >> 28],
        CARBON_VIS_STYLES[(n & 0x30000000) >> 28]);
    // Chirality is compared explicitly and fired only when its two bits differ.
    int cs1 = (odo & 0xc000) >> 14;
    int cs2 = (n & 0xc000) >> 14;
    if (cs1 != cs2) {
      changeListeners.firePropertyChange("chiralitySupport",
          new Integer(cs1), new Integer(cs2));
    }
    changeListeners.firePropertyChange("absLabelVisible",
        new Boolean((odo & 0x2000000) != 0),
        new Boolean((n & 0x2000000) != 0));
    return true;
  }

  private InputStream tryToGetResource(String fspec) {
    InputStream is = null;
    // Only names that look like a URL or a file name are tried as resources.
    if (MFileFormatUtil.isURLOrFileName(fspec)) {
      beginHourglass();
      try {
        // search parameter with its name in applet,
        // filename is required without / before
        Container c = applet;
        String fn = fspec;
        if (applet == null) {
          c = this;
          if (!fspec.startsWith("/")) {
            fn = "/" + fspec;
          }
        }
        is = Environment.getResourceAsStream(c.getClass(), fn);
      } catch (Exception ee) { // not a resource; may be a file
      } finally {
        endHourglass();
      }
    }
    return is;
  }

  /**
   * Warning: may be time consuming when several molfiles are in the file,
   * it would be a good idea to put this method in a new thread. The best
   * solution is <code>startLoader()</code>
   * @param file
   * @param fmtspec
   * @return the <code>Molecule</code> array loaded from <code>file</code>
   * @see #startLoader(String, String, long, boolean)
   */
  protected Molecule[] readMols(File file, String fmtspec) {
    MolInputStream mis = null;
    MRecordImporter mri = null;
    Molecule mol = null;
    int flags = 0;
    try {
        // Format and options are split and preprocessed. When bit 1 of the returned flags is set,
        // MolLoader.readMultiSet reads all records into one molecule.
        String[] sp = MFileFormatUtil.splitFormatAndOptions(fmtspec);
        flags = MFileFormatUtil.preprocessFormatAndOptions(sp);
        FileInputStream in = new FileInputStream(file);
        mis = new MolInputStream(in, sp[0]);
        mri = MolLoader.createImporter(mis, sp[1], debug);
    } catch(SecurityException e) {
        // Opening or importer failures are reported in dialogs and leave mri null, so the method
        // returns null.
        JOptionPane.showMessageDialog(this,
            "Cannot load file " + file.getName()+":\n" +e.toString(),
            "Security error",
            javax.swing.JOptionPane.ERROR_MESSAGE);
    } catch(IncompatibleClassChangeError e) {
        errorDisplay.error(e);
    } catch(FileNotFoundException e) {
        JOptionPane.showMessageDialog(this,
            "File " + file.getName() + " not found",
            "File not found",
            javax.swing.JOptionPane.ERROR_MESSAGE);
    } catch(IOException e) {
        JOptionPane.showMessageDialog(this,
            "Cannot read file " + file.getName()+"\n" +e.toString(),
            "File not found",
            javax.swing.JOptionPane.ERROR_MESSAGE);
    }
    if (mri != null) {
      mol = mri.createMol();
      String msg = null;
      try {
          if ((flags & 1) != 0) {
              Molecule mm;
              if ((mm = MolLoader.readMultiSet(mri, mol)) != null) {
                  Molecule[] marr = new Molecule[1];
                  marr[0] = mm;
                  return marr;
              }
          } else {
              java.util.List<Molecule> mv = new ArrayList<Molecule>();
              // Each record is read into a fresh molecule from createMol; for example, a file with
              // three records yields an array of three, and an empty file yields null.
              while (mri.readMol(mol) != null) {
                  mv.add(mol);
                  mol = mri.createMol();
              }

              if (mv.size() > 0) {
                  Molecule[] marr = new Molecule[mv.size()];
                  mv.toArray(marr);
                  return marr;
              }
          }
      } catch(MRecordParseException e) {
          msg = "Cannot split file into records: "
                  +file.getName()+"\n"
                  +"Error in line "+mis.getLineCount()+"\n"
                  +e.toString();
      } catch(MolFormatException e) {
          msg = "Cannot read molecule from file "
                  +file.getName()+"\n"
                  +"Error in line "+mis.getLineCount()+"\n"
                  +e.toString();
      } catch(IOException e) {
          msg = "Cannot read file "+file.getName()+"\n"
                  +"Error in line "+mis.getLineCount()+"\n"
                  +e.toString();
      }
      if (msg != null) {
          JOptionPane.showMessageDialog(this,
              msg,
              "Read error",
              javax.swing.JOptionPane.ERROR_MESSAGE);
      }
    }
    return null;
  }

  /**
   * Creates a new <code>MolLoader</code> instance to load a molecule.
   * It should be stored in <code>loaders</code>
   */
  private MolLoader createLoader(InputStream is,
                                  String fspec, long id, String fmtspec, boolean dontParseFspec)
                                  throws MalformedURLException, SecurityException {
    MolLoader newLoader;
    // A non-null stream means a resource was found, so the stream-based loader is used. Otherwise
    // a URL-based loader resolves fspec, relative to the applet's document base when there is one.
    if (is != null) { // stream: resource or file
      String param;
      /*
       * Test if the fspec denotes a resource, and use the extension
       * as a file format if there is nothing else given.
       */
      String[] sp = MFileFormatUtil.splitFormatAndOptions(fmtspec);
      // When no format was given, a format that cannot be guessed from the content is taken from
      // the name; if that returns F and the options were O, fmtspec becomes "F:O".
      if (sp[0] == null) {
        if ((param = MFileFormatUtil.getUnguessableFormat(fspec)) != null) {
          sp[0] = param;
          fmtspec = sp[0] + ":";
          if (sp[1] != null) {
            fmtspec += sp[1];
          }
        }
      }

      newLoader = new MolLoader(is, fmtspec, id, this,
                                  getErrorDisplay(), this, dontParseFspec, debug);
    } else { // create URL if not a resource
      URL url = applet == null? null: applet.getDocumentBase();
      newLoader = new MolLoader(url, fspec, id, this,
                                  getErrorDisplay(), this, fmtspec, dontParseFspec, debug);
    }
    return newLoader;
  }

  /**
   * Kill loaders by id range, and decrement hourglass count for each killed loader
   * @param startId
   * @param endId
   */
  protected final void killLoaders(long startId, long endId) {
    // Variant of killLoaders0 that also closes one hourglass level per killed loader.
    int c = killLoaders0(startId, endId);
    for (int i = 0; i < c; i++) {
      endHourglass();
    }
  }

  private final int killLoaders0(long startId, long endId) {
    int c = 0;

    /*
     * Stop loaders with id between startId and endId and remove them from the loaders list.
     */
    MolLoader ml;
    synchronized (loaders) {
      // Iterates backwards so that removing by index does not skip entries. The range is
      // inclusive; for example, (5, 5) kills only id 5.
      for (int i = loaders.size() - 1; i >= 0; i--) {
        ml = (MolLoader) loaders.get(i);
        long id = ml.getId();
        if (id >= startId && id <= endId) {
          loaders.remove(i);
          c++;
          ml.die();
        }
      }
    }

    return c;
  }

  /**
   * Return filename or null
   */
  public File getFile() {
    return moleculeFile;
  }

  /**
   * Returns the localized title of the color chooser dialog.
   */
  public static String getColorChooserTitle() {
    return GRESOURCES.getString("colorChooseDialogTitle");
  }

  /**
   * Shows a color chooser dialog.
   * @return the color selected by the user
   */
  public Color showColorChooserDialog(Color defaultColor) {
    return JColorChooser.showDialog(this,
      GRESOURCES.getString("colorChooseDialogTitle"),
      defaultColor == null ? Color.WHITE : defaultColor);
  }

  /**
   * Sets the default save filename. This filename
   * is used for the default file for file save dialogs
   * from menu File, pop-up menu and Save Image etc. menu items.
   * @param file the File to save the atoms data
   */
  public void setFile(final File file) {
    final File of = moleculeFile;
    // A null argument clears both file and directory. A directory clears the file and becomes the
    // directory. A regular file sets both and records its absolute path as the load working
    // directory. The file event fires in every case and feeds the recent-file listener.
    if (file == null) {
      moleculeFile = null;
      setDirectory(null);
    } else if (file.isDirectory()) {
      moleculeFile = null;
      setDirectory(file);
    } else {
      moleculeFile = file;
      final String p = file.getParent();
      setDirectory(p == null ? null : new File(p));
      setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
    }
    changeListeners.firePropertyChange("file", of, file);
  }

  /**
   * @see #setDirectory
   */
  public File getDirectory() {
    return moleculeDirectory;
  }

  /**
   * Sets the default save directory.
   * @param directory the Directory to save the atoms data
   */
  public final void setDirectory(final File directory) {
    // Fires directory with the old and new values; the caller must hold no assumptions about a
    // null directory, which is accepted.
    final File od = moleculeDirectory;
    moleculeDirectory = directory;
    changeListeners.firePropertyChange("directory", od, directory);
  }

  /**
   * Returns the image saving tool.
   */
  public final SaveImageTool getSaveImageTool() {
    return saveImageTool;
  }

  public boolean molLoaderFinished(MolLoader ml) {
    final long id = ml.getId();
    final File file = ml.getFile();

    // For id 0 the file name is adopted only on the second run, under the panel lock.
    if (file != null && id == 0 && ml.isSecondRun()) {  // filename is known now
      synchronized (getMolPanelLock()) {
        setFile(file);
      }
    }

    // First run for this loader
    if (!ml.isSecondRun()) {
      // Ids 0x30000-0x3FFFF come from startstop's loadMols loop and are cached whenever a path and
      // molecules exist; other ids are cached only when cacheMols is on.
      final boolean cache = id >= 0x30000L && id < 0x40000L;
      if (!ml.isSecondRun()) {
        final Molecule[] msed = ml.getMols();
        final String fn = ml.getPath();

        if ((cache || cacheMols) && fn != null && msed != null) {
          int n = molCache.size();
          molCache.put(fn, msed);
          if (debug > 0 && molCache.size() > n) {
            System.err.println("CACHE <-- " + fn);
          }
        }
      }

      // If removing the loader did not shrink the list, the loader was killed in the meantime: the
      // method returns true and schedules no second run.
      synchronized (loaders) {
        int len = loaders.size();
        loaders.remove(ml);
        if (loaders.size() != len - 1) {
          return true;
        }

        // Frees the slot for one waiting loader by starting the first listed loader that is not
        // alive.
        for (int i = 0; i < loaders.size(); i++) {
          final MolLoader l = loaders.get(i);
          if (!l.isAlive()) {
            l.startThread();
            break;
          }
        }
      }

      // The second run is queued on the event dispatch thread, and its completion closes the
      // hourglass level opened in startLoader.
      ml.initSecondRun(this, this);  // re-run the molecule loader
      SwingUtilities.invokeLater(ml);
      return false;
    } else {
      endHourglass();
      return false;
    }
  }

  /**
   * Returns the cached molecules loaded from the given path, or null.
   * @param n filename key
   */
  public Molecule[] getFromMolCache(String n) {
    // Prints a trace on a hit when debug is nonzero; returns null for unknown paths.
    Molecule[] msed = (Molecule[]) molCache.get(n);
    if (msed != null && debug > 0) {
      System.err.println("CACHE --> " + n);
    }
    return msed;
  }

  /**
   * Default callback implementation.
   *
   * @param cmd    interface service
   * @param args  command arguments
   * @return the result of the command, or <code>null</code>.
   */
  public Object callback(final java.lang.String cmd, final java.lang.Object args) {
      // Dispatches on the command string; unknown commands and the setter-like commands return
      // null. setFileFromLoadSave copies the load/save module's file and fires a file action
      // event, and savePerformed records the saved file and working directory.
      if (cmd.equals("setFileFromLoadSave")) {
          setFile((File) loadsave.callback("getFile", null));
          fireActionEvent(new ActionEvent(this, 0, "file"));
      } else if (cmd.equals("getParameter")) {
          return getParameter((String) args);
      } else if (cmd.equals("setAutoScale")) {
          setAutoScale(((Boolean) args).booleanValue());
      } else if (cmd.equals("getApplet")) {
          return getApplet();
      } else if (cmd.equals("getDebug")) {
          return new Integer(debug);
      } else if (cmd.equals("savePerformed")) {
          LoadSave ls = (LoadSave)args;
          addRecentFileToUserSettings((File)ls.callback("getFile", null));
          setSaveCwdToUserSettings((File)ls.callback("getCwd", null));
      }
      return null;
  }

  /**
   * Opens a MarvinView frame showing the given document.
   * @param viewOnly             selects the kind of the new panel
   * @param mdoc                 the MDocument that will be shown
   * @param imageSaveFormat      the text set in the view
   * @param viewTopRightLabelStr the new MarvinView's top right label text
   */
  public void setMarvinViewVisible(boolean viewOnly, MDocument mdoc,
                                   String imageSaveFormat,
                                   String viewTopRightLabelStr) {
      CallbackIface mview = null;
      try {
          // Loads the frame module by name; a SecurityException is reported and nothing is shown.
          mview = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", this);
      } catch (SecurityException e) {
          errorDisplay.firewallError(e, null);
      }
      if (mview != null) {
	      mview.callback("setIndex", new Integer(0));
	      mview.callback("setMolPanel", this);
	      mview.callback("setSketchDoc", mdoc);
	      mview.callback("setText", imageSaveFormat);
		    // newPanel receives 3 for a view-only panel and 2 otherwise, together with the label
		    // text.
		    mview.callback("newPanel", new Object[] {new Integer(viewOnly ? 3 : 2),
							    viewTopRightLabelStr});
      }
  }

  public abstract void doSaveImage();

  public abstract void doOpenMSpace();

  public abstract void doSource();

  public abstract void doCopy();

  public abstract void doCopySMILES();

  public abstract void doCopyAs();

  public abstract void doPaste();

  public abstract void doAromatize(boolean aroma);

  public final void doAromatizeMethod(final int aromatizeMethod) {
    // The method is stored in user settings first, because aromatize reads it from there.
    setAromatizeMethod(aromatizeMethod);
    doAromatize(true);
  }

  public void setAromatizeMethod(final int aromatizeMethod) {
    userSettings.setAromatizeMethod(aromatizeMethod);
  }

  /**
   * Aromatize the given molecules.
   * @param selMol the molecules to work on
   * @param act "dearomatize", or a string starting with "aromatize"
   */
  protected void aromatize(Molecule[] selMol, String act) {
	  // Holds the panel lock for the whole batch and each molecule's own lock while it changes.
	  // act values other than dearomatize and ones starting with aromatize are ignored.
	  synchronized (getMolPanelLock()) {
		  if (selMol != null) {
		    for (int i = 0; i < selMol.length; i++) {
		      Molecule mol = selMol[i];
		    	synchronized (mol.getLock()) {
		        if (act.equals("dearomatize")) {
		          mol.dearomatize();
		        } else if (act.startsWith("aromatize")) {
		          mol.aromatize(userSettings.getAromatizeMethod());
		        }
		    	}
		    }
		  }
	  }
  }

  /**
   * Dearomatize the given molecules.
   * @param selMol the molecules to work on
   */
  protected void dearomatize(Molecule[] selMol) {
    synchronized (getMolPanelLock()) {
      if (selMol != null) {
        for (int i = 0; i < selMol.length; i++) {
          Molecule mol = selMol[i];
          synchronized (mol.getLock()) {
            // Calls aromatize(false) on each molecule under the same two locks as aromatize.
            mol.aromatize(false);
          }
        }
      }
    }
  }

  public int getAtomMappingMethod() {
    return userSettings.getAtomMappingMethod();
  }

  public void setAtomMappingMethod(final int atomMappingMethod) {
    userSettings.setAtomMappingMethod(atomMappingMethod);
  }

  public void doPreferences() {
  	// The hourglass covers only loading and showing the module; a SecurityException is reported
  	// through the error display.
  	beginHourglass();
    try {
      CallbackIface pref = (CallbackIface)MarvinModule.load("common.swing.Preferences", this);
      pref.callback("setMolPanel", this);
      pref.callback("show", null);
    } catch (SecurityException e) {
      errorDisplay.firewallError(e, null);
    } finally {
      endHourglass();
    }
  }

  /**
   * Opens the new built-in color chooser dialog.
   */
  public final void doChoosebg() {
      // A cancelled dialog returns null, which changes nothing.
      Color c = showColorChooserDialog(molbg);
      if (c != null) {
          doBg(c);
      }
  }

  /**
   * Calls <code>setDefaultMolbg()</code> AND <code>setMolbg()</code>.
   * @param c the color chosen to the new background color
   * @see #setDefaultMolbg(Color)
   * @see #setMolbg(Color)
   */
  public final void doBg(final Color c) {
      // The default is stored before the current background is changed, so both the persisted
      // value and the painting use c.
      setDefaultMolbg(c);
      setMolbg(c);
  }

    /**
     * Shows the help determined by <code>HELP_*</code> constants.
     * @param type type of help action,<br>
     * e.g. {@link #HELP_CONTENTS}, or {@link #HELP_ABOUTJVM}
     */
  public void doHelp(int type) {
  	beginHourglass();
    URL url = null;
    try {
      // Outside an applet, contents first try the JavaHelp viewer. On success it is marked
      // displayed and the method returns, with the finally block still closing the hourglass;
      // otherwise the help URL is shown.
      if (type == HELP_CONTENTS) {
      		// JavaHelp library
      		if (applet == null) {
      			if (doHelp(isParentWindowDialog() ? getParentDialog() : getParentFrame())) {
      		  		helpModule.callback("setDisplayed", Boolean.TRUE);
      		  		return;
      			}
      		}
      		url = getHelpURL();
      } else if (type == HELP_QUICKHELP) {
      		url = getQuickHelpURL();
      }

      // HELP_ABOUTJVM opens the about dialog and HELP_LICENSES the license dialog. Every other
      // type, including HELP_CONTENTS and HELP_QUICKHELP, shows url in the help window or, inside
      // an applet, in a new browser window.
      if (type == HELP_ABOUTJVM) {
        final AboutDialog mwdd = (AboutDialog) MarvinModule.load("common.swing.AboutDialogImpl", this);
        mwdd.setParent(isParentWindowDialog() ? getParentDialog() : getParentFrame());
        mwdd.setProgramName(getProgName());
        mwdd.setVersion(getVersion());
        mwdd.show();
      } else if (type == HELP_LICENSES) {
    	final JDialog ld = LicenseManagerGUI.createDialog(this);
    	ld.setVisible(true);
    	LicenseManagerGUI.doLicenseCheck(ld);
      } else {
	      if (applet == null) {
        	CallbackIface h = (CallbackIface) MarvinModule.load("common.swing.Help", this);
       		h.callback("setMolPanel", this);
       		h.callback("showURL", url);
      	} else {
      		applet.getAppletContext().showDocument(url, "_blank");
      	}
      }
    } catch (SecurityException e) {
        errorDisplay.firewallError(e, null);
    } finally {
        endHourglass();
    }
  }

	public void enableHelpOnButton(final javax.swing.JButton btn, final String anch) {
		// Ensures the JavaHelp module is loaded before asking it to bind the button; without the
		// module the call does nothing.
		doHelp(isParentWindowDialog() ? getParentDialog() : getParentFrame());
		if (helpModule != null) {
			helpModule.callback("enableHelpOnButton", new Object[]{btn, anch});
		}
	}

    boolean doHelp(final java.awt.Window par) throws SecurityException {
  		// The JavaHelp module is attempted at most once: the first call checks for the library
  		// class and loads the module, and every path sets javaHelpRequested. Later calls return
  		// true only if the module was loaded; for example, when the library is absent the first
  		// call and all later calls return false.
  		if (javaHelpRequested && helpModule != null) {
          return true;
	  	}
    	if (!javaHelpRequested) {
    		try {
					Class.forName("javax.help.JHelp");
				} catch (ClassNotFoundException e) {
					javaHelpRequested = true;
					return false;
				}
				helpModule = (CallbackIface) MarvinModule.load("common.swing.JavaHelp", this);
				if (helpModule == null) {
					javaHelpRequested = true;
					return false;
				}
				helpModule.callback("setParent", par);
    		helpModule.callback("setMolPanel", this);
    		helpModule.callback("doJavaHelp", null);
    		javaHelpRequested = true;
    		return true;
    	}

    	return false;
    }

  public abstract void doRegenBonds();

  protected boolean regenBonds(int type) {
  	// Loading is bracketed by the hourglass; a SecurityException is reported and returns false.
  	beginHourglass();
    CallbackIface regen = null;
    try {
        regen = (CallbackIface)MarvinModule.load("common.swing.RegenBonds", this);
    } catch (SecurityException e) {
        errorDisplay.firewallError(e, null);
        return false;
    } finally {
        endHourglass();
    }
    if (regen != null) {
      // The arguments go as one array: this panel, type, bondFudge, guessBonds and maxBonds. After
      // show returns, the dialog's values replace the fields, so the next call starts from them.
      Object[] args = new Object[5];
      args[0] = this;
      args[1] = new Integer(type);
      args[2] = new Double(bondFudge);
      args[3] = new Boolean(guessBonds);
      args[4] = maxBonds;
      regen.callback("show", (Object) args);
      bondFudge = ((Double)regen.callback("getBondFudge", null)).doubleValue();
      guessBonds = ((Boolean)regen.callback("getGuessBonds", null)).booleanValue();
      maxBonds = (int[])regen.callback("getMaxBonds", null);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Handles add / remove explicit H-s from the molecule.
   * In different moduls, the code is different (e.g. marvin, marvinview,
   * mdiwin, etc.)
   */
  public abstract void doHydrogenize(boolean hydrogenize);

  /**
   * Expands the given s-group.
   * @param group  the corresponding s-group
   */
  public abstract void doExpandSgroup(final Object group);

  /**
   * Contract the given s-group.
   * @param group  the corresponding s-group
   */
  public abstract void doContractSgroup(final Object group);

  /**
   * Cleans the structure in the given dimension.
   */
  public abstract void doClean(final int n);

  /**
   * Cleans the wedge bonds of a 2D molecule.
   */
  public abstract void doClean2dWedgeBonds();

  public boolean getCleanHOption() {
      // Read from user settings rather than stored in the panel.
      return userSettings.isCleanHOptionEnabled();
  }

  public void setCleanHOption(final boolean cho) {
      changeProperty("cleanHOption", String.valueOf(cho));
      userSettings.setCleanHOption(cho);
  }

  protected final void clean2dWedgeBonds(final int icell, final Molecule molecule) {
      // A null or empty molecule is reported at once, and no thread is started.
      if (molecule == null || molecule.isEmpty()) {
          errorDisplay.error("No molecule to clean", new Exception("No molecule to clean"));
          return;
      }

      // Stereo cleaning runs on a new thread with its own hourglass level. On success the cell is
      // refreshed through updateMol; otherwise an error is shown.
      new Thread() {
          public void run() {
              beginHourglass();
              try {
                  if (molecule.stereoClean()) {
                      updateMol(icell, molecule);
                  } else {
                      errorDisplay.error("Unsuccessful wedge bonds cleaning", null);
                  }
              } finally {
                  endHourglass();
              }
          }
      }.start();
  }

  /**
   * Cleans in 3D and shows the conformers to select one of them.
   */
  public abstract void doClean3dSelConf();

  protected void clean3dSelConf(final int icell, final Molecule molecule) {
      // A null or empty molecule only raises a warning; otherwise showConformers runs on a new
      // thread inside an hourglass level.
      if (molecule == null || molecule.isEmpty()) {
          errorDisplay.warning("No molecule.", null);
          return;
      }

      new Thread() {
          public void run()
          {
              beginHourglass();
              try {
                      showConformers(icell, molecule);
                  } finally {
                      endHourglass();
                  }
          }
      }.start();
  }

  public abstract void doResetView();

  /**
   * Sets navigation mode (the terminology "navmode" is used everywhere).
   * Navigation modes are in <code>MM_MODES</code>.
   * @param navmode the navigation mode to set
   */
  public void doSetNavmode(final String navmode) {
    int d = getDispopts();
    // An unknown name falls back to flags 0, the first MM_MODES entry, instead of throwing as
    // setNavmode does. The chosen name is also stored as the default navigation mode.
    int nm = getNavmodeFlags(navmode);
    if (nm < 0) {
      nm = 0;
    }
    setDispopts((d & ~0x38) | nm, true, false);
    setDefaultNavmode(navmode);
  }

  /**
   *  Sets the 2D navigation mode of the view in the user settings.
   */
  public void setViewNavmode2d(final String nm) {
    userSettings.setViewNavmode2d(nm);
  }

  /**
   * Sets the 3D navigation mode of the view in the user settings.
   */
  public void setViewNavmode3d(final String navmode) {
    userSettings.setViewNavmode3d(navmode);
  }

  public abstract void setDefaultNavmode(final String navmode);

  /**
   * Gets the actual navigation mode information. It is one of the strings
   * in <code>MM_MODES</code>.
   * @return the current navigation mode
   */
  public String getNavmode() {
    // Bits 3-5 index MM_MODES.
    return MM_MODES[(painterCommon.getDispopts() >> 3)&7];
  }

  /**
   * Sets navigation mode.
   * @param navmode  the navigation mode to set
   * @throws IllegalArgumentException if the navigation mode is unknown
   */
  public void setNavmode(final String navmode) {
    // Unlike doSetNavmode, this throws on unknown names and does not persist the option groups.
    int navmodeFlags = getNavmodeFlags(navmode);
    if (navmodeFlags < 0) {
      throw new IllegalArgumentException("setNavmode(\"" + navmode + "\"): " +
                                         "bad argument");
    }
    setDispopts((painterCommon.getDispopts() & ~0x38) | navmodeFlags,
                false, true);
  }

  private static int getNavmodeFlags(final String navmode) {
    // Returns the index shifted into bits 3-5; for example, index 3 gives 24 (0x18). Returns -1
    // when the name is not found.
    for (int i = 0; i < MM_MODES.length; i++) {
      if (MM_MODES[i].equals(navmode)) {
        return i << 3;
      }
    }
    return -1;
  }

  /**
   * Sets implicit hydrogen display.
   * @param implicitH  implicit hydrogen status
   * @see #getImplicitH()
   */
  public void doSetImplicitH(final int implicitH) {
      // Replaces bits 0-1 of the option word with implicitH and persists the changed groups.
      setDispopts((getDispopts() & ~3) | (implicitH), true, false);
  }

  /**
   * Sets implicit hydrogen display.
   * @param ih  implicit hydrogen status ({@link #setDispopts(int,boolean,boolean)})
   * @see #getImplicitH()
   */
public void setImplicitH(final String ih) {
  // The name is turned into flags, which also checks it, before bits 0-1 are replaced.
  final int implh = MolPainterCommon.getImplicitHFlagsOf(ih);
  setDispopts((painterCommon.getDispopts() & ~3) | implh, true, true);
}

  /**
   * Sets global color scheme.
   * @param colorScheme  the color scheme to set
   */
  public void doSetColorScheme(final int colorScheme) {
    final int d = getDispopts();
    // The old scheme is bits 6-7. The GUI flag is set only when the scheme index actually changes;
    // for example, 1 to 2 sets it, but 2 to 2 does not.
    final int oldcs = (d & 0xc0) >> 6;
    setDispopts((d & ~0xc0) | (colorScheme << 6), true, false);
    if (colorScheme != oldcs) {
      colorSchemeChangedFromGUI = true;
    }
  }

  /**
   * Sets rendering and sending action events.
   */
  public void doSetRendering(final int rendering) {
    final int d = getDispopts();
    // The rendering index occupies bits 17-19 and also becomes the default rendering by its name
    // in RENDERING_STYLES.
    setDispopts((d & ~0xe0000) | (rendering << 17), true, false);
    setDefaultRendering(RENDERING_STYLES[rendering]);
  }

  /**
    * Returns rendering of MolPanel.
    */
  public String getRendering() {
    return  painterCommon.getRendering();
  }

  /**
   * Sets current rendering of the panel.
   * @param rendering mode of rendering style
   */
  public void setRendering(String rendering) {
      // Checks the name first; events fire and a repaint happens only when the painter's word
      // changed.
      MolPainterCommon.getRenderingFlagsOf(rendering);  // checks value
      int dispopts = painterCommon.getDispopts();
      painterCommon.setRendering(rendering);
      createVecs();
      if (fireDispoptsChange(dispopts)) {
          repaintMols();
      }
  }

  /**
   * Sets rendering override of the paintings displayed in the MarvinSketch
   * panel. The accepted string values are the same as for the initial
   * default rendering setting (see CHM), e.g. "element:fill",
   * "element:atomColor", etc.
   *
   * @param rendering mode of rendering style
   */
  public void setSketchRendering2d(final String rendering) {
    // Checks the value, then only records the per-mode override; the current painting is not
    // changed.
    MolPainterCommon.getRenderingFlagsOf(rendering);  // checks value
    changeProperty("sketchRendering2d", rendering);
    userSettings.setSketchRendering2d(rendering);
  }

  public void setSketchRendering3d(final String rendering) {
    MolPainterCommon.getRenderingFlagsOf(rendering);  // checks value
    changeProperty("sketchRendering3d", rendering);
    userSettings.setSketchRendering3d(rendering);
  }

  /**
   * Sets persistent rendering override of the paintings displayed in the
   * MarvinView panel. The accepted string values are the same as for the initial
   * default rendering setting (see CHM), e.g. "element:fill",
   * "element:atomColor", etc.
   *
   * @param rendering mode of rendering style
   * @see UserSettings
   */
  public void setViewRendering2d(final String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering);
        changeProperty("viewRendering2d", rendering);
        userSettings.setViewRendering2d(rendering);
  }

    public void setViewRendering3d(final String rendering) {
        MolPainterCommon.getRenderingFlagsOf(rendering);
        changeProperty("viewRendering3d", rendering);
        userSettings.setViewRendering3d(rendering);
    }

    public abstract String getDefaultRendering();

    public abstract void setDefaultRendering(final String defaultRendering);

    public abstract String getDefaultRenderingPropertyName();

    public void doSetDispQuality(final int q) {
        // Quality is the single bit 23. The noAntialias setting becomes "true" only when q is
        // below 1.
        setDispopts((getDispopts() & ~0x800000) | (q << 23), true, false);
        userSettings.setProperty("noAntialias", (q >= 1) ? "false" : "true", false);
    }

    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    public void setDispQuality(int q) {
        // Same as doSetDispQuality, except that the painter sets the quality and the value is also
        // recorded in properties.
        int dispopts = painterCommon.getDispopts();
        painterCommon.setDispQuality(q);
        changeProperty("dispQuality", String.valueOf(q));
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
        userSettings.setProperty("noAntialias", (q >= 1) ? "false" : "true", false);
    }

    public void doSetChiralitySupport(final int c) {
        setChiralitySupport(c);
    }

  public void setChiralitySupport(final int c) {
      // Puts c into bits 14-15, then stores the name read back from the word through RS_OPTIONS in
      // user settings.
      setDispopts((painterCommon.getDispopts() & ~0xc000) | (c << 14), true, true);
      userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts()
          & 0xc000) >> 14]));
  }

    public void doSetSetColoringEnabled(boolean b) {
        // Bit 0x100 of the option word; the changed groups are persisted.
        setDispopts((getDispopts() & ~0x100) | (b ? 0x100 : 0), true, false);
    }

    public void doSetAtomSymbolsVisible(boolean b) {
        setDispopts((getDispopts() & ~0x400) | (b ? 0x400 : 0), true, false);
        userSettings.setProperty("noAtomSymbols3D", String.valueOf(!b), false);
    }

    public void doSetGrinvVisible(boolean b) {
        setDispopts((getDispopts() & ~0x200) | (b ? 0x200 : 0), true, false);
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    /**
     * Repaints only when the painter's option word changed.
     */
    public void setGrinvVisible(boolean grinv) {
      int dispopts = painterCommon.getDispopts();
      painterCommon.setGrinvVisible(grinv);
      changeProperty("grinvVisible", String.valueOf(grinv));
      if (fireDispoptsChange(dispopts)) {
          repaintMols();
      }
    }

    public void doSetAtomNumbersVisible(boolean b) {
        setDispopts((getDispopts() & ~0x800) | (b ? 0x800 : 0), true, false);
        userSettings.setProperty("atomNumbersVisible", String.valueOf(b), false);
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean b) {
        int dispopts = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(b);
        changeProperty("atomNumbersVisible", String.valueOf(b));
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
        userSettings.setProperty("atomNumbersVisible", String.valueOf(b), false);
    }

    public void doSetAtomPropertiesVisible(boolean b) {
      // Uses the extended option word at bit 8, which fireDispoptsChange does not cover, so this
      // method fires atomPropertiesVisible itself and compares the extended words to decide on
      // repainting.
      int odo = painterCommon.getDispoptsExt();
      painterCommon.setDispoptsExt((odo & ~8) |
        (b ? 8 : 0));
      changeListeners.firePropertyChange("atomPropertiesVisible",
        new Boolean((odo & 8) != 0),
        new Boolean((painterCommon.getDispoptsExt() & 8) != 0));
      if (odo != painterCommon.getDispoptsExt()) {
        repaintMols();
      }
      userSettings.setAtomPropertiesVisible(b);
    }

    public boolean isAtomPropertiesVisible() {
      return painterCommon.isAtomPropertiesVisible();
    }

    public void setAtomPropertiesVisible(boolean b) {
      // Routes to doSetAtomPropertiesVisible, so both paths also update user settings.
      doSetAtomPropertiesVisible(b);
    }

    public void doSetAtomMappingVisible(boolean b) {
        setDispopts((getDispopts() & ~0x1000) | (b ? 0x1000 : 0), true, false);
        userSettings.setProperty("atomMappingVisible", String.valueOf(b), false);
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean b) {
        int dispopts = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(b);
        changeProperty("atomMappingVisible", String.valueOf(b));
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
        userSettings.setProperty("atomMappingVisible", String.valueOf(b), false);
    }

    public void doSetLonePairsVisible(boolean b) {
        setDispopts((getDispopts() & ~0x1000000) | (b ? 0x1000000 : 0), true, false);
        userSettings.setProperty("lonePairsVisible", String.valueOf(b), false);
    }

    public void doSetLonePairsAutoCalc(boolean b) {
        setDispopts((getDispopts() & ~0x8000000) | (b ? 0x8000000 : 0), true, false);
    }

    public boolean getLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    /** Updates the lone pairs display of the sketch panel */
    public void setLonePairsVisible(boolean b) {
        int dispopts = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(b);
        changeProperty("lonePairsVisible", String.valueOf(b));
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
        userSettings.setProperty("lonePairsVisible", String.valueOf(b), false);
    }

    /**
     * Updates the calculation method of lone pairs.
     * @param b if false, the lone pairs are displayed based only on the
     *  value of "lone pair" flags in the atom records of the Molecule,
     *  otherwise lone pairs are calculated automatically
     */
    public void setLonePairsAutoCalc(boolean b) {
        int dispopts = painterCommon.getDispopts();
        painterCommon.setLonePairsAutoCalc(b);
        changeProperty("lonePairsAutoCalc", String.valueOf(b));
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
        userSettings.setLonePairAutoCalc(b);
    }

  public void doSetBondLengthVisible(boolean b)
  {
    setDispopts((painterCommon.getDispopts() & ~0x2000) | (b ? 0x2000 : 0), true, false);
  }

  public boolean isBondLengthVisible()
  {
    return (painterCommon.getDispopts() & 0x2000) != 0;
  }

  public void setBondLengthVisible(final boolean visible)
  {
    // Uses bit 0x2000 without persisting option groups, unlike doSetBondLengthVisible.
    final int bondLen = visible ? 0x2000 : 0;
    setDispopts((painterCommon.getDispopts() & ~0x2000) | bondLen, false, true);
  }

  public void doSetRgroupsVisible(boolean b) {
    // Bounds are updated after the toggle, because showing R-groups changes the painted extent.
    setDispopts((painterCommon.getDispopts() & ~0x4000000) | (b ? 0x4000000 : 0), true, false);
    updateBounds();
  }

  public boolean isRgroupsVisible() {
    return (painterCommon.getDispopts() & 0x4000000) != 0;
  }

  public void setRgroupsVisible(boolean flag) {
    // Sets bit 0x4000000 without persisting the groups, then records the flag in properties.
    setDispopts((painterCommon.getDispopts() & ~0x4000000) | (flag ? 0x4000000 : 0), false, true);
    changeProperty("rgroupsVisible", String.valueOf(flag));
  }

  public void doSetEzVisible(boolean b) {
    setDispopts((painterCommon.getDispopts() & ~0x10000) | (b ? 0x10000 : 0), true, false);
    userSettings.setEZVisible(b);
  }

  public boolean isEzVisible() {
    return (painterCommon.getDispopts() & 0x10000) != 0;
  }

  public void setEzVisible(boolean flag) {
    setDispopts((painterCommon.getDispopts() & ~0x10000) | (flag ? 0x10000 : 0), true, true);
        userSettings.setEZVisible(flag);
  }

  public void doSetAbsLabelVisible(boolean b) {
    setDispopts((painterCommon.getDispopts() & ~0x2000000) | (b ? 0x2000000 : 0), true, false);
  }

  public boolean isAbsLabelVisible() {
    return painterCommon.isAbsLabelVisible();
  }

  public void setAbsLabelVisible(boolean flag) {
    setDispopts((painterCommon.getDispopts() & ~0x2000000) | (flag ? 0x2000000 : 0), true, true);
  }

  public void doSetRLogicVisible(final boolean flag) {
    setRLogicVisible(flag);
  }

  public boolean isRLogicVisible() {
    return painterCommon.isRLogicVisible();
  }

  /**
   * Sets r-group logic visability in the Display Options menu.
   */
  public void setRLogicVisible(final boolean flag) {
    final boolean rlv = painterCommon.isRLogicVisible();
    painterCommon.setRLogicVisible(flag);

    // Settings, properties, the event and the repaint all happen only when the visibility actually
    // changes.
    if (rlv != flag) {
      final String mrlv = flag ? "on" : "off";
      userSettings.setRLogicVisible(mrlv);
      changeProperty("rLogicVisible", mrlv);
      changeListeners.firePropertyChange("rLogicVisible",
          new Boolean(rlv), new Boolean(flag));
      repaintMols();
    }
  }

  /**
   * Sets 2d cleaning options as the given one and cleans the structure.
   * @param s 2d cleaning options
   */
  public void doSetClean2dOpts(final String s) {
      // The options are stored before doClean(2), which cleans with them.
      setClean2dOpts(s);
      doClean(2);
  }

  public MStringTokenizer createMStringTokenizer(String s) {
    // Returns null for null input. A tokenizer without its own escape character inherits the
    // panel's.
    if (s != null) {
      MStringTokenizer tokenizer = new MStringTokenizer(s);
      if (tokenizer.getEscapeChar() == 0) {
        tokenizer.setEscapeChar(escapeChar);
      }
      return tokenizer;
    }
    return null;
  }

  public String getClean2dOpts() {
    return userSettings.getClean2dOpts();
  }

  public void setClean2dOpts(final String s) {
    userSettings.setClean2dOpts(s);
  }

  public String getClean3dOpts() {
    return userSettings.getClean3dOpts();
  }

  public void setClean3dOpts(final String s) {
    userSettings.setClean3dOpts(s);
  }

  /**
   * Returns the clipboard used by the clipboard handler.
   */
  public Clipboard getMClipboard() {
        return ClipboardHandler.getClipboard();
  }

  /**
   * Opens the Copy As dialog and copies the main molecule in the chosen format.
   */
  public void openCopyAsDialog(MDocument sDoc, final MolPainter mp) throws SecurityException {
     final Class[] paramTypes    = new Class[2];
     final Object[] paramObjects = new Object[2];

     // The dialog's owner is the parent Dialog if there is one, else the Frame, and paramTypes
     // must name the matching class for the reflective constructor lookup.
     paramObjects[0] = getParentDialog();
     paramTypes[0]    = java.awt.Dialog.class;

     if (paramObjects[0] == null) {
       paramObjects[0] = getParentFrame();
       paramTypes[0]    = java.awt.Frame.class;
     }

     paramObjects[1] = userSettings.getCopyAsFormat();
     paramTypes[1]    = String.class;

     CallbackIface copyas = null;

     // Every reflective failure is rethrown from finally as a bare SecurityException carrying the
     // original stack trace, so callers handle one exception type.
     Exception ex = null;
		 try {
				copyas = (CallbackIface) MarvinModule.loadClass("beldetia.marvin.modules.datatransfer.CopyAsDialog", paramTypes, paramObjects, this);
		 } catch (IllegalAccessException e) {
			 ex = e;
		 } catch (InstantiationException e) {
			 ex = e;
		 } catch (NoSuchMethodException e) {
			 ex = e;
		 } catch (ClassNotFoundException e) {
			 ex = e;
		 } catch (InvocationTargetException e) {
			 ex = e;
		 } finally {
       if (ex != null) {
         SecurityException thrown = new SecurityException();
         thrown.setStackTrace(ex.getStackTrace());
         throw thrown;
       }
		 }

    if (copyas != null) {
      copyas.callback("open", null);
      // The dialog answers canceled as a string; Boolean.parseBoolean turns null into false, which
      // counts as not canceled.
      final boolean canceled = Boolean.parseBoolean((String)copyas.callback("canceled", null));
      if (!canceled) {
        // Copy to clipboard through saving to OutputStream.
        final String fmtSpec = (String)copyas.callback("getFormat", null);
        final Molecule mol = (Molecule) sDoc.getMainMoleculeGraph();

        // Bounds come from the painter at its current scale. GUI-property saving is switched on
        // only while the export properties are built, because getGlobalGUIProperties returns null
        // when it is off, and the previous setting is then restored.
        Rectangle bb = mp.getBoundsFor(mol.getDocument(), mp.getScale());
        boolean old = userSettings.getSaveGUIPropertiesInMRV();
        userSettings.setSaveGUIPropertiesInMRV(true);
  		  mol.getDocument().setGUIPropertyContainer(getGlobalGUIProperties());
  		  Properties exportProps = ImageExportUtil.mergeProperties(userSettings, getGlobalGUIProperties(), bb);
  		  userSettings.setSaveGUIPropertiesInMRV(old);
      	beginHourglass();
        ClipboardHandler.putMoleculeToClipboard(mol, exportProps, fmtSpec);
        endHourglass();
        // The chosen format becomes the default for the next Copy As.
        userSettings.setCopyAsFormat(fmtSpec);
      }
    }
  }

  /**
   * Copies the selected text or the main molecule of the document to the clipboard.
   * @param sDoc the document to copy from
   * @param mp the painter of the document
   * @param type "dialog", "smiles" or another copy type
   */
  public void setMClipboardMol(MDocument sDoc, final MolPainter mp, final String type)
                                   throws SecurityException {
    // Text selected inside a text box takes precedence and is copied as a plain string.
    final MObject textBox = sDoc == null ? null : sDoc.getObjectContainingSelection();
    if (textBox != null && textBox instanceof MTextBox) {
      beginHourglass();
      ClipboardHandler.putStringToClipboard(((MTextBox) textBox).getSelectedString());
      endHourglass();
    } else {
      if ("dialog".equals(type)) {
        openCopyAsDialog(sDoc, mp);
      } else {
        final Molecule mol = (Molecule) sDoc.getMainMoleculeGraph();
        if ("smiles".equals(type)) {
          // A SMILES conversion failure prints a trace and falls through to the regular molecule
          // copy below.
          try {
            final String[] smisw = beldetia.formats.MFileFormatUtil.convertToSmilingFormat(mol);
            beginHourglass();
            ClipboardHandler.putStringToClipboard(smisw[0]);
            endHourglass();
            return;
          } catch (MolExportException e) {
            e.printStackTrace();
          }
        }

        // The same temporary GUI-property switch as in openCopyAsDialog; here the clipboard
        // handler receives a null format.
        Rectangle bb = mp.getBoundsFor(mol.getDocument(), mp.getScale());
        boolean old = userSettings.getSaveGUIPropertiesInMRV();
        userSettings.setSaveGUIPropertiesInMRV(true);
        mol.getDocument().setGUIPropertyContainer(getGlobalGUIProperties());
        Properties exportProps = ImageExportUtil.mergeProperties(userSettings, getGlobalGUIProperties(), bb);
        userSettings.setSaveGUIPropertiesInMRV(old);
        ClipboardHandler.putMoleculeToClipboard(mol, exportProps, null);
      }
    }
 }

  /**
   * Returns the Molecule from the <code>MClipboard</code>
   * or null if clipboard contains non-molecule.
   */
  public Molecule getMClipboardMol() {
    try {
      // A clipboard object that is not a Molecule yields null through the caught
      // ClassCastException.
      return (Molecule)ClipboardHandler.getObjectFromClipboard();
    } catch (ClassCastException e) {
      return null;
    }
  }

  public abstract String getProgName();

  /**
   * Returns path for Help content and for About dialog
   */
  public abstract String getAboutPath();

  private URL getURLProperty(String propName) {
    // Reads the named parameter, makes it absolute with a leading slash and resolves it as a class
    // resource. Returns null when the parameter is unset or a SecurityException occurs.
    String path = getParameter(propName);
    if (path != null) {
      if (!path.startsWith("/")) {
        path = "/".concat(path);
      }

      try {
        return getClass().getResource(path);
      } catch(SecurityException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  public URL getHelpURL() {
    // Falls back to defaultHelpURL when the parameter gives no resource.
    final URL url = getURLProperty(getHelpPropertyName());
    return url != null ? url : defaultHelpURL;
  }

  public URL getQuickHelpURL() {
    final URL url = getURLProperty(getQuickHelpPropertyName());
    return url != null ? url : defaultQuickHelpURL;
  }

  protected static javax.swing.JMenu insertMenu(final ResourceBundle br,
          final String labelResourceKey,
          final String marker,
          final String prevMarker,
          final javax.swing.JRootPane jrp) {
      // Looks for an existing menu named marker and notes the position of the menu named
      // prevMarker on the way; the scan stops at the first marker match.
      javax.swing.JMenuBar menuBar = MolPanel.getMarvinMenuBar(jrp);

      int prevPos = -1;
      javax.swing.JMenu menu = null;
      for (int i = 0; menuBar != null && i < menuBar.getMenuCount() && menu == null; i++) {
          javax.swing.JMenu menu1 = menuBar.getMenu(i);
          String name = menu1.getName();
          if (name != null) {
              if (name.equals(marker)) {
                  menu = menu1;
              } else if (name.equals(prevMarker)) {
                  prevPos = i;
              }
          }
      }

      // A new menu goes right after prevMarker, or first when prevMarker was not seen (position -1
      // + 1 = 0), and the menu bar is reinstalled on its container.
      if (menu == null) {
          menu = (javax.swing.JMenu) SwingUtil.createMenu(br, labelResourceKey);
          menu.setName(marker);

          if (menuBar != null) {
              menuBar.add(menu, prevPos + 1);
              updateMarvinMenuBar(jrp, menuBar);
          }
      } else {
          SwingUtil.initButton(menu, br, labelResourceKey);
      }

      // Whether found or new, the menu is emptied so the caller can refill it.
      menu.removeAll();

      return menu;
  }

    public JMenu addToolsMenu(final java.awt.Container menuBar, final Object menuActionListener) {
        // Returns null when there is neither a plugin configuration nor a toolfiles parameter.
        if (!pluginsAvailable()) {
            return null;
        }
    	if (pluginActions == null) {
    		initPluginActions();
    	}
      	toolsMenu = MolPanel.createMenuG("tools");
        if (menuBar != null) {
            menuBar.add(toolsMenu);
        }
    	// Plugins with a group go into one submenu per group name, created on first use with that
    	// plugin's group mnemonic, and the others go straight into the tools menu. A separator
    	// follows each grouped item whose flag asks for one.
    	HashMap<String, JMenu> grouphash = new HashMap<String, JMenu>();
    	for (int i = 0; i < pluginActions.length; i++) {
    		if (pluginGroups[i] != null && !pluginGroups[i].equals("")) {
    			if (!grouphash.containsKey(pluginGroups[i])) {
    				JMenu jm = new JMenu(pluginGroups[i]);
    				jm.setMnemonic(pluginGroupMnemonics[i]);
            		toolsMenu.add(jm);
    				grouphash.put(pluginGroups[i], jm);
    			}
    			grouphash.get(pluginGroups[i]).add(pluginActions[i]);
    			if (pluginSeparators[i]) {
    				grouphash.get(pluginGroups[i]).addSeparator();
    			}
    		} else {
            	toolsMenu.add(pluginActions[i]);
    		}
    	}
    	toolsMenu.setName("tools");
        return toolsMenu;
    }

  public JMenu addHelpMenu(final java.awt.Container menuBar, final boolean usesSaveImageTool, final Object marvin) {
    // The second createMenuG argument is the inverse of usesSaveImageTool; makeHelpMenu then fills
    // the menu.
    JMenu menu = MolPanel.createMenuG("help", !usesSaveImageTool);
    menuBar.add(menu);
    makeHelpMenu(menu, usesSaveImageTool, marvin);
    return menu;
  }

  public abstract void makeHelpMenu(java.awt.Container menu, boolean saveImg, Object al);

  protected boolean isImagePosted() {
	// With writing disabled and an upload URL set, images are posted instead of saved to disk.
	return !writeEnabled && saveImageTool.getImageSaveURL() != null;
  }

  public boolean showSaveImageFileChooser(final int cn) {
	// In that posted case there is no file to choose, so the method reports success without a
	// dialog; otherwise the current file name is offered as the default.
	if (isImagePosted()) {
      return true;
    }
    String name = moleculeFile == null ? null : moleculeFile.getName();
    return saveImageTool.showFileChooser(cn, name);
  }

  //////////////////////////////////////////////////////////////////////////

  // Chemical service actions--------------------------------------------

  /**
   * Returns the cleaning dimension, 2 or 3.
   * @return cleaning dimension, 2D or 3D
   */
  public int getCleanDim() {
  	return cleanDim;
  }

  /**
   * Sets the cleaning dimension.
   */
  public void setCleanDim(int dim) {
    cleanDim = dim;
    // Also stored in user settings as dimension, with the transient false flag.
    userSettings.setProperty("dimension", Integer.toString(cleanDim), false);
  }

  public String getCleanOpts(int dim) {
    // 3 selects the 3D options; any other value selects the 2D ones.
    return  dim == 3 ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
  }

  /**
   * Approves closing of <em>EditSource</em> window.
   * Overridable method for MarvinView and MDIWin.
   * Only unregister the given window.
   * @param cr EditSource window
   */
  public void closeEditSource(final java.awt.Window cr) {
  	// Only a registered frame is unregistered, which also disposes it; the reference is cleared
  	// either way so the next editSource creates a new frame.
  	synchronized (vframes) {
	  	if (vframes.containsKey(cr)) {
	  		unregWindow(cr);
	  	}
  	}
    edsrcwin = null;
  }

  /**
   * Called when the preferences window is closed; does nothing by default.
   * @param cu the preferences module
   */
  public void closePreferences(final CallbackIface cu) {}

  /**
   * Display the main molecule of the <code>MDocument</code> in source format.
   */
  protected void editSource(MDocument sketchDoc, int molNo, final MolPainter mp) {
    editSource(sketchDoc, molNo, mp, false);
  }

  protected void editSource(MDocument sketchDoc, int molNo, final MolPainter mp, boolean name) {
  	// Stores the painter's view transform in the document before showing its source. The editor
  	// frame is created once and reused while edsrcwin is set.
  	mp.storeRTransformInDocument(sketchDoc);
    CallbackIface edsrcmod = edsrcwin;
  	try {
  	  if (edsrcmod == null) {
  	    edsrcmod = (CallbackIface) MarvinModule.load("common.swing.EditMolfileFrame", null, null, this);
          edsrcmod.callback("setMolPanel", this);
  	    edsrcwin = edsrcmod;
  	  }
  	} catch (SecurityException e) {
  		errorDisplay.firewallError(e, null);
  		return;
  	} catch (Exception e) {
  		e.printStackTrace();
  		return;
  	}
  	edsrcmod.callback("setNaming", name);
  	edsrcmod.callback("setIndex", new Integer(molNo));
  	edsrcmod.callback("show", sketchDoc);
  }

  protected void cleanActionPerformed(final int dim, final int molNo) {
    // The dimension is set first, because clean reads it; cleaning then runs on a new thread
    // inside an hourglass level.
    setCleanDim(dim);
  	new Thread() {
  		public void run() {
  			beginHourglass();
  			try {
  				clean(molNo);
  			} finally {
  				endHourglass();
  			}
  		}
  	}.start();
  }

  /**
   * Informs the painter that the given cell in the cell table has been updated,
   * and thus should be repainted.
   * @param cellId the ID of the atoms panel to be updated
   * @param m      the new molecule of the atoms panel
   */
  public abstract void updateMol(int cellId, Molecule m);

  public abstract void updateConformerGrinvCC(Molecule mol);

    protected abstract void showConformers(int cellId, Molecule mol);

    protected void calcConformersUpdateGrinvCC(final Molecule m) {}

    protected void pluginActionPerformed(String cmd, final int moleculeID) {
        // Commands starting with plugin_ carry the plugin key. The molecule comes from
        // callback("getMol"), which the callback here does not handle, so it yields null and
        // nothing runs unless a subclass answers it.
        if (pluginManager == null) {
            initPluginManager();
        }
    	if (cmd.startsWith("plugin_") && pluginManager != null) {
    		final String actu = cmd.substring("plugin_".length());
  			final Integer icell = new Integer(moleculeID);
  			final Molecule integrated = (Molecule)callback("getMol", icell);
  			if (integrated == null) {
  				return;
  			}
            // The tools menu stays disabled while the plugin runs on its own thread, and is then
            // re-enabled to match this panel's enabled state.
            toolsMenu.setEnabled(false);
            new LicenseThread() {
	  		public void run() {
	  			beginHourglass();
	  			try {
	                	if(pluginManager == null) {
	                    	initPluginManager();
	                    }
	                	try {
	                		pluginManager.callback("runPlugin", new Object[] {actu, integrated, icell, ""});
	                	} finally {
	                        toolsMenu.setEnabled(isEnabled());
	                	}
	  			} finally {
	  				endHourglass();
	  			}
	  		}
	  	}.start();
    	}
  }

  public void showStatus(final String msg) {
    // Status text goes only to an applet; standalone it is dropped.
    if (applet != null) {
      applet.showStatus(msg);
    }
  }

  /**
   *  Uses common.Help if Marvin is not used as an applet.
   */
  public void showPage(final String path) {
      URL u = null;
      beginHourglass();
      // In an applet, the path resolves against the code base and opens in a new browser window.
      // Standalone, it is read as a class resource made absolute with a leading slash and shown in
      // the help module.
      if(applet != null) {
      	try {
          u = new URL(applet.getCodeBase(), path);
          applet.getAppletContext().showDocument(u, "_blank");
      	} catch (MalformedURLException e) {
          errorDisplay.error("Invalid URL:" + path, e);
          return;
      	} catch (SecurityException e) {
          errorDisplay.firewallError(e, null);
          return;
      	} finally {
      		endHourglass();
      	}
      } else {
          /* help page was requested as a resource  */
          String fn = path;
          if (!path.startsWith("/")) {
          	fn = "/" + fn;
      	  }
      	  try {
            u = getClass().getResource(fn);
      	  } catch (SecurityException e) {
      		fn = null;
      		e.printStackTrace();
      	  }
      	  // A missing resource is reported and the hourglass closed before returning; after a
      	  // SecurityException the name in the message is null.
      	  if (u == null) {
      		errorDisplay.error(fn + " is not found", new IOException());
      		endHourglass();
      		return;
          }
      	  try {
            CallbackIface h = (CallbackIface) MarvinModule.load("common.swing.Help", this);
            h.callback("setMolPanel", this);
            h.callback("showURL", u);
      	  } catch (SecurityException e) {
      		errorDisplay.firewallError(e, null);
      		return;
      	  } finally {
      	    endHourglass();
      	  }
      }
  }

  /**
   * Triggers the hourglass cursor.
   * Calls are counted; the cursor is updated at the first call.
   * @see #endHourglass()
   */
  public final void beginHourglass() {
  	// Counts nested calls under the panel lock and refreshes the cursor only on the first level;
  	// for example, begin, begin, end, end switches to the wait cursor once and back once.
  	synchronized (getMolPanelLock()) {
      showStatus("Module is loading...");
  	  waitcount++;
  	  // setCursor executed only at the first beginHourglass()
  	  if (waitcount <= 1) {
        initCursor();
      }
  	}
  }

  /**
   * Restores the hourglass cursor, reverse of beginHourglass().
   * @see #beginHourglass()
   */
  public final void endHourglass() {
  	synchronized (getMolPanelLock()) {
  	  // The cursor is restored only when the count drops to zero, and the status text is cleared
  	  // on every call.
  	  waitcount--;
  	  if (waitcount <= 0) {
        initCursor();
      }
  	  showStatus("");
  	}
  }

  /** Holds the error handling related data and methods. */
  public ErrorDisplay getErrorDisplay() {
    return errorDisplay;
  }

  public String getColorScheme() {
    return painterCommon.getColorScheme();
  }

    public void setColorScheme(String colScheme) {
        // Repaints only when the scheme changed the painter's word; the name is also kept as a
        // transient user setting.
        int dispopts = painterCommon.getDispopts();
        painterCommon.setColorScheme(colScheme);
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
        userSettings.setProperty("setColorScheme", colScheme, false);
    }

    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean sce) {
        // Fires and repaints only when set coloring changed the option word.
        int dispopts = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(sce);
        if (fireDispoptsChange(dispopts)) {
            repaintMols();
        }
    }

    public void setSketchColorScheme(String colScheme) {
        // Records the per-mode scheme only; the current painting is not changed.
        changeProperty("sketchColorScheme", colScheme);
        userSettings.setSketchColorScheme(colScheme);
    }

    public void setViewColorScheme(String colScheme) {
        changeProperty("viewColorScheme", colScheme);
        userSettings.setViewColorScheme(colScheme);
    }

  protected abstract String getDefaultColorSchemePropertyName();

  public abstract String getDefaultColorScheme();

  public abstract void setDefaultColorScheme(final String colorScheme);

    public void setDownWedge(String s) {
        // Repaints only when the down-wedge bit 0x100000 flips, and fires no property events.
        int odo = painterCommon.getDispopts();
        painterCommon.setDownWedge(s);
        int n = painterCommon.getDispopts();
        changeProperty("downWedge", s);
        userSettings.setDownWedge(s);
        if ((odo & 0x100000) != (n & 0x100000)) {
          repaintMols();
        }
    }

    public void setBondDraggedAlong(boolean s) {
        changeProperty("bondDraggedAlong", String.valueOf(s));
        userSettings.setBondDraggedAlong(s);
    }

    public void setValenceErrorVisible(boolean s) {
        changeProperty("valenceErrorVisible", String.valueOf(s));
        userSettings.setValenceErrorVisible(s);
    }

    public void setValenceErrorVisibleInView(boolean s) {
        changeProperty("valenceErrorVisibleInView", String.valueOf(s));
        userSettings.setValenceErrorVisibleInView(s);
    }

    /**
     * True if popup menus are enabled.
     */
    public boolean arePopupMenusEnabled() {
      return popupMenusEnabled;
    }

    /**
     * Determines whether popup menus are enabled.
     * @param enabled  true to enable popup menus, false to disable them
     */
    public void setPopupMenusEnabled(boolean enabled) {
      // Fires popupMenusEnabled with the old and new values after recording the value in
      // properties.
      boolean old = arePopupMenusEnabled();
      this.popupMenusEnabled = enabled;
      changeProperty("popupMenusEnabled", String.valueOf(enabled));
      changeListeners.firePropertyChange("popupMenusEnabled", old, enabled);
    }

    public int getAutoAromatize() {
        return autoAromatize;
    }

    public void setAutoAromatize(int autoAromatize) {
        this.autoAromatize = autoAromatize;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    public void setAutoHydrogenize(int autoHydrogenize) {
        this.autoHydrogenize = autoHydrogenize;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean autoClean) {
        this.autoClean = autoClean;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
    	// Fires debug with boxed values after recording it in properties.
    	Integer od = new Integer(this.debug);
        this.debug = debug;
        changeProperty("debug", String.valueOf(debug));
        changeListeners.firePropertyChange("debug", od, new Integer(debug));
    }

    public abstract Object[] getLoadSaveArgs(final File file, final String format, final String command, Molecule molecule);

    /**
     * LoadSave related protected operation.
     * @param silent true if the saving operation is not to be interrupted if a file with the given name exists
     * @see #saveMolfile(File, String, String, Molecule, MolPainter, boolean, boolean)
     */
    public final void saveMolfile(final File file, final String format, final String command, final Molecule molecule, final MolPainter mp, final boolean silent) {
      saveMolfile(file, format, command, molecule, mp, silent, true);
    }

  /**
   * LoadSave related protected operation.
   * @param silent true if the saving operation is not to be interrupted if a file with the given name exists
   * @param invokeLater whether the save runs in a new thread
   * @see #saveMolfile(File, String, String, Molecule, MolPainter, boolean, boolean)
   */
  public final void saveMolfile(final File file, final String format, final String command, final Molecule molecule, final MolPainter mp, final boolean silent, boolean invokeLater) {
      saveMolfile(file, format, command, molecule, mp, silent, invokeLater, false);
  }

  /**
   * LoadSave related protected operation.
   * @param silent true if the saving operation is not to be interrupted if a file with the given name exists
   * @param invokeLater whether the save runs in a new thread
   * @param ignoreFile determines if file name is to be taken as default name (only applied for dialog)
   */
  protected final void saveMolfile(final File file, final String format,
  						final String command, final Molecule molecule,
  						final MolPainter mp, final boolean silent,
              boolean invokeLater, boolean ignoreFile) {
    // Before saving, the painter's view transform is written into the molecule's document, and the
    // zoom scale too when the setting asks for it.
    if (molecule != null) {
      MDocument doc = molecule.getDocument();
      if (doc != null && mp != null) {
        mp.storeRTransformInDocument(doc);
        if (userSettings != null && userSettings.getSaveLoadZoomFactorToMRV()) {
          doc.properties().setObject("scale", new Double(mp.getScale()));
        }
      }
    }
    // The module must be loaded before the arguments are sent. setCommand goes last, after silent
    // mode, working directory and threading are configured.
    loadLoadSaveModule(ignoreFile);
    final Object[] saryg = getLoadSaveArgs(file, format, command, molecule);
    loadsave.callback("silentMode", silent);
    loadsave.callback("setCwd", getSaveCwdFromUserSettings());
    loadsave.callback("setInNewThread", new Boolean(invokeLater));
    loadsave.callback("setCommand", saryg);
  }

  /**
   * LoadSave related protected operation: opens the given file,
   * or the open dialog in the last load directory if file is null.
   */
  public final void openMolfile(final File file, final String format) {
    loadLoadSaveModule(false);
    final Object[] saryg = getLoadSaveArgs(file, format, "open", null);
    // The load working directory is set only when no file is given, so the open dialog starts
    // there.
    if (file == null) {
      loadsave.callback("setCwd", getLoadCwdFromUserSettings());
    }
    loadsave.callback("setCommand", saryg);
  }

  protected String getLoadSaveModuleName() {
    return "common.swing.LoadSave";
  }

  /**
   * LoadSave related private operation.
   * @param ignoreFile do not look for <em>moleculeFile</em>
   */
  private void loadLoadSaveModule(boolean ignoreFile) {
    // Loads once. The initial file is moleculeFile unless ignoreFile is true, falling back to
    // moleculeDirectory.
    if (loadsave != null) {
      return ;
    }
    loadsave = (CallbackIface) MarvinModule.load(getLoadSaveModuleName(), this);

    if (loadsave != null) {
      loadsave.callback("setMolPanel", this);
      File f = null;
      if (!ignoreFile) {
        f = moleculeFile;
      }
      if (f == null) {
        f = moleculeDirectory;
      }

      if (f != null) {
        loadsave.callback("setFile", f);
      }
    }

    return ;
  }

  public final void showMultiMoleculeSaveDialog(Molecule[] molecules) {
    // Loaded once and seeded with the current directory; later calls only pass new molecules.
    if (multiMoleculeSave == null) {
      multiMoleculeSave = (CallbackIface) MarvinModule.load("common.swing.MultiMoleculeSave", this);

      if (multiMoleculeSave != null) {
        multiMoleculeSave.callback("setMolPanel", this);
        File f = moleculeDirectory;

        if (f != null) {
          multiMoleculeSave.callback("setFile", f);
        }
      }
    }

    multiMoleculeSave.callback("setMols", molecules);

    return ;
  }

  /**
   * Converts the given string to an integer, specifying how to navigate
   * in the molecules.
   */
  public static int getNavMode(Object modeval) {
    // Returns the plain index, not the shifted flags, and 0 for unknown input.
    for(int i=0; i<MM_MODES.length; i++) {
      if(MM_MODES[i].equals(modeval)) {
        return i;
      }
    }
    return 0;
  }

  /**
   *  StatusNotifier call, after load is finished
   *
   *@param  molecules  The Molecules which are finished to load
   *@param  reqnr      The request number
   */
  public void molLoaded(Molecule[] molecules, long reqnr) {
      // For each molecule: contracts groups, applies the sign-coded auto conversions (positive
      // calls with true, negative with false), and cleans in cleanDim when the molecule has
      // dimension 0 or autoClean is on.
      if (molecules != null) {
          try {
              beginHourglass();
              int autoAromatize = getAutoAromatize();
              int autoHydrogenize = getAutoHydrogenize();
              for (int i = 0; i < molecules.length; i++) {
                  Molecule mol = molecules[i];
                  if (mol != null) {
                      mol.setGUIContracted(true);
                      if (autoAromatize != 0) {
                          mol.aromatize(autoAromatize > 0);
                      }
                      if (autoHydrogenize != 0) {
                          mol.hydrogenize(autoHydrogenize > 0);
                      }
                      if (mol.getDim() == 0 || getAutoClean()) {
                          mol.clean(cleanDim, getCleanOpts(cleanDim));
                      }
                  }
              }
          } catch (SecurityException sex) {
              errorDisplay.firewallError(sex, null);
          } catch (Throwable t) {
              errorDisplay.error("Error in module Clean" + cleanDim + "D", t);
          } finally {
              endHourglass();
          }
      }
  }

  /**
   * Called once at initialization; applies the parameters
   * e.g. license, licensefile, cleaning and display options, etc.
   * @see #init()
   */
  protected void molInit() throws Throwable {

    // Applies parameters one group at a time. A number that cannot be parsed or an unknown navmode
    // throws out of here, and init reports it.
    if ((applet != null) && !Environment.UNTRUSTED) {
      setLoadingEnabled(true);
    }

    String param;

    if ((param = getParameter("licenseFile")) != null) {
      LicenseManager.setLicenseFile(param);
    }

    if ((param = getParameter("license")) != null) {
      LicenseManager.setLicense(param);
    }

    if ((param = getParameter("devel")) != null) {
        experimentalEnabled = isTrue(param);
    }

    // An empty escapeChar value sets 0, which getParameter treats as no escape character.
    if ((param = getParameter("escapeChar")) != null) {
      escapeChar = param.length() == 0 ? 0 : param.charAt(0);
    }

    if ((param = getParameter("cleanDim")) != null) {
      setCleanDim(Integer.parseInt(param));
    }

    if ((param = getParameter("cleanOpts")) != null) {
      // For 3D, the short codes O0 and OD become S{fast} and S{fine}; 2D options are stored as
      // given.
      if (cleanDim == 3) {
        if (param.equals("O0")) {
          param = "S{fast}";
        } else if (param.equals("OD")) {
          param = "S{fine}";
        }
        setClean3dOpts(param);
      } else {
        setClean2dOpts(param);
      }
    }

    if ((param = getParameter("clean2dOpts")) != null) {
      setClean2dOpts(param);
    }

    if ((param = getParameter("clean3dOpts")) != null) {
      if (param.equals("O0")) {
        param = "S{fast}";
      } else if (param.equals("OD")) {
        param = "S{fine}";
      }
      setClean3dOpts(param);
    }

    // The container background is the fallback for background parameters that are missing or do
    // not start with '#'; the applet's background is used when the panel has none.
    Color bgContainer = getBackground();
    if (bgContainer == null && applet != null) {
      bgContainer = applet.getBackground();
    }

    // Only values starting with '#' go to Color.decode; for example, "#ffffff" is decoded, while a
    // color name falls back to bgContainer.
    if ((param = getParameter("sketchMolbg2d|sketchMolbg")) != null && param.length() != 0 && param.charAt(0) == '#') {
      setSketchMolbg2d(Color.decode(param));
    } else {
      setSketchMolbg2d(bgContainer);
    }

    if ((param = getParameter("sketchMolbg3d")) != null && param.length() != 0 && param.charAt(0) == '#') {
      setSketchMolbg3d(Color.decode(param));
    } else {
      setSketchMolbg3d(bgContainer);
    }

    if ((param = getParameter("viewMolbg2d")) != null && param.length() != 0 && param.charAt(0) == '#') {
      // When cleanDim is 3 and viewMolbg2d is absent, the stored 2D view background is left
      // unchanged.
      setViewMolbg2d(Color.decode(param));
    } else if (cleanDim != 3) {
      setViewMolbg2d(bgContainer);
    }

    if ((param = getParameter("viewMolbg3d")) != null && param.length() != 0 && param.charAt(0) == '#') {
      setViewMolbg3d(Color.decode(param));
    } else {
      // The 3D view background defaults to black.
      setViewMolbg3d(Color.BLACK);
    }

    // molbg overrides all four per-mode backgrounds and the current one. Only the part before the
    // first comma is used; for example, "#ffffff,#000000" yields #ffffff. Without it, the subclass
    // default is painted.
    if ((param = getParameter("molbg")) != null && param.length() != 0 && param.charAt(0) == '#') {
        int pos = param.indexOf(',');
        if (pos >= 0) {
          param = param.substring(0, pos);
        }
    	final Color c = Color.decode(param);
        setSketchMolbg2d(c);
        setSketchMolbg3d(c);
        setViewMolbg2d(c);
        setViewMolbg3d(c);
    	setMolbg(c);
    } else {
      setMolbg(getDefaultMolbg());
    }

    if ((param = getParameter("atomFont")) != null) {
      setAtomFont(new Font(param, Font.PLAIN, 12));
    }

    if ((param = getParameter("atomsize")) != null) {
      setAtomsize(Double.valueOf(param).doubleValue());
    }

    if ((param = getParameter("bondSpacing|bondWidth")) != null) {
      setBondSpacing(Double.valueOf(param).doubleValue());
    }

    if ((param = getParameter("fogFactor")) != null) {
      setFogFactor(Integer.valueOf(param).intValue());
    }

    if ((param = getParameter("automaticFogEnabled")) != null) {
      setAutomaticFogEnabled(Boolean.valueOf(param).booleanValue());
    }

    if ((param = getParameter("wireThickness")) != null) {
      setWireThickness(Double.valueOf(param).doubleValue());
    }

    if ((param = getParameter("stickThickness")) != null) {
      setStickThickness(Double.valueOf(param).doubleValue());
    }

    if ((param = getParameter("ballRadius")) != null) {
      setBallRadius(Double.valueOf(param).doubleValue());
    }

    if ((param = getParameter("sketchArrowHeadLength")) != null) {
      userSettings.setSketchArrowHeadLength(Double.valueOf(param).doubleValue());
    }
    if ((param = getParameter("sketchArrowHeadWidth")) != null) {
      userSettings.setSketchArrowHeadWidth(Double.valueOf(param).doubleValue());
    }
    if ((param = getParameter("sketchArrowTailLength")) != null) {
      userSettings.setSketchArrowTailLength(Double.parseDouble(param));
    }
    if ((param = getParameter("sketchArrowTailWidth")) != null) {
      userSettings.setSketchArrowTailWidth(Double.parseDouble(param));
    }

    if ((param = getParameter("molFormat")) != null) {
      molFormat = param;
    }

    if ((param = getParameter("rLogicVisible")) != null) {
      setRLogicVisible(isTrue(param));
    }

    // Starts with every set hidden (all bits set) and clears the bit of each listed set; for
    // example, "1,3" leaves only sets 1 and 3 visible. It writes painterCommon directly, without
    // events or repaint.
    if ((param = getParameter("showSets")) != null) {
      MStringTokenizer mst = new MStringTokenizer(param, ',', (char) 0);
      long iv = -1L;
      while ((param = mst.trimNextToken()) != null) {
        int seqnum = Integer.parseInt(param);
        iv &= ~(1 << seqnum);
      }
      painterCommon.invisibleSets = iv;
    }

    if ((param = getParameter("cacheMols")) != null) {
      cacheMols = isTrue(param);
    }

    // Relative URLs resolve against the applet's document base; standalone the value must be an
    // absolute URL, or MalformedURLException is thrown.
    if ((param = getParameter("imageSaveURL")) != null) {
      if (applet != null) {
        saveImageTool.setImageSaveURL(new URL(applet.getDocumentBase(), param));
      } else {
        saveImageTool.setImageSaveURL(new URL(param));
      }
    }

    if ((param = getParameter("imageSaveFormat")) != null) {
      saveImageTool.setFormat(param);
    }

    if ((param = getParameter("imageShowURL")) != null) {
      if (applet != null) {
        saveImageTool.setImageShowURL(new URL(applet.getDocumentBase(), param));
      } else {
        saveImageTool.setImageShowURL(new URL(param));
      }
    }

    if ((param = getParameter("sketchColorScheme")) != null) {
      setSketchColorScheme(param);
    }
    if ((param = getParameter("viewColorScheme")) != null) {
      setViewColorScheme(param);
    }
    // colorScheme sets the current scheme; without it, the subclass default applies.
    if ((param = getParameter("colorScheme")) != null) {
      setColorScheme(param);
    }
    else
    {
      setColorScheme(getDefaultColorScheme());
  }
    if ((param = getParameter("setColoringEnabled")) != null) {
      setSetColoringEnabled(isTrue(param));
    }

    if((param = getParameter("sketchRendering2d|sketchRendering")) != null) {
        setSketchRendering2d(param);
    }
    if((param = getParameter("sketchRendering3d")) != null) {
        setSketchRendering3d(param);
    }
    if((param = getParameter("viewRendering2d")) != null) {
        setViewRendering2d(param);
    }
    if((param = getParameter("viewRendering3d")) != null) {
        setViewRendering3d(param);
    }
    if((param = getParameter("rLogicVisible")) != null) {
        setRLogicVisible(isTrue(param));
    }
    // rendering sets all four per-mode overrides and the current style; without it, the default
    // rendering is applied.
    if ((param = getParameter("rendering")) != null) {
      setSketchRendering2d(param);
      setSketchRendering3d(param);
      setViewRendering2d(param);
      setViewRendering3d(param);
      setRendering(param);
    } else {
      setRendering(getDefaultRendering());
    }
    if ((param = getParameter("dispQuality")) != null) {
      setDispQuality(Integer.parseInt(param));
    }

    if ((param = getParameter("bondDraggedAlong")) != null) {
      setBondDraggedAlong(isTrue(param));
    }

    // simpView is an integer: 0 turns bondDraggedAlong on, and any other number turns it off.
    if ((param = getParameter("simpView")) != null) {
      setBondDraggedAlong(Integer.parseInt(param) == 0);
    }

    if ((param = getParameter("downWedge")) != null) {
      setDownWedge(param);
    }

    if ((param = getParameter("valenceErrorVisible")) != null) {
        setValenceErrorVisible(isTrue(param));
    }

    if ((param = getParameter("valenceErrorVisibleInView")) != null) {
        setValenceErrorVisibleInView(isTrue(param));
    }

    if ((param = getParameter("atomNumbersVisible")) != null) {
        setAtomNumbersVisible(isTrue(param));
    }

    if ((param = getParameter("atomPropertiesVisible")) != null) {
      setAtomPropertiesVisible(isTrue(param));
    }

    // Atom mapping defaults to visible when the parameter is absent; automatic lone-pair
    // calculation below also defaults to on.
    if ((param = getParameter("atomMappingVisible")) != null) {
        setAtomMappingVisible(isTrue(param));
    }
    else
    {
      setAtomMappingVisible(true);
    }

    if ((param = getParameter("lonePairsVisible")) != null) {
      setLonePairsVisible(isTrue(param));
    }
    if ((param = getParameter("lonePairsAutoCalc")) != null) {
        setLonePairsAutoCalc(isTrue(param));
    }
    else
    {
        setLonePairsAutoCalc(true);
    }

    if ((param = getParameter("grinvVisible|grinv")) != null) {
        setGrinvVisible(Boolean.valueOf(param).booleanValue());
    }

    if ((param = getParameter("skin")) != null) {
        if (Environment.isSkinEnabled()) {
            setSkin(param);
        }
    }

    if ((param = getParameter("autoscale")) != null) {
        setAutoScale(isTrue(param));
    }

    if ((param = getParameter("sketchAnyBond")) != null) {
      setSketchAnyBond(param);
    }
    if ((param = getParameter("viewAnyBond")) != null) {
      setViewAnyBond(param);
    }
    if ((param = getParameter("anybond")) != null) {
      setAnyBond(param);
    } else {
      setAnyBond(getDefaultAnyBond());
    }

    // Tokens are split on comma, space and tab. Inside a token, '+' or '-' sets the sign for the
    // letters that follow, 'a' and 'H' take the current sign, and 'c' turns on auto-clean. For
    // example, "-a+H c" gives autoAromatize -1, autoHydrogenize 1 and autoClean true.
    if ((param = getParameter("importConv")) != null) {
      StringTokenizer mst = new StringTokenizer(param, ", \t");
      while (mst.hasMoreTokens()) {
        String s = mst.nextToken();
        int flag = 1;
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == '+' || c == '-') {
              flag = c == '+' ? 1 : -1;
          } else if (c == 'a') {
              setAutoAromatize(flag);
          } else if (c == 'H') {
              setAutoHydrogenize(flag);
          } else if (c == 'c') {
              setAutoClean(true);
          }
        }
      }
    }

    if ((param = getParameter("sketchImplicitH")) != null) {
      setSketchImplicitH(param);
    }
    if ((param = getParameter("viewImplicitH")) != null) {
      setViewImplicitH(param);
    }
    // Without implicitH, the subclass default is applied, so bits 0-1 are always set here.
    if ((param = getParameter("implicitH")) != null) {
      setImplicitH(param);
    } else {
      setImplicitH(getDefaultImplicitH());
    }
    if ((param = getParameter("viewNavMode2d")) != null) {
      setViewNavmode2d(param);
    }
    if ((param = getParameter("viewNavMode3d")) != null) {
      setViewNavmode3d(param);
    }
    if ((param = getParameter("navmode")) != null) {
        setNavmode(param);
    }
    // The name is matched against RS_OPTIONS from the end and the matching index is applied;
    // unknown names are ignored.
    if((param = getParameter("chiralitySupport")) != null) {
        for(int i = RS_OPTIONS.length - 1; i >= 0; i--) {
            if(RS_OPTIONS[i].equals(param)) {
                this.setChiralitySupport(i);
                break;
            }
        }
    }

    if ((param = getParameter("absLabelVisible|absLabel")) != null) {
      setAbsLabelVisible(isTrue(param));
    }
    if ((param = getParameter("ezVisible")) != null) {
        this.setEzVisible(isTrue(param));
    }
    if ((param = getParameter("bondLengthVisible")) != null) {
      this.setBondLengthVisible(isTrue(param));
    }

    // Without the parameter, the subclass default visibility is applied.
    if ((param = getParameter("rgroupsVisible")) != null) {
      this.setRgroupsVisible(isTrue(param));
    }
    else
    {
      this.setRgroupsVisible(getDefaultRgroupVisibility());
    }

    // param name: label is the one used in html, atomSymbolsVisible is used in properties file
    if ((param = getParameter("label|atomSymbolsVisible")) != null) {
      this.setAtomSymbolsVisible(isTrue(param));
    }
    else
    {
      this.setAtomSymbolsVisible(true);
    }

    String s;
    // Set colors 0-63 accept either name, and values without a leading '#' are ignored. These
    // write painterCommon directly, so there are no events or repaint.
    for (int i = 0; i <= 63; i++) {
      s = getParameter("setColor" + i + "|atomSetColor" + i);
      if (s != null && s.length() != 0 && s.charAt(0) == '#') {
        painterCommon.setAtomSetColor(i, Color.decode(s));
      }
    }

    for (int i = 0; i <= 63; i++) {
      s = getParameter("bondSetColor" + i);
      if (s != null && s.length() != 0 && s.charAt(0) == '#') {
        painterCommon.setBondSetColor(i, Color.decode(s));
      }
    }

    // Defaults are assigned before the parameters, so an absent parameter resets the value on
    // every init(0).
    animFPS = 10;
    if ((param = getParameter("animFPS")) != null) {
      animFPS = Double.valueOf(param).doubleValue();
    }

    animDelay = 0;
    if ((param = getParameter("animDelay")) != null) {
      animDelay = Double.valueOf(param).doubleValue();
    }

    if ((param = getParameter("copyAsFormat")) != null) {
    	userSettings.setCopyAsFormat(param);
    }
    if ((param = getParameter("defaultSaveFormat")) != null) {
        userSettings.setDefaultSaveFormat(param);
    }
  }

  /** Returns the default R-group visibility. */
  protected abstract boolean getDefaultRgroupVisibility();

  /**
   * Called after every parameter has set.
   */
  protected void molStart() { }

	protected void checkWrite() {
		try {
			// Probes write permission with a path under the user's home; without a security
			// manager writing is allowed. The result goes to checkWriteEnableActions, which stores
			// it in writeEnabled.
			final SecurityManager securityManager = System.getSecurityManager();
			if (securityManager != null) {
				final String home = System.getProperty("user.home");
				securityManager.checkWrite(new File(home, "test.mol").getPath());
			}
			checkWriteEnableActions(true);
		} catch (SecurityException x) {
			checkWriteEnableActions(false);
		}
	}

	protected void checkRead() {
        checkReadEnableActions(isReadEnabled());
	}

  public boolean isReadEnabled() {
    try {
      // Same probe for reading; true when there is no security manager.
      final SecurityManager securityManager = System.getSecurityManager();
      if (securityManager != null) {
        final String home = System.getProperty("user.home");
        securityManager.checkRead(new File(home, "test.mol").getPath());
      }
      return true;
    } catch (SecurityException x) {
        return false;
    }
  }

    protected abstract void checkReadEnableActions(boolean en);

    /**
     * Returns whether writing files is allowed.
     */
    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    /**
     * Sets whether writing files is allowed.
     */
    protected void checkWriteEnableActions(final boolean en) {
        writeEnabled = en;
    }

  /**
   * Recursive setting of component colors
   */
  public static void setColors(Container c, Color bg, Color fg)
  {
    // A child Container gets the colors twice, once here and once at the start of the recursive
    // call; the recursion covers the whole tree.
    c.setBackground(bg);
    c.setForeground(fg);
    for(int i = 0; i < c.getComponentCount(); i++)
    {
      Component comp = c.getComponent(i);
      comp.setBackground(bg);
      comp.setForeground(fg);
      if(comp instanceof Container)
      {
        setColors((Container)comp, bg, fg);
      }
    }
  }

  /**
   * Writes under the lowercase key, and a null value removes the key. The null test on properties
   * lets setters such as setBackground run even when the field is not assigned yet, as during
   * superclass construction.
   */
  protected final void changeProperty(final String key, final String val) {
    final Properties prop = properties;
    if (prop != null) {
        if (val != null)
            prop.put(key.toLowerCase(), val);
        else
            prop.remove(key.toLowerCase());
    }
  }

  public java.awt.Cursor getCurrentCursor() {
    // The wait cursor wins while an hourglass is open; otherwise the navigation mode bits pick the
    // cursor.
    if (waitcount > 0) {
      return java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR);
    } else {
      return navmodeCursors[(getDispopts() & 0x38) >> 3];
    }
  }

  protected void initCursor() {
    initCursor(this);
  }

  protected final void initCursor(Component targetComp) {
    if (targetComp == null) {
      return;
    }

    // Climbs to the enclosing window; a panel not yet in a window gets no cursor update.
    while (targetComp != null && !(targetComp instanceof java.awt.Window)) {
      targetComp = targetComp.getParent();
    }

    if (targetComp == null) {
      return;
    }

    cursor = getCurrentCursor();

    // On the event thread the cursor is set directly. Elsewhere a helper thread waits in
    // invokeAndWait, so the caller itself never blocks on the event queue; if that thread cannot
    // be started, the cursor is set from the current thread.
    if (EventQueue.isDispatchThread()) {
      setMarvinCursor(cursor, targetComp);
    } else {
      try {
        final Component finalTarget = targetComp;
        final Runnable r = new Runnable() {
          public void run() {
            try {
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  setMarvinCursor(cursor, finalTarget);
                }
              });
            } catch (InterruptedException e) {
              System.err.println("MolPanel.run: invokeAndWait: " + e.toString());
            } catch (InvocationTargetException e) {
              System.err.println("MolPanel.run: invokeAndWait: " + e.toString());
            }
          }
        };
        final Thread t = new Thread(r, "MRV-setCursor");
        t.start();
      }
      catch (SecurityException e) {
        System.err.print("security -> cannot start cursor setting thread" +
                         " -> DEADLOCK danger...");
        System.err.flush();
        setMarvinCursor(cursor, targetComp);
        System.err.println(" survived!");
      }
    }
  }

    /**
     * Sets the given cursor in subclasses.
     * @param cur new cursor
     */
   protected abstract void setMarvinCursor(Cursor cur);

  private void setMarvinCursor(Cursor cur, Component targetComp) {
   // Only default and wait cursors are put on the panel and its window; a custom navigation cursor
   // is replaced there by the default and handed to the subclass hook. A null cursor counts as
   // default, and the short-circuit keeps getType from being called on it.
   if (((cur != null ? cur.getType() : Cursor.DEFAULT_CURSOR)
            == Cursor.DEFAULT_CURSOR) ||
            (cur.getType() == Cursor.WAIT_CURSOR)) {
      setCursor(cur);
      targetComp.setCursor(cur);
   } else {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      targetComp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   setMarvinCursor(cur);
  }

  /**
   * Cleans the given atoms panel.
   */
  protected abstract void clean(int cellID);

  // Parsing service functions-------------------------------------------

  /**
   * Returns true if the string is "true", "on" or "all", ignoring case.
   * @param s string to parse boolean value from
   */
  public static boolean isTrue(String s) {
    // Case-insensitive; null and any other text give false.
    if (s != null) {
      s = s.toLowerCase();
      return s.equals("true") || s.equals("on") || s.equals("all");
    } else {
      return false;
    }
  }

  // Img handling --------------------------------------------------------

  /**
   * Gets the applet Image from the applet's DocumentBase, or
   * the standard Image if this should run as a stand-alone.
   */
  public Image getImage(final String filename) {
      Image img = null;
      // Applet images resolve relative to the document base, and a malformed URL yields null;
      // standalone, the name is a local path for the toolkit.
      if (applet != null) {
          try {
              img = applet.getImage(new URL(applet.getDocumentBase(), filename));
          } catch (MalformedURLException x) {
          }
      } else {
          img = Toolkit.getDefaultToolkit().getImage(filename);
      }
      return img;
  }

  // Loaded molecules navigation functions-------------------------------

  /**
   * Disposes the given frame and removes it from the property change listeners.
   * @param cr
   */
  private void disposeFrame(java.awt.Window cr) {
      // A frame that listens for property changes is detached first, so it stops receiving events
      // after disposal.
      if ((cr instanceof PropertyChangeListener) && changeListeners != null) {
          changeListeners.removePropertyChangeListener((PropertyChangeListener) cr);
      }
      if (cr.isVisible()) {
          cr.setVisible(false);
      }
      cr.dispose();
  }

  /**
   * Creates the property change support if it does not exist yet.
   */
  protected void createVecs() {
    // Idempotent; every caller may invoke it before using changeListeners.
    if (changeListeners == null) {
      changeListeners = new PropertyChangeSupport(this);
    }
  }

  private void initActions() {
    getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke("control shift meta alt altGraph MINUS"), "none");
  }

  protected final void initAccelerators(final Action action, final KeyStroke[] keyStrokes) {
    // Each key stroke is bound in both the focused and the ancestor-of-focused input maps to the
    // action's command key, which also keys the action map.
    final Object key = action.getValue(Action.ACTION_COMMAND_KEY);
    for (int i = 0; i < keyStrokes.length; i++) {
      final KeyStroke keyStroke = keyStrokes[i];
      getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, key);
    }
    getActionMap().put(key, action);
  }

    private boolean pluginsAvailable() {
        // True when the plugin configuration file was found or a toolfiles parameter is set.
        return isPluginsConfigExists || getParameter("toolfiles") != null;
    }

  private void initTransient() {
    // Creates the loader list and the lock; both are transient, so readObject calls this again.
    loaders = new ArrayList<MolLoader>();
    molPanelLock = new Object();
  }

  /**
   * Initializes the <em>pluginManager</em> utility.
   */
  private void initPluginManager() {
	  // The manager is created reflectively by class name. A null answer to init, or any
	  // exception, leaves pluginManager null, and exceptions are ignored.
	  if (!pluginsAvailable()) {
	      return;
	  }
	  try {
      String pms = "beldetia.marvin.plugin.PluginManager";
      Class<?> pmc = Class.forName(pms);
      pluginManager = (CallbackIface)pmc.newInstance();
      if (pluginManager.callback("init", this) == null) {
        pluginManager = null;
        return;
      }
    } catch (Exception e) {}
  }

  private void initPluginActions() {
	  if (pluginManager == null) {
		  initPluginManager();
	  }
	  if (pluginManager == null) {
		  return;
  	}
    // Fills the parallel arrays from the manager's answers per index. A mnemonic is written into
    // the label as a quoted prefix; for example, mnemonic R and label Run give 'R'Run, the same
    // form getLabelResource strips.
    int count = ((Integer) pluginManager.callback("getCount", null)).intValue();
    pluginActions = new DelegatingAction[count];
    pluginGroups = new String[count];
    pluginGroupMnemonics = new char[count];
    pluginSeparators = new boolean[count];
	for (int i = 0; i < count; i++) {
	  Integer icell = new Integer(i);
	  String menu = (String)pluginManager.callback("getMenu", icell);
	  String key = (String) pluginManager.callback("getKey", icell);
	  Character mnemonic = (Character)pluginManager.callback("getMnemonic", icell);
	  if (mnemonic != null) {
		menu = "'" + mnemonic + "'" + menu;
      }
	  String group = (String) pluginManager.callback("getGroup", icell);
	  Character groupMnemonic = (Character)pluginManager.callback("getGroupMnemonic", icell);
	  pluginSeparators[i] = ((Boolean) pluginManager.callback("getSeparator", icell)).booleanValue();
	  pluginActions[i] = new DelegatingAction("plugin_" + key, menu);
	  pluginGroups[i] = group;
	  pluginGroupMnemonics[i] = groupMnemonic;
	}
    // Attaches this panel to every new plugin action; listeners added earlier through
    // addActionListener are not attached here.
    addActionListenerToPluginActions(this);
  }

  private void readObject(java.io.ObjectInputStream in)
    throws ClassNotFoundException, IOException {
    in.defaultReadObject();
    // Restores transient state, then shows exactly the frames whose counter is nonzero.
    initTransient();
    Set<java.awt.Window> windows = vframes.keySet();
    for (java.awt.Window w : windows) {
        Integer value = vframes.get(w);
        w.setVisible(value != null && value.intValue() != 0);
    }
  }

    /**
     * Use this method to set the LookAndFeel by class name
     * @param laf LookAndFeel class name
     */
    public boolean setSkin(final String laf) {
        // A look-and-feel that cannot be set returns false before anything is stored.
        try {
            javax.swing.UIManager.setLookAndFeel(laf);
            userSettings.setProperty("skin", laf);
            changeProperty("skin", laf);
        } catch (Exception x) {
            return false;
        }
        // Updates the panel's window, the applet when it lies outside that window, this panel when
        // neither contains it, and registered frames not updated yet. The set keeps any window
        // from being updated twice, and frames that throw ClassCastException under the new look
        // are skipped.
        Set<java.awt.Window> updated = new HashSet<java.awt.Window>();

        Window pw = SwingUtilities.getWindowAncestor(this);
        if (pw != null) {
            SwingUtilities.updateComponentTreeUI(pw);
            pw.validate();
            updated.add(pw);
        }

        if (applet != null && (pw == null || !SwingUtilities.isDescendingFrom(applet, pw))) {
            javax.swing.SwingUtilities.updateComponentTreeUI(applet);
            applet.validate();
        }

        if (pw == null && (applet == null || !SwingUtilities.isDescendingFrom(this, applet))) {
            javax.swing.SwingUtilities.updateComponentTreeUI(this);
            this.validate();
        }

        Set<java.awt.Window> windows = vframes.keySet();
        for (java.awt.Window w : windows) {
            if (!updated.contains(w)) {
                try {
                    javax.swing.SwingUtilities.updateComponentTreeUI(w);
                    w.pack();
                    updated.add(w);
                } catch (ClassCastException e) {
                    // do nothing with components that do not work with the current LaF.
                }
            }
        }
        return true;
    }

  /**
   * Given the Marvin constant gained from the tag colorScheme, a simple conversion
   * back to string representation. Only needed for getParameters().
   */
  public static String getColorSchemeName(final String colorSchemeString) {
  	return DispOptsActions.getColorSchemeName(colorSchemeString);
  }

  /**
   * Get whether the ini file saving enabled.
   * @see #setSaveIniEnabled(boolean)
   */
  public boolean isSaveIniEnabled() {
    return saveIniEnabled;
  }

  /**
   * Set whether the ini file saving is enabled.
   * An IllegalArgumentException is thrown if this panel has a parent panel.
   * @see #isSaveIniEnabled()
   */
  public void setSaveIniEnabled(boolean saveIniEnabled) {
    // Only a panel without a parent may change this; a child throws before anything is stored.
    if (getParentMolPanel() != null) {
      throw new IllegalArgumentException("Cannot enable ini file saving for child window");
    }
    this.saveIniEnabled = saveIniEnabled;
  }

  public UserSettings getUserSettings() {
    return userSettings;
  }

  public void setUserSettings(final UserSettings us) {
    // Refills the current settings object instead of swapping it, so listeners and owners of that
    // object stay attached. Persistent keys use the default setProperty, and transient keys pass
    // false.
    userSettings.removeAllProperty();
    final Map mp = us.getPropertyMap("persistent");
    Iterator it = mp.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      userSettings.setProperty(key, (String) mp.get(key));
    }
    final Map mp0 = us.getPropertyMap("transient");
    it = mp0.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      userSettings.setProperty(key, (String) mp0.get(key), false);
    }
  }

  /**
   * Used for transferring changes of UserSettings to this component
   * and all children.
   */
  public void propertyChange(final PropertyChangeEvent evt) {
    // Returns before acting when there is no painter state.
    if (painterCommon == null) {
      return;
    }
    final Object source = evt.getSource();
    final String pn = evt.getPropertyName();
    // Atom, font and 3D size events are handled whatever their source and repaint at once. Other
    // events count only when they come from userSettings; they are then copied into local
    // properties under a lowercase key and forwarded to the other listeners.
    if (pn.equals("downWedge")) {
      painterCommon.setDownWedge(userSettings.getDownWedge());
      this.repaintMols();
    } else if (pn.equals("atomFont")) {
      setAtomFont(userSettings.getAtomFont());
      this.repaintMols();
    } else if (pn.equals("atomsize")) {
      setAtomsize(userSettings.getAtomSize());
      this.repaintMols();
    } else if (pn.equals("wireThickness")) {
      painterCommon.setWireThickness(userSettings.getWireThickness());
      this.repaintMols();
    } else if (pn.equals("stickThickness")) {
      painterCommon.setStickThickness(userSettings.getStickThickness());
      this.repaintMols();
    } else if (pn.equals("ballRadius")) {
      painterCommon.setBallRadius(userSettings.getBallRadius());
      this.repaintMols();
    } else if (source == userSettings) {
      if (pn.equals("clean2dOpts")) {
        setClean2dOpts(userSettings.getClean2dOpts());
      } else if (pn.equals("clean3dOpts")) {
        setClean3dOpts(userSettings.getClean3dOpts());
      } else if (pn.equals("aromatizeMethod")) {
          setAromatizeMethod(userSettings.getAromatizeMethod());
      }
      properties.setProperty(pn.toLowerCase(), userSettings.getProperty(pn));
      forwardPropertyChangeEvent(evt);
    }
  }

  public Font getSmallFont() {
    return smallFont;
  }

  private static java.awt.Component getMarvinMenuBarContainer(javax.swing.JRootPane jrp) {
	  // Walks up from the root pane to the first root pane or JFrame that already has a menu bar;
	  // returns null if there is none.
	  for (java.awt.Component jc = jrp; jc != null; jc = jc.getParent()) {
	    javax.swing.JMenuBar jm = null;
	    if (jc instanceof javax.swing.JRootPane) {
	  	  jm = ((javax.swing.JRootPane)jc).getJMenuBar();
	    }
	    if (jc instanceof javax.swing.JFrame) {
	  	  jm = ((javax.swing.JFrame)jc).getJMenuBar();
	    }
	    if (jm != null) {
			return jc;
	    }
	  }
	  return null;
  }

  public static javax.swing.JMenuBar getMarvinMenuBar(final javax.swing.JRootPane jrp) {
	  final java.awt.Component menuBarContainer = getMarvinMenuBarContainer(jrp);
	  if (menuBarContainer == null) {
		return null;
	  }
	  if (menuBarContainer instanceof javax.swing.JRootPane) {
		return ((javax.swing.JRootPane) menuBarContainer).getJMenuBar();
	  }
	  if (menuBarContainer instanceof javax.swing.JFrame) {
		return ((javax.swing.JFrame) menuBarContainer).getJMenuBar();
	  }
	  return null;
  }

  protected static boolean updateMarvinMenuBar(final javax.swing.JRootPane jrp, final javax.swing.JMenuBar menuBar) {
	  // Reinstalls the bar on the container found by getMarvinMenuBarContainer, validating a root
	  // pane afterwards. Returns false when no container with a menu bar exists.
	  java.awt.Component c1 = getMarvinMenuBarContainer(jrp);
	  if (c1 != null) {
		  if (c1 instanceof javax.swing.JRootPane) {
			  ((javax.swing.JRootPane) c1).setJMenuBar(menuBar);
			  c1.validate();
			  return true;
		  }
		  if (c1 instanceof javax.swing.JFrame) {
			  ((javax.swing.JFrame) c1).setJMenuBar(menuBar);
			  return true;
		  }
	  }
	  return false;
  }

  public static JMenu createMenuG(final String rkey) {
      // The single-argument form passes true, the same as createMenuG(rkey, true).
      javax.swing.JMenu menu = SwingUtil.createMenu(GRESOURCES, rkey, true);
      return menu;
  }

  public static JMenu createMenuG(final String rkey, final boolean noListener) {
	    javax.swing.JMenu menu = SwingUtil.createMenu(GRESOURCES, rkey, noListener);
	    return menu;
  }

  /**
   * Returns <code>LOCALES</code> from <code>GRESOURCES</code>, or null.
   */
  protected static String getDefaultLocales() {
    String locales = null;
    // A null bundle or a missing LOCALES key gives null.
    if (GRESOURCES != null) {
      try {
  	    locales = GRESOURCES.getString("LOCALES");
      } catch (MissingResourceException x) {}
    }
    return locales;
  }
    public static ResourceBundle getResourceBundle(final String resource) {
        return LocaleUtil.getResourceBundle(resource, getDefaultLocales());
    }

  public static String getLabelResource(ResourceBundle rb, String key) {
    String value = rb.getString(key);

    // Strips a quoted one-character mnemonic prefix; for example, "'F'File" becomes "File". Values
    // of length 3 or less are kept as they are.
    if (value.startsWith("'") && value.length() > 3 && value.charAt(2) == '\'') {
        value = value.substring(3);
    }

    return value;
  }

  /**
   * Sends the given expression to the JavaScript evaluator.
   * Only works when running as an applet.
   */
  public final void js(String arg) {
      // Applet only. The evaluator module is loaded once and first handed the applet, then each
      // call passes the expression to it.
      if (applet == null) {
          return;
      }
      try {
          beginHourglass();
          try {
              if (jscripter == null) {
                  jscripter = (MarvinModule)MarvinModule.load("view.JavaScripter", null);
                  if (jscripter != null) {
                      jscripter.modfunc(applet);
                  }
              }
          } finally {
              endHourglass();
          }
          if (jscripter != null) {
              jscripter.modfunc(arg);
          }
      } catch (SecurityException e) {
          errorDisplay.firewallError(e, null);
      }
  }

  /**
   * Marvin version string.
   */
  public final String getVersion() {
    return mver;
  }

  public void storeGlobalGUIProperties(MolExportModule moduleInterface) {
    // Acts only for an MrvExport module and only when GUI-property saving is on. The container is
    // cleared and then holds just the background color string under backgroundRGB.
    if (moduleInterface != null && moduleInterface instanceof MrvExport && userSettings.getSaveGUIPropertiesInMRV()) {
      if (globalGUIProperties == null) {
        globalGUIProperties = new MPropertyContainer();
      }
      globalGUIProperties.clear();
      String rgb = ColorParser.toString(getMolbg());
      MStringProp tmp = new MStringProp(rgb);
      globalGUIProperties.set("backgroundRGB", tmp);
      ((MrvExport) moduleInterface).setGlobalGUIProperties(globalGUIProperties);
    }
  }

  public void setGlobalGUIProperties(MPropertyContainer globalGUIProperties) {
    // Stores the container and applies each recognized entry through the regular setters, so
    // events, persistence and repaint follow as for user changes. Absent entries are skipped, and
    // each entry is cast to its expected property type.
    this.globalGUIProperties = globalGUIProperties;
    if (this.globalGUIProperties == null) {
      return;
    }


    MBooleanProp tmpmbp = (MBooleanProp) this.globalGUIProperties.get("setColoringEnabled");
    if (tmpmbp != null) {
      setSetColoringEnabled(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("atomNumbersVisible");
    if (tmpmbp != null) {
      setAtomNumbersVisible(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("atomPropertiesVisible");
    if (tmpmbp != null) {
      setAtomPropertiesVisible(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("atomMappingVisible");
    if (tmpmbp != null) {
      setAtomMappingVisible(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("grinvVisible");
    if (tmpmbp != null) {
      setGrinvVisible(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("ezVisible");
    if (tmpmbp != null) {
      setEzVisible(tmpmbp.booleanValue());
    }
    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("bondLengthVisible");
    if (tmpmbp != null) {
      setBondLengthVisible(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("bondDraggedAlong");
    if (tmpmbp != null) {
      userSettings.setBondDraggedAlong(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("valenceErrorVisible");
    if (tmpmbp != null) {
      setValenceErrorVisible(tmpmbp.booleanValue());
    }

    tmpmbp = (MBooleanProp) this.globalGUIProperties.get("valenceErrorVisibleInView");
    if (tmpmbp != null) {
      setValenceErrorVisibleInView(tmpmbp.booleanValue());
    }

    MBooleanProp tmpbp = (MBooleanProp) this.globalGUIProperties.get("automaticFogEnabled");
    if (tmpbp != null) {
      setAutomaticFogEnabled(tmpbp.booleanValue());
    }

    MIntegerProp tmpip = (MIntegerProp) this.globalGUIProperties.get("fogFactor");
    if (tmpip != null) {

      setFogFactor(tmpip.intValue());

    }

    tmpip = (MIntegerProp) this.globalGUIProperties.get("dispQuality");
    if (tmpip != null) {
      setDispQuality(tmpip.intValue());
    }

    tmpip = (MIntegerProp) this.globalGUIProperties.get("chiralitySupport");
    if (tmpip != null) {
      setChiralitySupport(tmpip.intValue());
    }

    MStringProp tmpmsp = (MStringProp) this.globalGUIProperties.get("invisibleSets");
    if (tmpmsp != null) {
      setInvisibleSets(new Long(tmpmsp.stringValue()).longValue());
    }

    MDoubleProp tmpdp = (MDoubleProp) this.globalGUIProperties.get("atomsize");
    if (tmpdp != null) {
      setAtomsize(tmpdp.doubleValue());
    }

    tmpdp = (MDoubleProp) this.globalGUIProperties.get("bondSpacing");
    if (tmpdp != null) {
      setBondSpacing(tmpdp.doubleValue());
    }

    tmpdp = (MDoubleProp) this.globalGUIProperties.get("wireThickness");
    if (tmpdp != null) {
      setWireThickness(tmpdp.doubleValue());
    }

    tmpdp = (MDoubleProp) this.globalGUIProperties.get("stickThickness");
    if (tmpdp != null) {
      setStickThickness(tmpdp.doubleValue());
    }

    tmpdp = (MDoubleProp) this.globalGUIProperties.get("ballRadius");
    if (tmpdp != null) {
      setBallRadius(tmpdp.doubleValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("rendering");
    if (tmpmsp != null) {
      setRendering(tmpmsp.stringValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("downWedge");
    if (tmpmsp != null) {
      setDownWedge(tmpmsp.stringValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("anybond");
    if (tmpmsp != null) {
      setAnyBond(tmpmsp.stringValue());
    }

    // When both carbon-visibility entries exist, the sketch value is applied last and wins; ligand
    // order below works the same way.
    tmpmsp = (MStringProp) this.globalGUIProperties.get("viewCarbonVisibility");
    if (tmpmsp != null) {
      this.setCarbonVisibility(tmpmsp.stringValue());
    }
    tmpmsp = (MStringProp) this.globalGUIProperties.get("sketchCarbonVisibility");
    if (tmpmsp != null) {
      this.setCarbonVisibility(tmpmsp.stringValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("viewLigandOrderVisibility");
    if (tmpmsp != null) {
      this.setLigandOrderVisibility(tmpmsp.stringValue());
    }
    tmpmsp = (MStringProp) this.globalGUIProperties.get("sketchLigandOrderVisibility");
    if (tmpmsp != null) {
      this.setLigandOrderVisibility(tmpmsp.stringValue());
    }

    // Read under atomSymbolVisible3D, the key that getGlobalGUIProperties writes.
    tmpbp = (MBooleanProp) this.globalGUIProperties.get("atomSymbolVisible3D");
    if (tmpbp != null) {
      this.setAtomSymbolsVisible(tmpbp.booleanValue());

    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("implicitH");
    if (tmpmsp != null) {
      this.setImplicitH(tmpmsp.stringValue());
    }

    MStringProp tmprgb = (MStringProp) this.globalGUIProperties.get("molbg");
    if (tmprgb != null) {

      String param = tmprgb.stringValue();
      // molbg is applied only when it starts with '#'.
      if (param.length() != 0 && param.charAt(0) == '#') {
        this.setMolbg(Color.decode(param));
      }
    }

    tmpbp = (MBooleanProp) this.globalGUIProperties.get("lonePairsVisible");
    if (tmpbp != null) {
      setLonePairsVisible(tmpbp.booleanValue());
    }

    tmpbp = (MBooleanProp) this.globalGUIProperties.get("rgroupsVisible");
    if (tmpbp != null) {
      this.setRgroupsVisible(tmpbp.booleanValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("viewNavMode2d");
    if (tmpmsp != null) {
      setViewNavmode2d(tmpmsp.stringValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("viewNavMode3d");
    if (tmpmsp != null) {
      setViewNavmode3d(tmpmsp.stringValue());
    }

    tmpbp = (MBooleanProp) this.globalGUIProperties.get("autoscale");
    if (tmpbp != null) {
      this.setAutoScale(tmpbp.booleanValue());
    }

    tmpbp = (MBooleanProp) this.globalGUIProperties.get("absLabelVisible");
    if (tmpbp != null) {
      this.setAbsLabelVisible(tmpbp.booleanValue());
    }
    tmpmsp = (MStringProp) this.globalGUIProperties.get("colorScheme");
    if (tmpmsp != null) {
        this.setColorScheme(tmpmsp.stringValue());
    }
    tmpbp = (MBooleanProp) this.globalGUIProperties.get("lonePairsAutoCalc");
    if (tmpbp != null) {
        this.setLonePairsAutoCalc(tmpbp.booleanValue());
    }

    tmpmsp = (MStringProp) this.globalGUIProperties.get("atomFont");
    if (tmpmsp != null) {
    	this.setAtomFont(new MFont(tmpmsp.stringValue()).getAWTFont());
    }
  }

  public MPropertyContainer getGlobalGUIProperties() {
    // Builds a fresh container from the current state on each call and caches it in
    // globalGUIProperties. When saving is off, the field is cleared and null is returned.
    if (userSettings.getSaveGUIPropertiesInMRV()) {
      MPropertyContainer mpc = new MPropertyContainer();
      mpc.set("saveproperties", new MBooleanProp(true));
      mpc.set("setColoringEnabled", new MBooleanProp(this.isSetColoringEnabled()));
      mpc.set("atomNumbersVisible", new MBooleanProp(this.isAtomNumbersVisible()));
      mpc.set("atomPropertiesVisible", new MBooleanProp(this.isAtomPropertiesVisible()));
      mpc.set("atomMappingVisible", new MBooleanProp(this.isAtomMappingVisible()));
      mpc.set("grinvVisible", new MBooleanProp(this.isGrinvVisible()));
      mpc.set("ezVisible", new MBooleanProp(this.isEzVisible()));
      mpc.set("bondLengthVisible", new MBooleanProp(this.isBondLengthVisible()));

      mpc.set("bondDraggedAlong", new MBooleanProp(userSettings.isBondDraggedAlong()));

      mpc.set("valenceErrorVisible", new MBooleanProp(userSettings.isValenceErrorVisible()));
      mpc.set("valenceErrorVisibleInView", new MBooleanProp(userSettings.isValenceErrorVisibleInView()));
      mpc.set("atomSymbolVisible3D", new MBooleanProp(this.isAtomSymbolsVisible()));
      mpc.set("rgroupsVisible", new MBooleanProp(this.isRgroupsVisible()));
      mpc.set("lonePairsAutoCalc", new MBooleanProp(userSettings.isLonePairAutoCalc()));

      // If the color cannot be turned into a string, molbg is left out of the container.
      String rgb = "";
      try {
        rgb = ColorParser.toString(this.getMolbg());
        mpc.set("molbg", new MStringProp(rgb));
      } catch (IllegalArgumentException x) {}

      mpc.set("dispQuality", new MIntegerProp(this.getDispQuality()));
      mpc.set("chiralitySupport", new MIntegerProp(this.getChiralitySupport()));

      mpc.set("invisibleSets", new MStringProp(Long.toString(this.getInvisibleSets())));

      mpc.set("atomsize", new MDoubleProp(userSettings.getAtomSize()));

      mpc.set("bondSpacing", new MDoubleProp(userSettings.getBondSpacing()));
      mpc.set("wireThickness", new MDoubleProp(userSettings.getWireThickness()));
      mpc.set("stickThickness", new MDoubleProp(userSettings.getStickThickness()));

      mpc.set("ballRadius", new MDoubleProp(this.getBallRadius()));
      mpc.set("rendering", new MStringProp(this.getRendering()));

      mpc.set("downWedge", new MStringProp(userSettings.getDownWedge()));

      mpc.set("anybond", new MStringProp(this.getAnyBond()));

      mpc.set("atomFont", new MFontProp(userSettings.getAtomFont()));
      mpc.set("implicitH", new MStringProp(this.getImplicitH()));
      mpc.set("lonePairsVisible", new MBooleanProp(this.getLonePairsVisible()));
      mpc.set("viewNavMode2d", new MStringProp(userSettings.getViewNavmode2d()));
      mpc.set("viewNavMode3d", new MStringProp(userSettings.getViewNavmode3d()));
      mpc.set("autoscale", new MBooleanProp(this.getAutoScale()));
      mpc.set("absLabelVisible", new MBooleanProp(this.isAbsLabelVisible()));

      mpc.set("colorScheme", new MStringProp(this.getColorScheme()));

      mpc.set("viewCarbonVisibility", new MStringProp(userSettings.getViewCarbonVisibility()));
      mpc.set("sketchCarbonVisibility", new MStringProp(userSettings.getSketchCarbonVisibility()));

      mpc.set("viewLigandOrderVisibility", new MStringProp(userSettings.getViewLigandOrderVisibility()));
      mpc.set("sketchLigandOrderVisibility", new MStringProp(userSettings.getSketchLigandOrderVisibility()));

      mpc.set("rLogicVisible", new MStringProp(userSettings.getRLogicVisible()));
      globalGUIProperties = mpc;
    } else {
      globalGUIProperties = null;
    }
    return globalGUIProperties;
  }

  public boolean getSaveGlobalGUIProperties() {
    // Besides returning the setting, records it in the container under saveguiproperties, creating
    // the container when it is absent.
    boolean saveproperties = userSettings.getSaveGUIPropertiesInMRV();
    if (globalGUIProperties == null) {
      globalGUIProperties = new MPropertyContainer();
    }
    MBooleanProp mbp = new MBooleanProp(saveproperties);
    globalGUIProperties.set("saveguiproperties", mbp);

    return saveproperties;
  }

  public void setSaveGlobalGUIProperties(boolean saveguiproperties) {
    // Updates user settings and mirrors the flag into the container under saveguiproperties.
    userSettings.setSaveGUIPropertiesInMRV(saveguiproperties);
    if (globalGUIProperties == null) {
      globalGUIProperties = new MPropertyContainer();
    }
    MBooleanProp mbp = new MBooleanProp(saveguiproperties);
    globalGUIProperties.set("saveguiproperties", mbp);
  }

  public boolean getReadGlobalGUIProperties() {
    // The read flag is the same setting as the save flag, so getting it also records it in the
    // container.
    return getSaveGlobalGUIProperties();
  }

  public void setReadGlobalGUIProperties(boolean readguiproperties) {
    setSaveGlobalGUIProperties(readguiproperties);
  }

  /**
   * Initializes and returns the MSpace Viewer instance,
   * but does not show it.
   * @return    the MSpace Viewer instance
   */
  protected CallbackIface loadMSpaceViewer(String mspaceClassString) throws Exception {
    // Missing viewer or OpenGL classes are reported but not thrown; the reflective load of the
    // requested class then decides the outcome.
    try {
      Class.forName("beldetia.marvin.space.gui.MSpace");
    } catch (ClassNotFoundException e) {
      errorDisplay.error("MarvinSpace is not available", e);
    }
    try {
      Class.forName("com.sun.opengl.impl.NativeLibLoader");
    } catch (ClassNotFoundException e) {
      errorDisplay.error("Jogl is not available", e);
    }
    Class<?> clazz = Class.forName(mspaceClassString);
    CallbackIface cb = null;
    // An applet passes its code base and an extra false flag to a three-argument constructor;
    // standalone, the two-argument constructor gets a null URL.
    if (applet != null) {
      cb = (CallbackIface) clazz.getConstructor(
          new Class[] {boolean.class, URL.class, boolean.class}).newInstance(
          new Object[] {Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE});
    } else {
      cb = (CallbackIface) clazz.getConstructor(
          new Class[] {boolean.class, URL.class}).newInstance(
          new Object[] {Boolean.TRUE, null});
    }
    return cb;
  }

  protected CallbackIface loadMSpaceViewer() throws Exception {
    return loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceViewer");
  }

  /**
   * Returns the MarvinSpace viewer window of the given module.
   */
  protected Window getMSpaceViewer(CallbackIface space) throws Exception {
    if (space == null) {
      return null;
    }
    // The callback returns either the window or the error that prevented it, and the
    // ClassCastException tells the two apart.
    Object o = space.callback("getMSpaceViewer", this);
    Window window = null;
    try {
      window = (Window) o;
    } catch (ClassCastException e) {
      if (o instanceof UnsatisfiedLinkError) {
        UnsatisfiedLinkError error = (UnsatisfiedLinkError) o;
        // A native library already loaded by another class loader is reported with a restart hint.
        // Other link errors and exceptions are rethrown, and anything else is reported as an
        // internal error.
        if (error.getMessage().lastIndexOf(
            "already loaded in another classloader") > 0) {
          errorDisplay.error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.",
              error);
        } else {
          throw error;
        }
      } else if (o instanceof Exception) {
        throw (Exception) o;
      } else {
        errorDisplay.error("Internal error creating MarvinSpace Viewer", e);
      }
    }
    return window;
  }

  protected JDialog getMSpaceDialog(CallbackIface space) throws Exception {
    if (space == null) {
      return null;
    }
    // Same result handling as getMSpaceViewer, for the dialog form.
    Object o = space.callback("getMSpaceDialog", this);
    JDialog dialog = null;
    try {
      dialog = (JDialog) o;
    } catch (ClassCastException e) {
      if (o instanceof UnsatisfiedLinkError) {
        UnsatisfiedLinkError error = (UnsatisfiedLinkError) o;
        if (error.getMessage().lastIndexOf(
            "already loaded in another classloader") > 0) {
          errorDisplay.error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.",
              error);
        } else {
          throw error;
        }
      } else if (o instanceof Exception) {
        throw (Exception) o;
      } else {
        errorDisplay.error("Internal error creating MarvinSpace Viewer", e);
      }
    }
    return dialog;
  }

	public void prepareMol(MoleculeGraph mol) {
		// Calls setFlags with mask 0x10000 on every atom whose charge and radical are both zero;
		// other atoms keep their flags.
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom ma = mol.getAtom(i);
			if (ma.getCharge() == 0 && ma.getRadical() == 0) {
				mol.getAtom(i).setFlags(~0x10000, 0x10000);
			}
		}
	}
	
	public boolean isPrintEnabled() {
		return printEnabled;
	}
	
  public void setPrintEnabled(boolean print)
  {
		// Fires through the component's own property support rather than changeListeners;
		// listeners added through addPropertyChangeListener are registered with both, so they
		// receive it.
		boolean printable = isPrintEnabled();
		printEnabled = print;
		firePropertyChange("printEnabled", printable, printEnabled);
  }

  public abstract void setLigandOrderVisibility(String ligandOrderStyle);
  public String getLigandOrderVisibility() {
    return "off";
  }

} // MolPanel
