package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "nextPage" of a multipage document; it calls the listener.
 */
public class NextPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "nextPage" key
     * @param listener the listener
     */
    public NextPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("nextPage", rb.getString("nextPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doNextPage();
    }
}
