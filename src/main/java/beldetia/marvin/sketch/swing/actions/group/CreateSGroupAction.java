/*
 * Creates a group with type code 10. When the editor has a selection, the group is made directly.
 * Otherwise it enters a GroupSelectSM with the same code.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.GroupSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CreateSGroupAction extends AbstractSketchModeAction implements PopupActionProvider {

    public CreateSGroupAction() {
    }

    public CreateSGroupAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent ev) {
        if (getEditor().hasSelection()) {
            getPanel().doCreateGroup(10);
        } else {
            super.actionPerformed(ev);
        }
    }

    protected SketchMode createSketchMode() {
        return new GroupSelectSM(getEditor(), 10);
    }

    /**
     * Builds a new Stub on every popup request. Its enabled state is a snapshot of whether a
     * selection exists at that moment.
     */
    public Action createLocalInstance(Context context) {
        Action a = new Stub();
        a.setEnabled(getEditor().hasSelection());
        return a;
    }

    private class Stub extends AbstractAction {
        public void actionPerformed(ActionEvent ev) {
            // Forwards to the outer action, so popup and menu use the same selection-or-mode
            // choice.
            CreateSGroupAction.this.actionPerformed(ev);
        }

    }
}
