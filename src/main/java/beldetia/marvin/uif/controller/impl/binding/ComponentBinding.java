/*
 * Binds a plain JComponent to DisplayProperties and a ConfigurationContext. It stores the help ID
 * as a client property and lets the context disable the component while remembering its previous
 * enabled state. The properties must not be null, since the constructor reads their help ID.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.JComponent;

class ComponentBinding implements Binding {

    private static final String PREVIOUS_ENABLED_VALUE = "previousEnabledValue";
    
    private JComponent component;
    private DisplayProperties properties;

    ComponentBinding(JComponent component, DisplayProperties properties,
                     ConfigurationContext context) {
        this.component = component;
        this.properties = properties;
        component.putClientProperty("helpID", properties.getHelpID());
        setContext(context);
    }

    
    public void release() {
        this.component = null;
        this.properties = null;
    }


    protected final JComponent getComponent() {
        return component;
    }


    protected final DisplayProperties getPropeties() {
        return properties;
    }

    public void setContext(ConfigurationContext context) {        
        // Acts only when the context and the component disagree. An enabled component under a
        // disabled context saves TRUE and is disabled; a later enabled context restores it. A
        // component that was already disabled saves nothing and stays disabled. After release the
        // component is null, so nothing happens.
        if (component != null && context.isEnabled() != component.isEnabled()) {
            if (context.isEnabled()) {
                Boolean b = (Boolean) component.getClientProperty(PREVIOUS_ENABLED_VALUE);
                if (b != null) {
                    component.setEnabled(b);
                    component.putClientProperty(PREVIOUS_ENABLED_VALUE, null);
                }
            } else {
                component.putClientProperty(PREVIOUS_ENABLED_VALUE, Boolean.valueOf(component.isEnabled()));
                component.setEnabled(false);
            }
        }
    }
    
}
