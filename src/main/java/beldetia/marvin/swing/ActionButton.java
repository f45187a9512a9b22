package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A Button that follows an action; {@link #removeFromAction()} detaches it.
 */
public class ActionButton extends JButton implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * @param a the action
     */
    public ActionButton(Action a) {
        super(a);
    }

    public void removeFromAction() {
        setAction(null);
    }
}
