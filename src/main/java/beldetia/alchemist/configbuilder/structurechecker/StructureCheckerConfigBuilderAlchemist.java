/*
 * Runs a Swing editor for structure checker configuration files: it builds a frame with a toolbar
 * at the top and a configuration builder panel in the centre, and overrides the application's
 * hooks for window size, file chooser titles, file filters and property file path. Opening a file
 * reads it with StructureCheckerConfigurationReader on a background thread and passes the elements
 * to the panel. Saving writes the panel's elements with StructureCheckerConfigurationWriter, but
 * only after the superclass save handler has left a document path. A per-user profile is read when
 * the panel is first built and written back on exit. Both main and launch start the interface on
 * the event dispatch thread.
 */
package beldetia.alchemist.configbuilder.structurechecker;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistProfile;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.ConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigurationWriter;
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
 * Structure Checker Configuration Editor
 */
public class StructureCheckerConfigBuilderAlchemist extends AlchemistApplication implements AlchemistLaunchable {


    /**
     * Title of the configuration builder application.
     */
    private static final String APPLICATION_TITLE = "Structure Checker Editor " + VersionInfo.JCHEM_VERSION;
    
    /**
     * File chooser title for saving a configuration.
     */
    private static final String SAVE_FILE_CHOOSER_TITLE = "Save Structure Checker Configuration File";
    
    /**
     * File chooser title for opening a configuration.
     */
    private static final String OPEN_FILE_CHOOSER_TITLE = "Open Structure Checker Configuration File";
    
    /**
     * File filters of the configuration file format.
     */
    private static final FileFilter[] FILE_FILTERS = {
        new XMLFileFilter()
    };
    
    /**
     * XML file describing available elements in the menu.
     */
    private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfigBuilderAlchemistMenuConfiguration.xml";
    
    /**
     * Default profile path.
     */
    private static final String DEFAULT_PROFILE_PATH = DotfileUtil.getDotFile("/alchemist/structurechecker_configbuilder.profile").getAbsolutePath();
    
    /**
     * Path to default properties.
     */
    private static final String DEFAULT_PROPERTIES_PATH = DotfileUtil.getDotFile("/alchemist/structurechecker_configbuilder_properties.xml").getAbsolutePath();
    
    /**
     * Constant for defining toolbar element.
     */
    private static final String MAIN_TOOLBAR_ID = "mainToolBar";
    
    /**
     * Panel used for editing the Structure Checker configuration.
     */
    private ConfigBuilderPanel configBuilderPanel = null;

    /**
     * Toolbar used in the Structure Checker Editor application.
     */
    private JToolBar toolBar = null;
    
    /**
     * Creates a new instance of StructureCheckerConfigBuilderAlchemist
     */
    public StructureCheckerConfigBuilderAlchemist() {
        // The title already includes the version constant; initialize runs only after the
        // superclass has set up the frame with that title and icon.
        super(APPLICATION_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/structurechecker.png"));
        initialize();
    }

    /**
     * Initializes user interface components.
     */
    private void initialize() {
        // Makes the frame title show the path of the document currently open.
        setDocumentPathInFrameTitle(true);
        
        // Must come before getToolBar below, because the toolbar is looked up by id in these menu
        // resources.
        setMenuResources(MENU_CONFIGURATION_PATH);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getConfigBuilderPanel(), BorderLayout.CENTER);
        getContentPane().add(getToolBar(), BorderLayout.NORTH);
    }

    /**
     * Returns the main toolbar for the application. Uses the toolbar defined in
     * menuResources.
     */
    private JToolBar getToolBar() {
        // Created lazily on the first call; every later call returns the same toolbar.
        if (toolBar == null) {
            toolBar = getToolbar(MAIN_TOOLBAR_ID);
            // Keeps the toolbar fixed, so it cannot be dragged out of the frame.
            toolBar.setFloatable(false);
        }
        return toolBar;
    }

    /**
     * Returns the {@link ConfigBuilderPanel} which allows to edit a structure checker
     * configuration.
     */
    private JComponent getConfigBuilderPanel() {
        // The field is set only when panel creation succeeds, so a failed attempt is tried again
        // on the next call.
        if (configBuilderPanel == null) {
            try {
                AlchemistProfile profile = new AlchemistProfile();
                try {
                    // A missing profile file is ignored and the panel receives a fresh, unread
                    // profile; other exceptions from this block are printed by the outer catch
                    // clauses.
                    profile.read(new FileInputStream(DEFAULT_PROFILE_PATH));
                } catch (FileNotFoundException ex) {
                    //file was not opened, but it does not really matter
                }
                configBuilderPanel = ConfigBuilderPanelFactory.createStructureCheckerPanel(profile);
                configBuilderPanel.setProfile(profile);
                // Turns off the panel's own file support; documents are opened and saved through
                // this class's action handlers instead.
                configBuilderPanel.setFileSupportEnabled(false);
            } catch (MarshalException ex) {
                ex.printStackTrace();
            } catch (ValidationException ex) {
                ex.printStackTrace();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } finally {
                // If creation failed, an empty placeholder panel is returned so the frame can
                // still be laid out, while the field stays null.
                if (configBuilderPanel == null) {
                    JPanel panel = new JPanel();
                    return panel;
                }
            }
        }
        return configBuilderPanel;
    }

