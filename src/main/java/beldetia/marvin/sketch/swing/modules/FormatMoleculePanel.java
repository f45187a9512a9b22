/*
 * Provides a Swing panel for choosing the font, style, size and color of atom labels and the
 * thickness and color of bonds, and writes those choices into the editor's document as numbered
 * atom and bond sets that atoms and bonds join through their setSeq. Three radio buttons pick the
 * scope: the current selection, set 0 as the document default, or all sets, where every atom and
 * bond is first moved back to set 0. At construction and on each scope change, initDefaultFonts,
 * declareDefaultColor and initDefaultBondThickness read the document's sets into the default and
 * current value fields. Those fields seed the controls, and applyChanges later compares them
 * against the controls to find what was edited. For a selection, setAtomSets and setBondSets split
 * the selected atoms or bonds into groups sharing a set, merge each group's unchanged attributes
 * with the edited ones, and reuse a matching set or claim a free set number before reassigning
 * setSeq.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own listener for every button and radio button, as a focus listener for the
 * thickness field, and as a callback target so a separately loaded style dialog can push values
 * into the controls.
 */
public class FormatMoleculePanel extends JPanel implements CallbackIface, ActionListener, FocusListener {

    /**
     * Loaded once for the class; when the bundle is missing only a message is printed and the
     * field is left null, so every label and tooltip lookup in the panel depends on the bundle
     * being found.
     */
    private static final  ResourceBundle RESOURCES;

