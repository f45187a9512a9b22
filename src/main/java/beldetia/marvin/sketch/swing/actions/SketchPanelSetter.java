package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.module.Configurer;

/**
 * Gives the sketch panel to the actions of the GUI module that work on one.
 */
public class SketchPanelSetter implements Configurer {

    private final SketchPanel panel;

    public SketchPanelSetter(SketchPanel panel) {
        this.panel = panel;
    }

    public void configure(Object object) {
        if (object instanceof SketchPanelAware) {
            ((SketchPanelAware) object).setSketchPanel(panel);
        }
    }
}
