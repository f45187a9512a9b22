/*
 * Opens a standalone window around ReactionEditorPanel, whose settings live in an AlchemistState.
 * That state is loaded from a dot file when the window is first built and saved back when it
 * closes. The panel reports library file changes through the listener it is given, which rewrites
 * the frame title. main and launch build the window on the Swing event thread by way of
 * createAndShowGUI.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The Reaction Library Editor: a window holding the reaction editor panel in standalone mode,
 * whose own tool bar opens, edits and saves reaction libraries. The frame title follows the
 * library file; the panel's settings (the last folder used) are kept in a dot file between runs.
 */
public class ReactionEditorAlchemist implements AlchemistLaunchable {

    public static final String DEFAULT_TITLE = "Reaction Library Editor " + VersionInfo.JCHEM_VERSION;

    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactioneditor";

    /**
     * Holds the panel's settings; the same instance is loaded, handed to the panel, and saved on
     * close.
     */
    private final AlchemistState state = new AlchemistState();

    private JFrame frame = null;

    private ReactionEditorPanel editorPanel = null;

    public ReactionEditorAlchemist() {
    }

    /**
     * Builds the window (once) and returns it.
     *
     * @return the application frame
     */
    public JFrame getApplicationFrame() {
        if (frame == null) {
            // Starts as Untitled; the listener below replaces the part after the dash with the
            // value the panel sends.
            frame = new JFrame(DEFAULT_TITLE + " - Untitled");
            frame.setIconImage(AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor.png"));
            // The listener reads the frame field, which is already set at this point, so title
            // updates reach this window.
            editorPanel = new ReactionEditorPanel(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (ReactionEditorPanel.PROPERTY_KEY_FILE_CHANGED.equals(evt.getPropertyName())) {
                        frame.setTitle(DEFAULT_TITLE + " - " + evt.getNewValue());
                    }
                }
            });
            File propertiesFile = getPropertiesFile();
            // On the first run there is no dot file, and the panel starts from an empty state.
            if (propertiesFile.exists()) {
                try {
                    state.loadProperties(propertiesFile);
                } catch (FileNotFoundException e) {
                    AlchemistError.showError(e);
                }
            }
            // enterPage hands the loaded settings to the panel before it is given an empty library
            // name.
            editorPanel.enterPage(state);
            editorPanel.setReactionFile("");
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(editorPanel, BorderLayout.CENTER);
            // Closing disposes only this window, so other windows in the same JVM, such as a
            // launching application, stay open.
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // leavePage writes the panel's current settings into the state before the
                    // state is saved.
                    editorPanel.leavePage(state);
                    try {
                        File file = getPropertiesFile();
                        // Creates the dot folder if it does not exist yet, as on the first save.
                        file.getParentFile().mkdirs();
                        state.saveProperties(file);
                    } catch (FileNotFoundException ex) {
                        AlchemistError.showError(ex);
                    }
                }
            });
            frame.setSize(900, 700);
            frame.setLocationRelativeTo(null);
        }
        return frame;
    }

    private File getPropertiesFile() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }

    /**
     * Creates and shows the GUI.
     */
    public static void createAndShowGUI() {
        // The look and feel is set before any component is made, so the whole window uses it.
        AlchemistApplication.setLookAndFeel();
        try {
            new ReactionEditorAlchemist().getApplicationFrame().setVisible(true);
        } catch (Exception e) {
            AlchemistError.showError(e);
        }
    }

    public static void main(String[] args) {
        // Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    public void launch() {
        // The launcher passes no arguments, and main does not read them.
        main(null);
    }
}
