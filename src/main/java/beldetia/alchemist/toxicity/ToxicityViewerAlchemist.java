/*
 * Standalone application frame that hosts the toxicity browser. Menus are built from the bundled
 * configuration and properties resources, and one "mrv" filter is used for both open and save
 * dialogs. A path chosen through the open action is handed to the browser. main and launch both
 * schedule frame creation on the Swing event thread.
 */
package beldetia.alchemist.toxicity;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class ToxicityViewerAlchemist extends AlchemistApplication implements AlchemistLaunchable{
    /**
     * Classpath resources that define the menu bar and its labels.
     */
    private static final String MENU_CONFIGURATION_PATH = "beldetia/alchemist/toxicity/ToxicityViewerAlchemistMenuConfiguration.xml";
    private static final String MENU_BUNDLE_BASENAME = "beldetia/alchemist/toxicity/ToxicityViewerAlchemistMenuProperties";
    private static final String APPLICATION_TITLE = "Beldetia - Toxicity Viewer - version " +VersionInfo.JCHEM_VERSION;
    /**
     * Resolved through DotfileUtil to the file where the application keeps its persistent
     * settings.
     */
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.toxicity_viewer";

    private JPanel mainPanel;
    private AlchemistToxicityBrowser toxicityBrowser;

    /**
     * The same single-entry array is returned for open and save, so both dialogs offer only the
     * "mrv" filter.
     */
    private static MolFileFilter[] FILE_FILTERS = new MolFileFilter[]{
        new MolFileFilter("mrv")
    };

    public ToxicityViewerAlchemist() {
        super(APPLICATION_TITLE);
       initialize();
    }

    protected String getPropertyFilePath() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
    }

    protected FileFilter[] getSaveFileFilters() {
        return FILE_FILTERS;
    }

    protected FileFilter[] getOpenFileFilters() {
        return FILE_FILTERS;
    }

    /**
     * Passes the chosen path to the browser, which loads it into its first view.
     */
    protected void openDocumentActionHandler(String path) {
        toxicityBrowser.setToxicityFile(path);
    }

    /**
     * Runs from the constructor after the superclass has created the frame, and places the lazily
     * built main panel in the content pane's center.
     */
    private void initialize() {
        setDocumentPathInFrameTitle(true);
        // set menubar
        setMenuResources(MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME, new DefaultActionConfigurer(this));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getMainPanel(), BorderLayout.CENTER);
    }

    private JPanel getMainPanel() {
         if (mainPanel == null){
             mainPanel = new JPanel();
             mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.X_AXIS));
             mainPanel.add(getToxicityBrowser().getPanel());
         }
         return mainPanel;
    }

    /**
     * Created once on first use, so the menu handler and the main panel share the same browser.
     */
    private AlchemistToxicityBrowser getToxicityBrowser() {
        if (toxicityBrowser == null) {
            toxicityBrowser = new AlchemistToxicityBrowser();
        }
        return toxicityBrowser;
    }

    /**
     * Creates and shows the viewer frame; errors are reported in a dialog.
     */
    private static void createAndShowGUI(){
        try{
            // The look and feel is set before the frame is built so its components use it.
            setLookAndFeel();
            ToxicityViewerAlchemist toxicityViewerAlchemist = new ToxicityViewerAlchemist();
            toxicityViewerAlchemist.show();
        }catch (Exception e){
            AlchemistError.showError(e);
        }
    }

     /**
      * Entry point for launchers that start this tool inside another program; it does the same as
      * main.
      */
     public void launch(){
        javax.swing.SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                createAndShowGUI();
            }
        });
    }


    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

}
