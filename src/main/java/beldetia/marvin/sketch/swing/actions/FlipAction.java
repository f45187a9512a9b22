/*
 * Flips the editor's selection through the panel's doGroupFlip. Enablement follows
 * canFlipSelection on type 0 sketch events, and firing checks canFlipSelection again, so the flip
 * runs only when the editor currently allows it.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;

import java.awt.event.ActionEvent;

public class FlipAction extends AbstractContextAction {

    private static final long serialVersionUID = 5045047323503320766L;

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            setEnabled(getEditor().canFlipSelection());
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (!getEditor().canFlipSelection()) {
            return;
        }
        getPanel().doGroupFlip();
    }
}
