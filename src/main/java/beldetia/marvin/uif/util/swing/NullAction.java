package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that does nothing when performed. It stands in where an action is needed but none is
 * available, e.g. for an action class that could not be loaded.
 */
public class NullAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public NullAction() {
        super();
    }

    public NullAction(String name) {
        super(name);
    }

    public NullAction(String name, boolean enabled) {
        super(name);
        setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e) {
        // intentionally empty
    }
}
