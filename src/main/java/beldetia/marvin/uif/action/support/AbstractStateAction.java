/*
 * Stateful action that keeps its selected and radio flags in its own action values. It calls the
 * `stateChanged` hook through a listener whenever the "Selected" value changes. Every constructor
 * chains to the four-argument one.
 */
package beldetia.marvin.uif.action.support;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * Base implementation for stateful actions.
 */
public abstract class AbstractStateAction extends AbstractExtendedAction {

    public AbstractStateAction() {
        this(false, false);
    }

    public AbstractStateAction(boolean selected, boolean radio) {
        this(null, selected, radio);
    }

    public AbstractStateAction(String name) {
        this(name, false, false);
    }

    public AbstractStateAction(String name, boolean selected, boolean radio) {
        this(name, null, selected, radio);
    }

    public AbstractStateAction(String name, Icon icon) {
        this(name, icon, false, false);
    }

    public AbstractStateAction(String name, Icon icon, boolean selected, boolean radio) {
        super(name, icon);
        // The radio flag is stored first. Because a value is always written, every instance counts
        // as a toggle under `isToggleAction`. The listener is added after the initial
        // `setSelected`, so the starting selection does not trigger `stateChanged`.
        setRadio(radio);
        setSelected(selected);
        addPropertyChangeListener(new SelectionHandler());
    }

    public boolean isRadio() {
        return AbstractExtendedAction.isRadio(this);
    }

    public void setRadio(boolean radio) {
        AbstractExtendedAction.setRadio(this, radio);
    }

    /**
     * Runs after any change of "Selected", including a direct `putValue` or the static
     * `setSelected`, because the change is detected by a listener rather than inside
     * `setSelected`.
     */
    protected void stateChanged() {
        //default empty implementation
    }

    public void setSelected(boolean b) {
        // A value equal to the current one is not written, so no property change is fired for it.
        if (isSelected() != b) {
            this.putValue("Selected", b ? Boolean.TRUE : Boolean.FALSE);
        }
    }

    public boolean isSelected() {
        return AbstractExtendedAction.isSelected(this);
    }

    private class SelectionHandler implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            if ("Selected".equals(e.getPropertyName())) {
                stateChanged();
            }
        }
    }
}
