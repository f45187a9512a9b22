/*
 * Base for a group of radio actions, each tied to one integer chirality support value. Activating
 * one writes its value to the panel. Each member marks itself selected when the panel's current
 * value equals its own.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractChiralitySupportAction extends AbstractPropertyAction {

    private int value;

    public AbstractChiralitySupportAction(SketchPanel panel, int value) {
        super(panel, "chiralitySupport");
        init(value);
        propertyChanged();
    }

    public AbstractChiralitySupportAction(int value) {
        super("chiralitySupport");
        init(value);
    }

    private void init(int value) {
        this.value = value;
        AbstractExtendedAction.setRadio(this, true);
    }

    protected void propertyChanged() {
        // The test is an exact integer match, so in a group with distinct values at most one
        // member is marked.
        AbstractExtendedAction.setSelected(this, getPanel().getChiralitySupport() == value);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setChiralitySupport(value);
    }

}
