/*
 * Swing panel that edits molecular search options in two interchangeable views: tabs of combo
 * boxes and check boxes, and a free-text area holding the options in text form. A pair of radio
 * buttons picks the view. Switching runs showOptions, which copies the options from the view being
 * left into the one being entered and then flips the card layout. Every read first parses the text
 * area; in GUI mode the controls then overwrite the fields they cover, so other fields keep what
 * the text area last held. Each combo box maps item indices to integer codes in paired switch
 * statements that must stay in step.
 */
package beldetia.jchem.gui;

import beldetia.sss.search.MolSearchOptions;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Panel displaying search options.
 */
public class SearchOptionsPanel extends JPanel {

    /**
     * Card names. The same constants are used when cards are added in createOptionsPanel and when
     * one is shown in showOptions, so both places must use identical strings.
     */
    private static final String OPTIONS_GUI = "gui";
    private static final String OPTIONS_TEXT = "text";

    private JPanel optionsPanel = null;
    private JTextArea optionsTextArea = null;
    /**
     * Selected at start, so getSearchOptions reads the controls until the user picks the text
     * view.
     */
    private JRadioButton optionsGUIRadioButton =
            new JRadioButton("Display on GUI", true);
    private JRadioButton optionsTextRadioButton =
            new JRadioButton("Display as Text", false);

    // combo boxes
    private JComboBox searchTypeComboBox = new JComboBox(new Object[]{
            "Substructure", "Duplicate", "Full", "Full fragment", "Superstructure",
            });
    /**
     * Index to code: Specific 0 to 0, Exact 1 to 2, Ignore 2 to 1, Diastereomer 3 to 3.
     */
    private JComboBox stereoSearchComboBox = new JComboBox(new Object[]{
            "Specific", "Exact", "Ignore", "Diastereomer"});
    private JComboBox hitOrderingComboBox = new JComboBox(new Object[]{
            "None", "Undef R matching group first"});
    private JCheckBox orderCheckBox = new JCheckBox("Order sensitive search", false);
    private JCheckBox tautomerSearchCheckBox = new JCheckBox("Tautomer search", false);

    private JCheckBox exactBondCheckBox = new JCheckBox("Bond");
    /**
     * The charge, isotope and radical combos all use the same value for index and code: Default 0,
     * Exact 1, Ignore 2.
     */
    private JComboBox exactChargeComboBox = new JComboBox(new Object[]{
            "Default", "Exact", "Ignore"});

    private JComboBox exactIsotopeComboBox = new JComboBox(new Object[]{
            "Default", "Exact", "Ignore"});
    private JCheckBox exactQueryAtomCheckBox = new JCheckBox("Query atom");

    private JComboBox exactRadicalComboBox = new JComboBox(new Object[]{
            "Default", "Exact", "Ignore"});
    /**
     * Marked (index 0) maps to code 1 and All (index 1) maps to code 0; None is 2 in both
     * directions.
     */
    private JComboBox doubleBondStereoComboBox = new JComboBox(new Object[]{
            "Marked", "All", "None"});
    /**
     * The two absolute-stereo boxes start checked, while the two chiral-flag boxes below start
     * unchecked.
     */
    private JCheckBox queryAbsStereoCheckBox = new JCheckBox("Absolute stereo", true);
    private JCheckBox targetAbsStereoCheckBox = new JCheckBox("Absolute stereo", true);
    private JCheckBox queryChiralCheckBox = new JCheckBox("Chiral flag");
    private JCheckBox targetChiralCheckBox = new JCheckBox("Chiral flag");

    /**
     * Indices 0 to 4 map to codes 2, 3, 4, 1, 0. The first three items are the group modes, which
     * enable the two check boxes that follow.
     */
    private JComboBox undefinedRAtomComboBox = new JComboBox(new Object[]{
            "Group", "Group/H", "Group/H/Empty", "Undefined R", "All (any-atom)"});
    /**
     * Enabled only while a group mode is chosen; see the listener in getUndefinedRAtomPanel and
     * the end of setSearchOptionsOnGUI.
     */
    private JCheckBox bridgingRCheckBox = new JCheckBox("Bridging R allowed", false);
    private JCheckBox RLigandEqualityCheckBox = new JCheckBox("R-ligand equality check", false);

    /**
     * init creates every container; optionsPanel and optionsTextArea stay null until it has run.
     */
    public SearchOptionsPanel() {
        init();
    }

