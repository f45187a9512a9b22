/*
 * Supplies a lasso selection mode, built on the editor of the action's panel, to the sketch mode
 * action it extends, and adds no state of its own.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.LassoSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Switches the sketcher to lasso selection.
 */
public class LassoSelectModeAction extends AbstractSketchModeAction {

    private static final long serialVersionUID = 1L;

    public LassoSelectModeAction() {
    }

    public LassoSelectModeAction(SketchPanel panel) {
        super(panel);
    }

    protected SketchMode createSketchMode() {
        return new LassoSelectSM(getEditor());
    }
}
