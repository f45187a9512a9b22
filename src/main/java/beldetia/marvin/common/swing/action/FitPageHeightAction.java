package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Page command "fitPageHeight" of a multipage document; it calls the listener.
 */
public class FitPageHeightAction extends MAction {
    private static final long serialVersionUID = 1L;

    private final PagesActions.Listener listener;

    /**
     * @param rb       the resources, the name is the "fitPageHeight" key
     * @param listener the listener
     */
    public FitPageHeightAction(ResourceBundle rb, PagesActions.Listener listener) {
        super("fitPageHeight", rb.getString("fitPageHeight"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ev) {
        listener.doFitPageHeight();
    }
}
