/*
 * Builds and runs a modal preferences dialog for a MolPanel, with tabs for display, bonds,
 * structure, checkers, save options and, on Windows with working OLE support, an OLE server
 * setting. A "setMolPanel" callback supplies the panel, and a "show" callback rebuilds every tab
 * from the panel's UserSettings and opens the dialog from a one-shot Timer. While the dialog is
 * open, the listeners check numeric fields, toggle dependent controls and apply a few settings at
 * once. When the modal dialog closes, showDialog writes the remaining choices to the panel, its
 * UserSettings, the checker configuration file and the registry, but only if OK closed it.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanelFactory;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.util.DotfileUtil;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Preferences implements CallbackIface, ActionListener, FocusListener, DispOptConsts {

    private static final boolean DEFAULT_SKETCH_VALENCEERR = true;
    private static final boolean DEFAULT_VIEW_VALENCEERR = false;
    private static final boolean DEFAULT_VALIDATE_SGROUPS_ON_CREATION = true;

    /**
     * Holds the dialog's localized strings. It stays null when the bundle cannot be found, and
     * nearly every label and title below is read from it with getString.
     */
    private static final ResourceBundle RESOURCES;

    private MolPanel molPanel;
    private JDialog dialog = null;
    private JTabbedPane tabbedPane;
    /**
     * Cleared only by the OK action. showDialog sets it to true before opening the dialog, so
     * closing with Cancel, Escape or the window close button leaves it true and nothing is
     * applied.
     */
    private boolean canceled;

    /**
     * Set by focusLost when a numeric field held a rejected value. The OK action does nothing
     * while it is true, so the dialog stays open. Any non-Action event and every new focusLost
     * clear it again.
     */
    private boolean badvalue = false;

    private JRadioButton carbonAlwaysRB;
    private JRadioButton carbonNeverRB;
    private JRadioButton carbonVisibleRB;

    private JRadioButton ligandOrderAlwaysRB;
    private JRadioButton ligandOrderNeverRB;
    private JRadioButton ligandOrderWithDefinitionRB;

    private JRadioButton bondsDownWedgeMDLRB;
    private JRadioButton bondsDownWedgeDaylightRB;
    private JRadioButton[] bondsViewAnyBondRB;
    private JRadioButton[] bondsSketchAnyBondRB;

    private JRadioButton withAtomTerminalBondDeletionStyleRB;
    private JRadioButton withoutAtomTerminalBondDeletionStyleRB;

    private FontAttrPanel atomFontPanel;
    /**
     * Each numeric setting has a double holding the last accepted value and a text field showing
     * it. focusLost copies a valid entry into the double, restores the text from it on bad input,
     * and showDialog reads only the doubles.
     */
    private double bondSpacingVal;
    private JTextField bondSpacingTF;
    private JSlider fogSlider;
    private JComponent fogTitle;
    private double wireThicknessVal;
    private JTextField wireThicknessTF;
    private double threedimStickwVal;
    private JTextField threedimStickwTF;
    private double threedimRadiusVal;
    private JTextField threedimRadiusTF;
    private JCheckBox sketchValenceErrCB;
    private JCheckBox viewValenceErrCB;
    private JCheckBox sketchBondDraggedAlongCB;

    private JCheckBox lonePairAutoCalcCB;

    private JCheckBox validateSgroupsAtCreationCB;

    private Action okAction;
    private Action cancelAction;
    private Action restoreDefaultsAction;
    private Action helpAction;

    private CheckerConfigurationPanel checkerConfigurationPanel = null;

    private JCheckBox oleEditNeedConfirmation;
    private JComboBox appearanceSkinCombo;

    private JComboBox marvinViewLayoutCombo;

    private JTextField locationTextField;
    private ButtonGroup locationRBGroup;
    private JButton saveBrowseButton;
    private JComboBox defaultSaveFormatCombo;
    private JSpinner recentFileEntriesSpinner;
    /**
     * Parallel to the items of defaultSaveFormatCombo: entry i wraps the format whose description
     * is item i, so a selected index maps straight to a format id. It stays null until the save
     * tab has been built.
     */
    private MolFileFilter[] mff = null;

    /**
     * Shared by all instances and filled once when the class loads. skinIds lists installed
     * look-and-feel display names in the combo's order, and skinClassNames maps each name to its
     * class name; a later duplicate name overwrites the earlier class.
     */
    static private String[] skinIds = null;
    static private Hashtable<String, String> skinClassNames = null;

    /**
     * Captured when this class is first loaded, before any skin change made here. "Restore
     * defaults" on the display tab selects the combo entry with this look and feel's name.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

    static {
        // A missing bundle is reported on standard error and not rethrown, so class loading
        // continues with RESOURCES left null.
        ResourceBundle r = null;
        try {
            r = MolPanel.getResourceBundle(Preferences.class.getName());
        } catch (MissingResourceException e) {
            System.err.println("Preferences.properties not found");
        }
        RESOURCES = r;
        
        // With skins disabled, both tables are empty, so the look-and-feel combo has no items and
        // every lookup in skinClassNames returns null.
        if (Environment.isSkinEnabled()) {
            initSkins();
        }
        else {
            skinIds = new String[0];
            skinClassNames = new Hashtable<String, String>();
        }
    }
    
    /**
     * Copies the name and class name of each installed look and feel. The array index gives the
     * combo order, and the table gives the name-to-class lookup used when applying a choice.
     */
    private static void initSkins() {
        UIManager.LookAndFeelInfo lfs[] = UIManager.getInstalledLookAndFeels();
        skinIds = new String[lfs.length];
        skinClassNames = new Hashtable<String, String>();

        for (int i = 0; i < lfs.length; i++) {
            skinIds[i] = lfs[i].getName();
            skinClassNames.put(lfs[i].getName(), lfs[i].getClassName());
        }
    }

    /**
     * Creates a Preferences dialog instance.
     */
    public Preferences() {
        // Only the four shared actions are made here. All components are created later by init,
        // each time the dialog is shown.
        okAction = createAction("ok");
        cancelAction = createAction("cancel");
        restoreDefaultsAction = createAction("restoreDefaults");
        helpAction = createAction("help");
    }

    /**
     * The action name is used both as its action command, which actionPerformed switches on, and
     * as the key for its label in the global resources. This object is registered as its listener.
     */
    private Action createAction(String actionName) {
        DelegatingAction action = new DelegatingAction(actionName, MolPanel.GRESOURCES.getString(actionName));
        action.addActionListener(this);
        return action;
    }

    /**
     * Dispatches on the method name. "setMolPanel" must arrive before "show", because init and
     * every panel builder read molPanel. Unknown names are ignored, and null is always returned.
     */
    public Object callback(String methodname, Object param) {
        if (methodname.equals("setMolPanel")) {
            molPanel = (MolPanel) param;
        } else if (methodname.equals("show")) {
            init();
            // Records what the timer should do. The 20 ms single-shot Timer delivers an event to
            // actionPerformed with a Timer source, which then calls showDialog. The modal
            // setVisible call therefore runs in a later event rather than inside this callback.
            timerTask = "show";
            Timer t = new Timer(20, this);
            t.setRepeats(false);
            t.start();
        }
        return null;
    }

    /**
     * Rebuilds the whole dialog on every call: a new modal JDialog, tabbed pane and tab
     * components, each tab filled from current settings. Only the checker panel is reused from a
     * previous show.
     */
    private void init() {
        Window owner;
        // The dialog is owned by whichever window holds the panel, so it stays modal to that
        // window, and it is later centered on the same owner.
        if (molPanel.isParentWindowDialog()) {
            dialog = new JDialog(molPanel.getParentDialog(), true);
            owner = molPanel.getParentDialog();
        } else {
            dialog = new JDialog(molPanel.getParentFrame(), true);
            owner = molPanel.getParentFrame();
        }
        // The dialog must exist before this runs, because the key binding is installed on its root
        // pane.
        handleEsc();
        final ResourceBundle r = RESOURCES;
        dialog.setTitle(r.getString("Preferences"));
        dialog.getContentPane().setLayout(new BorderLayout());

        final JPanel p1 = new JPanel();
        p1.setLayout(new BorderLayout());
        p1.setBorder(Borders.TABBED_DIALOG_BORDER);

        CellConstraints cc = new CellConstraints();

        Component c;

        final JPanel p2 = new JPanel();
        p2.setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane();

        c = createDisplayPanel();
        tabbedPane.add(r.getString("Display"), c);

        c = createBondsPanel();
        tabbedPane.add(r.getString("Bonds"), c);

        c = createStructurePanel();
        tabbedPane.add(r.getString("Structure"), c);

        // Tab names set with setName ("display", "bonds", "structure", "checkers", "save",
        // "oleserver") are what "Restore defaults" uses to tell which tab is active.
        c = getCheckersPanel();
        tabbedPane.add(r.getString("Checkers"), c);

        c = createSavePanel();
        tabbedPane.add(r.getString("Save"), c);

        c = null;
        // The OLE tab appears only on Windows when the Jacob bridge is supported and its OLE
        // document is usable. showDialog tests the same condition before writing the registry, so
        // oleEditNeedConfirmation exists whenever it is read there.
        if (Environment.MSWINDOWS && Jacob.getInstance().isSupported() && Jacob.getInstance().getOLEDocument().isUsable()) {
            c = createOLEServerPanel();
            tabbedPane.add(r.getString("OLEServer"), c);
        }
        p2.add(tabbedPane, BorderLayout.NORTH);

        p1.add(p2, BorderLayout.CENTER);
        p1.add(addOkCancelPanel(cc), BorderLayout.SOUTH);

        dialog.getContentPane().add(p1, BorderLayout.CENTER);

        // pack sizes the fixed-size dialog to the preferred sizes of all tabs before it is
        // centered on the owner, because setLocationRelativeTo needs the final size.
        dialog.setResizable(false);

        dialog.pack();
        dialog.setLocationRelativeTo(owner);

    }

    /**
     * Binds Escape while any component in the dialog has focus. The action only hides the dialog,
     * so canceled stays true and showDialog applies nothing, just as with Cancel.
     */
    private void handleEsc() {
        JRootPane rootPane = dialog.getRootPane();
        rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        rootPane.getActionMap().put("escape", new AbstractAction() {

            private static final long serialVersionUID = -1008562546846185747L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
    }

    /**
     * The glue column 1 takes all spare width and pushes the four buttons to the right edge.
     * Buttons sit in columns 2, 4, 6 and 8, with related gaps between them.
     */
    private JPanel addOkCancelPanel(CellConstraints cc) {
        JPanel p = new JPanel();

        p.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        p.setLayout(new FormLayout(new ColumnSpec[]{
                    FormFactory.GLUE_COLSPEC,
                    FormFactory.BUTTON_COLSPEC,
                    FormFactory.RELATED_GAP_COLSPEC,
                    FormFactory.BUTTON_COLSPEC,
                    FormFactory.RELATED_GAP_COLSPEC,
                    FormFactory.BUTTON_COLSPEC,
                    FormFactory.RELATED_GAP_COLSPEC,
                    FormFactory.BUTTON_COLSPEC,}, RowSpec.decodeSpecs("pref")));

        JButton b;
        
        b = new JButton(helpAction);
        p.add(b, cc.xy(2, 1));
        final JButton helpButton = b;

        b = new JButton(restoreDefaultsAction);
        p.add(b, cc.xy(4, 1));

        b = new JButton(okAction);
        p.add(b, cc.xy(6, 1));

        b = new JButton(cancelAction);
        p.add(b, cc.xy(8, 1));

        // Any exception while attaching help to the button is swallowed, so the dialog still opens
        // and the Help button simply has no page attached.
        try {
            molPanel.enableHelpOnButton(helpButton, "Gui.Dialogs.Preferences");
        } catch (Exception ex) {
        }

        return p;
    }

    /**
     * Uses two column groups: labels in column 1 with fields in column 3, and a right-hand block
     * in column 5. Components sit on odd rows, and the even rows are gaps. The helper methods
     * place their parts on fixed rows of this grid.
     */
    private JPanel createDisplayPanel() {
        
        JPanel panel = new JPanel();
        panel.setName("display"); //$NON-NLS-1$

        FormLayout layout = new FormLayout(
                new ColumnSpec[]{
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    FormFactory.PREF_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,                    
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,                    
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,                
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,                
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                });

        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        panel.setLayout(layout);

        CellConstraints cc = new CellConstraints();

        final UserSettings us = molPanel.getUserSettings();
        final String fontname = us.getAtomFont().getFamily();
        // The stored atom size is converted to a font point size, with 0.4 as the 12-point base.
        // For example, an atom size of 0.5 gives 12 × 0.5 / 0.4 = 15 points. showDialog applies
        // the inverse, 0.4 × 15 / 12 = 0.5.
        final double fontsize = 12.0 * (us.getAtomSize() / 0.4);
        atomFontPanel = new FontAttrPanel(null, 5, fontname, Font.PLAIN, fontsize, null, 0, 0, null);
        panel.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.AtomSymbols")), cc.xywh(1, 1, 5, 1)); //$NON-NLS-1$
        panel.add(atomFontPanel, cc.xywh(1, 3, 5, 1));

        addDisplayDrawSettings(panel, cc);
        addObjectSettings(panel, cc);
        addLookAndFeel(panel, cc, Environment.isSkinEnabled());
        addMarvinViewLayout(panel, cc);
        addDepthCueSlider(panel, cc);

        return panel;
    }

    /**
     * Combo index 0, 1 or 2 is the stored view layout value itself. actionPerformed writes each
     * selection straight to UserSettings, and showDialog passes the index on as the view handler
     * type.
     */
    private void addMarvinViewLayout(JPanel panel, CellConstraints cc) {

        //title
        panel.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.MarvinViewLayout")), cc.xy(5, 9)); //$NON-NLS-1$

        //combo
        marvinViewLayoutCombo = new JComboBox();
        marvinViewLayoutCombo.insertItemAt("Automatic", 0); //$NON-NLS-1$
        marvinViewLayoutCombo.insertItemAt("Molecule matrix", 1); //$NON-NLS-1$
        marvinViewLayoutCombo.insertItemAt("Spreadsheet", 2); //$NON-NLS-1$
        panel.add(marvinViewLayoutCombo, cc.xy(5, 11));

        marvinViewLayoutCombo.setActionCommand("marvinViewLayout"); //$NON-NLS-1$
        marvinViewLayoutCombo.addActionListener(this);

        // The listener is already attached here, so this initial selection can also reach
        // actionPerformed as a marvinViewLayout event. That event only writes the same index back.
        marvinViewLayoutCombo.setSelectedIndex(molPanel.getUserSettings().getViewLayout());
    }

    /**
     * The automatic-fog check box and the slider work as a pair: while automatic fog is on, the
     * slider and its title are disabled. showDialog saves the slider value only when automatic fog
     * is off.
     */
    private void addDepthCueSlider(JPanel p, CellConstraints cc) {

        automaticFogCB = new JCheckBox(RESOURCES.getString("Display.FogAutomatic"), molPanel.getUserSettings().isAutomaticFogEnabled());  //$NON-NLS-1$
        p.add(automaticFogCB, cc.xy(5, 13));
        automaticFogCB.addActionListener(this);

        fogTitle = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.FogSlider")+": "); //$NON-NLS-1$ //$NON-NLS-2$
        
        automaticFogCB.setActionCommand("automaticFogCB");
        p.add(fogTitle, cc.xy(5, 15));
        
        fogTitle.setEnabled(!automaticFogCB.isSelected());
        
        fogSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, molPanel.getUserSettings().getFogFactor());
        p.add(fogSlider, cc.xy(5, 17));
        fogSlider.setMajorTickSpacing(10);
        fogSlider.setPaintTicks(true);

        // Labels mark the ends and two interior points of the 0–100 range. Integer division puts
        // them at 100/3 = 33 and 2*100/3 = 66.
        final Hashtable<Integer, JLabel> labelDict = new Hashtable<Integer, JLabel>();
        labelDict.put(new Integer(0), new JLabel(RESOURCES.getString("Display.FogNoFog"))); //$NON-NLS-1$
        labelDict.put(new Integer(100/3), new JLabel(RESOURCES.getString("Display.FogWeak"))); //$NON-NLS-1$
        labelDict.put(new Integer(2*100/3), new JLabel(RESOURCES.getString("Display.FogMedium")));   //$NON-NLS-1$
        labelDict.put(new Integer(100), new JLabel(RESOURCES.getString("Display.FogStrong")));   //$NON-NLS-1$

        fogSlider.setLabelTable(labelDict);

        fogSlider.setPaintLabels(true);
        
        fogSlider.setEnabled(!automaticFogCB.isSelected());
        fogTitle.setEnabled(!automaticFogCB.isSelected());
    }

    /**
     * Fills rows 9 to 13 of the structure tab. Each stored value maps to a button: "on" selects
     * Always, "off" selects Never, and any other value selects the visible-carbon option.
     * showDialog writes that option back as "inChain".
     */
    private void addCarbonLabelSettings(JPanel p, CellConstraints cc) {

        p.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("carbonLabel")), cc.xy(1, 9)); //$NON-NLS-1$
        carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways"));  //$NON-NLS-1$
        p.add(carbonAlwaysRB, cc.xy(3, 9));
        carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever")); //$NON-NLS-1$
        p.add(carbonNeverRB, cc.xy(3, 11));
        carbonVisibleRB = new JRadioButton(RESOURCES.getString("carbonVisible"));   //$NON-NLS-1$
        p.add(carbonVisibleRB, cc.xy(3, 13));
        String vis = null;
        vis = molPanel.getCarbonVisibility();

        // vis.equals is called on the returned value, so this relies on getCarbonVisibility
        // returning a non-null string.
        if (vis.equals("on")) { //$NON-NLS-1$
            carbonAlwaysRB.setSelected(true);
        } else if (vis.equals("off")) { //$NON-NLS-1$
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }

        ButtonGroup g = new ButtonGroup();
        g.add(carbonAlwaysRB);
        g.add(carbonNeverRB);
        g.add(carbonVisibleRB);
    }

    /**
     * Unlike the carbon buttons, a stored value other than "on", "off" or "showOnlyWithDefinition"
     * leaves no button selected. In that case showDialog falls back to "off".
     */
    private void addLigandOrderLabelSettings(JPanel p, CellConstraints cc) {

        p.add(DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("ligandOrderLabel")), cc.xy(1, 15)); //$NON-NLS-1$
        ligandOrderAlwaysRB = new JRadioButton(RESOURCES.getString("ligandOrderAlways"));  //$NON-NLS-1$
        p.add(ligandOrderAlwaysRB, cc.xy(3, 15));
        ligandOrderNeverRB = new JRadioButton(RESOURCES.getString("ligandOrderNever")); //$NON-NLS-1$
        p.add(ligandOrderNeverRB, cc.xy(3, 17));
        ligandOrderWithDefinitionRB = new JRadioButton(RESOURCES.getString("ligandOrderWithDefinition"));   //$NON-NLS-1$
        p.add(ligandOrderWithDefinitionRB, cc.xy(3, 19));
        String vis = null;
        vis = molPanel.getLigandOrderVisibility();

        if ("on".equals(vis)) { //$NON-NLS-1$
            ligandOrderAlwaysRB.setSelected(true);
        } else if ("off".equals(vis)) { //$NON-NLS-1$
            ligandOrderNeverRB.setSelected(true);
        } else if ("showOnlyWithDefinition".equals(vis)) { //$NON-NLS-1$
            ligandOrderWithDefinitionRB.setSelected(true);
        }

        ButtonGroup g = new ButtonGroup();
        g.add(ligandOrderAlwaysRB);
        g.add(ligandOrderNeverRB);
        g.add(ligandOrderWithDefinitionRB);     
    }

    /**
     * Fills rows 5 to 13 of the display tab's left block with four numeric fields. Each field
     * registers this object as focus listener, so every edit is checked when the field loses
     * focus.
     */
    private void addDisplayDrawSettings(JPanel panel, CellConstraints cc) {

        final UserSettings us = molPanel.getUserSettings();
        final ResourceBundle r = RESOURCES;

        panel.add(DefaultComponentFactory.getInstance().createTitle(r.getString("Display.DrawSettings")), cc.xywh(1, 5, 5, 1)); //$NON-NLS-1$

        JLabel label;

        // The doubles take the stored values first, and the text fields show them via
        // String.valueOf, so the field text is always a value that was accepted.
        bondSpacingVal = (us.getBondSpacing());
        wireThicknessVal = (us.getWireThickness());

        label = new JLabel(r.getString("Display.bondSpacing") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(label, cc.xy(1, 7));
        bondSpacingTF = new JTextField(5);
        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
        bondSpacingTF.addFocusListener(this);
        panel.add(bondSpacingTF, cc.xy(3, 7));

        label = new JLabel(r.getString("Display.wireThickness")+":"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(label, cc.xy(1, 9));
        wireThicknessTF = new JTextField(5);
        wireThicknessTF.setText(String.valueOf(wireThicknessVal));
        wireThicknessTF.addFocusListener(this);
        panel.add(wireThicknessTF, cc.xy(3, 9));

        threedimStickwVal = us.getStickThickness();
        threedimRadiusVal = us.getBallRadius();

        label = new JLabel(r.getString("Display.stickDiameter") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(label, cc.xy(1, 11));
        threedimStickwTF = new JTextField(5);
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(this);
        panel.add(threedimStickwTF, cc.xy(3, 11));

        label = new JLabel(r.getString("Display.ballRadius") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(label, cc.xy(1, 13));
        threedimRadiusTF = new JTextField(5);
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(this);
        panel.add(threedimRadiusTF, cc.xy(3, 13));
    }

    /**
     * Occupies the right-hand block (columns 5 to 7) of the display tab, starting on row 5 beside
     * the draw settings.
     */
    private void addObjectSettings(JPanel panel, CellConstraints cc) {
        final ResourceBundle r = RESOURCES;
        panel.add(DefaultComponentFactory.getInstance().createTitle(r.getString("Display.ObjectSettings")), cc.xywh(5, 5, 3, 1)); //$NON-NLS-1$

        sketchBondDraggedAlongCB = new JCheckBox(r.getString("Display.BondInHand"));  //$NON-NLS-1$
        sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong"); //$NON-NLS-1$
        sketchBondDraggedAlongCB.addActionListener(this);

        setSketchBondDraggedAlong(molPanel.getUserSettings().isBondDraggedAlong());

        panel.add(sketchBondDraggedAlongCB, cc.xywh(5, 7, 3, 1));
    }

    /**
     * The combo lists skinIds in install order and selects the entry whose class name matches the
     * look and feel now active. When skins are disabled it is empty and disabled.
     */
    private void addLookAndFeel(JPanel panel, CellConstraints cc, boolean enabled) {
        final ResourceBundle r = RESOURCES;
        panel.add(DefaultComponentFactory.getInstance().createTitle(r.getString("Display.LookAndFeel")), cc.xywh(1, 15, 3, 1)); //$NON-NLS-1$
        appearanceSkinCombo = new JComboBox(skinIds);
        panel.add(appearanceSkinCombo, cc.xywh(1, 17, 3, 1));
        appearanceSkinCombo.setActionCommand("appearanceSkin"); //$NON-NLS-1$
        appearanceSkinCombo.addActionListener(this);
        
        // Compares class names, not display names, because skinClassNames keys are display names
        // and the active look and feel is identified by its class.
        for (String skinId : skinClassNames.keySet()) {
            if (UIManager.getLookAndFeel().getClass().getName().equals(skinClassNames.get(skinId))) {
                appearanceSkinCombo.setSelectedItem(skinId);
            }
        }
        appearanceSkinCombo.setEnabled(enabled);
    }

    /**
     * Holds three groups: the default load/save location (three radio buttons plus a path field
     * and Browse button), the default save format combo, and MRV settings check boxes with the
     * recent-files spinner.
     */
    private JPanel createSavePanel() {
        
        final DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();
        
        final UserSettings us = molPanel.getUserSettings();
        
        final JPanel panel = new JPanel();
        panel.setName("save"); //$NON-NLS-1$

        FormLayout layout = new FormLayout(
                new ColumnSpec[] {
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
                        FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                        FormFactory.DEFAULT_COLSPEC,
                    },
                new RowSpec[] {
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC
                    });

        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        panel.setLayout(layout);
        
        panel.add(factory.createTitle(RESOURCES.getString("Save.defaultLocation")), cc.xy(1, 1)); //$NON-NLS-1$
        
        // The path is filled from the working directory first. The startup and last-location
        // branches below then clear and disable it, so only the custom-location choice shows a
        // path.
        locationTextField = new JTextField();
        if (us.getLoadWorkingDir() != null) {
            locationTextField.setText(us.getLoadWorkingDir().getAbsolutePath());
        }
        else {
            locationTextField.setText(""); //$NON-NLS-1$
        }
        panel.add(locationTextField, cc.xy(3,7));
        
        saveBrowseButton = new JButton(RESOURCES.getString("Save.browseButton")); //$NON-NLS-1$
        saveBrowseButton.setName("saveBrowseButton"); //$NON-NLS-1$
        saveBrowseButton.setActionCommand("saveBrowseButton"); //$NON-NLS-1$
        saveBrowseButton.addActionListener(this);
        
        panel.add(saveBrowseButton, cc.xy(5, 7));
        
        // The action commands double as the stored location values. showDialog saves the selected
        // button's action command as the load/save location, and the stored value is matched
        // against the same strings here.
        final JRadioButton radioStartup = new JRadioButton();
        radioStartup.setText(RESOURCES.getString("Save.startup")); //$NON-NLS-1$
        radioStartup.setActionCommand("saveStartupLocation"); //$NON-NLS-1$
        if ("saveStartupLocation".equals(us.getLoadSaveLocation())) { //$NON-NLS-1$
            radioStartup.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            saveBrowseButton.setEnabled(false);
            locationTextField.setText(""); //$NON-NLS-1$
        }
        radioStartup.addActionListener(this);
        panel.add(radioStartup, cc.xy(3, 1));
        
        final JRadioButton radioLastLocation = new JRadioButton();
        radioLastLocation.setText(RESOURCES.getString("Save.lastLocation")); //$NON-NLS-1$
        radioLastLocation.setActionCommand("saveLastLocation"); //$NON-NLS-1$
        if ("saveLastLocation".equals(us.getLoadSaveLocation())) { //$NON-NLS-1$
            radioLastLocation.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            locationTextField.setText(""); //$NON-NLS-1$
            saveBrowseButton.setEnabled(false);
        }  
        radioLastLocation.addActionListener(this);
        panel.add(radioLastLocation, cc.xy(3, 3));
        
        final JRadioButton radioCustomDir = new JRadioButton();
        radioCustomDir.setText(RESOURCES.getString("Save.customDir")); //$NON-NLS-1$
        radioCustomDir.setActionCommand("saveCustomLocation"); //$NON-NLS-1$
        if ("saveCustomLocation".equals(us.getLoadSaveLocation())) { //$NON-NLS-1$
            radioCustomDir.setSelected(true);
            locationTextField.setEnabled(true);
            locationTextField.setEditable(true);
            saveBrowseButton.setEnabled(true);
            
            if (us.getLoadWorkingDir() != null) {
                locationTextField.setText(us.getLoadWorkingDir().getAbsolutePath());
            }
            else {
                locationTextField.setText(""); //$NON-NLS-1$
            }
        }  
        radioCustomDir.addActionListener(this);
        panel.add(radioCustomDir, cc.xy(3, 5));
        
        // Grouping the three buttons keeps at most one selected. showDialog reads the selection's
        // action command from this group.
        locationRBGroup = new ButtonGroup();
        locationRBGroup.add(radioStartup);
        locationRBGroup.add(radioLastLocation);
        locationRBGroup.add(radioCustomDir);
        
        // saveflags is 1. It is passed as the required bits, and together with the two extra bits
        // it forms the allowed mask for findFormats.
        final long saveflags = 0L | 1L;
        final MFileFormat[] formats = MFileFormatUtil.findFormats(null, saveflags, saveflags | 0x80L | 0x100L);
        mff = new MolFileFilter[formats.length];
        String [] items = new String[formats.length];
        // Falls back to the first format when none matches the stored default.
        // defaultFormat.equals needs a non-null stored default.
        int defaultItem = 0;
        final String defaultFormat = us.getDefaultSaveFormat();
        for (int i = 0; i < formats.length; i++) {
            mff[i] = new MolFileFilter(formats[i]);
            items[i] = mff[i].getDescription();
            if (defaultFormat.equals(mff[i].getFormat())) {
                defaultItem = i;
            }
        }

        panel.add(factory.createTitle(RESOURCES.getString("Save.defaultSaveFormat_Label")), cc.xy(1, 9)); //$NON-NLS-1$
        defaultSaveFormatCombo = new JComboBox(items);
        defaultSaveFormatCombo.setSelectedIndex(defaultItem);
        panel.add(defaultSaveFormatCombo, cc.xywh(3, 9, 3, 1));
        
        panel.add(factory.createTitle(RESOURCES.getString("Save.saveSettingsIntoMRV")), cc.xy(1, 11)); //$NON-NLS-1$
        boolean saveGuiSettings = us.getSaveGUIPropertiesInMRV();
        final JCheckBox saveGuiSettingsCheckBox = new JCheckBox(RESOURCES.getString("Save.saveLoadGUISettings_CB"), saveGuiSettings); //$NON-NLS-1$
        saveGuiSettingsCheckBox.setEnabled(true);
        saveGuiSettingsCheckBox.setActionCommand("saveLoadGUISettings"); //$NON-NLS-1$
        saveGuiSettingsCheckBox.addActionListener(this);
        panel.add(saveGuiSettingsCheckBox, cc.xy(3, 11));
        
        boolean saveZoomFactor = us.getSaveLoadZoomFactorToMRV();
        final JCheckBox saveZoomFactorCheckBox = new JCheckBox(RESOURCES.getString("Save.saveLoadZoomFactor_CB"), saveZoomFactor); //$NON-NLS-1$
        saveZoomFactorCheckBox.setEnabled(true);
        panel.add(saveZoomFactorCheckBox, cc.xy(3, 13));
        saveZoomFactorCheckBox.setActionCommand("saveLoadZoomFactor"); //$NON-NLS-1$
        saveZoomFactorCheckBox.addActionListener(this);
        
        panel.add(factory.createTitle(RESOURCES.getString("Save.recentEntries_Label")), cc.xy(1, 15)); //$NON-NLS-1$
        // The spinner is bounded to 1–10 in steps of 1, and the view and sketch panels keep
        // separate stored sizes. SpinnerNumberModel throws IllegalArgumentException if the stored
        // size lies outside that range.
        recentFileEntriesSpinner = new JSpinner();
        if(molPanel instanceof ViewPanel) {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(us.getViewRecentFileListSize(),1,10,1));
        }
        else {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(us.getSketchRecentFileListSize(),1,10,1));
        }
        panel.add(recentFileEntriesSpinner, cc.xy(5, 15));
        
        return panel;
    }
    
    /**
     * Left column (1) holds the down-wedge choice (rows 1–7) and the terminal bond deletion style
     * (rows 11–17); columns 3 and 5 hold the sketcher and viewer any-bond choices.
     */
    private JPanel createBondsPanel() {
        final JPanel panel = new JPanel();
        panel.setName("bonds"); //$NON-NLS-1$

        FormLayout layout = new FormLayout(
                new ColumnSpec[]{
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
                },
                new RowSpec[]{
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1),                    
                });

        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        panel.setLayout(layout);
        CellConstraints cc = new CellConstraints();
        
        addBondsDownWedgeComponents(panel, cc);
        addBondsAnyBondComponents(panel, cc);
        addBondDeletionStylePanel(panel, cc);
        
        return panel;
    }
    
    /**
     * Only an exact stored value of "withAtom" or "withoutAtom" selects a button. showDialog
     * stores "withAtom" only when that button is selected and "withoutAtom" in every other case.
     */
    private void addBondDeletionStylePanel(JPanel panel, CellConstraints cc) {
        final DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        
        panel.add(factory.createTitle(RESOURCES.getString("bondDeletionStyleTitle")), cc.xy(1, 11)); //$NON-NLS-1$
        String desc = RESOURCES.getString("bondDeletionStyleDesc"); //$NON-NLS-1$
        final JTextArea descTextArea = new JTextArea(desc);
        descTextArea.setEditable(false);
        descTextArea.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 9));//$NON-NLS-1$
        descTextArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS-1$
        descTextArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS-1$
        panel.add(descTextArea, cc.xy(1, 13));
        
        String style = molPanel.getUserSettings().getTerminalBondDeletionStyle();
        
        withAtomTerminalBondDeletionStyleRB = new JRadioButton(RESOURCES.getString("withAtomTerminalBondDeletionStyle"), style.equals("withAtom")); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(withAtomTerminalBondDeletionStyleRB, cc.xy(1, 15));
        
        withoutAtomTerminalBondDeletionStyleRB = new JRadioButton(RESOURCES.getString("withoutAtomTerminalBondDeletionStyle"), style.equals("withoutAtom")); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(withoutAtomTerminalBondDeletionStyleRB, cc.xy(1, 17));
        
        ButtonGroup g = new ButtonGroup();
        g.add(withAtomTerminalBondDeletionStyleRB);
        g.add(withoutAtomTerminalBondDeletionStyleRB);
    }
    
    /**
     * A stored value of "mdl" or "daylight" selects the matching button. When neither is selected,
     * showDialog writes "daylight", because it only tests the MDL button.
     */
    private void addBondsDownWedgeComponents(JPanel panel, CellConstraints cc) {
        final UserSettings us = molPanel.getUserSettings();
        final DefaultComponentFactory factory = DefaultComponentFactory.getInstance();

        panel.add(factory.createTitle(RESOURCES.getString("downWedgeTitle")), cc.xy(1, 1)); //$NON-NLS-1$
        String desc = RESOURCES.getString("downWedgeDesc"); //$NON-NLS-1$
        JTextArea descTextArea = new JTextArea(desc);
        descTextArea.setEditable(false);
        descTextArea.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 9));//$NON-NLS-1$
        descTextArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS-1$
        descTextArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS-1$
        panel.add(descTextArea, cc.xy(1, 3));

        String dw = us.getDownWedge();
        
        bondsDownWedgeMDLRB = new JRadioButton(RESOURCES.getString("downWedgeMDL"), dw.equals("mdl")); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(bondsDownWedgeMDLRB, cc.xy(1, 5));

        bondsDownWedgeDaylightRB = new JRadioButton(RESOURCES.getString("downWedgeDaylight"), dw.equals("daylight"));    //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(bondsDownWedgeDaylightRB, cc.xy(1, 7));
        
        ButtonGroup g = new ButtonGroup();
        g.add(bondsDownWedgeMDLRB);
        g.add(bondsDownWedgeDaylightRB);
    }
    
    /**
     * btnTexts has three labels, so the loops rely on ANYBOND_STYLES having at most three entries.
     * Button i goes on row 7 + 2i, that is rows 7, 9 and 11, and maps back to ANYBOND_STYLES[i]
     * when applied.
     */
    private JPanel addBondsAnyBondComponents(JPanel panel, CellConstraints cc) {
        final ResourceBundle r = RESOURCES;
        final UserSettings us = molPanel.getUserSettings();
        final DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        
        panel.add(factory.createTitle(RESOURCES.getString("anyBondTitle")), cc.xywh(3, 1, 3, 1)); //$NON-NLS-1$
        String desc = r.getString("anyBondDesc"); //$NON-NLS-1$
        final JTextArea descTextArea = new JTextArea(desc);
        descTextArea.setEditable(false);
        descTextArea.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 9));//$NON-NLS-1$
        descTextArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS-1$
        descTextArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS-1$
        panel.add(descTextArea, cc.xywh(3, 3, 3, 1));

        panel.add(factory.createTitle(r.getString("InSketcher")), cc.xy(3, 5)); //$NON-NLS-1$
        
        // Each column gets its own ButtonGroup, so the sketcher and viewer choices are
        // independent. A stored value that matches no style leaves its column unselected, and
        // showDialog then makes no call for it.
        bondsSketchAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        String sketchAnyBond = us.getSketchAnyBond();
        
        final ButtonGroup g1 = new ButtonGroup();      
        final String btnTexts[] = {r.getString("anyBondAuto"), r.getString("anyBondDashed"), r.getString("anyBondSolid")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        for (int i = 0; i < ANYBOND_STYLES.length; i++) {
            bondsSketchAnyBondRB[i] = new JRadioButton(btnTexts[i], sketchAnyBond.equals(ANYBOND_STYLES[i]));
            g1.add(bondsSketchAnyBondRB[i]);
            panel.add(bondsSketchAnyBondRB[i], cc.xy(3, 7 + i*2));
        }

        panel.add(factory.createTitle(r.getString("InViewer")), cc.xy(5, 5)); //$NON-NLS-1$

        String viewAnyBond = us.getViewAnyBond();

        bondsViewAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        final ButtonGroup g2 = new ButtonGroup();
        
        for (int i = 0; i < ANYBOND_STYLES.length; i++) {
            bondsViewAnyBondRB[i] = new JRadioButton(btnTexts[i], viewAnyBond.equals(ANYBOND_STYLES[i]));
            g2.add(bondsViewAnyBondRB[i]);
            panel.add(bondsViewAnyBondRB[i], cc.xy(5, 7 + i*2));    
        }

        return panel;
    }

    /**
     * Sketcher options use rows 1 to 5 and viewer options row 7; the carbon and ligand-order
     * helpers fill rows 9 to 19 of the same grid.
     */
    private JPanel createStructurePanel() {

        final DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();

        FormLayout layout = new FormLayout(
                new ColumnSpec[]{
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0.0F),
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0F),
                },
                new RowSpec[]{
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,                    
                });

        final JPanel panel = new JPanel();
        panel.setName("structure"); //$NON-NLS-1$

        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        panel.setLayout(layout);

        final UserSettings us = molPanel.getUserSettings();

        panel.add(factory.createTitle(RESOURCES.getString("MarvinSketch")), cc.xy(1, 1)); //$NON-NLS-1$
        sketchValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrors"), us.isValenceErrorVisible()); //$NON-NLS-1$
        panel.add(sketchValenceErrCB, cc.xy(3, 1));
        
        lonePairAutoCalcCB = new JCheckBox(RESOURCES.getString("LonePairsAutoCalc"), us.isLonePairAutoCalc()); //$NON-NLS-1$
        panel.add(lonePairAutoCalcCB, cc.xy(3, 3));
        
        
        validateSgroupsAtCreationCB = new JCheckBox(RESOURCES.getString("validateSgroupsAtCreation"), us.isvalidateSgroupsAtCreation()); //$NON-NLS-1$
        panel.add(validateSgroupsAtCreationCB, cc.xy(3, 5));
        
        panel.add(factory.createTitle(RESOURCES.getString("MarvinView")), cc.xy(1, 7)); //$NON-NLS-1$
        viewValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrorsView"), us.isValenceErrorVisibleInView()); //$NON-NLS-1$
        panel.add(viewValenceErrCB, cc.xy(3, 7));

        addCarbonLabelSettings(panel, cc);

        addLigandOrderLabelSettings(panel, cc);

        return panel;
    }

    /**
     * Creates and fills the checker panel only once per Preferences instance and returns the same
     * object on later calls. Because of this, a rebuilt dialog and the save step in showDialog all
     * see the same checker state.
     */
    private CheckerConfigurationPanel getCheckersPanel() {

    	if (checkerConfigurationPanel == null) {
    		checkerConfigurationPanel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel();
    		checkerConfigurationPanel.setName("checkers"); //$NON-NLS-1$
    		checkerConfigurationPanel.setPreferredSize(new Dimension(100, 100));

    		InputStream is = null;
    		// The configuration file name from UserSettings is resolved as a dot file. If it
    		// exists it is read; otherwise the bundled default.xml is used.
    		final File f = DotfileUtil.getDotFile("/"+molPanel.getUserSettings().getCheckerConfigFileName()); //$NON-NLS-1$
    		if (f.exists()) {
    			// If opening the existing file fails, the exception is dropped and is stays null,
    			// so the panel keeps its factory defaults.
    			try {
    				is = new FileInputStream(f);
    			} catch (FileNotFoundException e) {
    			}
    		} else {
    			final String defaultCheckerConfig = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"; //$NON-NLS-1$
    			is = this.getClass().getResourceAsStream(defaultCheckerConfig);
    		}
    		
    		if (is != null) {
    			checkerConfigurationPanel.readCheckers(is);
    		}

    	}
    	// Runs on every call, not only the first. The panel is enabled unless the property is
    	// "false" in any case; a missing property (null) counts as enabled, because the
    	// equalsIgnoreCase test is false.
    	checkerConfigurationPanel.setPanelEnabled(!"false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))); //$NON-NLS-1$ //$NON-NLS-2$
    	return checkerConfigurationPanel;
    }

    /**
     * The check box is placed on row 7 of a grid with four content rows. Its initial state is read
     * from the registry each time the tab is built.
     */
    private JPanel createOLEServerPanel() {

        final ResourceBundle r = RESOURCES;
        final CellConstraints cc = new CellConstraints();

        final JPanel p = new JPanel();
        p.setName("oleserver"); //$NON-NLS-1$
        p.setBorder(Borders.TABBED_DIALOG_BORDER);
        p.setLayout(new FormLayout(new ColumnSpec[]{
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0F),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC,},
                new RowSpec[]{
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,}));

        oleEditNeedConfirmation = new JCheckBox(r.getString("OLEEditNeedConfirmation")); //$NON-NLS-1$
        oleEditNeedConfirmation.setToolTipText(r.getString("OLEEditNeedConfirmationHelp")); //$NON-NLS-1$

        final RegistryUtil util = Jacob.getInstance().getRegistryUtil();
        // -2147483647 is HKEY_CURRENT_USER
        util.open(-2147483647, OLE_NEED_CONFIRMATION_REGKEY, false);
        // Any non-zero stored value counts as "confirmation needed". On save, showDialog writes 1
        // or 0.
        boolean conf = util.getLongValue(OLE_NEED_CONFIRMATION_REGVALNAME) != 0L;
        util.close();
        
        // The box stays visible but cannot be changed when Environment.UNTRUSTED is set. Its
        // current registry value is still shown and written back on OK.
        oleEditNeedConfirmation.setEnabled(!Environment.UNTRUSTED);
        oleEditNeedConfirmation.setSelected(conf);
        p.add(oleEditNeedConfirmation, cc.xy(1, 7));

        return p;

    }

    /**
     * Set by callback before the timer starts, so it is non-null whenever a Timer event reaches
     * actionPerformed.
     */
    private String timerTask = null;
    private JCheckBox automaticFogCB;

    /**
     * Receives three kinds of events: the show timer, the four dialog actions, and commands from
     * the tab controls. Controls are told apart by action command, not by identity. Only the last
     * group clears badvalue afterwards.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o instanceof Timer) {
            if (timerTask.equals("show")) { //$NON-NLS-1$
                showDialog();
            }
        } else if (o instanceof Action) {
            String actionCmd = e.getActionCommand();
            if (actionCmd.equals("ok")) { //$NON-NLS-1$
                // While badvalue is set, OK is ignored. This keeps the dialog open after focusLost
                // has rejected a numeric entry.
                if (!badvalue) {
                    
                    // The default save format is the only setting written inside the OK handler
                    // itself. All others are written by showDialog once setVisible returns, and
                    // that happens here because hiding the modal dialog lets the pending
                    // setVisible(true) return.
                    if (mff != null) {
                       int index = defaultSaveFormatCombo.getSelectedIndex();
                       String format = mff[index].getFormat();
                       if (!format.equals(molPanel.getUserSettings().getDefaultSaveFormat())) {
                           molPanel.getUserSettings().setDefaultSaveFormat(format);
                       }
                    }

                    dialog.setVisible(false);
                    canceled = false;
                }
            } else if (actionCmd.equals("cancel")) { //$NON-NLS-1$
                
                // Only hides the dialog, so canceled stays true. Settings already written by the
                // control commands below (MRV GUI settings, zoom factor, view layout, browse
                // directory) have taken effect and are not undone.
                dialog.setVisible(false);
            } else if (actionCmd.equals("restoreDefaults")) { //$NON-NLS-1$
                
                // Defaults are restored for the visible tab only, matched by the name given to it
                // with setName. A tab without a name, or the OLE tab, matches no branch and
                // nothing changes.
                final Component activeTab = tabbedPane.getSelectedComponent();
                String activeTabName = activeTab != null ? activeTab.getName() : ""; //$NON-NLS-1$
                if (activeTabName == null) {
                    activeTabName = ""; //$NON-NLS-1$
                }

                // Restores the first button of each group. Selecting one button in a ButtonGroup
                // deselects the others, so the setSelected(false) calls do not change the outcome.
                if (activeTabName.equals("bonds")) { //$NON-NLS-1$
                    bondsDownWedgeMDLRB.setSelected(true);
                    bondsDownWedgeDaylightRB.setSelected(false);
                    bondsSketchAnyBondRB[0].setSelected(true);
                    bondsViewAnyBondRB[0].setSelected(true);

                    withAtomTerminalBondDeletionStyleRB.setSelected(true);
                    withoutAtomTerminalBondDeletionStyleRB.setSelected(false);
                    
                } else if (activeTabName.equals("display")) { //$NON-NLS-1$
                    // The skin is only reset when skins are enabled; otherwise the combo is empty
                    // and disabled.
                    if (Environment.isSkinEnabled()) {
                        appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL.getName());
                        setLookAndFeelForDialog();
                    }
                    atomFontPanel.setSelectedFontFamily(MolPainterCommon.DEFAULT_BASE_FONT.getFamily());
                    // 12 points corresponds to an atom size of 0.4 through the 0.4 / 12 scaling
                    // applied in showDialog.
                    atomFontPanel.setSelectedSize(12.0);
                    // The numeric defaults are written to both the accepted doubles and their text
                    // fields, because showDialog reads the doubles and focusLost restores from
                    // them.
                    bondSpacingVal = 0.18;
                    bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    wireThicknessVal = 0.064;
                    wireThicknessTF.setText(String.valueOf(wireThicknessVal));
                    threedimStickwVal = 0.1;
                    threedimStickwTF.setText(String.valueOf(threedimStickwVal));
                    threedimRadiusVal = 0.5;
                    threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
                    // Boolean.valueOf(String) is true only for "true" in any case, so a missing
                    // default property turns the check box off. Integer.valueOf on the fog
                    // default, by contrast, needs a numeric string.
                    sketchBondDraggedAlongCB.setSelected(Boolean.valueOf(molPanel.getUserSettings().getDefaultProperty("bondDraggedAlong")));  //$NON-NLS-1$
                    fogSlider.setValue(Integer.valueOf(molPanel.getUserSettings().getDefaultProperty("fogFactor"))); //$NON-NLS-1$ 
                    automaticFogCB.setSelected(Boolean.valueOf(molPanel.getUserSettings().getDefaultProperty("automaticFog"))); //$NON-NLS-1$ 
                } 
                else if (activeTabName.equals("save")){  //$NON-NLS-1$
                    // Selects the combo entry for the currently stored default save format. If no
                    // entry matches, the selection is left unchanged.
                    String idDefault =  molPanel.getUserSettings().getDefaultSaveFormat();
                    for (int i = 0; i < mff.length; i++) {
                        if (mff[i].getFormat().equals(idDefault)) {
                            defaultSaveFormatCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                } else if (activeTabName.equals("structure")) { //$NON-NLS-1$
                    // The structure tab has no "default" property for these three check boxes, so
                    // they are set to fixed values; the lone-pair, carbon and ligand-order
                    // defaults come from default properties.
                    sketchValenceErrCB.setSelected(true);
                    viewValenceErrCB.setSelected(false);
                    validateSgroupsAtCreationCB.setSelected(true);
                    
                    lonePairAutoCalcCB.setSelected(Boolean.valueOf(molPanel.getUserSettings().getDefaultProperty("lonePairsAutoCalc"))); //$NON-NLS-1$ 
                    
                    String vis;
                    // Viewer and sketcher keep separate default visibility properties, so the
                    // defaults follow the kind of panel that opened the dialog.
                    if (molPanel instanceof ViewPanel) {
                        vis = molPanel.getUserSettings().getDefaultProperty("viewCarbonVisibility"); //$NON-NLS-1$
                    } else {
                        vis = molPanel.getUserSettings().getDefaultProperty("sketchCarbonVisibility"); //$NON-NLS-1$
                    }

                    // Same mapping as addCarbonLabelSettings: "on", "off", anything else. The
                    // default property must be non-null for equals.
                    if (vis.equals("on")) { //$NON-NLS-1$
                        carbonAlwaysRB.setSelected(true);
                    } else if (vis.equals("off")) { //$NON-NLS-1$
                        carbonNeverRB.setSelected(true);
                    } else {
                        carbonVisibleRB.setSelected(true);
                    }

                    String vis2;
                    if (molPanel instanceof ViewPanel) {
                        vis2 = molPanel.getUserSettings().getDefaultProperty("viewLigandOrderVisibility"); //$NON-NLS-1$
                    } else {
                        vis2 = molPanel.getUserSettings().getDefaultProperty("sketchLigandOrderVisibility"); //$NON-NLS-1$
                    }

                    // Unlike the initial setup, any value other than "on" or "off" selects the
                    // with-definition button here.
                    if (vis2.equals("on")) { //$NON-NLS-1$
                        ligandOrderAlwaysRB.setSelected(true);
                    } else if (vis2.equals("off")) { //$NON-NLS-1$
                        ligandOrderNeverRB.setSelected(true);
                    } else {
                        ligandOrderWithDefinitionRB.setSelected(true);
                    }
                } else if (activeTabName.equals("checkers")) { //$NON-NLS-1$
                    // A disabled checker panel keeps its configuration. Otherwise the bundled
                    // default.xml is read into the cached panel, and showDialog writes it to the
                    // dot file only if the dialog is closed with OK.
                    if (!"false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))) { //$NON-NLS-1$ //$NON-NLS-2$

                        final InputStream is = this.getClass().getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"); //$NON-NLS-1$
                    	getCheckersPanel().readCheckers(is);
                    }
                }
            }
        } else {
            // Commands from the tab controls. Several of these write to settings immediately, not
            // in showDialog, so they stay in effect even if the dialog is then cancelled.
            String command = e.getActionCommand();
            if (command.equals("appearanceSkin")) { //$NON-NLS-1$
                if (Environment.isSkinEnabled()) {
                    setLookAndFeelForDialog();
                }
            } else if (command.equals("sketchBondDraggedAlong")) { //$NON-NLS-1$
                setSketchBondDraggedAlong(((JCheckBox) o).isSelected());
            } else if (command.equals("saveLoadGUISettings")) { //$NON-NLS-1$
                // Takes effect at once through the panel, outside the OK/Cancel cycle.
                molPanel.setSaveGlobalGUIProperties(((JCheckBox)o).isSelected());
            } else if (command.equals("saveLoadZoomFactor")) { //$NON-NLS-1$
                final UserSettings us = molPanel.getUserSettings();
                if (us != null) {
                    us.setSaveLoadZoomFactorToMRV(((JCheckBox)o).isSelected());
                }
            } else if (command.equals("copyHelp")) { //$NON-NLS-1$
                final MolPanel mp = molPanel;
                mp.showPage("help/datatransfer.html"); //$NON-NLS-1$
            } else if (command.equals("saveStartupLocation") || command.equals("saveLastLocation")) { //$NON-NLS-1$ //$NON-NLS-2$
               locationTextField.setEditable(false);
               locationTextField.setEnabled(false);
               locationTextField.setText(""); //$NON-NLS-1$
               saveBrowseButton.setEnabled(false);
            } else if (command.equals("saveCustomLocation")) { //$NON-NLS-1$
                final UserSettings us = molPanel.getUserSettings();
                locationTextField.setEditable(true);
                locationTextField.setEnabled(true);
                
                if (us != null && us.getLoadWorkingDir() != null) {
                    locationTextField.setText(us.getLoadWorkingDir().getAbsolutePath());
                }
                else {
                    locationTextField.setText(""); //$NON-NLS-1$
                }
                saveBrowseButton.setEnabled(true);
            } else if (command.equals("saveBrowseButton")) { //$NON-NLS-1$
                final UserSettings us = molPanel.getUserSettings();
                if (us != null) {
                    // The chooser starts in the stored working directory and accepts only
                    // directories. An approved choice is stored at once, as well as shown in the
                    // field.
                    final JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setCurrentDirectory(us.getLoadWorkingDir());
                    
                    if (chooser.showDialog(this.dialog, RESOURCES.getString("Save.fileChooserOkButtonText")) == JFileChooser.APPROVE_OPTION) { //$NON-NLS-1$
                        locationTextField.setText(chooser.getSelectedFile().getAbsolutePath());
                        us.setLoadWorkingDir(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            } else if (command.equals("marvinViewLayout")) { //$NON-NLS-1$
                // The selected index is stored directly as the view layout, matching the fixed
                // item order in addMarvinViewLayout.
                JComboBox src = (JComboBox) o;
                molPanel.getUserSettings().setViewLayout(src.getSelectedIndex());
            } else if (command.equals("automaticFogCB")) {
                fogSlider.setEnabled(!automaticFogCB.isSelected());
                fogTitle.setEnabled(!automaticFogCB.isSelected());
            }
            
            // Any control event clears the bad-value flag, so a later OK is accepted even if
            // focusLost rejected an entry earlier.
            badvalue = false;
        }
    }

    /**
     * Runs from the show timer. setVisible(true) blocks because the dialog is modal, so everything
     * after it runs only once OK, Cancel, Escape or the close button has hidden the dialog.
     */
    private void showDialog() {  
        canceled = true;          

        // The name of the look and feel active before the dialog opens. It is looked up afterwards
        // to restore that look and feel, whether or not OK was pressed.
        String oldSkinId = null;
        if (Environment.isSkinEnabled()) {
            oldSkinId = UIManager.getLookAndFeel().getName();
        }
        dialog.setVisible(true);
        String newSkinId = null;
        if (Environment.isSkinEnabled()) {
            // Read before the old look and feel is restored, because restoring it does not change
            // the combo selection.
            newSkinId = (String) appearanceSkinCombo.getSelectedItem();
            String skinClassName = (String) skinClassNames.get(oldSkinId);
            if (skinClassName != null) {
                setLookandFeel(skinClassName);
            }
        }

        // From here on, every tab's state is copied to the panel and UserSettings. The save format
        // was already handled in the OK action.
        if (!canceled) {
            if (Environment.isSkinEnabled()) {
                String newSkinClassName = (String) skinClassNames.get(newSkinId);
                if (newSkinClassName != null && !newSkinClassName.equals(UIManager.getLookAndFeel().getClass().getName())) {
                    molPanel.setSkin(newSkinClassName);
                }
            }

            // Any state other than MDL selected, including neither button, is stored as
            // "daylight".
            molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : "daylight"); //$NON-NLS-1$ //$NON-NLS-2$

            // The first selected button gives the style index. If no button is selected,
            // setSketchAnyBond is not called and the stored style stays as it was.
            for (int i = 0; i < bondsSketchAnyBondRB.length; i++) {
                if (bondsSketchAnyBondRB[i].isSelected()) {
                    molPanel.setSketchAnyBond(ANYBOND_STYLES[i]);
                    break;
                }
            }

            for (int i = 0; i < bondsViewAnyBondRB.length; i++) {
                if (bondsViewAnyBondRB[i].isSelected()) {
                    molPanel.setViewAnyBond(ANYBOND_STYLES[i]);
                    break;
                }
            }
            
            // Runs after both styles are stored, so the panel's current any-bond setting takes
            // whatever getDefaultAnyBond returns with the new values.
            molPanel.setAnyBond(molPanel.getDefaultAnyBond());
            
            if (withAtomTerminalBondDeletionStyleRB.isSelected()) {
                molPanel.getUserSettings().setTerminalBondDeletionStyle("withAtom"); //$NON-NLS-1$
            }
            else {
                molPanel.getUserSettings().setTerminalBondDeletionStyle("withoutAtom"); //$NON-NLS-1$
            }

            // The font is always created at 12 points, and the chosen size is carried by the atom
            // size instead. For example, 18 points gives 0.4 × 18 / 12 = 0.6.
            molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(), Font.PLAIN, 12));
            molPanel.setAtomsize(0.4 * atomFontPanel.getSelectedSize() / 12.0);

            // Any state other than Always or Never selected, including none, is stored as
            // "inChain".
            String carbonSetting = carbonAlwaysRB.isSelected() ? "on" : carbonNeverRB.isSelected() ? "off" : "inChain"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

            // Starts at "off", so when no ligand-order button is selected the stored value is
            // "off".
            String ligandOrderSetting = "off"; //$NON-NLS-1$
            if (ligandOrderAlwaysRB.isSelected()) {
                ligandOrderSetting = "on"; //$NON-NLS-1$
            } else if (ligandOrderNeverRB.isSelected()) {
                ligandOrderSetting = "off"; //$NON-NLS-1$
            } else if (ligandOrderWithDefinitionRB.isSelected()) {
                ligandOrderSetting = "showOnlyWithDefinition"; //$NON-NLS-1$
            }

            final UserSettings us = molPanel.getUserSettings();

            molPanel.setLigandOrderVisibility(ligandOrderSetting);
            molPanel.setCarbonVisibility(carbonSetting);
            molPanel.setBondSpacing(bondSpacingVal);
            molPanel.setWireThickness(wireThicknessVal);
            molPanel.setStickThickness(threedimStickwVal);
            molPanel.setBallRadius(threedimRadiusVal);
            molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
            us.setvalidateSgroupsAtCreation(validateSgroupsAtCreationCB.isSelected());
            
            molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
            molPanel.setLonePairsAutoCalc(lonePairAutoCalcCB.isSelected());
            molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());
            
            // With automatic fog on, the slider value is not stored and the previous fog factor is
            // kept. The automatic flag itself is always stored.
            if (!automaticFogCB.isSelected()) {
                 molPanel.setFogFactor(fogSlider.getValue());
            }
            molPanel.setAutomaticFogEnabled(automaticFogCB.isSelected());
            
            // The selected radio button's action command is stored as the location. The typed path
            // is kept only for the custom choice, so a path edited under another choice is
            // dropped.
            us.setLoadSaveLocation(locationRBGroup.getSelection().getActionCommand());
            if ("saveCustomLocation".equals(locationRBGroup.getSelection().getActionCommand())) { //$NON-NLS-1$
                us.setLoadWorkingDir(locationTextField.getText());
            }
            
            // Viewer and sketcher keep separate recent-file list sizes. The viewer also refreshes
            // its recent-files menu and takes the layout combo index as its table view handler
            // type.
            if (molPanel instanceof ViewPanel) {
            	us.setViewRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
            	((ViewPanel)molPanel).updateRecentFileListMenu();
            	((ViewPanel)molPanel).getTableSupport().getTableOptions().setViewHandlerType(marvinViewLayoutCombo.getSelectedIndex());
            	// The table update is queued with invokeLater, so it runs after this event
            	// finishes and after the new handler type is in place.
            	SwingUtilities.invokeLater(new Runnable() {
            		public void run() {
            			((ViewPanel)molPanel).getTableSupport().enqueueUpdate();
            		}
            	});
            } else {
            	us.setSketchRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
            }

            // The checker configuration is saved only while the panel is enabled, using the same
            // property test as getCheckersPanel.
            if (!"false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))) { //$NON-NLS-1$ //$NON-NLS-2$

            	try {
            		// Missing parent directories are created first, because FileOutputStream fails
            		// with FileNotFoundException when the parent directory does not exist.
            		final File f = DotfileUtil.getDotFile("/"+molPanel.getUserSettings().getCheckerConfigFileName()); //$NON-NLS-1$
            		if (f.getParentFile() != null) {
            			f.getParentFile().mkdirs();
            		}
            		final FileOutputStream fos = new FileOutputStream(f);
            		getCheckersPanel().writeCheckers(fos);

            		// After the file is written, a sketch panel's checker status bar component is
            		// told to reload, so the new checker set takes effect without a restart.
            		if (molPanel instanceof SketchPanel) {
            			CheckerStatusbarComponent.getInstance((SketchPanel)molPanel).forceCheckerConfigReload();
            		}

            	} catch (FileNotFoundException e1) {
            		e1.printStackTrace();
            	} catch (SecurityException e1) {
            		// the checker configuration file may not be written
            	}

            }
            // Uses the same condition under which the OLE tab was added, so
            // oleEditNeedConfirmation was created in this init. The key is opened for writing
            // here, unlike the read-only open in createOLEServerPanel.
            if (Environment.MSWINDOWS && Jacob.getInstance().isSupported() && Jacob.getInstance().getOLEDocument().isUsable()) {
            	final RegistryUtil util = Jacob.getInstance().getRegistryUtil();
            	// -2147483647 is HKEY_CURRENT_USER
            	util.open(-2147483647, OLE_NEED_CONFIRMATION_REGKEY, true);
            	util.putLongValue(OLE_NEED_CONFIRMATION_REGVALNAME, oleEditNeedConfirmation.isSelected() ? 1L : 0L);
            	util.close();
            }
        }
    }

    /**
     * Nothing happens for a null class name or one that is already active. Each failure of
     * UIManager.setLookAndFeel is reported on standard error, and the current look and feel stays
     * in place.
     */
    private static void setLookandFeel(String cname) {
        if (cname != null && !cname.equals(UIManager.getLookAndFeel().getClass().getName())) {
            try {
                UIManager.setLookAndFeel(cname);
            } catch (ClassNotFoundException e) {
                System.err.println("The LookAndFeel class could not be found: " + cname); //$NON-NLS-1$
            } catch (InstantiationException e) {
                System.err.println("A new instance of the class couldn't be created: " + cname); //$NON-NLS-1$
            } catch (IllegalAccessException e) {
                System.err.println("The class or initializer isn't accessible: " + cname); //$NON-NLS-1$
            } catch (UnsupportedLookAndFeelException e) {
                System.err.println("The Look & Feel depends on special resources or legal agreements that aren't defined for the current platform: " + cname);//$NON-NLS-1$
            }
        }
    }

    /**
     * Only sets the check box. The value reaches the panel in showDialog when OK is pressed.
     */
    private void setSketchBondDraggedAlong(boolean b) {
        sketchBondDraggedAlongCB.setSelected(b);

    }

    /**
     * Runs on skin combo changes and skin restore. The dialog is repacked so its size follows the
     * current components.
     */
    private void setLookAndFeelForDialog() {
        String newSkinId = (String) appearanceSkinCombo.getSelectedItem();
        String newSkinClassName = (String) skinClassNames.get(newSkinId);
        if (newSkinClassName != null) {
        }

        dialog.pack();
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Checks the four numeric fields when they lose focus. A value above zero is accepted and
     * written back in normalized form, for example ".25" becomes "0.25". Zero, a negative number,
     * NaN or text that does not parse brings back the last accepted value, sets badvalue and shows
     * an error.
     */
    public void focusLost(FocusEvent e) {
        Object o = e.getSource();
        badvalue = false;
        if (o instanceof JTextField) {
            JTextField f = (JTextField) o;
            // Starting at -1 makes unparsable text fail the v > 0 test below, the same way a
            // non-positive number does.
            double v = -1;
            try {
                v = Double.valueOf(f.getText()).doubleValue();
            } catch (NumberFormatException exc) {
            }
            if (f == bondSpacingTF || f == wireThicknessTF || f == threedimStickwTF || f == threedimRadiusTF) {
                if (v > 0) {
                    if (f == bondSpacingTF) {
                        bondSpacingVal = v;
                        bondSpacingTF.setText(String.valueOf(v));
                    } else if (f == wireThicknessTF) {
                        wireThicknessVal = v;
                        wireThicknessTF.setText(String.valueOf(v));
                    } else if (f == threedimStickwTF) {
                        threedimStickwVal = v;
                        threedimStickwTF.setText(String.valueOf(v));
                    } else if (f == threedimRadiusTF) {
                        threedimRadiusVal = v;
                        threedimRadiusTF.setText(String.valueOf(v));
                    }
                } else {
                    // Puts the last accepted value back into the field. The double is not changed,
                    // so showDialog still applies a valid value.
                    if (f == bondSpacingTF) {
                        v = bondSpacingVal;
                        bondSpacingTF.setText(String.valueOf(v));
                    } else if (f == wireThicknessTF) {
                        v = wireThicknessVal;
                        wireThicknessTF.setText(String.valueOf(v));
                    } else if (f == threedimStickwTF) {
                        v = threedimStickwVal;
                        threedimStickwTF.setText(String.valueOf(v));
                    } else if (f == threedimRadiusTF) {
                        v = threedimRadiusVal;
                        threedimRadiusTF.setText(String.valueOf(v));
                    }

                    // Set before the message is shown, so an OK press that caused this focus loss
                    // is refused by the OK handler.
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Registry subkey and value name used both to read the confirmation flag when the OLE tab is
     * built and to write it on OK.
     */
    private static final String OLE_NEED_CONFIRMATION_REGKEY = "Software\\BeldeTia\\MarvinOLE\\Settings"; //$NON-NLS-1$
    private static final String OLE_NEED_CONFIRMATION_REGVALNAME = "ConfirmationDialog"; //$NON-NLS-1$
}
