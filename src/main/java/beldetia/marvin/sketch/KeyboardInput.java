/*
 * Turns single keystrokes into editing actions for a molecule editor. When a text box has focus, a
 * key edits that box and moves its cursor. Otherwise keys collect in a buffer that is matched in a
 * fixed order against bond numbers, eraser, template digits, charges, query properties, stereo
 * groups, R-groups, atom maps, element symbols, abbreviation groups and user templates, and the
 * first match is stored for the caller to fetch through getSketchMode or getTemplateNumber.
 * Completion hints are rebuilt from the buffer on each key, and a Swing timer empties the buffer
 * five seconds after the last key.
 */
package beldetia.marvin.sketch;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Creates SketchModes or modifies Mtextboxes according to keypresses.
*/
public class KeyboardInput {
    /**
     * Prefixes of these names keep a typed buffer alive in canBeEnhancedStereo, so "ab" survives
     * while the user is on the way to "abs".
     */
    private static final String[]
        STGRP_NAMES = new String[] {"abs", "or", "&", "and"};

    /**
     * Time delay since last keypress, after which the key buffer is cleared.
    */
    private static final int DEFAULT_CLEAR_DELAY = 5000; //5 sec

    // The single char. of keysSbuf is the last char. of keysSbuf.
    private StringBuffer keysSbuf = new StringBuffer();
    /**
     * The copy that every try and canBe method reads; clear0 sets it to "" and add refreshes it
     * after each change to keysSbuf.
     */
    private String keysString; //keysSbuf.toString()
    /**
     * Query property hints followed by the original-case group and template names that start with
     * the buffer, rebuilt by findCompletions.
     */
    private String[] possibleCompletions;
    /**
     * Either the lower-cased buffer or the longest shared prefix of the matching names, taken from
     * the first entry in possibleCompletions.
     */
    private String completion;
    /**
     * The mode chosen by the last successful try method, or null when the buffer matched nothing
     * or matched only a doubled template digit.
     */
    private SketchMode sketchObject;
    /**
     * Set from a doubled digit such as "44", which gives 4; it stays 0 after clear0 and after any
     * other match.
     */
    private int templateNumber;
    /**
     * Set when the buffer names an abbreviation group; getSketchMode then rebuilds the mode from a
     * repositioned copy of the group's molecule.
     */
    private boolean isAbbrevGroup;

    private AbbrevGroupCollection abbrevGroups = null;

    private MolEditor molEditor;

    /**
     * The template molecules, parallel to the two name arrays: index i in all three refers to the
     * same template.
     */
    private Molecule[] myTemplates = null;
    private String[] myTemplateNamesLC = null;
    private String[] myTemplateNames = null;

    /**
     * Group names first, then template names, with the lower-case array aligned index for index;
     * findCompletions matches the lower-case form and reports the original form.
     */
    private String[] groupAndTemplateNamesLC = null;
    private String[] groupAndTemplateNames = null;

    /**
     * Holds the selection taken just before a backward delete or a replacing insert, until
     * getTemporaryTextClipboardContents reads it once.
     */
    private String temporaryTextClipboard = null;

    /**
     * Each keypress outside a text box restarts this timer, and when it fires the clear action
     * empties the buffer.
     */
    private Timer timer;

    /**
     * Receives "keyBufferCleared" each time clear runs, provided it is non-null at that moment.
     */
    private CallbackIface observer;

    //--------- C o n s t r u c t o r --------------------------------------

    public KeyboardInput(MolEditor molEditor, CallbackIface observer) {
        // The timer has to exist before clear runs, because clear stops it. The observer is
        // assigned last, so the clear made during construction sends no callback.
        this.molEditor = molEditor;
        timer = new Timer(DEFAULT_CLEAR_DELAY, createClearAction());
        clear();
        this.observer = observer;
    }

    //--------- P u b l i c   m e t h. s -----------------------------------

    public void clear() {
        // Stops the pending timeout, empties the raw buffer and resets every derived result
        // through clear0, then informs the observer.
        stopTimer();
        keysSbuf.setLength(0);
        clear0();
        if (observer != null) {
            observer.callback("keyBufferCleared", null);
        }
    }

    /**
     * Storing the groups also rebuilds the combined name list, which is the only place
     * findCompletions looks for names.
     */
    public void setAbbrevGroups(AbbrevGroupCollection abbrevGroups) {
        this.abbrevGroups = abbrevGroups;
        setGroupAndTemplateNames();
    }

    public void setMyTemplates(Molecule[] myTemplateMols) {
        if (myTemplateMols == null) {
            // With null names, canBeMyTemplate and tryMyTemplate skip templates, because both test
            // myTemplateNamesLC for null before looping.
            myTemplateNamesLC = null;
            myTemplateNames = null;
        } else {
            // The vector holds flat pairs, each molecule followed by its name, so entry 2*i is the
            // molecule and 2*i+1 its name when the arrays are filled below.
            Vector tmpV = new Vector();
            int tmpCnt = 0;
            for (int i = 0; i < myTemplateMols.length; i++) {
                // The "abbreviation" property wins over the molecule name. A molecule that has
                // neither is dropped, so with three input molecules and an unnamed middle one the
                // arrays get length 2.
                String tmpName =
                    myTemplateMols[i].getProperty("abbreviation");
                if (tmpName == null || tmpName.length() == 0) {
                    tmpName = myTemplateMols[i].getName();
                }
                if (tmpName != null && tmpName.length() != 0) {
                    tmpV.addElement(myTemplateMols[i]);
                    tmpV.addElement(tmpName);
                    tmpCnt++;
                }
            }
            myTemplates = new Molecule[tmpCnt];
            myTemplateNamesLC = new String[tmpCnt];
            myTemplateNames = new String[tmpCnt];
            for (int i = 0; i < tmpCnt; i++) {
                myTemplates[i] = (Molecule) tmpV.elementAt(2 * i);
                String tmpName = (String) tmpV.elementAt(2 * i + 1);
                myTemplateNamesLC[i] = tmpName.toLowerCase();
                myTemplateNames[i] = tmpName;
            }
        }
        // Rebuilt on both branches so that the combined list never lists templates that were
        // removed.
        setGroupAndTemplateNames();
    }

