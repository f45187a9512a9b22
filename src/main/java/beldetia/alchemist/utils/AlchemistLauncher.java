/*
 * Shows a window listing the Alchemist tools and starts the one the user picks, or starts a tool
 * directly when its keyword is passed on the command line. main fills the static launchables
 * array, then either runs the item whose keyword matches the first argument or builds and shows
 * the frame. The list shows the items' display names in array order, so a list index is also an
 * index into launchables. Double-click, Enter and the Launch button all pass the selected index to
 * launch, which hides the frame and calls createAndRun. That method creates the tool through its
 * public no-argument constructor on a new thread and calls launch on it.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.configbuilder.structurechecker.StructureCheckerConfigBuilderAlchemist;
import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.moleculeeditor.MoleculeFileEditorAlchemist;
import beldetia.alchemist.reactor.ReactorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorAlchemist;
import beldetia.alchemist.standardizer.StandardizerAlchemist;
import beldetia.alchemist.structurechecker.StructureCheckerAlchemist;
import beldetia.alchemist.toxicity.ToxicityViewerAlchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Launch pad to launch BeldeTia Alchemist tools.
 *
 */
public class AlchemistLauncher extends JFrame {

    private static final long serialVersionUID = 3343421093394560591L;

    private static final String TITLE = "BeldeTia Alchemist - Launcher";

    /**
     * Shared by main and every instance. It stays null until main assigns it, and the constructor
     * reads it through loadLauncherProperties, so main must fill it before any launcher is built.
     */
    private static LaunchableListItem[] launchables = null;

    private JPanel jPanel = null;
    private JScrollPane jScrollPane = null;
    /**
     * Its model holds display-name strings, not the items themselves; position i in the list
     * matches launchables[i].
     */
    private JList lstLaunchables = null;
    private JPanel pnlMenu = null;
    private JButton buttLaunch = null;
    private JButton buttCancel = null;

    /**
     * Pairs a tool's class with its list label, image path and command-line keyword. The class
     * must implement AlchemistLaunchable and have a public no-argument constructor for
     * createAndRun to start it.
     */
    private static class LaunchableListItem {

        private String displayName = null;
        private String imagePath = null;
        private String commandLineParam = null;
        private Class<?> itemClass = null;

        public LaunchableListItem(Class<?> itemClass, String displayName, String imagePath, String commandLineParam) {
            this.itemClass = itemClass;
            this.displayName = displayName;
            this.imagePath = imagePath;
            this.commandLineParam = commandLineParam;
        }

        /**
         * Lets the item show its display name wherever it is rendered as text.
         */
        @Override
        public String toString() {
            return this.displayName;
        }

        /**
         * Get the command line parameter assigned to this item.
         * With the startup param, this item can be created.
         * @return  The command line parameter as string
         */
        public String getCommandLineParam() {
            return commandLineParam;
        }

        /**
         * Get the display name of this item
         * @return  The display name of this object
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Get the image image path of this item
         * @return  The image path for this object
         */
        public String getImagePath() {
            return imagePath;
        }

        /**
         * Get the item's class object.
         * @return  The class of the item
         */
        public Class<?> getItemClass() {
            return this.itemClass;
        }

        /**
         * Creates a new instance of the launchable object behind this list item and
         * run it in a different thread.
         */
        public void createAndRun() {
            // The tool is constructed and launched on a new thread. When this is called from a
            // list or button handler, that handler runs on the Swing event thread, so long set-up
            // work in the tool's constructor does not hold up the launcher's own events.
            Thread launchThread = new Thread(new Runnable() {

                public void run() {
                    // getConstructors lists only public constructors. The loop calls each one that
                    // has zero parameters, and a class can declare at most one of those, so one
                    // tool instance is created.
                    Constructor<?>[] constructors = itemClass.getConstructors();
                    for (int i=0; i<constructors.length; i++) {
                        if (constructors[i].getParameterTypes().length == 0) {
                            try {
                                // A null argument array is accepted for a zero-parameter
                                // constructor. The cast throws ClassCastException if the class
                                // does not implement AlchemistLaunchable, and the catch below
                                // reports it like any other failure.
                                AlchemistLaunchable launchable = (AlchemistLaunchable)constructors[i].newInstance((Object[])null);
                                launchable.launch();
                            } catch (Exception e) {
                                // Failures in the constructor or in launch are only printed to
                                // standard error; the thread then ends and nothing else is
                                // notified.
                                e.printStackTrace();
                            }
                        }
                    }
                }

            });
            launchThread.start();
        }

    };