    static{
        ResourceBundle b = null;
        try {
             b = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());
        } catch (MissingResourceException ex) {
             System.err.println("FormatMoleculePanel.properties not found");
        }
        // Assigned through a local so the final field is set exactly once, whether or not the
        // lookup threw.
        RESOURCES=b;
    }

    /**
     * Source of the editor, its document, painter and user settings; every read and write of atom
     * and bond sets goes through it.
     */
    private SketchPanel sketchPanel;
    /**
     * Parent for the message dialogs shown on invalid input.
     */
    private JDialog dialog = null;

    /**
     * Never null after the constructor; an empty selection disables the Selected radio button and
     * makes the read methods fall back to set 0 or leave values unknown.
     */
    private SelectionMolecule selMol;

    private JRadioButton selRB;
    private JRadioButton defRB;
    private JRadioButton allRB;

    private JButton loadButton;
    private JButton saveButton;

    private JButton resetToDefaultButton;

    private JPanel bondPanel;
    private FontAttrPanel atomFontPanel;

    /**
     * Values read from the document for the current scope; null, -1 and 0 mean that the selected
     * atoms' sets disagree on that attribute, and applyChanges compares the panel against them to
     * detect edits.
     */
    private String defaultFontName;
    private int defaultFontStyle;
    private double defaultFontSizeVal;

    /**
     * Thickness currently shown in the text field; 0 means it could not be determined, for example
     * selected bonds in sets of different thickness.
     */
    private double bondThicknessVal;
    /**
     * Copy of the thickness as read from the document, kept so applyChanges can tell whether the
     * user edited it.
     */
    private double defaultBondTVal;
    private JTextField bondThicknessTF;
    private JLabel bondThicknessLabel;

    /**
     * Atom label color read from the document; null covers both a set with no stored color and a
     * selection whose sets disagree.
     */
    private Color defaultColorVal;
    private JButton bondcolorButton;
    private JButton bondResetButton;
    private JLabel bondcolorLabel;
    /**
     * Bond color currently chosen in the panel; null means no explicit color, which the write
     * methods turn into color mode 2.
     */
    private Color bondcolorVal;
    /**
     * Bond color as read from the document, compared with bondcolorVal in applyChanges to detect a
     * cleared color.
     */
    private Color defaultBondcolorVal;
    /**
     * Whether the bond color label already carries the asterisk marker, so setProp runs at most
     * once per created color panel.
     */
    private boolean bondcolorSet = false;

    /**
     * Set only by the Reset to Default button and cleared by the radio buttons; applyChanges uses
     * it to also reset set colors when no bond color is involved.
     */
    private boolean isResetToDefault = false;

    /**
     * The selection may be a SelectionMolecule, a single atom, a single bond or anything else;
     * init must run last because building the panels reads selMol and the dialog.
     */
    public FormatMoleculePanel (SketchPanel sketchPanel,
                                Object selection,
                                JDialog dialog) {
        this.sketchPanel = sketchPanel;

        // A lone atom or bond is wrapped so the rest of the class can treat every selection as a
        // SelectionMolecule.
        if (selection instanceof SelectionMolecule) {
            selMol = (SelectionMolecule)selection;
        }
        else if (selection instanceof MolAtom) {
            selMol = new SelectionMolecule();
            selMol.add((MolAtom)selection);
        }
        else if (selection instanceof MolBond) {
            selMol = new SelectionMolecule();
            selMol.add((MolBond)selection);
        }
        else {
            // Any other object, including null, yields an empty selection, which later selects the
            // Default radio button instead of Selected.
            selMol = new SelectionMolecule();
        }
        this.dialog = dialog;

        init();
    }

    /**
     * Only the "loadAttrPanels" method with non-null data is handled; every other call is ignored
     * and the result is always null.
     */
    public Object callback (String method, Object data) {
        if (method.equals("loadAttrPanels") && data != null) {
            // Expected layout: [0] family, [1] style as text, [2] size as Double, [3] atom color,
            // [4] thickness as Double, [5] bond color; colors are either a String, an Integer RGB
            // or null.
            Object[] params = (Object[])data;

            String fontFam = (String)params[0];
            atomFontPanel.setSelectedFontFamily(fontFam);

            String fontStyle = (String)params[1];
            atomFontPanel.setSelectedStyleStr(fontStyle);

            // The size is cut to a whole number before being set, so 10.7 arrives as 10.0.
            double size = ((Double)params[2]).intValue();
            atomFontPanel.setSelectedSize(size);

            if (params[3] != null) {
                Color color = null;
                // Color.getColor treats the text as the name of a system property, so a name that
                // is not defined gives null and the color falls back to none.
                if (params[3] instanceof String) {
                    color = Color.getColor((String)params[3]);
                }
                else if (params[3] instanceof Integer) {
                    int i = ((Integer)params[3]).intValue();
                    color = new Color(i);
                }
                // A color value that is neither a String nor an Integer also reaches here as null.
                atomFontPanel.setTextColorProp(color);
            }
            else {
                atomFontPanel.setTextColorProp(null);
            }

            // The thickness is taken as given, without the positive-value check that focusLost
            // applies to typed input.
            double d = ((Double)params[4]).doubleValue();
            bondThicknessVal = d;
            bondThicknessTF.setText(String.valueOf(bondThicknessVal));

            // Uses setBondColorProp, so the first pushed bond color also marks the color label
            // with an asterisk.
            if (params[5] != null) {
                Color color = null;
                if (params[5] instanceof String) {
                    color = Color.getColor((String)params[5]);
                }
                else if (params[5] instanceof Integer) {
                    int i = ((Integer)params[5]).intValue();
                    color = new Color(i);
                }
                setBondColorProp(color);
            }
            else {
                setBondColorProp(null);
            }

        }
        return null;
    }

    /**
     * Builds the layout top to bottom: a column with the Selected and Default radio buttons, a row
     * with All and the load and save buttons, then the molecule panel whose creation also reads
     * the initial values from the document.
     */
    private void init() {
        // walks up to the enclosing window; the result is not used
        Component parent = sketchPanel;
        while (parent != null && !(parent instanceof Window))
            parent = parent.getParent();

        // All three grid bag layers use top-left constraints with small insets, and each row is
        // added by advancing gridy.
        GridBagLayout gb = new GridBagLayout();
        setLayout(gb);
        GridBagConstraints gc = SwingUtil.createTopLeftConstraints();
        gc.weightx = 0;
        gc.weighty = 0;
        gc.insets.top = 2;
        gc.insets.left = 5;
        gc.insets.right = 5;
        gc.insets.bottom = 1;
        gc.gridy++;
        gc.anchor = GridBagConstraints.NORTHWEST;

        JPanel panel1;
        panel1 = new JPanel();
        GridBagLayout gb1 = new GridBagLayout();
        panel1.setLayout(gb1);

        GridBagConstraints gc1 = SwingUtil.createTopLeftConstraints();
        gc1.weightx = 0;
        gc1.weighty = 0;
        gc1.insets.top = 2;
        gc1.insets.left = 5;
        gc1.insets.right = 5;
        gc1.insets.bottom = 1;
        gc1.gridy++;
        gc1.anchor = GridBagConstraints.NORTHWEST;

        JPanel p = new JPanel();
        GridBagLayout gbRadio = new GridBagLayout();
        p.setLayout(gbRadio);
        GridBagConstraints gcRadio = SwingUtil.createTopLeftConstraints();
        gcRadio.fill = GridBagConstraints.BOTH;
        gcRadio.insets.top = 8;
        gcRadio.insets.bottom = 0;
        gcRadio.weightx = 1;
        gcRadio.weighty = 1;

        // True only for a non-empty selection; exactly one of Selected and Default starts
        // selected, and Selected is disabled when there is nothing to apply it to.
        boolean selected = selMol != null && !selMol.isEmpty();
        selRB = createRadioButton("Selected", selected, "select", "SelectedText");
        p.add(selRB);
        gcRadio.gridy++;
        gbRadio.setConstraints(selRB, gcRadio);
        selRB.setEnabled(selected);

        // Selected and Default are created before addLoadSavePanel runs, because that method reads
        // their state to decide whether load and save start enabled.
        defRB = createRadioButton("Default", !selected, "default", "DefaultText");
        p.add(defRB);
        gcRadio.gridy++;
        gbRadio.setConstraints(defRB, gcRadio);

        panel1.add(p);
        gb1.setConstraints(p, gc1);

        JPanel panel2 = new JPanel();
        GridBagLayout gb2 = new GridBagLayout();
        panel2.setLayout(gb2);
        GridBagConstraints gc2 = SwingUtil.createTopLeftConstraints();
        gc2.fill = GridBagConstraints.BOTH;
        gc2.insets.right = 15;

        // All starts unselected, so scoping to every set always needs an explicit click.
        allRB = createRadioButton("All", false, "all", "AllText");
        panel2.add(allRB);
        gb2.setConstraints(allRB, gc2);
        gc2.gridx++;

        p = addLoadSavePanel(panel2);
        gb2.setConstraints(p, gc2);

        panel1.add(panel2);
        gc1.insets.top = 5;
        gc1.gridy++;
        gb1.setConstraints(panel2, gc1);

        // The group makes the three scope buttons mutually exclusive; their action commands are
        // what actionPerformed dispatches on.
        ButtonGroup bg = new ButtonGroup();
        bg.add(selRB);
        bg.add(defRB);
        bg.add(allRB);

        // The molecule panel is built after the radio buttons and reads the selection to decide
        // which sub-panels are enabled and which values are loaded.
        p = createMoleculePanel();
        gc1.insets.top = 13;
        gc1.gridy++;
        gb1.setConstraints(p, gc1);

        panel1.add(p);

        add(panel1);
        gb.setConstraints(panel1, gc);
    }

    /**
     * Both text and tooltip are resource keys; the action command is routed back to this panel's
     * actionPerformed.
     */
    private JRadioButton createRadioButton (String text,
                                            boolean selected,
                                            String action,
                                            String tooltip) {
        JRadioButton radioButton = new JRadioButton(RESOURCES.getString(text), selected);
        radioButton.setActionCommand(action);
        radioButton.addActionListener(this);
        radioButton.setToolTipText(RESOURCES.getString(tooltip));

        return radioButton;
    }

    /**
     * Adds its own sub-panel to the given panel and returns it so the caller can set its grid
     * constraints.
     */
    private JPanel addLoadSavePanel (JPanel panel) {
        JPanel panel1 = new JPanel();
        panel.add(panel1);

        GridBagLayout gb;
        GridBagConstraints gc;
        gc = SwingUtil.createTopLeftConstraints();
        panel1.setLayout(gb = new GridBagLayout());
        gc.fill = GridBagConstraints.BOTH;
        gc.insets.left = 20;
        gc.weightx=1;
        gc.weighty=1;
        gc.gridx=0; gc.gridy=0;

        Action loadAction = createAction("load", RESOURCES.getString("LoadStyle"));
        Action saveAction = createAction("save", RESOURCES.getString("SaveStyle"));
        // Saving is disabled from the start when Environment.UNTRUSTED is set.
        saveAction.setEnabled(!Environment.UNTRUSTED);

        loadButton = new JButton(loadAction);
        panel1.add(loadButton);
        gb.setConstraints(loadButton, gc);
        loadButton.setToolTipText(RESOURCES.getString("LoadButtonText"));
        gc.gridx++;

        saveButton = new JButton(saveAction);
        panel1.add(saveButton);
        gb.setConstraints(saveButton, gc);
        saveButton.setToolTipText(RESOURCES.getString("SaveButtonText"));

        // At construction exactly one of Selected and Default is already selected, so both buttons
        // always start disabled here; they are enabled later only when All is chosen.
        if (selRB.isSelected() || defRB.isSelected()) {
            loadButton.setEnabled(false);
            saveButton.setEnabled(false);
        } else {
            loadButton.setEnabled(!Environment.UNTRUSTED);
            saveButton.setEnabled(!Environment.UNTRUSTED);
        }

        return panel1;
    }

    /**
     * Registers this panel as the action's listener, so the action command string is what reaches
     * actionPerformed.
     */
    private Action createAction (String actionCommand, String text) {
        DelegatingAction delAction = new DelegatingAction(actionCommand, text);
        delAction.addActionListener(this);

        return delAction;
    }
    /**
     * Picks which attribute groups are editable from the kind of selection, and in doing so loads
     * the initial font, color and thickness values into the fields.
     */
    private JPanel createMoleculePanel() {
        JPanel p = SwingUtil.createSubPanel(RESOURCES.getString("Molecule"));
        GridBagLayout gb;
        p.setLayout(gb = new GridBagLayout());
        GridBagConstraints c = SwingUtil.createTopLeftConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets.right = 5;
        c.insets.left = 5;
        c.insets.bottom = 5;

        JPanel atomsPanel;

        // A bond selection loads only bond values and disables the atom font panel.
        if (selMol.isBond()) {
            atomsPanel = createAtomsLabelPanel(false);
            bondPanel = createBondsPanel(true);
        }
        else if (selMol.isAtom()) {
            // An atom selection loads only atom values; the bond panel is built without reading
            // the document, so the thickness field shows 0.0 and the panel is greyed.
            atomsPanel = createAtomsLabelPanel(true);
            bondPanel = createBondsPanel(false);
            // Must follow createBondsPanel, because it enables and disables the bond controls that
            // panel creates.
            setBondPanelEnabled(false);
        }
        else {
            // Mixed or empty selections load and enable both groups.
            atomsPanel = createAtomsLabelPanel(true);
            bondPanel = createBondsPanel(true);
        }

        c.gridy++;
        gb.setConstraints(atomsPanel, c);
        p.add(atomsPanel);

        c.insets.top = 3;

        c.gridy++;
        gb.setConstraints(bondPanel, c);
        p.add(bondPanel);

        Action resetToDefaultAction = createAction("resetToDefault", RESOURCES.getString("ResetToDefault"));

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets.right = 5;
        resetToDefaultButton = new JButton(resetToDefaultAction);
        gb.setConstraints(resetToDefaultButton, c);
        p.add(resetToDefaultButton);
        resetToDefaultButton.setToolTipText(RESOURCES.getString("ResetToDefaultButtonText"));

        return p;
    }

    /**
     * When intDef is false no values are read, so the font panel is created from whatever the
     * default fields hold and is disabled.
     */
    private JPanel createAtomsLabelPanel (boolean intDef) {
        ResourceBundle r = RESOURCES;
        // With an empty selection the read methods get false and so load set 0, the document
        // default.
        if (intDef) {
            initDefaultFonts(!selMol.isEmpty());
            declareDefaultColor(true, !selMol.isEmpty());
        }

        // The size is passed as a whole number, so a stored size of 12.5 starts as 12.
        atomFontPanel = new FontAttrPanel(r.getString("Atoms"),
                                          2,
                                          defaultFontName,
                                          defaultFontStyle,
                                          (int)defaultFontSizeVal,
                                          defaultColorVal,
                                          0, 0, null);
        atomFontPanel.setFontFamilyLabel(r.getString("baseFontLabel"));
        atomFontPanel.setSizeLabel(r.getString("fontScaleLabel"));
        atomFontPanel.setSizeToolTip(r.getString("fontScaleToolTip"));

        if (!intDef)
            atomFontPanel.setPanelEnabled(false);

        return atomFontPanel;
    }

    /**
     * Places the thickness panel and the color panel side by side in one row.
     */
    private JPanel createBondsPanel (boolean enableFields) {
        ResourceBundle r = RESOURCES;
        JPanel p = SwingUtil.createSubPanel(r.getString("Bonds"));
        GridBagLayout gb;
        GridBagConstraints gc;
        p.setLayout(gb = new GridBagLayout());
        gc = SwingUtil.createTopLeftConstraints();

        gc.fill = GridBagConstraints.BOTH;
        gc.gridheight = 3;
        gc.weightx=1;
        gc.weighty=1;
        gc.gridx=0; gc.gridy=0;

        JPanel p1 = createBondsThicknessPanel(enableFields);
        p.add(p1);
        gb.setConstraints(p1, gc);
        gc.gridx++;

        p1 = createBondsColorsPanel(enableFields);
        p.add(p1);
        gb.setConstraints(p1 ,gc);

        return p;
    }

    private JPanel createBondsThicknessPanel (boolean enableFields) {

        // Only when fields are enabled is the thickness read from the document; otherwise
        // bondThicknessVal keeps its previous value.
        if (enableFields)
            initDefaultBondThickness(!selMol.isEmpty());

        ResourceBundle r = RESOURCES;
        JPanel p = new JPanel();

        GridBagLayout gb;
        GridBagConstraints gc;
        p.setLayout(gb = new GridBagLayout());
        gc = SwingUtil.createTopLeftConstraints();
        gc.insets.right = 10;

        bondThicknessLabel = new JLabel(r.getString("Thickness"));
        p.add(bondThicknessLabel);
        gb.setConstraints(bondThicknessLabel, gc);

        // Edits are checked and stored only in focusLost, so text typed but not yet committed by a
        // focus change is not in bondThicknessVal.
        bondThicknessTF = new JTextField(5);
        p.add(bondThicknessTF);
        bondThicknessTF.setText(String.valueOf(bondThicknessVal));
        bondThicknessTF.addFocusListener(this);

        gc.gridx++;
        gc.weightx=1;
        gc.weighty=1;
        gb.setConstraints(bondThicknessTF, gc);

        return p;
    }

    /**
     * Reads the bond color before the chooser button is created so the button starts with that
     * color.
     */
    private JPanel createBondsColorsPanel (boolean enableFields) {
        if (enableFields)
            declareDefaultColor(false, !selMol.isEmpty());

        ResourceBundle r = RESOURCES;
        JPanel p = new JPanel();
        GridBagLayout gb;
        GridBagConstraints gc;
        p.setLayout(gb = new GridBagLayout());
        gc = SwingUtil.createTopLeftConstraints();
        gc.insets.right = 10;

        bondcolorLabel = new JLabel(r.getString("Colors"));
        p.add(bondcolorLabel);
        gb.setConstraints(bondcolorLabel, gc);
        gc.gridx++;

        // The button's command is "bondcolor", which actionPerformed answers by opening the sketch
        // panel's color chooser.
        bondcolorButton = FontAttrPanel.createColorChooser(this,
                                                           "bondcolor",
                                                           bondcolorVal);
        // A freshly created color panel has an unmarked label, so the next color change may add
        // the asterisk again.
        bondcolorSet = false;
        p.add(bondcolorButton);
        gb.setConstraints(bondcolorButton, gc);
        gc.gridx++;
        gc.weightx = 1;
        gc.weighty = 1;

        // The reset button sends "bondreset", which clears the bond color to none.
        bondResetButton = createResetButton("bondreset", "colorResetToolTip");
        p.add(bondResetButton);
        gb.setConstraints(bondResetButton, gc);

        return p;
    }

    /**
     * Changes only the bond group; the atom font panel is enabled and disabled separately by the
     * callers.
     */
    private void setBondPanelEnabled(boolean enable) {
        ResourceBundle r = RESOURCES;

        bondPanel.setEnabled(enable);
        // The disabled look is a grey titled border with 0, 5, 5, 5 padding; enabling restores the
        // standard sub-panel decoration.
        if (!enable) {
            Border border = BorderFactory.createTitledBorder(null,
                                         r.getString("Bonds"),
                                         TitledBorder.LEADING,
                                         TitledBorder.TOP, null, Color.gray);
            bondPanel.setBorder(
                BorderFactory.createCompoundBorder(
                    border,
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        }
        else {
            SwingUtil.decorateSubPanel(bondPanel, r.getString("Bonds"));
        }
        // Each bond control is switched individually, since disabling the container alone leaves
        // its children active.
        bondThicknessLabel.setEnabled(enable);
        bondThicknessTF.setEnabled(enable);
        bondcolorButton.setEnabled(enable);
        bondcolorLabel.setEnabled(enable);
        bondResetButton.setEnabled(enable);
    }

    /**
     * Fills defaultFontName, defaultFontStyle and defaultFontSizeVal from the selected atoms'
     * sets, or from set 0 when selectAtoms is false.
     */
    private void initDefaultFonts(boolean selectAtoms) {
        UserSettings settings = sketchPanel.getUserSettings();
        MDocument mdoc = (MDocument) sketchPanel.getEditor().getDocument();
        // Start from the unknown markers; with selectAtoms true but an empty selection none of the
        // branches below runs and the markers stay.
        defaultFontName = null;
        defaultFontStyle = -1;
        defaultFontSizeVal = 0;

        if (selectAtoms && !selMol.isEmpty()) {
            MolAtom[] sel_a = selMol.getAtomArray();
            // Reads the first atom, so this branch relies on the selection containing at least one
            // atom.
            int set = sel_a[0].getSetSeq();
            boolean sameset = true;
            int i = 1;

            // i ends up one past the first atom whose setSeq differs from the first one
            while (sameset && i < sel_a.length) {
                if (sel_a[i].getSetSeq() != set)
                    sameset = false;
                i++;
            }

            if (sameset) { //az elsovel azonos setSeq-ual rendelkeznek
                if (mdoc.getAtomSetFont(set) != null) {
                    defaultFontName = mdoc.getAtomSetFont(set).getFamily();
                    defaultFontStyle = mdoc.getAtomSetFont(set).getStyle();
                    defaultFontSizeVal = mdoc.getAtomSetFont(set).getSizeDouble();
                } else { //default setSeq
                    // A set with no stored font falls back to the user settings' atom font, plain
                    // style and a size scaled from the atom size: 0.4 gives 12.0 and 0.5 gives
                    // 15.0.
                    defaultFontName = fontName(settings.getAtomFont());
                    defaultFontStyle = Font.PLAIN;
                    defaultFontSizeVal = 12.0 * (settings.getAtomSize()/0.4);
                }

                return;
            }
            else { //elkeveredtek a setSeq-ual
                // Collects the distinct setSeq values from the first differing atom onward; for
                // setSeqs [2, 2, 5, 2, 7] the scan stops with i = 3, giving s = [5, 2, 7] and k =
                // 3, while set 2 of the first atom stays the reference.
                int s[] = new int[sel_a.length];
                s[0] = sel_a[i-1].getSetSeq();
                int k = 1;

                // Each later atom's set is added only if it is not already among the first k
                // entries of s.
                for (int j = i; j < sel_a.length; j++) {
                    int l = 0;
                    boolean different = true;
                    while (different && l < k) {
                        if (sel_a[j].getSetSeq() == s[l])
                            different = false;
                        l++;
                    }
                    if (different) {
                        s[k] = sel_a[j].getSetSeq();
                        k++;
                    }
                }

                String fontname = null;
                int fontstyle;
                double fontsize;
                boolean sameName = true;
                boolean sameStyle = true;
                boolean sameSize = true;

                // The reference values come from the first atom's set; each attribute is then
                // checked against every collected set.
                int k_karakter = 0;
                if (mdoc.getAtomSetFont(set) != null) {
                    fontname = mdoc.getAtomSetFont(set).getFamily();
                    fontstyle = mdoc.getAtomSetFont(set).getStyle();
                    fontsize = mdoc.getAtomSetFont(set).getSizeDouble();
                }
                else {
                    fontname = fontName(settings.getAtomFont());
                    fontstyle = Font.PLAIN;
                    // In this branch the settings-derived size is cut to a whole number, so 13.5
                    // becomes 13.0.
                    fontsize = (int)(12.0 * (settings.getAtomSize()/0.4));
                }

                // family, style and size are compared independently of each other
                while ((sameName || sameStyle || sameSize) && (k_karakter < k)) {
                    set = s[k_karakter];

                    if (mdoc.getAtomSetFont(set) != null) {
                        if (!fontname.equals(mdoc.getAtomSetFont(set).getFamily()))
                            sameName = false;
                        if (fontstyle != mdoc.getAtomSetFont(set).getStyle())
                            sameStyle = false;
                        if (fontsize != mdoc.getAtomSetFont(set).getSizeDouble())
                            sameSize = false;
                    }
                    else { //default setSeq
                        if (!fontname.equals(fontName(settings.getAtomFont())))
                            sameName = false;
                        if (fontstyle != Font.PLAIN)
                            sameStyle = false;
                        if (fontsize != 12.0 * (settings.getAtomSize()/0.4))
                            sameSize = false;
                    }

                    k_karakter++;
                }
                // Only attributes on which every collected set agrees are stored; the others keep
                // the unknown markers set at entry.
                if (sameName)
                    defaultFontName = fontname;
                if (sameStyle)
                    defaultFontStyle = fontstyle;
                if (sameSize)
                    defaultFontSizeVal = fontsize;

                return;
            }
        }
        else if (!selectAtoms) {
            // harmadik eset az allito osszeseken
            int set = 0;
            // Set 0 is the document default set; with no stored font it falls back to the same
            // settings-derived font as above.
            if (mdoc.getAtomSetFont(set) != null) {
                defaultFontName = mdoc.getAtomSetFont(set).getFamily();
                defaultFontStyle = mdoc.getAtomSetFont(set).getStyle();
                defaultFontSizeVal = mdoc.getAtomSetFont(set).getSizeDouble();
            }
            else { //default setSeq
                defaultFontName = fontName(settings.getAtomFont());
                defaultFontStyle = Font.PLAIN;
                defaultFontSizeVal = 12.0 * (settings.getAtomSize()/0.4);
            }
        }
    }

    /**
     * With atom true it fills defaultColorVal, otherwise bondcolorVal and defaultBondcolorVal; a
     * set without a stored color gives null.
     */
    private void declareDefaultColor(boolean atom, boolean selectAtoms) {
        MDocument mdoc = (MDocument) sketchPanel.getEditor().getDocument();
        // Values are cleared first, so every path that stores nothing leaves the color at none.
        if (atom)
            defaultColorVal = null;
        else {
            defaultBondcolorVal = null;
            bondcolorVal = null;
        }
        // With selectAtoms true and an empty selection nothing is stored and the colors stay null.
        if (selectAtoms && !selMol.isEmpty()) {
            MolAtom[] sel_a = selMol.getAtomArray();
            MolBond[] sel_b = selMol.getBondArray();

            // A selection without bonds leaves both bond colors null.
            if (!atom && (sel_b.length == 0))
                return;
            else {
                int set;
                // The atom path reads the first atom, so it relies on the selection containing at
                // least one atom.
                if (atom)
                    set = sel_a[0].getSetSeq();
                else
                    set = sel_b[0].getSetSeq();

                boolean sameset = true;
                // sameset was just set to true, so the scan always starts at index 1.
                int i = sameset ? 1 : 0;
                int upper_limit = atom ? sel_a.length : sel_b.length;
                // i ends up one past the first element whose setSeq differs from the first one
                while (sameset && i < upper_limit) {
                    if (atom) {
                        if (sel_a[i].getSetSeq() != set)
                            sameset = false;
                    }
                    else {
                        if (sel_b[i].getSetSeq() != set)
                            sameset = false;
                    }
                    i++;
                }

                // A shared set gives its stored color; if it has none the value stays null.
                if (sameset) {
                    if (atom && mdoc.getAtomSetColor(set) != null) {
                        defaultColorVal = mdoc.getAtomSetColor(set);
                    }
                    else if (!atom && mdoc.getBondSetColor(set) != null) {
                        bondcolorVal = mdoc.getBondSetColor(set);
                        defaultBondcolorVal = bondcolorVal;
                    }
                }
                else { //elkeveredtek a setSeq-ual
                    // Same distinct-set collection as in initDefaultFonts, over atoms or bonds
                    // depending on the flag.
                    int s[];
                    if (atom)
                        s = new int[sel_a.length];
                    else
                        s = new int[sel_b.length];

                    if (atom)
                        s[0] = sel_a[i-1].getSetSeq();
                    else
                        s[0] = sel_b[i-1].getSetSeq();
                    int k = 1;

                    int j;
                    for (j = i; j < upper_limit; j++) {
                        int l = 0;
                        boolean different = true;
                        while (different && l < k) {
                            if (atom) {
                                if (sel_a[j].getSetSeq() == s[l])
                                    different = false;
                            }
                            else {
                                if (sel_b[j].getSetSeq() == s[l])
                                    different = false;
                            }
                            l++;
                        }
                        if (different) {
                            if (atom)
                                s[k] = sel_a[j].getSetSeq();
                            else
                                s[k] = sel_b[j].getSetSeq();
                            k++;
                        }
                    }

                    // Unlike fonts, a reference set without a stored color ends the check at once,
                    // so mixed sets keep a color only if every one stores the same color.
                    Color color = null;
                    boolean same;
                    if (atom && mdoc.getAtomSetColor(set) != null) {
                        color = mdoc.getAtomSetColor(set);
                        same = true;
                    }
                    else if (!atom && mdoc.getBondSetColor(set) != null) {
                        color = mdoc.getBondSetColor(set);
                        same = true;
                    }
                    else
                        same = false;

                    if (same) {
                        int k_karakter = 0;
                        while (same && k_karakter < k) {
                            set = s[k_karakter];

                            if (atom && mdoc.getAtomSetColor(set) != null) {
                                if (!color.equals(mdoc.getAtomSetColor(set)))
                                    same = false;
                            }
                            else if (!atom && mdoc.getBondSetColor(set) != null) {
                                if (!color.equals(mdoc.getBondSetColor(set)))
                                    same = false;
                            }
                            else
                                same = false;
                            k_karakter++;
                        }
                        // Only an exact match across all collected sets stores the color;
                        // otherwise the value set at entry, null, stays.
                        if (same) {
                            if (atom)
                                defaultColorVal = color;
                            else {
                                bondcolorVal = color;
                                defaultBondcolorVal = color;
                            }
                        }
                    }
                }
            }
        }
        else if (!selectAtoms) {
            // Set 0 is read for the Default and All scopes; a missing color gives null.
            int set = 0;
            if (atom && mdoc.getAtomSetColor(set) != null)
                defaultColorVal = mdoc.getAtomSetColor(set);
            else if (atom && mdoc.getAtomSetColor(set) == null)
                defaultColorVal = null;
            else if (!atom && mdoc.getBondSetColor(set) != null) {
                bondcolorVal = mdoc.getBondSetColor(set);
                defaultBondcolorVal = bondcolorVal;
            }
            else if (!atom && mdoc.getBondSetColor(set) == null) {
                bondcolorVal = null;
                defaultBondcolorVal = null;
            }
        }
    }

    /**
     * Sets bondThicknessVal from the selected bonds' sets, or from set 0 when selectBonds is
     * false, and copies the result into defaultBondTVal.
     */
    private void initDefaultBondThickness(boolean selectBonds) {
        UserSettings settings = sketchPanel.getUserSettings();
        MDocument mdoc = (MDocument) sketchPanel.getEditor().getDocument();

        // 0 marks an unknown thickness; it stays 0 for an empty selection with selectBonds true,
        // for a selection without bonds, and for sets that disagree.
        bondThicknessVal = 0;
        defaultBondTVal = 0;

        if (!selMol.isEmpty() && selectBonds) {
            MolBond[] sel_b = selMol.getBondArray();

            if (sel_b.length > 0) {
                int set = sel_b[0].getSetSeq();

                boolean sameset = true;
                int i = 1;

                // check whether all bonds share the first bond's setSeq;
                // i ends up one past the first differing bond
                while (sameset && i < sel_b.length) {
                    if (sel_b[i].getSetSeq() != set)
                        sameset = false;
                    i++;
                }

                if (sameset) { // az elsovel azonos setSeq-uak
                    // A stored thickness of 0 means the set has none, so the user settings' wire
                    // thickness is shown instead.
                    if (mdoc.getBondSetThickness(set) != 0) {
                        bondThicknessVal = mdoc.getBondSetThickness(set);
                    }
                    else { //default setSeq
                        bondThicknessVal = settings.getWireThickness();
                    }
                }
                else { // elkeveredtek
                    // Distinct sets are collected from the first differing bond onward, as in
                    // initDefaultFonts.
                    int s[] = new int[sel_b.length];
                    s[0] = sel_b[i-1].getSetSeq();
                    int k = 1; // kulonbozo setSeq-uk szama

                    // setSeq-k gyujtese
                    for (int j = i; j < sel_b.length; j++) {
                        int l = 0;
                        boolean different = true;
                        while (different && l < k) {
                            if (sel_b[j].getSetSeq() == s[l])
                                different = false;
                            l++;
                        }
                        if (different) {
                            s[k] = sel_b[j].getSetSeq();
                            k++;
                        }
                    }

                    double thickness;
                    boolean same = true;
                    // The reference thickness is the first bond's set; double values are compared
                    // exactly, so 0.064 and 0.0640001 count as different.
                    if (mdoc.getBondSetThickness(set) != 0) {
                        thickness = mdoc.getBondSetThickness(set);
                    }
                    else { //default setSeq
                        thickness = settings.getWireThickness();
                    }

                    // check whether every collected set has the same thickness
                    int k_karakter = 0;

                    while (same && (k_karakter < k)) {
                        set = s[k_karakter];

                        if (mdoc.getBondSetThickness(set) != 0) {
                            if (thickness != mdoc.getBondSetThickness(set))
                                same = false;
                        }
                        else { //default setSeq
                            if (thickness != settings.getWireThickness())
                                same = false;
                        }
                        k_karakter++;
                    }
                    // When any set differs, bondThicknessVal keeps the 0 assigned at entry.
                    if (same) {
                        bondThicknessVal = thickness;
                    }
                }
            }
        }
        else if (!selectBonds) {
            // Set 0 gives the thickness for the Default and All scopes.
            int set = 0;

            if (mdoc.getBondSetThickness(set) != 0) {
                bondThicknessVal = mdoc.getBondSetThickness(set);
            }
            else { //default setSeq
                bondThicknessVal = settings.getWireThickness();
            }
        }
        // Copied on every path so applyChanges can detect an edit by comparing the two fields.
        defaultBondTVal = bondThicknessVal;
    }

    /**
     * The text and tooltip come from the bundle; the command string is what actionPerformed
     * receives.
     */
    private JButton createResetButton (String method, String tooltip) {
        JButton resetButton = new JButton(RESOURCES.getString("Reset"));
        resetButton.setActionCommand(method);
        resetButton.setToolTipText(RESOURCES.getString(tooltip));
        resetButton.addActionListener(this);
        return resetButton;
    }

    /**
     * Dispatches on the action command set by the radio buttons, buttons and actions built in
     * init.
     */
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        // A null result from the chooser leaves the current bond color unchanged.
        if (action.equals("bondcolor")) {
            Color color = sketchPanel.showColorChooserDialog(bondcolorVal);
            if (color != null) {
                setBondColorProp(color);
            }
        }
        else if (action.equals("bondreset")) {
            // Null means no explicit bond color; the label is still marked as changed.
            setBondColorProp(null);
        }
        else if (action.equals("select")) {
            // Reloads values from the selection with the same split as createMoleculePanel: bonds
            // only, atoms only, or both.
            isResetToDefault = false;
            if (selMol.isBond()) {
                initDefaultBondThickness(true);
                declareDefaultColor(false, true);

                bondThicknessTF.setText(String.valueOf(bondThicknessVal));
                // setBondColor updates the swatch without adding the asterisk, since these values
                // are loaded, not edited.
                setBondColor(defaultBondcolorVal);

                atomFontPanel.setPanelEnabled(false);
                setBondPanelEnabled(true);
            }
            else if (selMol.isAtom()) {
                // The atom branch reloads fonts and colors and leaves the bond fields as they
                // were, greyed.
                initDefaultFonts(true);
                declareDefaultColor(true, true);

                atomFontPanel.setSelectedFontFamily(defaultFontName);
                atomFontPanel.setSelectedStyle(defaultFontStyle);
                atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
                atomFontPanel.setTextColor(defaultColorVal);

                atomFontPanel.setPanelEnabled(true);
                setBondPanelEnabled(false);
            }
            else {
                // The mixed case reloads all four attribute groups and enables both panels.
                initDefaultFonts(true);
                declareDefaultColor(true, true);
                initDefaultBondThickness(true);
                declareDefaultColor(false, true);

                atomFontPanel.setSelectedFontFamily(defaultFontName);
                atomFontPanel.setSelectedStyle(defaultFontStyle);
                atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
                atomFontPanel.setTextColor(defaultColorVal);

                bondThicknessTF.setText(String.valueOf(bondThicknessVal));
                setBondColor(defaultBondcolorVal);

                atomFontPanel.setPanelEnabled(true);
                setBondPanelEnabled(true);
            }
            // Loading and saving styles is offered only for the All scope.
            loadButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
        else if (action.equals("default") || action.equals("all")) {
            // Default and All both load set 0 into every control and differ only in whether load
            // and save are enabled.
            isResetToDefault = false;
            initDefaultFonts(false);
            declareDefaultColor(true, false);
            initDefaultBondThickness(false);
            declareDefaultColor(false, false);

            atomFontPanel.setSelectedFontFamily(defaultFontName);
            atomFontPanel.setSelectedStyle(defaultFontStyle);
            atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
            atomFontPanel.setTextColor(defaultColorVal);

            bondThicknessTF.setText(String.valueOf(bondThicknessVal));
            setBondColor(defaultBondcolorVal);

            atomFontPanel.setPanelEnabled(true);
            setBondPanelEnabled(true);
            // Default keeps load and save disabled; All enables them unless Environment.UNTRUSTED
            // is set.
            if (action.equals("default")) {
                loadButton.setEnabled(false);
                saveButton.setEnabled(false);
            }
            else if (action.equals("all")) {
                loadButton.setEnabled(!Environment.UNTRUSTED);
                saveButton.setEnabled(!Environment.UNTRUSTED);
            }
        }
        else if (action.equals("load")) {
            // The style loading dialog is loaded by name; when loading gives null nothing happens.
            CallbackIface loader = (CallbackIface)MarvinModule.load("sketch.swing.LoadJournalStyleDialog",sketchPanel);
            if (loader != null) {
                loader.callback("setSketchPanel",sketchPanel);
                loader.callback("setFormatMoleculePanel",this);
                loader.callback("show", null);
            } else {
                return;
            }
        }
        else if (action.equals("save")) {
            // The save dialog receives the sketch panel, this panel, a start directory and a
            // command array.
            CallbackIface saver = (CallbackIface)MarvinModule.load("sketch.swing.LoadSaveJSDialog",sketchPanel);
            if (saver != null) {
                saver.callback("setSketchPanel",sketchPanel);
                saver.callback("setFormatMoleculePanel",this);
                // The start directory is the styles directory, falling back to the dot directory
                // when that is null.
                File def = InstallStyles.getStyleDir();
                if(def == null)
                    def = DotfileUtil.getDotDir();
                saver.callback("setFile",def);
                // Layout: [0] "saveAs", [1] family, [2] style text, [3] size text, [4] atom color,
                // [5] thickness text, [6] bond color; colors are an Integer RGB or "default".
                Object[] params = new Object[7];
                params[0] = "saveAs";
                params[1] = atomFontPanel.getSelectedFontFamily();
                params[2] = atomFontPanel.getSelectedStyleStr();
                // A size of 12.0 becomes the text "12.0".
                params[3] = new Double(atomFontPanel.getSelectedSize()).toString();

                if (atomFontPanel.getSelectedColor() != null)
                    params[4] = new Integer(atomFontPanel.getSelectedColor().getRGB());
                else
                    params[4] = "default";

                // The raw field text is sent, not bondThicknessVal, so unvalidated input can be
                // saved.
                params[5] = bondThicknessTF.getText();

                if (bondcolorVal != null)
                    params[6] = new Integer(bondcolorVal.getRGB());
                else
                    params[6] = "default";

                saver.callback("setCommand",params);
            } else {
                return;
            }
        }
        else if (action.equals("resetToDefault")) {
            // The flag lets applyChanges also reset set colors even when no color value changed.
            isResetToDefault = true;
            // For a Selected atom scope the built-in defaults are also copied into the default
            // fields, so applyChanges compares the panel against these reset values.
            if (selRB.isSelected() && selMol.isAtom()) {
                defaultFontName = fontName(
                        MolPainterCommon.DEFAULT_BASE_FONT);
                atomFontPanel.setSelectedFontFamily(defaultFontName);

                defaultFontStyle = Font.PLAIN;
                atomFontPanel.setSelectedStyle(Font.PLAIN);

                defaultFontSizeVal = 12.0;
                atomFontPanel.setSelectedSize((int)defaultFontSizeVal);

                // Null means no explicit atom label color.
                defaultColorVal = null;
                atomFontPanel.setTextColorProp(defaultColorVal);
            }
            else if (selRB.isSelected() && selMol.isBond()) {
                // Only bondThicknessVal is changed, not defaultBondTVal, so applyChanges sees
                // 0.064 as an edit unless the loaded thickness was already 0.064.
                bondThicknessVal = 0.064;
                bondThicknessTF.setText(String.valueOf(bondThicknessVal));
                setBondColorProp(null);
            }
            else {
                // Every other scope resets all attributes: base font family, plain style, size 12,
                // no color, thickness 0.064 and no bond color.
                atomFontPanel.setSelectedFontFamily(fontName(
                        MolPainterCommon.DEFAULT_BASE_FONT));
                atomFontPanel.setSelectedStyle(Font.PLAIN);
                atomFontPanel.setSelectedSize(12.0);
                atomFontPanel.setTextColorProp(null);
                bondThicknessVal = 0.064;
                bondThicknessTF.setText(String.valueOf(0.064));
                setBondColorProp(null);
            }
        }
    }

    /**
     * Sets the value and swatch without marking the label; does nothing before the color button
     * exists.
     */
    private void setBondColor(Color color) {
        if (bondcolorButton != null) {
            bondcolorVal = color;
            bondcolorButton.setBackground(color);
        }
    }

    /**
     * Same as setBondColor, but the first change after the color panel is built also marks the
     * label with an asterisk.
     */
    private void setBondColorProp(Color color) {
        if (bondcolorButton != null) {
            bondcolorVal = color;
            bondcolorButton.setBackground(color);
            // The flag stops a second asterisk from being added by later color changes.
            if (!bondcolorSet) {
                bondcolorSet = true;
                setProp(bondcolorLabel);
            }
        }
    }

    /**
     * Marks a label as edited; calling it twice on the same label adds a second asterisk.
     */
    static void setProp (JLabel label) {
        if (label != null) {
            String current =label.getText();
            // "Colors" becomes "<html><small>*</small>Colors</html>".
            label.setText("<html><small>*</small>"+current+"</html>");
            // The text grew, so the enclosing window, if any, is re-packed to fit.
            Window dlg = findWindow(label);
            if (dlg != null) {
                dlg.pack();
            }
        }
    }

    /**
     * Climbs parents until a Window is reached; returns null if the component is not inside one.
     */
    private static Window findWindow (Component comp) {
        while (comp != null && !(comp instanceof Window))
            comp = comp.getParent();
        return (Window)comp;
    }

    /**
     * Writes the panel's values to the document for whichever scope radio button is selected.
     */
    void applyChanges() {

        // Each attribute group is written only when it differs from what was loaded, so unchanged
        // sets are left untouched.
        if (selRB.isSelected()) {
            int int_selieesed = new Double(atomFontPanel.getSelectedSize()).intValue();
            int int_defaultfontsize = new Double(defaultFontSizeVal).intValue();

            // Sizes are compared as whole numbers, so a panel size of 12.7 against a loaded 12.0
            // counts as unchanged; any explicit atom color always counts as a change.
            if (((!atomFontPanel.getSelectedFontFamily().equals(defaultFontName)) ||
                 (atomFontPanel.getSelectedStyle() != defaultFontStyle) ||
                 (int_selieesed != int_defaultfontsize) ||
                 (atomFontPanel.getSelectedColor() != null))&& !selMol.isEmpty()) {
                setAtomSets();
            }

            // Set colors are cleared when the user removed an atom color that was loaded, or after
            // Reset to Default when no bond color is in play.
            if ((atomFontPanel.getSelectedColor() == null && defaultColorVal != null) ||
                (bondcolorVal == null && defaultBondcolorVal == null && isResetToDefault)){
                resetSetColor(true);
            }
            // A thickness edit or any explicit bond color triggers regrouping of the selected
            // bonds.
            if ((bondThicknessVal != defaultBondTVal || bondcolorVal != null)&& !selMol.isEmpty()) {
                setBondSets();
            }
            // Bond set colors are cleared when a loaded bond color was removed, or after Reset to
            // Default with no bond colors.
            if ((bondcolorVal == null && defaultBondcolorVal != null) ||
                (bondcolorVal == null && defaultBondcolorVal == null && isResetToDefault)){
                resetSetColor(false);
            }
        }
        // Default writes only set 0; atoms and bonds in other sets keep them.
        if (defRB.isSelected()) {setDefaultValues();}
        // All first empties every set so that set 0, written next, applies to the whole molecule.
        if (allRB.isSelected()) {
            clearAllTheSets();
            setDefaultValues();
        }
    }

    /**
     * Clears stored set data in both the document and the painter, then moves each atom and bond
     * back to set 0.
     */
    private void clearAllTheSets() {
        MolEditor editor = sketchPanel.getEditor();
        MDocument mdoc = (MDocument) editor.getDocument();
        // The setSeq reset below is still needed, since clearing sets does not change the atoms
        // and bonds that refer to them.
        mdoc.clearSets();
        MolPainter painter = (MolPainter) editor.getPainter();
        MolPainterCommon common = painter.getCommon();
        common.clearSetPalette();
        Molecule mol = editor.getMol();

        MolAtom[] atom_array = mol.getAtomArray();
        int i = 0;
        while(i < atom_array.length) {
            atom_array[i].setSetSeq(0);
            i++;
        }
        MolBond[] bond_array = mol.getBondArray();
        i = 0;
        while(i < bond_array.length) {
            bond_array[i].setSetSeq(0);
            i++;
        }
    }

    /**
     * Writes the panel values into set 0, the document default set.
     */
    private void setDefaultValues() {
        MolEditor ed = sketchPanel.getEditor();
        // The font is written only when family, style and size are all known; otherwise a message
        // is shown and the font is skipped, but colors and thickness are still written.
        if (atomFontPanel.getSelectedFontFamily() != null && atomFontPanel.getSelectedStyle() != -1 && atomFontPanel.getSelectedSize() != 0) {
            String otherDefaultFont = atomFontPanel.getSelectedFontFamily();
            String defaultFont = fontName(sketchPanel.getUserSettings().getAtomFont());
            double settingsDefaultFontSize = 12.0 * sketchPanel.getUserSettings().getAtomSize()/0.4;
            int int_settings_size = new Double(settingsDefaultFontSize).intValue();
            int int_atomFontPanel_size = new Double(atomFontPanel.getSelectedSize()).intValue();
            // A font equal to the settings default, compared by family, plain style and
            // whole-number size, is stored as null; with atom size 0.4 a panel size of 12.0 clears
            // the set 0 font.
            if (!otherDefaultFont.equals(defaultFont) ||
                atomFontPanel.getSelectedStyle() != Font.PLAIN ||
                int_atomFontPanel_size != int_settings_size)
            {
                Font mfont = atomFontPanel.getSelectedFont();
                MFont mf = new MFont(mfont.getFamily(), mfont.getStyle(),
                          (double) mfont.getSize2D());
                ed.getDocument().setAtomSetFont(0, mf);
            }
            else ed.getDocument().setAtomSetFont(0, null);
        }
        else
            JOptionPane.showMessageDialog(dialog,
                                          "All of the font fields should be set. Default font will not be created. ",
                                          "Invalid value",
                                          JOptionPane.INFORMATION_MESSAGE);

        // Without an explicit color set 0 gets color mode 2 and its palette color is cleared.
        if (atomFontPanel.getSelectedColor() != null)
            ed.getDocument().setAtomSetRGB(0, atomFontPanel.getSelectedColor().getRGB());
        else {
            // Both the document mode and the painter's palette entry are updated, keeping the two
            // in step.
            ed.getDocument().setAtomSetColorMode(0, 2);
            ed.getPainter().getCommon().setAtomSetColor(0, null);
        }

        // An unknown thickness of 0 leaves set 0 unchanged; a value equal to the settings' wire
        // thickness is stored as 0.0, which the read methods treat as "use the setting".
        if (bondThicknessVal != 0)
            if (bondThicknessVal ==sketchPanel.getUserSettings().getWireThickness())
                ed.getDocument().setBondSetThickness(0, 0.0);
            else
                ed.getDocument().setBondSetThickness(0, bondThicknessVal);
        // Bond color follows the same rule as atom color: explicit RGB or mode 2 with no palette
        // color.
        if (bondcolorVal != null)
            ed.getDocument().setBondSetRGB(0, bondcolorVal.getRGB());
        else {
            ed.getDocument().setBondSetColorMode(0, 2);
            ed.getPainter().getCommon().setBondSetColor(0, null);
        }
    }

// Helper methods

    private void setAtomSets() {
        // Moves the selected atoms into atom sets that carry the panel's font and color, either as
        // one block or group by group.
        final MDocument mdoc = (MDocument) sketchPanel.getEditor().getDocument();
        MolPainter painter = sketchPanel.getEditor().getPainter();
        MolPainterCommon common = painter.getCommon();
        final ColorCollection cc = painter.getColors();

        MolAtom[] sel_a = selMol.getAtomArray();
        Color color = atomFontPanel.getSelectedColor();

        // The one-block path is taken when the family is unchanged, style and size both differ,
        // and an explicit color is chosen; every other case goes to the grouping path.
        if ((atomFontPanel.getSelectedFontFamily() != null && atomFontPanel.getSelectedFontFamily().equals(defaultFontName))
          && (atomFontPanel.getSelectedStyle() != defaultFontStyle)
          && (atomFontPanel.getSelectedSize() != defaultFontSizeVal)
          && color != null) {
            Font font = atomFontPanel.getSelectedFont();
            int flag = -1;

            // ha nincs egyezo setSeq, szabad hely keresese (1 -> max), new Font, Color beallitas
            if ((flag = thereIsASetLike(font, color)) < 0) {

                List LIST = new ArrayList(sel_a.length);
                int ii = 0;
                while (ii < sel_a.length) {
                    LIST.add(sel_a[ii]);
                    ii++;
                }
                // The selected atoms are passed so their own current sets count as free.
                flag = findAFreeFlag(LIST, null);

                // The new set's font and color are stored in both the painter's common palette and
                // the document.
                common.setAtomSetColor(flag, color);
                common.setAtomSetFont(flag, font);
                mdoc.setAtomSetRGB(flag, color.getRGB());
                MFont mfont = new MFont(font.getFamily(), font.getStyle(), (double)font.getSize2D());
                mdoc.setAtomSetFont(flag, mfont);

                ii = 0;
                while (ii < sel_a.length) {
                    sel_a[ii].setSetSeq(flag);
                    ii++;
                }
            }
            else {
                // Reusing a matching set only needs the setSeq changed.
                for (int i = 0; i < sel_a.length; i++)
                    sel_a[i].setSetSeq(flag);
            }
        }
        else {
            // group the selected atoms by their current set and move each group to a matching set
            List friends = new ArrayList(sel_a.length);
            int i = 0;
            while (i < sel_a.length) {
                friends.add(sel_a[i]);
                i++;
            }

            // Each pass takes the first remaining atom's set as a template, removes the atoms
            // matching it and assigns them to one target set.
            while (!friends.isEmpty()) {
                Font f;
                int seq = ((MolAtom) friends.get(0)).getSetSeq();
                // A set with no stored font uses the settings-derived default font.
                if (mdoc.getAtomSetFont(seq) == null) {
                    String defaultFont = fontName(sketchPanel.getUserSettings().getAtomFont());
                    double sdfs = 12.0 * sketchPanel.getUserSettings().getAtomSize()/0.4;
                    f = new Font(defaultFont, Font.PLAIN, (int)sdfs).deriveFont((float)sdfs);
                }
                else {
                    f = mdoc.getAtomSetFont(seq).getAWTFont();
                }
                // The painter's view of the set color, or the foreground when it reports none.
                Color col = common.getAtomSetColor(seq, mdoc, cc);
                if (col == null) col = cc.getForeground();

                // An attribute the user left at its loaded value keeps the group's own value and
                // is used as a match key; an edited attribute is left as a wildcard.
                String family = null;
                if (atomFontPanel.getSelectedFontFamily() != null && atomFontPanel.getSelectedFontFamily().equals(defaultFontName))
                    family = f.getName();

                int style = -1;

                if (atomFontPanel.getSelectedStyle() == defaultFontStyle)
                    style = f.getStyle();

                double size = -1;
                if (atomFontPanel.getSelectedSize() == defaultFontSizeVal)
                    size = f.getSize();

                // With an explicit panel color, existing colors are not a match key because every
                // group gets that color.
                Color colr = (color == null) ? col : null;

                List LIST = getSameAtoms(family, style, size, colr, friends);

                // Kept attributes come from the group's font and edited ones from the panel; a
                // Serif bold 12 group with only the size changed to 16 becomes Serif bold 16.
                double size2 = (size >= 0) ? f.getSize() : atomFontPanel.getSelectedSize();
                int style2 = (style >= 0) ? f.getStyle() : atomFontPanel.getSelectedStyle();
                String family2 = (family != null) ?  f.getName() : atomFontPanel.getSelectedFontFamily();
                Font ft = new Font(family2, style2, (int) size2);
                ft = ft.deriveFont((float) size2);

                // The group keeps its own color unless the panel chose one.
                Color colour = (color == null) ? col : color;

                // The matched atoms are assigned to a reused or new set, and the list is emptied.
                changeAtomSetting(ft, colour, LIST);
            }
        }
    }

    /**
     * Regroups the selected atoms or bonds into sets with the same font or thickness but no
     * explicit color.
     */
    private void resetSetColor(boolean atom) {
        MDocument mdoc = (MDocument) sketchPanel.getEditor().getDocument();

        // An empty selection, or a bond reset with no bonds, changes nothing.
        if (selMol.isEmpty()) return;

        MolAtom[] sel_a = selMol.getAtomArray();
        MolBond[] sel_b = selMol.getBondArray();
        if (!atom && sel_b.length <= 0)
            return;
        else {
            List friends = new ArrayList(sel_a.length);
            int ii = 0;
            while (ii < sel_a.length) {
                friends.add(sel_a[ii]);
                ii++;
            }
            List Friends = new ArrayList(sel_b.length);
            int iii = 0;
            while (iii < sel_b.length) {
                Friends.add(sel_b[iii]);
                iii++;
            }

            // Atoms are grouped by the full font of the first remaining atom's set, with color as
            // a wildcard.
            if (atom) {
                while (!friends.isEmpty()) {
                    Font f;
                    int seq = ((MolAtom) friends.get(0)).getSetSeq();
                    if (mdoc.getAtomSetFont(seq) == null) {
                        String defaultFont = fontName(sketchPanel.getUserSettings().getAtomFont());
                        double sdfs = 12.0 * sketchPanel.getUserSettings().getAtomSize()/0.4;
                        f = new Font(defaultFont, Font.PLAIN, (int)sdfs).deriveFont((float)sdfs);
                    }
                    else {
                        f = mdoc.getAtomSetFont(seq).getAWTFont();
                    }
                    // Passing a null color gives changeAtomSetting no color, so the target set
                    // uses color mode 2.
                    List LIST = getSameAtoms(f.getName(), f.getStyle(), f.getSize(), null, friends);

                    changeAtomSetting(f, null, LIST);
                }
            }
            else {
                // Bonds are grouped by thickness only and moved to a set with that thickness and
                // no color.
                while (!Friends.isEmpty()) {
                    int seq = ((MolBond) Friends.get(0)).getSetSeq();
                    double thickness = mdoc.getBondSetThickness(seq);
                    if (thickness == 0.0) thickness = sketchPanel.getUserSettings().getWireThickness(); // 0 means the default thickness
                    Color colr = null;

                    // A null color makes color a wildcard when grouping.
                    List Friends2 = getSameBonds(thickness, colr, Friends);

                    changeBondSetting(thickness, colr, Friends2);
                }
            }
        }
    }

    /**
     * Moves the selected bonds into bond sets that carry the panel's thickness and color, either
     * as one block or group by group.
     */
    private void setBondSets() {
        MolEditor editor = sketchPanel.getEditor();
        MDocument mdoc = (MDocument) editor.getDocument();

        MolPainter painter = editor.getPainter();
        MolPainterCommon common = painter.getCommon();
        ColorCollection cc = painter.getColors();

        MolBond[] sel_b = selMol.getBondArray();
        // When both thickness and color were edited every selected bond gets the same set, so no
        // grouping is needed.
        if (bondThicknessVal != defaultBondTVal && bondcolorVal != null) {
            int flag = -1;
            // Reuses a set with the same thickness and color before claiming a new set number.
            if ((flag = thereIsASetLike(bondThicknessVal,bondcolorVal)) < 0){
                List LIST = new ArrayList(sel_b.length);
                int ii = 0;
                while (ii < sel_b.length) {
                    LIST.add(sel_b[ii]);
                    ii++;
                }
                // The selected bonds are passed so their own current sets count as free.
                flag = findAFreeFlag(null, LIST);

                common.setBondSetColor(flag, bondcolorVal);
                mdoc.setBondSetRGB(flag, bondcolorVal.getRGB());
                common.setBondSetLineThickness(flag, bondThicknessVal);
                mdoc.setBondSetThickness(flag, bondThicknessVal);

                ii = 0;
                while (ii < sel_b.length) {
                    sel_b[ii].setSetSeq(flag);
                    ii++;
                }
            }
            else {
                for (int i = 0; i < sel_b.length; i++)
                    sel_b[i].setSetSeq(flag);
            }
        }
        else {
            // Otherwise bonds are grouped by their current set, as in setAtomSets.
            List friends = new ArrayList(sel_b.length);
            int i = 0;
            while (i < sel_b.length) {
                friends.add(sel_b[i]);
                i++;
            }

            // The first remaining bond's set gives the template thickness and color; 0 stands for
            // the settings' wire thickness.
            while (!friends.isEmpty()) {
                int seq = ((MolBond) friends.get(0)).getSetSeq();
                double thickn = mdoc.getBondSetThickness(seq);
                if (thickn == 0.0) thickn = sketchPanel.getUserSettings().getWireThickness();
                Color col = mdoc.getBondSetColor(seq);
                if (col == null) col = cc.getForeground();

                // An unedited thickness is a match key; an edited one becomes 0.0, which
                // getSameBonds treats as any thickness.
                double thickness = (bondThicknessVal == defaultBondTVal) ? thickn : 0.0;
                Color colr = bondcolorVal == null ? col : null;

                List LIST = getSameBonds(thickness, colr, friends);

                // A template thickness of 0.064 with the panel set to 0.1 gives match key 0.0 and
                // target thickness 0.1.
                double thicknessVal = (thickness == thickn) ? thickn : bondThicknessVal;
                Color color = bondcolorVal == null ? col : bondcolorVal;

                // The matched bonds are moved to a reused or new set, and the list is emptied.
                changeBondSetting(thicknessVal, color, LIST);
            }
        }
    }
    /**
     * Moves the listed atoms into an atom set with the given font and color,
     * reusing a matching set or creating one if none exists.
     */
    private void changeAtomSetting(Font font, Color color, List list) {
        MolEditor editor = (MolEditor) sketchPanel.getEditor();

        MolPainter painter = editor.getPainter();
        MolPainterCommon common = painter.getCommon();
        ColorCollection cc = painter.getColors();

        MDocument mdoc = (MDocument) editor.getDocument();

        // A set with the same font and color is reused; only when none exists is a new number
        // claimed and filled.
        int flag = thereIsASetLike(font, color);
        if (flag < 0) {
            // The listed atoms' own sets count as free, so a group may get back the number it came
            // from.
            flag = findAFreeFlag(list, null);

            // When no panel color is chosen and the group color equals the painter foreground,
            // only color mode 2 is recorded instead of an explicit RGB.
            if (atomFontPanel.getSelectedColor() == null && color != null && color.equals(cc.getForeground()))
                mdoc.setAtomSetColorMode(flag, 2);
            else if (color == null) {
                common.setAtomSetColor(flag, null);
                mdoc.setAtomSetColorMode(flag, 2);
            }
            else {
                common.setAtomSetColor(flag, color);
                mdoc.setAtomSetRGB(flag, color.getRGB());
            }

            // The font is stored in the painter's common palette and, as an MFont with the same
            // size, in the document.
            common.setAtomSetFont(flag, font);
            mdoc.setAtomSetFont(flag, new MFont(font.getFamily(), font.getStyle(), (double)font.getSize2D()));
        }
        // Removing from the front empties the caller's list.
        while (!list.isEmpty()) {
            ((MolAtom) list.remove(0)).setSetSeq(flag);
        }
    }

    /**
     * Bond counterpart of changeAtomSetting: reuse a set with equal thickness and color, or claim
     * and fill a new one, then move every listed bond into it.
     */
    private void changeBondSetting(double thickness, Color color, List list) {
        MolEditor editor = sketchPanel.getEditor();
        MolPainter painter = editor.getPainter();
        MDocument mdoc = (MDocument) editor.getDocument();

        MolPainterCommon common = painter.getCommon();

        // Thickness is compared exactly as a double.
        int flag = thereIsASetLike(thickness, color);
        if (flag < 0) {
            flag = findAFreeFlag(null, list);
            // Without a panel bond color, a group color equal to the painter foreground is stored
            // as mode 2 rather than as RGB.
            if (bondcolorVal == null && color != null && color.equals(
                    painter.getColors().getForeground()))
                mdoc.setBondSetColorMode(flag, 2);
            else if (color == null) {
                common.setBondSetColor(flag, null);
                mdoc.setBondSetColorMode(flag, 2);
            }
            else {
                common.setBondSetColor(flag, color);
                mdoc.setBondSetRGB(flag, color.getRGB());
            }
            // The thickness goes to both the painter's common palette and the document.
            common.setBondSetLineThickness(flag, thickness);
            mdoc.setBondSetThickness(flag, thickness);
        }

        // The list is emptied as its bonds are reassigned.
        while (!list.isEmpty()) {
            ((MolBond) list.remove(0)).setSetSeq(flag);
        }
    }
    /**
     * finds a free flag in the editor
     */
    private int findAFreeFlag(List listA, List listB) {
        // A non-null atom list selects atom sets; otherwise bond sets are searched with the bond
        // list.
        boolean atom = listA != null;

        // The scan starts at 1, so set 0, the default set, is never handed out.
        int ii = 1;
        MolEditor editor = sketchPanel.getEditor();
        Molecule mol = editor.getMol();
        boolean[] array;

        // Marks every set number used by an atom outside the list; the listed atoms' sets count as
        // free because they are about to move, and every setSeq is taken to lie in 0 to 63.
        if (atom) {
            array = new boolean[64];   //atomSetSeq  max
            MolAtom[] atom_array = mol.getAtomArray();
            int i = 0;
            while (i < atom_array.length) {
                // With other atoms in sets 0, 1 and 3, slot 2 is the first free one and is
                // returned.
                if (!listA.contains(atom_array[i]))
                    array[atom_array[i].getSetSeq()] = true;
                i++;
            }
        }

        else {
            array = new boolean[64];   //bondSetSeq  max
            MolBond[] bond_array = mol.getBondArray();
            int i = 0;
            while (i < bond_array.length) {
                if (!listB.contains(bond_array[i]))
                    array[bond_array[i].getSetSeq()] = true;
                i++;
            }
        }
        while (array[ii] && ii < array.length) ii++;
        // A claimed number starts with color mode 2 and no palette color, before the caller stores
        // its own values.
        if (!array[ii]) {
            if (atom) {
                editor.getDocument().setAtomSetColorMode(ii, 2);
                editor.getPainter().getCommon().setAtomSetColor(ii, null);
            } else {
                editor.getDocument().setBondSetColorMode(ii, 2);
                editor.getPainter().getCommon().setBondSetColor(ii, null);
            }
            return ii;
        }
        else  return -1;
    }

    /**
     * Scans atom sets from 0 for one whose font and document color equal the given ones; returns
     * its number or -1.
     */
    private int thereIsASetLike(Font font, Color color) {
        MDocument mdoc = (MDocument) sketchPanel.getEditor().getDocument();

        int i = 0;
        while (i < 64) {
            Color col = mdoc.getAtomSetColor(i);
            Font f = mdoc.getAtomSetFont(i) == null ? null : mdoc.getAtomSetFont(i).getAWTFont();

            // Set 0 without a stored font stands for the settings-derived default font, so it can
            // match that font.
            if (i == 0 && f == null) {
                String defaultFont   = fontName(sketchPanel.getUserSettings().getAtomFont());
                double sdfs = 12.0 * sketchPanel.getUserSettings().getAtomSize()/0.4;
                f = new Font(defaultFont, Font.PLAIN, (int)sdfs).deriveFont((float)sdfs);
            }
            // The scan ends at the first set above 0 with no stored font, so sets beyond such a
            // gap are not considered.
            if (f == null) {
                return -1;
            }
            else {
                // Two null colors match, as do two equal non-null colors; a null and a non-null
                // never match.
                if (f.equals(font) && color == null && col == null)
                    return i;

                if (f.equals(font) && color != null && col != null && col.equals(color))
                    return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Scans bond sets from 0 for one with the given thickness and color; returns its number or -1.
     */
    private int thereIsASetLike(double thickness, Color color) {
        MolEditor editor = sketchPanel.getEditor();
        MDocument mdoc = (MDocument) editor.getDocument();
        ColorCollection cc = editor.getPainter().getColors();

        int i = 0;
        while (i < 64) {
            Color col = mdoc.getBondSetColor(i);
            // A set without a stored color is compared as the painter foreground.
            if (col == null) col = cc.getForeground();

            double thickn = mdoc.getBondSetThickness(i);
            // A stored 0 is compared as the settings' wire thickness, so with wire thickness 0.064
            // a search for 0.064 matches such a set.
            if (thickn == 0.0) thickn = sketchPanel.getUserSettings().getWireThickness();
            if (thickn == thickness && color == null && col == null)
                return i;
            else if (thickn == thickness && col == null)
                col = cc.getForeground();

            // Thickness must be exactly equal and the colors equal.
            if (thickn == thickness && color != null && col.equals(color))
                return i;
            i++;
        }
        return -1;
    }
    /**
     * Moves atoms whose atom set matches the given font name, style, size and color
     * (null or negative means any) from the given list into a new list and returns it.
     * Once an atom does not match, no further atoms are moved.
     */
    private List getSameAtoms(String fNeme, int style, double size, Color color, List friends) {
        // Atoms are removed from the list in place; after a removal i stays put so the next atom
        // moves into that slot.
        List LIST = new ArrayList();
        MolEditor editor = sketchPanel.getEditor();
        MDocument mdoc = (MDocument) editor.getDocument();

        int i = 0;
        boolean match = true;

        while (i < friends.size()) {
            int seq = ((MolAtom) friends.get(i)).getSetSeq();
            Color col;
            Font f = mdoc.getAtomSetFont(seq) == null ? null : mdoc.getAtomSetFont(seq).getAWTFont();
            // A set with no stored font is compared as the settings-derived default font.
            if (f == null) {
                String defaultFont = fontName(sketchPanel.getUserSettings().getAtomFont());
                double sdfs = 12.0 * sketchPanel.getUserSettings().getAtomSize()/0.4;
                f = new Font(defaultFont, Font.PLAIN, (int)sdfs).deriveFont((float)sdfs);
            }
            // Colors are taken from the document, with the painter foreground for sets that have
            // none.
            if (mdoc.getAtomSetColor(seq) == null)
                col = editor.getPainter().getColors().getForeground();
            else
                col = mdoc.getAtomSetColor(seq);
            if (fNeme != null && !f.getName().equals(fNeme))
                match = false;
            if (style >= 0 && f.getStyle() != style)
                match = false;
            // Font.getSize is a whole number, so a size of 12.5 never matches a size key of 12.5.
            if (size >= 0 && f.getSize() != size)
                match = false;
            if (color != null && !col.equals(color))
                match = false;
            // Only matching atoms leave friends, so the caller's list shrinks only by the atoms
            // returned here.
            if (match) {
                LIST.add(friends.remove(i));
            }
            else i++;
        }
        return LIST;
    }

    /**
     * Moves bonds whose set has the given thickness and color out of friends into a new list; a
     * thickness of 0 or below and a null color match anything.
     */
    private List getSameBonds(double thickness, Color color, List friends) {
        List LIST = new ArrayList();
        MolEditor editor = sketchPanel.getEditor();
        MDocument mdoc = (MDocument) editor.getDocument();
        int i = 0;
        boolean match = true;

        while (i < friends.size()) {
            int seq = ((MolBond) friends.get(i)).getSetSeq();
            double thickn = mdoc.getBondSetThickness(seq);
            if (thickn == 0.0) thickn = sketchPanel.getUserSettings().getWireThickness();
            Color col = mdoc.getBondSetColor(seq);
            if (col == null) col = editor.getPainter().getColors().getForeground();

            // A stored thickness of 0 was already replaced by the settings' wire thickness before
            // this comparison.
            if (thickness > 0.0 && thickn !=  thickness)
                match = false;
            // A set without a stored color is compared as the painter foreground.
            if (color != null && !col.equals(color))
                match = false;
            // As in getSameAtoms, match is never set back to true, so after the first mismatch the
            // remaining bonds stay in friends.
            if (match) {
                LIST.add(friends.remove(i));
            }
            else i++;
        }
        return LIST;
    }

    /**
     * Nothing happens on gaining focus; the thickness field is checked only when it loses focus.
     */
    public void focusGained(FocusEvent e){

    }
    // change datas only if correct
    public void focusLost(FocusEvent e){

        // Only text fields are handled; other sources are ignored.
        Object source = e.getSource();
        if(!(source instanceof JTextField))
            return;

        JTextField tf = (JTextField) source;
        // -1 is kept when the text does not parse, so unparsable text is rejected like a
        // non-positive number.
        double val = -1.0;

        // Only the thickness field is parsed; a NumberFormatException is printed and then treated
        // as invalid.
        try{
            if (tf == bondThicknessTF)
                val = Double.valueOf((String) tf.getText()).doubleValue();
        }
        catch (NumberFormatException nfex){
            nfex.printStackTrace();
        }
        // only positive values are accepted
        if (tf == bondThicknessTF) {
            // Accepted values are stored and the field is rewritten in normal form, so ".1"
            // becomes "0.1".
            if ( val > 0 ) {
                if(tf == bondThicknessTF) {
                    bondThicknessVal = val;
                    bondThicknessTF.setText (String.valueOf(val));
                }
            }
            else {
                // Inputs such as "0", "-2" or "abc" restore the last accepted thickness before the
                // error dialog appears.
                if(tf == bondThicknessTF){
                    val =     bondThicknessVal;
                    bondThicknessTF.setText (String.valueOf(val));
                }
                JOptionPane.showMessageDialog(dialog,
                                              "Positive number expected.",
                                              "Invalid value",
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns the AWT font's family name, which is the form stored in the default font fields and
     * compared against the panel's family.
     */
    private static String fontName(Font font){
        String name = font.getFamily();
        return name;
    }
}
