/*
 * Page action that calls the panel's doFitPage; a panel must be attached when it is fired.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public final class FitPageAction extends AbstractPageAction {


    public FitPageAction() {

    }


    public FitPageAction(SketchPanel panel) {
        super(panel);
    }


    public void actionPerformed(ActionEvent e) {
        getPanel().doFitPage();
    }

}