    /**
     * This is the default constructor
     */
    public AlchemistLauncher() {
            // initialize depends on launchables having already been set by main.
            super();
            initialize();
    }

    private void loadLauncherProperties() {
        // Names are added at increasing indices, so list position i holds the name of
        // launchables[i]; for example, index 2 holds "Standardizer".
        for (int i=0; i<launchables.length; i++) {
            ((DefaultListModel)this.lstLaunchables.getModel()).add(i, launchables[i].getDisplayName());
        }
        // Selecting the first entry lets Launch and Enter work without a click. With an empty
        // array nothing can be selected, so Launch is disabled.
        if (this.lstLaunchables.getModel().getSize() > 0) {
            this.lstLaunchables.setSelectedIndex(0);
        } else {
            this.buttLaunch.setEnabled(false);
        }
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // The content has to be built before loadLauncherProperties runs, because that method
        // fills the list model and touches buttLaunch, and getJPanel creates both.
        this.setSize(new Dimension(413, 275));
        this.setContentPane(getJPanel());
        this.setLocationRelativeTo(null);
        // Closing the window ends the whole JVM. launch only hides the frame, so a hidden launcher
        // does not end the program.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.setTitle(TITLE);
        this.loadLauncherProperties();
    }

    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel() {
            // Each get method builds its component only on the first call and returns the same
            // object afterwards, so repeated calls do not add duplicate listeners.
            if(jPanel == null) {
                    jPanel = new JPanel( );
                    jPanel.setLayout(new BorderLayout( ));
                    jPanel.add(getJScrollPane( ), BorderLayout.CENTER);
                    jPanel.add(getPnlMenu( ), BorderLayout.SOUTH);
            }
            return jPanel;
    }

