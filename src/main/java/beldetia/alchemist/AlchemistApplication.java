package beldetia.alchemist;

import cb.aloe.swing.tools.DockPane;

import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistWaitPanel;
import beldetia.alchemist.utils.menu.AlchemistAction;
import beldetia.alchemist.utils.menu.AlchemistToggleAction;
import beldetia.config.struct.XMLFileFilter;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.Environment;
import beldetia.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.filechooser.FileFilter;

public class AlchemistApplication {

    /**
     * Prefix of AlchemistApplication-specific property names
     */
    protected static final String PROP_KEY_PREFIX = "AlchemistApplication_";

    /**
     * Suffix of AlchemistApplication-specific toolbar visibility property names
     */
    protected static final String PROP_KEY_VISIBLE_SUFFIX = "Visible";

    /**
     * Property name that can be used to get the AlchemistApplication instance object from it's actions
     */
    public final static String PROPERTY_KEY_APP_INSTANCE = PROP_KEY_PREFIX + "AppInstance";

    public final static String PROPERTY_KEY_CURRENT_DOCUMENT_PATH = "DocumentPath";


    private static final String ENABLED_PANEL = "enabledPanel";
    private static final String DISABLED_PANEL = "disabledPanel";
    
    /**
     * Property key to set/unset application enabled state. Accepted values for 
     * PROPERTY_VALUE_CONTENT* keys are used (see below).
     */
    public final static String PROPERTY_KEY_ENABLE = "Alchemist_Enable";

    /**
     * Property name that reflects the current state of the application's content
     */
    public final static String PROPERTY_KEY_CONTENT_ENABLED = PROP_KEY_PREFIX + "ContentDisabled";
    
    /**
     * Value reflecting the fact that the content is enabled
     */     
    public final static String PROPERTY_VALUE_CONTENT_ENABLED = "enabled";
    
    /**
     * Value reflecting the fact that the content is disabled
     */         
    public final static String PROPERTY_VALUE_CONTENT_DISABLED = "disabled";
    
    /**
     * Value reflecting the fact that the content is disabled and an animation
     * effect should be used
     */         
    public final static String PROPERTY_VALUE_CONTENT_DISABLED_WITH_ANIMATION = "disabledAnim";    
    
    private static final String MESSAGE_FILE_ALREADY_EXISTS_CONFIRMATION = "Selected file already exists.\nDo you want to overwrite?";
    private static final String MESSAGE_SAVE_FILE_AS = "Save file as...";    
    private static final String PROPERTY_KEY_WINDOW_SIZE = PROP_KEY_PREFIX + "WindowSize";
    private static final String OPEN_FILE_DIR_SUFFIX = "_OpenFileDir";
    private static final String OPEN_FILE_FILTER_SUFFIX = "_LastOpenFileFilter";
    private static final String SAVE_FILE_DIR_SUFFIX = "_SaveFileDir";
    private static final String SAVE_FILE_FILTER_SUFFIX = "_LastSaveFileFilter";
    
    /**
     * Configurer interface implementation for default Action configuration
     *
     */
    protected static class DefaultActionConfigurer implements Configurer {
        private AlchemistApplication instance = null;

        /**
         * Simple constructor taking the AlchemistApplication instance as input
         *
         * @param instance the AlchemistApplication instance
         */
        public DefaultActionConfigurer(AlchemistApplication instance) {
            this.instance = instance;
        }

        /*
         * (non-Javadoc)
         *
         * @see beldetia.marvin.uif.module.Configurer#configure(java.lang.Object)
         */
        public void configure(Object action) {
            // Only Alchemist actions get the application reference. Their actionPerformed relies
            // on it and fails with NullPointerException without it.
            if (action instanceof AlchemistAction) {
                ((Action) action).putValue(PROPERTY_KEY_APP_INSTANCE, instance);
            }
            
            if (action instanceof AlchemistToggleAction) {
                ((AlchemistToggleAction) action).initializeListener();
            }
        }
    }

