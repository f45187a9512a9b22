package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A MenuItem that follows an action; {@link #removeFromAction()} detaches it.
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * @param a the action
     */
    public ActionMenuItem(Action a) {
        super(a);
    }

    public void removeFromAction() {
        setAction(null);
    }
}
