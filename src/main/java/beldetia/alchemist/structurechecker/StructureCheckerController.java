/*
 * Drives the Structure Checker wizard through five pages: input file selection, a checklist built
 * in a config builder panel, run options, output location, and a progress page that runs the
 * check. Leaving the checklist page writes the checker configuration as an XML string into the
 * shared wizard state under PROPERTY_KEY_CONFIGURATION. The Accept action and the task listener
 * read that string back to build checker runners. When the running task reports a Molecule needing
 * a manual fix, the listener loads it into the sketch and shows the editor. Accept, Discard or
 * Cancel then records the user's choice on the task and calls disposeSketch, which notifies the
 * task's monitor so it can continue.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.Alchemist;
import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.commonpages.FileListHandlerPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigurationWriter;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.LicenseManager;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Controller of the Structure Checker wizard.
 */
public class StructureCheckerController extends AlchemistController {
	
	/** The path of the property file. */
	public static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.structurechecker";
	
	/** The key identifying the property which holds the checker count. */
	public static final String PROPERTY_KEY_CHECKER_COUNT = "CheckerPanel_CheckerCount";

	/** The default title of the application. */
	public static final String DEFAULT_TITLE = "Structure Checker " + VersionInfo.JCHEM_VERSION;

	/** The key for the config builder configuration property in the state. */
	public static final String PROPERTY_KEY_CONFIGURATION = "StructureChecker_ConfigBuilderConfiguration";

	/** The path of the default profile file. */
	private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile(
			"/alchemist/structurechecker_configbuilder.profile").getAbsolutePath();

	/**
	 * The resource file of the configuration of the configbuilder panel.
	 */
	private String elementConfigurationPath = null;

	/** The config builder panel containing the configuration. */
	private ConfigBuilderPanel configBuilderPanel = null;
	
	/** The progress panel. Here the new structures can be created. */
	private StructureCheckerProgressPanel page5 = null;
	
	/** The runnable task. This can check the structures in background. */
	private StructureCheckerTask task = null;

	
	/** The inner dialog. */
	private AlchemistInnerDialog userInputDialog = null;
	
	/** The sketch in which the user can edit the structure. */
	private final MSketchPane sketch;
	
	/** The sketch user setting file. */
	private final UserSettings sketchUserSettings = new UserSettings("StructureChecker_Marvin.properties");
	
	/** The status bar component for updating. */
	private final CheckerStatusbarComponent checkerStatusComponent;
	
	/** Determines whether an inner dialog has to be used instead of the panel. */
	private final boolean useInnerDialog;

	/** The check box for not asking the next structure. */
	private JCheckBox doNotAskAgainCheck = null;
	

