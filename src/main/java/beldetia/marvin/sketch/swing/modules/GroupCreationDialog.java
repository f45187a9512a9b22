/*
 * Runs a modal Swing dialog through which a sketch panel either creates a new Sgroup from the
 * current selection or edits an existing one. The host drives it through callback. It first passes
 * the SketchPanel, may set the mode or preselect a group type, and then asks to show or edit,
 * which makes init1 rebuild the dialog from scratch. The GROUPS table pairs each type-combo entry
 * with an editor create action, a default subscript, and the Sgroup type and subtype it maps to;
 * creationActionI is the shared cursor into that table. Control changes flow through setType and
 * setOK, and OK or Enter reaches doIt, which either encodes the choices into a type string for
 * MolEditor.edit or hands them to MolEditor.replaceGroup, while cancelling restores the type and
 * subscripts snapshotted when the dialog opened.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ListWithDisabledItemsRenderer;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class GroupCreationDialog implements CallbackIface, Serializable,
        WindowListener, ActionListener, KeyListener {

    private static final long serialVersionUID = -7475545034021600140L;
    /**
     * Stays null when the bundle cannot be loaded; the constructor then fails with a
     * NullPointerException on its first getString call.
     */
    private static final ResourceBundle RESOURCES;

    static {
        ResourceBundle rb = null;

        try {
            rb = MolPanel.getResourceBundle(GroupCreationDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("GroupCreationDialog.properties not found");
        }
        RESOURCES = rb;
    }

    /**
     * Combo entries in display order; the position of an entry here is the index used by
     * typeCombo, the renderer's enabled flags and creationActionI.
     */
    private final GroupType GROUPS[] = new GroupType[19];
    private SketchPanel sketchPanel;
    private JDialog dialog = null;
    private JButton okay = null;
    private JButton cancel = null;
    private JComboBox typeCombo = null;

    //superscript fields
    private JComboBox superscriptCombo = null;
    private JLabel superscriptLabel = null;

    //bracket fields
    private JComboBox bracketTypeCombo = null;
    private JLabel bracketTypeLabel = null;
    private JLabel chargeLocationLabel = null;

    private JLabel subscriptLabel = null;
    private JTextField subscriptTxt = null;
    private JButton subscriptHelp = null;

    // index into GROUPS, initially the superatom entry
    private int creationActionI = 17;
    /**
     * Snapshot of creationActionI taken each time init1 opens the dialog, so that cancel can undo
     * type switches made while it was open.
     */
    private int savedCreationActionI;
    /**
     * Looked up by superscriptCombo's selected index, so the combo must list its entries in this
     * order and have no more than five of them.
     */
    private String[] superscripts = { "htn", "htf", "hhn", "hhf", "eun" };

    private JRadioButton onAtoms;
    private JRadioButton onGroup;
    /**
     * Non-null only between an "edit" callback and editGroup; setOK, setType and doIt use it to
     * tell editing from creation.
     */
    private Sgroup sgroup;

    private JLabel typeLabel;
    //modes
    private final int GROUP_EDITING = 0;
    private final int GROUP_SELECTION = 1;
    private final int GROUP_CREATION  = 2;

    /**
     * Starts as editing, so a "show" that comes before any "mode" callback skips the selection
     * check in init1.
     */
    private int mode = GROUP_EDITING;

    
    /**
     * One selectable group kind; subscriptValue is the text last left in the subscript field for
     * this kind, and savedSubscriptValue is its snapshot for cancel.
     */
    private class GroupType {
    
        private String typeName;
        /**
         * Code passed to MolEditor.edit and checked by SgroupValidate, setOK, setType, hasCharge
         * and hasRepeatingPattern.
         */
        private int create_action;
        private String subscriptValue;
        private String subscriptLabel;
        private String savedSubscriptValue;
        /**
         * Compared with Sgroup.getType() in getType and passed to replaceGroup; -1 marks the
         * R-group entry, which has no Sgroup type.
         */
        private int typeValue;
        /**
         * Only consulted by getType for types other than 2; copolymer entries differ only by this
         * value (alternating 1, random 2, block 3).
         */
        private int subtypeValue;
               
        /**
         * Group type
         * 
         * @param typeName Name of the type
         * @param create_action Creation action of the type
         * @param subscriptValue Default value of the subscript
         * @param subscriptLabel Label of the subscript
         * @param savedSubscriptValue Old value of subscript
         * @param typeValue Type of the group 
         * @param subtypeValue Subtype of the group
         */
        public GroupType(String typeName, int create_action, String subscriptValue,
                String subscriptLabel, String savedSubscriptValue, int typeValue,
                int subtypeValue){
            this.typeName = typeName;
            this.create_action = create_action;
            this.subscriptValue = subscriptValue;
            this.subscriptLabel = subscriptLabel;
            this.savedSubscriptValue = savedSubscriptValue;
            this.typeValue = typeValue;
            this.subtypeValue = subtypeValue;
        } 
    }
    
    public GroupCreationDialog() {
        super();
        // Entries with an empty subscript label keep the subscript field disabled; setType enables
        // it only for create actions 10, 11, 14, 15, 18 and 19.
        GROUPS[0] = new GroupType ( RESOURCES.getString("anypolymerGroup"), 20, "", "", null, 11, 0);
        GROUPS[1] = new GroupType ( RESOURCES.getString("componentGroup"), 15, "none", RESOURCES.getString("orderNumber"), null, 13, 0);
        GROUPS[2] = new GroupType ( RESOURCES.getString("copolymerGroup"), 21, "", "", null, 5, 0);
        GROUPS[3] = new GroupType ( RESOURCES.getString("alternatingCopolymerGroup"), 22, "", "", null, 5, 1);
        GROUPS[4] = new GroupType ( RESOURCES.getString("blockCopolymerGroup"), 23, "", "", null, 5, 3);
        GROUPS[5] = new GroupType ( RESOURCES.getString("randomCopolymerGroup"), 24, "", "", null, 5, 2);
        GROUPS[6] = new GroupType ( RESOURCES.getString("crosslinkGroup"), 25, "", "", null, 6, 0);
        GROUPS[7] = new GroupType ( RESOURCES.getString("genericGroup"), 26, "", "", null, 12, 0);  
        GROUPS[8] = new GroupType ( RESOURCES.getString("graftGroup"), 27, "", "", null, 15, 0);
        GROUPS[9] = new GroupType ( RESOURCES.getString("merGroup"), 28, "", "", null, 4, 0);
        GROUPS[10] = new GroupType ( RESOURCES.getString("modificationGroup"), 29, "", "", null, 7, 0);
        GROUPS[11] = new GroupType ( RESOURCES.getString("monomerGroup"), 30, "", "", null, 3, 0);
        GROUPS[12] = new GroupType ( RESOURCES.getString("multipleGroup"), 11, "3", RESOURCES.getString("mulSgroupRepeatCount"), null, 1, 0);
        GROUPS[13] = new GroupType ( RESOURCES.getString("orderedMixtureGroup"), 17, "", "", null, 9, 0);
        GROUPS[14] = new GroupType ( RESOURCES.getString("rangeGroup"), 19, "3", RESOURCES.getString("rsruLabel"), null, 2, 0);
        // As the only entry with typeValue -1, this R-group entry is always enabled in creation
        // mode, which guarantees init1 finds a fallback type.
        GROUPS[15] = new GroupType ( RESOURCES.getString("rgroupGroup"), 14, "R1", RESOURCES.getString("rgroupNumber"), null, -1, -1);        
        GROUPS[16] = new GroupType ( RESOURCES.getString("sruGroup"), 18, "n", RESOURCES.getString("sruLabel"), null, 2, 0);
        GROUPS[17] = new GroupType ( RESOURCES.getString("superatomGroup"), 10, "noname", RESOURCES.getString("supSgroupName"), null, 0, 0);
        GROUPS[18] = new GroupType ( RESOURCES.getString("unorderedMixtureGroup"), 16, "", "", null, 8, 0);
    }

    /**
     * Dispatches host requests; unknown keys and unmatched values are ignored, and null is
     * returned in every case.
     */
    public Object callback(String key, Object value) {
        if (key.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)value;
            // Must come before "show" or "edit", since init1 and everything after it dereference
            // sketchPanel.
            init0();
        } else if (key.equals("show")) {           
            init1();
        } else if (key.equals("edit")) {
            // Entering edit mode here overrides any mode set earlier, so the selection check in
            // init1 is skipped.
            sgroup = (Sgroup)value;
            mode = GROUP_EDITING;
            init1();
        } else if (key.equals("mode")) {
            String mod = (String)value;
            if (mod.equals("selection")) {
                mode = GROUP_SELECTION;
            } else if (mod.equals("create")) {
                mode  = GROUP_CREATION;
            }
        } else if (key.equals("groupType")) {
            // Only the ranged SRU code 19 is honoured; getIndexOf(19) yields index 14, which init1
            // then starts from unless validation disables it.
            int type = ((Integer)value).intValue();
            if (type == 19) {
                this.creationActionI = getIndexOf( type );
            }
        }
        return null;
    }

    /**
     * Does nothing; all widget construction happens in init1 on each show.
     */
    private void init0() {
    }

    /**
     * Builds a fresh modal, non-resizable dialog owned by the panel's parent dialog or frame,
     * titled by the current mode.
     */
    private JDialog createDialog() {
        JDialog dialog;
        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog(), true);
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame(), true);
        }
        if ( mode == GROUP_EDITING ) {
            dialog.setTitle("Edit Group");
        } else {
            dialog.setTitle("Create Group");
        }             

        dialog.setResizable(false);
        return dialog;
    }

    /**
     * Rebuilds every control on each call, seeds them from either the edited sgroup or the
     * remembered creation state, and then shows the dialog.
     */
    private void init1() {        
        MolEditor editor = sketchPanel.getEditor();
        ListWithDisabledItemsRenderer renderer;
        // In creation or selection mode, an invalid selection aborts: cancel restores saved state
        // and clears the selection, and no dialog is built.
        if ( this.mode != GROUP_EDITING && !SgroupValidate.isCorrectGroupSelection(editor) ) {
            JOptionPane.showMessageDialog(this.sketchPanel,
                    "Selection for group creation is incorrect. Please, repeat your selection.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            cancel();
            return;
        }
        this.dialog = createDialog();

            JDialog dialog = this.dialog;

            // Snapshot of the current type and of every per-type subscript; cancel copies these
            // back if the user abandons the dialog.
            savedCreationActionI = creationActionI;
            for (int i=GROUPS.length-1; i>=0; i--) {
                GROUPS[i].savedSubscriptValue = GROUPS[i].subscriptValue;                
            }            
            Container contentPane = dialog.getContentPane();
            contentPane.removeAll();

            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            contentPane.setLayout(layout);

            // Used only to set ipadx to the pixel width of "aa", which widens every component
            // added after that point because constraints is reused.
            FontMetrics metrics = sketchPanel.getFontMetrics(
                    sketchPanel.getFont());

            //Type of the sgroup
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.insets = new Insets(5, 5, 0, 5);
            constraints.fill = GridBagConstraints.BOTH;
            typeLabel = new JLabel(RESOURCES.getString("groupTypeLabel"), SwingConstants.LEFT);
            layout.setConstraints(contentPane.add(typeLabel), constraints);

            constraints.gridx++;
            constraints.insets = new Insets(5, 5, 0, 5);
            String[] groupTypes = new String[GROUPS.length];
            for (int i=groupTypes.length-1; i>=0; i--) {
                groupTypes[i] = GROUPS[i].typeName;
            }

            typeCombo = new JComboBox(groupTypes);
            typeCombo.addActionListener(this);
            layout.setConstraints(contentPane.add(typeCombo), constraints);

            constraints.gridy++;
            constraints.ipadx = metrics.stringWidth("aa");

            subscriptLabel = new JLabel("", SwingConstants.LEFT);
            constraints.gridx = 0;
            layout.setConstraints(contentPane.add(subscriptLabel),
                    constraints);

            subscriptTxt = new JTextField();
            subscriptTxt.addActionListener(this);
            subscriptTxt.addKeyListener(this);
            subscriptTxt.selectAll();
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridx = 1;
            layout.setConstraints(contentPane.add(subscriptTxt),
                    constraints);

            subscriptHelp = new JButton( "Help" );
            subscriptHelp.addActionListener( this );
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridx = 2;
            layout.setConstraints(contentPane.add(subscriptHelp),
                    constraints);

            constraints.gridy++;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            superscriptLabel = new JLabel(RESOURCES.getString("repeatPattern"), SwingConstants.LEFT);
            layout.setConstraints(contentPane.add(superscriptLabel), constraints);

            constraints.gridx++;
            constraints.insets = new Insets(5, 5, 0, 5);
            String[] superscriptTypes = MStringTokenizer.convertToArray(RESOURCES.getString("superscriptTypes"));

            superscriptCombo = new JComboBox(superscriptTypes);
            superscriptCombo.addActionListener(this);
            // Holds one enabled flag per GROUPS entry; it is installed on typeCombo after the
            // flags are set below.
            renderer = new ListWithDisabledItemsRenderer(groupTypes.length);

            // When validation is off, no flags are set here, so the renderer's own default decides
            // what appears enabled.
            if (sketchPanel.getUserSettings().isvalidateSgroupsAtCreation()) {
                if (mode == GROUP_EDITING) {
                    for (int i = 0; i < this.GROUPS.length; i++) {
                        // R-group cannot be the target of an edit, matching setOK's refusal of
                        // code 14 when sgroup is non-null.
                        if (GROUPS[i].typeValue == -1) {       //no sgroup type (R-group)
                            renderer.setEnabled(i, false);
                        } else {
                            renderer.setEnabled(i, SgroupValidate.isAllowedSgroupTypeToChangeTo
                                    (editor, GROUPS[i].create_action, sgroup));
                        }
                    }
                } else {
                    // firstVal becomes false when the currently chosen type is disallowed;
                    // firstAccString records the first allowed index as a fallback.
                    boolean firstVal = true;
                    int firstAccString = -1;
                    for (int i = 0, accString = -1; i < GROUPS.length; i++) {
                        // The R-group entry at index 15 is always enabled, so firstAccString is at
                        // most 15 after the loop. If every entry before it is disallowed, the
                        // fallback is the R-group.
                        if (GROUPS[i].typeValue == -1) {       //no sgroup type (R-group)
                            renderer.setEnabled(i, true);
                            if (firstAccString < 0) {
                                firstAccString = i;
                            }
                        } else {
                            accString = SgroupValidate.isAllowedSgroupTypeToCreate(
                                    editor, GROUPS[i].create_action) ? 1 : 0;
                            renderer.setEnabled(i, accString == 1);
                            if (accString == 1 && firstAccString < 0) {
                                firstAccString = i;
                            }
                            // Example: if creationActionI is 17 (superatom) and superatom creation
                            // is not allowed, then firstVal becomes false and the first allowed
                            // index replaces 17.
                            if (i == this.creationActionI && accString == 0) {
                                firstVal = false;
                            }
                        }
                    }
                    if (!firstVal) {
                        this.creationActionI = firstAccString;
                    }
                }
            }
            typeCombo.setRenderer(renderer);
            layout.setConstraints(contentPane.add(superscriptCombo), constraints);


            //bracket type
            constraints.gridy++;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            bracketTypeLabel = new JLabel(RESOURCES.getString("bracketTypeLabel"), SwingConstants.LEFT);
            layout.setConstraints(contentPane.add(bracketTypeLabel), constraints);

            constraints.gridx++;
            constraints.insets = new Insets(5, 5, 0, 5);
            String[] bracketTypes = MStringTokenizer.convertToArray(RESOURCES.getString("bracketTypes"));

            bracketTypeCombo = new JComboBox(bracketTypes);
            bracketTypeCombo.addActionListener(this);
            layout.setConstraints(contentPane.add(bracketTypeCombo), constraints);

            // chargeLocation
            constraints.gridy++;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            chargeLocationLabel = new JLabel(RESOURCES.getString("chargeLocation"), SwingConstants.LEFT);
            layout.setConstraints(contentPane.add(chargeLocationLabel), constraints);

            constraints.gridx++;
            constraints.insets = new Insets(5, 5, 0, 5);
            String[] chargeLocationTypes = MStringTokenizer.convertToArray(RESOURCES.getString("chargeLocationTypes"));

            // The chargeLocationTypes resource must yield at least two items; the first labels
            // charge on atoms (location 1), the second charge on the group (location 2).
            onAtoms = new JRadioButton(chargeLocationTypes[0]);
            onAtoms.setActionCommand(chargeLocationTypes[0]);
            onAtoms.setToolTipText(RESOURCES.getString("chargToolTipText"));

            onGroup = new JRadioButton(chargeLocationTypes[1]);
            onGroup.setActionCommand(chargeLocationTypes[1]);
            onGroup.setToolTipText(RESOURCES.getString("chargToolTipText"));

            ButtonGroup bg = new ButtonGroup();
            bg.add(onAtoms);
            bg.add(onGroup);
            onAtoms.addActionListener(this);
            onGroup.addActionListener(this);

            layout.setConstraints(contentPane.add(onAtoms), constraints);
            constraints.gridy++;
            layout.setConstraints(contentPane.add(onGroup), constraints);

            constraints.gridy++;
            constraints.gridx = 0;
            constraints.gridwidth = 2;

            constraints.fill = GridBagConstraints.BOTH;
            JPanel buttonPanel = new JPanel();
            layout.setConstraints(contentPane.add(buttonPanel), constraints);

            // The button is assigned inside the add call so that actionPerformed and setOK can
            // refer to it through the field.
            buttonPanel.add(okay = new JButton("OK"));
            okay.setMnemonic('O');
            okay.addActionListener(this);

            buttonPanel.add(cancel = new JButton("Cancel"));
            cancel.setMnemonic('C');
            cancel.addActionListener(this);

            // Closing the window routes through windowClosing, which cancels just like the Cancel
            // button.
            dialog.addWindowListener(this);
            
            // Fills the subscript label and text, enables the controls for the starting type and
            // sets the OK state; the index equals creationActionI, so no subscript is saved over.
            setType(creationActionI);
            dialog.setLocationRelativeTo(sketchPanel);
                //Set dialog according to editing mode
            if (sgroup != null) {
                // getType returns GROUPS.length when no entry matches the sgroup's type and
                // subtype.
                creationActionI = getType( sgroup );
                // Because creationActionI was updated first, the combo listener sees an unchanged
                // index and does not call setType; the controls are set by hand below.
                typeCombo.setSelectedIndex( creationActionI );
                // Superscripts are only read back from repeating-unit groups, hence the cast when
                // the validator allows one.
                if ( SgroupValidate.canHavePolymerSuperScript( sgroup.getSgroupGraph(), sgroup.getType() ) ) {
                    superscriptCombo.setEnabled(true);
                    updateSuperScriptCombo( (RepeatingUnitSgroup)sgroup );
                } else {
                    superscriptCombo.setEnabled(false);
                }
                // 1 is the default for a group without brackets; when there are brackets, the type
                // of the last one in the list wins.
                int bracketType = 1;                
                if ( sgroup.getBracketCount() != 0 ) {
                    ArrayList brackets = sgroup.getBrackets();
                    for (int j=0; j<brackets.size(); j++) {
                        MBracket bracket = (MBracket) brackets.get(j);
                            bracketType = bracket.getType();
                    }
                }
                // Bracket type 1 shows as the first combo item and any other type as the second,
                // the reverse of what editGroup and createNewGroup encode.
                bracketTypeCombo.setSelectedIndex( ( bracketType == 1 ) ? 0 : 1 );
                subscriptTxt.setEditable( SgroupValidate.canHaveSubScript( sgroup.getType() ) );
                subscriptTxt.setEnabled( SgroupValidate.canHaveSubScript( sgroup.getType() ) );
                // Enablement and content follow the sgroup's own type, not the selected combo
                // entry.
                if ( SgroupValidate.canHaveSubScript( sgroup.getType() ) ) {
                    subscriptTxt.setText( getSubscript(sgroup) );
                } else {
                    subscriptTxt.setText( "" );
                }
                // Help is for superatom names, whose Sgroup type is 0.
                subscriptHelp.setEnabled( sgroup.getType() == 0 );
                onAtoms.setEnabled(hasCharge(GROUPS[creationActionI].create_action));
                onGroup.setEnabled(hasCharge(GROUPS[creationActionI].create_action));
                // A charge location other than 1 or 2 leaves both radio buttons unselected.
                if (sgroup.getChargeLocation() == 1) {
                    onAtoms.setSelected(true);
                } else if (sgroup.getChargeLocation() == 2) {
                    onGroup.setSelected(true);
                }
            } else {    //create new sgroup                
                // New groups default to charge on atoms, so getChargeLocation yields "1" unless
                // the user picks the other button.
                onAtoms.setSelected(true);
            }
        sketchPanel.showWindow(dialog);
    }

    //get subscript name
    private String getSubscript(Sgroup sgroup) {
        // Ordered component subscripts carry one leading character before the number, and it is
        // stripped for display; a type-13 group without an order number shows the "none"
        // placeholder that createNewGroup maps back to empty.
        if ( sgroup.isOrderedComponentSgroup() ) {
            return sgroup.getSubscript().substring(1);
        } else if ( sgroup.getType() == 13 ) { //component without order number
            return "none";
        }
        return sgroup.getSubscript();
    }

    /**
     * Linear search that returns the first entry with the given create action, or -1; create
     * actions are unique in GROUPS, so the first match is the only one.
     */
    private int getIndexOf( int type ) {
        for (int i=0; i<GROUPS.length; i++) {
            if (GROUPS[i].create_action == type) {
                return i;      
            }
        }
        return -1;
    }

    /**
     * Maps an existing sgroup to its GROUPS index by type plus a tie-breaker. Type 2 is split by
     * subscript: a subscript that RepeatingUnitSgroup accepts selects the SRU entry (action 18,
     * index 16), and any other selects the ranged entry (action 19, index 14). Every other type
     * must also match subtype, so type 5 with subtype 3 resolves to index 4, block copolymer.
     */
    private int getType( Sgroup sgroup ) {
        int typeI=0;
        while ( typeI<GROUPS.length &&
                (GROUPS[typeI].typeValue != sgroup.getType() ||
                (sgroup.getType() == 2 ?
                    (RepeatingUnitSgroup.isAcceptableSru(sgroup.getSubscript()) ?
                    (GROUPS[typeI].create_action != 18) :
                    (GROUPS[typeI].create_action != 19)) :
                    (GROUPS[typeI].subtypeValue != sgroup.getSubType()))) ) {
            typeI++;
        }
        return typeI;
    }

    //WindowListener
    public void windowOpened(WindowEvent e) {}

    /**
     * Same teardown as the Cancel button: restore the snapshot, clear the selection, and let the
     * panel close the dialog.
     */
    public synchronized void windowClosing(WindowEvent e) {
        cancel();
        this.sketchPanel.closeGroupCreationDialog(dialog);
    }

    public void windowClosed(WindowEvent e) {}

    public void windowIconified(WindowEvent e) {}

    public void windowDeiconified(WindowEvent e) {}

    public void windowActivated(WindowEvent e) {}

    public void windowDeactivated(WindowEvent e) {}

    //ActionListener
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        // Timer events only redisplay the current dialog; no timer is created in this class.
        if (source instanceof Timer) {
            sketchPanel.showWindow( dialog );
        } else if (source == cancel) {
            cancel();
            sketchPanel.closeGroupCreationDialog( dialog );
        } else if (source == typeCombo) {
            int index = typeCombo.getSelectedIndex();
            // The renderer only draws disabled entries greyed out and cannot block a choice, so a
            // disabled pick is undone by reselecting the current type.
            if (!((ListWithDisabledItemsRenderer)typeCombo.getRenderer()).isEnabled(index)) {
                typeCombo.setSelectedIndex(creationActionI);
            } else if (index != creationActionI) {
                setType( index );
            }
        } else if (source == okay) {
            doIt();
        } else if ( source == this.subscriptTxt ) {
            doIt();
        } else if ( source == this.subscriptHelp ) {
            JOptionPane.showMessageDialog( this.sketchPanel, RESOURCES.getString( "subscriptHelp" ),
                    RESOURCES.getString( "helpTitle" ), JOptionPane.INFORMATION_MESSAGE );
        }
    }

    /**
     * Any key other than Escape revalidates the subscript after the keystroke, so the OK button
     * tracks the field's content as it is typed.
     */
    public void keyReleased( KeyEvent ke ) {
       if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
           cancel();
           this.sketchPanel.closeGroupCreationDialog(dialog);
       } else {
           this.setOK();
       }
    }

    /**
     * Enables OK only when the subscript suits the selected create action. Every action used in
     * GROUPS has a branch here, and any other code leaves OK disabled.
     */
    private void setOK(){
        String text = getSubscript();
        boolean enabled = false;

        int op = GROUPS[creationActionI].create_action;

        if( op == 10 ) {
            enabled = isAcceptableSuperatomName( text );
        } else if( op == 11 ) {
            enabled = isAcceptableGroupMultiplier( text );
        } else if (op == 14) {
            //R-group not available while editing (sgroup != null)
            enabled = isAcceptableRgroupNumber( text ) && sgroup == null;
        } else if (op == 15) {
            enabled = isAcceptableComponentIndex( text );
        } else if (op == 20 ||
                   op == 17 ||
                   op == 21 ||
                   op == 23 ||
                   op == 24 ||
                   op == 22 ||
                   op == 16 ||
                   op == 25 ||
                   op == 26 ||
                   op == 27 ||
                   op == 28 ||
                   op == 29 ||
                   op == 30) {
            // Mixtures, copolymers, crosslink, generic, graft, mer, modification, monomer and
            // any-polymer need no subscript check.
            enabled = true;
        } else if ( op == 18 ) {
            enabled = RepeatingUnitSgroup.isAcceptableSru(text);
        } else if ( op == 19 ) {
            // Example: "2-5" passes, and "1-2-3" fails because it has three dash parts.
            enabled = isAcceptableRangedSru(text);
        }
        this.okay.setEnabled(enabled);
    }

    public void keyPressed(KeyEvent ke) {}
    public void keyTyped(KeyEvent ke) {}

    /**
     * Restores the subscript last remembered for that type, for example "n" for SRU or "3" for
     * multiple groups.
     */
    private void enableTextField(int id){
        subscriptLabel.setText(GROUPS[id].subscriptLabel);
        subscriptTxt.setText(GROUPS[id].subscriptValue);
        subscriptTxt.setEditable(true);
        subscriptTxt.setEnabled(true);
    }

    /**
     * Also turns off the Help button; setType decides separately whether to turn it back on.
     */
    private void disableTextField(){
        this.subscriptTxt.setEditable(false);
        this.subscriptTxt.setEnabled(false);
        this.subscriptHelp.setEnabled(false);
    }

    /**
     * Codes whose type string in createNewGroup gets the superscript and subscript appended.
     */
    private boolean hasRepeatingPattern(int creationId){
        return creationId == 20 ||
               creationId == 18 ||
               creationId == 21 ||
               creationId == 22 ||
               creationId == 23 ||
               creationId == 24 ||
               creationId == 25 ||
               creationId == 27 ||
               creationId == 29 ||
               creationId == 19;
    }

    /**
     * Component, generic, mer and monomer groups carry a charge location; only these enable the
     * charge radio buttons and get a location digit in the type string.
     */
    private boolean hasCharge(int creationId){
        return creationId == 15 ||
               creationId == 26 ||
               creationId == 28 ||
               creationId == 30;
    }

    /**
     * Central type switch, called from init1 and from typeCombo changes; it must run after all
     * controls exist, because it touches each of them and packs the dialog.
     */
    private void setType(int index){
        int creation_action = GROUPS[index].create_action;
        typeCombo.setSelectedIndex(index);
        // The outgoing type keeps whatever the user typed, so switching back restores it, while
        // cancel reverts to the snapshot from init1.
        if (index != creationActionI){
            // a newly selected option
            GROUPS[creationActionI].subscriptValue = getSubscript(); // save the old subscript
            creationActionI = index;
        }

        if ( creation_action == 10 ||
             creation_action == 11 ||
             creation_action == 14 ||
             creation_action == 15 ||
             creation_action == 18 ||
             creation_action == 19 ) {
            enableTextField( index );
        } else {
            disableTextField();
        }

        subscriptHelp.setEnabled( creation_action == 10 );

        SelectionMolecule sgroupGraph;
        // When creating, the superscript check runs on the whole selection graph; when editing, it
        // runs on the edited group's own graph.
        if (this.sgroup == null) {
            sgroupGraph = (SelectionMolecule) sketchPanel.getEditor().getSelectionDocument().getMainMoleculeGraph();
        } else {
            sgroupGraph = this.sgroup.getSgroupGraph();
        }
        superscriptCombo.setEnabled(SgroupValidate.canHavePolymerSuperScript(sgroupGraph, GROUPS[index].typeValue));

        onAtoms.setEnabled(hasCharge(creation_action));
        onGroup.setEnabled(hasCharge(creation_action));

        setOK();   //enable or disable okay button
        // Re-packs because the subscript label text changes with the type and may alter the
        // dialog's width.
        dialog.pack();
    }

    //button pressed
    private void doIt(){
        // Needed because the subscript field's Enter key reaches doIt even while OK is disabled.
        if (!okay.isEnabled()){
            return;
        }
        MolEditor editor = this.sketchPanel.getEditor();
        if (sgroup != null) {
            editGroup(editor);            
        } else {
            createNewGroup(editor, GROUPS[creationActionI].create_action);
        }
        // The panel is asked to close the dialog after both creation and editing.
        sketchPanel.closeGroupCreationDialog(dialog);
    }

    /**
     * Encodes the choices into one string, in the order bracket digit, then superscript with
     * subscript, or subscript alone, or "c" plus subscript, then charge digit. Examples: SRU with
     * the first bracket item, first superscript and subscript "n" gives "1htnn"; component with
     * order "2", the second bracket item and charge on atoms gives "0c21"; superatom "Ph" gives
     * "Ph" with no bracket digit.
     */
    private void createNewGroup ( MolEditor editor, int createAction ) {
        String type = "";
        String sbt = getSubscript();
        String supsbt = getSuperScript();
        // "none" is the display placeholder for an unnumbered component and must not reach the
        // editor.
        if (sbt.equals("none")) {
            sbt = "";
        }

        // Codes 10 (superatom) and 14 (R-group) are outside this range, so they never get a
        // bracket digit.
        if (createAction == 11 ||
               createAction >= 15 &&
               createAction <= 31                  ) {
            int typi = bracketTypeCombo.getSelectedIndex();
            // type = bracketType + type
            type = (typi == 0 ? Integer.toString(1) : Integer.toString(0)).concat(type);
        }

        // Mixtures get no subscript, so ordered and unordered mixtures reduce to just the bracket
        // digit.
        if ((createAction == 17) || (createAction == 16)) {
            sbt = "";
        }

        if (hasRepeatingPattern(createAction)) {
            // type = type + superscript + subscript
            type = type.concat(supsbt).concat(sbt);
        }

        if (createAction == 14 || //Rgroup
                createAction == 11 ||       //Multiple
                createAction == 10   ) { //Superatom

            // type = type + subscript
            type = type.concat(sbt);
        }
        if (createAction == 15) {
            // type = type + "c" + subscript
            type = type.concat("c").concat(sbt);
        }
        if (hasCharge(createAction)) {
            // type = type + chargeLocation
            type = type.concat(getChargeLocation());
        }
        // In selection mode, SRU creation is sent to the editor as code 31, after the string has
        // been built as code 18.
        if (mode == GROUP_SELECTION && createAction == 18) {
            createAction = 31;
        }
        editor.edit(createAction, type);

            // Remembers the subscript for the next creation; the adjustments below compare
            // createAction after the 31 substitution.
            GROUPS[creationActionI].subscriptValue = sbt;
            //if component group
            if (createAction == 15){
                if (sbt.equals("")) {
                    GROUPS[creationActionI].subscriptValue = "none";
                } else if (isPositiveInteger(sbt)){
                    try {
                        int by = Integer.parseInt(sbt) + 1;
                        GROUPS[creationActionI].subscriptValue = Integer.toString(by);
                    } catch (NumberFormatException ex){
                        // do nothing
                    }
                }
            }
            //if repeating group
            if (createAction==18 && sbt.length() >= 2) {
                // Multi-character SRU labels are not carried over, and the default "n" returns;
                // ranged SRUs likewise fall back to "3".
                this.GROUPS[creationActionI].subscriptValue = "n";
            }
            if (createAction==19 && sbt.length() >= 2) {
                this.GROUPS[creationActionI].subscriptValue = "3";
            }
    }

    /**
     * Replaces the edited group in a single call with the raw subscript text, then clears sgroup
     * so the next show starts in creation state, and records an undo step.
     */
    private void editGroup( MolEditor editor ) {
        // Bracket and charge are encoded as 1 or 0 and as 1 or 2, the same values createNewGroup
        // uses in its string.
        this.sgroup = editor.replaceGroup( this.sgroup, GROUPS[creationActionI].typeValue, 
                GROUPS[creationActionI].subtypeValue, this.subscriptTxt.getText(),
                getSuperScript(), onAtoms.isSelected() ? 1 : 2, this.bracketTypeCombo.getSelectedIndex() == 0 ? 1 : 0 );
        this.sgroup = null;
        editor.unselect();
        editor.historize();
    }

    /**
     * Returns "1" for charge on atoms and "2" for charge on the group.
     */
    private String getChargeLocation(){
        return (Integer.valueOf(     onAtoms.isSelected() ? 1 : 2 ).toString());
    }

    private String getSuperScript(){
        int index = superscriptCombo.getSelectedIndex();
        // Throws if nothing is selected, since getSelectedIndex then returns -1.
        String sbt = superscripts[index];
        return sbt;
    }

    /**
     * Rebuilds the superscript code from connectivity and flip: 1 gives "hh", 2 gives "ht", 0
     * gives "eu", followed by "f" when flipped or "n" otherwise; "eu" is always followed by "n".
     * Example: connectivity 2, not flipped, gives "htn", which is index 0.
     */
    private void updateSuperScriptCombo( RepeatingUnitSgroup rgroup ) {
        String superscript = "";
        if ( rgroup.getConnectivity() == 1 ) {
            superscript = superscript.concat( "hh" ).concat( rgroup.isFlipped() ? "f" : "n" );
        } else if ( rgroup.getConnectivity() == 2 ) {
            superscript = superscript.concat( "ht" ).concat( rgroup.isFlipped() ? "f" : "n" );            
        } else if ( rgroup.getConnectivity() == 0 ) {
            superscript = superscript.concat( "eu" ).concat( "n" );          
        }
        // When nothing matches, i ends equal to superscripts.length, which is then passed to
        // setSelectedIndex.
        int i=0;
        while ( i<this.superscripts.length && !this.superscripts[i].equalsIgnoreCase( superscript ) ) {
            i++;
        }
        this.superscriptCombo.setSelectedIndex( i );
    }

    /**
     * Get subscript.
     *
     * @return subscript field content
     */
    private String getSubscript(){
        return subscriptTxt.getText();
    }

    /**
     * cancel modal dialog.
     */
    private void cancel(){
        // Undoes type switches and per-type subscript edits since init1 took its snapshot, and
        // clears the editor selection as every dismissal path does.
        creationActionI = savedCreationActionI;
        for (int i=GROUPS.length-1; i>=0; i--) {
            GROUPS[i].subscriptValue = GROUPS[i].savedSubscriptValue;
        }
        sketchPanel.getEditor().unselect();
    }

    /**
     * Warning: this check will work for sgroup types named with latin symbols only
     */
    private static boolean isAcceptableSuperatomName( String value ) {
        // An empty name is rejected; afterwards the loop stops at the first bad character because
        // ok feeds its condition.
        boolean ok = value.length() != 0;
        char ch;
        boolean letter;
        boolean number;
        boolean symbol;
        for ( int i=0; i<value.length()  &&  ok; i++ ) {
            ch = value.charAt( i );
            letter = ch >= 'a' && ch <= 'z'  ||  ch >= 'A' && ch <= 'Z';
            number = ch >= '0' && ch <= '9';
            symbol = " -+*/=.!?|~@#$%^_&()[]{}<>,;:`'".indexOf( ch ) >= 0;
            // check subscript symbols: \n \s \S
            if ( ch == '\\'   &&   i < value.length() - 1  &&  "nsS".indexOf( value.charAt( i + 1 ) ) >= 0 ) {
                // A backslash followed by n, s or S is a subscript escape, and both characters are
                // accepted and skipped; a backslash in any other position fails, since it is not
                // in the symbol list.
                i++;
            } else {
                ok &= letter  ||  number  ||  symbol;
                if( ch == ' ' ) {
                    // A space may not be first or follow another space: "Ph Me" passes, " Ph" and
                    // "Ph  Me" fail, and a single trailing space passes.
                    ok &= i > 0   &&   value.charAt( i - 1 ) != ' ';
                }
            }
        }
        return ok;
    }

    /**
     * Example: "3" passes; "0", "03" and "2147483648" fail, the last because it overflows int when
     * parsed.
     */
    private static boolean isAcceptableGroupMultiplier( String value ) {
        if ( isPositiveInteger(value) ) {
            try {
                Integer.parseInt( value );
                return true;
            } catch( java.lang.NumberFormatException ex ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Empty text and "none" both mean an unnumbered component; otherwise the value must be a
     * positive int with no leading zero.
     */
    private boolean isAcceptableComponentIndex( String value ) {
        if ( value.equals("") || value.equals("none") ) {
            return true;
        } else {
            if ( isPositiveInteger(value) ) {
                try {
                    Integer.parseInt( value );
                    return true;
                } catch( java.lang.NumberFormatException ex ) {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Splits on commas, then each piece on '-'; the first part must be a non-negative integer or
     * empty, and the second a positive integer or empty. A piece with three or more parts makes
     * the whole value fail at once.
     */
    private boolean isAcceptableRangedSru( String value ) {
        boolean result = false;
        String[] sub = MStringTokenizer.convertToArray( value, ',', '\0' );
        int len;
        for ( int s=0; s < sub.length; s++ ) {
            if ( sub[s] == null ) {
                continue;
            }
            boolean accepted = true;
            String[] idx = MStringTokenizer.convertToArray( sub[s], '-', '\0' );
            len = idx.length;
            if( len <= 0  || len >= 3 ) {
                return false;
            }
            for ( int k=0; k < len  &&  accepted; k++ ) {
                if( k == 0 ) {
                    accepted &= isNonNegativeInteger( idx[k] ) || idx[k].length() == 0;
                } else {
                    accepted &= isPositiveInteger( idx[k] ) || idx[k] == null || idx[k].length() == 0;
                }
            }
            // Each piece's verdict replaces result rather than being combined with earlier ones.
            result = accepted;
        }
        return result;
    }

    /**
     * Accepts "R", "R0" and "0" as special cases, or an optional "R" followed by 1 to 32767 with
     * no leading zero. Example: "R12" passes, while "R01" and "R40000" fail.
     */
    private static boolean isAcceptableRgroupNumber( String value  ) {
        if( value.equals( "R" ) || value.equals( "R0" ) || value.equals( "0" ) ) {
            return true;
        }
        if( value.startsWith( "R" ) ) {
            value = value.substring( 1 );
        }
        if ( isPositiveInteger(value) ) {
            try {
                int idx = Integer.parseInt( value );
                return idx >= 0  &&  idx <= 32767;
            } catch( java.lang.NumberFormatException ex ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Digits only, leading zeros allowed, for example "007"; null or empty text fails.
     */
    private boolean isNonNegativeInteger( String num ) {
        boolean ok = num != null && num.length() != 0;
        char ch;
        boolean number;
        int i = 0;
        while ( ok  &&  i < num.length() ) {
            ch = num.charAt( i );
            number = ch >= '0' && ch <= '9';
            ok &= number;
            i++;
        }
        return ok;
    }

    /**
     * Digits only with a non-zero first digit, for example "10" but not "010" or "0"; the value
     * may exceed int range, which is why callers still parse it.
     */
    private static boolean isPositiveInteger( String num ) {
        boolean ok = num != null && num.length() != 0 && num.charAt( 0 ) != '0';
        char ch = 0;
        boolean number;
        int i = 0;
        while ( ok  &&  i < num.length() ) {
            ch = num.charAt( i );
            number = ch >= '0' && ch <= '9';
            ok &= number;
            i++;
        }
        return ok;
    }

    /**
     * Writes the object with this dialog unregistered as a listener on the subscript field and the
     * OK and Cancel buttons, then registers it again; listeners on the other controls and on the
     * window stay attached during the write.
     */
    private synchronized void writeObject(ObjectOutputStream s)
        throws ClassNotFoundException, IOException {
        
        if(subscriptTxt != null) {
            subscriptTxt.removeKeyListener(this);
            subscriptTxt.removeActionListener(this);
        }

        if(okay != null) {
            okay.removeActionListener(this);
        }

        if(cancel != null) {
            cancel.removeActionListener(this);
        }

        s.defaultWriteObject();

        if(subscriptTxt != null) {
            subscriptTxt.addKeyListener(this);
            subscriptTxt.addActionListener(this);
        }

        if(okay != null) {
            okay.addActionListener(this);
        }

        if(cancel != null) {
            cancel.addActionListener(this);
        }
    }
}
