package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "lastPage" of a multipage document; it calls the listener.
 */
public class LastPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "lastPage" key
     * @param listener the listener
     */
    public LastPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("lastPage", rb.getString("lastPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doLastPage();
    }
}
