/*
 * Builds a Swing panel that lets the user pick either default standardization or a custom
 * standardizer configuration taken from an XML file or built in a separate editor dialog. Choosing
 * Custom enables the Browse and editor buttons, and every file chosen, opened or saved goes
 * through standardizeCheck, which converts it with ConfigTools and test-builds a Standardizer,
 * keeping the converted text in stConfig only when both steps succeed. getConfig hands that string
 * to callers, with null meaning default standardization. getPanel must run before any handler
 * fires, since the handlers use the browseButton and editorButton fields it assigns. While the
 * editor dialog is showing, the radio choice stays on Custom, and closing the dialog offers to
 * save changes made since the last open or save.
 */
package beldetia.jchem.gui;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigurationReaderFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.config.struct.XMLFileFilter;
import beldetia.reaction.Standardizer;
import beldetia.util.ConfigTools;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Chooser for the standardizer
 */
class StandardizationChooser {
    /**
     * Parent for the validation message dialogs and for the editor dialog.
     */
    final Dialog owner;
    /**
     * Converted standardizer configuration from the last file that passed standardizeCheck; null
     * until then, after a failed check, or after switching back to Default.
     */
    private String stConfig;
    /**
     * Default tag given to the editor's ConfigBuilderPanel; only editors opened after a change see
     * the new value.
     */
    private String category;
    private JButton browseButton;
    private JButton editorButton;
    /**
     * Most recently opened editor dialog, checked by the Default radio handler so the user cannot
     * leave Custom while it is on screen.
     */
    private JDialog stEditor;
    /**
     * Baseline for the unsaved-changes check on close; null until a file is opened or saved in the
     * editor, so any non-empty configuration before that counts as changed.
     */
    protected ConfigElement[] lastConfig;
    
    /**
     * Uses "molecule" as the editor's default tag.
     */
    public StandardizationChooser(Dialog owner) {
        this.owner = owner;
        category = "molecule";
    }

    public StandardizationChooser(Dialog owner, String category) {
        this.owner = owner;
        this.category = category;
    }

    public void setCategory(String category) {
        this.category= category;
    }

