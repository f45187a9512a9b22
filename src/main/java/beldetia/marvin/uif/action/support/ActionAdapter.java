/*
 * Exposes a Swing `Action`'s string-keyed values as typed bean properties. Each getter or setter
 * reads or writes the delegate's value under a fixed key. A listener on the delegate re-fires the
 * delegate's changes under the bean names from `nameMap`, and changes to unmapped keys are
 * dropped. `dispose` detaches that listener.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action properties wrapper for actions.
 */
public final class ActionAdapter extends Model implements ActionProperties {

    /**
     * Maps action value keys to bean property names. For example, "AcceleratorKey" is re-fired as
     * "accelerator".
     */
    private static final Map<String, String> nameMap;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Name", "name");
        map.put("NamePattern", "namePattern");
        map.put("AcceleratorKey", "accelerator");
        map.put("DisplayedMnemonicIndex", "displayedMnemonicIndex");
        map.put("LargeIcon", "largeIcon");
        map.put("LongDescription", "longDescription");
        map.put("MnemonicKey", "mnemonicKey");
        map.put("ShortDescription", "shortDescription");
        map.put("SmallIcon", "smallIcon");
        map.put("HelpID", "helpID");
        nameMap = Collections.unmodifiableMap(map);
    }
    
    private Action delegate;
    private PropertyChangeListener listener;
    
    public ActionAdapter(Action delegate) {
        // Rejects null here, before any listener is registered.
        if (delegate == null) throw new NullPointerException();
        setDelegate(delegate);
    }

    /**
     * After this, delegate changes are no longer forwarded, but the getters and setters still read
     * and write the delegate.
     */
    public void dispose(){
        delegate.removePropertyChangeListener(listener);
    }

    private void setDelegate(Action action) {
        delegate = action;
        // The listener is kept in a field so that `dispose` can remove the same instance.
        listener = new ChangeDelagator(this, delegate);
        delegate.addPropertyChangeListener(listener);
    }

    @Override
    public KeyStroke getAccelerator() {
        // Each getter casts the stored value, so a value of another type under the key throws a
        // `ClassCastException`.
        return (KeyStroke)delegate.getValue("AcceleratorKey");
    }

    @Override
    public void setAccelerator(KeyStroke accelerator) {
        delegate.putValue("AcceleratorKey", accelerator);
    }

    @Override
    public Integer getDisplayedMnemonicIndex() {
        return (Integer)delegate.getValue("DisplayedMnemonicIndex");
    }

    @Override
    public void setDisplayedMnemonicIndex(Integer index) {
        delegate.putValue("DisplayedMnemonicIndex", index);
    }

    @Override
    public Icon getLargeIcon() {
        return (Icon)delegate.getValue("LargeIcon");
    }

    @Override
    public void setLargeIcon(Icon icon) {
        delegate.putValue("LargeIcon", icon);
    }

    @Override
    public String getLongDescription() {
        return (String)delegate.getValue("LongDescription");
    }

    @Override
    public void setLongDescription(String description) {
        delegate.putValue("LongDescription", description);
    }

    @Override
    public Integer getMnemonicKey() {
        return (Integer)delegate.getValue("MnemonicKey");
    }

    @Override
    public void setMnemonicKey(Integer key) {
        delegate.putValue("MnemonicKey", key);
    }

    @Override
    public String getName() {
        return (String)delegate.getValue("Name");
    }

    @Override
    public void setName(String name) {
        delegate.putValue("Name", name);
    }

    @Override
    public String getShortDescription() {
        return (String)delegate.getValue("ShortDescription");
    }

    @Override
    public void setShortDescription(String description) {
        delegate.putValue("ShortDescription", description);
    }

    @Override
    public Icon getSmallIcon() {
        return (Icon)delegate.getValue("SmallIcon");
    }

    @Override
    public void setSmallIcon(Icon icon) {
        delegate.putValue("SmallIcon", icon);
    }

    @Override
    public String getNamePattern() {
        return (String)delegate.getValue("NamePattern");
    }

    @Override
    public void setNamePattern(String pattern) {
        delegate.putValue("NamePattern", pattern);
    }

    private void propertyChanged(PropertyChangeEvent event){
        // A null property name is passed on as a null-named event with null values. Keys absent
        // from `nameMap`, such as "Selected", are not forwarded.
        if (event.getPropertyName() == null){
            firePropertyChange(null, null, null);
        }else if (nameMap.containsKey(event.getPropertyName())){
            firePropertyChange(nameMap.get(event.getPropertyName()), event.getOldValue(), event.getNewValue());
        }
    }

    @Override
    public String getHelpID() {
        return (String)delegate.getValue("HelpID");
    }

    @Override
    public void setHelpID(String id) {
        delegate.putValue("HelpID", id);
    }
    
    private static class ChangeDelagator extends ActionPropertyChangeListener{

        public ChangeDelagator(ActionAdapter adapter, Action parent) {
            super(adapter, parent);
        }
        
        @Override
        protected void actionPropertyChanged(Object context, Action delegate, PropertyChangeEvent event) {
            ((ActionAdapter)context).propertyChanged(event);
        }
        
    }

}
