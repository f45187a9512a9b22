/*
 * Builds a settings page where the user picks one of four operation modes and one of three report
 * modes, and checks that the report settings are usable. Each radio button fires a property change
 * on the page's notifier, then calls updateLayout, which shows only the report file input or the
 * report field input that fits the chosen report mode. enterPage copies the input file list from
 * the shared state, so that both the notifier listener and isCorrect can reject a report file that
 * is also an input. leavePage turns the selected buttons into flags, a path, a field name and a
 * readable operation-mode text on the state.
 */
package beldetia.alchemist.structurechecker;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.FileFilterFactory;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistState;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel specifies the StructureChecker behaviour and logging settings.
 */
public class StructureCheckerOptionsPanel extends AlchemistPage {

    /**
     * Key used both on the notifier and on the state for the report file path; the file text box
     * is built with this key, and the notifier listener reacts to it.
     */
    public static final String PROPERTY_KEY_LOG_FILE_PATH = "LogFilePath";

    /**
     * Key for the report field name; the field text box fires it on every edit, and leavePage
     * stores the trimmed name under it.
     */
    public static final String PROPERTY_KEY_LOG_FIELD_NAME = "LogFieldName";

    /**
     * Set in leavePage to true when Manual or Check is selected.
     */
    public static final String PROPERTY_KEY_IGNORE_FIXERS = "IgnoreFixers";

    /**
     * Set in leavePage to true when Manual or Fix is selected.
     */
    public static final String PROPERTY_KEY_ASK_ON_PROBLEM = "AskOnProblem";

    /**
     * Fired by the four operation radio buttons, each with one of the four values declared below
     * as the new value.
     */
    public static final String PROPERTY_KEY_FIX_MODE = "FixMode";

    public static final String PROPERTY_VALUE_FIX_AND_ASK = "FixAndAsk";

    public static final String PROPERTY_VALUE_AUTOMATIC = "Automatic";

    public static final String PROPERTY_VALUE_MANUAL = "Manual";

    public static final String PROPERTY_VALUE_CHECK = "Check";

    /**
     * Fired by the three report radio buttons with NoLog, FileLog or FieldLog as the new value.
     */
    public static final String PROPERTY_KEY_LOG_MODE = "LogMode";

    public static final String PROPERTY_VALUE_NOLOG = "NoLog";

    public static final String PROPERTY_VALUE_FILELOG = "FileLog";

    public static final String PROPERTY_VALUE_FIELDLOG = "FieldLog";

    /**
     * Key under which leavePage stores a readable description of the chosen operation mode, not
     * one of the value constants.
     */
    public static final String PROPERTY_KEY_OPERATION_MODE = "OperationMode";

    /**
     * Title and text of the warning that the notifier listener shows when the report path equals
     * an input path.
     */
    private static final String LOG_MATCHES_INPUT_TITLE = "Invalid report file";

    private static final String LOG_MATCHES_INPUT_MESSAGE = "Input and report can not be the same file.";

    private static final long serialVersionUID = 3300922543943456586L;

    /** The main panel */
    private JPanel mainPanel = null;

    /** File chooser */
    private AlchemistFileChooser saveLogDialog = null;

    /** Log file label */
    private JLabel logFileLabel = null;

    /** Log field text label */
    private JLabel logFieldLabel = null;

    /** Log Text box */
    private AlchemistFileTextBox logFileText = null;

    /** Log field text box */
    private JTextField logFieldText = null;

    /** Fix And Ask on problem radiobutton */
    private JRadioButton fixAndAskRadio = null;

    /** Radio button for always ask */
    private JRadioButton alwaysAskRadio = null;

    /** Radio button for never ask configuration */
    private JRadioButton neverAskRadio = null;

    /** Radio button for checkonly configuration */
    private JRadioButton checkOnlyRadio = null;

    /** No log radio button */
    private JRadioButton noLogRadio = null;