    /**
     * Reads from whichever view the radio buttons select. Unparsable text in the text area ends in
     * an IllegalArgumentException in either mode, because the GUI path also parses the text first.
     */
    public MolSearchOptions getSearchOptions() throws IllegalArgumentException{
        return optionsGUIRadioButton.isSelected() ? getSearchOptionsFromGUI() : getSearchOptionsFromTextArea();
    }

    /**
     * Writes both views, so whichever view is shown or switched to next is already current.
     */
    public void setSearchOptions(MolSearchOptions mso) {
        setSearchOptionsOnGUI(mso);
        setSearchOptionsOnTextArea(mso);
    }    

    public boolean isQueryAbsStereo() {
        return queryChiralCheckBox.isSelected();
    }

    public void setQueryAbsStereo(boolean value) {
        queryChiralCheckBox.setSelected(value);
    }

    public boolean isTargetAbsStereo() {
        return targetChiralCheckBox.isSelected();
    }

    public void setTargetAbsStereo(boolean value) {
        targetChiralCheckBox.setSelected(value);
    }

    private void setSearchOptionsOnGUI(MolSearchOptions mso) {
        // search type
        int searchType = mso.getSearchType();
        // A code that matches no case leaves the combo box on its previous selection; the same
        // holds for every switch in this method.
        switch (searchType){
            case 2: searchTypeComboBox.setSelectedIndex(0); break;
            case 5: searchTypeComboBox.setSelectedIndex(1); break;
            case 4: searchTypeComboBox.setSelectedIndex(2); break;
            case 7: searchTypeComboBox.setSelectedIndex(3); break;
            case 6: searchTypeComboBox.setSelectedIndex(4); break;
        }
        // order sensitive
        orderCheckBox.setSelected(mso.isOrderSensitiveSearch());
        // tautomer search
        tautomerSearchCheckBox.setSelected(mso.isTautomerSearch());
        // exact bond matching
        exactBondCheckBox.setSelected(mso.isExactBondMatching());
        // exact query atom matching
        exactQueryAtomCheckBox.setSelected(mso.isExactQueryAtomMatching());
        // stereo search type
        int stereoSearchType = mso.getStereoSearchType();
        switch (stereoSearchType){
            case 0: stereoSearchComboBox.setSelectedIndex(0); break;
            case 2: stereoSearchComboBox.setSelectedIndex(1); break;
            case 1: stereoSearchComboBox.setSelectedIndex(2); break;
            case 3: stereoSearchComboBox.setSelectedIndex(3); break;
        }
        // hit ordering
        int hitOrdering = mso.getHitOrdering();
        switch (hitOrdering){
            case 0: hitOrderingComboBox.setSelectedIndex(0); break;
            case 1: hitOrderingComboBox.setSelectedIndex(1); break;
        }
        // exact charge combo box
        int matching = mso.getChargeMatching();
        switch (matching){
            case 0: exactChargeComboBox.setSelectedIndex(0); break;
            case 1: exactChargeComboBox.setSelectedIndex(1); break;
            case 2: exactChargeComboBox.setSelectedIndex(2); break;
        }
        // exact isotope combo box
        matching = mso.getIsotopeMatching();
        switch (matching){
            case 0: exactIsotopeComboBox.setSelectedIndex(0); break;
            case 1: exactIsotopeComboBox.setSelectedIndex(1); break;
            case 2: exactIsotopeComboBox.setSelectedIndex(2); break;
        }
        // exact radical matching
        matching = mso.getRadicalMatching();
        switch (matching){
            case 0: exactRadicalComboBox.setSelectedIndex(0); break;
            case 1: exactRadicalComboBox.setSelectedIndex(1); break;
            case 2: exactRadicalComboBox.setSelectedIndex(2); break;
        }
        // double bond stereo matching
        int dbsMode = mso.getDoubleBondStereoMatchingMode();
        switch (dbsMode){
            case 1: doubleBondStereoComboBox.setSelectedIndex(0); break;
            case 0: doubleBondStereoComboBox.setSelectedIndex(1); break;
            case 2: doubleBondStereoComboBox.setSelectedIndex(2); break;
        }
        // query absolute stereo
        queryAbsStereoCheckBox.setSelected(mso.isQueryAbsoluteStereo());
        // target absolute stereo
        targetAbsStereoCheckBox.setSelected(mso.isTargetAbsoluteStereo());
        // undefined R matching group
        int undefinedRAtom = mso.getUndefinedRAtom();
        switch (undefinedRAtom){
            case 0: undefinedRAtomComboBox.setSelectedIndex(4); break;
            case 1: undefinedRAtomComboBox.setSelectedIndex(3); break;
            case 2: undefinedRAtomComboBox.setSelectedIndex(0); break;
            case 3: undefinedRAtomComboBox.setSelectedIndex(1); break;
            case 4: undefinedRAtomComboBox.setSelectedIndex(2); break;
        }
        // The enable state comes from the options object rather than the combo index. The
        // setSelectedIndex call above can fire the combo's action listener, and these lines then
        // set the final state.
        boolean enable = mso.isUndefinedRAtomMatchingGroup();
        bridgingRCheckBox.setEnabled(enable);
        RLigandEqualityCheckBox.setEnabled(enable);
        // bridging R allowed
        bridgingRCheckBox.setSelected(mso.isBridgingRAllowed());
        // R-ligand equality check
        RLigandEqualityCheckBox.setSelected(mso.getRLigandEqualityCheck());
    }

