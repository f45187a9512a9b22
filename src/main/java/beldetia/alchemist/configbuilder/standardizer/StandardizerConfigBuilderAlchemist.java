/*
 * A Swing desktop editor for standardizer configuration files, built on AlchemistApplication. The
 * constructor loads menu resources and places a configuration panel in the centre and a toolbar on
 * top. Open and save each run on a low-priority background thread that disables the content, moves
 * the configuration through a StandardizerConfigurationReader or StandardizerConfigurationWriter,
 * reports any exception, and then re-enables the content. A user profile kept in a dotfile is read
 * when the panel is first built and written back on exit. Both main and launch create the window
 * on the event dispatch thread.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.config.struct.XMLFileFilter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * The Alchemist application class for StandardizerConfigBuilder tool for the standardizer.
 * 
 */
public class StandardizerConfigBuilderAlchemist extends AlchemistApplication implements AlchemistLaunchable {
    /**
     * The application title.
     */
    private static final String APPLICATION_TITLE = "Standardizer Editor " + VersionInfo.JCHEM_VERSION;
    /**
     * The save file chooser's title.
     */
    private static final String SAVE_FILE_CHOOSER_TITLE = "Save Standardizer Configuration File";
    /**
     * The open file chooser's title.
     */
    private static final String OPEN_FILE_CHOOSER_TITLE = "Open Standardizer Configuration File";
    /**
     * The file filters displayed by the file choosers.
     */
    private static final FileFilter [] FILE_FILTERS = new FileFilter [] {
    		new XMLFileFilter()
    };    
    /**
     * The path of the menu configuration.
     */
    private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/configbuilder/standardizer/StandardizerConfigBuilderAlchemistMenuConfiguration.xml";
    /**
     * The default profile path.
     */
    private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder.profile").getAbsolutePath();
    /**
     * The default properties path.
     */
    private static final String DEFAULT_PROPERTIES_PATH = DotfileUtil.getDotFile("/alchemist/standardizer_configbuilder_properties.xml").getAbsolutePath();      
    /**
     * The id of the main toolbar.
     */
    private static final String MAIN_TOOLBAR_ID = "mainToolBar";
    /**
     * The config builder panel.
     */
    private ConfigBuilderPanel configBuilderPanel = null;
    /**
     * The main toolbar of the application.
     */
    private JToolBar toolBar = null;
    /**
     * Creates a new StandardizerConfigBuilderAlchemist application.
     */
    public StandardizerConfigBuilderAlchemist() {
		super(APPLICATION_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/standardizer.png"));
		// The window title and icon must be set by the superclass constructor before the content
		// is added here.
		initialize();
    }
    /*
     * Initializes gui elements.
     */
    private void initialize() {
    	// Menu resources are processed before getToolBar runs, because the toolbar is looked up by
    	// MAIN_TOOLBAR_ID.
    	setDocumentPathInFrameTitle(true);    	
    	// process menu resources.
    	setMenuResources(MENU_CONFIGURATION_PATH);
    	getContentPane().setLayout(new BorderLayout());
    	getContentPane().add(getConfigBuilderPanel(), BorderLayout.CENTER);
    	getContentPane().add(getToolBar(), BorderLayout.NORTH);    	    	
    }
    /**
     * Gets the toolbar of the application.
     * @return The toolbar of the application.
     */
    private JToolBar getToolBar() {
    	// The toolbar is created on the first call and the same instance is reused after that.
    	if (toolBar==null) {
    		toolBar = getToolbar(MAIN_TOOLBAR_ID);    	
    		toolBar.setFloatable(false);
    	}
    	return toolBar;
    }
    /**
     * Gets the config builder panel component.
     * @return The panel component or an empty panel if creating the component
     *         failed for any reason.
     */
    private JComponent getConfigBuilderPanel() {
    	// The panel is built lazily, once. If building fails, the field stays null, so a later
    	// call tries again.
    	if (configBuilderPanel==null) {
    		try {
    			AlchemistProfile profile = new AlchemistProfile();
    			try {    				
    				// A missing profile file is ignored, and the panel is then built from the
    				// empty profile created above.
    				profile.read(new FileInputStream(DEFAULT_PROFILE_PATH));
    			} catch (FileNotFoundException fnfe) {
    			}
    			configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel(profile);    			
        		configBuilderPanel.setProfile(profile);
        		configBuilderPanel.setFileSupportEnabled(false);    			
    		} catch (MarshalException mex) {
    			mex.printStackTrace();    			
    		} catch (ValidationException vex) {
    			vex.printStackTrace();
    		} catch (FileNotFoundException fnfex) {
    			fnfex.printStackTrace();
    		} finally {
    			// On any failure above, the finally block returns a placeholder JPanel, so the
    			// window still has a centre component.
    			if (configBuilderPanel==null) {
    				JPanel panel = new JPanel();
    	    		return panel;    				
    			}
    		}
    	}
    	return configBuilderPanel;
    }
    /**
     * Creates and shows the gui.
     */
    private static void createAndShowGUI() {
    	try {
    		setLookAndFeel();    		
    		StandardizerConfigBuilderAlchemist configBuilder = new StandardizerConfigBuilderAlchemist();
    		configBuilder.show();
    	} catch (Exception ex) {
    		AlchemistError.showError(ex);
    	}    	
    }
    /*
     * The application's main method, which creates and shows
     * the gui on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		createAndShowGUI();
        	}
        });        
    }
    /**
     * {@inheritDoc}
     */
    protected Dimension getDefaultWindowSize() {
		// The default window size is 800 by 600 pixels.
		return new Dimension(800, 600);
	}       
    /**
     * {@inheritDoc}
     */
    protected String getOpenFileChooserTitle() {
		return OPEN_FILE_CHOOSER_TITLE;
	}
    /**
     * {@inheritDoc}
     */
    protected String getSaveFileChooserTitle() {
		return SAVE_FILE_CHOOSER_TITLE;
	}
	/**
    * {@inheritDoc}
    */
   protected FileFilter[] getOpenFileFilters() {
   	return FILE_FILTERS;
   } 
   /**
    * {@inheritDoc}
    */
   protected FileFilter[] getSaveFileFilters() {
   	return FILE_FILTERS;
   }
   /**
    * {@inheritDoc}
    */
	protected String getPropertyFilePath() {
		return DEFAULT_PROPERTIES_PATH;
	}
	/**
	 * {@inheritDoc}
	 */
	protected void newDocumentActionHandler() {
		super.newDocumentActionHandler();
		// The panel is emptied after the superclass has reset the document state.
		configBuilderPanel.clear();
	}
    /**
     * {@inheritDoc}
     */
	protected void openDocumentActionHandler(final String path) {
		// Reading runs off the event dispatch thread, so a large file does not freeze the window
		// while the content is disabled.
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				disableContent(true);
				try {
					// Each open builds a new element factory from the bundled standardizer
					// description, then reads the chosen file with it.
					AbstractConfigurationReader reader = new
						StandardizerConfigurationReader(
							new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"), 
							new FileInputStream(path)
							);
					configBuilderPanel.readConfiguration(reader);
					// The superclass handler is reached only if reading did not throw, so a failed
					// load goes no further than the error report.
					StandardizerConfigBuilderAlchemist.super.openDocumentActionHandler(path);
				} catch (FileNotFoundException fnfe) {
					showError("File not found: " + path, fnfe);
				} catch (Exception ex) {
					showError("Problem occured while opening file: " + path, ex);					
				}
				// This runs after a successful read and after any reported exception, so the
				// content is re-enabled in both cases.
				enableContent();
			}
		});
		// Priority 4 is one below Thread.NORM_PRIORITY, which gives event handling the advantage
		// over the loader.
		loadThread.setPriority(4);
		loadThread.start();		
	}
    /**
     * {@inheritDoc}
     */
	protected void saveDocumentActionHandler() {
		// The superclass handler runs first, and the document path is checked only after it
		// returns.
		super.saveDocumentActionHandler();
		// Nothing is written when no document path is set after the superclass handler.
		if (getDocumentPath()!=null) {
			Thread saveThread = new Thread(new Runnable() {				
				public void run() {
					disableContent(true);
					try {
						AbstractConfigurationWriter writer =
							new StandardizerConfigurationWriter(
									new FileOutputStream(getDocumentPath())
							);
						configBuilderPanel.writeConfiguration(writer);
					} catch (IOException ioe) {
						showError("Can not write file: " + getDocumentPath(), ioe);
					} catch (Exception ex) {
						showError("Problem occured while saving file: " + getDocumentPath(), ex);
					}
					// enable content.
					enableContent();
				}
			});
			// Saving uses the same lowered priority as loading.
			saveThread.setPriority(4);
			saveThread.start();
		}		
	}
    /**
     * {@inheritDoc}
     */
	protected void exitProgramActionHandler() {
		// The profile is saved only if the panel was built, since a failed build leaves only the
		// placeholder panel.
		if (configBuilderPanel!=null) {
			// The panel copies its current state into the profile first, so the file written below
			// reflects the latest session.
			configBuilderPanel.updateProfile();
			try {
				// A profile path that cannot be opened is silently skipped, and exit continues.
				configBuilderPanel.getProfile().write(new FileOutputStream(DEFAULT_PROFILE_PATH));
			} catch (FileNotFoundException fnfe) {
			}			
		}		
		// The superclass exit runs last, after the profile has been written.
		super.exitProgramActionHandler();
	}
	/*
	 * @see beldetia.alchemist.utils.AlchemistLaunchable#launch()
	 */
	public void launch() {
        // Like main, launch defers window creation to the event dispatch thread, and each call
        // builds a new window.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		createAndShowGUI();
        	}
        });        
	}
    /**
     * {@inheritDoc}
     */	
	protected void licenseManagerClosed() {
		super.licenseManagerClosed();
		if (configBuilderPanel!=null) {
			// After the license manager closes, the panel refreshes its licences, if it exists.
			configBuilderPanel.refreshLicenses();
		}		
	}
	
	/*
	 * @see beldetia.alchemist.AlchemistApplication#aboutActionHandler()
	 */
	protected void aboutActionHandler() {
        // The about dialog is built anew on each request, with its own title and a 64-pixel image
        // resource.
        AboutDialogFactory.createAboutDialog("Standardizer Editor", 
                "/beldetia/alchemist/images/about/standardizer-64.png").setVisible(true);
	}
}
