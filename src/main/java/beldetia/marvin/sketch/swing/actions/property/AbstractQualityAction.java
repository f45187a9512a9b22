/*
 * Base for radio actions, each bound to one integer display quality. Activating one sets that
 * quality on the panel. Each action is marked selected when the panel's quality equals its value.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractQualityAction extends AbstractPropertyAction {

    private int quality;

    public AbstractQualityAction(int quality) {
        super("dispQuality");
        init(quality);
    }

    public AbstractQualityAction(SketchPanel panel, int quality) {
        super(panel, "dispQuality");
        init(quality);
        // Syncs the mark once a panel exists; the no-argument constructor has none to read.
        propertyChanged();
    }

    private void init(int quality) {
        AbstractExtendedAction.setRadio(this, true);
        this.quality = quality;
    }

    protected void propertyChanged() {
        AbstractExtendedAction.setSelected(this, getPanel().getDispQuality() == quality);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setDispQuality(quality);
    }

}
