/*
 * Layers locally set action properties over an optional delegate `ActionProperties`. Each getter
 * returns the local map value for its key and falls back to the delegate when that value is null.
 * Each setter stores the value in a lazily created local map and fires a change event whose old
 * value is the effective value (local or delegated) before the call. Change events from the
 * delegate are re-fired to this object's listeners through a handler registered once at
 * construction, including events for properties that a local value currently masks.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The class delegates all getter methods to a supplied {@code ActionProperties}
 * instance unless a "local" property is found. Property change events for the
 * delegate object are handled properly as well.
 */
public class DelegatingProperties extends Model implements ActionProperties {

    /** The object containing locally set properties */
    private Map<String, Object> localProperties;
    /** The delegate object */
    private ActionProperties delegate;


    /**
     * Creates a new instance of {@code DelegatingProperties} with no delegates.
     */
    public DelegatingProperties() {
        // Passing null leaves the delegate unset, so every getter answers from local properties
        // only and no listener is registered anywhere.
        this(null);
    }

    /**
     * Creates a new instance of {@code DelegatingProperties} with
     * {@code delegate} as the delegate object.
     * @param delegate the delegate object or <code>null</code> to create an
     * empty properties
     */
    public DelegatingProperties(ActionProperties delegate) {
        // The delegate is fixed for the object's lifetime; no method replaces it or removes the
        // handler registered below.
        this.delegate = delegate;
        if (delegate != null) {
            // The handler is given both this object and the delegate so its callback can reach
            // `propertyChange` below and re-fire the delegate's events here.
            delegate.addPropertyChangeListener(
                    new PropertyChangeHandler(this, delegate));
        }
    }


    /**
     * Returns {@code true} if no local properties has been set.
     * @return {@code true} if no local properties has been set
     */
    public boolean isEmpty() {
        // Setting a property to null still stores a key, so after `setName(null)` this returns
        // false even though `getName` then falls back to the delegate.
        return localProperties == null || localProperties.isEmpty();
    }


    @Override
    public KeyStroke getAccelerator() {
        KeyStroke localProperty =
                (KeyStroke) getLocalProperty("accelerator");
        // A null local value, whether never set or explicitly set to null, falls through to the
        // delegate, so a local null cannot hide a delegate value; every getter below follows this
        // pattern.
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getAccelerator();
        }
        return localProperty;
    }

    @Override
    public void setAccelerator(KeyStroke accelerator) {
        // The old value is read through the getter, so with no local accelerator and a delegate
        // returning Ctrl+S, the event reports Ctrl+S as the old value.
        setNewValue("accelerator", getAccelerator(), accelerator);
    }

    @Override
    public Integer getDisplayedMnemonicIndex() {
        Integer localProperty =
                (Integer) getLocalProperty("displayedMnemonicIndex");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getDisplayedMnemonicIndex();
        }
        return localProperty;
    }

    @Override
    public void setDisplayedMnemonicIndex(Integer mnemonicIndex) {
        setNewValue("displayedMnemonicIndex",
                getDisplayedMnemonicIndex(), mnemonicIndex);
    }

    @Override
    public Icon getLargeIcon() {
        Icon localProperty =
                (Icon) getLocalProperty("largeIcon");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getLargeIcon();
        }
        return localProperty;
    }

    @Override
    public void setLargeIcon(Icon largeIcon) {
        setNewValue("largeIcon", getLargeIcon(), largeIcon);
    }

    @Override
    public String getLongDescription() {
        String localProperty =
                (String) getLocalProperty("longDescription");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getLongDescription();
        }
        return localProperty;
    }

    @Override
    public void setLongDescription(String longDescription) {
        setNewValue("longDescription", getLongDescription(), longDescription);
    }

    @Override
    public Integer getMnemonicKey() {
        Integer localProperty =
                (Integer) getLocalProperty("mnemonicKey");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getMnemonicKey();
        }
        return localProperty;
    }

    @Override
    public void setMnemonicKey(Integer mnemonicKey) {
        setNewValue("mnemonicKey", getMnemonicKey(), mnemonicKey);
    }

    @Override
    public String getName() {
        // Example: with a local name of "Save" and a delegate name of "Open", this returns "Save";
        // after `setName(null)`, it returns "Open".
        String localProperty = (String) getLocalProperty("name");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getName();
        }
        return localProperty;
    }

    @Override
    public void setName(String name) {
        setNewValue("name", getName(), name);
    }

    @Override
    public String getNamePattern() {
        String localProperty = (String) getLocalProperty("namePattern");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getNamePattern();
        }
        return localProperty;
    }

    @Override
    public void setNamePattern(String namePattern) {
        setNewValue("namePattern", getNamePattern(), namePattern);
    }

    @Override
    public String getShortDescription() {
        String localProperty =
                (String) getLocalProperty("shortDescription");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getShortDescription();
        }
        return localProperty;
    }

    @Override
    public void setShortDescription(String shortDescription) {
        setNewValue("shortDescription",
                getShortDescription(), shortDescription);
    }

    @Override
    public Icon getSmallIcon() {
        Icon localProperty = (Icon) getLocalProperty("smallIcon");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getSmallIcon();
        }
        return localProperty;
    }

    @Override
    public void setSmallIcon(Icon smallIcon) {
        setNewValue("smallIcon", getSmallIcon(), smallIcon);
    }

    @Override
    public String getHelpID() {
        String localProperty = (String)getLocalProperty("helpID");
        if (localProperty == null && delegate != null) {
            localProperty = delegate.getHelpID();
        }
        return localProperty;
    }

    @Override
    public void setHelpID(String helpID) {
        setNewValue("helpID", getHelpID(), helpID);
    }

    /**
     * A missing map and a missing key both yield null, which the getters treat as "not set
     * locally".
     */
    private Object getLocalProperty(String name) {
        if (localProperties == null) {
            return null;
        }
        return localProperties.get(name);
    }

    /**
     * Every setter funnels through here, so the key names used below must match those in the
     * getters or local values would never be read back.
     */
    private void setNewValue(String name, Object oldValue, Object newValue) {
        if (localProperties == null) {
            // The map is created on the first set only, so read-only instances never allocate it.
            localProperties = new HashMap<String, Object>(3);
        }
        // The value is stored before the event fires, so a listener calling a getter from its
        // callback already sees the new value.
        localProperties.put(name, newValue);

        firePropertyChange(name, oldValue, newValue);
    }

    private void propertyChange(PropertyChangeEvent evt) {
        // Property name, old value and new value are passed on unchanged from the delegate's
        // event.
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }


/* Inner classes */

    private static class PropertyChangeHandler extends WeakPropertyChangeListener {
        public PropertyChangeHandler(DelegatingProperties owner, ActionProperties delegate) {
            super(owner, delegate);
        }


    /**
     * The cast relies on the owner being the `DelegatingProperties` given to this handler's
     * constructor.
     */
    @Override
        protected void propertyChanged(Object owner, Object delegate, PropertyChangeEvent evt) {
            ((DelegatingProperties)owner).propertyChange(evt);
        }
    }
}