    /**
     * Creates a GUI and shows it.
     */
    private static void createAndShowGUI() {
        // The look and feel is set before any component is constructed so that the new frame uses
        // it; any exception is shown in an error dialog instead of escaping the event thread.
        try {
            setLookAndFeel();
            StructureCheckerConfigBuilderAlchemist configBuilder = new StructureCheckerConfigBuilderAlchemist();
            configBuilder.show();
        } catch (Exception ex) {
            AlchemistError.showError(ex);
        }
    }

    /**
     * Main method.
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        //Start the GUI on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            // Runs on the event dispatch thread because of invokeLater above.
            public void run() {
                createAndShowGUI();
            }
        });
    }

    protected Dimension getDefaultWindowSize() {
        return new Dimension(800, 600);
    }

    protected String getOpenFileChooserTitle() {
        return OPEN_FILE_CHOOSER_TITLE;
    }

    protected String getSaveFileChooserTitle() {
        return SAVE_FILE_CHOOSER_TITLE;
    }

    /**
     * The open and save dialogs share the same single-entry XML filter array.
     */
    protected FileFilter[] getOpenFileFilters() {
        return FILE_FILTERS;
    }

    protected FileFilter[] getSaveFileFilters() {
        return FILE_FILTERS;
    }

    protected String getPropertyFilePath() {
        return DEFAULT_PROPERTIES_PATH;
    }

    /**
     * The superclass resets its document state first, then the panel's elements are cleared.
     */
    protected void newDocumentActionHandler() {
        super.newDocumentActionHandler();
        configBuilderPanel.clear();

    }

    /**
     * Loads the configuration file in a background thread.
     * @param path the path of the file to open
     */
    protected void openDocumentActionHandler(final String path) {
        // Loading runs off the event thread; the content is disabled for the whole load and
        // re-enabled afterwards.
        Thread loadThread = new Thread(new Runnable() {

            public void run() {
                disableContent(true);
                try {
                    ConfigurationReader reader = new StructureCheckerConfigurationReader(
                            new ConfigElementFactory("/beldetia/alchemist/configbuilder/structurechecker/StructureCheckerConfiguration.xml"), new FileInputStream(path));
                    configBuilderPanel.readConfiguration(reader);
                    // Reached only when the panel has read the file without an exception, so a
                    // failed read never calls the superclass open handler with this path.
                    StructureCheckerConfigBuilderAlchemist.super.openDocumentActionHandler(path);
                } catch (FileNotFoundException ex) {
                    showError("File not found: " + path, ex);
                } catch (Exception ex) {
                    showError("Problem occured while opening file: " + path, ex);
                }
                // Runs after either catch clause, so the content is re-enabled after a failed load
                // as well as a successful one.
                enableContent();
            }
        });
        // Priority 4 is one step below Thread.NORM_PRIORITY, which is 5.
        loadThread.setPriority(4);
        loadThread.start();

    }

    protected void saveDocumentActionHandler() {
        // The superclass handler runs first; if it leaves no document path, nothing is written and
        // no thread starts.
        super.saveDocumentActionHandler();
        if (getDocumentPath() != null) {
            Thread saveThread = new Thread(new Runnable() {

                public void run() {
                    disableContent(true);
                    try {
                        // A FileNotFoundException from opening the stream is an IOException, so it
                        // gets the "Can not write file" message.
                        ConfigurationWriter writer = new StructureCheckerConfigurationWriter(
                                new FileOutputStream(getDocumentPath()));
                        configBuilderPanel.writeConfiguration(writer);
                    } catch (IOException ex) {
                        showError("Can not write file: " + getDocumentPath(), ex);
                    } catch (Exception ex) {
                        showError("Problem occured while saving file: " + getDocumentPath(), ex);
                    }
                    enableContent();
                }
            });
            saveThread.setPriority(4);
            saveThread.start();
        }
    }

    /**
     * Saves the profile before exiting.
     */
    protected void exitProgramActionHandler() {
        // The panel is null only if its creation failed, and then no profile is saved.
        if (configBuilderPanel != null) {
            // Called before writing so that the profile written to disk reflects the panel's
            // current state.
            configBuilderPanel.updateProfile();
            try {
                // An error while opening the profile file is ignored, and the program still exits.
                configBuilderPanel.getProfile().write(new FileOutputStream(DEFAULT_PROFILE_PATH));
            } catch (FileNotFoundException ex) {
            }
        }
        super.exitProgramActionHandler();
    }

    /**
     * Does the same as main, for callers that start the editor through the launchable interface.
     */
    public void launch() {
        //Start the GUI on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createAndShowGUI();
            }
        });
    }

    protected void licenseManagerClosed() {
        super.licenseManagerClosed();
        // Lets the panel refresh its licenses after the license manager closes; skipped when no
        // panel was created.
        if (configBuilderPanel != null) {
            configBuilderPanel.refreshLicenses();
        }
    }

    protected void aboutActionHandler() {
        AboutDialogFactory.createAboutDialog(
                "Structure Checker Editor", 
                "/beldetia/alchemist/images/about/standardizer-64.png").setVisible(true);
    }

}
