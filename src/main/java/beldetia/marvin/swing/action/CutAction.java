/*
 * Cut command that calls the listener's doCut, bound to the command key with X and to
 * Shift+Delete.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class CutAction extends MAction {
    private BasicActions.CCCPListener listener;
    public CutAction(ResourceBundle rb, BasicActions.CCCPListener l) {
        // The "cut" bundle key supplies the label; both keystrokes go to MAction as alternatives.
        super("cut", rb.getString("cut"), new KeyStroke[]{ SwingUtil.getCommandKeyStroke(KeyEvent.VK_X),
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK) });
        listener = l;
    }

    protected void doAction(ActionEvent ev) {
        // The listener must be non-null; it performs the actual cut.
        listener.doCut();
    }

}
