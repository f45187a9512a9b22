/*
 * Copy command that calls the listener's doCopy, bound to the command key with C and to the
 * menu-shortcut modifier with Insert.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class CopyAction extends MAction {
    private BasicActions.CCCPListener listener;
    
    public CopyAction(ResourceBundle rb, BasicActions.CCCPListener l) {
        // The label comes from the bundle key "copy"; ResourceBundle.getString throws if the key
        // is missing.
        super("copy", rb.getString("copy"), new KeyStroke[]{ SwingUtil.getCommandKeyStroke(KeyEvent.VK_C),
                    KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())});
        listener = l;
    }

    
    protected void doAction(ActionEvent ev) {
        // The listener is used without a null check, so it must be supplied.
        listener.doCopy();
    }

}
