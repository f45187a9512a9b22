package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * Weak property change listener registered to an {@link Action}.
 */
public abstract class ActionPropertyChangeListener extends WeakPropertyChangeListener {

    public ActionPropertyChangeListener(Object target, Action action) {
        super(target, action);
    }

    @Override
    protected final void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
        actionPropertyChanged(target, (Action) source, evt);
    }

    /**
     * Handles a property change of the action for a target that is still alive.
     */
    protected abstract void actionPropertyChanged(Object target, Action action, PropertyChangeEvent evt);
}
