/*
 * Builds and shows a desktop window in which a metabolism tree is grown from substrates, using a
 * reaction library loaded at startup. show() hands initialization to a worker thread running
 * initializeBeforeShow. That method registers the exporters, menus and tree view, restores
 * persisted limits and the library path, then starts the library load on the event thread. A
 * listener on the library handler waits for the normal panel state, then closes the splash, shows
 * the frame and may open the new-metabolism dialog. New, reset and opened documents all feed
 * substrates to interactiveProvider, which only setReactionLibrary assigns, and batch runs use the
 * batchMetabolizer assigned there too. Selection changes in the shared tree view drive which
 * batch, substrate and exporter actions are enabled, while saving and batch calculation run on
 * their own lower-priority threads.
 */
package beldetia.alchemist.metabolizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistSplashScreen;
import beldetia.alchemist.metabolizer.actions.AddSubstrateAction;
import beldetia.alchemist.metabolizer.actions.EditSubstrateAction;
import beldetia.alchemist.metabolizer.actions.RemoveSubstrateAction;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeViewFileDataProvider;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeViewInteractiveDataProvider;
import beldetia.alchemist.metabolizer.moleculetree.IterableDefaultTreeModel;
import beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.SimpleMoleculeExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.SimpleReactionExporter;
import beldetia.alchemist.reactor.ReactorInputPanel;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * The Alchemist application for the Metabolizer plugin, starts with creating a new metabolism.
 */
public class MetabolizerAlchemist extends AlchemistApplication implements AlchemistLaunchable {
	// List of the application toolbars
	public static final String FILETOOLBAR = "fileToolbar";
	public static final String ZOOMTOOLBAR = "zoomToolbar";
	public static final String RUNTOOLBAR = "runToolbar";
	public static final String EXCLUDETOOLBAR = "excludeToolbar";
	public static final String EXPANDTOOLBAR = "expandToolbar";
	public static final String DISPLAYTOOLBAR = "displayToolbar";

	/**
	 * Menu layout and text resources, passed to setMenuResources during initialization.
	 */
	private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuConfiguration.xml";
	private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuProperties";

	// Keys to store/restore application persistent properties
	public static final String PROPRETY_KEY_MAJOR_METABOLITE_LIMIT = "AlchemistApplication_MajorMetaboliteLimit";
	public static final String PROPRETY_KEY_MINOR_METABOLITE_LIMIT = "AlchemistApplication_MinorMetaboliteLimit";
	public static final String PROPERTY_KEY_FILETOOLBAR_VISIBLE = "AlchemistApplication_fileToolbarVisible";
	public static final String PROPERTY_KEY_ZOOMTOOLBAR_VISIBLE = "AlchemistApplication_zoomToolbarVisible";
	public static final String PROPERTY_KEY_RUNTOOLBAR_VISIBLE = "AlchemistApplication_runToolbarVisible";
	public static final String PROPERTY_KEY_EXCLUDETOOLBAR_VISIBLE = "AlchemistApplication_excludeToolbarVisible";
	public static final String PROPERTY_KEY_EXPANDTOOLBAR_VISIBLE = "AlchemistApplication_expandToolbarVisible";
	public static final String PROPERTY_KEY_DISPLAYTOOLBAR_VISIBLE = "AlchemistApplication_displayToolbarVisible";
	/**
	 * Read as a String and passed to the tree view's termination condition at startup, even when
	 * absent (null).
	 */
	public static final String PROPERTY_KEY_TERMINATION_CONDITION = "AlchemistApplication_TerminationCondition";
	/**
	 * Stores the reaction library path; if it is missing at startup, the code base default below
	 * is computed and saved persistently.
	 */
	public static final String PROPERTY_KEY_REACTION_LIBRARY_PATH = "MetabolizerInteractiveViewNewDialog_LibraryFilePath";
	/**
	 * Read as a Boolean; null or true opens the new-metabolism dialog once the library has first
	 * loaded.
	 */
	public static final String PROPERTY_KEY_AUTOSHOW_NEWPANEL = "AlchemistApplication_autoShowNewPanel";
	/**
	 * Appended to the code base directory to form the default reaction library path.
	 */
	private static String DEFAULT_LIBRARY_PATH_RELATIVE_TO_CODEBASE = "/../doc/user/config_downloadables/beldetia_biotransformation_library_demo.mrv";
	/**
	 * Pathway tolerance used by the fast batch calculation; the normal batch calculation passes 0
	 * instead.
	 */
	private static final float DEFAULT_FAST_BATCHMODE_TOLERANCE = 0.1F;
	/**
	 * Resolved through DotfileUtil into the persistent property file location.
	 */
	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.metabolizer_interactive";

