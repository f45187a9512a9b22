/*
 * Builds a four-page Standardizer wizard on the controller's shared state: input files, a
 * configuration builder, output settings, and a progress page that runs the standardization task.
 * The configuration page saves the builder's profile to a dot file, so the next run starts from
 * it. It also stores the configuration as text in the state for the task to read. Finishing checks
 * the output path stored by the output page and asks before overwriting an existing file, while
 * cancelling saves the wizard properties.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.commonpages.FileListHandlerPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Controller of the Standardizer wizard: input files, the standardizer configuration, the output
 * file, then the run.
 */
public class StandardizerAlchemistController extends AlchemistController {

	public static final String DEFAULT_TITLE = "Standardizer " + VersionInfo.JCHEM_VERSION;

	/** The key of the standardizer configuration (XML text) in the state. */
	public static final String PROPERTY_KEY_CONFIGURATION = "Standardizer_ConfigBuilderConfiguration";

	private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.standardizer";

	/**
	 * Resolved once when the class loads; it is read when the pages are built and written whenever
	 * the configuration page is left.
	 */
	private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile(
			"/alchemist/standardizer_configbuilder.profile").getAbsolutePath();

	private ConfigBuilderPanel configBuilderPanel = null;

	private StandardizerProgressPanel progressPage = null;

	public StandardizerAlchemistController() {
		super(DEFAULT_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/standardizer.png"));
		initializePages();
		initAlchemist();
	}

	private void initializePages() {
		AlchemistPage page1 = new FileListHandlerPanel(true);
		page1.setTopText("Select files", "Choose the files whose structures you want to standardize.");
		page1.setTopTextVisible(true);
		page1.setBottomText("Press 'Next' to continue...");
		page1.setBottomTextVisible(true);
		addPage("Select input files", page1);

		AlchemistProfile profile = new AlchemistProfile();
		try {
			// A missing profile file is not an error: the panel starts from an empty profile.
			profile.read(new FileInputStream(DEFAULT_PROFILE_PATH));
		} catch (FileNotFoundException e) {
		}
		try {
			// A failure here is rethrown unchecked with its cause, so the controller cannot be
			// built without the panel.
			configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel(profile, true);
		} catch (Exception e) {
			throw (IllegalStateException) new IllegalStateException("Cannot create the configuration panel").initCause(e);
		}
		configBuilderPanel.addElementPropertyChangeListener(this);
		AlchemistPage page2 = new AlchemistPage() {
			private static final long serialVersionUID = 4417652331590872214L;

			public void enterPage(AlchemistState state) {
			}

			public boolean isCorrect() {
				// Next is allowed only for a valid, non-empty configuration.
				return configBuilderPanel.isValidConfiguration() && configBuilderPanel.getConfiguration().length > 0;
			}

			@Override
			public void performLeavePage() {
				// Runs this page's leave logic against the controller's state before the base
				// class's own handling.
				leavePage(StandardizerAlchemistController.this.state);
				super.performLeavePage();
			}

			public void leavePage(AlchemistState state) {
				// Copies the panel's settings into its profile before the profile is written to
				// the dot file.
				configBuilderPanel.updateProfile();
				try {
					configBuilderPanel.getProfile().write(new FileOutputStream(DEFAULT_PROFILE_PATH));
				} catch (FileNotFoundException e) {
				}
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				try {
					// The configuration is written into memory and stored as a string in the
					// platform's default charset, replacing any earlier value under the key.
					configBuilderPanel.writeConfiguration(new StandardizerConfigurationWriter(ostream));
					ostream.flush();
					state.setProperty(PROPERTY_KEY_CONFIGURATION, ostream.toString());
					ostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		page2.setLayout(new BorderLayout());
		page2.add(configBuilderPanel, BorderLayout.CENTER);
		page2.setBottomText("Press 'Next' to continue...");
		page2.setBottomTextVisible(true);
		addPage("Build configuration", page2);

		AlchemistPage page3 = new StandardizerOutputConfigPanel();
		page3.setTopText("Specify output", "Specify the location, name and format of the output file.");
		page3.setTopTextVisible(true);
		page3.setBottomText("Press 'Next' to continue...");
		page3.setBottomTextVisible(true);
		addPage("Specify output", page3);

		// The task gets the same state the pages fill, so it sees the files, configuration and
		// output chosen before it.
		progressPage = new StandardizerProgressPanel(DONE_ACTION, new StandardizerAlchemistTask(state));
		addPage("Standardize", progressPage);
	}

	@Override
	protected void licenseManagerInvoked() {
		super.licenseManagerInvoked();
		// The panel is null until initializePages has created it.
		if (configBuilderPanel != null)
			configBuilderPanel.refreshLicenses();
	}

	@Override
	protected void cancelPressed() {
		saveProperties();
	}

	/**
	 * Asks before overwriting an existing output file, then starts the run.
	 */
	@Override
	protected void finishPressed() {
		File outFile = new File((String) state.getProperty(StandardizerOutputConfigPanel.PROPERTY_KEY_SINGLE_FILE_PATH));
		// Only an explicit No keeps the existing file; closing the dialog counts as going ahead.
		if (outFile.exists() && JOptionPane.showConfirmDialog(null,
				outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?", "Output file exists",
				JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
			// Re-enables the navigation actions so the user can go back and choose another output.
			FINISH_ACTION.setEnabled(true);
			CANCEL_ACTION.setEnabled(true);
			BACK_ACTION.setEnabled(true);
			return;
		}
		progressPage.runTask(4);
		progressPage.setPanelState(1);
	}

	@Override
	public File getPropertiesFile() {
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
	}

	@Override
	public String getHelpURL() {
		return "http://docs.example/jchem/doc/user/Standardizer.html";
	}
}
