/*
 * Creates a group with type code 19. If the selection document's main molecule graph is non-empty,
 * the group is made from it directly. Otherwise the base action enters a GroupSelectSM with the
 * same code, so the user picks the atoms first.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.GroupSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

import java.awt.event.ActionEvent;

public class CreateRepeatingGroupAction extends AbstractSketchModeAction {
    public CreateRepeatingGroupAction() {
    }

    public CreateRepeatingGroupAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent ev) {
        if (! getPanel().getEditor().getSelectionDocument().getMainMoleculeGraph().isEmpty()) {
            getPanel().doCreateGroup(19);
        } else {
            super.actionPerformed(ev);
        }
    }

    protected SketchMode createSketchMode() {
        return new GroupSelectSM(getEditor(), 19);
    }
}
