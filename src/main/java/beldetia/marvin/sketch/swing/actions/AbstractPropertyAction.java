package beldetia.marvin.sketch.swing.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action whose state follows some properties of the sketch panel: it listens
 * to the panel and calls {@link #propertyChanged()} when one of the given
 * properties changes.
 */
public abstract class AbstractPropertyAction extends AbstractSketchAction implements PropertyChangeListener {

    private final List<String> properties;

    public AbstractPropertyAction(String property) {
        this(new String[] {property});
    }

    public AbstractPropertyAction(String[] properties) {
        super();
        this.properties = Arrays.asList(properties);
    }

    public AbstractPropertyAction(SketchPanel panel, String property) {
        this(panel, new String[] {property});
    }

    public AbstractPropertyAction(SketchPanel panel, String[] properties) {
        super(panel);
        this.properties = Arrays.asList(properties);
        if (panel != null) {
            panel.addPropertyChangeListener(this);
        }
    }

    /**
     * Called when one of the properties changed, and when the panel is set.
     */
    protected abstract void propertyChanged();

    public void setSketchPanel(SketchPanel panel) {
        SketchPanel old = getPanel();
        if (old != null) {
            old.removePropertyChangeListener(this);
        }
        super.setSketchPanel(panel);
        if (panel != null) {
            panel.addPropertyChangeListener(this);
            propertyChanged();
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (getPanel() != null && properties.contains(evt.getPropertyName())) {
            propertyChanged();
        }
    }
}
