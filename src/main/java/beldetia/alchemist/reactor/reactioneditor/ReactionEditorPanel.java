/*
 * Edits a library of reaction molecules in Swing. One DefaultComboBoxModel of ListableMolecule
 * items feeds both the reaction list and the combo box. Tabs show the selected item's scheme,
 * rules, examples, properties, reactant standardization and test output. When the selection
 * changes, saveCurrentReactionToList first writes the editor state back into the item recorded in
 * lastSelected, and refreshPanelInformations then loads the newly selected item into every tab.
 * Files are read by readReactionFile, often on a background thread, and written item by item with
 * MolExporter; file changes are reported through notifier. The loading flag suppresses save and
 * refresh during bulk loads, and many steps are deferred with SwingUtilities.invokeLater, so the
 * order in which they run matters.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistTableSizeConfigurerComponent;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.alchemist.utils.NumberedComboBoxRenderer;
import beldetia.alchemist.utils.NumberedRenderer;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.reaction.tester.ReactionExampleTester;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Panel class containing code needed by the Reaction Editor
 */
public class ReactionEditorPanel extends AlchemistPage implements PropertyChangeListener {
    /* Members and constants for MainApplication compatibility */

    /**
     * Filename showed in the Main Frame's Title when the reaction file is empty
     */
    private static final String NO_FILE = "Untitled";
    /**
     * Name of the property which is fired through SwingPropertyChangeSupport when the edited
     * file is changed.
     */
    public static final String PROPERTY_KEY_FILE_CHANGED = "ReactionEditorPanel_FileChanged";

    /**
     * Result of writing the reaction file: the file was written successfully.
     */
    private final static int PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS = 0;

    /**
     * Result of writing the reaction file: the user declined saving, the file was not saved.
     */
    private final static int PROPERTY_VALUE_WRITE_REACTION_FILE_VETO = 1;

    /**
     * Result of writing the reaction file: the file saving operation failed.
     */
    private final static int PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE = -1;

