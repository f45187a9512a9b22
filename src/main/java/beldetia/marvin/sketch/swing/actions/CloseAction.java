/*
 * Recomputes enablement in propertyChanged, for the winmode and closeEnabled properties given to
 * the base class. The action is enabled only with a panel that allows closing and is either in
 * window mode or has no applet.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

public class CloseAction extends AbstractPropertyAction {

    private static final String[] PROPERTIES = new String[]{"winmode", "closeEnabled"};


    public CloseAction() {
        super(PROPERTIES);
    }

    protected void propertyChanged() {
        update();
    }
    
    private void update() {
        setEnabled(getPanel() != null && getPanel().isCloseEnabled() && (getPanel().getWinmode() || getPanel().getApplet() == null));
    }


    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            getPanel().doClose();
        }
    }
}