    /**
     * Builds the search options from the GUI controls.
     */
    private MolSearchOptions getSearchOptionsFromGUI()
            throws IllegalArgumentException{
        // Starting from the parsed text keeps every option the controls do not cover. An empty
        // text area yields a fresh MolSearchOptions, so uncovered fields get its defaults.
        MolSearchOptions mso = getSearchOptionsFromTextArea();
        // search type
        int searchType = 0;
        switch (searchTypeComboBox.getSelectedIndex()){
            case 0: searchType = 2; break;
            case 1: searchType = 5; break;
            case 2: searchType = 4; break;
            case 3: searchType = 7; break;
            case 4: searchType = 6; break;
        }
        mso.setSearchType(searchType);
        // order sensitive
        mso.setOrderSensitiveSearch(orderCheckBox.isSelected());
        // tautomer search
        mso.setTautomerSearch(tautomerSearchCheckBox.isSelected());
        // exact bond matching
        mso.setExactBondMatching(exactBondCheckBox.isSelected());
        // exact query atom matching
        mso.setExactQueryAtomMatching(exactQueryAtomCheckBox.isSelected());
        // stereo searc type
        int stereoSearchType = 0;
        switch (stereoSearchComboBox.getSelectedIndex()){
            case 0: stereoSearchType = 0; break;
            case 1: stereoSearchType = 2; break;
            case 2: stereoSearchType = 1; break;
            case 3: stereoSearchType = 3; break;
        }
        mso.setStereoSearchType(stereoSearchType);
        // hit ordering
        int hitOrdering = 0;
        switch (hitOrderingComboBox.getSelectedIndex()){
            case 0: hitOrdering = 0; break;
            case 1: hitOrdering = 1; break;
        }
        mso.setHitOrdering(hitOrdering);
        
        // The variable is reused for isotope and radical below. Each switch reassigns it only for
        // indices 0 to 2.
        int matching = 0; // default
        switch (exactChargeComboBox.getSelectedIndex()){
            case 0: matching = 0; break;
            case 1: matching = 1; break;
            case 2: matching = 2; break;
        }
        mso.setChargeMatching(matching);

        switch (exactIsotopeComboBox.getSelectedIndex()){
            case 0: matching = 0; break;
            case 1: matching = 1; break;
            case 2: matching = 2; break;
        }
        mso.setIsotopeMatching(matching);

        switch (exactRadicalComboBox.getSelectedIndex()){
            case 0: matching = 0; break;
            case 1: matching = 1; break;
            case 2: matching = 2; break;
        }
        mso.setRadicalMatching(matching);
        // double bond stereo matching
        int dbsMode = 0;
        switch (doubleBondStereoComboBox.getSelectedIndex()){
            case 0: dbsMode = 1; break;
            case 1: dbsMode = 0; break;
            case 2: dbsMode = 2; break;
        }
        mso.setDoubleBondStereoMatchingMode(dbsMode);
        // query absolute stereo
        mso.setQueryAbsoluteStereo(queryAbsStereoCheckBox.isSelected());
        // target absolute stereo
        mso.setTargetAbsoluteStereo(targetAbsStereoCheckBox.isSelected());
        // undefined R matching group
        int undefinedRAtom = 0;
        switch (undefinedRAtomComboBox.getSelectedIndex()){
            case 0: undefinedRAtom = 2; break;
            case 1: undefinedRAtom = 3; break;
            case 2: undefinedRAtom = 4; break;
            case 3: undefinedRAtom = 1; break;
            case 4: undefinedRAtom = 0; break;
        }
        mso.setUndefinedRAtom(undefinedRAtom);
        // bridging R allowed
        mso.setBridgingRAllowed(bridgingRCheckBox.isSelected());
        // R-ligand equality check
        mso.setRLigandEqualityCheck(RLigandEqualityCheckBox.isSelected());

        // Forced on every GUI read, whatever the text area says. The hit index type is also forced
        // to 0 in getSearchOptionsFromTextArea.
        mso.setMarkushEnabled(true);
        mso.setHitIndexType(0);

        return mso;
    }

