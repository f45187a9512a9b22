/*
 * Keeps a page navigation action enabled only while the panel's document has page settings with
 * multipage turned on. The action listens for sketch changes on its panel and moves that listener
 * when the panel is replaced. It recomputes the enabled state as soon as it is registered and
 * again on global or page change events.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;

/**
 * Action of the page navigation, enabled while the document is a multipage
 * document.
 */
public abstract class AbstractPageAction extends AbstractSketchAction implements SketchChangeListener {

    public AbstractPageAction() {
        super();
    }

    public AbstractPageAction(SketchPanel panel) {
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
        // Other event types, such as selection changes, leave the enabled state unchanged.
        if (e.getType() == SketchChangeEvent.GLOBAL || e.getType() == SketchChangeEvent.PAGES) {
            update();
        }
    }

    private void update() {
        MDocument doc = getDocument();
        setEnabled(doc != null && doc.getPageSettings() != null
                   && doc.getPageSettings().isMultiPageEnabled());
    }
}
