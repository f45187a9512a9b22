/*
 * Extends the component binding so that the component's name and tooltip follow the display name
 * and description of the bound DisplayProperties. A property listener refreshes both whenever
 * those properties fire a change.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * ComponentBinding subclass which sets the name and tooltip of the component according to the 
 * binded display properties
 * 
 * 
 */
class ComponentNameBinding extends ComponentBinding {

    private PropertyChangeListener changeHandler;


    /**
     * Binds the given component to the display properties
     * 
     * @param component
     * @param properties
     */
    public ComponentNameBinding(JComponent component, DisplayProperties properties, 
            ConfigurationContext context) {
        super(component, properties, context);
        // The handler is kept in a field so that release can remove this exact instance.
        this.changeHandler = new PropertyChangeHandler(this, properties);
        properties.addPropertyChangeListener(changeHandler);
        // Applies the current values at once; later updates come only from change events.
        updateName();
    }
    
    private void updateName() {
        getComponent().setName(getPropeties().getDisplayName());
        getComponent().setToolTipText(getPropeties().getDescription());
    }
    
    @Override
    public void release() {
        // The listener must be removed before super.release, because that call clears the
        // properties reference returned by getPropeties.
        getPropeties().removePropertyChangeListener(changeHandler);
        changeHandler = null;
        super.release();
    }
    
    private static class PropertyChangeHandler extends WeakPropertyChangeListener {

        public PropertyChangeHandler(ComponentNameBinding binding, DisplayProperties properties) {
            super(binding, properties);
        }

        /**
         * Any property change, not only a name or description change, refreshes both values.
         */
        protected void propertyChanged(Object binding, Object properties, PropertyChangeEvent evt) {
            ((ComponentNameBinding)binding).updateName();
        }

        private static final long serialVersionUID = -1139182820613009839L;
        
    }
    
}