    /** Field log radio button */
    private JRadioButton fieldLogRadio = null;

    /** File log radio button */
    private JRadioButton fileLogRadio = null;

    /** FixAndAsk config. panel */
    private JPanel fixAndAskConfigPanel = null;

    /** Always ask config. panel */
    private JPanel alwaysAskConfigPanel = null;

    /** Never ask config. panel */
    private JPanel neverAskConfigPanel = null;

    /** Check only config. panel */
    private JPanel checkOnlyConfigPanel = null;

    /** No log panel */
    private JPanel noLogConfigPanel = null;

    /** Field log panel */
    private JPanel fieldLogConfigPanel = null;

    /** File log panel */
    private JPanel fileLogConfigPanel = null;

    /**
     * Input file list copied from the state in enterPage. It stays null until then, and
     * isLogMatchesInput treats null as "no clash". Each element is turned into a File through
     * toString.
     */
    private Object[] inputFiles = null;

    /**
     * The whole component tree is built here, so the getters below find their fields already set
     * after construction.
     */
    public StructureCheckerOptionsPanel() {
        initialize();
    }

    /**
     * This method initializes this panel.
     */
    private void initialize() {
        // The chooser must exist before getMainPanel runs, because getLogFileText hands
        // saveLogDialog to the file text box when the box is created. If chooser setup throws,
        // saveLogDialog stays null and the text box gets null.
        try {
            saveLogDialog = new AlchemistFileChooser(false);
            saveLogDialog.addFileFilters(new FileFilter[] {
                    FileFilterFactory.createFileFilter("Report file", new String[] { "txt" }) });
            saveLogDialog.setDialogTitle("Save report");
        } catch (Exception e) {
            // do not set file chooser when exception exists
        }

        setLayout(new BorderLayout());
        add(getMainPanel(), BorderLayout.CENTER);
        
        // Warns as soon as a report path is announced that equals one of the input files. The
        // event name is matched case-insensitively. This warning does not block anything;
        // isCorrect is what rejects the clash.
        getNotifier().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (PROPERTY_KEY_LOG_FILE_PATH.equalsIgnoreCase(evt.getPropertyName()) && isLogMatchesInput()) {
                    JOptionPane.showMessageDialog(StructureCheckerOptionsPanel.this, LOG_MATCHES_INPUT_MESSAGE,
                            LOG_MATCHES_INPUT_TITLE, JOptionPane.WARNING_MESSAGE);
                }
            }
        });
    }

    /**
     * Returns true when the report path names the same File as any input, as judged by
     * File.equals, which compares path names without resolving them. For example, "out/a.txt" and
     * "./out/a.txt" do not match. With no input list the result is false.
     */
    private boolean isLogMatchesInput() {
        if (inputFiles != null) {
            File output = new File(getLogFileText().getFilePath());
            for (int i = 0; i < inputFiles.length; i++) {
                File input = new File(inputFiles[i].toString());
                if (output.equals(input)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates main panel and adds the child panels. */
    private JPanel getMainPanel() {

        // Built once. Later calls, including the one in updateLayout, return the cached panel,
        // which avoids recursion while the panel is being created.
        if (mainPanel == null) {
            final CellConstraints cc = new CellConstraints();

            // The two button groups keep the four operation buttons and the three report buttons
            // mutually exclusive, independent of each other.
            final ButtonGroup behaviour = new ButtonGroup();
            behaviour.add(getAlwaysAskRadio());
            behaviour.add(getFixAndAskRadio());
            behaviour.add(getNeverAskRadio());
            behaviour.add(getCheckOnlyRadio());

            final ButtonGroup log = new ButtonGroup();
            log.add(getNoLogRadio());
            log.add(getFileLogRadio());
            log.add(getFieldLogRadio());

            // Content sits in columns 2 and 3 between 4dlu margins. Section headers are on rows 2
            // and 12, with a 16dlu gap in row 11. Option panels are on even rows and span both
            // columns through xyw(.., 2).
            mainPanel = new JPanel(new FormLayout(
                    "4dlu, pref, fill:min:grow, 4dlu",
                    "4dlu, min, 2dlu, fill:pref, 2dlu, fill:pref, 2dlu, fill:pref, 2dlu, fill:pref, 16dlu, min, 4dlu, fill:pref, 2dlu, fill:pref, 2dlu, fill:pref, 4dlu"));

            mainPanel.add(new JLabel("Operation Mode"), cc.xy(2, 2));
            mainPanel.add(new JSeparator(), cc.xy(3, 2));
            mainPanel.add(getCheckOnlyConfigPanel(), cc.xyw(2, 4, 2));
            mainPanel.add(getAlwaysAskConfigPanel(), cc.xyw(2, 6, 2));
            mainPanel.add(getNeverAskConfigPanel(), cc.xyw(2, 8, 2));
            mainPanel.add(getFixAndAskConfigPanel(), cc.xyw(2, 10, 2));
            mainPanel.add(new JLabel("Report Options"), cc.xy(2, 12));
            mainPanel.add(new JSeparator(), cc.xy(3, 12));
            mainPanel.add(getNoLogConfigPanel(), cc.xyw(2, 14, 2));
            mainPanel.add(getFileLogConfigPanel(), cc.xyw(2, 16, 2));
            mainPanel.add(getFieldLogConfigPanel(), cc.xyw(2, 18, 2));

            // setSelected does not fire the buttons' actions, so no mode events are sent for these
            // defaults, and updateLayout has to be called directly to hide the report inputs.
            getCheckOnlyRadio().setSelected(true);
            getNoLogRadio().setSelected(true);
            updateLayout();
        }

        return mainPanel;
    }

    /** Creates radio button. */
    private JRadioButton getFixAndAskRadio() {
        if (fixAndAskRadio == null) {
            // Each operation button sends "" as the old value, so listeners can rely only on the
            // new value. This button sends FixAndAsk.
            fixAndAskRadio = new JRadioButton(new AbstractAction(
                    "<html><b>Fix</b><br>Solve problems with the " +
                    "fixer configured for each checker. Users are prompted " +
                    "to resolve any unfixable or conflicting problems.</html>"
                    ) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                        getNotifier().firePropertyChange(PROPERTY_KEY_FIX_MODE, "", PROPERTY_VALUE_FIX_AND_ASK);
                        updateLayout();
                }

            });
            fixAndAskRadio.setFocusPainted(false);
            fixAndAskRadio.setOpaque(false);
        }

        return fixAndAskRadio;
    }

    /** Creates radio button. */
    private JRadioButton getAlwaysAskRadio() {
        if (alwaysAskRadio == null) {
            // This button, held in alwaysAskRadio, sends the Manual value. leavePage maps it to
            // ignoring fixers and asking on problems.
            alwaysAskRadio = new JRadioButton(new AbstractAction(
                    "<html><b>Manual</b><br>Ignores all configured " +
                    "fixers. Users are always prompted to resolve any " +
                    "issues detected.</html>"
                    ) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_FIX_MODE, "", PROPERTY_VALUE_MANUAL);
                    updateLayout();
                }

            });
            alwaysAskRadio.setFocusPainted(false);
            alwaysAskRadio.setOpaque(false);
        }

        return alwaysAskRadio;
    }

    /** Creates radio button. */
    private JRadioButton getCheckOnlyRadio() {
        if (checkOnlyRadio == null) {
            // Check is the initial selection. It sends the Check value, and leavePage maps it to
            // ignoring fixers without asking.
            checkOnlyRadio = new JRadioButton(new AbstractAction(
                    "<html><b>Check</b><br>Validates the structures without " +
                    "fixing the detected issues.</html>") {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_FIX_MODE, "", PROPERTY_VALUE_CHECK);
                    updateLayout();
                }

            });
            checkOnlyRadio.setFocusPainted(false);
            checkOnlyRadio.setOpaque(false);
        }

        return checkOnlyRadio;
    }

    /** Creates radio button. */
    private JRadioButton getNeverAskRadio() {
        if (neverAskRadio == null) {
            // This button, held in neverAskRadio, sends the Automatic value. leavePage maps it to
            // using fixers and never asking.
            neverAskRadio = new JRadioButton(new AbstractAction(
                    "<html><b>Automatic</b><br>Fixes the structures with the " +
                    "selected fixers if possible. Users are never prompted.</html>"
                    ) {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_FIX_MODE, "", PROPERTY_VALUE_AUTOMATIC);
                    updateLayout();
                }

            });
            neverAskRadio.setFocusPainted(false);
            neverAskRadio.setOpaque(false);
        }

        return neverAskRadio;
    }

    /** Creates radio button. */
    private JRadioButton getNoLogRadio() {
        if (noLogRadio == null) {
            // No Report is the initial report mode. updateLayout then hides both the file input
            // and the field input.
            noLogRadio = new JRadioButton(new AbstractAction("<html><b>No Report</b><br>No report is created.</html>") {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_LOG_MODE, "", PROPERTY_VALUE_NOLOG);
                    updateLayout();
                }
            });
            noLogRadio.setFocusPainted(false);
            noLogRadio.setOpaque(false);
        }

        return noLogRadio;
    }

    /** Creates radio button. */
    private JRadioButton getFileLogRadio() {
        if (fileLogRadio == null) {
            // Selecting File Report shows the report file label and text box, and makes isCorrect
            // check the path.
            fileLogRadio = new JRadioButton(new AbstractAction(
                    "<html><b>File Report</b><br>Report is saved to a text file.</html>") {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_LOG_MODE, "", PROPERTY_VALUE_FILELOG);
                    updateLayout();
                }
            });
            fileLogRadio.setFocusPainted(false);
            fileLogRadio.setOpaque(false);
        }

        return fileLogRadio;
    }

    /** Creates radio button. */
    private JRadioButton getFieldLogRadio() {
        if (fieldLogRadio == null) {
            // Selecting Output Report shows the field name label and text box, and makes isCorrect
            // require a non-blank name.
            fieldLogRadio = new JRadioButton(new AbstractAction(
                    "<html><b>Output Report</b><br>Report is saved to the " +
                    "output as property field. Note: Not all file format supports this option.</html>") {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_LOG_MODE, "", PROPERTY_VALUE_FIELDLOG);
                    updateLayout();
                }
            });
            fieldLogRadio.setFocusPainted(false);
            fieldLogRadio.setOpaque(false);
        }

        return fieldLogRadio;
    }

    /** Creates config panel */
    private JPanel getFixAndAskConfigPanel() {
        // Each simple option panel only wraps its radio button in a BorderLayout, so it fills its
        // row in the main form.
        if (fixAndAskConfigPanel == null) {
            fixAndAskConfigPanel = new JPanel(new BorderLayout());
            fixAndAskConfigPanel.add(getFixAndAskRadio(), BorderLayout.CENTER);
        }
        return fixAndAskConfigPanel;
    }

    /** Creates config panel */
    private JPanel getAlwaysAskConfigPanel() {
        if (alwaysAskConfigPanel == null) {
            alwaysAskConfigPanel = new JPanel(new BorderLayout());
            alwaysAskConfigPanel.add(getAlwaysAskRadio(), BorderLayout.CENTER);
        }
        return alwaysAskConfigPanel;
    }

    /** Creates config panel */
    private JPanel getNeverAskConfigPanel() {
        if (neverAskConfigPanel == null) {
            neverAskConfigPanel = new JPanel(new BorderLayout());
            neverAskConfigPanel.add(getNeverAskRadio(), BorderLayout.CENTER);
        }
        return neverAskConfigPanel;
    }

    /** Creates config panel */
    private JPanel getCheckOnlyConfigPanel() {
        if (checkOnlyConfigPanel == null) {
            checkOnlyConfigPanel = new JPanel(new BorderLayout());
            checkOnlyConfigPanel.add(getCheckOnlyRadio(), BorderLayout.CENTER);
        }
        return checkOnlyConfigPanel;
    }

    /** Creates config panel */
    private JPanel getNoLogConfigPanel() {
        if (noLogConfigPanel == null) {
            noLogConfigPanel = new JPanel(new BorderLayout());
            noLogConfigPanel.add(getNoLogRadio(), BorderLayout.CENTER);
        }
        return noLogConfigPanel;
    }

    /** Creates config panel */
    private JPanel getFileLogConfigPanel() {
        if (fileLogConfigPanel == null) {
            final CellConstraints cc = new CellConstraints();
            // The radio button spans all three columns in row 1. The label and the input share row
            // 5, with a 2dlu gap in column 2, and the input takes the growing column.
            fileLogConfigPanel = new JPanel(
                    new FormLayout(
                            "min, 2dlu, fill:min:grow",
                            "fill:pref, 4dlu, fill:pref, 2dlu, fill:pref:grow"));
            fileLogConfigPanel.add(getFileLogRadio(), cc.xyw(1, 1, 3));
            fileLogConfigPanel.add(getLogFileLabel(), cc.xy(1, 5));
            fileLogConfigPanel.add(getLogFileText(), cc.xy(3, 5));
        }
        return fileLogConfigPanel;
    }

    /** Creates config panel */
    private JPanel getFieldLogConfigPanel() {
        if (fieldLogConfigPanel == null) {
            final CellConstraints cc = new CellConstraints();
            // Same grid as the file report panel, so the field name label and box line up with the
            // file label and box.
            fieldLogConfigPanel = new JPanel(
                    new FormLayout(
                            "min, 2dlu, fill:min:grow",
                            "fill:pref, 4dlu, fill:pref, 2dlu, fill:pref:grow"));
            fieldLogConfigPanel.add(getFieldLogRadio(), cc.xyw(1, 1, 3));
            fieldLogConfigPanel.add(getLogFieldLabel(), cc.xy(1, 5));
            fieldLogConfigPanel.add(getLogFieldText(), cc.xy(3, 5));
        }
        return fieldLogConfigPanel;
    }    
    
    /** Updates the layout. */
    private void updateLayout() {
        // Exactly one pair of label and input is visible for file or field mode, and none for no
        // report. If no report button is selected, visibility is left as it was.
        if (getNoLogRadio().isSelected()) {
            getLogFieldLabel().setVisible(false);
            getLogFieldText().setVisible(false);
            getLogFileLabel().setVisible(false);
            getLogFileText().setVisible(false);
        } else if (getFileLogRadio().isSelected()) {
            getLogFieldLabel().setVisible(false);
            getLogFieldText().setVisible(false);
            getLogFileLabel().setVisible(true);
            getLogFileText().setVisible(true);
        } else if (getFieldLogRadio().isSelected()) {
            getLogFieldLabel().setVisible(true);
            getLogFieldText().setVisible(true);
            getLogFileLabel().setVisible(false);
            getLogFileText().setVisible(false);
        } 

        // Revalidate so the form lays itself out again after the visibility changes.
        getMainPanel().revalidate();
    }

    /** Creates the report field name label. */
    private JLabel getLogFieldLabel() {
        if (logFieldLabel == null) {
            logFieldLabel = new JLabel("Report field name");
            logFieldLabel.setOpaque(false);
        }
        return logFieldLabel;
    }

    /** Creates the report file label. */
    private JLabel getLogFileLabel() {
        if (logFileLabel == null) {
            logFileLabel = new JLabel("Report file");
            logFileLabel.setOpaque(false);
        }
        return logFileLabel;
    }

    /**
     * Built with the notifier, an empty initial path, the possibly null chooser and
     * PROPERTY_KEY_LOG_FILE_PATH, which ties its output to the listener registered in initialize.
     */
    private AlchemistFileTextBox getLogFileText() {
        if (logFileText == null) {
            logFileText = new AlchemistFileTextBox(
                    1, saveLogDialog, getNotifier(), "",
                    false, PROPERTY_KEY_LOG_FILE_PATH);
            logFileText.setOpaque(false);
            logFileText.setBorder(null);
        }
        return logFileText;
    }

    /** Creates a text box. */
    private JTextField getLogFieldText() {
        if (logFieldText == null) {
            // The default name is set before the listener is attached, so it does not fire an
            // event; leavePage still reads it from the box.
            logFieldText = new JTextField("StructureChecker Result");
            // Every insert, removal or attribute change fires LOG_FIELD_NAME with the full,
            // untrimmed text and a null old value.
            logFieldText.getDocument().addDocumentListener(new DocumentListener() {
                private void handleChanges(final DocumentEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_LOG_FIELD_NAME, null, logFieldText.getText());
                }

                @Override
                public void removeUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void changedUpdate(final DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return logFieldText;
    }
    
    @Override
    public void enterPage(final AlchemistState state) {
        // The state value must be an Object[] or null, because the cast throws ClassCastException
        // for any other type. A null value turns off the input-clash check.
        inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
    }

    @Override
    public boolean isCorrect() {
        // No report mode always passes. For example, in field mode a name of "   " trims to length
        // 0, so the page reports false.
        boolean logOk = true;
        if (getFileLogRadio().isSelected()) {
            // In file mode the path must be non-null, not blank after trimming and not equal to
            // any input file.
            logOk = (getLogFileText().getFilePath() != null)
                    && (getLogFileText().getFilePath().trim().length() > 0) && !isLogMatchesInput();
        } else if (getFieldLogRadio().isSelected()) {
            logOk = (getLogFieldText().getText().trim().length() > 0);
        }

        return logOk;
    }

    @Override
    public void leavePage(final AlchemistState state) {
        // Together with the next setting this gives Manual: ignore true and ask true; Fix: false
        // and true; Automatic: false and false; Check: true and false.
        state.setProperty(PROPERTY_KEY_IGNORE_FIXERS,
                (getAlwaysAskRadio().isSelected() || getCheckOnlyRadio().isSelected()));

        state.setProperty(PROPERTY_KEY_ASK_ON_PROBLEM,
                (getAlwaysAskRadio().isSelected() || getFixAndAskRadio().isSelected()));

        // The path is stored only in file mode, and null otherwise. It is stored untrimmed, even
        // though isCorrect checks its trimmed length.
        state.setProperty(PROPERTY_KEY_LOG_FILE_PATH,
                (getFileLogRadio().isSelected() ? getLogFileText().getFilePath() : null));

        // The field name is stored trimmed, and only in field mode; otherwise it is null.
        state.setProperty(PROPERTY_KEY_LOG_FIELD_NAME,
                (getFieldLogRadio().isSelected() ? getLogFieldText().getText().trim() : null));

        // "Unknown" remains only if no operation button is selected.
        String opMode = "Unknown";
        if (getFixAndAskRadio().isSelected()) {
            opMode = "Fix (both manual and automatic fix according to the specific configurations)";
        } else if (getAlwaysAskRadio().isSelected()) {
            opMode = "Manual (manual fix)";
        } else if (getCheckOnlyRadio().isSelected()) {
            opMode = "Check (no fixes)";
        } else if (getNeverAskRadio().isSelected()) {
            opMode = "Automatic (automatic fix according to the specific configurations)";
        }
        
        state.setProperty(PROPERTY_KEY_OPERATION_MODE, opMode);
    }
}
