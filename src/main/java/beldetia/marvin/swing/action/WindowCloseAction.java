/*
 * Close command bound to the command key with W; it hides the window, then notifies a window
 * listener.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

public class WindowCloseAction extends MAction {

    private Window window;
    private WindowListener listener;

    
    public WindowCloseAction(ResourceBundle rb, Window window, WindowListener listener) {
        super("close", rb.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        this.window = window;
        this.listener = listener;
    }

    
    /**
     * The window is hidden before the listener runs; either step is skipped when its field is
     * null.
     */
    protected void doAction(ActionEvent ev) {
        if (window != null) {
            window.setVisible(false);
        }
        if (listener != null) {
            // The event is built by hand and its source is the current window, which may be null.
            WindowEvent we = new WindowEvent(window, 0);
            listener.windowClosing(we);
        }
    }

    
    /**
     * Lets the window be set or swapped after construction, for example when the action is created
     * before its window.
     */
    public void setWindow(Window window) {
        this.window = window;
    }
}