    private void setSearchOptionsOnTextArea(MolSearchOptions mso) {
        // Newline is the separator passed to toString. This text is what the user edits and what
        // getSearchOptionsFromTextArea later hands to setOptions.
        optionsTextArea.setText(mso.toString("\n"));
    }

    private MolSearchOptions getSearchOptionsFromTextArea()
            throws IllegalArgumentException {
        String options = optionsTextArea.getText();
        MolSearchOptions mso = new MolSearchOptions();
        // Blank or whitespace-only text skips parsing, so the result is a default MolSearchOptions
        // with only the hit index type set.
        if (options.trim().length() > 0){
            mso.setOptions(options);
        }
        mso.setHitIndexType(0);
        return mso;
    }

    /**
     * Runs from the radio listener after the selection has already changed. If GUI is now
     * selected, the user came from the text view, so the text is parsed into the controls;
     * otherwise the controls are written out as text. The card flips only if that copy succeeds.
     */
    public void showOptions(){
        try{
            if (optionsGUIRadioButton.isSelected())
                setSearchOptionsOnGUI(getSearchOptionsFromTextArea());
            else
                setSearchOptionsOnTextArea(getSearchOptionsFromGUI());
            CardLayout cl = (CardLayout)(optionsPanel.getLayout());
            cl.show(optionsPanel, optionsGUIRadioButton.isSelected() ? OPTIONS_GUI : OPTIONS_TEXT);
        } catch (IllegalArgumentException ex) {
            // Any parse failure, in either direction, reselects the text radio and leaves the card
            // unchanged, so the user can correct the text before trying again.
            optionsTextRadioButton.setSelected(true);
            JOptionPane.showMessageDialog(SearchOptionsPanel.this,
                    ex.getMessage(), "Invalid option", JOptionPane.ERROR_MESSAGE);
        }  
    }

