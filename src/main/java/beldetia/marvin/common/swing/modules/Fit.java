package beldetia.marvin.common.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

/**
 * Zoom to Fit of the sketcher: scales the drawing so that it fills the canvas, and recentres it.
 */
public class Fit implements CallbackIface {

    private SketchPanel sketchPanel;

    public Object callback(String action, Object data) {
        if (action.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)data;
        } else if (action.equals("show")) {
            // autoScale clears the scroll position, so setScrollbars centres the fitted drawing.
            sketchPanel.autoScale();
            sketchPanel.setScrollbars();
            sketchPanel.getCanvas().repaint();
        }
        return null;
    }
}
