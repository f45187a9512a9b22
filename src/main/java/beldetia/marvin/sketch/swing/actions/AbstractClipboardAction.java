package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Clipboard action (copy, cut) which is enabled while the sketch has
 * something to copy: a selection, which is what the clipboard operations take.
 */
public abstract class AbstractClipboardAction extends AbstractSketchAction implements SketchChangeListener {

    public AbstractClipboardAction() {
        super();
    }

    public AbstractClipboardAction(SketchPanel panel) {
        super(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
            update();
        }
    }

    public void setSketchPanel(SketchPanel panel) {
        SketchPanel old = getPanel();
        if (old != null) {
            old.removeSketchChangeListener(this);
        }
        super.setSketchPanel(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
            update();
        }
    }

    public void stateChanged(SketchChangeEvent e) {
        update();
    }

    private void update() {
        setEnabled(getPanel() != null && getEditor() != null && getEditor().hasSelection());
    }
}
