package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * An action (or other object) which works on a sketch panel set after its
 * creation.
 */
public interface SketchPanelAware {

    /**
     * Sets the sketch panel the object works on.
     */
    void setSketchPanel(SketchPanel panel);
}
