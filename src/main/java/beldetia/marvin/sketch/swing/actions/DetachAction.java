/*
 * Non-radio toggle for the panel's detached state. propertyChanged copies isDetached into the
 * selected flag, and firing asks for the opposite mode. Enablement is computed on every isEnabled
 * call instead of being stored: it is true only with a panel that has an applet, and only then
 * does the menu offer this action.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DetachAction extends AbstractPropertyAction implements DynamicMenuProvider {

    private static final Action[] EMPTY = new Action[]{};

    public DetachAction() {
        super("detachMode");
        AbstractExtendedAction.setRadio(this, false);
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().isDetached());
    }

    public boolean isEnabled() {
        return getPanel() != null && getPanel().getApplet() != null;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doSetDetachMode(!getPanel().isDetached());
    }


    public Action[] getMenuItems() {
        return isEnabled() ? new Action[]{this} : EMPTY;
    }
}
