package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.Image;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * The ReactorAlchemistController sets up the controller of the Reactor application.
 */
public class ReactorAlchemistController extends AlchemistController {

	/**
	 * Path to the Reactor application's persistent property file in the user's home directory.
	 */
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactor";
    public static final String DEFAULT_TITLE = "Reactor "+ VersionInfo.JCHEM_VERSION;

    private ReactorInputPanel page1;
	private ReactorReactantSelector page2;
	private ReactorOptionsPanel page3;
	private ReactorProgressPanel page4;
	
	/**
	 * Default constructor for Reactor application.
	 */
	public ReactorAlchemistController() {
		// The title carries the JChem version string.
		this(DEFAULT_TITLE);
	}

	/**
	 * Constructor for Reactor application.
	 *
	 *  @param title The ReactorAlchemistFrame title string.
	 */
	public ReactorAlchemistController(String title) {
		this(title, AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor.png"));
	}

	/**
	 * Constructor for Reactor application.
	 * 
	 * @param title The Reactor application title string.
	 * @param icon The application's icon
	 */
	public ReactorAlchemistController(String title, Image icon) {
		super(title, icon);
		// The pages must exist before initAlchemist runs, because that call works with the pages
		// already added.
		initializePages();
		initAlchemist();
	}

	protected void initializePages() {
		
		
		page1 = new ReactorInputPanel();
		page1.setTopText("Select Reaction","Select a reaction from the list or open a reaction file.");
		page1.setTopTextVisible(true);
		page1.setBottomText("Press 'Next' to specify reactants");
		page1.setBottomTextVisible(true);
		// Pages are shown in the order they are added: reaction, reactants, options, then run.
		addPage("Select Reaction",page1);
		
		page2 = new ReactorReactantSelector();
		page2.setTopText("Specify Reactants","Specify reactants of the selected reaction in the same order as drawn in the scheme.");
		page2.setTopTextVisible(true);
		page2.setBottomText("Press 'Next' to set reactor options.");
        page2.setBottomTextVisible(true);
        addPage("Specify Reactants",page2);
	
        page3 = new ReactorOptionsPanel();
		page3.setTopText("Set Reactor Options","Set the reaction processing parameters.");
		page3.setTopTextVisible(true);
		addPage("Set Reactor Options",page3);
		
		
		// The task shares the controller's state object, so it reads whatever the earlier pages
		// stored there when it runs.
		page4 = new ReactorProgressPanel(DONE_ACTION, new ReactorAlchemistTask(state));
		addPage("Run Reactor",page4);
	}
	
	/**
	 * Cleanup before closing the application
	 */
	protected void cancelPressed() {
		// Properties are saved on cancel too, so settings persist even when no run finishes.
		saveProperties();
	}

	/** 
	 * If the user presses Finish we need to verify that the output file doesn't exist. 
	 * If it does exists the user is asked to confirm the overwriting.
	 * Upon confirmation the processing is started, otherwise the buttons are restored.
	 */
   protected void finishPressed() {
        // Throws if the output path property is missing, because File rejects a null path.
        File outFile = new File((String)state.getProperty("ReactorOptionsPanel_OutputPath"));
        // The dialog is shown only when the file already exists; a "No" answer aborts the run.
        if (outFile.exists() && JOptionPane.showConfirmDialog(null,
                outFile.getAbsolutePath() + " exists.\nDo you want to overwrite?", "Output file exists", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
            // Restoring the buttons so that the user can post a new request
            FINISH_ACTION.setEnabled(true);
            // These buttons are turned back on here because the run did not start; otherwise the
            // user could not change the output path and retry.
            CANCEL_ACTION.setEnabled(true);
            BACK_ACTION.setEnabled(true);
            return;
        }
		// The task is started before the panel state is switched to running.
		page4.runTask(4);
        page4.setPanelState(1);
	}

	public File getPropertiesFile() {
		// The file is resolved relative to the user's dot-file directory.
		return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
	}

	public String getHelpURL() {
		return "http://www.vendor.example/doc/user/Reactor.html";
	}

}
