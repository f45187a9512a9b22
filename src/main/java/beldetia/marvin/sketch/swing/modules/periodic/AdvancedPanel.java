/*
 * Builds the advanced tab of the periodic-system dialog. It is a grid of toggle buttons for
 * generic atoms, atom query properties, periodic groups, R-groups and special nodes, plus a combo
 * of named groups and a custom-property editor that turns typed text into a molecule. Each atom
 * button carries an AdvancedAtomAction whose AtomSM is installed on the SketchPanel when clicked,
 * while the combo and the custom editor build a Molecule and ask the editor for a sketch mode
 * through createSM. Every selection path first fires the toggle listener so the partner panel can
 * release its buttons, then calls releaseAll before marking the chosen button again.
 * customPropertyBuilder is the state shared between the type buttons and the value field, deciding
 * how each text edit becomes a molecule.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AdvancedPanel extends JPanel implements PeriodicSystemDialogImpl.ToggleListener {
    private SketchPanel sketchPanel;

    /**
     * Resource keys for the section titles placed in the constructor.
     */
    private static final String GENERIC_TITLE_KEY = "GenericTitle";
    private static final String QUERY_PROP_TITLE_KEY = "QueryPropTitle";
    private static final String SPECIAL_TITLE_KEY = "SpecialTitle";
    private static final String GROUPS_TITLE_KEY = "GroupsTitle";
    private static final String RGROUPS_TITLE_KEY = "RGroupsTitle";
    private static final String CUSTOM_TITLE_KEY = "CustomTitle";
    private static ResourceBundle RESOURCES;

    /**
     * One listener is shared by every button; it stays null until createAdvancedInfoMouseListener
     * runs.
     */
    private MouseListener advancedInfoMouseListener = null;
    private JTextArea advancedInfo;
    /**
     * One-pixel margin applied to every atom toggle button.
     */
    private Insets margin = new Insets(1, 1, 1, 1);

    /**
     * Every atom toggle button in creation order. The five custom-type buttons and the combo are
     * not in it, so releaseAll and the reselect loop in AdvancedAtomAction never touch them
     * through this list.
     */
    private java.util.Vector<JToggleButton> advancedButtons = new Vector<JToggleButton>();
    private JTextField customPropertyValue;
    private JToggleButton rgroupButton;
    private JToggleButton aliasButton;
    private JToggleButton pseudoButton;
    private JToggleButton smartsButton;
    private JToggleButton valueButton;
    private JToggleButton noSelectionButton;
    private ButtonGroup group;
    /**
     * Active custom-property type. Null means no type is chosen, and releaseAll resets it to null.
     */
    private CustomPropertyBuilder customPropertyBuilder = null;

    /**
     * Resource keys for the texts of the five custom-type buttons.
     */
    private static final String ALIAS_KEY = "AliasButtonText";
    private static final String PSEUDO_KEY = "PseudoButtonText";
    private static final String SMARTS_KEY = "SMARTSButtonText";
    private static final String VALUE_KEY = "ValueButtonText";
    private static final String R_GROUP_KEY = "RGroupButtonText";

    /**
     * Pink tint (255, 200, 200) shown on the value field when no molecule could be built.
     */
    private final Color highlightErrorColor = new Color(0xff, 200, 200);
    private PeriodicSystemDialogImpl.ToggleListener toggleListener = null;


    /**
     * Construct the panel
     */
    public AdvancedPanel(SketchPanel sketchPanel) {
        super();
        // RESOURCES is static but is reloaded on each construction. Every title, type-button name
        // and hover description is read from it, and ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        RESOURCES = MolPanel.getResourceBundle(getClass().getName());
        CellConstraints cc = new CellConstraints();

        this.sketchPanel = sketchPanel;
        setBorder(Borders.TABBED_DIALOG_BORDER);

        // The 34 columns work like this. Columns 1 and 34 stretch on either side of the grid, and
        // between them lie 16 default-width button columns at positions 2, 4 … 32, each followed
        // by a 3-dialog-unit gap. For i = 15 the button column is index 31 (column 32) and its gap
        // is index 32 (column 33); index 33 is then set to the trailing stretch column.
        ColumnSpec[] colSpec = new ColumnSpec[16 * 2 + 2];
        colSpec[0] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0);
        for (int i = 0; i < 16; ++i) {
            colSpec[2 * i + 1] = FormFactory.DEFAULT_COLSPEC;
            colSpec[2 * i + 2] = new ColumnSpec(Sizes.DLUX3);
        }
        colSpec[colSpec.length - 1] = new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1);

        // The 25 rows work like this. Row 1 holds the Description title and row 3 the growing info
        // box. Then come three six-row blocks starting at rows 5, 11 and 17, each with a title row
        // and two button rows two apart (for the first block, 5, 7 and 9). Rows 23 and 25 take the
        // custom title and panel.
        RowSpec[] rowSpec = new RowSpec[25];
        rowSpec[0] = FormFactory.DEFAULT_ROWSPEC;
        rowSpec[1] = FormFactory.LINE_GAP_ROWSPEC;
        rowSpec[2] = new RowSpec("fill:max(pref;40dlu):grow");
        rowSpec[3] = FormFactory.UNRELATED_GAP_ROWSPEC;
        for (int i = 0; i < 3; ++i) {
            rowSpec[i * 6 + 4] = FormFactory.DEFAULT_ROWSPEC;
            rowSpec[i * 6 + 5] = new RowSpec(Sizes.DLUX3);
            rowSpec[i * 6 + 6] = FormFactory.DEFAULT_ROWSPEC;
            rowSpec[i * 6 + 7] = new RowSpec(Sizes.DLUX3);
            rowSpec[i * 6 + 8] = FormFactory.DEFAULT_ROWSPEC;
            rowSpec[i * 6 + 9] = FormFactory.UNRELATED_GAP_ROWSPEC;
        }
        rowSpec[22] = FormFactory.DEFAULT_ROWSPEC;
        rowSpec[23] = FormFactory.LINE_GAP_ROWSPEC;
        rowSpec[24] = FormFactory.DEFAULT_ROWSPEC;

        setLayout(new FormLayout(colSpec, rowSpec));

        DefaultComponentFactory defaultComponentFactory = DefaultComponentFactory.getInstance();
        JLabel queryProperties = defaultComponentFactory.createTitle(RESOURCES.getString(QUERY_PROP_TITLE_KEY));
        JLabel rgroups = defaultComponentFactory.createTitle(RESOURCES.getString(RGROUPS_TITLE_KEY));
        JLabel customProperties = defaultComponentFactory.createTitle(RESOURCES.getString(CUSTOM_TITLE_KEY));
        JLabel specialNodes = defaultComponentFactory.createTitle(RESOURCES.getString(SPECIAL_TITLE_KEY));
        JLabel genericAtoms = defaultComponentFactory.createTitle(RESOURCES.getString(GENERIC_TITLE_KEY));
        JLabel group = defaultComponentFactory.createTitle(RESOURCES.getString(GROUPS_TITLE_KEY));


        // Titles line up with the button rows beneath them. Generic atoms span columns 2 to 10,
        // query properties start at column 14, and special nodes share the second block with the
        // periodic groups from column 24 onward.
        add(genericAtoms, cc.xywh(2, 5, 9, 1));
        add(queryProperties, cc.xywh(14, 5, 19, 1));
        add(group, cc.xywh(2, 11, 19, 1));
        add(specialNodes, cc.xywh(24, 11, 9, 1));
        add(rgroups, cc.xywh(2, 17, 19, 1));
        add(customProperties, cc.xywh(2, 23, 19, 1));

        // The mouse listener must exist before any button is created, because each button
        // registers advancedInfoMouseListener at creation and a null listener would leave it
        // without hover text. The info area itself is only read when the mouse enters a button.
        createAdvancedInfo(cc);
        createAdvancedInfoMouseListener();
        createGenericAtoms(cc);
        createAtomQueryPropertyButtons(cc);
        createRGroupButtons(cc);
        createPeriodicGroupButtons(cc);
        createCustomPropertyPanel(cc);
        createSpecialNodes(cc);
    }

    /**
     * Only one listener is kept. Null turns off notification.
     */
    public void setToggleListener(PeriodicSystemDialogImpl.ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    private void fireToggleAction() {
        if (toggleListener != null) {
            toggleListener.toggleActionPerformed();
        }
    }

    /**
     * Called by the partner panel when its own selection changes. It clears everything here so
     * that only one panel shows a chosen item.
     */
    public void toggleActionPerformed() {
        releaseAll();
    }

    /**
     * Deselects every atom button and moves the custom-type ButtonGroup onto the hidden
     * noSelectionButton. It also drops the builder, so later edits of the value field yield an
     * empty molecule and the error tint instead of reusing the old type.
     */
    private void releaseAll() {
        for (JToggleButton button : advancedButtons) {
            button.setSelected(false);
        }
        clearButtonGroupSelection();
        customPropertyBuilder = null;
    }

    /**
     * noSelectionButton is in the group but never added to a panel, so selecting it deselects the
     * five visible type buttons. A grouped toggle button ignores setSelected(false), so this is
     * how the group is shown with nothing chosen.
     */
    private void clearButtonGroupSelection() {
        noSelectionButton.setSelected(true);
    }

    /**
     * Clears everything, then marks current. Because current is in the same ButtonGroup, selecting
     * it takes the selection off noSelectionButton.
     */
    private void releaseAll(JToggleButton current) {
        releaseAll();
        current.setSelected(true);
    }



    /**
     * The Description title goes in row 1, and the bordered read-only text area spans columns 2 to
     * 32 of row 3. The area takes the panel's background, so it reads as a label rather than an
     * input.
     */
    private void createAdvancedInfo(CellConstraints cc) {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
        infoPanel.setBorder(
                new CompoundBorder(
                new LineBorder(Color.DARK_GRAY),
                new EmptyBorder(5, 5, 5, 5)
        ));
        JLabel descriptionLabel = DefaultComponentFactory.getInstance().createTitle("Description");
        advancedInfo = new JTextArea();
        advancedInfo.setEditable(false);
        advancedInfo.setLineWrap(true);
        advancedInfo.setWrapStyleWord(true);
        // With a fixed preferred width, line wrapping breaks long descriptions at word boundaries
        // rather than sizing the area to one long line.
        advancedInfo.setPreferredSize(new Dimension(230, 50));
        Color color = infoPanel.getBackground();
        advancedInfo.setBackground(color);
        add(descriptionLabel, cc.xywh(2, 1, 12, 1));
        infoPanel.add(advancedInfo);
        add(infoPanel, cc.xywh(2, 3, 31, 1));
    }

    private void createAdvancedInfoMouseListener() {
        advancedInfoMouseListener = new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                if (e.getSource() instanceof JComponent) {
                    JComponent component = (JComponent) e.getSource();
                    String descriptionKey = component.getName();
                    String ttt = "";
                    if(component.getToolTipText() != null){
                        ttt += component.getToolTipText() + ". ";
                    }
                    advancedInfo.setText(ttt + RESOURCES.getString(descriptionKey));
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                advancedInfo.setText(" ");
            }
        };
    }

    /**
     * Atom code 136 with an alias string is the shared pattern for AH, QH, M, MH, X, XH, the G
     * buttons, Pol and the combo entries; only the alias text tells them apart.
     */
    private MolAtom createAliasAtom(String aliasstr) {
        MolAtom molAtom = new MolAtom(136);
        molAtom.setAliasstr(aliasstr);
        return molAtom;
    }

    /**
     * Shorthand where the label is also the description key; for example, the "A" button looks up
     * the resource "A".
     */
    private void createAdvancedAtomAction(String label, MolAtom molAtom, String toolTipText, int x, int y, CellConstraints cc){
        createAdvancedAtomAction(label, label, molAtom, toolTipText, x, y, cc);
    }

    /**
     * Each button gets its own AdvancedAtomAction, and with it its own AtomSM built from molAtom.
     * The enabled state is computed once here from whether the editor allows the action's molecule
     * and is not recomputed later. x and y are 1-based FormLayout cells in this panel's grid.
     */
    private void createAdvancedAtomAction(String label, String descriptionKey, MolAtom molAtom, String toolTipText, int x, int y, CellConstraints cc) {
        AdvancedAtomAction action = new AdvancedAtomAction(sketchPanel.getEditor(), molAtom);
        action.putValue(Action.NAME, label);
        JToggleButton button = new JToggleButton(action);
        button.setName(descriptionKey);
        button.setToolTipText(toolTipText);
        button.setMargin(margin);
        button.addMouseListener(advancedInfoMouseListener);
        ToggleButtonBinding.bind(button, action);
        advancedButtons.addElement(button);
        button.setEnabled(action.isAllowed());
        add(button, cc.xywh(x, y, 1, 1));
    }

    /**
     * Generic atoms occupy columns 2, 4, 6 and 8. The plain variant sits in row 7 and the
     * H-including alias variant in row 9. Only A and Q use dedicated atom codes; the other six are
     * alias atoms.
     */
    private void createGenericAtoms(CellConstraints cc) {
        MolAtom atom = null;

        createAdvancedAtomAction("A", new MolAtom(131), "Any atom except H", 2, 7, cc);
        atom = createAliasAtom("AH");
        createAdvancedAtomAction("AH", atom, "Any atom including H", 2, 9, cc);
        createAdvancedAtomAction("Q", new MolAtom(132), "Hetero atom - Any atom except C and H", 4, 7, cc);
        atom = createAliasAtom("QH");
        createAdvancedAtomAction("QH", atom, "Any atom except C", 4, 9, cc);
        atom = createAliasAtom("M");
        createAdvancedAtomAction("M", atom, "Any metal", 6, 7, cc);
        atom = createAliasAtom("MH");
        createAdvancedAtomAction("MH", atom, "Any metal or H", 6, 9, cc);
        atom = createAliasAtom("X");
        createAdvancedAtomAction("X", atom, "Any halogen", 8, 7, cc);
        atom = createAliasAtom("XH");
        createAdvancedAtomAction("XH", atom, "Any halogen or H", 8, 9, cc);
    }

    /**
     * Query-property buttons pair up by column from 14 to 30. The "+" variant goes in row 7 and
     * the "-" variant in row 9, differing only in the value 257 or 255 passed to setQProp or
     * setValenceProp. Column 32 holds .u and .a/A, which have no such pair.
     */
    private void createAtomQueryPropertyButtons(CellConstraints cc) {
        MolAtom atom = null;

        atom = createAtomWithQProp("H", 257);
        createAdvancedAtomAction(".H+", atom, "Total number of attached Hydrogens", 14, 7, cc);
        atom = createAtomWithQProp("H", 255);
        createAdvancedAtomAction(".H-", atom, "Total number of attached Hydrogens", 14, 9, cc);
        atom = new MolAtom(0);
        atom.setValenceProp(257);
        createAdvancedAtomAction(".v+", atom, "Valence - sum of bond orders", 16, 7, cc);
        atom = new MolAtom(0);
        atom.setValenceProp(255);
        createAdvancedAtomAction(".v-", atom, "Valence - sum of bond orders", 16, 9, cc);
        atom = createAtomWithQProp("X", 257);
        createAdvancedAtomAction(".X+", atom, "Number of connections", 18, 7, cc);
        atom = createAtomWithQProp("X", 255);
        createAdvancedAtomAction(".X-", atom, "Number of connections", 18, 9, cc);
        atom = createAtomWithQProp("R", 257);
        createAdvancedAtomAction(".R+", atom, "Ring count", 20, 7, cc);
        atom = createAtomWithQProp("R", 255);
        createAdvancedAtomAction(".R-", atom, "Ring count", 20, 9, cc);
        atom = createAtomWithQProp("r", 257);
        createAdvancedAtomAction(".r+", atom, "Smallest ring size", 22, 7, cc);
        atom = createAtomWithQProp("r", 255);
        createAdvancedAtomAction(".r-", atom, "Smallest ring size", 22, 9, cc);
        atom = createAtomWithQProp("rb", 257);
        createAdvancedAtomAction(".rb+", atom, "Ring bond count", 24, 7, cc);
        atom = createAtomWithQProp("rb", 255);
        createAdvancedAtomAction(".rb-", atom, "Ring bond count", 24, 9, cc);
        atom = createAtomWithQProp("s", 257);
        createAdvancedAtomAction(".s+", atom, "Substitution count", 26, 7, cc);
        atom = createAtomWithQProp("s", 255);
        createAdvancedAtomAction(".s-", atom, "Substitution count", 26, 9, cc);
        atom = createAtomWithQProp("h", 257);
        createAdvancedAtomAction(".h+", atom, "Number of implicit hydrogens", 28, 7, cc);
        atom = createAtomWithQProp("h", 255);
        createAdvancedAtomAction(".h-", atom, "Number of implicit hydrogens", 28, 9, cc);
        atom = createAtomWithQProp("D", 257);
        createAdvancedAtomAction(".D+", atom, "Number of explicit connections", 30, 7, cc);
        atom = createAtomWithQProp("D", 255);
        createAdvancedAtomAction(".D-", atom, "Number of explicit connections", 30, 9, cc);
        atom = createAtomWithQProp("u", 0);
        createAdvancedAtomAction(".u", atom, "Unsaturated atom", 32, 7, cc);
        atom = new MolAtom(0);
        atom.setQueryAromaticity(1);
        createAdvancedAtomAction(".a/A", atom, "Aromatic/Aliphatic", 32, 9, cc);
    }

    /**
     * Builds 32 R-group buttons, 16 per row. x = 2 + (i % 16) * 2 walks columns 2 to 32, and y
     * moves from 19 to 21 at i = 16. For example, i = 17 gives x = 4, y = 21, label R18 and rgroup
     * 18. All share the RGroupDescription key, so only the tooltip tells them apart in the info
     * area.
     */
    private void createRGroupButtons(CellConstraints cc) {
        MolAtom atom = null;

        int y = 19;
        for (int i = 0; i < 32; i++) {
            int x = 2 + (i % 16) * 2;
            if (i == 16) {
                y += 2;
            }
            atom = new MolAtom(134);
            atom.setRgroup(i + 1);
            createAdvancedAtomAction("R" + (i + 1), "RGroupDescription", atom, "R-group " + (i + 1), x, y, cc);
        }
    }

    /**
     * Builds 18 group buttons, G1 to G18, nine per row. x = 2 + (i % 9) * 2 gives columns 2 to 18,
     * and y moves from 13 to 15 at i = 9, so G11 (i = 10) lands at column 4, row 15. All share the
     * GroupDescription key.
     */
    private void createPeriodicGroupButtons(CellConstraints cc) {
        MolAtom atom = new MolAtom(136);
        atom.setAliasstr("G1");
        int y = 13;
        for (int i = 0; i < 18; i++) {
            int x = 2 + (i % 9) * 2;
            if (i == 9) {
                y += 2;
            }
            String groupname = "G" + (i + 1);
            atom = new MolAtom(136);
            atom.setAliasstr(groupname);
            createAdvancedAtomAction(groupname, "GroupDescription", atom, "Group " + (i + 1), x, y, cc);
        }
    }

    /**
     * Special nodes sit right of the group buttons in columns 24, 26 and 28 of row 13, with the
     * named-group combo below them spanning columns 24 to 32 of row 15.
     */
    private void createSpecialNodes(CellConstraints cc) {
        MolAtom atom = null;

        atom = new MolAtom(130);
        createAdvancedAtomAction("LP", atom, "Lone Pair", 24, 13, cc);
        atom = new MolAtom(136);
        atom.setAliasstr("Pol");
        createAdvancedAtomAction("Pol", atom, "Pseudo atom 'Pol'", 26, 13, cc);
        atom = new MolAtom(133);
        createAdvancedAtomAction("*", atom, "* atom: unspecified end group in polymers", 28, 13, cc);

        String[] groups = {"alkyl",
                "alkenyl",
                "alkynyl",
                "aryl",
                "heteroaryl",
                "aliphaticHeterocyclyl",
                "cycloalkyl",
                "fusedhetero",
                "halogen",
                "X",
                "protecting",
                "unknown",
                "actinide",
                "lanthanide",
                "othermetal",
                "metal",
                "transitionmetal",
                "acyl",
                "alkalimetal"};
        // The combo is neither a toggle button nor in advancedButtons, so releaseAll leaves its
        // shown item as it was.
        final JComboBox groupCombo = new JComboBox(groups);
        add(groupCombo, cc.xywh(24, 15, 9, 1));
        groupCombo.addActionListener(new ActionListener() {
            // Unlike the atom buttons, each selection builds a fresh alias atom and a one-atom
            // Molecule and asks the editor for a new sketch mode. Both panels are cleared first,
            // so no toggle button stays selected while the combo's mode is active.
            public void actionPerformed(ActionEvent ee) {
                String atomLabel = (String) ((JComboBox) ee.getSource()).getSelectedItem();
                fireToggleAction();
                releaseAll();
                MolAtom atom = new MolAtom(136);
                atom.setAliasstr(atomLabel);
                Molecule mol = new Molecule(null, atom);
                SketchMode sketchMode = sketchPanel.getEditor().createSM(mol, false, sketchPanel);
                sketchPanel.setSketchMode(sketchMode, false, false, true, false);
            }
        });
    }

    /**
     * Helper for the query-property buttons. It returns an atom of code 0 carrying one named query
     * property with the given value.
     */
    private MolAtom createAtomWithQProp(String name, int valToSet) {
        MolAtom molAtom = new MolAtom(0);
        molAtom.setQProp(name, valToSet);
        return molAtom;
    }

    /**
     * Builds a nested 13-column form. Row 1 has "Type:" and five type buttons at odd columns 3 to
     * 11; row 3 has "Value:" and the text field spanning columns 3 to 13. The whole form goes in
     * row 25 across columns 2 to 32.
     */
    private void createCustomPropertyPanel(CellConstraints cc) {
        JPanel propPanel = new JPanel();
        propPanel.setLayout(new FormLayout(
                new ColumnSpec[]{
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.UNRELATED_GAP_COLSPEC,
                        new ColumnSpec("max(default;40dlu)"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(default;40dlu)"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(default;40dlu)"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(default;40dlu)"),
                        FormFactory.RELATED_GAP_COLSPEC,
                        new ColumnSpec("max(default;40dlu)"),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                },
                new RowSpec[]{
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                }));

        propPanel.add(new JLabel("Type:"), cc.xy(1, 1));
        group = new ButtonGroup();
        rgroupButton = createCustomPropertyButton(createRGroupAction(), "R-group");
        group.add(rgroupButton);
        propPanel.add(rgroupButton, cc.xy(3, 1));

        aliasButton = createCustomPropertyButton(createAliasAction(), "Converts the Value to atom label type");
        group.add(aliasButton);
        propPanel.add(aliasButton, cc.xy(5, 1));
        pseudoButton = createCustomPropertyButton(createPseudoAction(), "Converts the Value to Pseudo atom type");
        group.add(pseudoButton);
        propPanel.add(pseudoButton, cc.xy(7, 1));
        smartsButton = createCustomPropertyButton(createSMARTSAction(), "Converts the Value to SMARTS query");
        group.add(smartsButton);
        propPanel.add(smartsButton, cc.xy(9, 1));
        valueButton = createCustomPropertyButton(createValueAction(), "Converts the Value to Atom Value");
        group.add(valueButton);
        propPanel.add(valueButton, cc.xy(11, 1));
        // Hidden sixth member of the group that is never added to propPanel.
        // clearButtonGroupSelection selects it to show that no type is chosen.
        noSelectionButton = new JToggleButton();
        group.add(noSelectionButton);

        propPanel.add(new JLabel("Value:"), cc.xy(1, 3));
        customPropertyValue = new JTextField();
        // Every insertion or removal rebuilds the molecule, so each keystroke replaces the
        // editor's sketch mode with the molecule for the current text.
        customPropertyValue.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                customPropertyActionPerformed();
            }

            public void removeUpdate(DocumentEvent e) {
                customPropertyActionPerformed();
            }

            public void changedUpdate(DocumentEvent e) {
                // Attribute changes are ignored
            }
        });
        propPanel.add(customPropertyValue, cc.xywh(3, 3, 11, 1));
        add(propPanel, cc.xywh(2, 25, 31, 1));

    }

    /**
     * The button's name is the action's display text, which the hover listener then uses as a
     * resource key, so the bundle needs an entry under that text as well. Selection of these
     * buttons is handled only through the ButtonGroup.
     */
    private JToggleButton createCustomPropertyButton(Action action, String tooltip) {
        JToggleButton button = new JToggleButton(action);
        button.setName(action.getValue(Action.NAME).toString());
        button.setToolTipText(tooltip);
        button.addMouseListener(advancedInfoMouseListener);
        return button;
    }

    /**
     * Builds the molecule for the current text with the active builder and the editor's dimension.
     * A null result (no type chosen, a thrown builder error, or the builder returning null) falls
     * back to an empty Molecule and tints the field pink; success restores the look-and-feel
     * text-field background. A SecurityException goes to firewallError and any other Throwable to
     * the generic error display. In every case the molecule becomes the new sketch mode.
     */
    private void customPropertyActionPerformed() {
        String value = customPropertyValue.getText();
        Molecule customProp = null;
        if (customPropertyBuilder != null) {
            try {
                customProp = customPropertyBuilder.buildMolecule(value, sketchPanel.getEditor().getMolDim());
            } catch (SecurityException e) {
                sketchPanel.getErrorDisplay().firewallError(e, null);
            } catch (Throwable e) {
                sketchPanel.getErrorDisplay().error(e);
            }
        }
        if (customProp == null) {
            customProp = new Molecule();
            customPropertyValue.setBackground(highlightErrorColor);
        } else {
            customPropertyValue.setBackground(UIManager.getColor("TextField.background"));
        }

        SketchMode sketchMode = sketchPanel.getEditor().createSM(customProp, false, sketchPanel);
        sketchPanel.setSketchMode(sketchMode, false, false, true, false);
    }

    /**
     * Asks the editor whether a sample molecule from the builder is allowed. Each type action
     * calls this once when it is created, which fixes its enabled state.
     */
    private boolean isCustomPropertyAllowed(CustomPropertyBuilder builder) {
        return sketchPanel.getEditor().isAllowed(builder.buildRepresentativeMolecule());
    }

    /**
     * All five type actions follow the same sequence: notify the partner, clear this panel and
     * select this type's button, install a fresh builder, then rebuild at once from the text
     * already in the value field. releaseAll must run before the builder is set, because it nulls
     * customPropertyBuilder.
     */
    private Action createRGroupAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent ee) {
                fireToggleAction();
                releaseAll(rgroupButton);
                customPropertyBuilder = new RGroupBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(R_GROUP_KEY));
        action.setEnabled(isCustomPropertyAllowed(new RGroupBuilder()));
        return action;
    }

    /**
     * Alias type, following the same call order as createRGroupAction.
     */
    private Action createAliasAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent ee) {
                fireToggleAction();
                releaseAll(aliasButton);
                customPropertyBuilder = new AliasBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(ALIAS_KEY));
        action.setEnabled(isCustomPropertyAllowed(new AliasBuilder()));
        return action;
    }

    /**
     * Pseudo-atom type, following the same call order as createRGroupAction.
     */
    private Action createPseudoAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent ee) {
                fireToggleAction();
                releaseAll(pseudoButton);
                customPropertyBuilder = new PseudoBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(PSEUDO_KEY));
        action.setEnabled(isCustomPropertyAllowed(new PseudoBuilder()));
        return action;
    }

    /**
     * SMARTS type, following the same call order as createRGroupAction.
     */
    private Action createSMARTSAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent ee) {
                fireToggleAction();
                releaseAll(smartsButton);
                customPropertyBuilder = new SmartsBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(SMARTS_KEY));
        action.setEnabled(isCustomPropertyAllowed(new SmartsBuilder()));
        return action;
    }

    /**
     * Atom-value type, following the same call order as createRGroupAction.
     */
    private Action createValueAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent ee) {
                fireToggleAction();
                releaseAll(valueButton);
                customPropertyBuilder = new ValueBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(VALUE_KEY));
        action.setEnabled(isCustomPropertyAllowed(new ValueBuilder()));
        return action;
    }

    /**
     * Action behind every atom button. It holds one AtomSM made from the given atom when the
     * button is created, so each click installs that same sketch-mode object again.
     */
    class AdvancedAtomAction extends AbstractAction {

        private AtomSM sketchMode;

        public AdvancedAtomAction(MolEditor molEditor, MolAtom atomToSet) {
            this.sketchMode = new AtomSM(molEditor, atomToSet);
        }

        public MolAtom getAtom() {
            return sketchMode.getAtom();
        }

        /**
         * True when the editor accepts the molecule of this sketch mode. It is read once, when the
         * button is built, to enable the button.
         */
        public boolean isAllowed() {
            return sketchPanel.getEditor().isAllowed(sketchMode.getMol());
        }

        /**
         * Unlike the type actions, this installs the sketch mode first and only then notifies the
         * partner and clears this panel. The clicked button has already toggled itself, and
         * releaseAll deselects it with the rest. The loop therefore finds the first button in
         * advancedButtons whose action name equals this one and selects it again; the labels
         * created in this panel are all distinct, so that is the clicked button.
         */
        public void actionPerformed(ActionEvent e) {
            sketchPanel.setSketchMode(sketchMode, false, false, true, false);
            String actionName = getValue(Action.NAME).toString();
            fireToggleAction();
            releaseAll();
            for (JToggleButton button : advancedButtons) {
                if (actionName.equals(button.getAction().getValue(Action.NAME))) {
                    button.setSelected(true);
                    return;
                }
            }
        }

    }

}