    private void setGroupAndTemplateNames() {
        // For example, 4 groups and 2 templates give arrays of length 6, with the template names
        // at indexes 4 and 5.
        int groupCnt = (abbrevGroups != null) ? abbrevGroups.getSize() : 0;
        int tmplCnt = (myTemplateNames != null) ? myTemplateNames.length : 0;
        groupAndTemplateNames = new String[groupCnt + tmplCnt];
        groupAndTemplateNamesLC = new String[groupCnt + tmplCnt];
        if (groupCnt != 0) {
            System.arraycopy(abbrevGroups.getAbbrevNames(), 0,
                             groupAndTemplateNames, 0, groupCnt);
            System.arraycopy(abbrevGroups.getAbbrevNamesLC(), 0,
                             groupAndTemplateNamesLC, 0, groupCnt);
        }
        if (tmplCnt != 0) {
            System.arraycopy(myTemplateNames, 0,
                             groupAndTemplateNames, groupCnt, tmplCnt);
            System.arraycopy(myTemplateNamesLC, 0,
                             groupAndTemplateNamesLC, groupCnt, tmplCnt);
        }
    }

    /**
     * @param ch If 0xffff, then the subsequent try methods return false.
    */
    public void add(char ch, CallbackIface observer) {
        // With a focused text box the key buffer is emptied and the key goes to the box: character
        // 8 deletes backward, 0xffff adds nothing but still refreshes the selection, and anything
        // else is inserted. Without a focused box the key drives the command buffer.
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            clear();
            if (ch == 8) { // backspace
                mTextBox.deleteCharBackward();
            } else if (ch != 0xffff) {
                mTextBox.addChar(ch);
            }
            setSelection(mTextBox);
        } else {
            // The timeout is restarted even for 0xffff, so that value keeps the buffer alive
            // without changing it.
            restartTimer();
            if (ch == 0xffff) {
                return;
            }
            // Tab (9) replaces the buffer with the current completion instead of being appended.
            if (ch == 9) {
                complete();
                return;
            }
            keysSbuf.append(ch);
            keysString = keysSbuf.toString();
            // If no checker accepts the extended buffer, it restarts from the new key alone. For
            // example, typing "1" and then "5" leaves "5" whenever nothing accepts "15". Lowercase
            // "lp" is listed separately because no canBe method covers lone pairs.
            if (!canBeBond(keysString)
                && !canBeEraser(keysString)
                && !canBeTemplate(keysString) && !canBeCharge(keysString)
                && !canBeAnyAtom(keysString) && !canBeEnhancedStereo(keysString)
                && !canBeRgroupOrMap(keysString) && !canBeQueryProp(keysString)
                && !canBeValenceProp(keysString, true)
                && !canBeAbbrevGroup(keysString) && !canBeElement(keysString)
                && !canBeMyTemplate(keysString)
                && !keysString.equals("lp")) {

                keysSbuf.setLength(0);
                keysSbuf.append(ch);
            }
            // Results of the previous key are discarded, and keysString is read again because the
            // buffer may just have been cut back to one character.
            clear0();
            keysString = keysSbuf.toString();
            findCompletions();

            // The order decides overlaps, since the first success returns. "1" becomes bond type 1
            // before tryTemplate is reached, "11" fails canBeBond and sets template 1, and "Q"
            // becomes an any-atom before tryElement sees it.
            if (tryBond()) {
                return;
            }
            if (tryEraser(observer)) {
                return;
            }
            if (tryTemplate()) {
                return;
            }
            if (tryLP()) {
                return;
            }
            if (tryCharge()) { //+,-
                return;
            }
            if (tryAnyAtom()) { //*,Q
                return;
            }
            if (tryEnhancedStereo()) { //  abs, or, &
                return;
            }
            if (tryRgroupAndMap()) {
                return;
            }
            if (tryQueryProp()) {
                return;
            }
            if (tryValenceProp()) {
                return;
            }
            // Groups are tried before elements and user templates, so a group name that equals an
            // element symbol or a template name takes precedence.
            if (tryAbbrevGroup()) {
                return;
            }
            if (tryElement()) {
                return;
            }
            if (tryMyTemplate()) {
                return;
            }
        }
    }

    /**
     * At position 0 nothing changes. Unlike most cursor methods, this one reports nothing back to
     * the caller.
     */
    public void cursorLeft(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            int index = mTextBox.getCursorPos();
            if (index > 0) {
                mTextBox.setCursorPos(index - 1, select);
                setSelection(mTextBox);
            }
        }
    }

    public void cursorRight(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            int index = mTextBox.getCursorPos();
            // At the end of the text the cursor is set again at the same position, so the select
            // flag and the selection still get refreshed.
            if (index < mTextBox.getText().length()) {
                mTextBox.setCursorPos(index + 1, select);
                setSelection(mTextBox);
            } else {
                mTextBox.setCursorPos(index, select);
                setSelection(mTextBox);
            }
        }
    }

    /**
     * Returns true when a focused text box handled the key and false when none has focus, so the
     * caller can give the key another meaning.
     */
    public boolean cursorHome(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            mTextBox.setCursorPos(0, select);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    public boolean cursorToRowStart(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            mTextBox.cursorToRowStart(select);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    public boolean cursorToRowEnd(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            mTextBox.cursorToRowEnd(select);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    public boolean cursorEnd(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            mTextBox.setCursorPos(mTextBox.getText().length(), select);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    public boolean cursorUp(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            mTextBox.cursorUp(select);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    public boolean cursorDown(boolean select) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            mTextBox.cursorDown(select);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    public boolean enter() {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            // Character 10 is inserted into the box as a line break.
            mTextBox.addChar((char) 10);
            setSelection(mTextBox);
            return true;
        }
        return false;
    }

    /**
     * For a backward delete, the current selection is saved before deleting. After the edit the
     * editor records an undo step through historize.
     */
    public boolean deleteChar(boolean backward) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            if (backward) {
                temporaryTextClipboard = mTextBox.getSelectedString();
            }
            mTextBox.deleteChar();

            setSelection(mTextBox);
            molEditor.historize();
            return true;
        }
        return false;
    }

    /**
     * Only saves the selection when replace is set and changes no text; the return value just
     * reports whether a text box has focus.
     */
    public boolean insertChar(boolean replace) {
        MTextBox mTextBox = molEditor.getFocusedMTextBox();
        if (mTextBox != null) {
            if (replace) {
                temporaryTextClipboard = mTextBox.getSelectedString();
            }
            return true;
        }
        return false;
    }

    public String getTemporaryTextClipboardContents() {
        // Reading empties the slot, so a second call returns null until another delete or replace
        // fills it.
        String contents = temporaryTextClipboard;
        temporaryTextClipboard = null;
        return contents;
    }

    /**
     * Both the document and the selection document are pointed at the box while it has a
     * selection, and are given null otherwise.
     */
    public void setSelection(MTextBox mTextBox) {
        if (mTextBox.hasSelection()) {
            molEditor.edit(15);
        } else {
            mTextBox = null;
        }
        molEditor.getDocument().setObjectContainingSelection(mTextBox);
        molEditor.getSelectionDocument()
                 .setObjectContainingSelection(mTextBox);
    }

    /**
     * @see MolEditor#getFocusedMTextBox
    */
    public String getString() {
        // Returns "" after a clear, and after a buffer reset in add it holds only the last key.
        return keysString;
    }

    public String[] getPossibleCompletions() {
        return possibleCompletions;
    }

    public String getCompletion() {
        return completion;
    }

    public boolean isUnfinishedButCompletionPossible() {
        // For example, buffer "co" with completion "cooh" gives true. When no name matched,
        // completion is the lower-cased buffer of the same length, so the result is false.
        int len = keysString.length();
        return len != 0 && len != completion.length();
    }

    public SketchMode getSketchMode() {
        // Normal modes are handed out through clone. An abbreviation group is instead rebuilt from
        // its molecule after prepareAbbrevGroup has repositioned it. The result is null when
        // nothing matched.
        SketchMode sm = sketchObject;
        if (isAbbrevGroup) {
            Molecule mol = sm.getMol();
            prepareAbbrevGroup(mol);
            sm = molEditor.createSM(mol, false, null);
        } else if (sm != null) {
            sm = (SketchMode) sm.clone();
        }
        return sm;
    }

    /**
     * Works on the given molecule in place: it expands its S-groups, brings it to the editor's
     * dimension, centers it, moves it to the origin, contracts the S-groups again and pins atom 0
     * to exactly (0,0,0).
     */
    public void prepareAbbrevGroup(Molecule mol) {
        //keep ratio of original structure:
        mol.expandSgroups();
        int molDim = molEditor.getMolDim();
        // Coordinates are recomputed by clean only when the molecule's dimension differs from the
        // editor's.
        if (mol.getDim() != molDim) {
            mol.clean(molDim, null);
        }

        DPoint3 center = mol.calcCenter();
        //Shift molecule, so its center falls in (0,0):
        mol.moveTo(center);

        //AtomSM always attaches to atom 0, shift molecule
        //so atom0's position falls in (0,0):
        mol.setLocation(new DPoint3(0, 0, 0));
        // Contraction happens after the moves, so the centering and relocation work on the
        // expanded structure.
        mol.contractSgroups();
        // Atom 0 is pinned to the origin exactly once the S-groups are contracted again, which is
        // the point AtomSM attaches to.
        mol.getAtom(0).setXYZ(0, 0, 0);
    }

    /**
     * @see #getSketchMode
    */
    public int getTemplateNumber() {
        // Non-zero only right after a doubled digit key; a single digit is taken by the bond rule
        // first.
        return templateNumber;
    }

    public void complete() {
        // The buffer becomes the completion, and only the abbreviation-group check runs on it. For
        // example, "co" with a single matching group "COOH" completes to "COOH", which contains
        // uppercase and so matches that group case-sensitively.
        if (keysString != completion) {
            keysString = completion;
            keysSbuf.setLength(0);
            keysSbuf.append(keysString);
            tryAbbrevGroup();
        }
    }

    //-------- P r i v a t e   m e t h. s ---------------------------

    private void findCompletions() {
        // Query property hints are collected first. Each group or template name whose lower-case
        // form starts with the lower-case buffer is then added, and commonLen shrinks to the first
        // index where a new name differs from an earlier entry. For example, names "cooh" and "cn"
        // give commonLen 1 and completion "c".
        Vector vec = new Vector();
        int commonLen = Integer.MAX_VALUE;
        findQPropCompletions(keysString, vec);
        String lc = keysString.toLowerCase();
        if (groupAndTemplateNamesLC != null) {
            for (int i = 0; i < groupAndTemplateNamesLC.length; i++) {
                String name = groupAndTemplateNamesLC[i];
                if (name.startsWith(lc)) {
                    if (vec.size() == 0) {
                        commonLen = name.length();
                    } else {
                        for (int j = 0; j < vec.size(); j++) {
                            String rs = (String) vec.elementAt(j);
                            int l1 =
                                rs.length() < name.length() ? rs.length()
                                                            : name.length();
                            for (int k = 0; k < l1; k++) {
                                if (rs.charAt(k) != name.charAt(k)) {
                                    if (k < commonLen) {
                                        commonLen = k;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    vec.addElement(groupAndTemplateNames[i]);
                }
            }
        }

        // When nothing was added, or no difference ever set commonLen, the completion is just the
        // lower-cased buffer.
        if (vec.size() == 0 || commonLen == Integer.MAX_VALUE) {
            completion = lc;
        } else {
            completion = ((String) vec.elementAt(0)).substring(0, commonLen);
        }
        possibleCompletions = new String[vec.size()];
        vec.copyInto(possibleCompletions);
    }

    /**
     * Leaves keysSbuf untouched, which add depends on when it resets results but keeps the typed
     * text.
     */
    private void clear0() {
        keysString = "";
        completion = "";
        possibleCompletions = new String[0];
        sketchObject = null;
        templateNumber = 0;
        isAbbrevGroup = false;
    }

    private void setSketchMode(SketchMode sm) {
        sketchObject = sm;
    }

    /**
     * Each single-atom command puts its prepared atom into an AtomSM, which places that atom on
     * click.
     */
    private void setAtomSM(MolAtom atom) {
        setSketchMode(new AtomSM(molEditor, atom));
    }

    //------- b o n d ----------------------------

    private static boolean canBeBond(String key) {
        // Accepts the single digits 0 to 7 and only the two-digit keys "12", "14" and "24".
        if (key.length() == 1) {
            char ch = key.charAt(0);
            return ch >= '0' && ch <= '7';
        }
        return key.equals("12") || key.equals("14") || key.equals("24");
    }

    private boolean tryBond() {
        String key = this.keysString;
        if (!canBeBond(key)) {
            return false;
        }

        // Two-digit keys map to 5, 6 and 7, the digits 5, 6 and 7 map to 17, 33 and 49, and the
        // other digits map to their own value, so "3" gives 3.
        int bondType = -1;
        if (key.equals("12")) {
            bondType = 5;
        } else if (key.equals("14")) {
            bondType = 6;
        } else if (key.equals("24")) {
            bondType = 7;
        } else if (key.equals("5")) { //"5"
            bondType = 17;
        } else if (key.equals("6")) { //"6"
            bondType = 33;
        } else if (key.equals("7")) { //"7"
            bondType = 49;
        } else if (key.length() == 1) {
            bondType = key.charAt(0) - '0';
        }

        if (bondType >= 0) {
            setSketchMode(new BondSM(molEditor, bondType));
            return true;
        }
        return false;
    }

    //------- e r a s e r ------------------------

    private static boolean canBeEraser(String key) {
        return key.equals("\u007f");
    }

    /**
     * Chooses the eraser mode when the buffer holds just DEL.
     */
    public boolean tryEraser(CallbackIface observer) {
        boolean match = canBeEraser(keysString);
        if (match) {
            setSketchMode(new RubberSM(molEditor));
            return true;
        }
        return false;
    }

    //------ t e m p l a t e ------------------

    private static boolean canBeTemplate(String key) {
        // Accepts one digit from 1 to 9, or that same digit twice; "0" and mixed pairs such as
        // "12" are rejected here.
        int len = key.length();
        if (len != 1 && len != 2) {
            return false;
        }
        char ch = key.charAt(0);
        if (ch < '1' || ch > '9') {
            return false;
        }
        return len == 1 || len == 2 && key.charAt(1) == ch;
    }

    private boolean tryTemplate() {
        String key = this.keysString;
        if (!canBeTemplate(key)) {
            return false;
        }
        // A doubled digit records the template number but returns true without a sketch mode, so
        // getSketchMode yields null for it.
        if (key.length() == 2) {
            templateNumber = key.charAt(0) - '0';
            return true;
        }
        return false;
    }

    //------- c h a r g e -----------------------

    private static boolean canBeCharge(String key) {
        // Only a lone "+" or "-" counts as a charge.
        return key.equals("-") || key.equals("+");
    }

    private boolean tryCharge() {
        if (canBeCharge(keysString)) {
            char ch = keysString.charAt(0);
            MolAtom atom = new MolAtom(0);
            // The atom is created with number 0 and given charge -1 for "-" and +1 for "+".
            atom.setCharge(ch == '-' ? -1 : 1);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //------- a n y A t o m ----------------------

    private static boolean canBeAnyAtom(String key) {
        // "*" and "q" in either case are accepted.
        return key.equals("*") || key.toUpperCase().equals("Q");
    }

    private boolean tryAnyAtom() {
        if (canBeAnyAtom(keysString)) {
            // "*" gives atom number 131 and "Q" or "q" gives 132.
            int atno = (keysString.charAt(0) == '*') ? 131 : 132;
            MolAtom atom = new MolAtom(atno);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    /**
     * Lone pair.
    */
    private boolean tryLP() {
        // Matches "lp" in any case and creates an atom with number 130.
        if (keysString.toUpperCase().equals("LP")) {
            MolAtom atom = new MolAtom(130);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //----------- r g r o u p   a n d   m a p --------------

    private static boolean canBeRgroupOrMap(String key) {
        // R or M in either case, alone or followed by a number: R allows 1 to 32767 and M allows 0
        // to 1023. "M=" and "M+" are also accepted, but "R0", "R+" and any stray character fail
        // because getNonnegativeInteger returns -1 for them.
        if (key.length() < 1) {
            return false;
        }
        char ch = Character.toUpperCase(key.charAt(0));

        if (ch != 'R' && ch != 'M') {
            return false;
        }
        String rs = key.substring(1);
        if (rs.length() == 0) {
            return true;
        }
        if (ch == 'M' && (rs.equals("=") || rs.equals("+"))) {
            return true;
        }
        int n = getNonnegativeInteger(rs);
        return ch == 'R' && n >= 1 && n <= 0x7fff || //R group number 1..32767
                ch == 'M' && n >= 0 && n <= 0x3ff; //atom map number 0..1023
    }

    private boolean tryRgroupAndMap() {
        String key = this.keysString;
        if (!canBeRgroupOrMap(key)) {
            return false;
        }
        // A bare "M" waits for more keys, while a bare "R" already gives R-group 0.
        if (key.length() < 2 && !key.equalsIgnoreCase("R")) {
            return false;
        }

        try {
            char ch = Character.toUpperCase(key.charAt(0));
            String rs = null;
            MolAtom atom;
            if (ch == 'R') {
                atom = new MolAtom(134);
                int n;
                if (key.equalsIgnoreCase("R")) {
                    n = 0;
                } else {
                    rs = key.substring(1);
                    n = Integer.parseInt(rs);
                }
                atom.setRgroup(n);
            } else if (ch == 'M') {
                // After M, "+" or "=" gives atom 210 with the next free map number from the
                // editor; digits give atom 209 with that map, so "m12" sets map 12.
                ch = key.charAt(1);
                if (ch == '+' || ch == '=') {
                    atom = new MolAtom(210);
                    atom.setAtomMap(molEditor.findFreeAtomMap());
                } else {
                    atom = new MolAtom(209);
                    rs = key.substring(1);
                    int n = Integer.parseInt(rs);
                    atom.setAtomMap(n);
                }
            } else {
                return false;
            }
            setAtomSM(atom);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    //--------- a t o m   q p r o p e r t y ----------------------

    /**
     * Collects the query atom property completions matching the given key.
    */
    private void findQPropCompletions(String key, Vector vec) {
        // Hints are offered only while the buffer is shorter than 3 characters, or 4 for the
        // ring-bond hint, and each is tested in partial mode. A buffer of "." therefore gets all
        // twelve hints, and ".r" gets only the ring-size and ring-bond hints because the
        // ring-count check is case-sensitive.
        int l = key.length();
        if (l < 3) {
            if (canBeQProp_a(key, true)) {
                vec.addElement(".a - aromatic");
            }
            if (canBeQProp_A(key, true)) {
                vec.addElement(".A - aliphatic");
            }
            if (canBeMDLUnsat(key, true)) {
                vec.addElement(".u - unsaturated");
            }
            if (canBeQProp_H(key, true)) {
                vec.addElement(".H# - number of hydrogens");
            }
            if (canBeQProp_h(key, true)) {
                vec.addElement(".h# - implicit hydrogens");
            }
            if (canBeQProp_X(key, true)) {
                vec.addElement(".X# - connectivity");
            }
            if (canBeQProp_D(key, true)) {
                vec.addElement(".D# - degree ");
            }
            if (canBeQProp_R(key, true)) {
                vec.addElement(".R# - number of rings");
            }
            if (canBeQProp_r(key, true)) {
                vec.addElement(".r# - smallest ring size");
            }
            if (canBeMDLSubstCount(key, true)) {
                vec.addElement(".s# - substitution count");
            }
            if (canBeValenceProp(key, true)) {
                vec.addElement(".v# - valence");
            }
        }
        if (l < 4) {
            if (canBeMDLRBCount(key, true)) {
                vec.addElement(".rb# - ring bond count");
            }
        }
    }

    //------- A T O M   Q U E R Y     P R O P E R T I E S --------------

    //------------ C o n n e c t i v i t y-------
    private static boolean canBeQProp_X(String key, boolean isPartial) {
        // Upper-casing makes ".x5" and ".X5" the same. Partial mode also accepts "", "." and ".x".
        // Full mode needs at least one digit after ".X" and rejects stray characters through the
        // -1 from getNonnegativeInteger.
        key = key.toUpperCase();
        if (isPartial && ".X".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".X") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryQProp_X() {
        String key = this.keysString;
        if (canBeQProp_X(key, false)) {
            // The offset skips the ".X" prefix, so ".x12" reads "12" and sets the X property to
            // 12.
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setQProp("X", val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //------------ D e g r e e --------------------
    private static boolean canBeQProp_D(String key, boolean isPartial) {
        // Same case-insensitive rules as the X check, applied to ".D" followed by digits.
        key = key.toUpperCase();
        if (isPartial && ".D".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".D") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryQProp_D() {
        String key = this.keysString;
        if (canBeQProp_D(key, false)) {
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setQProp("D", val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //------------ H y d r o g e n   c o u n t -----

    private static boolean canBeQProp_H(String key, boolean isPartial) {
        // Case-sensitive, unlike X and D: ".H3" is a hydrogen count and ".h3" belongs to the
        // implicit hydrogen check below.
        if (isPartial && ".H".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".H") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryQProp_H() {
        String key = this.keysString;
        if (canBeQProp_H(key, false)) {
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setQProp("H", val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //-----i m p l i c i t   h y d r o g e n s------------

    private static boolean canBeQProp_h(String key, boolean isPartial) {
        // Case-sensitive match of ".h" followed by digits.
        if (isPartial && ".h".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".h") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryQProp_h() {
        String key = this.keysString;
        if (canBeQProp_h(key, false)) {
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setQProp("h", val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //----n u m b e r   o f   r i n g s------------

    private static boolean canBeQProp_R(String key, boolean isPartial) {
        // Case-sensitive match of ".R" followed by digits; ".r" keys go to the ring-size check
        // instead.
        if (isPartial && ".R".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".R") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryQProp_R() {
        String key = this.keysString;
        if (canBeQProp_R(key, false)) {
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setQProp("R", val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //----r i n g  s i z e-----------------------------

    private static boolean canBeQProp_r(String key, boolean isPartial) {
        // ".rb2" fails here because "b2" is not a number, so it falls through to the ring-bond
        // check later in tryQueryProp.
        if (isPartial && ".r".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".r") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryQProp_r() {
        String key = this.keysString;
        if (canBeQProp_r(key, false)) {
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setQProp("r", val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //--------a r o m a t i c i t y-----------------

    private static boolean canBeQProp_a(String key, boolean isPartial) {
        // In full mode only the exact key ".a" is accepted, and it sets query aromaticity 1.
        if (isPartial && ".a".startsWith(key)) {
            return true;
        }
        return key.equals(".a");
    }

    private boolean tryQProp_a() {
        String key = this.keysString;
        if (canBeQProp_a(key, false)) {
            MolAtom atom = new MolAtom(0);
            atom.setQueryAromaticity(1);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //--------------------------------------------------

    private static boolean canBeQProp_A(String key, boolean isPartial) {
        // In full mode only the exact key ".A" is accepted, and it sets query aromaticity 2.
        if (isPartial && ".A".startsWith(key)) {
            return true;
        }
        return key.equals(".A");
    }

    private boolean tryQProp_A() {
        String key = this.keysString;
        if (canBeQProp_A(key, false)) {
            MolAtom atom = new MolAtom(0);
            atom.setQueryAromaticity(2);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //substitution count
    private static boolean canBeMDLSubstCount(String key, boolean isPartial) {
        // Accepts ".s" followed by digits, or the exact key ".s*", which becomes the value -2 in
        // tryMDLSubstCount.
        if (isPartial && ".s".startsWith(key)) {
            return true;
        }
        if (key.equals(".s*")) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".s") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryMDLSubstCount() {
        String key = this.keysString;
        if (canBeMDLSubstCount(key, false)) {
            int n = 0;
            MolAtom atom = null;
            // The starred form stores -2 as the s property; otherwise the digits after the prefix
            // are stored, so ".s3" gives 3.
            if (key.equalsIgnoreCase(".s*") || key.equalsIgnoreCase("s*")) {
                atom = new MolAtom(0);
                atom.setQProp("s", -2);
            } else {
                n = key.startsWith(".") ? 2 : 1;
                int val = getNonnegativeInteger(key.substring(n));
                atom = new MolAtom(0);
                atom.setQProp("s", val);
            }
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    /**
     * The prefix has three characters here, so at least four are needed before a digit can appear,
     * and ".rb*" is accepted as its own case.
     */
    private static boolean canBeMDLRBCount(String key, boolean isPartial) {
        if (isPartial && ".rb".startsWith(key)) {
            return true;
        }
        if (key.equals(".rb*")) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".rb") && key.length() >= 4) {
            n = getNonnegativeInteger(key.substring(3));
            return n >= 0;
        }
        return false;
    }

    private boolean tryMDLRBCount() {
        String key = this.keysString;
        if (canBeMDLRBCount(key, false)) {
            int n = 0;
            MolAtom atom = null;
            if (key.equalsIgnoreCase(".rb*") || key.equalsIgnoreCase("rb*")) {
                atom = new MolAtom(0);
                atom.setQProp("rb", -2);
            } else {
                // The offset is 3 to skip ".rb"; for example ".rb2" reads "2".
                n = key.startsWith(".") ? 3 : 2;
                int val = getNonnegativeInteger(key.substring(n));
                atom = new MolAtom(0);
                atom.setQProp("rb", val);
            }
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //unsaturation
    private static boolean canBeMDLUnsat(String key, boolean isPartial) {
        // In full mode only the exact key ".u" is accepted, and it sets the u property to 1.
        if (isPartial && ".u".startsWith(key)) {
            return true;
        }
        return key.equals(".u");
    }

    private boolean tryMDLUnsat() {
        String key = this.keysString;
        if (canBeMDLUnsat(key, false)) {
            MolAtom atom = new MolAtom(0);
            atom.setQProp("u", 1);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    /**
     * Partial-mode union of all query property checks; valence is tested separately in add.
     */
    private static boolean canBeQueryProp(String key) {
        return canBeQProp_X(key, true) || canBeQProp_D(key, true)
               || canBeQProp_H(key, true) || canBeQProp_h(key, true)
               || canBeQProp_R(key, true) || canBeQProp_r(key, true)
               || canBeQProp_a(key, true) || canBeQProp_A(key, true)
               || canBeMDLSubstCount(key, true) || canBeMDLRBCount(key, true)
               || canBeMDLUnsat(key, true);
    }

    /**
     * Order matters only where prefixes overlap: the ".r" check runs before the ring-bond check,
     * and a key like ".rb2" gets past it only because its suffix is not a number.
     */
    private boolean tryQueryProp() {
        if (tryQProp_X()) {
            return true;
        }
        if (tryQProp_D()) {
            return true;
        }
        if (tryQProp_H()) {
            return true;
        }
        if (tryQProp_h()) {
            return true;
        }
        if (tryQProp_R()) {
            return true;
        }
        if (tryQProp_r()) {
            return true;
        }
        if (tryQProp_a()) {
            return true;
        }
        if (tryQProp_A()) {
            return true;
        }
        if (tryMDLSubstCount()) {
            return true;
        }
        if (tryMDLRBCount()) {
            return true;
        }
        if (tryMDLUnsat()) {
            return true;
        }
        return false;
    }

    //---------- v a l e n c e ---------------------

    private static boolean canBeValenceProp(String key, boolean isPartial) {
        // ".v" followed by digits; in partial mode "", "." and ".v" are accepted as well.
        if (isPartial && ".v".startsWith(key)) {
            return true;
        }
        int n = 0;
        if (key.startsWith(".v") && key.length() >= 3) {
            n = getNonnegativeInteger(key.substring(2));
            return n >= 0;
        }
        return false;
    }

    private boolean tryValenceProp() {
        String key = this.keysString;
        if (canBeValenceProp(key, false)) {
            // For example, ".v4" reads "4" after the two-character prefix and sets valence 4 on a
            // number-0 atom.
            int n = key.startsWith(".") ? 2 : 1;
            int val = getNonnegativeInteger(key.substring(n));
            MolAtom atom = new MolAtom(0);
            atom.setValenceProp(val);
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //------------ enhanced stereo groups ------------------

    private static boolean canBeEnhancedStereo(String key) {
        // Needs two or more characters, so a lone "&" or "a" does not count here. Any prefix of a
        // group name keeps the buffer alive, and so do "or", "and" or "&" followed by a positive
        // number.
        if (key.length() < 2) {
            return false;
        }
        key = key.toLowerCase();
        for (int i = 0; i < STGRP_NAMES.length; ++i) {
            if (STGRP_NAMES[i].startsWith(key)) {
                return true;
            }
        }
        return (key.startsWith("or") && getNonnegativeInteger(key.substring(2)) > 0) ||
               (key.startsWith("and") && getNonnegativeInteger(key.substring(3)) > 0) ||
               (key.startsWith("&") && getNonnegativeInteger(key.substring(1)) > 0);
    }

    private boolean tryEnhancedStereo() {
        String key = this.keysString;
        if (key.length() < 2) {
            return false;
        }
        // Case-insensitive: "abs" gives type 1 with no number. "orN" gives type 2, and "andN" or
        // "&N" give type 3, each needing N of at least 1; "or" alone returns false so that digits
        // can follow.
        key = key.toLowerCase();
        int typ = 0;
        int num = 0;
        // group types: 1 = abs, 2 = or, 3 = and
        if (key.equals("abs")) {
            typ = 1;
        } else if (key.startsWith("or")) {
            typ = 2;
            num = getNonnegativeInteger(key.substring(2));
        } else if (key.startsWith("and")) {
            typ = 3;
            num = getNonnegativeInteger(key.substring(3));
        } else if (key.startsWith("&")) {
            typ = 3;
            num = getNonnegativeInteger(key.substring(1));
        }
        if (num < 0) {
            return false;
        }
        if (typ == 0 || (typ == 2 || typ == 3) && num < 1) {
            return false;
        }
        MolAtom atom = new MolAtom(0);
        atom.setStereoGroupType(typ);
        if (num > 0) {
            atom.setStereoGroupNumber(num);
        }
        setAtomSM(atom);
        return true;
    }

    //------------ atom element ----------------------------

    private static boolean canBeElement(String key) {
        // Any single ASCII letter is accepted. For two characters, the first is upper-cased and
        // the second kept as typed, so "cl" is looked up as "Cl" and "CL" as "CL".
        int l = key.length();
        if (l == 1) {
            char ch = Character.toUpperCase(key.charAt(0));
            return ch >= 'A' && ch <= 'Z';
        } else if (l == 2) {
            char[] ch = new char[2];
            ch[0] = Character.toUpperCase(key.charAt(0));
            ch[1] = key.charAt(1);
            return MolAtom.numOf(new String(ch)) > 0;
        }
        return false;
    }

    private boolean tryElement() {
        String key = this.keysString;
        if (!canBeElement(key)) {
            return false;
        }
        int n = 0;
        int l = key.length();
        int massno = 0;
        boolean fSymbolPreferredSet = false;
        if (l == 1) {
            char ch = Character.toUpperCase(key.charAt(0));
            n = MolAtom.numOf(String.valueOf(ch));
            // "D" and "T" become hydrogen with mass 2 or 3, and are flagged to be shown by their
            // isotope symbol.
            if (ch == 'D') {
                n = 1;
                massno = 2;
                fSymbolPreferredSet = true;
            } else if (ch == 'T') {
                n = 1;
                massno = 3;
                fSymbolPreferredSet = true;
            }
        } else if (l == 2) {
            char[] ch = new char[2];
            ch[0] = Character.toUpperCase(key.charAt(0));
            ch[1] = key.charAt(1);
            String sym = new String(ch);
            n = MolAtom.numOf(sym);
        }
        // Only atomic numbers 1 to 109 are used, so a single letter that canBeElement accepts can
        // still fail here.
        if (n >= 1 && n <= 109) {
            MolAtom atom = new MolAtom(n);
            atom.setSpecIsotopeSymbolPreferred(fSymbolPreferredSet);
            if (massno != 0) {
                atom.setMassno(massno);
            }
            setAtomSM(atom);
            return true;
        }
        return false;
    }

    //------------ A b b r e v   G r o u p -----------------

    private boolean canBeAbbrevGroup(String key) {
        // A key containing any ASCII uppercase letter must match case-sensitively, while an
        // all-lowercase key matches any case. For example, "co" and "CO" match a group "COOH" but
        // "Co" does not.
        boolean isCase = isCaseSensitiveInput(key);
        String lcKey = key.toLowerCase();
        if (abbrevGroups != null) {
            for (int i = 0; i < abbrevGroups.getSize(); i++) {
                String abbrev = abbrevGroups.getAbbrevName(i);
                if ((isCase && abbrev.startsWith(key)) ||
                    (!isCase && abbrev.toLowerCase().startsWith(lcKey))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same prefix rule as canBeAbbrevGroup, applied to the user template names.
     */
    private boolean canBeMyTemplate(String key) {
        boolean isCase = isCaseSensitiveInput(key);
        String lcKey = key.toLowerCase();
        if (myTemplateNamesLC != null) {
            for (int i = 0; i < myTemplateNames.length; i++) {
                String name = myTemplateNames[i];
                if ((isCase && name.startsWith(key)) ||
                    (!isCase && myTemplateNamesLC[i].startsWith(lcKey))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean tryAbbrevGroup() {
        String key = this.keysString;
        if (key.length() < 1) {
            return false;
        }
        // The group must match the whole buffer exactly, under the same case rule as the prefix
        // check.
        boolean isCase = isCaseSensitiveInput(key);
        if (abbrevGroups != null) {
            for (int i = 0; i < abbrevGroups.getSize(); i++) {
                String abbrev = abbrevGroups.getAbbrevName(i);
                if ((isCase && abbrev.equals(key)) ||
                    (!isCase && abbrev.toLowerCase().equals(key))) {
                    // The flag is set before the molecule loads. A load failure prints the stack
                    // trace and still returns true, which stops the remaining checks and leaves no
                    // sketch mode.
                    isAbbrevGroup = true;
                    Molecule mol;
                    try {
                        mol = abbrevGroups.getMolecule(i);
                    } catch (MRecordParseException ex) {
                        ex.printStackTrace();
                        return true;
                    } catch (MolFormatException ex) {
                        ex.printStackTrace();
                        return true;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return true;
                    }
                    setSketchMode(molEditor.createSM(mol, false, null));
                    return true;
                }
            }
        }
        return false;
    }

    private boolean tryMyTemplate() {
        String key = this.keysString;
        if (key.length() < 1) {
            return false;
        }
        // Runs last in add, so a template only wins when no earlier rule took the same text.
        boolean isCase = isCaseSensitiveInput(key);
        if (myTemplateNamesLC != null) {
            for (int i = 0; i < myTemplateNames.length; i++) {
                String name = myTemplateNames[i];
                if ((isCase && name.equals(key)) ||
                    (!isCase && myTemplateNamesLC[i].equals(key))) {
                    setSketchMode(molEditor.createSM(myTemplates[i], false, null));
                    return true;
                }
            }
        }
        return false;
    }

    //------------------------------------------------------

    private ActionListener createClearAction() {
        // javax.swing.Timer runs this listener on the Swing event thread, and it clears the buffer
        // when the timeout expires.
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        };
    }

    private void stopTimer() {
        timer.stop();
    }

    private void restartTimer() {
        // Restarting resets the full five-second countdown on every key.
        timer.restart();
    }

    // Returns if the String "s" contains at least one uppercase letter.
    private static boolean isCaseSensitiveInput(String s) {
        // Only ASCII A to Z count, so other letters never switch matching to case-sensitive mode.
        boolean isCase = false;
        for (int i = 0; i < s.length() && !isCase; i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                isCase = true;
            }
        }
        return isCase;
    }

    private static int getNonnegativeInteger(String s) {
        // An empty suffix yields 0, and "0" alone yields 0. A leading zero as in "05", a sign, or
        // a non-digit first character yields -1.
        if (s.length() == 0) {
            return 0;
        }
        char c = s.charAt(0);
        if (s.equals("0")) {
            return 0;
        }
        if (c < '1' || c > '9') {
            return -1;
        }

        for (int i = 1; i < s.length(); i++) {
            if (c < '0' || c > '9') {
                return -1;
            }
        }
        // n stays -1 when parseInt throws, which happens for stray characters after the first
        // digit, such as "1x", and for values above Integer.MAX_VALUE.
        int n = -1;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
        return n; //integer overflow protection
    }

}