	private static final String SPLASH_IMAGE_PATH = "/beldetia/alchemist/images/metabolizer_splash.jpg";
	/**
	 * Set by the key listener when Shift is pressed with Control down and canShowPackedView holds.
	 * Any other key event, a repeated press while it is showing, or the release clears it. While
	 * set, paint overlays the selected node and its children in a grid.
	 */
	private boolean isPackedViewShowing = false;
	/**
	 * Keyed by action ID. The same keys are the action names that setExporterActionsEnabled
	 * toggles and getExporter looks up.
	 */
	private Map<String, MoleculeTreeExporter> exporterMap = null;
	private AlchemistTreeView treeView = null;
	/**
	 * Assigned in setReactionLibrary; supplies tree data for new, reset and opened metabolisms.
	 */
	private AlchemistTreeViewInteractiveDataProvider interactiveProvider = null;
	private ReactorInputPanel libraryHandler = null;
	/**
	 * Static because showSplashScreen creates it before any instance exists; the constructor then
	 * attaches its progress monitor to it.
	 */
	private static AlchemistSplashScreen splash = null;
	/**
	 * Created on the first batch run and reused afterwards. Its cancel flag stops the per-node
	 * loop, and it is null until that first run.
	 */
	private MetabolizerUtilities batchMetabolizerUtilities = null;
	private Metabolizer batchMetabolizer = null;

	/**
	 * Becomes true once a metabolism has been created or opened.
	 */
	private boolean documentcreated = false;
	/**
	 * Guards the one-time startup path in initializeBeforeShow and in the library listener.
	 */
	private boolean initialized = false;

	/**
	 * Advanced in steps from 5 to 90 while the frame is being prepared.
	 */
	private AlchemistProgressMonitor initProgressMonitor = null;

	/**
	 * The same three filters serve both opening and saving.
	 */
	private static MolFileFilter[] FILE_FILTERS = {
		new MolFileFilter("mrv"),
		new MolFileFilter("smiles"),
		new MolFileFilter("rdf")
	};

	/**
	 * Written on the event thread and read from the library listener, hence volatile. Once true,
	 * the startup new-metabolism dialog is not opened, or it is hidden again if already shown.
	 */
	volatile boolean libraryBlocksNewDialog = false;

	/**
	 * Constructor for the Metabolizer Alchemist.
	 */
	public MetabolizerAlchemist() {
		super("Metabolizer " + VersionInfo.JCHEM_VERSION, AlchemistIconFactory.getImage("/beldetia/alchemist/images/metabolizer.png"));
		// Created here so a splash screen shown earlier by showSplashScreen can display
		// initialization progress.
		initProgressMonitor = new AlchemistProgressMonitor(100L);
		initProgressMonitor.setMessage("Initializing Application...");
		if (splash != null) {
			splash.setProgressMonitor(initProgressMonitor);
		}
	}

	@Override
	public void show() {
		// Initialization runs on its own thread; the frame is shown once the reaction library is loaded.
		Thread init = new Thread(new Runnable() {
			public void run() {
				initializeBeforeShow();
			}
		});
		init.setPriority(Thread.NORM_PRIORITY);
		init.start();

	}

	/**
	 * Each direct child of the tree root is a substrate. Properties are cleared on every returned
	 * molecule, and an empty array comes back when the root has no children.
	 */
	private Molecule[] getSubstrates() {
		AlchemistMoleculeTreeNode root = (AlchemistMoleculeTreeNode)getTreeView().getModel().getRoot();
		List<Molecule> substrateList = new ArrayList<Molecule>(root.getChildCount());
		for (int i = 0; i < root.getChildCount(); i++) {
			Molecule mol = ((AlchemistMoleculeTreeNode)root.getChildAt(i)).getMolecule();
			mol.clearProperties();
			substrateList.add(mol);
		}
		return substrateList.toArray(new Molecule[substrateList.size()]);
	}

	/**
	 * With at least one substrate, the tree is rebuilt from the same substrates; with none, it
	 * falls back to the new-document flow, which opens the new-metabolism dialog.
	 */
	private void resetMetabolism() {
		Molecule[] substrates = getSubstrates();
		if (substrates != null && substrates.length > 0) {
			getTreeView().close();
			setNewDocumentActionStates();
			interactiveProvider.setSubstrates(substrates);
			getTreeView().setDataProvider(interactiveProvider);
			getTreeView().setReactionNameMap(getReactionNamesMap());
		} else {
			newDocumentActionHandler();
		}
	}

	/**
	 * Creates a new metabolism from the given substrates.
	 * @param substrates the substrates of the new metabolism
	 */
	public void createNewMetabolism(Molecule[] substrates) {
		// The old tree is closed before the provider is swapped in, then the reaction names are
		// refreshed from the current library.
		getTreeView().close();
		setNewDocumentActionStates();
		interactiveProvider.setSubstrates(substrates);
		getTreeView().setDataProvider(interactiveProvider);
		getTreeView().setReactionNameMap(getReactionNamesMap());

		documentcreated = true;
	}

