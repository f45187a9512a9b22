/*
 * Builds the reaction options page and moves its settings in and out of a shared AlchemistState.
 * enterPage reads the selected reaction, the reversed flag and the reactant file names from the
 * state, then rebuilds the product checkboxes, the ratio fields and the synthesis-code combo boxes
 * to match the reaction's counts. leavePage writes every setting back under the PROPERTY_KEY_
 * constants, some of them with setPersistentProperty. Widgets are created lazily by getters, and
 * most edits are reported through getNotifier() property changes, while isCorrect validates the
 * input and shows the first problem in a warning label. A CardLayout swaps the options view for an
 * embedded standardizer editor, whose Edit, Apply and Cancel actions read or write the product
 * standardization XML file.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.AbstractConfigurationWriter;
import beldetia.alchemist.configbuilder.ConfigBuilderPanel;
import beldetia.alchemist.configbuilder.ConfigBuilderPanelFactory;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationReader;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigurationWriter;
import beldetia.alchemist.reactor.reactioneditor.Properties;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.config.struct.XMLFileFilter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Between enterPage and leavePage the widgets hold the only copy of the settings. The fields
 * reversed, inputFile, reactantFiles and productCount cache what enterPage read from the state,
 * for later use by isCorrect and leavePage.
 */
public class ReactorOptionsPanel extends AlchemistPage {

    /**
     * These values are the keys under which leavePage stores settings and enterPage reads them
     * back, so changing one leaves values stored under the old key unread.
     */
    public static final String PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE = "ReactorOptionsPanel_ProductStandardizationFile";
    public static final String PROPERTY_KEY_LAST_STANDARDIZATION_DIR = "ReactorOptionsPanel_StandardizationPath";

    public static final String PROPERTY_KEY_MAPPING_STYLE = "ReactorOptionsPanel_MappingStyle";
    public static final String PROPERTY_KEY_UNAMBIGOUS = "ReactorOptionsPanel_Unambigous";
    public static final String PROPERTY_KEY_MULTIPLE_PROC_MODE = "ReactorOptionsPanel_MultipleProcMode";

    public static final String PROPERTY_KEY_OUTPUT_TYPE = "ReactorOptionsPanel_OutputType";

    public static final String PROPERTY_KEY_IGNORE = "ReactorOptionsPanel_Ignore";

    public static final String PROPERTY_KEY_IGNORE_ERRORS = "ReactorOptionsPanel_IgnoreErrors";

    public static final String PROPERTY_KEY_GENERATE_SCHEMA_SYNTHESIS_CODE_FROM_FILENAME = "ReactorOptionsPanel_GenerateSchemaSynthesisCodeFromFilename";
    public static final String PROPERTY_KEY_GENERATE_INPUT_SYNTHESIS_CODE_FROM_FILENAME = "ReactorOptionsPanel_GenerateBooleanSynthesisCodeFromFilename";
    public static final String PROPERTY_KEY_GENERATE_SYNTHESIS_CODE = "ReactorOptionsPanel_GenerateSynthesisCode";
    public static final String PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD = "ReactorOptionsPanel_SchemaSynthesisCodeField";
    public static final String PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS = "ReactorOptionsPanel_InputSynthesisCodeFields";
    public static final String PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD = "ReactorOptionsPanel_OutputSynthesisCodeField";

    public static final String PROPERTY_KEY_OUTPUT_PATH = "ReactorOptionsPanel_OutputPath";
    public static final String PROPERTY_KEY_OUTPUT_FORMAT = "ReactorOptionsPanel_OutputFormat";

    public static final String PROPERTY_KEY_LAST_USED_DIR = "ReactorOptionsPanel_LastUsedDir";

    public static final String PROPERTY_KEY_MAPPING_STYLE_NAME = "ReactorOptionsPanel_MappingStyleName";
    public static final String PROPERTY_KEY_IGNORE_NAME = "ReactorOptionsPanel_IgnoreName";

    public static final String PROPERTY_KEY_GENERATE_UNSUCCESFUL_REACTIONS = "ReactorOptionsPanel_GenerateUnsuccesfulReactions";
    public static final String PROPERTY_KEY_INCLUDED_PRODUCTS = "ReactorOptionsPanel_IncludedProducts";

    public static final String PROPERTY_KEY_REACTANT_RATIO = "ReactorOptionsPanel_ReactantRatio";

    /**
     * Items of the reactant combination combo. enterPage selects a stored mode by matching it
     * against these strings.
     */
    public static final String PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL = "Sequential";
    public static final String PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL = "Combinatorial";

    /**
     * Items of the output type combo, in index order. Index 1, Reaction, is the only type that
     * enables mapping style, and in isCorrect it is the only type that allows output with no
     * product included.
     */
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT = "Product";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_REACTION = "Reaction";
    public static final String PROPERTY_VALUE_OUTPUT_TYPE_FUSED = "Fused reaction";


    private static final long serialVersionUID = 2270633029935265256L;

    /**
     * Element definitions loaded from the standardizer configuration resource. The one instance is
     * shared by all panels and passed to each StandardizerConfigurationReader that the Edit action
     * creates.
     */
    private static final ConfigElementFactory configElementFactory = new ConfigElementFactory("/beldetia/alchemist/configbuilder/standardizer/StandardizerConfiguration.xml");
    /**
     * Copied from the state in enterPage. When true, reactant and product counts are swapped, the
     * synthesis-code section is collapsed and disabled, and isCorrect skips its synthesis-code
     * checks.
     */
    private boolean reversed = false;

    private JPanel defaultPanel = null;
    private JComboBox cmbMappingStyle = null;
    private JCheckBox chkUnambiguous = null;
    private JComboBox cmbMultipleProcMode = null;
    private JComboBox cmbOutputType = null;
    private JCheckBox chkRuleReactivityExclude = null;
    private JCheckBox chkRuleSelectivity = null;
    private JCheckBox chkRuleTolerance = null;
    private JCheckBox chkGenerateUnsuccesful = null;
    private JCheckBox ignoreErrorsCheck = null;
    private JTextField txtOutputPath = null;
    private JButton buttBrowse = null;

    /**
     * Output file chooser, followed by the standardization file chooser. Both stay null if
     * initialize fails to build them, and every use checks for null first.
     */
    private AlchemistFileChooser saveDialog = null;
    private AlchemistFileChooser openDialog = null;
    /**
     * Created on first use by getSaveConfigChooser. Apply uses it to pick a file when no
     * standardization path is set yet.
     */
    private AlchemistFileChooser saveConfigChooser = null;

    /**
     * Format of the filter last chosen in the output dialog. Only the Browse button sets it, so
     * leavePage stores null until a file has been chosen.
     */
    private String fileFormat = null;
    /**
     * Rebuilt as a side effect of getIgonoreRules. leavePage reads it only after that call.
     */
    private String ignoreNames = "";
    private JTextField productStandardizationPath = null;
    private JButton browseProductStandardization = null;
    private String inputFile = null;
    private JLabel wrongOutput = null;

