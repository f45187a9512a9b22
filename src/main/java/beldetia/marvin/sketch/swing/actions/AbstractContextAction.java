package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action whose enabled state depends on the state of the sketch panel; it is
 * updated on the change events of the panel.
 */
public abstract class AbstractContextAction extends AbstractSketchAction implements SketchChangeListener {

    public AbstractContextAction() {
        super();
    }

    public AbstractContextAction(SketchPanel panel) {
        super(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
        }
    }

    public void setSketchPanel(SketchPanel panel) {
        SketchPanel old = getPanel();
        if (old != null) {
            old.removeSketchChangeListener(this);
        }
        super.setSketchPanel(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
            stateChanged();
        }
    }

    /**
     * Updates the state as on a global change of the panel.
     */
    protected void stateChanged() {
        if (getPanel() != null) {
            stateChanged(new SketchChangeEvent(getPanel()));
        }
    }
}
