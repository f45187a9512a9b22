/*
 * Routes keystrokes on the sketch canvas either to the keyboard input buffer, which builds
 * structures from typed text, or to the text box that has focus. initKeyMap installs a
 * SketchInputMap as the canvas's focused input map and registers every named action in the canvas
 * action map. SketchInputMap.get picks the text box binding first while a box has focus, and falls
 * back to the shared "keytype" action for printable characters. The consumed flag links the two
 * event kinds: shortcut actions set it so that the keyTyped event following the same keystroke is
 * dropped once. Cursor and typing actions then call updateTextBoxEditor and handleKeyType to push
 * the new buffer state into the text box and the sketch.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.AbstractSelectSM;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * For connecting the SketchCanvas with the KeyboardInput
 */
public class SketchKeyBindings
{
    SketchCanvas sketchCanvas;
    SketchPanel sketchPanel;
    KeyboardInput keyboardInput;
    MObjectEditor textBoxEditor;
    TextEditor textEditor;
    /**
     * Set to true by copy, paste, cut, select-all, delete and page actions. The "keytype" action
     * swallows exactly one typed event while it is true and then clears it.
     */
    boolean consumed = false;
    InputMap boxInputMap; // for the key bindings when a textbox is focused
    
    
    /**
     * The canvas is taken from the panel before initKeyMap runs, because initKeyMap replaces that
     * canvas's input map and fills its action map.
     */
    public SketchKeyBindings(SketchPanel panel, 
                             KeyboardInput keyInput, 
                             MObjectEditor textBoxEd) {
        sketchPanel = panel;
        sketchCanvas = panel.getCanvas();
        keyboardInput = keyInput;
        setTextBoxEditor(textBoxEd);
        
        initKeyMap();
    }
    
    
    /**
     * textEditor changes only when ed is a TextEditor; for any other editor it keeps its previous
     * value. The bold and italic actions read textEditor when they run, not when they are
     * registered.
     */
    public void setTextBoxEditor(MObjectEditor ed) {
        textBoxEditor = ed;
        if (ed instanceof TextEditor) {
            textEditor = (TextEditor)ed;
        }
    }
    
    
    /**
     * Creates the key bindings for being used when a textbox is focused 
     */
    void initTextBoxKeyMap() {
        // The map has no parent, so a stroke not listed here returns null and SketchInputMap falls
        // back to the canvas bindings.
        boxInputMap = new InputMap();
            
        // editing
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), "textboxcopy");
        // Ctrl+Insert and Shift+Insert are second keystrokes for copy and paste and share the same
        // action names.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_DOWN_MASK), "textboxcopy");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "textboxpaste");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK), "textboxpaste");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK), "textboxcut");
    
        // cursor move
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_DOWN_MASK), "shifthome");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK), "controlhome");
        // The two masks are separate bits, so adding them gives the same value as OR-ing them.
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "controlshifthome");
        
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_DOWN_MASK), "shiftend");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK), "controlend");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK), "controlshiftend");
        
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK), "shiftup");
        
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_DOWN_MASK), "shiftdown");
        
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_DOWN_MASK), "shiftright");
        
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_DOWN_MASK), "shiftleft");
        
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK), "boldfont");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK), "italicfont");
        boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK), "selectall");
        
        sketchCanvas.getActionMap().put("textboxcopy", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The clipboard is written only when insertChar(true) returns true. consumed is
                // set either way, so the typed control character that Ctrl+C also produces is
                // ignored.
                if (keyboardInput.insertChar(true)) {
                    // copy the selected part
                    copyInTextBox();
                    
                    keyboardInput.clear();
                }
                consumed(true);
            }
        });
        
        sketchCanvas.getActionMap().put("textboxpaste", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Recording history is switched off during the paste and restored to its earlier
                // value in finally, even if the paste throws. historize() is then called
                // explicitly, and the scrollbars and canvas are refreshed.
                boolean old = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    pasteInTextBox(sketchPanel.getEditor().getFocusedMTextBox());
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(old);
                    sketchPanel.getEditor().historize();
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        
        sketchCanvas.getActionMap().put("textboxcut", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean old = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // If deleteChar(true) succeeds, the removed text left in the temporary
                    // clipboard goes to the system clipboard and the buffer is cleared. Otherwise
                    // a DEL character is fed into the keyboard input instead.
                    if (keyboardInput.deleteChar(true)) {
                        copyInTextBox();
                        keyboardInput.clear();
                    } else {
                        keyboardInput.add('\u007f', sketchPanel);
                    }
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(old);
                    sketchPanel.getEditor().historize();
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        
        sketchCanvas.getActionMap().put("selectall", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Jumps to the start without selecting, then extends the selection to the end, so
                // the whole text ends up selected.
                keyboardInput.cursorHome(false);
                keyboardInput.cursorEnd(true);
                updateTextBoxEditor();
                handleKeyType();
                
                consumed(true);
            }
        });
        
        sketchCanvas.getActionMap().put("home", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The boolean argument of each cursor call is true only in the Shift variants,
                // where the selection is extended instead of collapsed. Home and End act on the
                // current row; the Ctrl variants act on the whole text.
                keyboardInput.cursorToRowStart(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("shifthome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorToRowStart(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
            
        sketchCanvas.getActionMap().put("controlhome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorHome(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("controlshifthome", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorHome(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("end", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // When cursorToRowEnd reports false, End asks the keyboard input to complete the
                // typed text instead. The same fallback is used by the other three End variants.
                if (!keyboardInput.cursorToRowEnd(false)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("shiftend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorToRowEnd(true)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("controlend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorEnd(false)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("controlshiftend", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!keyboardInput.cursorEnd(true)) {
                    keyboardInput.complete();
                }
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("up", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorUp(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("shiftup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorUp(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("down", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorDown(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("shiftdown", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorDown(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("right", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorRight(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("shiftright", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorRight(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("left", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorLeft(false);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("shiftleft", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                keyboardInput.cursorLeft(true);
                updateTextBoxEditor();
                handleKeyType();
            }
        });
        
        sketchCanvas.getActionMap().put("boldfont", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Toggles the current bold state and repaints. handleKeyType is not called because
                // the buffer text is unchanged. Italic below works the same way.
                textEditor.setBoldFont(!textEditor.isBoldFont());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });
        
        sketchCanvas.getActionMap().put("italicfont", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                textEditor.setItalicFont(!textEditor.isItalicFont());
                updateTextBoxEditor();
                sketchCanvas.repaint();
            }
        });
    }
    
    
    void initKeyMap() {
        // WHEN_FOCUSED means these bindings fire only while the canvas itself holds keyboard
        // focus.
        int cond = JComponent.WHEN_FOCUSED;
        
        // boxInputMap must exist before SketchInputMap is installed, because its get method reads
        // boxInputMap on every lookup.
        initTextBoxKeyMap();
        
        SketchInputMap sketchPanelInputMap = new SketchInputMap();
        InputMap oldinputmap = sketchCanvas.getInputMap(cond);
        // The old map becomes the parent, so strokes bound neither here nor in boxInputMap still
        // reach the canvas's earlier bindings through super.get.
        sketchPanelInputMap.setParent(oldinputmap);
        
        // delete and backspace keys are typed in the way as they do not 
        // appear in the "keyTyped(KeyEvent)" event
        
        sketchCanvas.setFocusable(true);
        // Without this, Tab would move focus away and never reach the "texttab" binding.
        sketchCanvas.setFocusTraversalKeysEnabled(false);
        sketchCanvas.setInputMap(cond, sketchPanelInputMap);
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "texttab");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK), "shiftdelete");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageup");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pagedown");
        // Shift pressed (reported with the shift mask) and Shift released (no modifiers,
        // onKeyRelease true) both run "shiftmodifier", so the editor sees the change in both
        // directions.
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, false), "shiftmodifier");
        sketchPanelInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true), "shiftmodifier");
        sketchCanvas.getActionMap().put("shiftmodifier", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int eMod = e.getModifiers();
                int edMod = sketchPanel.getEditor().getModifiers();
                // Binary 1011 keeps the shift (1), ctrl (2) and alt (8) bits of the legacy event
                // modifier masks and leaves out meta (4).
                int MOD_MASK = 11;
                
                // The action runs only when these bits differ between the event and the editor's
                // stored modifiers. For example, if the editor holds 0 and Shift is pressed, the
                // event carries 1, which differs. On release the event carries 0 while the editor
                // still holds 1, which again differs.
                if ((edMod & MOD_MASK) != (eMod & MOD_MASK)) {
                    /*
                     * determine sketchMode
                     */
                    SketchMode sm = sketchPanel.getEditor().getSketchMode();
                    if (sm instanceof MoleculeSM || 
                        sm instanceof AtomSM || 
                        sm instanceof BondSM || 
                        sm instanceof AbstractSelectSM)
                    {
                        // In molecule, atom, bond and selection modes, the full event modifiers
                        // are passed to command. In every other mode only the masked bits are
                        // passed. A non-zero result triggers a panel repaint.
                        if (sketchPanel.getEditor().command(8, eMod)!=0)
                            sketchPanel.repaint();
                    } else {
                        /*
                         * Apply only shift/ctrl/alt
                         */
                        if (sketchPanel.getEditor().command(8, eMod & MOD_MASK)!=0)
                            sketchPanel.repaint();
                    }
                }
        }});
        sketchCanvas.getActionMap().put("delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean old = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // Plain Delete passes false and Shift+Delete passes true. Both wrap the work
                    // in the same history and repaint sequence used by paste.
                    handleDelete(false);
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(old);
                    sketchPanel.getEditor().historize();
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        sketchCanvas.getActionMap().put("shiftdelete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean old = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    handleDelete(true);
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(old);
                    sketchPanel.getEditor().historize();
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                    consumed(true);
                }
            }
        });
        sketchCanvas.getActionMap().put("texttab", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Tab is fed into the buffer as a character, because the typed-key path drops
                // control characters.
                keyboardInput.add('\t', sketchPanel);
                handleKeyType();
            }
        });
        sketchCanvas.getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Resets the canvas, empties the typed buffer and releases the pressed tool
                // button.
                sketchCanvas.reset();
                keyboardInput.clear();
                sketchPanel.pressButton(false);
            }
        });
        sketchCanvas.getActionMap().put("enter", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean old = sketchPanel.getEditor().setHistorizeEnabled(false);
                try {
                    // When enter() returns false, the buffer is either completed and applied, if
                    // completion is possible, or discarded. When it returns true, the result is
                    // applied through handleKeyType. Enter does not set consumed, because the
                    // typed newline (code 10) never maps to "keytype".
                    if (!keyboardInput.enter()) {
                        if (keyboardInput.isUnfinishedButCompletionPossible()) {
                            keyboardInput.complete();
                            handleKeyType();
                        } else {
                            // clear the text buffer
                            keyboardInput.clear();
                            sketchCanvas.repaintKeyinString();
                        }
                    } else {
                        handleKeyType();
                    }
                } finally {
                    sketchPanel.getEditor().setHistorizeEnabled(old);
                    sketchPanel.getEditor().historize();
                    sketchPanel.setScrollbars(true);
                    sketchCanvas.repaint();
                }
            }
        });
        sketchCanvas.getActionMap().put("pageup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // consumed is set so that any typed event produced by the same keystroke is
                // skipped.
                sketchPanel.pageUp();
                consumed(true);
            }
        });
        sketchCanvas.getActionMap().put("pagedown", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                sketchPanel.pageDown();
                consumed(true);
            }
        });
        
        /*
         * ActionMap entry for the keyTyped events. 
         * SketchInputMap returns this action only if
         * no other entry is found for the KeyStroke.
         */
        sketchCanvas.getActionMap().put("keytype", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A set flag drops this one event and is reset, so only the keystroke right after
                // a shortcut is lost.
                if (consumed) {
                    consumed(false);
                } else {
                    String eout = e.getActionCommand();
                    int mod = e.getModifiers();
                    // Only the first character of the action command is used. The modifier test
                    // passes only when neither Alt nor Ctrl is held. With neither, 0 == 0. With
                    // Alt only, 8 != 0. With Ctrl only, 0 != 2. With both, 8 != 2. Shift is
                    // ignored.
                    if (eout != null && eout.length() > 0 &&
                            (mod & KeyEvent.ALT_MASK) == (mod & KeyEvent.CTRL_MASK)) {
                        keyboardInput.add(eout.charAt(0), sketchPanel);
                        handleKeyType();
                    }
                }
            }
        });
    }
    
    
    // do not process the next keyTyped event (if we check the consumed state
    // in this event then we cannot detect that a key has been pressed twice 
    // or more -- so this seems right) 
    private void consumed(boolean seekLater) {
        consumed = seekLater;
    }
    
     
    /**
     * Handles the delete/backspace events
     */
    private void handleDelete(boolean preceding) {
        // With preceding true (Shift+Delete), a successful deletion also puts the temporary
        // clipboard contents on the system clipboard. Nothing happens when deleteChar(true) fails.
        if (preceding) {
            if (keyboardInput.deleteChar(true)) {
                updateTextBoxEditor();
                copyInTextBox();
                sketchCanvas.repaint();
            }
        } else {
            // When deleteChar(false) fails, a DEL character is typed into the buffer and handled
            // like any other key. The early return skips the repaint below because handleKeyType
            // decides what to repaint.
            if (keyboardInput.deleteChar(false)) {
                updateTextBoxEditor();
            } else {
                keyboardInput.add('\u007f', sketchPanel);
                updateTextBoxEditor();
                handleKeyType();
                return;
            }
            sketchCanvas.repaint();
        }
    }
    
    
    /**
     * Applies the buffer's result as if the mouse had just moved to the current pointer position.
     * If the buffer resolved to a sketch mode, that mode is moved there and its button pressed. If
     * it resolved to a template number above zero, nothing happens here. Otherwise only the canvas
     * and the key-in string are repainted.
     */
    private void handleKeyType() {
        // act like the mouse was moved to the current pointer position
        DPoint3 lastMousePos = sketchCanvas.getPointerPos();
        SketchMode sketchMode = keyboardInput.getSketchMode();
        int templateNum = keyboardInput.getTemplateNumber();
        if (sketchMode != null) {
            // finish this structure
            Molecule mol = sketchMode.getMol();
            // A mode without a molecule always proceeds. A mode with a molecule proceeds only if
            // the editor allows that molecule.
            if (mol == null || sketchPanel.getEditor().isAllowed(mol)) {
                sketchMode.moveTo(lastMousePos);
                
                sketchPanel.pressButton(sketchMode, false);
            }
            
        } else if (templateNum > 0) {
            // do nothing
                        
        } else {
            sketchCanvas.repaint();
            sketchCanvas.repaintKeyinString();
        }
    }
    
    
    private void updateTextBoxEditor () {
        // apply the changed keyboardinput on the focused textbox
        MolEditor ed = sketchCanvas.getEditor();
        // The text box editor is updated only when one is set and the editor reports a focused
        // text box.
        if (textBoxEditor != null && ed.getFocusedMTextBox() != null) {
            textBoxEditor.update();
        }
    }
    
    
    private boolean copyInTextBox() {
        // Returns false and leaves the system clipboard untouched when the temporary clipboard
        // holds nothing.
        String str = keyboardInput.getTemporaryTextClipboardContents();
        if (str!=null) {    
            ClipboardHandler.putStringToClipboard(str);
            return true;
        }
        return false;
    }
    
    
    private boolean pasteInTextBox(MTextBox textbox) {
        if (textbox!=null) {
            // With no focused text box, nothing happens. With a box but no string on the
            // clipboard, the canvas is reset and false is returned.
            String str = ClipboardHandler.getStringFromClipboard();
            if (str != null) {
                textbox.addString(str);
                return true;
            }
            else {
                sketchCanvas.reset();
            }
        }
        return false;
    }
    
    
    /**
     * InputMap having an edited key bindings for the getKeymap method. The parent of this map
     * will be the original parent of sketchCanvas.
     */
    private class SketchInputMap extends InputMap
    {
        /**
         * Overrided to be able to return with the textbox specific key event
         * if a textbox is focused. 
         */
        public Object get(KeyStroke keyStroke) 
        {
            // The parent lookup runs first, but a binding from boxInputMap replaces it while a
            // text box has focus. This is how the same keystroke, such as Home, acts differently
            // in and out of a box.
            Object bind = super.get(keyStroke);
            
            if (sketchPanel.getEditor().getFocusedMTextBox() != null) {
                Object boxbind = boxInputMap.get(keyStroke);
                if (boxbind != null) {
                    return boxbind;
                }
            }
            
            // return with the keyTyped action if there is no binding for an
            // ordinary key
            if (bind == null && keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                bind = "keytype";
            }
            // do not return with the "keytype" action if the keyChar is a
            // control character other than backspace
            if (bind != null && bind.equals("keytype") && 
                keyStroke.getKeyChar() != KeyEvent.VK_BACK_SPACE && 
                keyStroke.getKeyChar() < '\u001f') {
                bind = null;
            }
            return bind;
        }
    }
    
    
}