	/**
	 * Maps each reaction's "Synthesis Code" to its "NAME", using the code itself when the name is
	 * null or empty. For example, code R1 with no name gives R1→R1. Reactions without a code are
	 * skipped, and a repeated code keeps the last reaction's name.
	 */
	private Map<String, String> getReactionNamesMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < getLibraryHandler().getReactions().length; i++) {
			String key = getLibraryHandler().getReactions()[i].getProperty("Synthesis Code");
			if (key != null && !key.isEmpty()) {
				String value = getLibraryHandler().getReactions()[i].getProperty("NAME");
				if (value == null || value.isEmpty()) {
					value = key;
				}
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * Performs the initialisation before the Alchemist frame is showed.
	 */
	private synchronized void initializeBeforeShow() {
		// Runs once per successful startup. The flag is set only by the library listener, so the
		// remaining work finishes asynchronously after this method returns.
		if (!initialized) {
			setDocumentPathInFrameTitle(true);
			initProgressMonitor.set(5);
			// The map must be filled before getTreeView is first called, because creating the tree
			// view hands it these exporters.
			exporterMap = new HashMap<String, MoleculeTreeExporter>();
			exporterMap.put("exportSimpleMolecule", new SimpleMoleculeExporter());
			exporterMap.put("exportSimpleReaction", new SimpleReactionExporter());
			initProgressMonitor.set(10);

			setMenuResources(MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME, new DefaultActionConfigurer(this));
			// Applied right after the menus are configured, so batch, stop, edit and remove start
			// disabled and add starts enabled.
			setNewDocumentActionStates();
			initProgressMonitor.set(15);

			initProgressMonitor.set(20);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(getTreeView(), BorderLayout.CENTER);
			initProgressMonitor.set(25);

			initProgressMonitor.set(30);

			// The limits are stored as Float; when absent, the tree view keeps its own defaults.
			Float fmaj = (Float)getApplicationState().getProperty(MetabolizerAlchemist.PROPRETY_KEY_MAJOR_METABOLITE_LIMIT);
			if (fmaj != null) {
				getTreeView().setMajorMetaboliteLimit(fmaj);
			}
			initProgressMonitor.set(35);

			Float fmin = (Float)getApplicationState().getProperty(MetabolizerAlchemist.PROPRETY_KEY_MINOR_METABOLITE_LIMIT);
			if (fmin != null) {
				getTreeView().setMinorMetaboliteLimit(fmin);
			}
			initProgressMonitor.set(55);

			getTreeView().setTerminationCondition((String)getApplicationState().getProperty(MetabolizerAlchemist.PROPERTY_KEY_TERMINATION_CONDITION));

			String reactionLibraryPath = (String)getApplicationState().getProperty(MetabolizerAlchemist.PROPERTY_KEY_REACTION_LIBRARY_PATH);
			if (reactionLibraryPath == null) {
				reactionLibraryPath = FindCodeBase.getCodeBaseDir() + DEFAULT_LIBRARY_PATH_RELATIVE_TO_CODEBASE;
				getApplicationState().setPersistentProperty(MetabolizerAlchemist.PROPERTY_KEY_REACTION_LIBRARY_PATH, reactionLibraryPath);
			}
			// On the first normal state, this bumps progress to 90, enables exporters and
			// schedules the frame to show. It then either schedules the new-metabolism dialog and
			// returns, or marks initialization done. Every normal state re-enables content, and
			// the disabled state disables it on the event thread.
			getLibraryHandler().getNotifier().addPropertyChangeListener("ReactorInputPanel_Initialized", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getNewValue().equals(ReactorInputPanel.PANEL_NORMAL)) {
						if (!initialized) {
							initProgressMonitor.set(90);
							setExporterActionsEnabled();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									if (splash != null) {
										splash.dispose();
									}
									MetabolizerAlchemist.super.show();
									try {
										// Switching always-on-top on and then off brings the new
										// frame to the front; a failure here, such as a security
										// exception, is ignored.
										getApplicationFrame().setAlwaysOnTop(true);
										getApplicationFrame().setAlwaysOnTop(false);
									} catch (Exception e) { /* Security exception */
									}
									AlchemistInnerDialog.setCentered(MetabolizerPanelHandler.getDialog(MetabolizerAlchemist.this, MetabolizerPanelHandler.DialogID.LIBRARY_OPTIONS));
								}
							});
							
							// Skipped when the flag is already set or the auto-show property is
							// false; initialization is then marked done directly below.
							if (!libraryBlocksNewDialog) {
								Boolean b = (Boolean)getApplicationState().getProperty(PROPERTY_KEY_AUTOSHOW_NEWPANEL);
								if (b == null || b) {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											MetabolizerPanelHandler.showNewMetabolismDialog(MetabolizerAlchemist.this);
											// The flag may have been set while this runnable
											// waited, so the dialog is hidden again. Setting both
											// flags afterwards ends the startup path.
											if (libraryBlocksNewDialog) {
												MetabolizerPanelHandler.getDialog(MetabolizerAlchemist.this, MetabolizerPanelHandler.DialogID.NEW_METABOLISM).setVisible(false);
											}
											libraryBlocksNewDialog = true;
											initialized = true;
											getLibraryHandler().setInitializing(false);
											getContentPane().validate();
										}
									});
									// Returning skips enableContent and the validation below; the
									// scheduled runnable clears the initializing state and
									// validates instead.
									return;
								}
							}
							initialized = true;
						}
						enableContent();
					} else if (evt.getNewValue().equals(ReactorInputPanel.PANEL_DISABLED)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								disableContent(true);
							}
						});
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							getContentPane().validate();
						}
					});
				}
			});
			// Obtains the library options dialog before loading begins; the listener later centers
			// that same dialog.
			MetabolizerPanelHandler.getDialog(this, MetabolizerPanelHandler.DialogID.LIBRARY_OPTIONS);
			// Marks the handler as initializing during the startup load; the new-metabolism
			// runnable clears it.
			getLibraryHandler().setInitializing(true);
			initProgressMonitor.setMessage("Loading Reaction Library...");
			final String path = reactionLibraryPath;
			// The load runs on the event thread, and the listener above reacts to the resulting
			// panel state.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getLibraryHandler().setReactionFilePath(path);
				}
			});

		}
	}

	/**
	 * Created lazily on first call, together with its selection, mouse, expansion and key
	 * listeners. It relies on exporterMap already being filled.
	 */
	public AlchemistTreeView getTreeView() {
		if (treeView == null) {
			treeView = new AlchemistTreeView() {
				private static final long serialVersionUID = -2227156997935094134L;

				private Molecule	parentMolecule	= null;
				private Molecule[][]	children		= null;

				// Packed view example: 5 children give dim = ceil(√5) = 3, so a 3×3 grid is filled
				// row by row (3, 2, 0). Column 0 holds the parent, and each cell is width/4 wide
				// and height/3 tall.
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					if (isPackedViewShowing) {
						AlchemistMoleculeTreeNode parent = (AlchemistMoleculeTreeNode)getTreeView().getSelectionPath().getLastPathComponent();
						int dim = (int)Math.ceil(Math.sqrt(parent.getChildCount()));
						children = new Molecule[dim][dim];
						parentMolecule = parent.getMolecule();
						for (int i = 0; i < dim; i++) {
							for (int j = 0; j < dim; j++) {
								if (i * dim + j < parent.getChildCount()) {
									children[i][j] = ((AlchemistMoleculeTreeNode)parent.getChildAt(i * dim + j)).getMolecule();
								}
							}
						}
						// One extra column is reserved on the left for the parent molecule.
						int w = getWidth() / (children.length + 1);
						int h = getHeight() / children.length;
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setColor(new Color(255, 255, 255, 200));
						g2.fillRect(0, 0, getWidth(), getHeight());
						// The parent is drawn over a translucent white wash, centered vertically
						// and offset by a small margin.
						g2.translate(13, (getHeight() - h) / 2 + 13);
						AlchemistMoleculePainter.drawMolecule(2, 2, parentMolecule, g2, w - 8, h - 8);
						g2.setColor(Color.LIGHT_GRAY);
						g2.drawRect(1, 1, w - 7, h - 7);
						g2.dispose();
						int hc = 0;
						// hc counts rows whose first cell is filled. The child rows are shifted by
						// (dim − hc)/2 row heights so they are centered; in the example that is
						// 0.5.
						for (int i = 0; i < children.length && children[i][0] != null; i++) {
							hc++;
						}
						for (int i = 0; i < children.length; i++) {
							for (int j = 0; j < children.length; j++) {
								if (children[i][j] != null) {
									g2 = (Graphics2D)g.create();
									g2.translate((j + 1) * w, (i + (float)(children.length - hc) / 2) * h);
									AlchemistMoleculePainter.drawMolecule(3, 3, children[i][j], g2, w - 6, h - 6);
									g2.dispose();
								}
							}
						}
						g2 = (Graphics2D)g.create();
						g2.setColor(Color.LIGHT_GRAY);
						// Draws a light-gray horizontal line at the top edge of each filled row
						// after the first. It also draws vertical lines at the left edge of each
						// child column after the first, running from the middle of the first
						// filled row to the middle of the last.
						for (int i = 1; i < children.length; i++) {
							int left = w + w / 2;
							int top = (int)((float)(children.length - hc) / 2 * h);
							if (children[i][0] != null) {
								g2.drawLine(left, i * h + top, children.length * w + w / 2, i * h + top);
							}
							g2.drawLine((i - 1) * w + w / 2 + left, top + h / 2, (i - 1) * w + w / 2 + left, top + hc * h - h / 2);
						}
						g2.dispose();
					}
				}
			};
			// Every selection change recomputes the batch, substrate and exporter action states.
			treeView.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					setBatchCalcActionsEnabled(treeView.getSelectionPaths());
					setSubstrateActionsEnabled(treeView.getSelectionPaths());
					setExporterActionsEnabled();
				}
			});
			treeView.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setExporterActionsEnabled();
				}
			});
			treeView.addExporters(exporterMap.values().toArray(new MoleculeTreeExporter[exporterMap.size()]));
			// Both expanding and collapsing mark the document changed. Expanding also rechecks the
			// batch actions, since the selected node's parent status may change.
			treeView.addTreeExpansionListener(new TreeExpansionListener() {
				public void treeCollapsed(TreeExpansionEvent event) {
					setDocumentChanged(true);
				}

				public void treeExpanded(TreeExpansionEvent event) {
					setDocumentChanged(true);
					setBatchCalcActionsEnabled(treeView.getSelectionPaths());
				}
			});

			treeView.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (!isPackedViewShowing && e.getKeyCode() == KeyEvent.VK_SHIFT && e.isControlDown() && canShowPackedView()) {
						isPackedViewShowing = true;
					} else {
						isPackedViewShowing = false;
					}
					getTreeView().repaint();
				}

				@Override
				public void keyReleased(KeyEvent e) {
					if (!isPackedViewShowing && e.getKeyCode() == KeyEvent.VK_SHIFT && e.isControlDown() && canShowPackedView()) {
						isPackedViewShowing = true;
					} else {
						isPackedViewShowing = false;
					}
					getTreeView().repaint();
				}
			});
		}
		return treeView;
	}

	/**
	 * Determines if the "Packed structures view" is enabled.
	 * @return true if the "Packed structures view" shall be visible and false otherwise.
	 */
	private boolean canShowPackedView() {
		// True only when exactly one path is selected and that path is expanded.
		TreePath[] paths = getTreeView().getSelectionPaths();
		if (paths != null && paths.length == 1) {
			return getTreeView().isExpanded(paths[0]);
		}
		return false;
	}

	/**
	 * Handles the state of the exporter actions.
	 */
	private void setExporterActionsEnabled() {
		// With no selection, every exporter action is disabled. With one node selected, every
		// exporter action is enabled. With several, only exporters reporting
		// canExportMultipleSelection are enabled.
		Iterator<String> iterator = exporterMap.keySet().iterator();
		while (iterator.hasNext()) {
			String name = (String)iterator.next();
			if (getTreeView().getSelectionCount() > 0) {
				if (getTreeView().getSelectionCount() > 1) {
					setActionEnabled(name, exporterMap.get(name).canExportMultipleSelection());
				} else {
					setActionEnabled(name, true);
				}
			} else {
				setActionEnabled(name, false);
			}
		}
	}

	/**
	 * Handles the state of the batch calculation actions.
	 * @param path the selected tree paths
	 */
	private void setBatchCalcActionsEnabled(TreePath[] path) {
		// Batch actions are enabled only for a single selected node that the model does not report
		// as a real parent.
		boolean state = false;
		if (path != null && path.length == 1) {
			AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)path[0].getLastPathComponent();
			state = !((IterableDefaultTreeModel)treeView.getModel()).isNodeRealParent(node);
		}
		setActionEnabled("batchCalc", state);
		setActionEnabled("fastBatchCalc", state);
	}

	/**
	 * Creates and shows the GUI.
	 */
	private static void createAndShowGUI() {
		try {
			setLookAndFeel();
			// Sets the Swing tree line color to white for every tree created afterwards.
			UIManager.getDefaults().put("Tree.hash", java.awt.Color.white);
			MetabolizerAlchemist trw = new MetabolizerAlchemist();
			/* Display the window */
			trw.show();
		} catch (Exception e) {
			// On failure, the error is shown and the splash is closed so it does not remain on
			// screen.
			AlchemistError.showError(e);
			if (splash != null) {
				splash.dispose();
			}
		}
	}

	/**
	 * Shows the splash screen of the Metabolizer Alchemist.
	 */
	public static void showSplashScreen() {
		try {
			// invokeAndWait ensures the splash exists before the frame constructor looks for it;
			// failures are only printed.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					splash = new AlchemistSplashScreen(SPLASH_IMAGE_PATH, new Dimension(525, 278));
					splash.setProgressColor(Color.WHITE);
					splash.show(true);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.utils.AlchemistLaunchable#launch()
	 */
	public void launch() {
		// Same sequence as main: the splash first, then the frame is built on the event thread.
		showSplashScreen();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Main method of the Metabolizer Application.
	 * @param args program arguments are ignored
	 */
	public static void main(String[] args) {
		showSplashScreen();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#getPropertyFilePath()
	 */
	protected String getPropertyFilePath() {
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#getSaveFileFilters()
	 */
	protected FileFilter[] getSaveFileFilters() {
		return FILE_FILTERS;
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#getOpenFileFilters()
	 */
	protected FileFilter[] getOpenFileFilters() {
		return FILE_FILTERS;
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#getOpenFileFilters(java.lang.String)
	 */
	protected FileFilter[] getOpenFileFilters(String context) {
		// The new-project panel uses the default open filters instead of the document filters.
		if (context.equals(MetabolizerNewProjectPanel.PANEL_ID)) {
			return AlchemistFileChooser.getDefaultOpenFileFilters();
		}
		return getOpenFileFilters();
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#openDocumentActionHandler(java.lang.String)
	 */
	protected void openDocumentActionHandler(String fileName) {
		// Reads leading molecules whose METABOLIZER_SYNTHESISLEVEL equals "0" (case-insensitive)
		// as substrates and stops at the first molecule that does not match. For example, a file
		// with levels 0, 0, 1 yields two substrates, and a file yielding none is rejected.
		super.openDocumentActionHandler(fileName);
		List<Molecule> substrateList = new ArrayList<Molecule>();
		MolImporter importer = null;
		try {
			importer = new MolImporter(fileName);
			Molecule mol = importer.read();
			while (mol != null && mol.getProperty("METABOLIZER_SYNTHESISLEVEL") != null && mol.getProperty("METABOLIZER_SYNTHESISLEVEL").equalsIgnoreCase("0")) {
				substrateList.add(mol);
				mol = importer.read();
			}
		} catch (IOException e) {
			showError("Can not open file", e);
			return;
		} finally {
			try {
				if (importer != null)	importer.close();
			} catch (IOException e) { /* ignored */
			}
		}

		if (substrateList.isEmpty()) {
			showError("Not a valid metabolism file", null);
			return;
		}

		// Reads the same file a second time to build the whole tree. The interactive provider
		// receives only the substrates, so further expansion is computed from them.
		AlchemistTreeViewFileDataProvider provider = new AlchemistTreeViewFileDataProvider(fileName, true);
		try {
			provider.open();
			AlchemistMoleculeTreeNode[] nodes = provider.getTreeData(null, null);
			getTreeView().close();
			// The previous selection is gone after the tree is closed, so the batch actions start
			// disabled.
			setActionEnabled("batchCalc", false);
			setActionEnabled("fastBatchCalc", false);
			interactiveProvider.setSubstrates(substrateList.toArray(new Molecule[substrateList.size()]));
			getTreeView().setDataProvider(interactiveProvider, nodes);
			getTreeView().setReactionNameMap(getReactionNamesMap());
		} catch (IOException e) {
			showError("Can not open file", e);
			return;
		} finally {
			try {
				provider.close();
			} catch (IOException e) { /* ignored */
			}
		}
		setExporterActionsEnabled();
		documentcreated = true;
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#saveDocumentActionHandler()
	 */
	protected void saveDocumentActionHandler() {
		// The superclass step settles the document path; when a path is set, writing happens on a
		// lower-priority thread while the content is disabled.
		super.saveDocumentActionHandler();
		if (getDocumentPath() != null) {
			Thread saveThread = new Thread(new Runnable() {
				public void run() {
					disableContent(true);
					String opts = getSaveFilterFormat();
					if (opts.equalsIgnoreCase("smiles")) {
						// SMILES output is extended with these property fields so levels,
						// synthesis codes and related values are written, which
						// openDocumentActionHandler needs to find substrates again.
						opts = "smiles:qTSynthesis Code:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT";
					}
					FileOutputStream oStream = null;
					MolExporter exporter = null;
					try {
						oStream = new FileOutputStream(getDocumentPath());
						exporter = new MolExporter(oStream, opts);
						// Iterates while holding the model's lock, so it does not overlap with
						// other code that synchronizes on the model.
						synchronized (treeView.getModel()) {
							Iterator<Molecule> iterator = treeView.iterator();
							while (iterator.hasNext()) {
								exporter.write(iterator.next());
							}
						}
					} catch (Exception e) {
						showError("Can not save file", e);
					} finally {
						try {
							if (exporter != null)	exporter.close();
							if (oStream != null)	oStream.close();
						} catch (Exception e) { /* ignored */
						}
					}
					enableContent();
					setExporterActionsEnabled();
				}
			});
			saveThread.setPriority(Thread.NORM_PRIORITY - 1);
			saveThread.start();
		}
	}

	/**
	 * Handles the resetDocument action. Asks the user if the reset is intended and then removes all nodes
	 * from the treeview and sets the substrates as current roots.
	 */
	protected void resetDocumentActionHandler() {
		// Resets only after the user confirms with Yes.
		if (JOptionPane.showConfirmDialog(getApplicationFrame(), "Do you want to reset?\nAll calculated molecules will be lost!", "Reset Metabolism", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			resetMetabolism();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#newDocumentActionHandler()
	 */
	protected void newDocumentActionHandler() {
		super.newDocumentActionHandler();
		MetabolizerPanelHandler.showNewMetabolismDialog(this);
	}

	/**
	 * Executes a batch calculation.
	 * @param fastAction indicates whether a fast calculation is required or not
	 */
	public void batchModeActionHandler(boolean fastAction) {
		// The toolbar is swapped for the stop action and a wait cursor is shown before the
		// calculation thread starts.
		suspendToolbar("stopBatchCalc");
		setActionEnabled("stopBatchCalc", true);
		getTreeView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		setDocumentChanged(true);
		Thread batchCalcThread = new Thread(new Runnable() {
			public void run() {
				// The level count is read from the spinner action's stored value.
				int level = ((Integer)guiModule.getActions().getAction("spinBatchCalc").getValue("spinBatchCalc")).intValue();

				batchMetabolizer.setProgressMonitor(getTreeView().getProgressMonitor());
				batchMetabolizer.setLevelCount(level);
				batchMetabolizer.setGeneratingSubstrates(true);
				// Fast runs use a tolerance of 0.1, while normal runs use 0.
				batchMetabolizer.setMetabolicPathwayTolerance(fastAction ? DEFAULT_FAST_BATCHMODE_TOLERANCE : 0);
				try {
					batchMetabolizer.setTermCondition(getTreeView().getTerminationCondition());
				} catch (MetabolizerException e2) {
					// A rejected termination condition is reported, but the calculation still
					// proceeds.
					showError("Error when performing batch calculation", e2);
				}
				if (batchMetabolizerUtilities == null) {
					batchMetabolizerUtilities = new MetabolizerUtilities();
				}
				batchMetabolizerUtilities.setCanceled(false);
				TreePath[] paths = getTreeView().getSelectionPaths();
				// Each selected node is processed in turn until the utilities report cancellation.
				// A failure on one node is shown and the loop moves on to the next.
				for (int i = 0; i < paths.length && !batchMetabolizerUtilities.isCanceled(); i++) {
					AlchemistMoleculeTreeNode node = (AlchemistMoleculeTreeNode)paths[i].getLastPathComponent();
					try {
						getTreeView().setNodeLoading(node, true);

						// Results are written to a temporary SMILES file with the same property
						// fields as saving; the file is deleted when the JVM exits.
						File out = File.createTempFile("metabolizer", "tmpdata");
						out.deleteOnExit();
						Molecule mol = node.getReaction();
						// The node's reaction molecule becomes the single substrate of this run.
						batchMetabolizer.setSubstrates(new Molecule[] {mol});
						batchMetabolizerUtilities.generateMetabolitesWithChildDepth(batchMetabolizer, out, "smiles:qTSynthesis Code:METABOLIZER_SYNTHESISLEVEL:METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:METABOLIC_TREE_COUNT", "reaction");
						if (!batchMetabolizerUtilities.isCanceled()) {
							AlchemistTreeViewFileDataProvider provider = new AlchemistTreeViewFileDataProvider(out.getAbsolutePath(), true);
							provider.open();
							AlchemistMoleculeTreeNode[] nodeArray = provider.getTreeData(null, getTreeView().getProgressMonitor());
							// Existing children are removed one at a time from index 0 before the
							// new nodes are added.
							while (node.getChildCount() > 0) {
								getTreeView().removeNodeFromParent((AlchemistMoleculeTreeNode)node.getChildAt(0));
							}
							getTreeView().addNodes(nodeArray);
							provider.close();
							MolImporter importer = null;
							try {
								importer = new MolImporter(out.getAbsolutePath());
								Molecule batchRoot = (Molecule)importer.read();
								// The first molecule's CHILDDEPTH plus one becomes the node's
								// children depth; for example, "2" gives 3.
								node.setChildrenDepth(Integer.parseInt(batchRoot.getProperty("CHILDDEPTH")) + 1);
							} catch (IOException e) {
								/* ignored */
							} finally {
								try {
									if (importer != null)	importer.close();
								} catch (IOException e) { /* ignored */
								}
							}
							node.setChildrenLoaded(true);
						}
						getTreeView().setNodeLoading(node, false);
					} catch (MetabolizerException e1) {
						showError("Calculation failed", e1);
					} catch (IOException e) {
						showError("Calculation failed", e);
					}
					// Only nodes whose children were loaded are expanded.
					if (node.isChildrenLoaded()) {
						getTreeView().expandPath(paths[i]);
					}
				}
				// After the loop, the toolbar and cursor are restored and the batch actions are
				// rechecked against the current selection.
				restoreToolbar();
				setActionEnabled("stopBatchCalc", false);
				getTreeView().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				if (batchMetabolizerUtilities.isCanceled()) {
					getTreeView().repaint();
				}
				setBatchCalcActionsEnabled(getTreeView().getSelectionPaths());
			}
		});
		batchCalcThread.setPriority(Thread.NORM_PRIORITY - 1);
		batchCalcThread.start();

	}

	public MetabolizerUtilities getBatchMetabolizerUtilities() {
		return batchMetabolizerUtilities;
	}

	public void markDocumentAsChanged() {
		setDocumentChanged(true);
	}

	/**
	 * Returns null for an ID that has no registered exporter.
	 */
	public MoleculeTreeExporter getExporter(String id) {
		return exporterMap.get(id);
	}

	public void resetDocument() {
		resetDocumentActionHandler();
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#aboutActionHandler()
	 */
	protected void aboutActionHandler() {
		AboutDialogFactory.createAboutDialog("Metabolizer", "/beldetia/alchemist/images/about/metabolizer-64.png").setVisible(true);
	}

	/**
	 * Updates the state of the Actions associated with a new metabolism.
	 */
	private void setNewDocumentActionStates() {
		setActionEnabled("batchCalc", false);
		setActionEnabled("fastBatchCalc", false);
		setActionEnabled("stopBatchCalc", false);
		setActionEnabled(AddSubstrateAction.ACTION_ID, true);
		setActionEnabled(EditSubstrateAction.ACTION_ID, false);
		setActionEnabled(RemoveSubstrateAction.ACTION_ID, false);
	}

	/**
	 * A substrate is a direct child of the root. Edit requires exactly one selected substrate,
	 * remove requires every selected node to be a substrate, and add stays enabled.
	 */
	private void setSubstrateActionsEnabled(TreePath[] selection) {
		if (selection != null && selection.length > 0) {
			boolean valid = true;
			for (int i = 0; i < selection.length && valid; i++) {
				valid = valid && ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getParent() == getTreeView().getModel().getRoot();
			}
			setActionEnabled(EditSubstrateAction.ACTION_ID, valid && selection.length == 1);
			setActionEnabled(RemoveSubstrateAction.ACTION_ID, valid);
		} else {
			setActionEnabled(EditSubstrateAction.ACTION_ID, false);
			setActionEnabled(RemoveSubstrateAction.ACTION_ID, false);
		}
		setActionEnabled(AddSubstrateAction.ACTION_ID, true);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.alchemist.AlchemistApplication#helpActionHandler()
	 */
	protected void helpActionHandler() {
		// The help is opened in the system browser.
		try {
			// Tries the bundled help page, then a relative documentation path, then the online
			// documentation page. Any exception also falls back to the online page.
			ExternalFileLoader loader = new ExternalFileLoader("doc/user/metabolizer.html");
			if (loader.getFileOutJar() != null) {
				AlchemistBrowserLauncher.launchBrowser(new File(loader.getFileOutJar()).toURI().toURL().toString());
			} else {
				loader = new ExternalFileLoader("../../jchem/jchemsite/doc/user/metabolizer.html");
				if (loader.getFileOutJar() != null) {
					AlchemistBrowserLauncher.launchBrowser(new File(loader.getFileOutJar()).toURI().toURL().toString());
				} else {
					AlchemistBrowserLauncher.launchBrowser("http://docs.example/jchem/doc/user/metabolizer.html");
				}
			}
		} catch (Exception e) {
			try {
				AlchemistBrowserLauncher.launchBrowser("http://docs.example/jchem/doc/user/metabolizer.html");
			} catch (Exception e1) { /* ignored */
			}
		}
	}

	/**
	 * Adds a new substrate to the metabolism, an empty molecule is showed in the sketcher.
	 */
	public void addSubstrateActionHandler() {
		// A null synthesis code together with an empty molecule tells the sketch dialog to create
		// a new substrate.
		AlchemistInnerDialog sketchDialog = MetabolizerPanelHandler.getDialog(this, MetabolizerPanelHandler.DialogID.SKETCH_PANEL);
		sketchDialog.putClientProperty("Synthesiscode", null);
		sketchDialog.putClientProperty("SketchStructureToEdit", new Molecule());
		sketchDialog.setVisible(true);
	}

	/**
	 * Edits the selected substrate.
	 */
	public void editSubstrateActionHandler() {
		TreePath[] selection = getTreeView().getSelectionPaths();
		// Only a single selection yields a code. With several selected nodes, the loop does not
		// run and no dialog opens.
		boolean valid = selection.length == 1;
		String code = null;
		Molecule mol = new Molecule();
		for (int i = 0; i < selection.length && valid; i++) {
			valid = valid && ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getParent() == getTreeView().getModel().getRoot();
			code = ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getUniqueID();
			mol = ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getMolecule();
		}
		if (code != null) {
			AlchemistInnerDialog sketchDialog = MetabolizerPanelHandler.getDialog(this, MetabolizerPanelHandler.DialogID.SKETCH_PANEL);
			sketchDialog.putClientProperty("Synthesiscode", code);
			sketchDialog.putClientProperty("SketchStructureToEdit", mol);
			sketchDialog.setVisible(true);
		}
	}

	/**
	 * Removes the selected substrate.
	 */
	public void removeSubstrateActionHandler() {
		// Nothing is removed unless the user confirms.
		if (JOptionPane.showConfirmDialog(getContentPane(), "Remove selected substrate(s)?", "Remove substrates", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		TreePath[] selection = getTreeView().getSelectionPaths();
		List<String> removeList = new ArrayList<String>();
		boolean valid = true;
		// Unique IDs are collected for every selected node, and removal happens only if all of
		// them are substrates.
		for (int i = 0; i < selection.length && valid; i++) {
			valid = valid && ((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getParent() == getTreeView().getModel().getRoot();
			removeList.add(((AlchemistMoleculeTreeNode)selection[i].getLastPathComponent()).getUniqueID());
		}
		if (valid) {
			for (int i = 0; i < removeList.size(); i++) {
				getTreeView().removeSubstrate(removeList.get(i));
			}
		}
	}

	/**
	 * Returns with the {@link ReactorInputPanel} used for the Application.
	 * @return the {@link ReactorInputPanel} used for the Application.
	 */
	protected ReactorInputPanel getLibraryHandler() {
		// Created lazily, with its reverse option hidden.
		if (libraryHandler == null) {
			libraryHandler = new ReactorInputPanel();
			libraryHandler.setReverseOptionVisible(false);
		}
		return libraryHandler;
	}

	/**
	 * Returns true if and only if the document has been already created.
	 * @return true if and only if the document has been already created.
	 */
	public boolean isDocumentCreated() {
		return documentcreated;
	}

	/**
	 * Sets a reaction library used for the metabolism.
	 * @param reactions the reaction library used for the metabolism
	 * @param calculateDominance whether dominance is calculated by the interactive provider
	 */
	public void setReactionLibrary(RxnMolecule[] reactions, boolean calculateDominance) {
		// Builds the interactive provider and the batch metabolizer from the library handler's
		// current reactions. A MetabolizerException is only printed, leaving the previous
		// instances in place.
		try {

			interactiveProvider = new AlchemistTreeViewInteractiveDataProvider(getLibraryHandler().getReactions(), calculateDominance);
			batchMetabolizer = new Metabolizer(true);
			batchMetabolizer.setReactions(getLibraryHandler().getReactions());
		} catch (MetabolizerException e1) {
			e1.printStackTrace();
		}
	}
}
