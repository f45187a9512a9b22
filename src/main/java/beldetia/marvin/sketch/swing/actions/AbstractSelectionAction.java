package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Action working on a selection of the sketch (the selection document, an
 * object, a group). The action itself works on the current selection; local
 * instances created for a popup menu work on the object under the popup.
 */
public abstract class AbstractSelectionAction extends AbstractSketchAction implements SketchChangeListener {

    public AbstractSelectionAction() {
        super();
    }

    public AbstractSelectionAction(SketchPanel panel) {
        super(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
        }
    }

    /**
     * Gets the current selection the action works on.
     */
    protected abstract Object getSelection();

    /**
     * Performs the action on the given selection.
     */
    protected abstract void actionPerformed(Object selection);

    /**
     * Tells whether the action can work on the given selection.
     */
    protected abstract boolean isEnabledFor(Object selection);

    public void setSketchPanel(SketchPanel panel) {
        SketchPanel old = getPanel();
        if (old != null) {
            old.removeSketchChangeListener(this);
        }
        super.setSketchPanel(panel);
        if (panel != null) {
            panel.addSketchChangeListener(this);
            stateChanged();
        }
    }

    /**
     * Updates the enabled state from the current selection.
     */
    protected void stateChanged() {
        setEnabled(getPanel() != null && isEnabledFor(getSelection()));
    }

    public void stateChanged(SketchChangeEvent e) {
        stateChanged();
    }

    public void actionPerformed(ActionEvent e) {
        if (getPanel() != null) {
            Object selection = getSelection();
            if (isEnabledFor(selection)) {
                actionPerformed(selection);
            }
        }
    }

    /**
     * Creates an action working on the given selection; it is disabled if this
     * action cannot work on it.
     */
    protected Action createLocalInstance(final Object selection) {
        Action a = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                AbstractSelectionAction.this.actionPerformed(selection);
            }
        };
        copyValues(a);
        a.setEnabled(selection != null && isEnabledFor(selection));
        return a;
    }

    private void copyValues(Action a) {
        Object[] keys = getKeys();
        for (int i = 0; keys != null && i < keys.length; i++) {
            a.putValue((String) keys[i], getValue((String) keys[i]));
        }
    }
}