	/**
	 * The action for canceling the calculation.
	 */
	private Action CANCEL_ACTION = new AbstractAction("Cancel") {
		// Asks for confirmation first. On yes, all three buttons are disabled, the current task is
		// told to stop, and disposeSketch then wakes the task thread after the stop has been
		// requested.
		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(getAlchemist().getApplicationFrame(), "Do you want to cancel calulation?",
					"Cancel Structure Checker", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Buttons stay disabled until the sketch panel fires "StructureCheckerRunning"
				// with false; the listener added in the constructor then enables them again.
				ACCEPT_ACTION.setEnabled(false);
				DISCARD_ACTION.setEnabled(false);
				CANCEL_ACTION.setEnabled(false);
				page5.getCurrentTask().stop();
				disposeSketch();
			}
		}
	};

	/**
	 * The action for discarding the result of user operation.
	 */
	private Action DISCARD_ACTION = new AbstractAction("Discard") {
		public void actionPerformed(ActionEvent e) {
			ACCEPT_ACTION.setEnabled(false);
			DISCARD_ACTION.setEnabled(false);
			CANCEL_ACTION.setEnabled(false);
			// With "Do not ask again" ticked, the choice also becomes the task's default
			// operation. finishPressed unticks the box and clears the default, so each new run
			// starts by asking again.
			if (getDoNotAskAgainCheck().isSelected())
				page5.getCurrentTask().setDefaultUserOperation(StructureCheckerTask.UserOperation.DISCARD);
			// The operation is recorded on the task before disposeSketch wakes it, so the choice
			// is in place when the task resumes.
			page5.getCurrentTask().setUserOperation(StructureCheckerTask.UserOperation.DISCARD);
			disposeSketch();
		}
	};

	/**
	 * The action for accepting the user operation.
	 */
	private Action ACCEPT_ACTION = new AbstractAction("Accept") {
		public void actionPerformed(ActionEvent e) {
			ACCEPT_ACTION.setEnabled(false);
			DISCARD_ACTION.setEnabled(false);
			CANCEL_ACTION.setEnabled(false);
			
			// Rechecks the edited molecule with a fresh runner built from the checklist XML.
			// getBytes here and ostream.toString in leavePage both use the platform default
			// charset, so the XML round trip matches.
			String configuration = (String) state.getProperty(PROPERTY_KEY_CONFIGURATION);
			CheckerRunner runner = new CheckerRunnerImpl(new XMLBasedConfigurationReader(
					new ByteArrayInputStream(configuration.getBytes())));

			runner.setMolecule(sketch.getMol());
			List<StructureCheckerResult> resultList = runner.checkAndWait();
			// A non-empty result list means the edited structure still has problems.
			if (resultList.size() > 0) {
				// Only an explicit Cancel goes back to editing: buttons are enabled again and the
				// task keeps waiting. OK, or closing the confirmation dialog, goes on to accept
				// the structure.
				if (JOptionPane.showConfirmDialog(getAlchemist().getApplicationFrame(),
						"The structure still contains problem.\nDo you want to save it?", "Confirm structure save",
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
					ACCEPT_ACTION.setEnabled(true);
					DISCARD_ACTION.setEnabled(true);
					CANCEL_ACTION.setEnabled(true);
					return;
				}
			}
			if (getDoNotAskAgainCheck().isSelected())
				page5.getCurrentTask().setDefaultUserOperation(StructureCheckerTask.UserOperation.ACCEPT);
			// The operation and the edited molecule are both handed to the task before
			// disposeSketch wakes it.
			page5.getCurrentTask().setUserOperation(StructureCheckerTask.UserOperation.ACCEPT);
			page5.getCurrentTask().setUserStructure(sketch.getMol());
			disposeSketch();
		}
	};

	/**
	 * Listener to handle when the checker detects invalid structure.
	 */
	private PropertyChangeListener listener = new PropertyChangeListener() {

		/** {@inheritDoc} */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Reacts only to a waiting-for-fix event whose new value is a Molecule; that molecule
			// is the structure the user is asked to edit.
			if (evt.getPropertyName().equals("StructureCheckerTask_WaitingForManualFix")) {
				if (evt.getNewValue() != null && evt.getNewValue() instanceof Molecule) {
					// The Swing work is posted to the event dispatch thread, so components are
					// touched only there, whichever thread fires the event.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Shows the task's status text on the progress page while the user
							// edits.
							page5.setBottomText(page5.getCurrentTask().getStatusText());
							// Buttons are disabled until the status bar check reports it has
							// stopped running. This keeps Accept from racing the background check.
							ACCEPT_ACTION.setEnabled(false);
							DISCARD_ACTION.setEnabled(false);
							CANCEL_ACTION.setEnabled(false);

							// setting structure in panel.
							sketch.clearHistory();
							// History is cleared just before this, so undo cannot step back into a
							// structure from an earlier manual fix.
							sketch.setMol((Molecule) evt.getNewValue());
							// opening up user dialog.
							if (useInnerDialog) {
								// The inner dialog is centered and the main window disabled while
								// it is open. disposeSketch enables the window again.
								AlchemistInnerDialog.setCentered(getUserInputDialog());
								getAlchemist().setEnabled(false);
								getUserInputDialog().setVisible(true);
							} else
								page5.showEditorPanel();
							// updating check
							if (checkerStatusComponent != null) {
								// Restarts the status bar checker with the wizard's own checklist,
								// so the marks shown in the sketch match the configured checkers.
								// cancelCheck runs first to stop any check still in progress.
								String configString = (String) state.getProperty(PROPERTY_KEY_CONFIGURATION);
								if (configString != null) {
									checkerStatusComponent.cancelCheck();
									checkerStatusComponent.getRunner().setConfigurationReader(new XMLBasedConfigurationReader(
											new ByteArrayInputStream(configString.getBytes())));
									checkerStatusComponent.performCheck();
								}
							}
						}
					});
				} else if (evt.getPropertyName().equals("canceled")) {
					if (checkerStatusComponent != null)
						checkerStatusComponent.cancelCheck();
				}
			}

		}

	};

	/**
	 * Creates new instance of <tt>StructureCheckerController</tt>.
	 */
	public StructureCheckerController() {
		// Uses the default title, which includes the product version.
		this(DEFAULT_TITLE);
	}

	/**
	 * Creates new instance of <tt>StructureCheckerController</tt>.
	 */
	public StructureCheckerController(final String title) {
		// Uses the bundled configuration resource for the config builder panel.
		this(title, "/beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfiguration.xml");
	}

	/**
	 * Creates new instance of <tt>StructureCheckerController</tt>.
	 * 
	 * @param title
	 * 				The title of the wizard.
	 * @param elementConfigurationPath
	 *            The resource file of the configuration of the configbuilder
	 *            panel.
	 */
	public StructureCheckerController(final String title, final String elementConfigurationPath) {
		this(title, AlchemistIconFactory.getImage("/beldetia/alchemist/images/structurechecker.png"), elementConfigurationPath);
	}

	/**
	 * Creates new instance of <tt>StructureCheckerController</tt>.
	 * 
	 * @param title
	 * 				the title
	 * @param image
	 * 				the icon image
	 * @param elementConfigurationPath
	 *            The resource file of the configuration of the configbuilder
	 *            panel.
	 */
	public StructureCheckerController(final String title, final Image image, final String elementConfigurationPath) {
		// Defaults to embedding the editor in the progress page rather than using an inner dialog.
		this(title, image, elementConfigurationPath, false);
	}

	/**
	 * Creates new instance of <tt>StructureCheckerController</tt>.
	 * 
	 * @param title
	 * 				the title
	 * @param image
	 * 				the icon image
	 * @param elementConfigurationPath
	 *            The resource file of the configuration of the configbuilder
	 *            panel.
	 * @param useInnerDialog
	 * 				Determines whether an inner dialog has to be used instead of the panel.
	 */
	public StructureCheckerController(final String title, final Image image, final String elementConfigurationPath, final boolean useInnerDialog) {
		super(title, image);
		// The application window enforces a minimum size of 935 by 700 pixels.
		alchemist = new Alchemist(title, image, this) {
			@Override
			protected int getMinimumWindowHeight() {
				return 700;
			}

			@Override
			protected int getMinimumWindowWidth() {
				return 935;
			}
		};
		initializeProperties();
		// The checker config file name and the disabled configuration panel are set before the
		// MSketchPane is created, because the pane is built from these settings.
		sketchUserSettings.setCheckerConfigFileName("StructureCheckerWizard_Marvin_checkerconfig.xml");
		sketchUserSettings.setProperty("CheckerConfigurationPanelEnabled", "false", false);
		sketch = new MSketchPane(sketchUserSettings);
		// The status bar component exists only when the molecule panel is a SketchPanel; otherwise
		// it is null and the status checks in the listener are skipped.
		checkerStatusComponent = sketch.getMolPanel() instanceof SketchPanel ? CheckerStatusbarComponent
				.getInstance((SketchPanel) sketch.getMolPanel()) : null;
		// Both fields are assigned before initializePages, which reads useInnerDialog and
		// elementConfigurationPath and places the sketch built above.
		this.useInnerDialog = useInnerDialog;
		this.elementConfigurationPath = elementConfigurationPath;
		initializePages();
		initAlchemist();
		

		// Enables Accept, Discard and Cancel once the sketch's status bar check reports it is no
		// longer running.
		sketch.getMolPanel().addPropertyChangeListener(new PropertyChangeListener() {

			/** {@inheritDoc} */
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("StructureCheckerRunning")) {
					if (!((Boolean) evt.getNewValue())) {
						DISCARD_ACTION.setEnabled(true);
						ACCEPT_ACTION.setEnabled(true);
						CANCEL_ACTION.setEnabled(true);
					}
				}

			}

		});
	}

	/** {@inheritDoc} */
	@Override
	protected void licenseManagerInvoked() {
		// The config builder panel is refreshed only if initializePages managed to create it.
		super.licenseManagerInvoked();
		if (configBuilderPanel != null)
			configBuilderPanel.refreshLicenses();
	}

	/**
	 * Initializes the wizard pages.
	 */
	private void initializePages() {
		AlchemistPage page1 = new FileListHandlerPanel(true);
		page1.setTopText("Select files", "Choose files you want to be checked and fixed.");
		page1.setTopTextVisible(true);
		page1.setBottomText("Press 'Next' to continue...");
		page1.setBottomTextVisible(true);
		addPage("Select input files", page1);

		AlchemistPage page2 = null;
		try {
			AlchemistProfile profile = new AlchemistProfile();
			try {
				// A missing profile file is ignored, so the panel starts from an empty profile on
				// the first run.
				profile.read(new FileInputStream(DEFAULT_PROFILE_PATH));
			} catch (FileNotFoundException e) {
			}
			configBuilderPanel = ConfigBuilderPanelFactory.createStructureCheckerPanel(elementConfigurationPath,
					profile, true);

			// The controller listens to element property changes of the config builder panel.
			configBuilderPanel.addElementPropertyChangeListener(this);
			page2 = new AlchemistPage() {
				private static final long serialVersionUID = -5987964303687862823L;
				
				public void enterPage(AlchemistState state) {}
				// Next is allowed only while the panel holds a valid configuration.
				public boolean isCorrect() {
					return configBuilderPanel.isValidConfiguration();
				}
				@Override
				public void performLeavePage() {
					// Passes the controller's state explicitly before the base class handles
					// leaving the page.
					leavePage(StructureCheckerController.this.state);
					super.performLeavePage();
				}
				public void leavePage(AlchemistState state) {
					// The profile is refreshed from the panel and saved to the dotfile. A
					// FileNotFoundException, such as for a missing directory, is ignored.
					configBuilderPanel.updateProfile();
					try {
						configBuilderPanel.getProfile().write(new FileOutputStream(DEFAULT_PROFILE_PATH));
					} catch (FileNotFoundException e) {
					}

					// Serializes the checklist to XML in memory and stores it as a string in the
					// state. If writing fails, the trace is printed and the property keeps its
					// previous value.
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					ConfigurationWriter writer = new StructureCheckerConfigurationWriter(ostream);
					try {
						configBuilderPanel.writeConfiguration(writer);
						ostream.flush();
						state.setProperty(PROPERTY_KEY_CONFIGURATION, ostream.toString());
						ostream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Stores the number of configured checkers as the checker count.
					state.setProperty(PROPERTY_KEY_CHECKER_COUNT, configBuilderPanel.getConfiguration().length);
				}
			};
			page2.setLayout(new BorderLayout());
			page2.add(configBuilderPanel, BorderLayout.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		page2.setBottomText("Press 'Next' to continue...");
		page2.setBottomTextVisible(true);
		addPage("Create checklist", page2);

		AlchemistPage page3 = new StructureCheckerOptionsPanel();
		page3.setTopText("Set options", "Choose a run method determining how to handle the identified issues, and select a report generation option.");
		page3.setTopTextVisible(true);
		page3.setBottomText("Press 'Next' to continue...");
		page3.setBottomTextVisible(true);
		addPage("Set options", page3);

		AlchemistPage page4 = new StructureCheckerOutputPanel();
		page4.setTopText("Specify output", "Specify the location and name of the output files. You can save all structures in a single file, or you can separate the accepted and discarded ones in two files.");
		page4.setTopTextVisible(true);
		page4.setBottomText("Press 'Next' to continue...");
		page4.setBottomTextVisible(true);
		addPage("Specify output", page4);

		// The task shares the wizard state. The progress page gets the task and DONE_ACTION.
		task = new StructureCheckerTask(state);
		page5 = new StructureCheckerProgressPanel(DONE_ACTION, task);

		addPage("Check", page5);

		// The editor goes either into an inner dialog registered with the Alchemist window, or
		// into a panel embedded in the progress page.
		if (useInnerDialog) {
			getUserInputDialog().pack();
			getAlchemist().addInnerDialog(getUserInputDialog());
		} else {
			CellConstraints cc = new CellConstraints();
			// Columns 2 and 8 grow equally as a column group, which centers the three equal-width
			// button columns 3, 5 and 7. The sketch spans columns 2 to 8, the check box sits in
			// row 4 and the buttons in row 6.
			FormLayout layout = new FormLayout("4dlu, fill:min:grow, pref, 4dlu, pref, 4dlu, pref, fill:min:grow, 4dlu",
					"4dlu, fill:min:grow, 2dlu, min, 4dlu, min, 4dlu");
			layout.setColumnGroups(new int[][] { { 2, 8 }, { 3, 5, 7 } });

			JPanel editor = new JPanel(layout);
			editor.add(sketch, cc.xyw(2, 2, 7));
			editor.add(getDoNotAskAgainCheck(), cc.xy(2, 4));
			editor.add(new JButton(ACCEPT_ACTION), cc.xy(3, 6));
			editor.add(new JButton(DISCARD_ACTION), cc.xy(5, 6));
			editor.add(new JButton(CANCEL_ACTION), cc.xy(7, 6));

			page5.setEditorComponent(editor);
		}
	}
	
	/**
	 * Returns the check box for the do not ask again option.
	 * @return The check box.
	 */
	private JCheckBox getDoNotAskAgainCheck() {
		// Created once and shared by the inner dialog and the embedded editor panel.
		if (doNotAskAgainCheck == null)
			doNotAskAgainCheck = new JCheckBox("Do not ask again", false);
		return doNotAskAgainCheck;
	}
	
	/**
	 * Returns the inner dialog.
	 * @return The user dialog.
	 */
	private AlchemistInnerDialog getUserInputDialog() {
		// Built lazily on the first call. It holds the sketch with the check box below it and
		// offers the three actions as buttons.
		if (userInputDialog == null) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(sketch, BorderLayout.CENTER);
			panel.add(getDoNotAskAgainCheck(), BorderLayout.SOUTH);

			userInputDialog = AlchemistInnerDialog.createCustomBox("Manual structure fix",
					panel,
					new Action[] { ACCEPT_ACTION, DISCARD_ACTION, CANCEL_ACTION });
			userInputDialog.setCloseAction(null);
			userInputDialog.setMaximizable(true);
			userInputDialog.setVisible(false);
		}
		return userInputDialog;
	}
	
	/**
	 * Hides the structure editor and wakes up the waiting task.
	 */
	private void disposeSketch() {
		// Undoes what the listener showed: the dialog is hidden and the main window enabled again,
		// or the editor panel is hidden.
		if (useInnerDialog) {
			getUserInputDialog().setVisible(false);
			alchemist.setEnabled(true);
		} else {
			page5.hideEditorPanel();
		}
		sketch.closeWindows();
		if (sketch.getMolPanel() instanceof SketchPanel) {
			CheckerStatusbarComponent component = CheckerStatusbarComponent.getInstance((SketchPanel) sketch.getMolPanel());
			if (component != null) {
				// The status bar check is cancelled only when a configuration exists, the same
				// condition under which the listener may have started one.
				String configString = (String) state.getProperty(PROPERTY_KEY_CONFIGURATION);
				if (configString != null) {
					component.cancelCheck();
				}
			}
		}
		// notify requires holding the task's monitor, otherwise Java throws
		// IllegalMonitorStateException. It wakes a thread waiting on the task object.
		synchronized (page5.getCurrentTask()) {
			page5.getCurrentTask().notify();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void cancelPressed() {
		try {
			// Saves the Marvin sketch settings, ignoring I/O errors, and then the wizard
			// properties.
			sketchUserSettings.save("Save");
		} catch (IOException e) {
		}
		saveProperties();
	}

	@Override
	protected void finishPressed() {
		// Without a Structure Checker license, an error is shown and Finish, Cancel and Back are
		// enabled so the wizard stays usable.
		if (!LicenseManager.isLicensed("Structure Checker")) {
			getAlchemist().showMessageBox("License Error", "No Structure Checker License found.",
					JOptionPane.ERROR_MESSAGE);
			FINISH_ACTION.setEnabled(true);
			CANCEL_ACTION.setEnabled(true);
			BACK_ACTION.setEnabled(true);
			return;
		}
		// Resets the "Do not ask again" choice and the default operation, so each run starts by
		// asking.
		getDoNotAskAgainCheck().setSelected(false);
		page5.setDefaultOperation(null);
		File outFile = new File(
				(String) state.getProperty("OutputFilePath"));
		// Choosing No keeps the existing file and leaves the wizard usable. Yes, or closing the
		// dialog, proceeds to overwrite it.
		if (outFile.exists()) {
			if (JOptionPane.showConfirmDialog(null, outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?",
					"Output file exists", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
				FINISH_ACTION.setEnabled(true);
				CANCEL_ACTION.setEnabled(true);
				BACK_ACTION.setEnabled(true);
				return;
			}
		}
		// Detaches the listener from the earlier task, so it is not left attached there when
		// runTask is given it again.
		StructureCheckerTask currentTask = page5.getCurrentTask();
		if (currentTask != null)
			currentTask.getPropertyChangeSupport().removePropertyChangeListener(listener);

		page5.setPanelState(1);
		// Starting the task is posted to the event queue, so it begins after the current event
		// handling finishes.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				page5.runTask(4, listener);
			}

		});
	}
	
	@Override
	public File getPropertiesFile() {
		// The wizard's persistent properties live in the user's dotfile directory.
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
	}

	@Override
	public String getHelpURL() {
		// Returns the fixed address of this wizard's help page.
		return "http://docs.example/jchem/doc/user/structurechecker.html";
	}
}