    /**
     * Reports PROPERTY_KEY_FILE_CHANGED to listeners registered by the listener-taking
     * constructors. The new value is either the absolute path of the current file or NO_FILE when
     * the library has no file.
     */
    private SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);

    private static final long serialVersionUID = 3994434556439425010L;
    /**
     * Property name of the UserSetting which contains the last used directory path.
     */
    private static final String PROPERTY_KEY_LAST_USED_DIR = "ReactionEditorPanel_LastUsedDir";
    /**
     * Path of the last open working directory
     */
    private String lastUsedDir = null;
    /**
     * {@linkplain ReactionEditorPanel#mode} value for standalone mode interface (with menuitems,toolbar)
     */
    public static final int STANDALONE_MODE = 0;
    /**
     * {@linkplain ReactionEditorPanel#mode} value for embedded mode interface
     */
    public static final int EMBEDDED_MODE = 1;
    /**
     * Name of the Apply button desired by the MainApplication
     */
    public static final String APPLY = "Apply";
    /**
     * Name of the Cancel button desired by the MainApplication
     */
    public static final String CANCEL = "Cancel";

    /**
     * Default name of the reactions: New reaction i
     */
    private static final String DEFAULT_REACTION_NAME = "New reaction ";

    JPopupMenu fileMenuPopup = new JPopupMenu("File Operations");
    /**
     * The list of the properties which must be showed in the property table.
     */
    private Vector<String> properties = new Vector<String>();
    /**
     * The Curently editing Molecule
     */
    private Molecule lastEdited;
    /**
     * Sketch pane for editing reaction scheme
     */
    private MSketchPane schemaSketch = null;

    /**
     * Persistent settings for the sketch pane. getPnlSchema sets the checker configuration name
     * before the pane is built, and leavePage saves the settings.
     */
    private final UserSettings sketchUserSettings = new UserSettings("ReactionEditorPanel_Marvin.properties");
    /**The JScrollPane which contains the reaction list */
    private JScrollPane scrlpReactions = null;

    /**
     * Built over the same listModel as cmbReactions, so both always show the same items in the
     * same order; their selection listeners mirror each other's index.
     */
    private JList lstReactions = null;

    /**
     * Tab indices are fixed by the order of addTab calls: 0 Scheme, 1 Rules, 2 Examples, 3
     * Properties, 4 Reactant standardization, 5 Test. setToolBarButtonStates, setTabVisibility and
     * the change listener compare against these numbers, so reordering tabs means updating them
     * too.
     */
    private JTabbedPane tbdpMain = null;

    /**
     * Holds the sketch pane in the centre, the reaction name field above it and the command panel
     * below it.
     */
    private JPanel pnlSchema = null;

    /**
     * Created lazily by getPnlProperties, which also registers this panel as a listener on its
     * notifier.
     */
    private ReactorPropertyEditorPanel pnlProperties = null;

    private JPanel pnlList = null;

    private JPanel pnlCommand = null;

    private JButton buttApply = null;

    private JButton buttCancel = null;

    private JPanel pnlButtonHolder = null;

    /**
     * The FileChooser used to open and save files 
     */
    private AlchemistFileChooser fileChooser = null;

    /**The JComboBox of the reactions */
    private JComboBox cmbReactions = null;

    private JPanel pnlCombo = null;

    private JPanel pnlComboSwitch = null;

    /**
     * Shows or hides the reaction list panel; while the list is shown, the combo box is disabled
     * and the info label is hidden.
     */
    private JToggleButton jToggleButton = null;

    /**
     * Hint label beside the toggle button, created inside getPnlComboSwitch; it is hidden while
     * the list panel is shown.
     */
    private JLabel lblInfo = null;
    /**The panel containing the descriptions, examples of the reaction */
    private ReactionExampleEditor exampleEditor = null;
    /**The panel containing the exclude patterns, reactivities of the reaction */
    private JTabbedPane pnlRules = null;

    /**
     * Holds the exclude, reactivity, selectivity and tolerance texts; saveCurrentReactionToList
     * and refreshPanelInformations copy them to and from the reserved molecule properties.
     */
    private ReactionRuleEditor ruleEditor = null;

    /**The text field holding the name of the reaction */
    private JTextField nameField = null;

    /**
     * ComboBox model containing the reactions 
     */
    private DefaultComboBoxModel listModel = new DefaultComboBoxModel();

    /**
     * Popup holding the grid size configurer; it is built on first use by getConfigurerPopupMenu
     * and shown by setGridSize.
     */
    private JPopupMenu configurerPopupMenu = null;

    /**
     * Read by getPnlCommand, getPnlButtonHolder, getContentPanel and the enable/disable methods,
     * so it must be set before initialize() builds the components, as initialize(int, Action)
     * does.
     */
    private int mode = STANDALONE_MODE;

    /**
     * Supplied by the host; it stays null with the constructors that take no Action. APPLY_ACTION
     * and the Cancel button call it, and in EMBEDDED_MODE disablePanel and enablePanel toggle it.
     */
    private Action leaveAction = null;
    /**
     * Name of the format of the current reaction file.
     */
    private String currentFormat = null;
    /**
     * File object which descripes output of the current file
     */
    private File output = null;
    /**
     * Used to remember last selected reaction which is used in selection listener. This way the reaction can be saved
     * before the selection changes. 
     */
    private int lastSelected = -1;

    /**
     * Number of records read so far; the reading thread updates it and the progress timer reads it
     * to compute the percentage.
     */
    private int currentMolNum;

    /**
     * Total number of records, counted in the first pass of readReactionFile before any molecule
     * is parsed.
     */
    private int maxMolNum;
    /**
     * Text pane showing the results of the reaction tests
     */
    private JTextPane testPane;

    private JPanel orderButtonPanel = null;

    private JButton moveSelectionUpButton = null;

    private JButton moveSelectionDownButton = null;

    private JButton orderAlphabeticalAscButton = null;

    private JButton orderAlphabeticalDescButton = null;

    /**
     * Tab that was selected before the current tab change; -1 means none. Leaving tab 3
     * (Properties) triggers a save and refresh so that table edits reach the molecule.
     */
    private int lastTabIndex = -1;

    /**
     * Built lazily by getTableSizeConfigurer with the example grid's current and maximum row and
     * column counts.
     */
    private AlchemistTableSizeConfigurerComponent tableSizeConfigurer = null;

    /**
     * Tests the molecule stored in the selected list item. Editor changes that
     * saveCurrentReactionToList has not yet written back are therefore not part of the test.
     */
    private final Action TEST_CURRENT_REACTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 8847515115231649760L;

        public void actionPerformed(ActionEvent e) {
            if (lstReactions.getSelectedValue() != null) {
                Molecule reaction = ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule();
                testPane.setText(beldetia.reaction.tester.ReactionExampleTester.testReactionExamples(reaction, true));
            }
        }
    };

    /**
     * Collects the molecule of every list item in list order and tests them as one library; the
     * text report replaces the content of testPane.
     */
    private final Action TEST_LIBRARY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -8839426959838912987L;

        public void actionPerformed(ActionEvent e) {
            List<Molecule> reactions = new LinkedList<Molecule>();
            for (int i = 0; i < listModel.getSize(); i++) {
                reactions.add(((ListableMolecule) listModel.getElementAt(i)).getMolecule());
            }
            testPane.setText(beldetia.reaction.tester.ReactionExampleTester
                    .testReactionExamples(MoleculeIteratorFactory.createMoleculeIterator(reactions)));
        }
    };

    /**
     * Opens the grid size popup below the pressed button. initialize disables it, and
     * setToolBarButtonStates enables it only while the Examples tab (index 2) is selected.
     */
    private final Action EXAMPLE_EDITOR_RESIZE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 7335989167206112344L;

        public void actionPerformed(ActionEvent e) {
            setGridSize(e);
        }
    };

    private JPanel testPanel = null;
    /**
     * Both test buttons get their text in initialize, since the actions carry no name.
     */
    private JButton testCurrentReaction = new JButton(TEST_CURRENT_REACTION_ACTION);
    private JButton testLibrary = new JButton(TEST_LIBRARY_ACTION);

    private JButton exampleEditorResizeButton = null;

    /**
     * Fires every 100 ms while a file loads and shows currentMolNum / (maxMolNum + 1) as a
     * percentage; the +1 keeps the divisor at least 1. Example: 49 records read of 99 gives 49 /
     * 100 * 100 = 49.
     */
    private Timer loadProgressBarRefreshTimer = new Timer(100, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    updateProgressBar((int) (((float) currentMolNum / (maxMolNum + 1)) * 100));
                }
            });
        }
    });

    /**
     * Reorders the property keys of every reaction to follow the order of the property table.
     * Template keys come first, then any other keys in their existing order. Example: template [A,
     * B] and a molecule holding C, B ends up ordered B, C.
     */
    private final Action SORT_LIBRARY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 7613441568611787319L;

        public void actionPerformed(ActionEvent e) {
            // Writes the editor state back first, so the current reaction's latest property edits
            // are part of the reordering.
            saveCurrentReactionToList();

            Molecule templateMolecule = new Molecule();
            getPnlProperties().setReactionProperties(templateMolecule);
            // The template molecule receives the table's properties, so its key order is the
            // target order.
            String[] templateKeys = templateMolecule.properties().getKeys();
            for (int it = 0; it < listModel.getSize(); it++) {
                Molecule currentMolecule = ((ListableMolecule) listModel.getElementAt(it)).getMolecule();
                MPropertyContainer oldProperties = currentMolecule.properties();
                MPropertyContainer orderedProperties = new MPropertyContainer();
                // Moves the template keys that this molecule has into orderedProperties and clears
                // them in the old container.
                for (int i = 0; i < templateKeys.length; i++) {
                    if (oldProperties.get(templateKeys[i]) != null) {
                        orderedProperties.set(templateKeys[i], oldProperties.get(templateKeys[i]));
                        oldProperties.set(templateKeys[i], null);
                    }
                }
                // Keys that are not in the template remain; they are appended after the template
                // keys in the order the container reports them.
                String[] keysLeft = oldProperties.getKeys();
                for (int j = 0; j < keysLeft.length; j++) {
                    orderedProperties.set(keysLeft[j], oldProperties.get(keysLeft[j]));
                    oldProperties.set(keysLeft[j], null);
                }

                // Sets every key back into the molecule's own container in the new order, so the
                // molecule keeps its container object.
                String[] allKeys = orderedProperties.getKeys();
                for (int k = 0; k < allKeys.length; k++) {
                    oldProperties.set(allKeys[k], orderedProperties.get(allKeys[k]));
                }
            }
        }
    };

    /* Actions */
    /**
     * <code>Action</code> object to save the library and leave the editor
     */
    private final Action APPLY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -2048415516713231576L;

        // Stores the editor into the list before writing, so the file holds the latest edits.
        public void actionPerformed(ActionEvent arg0) {
            saveCurrentReactionToList();
            // A file is already bound. Yes overwrites it and leaves, No leaves with CANCEL without
            // writing, and Cancel or closing the dialog keeps the editor open.
            if (output != null) { // already tied to a file
                int leaveOption = JOptionPane.showConfirmDialog(ReactionEditorPanel.this,
                        "File exists. Do You want to Overwrite?", "Save Reaction File", JOptionPane.YES_NO_CANCEL_OPTION);
                // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this tests for the
                // Yes answer.
                if (leaveOption == JOptionPane.OK_OPTION) {
                    // Reloads the tabs from the list on the event thread after the current event
                    // finishes.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshPanelInformations();
                        }
                    });
                    // On veto or failure the editor stays open; only a successful write calls
                    // leaveAction.
                    int status = writeReactionFile(output, currentFormat);
                    if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
                        // The command string is APPLY followed directly by the file's path, which
                        // the host receives as the event's command.
                        leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0,
                                APPLY + output));
                    }

                } else if (leaveOption == JOptionPane.NO_OPTION) {
                    leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this, 0, CANCEL));
                }
            } else {
                // No file is bound yet, so the user picks one. Without a file chooser nothing
                // happens.
                if (fileChooser != null) {
                    fileChooser.clearChoosableFileFilters();
                    fileChooser.addReactionLibrarySaveFileFilters();
                    fileChooser.setDialogTitle("Save Reaction File");
                    int rVal = fileChooser.showSaveDialog(ReactionEditorPanel.this);
                    if (rVal == JFileChooser.APPROVE_OPTION) {
                        output = fileChooser.getSelectedFile();
                        String path = output.getAbsolutePath();
                        // Remembered so that leavePage can persist it and enterPage can restore it
                        // next time.
                        lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();
                        // The selected filter's extension is appended when the path lacks it.
                        // Example: "lib" with extension "mrv" becomes "lib.mrv".
                        String extension = ((MolFileFilter) fileChooser.getFileFilter()).getExtension();
                        if (!path.endsWith(extension)) {
                            path += "." + extension;
                            output = new File(path);
                        }
                        // An existing target needs confirmation and follows the same Yes/No/Cancel
                        // handling as above.
                        if (output.exists()) {
                            int leaveOption = JOptionPane.showConfirmDialog(ReactionEditorPanel.this,
                                    "File exists. Do You want to Overwrite?", "Save Reaction File",
                                    JOptionPane.YES_NO_CANCEL_OPTION);
                            if (leaveOption == JOptionPane.OK_OPTION) {
                                // The format comes from the chosen filter, not from currentFormat.
                                int status = writeReactionFile(output, ((MolFileFilter) fileChooser.getFileFilter())
                                        .getFormat());
                                if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
                                    leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this,
                                            0, APPLY + output));
                                }
                            } else if (leaveOption == JOptionPane.NO_OPTION) {
                                leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this,
                                        0, CANCEL));
                            }
                        } else {
                            // A new file is written without asking.
                            int status = writeReactionFile(output, ((MolFileFilter) fileChooser.getFileFilter())
                                    .getFormat());
                            if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
                                leaveAction.actionPerformed(new ActionEvent(ReactionEditorPanel.this,
                                        0, APPLY + output));
                            }
                        }

                    }
                }

            }

        }

    };
    /**
     * <code>Action</code> object to add new reactions to library
     */
    private final Action ADD_REACTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -1668170655229986803L;

        public void actionPerformed(ActionEvent arg0) {
            // Picks the name "New reaction n" with a single pass in list order; each match
            // advances the candidate. Example: items "New reaction 1" and "New reaction 2", in
            // that order, give "New reaction 3".
            int count = 1;
            for (int i = 0; i < cmbReactions.getItemCount(); i++) {
                if (cmbReactions.getItemAt(i).toString().equalsIgnoreCase(DEFAULT_REACTION_NAME + count)) {
                    count++;
                }
            }

            ListableMolecule molecule = new ListableMolecule(new Molecule());
            molecule.setName(DEFAULT_REACTION_NAME + count);
            // Appends the new reaction and selects it. The list listener then saves the previous
            // reaction and loads the empty new one.
            listModel.addElement(molecule);
            lstReactions.setSelectedIndex(listModel.getSize() - 1);
        }
    };
    /**
     * <code>Action</code> object to remove reaction from library
     */
    private final Action REMOVE_REACTION_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 5646945320193118153L;

        public void actionPerformed(ActionEvent e) {

            // Indices and values are captured before the model changes. Single-interval selection
            // makes the indices contiguous and ascending.
            int[] selectedIndexes = getLstReactions().getSelectedIndices();
            Object[] selected = getLstReactions().getSelectedValues();
            // With nothing selected, the action does nothing and asks nothing.
            if (selectedIndexes.length > 0) {

                if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this, "Delete selected "
                        + ((selectedIndexes.length > 1) ? "Reactions" : "Reaction") + " from the list?",
                        "Reaction Editor", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                    // Reset so that the selection changes caused by the removal do not write the
                    // editor state into a different, shifted item.
                    lastSelected = -1;
                    // Removes the selected items by object, not by index, so the indices captured
                    // above stay meaningful for choosing the next selection.
                    for (int i = 0; i < selected.length; i++) {
                        listModel.removeElement(selected[i]);
                    }

                    // Selects the item that now sits where the first removed one was, or the one
                    // before it if that position fell off the end. Example: removing indices 3–4
                    // of 5 leaves 3 items, so index 2 is selected.
                    if (listModel.getSize() != 0) {
                        if (selectedIndexes[0] < listModel.getSize()) {
                            lstReactions.setSelectedIndex(selectedIndexes[0]);
                            cmbReactions.setSelectedIndex(selectedIndexes[0]);
                            lastSelected = selectedIndexes[0];
                        } else {
                            lstReactions.setSelectedIndex(selectedIndexes[0] - 1);
                            cmbReactions.setSelectedIndex(selectedIndexes[0] - 1);
                            lastSelected = selectedIndexes[0] - 1;
                        }
                        // Loads the new selection explicitly, since lastSelected already points at
                        // it.
                        refreshPanelInformations();
                    } else {
                        // The library is now empty. On the event thread, the editor is cleared and
                        // a placeholder reaction is created through setReactionFile("", 0).
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                clearEditor();
                                setReactionFile("", 0);
                                cmbReactions.setSelectedIndex(0);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * <code>Action</code> object to open reaction library
     */
    private final Action OPEN_REACTION_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 8511826577780552817L;

        public void actionPerformed(ActionEvent e) {
            // Without a file chooser the action does nothing.
            if (fileChooser != null) {
                fileChooser.clearChoosableFileFilters();
                fileChooser.addReactionLibraryOpenFileFilters();
                fileChooser.setDialogTitle("Open Reaction File");
                int rVal = fileChooser.showOpenDialog(ReactionEditorPanel.this);
                if (rVal == JFileChooser.APPROVE_OPTION) {
                    // Stored for leavePage to persist.
                    lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();
                    // The read runs on a background thread at priority 4, below
                    // Thread.NORM_PRIORITY (5). readReactionFile posts its UI locking and
                    // unlocking to the event thread.
                    Thread thread = new Thread(new Runnable() {

                        public void run() {
                            // Replaces the library and binds output to the chosen file. The
                            // selection of the first reaction is then deferred to the event
                            // thread.
                            setReactionFile(fileChooser.getSelectedFile().getAbsolutePath());
                            setSelectedReaction(0);
                            lastSelected = 0;
                        }
                    });
                    thread.setPriority(4);
                    thread.start();
                }

            }
        }

    };
    /**
     * <code>Action</code> object to save reaction library
     */
    private final Action SAVE_REACTION_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -5489237236610082960L;

        public void actionPerformed(ActionEvent e) {
            // Stores the editor into the list and reloads it before saving; saveReactionFile
            // defers the actual write to the event thread.
            saveCurrentReactionToList();
            refreshPanelInformations();
            saveReactionFile();
        }

    };
    /**
     * <code>Action</code> object to save reaction library as...
     */
    private final Action SAVE_REACTION_FILE_AS_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 6917466982866041344L;

        public void actionPerformed(ActionEvent e) {
            // The whole store, reload and save-as sequence is deferred to the event thread, in
            // this order.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveCurrentReactionToList();
                    refreshPanelInformations();
                    saveReactionFileAs();
                }
            });
        }
    };
    /**
     * <code>Action</code> object to import reactions from file
     */
    private final Action IMPORT_REACTIONS_FROM_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -9193913744578095107L;

        public void actionPerformed(ActionEvent e) {
            // Without a file chooser the action does nothing.
            if (fileChooser != null) {
                fileChooser.clearChoosableFileFilters();
                fileChooser.addReactionLibraryOpenFileFilters();
                fileChooser.setDialogTitle("Import Reactions from File");
                int rVal = fileChooser.showOpenDialog(ReactionEditorPanel.this);
                if (rVal == JFileChooser.APPROVE_OPTION) {
                    lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();
                    // Reading can take long, so it runs in a separate thread
                    Thread thread = new Thread(new Runnable() {
                        // Appends the file's reactions to the current ones, keeping output and the
                        // list's selected index.
                        public void run() {
                            readReactionFile(fileChooser.getSelectedFile(), true);
                            int selectedReaction = lstReactions.getSelectedIndex();
                            // clearing the selection makes the list fire a selection event when the reaction is selected again
                            lstReactions.clearSelection();
                            // Reselects the reaction that was selected before. setSelectedReaction
                            // sets it with loading raised and then reloads the tabs.
                            setSelectedReaction(selectedReaction);
                        }
                    });
                    thread.setPriority(4);
                    thread.start();
                }
            }
        }
    };
    /** <code>Action</code> object to export reactions to file*/
    private final Action EXPORT_REACTIONS_TO_FILE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 6080582983290529892L;

        public void actionPerformed(ActionEvent e) {
            // Stores and reloads before exporting, so the exported selected reaction has the
            // latest edits.
            saveCurrentReactionToList();
            refreshPanelInformations();
            exportReactionToFile();
        }
    };
    /** <code>Action</code> object to create new empty reaction library*/
    private final Action NEW_REACTION_LIBRARY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 1946432548704198766L;

        public void actionPerformed(ActionEvent e) {
            // Asks only when there is something to lose. Either way, the editor is cleared and
            // setReactionFile("") adds a placeholder and reports NO_FILE.
            if (listModel.getSize() > 0) {
                if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this,
                        "Are you sure?\nAll unsaved changes will be lost!", "New Reaction File",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                    clearEditor();
                    setReactionFile("");
                }
            } else {
                clearEditor();
                setReactionFile("");
            }
        }
    };
    /** <code>Action</code> object to add new example molecule to the current reaction*/
    private AbstractAction ADD_EXAMPLE_ACTION = null;
    /** <code>Action</code> object to apply change example molecule when editing*/
    private AbstractAction APPLY_EDIT_EXAMPLE_ACTION = null;
    /** <code>Action</code> object to abort editing example molecule*/
    private AbstractAction CANCEL_EDIT_EXAMPLE_ACTION = null;
    /** <code>Action</code> object to remove selected example molecule from the current reaction*/
    private AbstractAction REMOVE_EXAMPLE_ACTION = null;
    /** <code>Action</code> object to edit selected example molecule*/
    private AbstractAction EDIT_EXAMPLE_ACTION = null;
    /** <code>Action</code> object to add new property to the reaction*/
    private final AbstractAction ADD_PROPERTY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -4769895469789262137L;

        // Delegates to the property table; the panel's own events come back through
        // propertyChange.
        public void actionPerformed(ActionEvent e) {
            getPnlProperties().addProperty();
        }
    };
    /** <code>Action</code> object to remove selected property to the reaction*/
    private final AbstractAction REMOVE_PROPERTY_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 7192275407628311099L;

        // Removes the table's selected property; the action is enabled only when
        // setToolBarButtonStates sees a selected row on tab 3.
        public void actionPerformed(ActionEvent e) {
            getPnlProperties().removeProperty();
        }
    };

    private AbstractAction SELECTION_UP = new AbstractAction() {
        private static final long serialVersionUID = 8310890280658316114L;

        public void actionPerformed(ActionEvent e) {
            // pos is the first selected index and length the size of the contiguous selection.
            int pos = getLstReactions().getSelectedIndex();
            int length = getLstReactions().getSelectedIndices().length;
            // Moves the item just above the selection to just after it, which shifts the selected
            // block up by one.
            if (pos > 0) {
                ListableMolecule element = (ListableMolecule) listModel.getElementAt(pos - 1);
                listModel.removeElement(element);
                // Example: A B C D with B, C selected (pos 1, length 2). Removing A gives B C D;
                // inserting A at 2 gives B C A D.
                listModel.insertElementAt(element, pos + length - 1);
                // Keeps lastSelected pointing at the edited item after it moved one place up.
                lastSelected--;
            }
            // Up is enabled while the first selected index is above 0. Down is enabled while the
            // last selected index is below the last list index. Example: indices 1–2 of 4 gives 1
            // + 2 - 1 = 2 < 3, so Down is enabled.
            SELECTION_UP.setEnabled(getLstReactions().getSelectedIndex() > 0);
            SELECTION_DOWN.setEnabled((getLstReactions().getSelectedIndex() > -1)
                    && (((getLstReactions().getSelectedIndex() + length) - 1) < ((getLstReactions().getModel().getSize()
                            - 1))));
        }
    };

    private AbstractAction SELECTION_DOWN = new AbstractAction() {
        private static final long serialVersionUID = 206597427211792282L;

        public void actionPerformed(ActionEvent e) {

            // pos and length describe the contiguous selection, as in SELECTION_UP.
            int pos = getLstReactions().getSelectedIndex();
            int length = getLstReactions().getSelectedIndices().length;
            // Moves the item just below the selection to the start of the selection.
            if ((pos + length - 1) < (listModel.getSize() - 1)) {
                // Example: A B C D with B, C selected (pos 1, length 2). D is removed to give A B
                // C, then inserted at 1 to give A D B C.
                ListableMolecule element = (ListableMolecule) listModel.getElementAt(pos + length);
                listModel.removeElement(element);
                listModel.insertElementAt(element, pos);
                lastSelected++;
                // Reselects the moved block, now at pos + 1 through pos + length, so B, C stay
                // selected at indices 2–3.
                getLstReactions().setSelectionInterval(pos + 1, pos + length);
            }
            // Recomputes the enabled state of both move actions from the new selection, with the
            // same rules as in SELECTION_UP.
            SELECTION_UP.setEnabled(getLstReactions().getSelectedIndex() > 0);
            SELECTION_DOWN.setEnabled((getLstReactions().getSelectedIndex() > -1)
                    && (((getLstReactions().getSelectedIndex() + length) - 1) < ((getLstReactions().getModel().getSize()
                            - 1))));
        }
    };

    private AbstractAction REACTION_ALPHABETIC_ASC = new AbstractAction() {
        private static final long serialVersionUID = 7281607587057283794L;

        public void actionPerformed(ActionEvent e) {
            sortReactionList(false);
        }
    };

    private AbstractAction REACTION_ALPHABETIC_DESC = new AbstractAction() {
        private static final long serialVersionUID = 3181615622806887077L;

        public void actionPerformed(ActionEvent e) {
            sortReactionList(true);
        }
    };

    private JPanel northPanel = null;

    private JToolBar mainToolBar = null;

    private JButton addReactionToolButton = null;

    private JButton removeReactionToolButton = null;

    private JButton openFileToolButton = null;

    private JButton saveFileToolButton = null;

    private JButton saveFileAsToolButton = null;

    private JButton importReactionsToolButton = null;

    private JButton exportReactionToFileToolButton = null;

    private JButton addExampleToolButton = null;

    private JButton applyEditExampleToolButton = null;

    private JButton cancelEditExampleToolButton = null;

    private JButton editExampleToolButton = null;

    private JButton removeExampleToolButton = null;

    private JButton addPropertyToolButton = null;

    private JButton removePropertyToolButton = null;

    private JButton newLibraryToolButton = null;

    /**
     * Button to sort all reaction properties as current's order
     */
    private JButton sortLibraryToolButton = null;

    private JPanel northSectionPanel = null;

    private JPanel reactionStandardizationPanel = null;

    private ConfigBuilderPanel[] configBuilderPanels = null;

    private JCheckBox separatedConfigBuilders = null;

    private JTabbedPane configPane = new JTabbedPane();

    private static final String REACTANT = "reactant";

    private boolean loading = false;

    private JPanel contentPanel = null;

    /* Initialization methods */

    /**
     * Initialize in standalone mode
     */
    public ReactionEditorPanel() {
        // Standalone mode with no leaveAction and no file-change listener.
        initialize();
    }

    public ReactionEditorPanel(PropertyChangeListener listener) {
        // The listener is registered before initialize, so it already receives the NO_FILE event
        // that the standalone setup fires through setReactionFile("", 0).
        notifier.addPropertyChangeListener(listener);
        initialize();
    }

    /**
     * Standard initialization of the panel by mode
     * @param mode One of the values: STANDALONE_MODE, EMBEDDED_MODE
     * @param leaveAction Action object given by MainApplication
     */
    public ReactionEditorPanel(int mode, Action leaveAction) {
        // mode and leaveAction are stored before any component is built.
        initialize(mode, leaveAction);
    }

    public ReactionEditorPanel(int mode, Action leaveAction, PropertyChangeListener listener) {
        // Registers the listener first and then initializes in the given mode, as in the other
        // listener-taking constructor.
        notifier.addPropertyChangeListener(listener);
        initialize(mode, leaveAction);
    }

    /* Initilization of the panel*/
    /**
     * Initializes the components
     */
    private void initialize() {
        // If the chooser cannot be created, it stays null, and every file action and save path
        // checks for null and does nothing.
        try {
            fileChooser = new AlchemistFileChooser(true);
        } catch (Exception e) {
            // the file chooser stays null, file operations are skipped then
        }

        // The example and rule editors must exist before getContentPanel, because the tabs embed
        // their panels and the toolbar buttons are built from the actions taken here.
        exampleEditor = new ReactionExampleEditor(this);
        ADD_EXAMPLE_ACTION = exampleEditor.getADD_MOLECULE_ACTION();
        APPLY_EDIT_EXAMPLE_ACTION = exampleEditor.getAPPLY_MOLECULE_EDIT_ACTION();
        // Apply and cancel of example editing start disabled; propertyChange enables them only
        // while the example editor signals Alchemist_Enable false.
        APPLY_EDIT_EXAMPLE_ACTION.setEnabled(false);
        CANCEL_EDIT_EXAMPLE_ACTION = exampleEditor.getCANCEL_MOLECULE_EDIT_ACTION();
        CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(false);
        EDIT_EXAMPLE_ACTION = exampleEditor.getEDIT_MOLECULE_ACTION();
        REMOVE_EXAMPLE_ACTION = exampleEditor.getREMOVE_MOLECULE_ACTION();
        ruleEditor = new ReactionRuleEditor();

        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(545, 315));

        // Builds the tabs, toolbar and combo box. In standalone mode this also creates the initial
        // placeholder reaction.
        this.add(getContentPanel(), BorderLayout.CENTER);
        // Builds the list panel without adding it; the toggle button adds it to the west side or
        // removes it.
        getPnlList();

        testCurrentReaction.setText("Test current reaction");
        testLibrary.setText("Test all reactions");

        // Kept disabled until the Examples tab is selected.
        EXAMPLE_EDITOR_RESIZE_ACTION.setEnabled(false);

    }

    private JButton getMoveSelectionUpButton() {
        if (moveSelectionUpButton == null) {
            // The button delegates to SELECTION_UP, so the list listener's enabling of that action
            // also enables or disables this button.
            moveSelectionUpButton = new JButton(SELECTION_UP);
            moveSelectionUpButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
            moveSelectionUpButton.setPreferredSize(new Dimension(24, 24));
        }
        return moveSelectionUpButton;
    }

    /**
     * Creates the button to move selected reactions one position down in the list.
     * @return the button which moves down selected reactions
     */
    private JButton getMoveSelectionDownButton() {
        if (moveSelectionDownButton == null) {
            moveSelectionDownButton = new JButton(SELECTION_DOWN);
            moveSelectionDownButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            moveSelectionDownButton.setPreferredSize(new Dimension(24, 24));
        }
        return moveSelectionDownButton;
    }

    /**
     * Button to sort all reactions ascending considering reaction name.
     * @return
     */
    private JButton getOrderAlphabeticalAsc() {
        if (orderAlphabeticalAscButton == null) {
            orderAlphabeticalAscButton = new JButton(REACTION_ALPHABETIC_ASC);
            orderAlphabeticalAscButton.setIcon(AlchemistIconFactory
                    .getIcon("/beldetia/alchemist/images/toolbar/sortlibrary.gif"));
            orderAlphabeticalAscButton.setPreferredSize(new Dimension(24, 24));
        }
        return orderAlphabeticalAscButton;
    }

    /**
     * Button to sort all reactions descending considering reaction name.
     * @return
     */
    private JButton getOrderAlphabeticalDesc() {
        if (orderAlphabeticalDescButton == null) {
            orderAlphabeticalDescButton = new JButton(REACTION_ALPHABETIC_DESC);
            orderAlphabeticalDescButton.setIcon(AlchemistIconFactory
                    .getIcon("/beldetia/alchemist/images/toolbar/sortlibrarydesc.gif"));
            orderAlphabeticalDescButton.setPreferredSize(new Dimension(24, 24));
        }
        return orderAlphabeticalDescButton;
    }

    /**
     * Lays out the move and sort buttons in a row, centred by glue on both sides, above the
     * reaction list.
     */
    private JPanel getOrderButtonPanel() {
        if (orderButtonPanel == null) {
            orderButtonPanel = new JPanel();
            orderButtonPanel.setLayout(new BoxLayout(orderButtonPanel, BoxLayout.X_AXIS));
            orderButtonPanel.add(Box.createHorizontalGlue());
            orderButtonPanel.add(getMoveSelectionUpButton());
            orderButtonPanel.add(getMoveSelectionDownButton());
            orderButtonPanel.add(getOrderAlphabeticalAsc());
            orderButtonPanel.add(getOrderAlphabeticalDesc());
            orderButtonPanel.add(Box.createHorizontalGlue());

        }
        return orderButtonPanel;
    }

    /* ReactionEditorPanel initialization */
    /**
     * Initializes the components in the given mode
     * @param mode The operation mode (STANDALONE_MODE, EMBEDDED_MODE)
     * @param leaveAction The action activated when classifier component is closed
     */
    private void initialize(int mode, Action leaveAction) {
        // mode and leaveAction must be stored before initialize(), because the component getters
        // read them while building.
        this.mode = mode;
        this.leaveAction = leaveAction;
        initialize();
    }

    /* Implemented AlchemistPage methods */

    /**
     * Mandatory method from AlchemistPage
     * @return always true
     */
    public boolean isCorrect() {
        // AlchemistPage contract; no validation is done, so the page is always accepted.
        return true;
    }

    /**
     * Caps the list at 250 pixels wide while letting it grow vertically.
     */
    private JScrollPane getScrlpReactions() {
        if (scrlpReactions == null) {
            scrlpReactions = new JScrollPane();
            scrlpReactions.setMaximumSize(new Dimension(250, 32767));
            scrlpReactions.setPreferredSize(new Dimension(250, 130));
            scrlpReactions.setViewportView(getLstReactions());
        }
        return scrlpReactions;
    }

    private JList getLstReactions() {
        if (lstReactions == null) {
            lstReactions = new JList(listModel);
            lstReactions.addListSelectionListener(new ListSelectionListener() {
                // Deferred to the event thread. When the combo box's index differs from the
                // list's, the combo box is synced, the previous reaction is saved through
                // lastSelected and the new one is loaded. When they already match, for example
                // because the change came from the combo box, its listener has already done this.
                public void valueChanged(ListSelectionEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (cmbReactions.getSelectedIndex() != lstReactions.getSelectedIndex()
                                    && lstReactions.getModel().getSize() != 0) {

                                cmbReactions.setSelectedIndex(lstReactions.getSelectedIndex());
                                saveCurrentReactionToList();
                                refreshPanelInformations();

                            }
                            // Enables the move buttons for the new selection, with the same rules
                            // as SELECTION_UP and SELECTION_DOWN.
                            SELECTION_UP.setEnabled(getLstReactions().getSelectedIndex() > 0);
                            SELECTION_DOWN.setEnabled((getLstReactions().getSelectedIndex() > -1)
                                    && (((getLstReactions().getSelectedIndex() + getLstReactions().getSelectedIndices().length) - 1) < ((getLstReactions()
                                            .getModel().getSize() - 1))));
                        }
                    });

                }
            });
            // A single contiguous interval is what the move actions and REMOVE_REACTION_ACTION
            // assume.
            lstReactions.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            // to render the elements numbered
            lstReactions.setCellRenderer(new NumberedRenderer(lstReactions.getCellRenderer()));

        }
        return lstReactions;
    }

    /**
     * This method initializes testPanel 
     * 
     * @return javax.swing.JPanel jPanel
     */
    private JPanel getTestPanel() {
        // testPane is created here, during tab construction. clearEditor and
        // refreshPanelInformations write to it, so they need the tabs to be built first.
        if (testPanel == null) {
            testPanel = new JPanel(new BorderLayout());
            JPanel buttonHolderPanel = new JPanel();
            buttonHolderPanel.setLayout(new BoxLayout(buttonHolderPanel, BoxLayout.X_AXIS));
            buttonHolderPanel.add(testCurrentReaction);
            buttonHolderPanel.add(testLibrary);
            testPane = new JTextPane();
            testPane.setEditable(false);
            JScrollPane scrollPane = new JScrollPane(testPane);
            testPanel.add(buttonHolderPanel, BorderLayout.SOUTH);
            testPanel.add(scrollPane, BorderLayout.CENTER);
        }
        return testPanel;
    }

    private void setToolBarButtonStates() {
        // The tab index selects which toolbar actions are live: Examples (2) for the example
        // actions and Properties (3) for the property actions.
        int index = tbdpMain.getSelectedIndex();

        ADD_EXAMPLE_ACTION.setEnabled(index == 2);
        // Edit and remove also need a selected example, and remove property needs a selected table
        // row.
        EDIT_EXAMPLE_ACTION.setEnabled((index == 2) && exampleEditor.isExampleSelected());
        REMOVE_EXAMPLE_ACTION.setEnabled((index == 2) && exampleEditor.isExampleSelected());
        EXAMPLE_EDITOR_RESIZE_ACTION.setEnabled(index == 2);
        ADD_PROPERTY_ACTION.setEnabled(index == 3);
        REMOVE_PROPERTY_ACTION.setEnabled((index == 3) && getPnlProperties().isPropertySelected());
        SORT_LIBRARY_ACTION.setEnabled(index == 3);
    }

    private JTabbedPane getTbdpMain() {
        if (tbdpMain == null) {
            tbdpMain = new JTabbedPane();
            tbdpMain.addChangeListener(new ChangeListener() {
                // Hides the panels of unselected tabs and updates the toolbar; on the
                // standardization tab (4) it rebuilds the configuration pane for the current
                // reaction.
                public void stateChanged(ChangeEvent e) {
                    tbdpMain.requestFocus();
                    setTabVisibility(tbdpMain.getSelectedIndex());
                    setToolBarButtonStates();
                    if (tbdpMain.getSelectedIndex() == 4) {
                        // rebuilds the standardization panel for the current reaction
                        refreshStandardizationPanel();
                    }

                    // Leaving the Properties tab writes the table back into the molecule and
                    // reloads it, so property edits are kept.
                    if (lastTabIndex == 3) {
                        saveCurrentReactionToList();
                        refreshPanelInformations();
                    }
                    // Updated last, so that on the next change it names the tab being left.
                    lastTabIndex = tbdpMain.getSelectedIndex();
                }
            });
            tbdpMain.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // The order of these calls fixes the numeric tab indices used throughout the class.
            // The Scheme tab is added first, which creates schemaSketch before the standardization
            // tab's getConfigPane reads it.
            tbdpMain.addTab("Scheme", null, getPnlSchema(), null);
            tbdpMain.addTab("Rules", null, getPnlRules(), null);
            tbdpMain.addTab("Examples", null, exampleEditor.getExamplePanel(), null);
            tbdpMain.addTab("Properties", null, getPnlProperties(), null);
            tbdpMain.addTab("Reactant standardization", null, getReactionStandardizationPanel(), null);
            tbdpMain.addTab("Test", null, getTestPanel(), null);

        }
        return tbdpMain;
    }

    /**
     * This method hides the tabs that are not shown.
     * 
     * @param selectedTabIndex
     */
    private void setTabVisibility(int selectedTabIndex) {
        // Only the panel of the selected tab stays visible; indices follow the tab order.
        getPnlSchema().setVisible(selectedTabIndex == 0);
        getPnlRules().setVisible(selectedTabIndex == 1);
        exampleEditor.getExamplePanel().setVisible(selectedTabIndex == 2);
        getPnlProperties().setVisible(selectedTabIndex == 3);
        getReactionStandardizationPanel().setVisible(selectedTabIndex == 4);
        getTestPanel().setVisible(selectedTabIndex == 5);
    }

    /**
     * Creates the scheme panel contains the MSketchPane and the name textfield
     * @return the panel which contains the editor and the name
     */
    private JPanel getPnlSchema() {
        // The checker configuration name is set on the settings before the sketch pane is
        // constructed with them.
        if (pnlSchema == null) {
            pnlSchema = new JPanel();
            pnlSchema.setLayout(new BorderLayout());
            sketchUserSettings.setCheckerConfigFileName("ReactionEditorPanel_MarvinSketch_checkerconfig.xml");
            schemaSketch = new MSketchPane(sketchUserSettings);
            schemaSketch.setParams("implicitH=off");
            schemaSketch.setAutoScale(true);
            schemaSketch.setValenceErrorVisible(true);
            pnlSchema.add(schemaSketch, BorderLayout.CENTER);
            pnlSchema.add(getPnlCommand(), BorderLayout.SOUTH);
            pnlSchema.add(getNamePanel(), BorderLayout.NORTH);
        }
        return pnlSchema;
    }

    /**
     * Builds a new panel on every call; getPnlSchema calls it once.
     */
    private JPanel getNamePanel() {
        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
        JLabel nameLabel = new JLabel("Reaction name: ");
        namePanel.add(nameLabel);
        namePanel.add(getNameField());
        return namePanel;
    }

    /**
     * This method initializes nameField 
     * 
     * @return javax.swing.JTextField jTextField
     */
    private JTextField getNameField() {
        if (nameField == null) {
            nameField = new JTextField();
            // Every edit renames the selected list item at once and repaints.
            // saveCurrentReactionToList later copies the combo item's text into the NAME property.
            nameField.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    handleChange();
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChange();
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChange();
                }

                private void handleChange() {
                    JList reactionList = getLstReactions();
                    ListableMolecule reaction = (ListableMolecule) reactionList.getSelectedValue();
                    if (reaction != null) {
                        // A blank or whitespace-only text is shown as "[empty name]"; any other
                        // text is trimmed. Example: "  Aldol " becomes "Aldol".
                        reaction.setName(nameField.getText().trim().equalsIgnoreCase("") ? "[empty name]" : nameField
                                .getText().trim());
                        updateUI();
                    }
                }
            });
        }
        return nameField;
    }

    private ReactorPropertyEditorPanel getPnlProperties() {
        if (pnlProperties == null) {
            pnlProperties = new ReactorPropertyEditorPanel();
            // Selection changes and the Added, Removed and OrderChanged events of the table reach
            // propertyChange through this registration.
            pnlProperties.notifier.addPropertyChangeListener(this);
        }
        return pnlProperties;
    }

    /**
     * Panel which contains the reaction list
     * @return
     */
    private JPanel getPnlList() {
        if (pnlList == null) {
            pnlList = new JPanel();
            pnlList.setLayout(new BorderLayout());
            pnlList.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            // The list scrolls in the centre, with the move and sort buttons above it.
            pnlList.add(getScrlpReactions(), BorderLayout.CENTER);
            pnlList.add(getOrderButtonPanel(), BorderLayout.NORTH);
        }
        return pnlList;
    }

    /**
     * The panel which contains the confirmation buttons (APPLY, CANCEL)
     * @return The panel which contains the buttons for confirmation and cancel
     */
    private JPanel getPnlCommand() {
        if (pnlCommand == null) {
            pnlCommand = new JPanel();
            pnlCommand.setLayout(new BorderLayout());
            pnlCommand.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            pnlCommand.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            // In STANDALONE_MODE the holder is placed here. getPnlButtonHolder adds Apply and
            // Cancel only in EMBEDDED_MODE, where getContentPanel places the holder at the bottom
            // of the content panel.
            if (mode == STANDALONE_MODE) {
                pnlCommand.add(getPnlButtonHolder(), BorderLayout.EAST);
            }
        }
        return pnlCommand;
    }

    /**
     * Applies the scheme 
     * @return The <code>JButton</code> object for applying changes in the scheme
     */
    private JButton getButtApply() {
        if (buttApply == null) {
            // The action has no name, so the text is set after construction.
            buttApply = new JButton(APPLY_ACTION);
            buttApply.setText(APPLY);
        }
        return buttApply;
    }

    /**
     * Cancels the scheme
     * @return The <code>JButton</code> object to cancel changes in the scheme
     */
    private JButton getButtCancel() {
        if (buttCancel == null) {
            // Cancel runs the host's leaveAction directly, without saving.
            buttCancel = new JButton(leaveAction);
            buttCancel.setText(CANCEL);
        }
        return buttCancel;
    }

    /**
     * @return The panel which contains the APPLY and CANCEL buttons 
     */
    private JPanel getPnlButtonHolder() {
        if (pnlButtonHolder == null) {
            pnlButtonHolder = new JPanel();
            // The getter call returns the panel just assigned, so BoxLayout gets the holder itself
            // as its target.
            pnlButtonHolder.setLayout(new BoxLayout(getPnlButtonHolder(), javax.swing.BoxLayout.X_AXIS));
            if (mode == EMBEDDED_MODE) {
                pnlButtonHolder.add(getButtApply(), null);
                pnlButtonHolder.add(getButtCancel(), null);
            }
        }
        return pnlButtonHolder;
    }

    /**
     * This function checks if the given string is one of the predefined reserved properties,
     * for example EXCLUDE for exclude patterns or REACTIVITY for reactivity.
     * @param propertyName The string to check its name
     * @return true, if the property is a reserved property of BeldeTia false otherwise.
     */
    public static boolean isReservedProperty(String propertyName) {
        // Case-insensitive linear scan of Properties.BELDETIA_RESERVED_PROPERTIES that stops at
        // the first match.
        boolean reserved = false;
        int i = 0;
        while ((i < Properties.BELDETIA_RESERVED_PROPERTIES.length) && !reserved) {
            if (propertyName.equalsIgnoreCase(Properties.BELDETIA_RESERVED_PROPERTIES[i])) {
                reserved = true;
            } else {
                i++;
            }
        }
        return reserved;
    }

    /**
     * This functions checks if within the given property keys there are other than BeldeTia reserved properties.
     * If there are, the function gives true otherwise it gives false.
     * @param propKeys
     * @return True, if there are other than reserved properties in the array otherwise false
     */
    public static boolean hasCustomProperty(String[] propKeys) {
        // Returns true at the first key that is not reserved; an empty array gives false.
        for (int i = 0; i < propKeys.length; i++) {
            if (!isReservedProperty(propKeys[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reaction library to the given file and updates the current output file
     * according to the result.
     * @param oldOutput the output file to restore if saving is declined
     * @param fileToWrite the file to save the reactions into
     * @param format the format of the file
     */
    private void writeReactionFile(File oldOutput, File fileToWrite, String format) {
        // Writes first, then updates output and notifies listeners according to the result.
        int status = writeReactionFile(fileToWrite, format);
        handleWriteStatus(oldOutput, status);
    }

    /**
     * On failure, output is cleared and NO_FILE is reported. On success, the path of output is
     * reported. On veto, output is restored to oldOutput, since the caller may already have
     * pointed it at the new file.
     */
    private void handleWriteStatus(File oldOutput, int status) {
        if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE) {
            // Failure of writing the file (an exception is thrown)
            // firing an event to notify the frame of file change
            output = null;
            notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, NO_FILE);
        } else if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS) {
            // Successfully written to file
            notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, output.getAbsolutePath());
        } else if (status == PROPERTY_VALUE_WRITE_REACTION_FILE_VETO) {
            output = oldOutput;
        }
    }

    private int writeReactionFile(File fileToWrite, String format) {
        for (int i = 0; i < listModel.getSize(); i++) {
            // Checks every item before any file is opened, so a veto leaves the target untouched.
            // Only an explicit No vetoes; Yes or closing the dialog moves on to the next invalid
            // item. Example: if item 2 of 3 is not a reaction, the warning names reaction #2.
            if (RxnMolecule.getReaction(((ListableMolecule) listModel.getElementAt(i)).getMolecule()) == null) {
                int option = JOptionPane.showConfirmDialog(this,
                        "WARNING: Your reaction scheme is invalid at reaction #" + (i + 1) + ".\n"
                                + " Invalid reactions schemes can cause several problems until correction!\n"
                                + " Do you really want to save the library?", "Warning!", JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.NO_OPTION) {
                    return PROPERTY_VALUE_WRITE_REACTION_FILE_VETO;
                }
            }
        }
        try {
            // Writes items in list order with the given format; any exception shows an error
            // dialog and yields FAILURE.
            FileOutputStream ostream = new FileOutputStream(fileToWrite);
            beldetia.formats.MolExporter exporter = new beldetia.formats.MolExporter(ostream, format);

            for (int i = 0; i < listModel.getSize(); i++) {
                exporter.write(((ListableMolecule) listModel.getElementAt(i)).getMolecule());
            }
            // The exporter is closed before the stream it writes to.
            exporter.close();
            ostream.close();
            return PROPERTY_VALUE_WRITE_REACTION_FILE_SUCCESS;
        } catch (Exception e) {
            AlchemistError.showError("Error when writing file", e);
            return PROPERTY_VALUE_WRITE_REACTION_FILE_FAILURE;
        }

    }

    /**
     * Writes only the selected reaction. With nothing selected, the resulting exception is caught
     * and reported like a write error.
     */
    private void exportReactionFile(File fileToExport, String format) {
        try {
            FileOutputStream ostream = new FileOutputStream(fileToExport);
            beldetia.formats.MolExporter exporter = new beldetia.formats.MolExporter(ostream, format);

            exporter.write(((ListableMolecule) lstReactions.getSelectedValue()).getMolecule());

            exporter.close();
            ostream.close();
        } catch (Exception e) {
            AlchemistError.showError("Error when writing file", e);
        }
    }

    /**
     * This function takes the pointed file, reads in the molecules and adds them to the list of reactions.
     * @param fileToRead The file to parse
     * @param appendToList If true, the reactions will be appended to the currently loaded reactions, otherwise the editor will be cleared.
     */
    private void readReactionFile(File fileToRead, boolean appendToList) {
        // An empty file returns at once, without locking the UI or changing the list.
        if (fileToRead.length() == 0) {
            return;
        }
        MolImporter importer = null;

        try {
            // UI locking and the start of the progress timer are posted to the event thread,
            // because this method can run on a background thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    loading = true;
                    setEnabled(false);
                    setBottomTextVisible(true);
                    showProgressBar("Loading...");
                    loadProgressBarRefreshTimer.start();
                }
            });
            // First pass: counting records with skipRecord sets maxMolNum for the progress bar
            // before anything is parsed.
            maxMolNum = 0;
            importer = new MolImporter(fileToRead, "");
            while (importer.skipRecord()) {
                maxMolNum++;
            }
            // nothing to read
            if (maxMolNum == 0) {
                // Returning here still runs the finally block, so the UI locked above is unlocked.
                return;
            }
            // The list is cleared only after the file is known to hold records, and only when not
            // appending.
            if (!appendToList) {
                clearEditor();
            }

            // The first pass consumed the importer, so it is reopened to parse the molecules.
            currentMolNum = 0;
            importer.close();
            importer = new MolImporter(fileToRead, "");
            beldetia.struc.Molecule mol = importer.read();
            while (mol != null) {
                ListableMolecule item = new ListableMolecule(mol);
                listModel.addElement(item);

                // Merges each non-reserved key into properties, which stays sorted
                // case-insensitively and free of case-insensitive duplicates.
                for (int i = 0; i < mol.getPropertyCount(); i++) {
                    boolean exists = false;
                    boolean found = false;
                    int j = 0;
                    // Stops on an equal key (exists) or at the first larger key (found). Example:
                    // in [Author, Yield], "Solvent" stops at Yield and is inserted at 1, while
                    // "yield" counts as existing.
                    while ((j < properties.size()) && !exists && !found) {
                        if (properties.get(j).equalsIgnoreCase(mol.getPropertyKey(i))) {
                            exists = true;
                        } else if (properties.get(j).compareToIgnoreCase(mol.getPropertyKey(i)) > 0) {
                            found = true;
                        } else {
                            j++;
                        }
                    }
                    if (!exists && !isReservedProperty(mol.getPropertyKey(i))) {
                        properties.insertElementAt(mol.getPropertyKey(i), j);
                    }
                }
                mol = importer.read();
                currentMolNum++;
            }
            currentMolNum = 0;
            // The file's format is remembered so that a later Save writes in the same format.
            currentFormat = importer.getFormat();
            importer.close();
            // The property table receives the merged, sorted key list.
            getPnlProperties().setPropertyKeys(properties);
        } catch (IOException e) {
            // On a read error, the editor is cleared, so a partial load is not kept; the importer
            // is closed and the method returns.
            clearEditor();
            AlchemistError.showError("Error occured while opening file", e);
            if (importer != null) {
                try {
                    importer.close();
                } catch (IOException ex) {
                    importer = null;
                    AlchemistError.showError("Error occured while closing file. Resource can be locked");
                }
            }
            return;
        } finally {
            // Closes the importer again and ignores any error, then posts the unlock to the event
            // thread.
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (IOException e) {
                //do nothing if exception occurs when finally closing file
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    loading = false;
                    // Points lastSelected at the list's selection, so the next save writes into
                    // the item being shown.
                    lastSelected = lstReactions.getSelectedIndex();
                    loadProgressBarRefreshTimer.stop();
                    hideProgressBar();
                    setBottomTextVisible(false);
                    setEnabled(true);
                }
            });
        }

    }

    private void clearEditor() {
        // Empties every tab and the list; it relies on the sketch pane and testPane having been
        // built with the tabs.
        schemaSketch.setMol(new Molecule());
        listModel.removeAllElements();
        properties.clear();
        getPnlProperties().clearTable();
        ruleEditor.clearAll();
        exampleEditor.refreshInformations(null);
        getNameField().setText("");
        // Returns to the Scheme tab; its change listener saves first if the Properties tab is
        // left.
        getTbdpMain().setSelectedIndex(0);
        testPane.setText("");
    }

    /**
     * Save the edited molecule into its place in the list
     */
    protected void saveCurrentReactionToList() {
        if (!loading) {
            // Skipped entirely while loading. The sketch content is taken as a reaction when
            // possible, otherwise as the plain molecule, or as an empty reaction when the sketch
            // holds nothing.
            lastEdited = RxnMolecule.getReaction(schemaSketch.getMol());
            if (lastEdited == null) {
                lastEdited = (schemaSketch.getMol() == null) ? new RxnMolecule() : schemaSketch.getMol();
            }
            // With lastSelected at -1 nothing is written back; only lastSelected is updated at the
            // end.
            if (lastSelected != -1) {
                // Copies the property table's values onto the molecule, before the reserved rule
                // properties below are set.
                getPnlProperties().setReactionProperties(lastEdited);

                // An empty reactivity, exclude or selectivity is stored as null instead of an
                // empty string; the explanation and tolerance texts are stored trimmed as they
                // are.
                lastEdited.setProperty("REACTIVITY",
                        !ruleEditor.getReactivity().equalsIgnoreCase("") ? ruleEditor.getReactivity().trim() : null);
                lastEdited.setProperty("EXPLAIN_REACTIVITY", ruleEditor.getReactivityExplanation().trim());
                lastEdited.setProperty("EXCLUDE",
                        !ruleEditor.getExclude().equalsIgnoreCase("") ? ruleEditor.getExclude().trim() : null);

                lastEdited.setProperty("EXPLAIN_EXCLUDE", ruleEditor.getExcludeExplanation().trim());
                lastEdited.setProperty("SELECTIVITY",
                        !ruleEditor.getSelectivity().equalsIgnoreCase("") ? ruleEditor.getSelectivity().trim() : null);

                lastEdited.setProperty("EXPLAIN_SELECTIVITY", ruleEditor.getSelectivityExplanation().trim());
                lastEdited.setProperty("TOLERANCE", ruleEditor.getTolerance().trim());
                lastEdited.setProperty("EXPLAIN_TOLERANCE", ruleEditor.getToleranceExplanation().trim());
                // The name comes from the combo box item at lastSelected, which the name field and
                // combo editor keep up to date.
                lastEdited.setProperty("NAME", getCmbReactions().getItemAt(lastSelected).toString().trim());

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // separatedConfigBuilders is created with the standardization tab. When it is
                // unchecked, the single shared panel's configuration is written as
                // STANDARDIZATION.
                if (!separatedConfigBuilders.isSelected() && (configBuilderPanels != null)) {
                    StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
                    try {
                        writer.writeConfiguration(configBuilderPanels[0].getConfiguration());
                        outputStream.flush();
                    } catch (IOException e) {
                        AlchemistError.showError("Error when saving standardizer configuration", e);
                    }
                    lastEdited.setProperty("STANDARDIZATION", outputStream.toString());
                } else {
                    // The group array serves only as a check that the sketch holds a reaction;
                    // without one, or without panels, STANDARDIZATION keeps its previous value.
                    String[][] groupnameArray = getGroupnameArray();
                    if ((groupnameArray != null) && (configBuilderPanels != null) && (configBuilderPanels.length > 0)) {
                        List<ConfigElement> configItems = new ArrayList<ConfigElement>();
                        // Tags every element of panel i with the group reactant(i+1) and writes
                        // all panels into one configuration. Example: with two panels, the
                        // elements are tagged reactant1 and reactant2.
                        for (int i = 0; i < configBuilderPanels.length; i++) {
                            ConfigElement[] items = configBuilderPanels[i].getConfiguration();
                            for (int j = 0; j < items.length; j++) {
                                items[j].addGroup(REACTANT + String.valueOf(i + 1));
                                configItems.add(items[j]);
                            }
                        }
                        StandardizerConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
                        try {
                            writer.writeConfiguration(configItems.toArray(new ConfigElement[0]));
                            outputStream.flush();
                        } catch (IOException e) {
                            AlchemistError.showError("Error when merging and saving standardizer configuration", e);
                        }
                        lastEdited.setProperty("STANDARDIZATION", outputStream.toString());
                    }
                }
                // Examples are serialized together in the "mrv" format into the EXAMPLE property;
                // with none, EXAMPLE is set to null.
                Molecule[] exampleMolecules = exampleEditor.getMolecules();
                getPnlProperties().setExampleProperties(exampleMolecules);
                if (exampleMolecules.length != 0) {
                    ByteArrayOutputStream examples = new ByteArrayOutputStream();
                    try {
                        beldetia.formats.MolExporter exporter = new beldetia.formats.MolExporter(examples, "mrv");
                        for (int i = 0; i < exampleMolecules.length; i++) {
                            exporter.write(exampleMolecules[i]);
                        }
                        exporter.close();
                    } catch (Exception e) {
                        AlchemistError.showError(e);
                    }
                    lastEdited.setProperty("EXAMPLE", examples.toString());
                } else {
                    lastEdited.setProperty("EXAMPLE", null);
                }
                ((ListableMolecule) listModel.getElementAt(lastSelected)).setMolecule(lastEdited);
                // After the molecule replaces the one in the item at lastSelected, the combo box
                // is synced with the list's selection.
                cmbReactions.setSelectedIndex(lstReactions.getSelectedIndex());
            }
            // The item selected now becomes the target of the next save. This pairing with
            // refreshPanelInformations is what keeps edits with the right reaction.
            lastSelected = lstReactions.getSelectedIndex();
        }
    }

    private void refreshPanelInformations() {
        // Loads the selected item into the tabs, the reverse of saveCurrentReactionToList; it is
        // skipped while loading.
        if (!loading) {
            if (lstReactions.getSelectedIndex() != -1) {
                Molecule mol = ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule();
                schemaSketch.setMol(mol);
                ruleEditor.setExclude(mol.getProperty("EXCLUDE"));
                ruleEditor.setExcludeExplanation(mol.getProperty("EXPLAIN_EXCLUDE"));
                ruleEditor.setReactivity(mol.getProperty("REACTIVITY"));
                ruleEditor.setReactivityExplanation(mol.getProperty("EXPLAIN_REACTIVITY"));
                ruleEditor.setSelectivity(mol.getProperty("SELECTIVITY"));
                ruleEditor.setSelectivityExplanation(mol.getProperty("EXPLAIN_SELECTIVITY"));
                ruleEditor.setTolerance(mol.getProperty("TOLERANCE"));
                ruleEditor.setToleranceExplanation(mol.getProperty("EXPLAIN_TOLERANCE"));

                if (mol.getProperty("STANDARDIZATION") != null) {
                    // config builder panels are only recreated when there are not enough of them
                    RxnMolecule reaction = RxnMolecule.getReaction(mol);
                    // Panels are recreated only when there are fewer of them than the reaction has
                    // reactants; otherwise the existing panels are reused.
                    if (reaction != null) {
                        if (configBuilderPanels == null || configBuilderPanels.length < reaction.getReactantCount()) {
                            configBuilderPanels = new ConfigBuilderPanel[reaction.getReactantCount()];
                            try {
                                for (int i = 0; i < configBuilderPanels.length; i++) {
                                    configBuilderPanels[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
                                    configBuilderPanels[i].setIgnoreMissingLicense(true);
                                }
                            } catch (Exception e) {
                                AlchemistError.showError("Could not load standardization for reaction", e);
                            }
                        }
                        String standardization = mol.getProperty("STANDARDIZATION");
                        if (standardization == null) {
                            standardization = "";
                        }

                        // Each reactant's panel reads the same stored configuration, selecting its
                        // own group reactant(i+1). A new stream is made for each reader because
                        // reading consumes it.
                        for (int i = 0; i < reaction.getReactantCount(); i++) {
                            InputStream inputStream = new ByteArrayInputStream(standardization.getBytes());
                            AbstractConfigurationReader reader = new StandardizerConfigurationReader(
                                    new ConfigElementFactory(
                                            "/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml"),
                                    inputStream);
                            configBuilderPanels[i].readConfiguration(reader, new String[] { "",
                                    REACTANT + String.valueOf(i + 1) });
                        }
                    }
                } else {
                    // Without stored standardization, the panels are dropped, so getConfigPane
                    // creates fresh ones.
                    configBuilderPanels = null;
                }
                // The example editor is loaded first, because the property table is refreshed with
                // its example molecules.
                exampleEditor.refreshInformations(mol);
                getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
                refreshStandardizationPanel();
                if (getLstReactions().getSelectedValue() != null) {
                    // Setting the text fires the name field's listener, which writes the same
                    // trimmed name back to the item.
                    getNameField().setText(getLstReactions().getSelectedValue().toString());
                }
                // Clears old test results, since they belonged to the previously shown reaction.
                testPane.setText("");
            } else {
                // With no selection, the scheme, examples and property table are blanked and the
                // standardization tab is rebuilt.
                schemaSketch.setMol(new Molecule());
                exampleEditor.clearInformations();
                getPnlProperties().clearTable();
                refreshStandardizationPanel();
            }
        }
    }

    private JComboBox getCmbReactions() {
        if (cmbReactions == null) {
            cmbReactions = new JComboBox(listModel);
            cmbReactions.setAlignmentX(0.0f);
            cmbReactions.setPreferredSize(new Dimension(250, 20));
            // Mirrors the list listener. When indices differ, it syncs the list, saves the
            // previous reaction and loads the new one; once they match, the guard stops the two
            // listeners from bouncing.
            cmbReactions.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (lstReactions.getSelectedIndex() != cmbReactions.getSelectedIndex()
                                    && lstReactions.getModel().getSize() != 0) {

                                lstReactions.setSelectedIndex(cmbReactions.getSelectedIndex());
                                saveCurrentReactionToList();
                                refreshPanelInformations();
                            }
                        }
                    });
                }
            });
            // A double-click makes the combo box editable. Enter renames the selected item and the
            // name field; Escape keeps the old name and saves.
            cmbReactions.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                        cmbReactions.setEditable(false);
                        int selected = cmbReactions.getSelectedIndex();
                        ListableMolecule molecule = (ListableMolecule) listModel.getElementAt(selected);
                        String newName = (String) cmbReactions.getEditor().getItem();
                        molecule.setName(newName);
                        getNameField().setText(newName);
                        updateUI();
                    } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // Leaves edit mode without renaming, then stores the editor state and
                        // repaints.
                        cmbReactions.setEditable(false);
                        saveCurrentReactionToList();
                        updateUI();
                    }
                }
            });
            // Losing focus ends editing and saves, the same as Escape.
            cmbReactions.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent arg0) {
                    cmbReactions.setEditable(false);
                    saveCurrentReactionToList();
                    updateUI();
                }
            });
            cmbReactions.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    // Only a double click with the first mouse button switches the combo box into
                    // edit mode.
                    if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() > 1) {
                        cmbReactions.setEditable(true);
                    }
                }
            });
            cmbReactions.setRenderer(new NumberedComboBoxRenderer(cmbReactions.getRenderer(), cmbReactions));
        }
        return cmbReactions;
    }

    private JPanel getPnlCombo() {
        if (pnlCombo == null) {
            pnlCombo = new JPanel();
            pnlCombo.setLayout(new BorderLayout());
            pnlCombo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            pnlCombo.add(getCmbReactions(), java.awt.BorderLayout.WEST);
            pnlCombo.add(getPnlComboSwitch(), java.awt.BorderLayout.CENTER);
        }
        return pnlCombo;
    }

    private JPanel getPnlComboSwitch() {
        if (pnlComboSwitch == null) {
            lblInfo = new JLabel();
            lblInfo.setText("Select a reaction");
            lblInfo.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            pnlComboSwitch = new JPanel();
            pnlComboSwitch.setLayout(new BorderLayout());
            pnlComboSwitch.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            pnlComboSwitch.add(getJToggleButton(), java.awt.BorderLayout.WEST);
            pnlComboSwitch.add(lblInfo, java.awt.BorderLayout.CENTER);
        }
        return pnlComboSwitch;
    }

    private JToggleButton getJToggleButton() {
        if (jToggleButton == null) {
            jToggleButton = new JToggleButton();
            jToggleButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
            jToggleButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (jToggleButton.isSelected()) {
                        // Adds the list panel on the west side of this panel while the toggle is
                        // selected, and removes it when deselected; updateUI redoes the layout.
                        ReactionEditorPanel.this.add(getPnlList(), BorderLayout.WEST);
                        jToggleButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/up.gif"));
                    } else {
                        ReactionEditorPanel.this.remove(getPnlList());
                        jToggleButton.setIcon(AlchemistIconFactory.getIcon("/beldetia/alchemist/images/down.gif"));
                    }
                    // Hides the hint label and disables the combo box while the list is shown.
                    lblInfo.setVisible(!jToggleButton.isSelected());
                    cmbReactions.setEnabled(!jToggleButton.isSelected());
                    updateUI();
                }
            });
        }
        return jToggleButton;
    }

    private JTabbedPane getPnlRules() {
        if (pnlRules == null) {
            // The rule editor builds its own tabbed pane, which becomes the Rules tab.
            pnlRules = ruleEditor.getRuleEditor();
        }
        return pnlRules;
    }

    /* PageInterface methods */
    /**
     * Method to do before the page is opened
     * 
     */
    public void enterPage(AlchemistState state) {
        // Restores the last directory from the state, and applies it only when it is still an
        // existing directory.
        lastUsedDir = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);

        if ((lastUsedDir != null) && (fileChooser != null) && (new File(lastUsedDir).isDirectory())) {
            fileChooser.setCurrentDirectory(new File(lastUsedDir));
        }
    }

    /**
     * Method to do, after page is closed
     */
    public void leavePage(AlchemistState state) {
        try {
            // Errors while saving the sketch settings are ignored, so leaving the page is never
            // blocked.
            sketchUserSettings.save("Save");
        } catch (IOException e) {
        }

        // Stored persistently, even when null.
        state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, lastUsedDir);
    }

    /**
     * 
     * Opens a reaction library and read in the reactions
     * @param path The full name of the file
     */
    public void setReactionFile(String path) {
        // Reset first, so the selection changes caused by loading do not write the editor state
        // into an item.
        lastSelected = -1;
        if (!path.equalsIgnoreCase("")) {
            output = new File(path);
            // A non-empty path binds output and replaces the list with the file's reactions, on
            // the calling thread.
            readReactionFile(output, false);
        } else {
            setEnabled(false);
            // An empty path adds one placeholder named "empty reaction" at index 0, unbound to any
            // file. lastSelected 0 makes the next save write into it; the list is not cleared
            // here.
            lastSelected = 0;
            ListableMolecule molecule = new ListableMolecule(new Molecule());
            molecule.setName("empty reaction");
            listModel.addElement(molecule);
            loading = false;
            setEnabled(true);
            output = null;
            setSelectedReaction(0);
        }
        // Reports the path, or NO_FILE for an empty path, to the frame.
        notifier.firePropertyChange(PROPERTY_KEY_FILE_CHANGED, null, path.equals("") ? NO_FILE : path);
    }

    /**
     * Opens a reaction library and read in the reactions
     * @param path The full name of the file
     */
    public void setReactionFile(String path, final int selectedIndex) {
        setReactionFile(path);
        // Selects the requested index on the event thread. loading is raised only during
        // setSelectedIndex, so a save run synchronously by that call is skipped;
        // refreshPanelInformations then loads the chosen reaction.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                loading = true;
                lstReactions.setSelectedIndex(selectedIndex);
                loading = false;
                refreshPanelInformations();
            }
        });

    }

    /**
     * 
     * Selects a reaction at a given index from the library
     * @param index The index to select
     */
    public void setSelectedReaction(final int index) {
        // Same deferred pattern as setReactionFile(String, int): the selection is set with loading
        // raised, then the tabs are reloaded.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                loading = true;
                lstReactions.setSelectedIndex(index);
                loading = false;
                refreshPanelInformations();
            }
        });
    }

    /**
     * This method initializes northPanel 
     * 
     * @return javax.swing.JPanel	
     */
    private JPanel getNorthPanel() {
        // The toolbar sits above the reaction combo box.
        if (northPanel == null) {
            northPanel = new JPanel();
            northPanel.setLayout(new BorderLayout());
            northPanel.add(getPnlCombo(), BorderLayout.CENTER);
            northPanel.add(getMainToolBar(), BorderLayout.NORTH);
        }
        return northPanel;
    }

    /**
     * This method initializes mainToolBar	
     * 	
     * @return javax.swing.JToolBar.	
     */
    private JToolBar getMainToolBar() {
        // Toolbar order: library file actions, reaction actions, example actions, then property
        // actions, separated into groups.
        if (mainToolBar == null) {
            mainToolBar = new JToolBar();
            mainToolBar.setFloatable(false);
            mainToolBar.setRollover(true);
            mainToolBar.add(getNewLibraryToolButton());
            mainToolBar.add(getOpenFileToolButton());
            mainToolBar.add(getSaveFileToolButton());
            mainToolBar.add(getSaveFileAsToolButton());
            mainToolBar.addSeparator();
            mainToolBar.add(getAddReactionToolButton());
            mainToolBar.add(getRemoveReactionToolButton());
            mainToolBar.add(getImportReactionsToolButton());
            mainToolBar.add(getExportReactionToFileToolButton());
            mainToolBar.addSeparator();
            mainToolBar.add(getAddExampleToolButton());
            mainToolBar.add(getEditExampleToolButton());
            mainToolBar.add(getRemoveExampleToolButton());
            mainToolBar.add(getSetExampleGridSizeToolButton());
            mainToolBar.add(getApplyEditExampleToolButton());
            mainToolBar.add(getCancelEditExampleToolButton());
            mainToolBar.addSeparator();
            mainToolBar.add(getAddPropertyToolButton());
            mainToolBar.add(getRemovePropertyToolButton());
            mainToolBar.add(getSortLibraryToolButton());
        }
        return mainToolBar;
    }

    /**
     * This method uses the <code>ADD_REACTION_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for add reaction to library
     */
    private JButton getAddReactionToolButton() {
        if (addReactionToolButton == null) {
            // Each tool button is bound to its action, so enabling or disabling the action also
            // updates the button.
            addReactionToolButton = new JButton(ADD_REACTION_ACTION);
            addReactionToolButton.setToolTipText("Add New Reaction to Library");
            addReactionToolButton.setIcon(new ImageIcon(this.getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/addreaction.gif")));
        }
        return addReactionToolButton;
    }

    /**
     * This method uses the <code>REMOVE_REACTION_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for remove reaction from library
     */
    private JButton getRemoveReactionToolButton() {
        if (removeReactionToolButton == null) {
            removeReactionToolButton = new JButton(REMOVE_REACTION_ACTION);
            removeReactionToolButton.setToolTipText("Remove Reaction from Library");
            removeReactionToolButton.setIcon(new ImageIcon(this.getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/removereaction.gif")));
        }
        return removeReactionToolButton;
    }

    /**
     * This method uses the <code>OPEN_REACTION_FILE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for the open file action
     */
    private JButton getOpenFileToolButton() {
        if (openFileToolButton == null) {
            openFileToolButton = new JButton(OPEN_REACTION_FILE_ACTION);
            openFileToolButton.setToolTipText("Open Reaction Library");
            openFileToolButton.setIcon(new ImageIcon(this.getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/opendocument.gif")));
        }
        return openFileToolButton;
    }

    /**
     * This method uses the <code>SAVE_REACTION_FILE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for the save file action
     */
    private JButton getSaveFileToolButton() {
        if (saveFileToolButton == null) {
            saveFileToolButton = new JButton(SAVE_REACTION_FILE_ACTION);
            saveFileToolButton.setToolTipText("Save Current Library");
            saveFileToolButton.setIcon(new ImageIcon(this.getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/savedocument.gif")));
        }
        return saveFileToolButton;
    }

    /**
     * This method uses the <code>SAVE_REACTION_FILE_AS_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for the save file as action
     */
    private JButton getSaveFileAsToolButton() {
        if (saveFileAsToolButton == null) {
            saveFileAsToolButton = new JButton(SAVE_REACTION_FILE_AS_ACTION);
            saveFileAsToolButton.setToolTipText("Save Library As...");
            saveFileAsToolButton.setIcon(new ImageIcon(this.getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/savedocumentas.gif")));
        }
        return saveFileAsToolButton;
    }

    /**
     * This method uses the <code>IMPORT_REACTIONS_FROM_FILE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for import reactions from file action
     */
    private JButton getImportReactionsToolButton() {
        if (importReactionsToolButton == null) {
            importReactionsToolButton = new JButton(IMPORT_REACTIONS_FROM_FILE_ACTION);
            importReactionsToolButton.setToolTipText("Import Reactions from File...");
            importReactionsToolButton.setIcon(new ImageIcon(this.getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/importreaction.gif")));
        }
        return importReactionsToolButton;
    }

    /**
     * This method uses the <code>EXPORT_REACTIONS_TO_FILE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for export current reaction to file action
     */
    private JButton getExportReactionToFileToolButton() {
        if (exportReactionToFileToolButton == null) {
            exportReactionToFileToolButton = new JButton(EXPORT_REACTIONS_TO_FILE_ACTION);
            exportReactionToFileToolButton.setToolTipText("Export current reaction to File...");
            exportReactionToFileToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/exportreaction.gif")));
        }
        return exportReactionToFileToolButton;
    }

    /**
     * This method uses the <code>ADD_EXAMPLE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for add example action	
     */
    private JButton getAddExampleToolButton() {
        if (addExampleToolButton == null) {
            addExampleToolButton = new JButton(ADD_EXAMPLE_ACTION);
            addExampleToolButton.setToolTipText("Add new Example to current Reaction");
            addExampleToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/addexample.gif")));
        }
        return addExampleToolButton;
    }

    /**
     * This method uses the <code>APPLY_EDIT_EXAMPLE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for apply edit example action	
     */
    private JButton getApplyEditExampleToolButton() {
        if (applyEditExampleToolButton == null) {
            applyEditExampleToolButton = new JButton(APPLY_EDIT_EXAMPLE_ACTION);
            applyEditExampleToolButton.setToolTipText("Apply example editing");
            applyEditExampleToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/accept.gif")));
        }
        return applyEditExampleToolButton;
    }

    /**
     * This method uses the <code>CANCEL_EDIT_EXAMPLE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for cancel edit example button	
     */
    private JButton getCancelEditExampleToolButton() {
        if (cancelEditExampleToolButton == null) {
            cancelEditExampleToolButton = new JButton(CANCEL_EDIT_EXAMPLE_ACTION);
            cancelEditExampleToolButton.setToolTipText("Cancel example editing");
            cancelEditExampleToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/cancel.gif")));
        }
        return cancelEditExampleToolButton;
    }

    /**
     * This method uses the <code>EDIT_EXAMPLE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for edit example action	
     */
    private JButton getEditExampleToolButton() {
        if (editExampleToolButton == null) {
            editExampleToolButton = new JButton(EDIT_EXAMPLE_ACTION);
            editExampleToolButton.setToolTipText("Edit selected Example");
            editExampleToolButton.setIcon(new ImageIcon(getClass().getResource(
                "/beldetia/alchemist/images/toolbar/editexample.gif")));
        }
        return editExampleToolButton;
    }

    /**
     * This method uses the <code>REMOVE_EXAMPLE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for remove example	
     */
    private JButton getRemoveExampleToolButton() {
        if (removeExampleToolButton == null) {
            removeExampleToolButton = new JButton(REMOVE_EXAMPLE_ACTION);
            removeExampleToolButton.setToolTipText("Delete selected Example from current Reaction");
            removeExampleToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/removeexample.gif")));
        }
        return removeExampleToolButton;
    }

    /**
     * This method uses the <code>EXAMPLE_EDITOR_RESIZE_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for change example molecule grid size.
     */
    private JButton getSetExampleGridSizeToolButton() {
        if (exampleEditorResizeButton == null) {
            exampleEditorResizeButton = new JButton(EXAMPLE_EDITOR_RESIZE_ACTION);
            exampleEditorResizeButton.setToolTipText("Set up examples grid size");
            exampleEditorResizeButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/setgridsize.gif")));            
        }
        return exampleEditorResizeButton;
    }

    /**
     * This method uses the <code>NEW_REACTION_LIBRARY_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new <code>JButton</code> which functions as a tool buttons for create new library action	
     */
    private JButton getNewLibraryToolButton() {
        if (newLibraryToolButton == null) {
            newLibraryToolButton = new JButton(NEW_REACTION_LIBRARY_ACTION);
            newLibraryToolButton.setToolTipText("Create a new Reaction Library");
            newLibraryToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/newdocument.gif")));
        }
        return newLibraryToolButton;
    }

    /**
     * This method uses the <code>ADD_PROPERTY_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for add a property	
     */
    private JButton getAddPropertyToolButton() {
        if (addPropertyToolButton == null) {
            addPropertyToolButton = new JButton(ADD_PROPERTY_ACTION);
            addPropertyToolButton.setToolTipText("Add new Property");
            addPropertyToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/addproperty.gif")));
        }
        return addPropertyToolButton;
    }

    /**
     * This method uses the <code>REMOVE_PROPERTY_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for remove property	
     */
    private JButton getRemovePropertyToolButton() {
        if (removePropertyToolButton == null) {
            removePropertyToolButton = new JButton(REMOVE_PROPERTY_ACTION);
            removePropertyToolButton.setToolTipText("Remove selected Property");
            removePropertyToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/removeproperty.gif")));
        }
        return removePropertyToolButton;
    }

    /**
     * This method uses the <code>SORT_LIBRARY_ACTION<code> to create a tool button which can use this Action
     * 
     * @return a new JButton	which functions as a tool buttons for sort all reactions' properties
     */
    private JButton getSortLibraryToolButton() {
        if (sortLibraryToolButton == null) {
            sortLibraryToolButton = new JButton(SORT_LIBRARY_ACTION);
            sortLibraryToolButton.setToolTipText("Sort all reactions' properties as current's order");
            sortLibraryToolButton.setIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/toolbar/sortlibrary.gif")));
        }
        return sortLibraryToolButton;
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Property table selection changes only re-evaluate the toolbar.
        if (evt.getPropertyName().equals("ReactorPropertyEditorPanel_SelectionChanged")) {
            setToolBarButtonStates();
        } else if (evt.getPropertyName().equals("Alchemist_Enable") && (evt.getNewValue().equals(Boolean.TRUE))) {
            // The example editor finished editing: the panel is unlocked, the edit apply and
            // cancel actions are disabled, and the property table is refreshed with the current
            // examples.
            setEnabled(true);
            APPLY_EDIT_EXAMPLE_ACTION.setEnabled(false);
            CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(false);
            Molecule mol = ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule();
            getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
            tbdpMain.updateUI();
        } else if (evt.getPropertyName().equals("Alchemist_Enable") && (evt.getNewValue().equals(Boolean.FALSE))) {
            // The example editor started editing: the panel is locked, but disablePanel leaves the
            // edit apply and cancel actions alone, so they stay usable.
            setEnabled(false);
            APPLY_EDIT_EXAMPLE_ACTION.setEnabled(true);
            CANCEL_EDIT_EXAMPLE_ACTION.setEnabled(true);
            Molecule mol = ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule();
            getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
            tbdpMain.updateUI();
        } else if ((evt.getPropertyName().equals("ReactionExampleEditor_ExampleAdded"))
                || evt.getPropertyName().equals("ReactionExampleEditor_ExampleEdited")) {
            // New or changed examples are reflected in the property table of the selected
            // reaction.
            Molecule mol = ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule();
            getPnlProperties().refreshInformations(mol, exampleEditor.getMolecules());
        } else if (evt.getPropertyName().equalsIgnoreCase("selectedIndex")) {
            setToolBarButtonStates();
        }
        // Checked separately from the chain above for every event. The table's own Added, Removed
        // and OrderChanged events also refresh it.
        if (evt.getPropertyName().equals("Added") || evt.getPropertyName().equals("Removed")
                || evt.getPropertyName().equals("OrderChanged")) {
            getPnlProperties().refreshInformations(
                    ((ListableMolecule) lstReactions.getSelectedValue()).getMolecule(), exampleEditor.getMolecules());
        }
    }

    /**
     * This method initializes northSectionPanel 
     * 
     * @return javax.swing.JPanel	
     */
    private JPanel getNorthSectionPanel() {
        // Wraps the north panel, which holds the toolbar and combo box, in a BorderLayout
        // container placed at the top of the content panel.
        if (northSectionPanel == null) {
            northSectionPanel = new JPanel();
            northSectionPanel.setLayout(new BorderLayout());
            northSectionPanel.add(getNorthPanel(), BorderLayout.CENTER);
        }
        return northSectionPanel;
    }

    /**
     * Saves reaction in a new file
     */
    private void saveReactionFileAs() {
        if (fileChooser != null) {
            fileChooser.setDialogTitle("Save Reaction File As");
            fileChooser.clearChoosableFileFilters();
            fileChooser.addReactionLibrarySaveFileFilters();
            // Preselects the current file and remembers the chosen filter's format as
            // currentFormat.
            fileChooser.setSelectedFile(output);
            int rVal = fileChooser.showSaveDialog(ReactionEditorPanel.this);
            if (rVal == JFileChooser.APPROVE_OPTION) {
                currentFormat = ((MolFileFilter) fileChooser.getFileFilter()).getFormat();
                // Kept so that a decline or a veto can rebind the library to its previous file.
                File oldOutput = output; // restored if saving is declined
                output = fileChooser.getSelectedFile();
                String path = output.getAbsolutePath();
                lastUsedDir = fileChooser.getCurrentDirectory().getAbsolutePath();
                String extension = ((MolFileFilter) fileChooser.getFileFilter()).getExtension();
                if (!path.endsWith(extension)) {
                    path += "." + extension;
                    output = new File(path);
                }
                // An existing target needs confirmation; declining restores output without
                // writing.
                if (output.exists()) { // file already exists...
                    if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this,
                            "File exists. Do You want to Overwrite?", "Save Reaction File", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                        writeReactionFile(oldOutput, output, currentFormat);
                    } else {
                        output = oldOutput;
                    }
                } else {
                    // A new target is written directly; writeReactionFile then notifies listeners
                    // or restores output according to the result.
                    writeReactionFile(oldOutput, output, currentFormat);
                }
            }
        }

    }

    private void exportReactionToFile() {
        if (fileChooser != null) {
            fileChooser.clearChoosableFileFilters();
            fileChooser.addReactionLibrarySaveFileFilters();
            fileChooser.setDialogTitle("Export reaction to file");
            // Suggests the reaction's name as the file name, or "UnnamedReaction" when the name is
            // blank.
            String fname = getNameField().getText().trim();
            if (fname.equals("")) {
                fname = "UnnamedReaction"; // default file name for reactions without a name
            }
            // The suggested file goes into the parent directory of the chooser's previous
            // selection, or of the user's home path when there is none.
            File file = fileChooser.getSelectedFile();
            if (file == null) {
                file = new File(System.getProperty("user.home"));
            }
            fileChooser.setSelectedFile(new File(file.getParentFile().getAbsolutePath() + File.separatorChar + fname));

            int rVal = fileChooser.showSaveDialog(ReactionEditorPanel.this);
            if (rVal == JFileChooser.APPROVE_OPTION) {
                // Export also overwrites currentFormat, which saveReactionFile later uses.
                currentFormat = ((MolFileFilter) fileChooser.getFileFilter()).getFormat();
                // A local variable shadows the field, so exporting never rebinds the library's
                // output file.
                File output = fileChooser.getSelectedFile();
                String path = output.getAbsolutePath();
                String extension = ((MolFileFilter) fileChooser.getFileFilter()).getExtension();
                if (!path.endsWith(extension)) {
                    path += "." + extension;
                    output = new File(path);
                }
                if (output.exists()) { // file already exists...
                    if (JOptionPane.showConfirmDialog(ReactionEditorPanel.this,
                            "File exists. Do You want to overwrite?", "Export Reaction to File",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
                        exportReactionFile(output, currentFormat);
                    }
                } else {
                    exportReactionFile(output, currentFormat);
                }
            }
        }
    }

    /**
     * 
     * Saves the currently edited reaction in the current file
     */
    private void saveReactionFile() {
        if (output != null) { // there is a file already
            // Overwrites the bound file without asking, in currentFormat, on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    writeReactionFile(output, output, currentFormat);
                }
            });
        } else { //there is no file selected yet...
            // With no file bound, saving falls back to Save As.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    saveReactionFileAs();
                }
            });
        }
    }

    /**
     * This method initializes reactionStandardizationPanel 
     * 
     * @return javax.swing.JPanel	
     */
    private JPanel getReactionStandardizationPanel() {
        if (reactionStandardizationPanel == null) {
            reactionStandardizationPanel = new JPanel();
            reactionStandardizationPanel.setLayout(new BorderLayout());
            // Checked by default, meaning one configuration panel per reactant; toggling it
            // rebuilds the configuration pane.
            separatedConfigBuilders = new JCheckBox("Different standardization for reactants");
            separatedConfigBuilders.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    refreshStandardizationPanel();
                }
            });
            separatedConfigBuilders.setSelected(true);
            reactionStandardizationPanel.add(separatedConfigBuilders, BorderLayout.NORTH);
            // getConfigPane reads schemaSketch and separatedConfigBuilders, so it must run after
            // the Scheme tab and the checkbox exist.
            reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);

        }
        return reactionStandardizationPanel;
    }

    /**
     * Creates a new tabbed pane with the standardizer config builder panels of the current reaction.
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getConfigPane() {
        // Returns a new pane on every call. When the sketch holds no reaction, the pane is empty
        // and configBuilderPanels is left as it was.
        configPane = new JTabbedPane();
        RxnMolecule reaction = RxnMolecule.getReaction(schemaSketch.getMol());
        if (reaction == null) {
            return configPane;
        }
        try {
            ConfigBuilderPanel[] newBuilders;
            // In combined mode, one panel is used: the existing first panel, or a new one.
            if (!separatedConfigBuilders.isSelected()) {
                if ((configBuilderPanels != null) && (configBuilderPanels.length > 0) && (configBuilderPanels[0] != null)) {
                    newBuilders = new ConfigBuilderPanel[] { configBuilderPanels[0] };
                } else {
                    newBuilders = new ConfigBuilderPanel[] { ConfigBuilderPanelFactory.createStandardizerPanel() };
                }
            } else {
                // In separated mode, one panel per reactant, reusing existing panels by index.
                // Example: one existing panel and three reactants keeps panel 0 and creates two
                // new ones.
                newBuilders = new ConfigBuilderPanel[reaction.getReactantCount()];
                for (int i = 0; i < newBuilders.length; i++) {
                    if ((configBuilderPanels != null) && (i < configBuilderPanels.length)) {
                        if (configBuilderPanels[i] != null) {
                            newBuilders[i] = configBuilderPanels[i];
                        } else {
                            newBuilders[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
                        }
                    } else {
                        newBuilders[i] = ConfigBuilderPanelFactory.createStandardizerPanel();
                    }
                }
            }
            // The new panel array becomes current, and each panel gets a tab named reactant1,
            // reactant2 and so on.
            configBuilderPanels = newBuilders;
            for (int i = 0; i < configBuilderPanels.length; i++) {
                configPane.addTab(REACTANT + String.valueOf(i + 1), configBuilderPanels[i]);
            }
        } catch (Exception e) {
            AlchemistError.showError(e);
        }

        return configPane;
    }

    private void refreshStandardizationPanel() {
        // replaces the config pane with a newly created one
        reactionStandardizationPanel.remove(configPane);
        // getConfigPane replaces the configPane field, so the next refresh removes the pane added
        // here. The tabbed pane is repainted later on the event thread.
        reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);
        reactionStandardizationPanel.updateUI();
        // the tabbed pane is updated afterwards on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tbdpMain.updateUI();
            }
        });
    }

    /**
     * One single-name group per reactant. Example: two reactants give {{"reactant1"},
     * {"reactant2"}}. Returns null when the sketch holds no reaction.
     */
    private String[][] getGroupnameArray() {
        RxnMolecule reaction = RxnMolecule.getReaction(schemaSketch.getMol());
        if (reaction == null) {
            return (String[][]) null;
        }
        String[][] groupnameArray = new String[reaction.getReactantCount()][];
        for (int i = 0; i < groupnameArray.length; i++) {
            groupnameArray[i] = new String[] { REACTANT + String.valueOf(i + 1) };
        }
        return groupnameArray;
    }

    /**
     * Locks the controls and the library and example actions; in EMBEDDED_MODE also the host's
     * leave and apply actions. The edit apply and cancel actions are not touched.
     */
    private void disablePanel() {
        schemaSketch.setEnabled(false);
        getCmbReactions().setEnabled(false);
        getLstReactions().setEnabled(false);
        getJToggleButton().setEnabled(false);
        getTbdpMain().setEnabled(false);
        getNameField().setEnabled(false);
        ADD_EXAMPLE_ACTION.setEnabled(false);
        ADD_PROPERTY_ACTION.setEnabled(false);
        ADD_REACTION_ACTION.setEnabled(false);
        EDIT_EXAMPLE_ACTION.setEnabled(false);
        EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(false);
        IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(false);
        SAVE_REACTION_FILE_ACTION.setEnabled(false);
        SAVE_REACTION_FILE_AS_ACTION.setEnabled(false);
        REMOVE_EXAMPLE_ACTION.setEnabled(false);
        REMOVE_PROPERTY_ACTION.setEnabled(false);
        REMOVE_REACTION_ACTION.setEnabled(false);
        NEW_REACTION_LIBRARY_ACTION.setEnabled(false);
        OPEN_REACTION_FILE_ACTION.setEnabled(false);
        if (mode == EMBEDDED_MODE) {
            leaveAction.setEnabled(false);
            APPLY_ACTION.setEnabled(false);
        }
    }

    /**
     * Re-enables the controls. The example edit and remove actions are not enabled outright;
     * setToolBarButtonStates derives them from the selected tab and selection.
     */
    private void enablePanel() {
        schemaSketch.setEnabled(true);
        getCmbReactions().setEnabled(true);
        getLstReactions().setEnabled(true);
        getJToggleButton().setEnabled(true);
        getTbdpMain().setEnabled(true);
        getNameField().setEnabled(true);
        ADD_PROPERTY_ACTION.setEnabled(true);
        ADD_REACTION_ACTION.setEnabled(true);
        EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(true);
        IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(true);
        SAVE_REACTION_FILE_ACTION.setEnabled(true);
        SAVE_REACTION_FILE_AS_ACTION.setEnabled(true);
        REMOVE_REACTION_ACTION.setEnabled(true);
        NEW_REACTION_LIBRARY_ACTION.setEnabled(true);
        OPEN_REACTION_FILE_ACTION.setEnabled(true);
        setToolBarButtonStates();
        if (mode == EMBEDDED_MODE) {
            leaveAction.setEnabled(true);
            APPLY_ACTION.setEnabled(true);
        }
    }

    public void clear() {
        // Resets the tab history, so the next tab change does not treat the Properties tab as
        // being left.
        lastTabIndex = -1;
        clearEditor();
    }

    public void refresh() {
        // Reloads the tabs from the selected item on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshPanelInformations();
            }
        });
    }

    public void setEnabled(boolean enabled) {
        // Cascades to enablePanel or disablePanel, which use the sketch, combo box, list and
        // toolbar actions, so these must exist before the first call.
        super.setEnabled(enabled);
        if (enabled) {
            enablePanel();
        } else {
            disablePanel();
        }
    }

    /**
     * This method initializes contentPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(getTbdpMain(), BorderLayout.CENTER);
            contentPanel.add(getNorthSectionPanel(), BorderLayout.NORTH);

            if (mode == EMBEDDED_MODE) {
                contentPanel.add(getPnlButtonHolder(), BorderLayout.SOUTH);
            } else {
                // Runs after the tabs and the north section are built, because setReactionFile's
                // setEnabled calls reach all of them; it also fires NO_FILE to listeners already
                // registered.
                setReactionFile("", 0); // to initialize variables
            }

        }
        return contentPanel;
    }

    /**
     * Sorts the reaction list considering reaction names.
     * 
     * @param descending sorts in descending order if true. Sorts in ascending order if false.
     */
    private void sortReactionList(boolean descending) {
        // Copies the model into an array and sorts it by the NAME property, which
        // saveCurrentReactionToList copies from the displayed name; a missing NAME counts as "".
        List<ListableMolecule> itemList = new ArrayList<ListableMolecule>(listModel.getSize());
        for (int i = 0; i < listModel.getSize(); i++) {
            itemList.add((ListableMolecule) listModel.getElementAt(i));
        }
        ListableMolecule[] items = itemList.toArray(new ListableMolecule[0]);
        Arrays.sort(items, new Comparator<ListableMolecule>() {
            public int compare(ListableMolecule o1, ListableMolecule o2) {
                String name1 = null;
                String name2 = null;
                if (o1 != null) {
                    name1 = o1.getMolecule().getProperty("NAME");
                    if (name1 == null) {
                        name1 = "";
                    }
                }
                if (o2 != null) {
                    name2 = o2.getMolecule().getProperty("NAME");
                    if (name2 == null) {
                        name2 = "";
                    }
                }
                // Case-sensitive String.compareTo, negated for descending. Example: "b", "A", "a"
                // ascending gives "A", "a", "b". Arrays.sort on objects is stable, so equal names
                // keep their order.
                int c = name1.compareTo(name2);
                if (descending) {
                    c *= -1;
                }
                return c;
            }
        });
        // lastSelected must be a valid index here. The element it points at is found again after
        // sorting, so the edited reaction stays selected.
        Object selectedElement = listModel.getElementAt(lastSelected);
        listModel.removeAllElements();
        for (int i = 0; i < items.length; i++) {
            listModel.addElement(items[i]);
            if (items[i].equals(selectedElement)) {
                lastSelected = i;
            }
        }
        // Reselecting fires the list listener, which syncs the combo box to the reaction's new
        // position.
        getLstReactions().setSelectedIndex(lastSelected);
    }

    /**
     * Returns the <code>AlchemistTableSizeConfigurerComponent</code> which is part
     * of the popup menu which is shown by the resize action.
     * @return the <code>AlchemistTableSizeConfigurerComponent</code> instance of this class.
     */
    private AlchemistTableSizeConfigurerComponent getTableSizeConfigurer() {
        if (tableSizeConfigurer == null) {
            // Applies the chosen counts only while the popup is open, hides it, and changes the
            // example grid only where a count differs.
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (configurerPopupMenu != null && configurerPopupMenu.isVisible()) {
                        configurerPopupMenu.setVisible(false);
                        if (exampleEditor.moleculeEditor.getColCount() != tableSizeConfigurer.getCurrentColCount()) {
                            exampleEditor.moleculeEditor.setColCount(tableSizeConfigurer.getCurrentColCount());
                        }
                        if (exampleEditor.moleculeEditor.getRowCount() != tableSizeConfigurer.getCurrentRowCount()) {
                            exampleEditor.moleculeEditor.setRowCount(tableSizeConfigurer.getCurrentRowCount());
                        }
                    }
                }
            };
            // Created with the example grid's current counts and its maximum row and column counts
            // as limits.
            tableSizeConfigurer = new AlchemistTableSizeConfigurerComponent(listener,
                    exampleEditor.moleculeEditor.getRowCount(), exampleEditor.moleculeEditor.getColCount(),
                    exampleEditor.moleculeEditor.getMaxRowCount(), exampleEditor.moleculeEditor.getMaxColCount());
        }
        return tableSizeConfigurer;
    }

    private JPopupMenu getConfigurerPopupMenu() {
        if (configurerPopupMenu == null) {
            configurerPopupMenu = new JPopupMenu();
            configurerPopupMenu.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            configurerPopupMenu.add(getTableSizeConfigurer());
        }
        return configurerPopupMenu;
    }

    protected void setGridSize(ActionEvent e) {
        // Syncs the configurer with the grid's current counts, then shows the popup just below the
        // pressed button, at y equal to the button's height.
        Rectangle bounds = ((JComponent) e.getSource()).getBounds();
        getTableSizeConfigurer().setCurrentColCount(exampleEditor.moleculeEditor.getColCount());
        getTableSizeConfigurer().setCurrentRowCount(exampleEditor.moleculeEditor.getRowCount());
        getConfigurerPopupMenu().show(((JComponent) e.getSource()), 0, bounds.height);
    }
}