    /**
     * This method initializes jScrollPane
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane() {
            if(jScrollPane == null) {
                    jScrollPane = new JScrollPane( );
                    jScrollPane.setViewportView(getJList( ));
                    jScrollPane.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createLineBorder(Color.GRAY)));
            }
            return jScrollPane;
    }

    /**
     * This method initializes jList
     *
     * @return javax.swing.JList
     */
    private JList getJList() {
        if (lstLaunchables == null) {
                lstLaunchables = new JList( );
            // A DefaultListModel is installed because loadLauncherProperties casts the model to
            // that type to add entries.
            lstLaunchables.setModel(new DefaultListModel( ));
            lstLaunchables.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            lstLaunchables.addMouseListener(new MouseAdapter( ) {

                @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double-click with the left button launches a tool; single clicks just
                // change the selection.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                    launch(lstLaunchables.getSelectedIndex( ));
            }

        });
            lstLaunchables.addKeyListener(new KeyAdapter( ) {

                @Override
                public void keyTyped(KeyEvent e) {
                // keyTyped reports Enter as the newline character, which equals VK_ENTER's value
                // of 10, so pressing Enter on the list launches the selected tool.
                if (e.getKeyChar() == KeyEvent.VK_ENTER)
                    launch(lstLaunchables.getSelectedIndex( ));
            }

        });
            }
            return lstLaunchables;
    }

    /**
     * This method initializes pnlMenu
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlMenu() {
            if(pnlMenu == null) {
                    GridLayout gridLayout = new GridLayout( );
                    gridLayout.setRows(1);
                    gridLayout.setVgap(0);
                    gridLayout.setHgap(10);
                    gridLayout.setColumns(2);
                    pnlMenu = new JPanel( );
                    pnlMenu.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
                    pnlMenu.setLayout(gridLayout);
                    pnlMenu.add(getButtLaunch( ), null);
                    pnlMenu.add(getButtCancel( ), null);
            }
            return pnlMenu;
    }

    /**
     * This method initializes buttLaunch
     *
     * @return javax.swing.JButton
     */
    private JButton getButtLaunch() {
        if (buttLaunch == null) {
            buttLaunch = new JButton( );
            buttLaunch.setText("Launch");
            buttLaunch.addActionListener(new ActionListener( ) {

                public void actionPerformed(ActionEvent e) {
                // getSelectedIndex returns -1 when nothing is selected, and launch ignores that
                // value.
                launch(lstLaunchables.getSelectedIndex( ));
            }

        });
            }
            return buttLaunch;
    }

    /**
     * This method initializes buttCancel
     *
     * @return javax.swing.JButton
     */
    private JButton getButtCancel() {
            if(buttCancel == null) {
                    buttCancel = new JButton( );
                    buttCancel.setText("Close");
                    buttCancel.addActionListener(new ActionListener( ) {

                        public void actionPerformed(ActionEvent e) {
                            // Ends the JVM with status 0, which also stops any tools started from
                            // this launcher, since they run in the same process.
                            Runtime.getRuntime().exit(0);
                        }

                    });
            }
            return buttCancel;
    }

    /**
     * Builds the frame and shows it. main calls this only when no command-line keyword matched.
     */
    private static void createInstance() {
        final AlchemistLauncher launcher = new AlchemistLauncher( );
        launcher.setVisible(true);
    }

    /**
     * Main entrance point. Call with a tool's command line parameter
     * to launch that tool directly.
     * @param args  Optional command line parameter of the tool to launch
     */
    public static void main(String[] args) {
        try {
            // Any failure to set the system look and feel is ignored, and Swing's default look
            // stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName( ));
        } catch (Exception e) {}
        // Order here sets the order of the list, and launch relies on a list index being equal to
        // an array index.
        launchables = new LaunchableListItem[] {
            new LaunchableListItem(StandardizerConfigBuilderAlchemist.class, "Manage Configurations for Standardizer","", "standardizerconfigbuilder"),
            new LaunchableListItem(StructureCheckerConfigBuilderAlchemist.class, "Manage Configurations for Structure Checker","", "structurecheckerconfigbuilder"),
            new LaunchableListItem(StandardizerAlchemist.class, "Standardizer","", "standardizer"),
            new LaunchableListItem(StructureCheckerAlchemist.class, "Structure Checker","", "structurechecker"),
            new LaunchableListItem(ReactorAlchemist.class, "Reactor","", "reactor"),
            new LaunchableListItem(ReactionEditorAlchemist.class, "Reaction Library Editor","", "reactioneditor"),
            new LaunchableListItem(MetabolizerAlchemist.class, "Metabolizer","", "metabolizer"),
            new LaunchableListItem(MoleculeFileEditorAlchemist.class, "Molecule file editor","", "moleculeeditor"),
            new LaunchableListItem(ToxicityViewerAlchemist.class, "Toxicity viewer","", "toxicityviewer"),
        };
        if (args.length > 0) {
            for (int i=0; i<launchables.length; i++) {
                // Matching ignores case and reads only the first argument, so "Reactor" or
                // "REACTOR" starts ReactorAlchemist; further arguments are not read.
                if (args[0].equalsIgnoreCase(launchables[i].getCommandLineParam())) {
                    launchables[i].createAndRun( );
                    // Returning here skips createInstance, so a direct launch never shows the
                    // launcher window.
                    return;
                }
            }
        }
        // Reached when there are no arguments or when the first argument matches no keyword, so an
        // unknown keyword just opens the launcher.
        createInstance( );
    }

    private void launch(int Index) {
        // The range check drops the -1 of an empty selection and any index past the end of the
        // array.
        if (Index >= 0 && Index < launchables.length) {
            // The frame is hidden rather than disposed, so it and its state stay in memory while
            // the tool runs.
            this.setVisible(false);
            launchables[Index].createAndRun( );
        }
    }



}
