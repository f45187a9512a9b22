/*
 * Paste command that calls the listener's doPaste, bound to the command key with V and to
 * Shift+Insert.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class PasteAction extends MAction {
    private BasicActions.CCCPListener listener;

    public PasteAction(ResourceBundle rb, BasicActions.CCCPListener l) {
        // The label is read from the "paste" key; a missing key makes ResourceBundle.getString
        // throw.
        super("paste", rb.getString("paste"), new KeyStroke[]{ SwingUtil.getCommandKeyStroke(KeyEvent.VK_V),
                                         KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK) });
        listener = l;
    }
    
    protected void doAction(ActionEvent ev) {
        // The listener must be non-null; it performs the actual paste.
        listener.doPaste();
    }

}
