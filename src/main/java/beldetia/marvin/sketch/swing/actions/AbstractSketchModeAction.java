package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * Action which switches the sketch mode when the action is invoked.
 * It adds a SketchChangeListener to the related SketchPanel so the selected state of the action
 * can be updated when the panel reports a change.
 *
 */
public abstract class AbstractSketchModeAction extends AbstractSketchAction implements SketchChangeListener {

    /**
     * Set even when registration throws, so listener registration is tried at most once after a
     * panel exists.
     */
    private boolean initialized;

    private SketchMode mode;


    /**
     * Creates new action uninitialized
     */
    public AbstractSketchModeAction() {
        // A panel-less instance is marked as a radio toggle too; listener setup waits until init()
        // finds a panel.
        initToggle();
    }


    /**
     * Creates a new instance which uses the specified sketch panel
     * @param panel the sketch panel
     */
    public AbstractSketchModeAction(SketchPanel panel) {
        super(panel);
        initToggle();
    }


    private void initToggle() {
        AbstractExtendedAction.setRadio(this, true);
    }


    private void init() {

        // Deferred until the panel exists, so actions built without one register once
        // setSketchPanel has run.
        if (initialized || getPanel() == null) return;

        try {
            getPanel().addSketchChangeListener(this);
            update();
        } finally {
            initialized = true;
        }
    }


    public boolean isEnabled() {
        // Enablement is checked early by menus, so this is where lazy registration usually
        // happens.
        init();
        return super.isEnabled();
    }


    protected abstract SketchMode createSketchMode();


    protected final SketchMode getSketchMode() {
        if (!isModeInitialized()) {
            // Built lazily and cached; a createSketchMode that returns null makes it be called
            // again next time.
            mode = createSketchMode();
        }

        return mode;
    }


    protected boolean isModeInitialized() {
        return mode != null;
    }


    /**
     * Returns true if the <code>SketchMode</code> of this action is equal to the
     * current <code>SketchMode</code> of the editor
     * @return true if the mode of this action is selected, otherwise false
     */
    protected boolean isModeSelected() {
        return getEditor().getSketchMode() != null &&
                getSketchMode().containedObjectEquals(getEditor().getSketchMode());
    }


    public void stateChanged(SketchChangeEvent e) {
        // Only change events of type 5 refresh the selected state.
        if (e.getType() == 5) {
            update();
        }
    }


    protected void update() {
        // Overrides the base update(), so the base constructor calls this before the subclass
        // fields are set.
        AbstractExtendedAction.setSelected(this, isModeSelected());
    }


    public void actionPerformed(ActionEvent e) {
        init();
        // init() runs first so the listener is registered before the mode switch fires change
        // events.
        getPanel().setSketchMode(getSketchMode(), false, false, false, true);
    }

}