    public JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new BevelBorder(BevelBorder.RAISED));
        panel.setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = gc.BOTH;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = gc.WEST;

        final JTextField fileNameTextField = new JTextField();
        final JRadioButton customStandRadioButton = getCustomStandRadioButton();
        final JRadioButton defaultStandRadioButton = new JRadioButton("Default standardization");
        defaultStandRadioButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The Default button is already selected when this handler runs, so while the
                    // editor is showing the selection is forced back to Custom; the next check
                    // then fails and no state is reset.
                    if ((stEditor != null) && stEditor.isShowing()) {
                        defaultStandRadioButton.setSelected(false);
                        customStandRadioButton.setSelected(true);
                    }
                    // Going back to Default drops any custom configuration, so getConfig returns
                    // null again.
                    if (defaultStandRadioButton.isSelected()) {
                        stConfig = null;
                        fileNameTextField.setText("");
                        browseButton.setEnabled(false);
                        editorButton.setEnabled(false);
                    }
                }
            }
        );

        // The group makes the two choices exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(customStandRadioButton);
        bg.add(defaultStandRadioButton);

        fileNameTextField.setName("FileNameTextField");
        fileNameTextField.setToolTipText("Path of standardizer configuration file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(110, 20));
        // The path field only displays the accepted file; the user cannot type a path into it.
        fileNameTextField.setEnabled(false);

        browseButton = new JButton();
        browseButton.setName("BrowseButton");
        browseButton.setText("Browse");
        browseButton.setPreferredSize(new Dimension(80, 25));
        browseButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    try {
                        fileBrowseActionPerformed(fileNameTextField);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );

        editorButton = new JButton();
        editorButton.setText("Open Standardizer Editor");
        editorButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    try {
                        configureStandardizationActionPerformed(owner, fileNameTextField);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );

        // Starts in the Default state, matching stConfig being null.
        defaultStandRadioButton.setSelected(true);
        browseButton.setEnabled(false);
        editorButton.setEnabled(false);

        // Row 0 holds the title across both columns.
        gc.gridwidth = 2;
        panel.add(new JLabel("Standardization"), gc);

        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 2;
        // A 30-pixel rigid area covering rows 1 and 2 in column 0 indents the two radio buttons in
        // column 1.
        panel.add(Box.createRigidArea(new Dimension(30, 10)), gc);

        gc.gridy = 1;
        gc.gridx = 1;
        gc.gridheight = 1;
        panel.add(defaultStandRadioButton, gc);

        gc.gridy++;
        panel.add(customStandRadioButton, gc);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.anchor = gc.WEST;
        // The text field and the Browse button share the same two-column cell in row 3; because
        // fill is BOTH, the insets split it, with the field stopping 100 pixels from the right
        // edge and the button starting 220 pixels from the left.
        gc.insets = new Insets(10, 10, 0, 100);
        panel.add(fileNameTextField, gc);

        gc.anchor = gc.EAST;
        gc.insets = new Insets(10, 220, 0, 10);
        panel.add(browseButton, gc);

        gc.gridy++;
        // Row 4 centres the editor button with 60-pixel side insets.
        gc.insets = new Insets(10, 60, 5, 60);
        gc.anchor = gc.CENTER;
        panel.add(editorButton, gc);

        return panel;
    }

    /**
     * Returns the converted configuration text, or null when default standardization should be
     * used.
     */
    public String getConfig() {
        return stConfig;
    }

    /**
     * Method used to initialize the "Custom standardization" radio button.
     * Anonymous event handler for this button is here.
     *
     * @return  JRadioButton object.
     */
    private JRadioButton getCustomStandRadioButton() {
        JRadioButton button = new JRadioButton("Custom standardization");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        // Custom only enables the file controls; stConfig stays as it was until a
                        // file passes the check.
                        browseButton.setEnabled(true);
                        editorButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
        
        return button;
    }

    /**
     * Returns null for a null file, for a file that cannot be read (after showing the IO message),
     * or for text the Standardizer constructor rejects (after showing the invalid-file message);
     * otherwise returns the converted text.
     */
    private String standardizeCheck(File configFile) {
        String config = null;
        if (configFile != null) {
            try {
                config = ConfigTools.convertStructures(configFile);
                try {
                    // Building a Standardizer is used purely as validation and the instance is
                    // discarded.
                    new Standardizer(config);
                } catch (Exception e) {
                    MessageDialog.showMessage(owner,
                            "Invalid standardizer configuration file.");
                    config = null;
                }
            } catch (IOException e) {
                MessageDialog.showMessage(owner,
                        "Error while reading custom standardizer configuration from file: " +
                        e.getMessage());
                config = null;
            }
        }
        return config;
    }

    /**
     * Uses a new chooser each time, limited to files with the xml extension.
     */
    private void fileBrowseActionPerformed(JTextField fileNameTextField) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        StructureFileFilter filter = new StructureFileFilter
                ( new String[] {"xml"}, "Standardizer configuration files");
        fc.addChoosableFileFilter(filter);
        try {
            fc.setAcceptAllFileFilterUsed(false);
        } catch (Exception e) {
        }

        // The dialog's return value is not used; the selected file, possibly null, decides the
        // outcome through standardizeCheck.
        fc.showOpenDialog(null);
        File configFile = fc.getSelectedFile();
        // stConfig is overwritten even when the check fails, while the path field only changes on
        // success.
        stConfig = standardizeCheck(configFile);
        if (stConfig != null) {
            fileNameTextField.setText(configFile.getPath());
        }
    }

    /**
     * The owner parameter hides the field of the same name; the editor is parented to the dialog
     * passed in.
     */
    private void configureStandardizationActionPerformed(Dialog owner,
                JTextField fileNameTextField)
                throws MarshalException, ValidationException, FileNotFoundException {
        // JDialog with an owner and a title is modeless, so setVisible below returns at once and
        // the chooser panel stays usable.
        final JDialog dialog = new JDialog(owner, "Configure standardization");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setLayout(new BorderLayout());

        final ConfigBuilderPanel panel = ConfigBuilderPanelFactory.createStandardizerPanel();
        panel.setDefaultTag(category);

        // One chooser is shared by the open and save actions, so each sets its own dialog title
        // before showing it.
        final AlchemistFileChooser fc = new AlchemistFileChooser(false);
        fc.setFileFilter(new XMLFileFilter());
        fc.setMultiSelectionEnabled(false);

        final Action openFileAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    fc.setDialogTitle("Open Standardizer configuration file");
                    if (fc.showOpenDialog(panel) == AlchemistFileChooser.APPROVE_OPTION) {
                        try {
                            // The file is loaded into the editor first and then validated on its
                            // own, so the editor can show a file that the check then rejects.
                            panel.readConfiguration(
                                ConfigurationReaderFactory.createStandardizerConfigurationReader(
                                    fc.getSelectedFile()));
                            File configFile = fc.getSelectedFile();
                            stConfig = standardizeCheck(configFile);
                            if (stConfig != null) {
                                fileNameTextField.setText(configFile.getPath());
                            }
                            // Opening a file resets the change baseline so closing right away does
                            // not prompt.
                            lastConfig = panel.getConfiguration();                            
                        } catch (FileNotFoundException e1) {
                            AlchemistError.showError("Could not open file", e1);
                        }
                    }
                }
            };
        
        final Action saveFileAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // The save action and the close prompt share saveConfiguration, so both
                    // validate the written file and update the baseline.
                    saveConfiguration(panel, fc, fileNameTextField);
                }

            };

            openFileAction.putValue(Action.SHORT_DESCRIPTION, "Open configuration file");
            openFileAction.putValue(Action.SMALL_ICON,
                    AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/opendocument.gif"));
            saveFileAction.putValue(Action.SHORT_DESCRIPTION, "Save configuration file");
            saveFileAction.putValue(Action.SMALL_ICON,
                    AlchemistIconFactory.getIcon("/beldetia/alchemist/images/toolbar/savedocument.gif"));
        panel.setOpenFileAction(openFileAction);
        panel.setSaveFileAction(saveFileAction);
        panel.setFileSupportEnabled(true);

        dialog.add(panel, BorderLayout.CENTER);
        // Only windowClosing does any work; the other callbacks are required by WindowListener and
        // left empty.
        dialog.addWindowListener(new WindowListener() {
            public void windowActivated(WindowEvent e) {}

            public void windowClosed(WindowEvent e) {}

            public void windowClosing(WindowEvent e) {
                ConfigElement[] config = panel.getConfiguration();                
                // Prompts only when the editor holds at least one element and differs element by
                // element from lastConfig; for example, an empty configuration never prompts, and
                // one just opened or saved matches the baseline and does not prompt.
                if ((config.length > 0) &&
                        !Arrays.equals(config,lastConfig) &&
                        JOptionPane.showConfirmDialog(
                            dialog,
                            "Configuration has changed.\nDo you want to save the current configuration?",
                            "",JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    saveConfiguration(panel, fc, fileNameTextField);
                }
            }

            public void windowDeactivated(WindowEvent e) {}

            public void windowDeiconified(WindowEvent e) {}

            public void windowIconified(WindowEvent e) {}

            public void windowOpened(WindowEvent e) {}
        });
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        // Recorded after showing so the Default radio handler can check whether this editor is
        // still on screen.
        stEditor = dialog;
    }

    /**
     * Writes the editor's configuration to the chosen file, then checks that same file so stConfig
     * and the path field reflect what was saved.
     */
    private void saveConfiguration(final ConfigBuilderPanel panel,
            final AlchemistFileChooser fc, final JTextField fileNameTextField) {
        fc.setDialogTitle("Save Standardizer configuration");
        if (fc.showSaveDialog(panel) == AlchemistFileChooser.APPROVE_OPTION) {
            try {
                // An IOException from opening or writing the file skips the check and baseline
                // update and shows the save error instead.
                panel.writeConfiguration(new StandardizerConfigurationWriter(
                    new FileOutputStream(fc.getSelectedFile())));
                File configFile = fc.getSelectedFile();
                stConfig = standardizeCheck(configFile);
                if (stConfig != null) {
                    fileNameTextField.setText(configFile.getPath());
                }
                // The saved configuration becomes the new baseline for the close prompt.
                lastConfig = panel.getConfiguration();
            } catch (IOException e1) {
                AlchemistError.showError("Could not save file", e1);
            }
        }
    }
}
