package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property change listener that holds its target weakly and hands each event to
 * {@link #propertyChanged(Object, Object, PropertyChangeEvent)} together with the target and the
 * source it was registered to. Events arriving after the target is collected are dropped.
 */
public abstract class WeakPropertyChangeListener extends AbstractWeakListener implements PropertyChangeListener {

    private final Object owner;

    public WeakPropertyChangeListener(Object target, Object source) {
        super(target, source, PropertyChangeListener.class);
        this.owner = source;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        Object target = getTarget();
        if (target != null) {
            propertyChanged(target, owner, evt);
        }
    }

    /**
     * Handles an event for a target that is still alive.
     * @param target the target of the listener
     * @param source the object the listener was registered to
     * @param evt the event
     */
    protected abstract void propertyChanged(Object target, Object source, PropertyChangeEvent evt);
}
