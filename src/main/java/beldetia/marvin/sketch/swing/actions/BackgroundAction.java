/*
 * Forwards to the panel's doChoosebg when fired, and needs a panel to be attached, which the
 * inherited enablement also requires.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class BackgroundAction extends AbstractSketchAction {

    public BackgroundAction() {
    }


    public BackgroundAction(SketchPanel sketchPanel) {
        super(sketchPanel);
    }


    public void actionPerformed(ActionEvent e) {
        getPanel().doChoosebg();
    }
}
