package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "fitPage" of a multipage document; it calls the listener.
 */
public class FitPageAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "fitPage" key
     * @param listener the listener
     */
    public FitPageAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("fitPage", rb.getString("fitPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doFitPage();
    }
}
