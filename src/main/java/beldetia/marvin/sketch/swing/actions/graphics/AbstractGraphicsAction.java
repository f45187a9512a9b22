/*
 * Base for actions that switch the editor into a sketch mode loaded by name. createSketchMode asks
 * the editor to load the mode named at construction for this panel. getObjectSM casts that mode to
 * MObjectSM, so subclasses must name an object mode.
 */
package beldetia.marvin.sketch.swing.actions.graphics;

import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;

public class AbstractGraphicsAction extends AbstractSketchModeAction {
    private String smName;

    public AbstractGraphicsAction(String smName) {
        this.smName = smName;
    }
    
    public AbstractGraphicsAction(SketchPanel panel, String smName) {
        super(panel);
        this.smName = smName;
    }

    protected SketchMode createSketchMode() {
        return getEditor().loadSM(smName, getPanel());
    }
    
    protected MObjectSM getObjectSM() {
        return (MObjectSM)getSketchMode();
    }
    
    /**
     * Compares classes rather than instances, so any active editor mode of the same class counts
     * as selected. This action's own mode must already be initialized.
     */
    protected boolean isModeSelected() {
        return getEditor().getSketchMode() != null 
                && isModeInitialized() 
                && getSketchMode().getClass() == getEditor().getSketchMode().getClass();
    }


}
