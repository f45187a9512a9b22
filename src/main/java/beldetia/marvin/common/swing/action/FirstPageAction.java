package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "firstPage" of a multipage document; it calls the listener.
 */
public class FirstPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "firstPage" key
     * @param listener the listener
     */
    public FirstPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("firstPage", rb.getString("firstPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doFirstPage();
    }
}
