/*
 * Keeps an AbstractButton in step with a Swing Action, its ActionProperties face and optional
 * per-use DisplayProperties. Construction sets enablement, visibility and the action command. It
 * then attaches listeners to the action, the face, the display properties and the button, and lets
 * the Configurer apply merged properties under the current ConfigurationContext. Later action
 * events are dispatched by property name, while face and display changes simply reconfigure the
 * button. release removes every listener and clears all references, after which the binding counts
 * as disposed.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

class ButtonBinding implements Binding {

	//Member variables
    private AbstractButton button;
    /**
     * Strategy chosen by the Bindings factory per button kind; it applies the merged properties to
     * the button.
     */
    private Configurer configurer;

    private Action action;
    private ActionProperties face;
    private DisplayProperties displayProperties;

    private PropertyChangeListener actionPropertyChangeHandler;
    private PropertyChangeListener displayPropertyHandler;
    
    /**
     * Changing it through setContext reconfigures the button; reconfigureButton does nothing while
     * it is null.
     */
    private ConfigurationContext context;

    private FaceHandler faceHandler;

    public ButtonBinding(AbstractButton button, Action action, ActionProperties face, 
            DisplayProperties displayProperties, Configurer configurer) {
        this(button, action, face, displayProperties, configurer, null);
    }
    
    public ButtonBinding(AbstractButton button, Action action, ActionProperties face, 
                         DisplayProperties displayProperties, Configurer configurer, ConfigurationContext context) {
        this.button = button;
        this.action = action;
        this.configurer = configurer;
        this.context = context;
        this.face = face;
        this.displayProperties = displayProperties;
        
        init();
    }


    /**
     * initListeners must run before registerListeners, which adds the handlers it creates.
     */
    private void init() {        
        updateEnablement();
        updateVisibility();
        setActionCommand();
        initListeners();
        registerListeners();
        reconfigureButton();
    }


    /**
     * @return properties used to setup the <code>JAbstractButton</code>.
     */
    private ActionProperties createProperties() {
        // Starts from the face's values, then layers the decoded name pattern and then the display
        // properties on top, so display properties win where both give a value.
        DefaultActionProperties result = new DefaultActionProperties(face);
        // A pattern whose placeholders cannot be resolved decodes to null and is skipped, leaving
        // the face's own values.
        if (result.getNamePattern() != null && decodeString(result.getNamePattern()) != null)  
            PropertiesUtil.configure(result, decodeString(result.getNamePattern()));

        if (displayProperties != null) {
            if (displayProperties.getIcon() != null)
                result.setSmallIcon(displayProperties.getIcon());
            if (displayProperties.getDisplayName() != null)
                PropertiesUtil.configure(result, displayProperties.getDisplayName());            
            if (displayProperties.getHelpID() != null)
                result.setHelpID(displayProperties.getHelpID());            
        }
        return result;
    }
    
    /**
     * Replaces each ${name} with the action's value for that key. For example, "Open ${Name}" with
     * Name set to "File" gives "Open File". A placeholder with no closing brace, or whose action
     * value is null, makes the whole result null; a string without "${" is returned unchanged.
     */
    private String decodeString(String str) {
        if (str == null || str.indexOf("${") == -1)
            return str;
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int pos1 = str.indexOf("${");
        while (pos1 != -1) {
            // Escaped form: for "a\${b}" the backslash is dropped, "${" is copied literally and
            // scanning resumes after it, giving "a${b}".
            if (pos1 > 0 && str.charAt(pos1 - 1) == '\\') {
                // escaped
                sb.append(str.substring(pos, pos1 - 1));
                sb.append("${");
                pos = pos1 + 2;
            } else {
                int pos2 = str.indexOf("}", pos1);
                if (pos2 == -1) {
                    System.out.println("Closing brace not found in " + str);
                    return null;
                }
                sb.append(str.substring(pos, pos1));
                String propName = str.substring(pos1 + 2, pos2);
                Object propVal = action.getValue(propName);
                if (propVal == null)
                    return null;
                sb.append(propVal.toString());
                pos = pos2 + 1;
            }
            // Searches again from pos, past the consumed text, so inserted values are never
            // scanned for placeholders themselves.
            pos1 = str.indexOf("${", pos);
        }
        sb.append(str.substring(pos));
        return sb.toString();
    }


    private String getActionCommand() {
        return (String) action.getValue(Action.ACTION_COMMAND_KEY);
    }

    private boolean isEnabeld() {
        return (action.isEnabled());
    }

    private void initListeners() {
        actionPropertyChangeHandler = new ActionHandler(this, action);
        faceHandler = new FaceHandler(this, face);
        if (displayProperties != null)
            displayPropertyHandler = new DisplayPropertiesHandler(this, displayProperties);
    }
    
    
    private void registerListeners() {
        action.addPropertyChangeListener(actionPropertyChangeHandler);
        face.addPropertyChangeListener(faceHandler);
        if (displayProperties != null)
            displayProperties.addPropertyChangeListener(displayPropertyHandler);
        // Registering the action as the button's ActionListener makes a click run the action.
        button.addActionListener(action);
        
    }


    private void removeListeners() {
        action.removePropertyChangeListener(actionPropertyChangeHandler);
        face.removePropertyChangeListener(faceHandler);
        if (displayProperties != null)
            displayProperties.removePropertyChangeListener(displayPropertyHandler);
        // Mirrors registerListeners one to one, so after this the button no longer triggers the
        // action.
        button.removeActionListener(action);        
    }


    /**
     * @return <code>true</code> if 'release' was called on this instance.
     */
    protected final boolean isDisposed() {
        return button == null;
    }

    protected final AbstractButton getButton() {
        return button;
    }

    protected final Action getAction() {
        return action;
    }
    
    /**
     * Null is rejected. A context equal to the current one changes nothing; otherwise the button
     * is reconfigured and its enablement recomputed.
     */
    public final void setContext(ConfigurationContext context) {        
        if (context == null)
            throw new NullPointerException("Context cannot be null");
        
        ConfigurationContext old = this.context;
        this.context = context;
        if (!context.equals(old)) {
            reconfigureButton();
            updateEnablement();
        }
    }

    /**
     * Detaches this binding from the button.
     */
    public void  release() {
        // Listeners are removed before the references are cleared, because removeListeners still
        // needs them.
        removeListeners();

        displayProperties = null;
        displayPropertyHandler = null;
        
        face = null;
        faceHandler = null;

        action = null;
        actionPropertyChangeHandler = null;
        
        // Clearing the button is what isDisposed checks.
        button = null;

    }

    protected void reconfigureButton() {
        if (context != null)
            configurer.configure(button, createProperties(), context);
    }

    protected void actionPropertyChanged(PropertyChangeEvent e) {
        // Enablement, action command and visibility each have a narrow update; every other action
        // property goes through a full reconfiguration.
        if ("enabled".equals(e.getPropertyName())) {
            updateEnablement();
        } else if (Action.ACTION_COMMAND_KEY.equals(e.getPropertyName())) {
            setActionCommand();
        } else if ("Visible".equals(e.getPropertyName())) { 
            updateVisibility();
        } else {
            reconfigureButton();
        }
    }

    /**
     * Re-registers the listeners and reconfigures, so changes made to the action or face while the
     * listeners were removed are picked up.
     */
    protected void addNotify() {
        registerListeners();
        reconfigureButton();
    }


    protected void removeNotify() {
        removeListeners();
    }


    protected void faceChanged() {
        reconfigureButton();
    }

    private void setActionCommand() {
        button.setActionCommand(getActionCommand());
    }

    private void updateEnablement() {
        // the button is enabled only if both the action and the context allow it
        button.setEnabled(isEnabeld() && context.isEnabled());   
    }

    private void updateVisibility() {
        // A missing "Visible" value leaves the button's visibility as it is.
        Boolean visible = (Boolean) action.getValue("Visible");
        if (visible != null)
            button.setVisible(visible.booleanValue());
    }
    
    private void displayPropertyChanged(PropertyChangeEvent evt) {
        reconfigureButton();
    }

    static class ActionHandler extends ActionPropertyChangeListener {

        public ActionHandler(Object binding, Action action) {
            super(binding, action);
        }

        protected void actionPropertyChanged(Object binding, Action actions, PropertyChangeEvent e) {
            // Events can still arrive after release; they are dropped once the button reference is
            // gone.
            if (((ButtonBinding) binding).isDisposed())
                return;
            ((ButtonBinding) binding).actionPropertyChanged(e);
        }

        private static final long serialVersionUID = 5145742076948669839L;

    }

    static class DisplayPropertiesHandler extends WeakPropertyChangeListener {

        public DisplayPropertiesHandler(Object binding, Object displayPropDef) {
            super(binding, displayPropDef);
        }


        @Override
        protected void propertyChanged(Object binding, Object displayDef, PropertyChangeEvent evt) {
            ((ButtonBinding)binding).displayPropertyChanged(evt);        
        }

        private static final long serialVersionUID = 376245920711576285L;
    }

    static class FaceHandler extends WeakPropertyChangeListener {

        public FaceHandler(ButtonBinding binding, ActionProperties face) {
            super(binding, face);
        }

        protected void propertyChanged(Object binding, Object actions, PropertyChangeEvent e) {
            ((ButtonBinding) binding).faceChanged();
        }

        private static final long serialVersionUID = 1L;

    }
}
