/*
 * Gives bean subclasses bound properties. Listeners register through the public add and remove
 * methods, and subclasses report changes through the protected fire methods, which pass them to
 * the one PropertyChangeSupport the object holds.
 */
package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Base class of the bound beans of the framework: it keeps the property change listeners and
 * fires change events. A clone starts without listeners.
 */
public class Model implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Created on first listener access; being transient it is null again after deserialization and
     * is rebuilt lazily, so listeners are not serialized with the bean.
     */
    private transient PropertyChangeSupport changeSupport;

    private synchronized PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            getChangeSupport().addPropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            getChangeSupport().removePropertyChangeListener(listener);
        }
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener != null) {
            getChangeSupport().addPropertyChangeListener(propertyName, listener);
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener != null) {
            getChangeSupport().removePropertyChangeListener(propertyName, listener);
        }
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        // Creates the support when none exists, so a bean without listeners returns an empty
        // array.
        return getChangeSupport().getPropertyChangeListeners();
    }

    /**
     * Fires an event unless old and new values are equal and non-null; a null property name
     * means that any property may have changed.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Read directly rather than through getChangeSupport, so firing on a bean that never had a
        // listener creates nothing and does nothing.
        PropertyChangeSupport support = changeSupport;
        if (support != null) {
            support.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        PropertyChangeSupport support = changeSupport;
        if (support != null) {
            support.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        PropertyChangeSupport support = changeSupport;
        if (support != null) {
            // Passes on only unequal values, e.g. a change from 3 to 3 fires nothing.
            support.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    @Override
    public Object clone() {
        try {
            Model copy = (Model) super.clone();
            // super.clone copies fields shallowly, so without this the copy would share the
            // original's support and its listeners, and events of the copy would reach them with
            // the original as source.
            copy.changeSupport = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