    /**
     * Rebuilt on each enterPage: one include checkbox per product and one ratio field per
     * reactant. Reversed use swaps the two counts.
     */
    private String[] reactantFiles = null;
    private JPanel productIncludePanel = null;
    private JCheckBox[] productInclude = null;
    private JTextField[] ratioText = null;
    private JPanel ratioPanel = null;

    private JPanel productIncludeEvenPanel = null;
    private JPanel productIncludeOddPanel = null;
    private JPanel advancedOptionsPanel = null;
    private JPanel generalOptionsPanel = null;

    private JCheckBox generateSynthesisCodeCheck = null;
    private JComboBox schemaSynthesisCodeFieldCombo = null;
    private JComboBox[] inputSynthesisCodeFieldCombos = null;
    private JTextField outputSynthesisCodeText = null;
    private JPanel synthesisCodeOptionsPanel = null;

    private JToggleButton synthesisCodeFeaturesToggle = null;
    /**
     * Number of product checkboxes made by the last enterPage. leavePage scans exactly this many.
     */
    private int productCount;
    private JButton clearProductStandardization = null;
    private JButton editProductStandardization = null;

    private ConfigBuilderPanel configBuilderPanel = null;
    private JPanel configBuilderHolderPanel = null;
    private JPanel configBuilderButtonPanel = null;
    private JButton applyButton = null;
    private JButton cancelButton = null;
    private JPanel holderPanel = null;
    private JPanel borderPanel = null;
    private JToggleButton advancedFeaturesToggle;

    /**
     * Field initializers, including the three actions declared at the end of the class, run before
     * this body. The buttons built in initialize therefore receive non-null actions.
     */
    public ReactorOptionsPanel() {
        initialize();
    }

    private void initialize() {
        // Building the holder panel here eagerly creates both cards: the options form with its
        // warning label, and the embedded standardizer panel.
        this.setLayout(new BorderLayout());
        add(getHolderPanel(), BorderLayout.CENTER);
        // Chooser failures are swallowed. The affected dialog stays null, so its Browse button
        // does nothing and enterPage and leavePage skip its directory.
        try {
            saveDialog = new AlchemistFileChooser();
            // Only the default save filters are offered, with no accept-all filter, because the
            // Browse handler casts the chosen filter to MolFileFilter to get its extension and
            // format.
            saveDialog.addDefaultSaveFileFilters();
            saveDialog.setAcceptAllFileFilterUsed(false);
            openDialog = new AlchemistFileChooser();
            // Only XML files are listed, the format read by the standardizer configuration reader.
            openDialog.addChoosableFileFilter(new XMLFileFilter());
            openDialog.setAcceptAllFileFilterUsed(false);
        } catch (Exception e) {
        }
    }

    // Parses the reactant ratio; returns null unless it has the form 1:N:...:N (1 at any position) or is all ones.
    private int[] getRatio() {
        // Each field is read as a whole number. Text that does not parse counts as 0, so a blank
        // field is not rejected at this step on its own.
        int[] data = new int[ratioText.length];
        for (int i = 0; i < data.length; i++) {
            try {
                data[i] = Integer.parseInt(ratioText[i].getText().trim());
            } catch (Exception e) {
                data[i] = 0;
            }
        }
        boolean valid = true;
        int oneCount = 0;
        Set<Integer> values = new HashSet<Integer>();
        // A negative value ends the scan at once, because valid is part of the loop condition.
        for (int i = 0; i < data.length && valid; i++) {
            if (data[i] == 1) {
                oneCount++;
            }
            if (data[i] < 0) {
                valid = false;
            } else {
                values.add(data[i]);
            }
        }
        if (oneCount != 1 && oneCount != data.length) { //Data must contain a single positive 1 value or should be all 1:s
            valid = false;
        }
        if (values.size() > 2) { // Data must contain a maximum of two different values
            valid = false;
        }
        // Examples: 1:3:3 has one 1 and the values {1, 3}, so it passes; 1:1:1 passes as all ones;
        // 1:1:2 has two ones out of three, so it fails; 1:2:3 has three distinct values, so it
        // fails.
        return valid ? data : null;
    }

    /**
     * Returns null if construction threw; APPLY_CONFIG_EDIT_ACTION checks for that before using
     * it.
     */
    private AlchemistFileChooser getSaveConfigChooser() {
        if (saveConfigChooser == null) {
            try {
                saveConfigChooser = new AlchemistFileChooser();
                saveConfigChooser.setFileFilter(new XMLFileFilter());
            } catch (Exception e) {
            }
        }
        return saveConfigChooser;
    }

