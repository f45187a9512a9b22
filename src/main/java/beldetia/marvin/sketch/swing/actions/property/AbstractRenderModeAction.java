/*
 * Base for radio actions, each bound to one rendering style name. The name is turned into its
 * position in the display options' style list. Both the selection check and applying the style
 * work with that index.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractRenderModeAction extends AbstractPropertyAction {

    private static final String RENDERING = "rendering";

    private int mode;

    public AbstractRenderModeAction(SketchPanel panel, String mode) {
        super(panel, RENDERING);
        init(mode);
        propertyChanged();
    }

    public AbstractRenderModeAction(String mode) {
        super(RENDERING);
        init(mode);
    }

    private void init(String mode) {
        this.mode = findMode(mode);
        AbstractExtendedAction.setRadio(this, true);
    }

    private static int findMode(String mode) {
        // The first matching position is returned; an unknown name maps to -1 instead of throwing.
        for (int i = 0; i < DispOptConsts.RENDERING_STYLES.length; i++) {
            if (DispOptConsts.RENDERING_STYLES[i].equals(mode)) {
                return i;
            }
        }
        return -1;
    }

    protected void propertyChanged() {
        // A mode of -1 is never marked selected, even when the panel's rendering also resolves to
        // -1.
        AbstractExtendedAction.setSelected(this, mode != -1 && findMode(getPanel().getRendering()) == mode);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doSetRendering(mode);
    }

}