    /**
     * Puts the label, the radio row and a separator in NORTH and the card panel in CENTER.
     */
    private void init() {
        setLayout(new BorderLayout());
        JPanel topPanel = new JPanel();
        // get the panel for the radio buttons
        topPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = gc.NONE;
        gc.anchor = gc.WEST;
        gc.gridx = 0; gc.gridy = 0;
        gc.weightx = 1.0; gc.weighty = 1.0;
        topPanel.add(new JLabel("Options"), gc);
        gc.gridx++;
        topPanel.add(optionsGUIRadioButton, gc);
        gc.gridx++;
        topPanel.add(optionsTextRadioButton, gc);
        // show exactly one of the panels according to user selection
        ButtonGroup bg = new ButtonGroup();
        bg.add(optionsGUIRadioButton);
        bg.add(optionsTextRadioButton);
        ActionListener optionsActionListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        showOptions();
                    }
                };
        optionsGUIRadioButton.addActionListener(optionsActionListener);
        optionsTextRadioButton.addActionListener(optionsActionListener);

        gc.gridx = 0;
        gc.gridy++;
        // A width of three cells lets the separator span the label and both radios on the row
        // above.
        gc.gridwidth = 3;
        topPanel.add(new JSeparator(), gc);
        add(topPanel, BorderLayout.NORTH);

        // create the card layout panel panel
        createOptionsPanel();
        add(optionsPanel, BorderLayout.CENTER);
    }

    /**
     * Creates the options panel and adds the options here using a card layout.
     */
    private void createOptionsPanel() {
        // create the panel that will show only one of the panels at a time
        optionsPanel = new JPanel();
        optionsTextArea = new JTextArea();
        // Card layout with 1-pixel gaps holding two cards, keyed by OPTIONS_TEXT and OPTIONS_GUI.
        optionsPanel.setLayout(new CardLayout(1, 1));
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());
        textPanel.add(optionsTextArea, BorderLayout.CENTER);
        // The text area sits in a BorderLayout panel inside a scroll pane, so long option text can
        // be scrolled.
        optionsPanel.add(new JScrollPane(textPanel), OPTIONS_TEXT);

        JTabbedPane tabbedPane = new JTabbedPane();
        optionsPanel.add(tabbedPane, OPTIONS_GUI);

        // general panel
        tabbedPane.add("General", getGeneralPanel());
        // exact matching panel
        tabbedPane.add("Exact matching", getExactPanel());
        // stereo panel
        tabbedPane.add("Stereo", getStereoPanel());
        // undefined R atom panel
        tabbedPane.add("Undefined R-atom", getUndefinedRAtomPanel());
    }

    /**
     * Stacks the controls in one column, one per row, anchored west. Weights of 1.0 spread the
     * rows across the available space.
     */
    private JPanel getGeneralPanel(){
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = gc.NONE;
        gc.anchor = gc.WEST;
        gc.gridx = 0; gc.gridy = 0;
        gc.weightx = 1.0; gc.weighty = 1.0;
        gc.gridwidth = 1;

        panel.add(getComboPanel("Search type:", searchTypeComboBox), gc);
        gc.gridy++;
        panel.add(getComboPanel("Stereo search:", stereoSearchComboBox), gc);
        gc.gridy++;
        panel.add(getComboPanel("Hit ordering:", hitOrderingComboBox), gc);
        gc.gridy++;
        panel.add(tautomerSearchCheckBox, gc);
        gc.gridy++;
        panel.add(orderCheckBox, gc);

        return panel;
    }

    private JPanel getExactPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = gc.NONE;
        gc.anchor = gc.WEST;
        gc.gridx = 0; gc.gridy = 0;
        gc.weightx = 1.0; gc.weighty = 1.0;
        gc.gridwidth = 1;

        panel.add(exactBondCheckBox, gc);
        gc.gridy++;
        panel.add(exactQueryAtomCheckBox, gc);
        gc.gridy++;
        panel.add(getComboPanel(" Charge:", exactChargeComboBox), gc);
        gc.gridy++;
        panel.add(getComboPanel("Isotope:", exactIsotopeComboBox), gc);
        gc.gridy++;
        panel.add(getComboPanel("Radical:", exactRadicalComboBox), gc);
        return panel;
    }

    /**
     * Uses a three-column grid: the double bond combo on the first row, then Query and Target
     * rows, each holding a label, a chiral-flag box and an absolute-stereo box.
     */
    private JPanel getStereoPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = gc.NONE;
        gc.anchor = gc.WEST;
        gc.gridx = 0; gc.gridy = 0;
        gc.weightx = 1.0; gc.weighty = 1.0;

        panel.add(getComboPanel("Double bond:", doubleBondStereoComboBox), gc);
        gc.gridx = 0; gc.gridy++;
        panel.add(new JLabel("Query"), gc);
        gc.gridx++;
        panel.add(queryChiralCheckBox, gc);
        gc.gridx++;
        panel.add(queryAbsStereoCheckBox, gc);
        gc.gridx = 0; gc.gridy++;
        panel.add(new JLabel("Target"), gc);
        gc.gridx++;
        panel.add(targetChiralCheckBox, gc);
        gc.gridx++;
        panel.add(targetAbsStereoCheckBox, gc);
        return panel;
    }

    private JPanel getUndefinedRAtomPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = gc.NONE;
        gc.anchor = gc.WEST;
        gc.gridx = 0; gc.gridy = 0;
        gc.weightx = 1.0; gc.weighty = 1.0;
        gc.gridwidth = 1;

        panel.add(getComboPanel("Matching:", undefinedRAtomComboBox), gc);
        gc.gridy++;
        panel.add(bridgingRCheckBox, gc);
        gc.gridy++;
        panel.add(RLigandEqualityCheckBox, gc);

        // bridging R and R-ligand equality only apply to the group matching modes
        ActionListener undefinedRAtomActionListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        // Indices 0 to 2 are the group modes, codes 2, 3 and 4. Other choices
                        // disable the boxes but keep their checked state, which
                        // getSearchOptionsFromGUI still reads.
                        boolean enable = undefinedRAtomComboBox.getSelectedIndex() <= 2;
                        bridgingRCheckBox.setEnabled(enable);
                        RLigandEqualityCheckBox.setEnabled(enable);
                    }
                };
        undefinedRAtomComboBox.addActionListener(undefinedRAtomActionListener);
        return panel;
    }

    /**
     * JPanel's default FlowLayout puts the label and the combo side by side. The combo is a shared
     * field, so each one should go into only one of these panels.
     */
    private static JPanel getComboPanel(String label, JComboBox combo){
        JPanel panel = new JPanel();
        panel.add(new JLabel(label));
        panel.add(combo);
        return panel;
    }
}
