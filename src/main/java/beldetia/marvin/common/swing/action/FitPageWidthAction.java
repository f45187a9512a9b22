package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "fitPageWidth" of a multipage document; it calls the listener.
 */
public class FitPageWidthAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "fitPageWidth" key
     * @param listener the listener
     */
    public FitPageWidthAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("fitPageWidth", rb.getString("fitPageWidth"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doFitPageWidth();
    }
}
