package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/**
 * Listens to the changes of a sketch panel (sketch mode, pages, templates,
 * abbreviated groups, transformation mode).
 */
public interface SketchChangeListener extends EventListener {

    /**
     * Called when the state of the sketch panel changed.
     *
     * @param e the event, its type tells what changed
     */
    void stateChanged(SketchChangeEvent e);
}