    /**
     * Convenience class that can be used to provide standard "New document"
     * actions to resource managers
     */
    public static class NewDocumentAction extends AbstractAction implements
            AlchemistAction {

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "newDocument";

        private static final long serialVersionUID = -3839082790538196785L;

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            // Cancel aborts the action. No skips saving, and Yes saves first, though a cancelled
            // Save As still continues to the new document.
            if (app.isDocumentChanged()) {
                int result = JOptionPane.showConfirmDialog(app
                        .getApplicationFrame(), "Do you want to save changes?",
                        "Create New Document", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.CANCEL_OPTION) {
                    return;
                } else if (result == JOptionPane.YES_OPTION) {
                    app.saveDocumentActionSelector();
                }
            }
            app.newDocumentActionHandler();
        }
    }

    /**
     * Convenience class that can be used to provide standard "Open document"
     * actions to resource managers
     */
    public static class OpenDocumentAction extends AbstractAction implements
            AlchemistAction {

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "openDocument";

        private static final long serialVersionUID = -3077101533489465876L;

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            if (app.isDocumentChanged()) {
                int result = JOptionPane.showConfirmDialog(app
                        .getApplicationFrame(), "Do you want to save changes?",
                        "Open Document", JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.CANCEL_OPTION) {
                    return;
                } else if (result == JOptionPane.YES_OPTION) {
                    app.saveDocumentActionSelector();
                }
            }

            String path = app.showOpenDialog();
            // The content is disabled while loading, with the wait animation, and enabled again
            // afterwards. An exception from the handler leaves it disabled.
            if (path != null && (new File(path)).canRead()) {
                app.disableContent(true);
                
                app.openDocumentActionHandler(path);
                
                app.enableContent();
            }
        }
    }

    /**
     * Convenience class that can be used to provide standard "Save document"
     * actions to resource managers
     */
    public static class SaveDocumentAction extends AbstractAction implements
            AlchemistAction {

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "saveDocument";

        private static final long serialVersionUID = 8876874402609783013L;

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);
            app.saveDocumentActionSelector();
        }
    }

    /**
     * Convenience class that can be used to provide standard "Save document as"
     * actions to resource managers
     */
    public static class SaveDocumentAsAction extends AbstractAction implements
            AlchemistAction {

        private static final long serialVersionUID = -907903154360820879L;

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "saveDocumentAs";

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            app.saveDocumentAsActionHandler();
        }
    }

    /**
     * Convenience class that can be used to provide standard "License manager"
     * actions to resource managers
     */
    public static class LicenseManagerAction extends AbstractAction implements
            AlchemistAction {

        private static final long serialVersionUID = 3222854582920316186L;

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "licenseManager";

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            app.licenseManagerActionHandler();
        }
    }

    /**
     * Convenience class that can be used to provide standard "About"
     * actions to resource managers
     */
    public static class AboutAction extends AbstractAction implements AlchemistAction {

        private static final long serialVersionUID = -2737789389723967011L;

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "about";

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            app.aboutActionHandler();
        }
    }
    
    /**
     * Convenience class that can be used to provide standard "Help"
     * actions to resource managers
     */
    public static class HelpAction extends AbstractAction implements AlchemistAction {

        private static final long serialVersionUID = 7756132244804825111L;

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "help";

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            app.helpActionHandler();
        }
    }
    
    /**
     * Convenience class that can be used to provide standard "Exit" actions to
     * resource managers
     */
    public static class ExitApplicationAction extends AbstractAction implements
            AlchemistAction {
        
        private static final long serialVersionUID = -8963958737852702895L;

        /**
         * {@value} is the standard identifier to be used with classes of this
         * type in XML resource files.
         */
        public static final String ACTION_ID = "exitApplication";

        public void actionPerformed(ActionEvent e) {
            AlchemistApplication app = (AlchemistApplication) getValue(PROPERTY_KEY_APP_INSTANCE);

            app.exitProgramActionHandler();
        }
    }

    /**
     * Minimum width of the window.
     */
    public static int MINIMUM_WINDOW_WIDTH                      = 800;

    /**
     * Minimum height of the window.
     */
    public static int MINIMUM_WINDOW_HEIGHT                     = 600;

    protected static final String NO_DOCUMENT                      = "Untitled";

    protected static final String DOCUMENT_CHANGED                 = "*";


    /**
     * Main application frame
     */
    private JFrame appFrame = null;

    /**
     * Layer holding the menu bar (North) and the dock pane (Center) which
     * contains the toolbars and the content pane.
     */
    private JPanel enabledLayerPanel = null;    

    /**
     * Panel for toolbar and contentPane
     */
    private DockPane dockPane = null;
    
    /**
     * Overall content area (glasspane, screenshot, content itself)
     */
    private JRootPane suspendableContentPane = null; 
    
    /**
     * Snapshot of the enabled content, shown while the application is disabled
     */
    private Image disabledImage = null;

    /**
     * Last focused component before an inner dialog shows up
     */
    private Component lastFocusedComponent = null;

    protected AlchemistState appState = null;
    
    protected AlchemistFileChooser fileChooser = null;
    
    private FileFilter lastSaveFileFilter = null;

    /**
     * Application's progress bar 
     */    
    private JProgressBar progressBar = null;

    /**
     * Progress bar label
     */    
    private JLabel progressLabel = null;

    /**
     * Application's progress bar panel
     */
    private JPanel progressPanel = null;

    private int preferredWidth;

    private int preferredHeight;

    private AlchemistBanner banner = null;

    private boolean isDisabled = false;
        
    protected GUIModule guiModule = null;

    private boolean dirtyBit = false;

    private boolean showDocumentPathInHeader = false;

    private String currentDocumentPath = null;
    
    private String currentDocumentFormat = null;
    
    private String appTitle = null;

    private AlchemistInnerDialog licenseDialog = null;
    
    protected SwingPropertyChangeSupport notifier = null;

    private AloeDockHandler dockHandler = null;
    
    protected AbstractAction LICENSE_MANAGER_CLOSE_ACTION = new AbstractAction("Close") {
		private static final long serialVersionUID = 5226084459240146239L;

		public void actionPerformed(ActionEvent e) {
            getLicenseDialog().setVisible(false);
            licenseManagerClosed();
        }
    };
    
    /**
     * Layer panel that paints the disabled image while the application is within 'disabled' state
     */
    private JPanel disabledLayerPanel = null;
    
    /**
     * Application content
     */
    protected Container contentPane = null;
    
    /**
     * Application menu bar
     */
    private JMenuBar mainMenuBar = null;
    
    private AlchemistWaitPanel waitPanel;

    private AlchemistProgressMonitor progressBarMonitor = null;

    private static int PROGRESSBAR_REFRESH_TIMER_INTERVAL = 200;

    /**
     * Polls the monitor every 200 ms on the event thread. It stops itself once the monitor is
     * cleared.
     */
    private Timer progressBarTimer = new Timer(PROGRESSBAR_REFRESH_TIMER_INTERVAL, new ActionListener(){
        public void actionPerformed(ActionEvent e) {
        if ( progressBarMonitor != null ) {
            getProgressBar().setValue(progressBarMonitor.getProgressPercent());
            String msg = getProgressLabel().getText();
            // Sets the label only when the text changed, which avoids needless revalidation on
            // every tick.
            if ( msg == null || !msg.equals(progressBarMonitor.getMessage())) {
                getProgressLabel().setText(progressBarMonitor.getMessage());
            }
        } else {
            progressBarTimer.stop();
        }
    }});
    private JButton cancelButton = null;


    private Map<String,Boolean> suspendedToolbarActions = null;

    private AlchemistInnerDialog innerDialog = null;

    private AlchemistPage temporaryPageReference = null;
    
    /**
     * Default constructor of the application, setting application title to "Application"
     */
    public AlchemistApplication() {
        this("Application");
    }

    /**
     * Constructor of the application with application title
     * 
     * @param appTitle the initial title of the application window
     */
    public AlchemistApplication(String appTitle) {
        this(appTitle, null);
    }

    /**
     * Constructor of the application with application title and frame icon
     * 
     * @param appTitle the initial title of the application window
     * @param image the frame's icon
     */
    public AlchemistApplication(String appTitle, Image image){
        this(appTitle, image, null);
    }

    /**
     * Constructor of the application with application title, frame icon and content pane
     * 
     * @param appTitle the initial title of the application window
     * @param image the frame's icon
     * @param contentPane contentpane to be used by the application (if null, an empty panel is created)
     */
    protected AlchemistApplication(String appTitle, Image image, Container contentPane) {
        this.contentPane = contentPane; 
        this.appTitle = appTitle;
        initialize();
        getApplicationFrame().setTitle(appTitle);
        if (image != null) {
            getApplicationFrame().setIconImage(image);
        }
    }
    
    /**
     * Method to be called from constructor. Initializes various elements of the application's GUI 
     */
    private void initialize() {
    	appState = new AlchemistState();
        // getApplicationFrame builds the whole frame lazily here, before properties are loaded. A
        // saved window size is then applied by setFrameInitialSize.
        notifier = new SwingPropertyChangeSupport(getApplicationFrame());
        // Failures are swallowed. A null fileChooser makes every show*Dialog method return null.
        try {
            fileChooser = new AlchemistFileChooser();
        } catch (Exception e) {;}

        try {
            String path = getPropertyFilePath();
            if (path != null) {
                appState.loadProperties(path);
            }            
        } catch (Exception e) {;}

        // The progress panel starts hidden and its timer stopped, so it only appears when
        // showProgressBar is called.
        hideProgressBar();
        
        setFrameInitialSize();
    }

    private AlchemistInnerDialog getLicenseDialog() {
        if (licenseDialog == null) {
        	LicenseManagerGUI lmGUI = new LicenseManagerGUI();
        	
            licenseDialog = AlchemistInnerDialog.createCustomBox("Examplesoft License Manager",
            		lmGUI.createContentPanel(), new Action[] { LICENSE_MANAGER_CLOSE_ACTION });
            licenseDialog.setCloseAction(LICENSE_MANAGER_CLOSE_ACTION);
            licenseDialog.setVisible(false);
            addInnerDialog(licenseDialog);
            // The dialog size is based on the minimum window size, 50 pixels smaller in each
            // direction, not on the current size.
            licenseDialog.setSize(getMinimumWindowWidth() - 50, getMinimumWindowHeight() - 50);
            AlchemistInnerDialog.setCentered(licenseDialog);
        }

        return licenseDialog;
    }
    
    public JFrame getApplicationFrame() {
        if (appFrame == null) {
            appFrame = new JFrame();
            // Closing goes through exitProgramActionHandler, so the user can cancel and the state
            // gets saved.
            appFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            appFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    exitProgramActionHandler();
                }
            });
            appFrame.addComponentListener(new ComponentAdapter() {
                // The size is clamped to the minimum before it is stored, so a saved size is never
                // below the minimum. setSize re-enters this listener once with an already valid
                // size.
                public void componentResized(ComponentEvent e) {
                    // Skips resize events that arrive before the frame has a native peer, such as
                    // the setSize in setFrameInitialSize.
                    if (appFrame.isDisplayable()) {
                        int width = appFrame.getWidth();
                        int height = appFrame.getHeight();

                        if (width < getMinimumWindowWidth()) {
                            width = getMinimumWindowWidth();
                        }
                        if (height < getMinimumWindowHeight()) {
                            height = getMinimumWindowHeight();
                        }

                        appState.setPersistentProperty(
                                PROPERTY_KEY_WINDOW_SIZE, new Dimension(width, height));
                        
                        if ((width != appFrame.getWidth())
                                || (height != appFrame.getHeight())) {
                            appFrame.setSize(width, height);
                        }

                        updateInnerDialogSize();

                        // Keeps the disabled snapshot matching the new window size.
                        createDisabledImage();
                    }
                }
            });
            appFrame.getContentPane().setLayout(new BorderLayout());
            if (banner != null) {
                appFrame.getContentPane().add(banner, BorderLayout.NORTH);
            }
            appFrame.getContentPane().add(getSuspendableContentPanel(),
                    BorderLayout.CENTER);
            appFrame.getContentPane().add(getProgressPanel(),
                    BorderLayout.SOUTH);
        }
        
        return appFrame;
    }

    protected void updateInnerDialogSize() {
        if (innerDialog != null && innerDialog.isVisible()) {
            int width = getSuspendableContentPanel().getWidth();
            int height = getSuspendableContentPanel().getHeight();
            int prefWidth = (int) innerDialog.getPreferredSize().getWidth();
            int prefHeight = (int) innerDialog.getPreferredSize().getHeight();
            
            if (prefWidth < innerDialog.getMinimumSize().width) {
                prefWidth = innerDialog.getMinimumSize().width;
            }
            if (prefHeight < innerDialog.getMinimumSize().height) {
                prefHeight = innerDialog.getMinimumSize().height;
            }
            if (prefWidth > innerDialog.getMaximumSize().width) {
                prefWidth = innerDialog.getMaximumSize().width;
            }
            if (prefHeight > innerDialog.getMaximumSize().height) {
                prefHeight = innerDialog.getMaximumSize().height;
            }
            // Centers the dialog in the content area, with its size held between its minimum and
            // maximum. For example, an 800x600 area with a 400x300 dialog gives bounds
            // (200,150,400,300).
            innerDialog.setBounds(new Rectangle((width - prefWidth) / 2,
                    (height - prefHeight) / 2, prefWidth, prefHeight));
            innerDialog.validate();
        }
    }

    private JPanel getEnabledLayerPanel() {
        if (enabledLayerPanel == null) {
            enabledLayerPanel = new JPanel(new BorderLayout());
            enabledLayerPanel.add(getDockPane(), BorderLayout.CENTER);
        }
        
        return enabledLayerPanel;
    }
    
    private DockPane getDockPane() {
        if (dockPane == null) {
            dockPane = new DockPane(0, 0, 0, 0);
            dockPane.setContent(getContentPane());
        }
        
        return dockPane;
    }

    private JRootPane getSuspendableContentPanel() {
        if (suspendableContentPane == null) {
            suspendableContentPane = new JRootPane();

            suspendableContentPane.setGlassPane(getWaitPanel());
            suspendableContentPane.getGlassPane().setVisible(true);
            
            CardLayout layout = new CardLayout();
            suspendableContentPane.getContentPane().setLayout(layout);

            suspendableContentPane.getContentPane().add(getEnabledLayerPanel(), ENABLED_PANEL);
            suspendableContentPane.getContentPane().add(getDisabledLayerPanel(), DISABLED_PANEL);
            
            layout.show(suspendableContentPane.getContentPane(), ENABLED_PANEL);
        }
        return suspendableContentPane;
    }

    public Container getContentPane() {
        if (contentPane == null) {
            contentPane = new JPanel();
        }
        return contentPane;
    }
    
    private JPanel getDisabledLayerPanel() {
        if (disabledLayerPanel == null) {
            disabledLayerPanel = new JPanel(null) {
				private static final long serialVersionUID = 7996769624222942494L;

				@Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (disabledImage != null) {
                        Graphics g2 = g.create();
                        g2.drawImage(disabledImage, 0, 0, null);
                        g2.dispose();
                    }
                }
            };
        }
        return disabledLayerPanel;
    }
    
    private AlchemistWaitPanel getWaitPanel() {
        if (waitPanel == null) {
            waitPanel = new AlchemistWaitPanel(false, false);
            waitPanel.setLayout(null);
            waitPanel.setOpaque(false);
        }
        return waitPanel;
    }
    
    protected void setWaitPanel(AlchemistWaitPanel waitPanel){
    	this.waitPanel= waitPanel;
    }
    
    /**
     * The size comes from the saved state or a default. It is then clamped to the minimum and
     * after that to the usable screen area, so the screen wins on small displays.
     */
    private void setFrameInitialSize() {
        Toolkit toolkit = getApplicationFrame().getToolkit();
        Insets insets = toolkit.getScreenInsets(getApplicationFrame().getGraphicsConfiguration());
        int availableWidth = toolkit.getScreenSize().width
                - (insets.left + insets.right);
        int availableHeight = toolkit.getScreenSize().height
                - (insets.top + insets.bottom);

        Dimension windowSize = (Dimension) appState
                .getProperty(PROPERTY_KEY_WINDOW_SIZE);

        if (windowSize != null) {
            preferredWidth = windowSize.width;
            preferredHeight = windowSize.height;
        }

        // A missing or oversized saved size falls back to the default. For example, on a 1920x1080
        // screen with a 40-pixel taskbar and no default, the size is ceil(1536) by ceil(832).
        if ((preferredWidth == 0)
            || (preferredHeight == 0) 
            || (preferredHeight > availableHeight)
            || (preferredWidth > availableWidth)) {
            
            Dimension defaultSize = getDefaultWindowSize();
            
            preferredWidth = (defaultSize == null) ? (int) Math.ceil(availableWidth * 0.8)
                                                   : defaultSize.width;
            preferredHeight = (defaultSize == null) ? (int) Math.ceil(availableHeight * 0.8)
                                                    : defaultSize.height;
        }

        if (preferredWidth < getMinimumWindowWidth())
            preferredWidth = getMinimumWindowWidth();
        if (preferredHeight < getMinimumWindowHeight())
            preferredHeight = getMinimumWindowHeight();

        if (preferredWidth > availableWidth)
            preferredWidth = availableWidth;
        if (preferredHeight > availableHeight)
            preferredHeight = availableHeight;

        getApplicationFrame().setSize(preferredWidth, preferredHeight);
        getApplicationFrame().setLocationRelativeTo(null);
    }

    /**
     * Decides whether the frame's closure is allowed or not. By default asks
     * the user for confirmation.
     * 
     * @return true if closure is allowed
     */
    protected boolean frameClosing() {
        return (JOptionPane.showConfirmDialog(null, "Do you want to exit?",
                "Exit Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
    }

    /**
     * Returns the path of the properties file to be saved before terminating
     * the program. By default returns null, which means a poperty
     * file won't be saved.
     * 
     * @return the path of the properties file to be saved
     */
    protected String getPropertyFilePath() {
        return null;
    }
    
    private JLabel getProgressLabel() {
        if (progressLabel == null) {
            progressLabel = new JLabel();
            progressLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
            progressLabel.setFont(new Font("Arial", Font.PLAIN, 12));
            progressLabel.setOpaque(false);
        }
        return progressLabel;
    }
    
    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();
            progressBar.setMaximum(100);
            progressBar.setMinimum(0);
            progressBar.setValue(0);
            progressBar.setOpaque(false);
            progressBar.setForeground(Color.GRAY);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    private JPanel getProgressPanel() {
        if (progressPanel == null) {
            progressPanel = new JPanel() {
				private static final long serialVersionUID = -8945648199934865562L;

				@Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    Graphics g2 = g.create();
                    g2.setColor(new Color(255, 255, 255, 180));
                    g2.fillRect(0, 0, progressPanel.getWidth(), progressPanel.getHeight());
                    g2.dispose();
                    
                    Graphics2D g2d = (Graphics2D) g.create();
            		g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
                    g2d.setColor(Color.LIGHT_GRAY);
                    g2d.fillRoundRect(5, 5, getWidth() - 10, getHeight() - 10, 16, 16);
                    g2d.setColor(Color.GRAY);
                    g2d.drawRoundRect(5, 5, getWidth() - 10, getHeight() - 10, 16, 16);
                    g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF));
                    g2d.dispose();
                }
            };
            progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
            progressPanel.add(getProgressLabel());
            progressPanel.add(getProgressBar());
            progressPanel.setOpaque(false);
            progressPanel.add(getCancelButton(), null);
        }
        return progressPanel;
    }

    /**
     * Brings up an open file dialog and returns the selected path or null. The
     * directory of the selection will be registered as last working directory
     * for future file dialogs in the context defined by the argument.
     * 
     * @param context
     *            the context in which the last working directory will be
     *            stored.
     * 
     * @return the path of the selected file or null if no file was selected
     */
    public String showOpenDialog(String context) {
        String path = null;
        if (fileChooser != null) {
            String lastPath = (String) appState
                    .getProperty(context + OPEN_FILE_DIR_SUFFIX);
            fileChooser.setCurrentDirectory((lastPath == null) ? null : new File(
                    lastPath));
            String title = getOpenFileChooserTitle();
            if (title != null) {
                fileChooser.setDialogTitle(title);
            }
            // The selection is cleared and the filters are rebuilt every time, so the chooser
            // keeps nothing from a previous context.
            fileChooser.setSelectedFile(new File(""));
            fileChooser.resetChoosableFileFilters();
            fileChooser.addFileFilters(getOpenFileFilters(context));
            fileChooser.setAcceptAllFileFilterUsed(true);
            String lastFilterDesc = (String) appState
                    .getProperty(context + OPEN_FILE_FILTER_SUFFIX);
            // A filter is restored by matching its description text. A filter that was renamed or
            // is absent is silently ignored.
            FileFilter filter = getFileFilterByDescription(lastFilterDesc);
            if (filter != null) {
                fileChooser.setFileFilter(filter);
            }
            fileChooser.setMultiSelectionEnabled(false);

            if (fileChooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
                appState.setPersistentProperty(context	
                        + OPEN_FILE_DIR_SUFFIX, fileChooser.getCurrentDirectory()
                        .getAbsolutePath());
                appState.setPersistentProperty(context
                        + OPEN_FILE_FILTER_SUFFIX, fileChooser.getFileFilter()
                        .getDescription());
                path = fileChooser.getSelectedFile().getAbsolutePath();
            }
        }

        return path;
    }

    /**
     * Brings up an open file dialog and returns the selected path or null. The
     * last working directory will be registered in the default context.
     * 
     * @return the path of the selected file or null if no file was selected
     */
    public String showOpenDialog() {
        // The default context reuses the instance key as a prefix for the directory and filter
        // property keys.
        return showOpenDialog(PROPERTY_KEY_APP_INSTANCE);
    }

    /**
     * Brings up an open file dialog and returns the selected paths or null. The
     * directory of the selection will be registered as last working directory
     * for future file dialogs in the context defined by the argument.
     * 
     * @param context
     *            the context in which the last working directory will be
     *            stored.
     * 
     * @return the paths of the selected files or null if no file was selected
     */
    public String[] showOpenDialogMultiSel(String context) {
        String[] paths = null;
        if (fileChooser != null) {
            String lastPath = (String) appState
                    .getProperty(context + OPEN_FILE_DIR_SUFFIX);

            fileChooser.setCurrentDirectory((lastPath == null) ? null : new File(
                    lastPath));
            fileChooser.setSelectedFile(new File(""));
            fileChooser.resetChoosableFileFilters();
            fileChooser.addFileFilters(getOpenFileFilters(context));
            fileChooser.setAcceptAllFileFilterUsed(true);
            String lastFilterDesc = (String) appState
                    .getProperty(context + OPEN_FILE_FILTER_SUFFIX);
            FileFilter filter = getFileFilterByDescription(lastFilterDesc);
            if (filter != null) {
                fileChooser.setFileFilter(filter);
            }
            String title = getOpenFileChooserTitle();
            if (title != null) {
                fileChooser.setDialogTitle(title);
            }
            fileChooser.setMultiSelectionEnabled(true);

            if (fileChooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
                appState.setPersistentProperty(context
                        + OPEN_FILE_DIR_SUFFIX, fileChooser.getCurrentDirectory()
                        .getAbsolutePath());
                appState.setPersistentProperty(context
                        + OPEN_FILE_FILTER_SUFFIX, fileChooser.getFileFilter()
                        .getDescription());

                File[] files = fileChooser.getSelectedFiles();
                paths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    paths[i] = files[i].getAbsolutePath();
                }
            }
        }

        return paths;
    }

    /**
     * Brings up an open file dialog and returns the selected paths or null. The
     * last working directory will be registered in the default context.
     * 
     * @return the paths of the selected files or null if no file was selected
     */
    public String[] showOpenDialogMultiSel() {
        return showOpenDialogMultiSel(PROPERTY_KEY_APP_INSTANCE);
    }

    /**
     * Brings up a save file dialog and returns the selected path or null. The
     * directory of the selection will be registered as last working directory
     * for future file dialogs in the context defined by the argument.
     * 
     * @param context
     *            the context in which the last working directory will be
     *            stored.
     * 
     * @return the path of the selected file or null if no file was selected
     */
    public String showSaveDialog(String context) {
        String path = null;
        if (fileChooser != null) {
        	String lastPath = (String) appState.getProperty(context + SAVE_FILE_DIR_SUFFIX);
            fileChooser.setCurrentDirectory((lastPath == null) ? null : new File(lastPath));
            fileChooser.setSelectedFile(new File(""));
            fileChooser.resetChoosableFileFilters();
            fileChooser.addFileFilters(getSaveFileFilters(context));
            // Saving has no accept-all filter, so the chosen filter always yields a format or
            // null.
            fileChooser.setAcceptAllFileFilterUsed(false);
            String lastFilterDesc = (String) appState.getProperty(context + SAVE_FILE_FILTER_SUFFIX);
            FileFilter filter = getFileFilterByDescription(lastFilterDesc);
            if (filter != null) {
                fileChooser.setFileFilter(filter);
            }
            String title = getSaveFileChooserTitle();
            if (title != null) {
                fileChooser.setDialogTitle(title);
            }
            if (fileChooser.showSaveDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
            	appState.setPersistentProperty(context + SAVE_FILE_DIR_SUFFIX, fileChooser
                        .getCurrentDirectory().getAbsolutePath());
            	appState.setPersistentProperty(context + SAVE_FILE_FILTER_SUFFIX, fileChooser
                        .getFileFilter().getDescription());
                path = fileChooser.getSelectedFile().getAbsolutePath();
                // Remembered for getSaveFilterFormat. This is only updated on approval.
                lastSaveFileFilter = fileChooser.getFileFilter();
            }
        }

        return path;
    }

    /**
     * Brings up an save file dialog and returns the selected path or null. The
     * last working directory will be registered in the default context.
     * 
     * @return the path of the selected file or null if no file was selected
     */
    public String showSaveDialog() {
        return showSaveDialog(PROPERTY_KEY_APP_INSTANCE);
    }

    /**
     * Returns the FileFilter selected for saving the last time the save dialog was opened
     * 
     * @return the FileFilter selected for saving the last time the save dialog was opened
     */
    protected FileFilter getSaveFilter() {
        return lastSaveFileFilter;
    }

    /**
     * Returns the format corresponding to the file filter selected for saving
     * the last time the save dialog was opened. This implementation covers file
     * formats supported by MolFileFilter and XMLFileFilter. If the appropriate
     * file format can't be determined, null is returned.
     * Applications using custom file filters can override this method to
     * provide the appropriate format.
     * 
     * 
     * @return the format associated with the saving filter
     */
    protected String getSaveFilterFormat() {
        String filterFormat = null;
        
        if (lastSaveFileFilter != null) {
            if (lastSaveFileFilter instanceof MolFileFilter) {
                filterFormat = ((MolFileFilter) lastSaveFileFilter).getFormat();
            } else if (lastSaveFileFilter instanceof XMLFileFilter) {
                filterFormat = "xml";
            }
        }

        return filterFormat;
    }

    private FileFilter getFileFilterByDescription(String fileFilterDescription) {
        if (fileFilterDescription == null) {
            return null;
        }

        if (fileChooser != null) {
            FileFilter[] filters = fileChooser.getChoosableFileFilters();
            for (int i = 0; i < filters.length; i++) {
                // Returns the first filter whose description matches exactly.
                if (filters[i].getDescription().equals(fileFilterDescription)) {
                    return filters[i];
                }
            }
        }

        return null;
    }
    
    /**
     * Shows the progress bar driven by the given monitor - without a cancel button.
     *
     * @param monitor
     */
    public void showProgressBar(AlchemistProgressMonitor monitor){
        progressBarMonitor = monitor;
        // The monitor must not be null, because its message is read right away.
        getProgressLabel().setText(progressBarMonitor.getMessage());
        getProgressBar().setValue(0);
        getProgressPanel().setVisible(true);
        getCancelButton().setVisible(false);
        progressBarTimer.start();
    }

    /**
     * Shows the progress bar driven by the given monitor and a cancel button
     * performing cancelAction
     *
     * @param monitor
     */
    public void showProgressBar(AlchemistProgressMonitor monitor, Action cancelAction){
        progressBarMonitor = monitor;
        getProgressLabel().setText(progressBarMonitor.getMessage());
        getProgressBar().setValue(0);
        getProgressPanel().setVisible(true);
        getCancelButton().setVisible(true);
        getCancelButton().setAction(cancelAction);
        getCancelButton().setText("Cancel");
        progressBarTimer.start();
    }

    /**
     * Sets the text displayed by the progress bar
     * 
     * @param progressLabelText
     */
    public void setProgressBarText(String progressLabelText){
        getProgressLabel().setText(progressLabelText);
    }
    
    /**
     * Hides the progress bar
     */
    public void hideProgressBar(){
        progressBarTimer.stop();
        progressBarMonitor = null;
        getProgressPanel().setVisible(false);
    }

    /**
     * Updates the progress bar using the given integer, and does not consider
     * the progress monitor
     * 
     * @param percent
     */
    public void updateProgressBar(int percent){
        // Clamps to the bar's 0..100 range. For example, 130 becomes 100 and -5 becomes 0.
        int newPercent = percent;
        if (percent < 0)
            newPercent = 0;
        if (percent > 100)
            newPercent = 100;
        getProgressBar().setValue(newPercent);
    }
    
    /**
     * Provides a list of FileFilter instances to be presented in file open dialogs
     * Default implementation returns the default open filters of AlchemistFileChooser
     * 
     * @return a list of FileFilter instances to be presented in file open dialogs
     * 
     * @see AlchemistFileChooser#getDefaultOpenFileFilters() 
     */    
    protected FileFilter[] getOpenFileFilters() {
        return AlchemistFileChooser.getDefaultOpenFileFilters();
    }
    
    /**
     * Provides a list of FileFilter instances to be presented in file open dialogs
     * within the specified context (see {@link #showOpenDialog(String)})
     * 
     * @param context
     * @return a list of FileFilter instances to be presented in file open dialogs
     * within the specified context (see {@link #showOpenDialog(String)})
     */
    protected FileFilter[] getOpenFileFilters(String context) {
        return getOpenFileFilters();
    }
        
    /**
     * Provides a list of FileFilter instances to be presented in file save dialogs
     * Default implementation returns the default save filters of AlchemistFileChooser
     * 
     * @return a list of FileFilter instances to be presented in file save dialogs
     * 
     * @see AlchemistFileChooser#getDefaultSaveFileFilters() 
     */
    protected FileFilter[] getSaveFileFilters() {
        return AlchemistFileChooser.getDefaultSaveFileFilters();
    }
    
    /**
     * Provides a list of FileFilter instances to be presented in file save dialogs
     * within the specified context (see {@link #showSaveDialog(String)})
     * 
     * @param context
     * @return a list of FileFilter instances to be presented in file save dialogs
     * within the specified context (see {@link #showSaveDialog(String)})
     */
    protected FileFilter[] getSaveFileFilters(String context) {
        return getSaveFileFilters();
    }

    /**
     * Returns the title to be displayed for the open file dialog. Returns null
     * by default.
     * 
     * @return the title to be displayed for the open file dialog
     */
    protected String getOpenFileChooserTitle() {
        return null;
    }

    /**
     * Returns the title to be displayed at the application header if
     * not null.
     * 
     * @return the title of the application
     */
    protected String getApplicationTitle() {
        return appTitle;
    }

    /**
     * Returns the title to be displayed for the save file dialog. Returns null
     * by default.
     * 
     * @return the title to be displayed for the save file dialog
     */
    protected String getSaveFileChooserTitle() {
        return null;
    }

    /**
     * Returns the minimum width of the window. Default value is defined by
     * MINIMUM_WINDOW_WIDTH, but it can be overridden to return any value.
     * 
     * @return the minimum width of the window
     */
    protected int getMinimumWindowWidth() {
        return MINIMUM_WINDOW_WIDTH;
    }

    /**
     * Returns the minimum height of the window. Default value is defined by
     * MINIMUM_WINDOW_HEIGHT, but it can be overridden to return any value.
     * 
     * @return the minimum height of the window
     */
    protected int getMinimumWindowHeight() {
        return MINIMUM_WINDOW_HEIGHT;
    }

    /**
     * Returns the default size of the window. By default, returns null,
     * in which case 80% of the available screen size will be used.
     * 
     * @return the default size of the window or null.
     */
    protected Dimension getDefaultWindowSize() {
        return null;
    }

    public AlchemistBanner getBanner() {
        return banner;
    }

    public void setBanner(AlchemistBanner banner) {
        if (this.banner != null) {
            getApplicationFrame().getContentPane().remove(this.banner);
        }
        
        this.banner = banner;
        
        if (this.banner != null) {
            getApplicationFrame().getContentPane().add(this.banner,
                    BorderLayout.NORTH);
        }
    }
    
    /**
     * Displays the application window
     */
    public void show() {   
        getApplicationFrame().setVisible(true);
    }
    
    /**
     * Hides the application window
     */
    public void hide() {        
    	getApplicationFrame().setVisible(false);
    }
    
    /**
     * Displays a simple message dialog
     * 
     * @param title
     * @param message
     * @param messageType
     */
    public void showMessageBox(String title, String message, int messageType) {
        JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        textArea.setOpaque(false);
        textArea.setText(message);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        scrollPane.setViewportView(textArea);
        scrollPane.setPreferredSize(new Dimension(320, 80));

        JOptionPane.showMessageDialog(getApplicationFrame(), scrollPane, title, messageType);
    }
    
    protected void createDisabledImage() {
        // Skips the snapshot while the content has no size, for example before the frame is shown.
        // The previous image is kept in that case.
        if (getContentPane().getWidth() > 0 && getContentPane().getHeight() > 0) {
            disabledImage = AlchemistGraphicsUtilities.createDisabledImage(getEnabledLayerPanel());
        }
    }
    
    public boolean isDisabled() {
        return isDisabled;
    }
    
    /**
     * Switches the card to the snapshot panel, so the real components cannot be interacted with
     * while disabled.
     */
    protected void disableContent(boolean showWaitAnim) {
        isDisabled = true;
        
        createDisabledImage();

        getWaitPanel().setWheelVisible(showWaitAnim);
        if (showWaitAnim) {
            getWaitPanel().start();
        }

        CardLayout cl = (CardLayout) getSuspendableContentPanel().getContentPane().getLayout();
        cl.show(getSuspendableContentPanel().getContentPane(), DISABLED_PANEL);

    }
    
    /**
     * Stops the wait animation before showing the live panel again.
     */
    protected void enableContent() {
        isDisabled = false;

        getWaitPanel().stop();
        getWaitPanel().setWheelVisible(false);

        CardLayout cl = (CardLayout) getSuspendableContentPanel().getContentPane().getLayout();
        cl.show(getSuspendableContentPanel().getContentPane(), ENABLED_PANEL);
    }
    
    public void setEnabled(boolean enabled) {
        if (enabled) {
            enableContent();
        } else {
            disableContent(false);
        }
    }
    
    public boolean isEnabled() {
        return !isDisabled;
    }
    
    public AlchemistState getApplicationState() {
        return appState;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton("Cancel");
            cancelButton.setVisible(false);
        }
        return cancelButton;
    }

    public void showInnerDialog(JPanel panel) {
        AlchemistInnerDialog frame = new AlchemistInnerDialog(new BorderLayout());
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        // Each size adds the resizable border on both sides. For example, a 300x200 panel with a
        // 4-pixel zone gives a 308x208 dialog.
        frame.setPreferredSize(new Dimension((int) (panel.getPreferredSize().getWidth() + 2 * frame.getResizableZoneSize()),
                (int) (panel.getPreferredSize().getHeight() + 2 * frame.getResizableZoneSize())));
        frame.setMinimumSize(new Dimension((int) (panel.getMinimumSize().getWidth() + 2 * frame.getResizableZoneSize()),
                (int) (panel.getMinimumSize().getHeight() + 2 * frame.getResizableZoneSize())));
        frame.setMaximumSize(new Dimension((int) (panel.getMaximumSize().getWidth() + 2 * frame.getResizableZoneSize()),
                (int) (panel.getMaximumSize().getHeight() + 2 * frame.getResizableZoneSize())));
        frame.setSize(frame.getPreferredSize());
        frame.setResizable(false);
        frame.setMovable(false);
        showInnerDialog(frame);
    }

    public void showInnerDialog(AlchemistPage page) {
        AlchemistInnerDialog frame = new AlchemistInnerDialog(new BorderLayout());

        // A glass page receives a fresh snapshot of the current content to paint as its
        // background.
        if (page instanceof AlchemistGlassPage) {
            createDisabledImage();
            ((AlchemistGlassPage)page).setGlassImage(disabledImage);
        }
        temporaryPageReference = page;
        frame.getContentPane().add(page, BorderLayout.CENTER);
        frame.setPreferredSize(new Dimension((int) (page.getPreferredSize().getWidth() + 2 * frame.getResizableZoneSize()),
                (int) (page.getPreferredSize().getHeight() + 2 * frame.getResizableZoneSize())));
        frame.setMinimumSize(new Dimension((int) (page.getMinimumSize().getWidth() + 2 * frame.getResizableZoneSize()),
                (int) (page.getMinimumSize().getHeight() + 2 * frame.getResizableZoneSize())));
        frame.setMaximumSize(new Dimension((int) (page.getMaximumSize().getWidth() + 2 * frame.getResizableZoneSize()),
                (int) (page.getMaximumSize().getHeight() + 2 * frame.getResizableZoneSize())));
        frame.setSize(frame.getPreferredSize());
        frame.setResizable(false);
        frame.setMovable(false);
        // The page is entered before it is shown, and left in hideInnerDialog.
        page.enterPage(appState);
        showInnerDialog(frame);
    }

    /**
     * The order of steps matters. Focus and the action states are captured before anything is
     * disabled, and the snapshot is taken while the content is still showing, so the disabled
     * layer shows the live UI.
     */
    private void showInnerDialog(AlchemistInnerDialog frame) {
        lastFocusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        suspendActionsOnInnerDialogOpen();

        createDisabledImage();

        // Only one inner dialog is shown at a time. The previous one is hidden first, which also
        // restores actions and re-enables content, before this one disables it again.
        if (innerDialog != null) {
            hideInnerDialog();
        }
        innerDialog = frame;
        disableContent(false);

        // Inner dialogs are children of the wait panel (the glass pane), so they float above the
        // disabled snapshot.
        getWaitPanel().add(innerDialog);
        innerDialog.setVisible(true);
        updateInnerDialogSize();

        // resize the frame back and forth to force a relayout
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Growing the frame by one pixel and shrinking it back fires componentResized
                // twice. That re-centers the dialog and rebuilds the disabled image after layout.
                appFrame.setSize(appFrame.getWidth() + 1, appFrame.getHeight() + 1);
                appFrame.setSize(appFrame.getWidth() - 1, appFrame.getHeight() - 1);
            }
        });
    }

    public void addInnerDialog(AlchemistInnerDialog dialog) {
       getWaitPanel().add(dialog);
    }
    
    public void removeInnerDialog(AlchemistInnerDialog dialog) {
        getWaitPanel().remove(dialog);
    }

    /**
     * Removes every child of the wait panel, including dialogs added with addInnerDialog, such as
     * the license dialog.
     */
    public void hideInnerDialog() {
        // temporaryPageReference is never cleared. A later hide after a plain panel dialog calls
        // leavePage again on the last page.
        if (temporaryPageReference != null) {
            temporaryPageReference.leavePage(appState);
        }
        getWaitPanel().removeAll();
        innerDialog = null;
        enableContent();
        restoreActionsOnInnerDialogClose();
        if (lastFocusedComponent != null) {
            // Returns focus to the component focused when the dialog opened. Without one, the
            // content pane gets focus.
            lastFocusedComponent.requestFocus();
        } else {
            getContentPane().requestFocus();
        }
    }
    
    public static void setLookAndFeel() {
        Environment.setSkinEnabled(false);
        if (!Environment.installPlasticLookAndFeel(true)) {
            try {
                UIManager.setLookAndFeel(UIManager
                        .getSystemLookAndFeelClassName());
            } catch (Exception e1) {
            }
        }
    }
    
    protected void setMenuResources(String configPath, String bundleBaseName, Configurer configurer) {
        try {
            // Looked up with the system class loader. A missing resource gives a null URL, and the
            // NullPointerException is reported through the catch below.
            URL configUrl = ClassLoader.getSystemResource(configPath);
            guiModule = new GUIModule(new DefaultModuleConfiguration(configUrl.openStream()));

            // A custom configurer replaces the default one, so it must itself set
            // PROPERTY_KEY_APP_INSTANCE if the standard actions are used.
            if (configurer != null) {
                guiModule.addConfigurer(configurer);
            } else {
                guiModule.addConfigurer(new DefaultActionConfigurer(this));
            }
            
            if (bundleBaseName != null) {
                guiModule.getActions().addConfigurer(
                        new BundleBasedConfigurer(ResourceBundle.getBundle(bundleBaseName)));
            }

            // Removes any earlier menu bar, so calling this method again replaces the menus
            // instead of stacking them.
            if (mainMenuBar != null) {
                getEnabledLayerPanel().remove(mainMenuBar);
            }
            mainMenuBar = guiModule.getMenuBar();
            if (mainMenuBar != null) {
                mainMenuBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                getEnabledLayerPanel().add(mainMenuBar, BorderLayout.NORTH);
            }
            
            dockHandler = new AloeDockHandler(getApplicationFrame().getRootPane(), getDockPane(), guiModule, false);
            // Docking is redirected to the suspendable pane, so toolbars dock inside the content
            // area and not the frame's own root pane.
            dockHandler.setRootPane(getSuspendableContentPanel());
            
            String[] ids = guiModule.getToolBarIDs();

            for (int i = 0; i < ids.length; i++) {
                // Toolbars without a saved setting are shown. Otherwise the saved Boolean is
                // applied.
                setToolbarVisible(ids[i], (getApplicationState().getProperty(
                        PROP_KEY_PREFIX + ids[i] + PROP_KEY_VISIBLE_SUFFIX) == null) ? true
                        : ((Boolean) getApplicationState().getProperty(
                                PROP_KEY_PREFIX + ids[i] + PROP_KEY_VISIBLE_SUFFIX)).booleanValue());
            }
        } catch (Exception e) {
        	e.printStackTrace();
            AlchemistError.showError(getApplicationFrame(), "Error while initializing menus", e);
        }
    }
    
    protected void setMenuResources(String configPath, String bundleBaseName) {
        setMenuResources(configPath, bundleBaseName, null);
    }

    protected void setMenuResources(String configPath) {
        setMenuResources(configPath, null);
    }

    protected JToolBar getToolbar(String toolbarId) {
        if (guiModule != null) {
            return guiModule.getToolBar(toolbarId);
        } else {
            return null;
        }
    }

    public void setToolbarVisible(String toolbarId, boolean visible) {
        boolean oldValue = isToolbarVisible(toolbarId);
        // Only a real change persists the setting and fires an event. The event's property name is
        // the same as its persistence key.
        if (visible != oldValue) {
            if (visible) {
                getDockPane().showToolBar(toolbarId);
            } else {
                getDockPane().hideToolBar(toolbarId);
            }
            getApplicationState().setPersistentProperty(PROP_KEY_PREFIX + toolbarId
                    + PROP_KEY_VISIBLE_SUFFIX, visible);
            notifier.firePropertyChange(PROP_KEY_PREFIX + toolbarId
                    + PROP_KEY_VISIBLE_SUFFIX, oldValue, visible);
        }
    }

    public boolean isToolbarVisible(String toolbarId) {
        return getDockPane().isToolBarVisible(toolbarId);
    }

    protected void setActionEnabled(String actionID, boolean enabled) {
        if (guiModule != null) {
            // While the toolbar is suspended, the new state of a suspended action is only
            // recorded. restoreToolbar applies it later, so the action stays disabled until the
            // inner dialog closes.
            if ((suspendedToolbarActions != null) && suspendedToolbarActions.containsKey(actionID)) {
                suspendedToolbarActions.put(actionID, new Boolean(enabled));
                return;
            } 
            Action action = guiModule.getActions().getAction(actionID);
            if (action != null) {
            	action.setEnabled(enabled);
            }
        }
    }

    protected void setActionsEnabled(String[] actionIDs, boolean enabled) {
        if (guiModule != null) {
            for (int i = 0; i < actionIDs.length; i++) {
                setActionEnabled(actionIDs[i], enabled);
            }
        }
    }

    protected void setActionsEnabled(String[] actionIDs, boolean[] enabled) {
        if (guiModule != null) {
            for (int i = 0; i < actionIDs.length; i++) {
                // While suspended, every listed id is recorded, even one that was excluded from
                // suspension. restoreToolbar later sets each of them from this map, so the
                // excluded action only changes state when the toolbar is restored.
                if (suspendedToolbarActions == null) {
                    setActionEnabled(actionIDs[i], enabled[i]);
                } else {
                    suspendedToolbarActions.put(actionIDs[i], new Boolean(enabled[i]));
                }
            }
        }
    }

    protected void suspendToolbar() {
        suspendToolbar((String) null);
    }

    /**
     * Suspends the execution of toolbar Actions except excludedAction
     * 
     * @param excludedAction ActionID that will not be affected
     */
    protected void suspendToolbar(String excludedAction) {
        suspendToolbar((excludedAction == null) ? null : new String[] {excludedAction});
    }

    /**
     * Suspends the execution of toolbar Actions except those listed in excludedActions
     * 
     * @param excludedActions ActionIDs that will not be affected
     */
    protected void suspendToolbar(String[] excludedActions) {
        // Suspension does not nest. A second call while already suspended does nothing, so the
        // states saved first are the ones restored.
        if (suspendedToolbarActions == null && guiModule != null) {
            suspendedToolbarActions = new HashMap<String, Boolean>();
            String[] actionIDs = guiModule.getActions().getActionIDs();
            if (excludedActions != null) {
                // binarySearch needs a sorted array. Note that this sorts the caller's array in
                // place.
                Arrays.sort(excludedActions);
            }
            for (int i = 0; i < actionIDs.length; i++) {
                if ((excludedActions == null)
                        || (Arrays.binarySearch(excludedActions, actionIDs[i]) < 0)) {
                    // Records the enabled state each action had before suspension, so
                    // restoreToolbar can put it back exactly.
                    suspendedToolbarActions.put(actionIDs[i], guiModule.getActions().getAction(actionIDs[i]).isEnabled());
                    guiModule.getActions().getAction(actionIDs[i]).setEnabled(false);
                }
            }
        }
    }

    protected void restoreToolbar() {
        if ((suspendedToolbarActions != null) && (guiModule != null)) {
            Iterator<String> iterator = suspendedToolbarActions.keySet().iterator();
            while (iterator.hasNext()) {            	
                String name = iterator.next();
                // Assumes every recorded id still maps to an action. A missing action here throws
                // NullPointerException.
                guiModule.getActions().getAction(name).setEnabled(suspendedToolbarActions.get(name).booleanValue());
            }
            // Clearing the map ends suspension, so setActionEnabled writes to the actions directly
            // again.
            suspendedToolbarActions = null;
        }
    }

    protected boolean[] isActionsEnabled(String[] actionIDs) {
        boolean[] values = new boolean[actionIDs.length];
        for (int i = 0; i < actionIDs.length; i++) {
            // Needs guiModule to be set and every id to exist. Unlike the setters, this method has
            // no null guard.
            values[i] = guiModule.getActions().getAction(actionIDs[i]).isEnabled();
        }
        return values;
    }
    
    //************************************************************************************************
    //************************************************************************************************
    //****** These methods are called when an action is invoked via the referring GUI component ******
    //************************************************************************************************
    //************************************************************************************************
    
    /**
     * Handler called when a new document is about to be created. By default, nullifies the document
     * path, format and document changed flag. Over loading classes should implement document initialization 
     * strategy in this method.
     */
    protected void newDocumentActionHandler() {
        currentDocumentPath = null;
        currentDocumentFormat = null;
        setDocumentChanged(false);
        refreshDocumentHeader();
    }    
    
    /**
     * Handler called when document is about to be opened. By default, notifies the 
     * application state that document path has been changed and refreshes header.
     * Over loading classes should implement document initialization and loading strategy in 
     * this method.
     * 
     * @param path the path of the file to be opened.
     */
    protected void openDocumentActionHandler(String path) {
        setDocumentPath(path);
        setDocumentChanged(false);
        refreshDocumentHeader();
    }
    
    /**
     * Interface method checking if document file path and format is known. If not, it 
     * brings up the save as dialog.
     */    
    private void saveDocumentActionSelector() {
        // A plain save needs both a path and a format. Otherwise the user is asked for both.
        if ((currentDocumentPath != null) && (currentDocumentFormat != null)) {
            saveDocumentActionHandler();
        } else {
            saveDocumentAsActionHandler();
        }
    }

    /**
     * Refreshes document dependent header strings.
     */
    protected void refreshDocumentHeader() {
        // The title is only rewritten when enabled and an application title exists. For example,
        // "App - /a.mol*" means unsaved changes.
        if (isDocumentPathInFrameTitle() && (getApplicationTitle() != null)) {
            getApplicationFrame().setTitle(getApplicationTitle()
                    + " - "
                    + ((getDocumentPath() == null) ? NO_DOCUMENT
                            : getDocumentPath())
                    + (isDocumentChanged() ? DOCUMENT_CHANGED : ""));
        }
    }
    
    /**
     * Handler called when current document has to be saved. By default, 
     * resets the document changed flag. 
     * Over loading classes should implement document saving strategy in this method.
     */
    protected void saveDocumentActionHandler() {
        setDocumentChanged(false);
    }
    
    /**
     * Handler called when current document has to be saved, the filetype is selected
     * by the user by calling {@link #showSaveDialog()}. On return, the handler 
     * requests the document's format by calling {@link #getSaveFilterFormat()} and 
     * invokes {@link #saveDocumentActionHandler()}.
     */
    protected void saveDocumentAsActionHandler() {
        String newPath = "";
        int result = JOptionPane.NO_OPTION;
        // The dialog is shown again when the user answers No to overwriting. It ends on Yes
        // (save), Cancel, or a closed dialog, which returns a null path.
        while ((result == JOptionPane.NO_OPTION) && (newPath != null)) {
            newPath = showSaveDialog();
            if (newPath != null) {
                File file = new File(newPath);
                result = JOptionPane.YES_OPTION;
                if (file.isFile()) {
                    result = JOptionPane
                            .showConfirmDialog(
                                    getApplicationFrame().getContentPane(),
                                    MESSAGE_FILE_ALREADY_EXISTS_CONFIRMATION,
                                    MESSAGE_SAVE_FILE_AS,
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                }
                if (result == JOptionPane.YES_OPTION) {
                    currentDocumentPath = newPath;
                    // The format comes from the filter chosen in the dialog and may be null for
                    // custom filters. In that case the next Save goes through Save As again.
                    currentDocumentFormat = getSaveFilterFormat();
                    saveDocumentActionHandler();
                    refreshDocumentHeader();
                    return;
                } else if (result == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }
        }
    }

    protected void licenseManagerActionHandler() {
        getLicenseDialog().setVisible(true);
        
        // The content stays disabled until the license dialog's Close action calls
        // licenseManagerClosed.
        setEnabled(false);
    }
    
    /**
     * Handler called when About is requested
     */
    protected void aboutActionHandler() {       
    }

    /**
     * Handler called when Help is requested. Default implementation opens the vendor's site in a
     * new browser window
     */
    protected void helpActionHandler() {
    	try {
			BrowserLauncher.openURL("http://www.examplesoft.example");
		} catch (IOException e) {
			;
		}
    }

    /**
     * Handler called when the application is about to be terminated. By default,
     * if frameClosing() returns true, writes the application state to a 
     * property file if a path is returned from getPropertyFilePath() and exits.
     */
    protected void exitProgramActionHandler() {
        // State is saved only when the user confirms. A file that cannot be written is ignored and
        // the exit still happens.
        if (frameClosing()) {
            try {
                String pPath = getPropertyFilePath();
                if (pPath != null) {
                    appState.saveProperties(pPath);
                }
            } catch (FileNotFoundException ex) {
            }
            getApplicationFrame().dispose();
            System.exit(0);
        }
    }

    protected void licenseManagerClosed() {
        setEnabled(true);
    }
    
    //**************************************************************************************
    //**************************************************************************************
    // Document properties
    //**************************************************************************************
    //**************************************************************************************
    
    /**
     * Setter for document changed properties. Updates the frame title properly
     * 
     * @param changed whether document has been changed
     */
    protected void setDocumentChanged(boolean changed) {
        dirtyBit = changed;
        refreshDocumentHeader();
    }
    
    /**
     * Getter for document changed properties
     * 
     * @return whether document has been changed
     */
    protected boolean isDocumentChanged() {
        return dirtyBit;
    }
    
    /**
     * Getter for document path property
     * 
     * @return current path of the document 
     */
    protected String getDocumentPath() {
        return currentDocumentPath;
    }

    /**
     * Setter for document path property
     * 
     * @param path current path of the document 
     */
    protected void setDocumentPath(String path) {
        String oldValue = currentDocumentPath;
        // Throws NullPointerException when path is null. When the path is unchanged, a change to
        // null is fired first and the old value is then treated as null, so listeners get a second
        // event even though the path did not change (equal old and new values would be dropped by
        // the property change support).
        if (path.equals(oldValue)) {
            notifier.firePropertyChange(PROPERTY_KEY_CURRENT_DOCUMENT_PATH, oldValue, null);
            oldValue = null;
        }
        
        currentDocumentPath = path;
        // Fires the new path. After a reopen of the same file, the old value is null here, so the
        // event is always delivered.
        notifier.firePropertyChange(PROPERTY_KEY_CURRENT_DOCUMENT_PATH, oldValue, currentDocumentPath);
    }

    /**
     * @return the currentDocumentFormat
     */
    protected String getDocumentFormat() {
        return currentDocumentFormat;
    }

    /**
     * Sets the document format to be written.
     * 
     * @param format
     */
    protected void setDocumentFormat(String format) {
        currentDocumentFormat = format;
    }

    /**
     * Specifies whether the document path should be displayed in the title bar of
     * the application frame.
     * 
     * @param value  
     */
    protected void setDocumentPathInFrameTitle(boolean value) {
        showDocumentPathInHeader = value;
    }

    /**
     * Checks whether the document path should be displayed in the title bar of
     * the application frame.
     * 
     * @return true if document path will be displayed in the title bar
     */
    protected boolean isDocumentPathInFrameTitle() {
        return showDocumentPathInHeader;
    }

    /**
     * Displays an error to the user in a modal dialog
     * @param message the error message
     * @param exception the exception associated with the error
     */
    protected void showError(String message, Exception exception) {
        AlchemistError.showError(getApplicationFrame(), message, exception);
    }

    /**
     * Adds a PropertyChangeListener to the application.
     * 
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        notifier.addPropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return notifier.getPropertyChangeListeners();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        notifier.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        notifier.addPropertyChangeListener(propertyName, listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return notifier.getPropertyChangeListeners(propertyName);
    }

    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        notifier.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Suspends toolbar and menubar actions when an inner dialog opens. The Help
     * and About actions are not affected.
     */
    protected void suspendActionsOnInnerDialogOpen() {
        // Help and About stay usable while a dialog is open.
        suspendToolbar(new String[] {HelpAction.ACTION_ID, AboutAction.ACTION_ID});
    }

    /**
     * Restores the menu- and toolbar actions to their previous states when the
     * internal dialog (frame or page) was lastly closed.
     */
    protected void restoreActionsOnInnerDialogClose() {
        restoreToolbar();
    }
}
