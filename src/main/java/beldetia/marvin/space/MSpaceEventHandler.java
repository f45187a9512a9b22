/*
 * Routes user input and scripted commands for a 3D molecule viewer into a GraphicScene. The Swing
 * listener callbacks only wrap each mouse event in an Event, queue it and request a repaint. Each
 * call to processNextEvent takes one queued event and handles it. Mouse events go through the
 * translation, zoom and rotation models and through a click-driven state machine that builds
 * measurement monitors and pharmacophore markers and edits labels. Other events set scene commands
 * or draw properties on the scene or on one component. The same class loads molecules,
 * macromolecules and volumetric grids, builds surfaces, labels and secondary structure, keeps the
 * selection tree in step with the scene and exports images. The inner MSpaceLogHandler writes
 * these actions to a text log and replays such logs on its own thread, mostly by putting rebuilt
 * events on the same queue, and failures from every operation end in handleMyErrors.
 */
package beldetia.marvin.space;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.formats.image.JpegExport;
import beldetia.marvin.io.formats.image.MsbmpExport;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.ErrorDialog;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog.MSpaceOptions;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceProgressMonitor;
import beldetia.marvin.space.gui.JMSpaceToolBarIface;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.AngleMonitor;
import beldetia.marvin.space.monitor.Control;
import beldetia.marvin.space.monitor.DihedralMonitor;
import beldetia.marvin.space.monitor.DistanceMonitor;
import beldetia.marvin.space.monitor.GlobalLocationControl;
import beldetia.marvin.space.monitor.GlobalOrientationControl;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.LocalLocationControl;
import beldetia.marvin.space.monitor.LocalOrientationControl;
import beldetia.marvin.space.monitor.MeasurementMonitor;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.monitor.PositionMonitor;
import beldetia.marvin.space.monitor.ResizeControl;
import beldetia.marvin.space.util.CharmmGridImport;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.MoleculeIterators.MoleculeInterface;

import com.sun.opengl.util.TGAWriter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One instance is registered for mouse, wheel, key, drop-target, drag-gesture and drag-source
 * callbacks; of the drag-and-drop callbacks only drop and dragGestureRecognized do any work.
 */
