/*
 * Horizontal flip, enabled only when the editor holds a non-null, non-empty molecule and
 * canTransformStructure allows it. Enablement is refreshed on type 0 sketch events and once from
 * the panel constructor through stateChanged().
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for the horizontal flipping command.
 *
 */
public class FlipHorizontallyAction extends AbstractContextAction implements PopupActionProvider {

    private static final long serialVersionUID = 8694516021054686451L;

    public FlipHorizontallyAction() {
    }

    public FlipHorizontallyAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }


    private void update() {
        setEnabled(getEditor().getMol() != null
                && !getEditor().getMol().isEmpty()
                && getEditor().canTransformStructure());
    }

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            update();
        }
    }

    public void actionPerformed(ActionEvent e) {

        // Checks enablement again on firing, so a trigger left over from before the action was
        // disabled does nothing.
        if (!isEnabled()) {
            return;
        }

        getPanel().doHflip();
    }

    /**
     * Returns this same instance for any non-null, non-empty molecule without consulting
     * canTransformStructure; the isEnabled check in actionPerformed still decides whether the flip
     * runs.
     */
    public Action createLocalInstance(Context context) {
        return (getEditor().getMol() != null && !getEditor().getMol().isEmpty()) ? this : null;
    }
}