    @Override
    public boolean isCorrect() {
        // The checks run in order. The first failure writes its message into wrongOutput and
        // returns false. The label is hidden first, so a stale message disappears once the input
        // is fixed.
        boolean isOutputCorrect = true;
        wrongOutput.setVisible(false);
        // The output path is compared with the reaction file and with each reactant file using
        // File.equals, which compares abstract pathnames. inputFile and reactantFiles must already
        // be set by enterPage.
        File input = new File(inputFile);
        File output = new File(txtOutputPath.getText());
        isOutputCorrect = isOutputCorrect && !output.equals(input);
        for (int i = 0; i < reactantFiles.length; i++) {
            File reactantFile = new File(reactantFiles[i]);
            isOutputCorrect = isOutputCorrect && !output.equals(reactantFile);
        }
        if (!isOutputCorrect) {
            wrongOutput.setText("Output file must be different from input file(s)");
            wrongOutput.setVisible(true);
            return false;
        }
        // Whether any product is included is gathered here but used only in the final return,
        // after the ratio and synthesis-code checks.
        boolean isProductSelected = false;
        for (int i = 0; i < productInclude.length; i++) {
            isProductSelected = isProductSelected || productInclude[i].isSelected();
        }
        if (getRatio() == null) {
            wrongOutput.setText("Invalid ratio. Ratio must be 1:N:N:N format. Position of 1 can be changed.");
            wrongOutput.setVisible(true);
            return false;
        }
        // The synthesis-code fields are required only when generation is on and the reaction is
        // not reversed.
        if (!reversed && getGenerateSynthesisCodeCheck().isSelected()) {
            if (getSchemaSynthesisCodeFieldCombo().getSelectedItem() == null) {
                wrongOutput.setText("No Schema Synthesis Code Field selected. Select a field, or disable Synthesis Code generation.");
                wrongOutput.setVisible(true);
                return false;
            }
            if (getOutputSynthesisCodeText().getText().trim().length() == 0) {
                wrongOutput.setText("No Output Synthesis Code Field selected. Select a field, or disable Synthesis Code generation.");
                wrongOutput.setVisible(true);
                return false;
            }
            // Every input combo must exist and have a selection. A combo whose reactant file could
            // not be read has no items, so it fails here.
            for (int i = 0; i < inputSynthesisCodeFieldCombos.length; i++) {
                if (inputSynthesisCodeFieldCombos[i] == null || inputSynthesisCodeFieldCombos[i].getSelectedItem() == null) {
                    wrongOutput.setText("No Synthesis Code Field selected. Select a field, or disable Synthesis Code generation.");
                    wrongOutput.setVisible(true);
                    return false;
                }
            }
        }
        // No message is shown for this last test. It passes when an output path is set and either
        // some product is included or the output type is Reaction. For example, an empty path
        // returns false with the warning label hidden.
        return ((txtOutputPath.getText().length() > 0) && (isProductSelected || ((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION)));
    }

    private JPanel getDefaultPanel()
    {

        // The warning label is created here, so isCorrect depends on this panel existing. The
        // constructor ensures that through getHolderPanel and getBorderPanel.
        if (defaultPanel == null) {
            wrongOutput = new JLabel();
            wrongOutput.setOpaque(true);
            wrongOutput.setBackground(AlchemistGraphicsUtilities.ALCHEMIST_TOOLTIP_BGR);
            wrongOutput.setVisible(false);
            wrongOutput.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                    BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            CellConstraints cc = new CellConstraints();
            defaultPanel = new JPanel();
            // Rows 2 to 10 hold the general block, the two toggles and their collapsible panels.
            // Row 11 grows and holds an empty panel, which keeps the warning label in row 12 at
            // the bottom.
            defaultPanel.setLayout(new FormLayout("4dlu, pref, fill:min:grow, 4dlu", "4dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, fill:pref:grow, pref, 4dlu"));
            defaultPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
            defaultPanel.setName("pnlDefault");

            defaultPanel.add(getGeneralOptionsPanel(), cc.xyw(2, 2, 2));
            defaultPanel.add(getAdvancedFeaturesToggle(), cc.xy(2, 4));
            defaultPanel.add(getAdvancedOptionsPanel(), cc.xyw(2, 6, 2));
            defaultPanel.add(getSynthesisCodeFeaturesToggle(), cc.xy(2, 8));
            defaultPanel.add(getSynthesisCodeOptionsPanel(), cc.xyw(2, 10, 2));
            defaultPanel.add(new JPanel(), cc.xyw(2, 11, 2));
            defaultPanel.add(wrongOutput, cc.xyw(2, 12, 2));
            // Both collapsible panels start hidden, matching their unselected toggles.
            getAdvancedOptionsPanel().setVisible(false);
            getSynthesisCodeOptionsPanel().setVisible(false);
        }
        return defaultPanel;
    }

    /**
     * Created empty. createInputSynthCodeComboBoxes clears and refills it on every enterPage.
     */
    private JPanel getSynthesisCodeOptionsPanel() {
        if (synthesisCodeOptionsPanel == null) {
            synthesisCodeOptionsPanel = new JPanel();
        }
        return synthesisCodeOptionsPanel;
    }

    private JPanel getGeneralOptionsPanel() {
        if (generalOptionsPanel == null) {
            CellConstraints cc = new CellConstraints();
            // Column 4 holds only the Browse button. The combos span columns 3 and 4 so they line
            // up with the path field plus its button.
            generalOptionsPanel = new JPanel(new FormLayout("pref, 2dlu, fill:min:grow, min", "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));

            generalOptionsPanel.add(new JLabel("Output file"), cc.xy(1, 1));
            generalOptionsPanel.add(getTxtOutputPath(), cc.xy(3, 1));
            generalOptionsPanel.add(getButtBrowse(), cc.xy(4, 1));
            generalOptionsPanel.add(new JLabel("Reactant combination"), cc.xy(1, 3));
            generalOptionsPanel.add(getCmbMultipleProcMode(), cc.xyw(3, 3, 2));
            generalOptionsPanel.add(new JLabel("Output type"), cc.xy(1, 5));
            generalOptionsPanel.add(getCmbOutputType(), cc.xyw(3, 5, 2));
            generalOptionsPanel.add(new JLabel("Mapping style"), cc.xy(1, 7));
            generalOptionsPanel.add(getCmbMappingStyle(), cc.xyw(3, 7, 2));
            generalOptionsPanel.add(new JLabel("Ignore errors"), cc.xy(1, 9));
            generalOptionsPanel.add(getIgnoreErrorsCheck(), cc.xyw(3, 9, 2));
        }
        return generalOptionsPanel;
    }

    private JPanel getAdvancedOptionsPanel() {
        if (advancedOptionsPanel == null) {
            CellConstraints cc = new CellConstraints();
            // Columns 4 to 6 hold the clear, edit and browse buttons of the standardization row.
            // Every other row spans columns 3 to 6.
            advancedOptionsPanel = new JPanel(new FormLayout("pref, 2dlu, fill:min:grow, min, min, min", "pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref, 2dlu, pref"));
            advancedOptionsPanel.add(new JLabel("Ratio"), cc.xy(1, 1));
            advancedOptionsPanel.add(getRatioPanel(), cc.xyw(3, 1, 4));
            advancedOptionsPanel.add(new JLabel("Product Standardization"), cc.xy(1, 3));
            advancedOptionsPanel.add(getProductStandardization(), cc.xy(3, 3));
            advancedOptionsPanel.add(getClearProductStandardization(), cc.xy(4, 3));
            advancedOptionsPanel.add(getEditProductStandardization(), cc.xy(5, 3));
            advancedOptionsPanel.add(getBrowseProductStandardization(), cc.xy(6, 3));
            advancedOptionsPanel.add(new JLabel("Generate Unsuccessful reactions"), cc.xy(1, 5));
            advancedOptionsPanel.add(getChkGenerateUnsuccesful(), cc.xyw(3, 5, 4));
            advancedOptionsPanel.add(new JLabel("Unambiguous only"), cc.xy(1, 7));
            advancedOptionsPanel.add(getChkUnambiguous(), cc.xyw(3, 7, 4));
            // The three rule checkboxes stack under one label in rows 9, 11 and 13.
            // getIgonoreRules turns them into the bits 1, 2 and 4.
            advancedOptionsPanel.add(new JLabel("Ignore reaction rules"), cc.xy(1, 9));
            advancedOptionsPanel.add(getCmbRuleReactivityExclude(), cc.xyw(3, 9, 4));
            advancedOptionsPanel.add(getChkRuleSelectivity(), cc.xyw(3, 11, 4));
            advancedOptionsPanel.add(getChkRuleTolerance(), cc.xyw(3, 13, 4));
            advancedOptionsPanel.add(new JLabel("Included products"), cc.xy(1, 15));
            advancedOptionsPanel.add(getProductIncludePanel(), cc.xyw(3, 15, 4));
        }
        return advancedOptionsPanel;
    }

    /**
     * Item order matters: getMappingStyle maps indices 0, 1 and 2 to the values 0, 2 and 3, and
     * the output type listener resets the combo to index 0, None.
     */
    private JComboBox getCmbMappingStyle() {
        if (cmbMappingStyle == null) {
            cmbMappingStyle = new JComboBox();
            cmbMappingStyle.addItem("None");
            cmbMappingStyle.addItem("Complete");
            cmbMappingStyle.addItem("Matching");
        }
        return cmbMappingStyle;
    }

    private JCheckBox getChkUnambiguous() {
        if (chkUnambiguous == null) {
            chkUnambiguous = new JCheckBox();
        }
        return chkUnambiguous;
    }

    private JComboBox getCmbMultipleProcMode() {
        if (cmbMultipleProcMode == null) {
            cmbMultipleProcMode = new JComboBox();
            // Sequential is index 0, which enterPage selects when there is a single reactant file
            // or no stored mode.
            cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_SEQUENTIAL);
            cmbMultipleProcMode.addItem(PROPERTY_VALUE_MULTIPROC_MODE_COMBINATORICAL);
        }
        return cmbMultipleProcMode;
    }

    private JComboBox getCmbOutputType() {
        if (cmbOutputType == null) {
            cmbOutputType = new JComboBox();
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_PRODUCT);
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_REACTION);
            cmbOutputType.addItem(PROPERTY_VALUE_OUTPUT_TYPE_FUSED);
            // Only Reaction output enables mapping style. Switching to Product or Fused reaction
            // disables the combo and selects None, so a mapping choice made for Reaction is
            // cleared.
            cmbOutputType.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_TYPE, null, cmbOutputType.getSelectedItem());
                    getCmbMappingStyle().setEnabled((((String) cmbOutputType.getSelectedItem()).equalsIgnoreCase(PROPERTY_VALUE_OUTPUT_TYPE_REACTION)));
                    if (!getCmbMappingStyle().isEnabled()) {
                        cmbMappingStyle.setSelectedIndex(0);
                    }
                }
            });
        }
        return cmbOutputType;
    }

    private JCheckBox getIgnoreErrorsCheck() {
        if (ignoreErrorsCheck == null) {
            ignoreErrorsCheck = new JCheckBox();
        }
        return ignoreErrorsCheck;
    }

    private JCheckBox getCmbRuleReactivityExclude() {
        if (chkRuleReactivityExclude == null) {
            chkRuleReactivityExclude = new JCheckBox();
            chkRuleReactivityExclude.setText("Reactivity and exclude");
        }
        return chkRuleReactivityExclude;
    }

    private JCheckBox getChkRuleSelectivity() {
        if (chkRuleSelectivity == null) {
            chkRuleSelectivity = new JCheckBox();
            chkRuleSelectivity.setText("Selectivity");
        }
        return chkRuleSelectivity;
    }

    private JCheckBox getChkRuleTolerance() {
        if (chkRuleTolerance == null) {
            chkRuleTolerance = new JCheckBox();
            chkRuleTolerance.setText("Tolerance");
        }
        return chkRuleTolerance;
    }

    private JCheckBox getChkGenerateUnsuccesful() {
        if (chkGenerateUnsuccesful == null) {
            chkGenerateUnsuccesful = new JCheckBox();
        }
        return chkGenerateUnsuccesful;
    }

    /**
     * Disabled, so the path can only come from the Browse dialog, which also records fileFormat.
     */
    private JTextField getTxtOutputPath() {
        if (txtOutputPath == null) {
            txtOutputPath = new JTextField();
            txtOutputPath.setEnabled(false);
        }
        return txtOutputPath;
    }

    private JButton getButtBrowse() {
        if (buttBrowse == null) {
            buttBrowse = new JButton();
            buttBrowse.setText("Browse...");
            buttBrowse.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (saveDialog != null) {
                        if (saveDialog.showSaveDialog(null) == AlchemistFileChooser.APPROVE_OPTION) {
                            String outputPath = saveDialog.getSelectedFile().getAbsolutePath();
                            String extension = ((MolFileFilter) saveDialog.getFileFilter()).getExtension();
                            // The filter's extension is appended unless the chosen name already
                            // ends with it. For example, out with the extension sdf becomes
                            // out.sdf, while out.sdf is kept as it is.
                            txtOutputPath.setText(outputPath.endsWith(extension) ? outputPath : outputPath + "." + extension);
                            // fileFormat follows the filter chosen in the dialog, not any
                            // extension typed in the name.
                            fileFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
                        }
                        // Fires even when the dialog is cancelled, carrying the unchanged path.
                        getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_PATH, null, txtOutputPath.getText());
                    }
                }
            });
        }
        return buttBrowse;
    }

    private JCheckBox getGenerateSynthesisCodeCheck() {
        if (generateSynthesisCodeCheck == null) {
            generateSynthesisCodeCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 5718705111160784898L;

                public void actionPerformed(ActionEvent e) {
                    // One switch enables or disables the schema combo, the output field and every
                    // input combo together. The loop needs inputSynthesisCodeFieldCombos, which
                    // createInputSynthCodeComboBoxes fills during enterPage.
                    boolean enabled = generateSynthesisCodeCheck.isSelected();
                    getSchemaSynthesisCodeFieldCombo().setEnabled(enabled);
                    getOutputSynthesisCodeText().setEnabled(enabled);
                    for (int i = 0; i < inputSynthesisCodeFieldCombos.length; i++) {
                        inputSynthesisCodeFieldCombos[i].setEnabled(enabled);
                    }
                    // The old and new values are passed as opposites, so the event always reports
                    // a change.
                    ReactorOptionsPanel.this.getNotifier().firePropertyChange(PROPERTY_KEY_GENERATE_SYNTHESIS_CODE, !enabled, enabled);
                }
            });
        }
        return generateSynthesisCodeCheck;
    }

    private JComboBox getSchemaSynthesisCodeFieldCombo() {
        if (schemaSynthesisCodeFieldCombo == null) {
            schemaSynthesisCodeFieldCombo = new JComboBox();
            schemaSynthesisCodeFieldCombo.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, null, schemaSynthesisCodeFieldCombo.getSelectedItem());
                }
            });
            // The initial enabled state follows the generation checkbox, which is created on
            // demand here if it does not exist yet.
            schemaSynthesisCodeFieldCombo.setEnabled(getGenerateSynthesisCodeCheck().isSelected());
        }
        return schemaSynthesisCodeFieldCombo;
    }

    private JTextField getOutputSynthesisCodeText() {
        if (outputSynthesisCodeText == null) {
            outputSynthesisCodeText = new JTextField();
            outputSynthesisCodeText.setEnabled(getGenerateSynthesisCodeCheck().isSelected());
            // Every edit of the output field name fires a change, including the setText call in
            // enterPage.
            outputSynthesisCodeText.getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, null, outputSynthesisCodeText.getText());
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return outputSynthesisCodeText;
    }

    /**
     * Translates the combo index into the stored style value: None gives 0, Complete gives 2 and
     * Matching gives 3. Any other index, such as -1 for no selection, gives 0.
     */
    private Integer getMappingStyle() {
        int style = cmbMappingStyle.getSelectedIndex();
        switch (style) {
            case 0:
                return new Integer(0);
            case 1:
                return new Integer(2);
            case 2:
                return new Integer(3);
            default:
                return new Integer(0);
        }
    }

    /**
     * Builds a bit mask and, as a side effect, the matching name list in ignoreNames. Example:
     * with Selectivity and Tolerance checked the result is 2 | 4 = 6 and the names are
     * Selectivity|Tolerance; with nothing checked the result is 0 and the names are empty.
     */
    private Integer getIgonoreRules() {
        int retVal = 0;
        // Reset on every call so names from an earlier call do not accumulate.
        ignoreNames = "";
        if (chkRuleReactivityExclude.isSelected()) {
            retVal = 1;
            ignoreNames = "Reactivity and Exclude";
        }
        if (chkRuleSelectivity.isSelected()) {
            retVal |= 2;
            // A separator is added only when an earlier group name is already present.
            if (ignoreNames != "") {
                ignoreNames = ignoreNames + "|";
            }
            ignoreNames = ignoreNames + "Selectivity";
        }
        if (chkRuleTolerance.isSelected()) {
            retVal |= 4;
            if (ignoreNames != "") {
                ignoreNames = ignoreNames + "|";
            }
            ignoreNames = ignoreNames + "Tolerance";
        }
        return new Integer(retVal);
    }

    @Override
    public void enterPage(AlchemistState state) {
        // These four state entries come from earlier pages and must be set before this page is
        // entered. They are cast, unboxed and dereferenced directly.
        RxnMolecule reaction = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction"));
        reversed = (Boolean) state.getProperty("ReactorInputPanel_Reversed");
        inputFile = (String) state.getProperty("ReactorInputPanel_LastUsedReactionFile");
        reactantFiles = (String[]) state.getProperty("ReactorReactantSelector_ReactantFilenameArray");
        String multiprocMode = (String) state.getProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE);

        // With a single reactant file there is nothing to combine. Any stored mode is dropped, the
        // first item, Sequential, is selected, and the combo is disabled.
        if (reactantFiles.length == 1) {
            multiprocMode = null;
        }

        if (multiprocMode != null) {
            cmbMultipleProcMode.setSelectedItem(multiprocMode);
        } else {
            cmbMultipleProcMode.setSelectedIndex(0);
        }

        cmbMultipleProcMode.setEnabled(reactantFiles.length != 1);

        // Index 1 is Reaction, the same rule the output type listener applies.
        cmbMappingStyle.setEnabled(cmbOutputType.getSelectedIndex() == 1);

        // Restores the last output directory only if it still exists as a directory. The
        // standardization chooser below is handled the same way.
        if (saveDialog != null) {
            String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
            if (path != null) {
                File lastDir = new File(path);
                if (lastDir.isDirectory()) {
                    saveDialog.setCurrentDirectory(lastDir);
                }
            }
        }

        if (openDialog != null) {
            String path = (String) state.getProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR);
            if (path != null) {
                File lastDir = new File(path);
                if (lastDir.isDirectory()) {
                    openDialog.setCurrentDirectory(lastDir);
                }
            }
        }

        // For reversed use the reaction's reactants are the outputs, so the counts swap.
        productCount = reversed ? reaction.getReactantCount() : reaction.getProductCount();
        // Stored indices beyond the current product count are skipped, and with no stored list
        // every product starts included. Example: a stored {0, 2} with two products checks only
        // Product 1.
        int[] includedProducts = (int[]) state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_INCLUDED_PRODUCTS);
        createProductIncludeCheckBoxes(productCount);
        if (includedProducts != null) {
            for (int i = 0; i < includedProducts.length; i++) {
                if (includedProducts[i] < productInclude.length) {
                    productInclude[includedProducts[i]].setSelected(true);
                }
            }
        } else {
            for (int i = 0; i < productInclude.length; i++) {
                productInclude[i].setSelected(true);
            }
        }
        int reactantCount = reversed ? reaction.getProductCount() : reaction.getReactantCount();
        // The ratio fields are made after the product checkboxes because createRatioTextAreas
        // calls isCorrect, which reads productInclude as well as inputFile and reactantFiles.
        createRatioTextAreas(reactantCount, (int[]) state.getProperty(ReactorOptionsPanel.PROPERTY_KEY_REACTANT_RATIO));
        createInputSynthCodeComboBoxes(reactantCount, state);

        String outputField = (String) state.getProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD);
        // Defaults to the field name Synthesis Code when none was stored.
        getOutputSynthesisCodeText().setText(outputField == null ? "Synthesis Code" : outputField);

        // In reversed mode the synthesis-code section is collapsed and its toggle disabled,
        // matching the checks that isCorrect skips.
        if (reversed) {
            getSynthesisCodeFeaturesToggle().setSelected(false);
            getSynthesisCodeOptionsPanel().setVisible(false);
        }
        getSynthesisCodeFeaturesToggle().setEnabled(!reversed);
    }

    @Override
    public void leavePage(AlchemistState state) {
        // Stored as a File even when the path text is empty.
        state.setProperty(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, new File(getProductStandardization().getText()));
        state.setProperty(PROPERTY_KEY_MAPPING_STYLE, getMappingStyle());
        state.setProperty(PROPERTY_KEY_GENERATE_UNSUCCESFUL_REACTIONS, chkGenerateUnsuccesful.isSelected());
        state.setProperty(PROPERTY_KEY_UNAMBIGOUS, chkUnambiguous.isSelected());
        state.setProperty(PROPERTY_KEY_MULTIPLE_PROC_MODE, cmbMultipleProcMode.getSelectedItem());
        state.setProperty(PROPERTY_KEY_OUTPUT_TYPE, cmbOutputType.getSelectedItem());
        // getIgonoreRules rebuilds ignoreNames, so it must run before PROPERTY_KEY_IGNORE_NAME is
        // stored further down.
        state.setProperty(PROPERTY_KEY_IGNORE, getIgonoreRules());
        state.setProperty(PROPERTY_KEY_OUTPUT_PATH, txtOutputPath.getText());
        state.setProperty(PROPERTY_KEY_OUTPUT_FORMAT, fileFormat);
        state.setProperty(PROPERTY_KEY_IGNORE_ERRORS, getIgnoreErrorsCheck().isSelected());

        state.setProperty(PROPERTY_KEY_GENERATE_SYNTHESIS_CODE, getGenerateSynthesisCodeCheck().isSelected());

        // Index 0 of each input combo is the Filename#Index entry added by
        // initializeComboForSynthCode, so genFromFile[i] is true exactly when that entry is
        // selected.
        String[] input = new String[inputSynthesisCodeFieldCombos.length];
        Boolean[] genFromFile = new Boolean[inputSynthesisCodeFieldCombos.length];
        for (int i = 0; i < input.length; i++) {
            input[i] = (String) inputSynthesisCodeFieldCombos[i].getSelectedItem();
            genFromFile[i] = inputSynthesisCodeFieldCombos[i].getSelectedIndex() == 0;
        }

        // The same index-0 test applies to the schema combo.
        state.setProperty(PROPERTY_KEY_GENERATE_SCHEMA_SYNTHESIS_CODE_FROM_FILENAME, getSchemaSynthesisCodeFieldCombo().getSelectedIndex() == 0);
        state.setProperty(PROPERTY_KEY_GENERATE_INPUT_SYNTHESIS_CODE_FROM_FILENAME, genFromFile);

        // The field names are stored with setPersistentProperty only while generation is on, and
        // with setProperty otherwise.
        if (getGenerateSynthesisCodeCheck().isSelected()) {
            state.setPersistentProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, getSchemaSynthesisCodeFieldCombo().getSelectedItem());
            state.setPersistentProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, getOutputSynthesisCodeText().getText());
            state.setPersistentProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS, input);
        } else {
            state.setProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD, getSchemaSynthesisCodeFieldCombo().getSelectedItem());
            state.setProperty(PROPERTY_KEY_OUTPUT_SYNTHESIS_CODE_FIELD, getOutputSynthesisCodeText().getText());
            state.setProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS, input);
        }

        // Both chooser directories are saved with setPersistentProperty and restored by enterPage
        // when still valid.
        if (saveDialog != null) {
            state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, saveDialog.getCurrentDirectory().getAbsolutePath());
        }
        if (openDialog != null) {
            state.setPersistentProperty(PROPERTY_KEY_LAST_STANDARDIZATION_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
        }
        // Null when the ratio is invalid, the case isCorrect reports.
        state.setProperty(PROPERTY_KEY_REACTANT_RATIO, getRatio());
        state.setProperty(PROPERTY_KEY_IGNORE_NAME, ignoreNames);
        state.setProperty(PROPERTY_KEY_MAPPING_STYLE_NAME, cmbMappingStyle.getSelectedItem().toString());
        // Collects the indices of checked products into an int array, the form enterPage reads
        // back. Example: three products with the second unchecked gives {0, 2}.
        List<Integer> includeList = new ArrayList<Integer>();
        for (int i = 0; i < productCount; i++) {
            if (productInclude[i].isSelected()) {
                includeList.add(i);
            }
        }
        int[] included = new int[includeList.size()];
        for (int i = 0; i < includeList.size(); i++) {
            included[i] = includeList.get(i);
        }
        state.setProperty(PROPERTY_KEY_INCLUDED_PRODUCTS, included);
    }

    private JToggleButton getAdvancedFeaturesToggle() {
        if (advancedFeaturesToggle == null) {
            advancedFeaturesToggle = new JToggleButton("Advanced options...");
            advancedFeaturesToggle.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/down.gif")));
            advancedFeaturesToggle.setSelectedIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/up.gif")));
            advancedFeaturesToggle.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Shows or hides the advanced panel. The icon swaps between down and up with
                    // the selection.
                    getAdvancedOptionsPanel().setVisible(getAdvancedFeaturesToggle().isSelected());
                }
            });
        }
        return advancedFeaturesToggle;
    }

    private JToggleButton getSynthesisCodeFeaturesToggle() {
        if (synthesisCodeFeaturesToggle == null) {
            synthesisCodeFeaturesToggle = new JToggleButton("Synthesis Code options...");
            synthesisCodeFeaturesToggle.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/down.gif")));
            synthesisCodeFeaturesToggle.setSelectedIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/up.gif")));
            synthesisCodeFeaturesToggle.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Shows or hides the synthesis-code panel. enterPage disables this toggle when
                    // the reaction is reversed.
                    getSynthesisCodeOptionsPanel().setVisible(getSynthesisCodeFeaturesToggle().isSelected());
                }
            });
        }
        return synthesisCodeFeaturesToggle;
    }

    private JTextField getProductStandardization() {
        if (productStandardizationPath == null) {
            productStandardizationPath = new JTextField();
            // Disabled, so the path changes only through Browse and the clear button.
            productStandardizationPath.setEnabled(false);
        }
        return productStandardizationPath;
    }

    private JButton getBrowseProductStandardization() {
        if (browseProductStandardization == null) {
            browseProductStandardization = new JButton();
            browseProductStandardization.setText("Browse...");
            browseProductStandardization.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (openDialog != null) {
                        if (openDialog.showOpenDialog(null) == AlchemistFileChooser.APPROVE_OPTION) {
                            // A chosen file also enables the clear button. The change event below
                            // fires even when the dialog is cancelled.
                            productStandardizationPath.setText(openDialog.getSelectedFile().getAbsolutePath());
                            clearProductStandardization.setEnabled(true);
                        }
                        getNotifier().firePropertyChange(PROPERTY_KEY_PRODUCT_STANDARDIZATION_FILE, null, productStandardizationPath.getText());
                    }
                }
            });

        }
        return browseProductStandardization;

    }

    private JPanel getProductIncludePanel() {
        if (productIncludePanel == null) {
            productIncludePanel = new JPanel();
            // The getter returns the panel just assigned; BoxLayout has to be bound to the same
            // container it lays out.
            productIncludePanel.setLayout(new BoxLayout(getProductIncludePanel(), BoxLayout.X_AXIS));
            // Two vertical columns side by side, filled alternately by
            // createProductIncludeCheckBoxes.
            productIncludePanel.add(getProductIncludeEvenPanel(), null);
            productIncludePanel.add(getProductIncludeOddPanel(), null);
        }
        return productIncludePanel;
    }

    private JPanel getRatioPanel() {
        if (ratioPanel == null) {
            ratioPanel = new JPanel();
            ratioPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        }
        return ratioPanel;
    }

    /**
     * One shared listener, so createRatioTextAreas can detach it from the old fields before
     * replacing them. Each edit only signals that the ratio changed; the new value is read later
     * through getRatio.
     */
    private final DocumentListener ratioChangeListener = new DocumentListener() {

        private void handleChanges(DocumentEvent e) {
            getNotifier().firePropertyChange(PROPERTY_KEY_REACTANT_RATIO, false, true);
        }

        public void changedUpdate(DocumentEvent e) {
            handleChanges(e);
        }

        public void insertUpdate(DocumentEvent e) {
            handleChanges(e);
        }

        public void removeUpdate(DocumentEvent e) {
            handleChanges(e);
        }

    };

    private void createRatioTextAreas(int numberOfReactants, int[] ratio) {
        // Removes the shared listener from the old fields before they are replaced.
        if (ratioText != null) {
            for (int i = 0; i < ratioText.length; i++) {
                ratioText[i].getDocument().removeDocumentListener(ratioChangeListener);
            }
        }
        getRatioPanel().removeAll();
        ratioText = new JTextField[numberOfReactants];
        for (int i = 0; i < ratioText.length; i++) {
            // Each field is a numeric formatted field, 30 pixels wide and of default height, with
            // colons between fields and glue after each.
            ratioText[i] = new JFormattedTextField(NumberFormat.getInstance());
            Dimension dim = ratioText[i].getPreferredSize();
            dim.width = 30;
            // The stored ratio is used only when its length matches the reactant count; otherwise
            // every field starts at 1. Example: a stored {1, 3} with two reactants shows 1:3, and
            // with three reactants shows 1:1:1.
            if (ratio != null && ratioText.length == ratio.length) {
                ratioText[i].setText(String.valueOf(ratio[i]));
            } else {
                ratioText[i].setText("1");
            }
            ratioText[i].setPreferredSize(dim);
            ratioText[i].getDocument().addDocumentListener(ratioChangeListener);
            getRatioPanel().add(ratioText[i]);
            if (i < ratioText.length - 1) {
                getRatioPanel().add(new JLabel(":"));
            }
            getRatioPanel().add(Box.createHorizontalGlue());
        }
        // Refreshes the warning label for the new fields.
        isCorrect();
    }

    private void createProductIncludeCheckBoxes(int numberOfProducts) {
        getProductIncludeEvenPanel().removeAll();
        getProductIncludeOddPanel().removeAll();
        productInclude = new JCheckBox[numberOfProducts];
        for (int i = 0; i < productInclude.length; i++) {
            // Labels are numbered from 1 only when there is more than one product.
            productInclude[i] = new JCheckBox(productInclude.length > 1 ? "Product " + (i + 1) : "Product");
            productInclude[i].addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    getNotifier().firePropertyChange(PROPERTY_KEY_INCLUDED_PRODUCTS, null, null);
                }
            });
            // Even indices go to the first column and odd indices to the second, so with five
            // products the columns read 1, 3, 5 and 2, 4.
            if (i % 2 == 0) {
                getProductIncludeEvenPanel().add(productInclude[i]);
            } else {
                getProductIncludeOddPanel().add(productInclude[i]);
            }
        }
        if (productInclude.length == 1) { // product is always included in this case
            productInclude[0].setEnabled(false);
        }
    }

    private void createInputSynthCodeComboBoxes(int numberOfinputs, AlchemistState state) {
        // Clears and refills the synthesis-code section with form rows: generate checkbox, schema
        // combo, one combo per input, then the output field.
        getSynthesisCodeOptionsPanel().removeAll();
        inputSynthesisCodeFieldCombos = new JComboBox[numberOfinputs];

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 2dlu, fill:min:grow"), getSynthesisCodeOptionsPanel());
        builder.append("Generate Synthesis Code", getGenerateSynthesisCodeCheck());
        builder.append("Field name in Schema", getSchemaSynthesisCodeFieldCombo());
        // The schema combo is filled from the reaction's property keys before the input combos are
        // created.
        initializeSchemaSynthCodeCombo(state);
        for (int i = 0; i < numberOfinputs; i++) {
            inputSynthesisCodeFieldCombos[i] = new JComboBox();
            // New combos start enabled only if generation is already on, matching the checkbox
            // action.
            inputSynthesisCodeFieldCombos[i].setEnabled(getGenerateSynthesisCodeCheck().isSelected());
            builder.append("Field name in" + (reversed ? " Product " : " Reactant ") + (i + 1), inputSynthesisCodeFieldCombos[i]);
        }
        // Both branches fill the combos from the reactant files listed in the state.
        if (reversed) {
            initializeProductSynthCodeCombos(state);
        } else {
            initializeReactantSynthCodeCombos(state);
        }
        builder.append("Field name in Output", getOutputSynthesisCodeText());
    }

    private JPanel getProductIncludeEvenPanel() {
        if (productIncludeEvenPanel == null) {
            productIncludeEvenPanel = new JPanel();
            productIncludeEvenPanel.setLayout(new BoxLayout(getProductIncludeEvenPanel(), BoxLayout.Y_AXIS));
            productIncludeEvenPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        }
        return productIncludeEvenPanel;
    }

    private JPanel getProductIncludeOddPanel() {
        if (productIncludeOddPanel == null) {
            productIncludeOddPanel = new JPanel();
            productIncludeOddPanel.setLayout(new BoxLayout(getProductIncludeOddPanel(), BoxLayout.Y_AXIS));
            productIncludeOddPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        }
        return productIncludeOddPanel;
    }

    private JButton getClearProductStandardization() {
        if (clearProductStandardization == null) {
            clearProductStandardization = new JButton();
            clearProductStandardization.setIcon(new ImageIcon(this.getClass().getResource("/beldetia/alchemist/images/clear.gif")));
            // Starts disabled and is enabled once a file is chosen. Clearing empties the path and
            // disables the button again.
            clearProductStandardization.setEnabled(false);
            clearProductStandardization.setPreferredSize(new Dimension(23, 23));
            clearProductStandardization.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent arg0) {
                    productStandardizationPath.setText("");
                    clearProductStandardization.setEnabled(false);
                }
            });
        }
        return clearProductStandardization;
    }

    private JButton getEditProductStandardization() {
        if (editProductStandardization == null) {
            // Opens the standardizer editor card through EDIT_PRODUCT_STANDARDIZATION_ACTION.
            editProductStandardization = new JButton(EDIT_PRODUCT_STANDARDIZATION_ACTION);
            editProductStandardization.setText("Edit");
        }
        return editProductStandardization;
    }

    private ConfigBuilderPanel getConfigBuilderPanel() {
        if (configBuilderPanel == null) {
            try {
                // Built once through the factory, and a creation failure is shown to the user. The
                // embedded editor is set to ignore a missing license.
                configBuilderPanel = ConfigBuilderPanelFactory.createStandardizerPanel();
            } catch (Exception e) {
                e.printStackTrace();
                AlchemistError.showError("Failed to init embedded standardizer", e);
            }
            configBuilderPanel.setIgnoreMissingLicense(true);
        }
        return configBuilderPanel;
    }

    private JPanel getConfigBuilderHolderPanel() {
        if (configBuilderHolderPanel == null) {
            configBuilderHolderPanel = new JPanel();
            configBuilderHolderPanel.setLayout(new BorderLayout());
            configBuilderHolderPanel.setName("pnlConfigBuilder");
            // The editor fills the card, with the Apply and Cancel buttons along the bottom.
            configBuilderHolderPanel.add(getConfigBuilderPanel(), BorderLayout.CENTER);
            configBuilderHolderPanel.add(getConfigBuilderButtonPanel(), BorderLayout.SOUTH);
        }
        return configBuilderHolderPanel;
    }

    private JPanel getConfigBuilderButtonPanel() {
        if (configBuilderButtonPanel == null) {
            configBuilderButtonPanel = new JPanel();
            configBuilderButtonPanel.setLayout(new BoxLayout(configBuilderButtonPanel, BoxLayout.X_AXIS));
            configBuilderButtonPanel.add(getApplyButton());
            configBuilderButtonPanel.add(getCancelButton());
        }
        return configBuilderButtonPanel;
    }

    private JButton getApplyButton() {
        if (applyButton == null) {
            applyButton = new JButton(APPLY_CONFIG_EDIT_ACTION);
            applyButton.setText("Apply");
        }
        return applyButton;
    }

    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton(CANCEL_CONFIG_EDIT_ACTION);
            cancelButton.setText("Cancel");
        }
        return cancelButton;
    }

    /**
     * holderPanel has only two cards, so next moves between the options view and the editor in
     * either direction.
     */
    private void changeCard() {
        ((CardLayout) holderPanel.getLayout()).next(holderPanel);
    }

    private JPanel getHolderPanel() {
        if (holderPanel == null) {
            holderPanel = new JPanel();
            holderPanel.setLayout(new CardLayout());
            holderPanel.setName("holderPanel");
            // Cards are keyed by the panel names borderPanel and pnlConfigBuilder. The first card
            // added, the options view, is shown at first.
            holderPanel.add(getBorderPanel(), getBorderPanel().getName());
            holderPanel.add(getConfigBuilderHolderPanel(), getConfigBuilderHolderPanel().getName());
        }
        return holderPanel;
    }

    private JPanel getBorderPanel() {
        if (borderPanel == null) {
            borderPanel = new JPanel();
            borderPanel.setLayout(new BorderLayout());
            borderPanel.setName("borderPanel");
            // The options form sits at NORTH, so it keeps its preferred height instead of
            // stretching.
            borderPanel.add(getDefaultPanel(), BorderLayout.NORTH);
        }
        return borderPanel;
    }

    private void initializeSchemaSynthCodeCombo(AlchemistState state) {
        // Lists the selected reaction's property keys in the schema combo and prefers the stored
        // field name.
        RxnMolecule reaction = RxnMolecule.getReaction((Molecule) state.getProperty("ReactorInputPanel_SelectedReaction"));
        String[] values = reaction.properties().getKeys();
        initializeComboForSynthCode(getSchemaSynthesisCodeFieldCombo(), values, (String) state.getProperty(PROPERTY_KEY_SCHEMA_SYNTHESIS_CODE_FIELD));
    }

    private void initializeReactantSynthCodeCombos(AlchemistState state) {
        // Combo i is filled from the property keys of the first molecule read from reactant file
        // i. A stored field list shorter than the file list gives no preference for the remaining
        // combos.
        String[] reactantFiles = (String[]) state.getProperty("ReactorReactantSelector_ReactantFilenameArray");
        String[] keys = (String[]) state.getProperty(PROPERTY_KEY_INPUT_SYNTHESIS_CODE_FIELDS);
        if (keys == null) {
            keys = new String[reactantFiles.length];
        }
        for (int i = 0; i < reactantFiles.length; i++) {
            MolImporter importer = null;
            try {
                importer = new MolImporter(reactantFiles[i]);
                Molecule mol = importer.read();
                if (mol != null) {
                    String[] values = mol.properties().getKeys();
                    initializeComboForSynthCode(inputSynthesisCodeFieldCombos[i], values, (i < keys.length) ? keys[i] : null);
                }
            } catch (Exception e) {
            } finally {
                // The importer is closed whether reading succeeded or failed.
                if (importer != null) {
                    try {
                        importer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void initializeProductSynthCodeCombos(AlchemistState state) {
        // Fills the combos the same way as the forward case, from the reactant files in the state.
        initializeReactantSynthCodeCombos(state);
    }

    private static void initializeComboForSynthCode(JComboBox combo, String[] values, String preferredValue) {
        // Sorts the caller's array in place.
        Arrays.sort(values);
        combo.removeAllItems();
        // Always first, at index 0. leavePage stores a selection of index 0 under the
        // FROM_FILENAME keys.
        combo.addItem("Filename#Index");
        for (int i = 0; i < values.length; i++) {
            // Keeps NAME and Synthesis Code in any letter case even if Properties marks them
            // reserved, plus every non-reserved key. Each is shown with only its first letter
            // capitalized, so COLOR becomes Color.
            if ("NAME".equalsIgnoreCase(values[i]) || "Synthesis Code".equalsIgnoreCase(values[i]) || !Properties.isReserved(values[i])) {
                String val = values[i].substring(0, 1).toUpperCase() + values[i].substring(1).toLowerCase();
                combo.addItem(val);
            }
        }
        if (preferredValue == null) {
            preferredValue = "Synthesis Code";
        }
        // A non-editable JComboBox ignores setSelectedItem for an item not in its list. In that
        // case the first item added, Filename#Index, stays selected.
        combo.setSelectedItem(preferredValue);
    }

    private AbstractAction EDIT_PRODUCT_STANDARDIZATION_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -1435469133662579719L;

        public void actionPerformed(ActionEvent e) {
            // A non-empty path is loaded into the editor first. An empty path opens the editor
            // blank, and Apply later asks where to save.
            if (!(productStandardizationPath.getText().equalsIgnoreCase(""))) {
                try {
                    InputStream inputStream = new FileInputStream(productStandardizationPath.getText());
                    AbstractConfigurationReader reader = new StandardizerConfigurationReader(configElementFactory, inputStream);
                    getConfigBuilderPanel().readConfiguration(reader);
                    inputStream.close();
                } catch (FileNotFoundException e1) {
                    // A missing file only informs the user, because Apply will create it. The card
                    // is switched in every case.
                    JOptionPane.showMessageDialog(ReactorOptionsPanel.this, "File '" + productStandardizationPath.getText() + "' not found.\nA new file with given name will be created", "File not found", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e1) {
                    AlchemistError.showError("Failed to open configuration", e1);
                }
            }
            changeCard();
            // Signals Alchemist_Enable going from true to false while the editor is shown; Apply
            // and Cancel fire the reverse.
            getNotifier().firePropertyChange("Alchemist_Enable", true, false);
        }
    };

    private AbstractAction APPLY_CONFIG_EDIT_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 799930863190337941L;

        public void actionPerformed(ActionEvent e) {
            // With no path set, asks for a save location first. If none is chosen, nothing is
            // written and the editor stays open.
            if (productStandardizationPath.getText().equalsIgnoreCase("") && (getSaveConfigChooser() != null)) {
                if (getSaveConfigChooser().showSaveDialog(ReactorOptionsPanel.this) == AlchemistFileChooser.APPROVE_OPTION) {
                    productStandardizationPath.setText(getSaveConfigChooser().getSelectedFile().getAbsolutePath());
                }
            }
            if (!(productStandardizationPath.getText().equalsIgnoreCase(""))) {
                try {
                    // Overwrites the file at the path with the editor's configuration. The card
                    // switches back only after the write succeeds; on failure an error is shown
                    // and the editor stays open.
                    OutputStream outputStream = new FileOutputStream(productStandardizationPath.getText());
                    AbstractConfigurationWriter writer = new StandardizerConfigurationWriter(outputStream);
                    getConfigBuilderPanel().writeConfiguration(writer);
                    outputStream.close();
                    changeCard();
                    getNotifier().firePropertyChange("Alchemist_Enable", false, true);
                } catch (Exception e1) {
                    AlchemistError.showError("Failed to save configuration", e1);
                }
            }
        }
    };

    private AbstractAction CANCEL_CONFIG_EDIT_ACTION = new AbstractAction() {

        private static final long serialVersionUID = -1330779633226180930L;

        public void actionPerformed(ActionEvent e) {
            // Discards the editor's content without touching the file, then returns to the options
            // card.
            getConfigBuilderPanel().clear();
            changeCard();
            getNotifier().firePropertyChange("Alchemist_Enable", false, true);
        }
    };

}
