/*
 * Select-all command bound to the command key with A; it calls the listener's doSelectAll.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

public class SelectAllAction extends MAction {
    private BasicActions.SelectAllListener listener;

    public SelectAllAction(ResourceBundle rb, BasicActions.SelectAllListener l) {
        // A single keystroke is passed here, not an array as in the clipboard actions.
        super("selectAll", rb.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        listener = l;
    }
    
    protected void doAction(ActionEvent ev) {
        // Requires a non-null listener.
        listener.doSelectAll();
    }

}
