package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "goToPage" of a multipage document; it calls the listener.
 */
public class GoToPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "goToPage" key
     * @param listener the listener
     */
    public GoToPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("goToPage", rb.getString("goToPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doGoToPage();
    }
}