public class MSpaceEventHandler 
	implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, DropTargetListener, DragGestureListener, DragSourceListener {

    /**
     * Property key under which a molecule's properties may hold a VolumetricData grid;
     * readGaussianProperty and setMoleculeT both look it up, and a null lookup means the molecule
     * carries no grid.
     */
    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";
    /**
     * Pending Event objects in arrival order; listener callbacks, exportImage, idle rotation and
     * the log replay thread append to it, processNextEvent reads the next one through getFirst,
     * and isReady reports true when it is empty.
     */
    private EventQueue eventQueue = new EventQueue();
    private GraphicScene graphicScene;    
    private JPopupMenu popup = null;
    private JMSpaceToolBarIface toolbar = null;    
    private ColorMapperTool paletteChooser = null;
    private JSpinner isoSpinner = null;
    private JMSpaceMenuBar menubar = null;
    private JMSpaceTree selectionBar = null;
    private MSpaceOptions options = null;
    private DefaultMutableTreeNode lastSelectedNode = null;
    private DragSource dragSource = null;
    /**
     * Accumulates the stack trace of every recorded Throwable for the lifetime of the handler;
     * nothing in this class clears it, so the detail text shown in the error dialog also contains
     * earlier failures.
     */
    private StringWriter errorString = new StringWriter();    
    /**
     * Created on the first recorded error and wrapping errorString, so every trace and line lands
     * in the same accumulated text.
     */
    private PrintWriter errorStringWriter = null;
    /**
     * Created by the first Throwable reported through handleMyErrors and reused afterwards; it is
     * only touched inside Runnables posted to the Swing event thread.
     */
    private ErrorDialog errorDialog;

	/**
	 * Progress texts passed to startOperation; SURFACE_PROGRESS and SURFACE_COLOR_PROGRESS are
	 * also compared by equals there to decide whether an immediate repaint is forced.
	 */
	private static String CLEAN_PROGRESS = "Computing geometry...";	
	private static String SURFACE_PROGRESS = "Computing surface...";	
	private static String SURFACE_COLOR_PROGRESS = "Coloring surface...";
	private static String PROPERTY_PROGRESS = "Setting draw properties...";
	private static String PROGRESS = "Computing...";
		
    /**
     * Short messages for the dialogs raised through handleMyErrors; the detailed part of an error
     * dialog comes from errorString instead.
     */
    private static final String SURFACE_ERROR = "Error creating surface.";
    private static final String LABEL_ERROR = "Error creating label.";
    private static final String MEMORY_ERROR = "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.";
    private static final String LOG_ERROR = "An error has occured during log processing. \nLog processing has been stopped.";
    private static final String COPY_CONDITION_ERROR = "No molecules are selected, please select a molecule before copying to clipboard.";
    private static final String CUT_CONDITION_ERROR = "No molecules are selected, please select a molecule before cutting.";
    private static final String PROPERTY_MAPPING_CONDITION_ERROR = "No surface found to map property file on";
    private static final String PROPERTY_MAPPING_IO_ERROR = "Error reading property file";
    private static final String PROPERTY_MAPPING_ERROR = "Error mapping property to surface";
    private static final String CLEAN_ERROR = "Error cleaning the molecule";
    
    private JMSpaceProgressBar progressBar = null;
    
    /**
     * Values of the state field. STATE_NORMAL is the idle mode. The monitor and pharmacophore
     * states make the next clicks on objects build a measurement or a marker. STATE_LABEL lasts
     * from a press on a label to the release. STATE_EDIT_LABEL routes key presses into the text of
     * the label held in monitor.
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_MONITOR_DISTANCE = 2;
    private static final int STATE_MONITOR_ANGLE = 3;
    private static final int STATE_MONITOR_DIHEDRAL = 4;
    private static final int STATE_PHARMACOPHORE_POINT = 5;
    private static final int STATE_PHARMACOPHORE_ARROW = 6;
    public static final int STATE_TOOLTIP_DESCRIPTION = 7;
    public static final int STATE_LABEL = 8;
    public static final int STATE_EDIT_LABEL = 9;
    /**
     * True while this handler considers a cell active; the measuring and marker branches of
     * processLeftClick ignore clicks while it is false.
     */
    private boolean activeCellIndicator = false;
    /**
     * Set when a component element is picked, or taken from the scene when it reports a selected
     * element; decides whether a click on empty space in the active cell clears the selection or
     * deactivates the cell.
     */
    private boolean activeElementIndicator = false;
    /**
     * Results of setPreConditions for the current click: pickCell is true when no component lies
     * under the cursor, pickActive tells whether that cell is already active, and
     * pickPositionMonitor marks a click that hit a position monitor's indicator.
     */
    private boolean pickCell = true;
    private boolean pickActive = false;
    private boolean pickPositionMonitor = false;
    /**
     * When true, a plain left click on an object also adds a label for the clicked element.
     */
    private boolean labelsOnSelection = false;
    private int state = STATE_NORMAL;    
    /**
     * Upper bound on the molecules loaded over the handler's life; molCount is incremented per
     * molecule read and never decreased here, so once the limit is reached readPDB and readMol add
     * nothing more.
     */
    private int maxMolCount = 1000;
    private int molCount = 0;    
    /**
     * Loading modes for files with several molecules in readMol: multiCell puts every molecule
     * into a new cell, singleCell keeps them in the current cell without asking, and with both
     * false the user is asked at the second molecule.
     */
    private boolean multiCell = false;
    private boolean singleCell = false;    

    /**
     * Parameters of the pending ExportImage event, written by exportImage and read later by
     * saveImage. screenShot true captures the on-screen buffer at the scene size; false renders
     * off-screen at imageWidth by imageHeight through a TGA buffer.
     */
    private int imageWidth;    
    private int imageHeight;    
    private String imageFormat;    
    private boolean screenShot = true;        
    /**
     * Angle passed to graphicScene.rotate about the second axis for every Animate event, so with
     * the default 1.0 each idle-rotation step turns the scene by that amount.
     */
    float rotationAngle = 1.0f;
    /**
     * Set on mouse press and cleared on release or by the first drag step, so only the first drag
     * after a press checks whether the cursor is over an inactive cell and activates it.
     */
    private boolean possiblePressInInactive = false;
    /**
     * The monitor being built or manipulated: a measurement monitor collecting clicked elements, a
     * PositionMonitor attached by control, a DihedralMonitor picked for dragging, or a Label under
     * edit in STATE_EDIT_LABEL.
     */
    private Monitor monitor = null;
    /**
     * Text of the edited label before the first key press, restored when editing is cancelled with
     * Escape.
     */
    private String labelText = null;
    private CoordinateComponent coordinateSystem = null;
    /**
     * Object and cell found under the cursor by the last press or click; release, click and drag
     * handling read these instead of locating the object again.
     */
    private UOID id;
    private int cellIdx;
    /**
     * Cursor position of the last press or drag step; processDrag derives its label and monitor
     * deltas from it.
     */
    private int prevMouseX;
    private int prevMouseY;    
    private RotationInterface rotationModel = new RotationModel();
    private ZoomModel zoomModel = new ZoomModel();
    private TranslationModel translationModel = new TranslationModel();    
    /**
     * Near clipping value used only when no toolbar exists; each wheel step adds to it and sends
     * the sum as Clipping.Near.
     */
    private int clipValue = -60;
    /**
     * Chooses the popup gesture in isPopupTrigger: the value 2 means a click with the right
     * button, any other value a left double click; setOptions can replace it from the control
     * options.
     */
    private int popupTrigger = 2;
    private boolean weakeningRotation = false;
    private boolean antialiasDisable = true;
    /**
     * Set by a rotating drag and cleared on release after rotateWeakening runs, so a click without
     * rotation does not start a weakening rotation.
     */
    private boolean rotated = false;
    /**
     * Writes and replays logs; processNextEvent and the other recording calls reach it only while
     * log is true.
     */
    private MSpaceLogHandler logHandler = new MSpaceLogHandler();
    /**
     * log is true while a log file is open for writing and guards every recording call;
     * logProcessing is true from the start of a replay until its thread finishes normally or
     * starting it fails.
     */
    private boolean log = false;
    private boolean logProcessing = false;

    /**
     * Binds the handler to its scene, treats a single-cell scene as already having an active cell,
     * sizes the rotation model to the cell and registers itself as the scene's drop target, so
     * dropped molecules reach drop.
     */
    public MSpaceEventHandler(GraphicScene graphicScene) {
        this.graphicScene = graphicScene;
        if (graphicScene.getCellCount() == 1) {
            activeCellIndicator = true;
        }
        rotationModel.setSceneSize(graphicScene.getCellLeft(),graphicScene.getCellButtom(),graphicScene.getCellRight(),graphicScene.getCellTop());
        graphicScene.setDropTarget(this);
    }    

    public void setPopupMenu(JPopupMenu popup) {
        this.popup = popup;
    }

    public void setMenuBar(JMSpaceMenuBar menubar) {
        this.menubar = menubar;
    }

    /**
     * Takes the palette chooser and the isovalue spinner from the toolbar; until a toolbar is set
     * both stay null and checkPaletteChooser and updateIsoSpinner return at once.
     */
    public void setToolBar(JMSpaceToolBarIface toolbar) {
        this.toolbar = toolbar;
        this.paletteChooser = toolbar.getPaletteChooser();
        this.isoSpinner = toolbar.getJSpinner();
    }

    /**
     * Registers the tree as a second drop target and lets drags that start on its drag component
     * begin copy operations, which come back to this handler through dragGestureRecognized.
     */
    public void setSelectionBar(JMSpaceTree selectionBar) {
        this.selectionBar = selectionBar;
        selectionBar.setDropTarget(this);
        int actions = DnDConstants.ACTION_COPY;
        this.dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(this.selectionBar.getDragComponent(), actions, this);
    }

    public void setOptionsdialog(JMSpaceOptionsDialog optionsDialog) {
        options = optionsDialog.getOptions();
    }

    /**
     * Shares the bar with the scene, so startOperation, setProgress and the scene's own work drive
     * the same widget.
     */
    public void setProgressBar(JMSpaceProgressBar bar) {        
        progressBar = bar;
        graphicScene.setProgressBar(progressBar);
    }

    /**
     * Out-of-memory errors always get the fixed memory message instead of the error's own text.
     */
    public void handleMyErrors(OutOfMemoryError e) {
       handleMyErrors(e, MEMORY_ERROR);
    }   

    /**
     * Uses the Throwable's own message when no text is given, ends the busy state, appends the
     * stack trace to errorString and prints it. On the Swing thread it then either creates the
     * error dialog or updates the existing one and shows it again if hidden. The message is copied
     * into a final local so the Runnable can capture it.
     */
    public void handleMyErrors(Throwable e, String errorMessage) {
        if(errorMessage == null) {
        	errorMessage = e.getMessage();
        }
        final String msg = errorMessage;
        finishOperation();
        recordErrorMessage(e);        
        e.printStackTrace();
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {				
				if (errorDialog == null) {
					errorDialog = new ErrorDialog(graphicScene, "Error", msg, errorString
							.toString(), false);					
				} else {
					errorDialog.setErrorMessage(msg);
					errorDialog.setDetailedErrorMessage(errorString.toString());
					if(!errorDialog.isVisible()) {
						errorDialog.setVisible(true);
					}
				}
			}
		});                    
    }   

    /**
     * Warning or error without a Throwable: ends the busy state and shows a plain JOptionPane
     * dialog on the Swing thread; nothing is added to errorString.
     */
    public void handleMyErrors(final String msg, final String title, final int type) {        
        finishOperation();
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(graphicScene, msg, title, type);
			}
		});        
    }

    /**
     * Writes the whole stack trace into the shared error text.
     */
    private void recordErrorMessage(Throwable e) {
        if(errorStringWriter == null) {
            errorStringWriter = new PrintWriter(errorString);
        }
        e.printStackTrace(errorStringWriter);
    }

    /**
     * Adds a single line to the shared error text, after any traces already recorded.
     */
    private void recordErrorMessage(String e) {
        if(errorStringWriter == null) {
            errorStringWriter = new PrintWriter(errorString);
        }
        errorStringWriter.println(e);
    }
   
    public void setRotationModel(RotationInterface rm) {
        rotationModel = rm;
    }

    /**
     * Ready means no queued event is waiting for processNextEvent.
     */
    public boolean isReady() {
        return eventQueue.isEmpty();
    }

    /**
     * Issues a zero rotation on the scene before storing the flag; mouseReleased reads the flag to
     * decide whether to call rotateWeakening after a rotating drag.
     */
    public void setWeakeningRotation(boolean wr) {
        graphicScene.rotate(0.0,0.0,0.0);
        weakeningRotation = wr;
    }

    public void setAntialiasDisable(boolean ad) {
        antialiasDisable = ad;
    }

    public void setMaxMolCount(int maxMolCount) {
        this.maxMolCount = maxMolCount;
    }

    public void setSingleCellMode(boolean singleCell) {
        this.singleCell = singleCell;
    }

    public void setMultiCellMode(boolean multiCell) {
        this.multiCell = multiCell;
    }

    /**
     * Loads one macromolecule from a PDB stream and returns a list holding its component, or an
     * empty list when maxMolCount is already reached. Progress moves through 0, 5, 30 and 99
     * across the reading and component stages. An Exception or OutOfMemoryError is reported
     * through handleMyErrors and then rethrown, so callers see the failure as well.
     */
    public ArrayList readPDB(MolInputStream stream) throws Exception {
        try {
            startOperation("Reading macromolecule...");
            ArrayList components = new ArrayList();
            if((molCount >= maxMolCount)) {
                if(graphicScene.isVerbose()) {
                    System.out.println("Too many input molecules, the limit is rowCount * columnCount");
                }
            }
            else {                    
                setProgress(0);
                molCount ++;
                PDBReader reader = new PDBReader();
                reader.setInput(stream);
                reader.setFixBondTypes(true);
                reader.setHydrogenize(39);
                setProgress(5);
                MacroMolecule macromol = reader.read();
                setProgress(30);
                // setMacroMolecule adds the component to the scene and builds its tree branch.
                MacroMoleculeComponent component = setMacroMolecule(macromol);
                components.add(component);
                setProgress(99);
                refresh();
            }
            finishOperation();
            // The frame rate is measured again once the new content is in the scene.
            graphicScene.measureFrameRate();
            return components;
        } catch(Exception e) {
            handleMyErrors(e, "Error reading macromolecule.");
            throw e;
        } catch (OutOfMemoryError e) {
            handleMyErrors(e);
            throw e;
        }
    }

    /**
     * Reads every molecule in the stream, prepares each through setMolecule and returns the
     * created components in reading order. Reading stops silently at maxMolCount. Only Exception
     * is caught and rethrown here; setMolecule handles its own failures and then returns null, so
     * the list can contain null entries.
     */
    public ArrayList readMol(MolInputStream stream) throws Exception {
        try {
            startOperation("Reading molecule...");
            ArrayList components = new ArrayList();
            MolImporter importer;
            // Streams reported as cube or gzip get the importer option V; every other format uses
            // the importer's default settings.
            if(stream.getFormat().equals("cube") || stream.getFormat().equals("gzip")) {
                importer = new MolImporter(stream, "V");
            }
            else {
                importer = new MolImporter(stream);
            }
            int molIdx = 0;
            boolean useNextCell = false;    
            Molecule mol;            
            while((mol = importer.read()) != null) {
                if(molCount >= maxMolCount) {
                    if(graphicScene.isVerbose()) {
                        System.out.println("Too many input molecules, the limit is rowCount * columnCount");
                    }
                    break;
                }                
                molCount ++;     
                
                // Asked once, at the second molecule, when neither mode is preset; the busy state
                // is ended around the modal dialog and restarted after it. The options are No then
                // Yes and the dialog returns the chosen index, so Yes returns 1, which differs
                // from OK_OPTION (0) and sets useNextCell. Closing the dialog returns -1 and also
                // sets it; only No keeps all molecules in the current cell.
                if(!singleCell && !multiCell && molIdx == 1) {
                     finishOperation();
                     Object[] options = {"No", "Yes"};
                     int n = JOptionPane.showOptionDialog(graphicScene,
                         "The file contains more than 1 molecule. Do you wish to load them to different cells?",
                         "Load multiple molecules",
                         JOptionPane.YES_NO_OPTION,
                         JOptionPane.QUESTION_MESSAGE,
                         null,
                         options,
                         options[1]);                        
                    startOperation("Reading molecule...");
                    if(n != JOptionPane.OK_OPTION) {                        
                        useNextCell = true;
                    }
                }

                // In multiCell mode even the first molecule gets a fresh cell; otherwise the first
                // stays in the current cell and each later one gets its own cell when useNextCell
                // is set.
                if(multiCell || (molIdx > 0 && useNextCell)) {
                    graphicScene.createNewCell();
                }
   
                MoleculeComponent component = setMolecule(mol);
                components.add(component);                
                molIdx ++;
            } //while
            finishOperation();
            graphicScene.measureFrameRate();
            return components;
        } catch(Exception e) {
            handleMyErrors(e, "Error reading molecule");                        
            throw e;
        }
    }

    /**
     * Chooses the reader from the file name only, ignoring case: a name ending in .pdb, or
     * containing .pdb. after its first character as in 1abc.pdb.gz, goes to readPDB, and
     * everything else to readMol.
     */
    public ArrayList readMoleculeFile(String fileName) throws Exception {
    	String lowerName = fileName.toLowerCase(); 
        if (lowerName.endsWith(".pdb") || lowerName.indexOf(".pdb.") > 0) {
            return readPDB(MSpaceEasy.getMolInputStream(fileName));
        } else {
            return readMol(MSpaceEasy.getMolInputStream(fileName));
        }
    }


    /**
     * Maps a property grid onto the display by file extension: .cub, .cube and their .gz forms
     * through readGaussianProperty, .phi80 through readCharmmProperty. Any other extension, or a
     * reader returning false, leaves success false and raises the no-surface warning. Errors are
     * reported rather than thrown, and in every case the palette chooser is re-checked and the
     * busy state ended.
     */
    public void readPropertyFile(String fileName) {
        boolean success = false;
        startOperation("Reading property file...");        
        String lowerName = fileName.toLowerCase();
        try {
        	if (lowerName.endsWith(".cub") || lowerName.endsWith(".cube") || 
        			lowerName.endsWith(".cub.gz") || lowerName.endsWith(".cube.gz")) {
        		success = readGaussianProperty(MSpaceEasy.getMolInputStream(fileName));
        	} else if (lowerName.endsWith(".phi80")) {
	            success = readCharmmProperty(MSpaceEasy.getInputStream(fileName));
        	}
            if (!success) {            
                handleMyErrors(PROPERTY_MAPPING_CONDITION_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        } catch (IOException e) {            
            handleMyErrors(e, PROPERTY_MAPPING_IO_ERROR);        
        } catch (OutOfMemoryError e) {            
            handleMyErrors(e, MEMORY_ERROR);
        } catch (Throwable e) {            
            handleMyErrors(e, PROPERTY_MAPPING_ERROR);        
        }
        checkPaletteChooser();
        finishOperation();
    }

    /**
     * Attaches a CHARMM grid to the active cell. With a visible surface present the grid colors
     * that surface; otherwise two isosurfaces at plus and minus Surface.IsoValue, which is first
     * set to 1, are built around the first part of a leading macromolecule. In both cases a hidden
     * Property Grid component is nested under the surface. Returns false, having changed nothing,
     * when there is neither a visible surface nor such a molecule.
     */
    public boolean readCharmmProperty(InputStream in) throws Exception {
        // Reads a CHARMM grid file (PHI80 grid).
        GraphicCell activeCell = graphicScene.getActiveCell();
        MolecularSurfaceComponent surface = null;
        MoleculeInterface mi = null;
        GraphicComponent parent = null;
        // Takes the first visible MolecularSurfaceComponent; hidden surfaces are passed over.
        for(int i=0; i<activeCell. getComponentCount(); i++) {
            GraphicComponent cmp = activeCell.getComponent(i);
            if(cmp.isVisible() && cmp instanceof MolecularSurfaceComponent) {                
                surface = (MolecularSurfaceComponent)activeCell.getComponent(i);
                break;
            }
        }
        if(surface == null) {
            if(activeCell. getComponentCount() == 0) {
                return false;
            }
            // Only the cell's first component is considered, and only when it is a
            // MacroMoleculeComponent whose first part implements MoleculeInterface.
            GraphicComponent gc = activeCell.getComponent(0);
            if(gc instanceof MacroMoleculeComponent) {
                parent = gc;
                Object obj = ((MacroMoleculeComponent) gc).getComponent(0);
                if(obj instanceof MoleculeInterface) {
                    mi = (MoleculeInterface) obj;
                }
            }
            if (mi == null) {
                return false;
            }
            // Because the isovalue is forced to 1 here and parsed back below, the generated
            // surfaces lie at +1 and -1 of the grid values.
            graphicScene.setDrawProperty("Surface.IsoValue", "1");
        }
        CharmmGridImport imp = new CharmmGridImport(in);
        imp.setProgressBar(progressBar);
        VolumetricData vData = new VolumetricData();
        imp.readVolumetricData(vData);
        Grid propGrid = new Grid(vData);
        // When the surfaces are created here, surface ends up referring to the positive one, so
        // the property grid is attached under it.
        if(surface == null) {
            float isoValue = Float.parseFloat(graphicScene.getDrawProperty("Surface.IsoValue"));
            surface = new MolecularSurfaceComponent(mi, vData, isoValue);
            surface.setName("Imported isosurface (+)");
            surface.setDrawProperty("Surface.Color", "#0000ff");
            addComponent(surface, true, parent, true);
            MolecularSurfaceComponent c = new MolecularSurfaceComponent(mi, vData, -isoValue);
            c.setName("Imported isosurface (-)");
            c.setDrawProperty("Surface.Color", "#ff0000");
            addComponent(c, true, parent, true);
            updateIsoSpinner();
        } else {
            startOperation(SURFACE_COLOR_PROGRESS);
            surface.mapPropertyToSurface(propGrid);
        }
        // The grid component is associated with the surface and put into the tree, then hidden
        // right after being added.
        GridComponent propGridComponent = new GridComponent(surface, propGrid);
        propGridComponent.setName("Property Grid");
        propGridComponent.associate(surface);
        addComponent(propGridComponent, true, (GraphicComponent) surface, false);
        propGridComponent.setVisible(false);
        return true;
    }
    
    /**
     * Reads documents until the first one whose main molecule carries VolumetricData and maps that
     * data onto every surface in the active cell, visible or not; later documents are left unread.
     * Returns true only when at least one surface received the mapping, so a stream without
     * volumetric data, or a cell without surfaces, gives false.
     */
    public boolean readGaussianProperty(MolInputStream in) throws Exception {
        MRecordImporter importer = new MRecordImporter(in, null);
        importer.setProgressMonitor(new JMSpaceProgressMonitor(progressBar));
        GraphicCell activeCell = graphicScene.getActiveCell();
        MolecularSurfaceComponent surface = null;
        Object macro = null;
        MDocument doc;
        while ((doc = importer.readDoc()) != null) {
            VolumetricData volumetricData = (VolumetricData) (Object) doc.getMainMoleculeGraph().properties().get(VDATA_PROPKEY);
            if (volumetricData == null) {
                continue;
            }
            if (graphicScene.isVerbose()) {
                System.out.println("Volumetric Data found.");
            }
            for (int i = 0; i < activeCell.getComponentCount(); i++) {
                if (activeCell.getComponent(i) instanceof MolecularSurfaceComponent) {
                    surface = (MolecularSurfaceComponent) activeCell.getComponent(i);
                    surface.mapPropertyToSurface(volumetricData);
                }
            }
            break;
        } 
        return (surface != null);
    }

    /**
     * Labels every component of the active cell, or of all cells when no cell is active; each
     * component decides through getLabelInformation which of its elements get a label for the
     * given type.
     */
    public void createLabels(String type) {
        log("createLabels "+type);
        GraphicCell cell = graphicScene.getActiveCell();
        if(cell == null) {
            for(int j=0; j<graphicScene.getCellCount(); j++) {
                cell = graphicScene.getCell(j);
                for(int i=0; i<cell.getComponentCount(); i++) {
                    createLabel(cell.getComponent(i), type);
                }
            }
        }
        else {
            for(int i=0; i<cell.getComponentCount(); i++) {
                createLabel(cell.getComponent(i), type);
            }
        }        
    }

    /**
     * Builds one Label per element returned by getLabelInformation, honouring
     * Label.OnlyOnHeavyAtoms. An element with its own color gets it as background with black text;
     * others keep the label's default colors. Each label is associated with the component,
     * positioned relative to the cell's left and bottom edges and added to the scene. A null
     * element array means nothing to label, and errors are reported, not thrown.
     */
    public void createLabel(GraphicComponent component, String type) {
        try {
            ComponentElement[] labelElements = component.getLabelInformation(type, Boolean.parseBoolean(graphicScene.
                getDrawProperty("Label.OnlyOnHeavyAtoms")));
            if(labelElements == null) {
                return;
            }
            for(int i = 0; i<labelElements.length; i++) {

                Label label = new Label();
                label.selectItem(labelElements[i]);
                label.setText(labelElements[i].getDescription());
                label.setBorderColorMode(3);
                if(labelElements[i].getColor() != null) {
                    label.setBackgroundColor(labelElements[i].getColor());
                    label.setForegroundColor(Color.black);
                }
                component.associate(label);
                label.setRelativeXCoordinate(graphicScene.getCellLeft());
                label.setRelativeYCoordinate(graphicScene.getCellButtom());
                graphicScene.addComponent(label);
            }
        } catch(Exception e) {
            handleMyErrors(e, LABEL_ERROR);
        }
    }

    public void createExtraAtomLabels(MoleculeComponent component) {
        createLabel(component, "extraatomlabel");
    }

    /**
     * Puts one label per atom showing the matching entry of vals. The loop ends at the smaller of
     * the atom count and vals.size(), and with Label.OnlyOnHeavyAtoms set atoms with atomic number
     * 1 are skipped, so the returned array, sized to the atom count, can hold null slots. With
     * precision 2 a value 1.23456 is shown as 1.23, while precision -1 prints the value's
     * toString. Returns null after reporting any error.
     */
    public Label[] createAtomLabels(MoleculeComponent component, ArrayList vals, int precision) {
        try {
            DecimalFormat format = new DecimalFormat();
            format.setMaximumFractionDigits(precision);
            Molecule mol = component.getMolecule();
            Label[] labels = new Label[mol.getAtomCount()];
            boolean heavyOnly = Boolean.parseBoolean(graphicScene.getDrawProperty("Label.OnlyOnHeavyAtoms"));
            for (int i = 0; i < mol.getAtomCount() && i != vals.size(); i++) {
                if (mol.getAtom(i).getAtno() > 1 || (!heavyOnly)) {
                    Label label = new Label();
                    label.selectItem(new ComponentElement(component, 2, i));
                    if (precision != -1) {
                        label.setText(format.format(vals.get(i)));
                    } else {
                        label.setText(vals.get(i).toString());
                    }
                    component.associate(label);
                    label.setRelativeXCoordinate(graphicScene.getCellLeft());
                    label.setRelativeYCoordinate(graphicScene.getCellButtom());
                    // These labels are marked as not drawn in 2D, unlike the element labels built
                    // by createLabel.
                    label.setDrawProperty("Label.Draw2D", "false");
                    graphicScene.addComponent(label);
                    labels[i] = label;
                }
            }
            return labels;
        } catch (Exception e) {
            handleMyErrors(e, LABEL_ERROR);
        }
        return null;
    }

    /**
     * Uses precision -1, so each value is printed through its own toString.
     */
    public Label[] createAtomLabels(MoleculeComponent component, ArrayList vals) {
        return this.createAtomLabels(component, vals, -1);
    }

    /**
     * Adds a free label at a 2D or 3D position; coordinate arrays of any other length leave the
     * label at its default position. Returns null if adding fails.
     */
    public Label createLabel(String text, float[] coords) {
        try {
            Label label = new Label();
            if(coords.length == 2) {
                label.setPosition(coords[0], coords[1]);
            } else if(coords.length == 3) {
                label.setPosition(coords[0], coords[1], coords[2]);
            }
            label.setText(text);
            label.setRelativeXCoordinate(graphicScene.getCellLeft());
            label.setRelativeYCoordinate(graphicScene.getCellButtom());
            graphicScene.addComponent(label);
            return label;
        }
        catch(Exception e) {
            handleMyErrors(e, LABEL_ERROR);
            return null;
        }
    }

    /**
     * Prepares a molecule before display: a molecule that is not 3D is cleaned to three
     * dimensions, then it is aromatized and given explicit hydrogens, so the passed Molecule
     * itself is modified. On failure the error is reported, the busy state ended, the scene
     * refreshed and null returned.
     */
    public MoleculeComponent setMolecule(Molecule mol) {
        try {
            startOperation(CLEAN_PROGRESS);
            if(mol.getDim() != 3) {
                mol.clean(3, "");
            }
            mol.aromatize();
            mol.addExplicitHydrogens(0);
            finishOperation();
            return setMoleculeT(mol, true);
        } catch(Exception e) {
            handleMyErrors(e, CLEAN_ERROR);
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
        finishOperation();
        refresh();
        return null;
    }

    /**
     * Adds the molecule as given, without cleaning, aromatizing or adding hydrogens, and passes
     * modifiesOrigin on to the component. Returns null after reporting a failure.
     */
    public MoleculeComponent setMoleculeWithoutChange(Molecule mol, boolean modifiesOrigin) {
        try {
            startOperation(PROGRESS);      
            MoleculeComponent c = setMoleculeT(mol, modifiesOrigin);
            finishOperation();
            refresh();
            return c;
        } catch(Exception e) {
            handleMyErrors(e, "Error setting molecule");
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
        return null;        
    }

    /**
     * Adds to the scene first, then, when requested and a tree exists, under the given tree node;
     * returns the new node, or null when the component does not go into the tree.
     */
    private DefaultMutableTreeNode addComponent(GraphicComponent component, boolean toSelection, DefaultMutableTreeNode parent, boolean expand) throws Exception {
        graphicScene.addComponent(component);
        if(toSelection && selectionBar != null) {
            return selectionBar.addObject(parent, component, expand);                    
        }
        return null;
    }

    /**
     * Resolves the tree parent from a component: null means the tree root, otherwise the node that
     * already holds parentComponent. The lookup runs only when the component goes into the tree.
     */
    public DefaultMutableTreeNode addComponent(GraphicComponent component, boolean toSelection, GraphicComponent parentComponent, boolean expand) throws Exception {
        DefaultMutableTreeNode parent = null;
        if(toSelection && selectionBar != null) {
            if(parentComponent == null) {
                parent = (DefaultMutableTreeNode)selectionBar.getRootNode();
            }
            else {
                parent = (DefaultMutableTreeNode)selectionBar.getNode(parentComponent);
            }
        }
        return addComponent(component, toSelection, parent, expand);
    }

    /**
     * The axes and their X, Y and Z labels are created once, in whichever cell is active at the
     * first call, with the labels 20 units out along each axis; later calls only change the
     * visibility of the axes and do not move them to another cell.
     */
    public void showCoordinateSystem(boolean enabled) {
        try {
            if(coordinateSystem == null) {
                coordinateSystem = graphicScene.addCoordinateSystem(graphicScene.getActiveCellIndex());
                graphicScene.addComponent(createCoordinateLabel("X", 20f, 0f, 0f, coordinateSystem));
                graphicScene.addComponent(createCoordinateLabel("Y", 0f, 20f, 0f, coordinateSystem));
                graphicScene.addComponent(createCoordinateLabel("Z", 0f, 0f, 20f, coordinateSystem));
            }
            coordinateSystem.setVisible(enabled);
        } catch (Exception e) {
            handleMyErrors(e, "Error Showing Coordinate System");
        }
    }

    /**
     * Axis labels use white text on black with border mode 0 and are tied to the coordinate system
     * component through selectItem.
     */
    private Label createCoordinateLabel(String text, float x, float y, float z, GraphicComponent component) {
        Label label = new Label();
        label.selectItem(component);        
        label.setPosition(x, y, z);            
        label.setText(text);            
        label.setBorderColorMode(0);
        label.setBackgroundColor(Color.black);
        label.setForegroundColor(Color.white);
        label.ignoreDrawProperties(true);
        return label;
    }

    /**
     * Creates the component, records whether it may change the origin and puts it at the tree
     * root. A VolumetricData property on the molecule yields an imported surface nested under that
     * node and, when any grid value is negative, a second surface at the negated threshold; a grid
     * spanning -0.3 to 0.5 thus gets both. The isovalue spinner is then re-evaluated. A null
     * molecule returns null with no side effects.
     */
    private MoleculeComponent setMoleculeT(Molecule mol, boolean modifiesOrigin) throws Exception {
        if(mol == null) {
            return null;
        }        
        MoleculeComponent component = new MoleculeComponent(mol);
        component.modifiesOrigin = modifiesOrigin;
        if(graphicScene.isVerbose()) {
            System.out.println("The Molecule has " + mol.getAtomCount() + " nodes.");
        }

        DefaultMutableTreeNode addedNode = addComponent(component, true, (GraphicComponent)null, true);
        VolumetricData vData = (VolumetricData) (Object) mol.properties().get(VDATA_PROPKEY);
        if (vData != null) {                
            MolecularSurfaceComponent surface = new MolecularSurfaceComponent(component, vData);
            surface.setName("Imported Gaussian cube surface");
            addComponent(surface, true, addedNode, true);
            boolean hasNegative = false;
            // Scans the grid for negative values; one negative value is enough to request the
            // negative surface.
            for (int i = 0; i < vData.grid.length; i++) {
                for (int j = 0; j < vData.grid[i].length; j++) {
                    for (int k = 0; k < vData.grid[i][j].length; k++) {
                        if (vData.grid[i][j][k] < 0) {
                            hasNegative = true;
                            break;
                        }      
                    }    
                }
            }
            if (hasNegative) {
                MolecularSurfaceComponent c = new MolecularSurfaceComponent(component, vData, -1 * surface.getSurfaceThreshold());
                c.setName("Imported Gaussian cube surface (-)");
                addComponent(c, true, addedNode, true);    
            }
            
            updateIsoSpinner();
        }
        return component;
    }

    /**
     * Unlike small molecules, the macromolecule goes to the scene directly and its tree entry is
     * built by putMMCNode, with one child per part.
     */
    private MacroMoleculeComponent setMacroMolecule(MacroMolecule macroMolecule) throws Exception {
        MacroMoleculeComponent component = new MacroMoleculeComponent(macroMolecule);
        graphicScene.addComponent(component);
        if(macroMolecule != null) {
            if(graphicScene.isVerbose()) {
                System.out.println("The MacroMolecule has " + macroMolecule.getAtomCount() + " nodes.");
            }
        }
        if(selectionBar != null) {
            putMMCNode(component);
        }
        return component;

    }

    private Object getMClipboardMol() throws SecurityException {
        return ClipboardHandler.getObjectFromClipboard();
    }

    private void putMolToClipboard(Molecule mol) throws Throwable {
        ClipboardHandler.putMoleculeToClipboard(mol, null);
    }

    /**
     * Fuses the cloneMolecule result of every selected molecule into one new Molecule, so a single
     * clipboard entry carries all of them.
     */
    private void putMolToClipboard(ArrayList mols) throws Throwable {
        Molecule macromol = new Molecule();
        for(int i=0; i<mols.size(); i++) {
            macromol.fuse(((Molecule) mols.get(i)).cloneMolecule());
        }
        ClipboardHandler.putMoleculeToClipboard(macromol, null);
    }

    /**
     * Accepts a Molecule or a MacroMolecule; any other object adds nothing but still resets the
     * view and refreshes. A Molecule goes through setMolecule and is therefore cleaned, aromatized
     * and given hydrogens before display.
     */
    public void paste(Object obj) {
        try {
            if(obj instanceof Molecule) {
                setMolecule((Molecule)obj);
            } else if(obj instanceof MacroMolecule) {
                setMacroMolecule((MacroMolecule) obj);
            }
            graphicScene.resetView();
            refresh();
        } catch (Exception e) {
            handleMyErrors(e, "Error pasting object");                        
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }        
    }

    public void paste() {
        paste(getMClipboardMol());
    }

    /**
     * Copies the selected molecules as one fused molecule, or warns when nothing is selected.
     */
    public void copy() {
        try {
            ArrayList mols = getSelectedMolecules();
            if(mols.size() > 0) {
                putMolToClipboard(mols);
            }
            else {
                handleMyErrors(COPY_CONDITION_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        } catch (Throwable e) {
            handleMyErrors(e, "Error copying object");
        }
    }

    /**
     * Cuts only the first selected molecule-bearing component of the active cell: a copy of its
     * molecule goes to the clipboard, the component leaves the scene, its tree node is removed and
     * the method returns. The warning appears only when no such component is selected; without an
     * active cell nothing happens.
     */
    public void cut() {
        try {
            if (graphicScene.getActiveCell() == null) {
                return;
            }
            for (Iterator it = graphicScene.getActiveCell().getComponentIterator(); it.hasNext();) {
                GraphicComponent gc = (GraphicComponent) it.next();
                Molecule mol = getSelectedMolecule(gc);
                if (mol != null && gc.isSelected()) {
                    putMolToClipboard(mol.cloneMolecule());
                    graphicScene.removeComponent(gc);
                    updateSelectionBar(gc);
                    return;
                }
            }            
            handleMyErrors(CUT_CONDITION_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
        } catch (Throwable e) {
            handleMyErrors(e, "Error cutting object");
        }
    }

    /**
     * Collects the molecules selected in the active cell; when no cell is active it first gathers
     * those of every cell.
     */
    public ArrayList getSelectedMolecules() {
        ArrayList mols = new ArrayList();
        if(graphicScene.getActiveCell() == null) {
            for(int i=0; i<graphicScene.getCellCount(); i++) {
                mols.addAll(getSelectedMolecules(graphicScene.getCell(i)));
            }
        }
        mols.addAll(getSelectedMolecules(graphicScene.getActiveCell()));
        return mols;
    }

    /**
     * A selected macromolecule contributes its whole molecule; otherwise each selected part
     * contributes on its own, small-molecule parts directly and polymer parts converted through
     * toMolecule.
     */
    private ArrayList getSelectedMolecules(GraphicCell cell) {
        ArrayList mols = new ArrayList();
        for(Iterator it = cell.getComponentIterator(); it.hasNext();) {
            GraphicComponent gc = (GraphicComponent) it.next();
            if(gc instanceof MoleculeComponent) {
                if(gc.isSelected()) {
                    mols.add(((MoleculeComponent)gc).getMolecule());
                }
            }
            else if(gc instanceof MacroMoleculeComponent) {
                if(gc.isSelected()) {
                    mols.add(((MacroMoleculeComponent)gc).getMolecule());
                }
                else {
                    for(Iterator iter = ((MacroMoleculeComponent)gc).getComponentIterator(); iter.hasNext();) {
                        MoleculeVisualizer visualizer = (MoleculeVisualizer)iter.next();
                        if(visualizer instanceof MoleculeComponent && visualizer.isSelected()) {
                            mols.add(((MoleculeComponent)visualizer).getMolecule());
                        }
                        else if(visualizer instanceof PolymerVisualizer && visualizer.isSelected()) {
                            mols.add(((PolymerVisualizer)visualizer).toMolecule());
                        }
                    }
                }
            }
        }
        return mols;        
    }

    /**
     * Returns a molecule only when the component itself is selected; parts selected inside an
     * unselected macromolecule are not considered here, unlike in getSelectedMolecules.
     */
    public Molecule getSelectedMolecule(GraphicComponent gc) {
        if(gc instanceof MoleculeComponent) {
            if(gc.isSelected()) {
                return ((MoleculeComponent)gc).getMolecule();
            }
        }
        else if(gc instanceof MacroMoleculeComponent) {
            if(gc.isSelected()) {
                return ((MacroMoleculeComponent)gc).getMolecule();
            }
        }
        return null;
    }

    /**
     * Sets the wait cursor and, with a message, shows and starts the progress bar. For surface
     * building and coloring it also repaints the scene, toolbar, tree and menu bar synchronously
     * through paintImmediately, so they show the new message before the following work runs on
     * this thread. A null message only sets the cursor, as processNextEvent uses it for ordinary
     * commands.
     */
    public void startOperation(String message) {        
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if(message != null) {
            if(progressBar != null) {
            	progressBar.setMessage(message);
                progressBar.start();
            }
            if (message.equals(SURFACE_PROGRESS) || message.equals(SURFACE_COLOR_PROGRESS)) {
                graphicScene.paintImmediately(graphicScene.getBounds());
                if (toolbar != null) {
                	toolbar.paintImmediately(toolbar.getBounds());
                }
                if (selectionBar != null) {
                	selectionBar.paintImmediately(selectionBar.getBounds());
                }
                if (menubar != null) {
                	menubar.paintImmediately(menubar.getBounds());
                }
            }	
        }
    }
    
    /**
     * Progress values are percentages handed straight to the bar; without a bar they are dropped.
     */
    private void setProgress(int progress) {
        if(progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Counterpart of startOperation; the error handlers call it as well, so a failed operation
     * does not leave the wait cursor on.
     */
    public void finishOperation() {
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if(progressBar != null){
            progressBar.stop();
        }
    }

    /**
     * Skips the redraw until the scene's GL context exists, so work done before the scene is shown
     * does not try to render.
     */
    public void refresh() {
        if (graphicScene.isGLInitialized()) {
        	graphicScene.refresh();
        }
    }

    /**
     * Logged as the same Reset View event processNextEvent understands, so a replayed log
     * reproduces it.
     */
    public void resetView() {
        log(new Event("Reset", "View"));
        graphicScene.resetView();
        refresh();
    }

    /**
     * For each small-molecule part inside a macromolecule, its bounding box, extended by 2,
     * selects every element of the active cell inside it. The private overload then widens the
     * selection and frames it. Logged as ZoomToPocket without arguments, which replay maps back to
     * this method.
     */
    public void zoomToPocket() {
        GraphicCell activeCell = graphicScene.getActiveCell();
        if(activeCell == null) {
            return;
        }
        log("ZoomToPocket");
        for(Iterator it = activeCell.getComponentIterator(); it.hasNext();) {
            GraphicComponent gc = (GraphicComponent) it.next();
            if(gc instanceof MacroMoleculeComponent) {
                for(Iterator iter = ((MacroMoleculeComponent)gc).getComponentIterator(); iter.hasNext();) {
                    MoleculeVisualizer visualizer = (MoleculeVisualizer)iter.next();
                    if(visualizer instanceof MoleculeComponent) {
                        BoundingBox bb = new BoundingBox();
                        bb.setWithCondition(visualizer.getBoundingBox());
                        bb.extend(2);
                        activeCell.selectComponentElementsInside(bb);
                    }
                }
            }
        }
        zoomToPocket(activeCell);
    }

    /**
     * Same framing around one given molecule component; its cell, component and part indices are
     * logged so replay can find the same object again through getUsableObject.
     */
    public void zoomToPocket(MoleculeComponent traj) {
        GraphicCell activeCell = graphicScene.getActiveCell();
        if(activeCell == null) {
            return;
        }
        UOID id = traj.getId();
        log("ZoomToPocket "+id.getCellIndex()+" "+id.getComponentIndex()+" "+id.getComponentPartIndex());
        BoundingBox bb = new BoundingBox();
        bb.setWithCondition(traj.getBoundingBox());
        bb.extend(2);
        activeCell.selectComponentElementsInside(bb);
        zoomToPocket(activeCell);
    }

    /**
     * Extends the selection to whole residues in the polymer parts of the cell's first
     * macromolecule only, hides every unselected component, resets the view and finally clears the
     * selection, so afterwards only the visibility change remains.
     */
    private void zoomToPocket(GraphicCell activeCell) {
        for(Iterator it = activeCell.getComponentIterator(); it.hasNext();) {
            GraphicComponent gc = (GraphicComponent) it.next();
            if(!(gc instanceof MacroMoleculeComponent)) {
                continue;
            }
            for(Iterator iter = ((MacroMoleculeComponent)gc).getComponentIterator(); iter.hasNext();) {
                MoleculeVisualizer visualizer = (MoleculeVisualizer)iter.next();
                if(visualizer instanceof PolymerVisualizer) {
                    ((PolymerVisualizer)visualizer).extendSelectionToResidues();
                }
            }
            break;
        }
        graphicScene.hideUnselectedComponents();        
        graphicScene.resetView();
        graphicScene.clearSelection(activeCell.getIndex());
    }


    /**
     * Wraps the surface build in the busy state and afterwards re-checks whether the palette
     * chooser should be enabled.
     */
    public MolecularSurfaceComponent computeSurface(String surfaceType) {
        startOperation(SURFACE_PROGRESS);
        MolecularSurfaceComponent surface;
        surface = computeSurfaceT(surfaceType);
        checkPaletteChooser();
        finishOperation();
        return surface;
    }

    /**
     * Same as the overload above, for one given part instead of a part chosen from the active
     * cell.
     */
    public MolecularSurfaceComponent computeSurface(MoleculeVisualizer molVis, String surfaceType) {
        startOperation(SURFACE_PROGRESS);
        MolecularSurfaceComponent surface;
        surface = computeSurfaceT(molVis, surfaceType);
        checkPaletteChooser();
        finishOperation();
        return surface;
    }

    /**
     * Chooses what to wrap in a surface within the active cell. The count includes standalone
     * molecule components, visible molecule parts of macromolecules and each macromolecule with a
     * visible polymer part; when it is exactly one and that one is a molecule, the molecule gets
     * the surface. Otherwise the first macromolecule with visible polymer parts gets one surface
     * over all of them, so a standalone molecule next to such a macromolecule counts 2 and the
     * polymer parts win. Returns null when nothing qualifies or on error.
     */
    private MolecularSurfaceComponent computeSurfaceT(String surfaceType) {
        try {
            GraphicCell activeCell = graphicScene.getActiveCell();
            if(activeCell == null) {
                finishOperation();
                return null;
            }
            ArrayList selectedVisualizers = new ArrayList();
            String surfaceName = "";            
            // This local count shadows the molCount field, which is left untouched here.
            int molCount = 0;  
            MoleculeComponent molComponent = null;
            for (int i = 0; i < activeCell.getComponentCount(); i++) {
                if(activeCell.getComponent(i) instanceof MoleculeComponent) {
                    molCount ++;
                    molComponent = (MoleculeComponent)activeCell.getComponent(i);
                }
                else if(activeCell.getComponent(i) instanceof MacroMoleculeComponent) {
                    boolean selected = false;                    
                    for(Iterator it = ((MacroMoleculeComponent)activeCell.getComponent(i)).getComponentIterator(); it.hasNext();) {
                        MoleculeVisualizer molVis = (MoleculeVisualizer)it.next();
                        if(molVis instanceof PolymerVisualizer && molVis.isVisible()) {
                            selected = true;
                            break;
                        }
                        else if(molVis instanceof MoleculeComponent && molVis.isVisible()) {
                            molComponent = (MoleculeComponent)molVis;
                            molCount ++;
                        }
                    }
                    // A visible polymer part counts its whole macromolecule once and clears
                    // molComponent, so the single-molecule path cannot be taken for it.
                    if(selected) {
                        molComponent = null;
                        molCount ++;
                    }
                }
            }
            if(molCount == 1 && molComponent != null) {                
                return computeSurfaceT(molComponent, surfaceType);
            }
            else {
                for (int i = 0; i < activeCell.getComponentCount(); i++) {
                    GraphicComponent component = activeCell.getComponent(i);
                    if (component instanceof MacroMoleculeComponent) {
                        selectedVisualizers.clear();
                        int selected = 0;                        
                        MacroMoleculeComponent mmc = ((MacroMoleculeComponent) component);
                        for (int j = 0; j < mmc.getComponents().size(); j++) {
                            Object o = mmc.getComponents().get(j);                        
                            if (o instanceof PolymerVisualizer && ((PolymerVisualizer)o).isVisible()) {
                                selectedVisualizers.add(o);
                                surfaceName += ((PolymerVisualizer)o).getName() + ", ";
                                selected++;
                            }                        
                        }
                        if(selected == 0) {
                            continue;
                        }
                        // Drops the trailing separator: parts A and B build "A, B, ", which
                        // becomes "A, B".
                        if(surfaceName.length() > 2) {
                            surfaceName = surfaceName.substring(0, surfaceName.length() - 2);
                        }
                        MolecularSurfaceComponent surface = null;                        
                        surface = new MolecularSurfaceComponent(selectedVisualizers);
                        surface.setProgressBar(progressBar);                        
                        // Quality, probe radius, simplification and resolution are copied from the
                        // scene's current draw properties when the surface is created.
                        surface.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
                        surface.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
                        surface.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
                        surface.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
                        surface.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
                        surface.setSurfaceType(surfaceType);
                        surface.setName(surfaceType + " surface of " + surfaceName);
                        // The surface is associated with the macromolecule and nested under its
                        // tree node.
                        component.associate(surface);
                        addComponent(surface, true, component, true);
                        return surface;
                    }
                }
            }
        } catch (Exception e) {
            handleMyErrors(e, SURFACE_ERROR);            
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
        return null;
    }
    
    public JMSpaceProgressBar getProgressBar() {
    	return progressBar;
    }

    /**
     * Builds a surface around exactly one part using the scene's current surface settings. A part
     * inside a macromolecule is associated with and nested under that macromolecule; a standalone
     * part under itself, and the tree-parent cast then requires it to be a MoleculeComponent.
     */
    private MolecularSurfaceComponent computeSurfaceT(MoleculeVisualizer molVis, String surfaceType) {
        try {
            ArrayList selectedVisualizers = new ArrayList();
            selectedVisualizers.add(molVis);
            MolecularSurfaceComponent surface = null;
            surface = new MolecularSurfaceComponent(selectedVisualizers);
            surface.setProgressBar(progressBar);
            surface.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
            surface.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
            surface.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
            surface.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
            surface.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
            surface.setSurfaceType(surfaceType);
            if(molVis.getMacroMoleculeComponent() != null) {
                molVis.getMacroMoleculeComponent().associate(surface);
            }
            else if (molVis instanceof GraphicComponent) {
                ((GraphicComponent)molVis).associate(surface);
            }
            surface.setName(surfaceType + " surface of " + molVis.getName());
            if(molVis.getMacroMoleculeComponent() != null) {
                addComponent(surface, true, molVis.getMacroMoleculeComponent(), true);
                return surface;
            }
            else {
                addComponent(surface, true, (MoleculeComponent)molVis, true);
                return surface;
            }
        } catch (Exception e) {
            handleMyErrors(e, SURFACE_ERROR);
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);            
        }
        return null;
    }

    /**
     * Re-simplifies an existing surface with progress reporting; on failure handleMyErrors ends
     * the busy state.
     */
    public void surfaceSimplification(MolecularSurfaceComponent surface) {
        startOperation(SURFACE_PROGRESS);
        try {
            surface.setProgressBar(progressBar);
            surface.surfaceSimplification();
            refresh();			
            finishOperation();
        } catch (Exception e) {
            handleMyErrors(e, "Error during surface simplification");
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
    }
    
    /**
     * Applies a Surface.ColorType event to the whole scene, with the event's range, when component
     * is null, or to that one object otherwise, then re-checks the palette chooser. Returns false
     * after reporting a failure, and processNextEvent passes this on as its own result.
     */
    private boolean coloringSurface(UsableObject component, Event event) {        
        try {            
            startOperation(SURFACE_COLOR_PROGRESS);
            if(component == null) {
                graphicScene.setDrawProperty(event.getEventID(), event.getEventValue(), event.getEventRange());
            }
            else {                                
                component.setDrawProperty(event.getEventID(), event.getEventValue());            
            }
            checkPaletteChooser();			
            finishOperation();
            refresh();		
            return true;
        } catch (Exception e) {
            handleMyErrors(e, "Error during surface coloring");
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
        return false;
    }

    /**
     * Enables the palette chooser exactly when some surface in any cell has its color mapper
     * enabled, calling setEnabled only when the state changes, and then reloads the value range
     * from the active cell's surfaces.
     */
    void checkPaletteChooser() {        
        if (paletteChooser == null) {
            return;
        }
        boolean isMapped = false;
        for (int i = 0; i < graphicScene.getCellCount(); i++) {
            GraphicCell cell = graphicScene.getCell(i);
            for (Iterator it = cell.getComponentIterator(); it.hasNext();) {
                Object obj = it.next();            
                if ((obj instanceof MolecularSurfaceComponent) && ((MolecularSurfaceComponent) obj).isColorMapperEnabled()) {
                    isMapped = true;
                    break;
                }
            }
        }
        if (isMapped && (!paletteChooser.isEnabled())) {
            paletteChooser.setEnabled(true);
        } else if (!isMapped && paletteChooser.isEnabled()) {
            paletteChooser.setEnabled(false);            
        }
        if (isMapped) {
            updateMappedPropertyValues();
        }
    }

    /**
     * Enables the isovalue spinner exactly when any cell holds a surface whose getSurfaceType() is
     * 5, changing the enabled state only when it differs.
     */
    public void updateIsoSpinner() {        
        if (isoSpinner == null)return;
        boolean hasSurface = false;
        for (int i = 0; i < graphicScene.getCellCount(); i++) {
            GraphicCell cell = graphicScene.getCell(i);
            for (Iterator it = cell.getComponentIterator(); it.hasNext();) {
                Object obj = it.next();            
                if ((obj instanceof MolecularSurfaceComponent) && ((MolecularSurfaceComponent)obj).getSurfaceType() == 5) {
                    hasSurface = true;
                    break;
                }
            }
        }
        if (hasSurface && (!isoSpinner.isEnabled())) {
            isoSpinner.setEnabled(true);
        } else if (!hasSurface && isoSpinner.isEnabled()) {
            isoSpinner.setEnabled(false);
        }
    }

    /**
     * Applies the palette index to every surface in every cell; with no components in the scene it
     * returns without a refresh.
     */
    public void changePalette(int palette) {
        if (graphicScene.getGraphicComponentCount() == 0) {
            return;
        }
        for (int i = 0; i < graphicScene.getCellCount(); i++) {
            GraphicCell cell = graphicScene.getCell(i);
            for (Iterator it = cell.getComponentIterator(); it.hasNext();) {
                GraphicComponent gc = (GraphicComponent) it.next();
                if (gc instanceof MolecularSurfaceComponent) {
                    MolecularSurfaceComponent surface = (MolecularSurfaceComponent) gc;
                    surface.setPalette(palette);
                }
            }
        }
        refresh();
    }

    /**
     * Sets the chooser range to the lowest minimum and the highest maximum among the active cell's
     * surfaces, with count marking the first surface so its values seed the range. Surfaces mapped
     * from -1 to 2 and from 0 to 5 give -1 to 5; with no surface the range becomes 0 to 0.
     */
    private void updateMappedPropertyValues() {
        if (paletteChooser == null) {
            return;
        }
        double min = 0.0;
        double max = 0.0;
        int count = 0; 
        Iterator it = graphicScene.getActiveCell().getComponentIterator();
        while (it.hasNext()) {
            GraphicComponent gc = (GraphicComponent) it.next();            
            if (gc instanceof MolecularSurfaceComponent) {
                MolecularSurfaceComponent surface = (MolecularSurfaceComponent) gc;
                double c1 = surface.getMinimumMappedValue();
                double c2 = surface.getMaximumMappedValue();
                if (count == 0) {
                    min = c1;
                    max = c2;
                } else {
                    if (min > c1) min = c1;    
                    if (max < c2) max = c2;    
                }
                count++;
            }
        }
        paletteChooser.setMinimum(min);    
        paletteChooser.setMaximum(max);
    }

    /**
     * Adds a secondary structure component for every macromolecule of the active cell, associated
     * with and nested under it; each call adds new components, it does not replace ones added
     * earlier.
     */
    public void showSecondaryStructure() {
        try {
            GraphicCell activeCell = graphicScene.getActiveCell();
            if(activeCell != null) {
                for(int i=0; i<activeCell.getComponentCount(); i++) {
                    if(activeCell.getComponent(i) instanceof MacroMoleculeComponent) {
                        SecondaryStructureComponent c = new SecondaryStructureComponent((MacroMoleculeComponent)activeCell.getComponent(i));
                        c.setName("Secondary structure");
                        activeCell.getComponent(i).associate(c);            
                        addComponent(c, true, activeCell.getComponent(i), true);
                    }
                }
            }
        } catch (Exception e) {
            handleMyErrors(e, "Error showing secondary structure");
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
    }

    /**
     * Same, then sets SecondaryStructure.DrawType on each new component once it is in the tree.
     */
    public void showSecondaryStructure(String drawType) {
        try {
            GraphicCell activeCell = graphicScene.getActiveCell();
            if(activeCell != null) {
                for(int i=0; i<activeCell.getComponentCount(); i++) {
                    if(activeCell.getComponent(i) instanceof MacroMoleculeComponent) {
                        SecondaryStructureComponent c = new SecondaryStructureComponent((MacroMoleculeComponent)activeCell.getComponent(i));
                        c.setName("Secondary structure");
                        activeCell.getComponent(i).associate(c);            
                        addComponent(c, true, activeCell.getComponent(i), true);                        
                        c.setDrawProperty("SecondaryStructure.DrawType", drawType);
                    }
                }
            }
        } catch (Exception e) {
            handleMyErrors(e, "Error showing secondary structure");
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
    }    
    
    /**
     * A part index of -1 addresses the whole component; any other index asks the component for
     * that part.
     */
    public UsableObject getUsableObject(UOID uoID) {
        GraphicComponent component = graphicScene.getGraphicComponent(uoID);
        if(uoID.getComponentPartIndex() == -1) {
            return component;
        }        
        return component.getUsableObject(uoID);
    }

    public void clearSelectionBar() {
        if(selectionBar != null) {
            selectionBar.clear();
        }
    }

    /**
     * Removes top-level tree nodes whose object belongs to the given component; cut calls it after
     * taking the component out of the scene.
     */
    public void updateSelectionBar(GraphicComponent gc) {        
        if(selectionBar == null) {
            return;
        }
        for(int i=0; i<selectionBar.getRootNode().getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionBar.getRootNode().getChildAt(i);            
            if( ((UsableObject)node.getUserObject()).getGraphicComponent() == gc) {
                selectionBar.removeNode(node);
            }            
        }
    }
    
    /**
     * Prunes tree nodes, at the top level and one level below, whose graphic component is no
     * longer in the scene. After a removal the index is stepped back so the node that moved into
     * the freed slot is checked next. Nodes holding objects that are not graphic components are
     * left in place.
     */
    public void updateSelectionBar() {        
        if(selectionBar == null) {
            return;
        }
        for(int i=0; i<selectionBar.getRootNode().getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionBar.getRootNode().getChildAt(i);            
            UsableObject nodeObject = (UsableObject) node.getUserObject();
            if(nodeObject.isGraphicComponent() && !graphicScene.containsComponent(nodeObject.getGraphicComponent())) {
                selectionBar.removeNode(node);
                i --;
            }
            if(node.getChildCount() > 0) {               
                for(int j=0; j< node.getChildCount(); j++) {
                    DefaultMutableTreeNode node2 = (DefaultMutableTreeNode)node.getChildAt(j);                
                    nodeObject = (UsableObject) node2.getUserObject();
                    if(nodeObject.isGraphicComponent() && !graphicScene.containsComponent(nodeObject.getGraphicComponent())) {
                        selectionBar.removeNode(node2);
                        j --;
                    }
                }
            }
        }
    }    

    /**
     * Choosing a tree node activates the cell holding its component.
     */
    public void selectionOccured(DefaultMutableTreeNode node) {
        UsableObject nodeObject =  (UsableObject)node.getUserObject();
        graphicScene.activateContainerCell(nodeObject.getGraphicComponent());
        refresh();
    }

    /**
     * Toggles visibility and logs it as setVisible with the new value and the object's indices,
     * which replay hands to processOtherEvent; returns the new visibility for the tree icon.
     */
    public boolean iconClicked(DefaultMutableTreeNode node) {
        UsableObject nodeObject =  (UsableObject)node.getUserObject();
        nodeObject.setVisible(!nodeObject.isVisible());
        registerEvent("setVisible", ""+nodeObject.isVisible(), nodeObject);
        refresh();
        return nodeObject.isVisible();
    }

    /**
     * Sets rather than toggles visibility, so dragging across several icons gives them all the
     * same state; the event is logged even when nothing changed.
     */
    public void iconDragged(DefaultMutableTreeNode node, boolean visible) {
        UsableObject nodeObject =  (UsableObject)node.getUserObject();
        if(nodeObject.isVisible() != visible) {
            nodeObject.setVisible(visible);
        }
        registerEvent("setVisible", ""+nodeObject.isVisible(), nodeObject);
    }

    public void clearHighLighting(DefaultMutableTreeNode highlightedNode, boolean selected) {
    }

    /**
     * Tree branch for a macromolecule: the component node with one child for each part that is a
     * UsableObject; other parts get no node.
     */
    private void putMMCNode(MacroMoleculeComponent component) {
        DefaultMutableTreeNode parent = new DefaultMutableTreeNode(component);        
        for(Iterator it = component.getComponentIterator(); it.hasNext();) {
            MoleculeVisualizer molVis = (MoleculeVisualizer) it.next();
            if(molVis instanceof UsableObject) {
                parent.add(new DefaultMutableTreeNode(molVis));
            }
        }
        selectionBar.addSubTreeToParent(parent);
    }

    private void refreshSelectionBar() {
    	if (selectionBar == null) {
    		return;
    	}
        selectionBar.refreshTree();
    }

    /**
     * Resizes the rotation model using the cell's left edge, viewport height minus cell top as
     * vertical origin, and the cell size, the same expression used on press and first drag, and
     * gives the translation model the cell size.
     */
    public void sceneSizeChanged() {        
        rotationModel.setSceneSize(graphicScene.getCellLeft(), graphicScene.getViewportHeight() - graphicScene.getCellTop(), graphicScene.getCellWidth(),graphicScene.getCellHeight());
        translationModel.setSceneSize(graphicScene.getCellWidth(), graphicScene.getCellHeight());
    }

    /**
     * Commands that change what is drawn or how are followed by a new frame rate measurement:
     * hide, show, close, quality and depthcue, ignoring case, and any id ending in DrawType.
     */
    private boolean requiresFrameRateMeasure(Event event) {
        String eventID = event.getEventID();
        if(eventID.equalsIgnoreCase("hide")) {
            return true;
        }
        else if(eventID.equalsIgnoreCase("show")) {
            return true;
        }
        else if(eventID.equalsIgnoreCase("close")) {
            return true;
        }
        else if(eventID.equalsIgnoreCase("quality")) {
            return true;
        }
        else if(eventID.endsWith("DrawType")) {
            return true;
        }
        else if(eventID.equalsIgnoreCase("depthcue")) {
            return true;
        }
        else {
            return false;
        }
    }    

    /**
     * Recording does nothing unless a log is open; a write failure is reported but does not stop
     * the caller.
     */
    private void log(Event event) {
        if(log) {
            try {
                logHandler.record(event);
            } catch (Exception e) {
                handleMyErrors(e, "Error during event log");
            }
        }
    }

    /**
     * Free-form log lines; the handler prefixes them with -- so replay sends them to
     * processOtherEvent.
     */
    private void log(String line) {
        if(log) {
            try {
                logHandler.record(line);
            } catch (Exception e) {
                handleMyErrors(e, "Error during event log");
            }
        }
    }

    /**
     * Writes the monitor type, its element count and, per element, cell index, component index,
     * part id, element type and element index. Replay reads the count in processOtherEvent and the
     * five numbers per element in getComponentElement in this order, so a distance monitor on two
     * atoms logs DistanceMonitor 2 followed by ten numbers.
     */
    private void logMonitor(String type, Monitor monitor) {
        if(!log) {
            return;
        }
        String line = "" + type;
        ComponentElement[] elements = monitor.getSelectedElements();
        line += " " + elements.length;
        for(int i=0; i<elements.length; i++) {
            ComponentElement element = elements[i];
            UOID id = element.getComponent().getId();
            line += " " + id.getCellIndex() + " " + id.getComponentIndex();
            line += " " + element.getComponentPartId() + " " + element.getElementType() + " " + element.getElementIndex();
        }
        log(line);
    }

    /**
     * Writes PharmacophorePoint, the number of feature flags set, their names and the x, y and z
     * position, the layout addPharmacophorePoint parses; a point that is both acceptor and donor
     * logs "PharmacophorePoint 2 Acceptor Donor" before the coordinates.
     */
    private void logPharmacophorePoint(PharmacophorePoint point) {
        if(!log) {
            return;
        }
        String line = "PharmacophorePoint ";
        String types = "";
        int typeCount = 0;
        if(point.isAcceptor()) {
            types += " Acceptor";
            typeCount++;
        }
        if(point.isDonor()) {
            types += " Donor";
            typeCount++;
        }
        if(point.isAnionic()) {
            types += " Anionic";
            typeCount++;
        }
        if(point.isCationic()) {
            types += " Cationic";
            typeCount++;
        }
        if(point.isAromatic()) {
            types += " Aromatic";
            typeCount++;
        }
        if(point.isExcluded()) {
            types += " Excluded";
            typeCount++;
        }
        if(point.isHydrophobic()) {
            types += " Hydrophobic";
            typeCount++;
        }
        line += typeCount;
        line += types;
        float[] coords = new float[3];
        point.getCoordinates(null, coords);
        log(line + " " + coords[0] + " " + coords[1] + " " + coords[2]);
    }

    /**
     * Writes command, value and the object's cell, component and part indices as a -- line, so
     * processOtherEvent can find the object again through getUsableObject.
     */
    public void registerEvent(String command, String value, UsableObject object) {
        UOID id = object.getId();
        log(command + " " + value + " " + id.getCellIndex() + " " + id.getComponentIndex() + " " + id.getComponentPartIndex());
    }

    /**
     * Takes one queued event and executes it, returning false when the queue is empty or the
     * command failed. Animate events rotate the scene and return before logging, so idle rotation
     * never reaches the log. Everything else is logged, then mouse events go to processMouseEvent,
     * events with range 3 to processComponentEvent, image export to saveImage, and the rest are
     * matched as scene commands or set as draw properties.
     */
    public boolean processNextEvent() {
        Event event = getEventFromQueue();
        if(event == null) {
            return false;
        }
        if(event.getEventID().equals("Animate")) {
            graphicScene.rotate(0.0, rotationAngle, 0.0);
            return true;
        }
        log(event);
        if(event.getEventID().startsWith("mouse")) {
            return processMouseEvent(event);
        }
        // Sets only the wait cursor; the branches below end the busy state through
        // finishOperation, directly or through the error handlers.
        startOperation(null);
        // Range 3 events carry the single object they apply to, which processComponentEvent uses.
        if(event.getEventRange() == 3) {
            return processComponentEvent(event);
        }
        if(event.getEventID().equals("ExportImage")) {
            return saveImage(event.getEventValue());
        }
        String eventID = event.getEventID();
        String eventValue = event.getEventValue();
        if(eventID.equalsIgnoreCase("SynchronousMode")) {
            graphicScene.setSynchronousMode(Boolean.valueOf(eventValue));
        }
        else if(eventID.equalsIgnoreCase("Background.Color")) {
            graphicScene.setBackgroundColor(Color.decode(eventValue));
        }
        else if(eventID.equalsIgnoreCase("Background.Transparent")) {
            graphicScene.setTransparentBackground(Boolean.valueOf(eventValue));
        }
        else if(eventID.equalsIgnoreCase("Background.Smooth")) {
            graphicScene.setSmoothBackground(Boolean.valueOf(eventValue));
        }
        else if(eventID.equalsIgnoreCase("Reset")) {
            // View and Active reset only the view, All resets everything, and other values do
            // nothing.
            if(eventValue.equals("View") || eventValue.equals("Active")) {
                graphicScene.resetView();
            }
            else if(eventValue.equals("All")) {
                graphicScene.resetAll();
            }
        }
        else if(eventID.equalsIgnoreCase("Layout")) {
            // Add row and Add column grow the grid by one and Delete row removes a row; any other
            // value, not only a delete-column request, removes a column. A layout failure is
            // reported and returns false.
            try {
                if(eventValue.equalsIgnoreCase("Add row")) {
                    graphicScene.setSceneSize(graphicScene.getRowCount() + 1, graphicScene.getColumnCount());
                }
                else if(eventValue.equalsIgnoreCase("Add column")) {
                    graphicScene.setSceneSize(graphicScene.getRowCount(), graphicScene.getColumnCount() + 1);
                }
                else if(eventValue.equalsIgnoreCase("Delete row")) {
                    graphicScene.setSceneSize(graphicScene.getRowCount() - 1, graphicScene.getColumnCount());
                }
                else {
                    graphicScene.setSceneSize(graphicScene.getRowCount(), graphicScene.getColumnCount() - 1);
                }
            } catch (Exception e) {
                handleMyErrors(e, "Error changing layout");
                return false;
            }
        }
        else if(eventID.equalsIgnoreCase("ShowSurface")) {
            computeSurface(eventValue);
        }
        else if(eventID.equalsIgnoreCase("ShowSecondaryStructure")) {
            showSecondaryStructure(eventValue);
        }
        else {
            // Surface.Palette only updates the chooser here and then continues like any other draw
            // property, whereas Surface.ColorType returns through coloringSurface.
            if(eventID.equals("Surface.Palette")) {
                if(paletteChooser != null) {
                    paletteChooser.setPalette(ColorPaletteUtil.getBuiltInPaletteId(eventValue));
                }
            }
            else if(eventID.equals("Surface.ColorType")) {
                return coloringSurface(null, event);
            }
            try {
                // Colors.* settings first update the shared color tables through setColors and are
                // then also stored as draw properties.
                if(eventID.startsWith("Colors.")) {
                    setColors(eventID, eventValue);
                }
                graphicScene.setDrawProperty(eventID, eventValue, event.getEventRange());
                if(eventID.endsWith(".Color") || eventID.endsWith(".ColorType")) {
                    refreshSelectionBar();
                }
                // Changing any Depthcue.* parameter switches depth cueing on when it was off and
                // mirrors that in the menu bar.
                if(eventID.startsWith("Depthcue.")) {
                    String depthcue = graphicScene.getDrawProperty("Depthcue");
                    if(depthcue == null || depthcue.equalsIgnoreCase("false")) {
                        graphicScene.setDrawProperty("Depthcue", "true");
                        if(menubar != null) {
                            menubar.setDepthcue(true);
                        }
                    }
                }
            } catch (Exception e) {
                handleMyErrors(e, "Error setting draw property: " + eventID + ", " + eventValue);
                return false;
            } catch (OutOfMemoryError e) {
                handleMyErrors(e, MEMORY_ERROR);
                return false;
            }
            if(requiresFrameRateMeasure(event)) {
                graphicScene.measureFrameRate();
            }
        }
        finishOperation();
        return true;
    }

    /**
     * Runs a command against the single object carried by the event: ShowSurface builds a surface
     * for it, which requires a MoleculeVisualizer, Surface.ColorType goes through coloringSurface,
     * and anything else is set as a draw property of that object.
     */
    private boolean processComponentEvent(Event event) {
        try {
            UsableObject component = (UsableObject) event.getComponent();
            if(event.getEventID().equals("ShowSurface")) {
                computeSurface((MoleculeVisualizer) component, event.getEventValue());
            }
            else {
                if(event.getEventID().equals("Surface.ColorType")) {
                    return coloringSurface(component, event);
                }
                component.setDrawProperty(event.getEventID(), event.getEventValue());
            }
            if(event.getEventID().endsWith(".Color") || event.getEventID().endsWith(".ColorType")) {
                refreshSelectionBar();
            }
            if(requiresFrameRateMeasure(event)) {
                graphicScene.measureFrameRate();
            }
            finishOperation();
            return true;
        } catch (Exception e) {
            handleMyErrors(e, "Error caused by setting " + event.getEventID() + ", " + event.getEventValue());
            return false;
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
            return false;
        }
    }

    /**
     * Interprets queued mouse events. Press and drag choose the gesture by testing translation,
     * then zoom, then rotation, so shift with the left button pans and alt with the left button
     * zooms even though the left button alone rotates. Clicks feed the selection and measurement
     * logic, the wheel moves the near clipping plane, and unknown ids return false.
     */
    private boolean processMouseEvent(Event event) {
        if(event.getEventID().equalsIgnoreCase("mouseDragged")) {
            processDrag((MouseEvent) event.getEvent());
            return true;
        }
        if(event.getEventID().equalsIgnoreCase("mousePressed")) {
            MouseEvent me = (MouseEvent) event.getEvent();
            // Antialiasing is switched off at a press when configured, and the menu bar is kept in
            // step.
            if(graphicScene.isAntialiasEnabled() && antialiasDisable) {
                graphicScene.setAntialias(false);
                if(menubar != null) {
                    menubar.setAntialias(false);
                }
            }
            // A press on a label enters STATE_LABEL whatever the current state and selects that
            // label alone in its cell, so the following drags move it.
            id = graphicScene.locateObject(me.getX(), me.getY(), Label.class);
            if(id != null && id.getComponentIndex() != -1) {
                graphicScene.clearSelection(id.getCellIndex());
                state = STATE_LABEL;
                graphicScene.getGraphicComponent(id).select();
            }
            if(translationModel.isTranslationEvent(me)) {
                translationModel.setMousePressEvent(me);
            }
            else if(zoomModel.isZoomEvent(me)) {
                zoomModel.setMousePressEvent(me);
            }
            else if(rotationModel.isRotationPressEvent(me)) {
                // The rotation sphere is resized at each press when there are several cells,
                // because the active cell may have changed, or once if the model was never sized.
                if(graphicScene.getCellCount() > 1 || !rotationModel.isInitialized()) {
                    rotationModel.setSceneSize(graphicScene.getCellLeft(), graphicScene.getViewportHeight() - graphicScene.getCellTop(), graphicScene.getCellWidth(), graphicScene.getCellHeight());
                }
                rotationModel.setMousePressEvent(me);
            }
            // The press point is stored for processDrag, and the first following drag may activate
            // the cell under the cursor.
            possiblePressInInactive = true;
            prevMouseX = me.getX();
            prevMouseY = me.getY();
            return true;
        }
        if(event.getEventID().equalsIgnoreCase("mouseReleased")) {
            // Ends a label drag; a label belonging to a monitor is unselected again while other
            // labels stay selected.
            if(state == STATE_LABEL && graphicScene.getGraphicComponent(id) instanceof Label) {
                if(((Label) graphicScene.getGraphicComponent(id)).getComponent() instanceof Monitor) {
                    graphicScene.getGraphicComponent(id).unSelect();
                }
                id = null;
                state = STATE_NORMAL;
            }
            // Motion mode goes back to the value used outside drags; processDrag sets 2 while
            // dragging.
            graphicScene.setMotionMode(1);
            if(weakeningRotation && rotated) {
                graphicScene.rotateWeakening();
                rotated = false;
            }
            possiblePressInInactive = false;
            return true;
        }
        if(event.getEventID().equalsIgnoreCase("mouseClicked")) {
            MouseEvent me = (MouseEvent) event.getEvent();
            // A popup click opens the menu and returns false without touching the selection.
            if(isPopupTrigger(me)) {
                showPopup(event);
                return false;
            }
            setPreConditions(me);
            if((me.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                processLeftClick(me);
            }
            else if((me.getModifiers() & MouseEvent.BUTTON2_MASK) != 0) {
                processMiddleClick(me);
            }
            if(selectionBar != null) {
                selectionBar.refreshTree();
            }
            return true;
        }
        if(event.getEventID().equalsIgnoreCase("mouseWheelMoved")) {
            MouseWheelEvent mwe = (MouseWheelEvent) event.getEvent();
            // One notch with rotation 1 gives a change of -5, or -1 with Ctrl held. With a toolbar
            // the change goes to its near clip control; otherwise clipValue moves, for example
            // from -60 to -65, and is sent as Clipping.Near.
            int clipChange = -mwe.getWheelRotation();
            if((mwe.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == 0) {
                clipChange *= 5;
            }
            if(toolbar != null) {
                toolbar.setNearClipValue(clipChange);
            }
            else {
                clipValue += clipChange;
                graphicScene.processEvent("Clipping.Near", "" + clipValue);
                refresh();
            }
            return true;
        }
        if(graphicScene.isVerbose()) {
            System.out.println("Unknown mouse event: " + event.getEventID() + ", " + event.getEventValue());
        }
        return false;
    }

    /**
     * Enables or disables one measuring mode. Enabling turns off the toolbar controls, clears the
     * selection of the last clicked cell and resets activeElementIndicator so the next clicks
     * collect fresh elements. Off or a disable returns to STATE_NORMAL; an unknown type changes
     * nothing.
     */
    public void measure(String type, boolean enabled) {
        if(type.equalsIgnoreCase("Off")) {
            state = STATE_NORMAL;
        }
        else if(type.equalsIgnoreCase("Distance")) {
            if(!enabled) {
                state = STATE_NORMAL;
            }
            else {
                state = STATE_MONITOR_DISTANCE;
                if(toolbar != null) {
                    toolbar.controlOff();
                }
                graphicScene.clearSelection(cellIdx);
                activeElementIndicator = false;
            }
        }
        else if(type.equalsIgnoreCase("Angle")) {
            if(!enabled) {
                state = STATE_NORMAL;
            }
            else {
                state = STATE_MONITOR_ANGLE;
                if(toolbar != null) {
                    toolbar.controlOff();
                }
                graphicScene.clearSelection(cellIdx);
                activeElementIndicator = false;
            }
        }
        else if(type.equalsIgnoreCase("Dihedral")) {
            if(!enabled) {
                state = STATE_NORMAL;
            }
            else {
                state = STATE_MONITOR_DIHEDRAL;
                if(toolbar != null) {
                    toolbar.controlOff();
                }
                graphicScene.clearSelection(cellIdx);
                activeElementIndicator = false;
            }
        }
    }

    /**
     * Enabling makes the next object click place a typed pharmacophore point, after the same
     * control and selection reset as measure.
     */
    public void placePharmacophorePoint(boolean enabled) {
        if(!enabled) {
            state = STATE_NORMAL;
            return;
        }
        state = STATE_PHARMACOPHORE_POINT;
        if(toolbar != null) {
            toolbar.controlOff();
        }
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
    }

    /**
     * Enabling makes the next object click place a pharmacophore arrow.
     */
    public void placePharmacophoreArrow(boolean enabled) {
        if(!enabled) {
            state = STATE_NORMAL;
            return;
        }
        state = STATE_PHARMACOPHORE_ARROW;
        if(toolbar != null) {
            toolbar.controlOff();
        }
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
    }

    /**
     * Removes any current PositionMonitor and, when enabled, attaches a new one to the scene's
     * controllable object of that type: Shift gets a global location control, Rotate a global
     * orientation control and Resize a resize control. Disabling only removes the old monitor, and
     * a missing controllable object leaves none.
     */
    public void control(String type, boolean enabled) {
        if(monitor != null && monitor instanceof PositionMonitor) {
            inactivateMonitor();
        }
        if(!enabled) {
            return;
        }
        GraphicComponent controllable = graphicScene.getControllableObject(type);
        if(controllable == null) {
            return;
        }
        if(type.equalsIgnoreCase("Shift")) {
            monitor = new PositionMonitor();
            ((PositionMonitor) monitor).selectItem(controllable);
            ((PositionMonitor) monitor).setControl(new GlobalLocationControl(monitor));
            controllable.associate(monitor);
        }
        else if(type.equalsIgnoreCase("Rotate")) {
            monitor = new PositionMonitor();
            ((PositionMonitor) monitor).selectItem(controllable);
            ((PositionMonitor) monitor).setControl(new GlobalOrientationControl(monitor));
            controllable.associate(monitor);
        }
        else if(type.equalsIgnoreCase("Resize")) {
            monitor = new PositionMonitor();
            ((PositionMonitor) monitor).selectItem(controllable);
            ((PositionMonitor) monitor).setControl(new ResizeControl(monitor));
            controllable.associate(monitor);
        }
        try {
            graphicScene.addComponent(monitor);
        } catch (Exception e) {
            handleMyErrors(e, "Error creating control object");
        }
    }

    /**
     * Read by processLeftClick when an object is clicked in normal mode.
     */
    public void setShowLabelsOnSelection(boolean labelsOnSelection) {
        this.labelsOnSelection = labelsOnSelection;
    }

    /**
     * Activates the cell under the cursor before opening the menu, so menu actions apply to that
     * cell.
     */
    private void showPopup(Event event) {
        if(popup == null) {
            return;
        }
        MouseEvent me = (MouseEvent) event.getEvent();
        cellIdx = graphicScene.locateCell(me.getX(), me.getY());
        if(!graphicScene.isActiveCell(cellIdx)) {
            activeCellIndicator = true;
            graphicScene.setActiveCell(cellIdx);
        }
        popup.show(me.getComponent(), me.getX(), me.getY());
    }

    public void putEventToQueue(Event event) {
        eventQueue.add(event);
    }

    /**
     * processNextEvent treats a null result as an empty queue.
     */
    private Event getEventFromQueue() {
        return (Event) eventQueue.getFirst();
    }

    public int getEventCount() {
        return eventQueue.size();
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * Listener callbacks only queue the event and request a repaint; the handling happens later in
     * processNextEvent, so live input stays in order with commands and replayed log events.
     */
    public void mouseClicked(MouseEvent event) {
        Event e = new Event(event, "mouseClicked", "");
        eventQueue.add(e);
        graphicScene.refresh();
    }

    public void mousePressed(MouseEvent event) {
        Event e = new Event(event, "mousePressed", "");
        eventQueue.add(e);
        graphicScene.refresh();
    }

    public void mouseReleased(MouseEvent event) {
        Event e = new Event(event, "mouseReleased", "");
        eventQueue.add(e);
        graphicScene.refresh();
    }

    public void mouseDragged(MouseEvent event) {
        Event e = new Event(event, "mouseDragged", "");
        eventQueue.add(e);
        graphicScene.refresh();
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseWheelMoved(MouseWheelEvent event) {
        Event e = new Event(event, "mouseWheelMoved", "");
        eventQueue.add(e);
        graphicScene.refresh();
    }

    /**
     * Works out what a click hit before the click handlers run. A left click on the indicator of
     * the current PositionMonitor toggles it between global and local control and sets
     * pickPositionMonitor so processLeftClick ignores that click. Otherwise the object under the
     * cursor is located: empty space sets pickCell and pickActive, a component clears pickCell and
     * sets activeElementIndicator.
     */
    private void setPreConditions(MouseEvent event) {
        boolean indicatorPicked = false;
        if(state == STATE_NORMAL && monitor != null && monitor instanceof PositionMonitor) {
            // The monitor is picked with y counted from the bottom of the scene, hence height
            // minus the mouse y.
            indicatorPicked = ((PositionMonitor) monitor).locateObject(event.getX(), graphicScene.getHeight() - event.getY())
                    == ((PositionMonitor) monitor).pickedIndicator();
        }
        if(indicatorPicked && (event.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
            // toggle between global and local control of the picked position monitor
            PositionMonitor positionMonitor = (PositionMonitor) monitor;
            Control control = positionMonitor.getControl();
            if(control instanceof GlobalLocationControl) {
                positionMonitor.setControl(new LocalLocationControl(monitor));
            }
            else if(control instanceof LocalLocationControl) {
                positionMonitor.setControl(new GlobalLocationControl(monitor));
            }
            else if(control instanceof GlobalOrientationControl) {
                positionMonitor.setControl(new LocalOrientationControl(monitor));
            }
            else if(control instanceof LocalOrientationControl) {
                positionMonitor.setControl(new GlobalOrientationControl(monitor));
            }
            pickCell = false;
            pickPositionMonitor = true;
            return;
        }
        id = graphicScene.locateObject(event.getX(), event.getY());
        cellIdx = id.getCellIndex();
        if(id.getComponentIndex() == -1) {
            if(!activeElementIndicator) {
                // On empty space an already set activeElementIndicator is kept; otherwise the
                // scene is asked whether any element is selected.
                activeElementIndicator = graphicScene.hasSelectedComponentElement();
            }
            pickCell = true;
            pickActive = graphicScene.isActiveCell(cellIdx);
        }
        else {
            pickCell = false;
            activeElementIndicator = true;
        }
    }

    /**
     * Left-click state machine driven by state and the flags from setPreConditions. In normal mode
     * a click on empty space activates an inactive cell, deactivates the active cell when nothing
     * is selected and more than one cell exists, or clears the selection unless Shift or Ctrl is
     * held. A click on an object starts label editing on double click, may add a label, then
     * extends, toggles or replaces the selection for Shift, Ctrl or neither. Other modes use the
     * click to build a monitor or marker.
     */
    private void processLeftClick(MouseEvent event) {
        if(state == STATE_NORMAL && pickCell && !pickActive) {
            activeCellIndicator = true;
            graphicScene.setActiveCell(cellIdx);
        }
        else if(state == STATE_NORMAL && pickCell && pickActive && !activeElementIndicator) {
            if(graphicScene.getCellCount() > 1) {
                activeCellIndicator = false;
                graphicScene.deactivateActiveCell();
            }
        }
        else if(state == STATE_NORMAL && pickCell && pickActive && activeElementIndicator) {
            // Shift or Ctrl keeps the selection so the next clicks can add to it.
            if((event.getModifiers() & MouseEvent.SHIFT_MASK) == 0 && (event.getModifiers() & MouseEvent.CTRL_MASK) == 0) {
                graphicScene.clearSelection(cellIdx);
                activeElementIndicator = false;
            }
            inactivateMonitor();
        }
        else if(state == STATE_NORMAL && !pickCell) {
            // The click was already used by the indicator toggle in setPreConditions.
            if(pickPositionMonitor) {
                pickPositionMonitor = false;
                return;
            }
            inactivateMonitor();
            // A double click on a label starts editing it; keyPressed then edits that label, held
            // in monitor.
            if(event.getClickCount() == 2) {
                if(graphicScene.getGraphicComponent(id) instanceof Label) {
                    state = STATE_EDIT_LABEL;
                    labelText = null;
                    monitor = (Label) graphicScene.getGraphicComponent(id);
                }
                return;
            }
            // With labelsOnSelection on, a plain object click also adds a label for the clicked
            // element, except while a PositionMonitor is active or when the object is itself a
            // label.
            if(labelsOnSelection && !(monitor instanceof PositionMonitor) && !(graphicScene.getGraphicComponent(id) instanceof Label)) {
                Label label = new Label();
                label.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
                label.setRelativeXCoordinate(graphicScene.getCellLeft());
                label.setRelativeYCoordinate(graphicScene.getCellButtom());
                try {
                    graphicScene.addComponent(label);
                } catch (Exception e) {
                    handleMyErrors(e, LABEL_ERROR);
                }
                graphicScene.getGraphicComponent(id).associate(label);
            }
            if((event.getModifiers() & MouseEvent.SHIFT_MASK) != 0) {
                graphicScene.extendSelection(id);
            }
            else if((event.getModifiers() & MouseEvent.CTRL_MASK) != 0) {
                graphicScene.invertSelection(id);
            }
            else {
                graphicScene.exclusiveSelection(id);
            }
            // A dihedral monitor that becomes selected is kept in monitor so a Ctrl drag can turn
            // it in processDrag.
            if(graphicScene.componentBecameSelected(id.getCellIndex()) && graphicScene.getGraphicComponent(id) instanceof DihedralMonitor) {
                monitor = (DihedralMonitor) graphicScene.getGraphicComponent(id);
            }
        }
        else if(state != STATE_NORMAL && pickCell && !pickActive) {
            // In a measuring or marker mode a click into an inactive cell only activates it and
            // clears its selection; no element is taken.
            graphicScene.clearSelection(cellIdx);
            activeCellIndicator = true;
            graphicScene.setActiveCell(cellIdx);
        }
        else if(state == STATE_MONITOR_DISTANCE && !pickCell) {
            // Each click adds the picked element; a new DistanceMonitor starts when none is
            // pending or the previous one is full. Once full it is added to the scene with its
            // label and logged for replay, the selection is cleared, the measurement taken, and
            // the handler returns to normal mode with the toolbar button released. Nothing happens
            // while no cell is marked active.
            if(activeCellIndicator) {
                if(monitor == null || monitor.isFull()) {
                    monitor = new DistanceMonitor();
                }
                monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
                graphicScene.getGraphicComponent(id).associate(monitor);
                graphicScene.extendSelection(id);
                if(monitor.isFull()) {
                    try {
                        graphicScene.addComponent(monitor);
                        attachLabel();
                        logMonitor("DistanceMonitor", monitor);
                    } catch (Exception e) {
                        handleMyErrors(e, "Error creating monitor object");
                    }
                    graphicScene.clearSelection(cellIdx);
                    ((DistanceMonitor) monitor).measurement();
                    state = STATE_NORMAL;
                    if(toolbar != null) {
                        toolbar.measureOff();
                    }
                }
            }
        }
        else if(state == STATE_MONITOR_ANGLE && !pickCell) {
            // Same flow as the distance case, building an AngleMonitor.
            if(activeCellIndicator) {
                if(monitor == null || monitor.isFull()) {
                    monitor = new AngleMonitor();
                }
                monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
                graphicScene.getGraphicComponent(id).associate(monitor);
                graphicScene.extendSelection(id);
                if(monitor.isFull()) {
                    try {
                        graphicScene.addComponent(monitor);
                        attachLabel();
                        logMonitor("AngleMonitor", monitor);
                    } catch (Exception e) {
                        handleMyErrors(e, "Error creating monitor object");
                    }
                    graphicScene.clearSelection(cellIdx);
                    ((AngleMonitor) monitor).measurement();
                    state = STATE_NORMAL;
                    if(toolbar != null) {
                        toolbar.measureOff();
                    }
                }
            }
        }
        else if(state == STATE_MONITOR_DIHEDRAL && !pickCell) {
            // Same flow as the distance case, building a DihedralMonitor.
            if(activeCellIndicator) {
                if(monitor == null || monitor.isFull()) {
                    monitor = new DihedralMonitor();
                }
                monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
                graphicScene.getGraphicComponent(id).associate(monitor);
                graphicScene.extendSelection(id);
                if(monitor.isFull()) {
                    try {
                        graphicScene.addComponent(monitor);
                        attachLabel();
                        logMonitor("DihedralMonitor", monitor);
                    } catch (Exception e) {
                        handleMyErrors(e, "Error creating monitor object");
                    }
                    graphicScene.clearSelection(cellIdx);
                    ((DihedralMonitor) monitor).measurement();
                    state = STATE_NORMAL;
                    if(toolbar != null) {
                        toolbar.measureOff();
                    }
                }
            }
        }
        else if(state == STATE_PHARMACOPHORE_POINT && !pickCell) {
            // Places one point on the clicked element, typed from the atom property: an atom of a
            // polymer part makes it excluded, type 6 hydrophobic, 7 donor, 8 acceptor, and any
            // other type sets no flag. Inside a macromolecule only elements of type 2 are looked
            // up; otherwise the type stays 0. The point is logged before being added, then put at
            // the tree root, and one click ends the mode.
            if(activeCellIndicator) {
                ComponentElement element = graphicScene.getGraphicComponent(id).getComponentElement();
                PharmacophorePoint point = new PharmacophorePoint(element);
                MoleculeIterators.AtomPropertyInterface atomProperty = null;
                boolean polymerAtom = false;
                if(element.getComponent() instanceof MoleculeComponent) {
                    atomProperty = ((MoleculeComponent) element.getComponent()).getAtomProperty();
                }
                else if(element.getComponent() instanceof MacroMoleculeComponent) {
                    MoleculeVisualizer molVis = ((MacroMoleculeComponent) element.getComponent()).getComponent(element.getComponentPartId());
                    if(molVis instanceof MoleculeComponent && element.getElementType() == 2) {
                        atomProperty = ((MoleculeComponent) molVis).getAtomProperty();
                    }
                    else if(molVis instanceof PolymerVisualizer && element.getElementType() == 2) {
                        atomProperty = ((PolymerVisualizer) molVis).getAtomProperty();
                        polymerAtom = true;
                    }
                }
                int atomType = 0;
                if(atomProperty != null) {
                    atomType = atomProperty.getType(element.getElementIndex());
                }
                if(polymerAtom) {
                    point.setExcluded(true);
                }
                else if(atomType == 6) {
                    point.setHydrophobic(true);
                }
                else if(atomType == 7) {
                    point.setDonor(true);
                }
                else if(atomType == 8) {
                    point.setAcceptor(true);
                }
                try {
                    logPharmacophorePoint(point);
                    graphicScene.addComponent(point);
                } catch (Exception e) {
                    handleMyErrors(e, "Error creating pharmacophore point");
                }
                if(selectionBar != null) {
                    selectionBar.addObject(selectionBar.getRootNode(), point, true);
                }
                state = STATE_NORMAL;
                if(toolbar != null) {
                    toolbar.measureOff();
                }
            }
        }
        else if(state == STATE_PHARMACOPHORE_ARROW && !pickCell) {
            // Adds one arrow at the clicked element and returns to normal mode; arrows are not
            // logged.
            if(activeCellIndicator) {
                ComponentElement element = graphicScene.getGraphicComponent(id).getComponentElement();
                PharmacophoreArrow arrow = new PharmacophoreArrow(element);
                try {
                    graphicScene.addComponent(arrow);
                } catch (Exception e) {
                    handleMyErrors(e, "Error creating pharmacophore arrow");
                }
                if(selectionBar != null) {
                    selectionBar.addObject(selectionBar.getRootNode(), arrow, true);
                }
                state = STATE_NORMAL;
                if(toolbar != null) {
                    toolbar.measureOff();
                }
            }
        }
        else if(state == STATE_LABEL) {
            // During a label drag a click keeps the label selected.
            graphicScene.getGraphicComponent(id).select();
        }
    }

    /**
     * Creates the text label for the current monitor: the monitor is selected only while the label
     * binds to it and is unselected before the label enters the scene. The monitor is associated
     * with the label, and a measurement monitor also keeps it through setLabel.
     */
    private void attachLabel() throws Exception {
        Label label = new Label();
        monitor.select();
        label.selectItem(monitor);
        label.setRelativeXCoordinate(graphicScene.getCellLeft());
        label.setRelativeYCoordinate(graphicScene.getCellButtom());
        monitor.unSelect();
        graphicScene.addComponent(label);
        monitor.associate(label);
        if(monitor instanceof MeasurementMonitor) {
            ((MeasurementMonitor) monitor).setLabel(label);
        }
    }

    /**
     * Only a PositionMonitor is dismissed: it leaves the scene, the toolbar controls turn off and
     * monitor is cleared; measurement monitors and edited labels stay referenced.
     */
    void inactivateMonitor() {
        if(monitor == null) {
            return;
        }
        if(monitor instanceof PositionMonitor) {
            graphicScene.removeComponent(monitor);
            if(toolbar != null) {
                toolbar.controlOff();
            }
            monitor = null;
        }
    }

    /**
     * A middle click on an object makes it the transformation centre and moves an
     * orientation-control PositionMonitor to that centre; clicks on empty space do nothing.
     */
    private void processMiddleClick(MouseEvent event) {
        if(!pickCell) {
            graphicScene.setTransformationCenter(id);
            if(monitor != null && monitor instanceof PositionMonitor) {
                Control control = ((PositionMonitor) monitor).getControl();
                if(control instanceof LocalOrientationControl) {
                    ((PositionMonitor) monitor).setPosition(graphicScene.getTransformationCenter());
                }
                else if(control instanceof GlobalOrientationControl) {
                    ((PositionMonitor) monitor).setPosition(graphicScene.getTransformationCenter());
                }
            }
        }
    }

    /**
     * Handles one drag step. The first step after a press activates the cell under the cursor if
     * needed and resizes the rotation sphere. Then, in priority order, a label drag moves the
     * label, Ctrl with Shift on a PositionMonitor sends the vertical step and Ctrl alone both
     * steps, Ctrl on a picked dihedral monitor turns it, and otherwise the translation, zoom or
     * rotation model takes the event. The previous position is updated on every path.
     */
    private void processDrag(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        graphicScene.setMotionMode(2);
        if(possiblePressInInactive) {
            cellIdx = graphicScene.locateCell(event.getX(), event.getY());
            if(!graphicScene.isActiveCell(cellIdx)) {
                activeCellIndicator = true;
                graphicScene.setActiveCell(cellIdx);
                rotationModel.setSceneSize(graphicScene.getCellLeft(), graphicScene.getViewportHeight() - graphicScene.getCellTop(), graphicScene.getCellWidth(), graphicScene.getCellHeight());
                if(selectionBar != null) {
                    selectionBar.refreshTree();
                }
            }
            possiblePressInInactive = false;
        }
        // idy is the vertical step with y pointing up: a move from y 100 to y 90 gives dy -10 and
        // idy 10.
        int dx = x - prevMouseX;
        int dy = y - prevMouseY;
        int idy = prevMouseY - y;
        if(state == STATE_LABEL) {
            ((Label) graphicScene.getGraphicComponent(id)).shift(dx, idy);
            prevMouseX = x;
            prevMouseY = y;
            return;
        }
        if(monitor != null) {
            if(monitor instanceof PositionMonitor) {
                if((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 && (event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
                    ((PositionMonitor) monitor).control(dy);
                    prevMouseX = x;
                    prevMouseY = y;
                    return;
                }
                if((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                    ((PositionMonitor) monitor).control(dx, idy);
                    prevMouseX = x;
                    prevMouseY = y;
                    return;
                }
            }
            else if(monitor instanceof DihedralMonitor && (event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
                ((DihedralMonitor) monitor).control(dy);
                prevMouseX = x;
                prevMouseY = y;
                return;
            }
        }
        if(translationModel.isTranslationEvent(event)) {
            double[] shift = translationModel.translate(event);
            graphicScene.shift(shift[0], shift[1]);
        }
        else if(zoomModel.isZoomEvent(event)) {
            graphicScene.zoom(zoomModel.zoom(event));
        }
        else if(rotationModel.isRotationDragEvent(event)) {
            double[] rotation = rotationModel.rotate(event);
            graphicScene.rotate(rotation[0], rotation[1], rotation[2]);
            // Records that a rotation happened so the release can start the weakening rotation.
            rotated = true;
        }
        prevMouseX = x;
        prevMouseY = y;
    }

    /**
     * Escape stops a running log replay in any state. In STATE_EDIT_LABEL the label in monitor is
     * edited key by key: a label without text first gets its selected item's description, and the
     * text before the first key is saved in labelText. Escape restores that text and Enter keeps
     * the edit, both leaving edit mode; Backspace deletes the last character, the Down key adds a
     * line break, and other keys append their character.
     */
    public void keyPressed(KeyEvent event) {
        if(logHandler != null && logHandler.logProcessorThread != null && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            stopAnimation();
        }
        if(state != STATE_EDIT_LABEL) {
            return;
        }
        Label label = (Label) monitor;
        String text = label.getText();
        if(text == null) {
            label.setText(label.getSelectedItem().getDescription());
            text = label.getText();
        }
        if(labelText == null) {
            labelText = "" + text;
        }
        if(event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if(labelText != null) {
                label.setText(labelText);
            }
            monitor = null;
            state = STATE_NORMAL;
            refresh();
            return;
        }
        if(event.getKeyCode() == KeyEvent.VK_ENTER) {
            monitor = null;
            state = STATE_NORMAL;
            return;
        }
        if(event.getKeyCode() == KeyEvent.VK_BACK_SPACE && text.length() > 0) {
            label.setText(text.substring(0, text.length() - 1));
        }
        else if(event.getKeyCode() == KeyEvent.VK_DOWN) {
            label.setText(text + "\n");
        }
        else {
            label.setText(text + event.getKeyChar());
        }
        refresh();
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * With popupTrigger 2 a right-button click opens the popup; with any other value a left double
     * click does.
     */
    public boolean isPopupTrigger(MouseEvent event) {
        if(popupTrigger == 2) {
            return (event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0;
        }
        return (event.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 && event.getClickCount() == 2;
    }

    public void dragEnter(DropTargetDragEvent event) {
    }

    public void dragOver(DropTargetDragEvent event) {
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    /**
     * Accepts every drop with the source's actions, converts the transferable through
     * ClipboardHandler and pastes the result as a clipboard paste would; an object that cannot be
     * converted raises an error dialog.
     */
    public void drop(DropTargetDropEvent event) {
        event.acceptDrop(event.getSourceActions());
        Object obj = ClipboardHandler.getObjectFromTransferable(event.getTransferable());
        if(obj != null) {
            paste(obj);
        }
        else {
            handleMyErrors("Cannot import molecule from this object.", "Drop error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void dragExit(DropTargetEvent event) {
    }

    /**
     * Hands a drag started on the tree to the tree itself, with this handler as the drag-source
     * listener.
     */
    public void dragGestureRecognized(DragGestureEvent event) {
        if(selectionBar != null) {
            selectionBar.drag(dragSource, event, this);
        }
    }

    public void dragEnter(DragSourceDragEvent event) {
    }

    public void dragOver(DragSourceDragEvent event) {
    }

    public void dropActionChanged(DragSourceDragEvent event) {
    }

    public void dragDropEnd(DragSourceDropEvent event) {
    }

    public void dragExit(DragSourceEvent event) {
    }

    /**
     * Clears the scene and all settings, then replays the built-in AnimationDemo log repeatedly
     * until stopAnimation sets the terminate flag. The flag is cleared first so an earlier stop
     * does not end the new replay at once.
     */
    public void startAnimation() {
        try {
            logHandler.processTerminateRequired = false;
            graphicScene.removeAllComponents();
            graphicScene.resetSettings();
            graphicScene.resetView();
            processLog(new AnimationDemo().getInputStream(), true);
        } catch (Exception e) {
            handleMyErrors(e, LOG_ERROR);
        }
    }

    /**
     * Only sets the flag; the replay thread checks it before each line and in its repeat loop, so
     * the current line finishes first.
     */
    public void stopAnimation() {
        System.out.println("TERMINATE LOG PROCESSING");
        System.out.println("Terminate at " + Calendar.getInstance().getTime());
        logHandler.processTerminateRequired = true;
    }

    /**
     * Between replay rounds removes secondary structure and surfaces from the active cell and
     * prunes the tree, leaving the molecules loaded; an absent active cell is caught and printed.
     */
    private void deleteAllButMolecules() {
        try {
            graphicScene.getActiveCell().removeComponent(SecondaryStructureComponent.class);
            graphicScene.getActiveCell().removeComponent(MolecularSurfaceComponent.class);
            updateSelectionBar();
        } catch (NullPointerException e) {
            System.out.println("The given cell cannot be accessed (" + e.getMessage() + ")");
        }
    }

    /**
     * Starts or stops the RotationModel animation thread, whose steps queue Animate events that
     * processNextEvent turns into rotations by rotationAngle. rotationModel must be a
     * RotationModel here; another RotationInterface installed through setRotationModel makes the
     * cast throw ClassCastException.
     */
    public void idleRotation(boolean enabled) {
        if(enabled) {
            ((RotationModel) rotationModel).start();
            ((RotationModel) rotationModel).run();
            ((RotationModel) rotationModel).setAnimationHandler(this);
        }
        else {
            ((RotationModel) rotationModel).stop();
        }
    }

    /**
     * Captures the on-screen image as PNG at the scene's current size. The export is queued as an
     * ExportImage event and written when processNextEvent reaches it.
     */
    public void exportImage(String fileName) {
        imageWidth = graphicScene.getWidth();
        imageHeight = graphicScene.getHeight();
        imageFormat = "png";
        screenShot = true;
        putEventToQueue(new Event("ExportImage", fileName));
        refresh();
    }

    /**
     * On-screen capture at the scene's size in the given format.
     */
    public void exportImage(String fileName, String imageFormat) {
        imageWidth = graphicScene.getWidth();
        imageHeight = graphicScene.getHeight();
        this.imageFormat = imageFormat;
        screenShot = true;
        putEventToQueue(new Event("ExportImage", fileName));
        refresh();
    }

    /**
     * Off-screen render at any size; the format is lowercased so the comparisons in saveImage and
     * convert match.
     */
    public void exportImage(String fileName, int imageWidth, int imageHeight, String format) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        imageFormat = format.toLowerCase();
        screenShot = false;
        putEventToQueue(new Event("ExportImage", fileName));
        refresh();
    }

    /**
     * Writes the image for a queued export. On-screen export takes the scene's buffered image;
     * off-screen export has the scene render into a TGA writer's buffer, where a result of -1
     * leads to the no-cell message, 0 to closing and converting, and anything else to an export
     * error message.
     */
    private boolean saveImage(String fileName) {
        startOperation("Exporting image...");
        // The extension is appended unless the name already ends with it in lower or upper case:
        // out with png becomes out.png, while out.PNG stays as is.
        if(!fileName.endsWith("." + imageFormat) && !fileName.endsWith("." + imageFormat.toUpperCase())) {
            fileName = fileName + "." + imageFormat;
        }
        try {
            if(graphicScene.isVerbose()) {
                System.out.println("Image size: " + imageWidth + " x " + imageHeight);
                System.out.println("Writing image " + fileName);
            }
            File file = new File(fileName);
            int separatorIdx = fileName.lastIndexOf(File.separatorChar);
            // Parent directories are created when the name has a separator after its first
            // character.
            if(separatorIdx > 0) {
                new File(fileName.substring(0, separatorIdx)).mkdirs();
            }
            if(screenShot) {
                File pngFile;
                if(imageFormat.equals("png")) {
                    pngFile = file;
                }
                else {
                    pngFile = new File(fileName + ".png");
                }
                BufferedImage image = graphicScene.getBufferedImage();
                ImageIO.write(image, "png", file);
                if(!imageFormat.equals("png")) {
                    convert(image, imageFormat, file);
                    pngFile.delete();
                }
            }
            else {
                File tgaFile;
                if(imageFormat.equals("tga")) {
                    tgaFile = file;
                }
                else {
                    // For formats other than TGA the raw image goes to a temporary file named
                    // after the target and deleted on exit; convert then writes the final file
                    // from the same buffer.
                    tgaFile = File.createTempFile(fileName.substring(separatorIdx + 1), ".tga");
                    tgaFile.deleteOnExit();
                }
                TGAWriter writer = new TGAWriter();
                writer.open(tgaFile, imageWidth, imageHeight, false);
                ByteBuffer imageData = writer.getImageData();
                switch(graphicScene.createImage(imageData, imageWidth, imageHeight)) {
                    case -1:
                        JOptionPane.showMessageDialog(null, "Please select a cell to export an image from.");
                        break;
                    case 0:
                        if(writer != null) {
                            writer.close();
                        }
                        if(!imageFormat.equals("tga")) {
                            convert(getBufferedImage(imageData, imageWidth, imageHeight), imageFormat, file);
                        }
                        break;
                    default:
                        JOptionPane.showMessageDialog(null, "An error occured during export.");
                        break;
                }
            }
            finishOperation();
            return true;
        } catch (Exception e) {
            handleMyErrors(e, "Error during image export");
            return false;
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
            return false;
        }
    }

    /**
     * Turns the TGA buffer into an ARGB image with its rows flipped. For width 2 and height 2,
     * rowLength is 6 and rowStart begins at 12, so the first output row is read from bytes 6 to 11
     * and the second from bytes 0 to 5; every pixel gets alpha 0xff.
     */
    private BufferedImage getBufferedImage(ByteBuffer buffer, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[width * height];
        int rowStart = width * height * 3;
        int pixelIdx = 0;
        int rowLength = width * 3;
        // the buffer holds BGR rows from bottom to top
        for(int row = 0; row < height; row++) {
            rowStart -= rowLength;
            int pos = rowStart;
            for(int col = 0; col < width; col++) {
                byte blue = buffer.get(pos++);
                byte green = buffer.get(pos++);
                byte red = buffer.get(pos++);
                pixels[pixelIdx++] = 0xff000000 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
            }
        }
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    /**
     * The branch is chosen by the imageFormat field, not by the format argument, which only
     * reaches ImageIO on the PNG path. bmp, jpeg and jpg use the project's exporters, JPEG at
     * quality 100; any other format writes nothing.
     */
    public void convert(BufferedImage image, String format, File file) {
        try {
            if(imageFormat.equals("png")) {
                ImageIO.write(image, format, file);
                return;
            }
            byte[] bytes = null;
            if(imageFormat.equals("bmp")) {
                bytes = new MsbmpExport().doExportImage(image, null);
            }
            else if(imageFormat.equals("jpeg") || imageFormat.equals("jpg")) {
                JpegExport export = new JpegExport();
                export.qualityValue = 100;
                bytes = export.doExportImage(image, null);
            }
            if(bytes == null) {
                return;
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            handleMyErrors(e, "Error during image conversion");
        } catch (OutOfMemoryError e) {
            handleMyErrors(e, MEMORY_ERROR);
        }
    }

    /**
     * Seeds each options group with fixed defaults for ligands, proteins, water and ions, the
     * scene's current background state, the default component colors, this handler's control
     * settings and fixed surface and secondary structure defaults.
     */
    public void initOptions(MSpaceOptions options) {
        options.ligandOptions.init(0.4, 0.1, 0.3, 2.0, 100, 50, true, false, false);
        options.proteinOptions.init(0.4, 0.1, 0.15, 2.0, 100, 50, true, false, false);
        options.waterOptions.init(0.4f, 0.1, 0.15, 0.5, 100, 50, true, false, false);
        options.ionOptions.init(0.4, 0.0, 0.0, 2.0, 0, 0, false, false, false);
        options.colorOptions.init(graphicScene.getBackgroundColor(), graphicScene.isTransparentBackgroundEnabled(),
                graphicScene.isSmoothBackgroundEnabled(), MoleculeComponent.DEFAULT_COLOR,
                PolymerVisualizer.DEFAULT_COLOR, WaterVisualizer.DEFAULT_COLOR, IonVisualizer.DEFAULT_COLOR,
                SurfaceComponent.DEFAULT_COLOR, Colors.helixColor, Colors.sheetColor, Colors.turnColor,
                Colors.coilColor, true);
        options.controlOptions.init(1, zoomModel.invertZoom, false, weakeningRotation, antialiasDisable, rotationAngle);
        options.surfaceOptions.init(true, false, 1.4f, 0.55f);
        options.secondaryOptions.init(1.2f, 0.3f, 2.5f, 3.8f, true, 1.2f, 0.4f, 3.8f, true, 0.3f, 0.3f, true, 6);
    }

    /**
     * Applies every options group; each helper sends only values whose changed flag is set, as
     * scene events keyed by property name, and the scene is refreshed once at the end.
     */
    public void setOptions() {
        setOptions(options.ligandOptions, "Ligand");
        setOptions(options.proteinOptions, "MacroMolecule");
        setOptions(options.waterOptions, "Water");
        setOptions(options.ionOptions, "Ion");
        setOptions(options.colorOptions);
        setOptions(options.controlOptions);
        setOptions(options.surfaceOptions);
        setOptions(options.secondaryOptions);
        refresh();
    }

    /**
     * Surface settings go to the scene as Surface.* events, which later surfaces pick up in
     * computeSurfaceT.
     */
    private void setOptions(JMSpaceOptionsDialog.SurfaceOptions surfaceOptions) {
        if(surfaceOptions.probeRadiusChanged()) {
            graphicScene.processEvent("Surface.ProbeRadius", "" + surfaceOptions.getProbeRadius());
        }
        if(surfaceOptions.simplificationChanged()) {
            graphicScene.processEvent("Surface.Simplification", "" + surfaceOptions.getSimplificationEnabled());
        }
        if(surfaceOptions.autoResolutionChanged()) {
            graphicScene.processEvent("Surface.AutoResolution", "" + surfaceOptions.getAutoResolutionEnabled());
        }
        if(surfaceOptions.gridSizeChanged()) {
            graphicScene.processEvent("Surface.Resolution", "" + surfaceOptions.getGridSize());
        }
    }

    /**
     * Control settings go to this handler's models and fields rather than to the scene, except
     * DrawSphere.
     */
    private void setOptions(JMSpaceOptionsDialog.ControlOptions controlOptions) {
        if(controlOptions.rotationControlChanged()) {
            rotationModel.setRotationEvent(controlOptions.getRotationControl());
        }
        if(controlOptions.zoomControlChanged()) {
            zoomModel.setZoomEvent(controlOptions.getZoomControl());
        }
        if(controlOptions.popupControlChanged()) {
            popupTrigger = controlOptions.getPopupControl();
        }
        if(controlOptions.translationControlChanged()) {
            translationModel.setTranslationEvent(controlOptions.getTranslationControl());
        }
        if(controlOptions.invertZoomChanged()) {
            zoomModel.setInvertZoom(controlOptions.getInvertZoom());
        }
        if(controlOptions.drawSphereChanged()) {
            graphicScene.processEvent("DrawSphere", "" + controlOptions.getDrawSphere());
        }
        if(controlOptions.weakeningRotationChanged()) {
            setWeakeningRotation(controlOptions.getWeakeningRotation());
        }
        if(controlOptions.antialiasDisableChanged()) {
            setAntialiasDisable(controlOptions.getAntialiasDisable());
        }
        if(controlOptions.rotationAngleChanged()) {
            rotationAngle = controlOptions.getRotationAngle();
        }
    }

    /**
     * Updates the shared color tables from a Colors.* property. The prefix is 7 characters long,
     * so Colors.CPK.N gives CPK.N and the element N. Residue settings switch the residue coloring
     * flag by the value Setor or Default; helix, sheet, turn and coil have their own tables, and
     * unknown names are printed.
     */
    private void setColors(String property, String value) {
        if(!property.startsWith("Colors.")) {
            return;
        }
        String colorName = property.substring(7);
        if(colorName.startsWith("CPK.")) {
            String element = colorName.substring(4);
            if(element.equals("H")) {
                setColor(Colors.hColor, Color.decode(value));
            }
            if(element.equals("C")) {
                setColor(Colors.cColor, Color.decode(value));
            }
            if(element.equals("N")) {
                setColor(Colors.nColor, Color.decode(value));
            }
            if(element.equals("O")) {
                setColor(Colors.oColor, Color.decode(value));
            }
            if(element.equals("S")) {
                setColor(Colors.sColor, Color.decode(value));
            }
            if(element.equals("P")) {
                setColor(Colors.pColor, Color.decode(value));
            }
            if(element.equals("Unk")) {
                setColor(Colors.unknownAtom, Color.decode(value));
            }
            if(element.equals("Sel")) {
                setColor(Colors.selected, Color.decode(value));
            }
        }
        else if(colorName.startsWith("Residue")) {
            if(value.equals("Setor")) {
                Colors.setorColors = true;
            }
            else if(value.equals("Default")) {
                Colors.setorColors = false;
            }
        }
        else if(colorName.equals("HelixColor")) {
            setColor(Colors.helixColor, Color.decode(value));
        }
        else if(colorName.equals("SheetColor")) {
            setColor(Colors.sheetColor, Color.decode(value));
        }
        else if(colorName.equals("TurnColor")) {
            setColor(Colors.turnColor, Color.decode(value));
        }
        else if(colorName.equals("CoilColor")) {
            setColor(Colors.coilColor, Color.decode(value));
        }
        else {
            System.out.println("Unknown Color setting: " + colorName + ", " + value);
        }
    }

    /**
     * Turns changed color options into scene events carrying hex strings; the CPK flag sends all
     * six element colors together, and non-default residue colors are sent as Setor.
     */
    private void setOptions(JMSpaceOptionsDialog.ColorOptions colorOptions) {
        if(colorOptions.backgroundColorChanged()) {
            graphicScene.processEvent("Background.Color", Colors.toHexString(colorOptions.getBackgroudColor()));
        }
        if(colorOptions.backgroundTransparencyChanged()) {
            graphicScene.processEvent("Background.Transparent", "" + colorOptions.getBackgroudTransparency());
        }
        if(colorOptions.smoothBackgroundChanged()) {
            graphicScene.processEvent("Background.Smooth", "" + colorOptions.getSmoothBackgroud());
        }
        if(colorOptions.ligandColorChanged()) {
            graphicScene.processEvent("Ligand.Color", Colors.toHexString(colorOptions.getLigandColor()));
        }
        if(colorOptions.proteinColorChanged()) {
            graphicScene.processEvent("MacroMolecule.Color", Colors.toHexString(colorOptions.getProteinColor()));
        }
        if(colorOptions.waterColorChanged()) {
            graphicScene.processEvent("Water.Color", Colors.toHexString(colorOptions.getWaterColor()));
        }
        if(colorOptions.ionColorChanged()) {
            graphicScene.processEvent("Ion.Color", Colors.toHexString(colorOptions.getIonColor()));
        }
        if(colorOptions.surfaceColorChanged()) {
            graphicScene.processEvent("Surface.Color", Colors.toHexString(colorOptions.getSurfaceColor()));
        }
        if(colorOptions.cpkChanged()) {
            graphicScene.processEvent("Colors.CPK.H", Colors.toHexString(colorOptions.getHColor()));
            graphicScene.processEvent("Colors.CPK.C", Colors.toHexString(colorOptions.getCColor()));
            graphicScene.processEvent("Colors.CPK.N", Colors.toHexString(colorOptions.getNColor()));
            graphicScene.processEvent("Colors.CPK.O", Colors.toHexString(colorOptions.getOColor()));
            graphicScene.processEvent("Colors.CPK.S", Colors.toHexString(colorOptions.getSColor()));
            graphicScene.processEvent("Colors.CPK.P", Colors.toHexString(colorOptions.getPColor()));
        }
        if(colorOptions.unknownColorChanged()) {
            graphicScene.processEvent("Colors.CPK.Unk", Colors.toHexString(colorOptions.getUnknownColor()));
        }
        if(colorOptions.selectedColorChanged()) {
            graphicScene.processEvent("Colors.CPK.Sel", Colors.toHexString(colorOptions.getSelectedColor()));
        }
        if(colorOptions.residueColorsChanged()) {
            if(!colorOptions.isDefaultResidueColors()) {
                graphicScene.processEvent("Colors.ResidueColor", "Setor");
            }
            else {
                graphicScene.processEvent("Colors.ResidueColor", "Default");
            }
        }
        if(colorOptions.helixColorChanged()) {
            graphicScene.processEvent("Colors.HelixColor", Colors.toHexString(colorOptions.getHelixColor()));
        }
        if(colorOptions.sheetColorChanged()) {
            graphicScene.processEvent("Colors.SheetColor", Colors.toHexString(colorOptions.getSheetColor()));
        }
        if(colorOptions.turnColorChanged()) {
            graphicScene.processEvent("Colors.TurnColor", Colors.toHexString(colorOptions.getTurnColor()));
        }
        if(colorOptions.coilColorChanged()) {
            graphicScene.processEvent("Colors.CoilColor", Colors.toHexString(colorOptions.getCoilColor()));
        }
    }

    /**
     * Stores each channel halved into the byte table: a color of 200, 100, 50 is stored as 100,
     * 50, 25, so every value stays within 0 to 127.
     */
    private void setColor(byte[] target, Color color) {
        target[0] = (byte) (color.getRed() / 2);
        target[1] = (byte) (color.getGreen() / 2);
        target[2] = (byte) (color.getBlue() / 2);
    }

    /**
     * Sends changed representation settings under the group prefix, so the prefix Ligand yields
     * Ligand.BallRadius and similar names.
     */
    private void setOptions(JMSpaceOptionsDialog.MoleculeOptions moleculeOptions, String prefix) {
        if(moleculeOptions.ballRadiusChanged()) {
            graphicScene.processEvent(prefix + ".BallRadius", "" + moleculeOptions.getBallRadius());
        }
        if(moleculeOptions.bondRadiusChanged()) {
            graphicScene.processEvent(prefix + ".BondRadius", "" + moleculeOptions.getBondRadius());
        }
        if(moleculeOptions.stickRadiusChanged()) {
            graphicScene.processEvent(prefix + ".StickRadius", "" + moleculeOptions.getStickRadius());
        }
        if(moleculeOptions.lineWidthChanged()) {
            graphicScene.processEvent(prefix + ".LineWidth", "" + moleculeOptions.getLineWidth());
        }
        if(moleculeOptions.bondDistanceChanged()) {
            graphicScene.processEvent(prefix + ".BondDistance", "" + moleculeOptions.getBondDistance());
        }
        if(moleculeOptions.bondWidthChanged()) {
            graphicScene.processEvent(prefix + ".BondWidth", "" + moleculeOptions.getBondWidth());
        }
        if(moleculeOptions.smoothSticksChanged()) {
            graphicScene.processEvent(prefix + ".SmoothStickStyle", "" + moleculeOptions.getSmoothSticks());
        }
        if(moleculeOptions.scaledBallsChanged()) {
            graphicScene.processEvent(prefix + ".ScaledBalls", "" + moleculeOptions.getScaledBalls());
        }
        if(moleculeOptions.displayBondOrderChanged()) {
            graphicScene.processEvent(prefix + ".DisplayBondOrder", "" + moleculeOptions.getDisplayBondOrder());
        }
    }

    /**
     * Secondary structure settings go to the scene as SecondaryStructure.* events.
     */
    private void setOptions(JMSpaceOptionsDialog.SecondaryStructureOptions secondaryOptions) {
        if(secondaryOptions.helixWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixWidth", "" + secondaryOptions.getHelixWidth());
        }
        if(secondaryOptions.helixDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixDepth", "" + secondaryOptions.getHelixDepth());
        }
        if(secondaryOptions.helixShiftChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixShift", "" + secondaryOptions.getHelixShift());
        }
        if(secondaryOptions.helixArrowWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixArrowWidth", "" + secondaryOptions.getHelixArrowWidth());
        }
        if(secondaryOptions.helixArrowChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixArrow", "" + secondaryOptions.getHelixArrow());
        }
        if(secondaryOptions.sheetWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetWidth", "" + secondaryOptions.getSheetWidth());
        }
        if(secondaryOptions.sheetDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetDepth", "" + secondaryOptions.getSheetDepth());
        }
        if(secondaryOptions.sheetArrowChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetArrow", "" + secondaryOptions.getSheetArrow());
        }
        if(secondaryOptions.sheetArrowWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetArrowWidth", "" + secondaryOptions.getSheetArrowWidth());
        }
        if(secondaryOptions.coilWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilWidth", "" + secondaryOptions.getCoilWidth());
        }
        if(secondaryOptions.coilDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilDepth", "" + secondaryOptions.getCoilDepth());
        }
        if(secondaryOptions.coilUniformChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilUniform", "" + secondaryOptions.getCoilUniform());
        }
        if(secondaryOptions.threadsChanged()) {
            graphicScene.processEvent("SecondaryStructure.Threads", "" + secondaryOptions.getThreads());
        }
    }

    /**
     * log becomes true only when a file was chosen and opened; a cancelled or declined dialog
     * leaves recording off.
     */
    public void startLog() {
        try {
            log = logHandler.startLog();
        } catch (Exception e) {
            handleMyErrors(e, "Error starting to log");
        }
    }

    /**
     * Closes the writer and turns recording off; a failure is reported and leaves log unchanged.
     */
    public void closeLog() {
        try {
            logHandler.closeLog();
            log = false;
        } catch (Exception e) {
            handleMyErrors(e, "Error closing log file");
        }
    }

    /**
     * Replays a log chosen in a file dialog, with the repeat and halt settings last set on the
     * handler.
     */
    public void processLog() {
        try {
            logHandler.processLog();
        } catch (Exception e) {
            handleMyErrors(e, "Error processing log file");
        }
    }

    public void logCurrentView() {
        if(log) {
            try {
                logHandler.recordCurrentView();
            } catch (Exception e) {
                handleMyErrors(e, "Error recording current view");
            }
        }
    }

    /**
     * Convenience overloads open the file and default to one pass and halting on errors.
     */
    public void processLog(File file) throws FileNotFoundException {
        processLog(file, false);
    }

    public void processLog(File file, boolean repeat) throws FileNotFoundException {
        processLog(new FileInputStream(file), repeat);
    }

    public void processLog(File file, boolean repeat, boolean haltOnError) throws FileNotFoundException {
        processLog(new FileInputStream(file), repeat, haltOnError);
    }

    public void processLog(InputStream in, boolean repeat) {
        processLog(in, repeat, true);
    }

    /**
     * Marks replay as running and starts the handler's replay thread, which returns immediately,
     * so the tree update here runs before the replayed commands. logProcessing is cleared by the
     * thread when it finishes normally, or here when starting fails.
     */
    public void processLog(InputStream in, boolean repeat, boolean haltOnError) {
        try {
            logProcessing = true;
            logHandler.setRepeatEnabled(repeat);
            logHandler.setHaltOnError(haltOnError);
            logHandler.processLog(in);
            updateSelectionBar();
        } catch (Exception e) {
            logProcessing = false;
            handleMyErrors(e, "Error processing log file");
        }
    }

    public boolean isLogProcessingFinished() {
        return !logProcessing;
    }
    
    /**
     * Writes recorded actions to a text log and replays such logs. Scene commands appear as lines
     * of id and value, mouse events as id, modifiers, x, y and click count, and other actions as
     * lines starting with --. Replay runs on its own thread and mostly queues Event objects; the
     * load line and the -- lines act on the scene directly from that thread.
     */
    public class MSpaceLogHandler {

        private InputStream logIs = null;        
        private JFileChooser logCreator;
        private JFileChooser logChooser = null;
        /**
         * out is open between startLog and closeLog; in reads the log being replayed; wait is the
         * delay in milliseconds before each replayed line, set by a --wait line.
         */
        BufferedWriter out = null;
        BufferedReader in = null;
        int wait = 0;
        /**
         * keyPressed checks it to decide whether Escape should stop a replay.
         */
        private Thread logProcessorThread = null;
        /**
         * Set by stopAnimation and read by the replay thread; only startAnimation clears it again.
         */
        private boolean processTerminateRequired = false;
        private boolean processRepeatedly = false;
        private boolean verbose = false;        
        /**
         * Chosen in startLog; when false, mouse events are left out of the log.
         */
        private boolean recordMouseEvents = true;
        /**
         * When false, a replay failure only prints its trace and ends the thread without an error
         * dialog.
         */
        private boolean haltOnError = true;
        
        MSpaceLogHandler() {
        }
        
        public void setRepeatEnabled(boolean repeat) {
            processRepeatedly = repeat;
        }
        
        public void setHaltOnError(boolean h) {
        	haltOnError = h;        	
        }
        
        protected void finalize() throws Throwable {
            if(out != null) {
                out.close();
            }
        }

        public void setLogInputStream(InputStream in) {
            logIs = in;
        }

        public void processLog() throws Exception {
            if(logChooser == null) {
                logChooser = new JFileChooser();
            }            
            if (logChooser.showOpenDialog(graphicScene) == JFileChooser.APPROVE_OPTION && logChooser.getSelectedFile() != null) {
                processLog(logChooser.getSelectedFile());
            }
        }

        public void processLog(File logFile) throws Exception {
            System.out.println("processing " + logFile.getPath());
            processLog(new FileInputStream(logFile));
        }

        /**
         * Starts a thread that checks the header, loads the file named on an optional load line
         * and then replays the remaining lines once or, with repetition on, until stopped.
         */
        public void processLog(InputStream logStream) throws Exception {
            logIs = logStream;            
            logProcessorThread = new MyThread() {

                public void run() {
                    try {
                        if(verbose) {
                            System.out.println("Started at " + Calendar.getInstance().getTime());
                        }
                        in = new BufferedReader(new InputStreamReader(logIs));
                        final int READ_AHEAD_LIMIT = 4096;
                        String line;
                        line = in.readLine();
                        if(line == null) {
                            return;
                        }
                        // The first line must match the header exactly; otherwise the thread
                        // prints a message and returns.
                        if(!line.equals("MarvinSpace Log File")) {
                            System.out.println("Unrecognized log file");
                            return;
                        }                        
                        // The second line is skipped unread, matching the blank line startLog
                        // writes after the header.
                        line = in.readLine(); //empty line
                        // The mark lets the reader rewind to the first command line; after a load
                        // line it is moved past that line, so repeats do not reload the file.
                        // BufferedReader only guarantees reset within 4096 characters read after
                        // the mark.
                        in.mark(READ_AHEAD_LIMIT);
                        line = in.readLine();
                        if(line.startsWith("load")) {
                            processLoadEvent(line.substring(5));
                            in.mark(READ_AHEAD_LIMIT);
                        }
                        else {
                            in.reset();
                        }
	
                        // Each repeat rewinds, removes surfaces and secondary structure from the
                        // active cell, and resets settings, view and visibility, so every round
                        // starts from the same state.
                        if(processRepeatedly) {
                            while(!processTerminateRequired) {
                                process(in);
                                if(!processTerminateRequired) {
                                    in.reset();         
                                    deleteAllButMolecules();
                                    graphicScene.resetSettings();
                                    graphicScene.resetView();
                                    graphicScene.showAllComponents();                                    
                                }
                            }
                        }
                        else {
                            process(in);
                            refreshLater();
                        }
                        logProcessing = false;
                        in.close();
                    } catch (Exception e) {                    	
                    	// With haltOnError off a failure only prints its trace and ends the
                    	// thread.
                    	if(!haltOnError) {
                    		e.printStackTrace();
                    		return;
                    	}
                        handleMyErrors(e, LOG_ERROR);
                    } catch (OutOfMemoryError e) {
                    	if(!haltOnError) {
                    		e.printStackTrace();
                    		return;
                    	}
                        handleMyErrors("Out of memory. Restarting application may be necessary.", "Animation has been finished", JOptionPane.WARNING_MESSAGE);
                        System.out.println("Stopped at " + Calendar.getInstance().getTime());
                    }                    
                }

            }; 
            logProcessorThread.start();
        }

        /**
         * Reads lines until the end or a stop request. Lines starting with -- go to
         * processOtherEvent, mouse lines are rebuilt as mouse events, and otherwise the first two
         * tokens are command and action. A third token of Component is followed by cell and
         * component indices for a component event; any other extra tokens are joined into the
         * action, so "Layout Add row" becomes command Layout with action "Add row".
         */
        private void process(BufferedReader in) throws Exception { 
            String line = null;
            while((line = in.readLine()) != null) {
                if(processTerminateRequired) {
                    return;
                }	   
                // A wait of 0 refreshes without pausing, a positive wait also sleeps that many
                // milliseconds, and a negative one does neither.
                if(wait >= 0) {
                    refresh();
                    if(wait > 0) {                    
                        Thread.sleep(wait);
                    }
                }
                if(line.startsWith("--")) {
                    processOtherEvent(line.substring(2));                       
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line);
                String command = null;
                String action = null;
                if(st.hasMoreTokens()) {
                    command = st.nextToken();
                    // mouseWheelMoved lines are kept out of this path and go on to the generic
                    // command handling.
                    if(command.startsWith("mouse") && !command.equals("mouseWheelMoved")) {
                        processMouseEvent(command, st);
                        continue;
                    }
                }
                if(st.hasMoreTokens()) {
                    action = st.nextToken();
                }
                if(command == null || action == null) {
                    continue;
                }
                if(!st.hasMoreTokens()) {
                    process(command, action);
                }
                else {
                    String arg = st.nextToken();
                    if(arg.equals("Component")) {
                        process(command, action, Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
                    }
                    else {
                        arg = action+" "+arg;
                        while(st.hasMoreTokens()) {
                            arg += " "+st.nextToken();
                        }
                        process(command, arg);                    
                    }
                }
            }		
        }

        /**
         * Asks for a target file; for an existing file, answering No cancels. A second question
         * decides whether mouse events are recorded. The header and a blank line are written
         * first, which processLog later checks and skips.
         */
        private boolean startLog() throws Exception {
            if(logCreator == null) {
                logCreator = new JFileChooser();
            }            
            if (logCreator.showSaveDialog(graphicScene) == JFileChooser.APPROVE_OPTION && logCreator.getSelectedFile() != null) {                
                File logFile = new File(logCreator.getSelectedFile().getPath());                
                if (logFile.exists()) {                    
                    int n = JOptionPane.showConfirmDialog(
                            graphicScene,
                            "File " + logFile.getName() + " exists. Would you like to append to the existing log file?",
                            "File exists",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (n == JOptionPane.NO_OPTION) {                        
                        return false;
                    }                    
                }
                int n = JOptionPane.showConfirmDialog(
                        graphicScene,
                        "Would you like to log mouse events?",
                        "Log setting",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);                        
                recordMouseEvents = n == JOptionPane.YES_OPTION;                
                System.out.println("creating " + logFile.getPath());
                out = new BufferedWriter(new FileWriter(logFile));
                out.write("MarvinSpace Log File");
                out.newLine();
                out.newLine();    
                return true;
            }
            return false;
        }

        /**
         * Closing with no open writer only drops the replay input stream.
         */
        private void closeLog() throws Exception {
            if(out != null) {
                System.out.println("closing log file");
                out.close();
                out = null;
            }
            logIs = null;
        }

        /**
         * Mouse events are written only when chosen in startLog; range 1 events as id and value;
         * range 3 events as id, value, range text and the object's cell and component indices, but
         * only for objects that are graphic components. A range 3 event on a non-UsableObject
         * returns before the line break and writes nothing, while a UsableObject that is not a
         * graphic component leaves an empty line.
         */
        public void record(Event event) throws Exception {
            if(event.getEventID().startsWith("mouse")) {
                if(!recordMouseEvents) {
                    return;
                }
                if(verbose) {
                    System.out.println("record " + event.getEventID()+", "+event.getEventValue());
                }
                recordMouseEvent(event);
            } 
            else if(event.getEventRange() == 1) {                
                out.write(event.getEventID()+" "+event.getEventValue());                
                if(verbose) {
                    System.out.println("record " + event.getEventID()+", "+event.getEventValue());
                }
            }
            else if(event.getEventRange() == 3) {
                String line = event.getEventID()+" "+event.getEventValue()+" "+event.getRangeAsString();
                if(!(event.getComponent() instanceof UsableObject)) {
                    return;
                }
                UsableObject uO = (UsableObject)event.getComponent();                
                UOID id = uO.getId();
                line += " "+id.getCellIndex()+" "+id.getComponentIndex();
                if(uO.isGraphicComponent()) {
                    out.write(line);
                    if(verbose) {
                        System.out.println("record " + line);
                    }
                }
            }
            out.newLine();             
        }

        /**
         * The -- prefix routes the line to processOtherEvent on replay.
         */
        public void record(String s) throws Exception {
            out.write("--"+s);
            if(verbose) {
                System.out.println("record --"+s);
            }
            out.newLine();             
        }

        /**
         * Stores the active cell's camera as absolute values: zoomTo with camera z, center,
         * shiftTo with the shifts, and rotateTo with the 16 matrix values. Replay turns zoomTo and
         * shiftTo back into relative moves from whatever state it finds.
         */
        public void recordCurrentView() throws Exception {
            GraphicCell activeCell = graphicScene.getActiveCell();
            if(activeCell == null) {
                return;
            }
            record("zoomTo "+(activeCell.getCameraZ()));
            float[] center = activeCell.getTransformationCenter();
            record("center " + center[0] + " " + center[1] + " " + center[2]);
            float[] matrix = activeCell.getRotateMatrix();
            String logLine = "rotateTo";
            for(int i=0; i<16; i++) {
                logLine += " " + matrix[i];
            }
            double xShift = graphicScene.getShiftX(activeCell.getId().getCellIndex());
            double yShift = graphicScene.getShiftY(activeCell.getId().getCellIndex());
            record("shiftTo " + xShift +" " + yShift);            
            record(logLine);
        }

        /**
         * Queues a scene command exactly as a live command would be queued.
         */
        private void process(String command, String action) {
            if(verbose) {
                System.out.println("processing " + command+" "+action);
            }
            Event event = new Event(command, action);
            putEventToQueue(event);
        }

        /**
         * The component is looked up by cell and component index at replay time, so the indices
         * refer to the scene as it is during replay.
         */
        private void process(String command, String action, int cellIdx, int compIdx) {            
            GraphicComponent component = graphicScene.getGraphicComponent(cellIdx, compIdx);            
            if(verbose) {
                System.out.println("processing " + command+" "+action+" "+cellIdx+" "+compIdx);
            }
            Event event = new Event(component, command, action);
            putEventToQueue(event);
        }

        /**
         * Popup clicks are not recorded, so replay never opens the menu; the four numbers written
         * match what processMouseEvent below parses.
         */
        private void recordMouseEvent(Event event) throws Exception {
            MouseEvent me = (MouseEvent) event.getEvent();                
            if(isPopupTrigger(me) && event.getEventID().equals("mouseClicked")) {
                return;
            }
            String line = event.getEventID()+" "+me.getModifiers();
            line += " "+me.getX()+" "+me.getY()+ " "+me.getClickCount();            
            if(verbose) {
                System.out.println(line);
            }
            out.write(line);
        }

        /**
         * Rebuilds a MouseEvent on the scene, with id 0 and time 0, carrying the logged modifiers,
         * position and click count, and queues it like live input.
         */
        private void processMouseEvent(String eventID, StringTokenizer st) {
            int modifiers = Integer.parseInt(st.nextToken());
            int x = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            int clicks = Integer.parseInt(st.nextToken());            
            MouseEvent mouseEvent = new MouseEvent(graphicScene, 0, 0L, modifiers, x, y, clicks, false);
            Event event = new Event(mouseEvent, eventID, "");
            putEventToQueue(event);            
        }

        /**
         * A four-character name is fetched as a remote PDB entry through MSpaceEasy; anything else
         * is read by readMoleculeFile, and the view is reset afterwards. With haltOnError on a
         * failure is rethrown and ends the replay; otherwise, when the failure came from readPDB
         * or readMol, the error dialog they scheduled is hidden by a Runnable queued after theirs,
         * and replay continues.
         */
        private void processLoadEvent(String action) throws Exception {
            try {
                if(verbose) {
                    System.out.println("Load " + action);
                }
                if(action.length() == 4) {
                    if(verbose) {
                        System.out.println("downloading from http://rcsb.org");
                    }
                    readPDB(MSpaceEasy.getMolInputStream(MSpaceEasy.getRCSBLink(action, true)));
                }
                else {
                    readMoleculeFile(action);
                }
                graphicScene.resetView();
                refresh();
            } catch(Exception e) {
                System.out.println("========LOAD ERROR==========");                
               if(haltOnError) {
            	   throw e;
               }
               SwingUtilities.invokeLater(new Runnable() {
					public void run() {						
						errorDialog.setVisible(false);
					}
				});
            }
        }

        /**
         * Executes one -- line directly on the scene from the replay thread. Objects are addressed
         * by cell, component and part indices read through getUsableObject; zoomTo and shiftTo are
         * converted into relative moves, and an absent active cell or a bad object index is
         * printed instead of ending the replay.
         */
        private void processOtherEvent(String action) throws Exception {
            if(verbose) {
                System.out.println(action);
            }
            try {
                StringTokenizer st = new StringTokenizer(action);
                String what = st.nextToken();                
                if(what.equals("select")) {
                    UsableObject component = getUsableObject(st);
                    component.select();
                }
                else if(what.equals("unSelect")) {
                    UsableObject component = getUsableObject(st);
                    component.unSelect();
                }
                else if(what.equals("setVisible")) {
                    boolean visibility = Boolean.valueOf(st.nextToken()).booleanValue();
                    UsableObject component = getUsableObject(st);
                    component.setVisible(visibility);
                }
                else if(what.equals("ZoomToPocket")) {
                    if(st.hasMoreTokens()) {
                        UsableObject o = getUsableObject(st);
                        if(o instanceof MoleculeComponent) {
                            zoomToPocket((MoleculeComponent)o);
                        }
                    }
                    else {
                        zoomToPocket();
                    }
                }
                else if(what.equals("DistanceMonitor")) {
                    // composition is the number of elements that follow, as written by logMonitor.
                    int composition = Integer.parseInt(st.nextToken());
                    addMonitor(new DistanceMonitor(), composition, st);
                }
                else if(what.equals("AngleMonitor")) {
                    int composition = Integer.parseInt(st.nextToken());
                    addMonitor(new AngleMonitor(), composition, st);
                }
                else if(what.equals("DihedralMonitor")) {
                    int composition = Integer.parseInt(st.nextToken());
                    addMonitor(new DihedralMonitor(), composition, st);
                }
                else if(what.equals("PharmacophorePoint")) {
                    addPharmacophorePoint(st);
                    graphicScene.clearSelection(cellIdx);
                }
                else if(what.equals("rotate")) {
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    graphicScene.rotate(x, y, z);
                }
                else if(what.equals("rotateTo")) {
                    float[] matrix = new float[16];
                    for(int i=0; i<16; i++) {
                        matrix[i] = (float)Double.parseDouble(st.nextToken());
                    }
                    graphicScene.rotateTo(matrix);
                }
                else if(what.equals("rotateAnimated")) {
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());
                    if(st.hasMoreTokens()) {
                        int frameCount = Integer.parseInt(st.nextToken());
                        graphicScene.rotateAnimated(x, y, z, frameCount);
                    }
                    else {
                        graphicScene.rotateAnimated(x, y, z);
                    }
                }
                else if(what.equals("zoom")) {
                    double zoom = Double.parseDouble(st.nextToken());
                    graphicScene.zoom(zoom);
                }
                else if(what.equals("zoomTo")) {
                    double zoomTo = Double.parseDouble(st.nextToken());
                    try {
                        // Converts an absolute zoom into a relative one: camera z 50 and target 80
                        // give zoom(30).
                        double actualZoom = graphicScene.getActiveCell().getCameraZ();
                        double zoom = zoomTo - actualZoom;
                        graphicScene.zoom(zoom);
                    } catch (NullPointerException e) {
                        System.out.println("The given cell cannot be accessed ("+e.getMessage()+")");
                    }                        
                }
                else if(what.equals("zoomAnimated")) {
                    double zoom = Double.parseDouble(st.nextToken());
                    int frameCount = Integer.parseInt(st.nextToken());
                    graphicScene.zoomAnimated(zoom, frameCount);
                }
                else if(what.equals("zoomAnimatedTo")) {
                    double zoomTo = Double.parseDouble(st.nextToken());
                    int frameCount = Integer.parseInt(st.nextToken());
                    try {
                        double zoom = zoomTo - graphicScene.getActiveCell().getCameraZ();
                        // The animation length scales with the distance in integer arithmetic: 20
                        // frames and a zoom of 250.7 give 20 * 250 / 100 = 50 frames.
                        graphicScene.zoomAnimated(zoom, frameCount * (int)Math.abs(zoom)/100);
                    } catch (NullPointerException e) {
                        System.out.println("The given cell cannot be accessed ("+e.getMessage()+")");
                    }                        
                }
                else if(what.equals("shift")) {
                    double xShift = Double.parseDouble(st.nextToken());
                    double yShift = Double.parseDouble(st.nextToken());
                    graphicScene.shift(xShift, yShift);
                }
                else if(what.equals("shiftTo")) {
                    double xShiftTo = Double.parseDouble(st.nextToken());
                    double yShiftTo = Double.parseDouble(st.nextToken());
                    try {
                        double xShift = xShiftTo - graphicScene.getShiftX(graphicScene.getActiveCellIndex());
                        double yShift = yShiftTo - graphicScene.getShiftY(graphicScene.getActiveCellIndex());
                        graphicScene.shift(xShift, yShift);
                    } catch (NullPointerException e) {
                        System.out.println("The given cell cannot be accessed ("+e.getMessage()+")");
                    }
                }
                else if(what.equals("shiftAnimated")) {
                    double xShift = Double.parseDouble(st.nextToken());
                    double yShift = Double.parseDouble(st.nextToken());
                    int frameCount = Integer.parseInt(st.nextToken());
                    graphicScene.shiftAnimated(xShift, yShift, frameCount);
                }
                else if(what.equals("center")) {
                    float[] v = new float[3];
                    v[0] = Float.parseFloat(st.nextToken());
                    v[1] = Float.parseFloat(st.nextToken());
                    v[2] = Float.parseFloat(st.nextToken());
                    graphicScene.setTransformationCenter(v);
                }
                else if(what.equals("wait")) {
                    // Sets the delay process uses before each later line.
                    wait = Integer.parseInt(st.nextToken());
                }
                else if(what.equals("createLabels")){
                    createLabels(st.nextToken());
                }
                else if(what.equals("ShowSurface")){                	
                	String surfaceType = st.nextToken();
                    UsableObject component = getUsableObject(st);
                    if(component instanceof MoleculeVisualizer) {
                        computeSurface((MoleculeVisualizer) component, surfaceType);
                    } 
                }
                else if(what.equals("exclusiveDrawing")){                	
                	String exclusive = st.nextToken();
                    UsableObject component = getUsableObject(st);
                    if(component instanceof MolecularSurfaceComponent) {
                        ((MolecularSurfaceComponent)component).setExclusiveDrawing(Boolean.valueOf(exclusive));
                    } 
                }
                
            } catch (IndexOutOfBoundsException e) {
                System.out.println("The component cannot be accessed ("+e.getMessage()+")");
            }
        }

        /**
         * Rebuilds a logged monitor from composition elements, adds it with its label as an
         * interactive measurement would be added, and makes it the handler's current monitor.
         */
        private void addMonitor(MeasurementMonitor o, int composition, StringTokenizer st) throws Exception {
            for(int i=0; i<composition; i++) {
                o.selectItem(getComponentElement(st, o));
            }
            monitor = o;            
            graphicScene.addComponent(monitor);
            attachLabel();
            o.refresh();
        }
        
        /**
         * Parses the type count, that many feature names and the position written by
         * logPharmacophorePoint; a name not listed here sets no flag but still uses up one of the
         * counted tokens.
         */
        private void addPharmacophorePoint(StringTokenizer st) throws Exception {
            PharmacophorePoint point = new PharmacophorePoint();
            int typecount = Integer.parseInt(st.nextToken());            
            for(int i=0; i<typecount; i++) {
                String tp = st.nextToken();                
                if(tp.equals("Acceptor")) {
                    point.setAcceptor(true);
                }
                else if(tp.equals("Donor")) {
                   point.setDonor(true); 
                }
                else if(tp.equals("Anionic")) {
                   point.setAnionic(true); 
                }
                else if(tp.equals("Cationic")) {
                   point.setCationic(true);
                }
                else if(tp.equals("Aromatic")) {
                   point.setAromatic(true);
                }
                else if(tp.equals("Excluded")) {
                   point.setExcluded(true);
                }  
                else if(tp.equals("Hydrophobic")) {
                   point.setHydrophobic(true);
                }
            }            
            point.setPosition(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
            graphicScene.addComponent(point);
        }

        /**
         * Reads cell, component, part, element type and element index, associates the monitor with
         * the component and clears the selection in the handler's last clicked cell.
         */
        private ComponentElement getComponentElement(StringTokenizer st, Monitor monitor) {
            int cIdx = Integer.parseInt(st.nextToken());
            int compIdx = Integer.parseInt(st.nextToken());
            int compPartIdx = Integer.parseInt(st.nextToken());
            int elType = Integer.parseInt(st.nextToken());
            int id = Integer.parseInt(st.nextToken());
            GraphicComponent component = graphicScene.getGraphicComponent(cIdx, compIdx);            
            ComponentElement element = new ComponentElement(component, compPartIdx, elType, id);
            component.associate(monitor);
            graphicScene.clearSelection(cellIdx);
            return element;

        }
        
        /**
         * Reads three indices and returns the addressed object; unlike the outer getUsableObject,
         * a part index of -1 is also passed on to the component's getUsableObject.
         */
        private UsableObject getUsableObject(StringTokenizer st) {
            int cIdx = Integer.parseInt(st.nextToken());
            int compIdx = Integer.parseInt(st.nextToken());
            int compPartIdx = Integer.parseInt(st.nextToken());
            UOID uoID = new UOID(cIdx, compIdx,compPartIdx);                    
            return graphicScene.getGraphicComponent(uoID).getUsableObject(uoID);
        }        
    }

    /**
     * Named thread base for replay; getResult blocks until returnObject has been set, and
     * refreshLater posts a redraw to the Swing thread once GL is ready.
     */
    public class MyThread extends Thread {
        
        public ReturnObject returnObject = new ReturnObject();
        public Object object = null;
        
        public MyThread() {
            super("MarvinSpace thread");
        }

        public Object getResult() {
            return returnObject.get();
        }

        /**
         * Called at the end of a single replay pass; the redraw is posted to the Swing thread
         * because the replay runs on its own thread.
         */
        protected void refreshLater() {            
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    if(graphicScene.isGLInitialized()) {
                        graphicScene.refresh();
                    }
                }
            });
        }        
    }
    
    /**
     * One-shot hand-off between threads: set stores the value and wakes waiting threads, get
     * blocks until a value has been set and keeps waiting through interrupts. After the first set
     * every get returns at once with the latest value.
     */
    public class ReturnObject {

        private Object object = null;
        private boolean available = false;

        public synchronized void set(Object object) {
            available = true;
            this.object = object;
            notifyAll();
        }

        public synchronized Object get() {
            while (available == false) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return object;
        }
    }

    /**
     * Pan model contract: a press records the start point, isTranslationEvent claims a press or
     * drag, and translate returns the step since the previous call.
     */
    public static interface TranslationInterface {

        public boolean isInitialized();

        public void setSceneSize(int w, int h);

        public void setMousePressEvent(MouseEvent event);

        public void setTranslationEvent(int translationEvent);

        public void setTranslationEvent(int translationEvent, boolean useKeyEvent, int translationKeyEvent);

        public boolean isTranslationEvent(MouseEvent event);

        public double[] translate(MouseEvent event);
    }

    /**
     * Zoom model contract with the same press, claim and step pattern.
     */
    public static interface ZoomInterface {

        public void setMousePressEvent(MouseEvent event);

        public void setZoomEvent(int zoomEvent);

        public boolean isZoomEvent(MouseEvent event);

        public boolean isInvertZoom();

        public void setInvertZoom(boolean invert);

        public double zoom(MouseEvent event);        
    }

    /**
     * Rotation model contract: setSceneSize defines the area the sphere fits into, and rotate
     * returns rotation steps about three axes.
     */
    public static interface RotationInterface {

        public boolean isInitialized();
        
        public void setSceneSize(int x0, int y0, int w, int h);

        public boolean isRotationPressEvent(MouseEvent event);

        public boolean isRotationDragEvent(MouseEvent event);

        public void setMousePressEvent(MouseEvent event);

        public void setRotationEvent(int rotationEvent);

        public double[] rotate(MouseEvent event);
    }

    /**
     * Default pan model: shift with the left button always pans; otherwise the configured button
     * mask must be down, plus the key mask when one was required through the three-argument
     * setter. translate returns the horizontal step and the vertical step with y pointing up, then
     * moves its reference point, so a drag from (100, 100) to (110, 95) returns 10 and 5.
     */
    public class TranslationModel implements TranslationInterface {
        private boolean initialized = false;
        private double w;
        private double h;
        int translationEvent = MouseEvent.BUTTON3_DOWN_MASK;
        int translationKeyEvent = KeyEvent.SHIFT_DOWN_MASK;
        int shiftDragging = MouseEvent.SHIFT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK;
        private boolean translationKeyNecessary = false;
        private int prevMouseX;
        private int prevMouseY;                
        
        public TranslationModel() {            
        }
        
        public void setMousePressEvent(MouseEvent event) {
            prevMouseX = event.getX();
            prevMouseY = event.getY();               
        }

        public void setTranslationEvent(int translationEvent) {
            this.translationEvent = translationEvent;
            translationKeyNecessary = false;
        }

        /**
         * useKeyEvent false drops any earlier key requirement.
         */
        public void setTranslationEvent(int translationEvent, boolean useKeyEvent, int translationKeyEvent) {
            this.translationEvent = translationEvent;
            if(useKeyEvent) {
                translationKeyNecessary = true;
                this.translationKeyEvent = translationKeyEvent;
            }
            else {
                translationKeyNecessary = false;
            }
        }

        public boolean isTranslationEvent(MouseEvent event) {
            if((event.getModifiersEx() & shiftDragging) == shiftDragging) {
                return true;
            }
            if(!translationKeyNecessary) {
                return (event.getModifiersEx() & translationEvent) != 0;
            }                
            return ((event.getModifiersEx() & translationEvent) != 0 && (event.getModifiersEx() & translationKeyEvent) != 0);
        }

        public double[] translate(MouseEvent event) {
            double[] values = new double[2];
            values[0] = event.getX() - prevMouseX;
            values[1] = prevMouseY - event.getY();            
            prevMouseX = event.getX();
            prevMouseY = event.getY();
            return values;
        }              

        public boolean isInitialized() {
            return initialized;
        }       

        /**
         * Stores the size and marks the model initialized; translate does not use the size.
         */
        public void setSceneSize(int w, int h) {
            this.w = w;
            this.h = h;
            initialized = true;
        }        

    }

    /**
     * Zoom by vertical drag with the middle button, or with alt plus the left button. The step is
     * the y change since the last call, negated when invertZoom is set, so a drag from y 100 to
     * 110 zooms by 10, or by -10 when inverted.
     */
    public class ZoomModel implements ZoomInterface {
        
        int zoomEvent = MouseEvent.BUTTON2_DOWN_MASK;
        int altDragging = MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK;
        boolean invertZoom = false;
        private int prevMouseY;        

        public ZoomModel() {            
        }

        public boolean isZoomEvent(MouseEvent event) {
            return (event.getModifiersEx() & zoomEvent) != 0 || (event.getModifiersEx() & altDragging) == altDragging;
        }

        public void setZoomEvent(int zoomEvent) {
            this.zoomEvent = zoomEvent;
        }       

        public void setMousePressEvent(MouseEvent event) {
            prevMouseY = event.getY();
        }       

        public boolean isInvertZoom() {
            return invertZoom;
        }       

        public void setInvertZoom(boolean invertZoom) {
            this.invertZoom = invertZoom;
        }

        public double zoom(MouseEvent event) {
            double zoom;
            if(invertZoom) {
                zoom = prevMouseY - event.getY();
            }
            else {
                zoom = event.getY() - prevMouseY;
            }
            prevMouseY = event.getY();
            return zoom;
        }

    }

    /**
     * Maps drags to rotation steps around a virtual sphere centred in the cell. A press inside the
     * sphere gives rotation about two axes; a press outside rotates about the third axis only. The
     * same class drives idle rotation by queueing Animate events from its own thread.
     */
    public class RotationModel implements RotationInterface, Runnable {
        
        /**
         * The sphere radius is this fraction of half the cell height.
         */
        private static final double DEFAULT_SPHERE_RAD_RATIO = 0.8;
        private int x0 = 0;
        private int y0 = 0;
        private int w;
        /**
         * cx and cy are the sphere centre, r2 its squared radius in whole pixels; intuitive
         * records whether the press fell inside the sphere.
         */
        private int cx;
        private int cy;
        private int r2;
        private int prevMouseX;
        private int prevMouseY;        
        private double[] rotate = new double[3];
        private double sphereRadRatio = DEFAULT_SPHERE_RAD_RATIO;
        private double sphereRadius;
        private boolean initialized = false;
        private boolean intuitive;
        private int rotationEvent = MouseEvent.BUTTON1_DOWN_MASK;
        private long prevTime;
        private long currentTime;
        private Thread runnerThread = null;
        private MSpaceEventHandler handler = null;

        RotationModel() {            
        }

        RotationModel(int x, int y, int width, int height) {
            x0 = x;
            y0 = y;
            w = width;
            cx = x + w / 2;
            cy = y + height / 2;
            sphereRadius = height * sphereRadRatio / 2;
            r2 = (int)(sphereRadius * sphereRadius);
        }

        public boolean isInitialized() {
            return initialized;
        }

        /**
         * For a cell at 0, 0 of 400 by 300, cx is 200, cy 150, the radius 120 and r2 14400, so a
         * press at (250, 150), 2500 squared pixels from the centre, lies inside. intuitive is
         * re-evaluated for the last press point with the new size.
         */
        public void setSceneSize(int x, int y, int width, int height) {
            x0 = x;
            y0 = y;
            w = width;
            cx = x + w / 2;
            cy = y + height / 2;
            sphereRadius = height * sphereRadRatio / 2;
            r2 = (int)(sphereRadius * sphereRadius);
            initialized = true;
            intuitive = (prevMouseX - cx) * (prevMouseX - cx) +  (prevMouseY - cy) * (prevMouseY - cy) < r2;
        }

        public boolean isRotationPressEvent(MouseEvent event) {
            return (event.getModifiersEx() & rotationEvent) != 0;
        }

        public boolean isRotationDragEvent(MouseEvent event) {
            return (event.getModifiersEx() & rotationEvent) != 0;
        }

        public void setMousePressEvent(MouseEvent event) {
            prevMouseX = event.getX();
            prevMouseY = event.getY();            
            intuitive = (prevMouseX - cx) * (prevMouseX - cx) +  (prevMouseY - cy) * (prevMouseY - cy) < r2;
        }

        /**
         * Inside the sphere a vertical move turns about the first axis and a horizontal move about
         * the second. Outside, the tests px + py < w and py > px split the cell into four regions,
         * each turning about the third axis by half the step with its own sign, so circling the
         * centre in one direction keeps one sign; integer division turns a 5 pixel step into 2.
         * The returned array is reused between calls.
         */
        public double[] rotate(MouseEvent event) {
            int x = event.getX();
            int y = event.getY();            
            int dx = x - prevMouseX;
            int idx = prevMouseX - x;
            int dy = y - prevMouseY;
            int idy = prevMouseY - y;
            if(intuitive) {   
                rotate[0] = dy;
                rotate[1] = dx;
                rotate[2] = 0;
            }          
            else { 
                int px = x - x0;
                int py = y - y0;                
                if(px + py < w) {
                    if(py > px) {
                        rotate[0] = 0;
                        rotate[1] = 0;
                        rotate[2] = dy/2;
                    }
                    else {
                        rotate[0] = 0;
                        rotate[1] = 0;
                        rotate[2] = idx/2;
                    }
                }
                else {
                    if(py > px) {
                        rotate[0] = 0;
                        rotate[1] = 0;
                        rotate[2] = dx/2;
                    }
                    else {
                        rotate[0] = 0;
                        rotate[1] = 0;
                        rotate[2] = idy/2;
                    }
                }
            }            
            prevMouseX = x;
            prevMouseY = y;
            return rotate;
        }

        public void setRotationEvent(int rotationEvent) {
            this.rotationEvent = rotationEvent;
        }

        /**
         * Loops while the current thread is still runnerThread; stop clears that field, so the
         * loop ends after its current step.
         */
        public void run() {
            prevTime = System.currentTimeMillis();
            currentTime = prevTime;
            while (Thread.currentThread() == runnerThread) {
                step();
            }
        }

        /**
         * Pauses 10 ms whenever time has passed since prevTime, then queues one Animate event and
         * asks for a refresh, so with a handler set each processed step turns the scene by
         * rotationAngle.
         */
        public void step() {
            currentTime = System.currentTimeMillis();
            int delay = (int)(currentTime - prevTime);            
        	if (delay > 0) {
        		try {
        			Thread.sleep(10);
        		} catch (InterruptedException e) {
        			//ignore
        		}
        		currentTime = currentTime + delay;
        	}
            if(handler != null) {
                handler.putEventToQueue(new Event("Animate", ""));
                handler.refresh();
            }            
        }        

        /**
         * Starts at most one thread; after stop the field is null again, so the next start creates
         * a new thread.
         */
        public void start() {
            if (runnerThread == null) {
                runnerThread = new Thread(this, "MSpace-Animation");
                runnerThread.start();
            }
        }

        public void stop() {
            runnerThread = null;
        }   

        public void setAnimationHandler(MSpaceEventHandler handler) {
            this.handler = handler;
        }

    }

}
