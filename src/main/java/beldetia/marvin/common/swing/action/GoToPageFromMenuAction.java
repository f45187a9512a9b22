package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "goToPageFromMenu" of a multipage document; it calls the listener.
 */
public class GoToPageFromMenuAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "goToPageFromMenu" key
     * @param listener the listener
     */
    public GoToPageFromMenuAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("goToPageFromMenu", rb.getString("goToPageFromMenu"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doGoToPageFromMenu();
    }
}
