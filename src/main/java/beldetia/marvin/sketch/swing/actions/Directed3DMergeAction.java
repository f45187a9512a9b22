/*
 * Enablement copies the editor's isDirectedMergeEnabled. It is refreshed on sketch change events
 * of type 0, and once from the panel constructor through stateChanged(). Firing checks enablement
 * again, so a trigger that arrives after the action was disabled does nothing.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action which performs a directed 3D merge. If it is not enabled for the current
 * selection, then it returns null from {@link #createLocalInstance(Context)}.
 * @see SketchPanel#doDirected3DMerge()
 */
public class Directed3DMergeAction extends AbstractContextAction implements PopupActionProvider {

    private static final long serialVersionUID = 6939207630637026352L;

    public Directed3DMergeAction() {
    }

    public Directed3DMergeAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    public void actionPerformed(ActionEvent e) {

        if (!isEnabled()) {
            return;
        }

        getPanel().doDirected3DMerge();
    }

    private void update() {
        setEnabled(getEditor().isDirectedMergeEnabled());
    }

    public void stateChanged(SketchChangeEvent e) {

        // Events of any other type leave enablement unchanged.
        if (e.getType() == 0) {
            update();
        }
    }

    public Action createLocalInstance(Context context) {
        if (isEnabled()) {
            // Returns this same instance, not a new one, so the popup entry shares this action's
            // enabled state.
            return this;
        } else {
            return null;
        }
    }

}
