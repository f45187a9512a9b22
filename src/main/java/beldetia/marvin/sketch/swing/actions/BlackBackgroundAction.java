/*
 * Sets the attached panel's background to black through doBg(Color.BLACK); a default-constructed
 * instance stays disabled until a panel is given.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class BlackBackgroundAction extends AbstractSketchAction {

    public BlackBackgroundAction() {
    }


    public BlackBackgroundAction(SketchPanel sketchPanel) {
        super(sketchPanel);
    }


    public void actionPerformed(ActionEvent e) {
        getPanel().doBg(Color.BLACK);
    }
}
