package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "previousPage" of a multipage document; it calls the listener.
 */
public class PreviousPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "previousPage" key
     * @param listener the listener
     */
    public PreviousPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("previousPage", rb.getString("previousPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doPreviousPage();
    }
}
